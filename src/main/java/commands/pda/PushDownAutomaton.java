package commands.pda;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Command parsing states.
 * 
 * This (reusable) class parses an XML input stream and converts it into a 
 * MapElem.  
 * 
 * An important feature of this PDA is that it can handle nested structures, 
 * the depth of which is only limited by memory.
 */
public final class PushDownAutomaton
{
   private static PushDownAutomaton _instance = null;

   /**
    * Stack of states
    */
   private StateStack _previousStates;

   /**
    * The current state
    */
   private State _currentState;

   /**
    * Build a new instance of this class
    * 
    * @return a new instance.
    */
   public static synchronized PushDownAutomaton buildInstance()
   {
      // Each call returns a separate automaton, so every parse keeps its own state stack and
      // current state.
      return new PushDownAutomaton();
   }

   /**
    * Returns the _currentState.
    * 
    * @return State
    */
   public State getCurrentState()
   {
      return _currentState;
   }

   /**
    * Checks whether the current state is the initial state.
    * 
    * @return true if the current state is the initial state
    */
   public boolean stackCheck()
   {
      // Index 0 of StateFactory is the initial state; identity comparison works because the
      // factory hands out one shared instance per index.
      return _currentState == StateFactory.getInstance().getState(StateCodes.INITIAL);
   }

   /**
    * Change state and push the previous one into the stack      
    */
   void changeState(State newState)
   {
      // The outgoing state is pushed before being replaced so that the matching restoreState can
      // return to it.
      _previousStates.push(_currentState);
      _currentState = newState;
   }

   /**
    * Restore previous state from the stack and set it as current look into the
    * stack     
    */
   void restoreState()
   {
      try
      {
         // Each call undoes one changeState and returns to the state that was current before it.
         _currentState = _previousStates.pop();
      }
      catch (EmptyStackException ex)
      {
      }
   }

   /**
    * Constructor for PushDownAutomaton.
    */
   private PushDownAutomaton()
   {
      // A new automaton always starts in the initial state, index 0.
      _previousStates = new StateStack();
      _currentState =
         StateFactory.getInstance().getState(StateCodes.INITIAL);
   }

   final class StateStack
   {
      private Stack _stack;
      public StateStack()
      {
         this._stack = new Stack();
         _stack.ensureCapacity(6);

      }
      public State push(State state)
      {
         this._stack.push(state);
         return state;
      }
      public State pop() throws EmptyStackException
      {
         return (State) this._stack.pop();
      }

   }

}
