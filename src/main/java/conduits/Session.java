package conduits;

/**
 * A conduit that holds a protocol state, to which Messengers are applied.
 */
public class Session extends Conduit
{
   private final State _state;

   public Session(State state)
   {
      _state = state;
   }

   void accept(VisitorImpl visitor, Side sideToVisit)
   {
      visitor.atSession(this, _state, sideToVisit);
   }
}
