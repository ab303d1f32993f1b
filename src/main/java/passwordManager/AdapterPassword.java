/*
 * Manages a shared list of adapter passwords held in the object store under the
 * "root.globals.adapterPassword" element, and decrypts a single stored password from connection
 * info. Each AdapterPassword instance is built from a command list whose first entry names one of
 * the private nested command classes; the constructor resolves that name to an instance through a
 * class-wide cache, and eval forwards every call to it. The add, remove, remove-all and update
 * commands normalise their input, edit the "_adapterPasswords" list in place, and report the
 * outcome as a map. An empty map means success, a map with an "error" string means a rule was
 * broken, and NullElem means an exception was logged.
 */
package passwordManager;

import core.BooleanElem;
import core.Element;
import core.Evaluatable;
import core.ExceptionElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.util.Hashtable;
import java.util.Map;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

import util.Format;

public class AdapterPassword extends OperationElem
{
  private static final String TRACE_KEY
    = "adapterPassword";
  /**
   * Shared by every instance and keyed by command name. Once a name has been stored, later
   * constructions reuse the same command object, or the same error element for a name that failed
   * to resolve.
   */
  private static final Map cache
    = new Hashtable();
  /**
   * Fixed at construction; every eval call is forwarded to this object.
   */
  private final Evaluatable _command;

  /**
   * Resolves a command name to an Evaluatable by loading the nested class reflectively and storing
   * the result. Because a failure is stored too, a bad name is not looked up again: later lookups
   * return the cached error element without logging again.
   */
  private Evaluatable getFromCache(final String command)
  {
    if (!cache.containsKey(command)) {
      try {
        // For example, the command "AddPassword" on this class gives
        // "passwordManager.AdapterPassword$AddPassword", which is the binary name of that nested
        // class.
        final String cls
          = this.getClass().getName()+"$"+command;

        final Class clazz
          = Class.forName(cls);

        // Needs the no-argument constructor that each nested command class declares.
        final Object o
          = clazz.newInstance();

        cache.put(command, o);

      } catch (Throwable x) {
        cache.put(command, new ExceptionElem(new ListElem().add("Unknown Folder command: "+command)));
        log.write(TRACE_KEY, Severity.ERROR, "Unknown folder command: "+command);
      }
    }

    return (Evaluatable)cache.get(command);
  }

  /**
   * Reads the "_adapterPassword" child of connInfo and decrypts it with key. A
   * CommunicationException is only logged, so the caller gets null. Any other exception is logged
   * and rethrown as ObjectStoreException.
   */
  private static final String getAdapterPassword(final Element connInfo, final String key)
  {
    String adapterPassword = null;

    try {
      adapterPassword = Format.unencryptPassword(connInfo.getChild("_adapterPassword").stringValue(),
                                                 key);
    }
    catch (CommunicationException ce) {
      log.write(TRACE_KEY, Severity.ERROR, "AdapterPassword:getAdapterPassword() ::: error in communication device . Details below:-\n "+ce);
    }
    catch (Exception e) {
      log.write(TRACE_KEY, Severity.ERROR, "AdapterPassword:getAdapterPassword() ::: error in getting cached adapter password . Details below:-\n "+e);
      throw new ObjectStoreException("Problem in retrieving cached adapter password.");
    }

    return adapterPassword;
  }

  // assert check exist in global list
  public static Element isPasswordInGlobalList(final String passwordInQuestion)
  {
    // Compares with exact, case-sensitive equality, so it only matches entries stored in the same
    // normalised form the commands produce. A missing globals element, a missing list or any other
    // failure is rethrown as ObjectStoreException.
    try {
      final Element GLOBALS = ObjectStore.getElement("root.globals.adapterPassword");
      final Element PWD_LIST = GLOBALS.getChild("_adapterPasswords");

      for (int i=0; i<PWD_LIST.getNumChildren(); ++i) {
        if (PWD_LIST.getChild(i).stringValue().equals(passwordInQuestion))
          return BooleanElem.TRUE;
      }

    } catch (Exception e) {
      log.write(TRACE_KEY, Severity.ERROR, "Error in check global password list.");
      throw new ObjectStoreException(e.toString());
    }

    return BooleanElem.FALSE;
  }

  /**
   * Returns the index of the first exact match, or -1 when nothing matches or the list is empty.
   * Failures are rethrown as ObjectStoreException.
   */
  public static int indexOfPasswordInQuestion(final ListElem PWD_LIST, final String passwordInQuestion)
  {
    try {
      for (int i=0; i<PWD_LIST.getNumChildren(); ++i) {
        if (PWD_LIST.getChild(i).stringValue().equals(passwordInQuestion))
          return i;
      }

      return -1;

    } catch (Exception e) {
      log.write(TRACE_KEY, Severity.ERROR, "Error in check global password list.");
      throw new ObjectStoreException(e.toString());
    }
  }

  public Element eval(Element context, ListElem state)
  {
    return _command.eval(context, state);
  }

  /**
   * The command name is resolved here, once, rather than on every eval. An unknown name does not
   * throw; the cached error element becomes the delegate.
   */
  public AdapterPassword(final ListElem command)
  {
    _command = getFromCache(command.getChild(0).stringValue());
  }


  /**
   * Reads the list from the evaluation context passed in, not from the globals path the other
   * commands use. A missing child or a non-list child is logged and yields NullElem.
   */
  private static final class GetPasswordList implements Evaluatable
    {
      public Element eval(final Element context, final ListElem state)
      {
        try {
          return (ListElem)context.getChild("_adapterPasswords");
        } catch (Exception e) {
          log.write(TRACE_KEY, Severity.ERROR, "Error in getting global password lists");
        }

        return NullElem.getInstance();
      }

