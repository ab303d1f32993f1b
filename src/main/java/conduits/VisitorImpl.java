package conduits;

/**
 * Walks the conduit graph from origin to next. At each conduit it calls the method for the kind of
 * conduit with the side it would leave by; that method picks the way on with traverse or
 * reverseDirection (the last call wins), or ends the walk with stop. The walk also ends at a side
 * with no conduit.
 */
public abstract class VisitorImpl implements Visitor
{
   private Conduit _previous;
   private Conduit _next;
   private Side _entry;
   private Side _exit;
   private boolean _stopped;

   public VisitorImpl(Conduit origin, Conduit next)
   {
      _previous = origin;
      _next = next;
   }

   public abstract void atMux(Mux conduit, Side sideToVisit);

   public abstract void atSession(Session conduit, State state, Side sideToVisit);

   public abstract void atFactory(ConduitFactory conduit, Side sideToVisit);

   public abstract void atAdapter(Adapter conduit, Side sideToVisit);

   public void run()
   {
      while (!_stopped && _next != null)
      {
         Conduit current = _next;
         _entry = current.sideOf(_previous);
         _exit = null;
         current.accept(this, current.exitSide(_entry));
         if (_stopped)
            break;
         _previous = current;
         _next = _exit == null ? null : current.getSide(_exit);
      }
   }

   /**
    * Leave the current conduit through side.
    */
   public void traverse(Side side)
   {
      _exit = side;
   }

   /**
    * Leave the current conduit the way the walk came in.
    */
   public void reverseDirection()
   {
      _exit = _entry;
   }

   public void stop()
   {
      _stopped = true;
   }

   /**
    * The conduit being visited (or visited next).
    */
   public Conduit getNext()
   {
      return _next;
   }

   /**
    * The conduit the walk came from.
    */
   public Conduit getPrevious()
   {
      return _previous;
   }
}
