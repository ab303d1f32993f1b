/*
 * Data element holding an immutable Number. Equality and hashing go through the double value, so
 * numbers of different boxed types with the same magnitude compare equal. Conversions read the
 * Number directly.
 */
package core;

public class NumberElem extends DataElem {
   static final long serialVersionUID = -6246005418710199701L;
   public void accept(CoreVisitor visitor, String name) {
      visitor.atNumberElem(this, name);
   }

   public boolean booleanValue() throws NotSupportedException {
      // Truncates through intValue first, so 0.5 becomes 0 and reads as false, while -1 reads as
      // true.
      return _value.intValue() != 0;
   }

   public boolean equals(Object other) {
      // Compares double values, so Integer 2 equals Double 2.0. Any other type of argument is
      // handled by the superclass.
      return (
         (other instanceof NumberElem)
      )
      ?
         _value.doubleValue() ==  ((NumberElem)other)._value.doubleValue()
      :
         super.equals(other);
   }

   /**
    * Taken from the double value that equals compares, so Integer 2 and Double 2.0 hash alike.
    */
   public int hashCode() {
      return 629 + (int)(long)_value.doubleValue();
   }

   public int intValue() {
      return _value.intValue();
   }

   public Number numberValue() {
      return _value;
   }

   public Object objectValue() throws NotSupportedException {
      return _value;
   }

   public String stringValue() {
      // String.valueOf renders a Double 2.0 as "2.0" and an Integer 2 as "2".
      return String.valueOf(_value);
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(super.toString()).append(": ").append(_value);
      return sb.toString();
   }

   public NumberElem(Number value) {
      super();
      _value = value;
   }

   private final Number _value;
}
