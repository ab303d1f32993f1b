package conduits;

/**
 * What a message does at each Session it passes.
 */
public interface Messenger
{
   void apply(Session session, State state, Message message);
}
