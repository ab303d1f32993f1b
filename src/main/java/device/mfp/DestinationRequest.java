package device.mfp;

import core.Element;
import core.ListElem;
import core.NotSupportedException;
import core.OperationElem;

import device.mfp.destinationImpl.AbstractDestinationProxy;

import util.ObjectModel;

/**
 * A device method that hands a session's request on one of the device's lists to its proxy.
 * Constructor: [proxy class name in device.mfp.destinationImpl]. args: 0 the operation (get, add,
 * modify, remove, removeAll), 1 its data (default an empty list).
 */
public final class DestinationRequest extends OperationElem
{
	private final AbstractDestinationProxy _proxy;

	public Element eval(Element self, ListElem args)
	{
		Element device = ObjectModel.getDevice(self);
		String operation = args.getChild(0).stringValue();
		Element data = args.hasChild(1) ? args.getChild(1) : new ListElem();
		if ("get".equals(operation))
		{
			return _proxy.get(device, data);
		}
		if ("add".equals(operation))
		{
			return _proxy.add(device, data);
		}
		if ("modify".equals(operation))
		{
			return _proxy.modify(device, data);
		}
		if ("remove".equals(operation))
		{
			return _proxy.remove(device, data);
		}
		if ("removeAll".equals(operation))
		{
			return _proxy.removeAll(device, data);
		}
		throw new NotSupportedException(operation);
	}

	public DestinationRequest(ListElem args)
	{
		try
		{
			_proxy = (AbstractDestinationProxy) Class.forName("device.mfp.destinationImpl."
				+ args.getChild(0).stringValue()).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new NotSupportedException("No proxy " + args.getChild(0).stringValue());
		}
	}
}
