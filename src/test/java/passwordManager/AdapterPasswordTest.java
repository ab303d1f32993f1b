/*
 * Drives the adapterPassword object through ObjectStore.callMethod, passing string arguments as a
 * ListElem and reading the answer's "error" child, or "" when there is none. The asserts show that
 * passwords match regardless of case and surrounding spaces, and that the list returns them in
 * upper case.
 */
package passwordManager;

import static org.junit.jupiter.api.Assertions.*;

import core.Element;
import core.ListElem;
import core.ObjectStore;

import org.junit.jupiter.api.Test;

class AdapterPasswordTest {
   static Element call(String command, String... args) {
      ListElem list = new ListElem();
      for (String a : args) list.add(a);
      return ObjectStore.callMethod("adapterPassword", command, list);
   }

   static String error(Element answer) {
      return answer.hasChild("error") ? answer.getChild("error").stringValue() : "";
   }

   @Test
   void passwordList() {
      // Empties the list whatever earlier runs left, so the next call must report
      // PASSWORD_EMPTYLIST.
      call("RemoveAllPasswords");
      assertEquals("PASSWORD_EMPTYLIST", error(call("RemoveAllPasswords")));

      assertEquals("", error(call("AddPassword", " abc ")));
      // " abc " was stored in a form that "ABC" matches.
      assertEquals("PASSWORD_EXISTS", error(call("AddPassword", "ABC")));
      assertTrue(AdapterPassword.isPasswordInGlobalList("ABC").booleanValue());
      assertEquals("", error(call("UpdatePassword", "abc", "def")));
      assertEquals("", error(call("AddPassword", "ghi")));
      assertEquals("PASSWORD_EXISTS", error(call("UpdatePassword", "def", "ghi")));
      // "abc" no longer exists after being renamed to "def".
      assertEquals("PASSWORD_NOSUCH", error(call("UpdatePassword", "abc", "xyz")));
      assertEquals("", error(call("RemovePassword", "def")));
      assertEquals("PASSWORD_NOSUCH", error(call("RemovePassword", "def")));

      Element list = call("GetPasswordList");
      // Only "ghi" remains, returned as "GHI".
      assertEquals(1, list.getNumChildren());
      assertEquals("GHI", list.getChild(0).stringValue());
      assertEquals("", error(call("RemoveAllPasswords")));
      assertEquals(0, call("GetPasswordList").getNumChildren());
   }
}
