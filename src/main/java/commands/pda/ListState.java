/*
 * Reads a <list>: each nested tag starts one value, appended in document order to the list on top
 * of the frame stack.
 */
package commands.pda;

import commands.XmlCompiler;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Inside <list>: values in order.
 */
final class ListState implements State
{
   public void handleStartElement(Object context, String name, AttributeList atts)
      throws SAXException
   {
      InitialState.startValue((XmlCompiler) context, name);
   }

   public void handleEndElement(Object context, String name)
   {
      XmlCompiler c = (XmlCompiler) context;
      // Leaves the list state, then pops the list's frame and hands the finished list to the
      // enclosing frame.
      c.getPda().restoreState();
      c.endContainer();
   }

   public void handleCharacters(Object context, String s)
   {
   }
}
