package conduits;

/**
 * A node of the conduit graph. Each side (A, B, B0) holds at most one neighbour. A visitor that
 * enters through A leaves through B, and one that enters through B or B0 leaves through A.
 */
public abstract class Conduit
{
   private Conduit _a, _b, _b0;

   public Conduit getSide(Side side)
   {
      return side == Side.A ? _a : side == Side.B ? _b : side == Side.B0 ? _b0 : null;
   }

   public void setSide(Side side, Conduit conduit)
   {
      if (side == Side.A)
         _a = conduit;
      else if (side == Side.B)
         _b = conduit;
      else
         _b0 = conduit;
   }

   /**
    * Joins side sa of a to side sb of b.
    */
   public static void connect(Conduit a, Side sa, Conduit b, Side sb)
   {
      a.setSide(sa, b);
      b.setSide(sb, a);
   }

   /**
    * The side that holds neighbour, or null when it is not a neighbour.
    */
   Side sideOf(Conduit neighbour)
   {
      if (neighbour == null)
         return null;
      return neighbour == _a ? Side.A : neighbour == _b ? Side.B : neighbour == _b0 ? Side.B0 : null;
   }

   /**
    * The side a visitor entering through entry (null: from outside) leaves by.
    */
   Side exitSide(Side entry)
   {
      return entry == Side.B || entry == Side.B0 ? Side.A : Side.B;
   }

   /**
    * Calls the visitor's method for this kind of conduit.
    */
   abstract void accept(VisitorImpl visitor, Side sideToVisit);
}
