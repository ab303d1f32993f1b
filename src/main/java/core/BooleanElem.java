package core;

/**
 * A selfevaluating boolean value.
 *
 * @see DataElem
 */
public final class BooleanElem extends DataElem
{

    static final long serialVersionUID = -179159909578253679L;

    ///////////////////////////////////////////////////////////////////////////
    // Singletons
    //

    public final static BooleanElem TRUE = new BooleanElem(true);
    /**
     * Shared instances. The public constructors still create new objects, so compare with equals
     * rather than ==.
     */
    public final static BooleanElem FALSE = new BooleanElem(false);

    public static BooleanElem valueOf(boolean b)
    {
	return b ? TRUE : FALSE;
    }


    /**
     * Parsing is delegated to StringElem.booleanValue, so any exception it throws for unparseable
     * text propagates.
     */
    public static BooleanElem valueOf(String b)
    {
        // Use StringElem to parse
	StringElem se = new StringElem(b);
        return se.booleanValue() ? TRUE : FALSE;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Element interface
    //
    /** 
     * {@inheritDoc}
     */
    public void accept(CoreVisitor cv, String name) { cv.atBooleanElem(this, name); }

    /** 
     * {@inheritDoc}
     */
    public boolean booleanValue() throws NotSupportedException
    {
	return _value;
    }


    /**
     * {@inheritDoc}
     */
    public boolean equals(Object anOther)
    {
	if (this == anOther)
	    return true;

	// Between BooleanElems only the flag counts. Other types fall back to DataElem's comparison by
	// stringValue.
	if (anOther instanceof BooleanElem)
	    return _value == ((BooleanElem)anOther)._value;

	return super.equals(anOther);
    }

    public int hashCode()
    {
	int result = 17;

	// Gives 630 for true and 629 for false. This matches DataElem.hashCode, which uses intValue 1
	// or 0.
	result = 37*result + (_value ? 1 : 0);

	return result;
    }

    /** 
     * {@inheritDoc}
     *
     * @return 1 if <code>_value</code> is true, 0 if false
     */
    public int intValue()
    {
	// The 1/0 mapping is also what hashCode relies on.
	return _value ? 1 : 0;
    }

    /** 
     * {@inheritDoc}
     *
     * @return numeric representation of <code>_value</code>, i.e. 1 or 0
     */
    public Number numberValue()
    {
	// A new Integer is created on each call.
	return new Integer(_value ? 1 : 0);
    }

    /** 
     * {@inheritDoc}
     */
    public Object objectValue() throws NotSupportedException
    {
	// Autoboxed to Boolean.
	return _value;
    }

    /** 
     * {@inheritDoc}
     */
    public String stringValue()
    {
	return String.valueOf(_value);
    }

    public String toString()
    {
	return super.toString() + ": " + _value;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private data
    //
    private final boolean _value;

    ///////////////////////////////////////////////////////////////////////////
    // Construction
    //

    /**
     * Parses a string to determine its boolean value.
     */
    public BooleanElem(String s) { this((new StringElem(s)).booleanValue()); }

    /**
     * Forwards to the primitive boolean form.
     */
    public BooleanElem(Boolean b) { this(b.booleanValue()); }
    public BooleanElem(boolean b)
    {
	_value = b;
    }

} // end class
