package conduits;

/**
 * Very simple visitor that calls only one conduit method and 
 * (if the conduit is a Session) applies the Messenger in the message
 * to that Session.
 * 
 * It visits the first time by going forward through the side specified
 * and every time Mux is returned, it goes through that side. The 
 * side must NOT be null, B, or B0. (it may not be appropriate for 
 * some sides to possess a Mux, e.g. A and B0)   
 * 
 * On a Session conduit, 
 * the Messenger (if set, it should be - though not required) is applied to 
 * the conduit. 
 */
public final class MessageTransporter extends VisitorImpl
{
   private final Message _message;

   public Message getMessage()
   {
      return _message;
   }

   public void atMux(Mux conduit, Side sideToVisit)
   {
      // A Mux only passes the message on through the given side.
      traverse(sideToVisit);
   }

   public void atSession(Session conduit, State state, Side sideToVisit)
   {
      traverse(sideToVisit);
      Messenger messenger = _message.getMessenger();
      // A null messenger is skipped, so the message passes the session without being applied.
      if (null != messenger)
         messenger.apply(conduit, state, _message);
   }

   public void atFactory(ConduitFactory conduit, Side sideToVisit)
   {
      // Direction is reversed before factor runs, so unless factor changes it the message heads
      // back the way it came.
      reverseDirection();
      conduit.factor(_message);
   }

   public void atAdapter(Adapter conduit, Side sideToVisit)
   {
      // Propagation ends here, and the adapter receives the message as the last step.
      stop();
      conduit.adapt(_message);
   }

   public MessageTransporter(Conduit origin, Conduit next, Message message)
   {
      super(origin, next);
      _message = message;
      // Registers this transporter as the one the message's stop, reverseDirection and getters act
      // on, replacing any earlier one.
      _message.setMessageTransporter(this); // circular references not good
   }

}
