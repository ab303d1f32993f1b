package core;

import java.util.Enumeration;

/**
 * A WrapperElem is a certain type of Element that "circumscribes"
 * a different Element and does minimal but important things around
 * that Element.
 * 
 * Since it extends Element (eg. Element wraps Element),
 * elements can be nested inside each other.
 */

public abstract class WrapperElem
  extends Element
{

  // required for serializeable
  static final long serialVersionUID = 5068238388995038948L;

  // for use in persistence
  private transient String _objectStoreLocation;
  /**
   * Neither field is serialized, so a subclass that is serialized must restore a wrapped Element
   * after reading.
   */
  private transient Element _wrapperOf;


  /**
   * Delegates this call to the wrapped Element.
   */
  public Element addChild(int num, Element child)
    throws NotSupportedException
  {
    // The wrapped Element is called through its (child, num) overload.
    return getWrapperOf().addChild(child, num);
  }
  
  /**
   * Delegates this call to the wrapped Element.
   */
  public Element addChild(String name, Element child)
    throws NotSupportedException
  {
    return getWrapperOf().addChild(child, name);
  }

  /**
   * Delegates this call to the wrapped Element.
   */
  public void addChildren(NonterminalElem elem)
    throws NotSupportedException
  {
    getWrapperOf().addChildren(elem);
  }

  /**
   * Delegates this call to the wrapped Element.
   * 
   * @see Element#addChildrenTo(NonterminalElem)
   */
  void addChildrenTo(NonterminalElem n) throws NotSupportedException {
    getWrapperOf().addChildrenTo(n);
  }

  /**
   * @see core.Element#booleanValue()
   */
  public boolean booleanValue()
    throws NotSupportedException, ValueConversionException
  {
    return getWrapperOf().booleanValue();
  }
  
  /**
   * Compares the wrapped Element with o, or with the Element wrapped
   * by o if o is a WrapperElem.
   * 
   * @param o object to identify as this Element
   */
  public boolean equals(Object o) {
    boolean same = true;
    // Only one level of o is unwrapped before comparing.
    if (o instanceof WrapperElem) {
      same = getWrapperOf().equals(
          ((WrapperElem) o).getWrapperOf());
    } else {
      same = getWrapperOf().equals(o);
    }
    return same;
  }
  
  /**
   * Delegates this call to the wrapped Element.
   */
  public Element eval(Element parent, ListElem params)
    throws ObjectStoreException
  {
    return getWrapperOf().eval(parent, params);
  }
  
  /**
   * Delegates this call to the wrapped Element.
   */
  public Element externalize(Element parent)
  {
    return getWrapperOf().externalize(parent);
  }
  
  /**
   * Delegates this call to the wrapped Element.
   */
  public Element getChildForGUI(String key) {
    return getWrapperOf().getChildForGUI(key);
  }
  
  /**
   * Delegates this call to the wrapped Element.
   */
  public Enumeration getChildNames() throws NotSupportedException {
    return getWrapperOf().getChildNames();
  }

  /**
   * Delegates this call to the wrapped Element.
   */  
  Element getChildRaw(int num) throws NoSuchElementException, NotSupportedException {
    return getWrapperOf().getChildRaw(num);
  }

  Element getChildRaw(String name) throws NoSuchElementException, NotSupportedException {
    return getWrapperOf().getChildRaw(name);
  }

  /**
   * Delegates this call to the wrapped Element.
   */
  public Enumeration getChildren()
    throws NotSupportedException
  {
    return getWrapperOf().getChildren();
  }

  /**
   * Returns the wrapped Element.
   */
  public Element getElement()
  {
    return getWrapperOf();
  }

  /**
   * Delegates this call to the wrapped Element.
   */
  public String getName()
  {
    return getWrapperOf().getName();
  }
  
  /**
   * Delegates this call to the wrapped Element.
   * @return the wrapped Element's number of children
   */
  public int getNumChildren() throws NotSupportedException
  {
    return getWrapperOf().getNumChildren();
  }

  /**
   * Delegates this call to the wrapped Element.
   */
  public Element getParent()
  {
    return getWrapperOf().getParent();
  }

  /**
   * @see core.Element#getRepresentation()
   */
  public String getRepresentation() {
    // The full name of the wrapped Element is included so nested wrappers can be told apart.
    return "wrapper" +
      " ( " + getWrapperOf().getFullName() + " : " +
      getWrapperOf().getRepresentation() +
      " )";
  }
  
  /**
   * Delegates this call to the wrapped Element.
   */
  public boolean hasChild(int num) {
    return getWrapperOf().hasChild(num);
  }
  
  /**
   * Delegates this call to the wrapped Element.
   */
  public boolean hasChild(String name) {
    return getWrapperOf().hasChild(name);
  }
  
  /**
   * Delegates calls to the wrapped Element, adds a constant.
   */
  public int hashCode() {
    // Two wrappers of equal Elements get equal hash codes.
    return 629 + getWrapperOf().hashCode();
  }
  
  /**
   * @see core.Element#intValue()
   */
  public int intValue() throws NotSupportedException, ValueConversionException {
    return  getWrapperOf().intValue();
  }
  
  /**
   * Delegates this call to the wrapped Element.
   */
  public ElementIterator iterator(boolean composite)
    throws NotSupportedException
  {
    return getWrapperOf().iterator(composite);
  }
  
  /**
   * @see core.Element#numberValue()
   */
  public Number numberValue() throws NotSupportedException, ValueConversionException {
    return getWrapperOf().numberValue();
  }

  /**
   * @see core.Element#objectValue()
   */
  public Object objectValue() throws NotSupportedException, ValueConversionException {
    return getWrapperOf().objectValue();
  }
  
  /**
   * Delegates this call to the wrapped Element.
   */
  public Element removeChild(int num)
    throws NotSupportedException, NoSuchElementException
  {
    return getWrapperOf().removeChild(num);
  }

  /**
   * Delegates this call to the wrapped Element.
   */
  public Element removeChild(String name)
    throws NotSupportedException, NoSuchElementException
  {
    return getWrapperOf().removeChild(name);
  }

  /**
   * Delegates this call to the wrapped Element.
   */
  public void removeChildren()
    throws NotSupportedException
  {
    getWrapperOf().removeChildren();
  }

  /**
   * Delegates this call to the wrapped Element.
   */
  public final void removeChildren(NonterminalElem elem)
    throws NotSupportedException
  {
    // Final, so subclasses cannot change this delegation.
    getWrapperOf().removeChildren(elem);
  }

  /**
   * Delegates this call to the wrapped Element.
   */
  public Element setChild(int num, Element newChild)
    throws NotSupportedException, NoSuchElementException
  {
    return getWrapperOf().setChild(newChild, num);
  }

  /**
   * Delegates this call to the wrapped Element.
   */
  public Element setChild(String name, Element newChild)
    throws NotSupportedException, NoSuchElementException
  {
    return getWrapperOf().setChild(newChild, name);
  }

  /**
   * @see core.Element#stringValue()
   */
  public String stringValue() throws NotSupportedException {
    return getWrapperOf().stringValue();
  }
  
  /**
   * Delegates calls to the wrapped Element, adds the name of 
   * the Element wrapped.
   */
  public String toString() {
    return super.toString() +
      ": " + getWrapperOf().getFullName();
  }

  // looks up the wrapped Element by its location on first use
  Element getWrapperOf() {
    // Lazy lookup by ObjectStore location. A found Element is cached; a null result is looked up
    // again on the next call.
    if (_wrapperOf == null) {
      _wrapperOf = ObjectStore.getElement(_objectStoreLocation);
    }
    return _wrapperOf;
  }

  void setWrapperOf(Element elem) {
    // Null is rejected, so an Element set here is never replaced by the lazy lookup.
    if (elem == null) throw new IllegalArgumentException("Cannot set wrapperOf to null!");
    _wrapperOf = elem;
  }

  /**
   * Build a WrapperElem of the ObjectStore location of an Element.
   * The location is looked up when the wrapped Element is first needed.
   */
  public WrapperElem(String whatToWrap) {
    // A null location is rejected at construction rather than on the first lookup.
    if(whatToWrap == null) {
      throw new IllegalArgumentException("null wrapper name!");
    }
    _objectStoreLocation = whatToWrap;
  }

  /**
   * Build a WrapperElem of a pointer to the Element, using
   * an Element object rather than just its location.
   */
  public WrapperElem(Element elem) {
    setWrapperOf(elem);
  }

}
