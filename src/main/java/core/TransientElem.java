package core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A TransientElem is a wrapper for an Element that ensures that, upon rule
 * call execution, the wrapped Element is executed, but that it is not
 * internalized normally.
 */

public final class TransientElem extends WrapperElem {

  // for use in serialization
  static final long serialVersionUID = -1756873355006930857L;

  /*
   * True once this copy has been restored from a serialized state; set in
   * readObject().  This field itself is not serialized.
   */
  private transient boolean _restored = false;


  // the name and parent this Element was first added under
  private String _name = "";
  /**
   * Name and parent are kept here rather than delegated, so this wrapper has its own position in
   * the tree.
   */
  private Element _parent = null;

  public void accept(CoreVisitor visitor, String name) {
    visitor.atTransientElem(this, name);
  }
  
  /**
   * Evaluates the wrapped Element.  A restored copy instead removes
   * the child of root with this Element's name and then looks it up.
   *
   * @param root
   */
  public Element eval(Element root, ListElem params) {
    // this execution occurs differently, depending on whether or not
    // this copy of this object has been restored from a serialized state.
    if (_restored == true) {
      // A restored copy only wraps a placeholder and cannot evaluate it. It works through the
      // child of root that has this element's name instead.
      String name = _name;

      root.removeChild(name);
      return root.getChild(name);

    } else {
      // eval the wrapped object normally
      return this.getWrapperOf().eval(root, params);
    }
  }

  public String toString() {
    return super.toString() + " <" + getWrapperOf() + ">";
  }

  /**
   * Runs eval() with the given root Element and externalizes the result.
   */
  public Element externalize(Element root) {
    // Evaluated first, so the externalized form is the wrapped result, not this wrapper.
    return eval(root, null).externalize(root);
  }

  public Object clone() {
    TransientElem elem = new TransientElem(
        (Element) getWrapperOf().clone());
    // The restored flag is copied, but name and parent start empty in the clone.
    elem._restored = this._restored;
    return elem;
  }

  /**
   */
  public String getRepresentation() {
    return "transient" + " ( " + getWrapperOf().getRepresentation() + " )";
  }

  /**
   */
  public boolean equals(Object o) {
    boolean same = true;
    // Equality depends only on the wrapped Element, matching WrapperElem.hashCode().
    if (o instanceof TransientElem) {
      same = getWrapperOf().equals(((TransientElem) o).getWrapperOf());
    } else {
      same = getWrapperOf().equals(o);
    }
    return same;
  }

  /**
   * @see core.Element#getName()
   */
  public String getName() {
    return _name;
  }

  /**
   * @see core.Element#getParent()
   */
  public Element getParent() {
    return _parent;
  }

  /**
   * Records the first name and parent, then passes the call to the
   * wrapped Element.
   */
  void added(String name, Element parent) {
    // Only the first add is recorded. Later adds leave the name and parent unchanged until the
    // element is removed from the recorded parent.
    if (_parent == null) {
      _name = name;
      _parent = parent;
    }
    getWrapperOf().added(name, parent);
  }

  /**
   * Clears the recorded name and parent if removed from that parent,
   * then passes the call to the wrapped Element.
   */
  void removed(Element parent) {
    // Parents are compared by identity.
    if (_parent == parent) {
      _name = "";
      _parent = null;
    }
    getWrapperOf().removed(parent);
  }

  private void readObject(ObjectInputStream stream)
      throws IOException, ClassNotFoundException {

    // WrapperElem keeps both the wrapped Element and its location transient, so neither survives
    // deserialization. A placeholder is set so getWrapperOf() does not attempt a lookup.
    stream.defaultReadObject();

    // the wrapped element is not serialized; use a placeholder
    setWrapperOf(NullElem.getInstance());
    _restored = true;
  }

  private void writeObject(ObjectOutputStream stream)
      throws IOException {
    stream.defaultWriteObject();
  }

  /**
   * Simple constructor that wraps an Element.
   */
  public TransientElem(Element e) throws NotSupportedException {
    super(e);
  }
}
