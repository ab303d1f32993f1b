/*
 * Builds and records one reporting transaction against a database whose connection settings are
 * copied from the enhancedReportingService object. The constructor picks an operation by the
 * lowercased first argument, and every eval forwards to an instance of the matching nested class.
 * The parent element carries the transaction's state: the cloned database settings, the device_ids
 * and setting_ids id maps, the queued events, and the repersist and updateids flags. Between open
 * and close, the live connection sits in the child database_instance. Action, Device, Setting and
 * Event build deferred operation elements, or return cached ids, and RecordEvents later runs the
 * queued events with the parent as their only argument. Any SQL failure goes through
 * closeConnection, which drops database_instance.
 */
package services.enhancedReporting;

import core.BooleanElem;
import core.Element;
import core.Evaluatable;
import core.ExceptionElem;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;
import core.Task;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import logging.Severity;
import logging.log;

/**
 * Each instance is bound to one operation at construction; there is no way to switch operations
 * later.
 */
public final class Transaction extends OperationElem
{
// LOCL

  private static final String LoggingId = "services.enhancedReporting";

  /**
   * Canonical name of the local host, resolved once in the static block ("unknown" if the lookup
   * fails). It is stamped on every action row as the server name.
   */
  private static String MvpServer;
  /**
   * Holds either a new instance of the operation's nested class or, for an unknown name, an
   * ExceptionElem carrying MsgOpError plus the name. In the unknown case nothing is thrown at
   * construction.
   */
  private Evaluatable _delegate;

// EVAL

  public Element eval (Element parent, ListElem args)
    throws ObjectStoreException
  {
    // Parent and args pass through unchanged, so the delegate sees the transaction element itself
    // as parent.
    return _delegate.eval (parent, args);
  }

// LOCL

  private static void closeConnection (Element parent)
  {
    // Recovery path after a failed open, free or SQL call. Any exception from closing is
    // swallowed, including the one thrown when database_instance is already missing.
    log.write (LoggingId, Severity.INFORMATION,
               MsgMethod + "CloseConnection (database connection error)");
    try
    {
      database (parent).closeConnection ();
    }

    catch (Exception e)
    {
    }

    finally
    {
      // Removing the child in finally means hasChild("database_instance") is false afterwards and
      // database(parent) fails until open runs again.
      parent.removeChild ("database_instance");
    }
  }

  /**
   * Only valid between a successful open and close; it unwraps the Database object stored by Open.
   */
  private static Database database (Element parent)
  {
    return (Database) ObjectStore.getAttribute
     (parent, "database_instance").objectValue ();
  }

  /**
   * Looks up the service-wide id cache under enhancedReportingService._cached_ids, keyed first by
   * this transaction's dbalias and then by family ("device_ids" or "setting_ids"). Any missing
   * level yields null instead of an exception.
   */
  private static Element databaseCachedIds (Element parent, String family)
  {
    try
    {
      return ObjectStore.getAttribute
       (ObjectStore.getAttribute
         ("enhancedReportingService._cached_ids",
          ObjectStore.getAttribute
           (parent, "database").getChild ("dbalias").stringValue ()
         ),
        family
       );
    }

    catch (NoSuchElementException e)
    {
      return null;
    }
  }

  private static Element databaseCachedId (Element parent,
                                           String family,
                                           String record
                                           )
  {
    Element ids = databaseCachedIds (parent, family);

    try
    {
      // A null family skips the second lookup, so a missing family and a missing record both come
      // back as null.
      return ids == null? null: ObjectStore.getAttribute (ids, record);
    }

    catch (NoSuchElementException e)
    {
      return null;
    }
  }

// LOCL/STAF

  private static final String MsgFormatError =
    "Incompatible Transaction record format";
  private static final String MsgInitError =
    "Transaction instantiation exception";
  private static final String MsgMethod =
    "Invoking Transaction.";
  private static final String MsgOpError =
    "Unknown Transaction operation ";

  /**
   * Maps each lowercase operation name to its nested class; the constructor instantiates from this
   * table.
   */
  private static final Map Operations = new HashMap ();

  private static Class instantiateClass;
  private static Class queryIdsClass;
  private static Class recordEventsClass;
  private static Class noOpClass;
  private static Class openClass;
  private static Class closeClass;
  private static Class actionClass;
  private static Class deviceClass;
  private static Class settingClass;
  private static Class eventClass;
  private static Class verifyTablesClass;

