/*
 * Reads a nested <map>: each nested tag must be a <child>, whose name keys its value in the map on
 * top of the frame stack.
 */
package commands.pda;

import commands.XmlCompiler;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Inside <map>: named children.
 */
final class MapState implements State
{
   public void handleStartElement(Object context, String name, AttributeList atts)
      throws SAXException
   {
      InitialState.startChild((XmlCompiler) context, name, atts);
   }

   public void handleEndElement(Object context, String name)
   {
      XmlCompiler c = (XmlCompiler) context;
      // Leaves the map state, then pops the map's frame and hands the finished map to the
      // enclosing frame.
      c.getPda().restoreState();
      c.endContainer();
   }

   public void handleCharacters(Object context, String s)
   {
   }
}
