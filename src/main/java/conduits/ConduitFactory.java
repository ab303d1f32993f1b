package conduits;

/**
 * Sits on side B0 of a Mux and builds the conduit for a message that the Mux has no conduit for.
 */
public abstract class ConduitFactory extends Conduit
{
   /**
    * Builds a conduit for the message and installs it (typically on side B of the Mux on side A).
    */
   public abstract void factor(Message message);

   void accept(VisitorImpl visitor, Side sideToVisit)
   {
      visitor.atFactory(this, sideToVisit);
   }
}