  static
  {
    // Each class field starts null, so each classForName call runs once and its result is also
    // kept in the field.
    Operations.put ("instantiate",   instantiateClass == null? instantiateClass = classForName ("services.enhancedReporting.Transaction$Instantiate"): instantiateClass);
    Operations.put ("queryids", queryIdsClass == null? queryIdsClass = classForName ("services.enhancedReporting.Transaction$QueryIds"): queryIdsClass);
    Operations.put ("recordevents",    recordEventsClass == null? recordEventsClass = classForName ("services.enhancedReporting.Transaction$RecordEvents"): recordEventsClass);
    Operations.put ("noop",     noOpClass == null? noOpClass = classForName ("services.enhancedReporting.Transaction$NoOp"): noOpClass);
    Operations.put ("open",     openClass == null? openClass = classForName ("services.enhancedReporting.Transaction$Open"): openClass);
    Operations.put ("close",    closeClass == null? closeClass = classForName ("services.enhancedReporting.Transaction$Close"): closeClass);
    Operations.put ("action",   actionClass == null? actionClass = classForName ("services.enhancedReporting.Transaction$Action"): actionClass);
    Operations.put ("device",   deviceClass == null? deviceClass = classForName ("services.enhancedReporting.Transaction$Device"): deviceClass);
    Operations.put ("setting",  settingClass == null? settingClass = classForName ("services.enhancedReporting.Transaction$Setting"): settingClass);
    Operations.put ("event",    eventClass == null? eventClass = classForName ("services.enhancedReporting.Transaction$Event"): eventClass);
    Operations.put ("verifytables",   verifyTablesClass == null? verifyTablesClass = classForName ("services.enhancedReporting.Transaction$VerifyTables"): verifyTablesClass);

    try
    {
      MvpServer = InetAddress.getLocalHost ().getCanonicalHostName ();
    }

    catch (UnknownHostException e)
    {
      MvpServer = "unknown";
    }
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, so a bad name in the table fails the
   * static initializer instead of returning null.
   */
  static Class classForName (final String name)
  {
    try
    {
      return Class.forName (name);
    }

    catch (ClassNotFoundException e)
    {
       throw new NoClassDefFoundError (e.getMessage ());
    }
  }

// PRTD

  public Transaction (ListElem args)
  {
    // Lowercasing makes names case-insensitive; for example "QueryIds" and "QUERYIDS" both map to
    // "queryids".
    String op    = args.getChild (0).stringValue ().toLowerCase ();
    Class  cls   = (Class) Operations.get (op);

    try
    {
      // Any instantiation exception is replaced by an ObjectStoreException with MsgInitError, and
      // the original cause is not kept.
      _delegate = ((cls != null)
                   ? (Evaluatable) cls.newInstance ()
                   : new ExceptionElem (new ListElem ()
                                        .add (MsgOpError + op)
                                        )
                   );
    }

    catch (Exception e)
    {
      throw new ObjectStoreException (MsgInitError);
    }
  }

// INST

  private static class Instantiate implements Evaluatable
  {

    public Element eval (Element parent, ListElem args)
    {
      // Transactions can only be set up while the service status is "ready" or "start pending";
      // any other status throws.
      String status = ObjectStore.getAttribute ("enhancedReportingService", "_status").stringValue ();
      if (!(status.equals ("ready") || (status.equals ("start pending"))))
      {
        throw new ObjectStoreException ();
      }
      else
      {
        // The service's _database settings are cloned into the transaction, so open reads
        // platform, alias, username and password from this copy.
        ObjectStore.setAttribute
          (parent,
           "database",
           (Element) ObjectStore.getAttribute ("enhancedReportingService",
                                               "_database"
                                               ).clone ()
                                                 );

        // Fresh empty id maps and event list, the default call method "noop", and both flags
        // cleared; later operations rely on these children existing.
        ObjectStore.setAttribute (parent, "device_ids", new MapElem ());
        ObjectStore.setAttribute (parent, "setting_ids", new MapElem ());
        ObjectStore.setAttribute (parent, "events", new ListElem ());
        ObjectStore.setAttribute (parent, "callmethod", new StringElem ("noop"));
        ObjectStore.setAttribute (parent, "repersist", BooleanElem.FALSE);
        ObjectStore.setAttribute (parent, "updateids", BooleanElem.FALSE);

        return parent;
      }
    }
  }

// QRYI

  private static class QueryIds implements Evaluatable
  {
    public Element eval (Element parent, ListElem args)
    {
      log.write (LoggingId, Severity.INFORMATION, MsgMethod + "QueryIds");

      try
      {
        // open stores database_instance, which both queries below read through database(parent).
        ObjectStore.callMethod (parent, "open", ListElem.EMPTY_LIST);

        MapElem device_ids_el = new MapElem ();

        copy (device_ids_el, database (parent).queryDevice_ids ());

        MapElem setting_ids_el = new MapElem ();

        copy (setting_ids_el, database (parent).querySetting_ids ());

        // The connection is released before the background task starts, so the task does not
        // depend on it.
        ObjectStore.callMethod (parent, "close", ListElem.EMPTY_LIST);

        // dbalias is the same key databaseCachedIds uses, so the task receives the ids under the
        // key later lookups read.
        String dbalias = ObjectStore.getAttribute (parent, "database").getChild ("dbalias").stringValue ();

        // The map handed to enhancedReportingService._updateids has two children, device_ids and
        // setting_ids, each mapping names to integer ids.
        Element element = new MapElem ();

        element.addChild ("device_ids", device_ids_el);
        element.addChild ("setting_ids", setting_ids_el);

        (new Task
         ("enhancedReportingService._updateids",
          new ListElem ().add (dbalias).add (element)
          )
         ).start ();
      }

      catch (Exception e)
      {
        // A connection left open by a failed query is closed.
        if (parent.hasChild ("database_instance")) closeConnection (parent);
      }

      // TRUE is returned whether or not the queries succeeded; a failure shows only as the
      // connection being closed.
      return BooleanElem.TRUE;
    }

    /**
     * Expects String keys and Integer values; any other types raise ClassCastException, which
     * eval's catch then handles.
     */
    private void copy (final Element mapElem, final Map map)
    {
      Set  keys     = map.keySet ();
      Iterator it       = keys.iterator ();

      while (it.hasNext ())
      {
        String  key       = (String) it.next ();
        Integer id        = (Integer) map.get (key);

        mapElem.addChild (key, new IntegerElem (id));
      }
    }
  }

// RECE

  private static class RecordEvents implements Evaluatable
  {
    public Element eval (Element parent, ListElem args)
    {
      try
      {
      Element events = parent.getChild ("events");
      // The event count is taken once before the loop, because the loop removes children as it
      // goes.
      int     size     = events.getNumChildren ();

      ObjectStore.callMethod (parent, "open", ListElem.EMPTY_LIST);

      // Walks from the last index down to 0, e.g. size 3 gives 2, 1, 0. Removing the highest
      // remaining index each time leaves the lower indices valid.
      for (int i = 0; i < size; i++)
      {
        // Each event is read with a list holding only the parent, which DatabaseEvent and the
        // deferred id elements take as the transaction element.
        events.getChild (size - i - 1, new ListElem ().add (parent));
        events.removeChild (size - i - 1);
      }

      ObjectStore.callMethod (parent, "close", ListElem.EMPTY_LIST);
      // updateids is set when DatabaseDevice or DatabaseSetting inserted a new row; queryids then
      // reloads the ids and pushes them to the service cache.
      if (ObjectStore.getAttribute (parent, "updateids").booleanValue ()) ObjectStore.callMethod (parent, "queryids", ListElem.EMPTY_LIST);
      }
      catch (NoSuchElementException e)
      {
        // A missing child (for example events or updateids) is logged as a format error. Events
        // already removed stay removed, and TRUE is still returned.
        log.write (LoggingId, Severity.INFORMATION, MsgFormatError);
      }

      return BooleanElem.TRUE;
    }
  }

// NOOP

  private static class NoOp implements Evaluatable
  {
    public Element eval (Element parent, ListElem args)
    {
      // Returning TRUE without side effects makes "noop" usable as the default callmethod.
      return BooleanElem.TRUE;
    }
  }

// OPEN

  private static class Open implements Evaluatable
  {
    public Element eval (Element parent, ListElem args)
    {
      log.write (LoggingId, Severity.INFORMATION, MsgMethod + "DatabaseOpen");

      try
      {
        // The database settings element must have platform, dbalias, username and password
        // children.
        Element           el    = ObjectStore.getAttribute (parent, "database");
        Database    db    = new Database
          (ObjectStore.getAttribute (el, "platform").stringValue (),
           ObjectStore.getAttribute (el, "dbalias").stringValue (),
           ObjectStore.getAttribute (el, "username").stringValue (),
           ObjectStore.getAttribute (el, "password").stringValue ()
           );
        ObjectElem eldb = new ObjectElem (db);

        // The wrapper is stored before connecting so that, if openConnection fails,
        // closeConnection can find it and remove it.
        ObjectStore.setAttribute (parent, "database_instance", eldb);

        try
        {
          database (parent).openConnection ();
        }

        catch (SQLException e)
        {
          closeConnection (parent);
          throw new ObjectStoreException ();
        }

        // The wrapper holding the Database is returned, not a boolean.
        return eldb;
      }

      catch (Exception e)
      {
        // Every failure, including the ObjectStoreException thrown just above, comes out as a new
        // ObjectStoreException with no message.
        throw new ObjectStoreException ();
      }
    }
  }

// CLOS

  private static class Close implements Evaluatable
  {
    public Element eval (Element parent, ListElem args)
    {
      log.write (LoggingId, Severity.INFORMATION, MsgMethod + "DatabaseClose");

      try
      {
        // database_instance is removed only after freeConnection succeeds; on SQLException,
        // closeConnection removes it instead.
        database (parent).freeConnection ();
        parent.removeChild ("database_instance");
      }

      catch (SQLException e)
      {
        closeConnection (parent);
        throw new ObjectStoreException ();
      }

      return BooleanElem.TRUE;
    }
  }

// ACTY

  private static class Action implements Evaluatable
  {
    public Element eval (Element parent, ListElem args)
    {
      // The action type name is removed from the caller's argument list, which shifts any
      // remaining arguments down.
      String actiontype = args.removeChild (0).stringValue ();

      // The action type must have an entry in enhancedReportingService._actiontypes whose enabled
      // flag is true; otherwise the call throws.
      if (ObjectStore.getAttribute (ObjectStore.getAttribute ("enhancedReportingService._actiontypes", actiontype), "enabled").booleanValue ())
      {
        log.write (LoggingId, Severity.INFORMATION,
                   MsgMethod + "Action (" + actiontype + ")"
                   );

        String     clienthost;
        String     username;

        // Client host and user come from the current task's attributes; clienthost may be null,
        // and a null user is resolved by getUserName.
        clienthost = (String) Task.getCurrentTask ().getAttribute ("clienthost");
        username   = (String) Task.getCurrentTask ().getAttribute ("username");
        if (username == null) username = getUserName ();

        ObjectStore.setAttribute
          (parent, "actiontype", new StringElem (actiontype));

        // No row is written here: the returned element inserts the action when it is first
        // evaluated during recordevents.
        return new DatabaseAction (actiontype, MvpServer, clienthost, username);
      }

      else
      {
        throw new ObjectStoreException ();
      }
    }

    /**
     * Tries the current account's name first, then the admin's name, treating an empty admin name
     * as "Unknown". Each ObjectStoreException falls through to the next step, and the final
     * fallback is "Unknown".
     */
    private String getUserName ()
    {
      try
      {
        return ObjectStore.callMethod
          (ObjectStore.callMethod ("accounts", "_getCurrentUser", ListElem.EMPTY_LIST).stringValue (), "getName", ListElem.EMPTY_LIST).stringValue ();
      }

      catch (ObjectStoreException e)
      {
      }

      try
      {
        String name =  ObjectStore.callMethod
          (ObjectStore.callMethod ("accounts", "getAdmin", ListElem.EMPTY_LIST).stringValue (), "getName", ListElem.EMPTY_LIST).stringValue ();

        return name.length () == 0? "Unknown": name;
      }

      catch (ObjectStoreException e)
      {
      }

      return "Unknown";
    }

    private static class DatabaseAction extends OperationElem
    {
      private String actiontype;
      private String mvpserver;
      private String clienthost;
      private String username;

      public Element eval (Element parent, ListElem args)
      {
        // The first argument is the transaction element, passed as the single argument by
        // RecordEvents.
        Element element = args.getChild (0);
        Element el;

        try
        {
          // An action_id already on the transaction is reused, so several events in one
          // transaction share one action row. A failed lookup leads to an insert.
          el = element.getChild ("action_id");
        }

        catch (ObjectStoreException e)
        {
          log.write (LoggingId, Severity.INFORMATION, MsgMethod + "DatabaseAction");

          try
          {
            // The connection opened by RecordEvents is used, so this only works between open and
            // close.
            el = new IntegerElem (database (element).action (actiontype, mvpserver, clienthost, username));
          }

          catch (SQLException e1)
          {
            closeConnection (element);
            throw new ObjectStoreException ();
          }

          element.addChild ("action_id", el);
          // repersist marks that the transaction element changed and needs saving again.
          element.addChild ("repersist", BooleanElem.TRUE);
        }

        return el;
      }

      public DatabaseAction (final String actiontype, final String mvpserver, final String clienthost, final String username)
      {
        this.actiontype = actiontype;
        this.mvpserver = mvpserver;
        this.clienthost = clienthost;
        this.username = username;
      }
    }
  }

// DEVI

  private static class Device implements Evaluatable
  {
    public Element eval (Element parent, ListElem args)
    {
      log.write (LoggingId, Severity.INFORMATION, MsgMethod + "Device");

      String deviceid = args.removeChild (0).stringValue ();

      // A device id already in the service cache is returned directly as the id element, so no
      // deferred insert is built.
      Element el = databaseCachedId (parent, "device_ids", deviceid);

      if (el != null) return el;

      Element element = ObjectStore.getObject (deviceid);
      String name = ObjectStore.callMethod (element, "getName", ListElem.EMPTY_LIST).stringValue ();
      // This placeholder is stored as the address when the device has neither an SNMP nor an NPA
      // address.
      String address = "???.???.???.???";

      try
      {
        // An SNMP address is preferred; NPA is tried only if the SNMP lookup throws
        // NoSuchElementException.
        address = getAddress (element, "SNMP");
      }

      catch (NoSuchElementException e)
      {
        try
        {
          address = getAddress (element, "NPA");
        }

        catch (NoSuchElementException e1)
        {
        }
      }

      return (new DatabaseDevice (deviceid, address, name));
    }

    private String getAddress (Element object, String proto)
    {
      // Reads transportAddress.ipAddress from the element returned by getAddress for the given
      // protocol.
      return ObjectStore.callMethod
        (object,
         "getAddress",
         new ListElem ().add (proto)
         ).getChild ("transportAddress").getChild ("ipAddress").stringValue ();
    }

    private static class DatabaseDevice extends OperationElem
    {
      private String deviceid;
      private String address;
      private String name;

      public Element eval (Element parent, ListElem args)
      {
        Element element = args.getChild (0);
        Element device_ids = element.getChild ("device_ids");
        Element el;

        try
        {
          // The per-transaction device_ids map is checked first, so a device used by several
          // events is inserted only once per transaction.
          el = device_ids.getChild (deviceid);
        }

        catch (ObjectStoreException e)
        {
          log.write (LoggingId, Severity.INFORMATION, MsgMethod + "DatabaseDevice");

          try
          {
            el = new IntegerElem (database (element).device (deviceid, address, name));
          }

          catch (SQLException e1)
          {
            closeConnection (element);
            throw new ObjectStoreException ();
          }

          device_ids.addChild (deviceid, el);
          element.addChild ("repersist", BooleanElem.TRUE);
          // updateids makes RecordEvents call queryids afterwards, so the new id reaches the
          // service cache.
          element.addChild ("updateids", BooleanElem.TRUE);
        }

        return el;
      }

      public DatabaseDevice (final String deviceid, final String address, final String name)
      {
        this.deviceid = deviceid;
        this.address = address;
        this.name = name;
      }
    }
  }

// SETI

  private static class Setting implements Evaluatable
  {
    public Element eval (Element parent, ListElem args)
    {
      log.write (LoggingId, Severity.INFORMATION, MsgMethod + "Setting");

      String    settingname = args.removeChild (0).stringValue ();
      // Setting names use the same two-level cache as devices, under the "setting_ids" family.
      Element el = databaseCachedId (parent, "setting_ids", settingname);

      if (el != null) return el;

      return (new DatabaseSetting (settingname));
    }

    private static class DatabaseSetting extends OperationElem
    {
      private String settingname;

      public Element eval (Element parent, ListElem args)
      {
        Element element = args.getChild (0);
        // The transaction's own setting_ids map acts as a first-level cache, filled with ids
        // inserted during this transaction.
        Element setting_ids = element.getChild ("setting_ids");
        Element el;

        try
        {
          el = setting_ids.getChild (settingname);
        }

        catch (ObjectStoreException e)
        {
          log.write (LoggingId, Severity.INFORMATION, MsgMethod + "DatabaseSetting");

          try
          {
            el = new IntegerElem (database (element).setting (settingname));
          }

          catch (SQLException e1)
          {
            closeConnection (element);
            throw new ObjectStoreException ();
          }

          setting_ids.addChild (settingname, el);
          element.addChild ("repersist", BooleanElem.TRUE);
          // As for devices, a newly inserted setting sets updateids so the cache is refreshed
          // after recording.
          element.addChild ("updateids", BooleanElem.TRUE);
        }

        return el;
      }

      public DatabaseSetting (final String settingname)
      {
        this.settingname = settingname;
      }
    }
  }

// EVEN

  private static class Event implements Evaluatable
  {
    public Element eval (Element parent, ListElem args)
    {
      log.write (LoggingId, Severity.INFORMATION, MsgMethod + "Event");

      ((ListElem) ObjectStore.getAttribute (parent, "events")).add (new DatabaseEvent (args));

      // The whole argument list is queued as one event, and the parent is returned. Nothing is
      // written until recordevents runs.
      return parent;
    }

    private static class DatabaseEvent extends OperationElem
    {
      private Element eventparms;

      public Element eval (Element parent, ListElem args)
      {
      log.write (LoggingId, Severity.INFORMATION, MsgMethod + "DatabaseEvent");

        // Event parameters are positional: action, device, setting, value and error code. Each is
        // read with the same args, so deferred id elements resolve against the transaction at this
        // point.
        int    action_id          = eventparms.getChild (0, args).intValue ();
        int    device_id          = eventparms.getChild (1, args).intValue ();
        int    setting_id         = eventparms.getChild (2, args).intValue ();
        String value              = eventparms.getChild (3, args).stringValue ();
        String errorcode          = eventparms.getChild (4, args).stringValue ();

        Element element = args.getChild (0);

        try
        {
          database (element).event (action_id, device_id, setting_id, value, errorcode);
        }

        catch (SQLException e)
        {
          closeConnection (element);
          throw new ObjectStoreException ();
        }

        // The event row does not change any id map, so only repersist is set, not updateids.
        element.addChild ("repersist", BooleanElem.TRUE);

        return BooleanElem.TRUE;
      }

      public DatabaseEvent (final ListElem eventparms)
      {
        this.eventparms = eventparms;
      }
    }
  }

  private static class VerifyTables implements Evaluatable
  {
    public Element eval (Element parent, ListElem args)
    {
      log.write (LoggingId, Severity.INFORMATION, MsgMethod + "VerifyTables");

      // The platform name selects the descriptor class; for example, a platform "Oracle" loads
      // services.enhancedReporting.OracleDescriptor.
      String    platform = ObjectStore.getAttribute (ObjectStore.getAttribute (parent, "database"), "platform").stringValue ();
      Descriptor descriptor = null;

      try
      {
        descriptor = (Descriptor) Class.forName ("services.enhancedReporting." + platform + "Descriptor").newInstance ();
        ObjectStore.callMethod (parent, "open", ListElem.EMPTY_LIST);
        // ORM mapping tables are verified before the reporting tables, using the connection opened
        // on the line above.
        database (parent).verifyTables (descriptor.getOjbSqlTables ());
        database (parent).verifyTables (descriptor.getEnhancedReportingTables ());
        ObjectStore.callMethod (parent, "close", ListElem.EMPTY_LIST);
      }
      catch (Exception e)
      {
        // Whatever failed, including a missing descriptor class, the connection is closed if it is
        // still open and an ObjectStoreException is thrown.
        if (parent.hasChild ("database_instance")) closeConnection (parent);
        throw new ObjectStoreException ();
      }

      return BooleanElem.TRUE;
    }
  }

}
