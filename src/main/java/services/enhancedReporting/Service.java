/*
 * Dispatches named operations of an enhanced reporting service to small evaluator classes. The
 * constructor takes the first binding as the operation name, lower-cases it and looks it up in a
 * static map filled by the static initializer. It then instantiates the matching nested class by
 * reflection, and eval forwards every call to that delegate. The operation classes share state
 * only through attributes of the "enhancedReportingService" object in ObjectStore: _actiontypes,
 * _database, _cached_ids and _databasewriter. Reporting work is sent to _databasewriter as
 * EnhancedReportingTransaction objects whose "callmethod" attribute names the work to do.
 */
package services.enhancedReporting;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.Evaluatable;
import core.ExceptionElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import logging.Severity;
import logging.log;

/**
 * The operation a Service instance performs is fixed when it is constructed. eval only delegates
 * to it.
 */
public final class Service extends OperationElem {

  //------------------------------------------------------------------------
  // CLASS DATA
  
  private static final String LoggingId = "services.enhancedReporting";

  private static final String MsgFormatError = "Incompatible Service record format";
  private static final String MsgInitError   = "Service instantiation exception";
  /**
   * Prefix for log lines; each operation appends its class name, giving for example "Invoking
   * Service.Start".
   */
  private static final String MsgMethod      = "Invoking Service.";
  /**
   * The unknown operation name is appended after the trailing space.
   */
  private static final String MsgOpError     = "Unknown Service operation ";

  // Maps lower-case operation names to their implementing classes
  private static final Map Operations;

  /**
   * These Class fields start out null, so the first map entry that uses each one loads it and
   * later entries reuse it. For example, noOpClass is loaded for "run" and then reused for "stop",
   * "reset" and "persist".
   */
  private static Class startClass;
  private static Class noOpClass;
  private static Class stopClass;
  private static Class getActionTypesClass;
  private static Class getDatabaseParametersClass;
  private static Class setActionTypesClass;
  private static Class setDatabaseParametersClass;
  private static Class updateIdsClass;
  private static Class recordFileListsClass;
  private static Class recordKeyValuesClass;

  //------------------------------------------------------------------------
  // INSTANCE DATA
  
  private Evaluatable _delegate;

  //------------------------------------------------------------------------
  // INITIALIZER ROUTINES

  static {
    // Keys must be lower case because the constructor lower-cases the requested name before the
    // lookup.
    Operations = new HashMap();
    // Both "startup" and "start" map to Start; the second put reuses the class cached by the
    // first.
    Operations.put("startup",  startClass != null ? startClass : (startClass = loadClass("services.enhancedReporting.Service$Start")));
    Operations.put("start",    startClass != null ? startClass : (startClass = loadClass("services.enhancedReporting.Service$Start")));
    Operations.put("run",      noOpClass  != null ? noOpClass  : (noOpClass  = loadClass("services.enhancedReporting.Service$NoOp")));
    Operations.put("stop",     noOpClass  != null ? noOpClass  : (noOpClass  = loadClass("services.enhancedReporting.Service$NoOp")));
    // "shutdown" maps to Stop, which clears the cached ids, while "stop" above maps to NoOp.
    Operations.put("shutdown", stopClass  != null ? stopClass  : (stopClass  = loadClass("services.enhancedReporting.Service$Stop")));
    Operations.put("reset",    noOpClass  != null ? noOpClass  : (noOpClass  = loadClass("services.enhancedReporting.Service$NoOp")));
    Operations.put("persist",  noOpClass  != null ? noOpClass  : (noOpClass  = loadClass("services.enhancedReporting.Service$NoOp")));
    Operations.put("getactiontypes",       getActionTypesClass       != null ? getActionTypesClass       : (getActionTypesClass       = loadClass("services.enhancedReporting.Service$GetActionTypes")));
    Operations.put("getdatabase",          getDatabaseParametersClass!= null ? getDatabaseParametersClass: (getDatabaseParametersClass= loadClass("services.enhancedReporting.Service$GetDatabaseParameters")));
    Operations.put("setactiontypes",       setActionTypesClass       != null ? setActionTypesClass       : (setActionTypesClass       = loadClass("services.enhancedReporting.Service$SetActionTypes")));
    Operations.put("setdatabase",          setDatabaseParametersClass!= null ? setDatabaseParametersClass: (setDatabaseParametersClass= loadClass("services.enhancedReporting.Service$SetDatabaseParameters")));
    Operations.put("recordfilelists",      recordFileListsClass      != null ? recordFileListsClass      : (recordFileListsClass      = loadClass("services.enhancedReporting.Service$RecordFileLists")));
    Operations.put("recordkeyvalues",      recordKeyValuesClass      != null ? recordKeyValuesClass      : (recordKeyValuesClass      = loadClass("services.enhancedReporting.Service$RecordKeyValues")));
    Operations.put("updateids",            updateIdsClass            != null ? updateIdsClass            : (updateIdsClass            = loadClass("services.enhancedReporting.Service$UpdateIds")));
  }

