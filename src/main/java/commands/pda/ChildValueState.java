/*
 * Reads the single value inside a <child>: its start tag picks the value's state, and </child>
 * returns to the state that opened the child.
 */
package commands.pda;

import commands.XmlCompiler;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Inside <child>: one value.
 */
final class ChildValueState implements State
{
   public void handleStartElement(Object context, String name, AttributeList atts)
      throws SAXException
   {
      InitialState.startValue((XmlCompiler) context, name);
   }

   /**
    * Text directly inside <child> is ignored; only tagged values count.
    */
   public void handleEndElement(Object context, String name)
   {
      ((XmlCompiler) context).getPda().restoreState();
   }

   public void handleCharacters(Object context, String s)
   {
   }
}
