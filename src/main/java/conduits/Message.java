package conduits;

/**
 * Object passed through the conduit graph that contains 
 * details on how to find the nexts of the current location
 * and how to spawn other MessageTransporters.
 */
public class Message
{
   /**
    * Both fields start null; operations that need the transporter check it first.
    */
   private Messenger _messenger = null;
   private MessageTransporter _messageTransporter = null;

   /**
    * Set the active Messenger in this Message. 
    * This should only be necessary if a different 
    * Messenger is being used by the same message 
    * transporter (legal but rare).
    * 
    * @param messenger
    */
   public void setMessenger(Messenger messenger)
   {
      _messenger = messenger;
   }

   /**
    * Get the active Messenger in this Message.
    */
   public Messenger getMessenger()
   {
      return _messenger;
   }
   
   /**
    * Called internally to register the MessageTransporter 
    * with the Message object. Can (should) be called multiple
    * times if this object is traversing the graph more than 
    * once, but it must be called with a different value each time.
    * 
    * @param messageTransporter
    */
   /* package level access */
   void setMessageTransporter(MessageTransporter messageTransporter)
   {
      // Each call replaces the previous transporter. stop, reverseDirection and the conduit
      // getters act only on the most recently registered one.
      _messageTransporter = messageTransporter;
   }

   /**
    * Called to stop the propagation to the next nodes in the graph.
    * Should be called, for example, if a conduit replying to a request.
    */
   public void stop()
   {
      // A Message that has not yet been given to a MessageTransporter has nothing to stop, so it
      // throws IllegalStateException.
      if (null == _messageTransporter)
         throw new IllegalStateException("_messageTransporter not initialized!");
      _messageTransporter.stop();
   }

   /**
    * Go the other way
    */
   public void reverseDirection()
   {
      if (null == _messageTransporter)
         throw new IllegalStateException("_messageTransporter not initialized!");
      _messageTransporter.reverseDirection();
   }

   /**
    * Answers relative to the registered transporter's current position, not to where the message
    * started.
    */
   public Conduit getNextConduit()
   {
      if (null == _messageTransporter)
         throw new IllegalStateException("_messageTransporter not initialized!");
      return _messageTransporter.getNext();
   }

   public Conduit getPreviousConduit()
   {
      if (null == _messageTransporter)
         throw new IllegalStateException("_messageTransporter not initialized!");
      return _messageTransporter.getPrevious();
   }

   public Message(Messenger messenger)
   {
      setMessenger(messenger);
   }

   /**
    * Leaves the messenger null. MessageTransporter then skips applying it at sessions.
    */
   public Message()
   {
   }

}