  //------------------------------------------------------------------------
  // OPERATION METHODS

  public Element eval (Element obj, ListElem args) throws ObjectStoreException {
    // _delegate is always set once the constructor returns normally. An unknown operation gets an
    // ExceptionElem here instead of a null.
    return _delegate.eval(obj, args);
  }

  //------------------------------------------------------------------------
  // HELPER METHODS
  
  static Class loadClass(String className) {
    try {
      // The name uses the binary form with '$' because the target classes are nested in Service.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // The checked exception is turned into an Error, so a missing class makes the static
      // initializer, and so the loading of Service, fail.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  //------------------------------------------------------------------------
  // INSTANTIATION ROUTINE

  public Service (ListElem bindings) {
    // Lower-casing makes the lookup case-insensitive; for example "GetActionTypes" finds the
    // "getactiontypes" entry.
    String operation = bindings.getChild(0).stringValue().toLowerCase();
    Class operationClass = (Class)Operations.get(operation);
    try {
      // newInstance invokes the no-argument constructor that each nested operation class declares.
      _delegate = (operationClass != null)
        ? (Evaluatable)operationClass.newInstance()
        : new ExceptionElem(new ListElem().add(MsgOpError + operation));
    } catch (Exception e) {
      // Any reflective failure is reported with a fixed message and the original exception is not
      // passed on. The constructor declares no throws clause, so ObjectStoreException must be
      // unchecked.
      throw new ObjectStoreException (MsgInitError);
    }
  }

  //------------------------------------------------------------------------
  // GENERIC OPERATION CLASSES

  private static class NoOp implements Evaluatable {
    public Element eval (Element obj, ListElem args) {
      // Ignores the target and the arguments and reports success.
      return BooleanElem.TRUE;
    }

    NoOp() {}
  }

  //------------------------------------------------------------------------
  // OPERATION CLASSES

  private static class Start implements Evaluatable {
    public Element eval (Element obj, ListElem args) {
      log.write(LoggingId, Severity.INFORMATION, MsgMethod + "Start");
      // Calls the "getactiontypes" operation on the service object, which returns one enabled flag
      // per action type.
      Enumeration booleans = ObjectStore.callMethod(obj, "getactiontypes", ListElem.EMPTY_LIST).getChildren();
      boolean anyTrue = false;
      while (booleans.hasMoreElements()) {
        // ORs all the flags; an empty set of action types leaves anyTrue false.
        anyTrue |= ((Element)booleans.nextElement()).booleanValue();
      }
      // Database work is done only when at least one action type is enabled; otherwise Start
      // succeeds without touching the writer.
      if (anyTrue) {
        try {
          // A fresh transaction is made for each request, and "verifytables" is sent before
          // "queryids".
          Element transaction = ObjectStore.instantiate("EnhancedReportingTransaction", ListElem.EMPTY_LIST);
          ObjectStore.setAttribute(transaction, "callmethod", new StringElem("verifytables"));
          ObjectStore.callMethod("enhancedReportingService","_databasewriter", new ListElem().add(transaction));
          transaction = ObjectStore.instantiate("EnhancedReportingTransaction", ListElem.EMPTY_LIST);
          ObjectStore.setAttribute(transaction, "callmethod", new StringElem("queryids"));
          ObjectStore.callMethod("enhancedReportingService","_databasewriter", new ListElem().add(transaction));
        } catch (ObjectStoreException e) {
          // If the first request fails, the second is never sent, and the failure is reported as
          // FALSE rather than thrown.
          log.write(LoggingId, Severity.ERROR, MsgMethod + "Start", e);
          return BooleanElem.FALSE;
        }
      }
      return BooleanElem.TRUE;
    }

    Start() {}
  }

  private static class Stop implements Evaluatable {
    public Element eval (Element obj, ListElem args) {
      // Empties the id cache that UpdateIds fills.
      ObjectStore.getAttribute("enhancedReportingService","_cached_ids").removeChildren();
      return BooleanElem.TRUE;
    }

    Stop() {}
  }

  private static class GetActionTypes implements Evaluatable {
    public Element eval (Element obj, ListElem args) {
      log.write(LoggingId, Severity.INFORMATION, MsgMethod + "GetActionTypes");
      // _actiontypes maps each action type name to an object that carries an "enabled" attribute.
      Element actions = ObjectStore.getAttribute("enhancedReportingService","_actiontypes");
      MapElem results = new MapElem();
      Enumeration names = actions.getChildNames();
      while (names.hasMoreElements()) {
        String name = (String)names.nextElement();
        // Only the flag is kept, so an entry A whose "enabled" attribute is TRUE yields A mapped
        // to TRUE in the result.
        results.addChild(name, ObjectStore.getAttribute(ObjectStore.getAttribute(actions, name), "enabled"));
      }
      return results;
    }

    GetActionTypes() {}
  }

  private static class GetDatabaseParameters implements Evaluatable {
    public Element eval (Element obj, ListElem args) {
      log.write(LoggingId, Severity.INFORMATION, MsgMethod + "GetDatabaseParameters");
      MapElem results = new MapElem();
      // The caller receives a new MapElem filled with the children of _database, not the stored
      // map itself.
      results.addChildren((MapElem)ObjectStore.getAttribute("enhancedReportingService","_database"));
      return results;
    }

    GetDatabaseParameters() {}
  }

  private static class SetActionTypes implements Evaluatable {
    public Element eval (Element obj, ListElem args) {
      log.write(LoggingId, Severity.INFORMATION, MsgMethod + "SetActionTypes");
      MapElem actions = (MapElem)ObjectStore.getAttribute("enhancedReportingService","_actiontypes");
      // The first argument is a map from action type name to flag. removeChild consumes it from
      // the caller's argument list.
      MapElem values = (MapElem)args.removeChild(0);
      // The loop runs over the stored names, so supplied keys that do not name a known action type
      // are ignored.
      Enumeration names = actions.getChildNames();
      while (names.hasMoreElements()) {
        String name = (String)names.nextElement();
        ObjectStore.setAttribute(ObjectStore.getAttribute(actions, name), "enabled", values.getChild(name));
      }
      return BooleanElem.TRUE;
    }

    SetActionTypes() {}
  }

  private static class SetDatabaseParameters implements Evaluatable {
    public Element eval (Element obj, ListElem args) {
      log.write(LoggingId, Severity.INFORMATION, MsgMethod + "SetDatabaseParameters");
      MapElem database = (MapElem)ObjectStore.getAttribute("enhancedReportingService","_database");
      // Merges the supplied entries into the stored parameters; stored keys that are not supplied
      // stay as they were.
      database.addChildren((MapElem)args.removeChild(0));
      return BooleanElem.TRUE;
    }

    SetDatabaseParameters() {}
  }

  private static class UpdateIds implements Evaluatable {
    public Element eval(Element obj,ListElem args) {
      log.write(LoggingId, Severity.INFORMATION, MsgMethod + "UpdateIds");
      // The arguments are (id, source). Each removeChild(0) takes what is then first, so the
      // second call yields the original second argument.
      String id = args.removeChild(0).stringValue();
      Element source = args.removeChild(0);
      // The entry stays in the cache until Stop clears it.
      ObjectStore.getAttribute("enhancedReportingService","_cached_ids").addChild(id, source);
      return BooleanElem.TRUE;
    }

    UpdateIds() {}
  }

  private static class RecordFileLists implements Evaluatable {
    public Element eval(Element obj,ListElem args) {
      try {
        // The base is read before the action is removed; an action "X" gives setting names
        // "X-File(1)", "X-File(2)" and so on.
        String settingBase = args.getChild(0).stringValue() + "-File";
        // The arguments must come in the order action, values, devices, and each removeChild(0)
        // shifts the rest forward.
        Element action = args.removeChild(0);
        Element values = args.removeChild(0);
        Element devices = args.removeChild(0);
        Element transaction = ObjectStore.instantiate("EnhancedReportingTransaction", ListElem.EMPTY_LIST);
        // The action is registered once and the same element is reused for every event in the
        // transaction.
        Element actionElement = ObjectStore.callMethod(transaction, "action", new ListElem().add(action));
        for (Enumeration it = devices.getChildNames();it.hasMoreElements();) {
          String deviceName = (String)it.nextElement();
          Element device = ObjectStore.callMethod(transaction, "device", new ListElem().add(deviceName));
          // The device's "state" entry serves as the result recorded with each of its file
          // entries.
          String deviceState = devices.getChild(deviceName).getChild("state").stringValue();
          int count = 0;
          // values holds one list per device name. count restarts at zero for each device.
          for (ElementIterator iterator = values.getChild(deviceName).iterator();iterator.hasNext();) {
            Element value = iterator.next();
            // Pre-increment makes the first setting index 1, not 0.
            String settingName = settingBase + "(" + ++count + ")";
            String settingValue = value.stringValue();
            Element setting = ObjectStore.callMethod(transaction, "setting", new ListElem().add(settingName));
            ObjectStore.callMethod(transaction, "event",
                                   new ListElem().add(actionElement).add(device).add(setting).add(settingValue).add(deviceState));
          }
        }
        // All devices' events go to the writer in this one transaction.
        ObjectStore.setAttribute(transaction, "callmethod", new StringElem("recordevents"));
        ObjectStore.callMethod("enhancedReportingService","_databasewriter", new ListElem().add(transaction));
        return BooleanElem.TRUE;
      } catch (NoSuchElementException e) {
        // A NoSuchElementException is logged as a format error, while an ObjectStoreException
        // yields FALSE without logging.
        log.write(LoggingId, Severity.INFORMATION, MsgFormatError);
      } catch (ObjectStoreException e) { }
      return BooleanElem.FALSE;
    }

    RecordFileLists() {}
  }

  private static class RecordKeyValues implements Evaluatable {
    public Element eval(Element obj,ListElem args) {
      try {
        Element action = args.removeChild(0);
        Element values = args.removeChild(0);
        Element devices = args.removeChild(0);
        Element transaction = ObjectStore.instantiate("EnhancedReportingTransaction", ListElem.EMPTY_LIST);
        Element actionElement = ObjectStore.callMethod(transaction, "action", new ListElem().add(action));
        for (Enumeration dit = devices.getChildNames();dit.hasMoreElements();) {
          String deviceName = (String)dit.nextElement();
          Element device = ObjectStore.callMethod(transaction, "device", new ListElem().add(deviceName));
          // results maps setting names to outcomes for this device and may also hold an "ERROR"
          // entry.
          Element results = devices.getChild(deviceName).getChild("results");
          // Default for the whole device unless its results carry an "ERROR" entry.
          String errorResult = "SUCCESS";
          try {
            errorResult = results.getChild("ERROR").stringValue();
          } catch (ObjectStoreException ignored) { }
          // The same value list is recorded for every device; each entry holds "setting" and
          // "value" children.
          for (Enumeration vit = values.getChildren();vit.hasMoreElements();) {
            Element value = (Element)vit.nextElement();
            String settingName = value.getChild("setting").stringValue();
            String settingValue = value.getChild("value").stringValue();
            Element setting = ObjectStore.callMethod(transaction, "setting", new ListElem().add(settingName));
            String result = errorResult;
            try {
              // A per-setting result takes precedence over the device-wide one. For example,
              // results {ERROR:"E", s1:"OK"} give s1 the result "OK" and s2 the result "E", and
              // with neither entry s2 gets "SUCCESS".
              result = results.getChild(settingName).stringValue();
            } catch (ObjectStoreException ignored) { }
            ObjectStore.callMethod(transaction, "event",
                                   new ListElem().add(actionElement).add(device).add(setting).add(settingValue).add(result));
          }
        }
        // One transaction carries the events for all devices to the writer.
        ObjectStore.setAttribute(transaction, "callmethod", new StringElem("recordevents"));
        ObjectStore.callMethod("enhancedReportingService","_databasewriter", new ListElem().add(transaction));
        return BooleanElem.TRUE;
      } catch (NoSuchElementException e) {
        // Same handling as in RecordFileLists: only the format error is logged, and both failures
        // return FALSE.
        log.write(LoggingId, Severity.INFORMATION, MsgFormatError);
      } catch (ObjectStoreException e) { }
      return BooleanElem.FALSE;
    }

    RecordKeyValues() {}
  }
}
