package commands.pda;

/**
 * Inside <event>: an alert, read like a reply.
 */
final class EventState extends ResponseState
{
}
