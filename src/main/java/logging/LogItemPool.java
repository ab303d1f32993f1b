/*
 * Static free list shared by all threads. getLogItem takes the most recently returned item, or
 * builds a new one when the list is empty. addLogItemToList clears an item before putting it back,
 * and null is ignored.
 */
package logging;

import java.util.LinkedList;

/**
 * Free list of LogItems shared by all writers.
 */
final class LogItemPool {
   private static final LinkedList _free = new LinkedList();

   private LogItemPool() {}

   static LogItem getLogItem() {
      synchronized (_free) {
         if (!_free.isEmpty()) return (LogItem)_free.removeFirst();
      }
      return new LogItem();
   }

   static void addLogItemToList(LogItem item) {
      if (item == null) return;
      item.clear();
      synchronized (_free) {
         _free.addFirst(item);
      }
   }

   static void freeLogItemList() {
      synchronized (_free) {
         _free.clear();
      }
   }
}
