package conduits;

/**
 * The state of a Session; a Messenger acts on a session according to it.
 */
public interface State
{
}
