package conduits;

/**
 * The end of a conduit graph, where messages leave for the world outside.
 */
public abstract class Adapter extends Conduit
{
   public abstract void adapt(Message message);

   void accept(VisitorImpl visitor, Side sideToVisit)
   {
      visitor.atAdapter(this, sideToVisit);
   }
}
