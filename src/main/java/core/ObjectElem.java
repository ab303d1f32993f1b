/*
 * Data element wrapping an arbitrary object. Its conversions all go through the object's toString
 * text, while equality and hashing delegate to the object's own equals and hashCode.
 */
package core;

public class ObjectElem extends DataElem {

   static final long serialVersionUID = 7127897406217678724L;

   public void accept(CoreVisitor visitor, String name) {
      visitor.atObjectElem(this, name);
   }

   public boolean booleanValue() throws NotSupportedException  {
      // The check is case-insensitive, so "Yes", "Y" and "TRUE" read as true. Any other text,
      // including "1" or "on", reads as false.
      String s = _value.toString().toLowerCase();
      return (s.equals("true") || s.equals("y") || s.equals("yes"));
   }

   public boolean equals(Object other) {
      // Two ObjectElems are equal when their wrapped objects are equal; any other argument is left
      // to the superclass.
      return ((other instanceof ObjectElem))
      ? _value.equals(((ObjectElem)other)._value)
      : super.equals(other);
   }

   public int hashCode() {
      // The hash is computed lazily and cached in a volatile field. Zero means "not computed yet",
      // so a result that is itself 0 is simply recomputed on each call.
      if (hashCode == 0) {
         hashCode = 629 + _value.hashCode();
      }
      return hashCode;
   }

   public int intValue() throws NumberFormatException {
      // Requires plain integer text: "2.5" throws NumberFormatException here, while numberValue
      // accepts it as 2.5.
      return Integer.parseInt(_value.toString());
   }

   public Number numberValue() throws NumberFormatException {
      return Double.valueOf(_value.toString());
   }

   public Object objectValue() throws NotSupportedException {
      return _value;
   }

   public String stringValue() {
      return _value.toString();
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(super.toString()).append(": ").append(_value);
      return sb.toString();
   }

   public ObjectElem(Object value) {
      super();
         _value = value;
      }

   volatile private int hashCode = 0;
   private final Object _value;
}
