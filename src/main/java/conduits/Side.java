package conduits;

/**
 * Represents the 3 (A, B, and B0) general sides of a conduit
 */
public final class Side
{
   /**
    * Represents the primary client/initiator side of the conduit.
    */
   public static final Side A = new Side("A");
   /**
    * Represents the primary server side of the conduit.
    */
   public static final Side B = new Side("B");
   /**
    * Represents the secondary server side of the conduit, maybe null if conduit does not 
    * need it.
    */
   public static final Side B0 = new Side("B0");
   private final String _name;
   /**
    * Prints the class name directly followed by the side name, e.g. "conduits.SideA".
    */
   public String toString()
   {
      return getClass().getName() + _name;
   }
   /**
    * A private constructor limits instances to A, B and B0, so sides can be compared with ==.
    */
   private Side(String name)
   {
      _name = name;
   }
}
