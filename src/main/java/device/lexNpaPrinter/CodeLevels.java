package device.lexNpaPrinter;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * The  CodeLevels object returns version numbers of various
 * subsystems in the printer. The list of subsystems is extensible.
 */
public final class CodeLevels extends LazyEvalElem
{
  /**
   * Value meaning the subsystem is absent; such lines are left out of the result.
   */
  private static final String NOT_PRESENT_FLAG = "N/A";

  /**
   * Trace key flag.
   */
  private static final String TRACE_KEY = "codeVersions";

  /**
   * Code version query command
   **/
  private static final String NPA_CODEVERSION_QUERY =
      "Npa.Request.LexmarkExtension.MiscellaneousPrinterVariables.CodeVersions";

  /**
   * A mapping of the key to the human readable form
   */
  public static final Map codeVersionLabels;
  /**
   * Maps a key from the printer's reply to the child name used in the result.
   */
  static
  {
    Map labels = new HashMap();
    labels.put("ENG",  "engine");
    labels.put("ENGB", "engineBoot");
    labels.put("ENGF", "engineFlash");

    labels.put("PNL", "panel");
    labels.put("DPX", "duplex");

    // INA is mapped here and renamed to internalNetworkAdapter1 later.
    labels.put("INA", "internalNetworkAdapter");
    labels.put("INA1", "internalNetworkAdapter1");

    // Printers may report INA<number>
    labels.put("INA2", "internalNetworkAdapter2");
    labels.put("INA3", "internalNetworkAdapter3");

    // New Machine Types
    labels.put("CONT", "engineController");
    labels.put("FLKER", "flashKernel");
    labels.put("SCAN", "scanner");
    labels.put("RIPB", "ripCode");
    labels.put("ISL", "triPort");

    // The Mapping will never change, so make it immutable
    codeVersionLabels = Collections.unmodifiableMap(labels);
  }

  /**
   * A list of keys that contain information we do not track.
   * This list can be extended to ignore new subsystem types
   */
  public static final List ignoreList = Arrays.asList( new String [] {
    "RIP"
  });

