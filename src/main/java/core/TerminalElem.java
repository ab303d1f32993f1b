package core;

import java.util.Enumeration;

/**
 * An element without children. Every child operation throws NotSupportedException. Most are final;
 * getNumChildren(), both hasChild() methods and iterator() are not final and can be overridden by
 * subclasses.
 */
public abstract class TerminalElem extends Element {

  // serialization version
  static final long serialVersionUID = 8825871230342865649L;

  /**
   * Not supported.
   *
   * @throws NotSupportedException always
   */
  public final Element addChild(int num, Element child)
      throws NotSupportedException {
    // Messages include getFullName() so the failing element can be identified.
    throw new NotSupportedException("addChild(" + child + ", " + num
        + ") not supported on " + getFullName());
  }

  /**
   * Not supported.
   *
   * @throws NotSupportedException always
   */
  public final Element addChild(String name, Element child)
      throws NotSupportedException {
    throw new NotSupportedException("addChild(" + child + ", " + name
        + ") not supported on " + getFullName());
  }

  /**
   * Not supported.
   *
   * @throws NotSupportedException always
   */
  public final void addChildren(NonterminalElem elem)
      throws NotSupportedException {
    throw new NotSupportedException("addChildren(NonterminalElem) not "
        + "supported on " + getFullName());
  }

  /**
   * For pure terminals, always throws an exception.
   * @see Element#addChildrenTo(NonterminalElem)
   */
  final void addChildrenTo(NonterminalElem n) throws NotSupportedException {
    // Package-private counterpart of addChildren(), also refused.
    throw new NotSupportedException("addChildrenTo(NonterminalElem) not supported on " + getFullName());
  }

  /**
   * Not supported.
   *
   * @throws NotSupportedException always
   */
  public final Enumeration getChildNames() throws NotSupportedException {
    throw new NotSupportedException("getChildNames() not supported on "
        + getFullName());
  }

  /**
   * Throws a NotSupportedException.
   *
   * @param index
   * @throws NotSupportedException always
   */
  final Element getChildRaw(int index) throws NoSuchElementException,
      NotSupportedException {
    throw new NotSupportedException("getChild(" + index + "int) not supported on "
        + getFullName());
  }

  /**
   * Throws a NotSupportedException.
   *
   * @param name
   * @throws NotSupportedException always
   */
  final Element getChildRaw(String name) throws NoSuchElementException,
      NotSupportedException {
    throw new NotSupportedException("getChild(" + name + ") not supported on "
        + getFullName());
  }

  /**
   * Not supported.
   *
   * @throws NotSupportedException always
   */
  public final Enumeration getChildren() throws NotSupportedException {
    throw new NotSupportedException("getChildren() not supported on "
        + getFullName());
  }

  /**
   * @throws NotSupportedException always
   */
  public int getNumChildren() throws NotSupportedException {
    // Throws rather than returning 0, so callers must not use it to test for children.
    throw new NotSupportedException("getNumChildren() not supported on "
        + getFullName());
  }

  /**
   * Throws an exception.
   *
   * @param num
   * @throws core.NotSupportedException
   */
  public boolean hasChild(int num) {
    // Throws rather than returning false, so callers must know the element is non-terminal before
    // asking.
    throw new NotSupportedException("hasChild(" + num + "int) not supported on "
        + getFullName());
  }

  /**
   * Throws an exception.
   *
   * @param name
   * @throws core.NotSupportedException
   */
  public boolean hasChild(String name) {
    throw new NotSupportedException("hasChild(" + name + ") not supported on "
        + getFullName());
  }

  /**
   * This method always throws on a pure terminal node.
   */
  public ElementIterator iterator(boolean composite) throws NotSupportedException {
    // Unlike the other methods, this throws without a message.
    throw new NotSupportedException();
  }

  /**
   * Not supported.
   *
   * @throws NotSupportedException always
   */
  public final Element removeChild(int num) throws NotSupportedException,
      NoSuchElementException {
    throw new NotSupportedException("removeChild(" + num
        + ") not supported on " + getFullName());
  }

  /**
   * Not supported.
   *
   * @throws NotSupportedException always
   */
  public final Element removeChild(String name) throws NotSupportedException,
      NoSuchElementException {
    throw new NotSupportedException("removeChild(" + name
        + ") not supported on " + getFullName());
  }

  /**
   * Not supported.
   *
   * @throws NotSupportedException always
   */
  public final void removeChildren() throws NotSupportedException {
    throw new NotSupportedException("removeChildren() not supported on "
        + getFullName());
  }

  /**
   * Not supported.
   *
   * @throws NotSupportedException always
   */
  public final void removeChildren(NonterminalElem elem)
      throws NotSupportedException {
    throw new NotSupportedException("removeChildren(NonterminalElem) "
        + "not supported on " + getFullName());
  }

  /**
   * Not supported.
   *
   * @param newChild
   * @param index
   * @throws NotSupportedException always
   */
  public final Element setChild(int index, Element newChild)
      throws NotSupportedException, NoSuchElementException {
    throw new NotSupportedException("setChild(" + newChild + ", " + index
        + ") not supported on " + getFullName());
  }

  /**
   * Not supported.
   *
   * @param newChild
   * @param name
   * @throws NotSupportedException always
   */
  public final Element setChild(String name, Element newChild)
      throws NotSupportedException, NoSuchElementException {
    throw new NotSupportedException("setChild(" + newChild + ", " + name
        + ") not supported on " + getFullName());
  }

}
