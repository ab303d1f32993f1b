/*
 * Fetches descriptive info for a set of device variables and reshapes each answer into a fixed
 * layout of current, default, numbered value and text entries and a variableInformation map. eval
 * repeatedly builds info commands from a master list of requested variables, marks those that no
 * command can be built for as unsupported, sends the rest and merges the results until the master
 * list is empty. formatResult rewrites each entry by its settingType, using the three helper
 * methods.
 */
package device.lexPrintServer;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import device.GetVariable;
import device.SettingConsts;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/** This object-method returns variable information.
 */

public class GetXmlVmGnVariableInfo extends OperationElem {

  private static final Element _ALL_POSSIBLE = new StringElem("AllPossible");
  private static final Element _VALID_ONLY = new StringElem("ValidOnly");
  private static final Element _DEFAULT_LANGUAGE = new StringElem("English");
  /**
   * Shared map given to every variable no command could be built for; the static block fills in
   * its single invalid-id error flag.
   */
  private static final Element _SETTING_NOT_SUPPORTED = new MapElem();
  private Element _scope = _VALID_ONLY;

  static {
    _SETTING_NOT_SUPPORTED.addChild("errorFlags.invalidId", SettingConsts.YES_ELEM);
  }

  public Element eval (Element parent, ListElem args) {

    if (args == null || args.getNumChildren() == 0) {
      throw new NoSuchElementException("No variables specified.");
    }

    Element language = null;
    // With one argument it is taken as the variable spec and the language defaults; with more, the
    // first is removed as the language so only specs remain for the master list.
    if (args.getNumChildren() == 1) {
      language = _DEFAULT_LANGUAGE;
    } else {
      language = args.removeChild(0);
    }

    Element commandResults = new MapElem();
    Element results;
    {
      Element dev = ObjectModel.getDevice(parent);
      results = new MapElem();
      Element masterList = GetVariable.createMasterList(args);
      Element possibleVariables = parent.getChild("_variables");

      try {
        // Only the GetVariable calls in this body shrink the master list, so the loop depends on
        // them dropping each variable once it has been handled.
        while (masterList.getNumChildren() != 0) {
          Element commands = new MapElem();
          Element unsupportedVariables = new MapElem();
          ElementIterator variableNames = masterList.iterator();
          while (variableNames.hasNext()) {
            String variableName = variableNames.nextName();
            Element spec = variableNames.next();
            if (GetVariable.addCommand(dev, commands, 
                "infoCommand", 2,
                possibleVariables, spec, commandResults) == false) 
            {
              // When no command can be built and the device is bidiInactive, the whole request
              // fails; otherwise just that variable is dropped and reported under its name
              // prefixed with '!'.
              if (dev.getChild("bidiStatus").stringValue().equals("bidiInactive")) {
                throw new CommunicationException(
                    "Ran out of management protocols and the device is bidiInactive.");
              }
              GetVariable.removeVariableFromMasterList(masterList, variableName);
              unsupportedVariables.addChild(
                  '!' + variableName, _SETTING_NOT_SUPPORTED);
            }

          }
          try {
            GetVariable.sendCommands(dev, commands, unsupportedVariables);
          } finally {
            // Runs even if sending throws, so whatever is in unsupportedVariables is formatted and
            // merged into results before the exception leaves.
            ElementIterator failedVariables = unsupportedVariables.iterator();
            while (failedVariables.hasNext()) {
              formatResult(failedVariables.next());
            }
            GetVariable.mergeResults(results, unsupportedVariables, masterList);
          }
        } // End while
      } catch (NoSuchElementException nsee) {
        // Lookup and unsupported-operation failures are only logged; eval then returns whatever
        // was merged before the failure.
        ObjectModel.logWithDevice(dev, "device.variable.info", Severity.ERROR,
                                  "Caught exception in GetXmlVmGnVariableInfo()", nsee);
      } catch (NotSupportedException nse) {
        ObjectModel.logWithDevice(dev, "device.variable.info", Severity.ERROR,
                                  "Caught exception in GetXmlVmGnVariableInfo()", nse);
      }
    }

    return results;
  }

