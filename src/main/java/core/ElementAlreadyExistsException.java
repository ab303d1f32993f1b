package core;

/**
 * Occurs when a Map cannot accept an element because it already exists or
 * some other attribute duplication.
 */
public final class ElementAlreadyExistsException extends ObjectStoreException
{
    /**
     * Changing this value breaks reading of serialized instances.
     */
    static final long serialVersionUID = -1009642894895808493L;

    public ElementAlreadyExistsException()
    {
	super("Element Already Exists");
    }

    public ElementAlreadyExistsException(String s)
    {
	// The message ends with the offending key, for example "Element already exists: speed".
	super("Element already exists: " + s);
    }

    public ElementAlreadyExistsException(int index)
    {
	// The message ends with the offending index, for example index 3 gives "Element already
	// exists: 3".
	super("Element already exists: " + index);
    }

}
