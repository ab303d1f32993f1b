/*
 * Wraps an element so that each evaluation works on a fresh copy of it rather than on the element
 * itself. eval clones the element returned by getWrapperOf(), hands the clone to the parent under
 * this wrapper's name when a parent is given, and then evaluates the clone. Cloning a MetaElement
 * yields a MetaElement_clone operation, which builds a new MetaElement on every eval and so keeps
 * producing fresh copies. When serialized, that operation stores the wrapped element's full dotted
 * name and looks the element up again from the ObjectStore root on read.
 */
package core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;

public class MetaElement extends WrapperElem {

   static final long serialVersionUID = -1756873355006930857L;

   /**
    * Operation form of a MetaElement. It keeps only the wrapped element and the name, and defers
    * all copying to a new MetaElement created on each eval.
    */
   protected static class MetaElement_clone extends OperationElem {
         public MetaElement_clone(Element wrapper, String name) {
            super();
            this._wrapperOf = wrapper;
            this._name = name;
         }
         /**
          * Transient, so it is never written directly; writeObject stores its full name instead,
          * and readObject resolves that name back to an element.
          */
         protected transient Element _wrapperOf = null;
         protected  String _name = null;
         public Element eval(Element parent, ListElem params) {
            return (new MetaElement(_wrapperOf, _name)).eval(parent, params);
         }

         public String getRepresentation() {
            StringBuffer sb = new StringBuffer();
            sb.append("meta-clone: (");
            sb.append(" ").append(_wrapperOf.getRepresentation());
            sb.append(" ) of ").append(_wrapperOf.getFullName());

            return sb.toString();
         }

         //custom serialization methods
         private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // This must be read in the same order that writeObject wrote it: the default fields
            // first, then the full-name string.
            String objectName = (String)in.readObject();
            // The name is resolved without evaluating anything along the path, so a MetaElement
            // found there is returned as itself rather than as a clone.
            Element element = getUnEvaluatedElement(objectName);
            //need special handling for MetaElement type
            _wrapperOf = ( element instanceof MetaElement)
            ?
               ((MetaElement)element).getElement()
            :
               element;
         }

         private void writeObject(ObjectOutputStream out) throws IOException{
            out.defaultWriteObject();
            out.writeObject(_wrapperOf.getFullName());
         }

      /**
       * Walks a dotted name from the root using getChildRaw only. For "a.b" it takes root's raw
       * child "a", then that element's raw child "b". If an intermediate step yields null the loop
       * stops and null is returned, and an empty name also returns null.
       */
      private Element getUnEvaluatedElement(String fullName){
         Element result = null;
         Element parent = ObjectStore.getRoot();
         StringTokenizer st = new StringTokenizer(fullName, ".");
         while (parent != null && st.hasMoreElements()) {
            String token = st.nextToken();
            result = parent.getChildRaw(token);
            if (st.hasMoreElements()) {
               parent = result;
            }
         }

         return result;
      }
   }

   /**
    * Transient, so it is not written when a MetaElement itself is serialized.
    */
   protected transient String _name = null;

   public Element eval(
      Element parent,
      ListElem params
   ) {
      // Cloning on every call leaves the wrapped element untouched. Each evaluation therefore
      // starts from the same template; with a null parent the clone is evaluated without being
      // attached anywhere.
      Element result = (Element)(getWrapperOf().clone());
      if ( parent != null) {
         parent.setChild(_name, result);
      }
      return result.eval(parent, params);
   }

   public Element externalize(Element parent ) {
      // Evaluates with an empty parameter list and externalizes the resulting clone, not the
      // wrapped element.
      return eval(parent, ListElem.EMPTY_LIST).externalize(parent);
   }

   public String getRepresentation() {
      StringBuffer sb = new StringBuffer();
         sb.append("meta-").append(getWrapperOf().getRepresentation());
      return sb.toString();
   }

   public Object clone() {
      // Copies of a meta element stay meta. The copy is an operation that produces a new clone on
      // each eval, not a clone of the wrapped element.
      return new MetaElement_clone(getWrapperOf(), _name);
   }

   public void added(String name, Element parent) {
      // The notification is forwarded only while the wrapped element has no parent, so an element
      // wrapped by several meta elements keeps its first placement.
      if (getWrapperOf().getParent() == null) {
         getWrapperOf().added(name, parent);
      }
   }

   public void removed(Element parent) {
   }

   public void accept(CoreVisitor visitor, String name) {
      visitor.atMetaElement(this, name);
   }

   public MetaElement(Element wrapper, String selfName) {
      super(wrapper);
      _name = selfName;
   }
}
