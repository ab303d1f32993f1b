/*
 * Classifies and reshapes settings-style commands using a shared type map held in the attribute
 * named by XML_MAP_NAME, whose entries each carry a "type" string of one-letter flags. isRead
 * tells reads from writes by the command's method attributes. dataToXmlvmFormat tags every data
 * entry with a command type taken from that map and turns boolean values into numbers.
 * findAttributeByName fetches one map entry, optionally requiring a flag letter in its type.
 */
package commands;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;

import device.SettingConsts;

import java.io.Serializable;

import logging.Severity;
import logging.log;

final class ProcessXmlvmGn implements Serializable
{
  public static final String IS_READABLE = "R";
  public static final String IS_WRITEABLE = "W";
  public static final String IS_INTEGER = "N";
  public static final String IS_STRING = "S";
  public static final String IS_STRINGSETTING = "X";
  public static final String IS_SETTING = "Y";
  public static final String IS_RANGECOMBO = "Z";

  private static String XML_MAP_NAME = "XmlVmGnMap";

 // PUBLIC METHODS ------------------------------------------------------------------------------------------------
  public static final boolean isXmlvmInteger(String type)
  {
    // Flags are tested by substring, so a combined type such as "RWN" counts as an integer.
    return type.indexOf(IS_INTEGER) >= 0;
  }

  public static final boolean isXmlvmString(String type)
  {
    return type.indexOf(IS_STRING) >= 0;
  }

  public Element dataToXmlvmFormat(Element conn, Element cmd)
  {
    Element dataLeaf = new MapElem();

    ElementIterator iter = cmd.getChild("data").iterator();
    while (iter.hasNext())
    {
        // Each entry is changed in place, but only the last one is returned; with no data children
        // the fresh empty map is returned.
        dataLeaf = iter.next();
        dataLeaf.addChild("commandType", getCommandType(cmd));

        if (dataLeaf.hasChild("value"))
        {
            if (dataLeaf.getChild("value") instanceof BooleanElem)
            {
                // Booleans become integers, e.g. true becomes 1 and false becomes 0.
                dataLeaf.addChild("value", dataLeaf.getChild("value").booleanValue()?new IntegerElem(1):new IntegerElem(0));
            }
        }
    }

    return dataLeaf;
  }

  public Element findAttributeByName(final Element conn, final String name, String type)
    throws NoSuchElementException
  {
    Element attribute = ObjectStore.getAttribute(XML_MAP_NAME).getChild(name);
    if (type != null)
    {
      // With type "N", an entry typed "RWN" is returned, while one typed "RS" throws.
      if (attribute.getChild("type").stringValue().indexOf(type) >= 0)
         return attribute;
      else
        throw new NoSuchElementException("findAttributeByName() not valid type " + type);
    }
    return attribute;
  }

  public boolean isRead(Command cmd)
  {
    String methodName = (String) cmd.getAttribute("methodName");
    if ("callMethod".equals(methodName))
    {
      String methodGN = (String) cmd.getAttribute("method");
      if ("getSetting".equals(methodGN)) return true;
      if ("getSettingInfo".equals(methodGN)) return true;
      if ("setSetting".equals(methodGN)) return false;
    }
    else if ("getAttribute".equals(methodName)) return true;
    else if ("setAttribute".equals(methodName)) return false;

    // Also reached when methodName is "callMethod" but the method is none of the three known
    // names.
    throw new ObjectStoreException("Illegal condition in ProcessXmlvmGn->isRead(). methodName=" + methodName);
  }

 // PROTECTED METHODS ---------------------------------------------------------------------------------------------
  protected final Element getCommandType(Element command)
  {
    try
    {
      String isXmlvm = command.getChild("isXmlvm").stringValue();
      String type = ObjectStore.getAttribute(XML_MAP_NAME).getChild(isXmlvm).getChild("type").stringValue();

      // "Y" is checked before "Z", so a type holding both letters gives SETTING_ELEM.
      if (type.indexOf(IS_SETTING)>=0)
      {
         return SettingConsts.SETTING_ELEM;
      }
      else if (type.indexOf(IS_RANGECOMBO)>=0)
      {
         return SettingConsts.RANGE_COMBO_ELEM;
      }
    }
    catch (NoSuchElementException nsee)
    {
      // A missing isXmlvm child or map entry is logged and falls through to the string default, as
      // does a type with neither flag.
      log.write("commands.xml", Severity.WARNING, "Error in ProcessXmlvmGn->getCommandType()", nsee);
    }
    return SettingConsts.STRING_ELEM;
  }
}
