/*
 * Lists and deletes profiles through the driver's profileFactory, using the same superclass get
 * and set as the other destination proxies. get reads the reply's data.profileList and flattens
 * each entry to a map with Name, ipAddress and ipPort, taking the last two from the profile's
 * pcDestination child. remove sends delete with the name, and removeAll sends clear.
 */
package device.mfp.destinationImpl;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

public class GnProfileDestinationProxy extends AbstractGnDestinationProxy {

    public Element get(Element thiz, Element args) {
        ListElem vector = new ListElem()
            .add("mfp")
            .add("profileFactory")
            .add(args);

        ListElem profileList = new ListElem();

        // The driver reply is expected to nest the entries under data, then profileList.
        Element profiles = super.get(thiz, vector).getChild("data").getChild("profileList");
        ElementIterator it = profiles.iterator();

        while (it.hasNext()) {
            // The result of nextName() is discarded; only the value from next() is used.
            it.nextName();
            // Each entry must be a MapElem, or the cast throws ClassCastException.
            Element profile = (MapElem) it.next();
            MapElem profileMap = new MapElem();
            profileMap.addChild("Name", profile.getChild("name"));
            profileMap.addChild("ipAddress", profile.getChild("pcDestination").getChild("ipAddress"));
            profileMap.addChild("ipPort", profile.getChild("pcDestination").getChild("ipPort"));
            profileList.add(profileMap);
        }
        return profileList;
    }

    public Element remove(Element target, final Element params) {
        final ListElem member = new ListElem().add(params.getChild("Name").stringValue());
        return super.set(target, new ListElem()
            .add("mfp.profileFactory")
            .add("delete")
            .add(member));
    }

    public Element removeAll(Element target, Element params) {
        return super.set(target, new ListElem()
             .add("mfp.profileFactory")
             .add("clear")
             .add(new ListElem()));
    }
}
