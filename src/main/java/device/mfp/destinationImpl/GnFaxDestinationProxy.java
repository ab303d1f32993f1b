/*
 * Converts fax destinations between the device's keys and the caller's keys. get renames id and
 * name to short and Name, and add and modify map them back before calling
 * "mfp.faxDestinationFactory" through the inherited set. faxNumbers passes through under the same
 * key in both directions.
 */
package device.mfp.destinationImpl;

import core.Element;
import core.ListElem;
import core.MapElem;

public class GnFaxDestinationProxy extends AbstractGnDestinationProxy
{
	/** {@inheritDoc} */
	public Element get(Element session, Element vector) 
	{
		// Reads the "faxDestinationFactory" attribute of "mfp"; the result is a list of
		// destination maps, which is empty when the device gives no result.
		Element result = super.get(session, new ListElem().add("mfp").add("faxDestinationFactory").add(vector));
		
		for (int i = 0; i < result.getNumChildren(); i++)
		{
			// removeChild's returned value is re-added under the caller's key, so only the key
			// name changes.
			result.getChild(i).addChild("short", 
					result.getChild(i).removeChild("id"));
			result.getChild(i).addChild("Name", 
					result.getChild(i).removeChild("name"));
		}
		
		return result;
	}
	
	public Element add(Element session, Element data)
	{
		Element member = new MapElem();
		member.addChild("name", data.getChild("Name"));
		member.addChild("id", data.getChild("short"));		
		member.addChild("faxNumbers", data.getChild("faxNumbers"));		
		// The new destination goes to "create" as the single entry of the parameter list.
		return super.set(session, new ListElem().add("mfp.faxDestinationFactory").add("create").add(
				new ListElem().add(member)));
	}
	
	public Element modify(Element session, Element data) {
		Element member = new MapElem();
		member.addChild("name", data.getChild("Name"));
		member.addChild("id", data.getChild("short"));
		member.addChild("faxNumbers", data.getChild("faxNumbers"));
		// "modify" receives the renamed map followed by the caller's modifyName value.
		return super.set(session, new ListElem().add("mfp.faxDestinationFactory").add("modify").add(
				new ListElem().add(member).add(data.getChild("modifyName"))));
	}
	
	public Element remove(Element session, Element data) {
		ListElem member = new ListElem().add(data.getChild("Name").stringValue());
		// Deletion is by name only; the other fields of data are ignored.
		return super.set(session, new ListElem().add("mfp.faxDestinationFactory").add("delete").add(member));
	}
	
	public Element removeAll(Element session, Element data) {
		return super.set(session, new ListElem().add("mfp.faxDestinationFactory").add("clear").add(
				new ListElem()));
	}
}
