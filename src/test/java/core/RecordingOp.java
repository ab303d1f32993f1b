package core;

/**
 * Test method bound by scripts/coreTest.cs: appends [constructor args, call args] to the list
 * "_calls" of the element it is called on and returns that entry.
 */
public class RecordingOp extends OperationElem {
   private static boolean _loaded;
   private final ListElem _ctorArgs;

   public RecordingOp() {
      _ctorArgs = null;
   }

   public RecordingOp(ListElem args) {
      _ctorArgs = args;
   }

   public Element eval(Element parent, ListElem args) {
      ListElem call = new ListElem().add(_ctorArgs).add(args);
      Element calls;
      try {
         calls = parent.getChild("_calls");
      }
      catch (NoSuchElementException e) {
         calls = new ListElem();
         parent.addChild(calls, "_calls");
      }
      calls.addChild(call, calls.getNumChildren());
      return call;
   }

   /** Boots the store and loads the test script once per JVM. */
   public static synchronized void loadTestScript() {
      if (!_loaded) {
         ObjectStore.callRule("ParseFileStream", new ListElem().add("scripts/coreTest.cs"));
         _loaded = true;
      }
   }

   /** The last call recorded on the element at path. */
   public static Element lastCall(String path) {
      Element calls = ObjectStore.getAttribute(path + "._calls");
      return calls.getChild(calls.getNumChildren() - 1);
   }
}
