package device.mfp.destinationImpl;

import core.Element;
import core.NotSupportedException;

/**
 * A device's list of destinations or permits: get and set the whole list, and the record
 * operations a subclass supports.
 */
public abstract class AbstractDestinationProxy
{
	public abstract Element get(Element session, Element vector);

	public abstract Element set(Element session, Element vector);

	public Element add(Element session, Element data)
	{
		throw new NotSupportedException("add");
	}

	public Element modify(Element session, Element data)
	{
		throw new NotSupportedException("modify");
	}

	public Element remove(Element session, Element data)
	{
		throw new NotSupportedException("remove");
	}

	public Element removeAll(Element session, Element data)
	{
		throw new NotSupportedException("removeAll");
	}
}
