/*
 * Base for map and list elements: every value conversion throws NotSupportedException, while name
 * and parent are tracked so a collection knows where it sits. Its parent calls added and removed,
 * and clone hands back a detached copy.
 */
package core;

/**
 * Base of the collections (maps and lists). Tracks its name and parent like OperationElem does;
 * value conversions are not supported.
 */
public abstract class NonterminalElem extends Element {
   static final long serialVersionUID = -3350231488453016436L;

   private Element _parent = null;
   private String _name = "";

   public boolean booleanValue() throws NotSupportedException {
      throw new NotSupportedException("booleanValue() not supported!");
   }

   public int intValue() throws NotSupportedException {
      throw new NotSupportedException("intValue() not supported!");
   }

   public Number numberValue() throws NotSupportedException {
      throw new NotSupportedException("numberValue() not supported!");
   }

   public Object objectValue() throws NotSupportedException {
      throw new NotSupportedException("objectValue() not supported!");
   }

   public String stringValue() throws NotSupportedException {
      throw new NotSupportedException("stringValue() not supported!");
   }

   public Object clone() {
      // The copy's parent and name are reset, so it starts unattached and can be added under a new
      // parent.
      NonterminalElem copy = (NonterminalElem)super.clone();
      copy._parent = null;
      copy._name = "";
      return copy;
   }

   void added(String name, Element parent) {
      // The first parent wins: adding an element that another parent already holds leaves its name
      // and parent unchanged.
      if (_parent != null) {
         return;
      }
      _name = name;
      _parent = parent;
   }

   void removed(Element parent) {
      // Only the recorded parent detaches it; a removal by any other parent changes nothing.
      if (_parent == parent) {
         _name = "";
         _parent = null;
      }
   }

   void changeName(String name) {
      _name = name;
   }

   public String getName() {
      return _name;
   }

   public Element getParent() {
      return _parent;
   }
}