  /*
   * Method that derives the code levels per printer
   */
  public Element eval(Element thisObj, ListElem params)
  {
    MapElem result = new MapElem();

    try
    {
      // Collect the code levels
      // Don't Cache this level, printers can be flashed
      Element device = ObjectModel.getDevice(thisObj);
      Element command = ObjectStore.callMethod("commands", "newCommand",
         new ListElem().add(NPA_CODEVERSION_QUERY));
      Element response = ObjectStore.callMethod("commands", "sendCommand",
         new ListElem().add(device).add(command));
      // The reply is decoded with the platform default charset.
      byte [] byteData = (byte []) response.getChild("data").objectValue();
      String versionString = new String(byteData);

      // Track the base code that comes from standardized location
      result.addChild("base", thisObj.getChild("summary").getChild("productRevision"));

      // First Parse the string into Key: value pairs
      StringTokenizer primary = new StringTokenizer(versionString, "\n");

      // Each line has the form "KEY: value", for example "ENG: 1.2" gives engine = 1.2. Lines
      // without a colon are skipped.
      while (primary.hasMoreTokens())
      {
        // Get the next line
        String keyValuePair = primary.nextToken();

        logAndTrace(device, Severity.INFORMATION, "keyValuePair = \"" + keyValuePair + "\"");

        // Split the key value up
        int keySeparator = keyValuePair.indexOf(":");

        // Sometimes lines do not have key: format so skip them
        if (keySeparator == -1)
        {
          logAndTrace(device, Severity.INFORMATION, "skipping: [" + keyValuePair + "]");
          continue;
        }

        // Trim the whitespace from the key/value
        String key = keyValuePair.substring(0, keySeparator).trim();
        // The split is at the first colon, so a value may itself contain colons.
        String value = keyValuePair.substring(keySeparator + 1 ).trim();

        // Skip if the key is in the ignore list
        if (ignoreList.contains(key))
        {
          logAndTrace(device, Severity.INFORMATION, "skipping key: " + key);
          continue;
        }

        // Check for the N/A FLAG, this is for printers that do not contain
        // these features
        if (value.equals(NOT_PRESENT_FLAG))
        {
          logAndTrace(device, Severity.INFORMATION, "Key is not applicable: " + key);
          continue;
        }

        // Check if the value is empty, to catch this case
        if (value.length() == 0)
        {
          logAndTrace(device, Severity.INFORMATION, "Key:Value pair has no value, Key: " + key);
          continue;
        }

        // Test if this is a key that does not need translation
        String translatedKey = (String) codeVersionLabels.get(key);
        String translatedValue = value;

        // If we do not have a key we could not translate it, see if it's an installed optional
        if (translatedKey == null)
        {
          // Installed Optionals
          if (key.startsWith("SLOT"))
          {
            // The first four characters define it as a slot and the rest is a single-digit id
            if (key.length() > 5)
            {
              logAndTrace(device, Severity.WARNING, "Printer " +
                          getAddress(device) + " contains an invalid code level key: \"" + key +
                          "\"");
              continue;
            }

            // The value holds the subsystem key followed by the code level, separated by spaces
            StringTokenizer trimValue = new StringTokenizer(value, " ");

            // With "SLOT1: INA 4.5", the base "INA" and id "1" give "internalNetworkAdapter1" =
            // "4.5". A value with one token makes nextToken() throw, and the line is skipped.
            try
            {
              // Token one is the subsystem key, translated to the friendly name
              String codeLevelBase = trimValue.nextToken().trim();

              // A subsystem key without a friendly name skips the line, as other unknown keys do
              if (codeVersionLabels.get(codeLevelBase) == null)
              {
                logAndTrace(device, Severity.WARNING, "Printer " +
                            getAddress(device) + " has an unrecognized code level subsystem: \"" + codeLevelBase +
                            "\"");
                continue;
              }

              // Translate the base and append the slot id
              translatedKey = codeVersionLabels.get(codeLevelBase) +
                              key.substring(4); // remove the SLOT but not the digits after

              // Next token is the code level
              translatedValue = trimValue.nextToken().trim();
            }
            catch (Exception e)
            {
              logAndTrace(device, Severity.WARNING, "Printer " +
                          getAddress(device) + " contains an invalid code level value: \"" + value +
                          "\"");
              continue;
            }
          }
          // Embedded Ports
          else if (key.startsWith("ONBD"))
          {
            // An ONBD subsystem key means an embedded port
            translatedKey = "onboardEthernet";

            // Strip the ONBD prefix from the value
            translatedValue = value.substring(4);
          }
          else
          {
            logAndTrace(device, Severity.WARNING, "Printer " +
                        getAddress(device) + " has an unrecognized code level subsystem: \"" + key +
                        "\"");
            continue;
          }
        }

        logAndTrace(device, Severity.INFORMATION, "\"" + translatedKey + "\" = \"" +
            translatedValue + "\"");
        result.add(translatedKey, translatedValue);
      }

      // Map INA to INA1
      if(result.hasChild("internalNetworkAdapter"))
      {
        // Renamed after parsing, so a plain INA line ends under internalNetworkAdapter1. Slot keys
        // already carry their digit and are not touched.
        result.add("internalNetworkAdapter1", result.removeChild("internalNetworkAdapter"));
      }

      // Add this to the printer model
      thisObj.addChild(this.getName(), result);
    }
    catch (CommunicationException e)
    {
      // Rethrow, catch at toplevel of the thread
      throw e;
    }
    catch (Exception e)
    {
      // Communication failures propagate. Other failures are logged, and the result built so far
      // is returned without being stored on thisObj.
      ObjectModel.logWithDevice(thisObj, TRACE_KEY, Severity.ERROR, "CodeLevels.eval()", e);
    }

    return result;
  }

  /**
   * Returns the display address of the printer
   *
   * @param device The printer device
   *
   * @return result display address of the printer
   */
  private static String getAddress(Element device)
  {
    Element result =  device
                      .getChild("getAddress")
                      .getChild("transportAddress")
                      .getChild("getDisplayString");

    return result.stringValue();
  }

  /**
   * Logs the message for the device
   *
   * @param device    The related device
   * @param severity  Severity of the message
   * @param message   The message to be logged
   *
   */
  private static void logAndTrace(Element device, Severity severity, String message)
  {
    ObjectModel.logWithDevice(device, TRACE_KEY, severity, message);
  }
}
