/*
 * Sends prepared files to printers one by one and keeps going after a failure, so the result is
 * TRUE only when every file was accepted. For each tuple it reads the whole file from the working
 * directory. It then builds an XML callMethod command whose setvalue parameters are the
 * destination path and the file's Base64 text, and sends it to the tuple's own printer through the
 * commands object. After every tuple, whether it succeeded or not, the primary device's flash
 * status is updated with the file's outcome and a percentage.
 */
package services.storageDownloader;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Base64;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * Rule FileDownloadRequest(primaryDevice, tuples): sends each prepared file (path relative to
 * directories.workingDir) to the tuple's printer over the XML channel, as callMethod
 * storageManagement.<target>.setvalue [<location>/<file name>, base64 data], and reports the
 * progress of the primary device through UpdateFlashStatus. TRUE when every file was accepted.
 */
public final class FileDownloadRequest extends OperationElem
{
    private static final String LoggingId = "services.storageDownloader";

    public Element eval(Element context, ListElem args)
    {
        String deviceName = args.getChild(0).stringValue();
        Element device = ObjectStore.getObject(deviceName);
        Element tuples = args.getChild(1);
        boolean ok = true;
        int done = 0;
        for (ElementIterator it = tuples.iterator(); it.hasNext();)
        {
            Element tuple = it.next();
            String path = tuple.getChild("name").stringValue();
            boolean sent = false;
            try
            {
                File file = new File(Parameter.get("directories.workingDir"), path);
                // The whole file is read into memory; readFully throws if the file ends early.
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try
                {
                    in.readFully(data);
                }
                finally
                {
                    in.close();
                }
                Element command = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Xml.Request.callMethod"));
                command.addChild("objName", new StringElem("storageManagement." + tuple.getChild("target").stringValue()));
                command.addChild("method", new StringElem("setvalue"));
                // Only the last component of the local path is kept: name "job/a.PFA" with
                // location "fonts" is stored as "fonts/a.PFA".
                command.addChild("params", new ListElem().add(tuple.getChild("location").stringValue() + "/" + new File(path).getName())
                    .add(Base64.getEncoder().encodeToString(data)));
                Element printer = ObjectStore.getObject(tuple.getChild("deviceName").stringValue());
                Element reply = ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(printer).add(command)).getChild("data");
                // A reply that is a map with isException TRUE means the printer refused the file;
                // its exceptionText becomes the logged error.
                if (reply instanceof MapElem && reply.hasChild("isException") && reply.getChild("isException").booleanValue())
                {
                    throw new ObjectStoreException(reply.getChild("exceptionText").stringValue());
                }
                sent = true;
            }
            catch (Exception e)
            {
                log.write(LoggingId, Severity.ERROR, "Download of " + path + " to " + deviceName + " failed", e);
            }
            ok &= sent;
            done++;
            // The percentage climbs from 10 to 100 in integer steps: with three tuples it reports
            // 40, 70 and 100. With no tuples the loop never runs, so there is no division by zero.
            ObjectStore.callRule("UpdateFlashStatus", new ListElem().add(device).add(new MapElem()
                .add("flashStatusString", (sent ? "Downloaded " : "Failed ") + path)
                .add("percentComplete", 10 + done * 90 / tuples.getNumChildren())));
        }
        return BooleanElem.valueOf(ok);
    }
}
