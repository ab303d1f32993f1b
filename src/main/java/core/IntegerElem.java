/*
 * Wraps an immutable int as a data element, readable as boolean, number, object or string, and
 * compares by value.
 */
package core;

public class IntegerElem extends DataElem {
	static final long serialVersionUID = -1149466563578522526L;
	
	private final int _value;
	
	public void accept(CoreVisitor visitor, String name) {
		visitor.atIntegerElem(this, name);
	}
	
	public boolean booleanValue() throws NotSupportedException {
		// Any nonzero value reads as true.
		return _value != 0;
	}

	public boolean equals(Object object) {		
		if (object instanceof IntegerElem)
			return _value == ((IntegerElem)object)._value;
		
		return super.equals(object);
	}
	
	public int hashCode() {	
		// Equal values give equal hashes because the value is added to a constant; for example 5
		// hashes to 634.
		return 629 + _value;
	}
	
	public int intValue() {
		return _value;
	}
	
	public Number numberValue() {
		return new Integer(_value);
	}
	
	public Object objectValue() throws NotSupportedException {
		return new Integer(_value);
	}
	
	public String stringValue() {
		return String.valueOf(_value);
	}
	
	public String toString() {
		return super.toString() + ": " + stringValue();
	}
	
	public IntegerElem(int value) {
		_value = value;
	}
	
	public IntegerElem(Integer value) {
		_value = value.intValue();
	}
}
