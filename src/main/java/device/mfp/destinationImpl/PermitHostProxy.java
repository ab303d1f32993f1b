/*
 * Reads and rewrites the host control file through AbstractPermitProxy, passing the file name and
 * four fixed size limits on each call. add merges the caller's list with what the device already
 * holds: it reads the current entries with get, and appends each entry whose Fixed value is 4 and
 * whose Name is absent from the new list. The merged list is then written whole with set.
 */
package device.mfp.destinationImpl;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.StringElem;

public class PermitHostProxy extends AbstractPermitProxy {

    public Element get(Element thiz, Element args) {
        // get and add both pass the same four limits, in the same order, after the file name;
        // change them in both places together.
        final int HOST_MAX_FILE_SIZE = 3200;
        final int USER_MAX_FILE_SIZE = 3200;
        final int MAX_USERNAME_SIZE = 24;
        final int MAX_RECORD_SIZE = 32;

        ListElem fixedArgs = new ListElem();
        fixedArgs.add(new StringElem("HostControlFile"));
        fixedArgs.add(new IntegerElem(HOST_MAX_FILE_SIZE));
        fixedArgs.add(new IntegerElem(USER_MAX_FILE_SIZE));
        fixedArgs.add(new IntegerElem(MAX_USERNAME_SIZE));
        fixedArgs.add(new IntegerElem(MAX_RECORD_SIZE));

        return super.get(thiz, fixedArgs);
    }

    public Element add(Element thiz, Element args) {
        final int HOST_MAX_FILE_SIZE = 3200;
        final int USER_MAX_FILE_SIZE = 3200;
        final int MAX_USERNAME_SIZE = 24;
        final int MAX_RECORD_SIZE = 32;

        ListElem fixedArgs = new ListElem();
        fixedArgs.add(new StringElem("HostControlFile"));
        // get ignores its args and builds its own, so the empty list only satisfies the signature.
        Element devicePermits = get(thiz, ListElem.EMPTY_LIST);
        // The caller's first argument is the new list, and it is extended in place by the loop
        // below.
        Element newPermits = args.getChild(0);
        ElementIterator it = devicePermits.iterator();

        while(it.hasNext()) {
            boolean exists = false;
            Element next = it.next();
            String name = next.getChild("Name").stringValue();
            // Only device entries with Fixed == 4 survive unless the caller lists them. Example:
            // the device holds A (Fixed 4) and B (Fixed 0) and the caller sends [B]; the written
            // list is [B, A].
            if (next.getChild("Fixed").intValue() == 4) {
                ElementIterator it2 = newPermits.iterator();
                while (it2.hasNext()) {
                    Element next2 = it2.next();
                    // Names must match exactly. The scan goes on after a match, which changes
                    // nothing but costs one pass over the new list per kept entry.
                    if (next2.getChild("Name").stringValue().equals(name)) {
                        exists = true;
                    }
                }
                // The new list must be a ListElem, or the cast throws ClassCastException.
                if (!exists) {
                    ((ListElem)newPermits).add(next);
                }
            }
        }

        // Unlike get, set receives the permit list between the file name and the four limits.
        fixedArgs.add(newPermits);
        fixedArgs.add(new IntegerElem(HOST_MAX_FILE_SIZE));
        fixedArgs.add(new IntegerElem(USER_MAX_FILE_SIZE));
        fixedArgs.add(new IntegerElem(MAX_USERNAME_SIZE));
        fixedArgs.add(new IntegerElem(MAX_RECORD_SIZE));

        return super.set(thiz, fixedArgs);
    }
}
