package accounts;

import core.ListElem;
import core.ObjectStore;
import core.ObjectStoreException;

public final class AccountUtil {
  private AccountUtil() {}

  /**
   * The name of the user logged in on the current task's session; the admin's name when there is
   * none (an admin login, or no session), else "Unknown".
   */
  public static String getCurrentUsername() {
    try {
      return ObjectStore.callMethod(ObjectStore.callMethod("accounts","_getCurrentUser",new ListElem()).stringValue(),"getName",new ListElem()).stringValue();
    }
    catch(ObjectStoreException e) {}

    try {
      String name = ObjectStore.callMethod(ObjectStore.callMethod("accounts","getAdmin",new ListElem()).stringValue(),"getName",new ListElem()).stringValue();
      return name.length() == 0 ? "Unknown" : name;
    }
    catch(ObjectStoreException e) {}

    return "Unknown";
  }
}
