/*
 * Abstract base for executable elements: subclasses supply eval, while every value conversion and
 * externalize throw NotSupportedException. Each operation records its own name and parent.
 * Placement works on a first-wins basis: added is ignored once a parent is set, and removed clears
 * the placement only when called by that same parent. clone detaches the copy so that it can be
 * placed again. An unattached operation has a null parent and an empty name.
 */
package core;

public abstract class OperationElem extends TerminalElem {

   public abstract Element eval(
      Element parent,
      ListElem params
   );

   public void accept(CoreVisitor visitor, String name) {
      visitor.atOperationElem(this, name);
   }

   public Element externalize(Element parent) {
      throw new NotSupportedException("externalize not supported!");
   }

   public Number numberValue() throws NotSupportedException, NumberFormatException {
      throw new NotSupportedException("numberValue() not supported!");
   }

   public String stringValue() throws NotSupportedException {
      throw new NotSupportedException("stringValue() not supported!");
   }

   public int intValue() throws NotSupportedException, NumberFormatException {
      throw new NotSupportedException("intValue() not supported!");
   }

   public Object objectValue() throws NotSupportedException {
      throw new NotSupportedException("objectValue() not supported!");
   }

   public boolean booleanValue() throws NotSupportedException  {
      throw new NotSupportedException("booleanValue() not supported!");
   }

   public Object clone() {
      // Clearing the parent and name resets the copy to the unattached state, so the first later
      // call to added places it.
      OperationElem operationElem = (OperationElem)super.clone();
      // create a "free" copy
      operationElem._parent = null;
      operationElem._name = "";
      return operationElem;
   }

   public String getRepresentation() {
      StringBuffer sb = new StringBuffer();
      sb.append(getClass().getName()).append("( )");
      return sb.toString();
   }

   void added(String name, Element parent) {
      // An operation that is already attached keeps its first name and parent, even if it is added
      // under another parent.
      if (_parent != null) {
         return;
      }
      _name = name;
      _parent = parent;
   }

   void removed(Element parent) {
      // A removal reported by any other parent is ignored, so the current placement stays intact.
      if (_parent == parent) {
         _name = "";
         _parent = null;
      }
   }

   public String getName() {
      return _name;
   }

   void changeName(String name) {
      // Only the name changes; the parent link stays as it is.
      _name = name;
   }

   public Element getParent() {
      return _parent;
   }

   public OperationElem() {
      super();
   }

   public OperationElem(ListElem params) {
   }

   private Element _parent = null;
   private String _name = "";
}
