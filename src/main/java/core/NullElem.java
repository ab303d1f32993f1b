/*
 * Singleton data element that stands for "no value". It reads as false, gives null as a string or
 * an object, and rejects both numeric conversions with NumberFormatException. The constructor is
 * private, so within this code only the static instance is created, and equality is by identity.
 */
package core;

public final class NullElem extends DataElem  {

   static final long serialVersionUID = 205072207526361350L;

   public static NullElem getInstance() {
      return _instance;
   }

   public void accept(CoreVisitor visitor, String name) {
      visitor.atNullElem(this, name);
   }

   public boolean booleanValue() throws NotSupportedException  {
      return false;
   }

   public boolean equals(Object other) {
      // Identity comparison is enough because the private constructor leaves the static instance
      // as the only one created here.
      return (this == other);
   }

   public String getRepresentation() {
      return "<null>";
   }

   public int hashCode() {
      // A constant hash is consistent with identity-based equals.
      return 629;
   }

   public int intValue() throws NumberFormatException {
      throw new NumberFormatException();
   }

   public Number numberValue() throws NumberFormatException {
      throw new NumberFormatException();
   }

   public Object objectValue() throws NotSupportedException {
      return null;
   }

   public String stringValue() {
      return null;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(super.toString()).append(": null");
      return sb.toString();
   }

   private NullElem() {
      super();
   }

   //singleton!!
   private final static NullElem _instance = new NullElem();
}
