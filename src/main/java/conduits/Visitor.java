package conduits;

/**
 * Work that VisitorScheduler runs on its thread.
 */
public interface Visitor
{
   void run();
}