  /**
   * Rewrites the result in place by its settingType and returns the same element; other types pass
   * through unchanged, and an ObjectStoreException partway leaves the changes made so far.
   */
  public Element formatResult(Element result) {
    try {
      String type = result.getChild("settingType").stringValue();
      if (type.equals("String")) {
        // userDefault and factoryDefault are renamed to current and default; maxLength is moved
        // into variableInformation and the Dword size written by addBasicVariableInfo is removed.
        result.addChild("current", result.removeChild("userDefault"));
        result.addChild("default", result.removeChild("factoryDefault"));
        addBasicVariableInfo(result);
        Element variableInformation = result.getChild("variableInformation");
        variableInformation.addChild("maxLength", result.removeChild("maxLength"));
        variableInformation.removeChild("size");
      } else if (type.equals("IntegerRange")) {
        result.addChild("current", result.removeChild("userDefault"));
        result.addChild("default", result.removeChild("factoryDefault"));
        result.addChild("increment", new IntegerElem(1));
        addBasicVariableInfo(result);
        Element variableInformation = result.getChild("variableInformation");
        variableInformation.addChild("rangeFlags.isSigned", new StringElem("No"));
        variableInformation.addChild("rangeFlags.defaultValueIsRange", new StringElem("Yes"));
      } else if (type.equals("IntegerEnumeration")) {
        // Must run before possibleValues and the raw defaults are removed, since it reads all
        // three.
        convertToDwordFormat(result);
        addBasicVariableInfo(result);
        result.removeChild("possibleValues");
        result.removeChild("userDefault");
        result.removeChild("factoryDefault");
      } else if (type.equals("Boolean")) {
        convertToBooleanFormat(result);
        addBasicVariableInfo(result);
        Element variableInformation = result.getChild("variableInformation");
        variableInformation.addChild("variableFlags.isBoolean", new StringElem("Yes"));
        variableInformation.addChild("variableFlags.writeRequiresNvramUpdate", new StringElem("No"));
        variableInformation.addChild("variableFlags.writeRequiresProtocolReset", new StringElem("No"));
        variableInformation.removeChild("variableFlags.noInfoReturned");
        result.removeChild("userDefault");
        result.removeChild("factoryDefault");
      }
    } catch (ObjectStoreException ose) {
    }
    
    return result;
  }

  /**
   * Walks possibleValues as value and text pairs, writing N.value and N.text and setting current
   * and default to the index whose value matches the raw userDefault and factoryDefault; for
   * example [a, "A", b, "B"] with userDefault b gives 0.value a, 0.text A, 1.value b, 1.text B and
   * current 1.
   */
  public void convertToDwordFormat(Element result) {
    try {
      Element currentElem = result.getChild("userDefault");
      Element defaultElem = result.getChild("factoryDefault");
      // possibleValues alternates value and text entries
      boolean value = true;
      int index = 0;
      ElementIterator possibleValues = result.getChild("possibleValues").iterator();
      while (possibleValues.hasNext()) {
        Element possibleValue = possibleValues.next();
        if (value) {
          result.addChild(index + ".value", possibleValue);
          if (currentElem.isDataEqual(possibleValue)) {
            result.addChild("current", new IntegerElem(index));
          }
          if (defaultElem.isDataEqual(possibleValue)) {
            result.addChild("default", new IntegerElem(index));
          }
        } else {
          result.addChild(index + ".text", possibleValue);
          index++;
        }
        value = value ? false : true;
      }
    } catch (ObjectStoreException ose) {
    }
  }

  /**
   * Writes the two choices Off as 0 and On as 1, then sets current and default to 1 for a true raw
   * value and 0 for false.
   */
  public void convertToBooleanFormat(Element result) {
    try {
      result.addChild("0.text", new StringElem("Off"));
      result.addChild("0.value", new IntegerElem(0));
      result.addChild("1.text", new StringElem("On"));
      result.addChild("1.value", new IntegerElem(1));
      if (result.getChild("userDefault").booleanValue()) {
        result.addChild("current", new IntegerElem(1));
      } else {
        result.addChild("current", new IntegerElem(0));
      }
      if (result.getChild("factoryDefault").booleanValue()) {
        result.addChild("default", new IntegerElem(1));
      } else {
        result.addChild("default", new IntegerElem(0));
      }
    } catch (ObjectStoreException ose) {
    }
  }

  /**
   * Moves commandType out of the result into a new variableInformation map and fills it with Dword
   * size and all-No flags, which the callers then adjust per type.
   */
  public void addBasicVariableInfo(Element result) {
    Element variableInformation = new MapElem();
    variableInformation.addChild("commandType", result.removeChild("commandType"));
    variableInformation.addChild("size", new StringElem("Dword"));
    variableInformation.addChild("variableFlags.isBoolean", new StringElem("No"));
    variableInformation.addChild("variableFlags.noInfoReturned", new StringElem("No"));
    variableInformation.addChild("variableFlags.readOnly", new StringElem("No"));
    result.addChild("variableInformation", variableInformation);
  }

  /**
   * A true first argument widens the scope to AllPossible; a false, missing or unreadable one
   * keeps ValidOnly.
   */
  public GetXmlVmGnVariableInfo (ListElem subs) {
    try {
      boolean allPossible = subs.getChild(0).booleanValue();
      if (allPossible) {
        _scope = _ALL_POSSIBLE;
      }
    } catch (Exception e) {}
  }

}
