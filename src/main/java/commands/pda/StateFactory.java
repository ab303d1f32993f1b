package commands.pda;

/**
 * Holds an array of predefined states. 
 * It uses a byte value as index providing
 * very fast access, plus it is thread safe.
 */
final class StateFactory implements StateCodes
{
   private static final StateFactory _instance = new StateFactory();
   /**
    * Array position is the byte index used by getState, and index 0 must stay the initial state.
    * Each state is one instance shared by every automaton, so per-parse data belongs in the
    * context object.
    */
   private State[] _stateArray =
      { new InitialState(), // initial
         new EventState(),
         new ExceptionState(),
         new ChildValueState(),
         new ListState(),
         new MapState(),
         new ResponseState(),
         new TerminalState()};

   /**
    * Constructor for StateFactory.
    * Private to provide singleton behavior
    */
   private StateFactory()
   {
   }

   /**
    * Get the singleton instance of this class
    * 
    * @return the singleton instance.
    */
   public static StateFactory getInstance()
   {
      return _instance;
   }

   /**
    * @param stateIndex
    * @return the state 
    */
   public State getState(byte stateIndex)
   {
      // An index outside 0..7, including any negative byte, throws ArrayIndexOutOfBoundsException.
      return _stateArray[stateIndex];
   }

}
