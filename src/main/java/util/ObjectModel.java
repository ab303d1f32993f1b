package util;

import core.CompositeElem;
import core.Element;
import core.ElementIterator;
import core.NonterminalElem;
import core.ObjectStore;

import java.util.ArrayList;
import java.util.List;

import logging.Severity;
import logging.log;

/**
 * Helpers for device objects in the store.
 */
public final class ObjectModel {

    /**
     * The device that owns e: the nearest of e and its parents that sits in a "devices" map
     * (deviceFactory.devices, deviceRefinery.devices), else the outermost composite above e.
     */
    public static Element getDevice(Element e) {
        Element outer = e;
        for (Element x = e; x != null; x = x.getParent()) {
            Element p = x.getParent();
            if (p != null && "devices".equals(p.getName())) {
                return x;
            }
            if (x instanceof CompositeElem) {
                outer = x;
            }
        }
        return outer;
    }

    public static void logWithDevice(Element e, String category, Severity severity, String message) {
        logWithDevice(e, category, severity, message, null);
    }

    public static void logWithDevice(Element e, String category, Severity severity, String message,
            Throwable t) {
        String name;
        try {
            name = ObjectStore.getName(getDevice(e));
        } catch (RuntimeException x) {
            name = "?";
        }
        if (t == null) {
            log.write(category, severity, name + ": " + message);
        } else {
            log.write(category, severity, name + ": " + message, t);
        }
    }

    /**
     * Removes from the device its own children named in its list child listName (a class member
     * of that name stays).
     */
    public static void deleteCache(Element device, String listName) {
        device.removeChildren((NonterminalElem) device.getChild(listName));
    }

    /** Copies into target the children of source named in target's list child listName. */
    public static void mergeData(Element target, Element source, String listName) {
        ElementIterator it = target.getChild(listName).iterator();
        while (it.hasNext()) {
            String name = it.next().stringValue();
            if (source.hasChild(name)) {
                target.addChild(name, (Element) source.getChild(name).clone());
            }
        }
    }

    /** Drops the device's connections on its port portName to a print server other than this one. */
    public static void verifyPrintServerConnectedDevices(Element device, Element printServer,
            String portName) {
        dropOthers(device.getChild("connectedDevices"), printServer.getName(),
                "connectedToPrintServerVia", portName);
    }

    /** Drops the print server's connections through its port to a device other than this one. */
    public static void verifyPrinterConnectedDevices(Element device, Element printServer,
            String port) {
        dropOthers(printServer.getChild("connectedDevices"), device.getName(),
                "connectedToPrinterVia", port);
    }

    private static void dropOthers(Element connections, String keep, String via, String value) {
        List drop = new ArrayList();
        ElementIterator it = connections.iterator();
        while (it.hasNext()) {
            String name = it.nextName();
            Element c = it.next();
            if (!name.equals(keep) && c.hasChild(via) && value.equals(c.getChild(via).stringValue())) {
                drop.add(name);
            }
        }
        for (int i = 0; i < drop.size(); i++) {
            connections.removeChild((String) drop.get(i));
        }
    }

    private ObjectModel() {
    }
}
