package core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Alias for another element.
 *
 * @see WrapperElem
 */
public final class AliasElem extends WrapperElem
{
    /**
     * Changing this value makes previously serialized aliases unreadable.
     */
    static final long serialVersionUID = -1756873355006930857L;

    /**
     * Not supported for aliases.
     *
     * @throws NotSupportedException always
     */
    public Element externalize(Element referenceRoot)
    {
	// Aliases cannot be externalized; every call throws.
	throw new NotSupportedException();
    }

    /**
     * {@inheritDoc}
     *
     * @return a string of the pattern:
     * "alias ( [full name of link] : [representation of wrapped element] )"
     */
    public String getRepresentation()
    {
	// Needs a non-null wrapped element, since both parts read from it.
	return "alias ( " + getWrapperOf().getFullName() + " : " +
	       getWrapperOf().getRepresentation() + " )";
    }

    /**
     * Equality holds between alias-wrapped equal elements.
     */
    public boolean equals(Object o)
    {
	boolean result;

	// When the other object is an alias too, both sides are unwrapped, so two aliases of equal
	// elements are equal.
	if (o instanceof AliasElem)
	    result = getWrapperOf().equals(((AliasElem)o).getWrapperOf());
	else
	    result = getWrapperOf().equals(o);

	return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Persistence
    //
    private void readObject(ObjectInputStream inputStream)
	throws IOException, ClassNotFoundException
    {
	// Reads in the same order writeObject writes: default fields first, then the wrapped element.
	inputStream.defaultReadObject();
	setWrapperOf((Element)inputStream.readObject());
    }

    private void writeObject(ObjectOutputStream outputStream)
	throws IOException
    {
	// The wrapped element is written explicitly after the default fields, so readObject must read
	// it back in this order.
	outputStream.defaultWriteObject();
	outputStream.writeObject(getWrapperOf());
    }

    ///////////////////////////////////////////////////////////////////////////
    // AliasElem public methods
    //
    /**
     * {@inheritDoc}
     */
    public void accept(CoreVisitor cv, String name) { cv.atAliasElem(this, name); }

    ///////////////////////////////////////////////////////////////////////////
    // Construction
    //
    public AliasElem(Element o) { super(o); }

    public AliasElem(String s)
	throws ObjectStoreException
    {
	super(s);
    }

} // end class
