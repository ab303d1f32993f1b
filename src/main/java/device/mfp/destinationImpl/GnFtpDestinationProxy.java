/*
 * Translates FTP destination records between caller-facing field names (short, Name, loginID,
 * destination, colorDepth, filename) and the driver's names (id, name, login, server, scanDepth,
 * filePath). get reads from ftpDestinationFactory through the superclass and renames the fields on
 * each returned record. add and modify build a driver-named map and send create or modify through
 * the superclass set. remove sends delete with just the name, and removeAll sends clear.
 */
package device.mfp.destinationImpl;

import core.Element;
import core.ListElem;
import core.MapElem;

/**
 * Communicates with the MFP driver to implement the
 * <code>Ftp Destination</code> group.
 */
public final class GnFtpDestinationProxy extends AbstractGnDestinationProxy {

    /**
     * The read path is given as three separate list items ("mfp", "ftpDestinationFactory", args),
     * whereas the write methods below use one dotted target string.
     */
    public Element get(Element thiz, Element args) {
        final Element result = super.get(thiz, new ListElem().
            add("mfp").
            add("ftpDestinationFactory").
            add(args));
        // Each line removes the driver-named child and re-adds its value under the caller name, so
        // the returned records are changed in place; the six renames can run in any order because
        // no source name equals a target name ("name" and "Name" differ by case).
        for (int i = 0; i < result.getNumChildren(); i++) {
            result.getChild(i).addChild("short", result.getChild(i).removeChild("id"));
            result.getChild(i).addChild("Name", result.getChild(i).removeChild("name"));
            result.getChild(i).addChild("loginID", result.getChild(i).removeChild("login"));
            result.getChild(i).addChild("destination", result.getChild(i).removeChild("server"));
            result.getChild(i).addChild("colorDepth", result.getChild(i).removeChild("scanDepth"));
            result.getChild(i).addChild("filename", result.getChild(i).removeChild("filePath"));
        }
        return result;
    }

    /**
     * Reverses the renames done in get; content, fileType, resolution and password keep the same
     * key on both sides. The new record goes to "create" wrapped as a one-item argument list.
     */
    public Element add(final Element target, final Element params) {
        final Element member = new MapElem();
        member.addChild("name", params.getChild("Name"));
        member.addChild("id", params.getChild("short"));
        member.addChild("server", params.getChild("destination"));
        member.addChild("content", params.getChild("content"));
        member.addChild("fileType", params.getChild("fileType"));
        member.addChild("scanDepth", params.getChild("colorDepth"));
        member.addChild("resolution", params.getChild("resolution"));
        member.addChild("login", params.getChild("loginID"));
        member.addChild("password", params.getChild("password"));
        member.addChild("filePath", params.getChild("filename"));

        return super.set(target, new ListElem()
            .add("mfp.ftpDestinationFactory")
            .add("create")
            .add(new ListElem().add(member)));
    }

    /**
     * Uses the same field mapping as add, but the argument list holds two items: the new record
     * first, then the caller's modifyName value.
     */
    public Element modify(final Element target, final Element params) {
        final Element member = new MapElem();
        member.addChild("name", params.getChild("Name"));
        member.addChild("id", params.getChild("short"));
        member.addChild("server", params.getChild("destination"));
        member.addChild("content", params.getChild("content"));
        member.addChild("fileType", params.getChild("fileType"));
        member.addChild("scanDepth", params.getChild("colorDepth"));
        member.addChild("resolution", params.getChild("resolution"));
        member.addChild("login", params.getChild("loginID"));
        member.addChild("password", params.getChild("password"));
        member.addChild("filePath", params.getChild("filename"));

        return super.set(target, new ListElem()
            .add("mfp.ftpDestinationFactory")
            .add("modify")
            .add(new ListElem()
                .add(member)
                .add(params.getChild("modifyName"))));
    }

    /**
     * Only the Name string is sent, as a one-item list; no other field of params is read.
     */
    public Element remove(Element target, final Element params) {
        final ListElem member = new ListElem().add(params.getChild("Name").stringValue());
        return super.set(target, new ListElem()
            .add("mfp.ftpDestinationFactory")
            .add("delete")
            .add(member));
    }

    /**
     * params is ignored; clear is sent with an empty argument list.
     */
    public Element removeAll(Element target, Element params) {
        return super.set(target, new ListElem()
             .add("mfp.ftpDestinationFactory")
             .add("clear")
             .add(new ListElem()));
    }
}
