package commands;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;

import org.xml.sax.SAXException;

import transport.ManagementData;

import util.ObjectModel;

/**
 * The alert rule a device registers (commands.dispatchAlert): [device, ObjectElem(ManagementData)].
 * The alert is read into a command of its event type, passed with the device to the handler
 * commands._alertHandlers.<type> when there is one, and the result is sent to the device's
 * observers as event "alert".
 */
public class DispatchAlert extends OperationElem {

    public Element eval(Element commands, ListElem args) {
        Element device = args.getChild(0);
        ManagementData md = (ManagementData) args.getChild(1).objectValue();
        Element alert;
        try {
            alert = XmlCompiler.compile(md.getData());
        } catch (SAXException e) {
            ObjectModel.logWithDevice(device, "commands", Severity.ERROR, "Bad alert", e);
            return NullElem.getInstance();
        }
        Element handlers = commands.getChild("_alertHandlers");
        String type = alert.stringValue();
        if (handlers.hasChild(type)) {
            alert = handlers.getChild(type, new ListElem().add(device).add(alert));
        }
        try {
            ObjectStore.callMethod(device, "notifyObservers", new ListElem().add("alert").add(alert));
        } catch (NoSuchElementException e) {
            ObjectModel.logWithDevice(device, "commands", Severity.WARNING, "Alert not delivered: " + type);
        }
        return alert;
    }
}
