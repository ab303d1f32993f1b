package conduits;

/**
 * Joins side A to the conduit on side B. While B is empty, a visitor from A goes on to B0, where a
 * ConduitFactory installs a conduit on B and sends the visitor back; from B0 it then goes to B.
 */
public class Mux extends Conduit
{
   Side exitSide(Side entry)
   {
      if (entry == Side.B0)
         return Side.B;
      if (entry == Side.B)
         return Side.A;
      return getSide(Side.B) != null ? Side.B : Side.B0;
   }

   void accept(VisitorImpl visitor, Side sideToVisit)
   {
      visitor.atMux(this, sideToVisit);
   }
}