      GetPasswordList() {}
    }


  /**
   * Appends state[0] to the global list unless an equal entry already exists.
   */
  private static final class AddPassword implements Evaluatable
    {
      public Element eval(final Element context, final ListElem state)
      {
        try {
          final Element GLOBALS = ObjectStore.getElement("root.globals.adapterPassword");

          final ListElem PWD_LIST = (ListElem)GLOBALS.getChild("_adapterPasswords");

          // Trimmed and upper-cased before any comparison, so " abc " is stored and checked as
          // "ABC". This keeps the list free of case or whitespace variants of the same value.
          final String adapterPasswordInQuestion = state.getChild(0).stringValue().trim().toUpperCase();

          // The duplicate check comes first, so an existing value is reported as PASSWORD_EXISTS
          // and the list is left unchanged.
          if (!isPasswordInGlobalList(adapterPasswordInQuestion).booleanValue()) {
            PWD_LIST.add(adapterPasswordInQuestion);
            return new MapElem();
          } else {
            // password already in list
            final Element error = new MapElem();
            error.addChild("error", new StringElem("PASSWORD_EXISTS"));
            return error;
          }

        } catch (Exception e) {
          log.write(TRACE_KEY, Severity.ERROR, "AdapterPassword:AddPassword() ::: error in adding global password . Details below:-\n "+e);
        }

        return NullElem.getInstance();
      }

      AddPassword() {}
    }


  /**
   * Deletes the entry equal to the normalised state[0], or reports PASSWORD_NOSUCH.
   */
  private static final class RemovePassword implements Evaluatable
    {
      public Element eval(final Element context, final ListElem state)
      {
        try {
          final Element GLOBALS = ObjectStore.getElement("root.globals.adapterPassword");

          final ListElem PWD_LIST = (ListElem)GLOBALS.getChild("_adapterPasswords");

          final String adapterPasswordInQuestion = state.getChild(0).stringValue().trim().toUpperCase();

          final int index = indexOfPasswordInQuestion(PWD_LIST, adapterPasswordInQuestion);

          if (index > -1) {
            // Removes only the first match. Since AddPassword refuses duplicates, that is normally
            // the only match.
            PWD_LIST.removeChild(index);
            return new MapElem();
          } else {
            // password not in list
            final Element error = new MapElem();
            error.addChild("error", new StringElem("PASSWORD_NOSUCH"));
            return error;
          }

        } catch (Exception e) {
          log.write(TRACE_KEY, Severity.ERROR, "AdapterPassword:RemovePassword() ::: error in removing global password . Details below:-\n "+e);
        }

        return NullElem.getInstance();
      }

      RemovePassword() {}
    }


  /**
   * Clears the whole global list. An already empty list is reported as PASSWORD_EMPTYLIST rather
   * than as a success.
   */
  private static final class RemoveAllPasswords implements Evaluatable
    {
      public Element eval(final Element context, final ListElem state)
      {
        try {
          final Element GLOBALS = ObjectStore.getElement("root.globals.adapterPassword");

          final ListElem PWD_LIST = (ListElem)GLOBALS.getChild("_adapterPasswords");

          if (PWD_LIST.getNumChildren() > 0) {
            PWD_LIST.removeChildren();
            return new MapElem();
          } else {
            // list is already empty
            final Element error = new MapElem();
            error.addChild("error",new StringElem("PASSWORD_EMPTYLIST"));
            return error;
          }

        } catch (Exception e) {
          log.write(TRACE_KEY, Severity.ERROR, "AdapterPassword:RemoveAllPasswords() ::: error in removing global password . Details below:-\n "+e);
        }

        return NullElem.getInstance();
      }

      RemoveAllPasswords() {}
    }


  /**
   * Replaces the entry equal to normalised state[0] with normalised state[1]. Both the old-value
   * lookup and the new-value duplicate check must pass before the list is touched.
   */
  private static final class UpdatePassword implements Evaluatable
    {
      public Element eval(final Element context, final ListElem state)
      {
        try {
          final Element GLOBALS = ObjectStore.getElement("root.globals.adapterPassword");

          final ListElem PWD_LIST = (ListElem)GLOBALS.getChild("_adapterPasswords");

          final String oldAdapterPasswordInQuestion = state.getChild(0).stringValue().trim().toUpperCase();
          final Element newAdapterPasswordInQuestion = new StringElem (state.getChild(1).stringValue().trim().toUpperCase());

          final int index = indexOfPasswordInQuestion(PWD_LIST, oldAdapterPasswordInQuestion);

          if (index > -1) {
            // If the new value equals the old one after normalisation, the new value is found in
            // the list and the result is PASSWORD_EXISTS. For example, "abc" to "ABC" is rejected
            // because both become "ABC".
            if (!isPasswordInGlobalList(newAdapterPasswordInQuestion.stringValue()).booleanValue()) {
              // Writes into the same slot, so the entry keeps its position in the list.
              PWD_LIST.setChild(index, newAdapterPasswordInQuestion);
              return new MapElem();
            }
            else {
              // new password already in list
              final Element error = new MapElem();
              error.addChild("error", new StringElem("PASSWORD_EXISTS"));
              return error;
            }
          } else {
            // password not in list
            final Element error = new MapElem();
            error.addChild("error", new StringElem("PASSWORD_NOSUCH"));
            return error;
          }

        } catch (Exception e) {
          log.write(TRACE_KEY, Severity.ERROR, "AdapterPassword:UpdatePassword() ::: error in updating global password . Details below:-\n "+e);
        }

        return NullElem.getInstance();
      }

      UpdatePassword() {}
    }
}
