/*
 * Carries one command through a device round trip. eval picks the path from the type's family.
 * send serializes the command, sends it with retries, parses the reply and writes the reply into
 * that same CommandElem, so the caller's object comes back filled in. On the processor path the
 * translated command is the one filled, and the family's handler decides what eval returns.
 */
package commands;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.ObjectElem;
import core.ObjectStore;
import core.OperationElem;

import org.xml.sax.SAXException;

import transport.ManagementData;
import transport.rules.CommunicationException;

import transportImpl.SnmpManagementData;

/**
 * commands.sendCommand([device, command]) and sendCommandWithRetries([device, command, retries]).
 * A family with a processor in commands._processors (Xmlvm) is translated first and its reply
 * goes through commands._handlers. Otherwise the command is written by the Macon serializer,
 * sent with the rules NewManagementData and SendData over the family's management protocol
 * (commands._protocols), and the reply's children are merged into the command, which is
 * returned. A reply-level exception or a reply that does not parse gives CommunicationException.
 */
public class SendCommand extends OperationElem {

    public Element eval(Element commands, ListElem args) {
        Element device = args.getChild(0);
        CommandElem cmd = (CommandElem) args.getChild(1);
        // No retries argument means one attempt; the count is parsed from its string form, so a
        // non-numeric value throws NumberFormatException before anything is sent.
        int retries = args.hasChild(2) ? Integer.parseInt(args.getChild(2).stringValue().trim()) : 0;
        String family = family(cmd.stringValue());
        Element processors = commands.getChild("_processors");
        if (processors.hasChild(family)) {
            // send's return value is dropped because the reply lands in sent itself, which the
            // handler then reads.
            Element sent = processors.getChild(family, new ListElem().add(device).add(cmd).add(""));
            send(commands, device, (CommandElem) sent, retries);
            return commands.getChild("_handlers").getChild(family, new ListElem().add(device).add(sent));
        }
        return send(commands, device, cmd, retries);
    }

    /**
     * The text before the first dot: "Navm.Request.Read" gives "Navm", and a type with no dot is
     * its own family.
     */
    static String family(String type) {
        int dot = type.indexOf('.');
        return dot < 0 ? type : type.substring(0, dot);
    }

    private static Element send(Element commands, Element device, CommandElem cmd, int retries) {
        String type = cmd.stringValue();
        String protocol = commands.getChild("_protocols").getChild(family(type)).stringValue();
        byte[] xml;
        try {
            xml = XmlSerializerFactory.getInstance().getSerializer(XmlSerializerFactory.MACON).serialize(cmd);
        } catch (Exception e) {
            throw new CommunicationException("Cannot write " + type, e);
        }
        ManagementData md = (ManagementData) ObjectStore.callRule("NewManagementData",
                new ListElem().add(device).add(protocol).add(xml)).objectValue();
        // An SNMP carrier is marked as a write only when the type ends in "Write".
        if (md instanceof SnmpManagementData) {
            ((SnmpManagementData) md).setWrite(type.endsWith("Write"));
        }
        ManagementData reply;
        // Makes retries + 1 attempts with the same ManagementData: with retries 2, failures at i =
        // 0 and 1 are swallowed and one at i = 2 is rethrown. Other exceptions are not retried.
        for (int i = 0; ; i++) {
            try {
                reply = (ManagementData) ObjectStore.callRule("SendData",
                        new ListElem().add(device).add(new ObjectElem(md))).objectValue();
                break;
            } catch (CommunicationException e) {
                if (i >= retries) {
                    throw e;
                }
            }
        }
        CommandElem r;
        try {
            r = XmlCompiler.compile(reply.getData());
        } catch (SAXException e) {
            throw new CommunicationException("Bad reply to " + type + ": " + e.getMessage(), e);
        }
        // Only the presence of isException is tested; XmlCompiler sets it together with
        // exceptionText.
        if (r.hasChild("isException")) {
            throw new CommunicationException(type + " failed: " + r.getChild("exceptionText").stringValue());
        }
        ElementIterator it = r.iterator();
        while (it.hasNext()) {
            String name = it.nextName();
            Element value = it.next();
            Element old = cmd.hasChild(name) ? cmd.getChild(name) : null;
            // A field sent as a ManagementData comes back as bytes, which XmlCompiler already
            // holds in an ObjectElem of a byte array; reply wraps them so the field keeps its
            // ManagementData type.
            if (old instanceof ObjectElem && old.objectValue() instanceof ManagementData) {
                value = new ObjectElem(((ManagementData) old.objectValue()).reply((byte[]) value.objectValue()));
            }
            cmd.addChild(name, value);
        }
        return cmd;
    }
}
