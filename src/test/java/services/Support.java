package services;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.OperationElem;
import core.Task;

/**
 * Test support for the services: runs a rule in a Task as a session does, and records the calls
 * an observer gets.
 */
public final class Support {
   public static Element call(String path, Object... args) {
      ListElem list = new ListElem();
      for (Object a : args) list.add(a);
      Task task = new Task(path, list);
      task.start();
      return task.getResult();
   }

   /** Appends its arguments to the list _calls of the element it is called on. */
   public static final class Recorder extends OperationElem {
      public Element eval(Element parent, ListElem args) {
         synchronized (Recorder.class) {
            ((ListElem) parent.getChild("_calls")).add(args);
         }
         return args;
      }
   }

   /** globals.<name> = {_calls: [], record: Recorder}; returns the element. */
   public static Element recorder(String name) {
      Element r = new MapElem().add("_calls", new ListElem()).add("record", new Recorder());
      ObjectStore.setAttribute(name, r);
      return r;
   }

   private Support() {
   }
}
