/*
 * Converts email destinations between the device's key names and the names callers use. get reads
 * the list of destinations and renames id, name, address and scanDepth to short, Name, destination
 * and colorDepth. add, modify, remove and removeAll rename the keys back and call a method of
 * "mfp.emailDestinationFactory" through the inherited set. That set returns a map holding
 * exceptionText only when the device reported an exception.
 */
package device.mfp.destinationImpl;

import core.Element;
import core.ListElem;
import core.MapElem;

import util.Debug;

public final class GnEmailDestinationProxy extends AbstractGnDestinationProxy
{
	/** {@inheritDoc} */
	public Element get(Element session, Element vector)
	{
		// The inherited get sends "mfp" as the object and "emailDestinationFactory" as the
		// attribute. It returns the destination maps as a list, which is empty when the device
		// gives no result.
		Element result = super.get(session, new ListElem().add("mfp").add("emailDestinationFactory").add(vector));
		// Each key is moved in place: the value that removeChild takes out is stored again under
		// the caller's key name.
		for (int i = 0; i < result.getNumChildren(); i++)
		{
			result.getChild(i).addChild("short", 
					result.getChild(i).removeChild("id"));
			
			result.getChild(i).addChild("Name", 
					result.getChild(i).removeChild("name"));
			
			result.getChild(i).addChild("destination", 
					result.getChild(i).removeChild("address"));
			
			result.getChild(i).addChild("colorDepth", 
					result.getChild(i).removeChild("scanDepth"));
		}
		Debug.TRACE(result.print("Gndata-2"));
		return result;
	}
	
	public Element add(Element session, Element data) {
		// The mapping here is the reverse of get, so a record read by get can be sent back
		// unchanged; content, fileType and resolution keep the same keys.
		Element member = new MapElem();
		member.addChild("name", data.getChild("Name"));
		member.addChild("id", data.getChild("short"));		
		member.addChild("address", data.getChild("destination"));		
		member.addChild("content", data.getChild("content"));		
		member.addChild("fileType", data.getChild("fileType"));		
		member.addChild("scanDepth", data.getChild("colorDepth"));		
		member.addChild("resolution", data.getChild("resolution"));		
		// "create" receives a one-element parameter list holding the new destination map.
		return super.set(session, new ListElem().add("mfp.emailDestinationFactory").add("create").add(
				new ListElem().add(member)));
	}
	
	public Element modify(Element session, Element data) {	
		Element member = new MapElem();	
		member.addChild("name", data.getChild("Name"));
		member.addChild("id", data.getChild("short"));
		member.addChild("address", data.getChild("destination"));
		member.addChild("content", data.getChild("content"));
		member.addChild("fileType", data.getChild("fileType"));
		member.addChild("scanDepth", data.getChild("colorDepth"));
		member.addChild("resolution", data.getChild("resolution"));
		// "modify" receives the new values followed by the caller's modifyName value.
		return super.set(session, new ListElem().add("mfp.emailDestinationFactory").add("modify").add(
				new ListElem().add(member).add(data.getChild("modifyName"))));
	}
	
	public Element remove(Element session, Element data) {
		// "delete" identifies the destination only by its name, passed as a plain string.
		ListElem member = new ListElem().add(data.getChild("Name").stringValue());
		return super.set(session, new ListElem().add("mfp.emailDestinationFactory").add("delete").add(member));
	}
	
	public Element removeAll(Element session, Element data) {
		// "clear" takes an empty parameter list, so data is not read.
		return super.set(session, new ListElem().add("mfp.emailDestinationFactory").add("clear").add(
				new ListElem()));
	}
}
