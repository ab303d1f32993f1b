package device.mfp.destinationImpl;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.StringElem;

/**
 * Base for destination proxies that talk to the device through GN commands built and sent by the
 * "commands" object in ObjectStore.
 */
abstract class AbstractGnDestinationProxy extends AbstractDestinationProxy
{
	/**
	 * Returns list of elements of type equal to argument.
	 * @param srcData source data
	 * @param type type of quick set item
	 * @return filtered element
	 */
	public final static Element filterEmailOrFtp(Element srcData, String type)
	{
		// Result will include contacts of the type only.
		ListElem result = new ListElem();
		// Each entry under "data" is keyed by its shortcut; every value must be a MapElem with a
		// "type" child, or the cast or lookup throws.
		ElementIterator itr = srcData.getChild("data").iterator();
		while (itr.hasNext())
		{
			String shortCut = itr.nextName();
			MapElem innerElem = (MapElem) itr.next();

			if (innerElem.getChild("type").stringValue().equals(type))
			{
				// The entry key becomes the "Name" of the returned record.
				innerElem.addChild("Name",new StringElem (shortCut));
				result.add(innerElem);
			}
		}
		return result;
	}
	
	/** {@inheritDoc} */
	public Element get(Element session, Element vector)
	{
		// The vector must hold the object name at index 0 and the attribute name at index 1.
		Element objName = vector.getChild(0);
		Element attribName = vector.getChild(1);

		Element command = getGnCommand("getAttribute");
		command.addChild("objName", objName);
		command.addChild("attribName", attribName);
		Element result = sendGnCommand(session, command);
		ListElem orig = new ListElem();
		
		if(result != null)
		{
			try
			{ 
				/* From result I have to parse only attribute destinations.
				Destination consists of name, i.e. key and value as map */
				result = result.getChild("data").getChild("destinations");
				// Destination keys are dropped; only the map values are kept, in iteration order.
				ElementIterator it = result.iterator();
				while(it.hasNext())
				{
					it.nextName();
					MapElem destination = (MapElem) it.next();
					orig.add(destination);
				}
				return orig;
			}
			catch (Exception e)
			{
				// On a failure while unwrapping, this returns result as it stood at that moment:
				// the raw reply or the "destinations" element, not a list.
				return result;
			}
		}
		// A null reply gives an empty list.
		return orig;
	}
	
	/** {@inheritDoc} */
	public final Element set(Element session, Element vector){
		Element command = getGnCommand("callMethod");
		command.addChild("objName", vector.getChild(0));
		command.addChild("method", vector.getChild(1));
		command.addChild("params", vector.getChild(2));
		Element result = sendGnCommand(session, command);
		// An empty map means no exception was reported; callers tell failure by the presence of
		// "exceptionText".
		Element exception = new MapElem();
		/* If the device reported an exception, its text is sent back to the caller. */
		if(result.hasChild("data")&&(result.getChild("data") instanceof MapElem) &&
				result.getChild("data").hasChild("isException")&&
				result.getChild("data").getChild("isException").booleanValue()){
			exception.addChild("exceptionText",result.getChild("data").getChild("exceptionText"));
		}
		return exception;
	}

	/**
	 * Helper to create a <code>Element</code> representing a GN command.
	 * @param name the name of the command to create
	 * @return the newly created command
	 */
	private Element getGnCommand(String name)
	{
		// The name is prefixed, e.g. "getAttribute" becomes "Xml.Request.getAttribute".
		return ObjectStore.callMethod("commands", "newCommand", new ListElem().add(
			new StringBuffer("Xml.Request.").append(name).toString()));
	}

	/**
	 * Helper to send a <code>Element</code> representing a GN command to a device.
	 * @param session representation of the device
	 * @param command GN command to send
	 * @return the result element
	 */
	private Element sendGnCommand(Element session, Element command)
	{
		return ObjectStore.callMethod("commands", "sendCommand",
			new ListElem().add(session).add(command));
	}
}
