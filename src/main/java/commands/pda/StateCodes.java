package commands.pda;

/**
 * Indexes of the states in StateFactory.
 */
interface StateCodes
{
   byte INITIAL = 0;
   byte EVENT = 1;
   byte EXCEPTION = 2;
   byte CHILD_VALUE = 3;
   byte LIST = 4;
   byte MAP = 5;
   byte RESPONSE = 6;
   byte TERMINAL = 7;
}
