package core;

/** DataElem is the superclass of constant, or self-evaluating,
  * elements. */

public abstract class DataElem extends TerminalElem 
{

    static final long serialVersionUID = -2529828492432128329L;

    ////////////////////////////////////////////////////////////////////////////
    // DataElem public methods
    //
    /**
     * 
     * @return this 
     */
    public final Element eval(Element context, ListElem args)
    {
	// Final: data elements always evaluate to themselves, whatever the context or arguments.
	return this;
    }


    /**
     * {@inheritDoc}
     * 
     * @return this 
     */
    public Object clone()
    {
	// Returns the same instance rather than a copy, so data elements are shared when cloned.
	return this;
    }
    

    /**
     * {@inheritDoc}
     * 
     * @return this
     */
    public Element externalize(Element absoluteRoot)
    {
	return this;
    }


    /**
     * Returns true when the stringValue() of "other" and "this" are equal
     * Types such as IntegerElem supply more precise definitions of equals()
     *
     * @param other
     * @return boolean
     */
    public boolean equals(Object other)
    {
	if (this == other)
	    return true;

	if (other == null)
	    return false;

	if (!(other instanceof DataElem))
	    return false;

        DataElem that = (DataElem)other;

	// Any two DataElems with equal stringValue are equal, even across subclasses.
	return (this.stringValue().equals(that.stringValue()));
    }

    /**
     * Returns a hash value of the int representation
     *
     */

    public int hashCode()
    {
	int result = 17;
	
	// Example: intValue 1 gives 37*17+1 = 630. Subclasses that override equals must keep this
	// consistent, as BooleanElem does.
	result = 37*result + this.intValue();
	
	return result;
    }

    
}
