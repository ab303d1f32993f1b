package logging;

/**
 * Whether a category is logged. Only ON and OFF exist.
 */
public final class LogCatState {
   public static final LogCatState ON = new LogCatState("ON");
   public static final LogCatState OFF = new LogCatState("OFF");

   private final String _name;

   private LogCatState(String name) { _name = name; }

   /** ON or OFF in any case; null for anything else. */
   public static LogCatState getState(String name) {
      if (name == null) return null;
      name = name.trim().toUpperCase();
      if (ON._name.equals(name)) return ON;
      if (OFF._name.equals(name)) return OFF;
      return null;
   }

   public String toString() { return _name; }
}
