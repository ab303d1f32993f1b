/*
 * Reads the root's body, for replies and, through EventState, for alerts: each entry is a named
 * child of the result, and an <exception> records a reply-level failure instead.
 */
package commands.pda;

import commands.XmlCompiler;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Inside <response>: named children, or an <exception> for the whole reply.
 */
class ResponseState implements State, StateCodes
{
   public void handleStartElement(Object context, String name, AttributeList atts)
      throws SAXException
   {
      XmlCompiler c = (XmlCompiler) context;
      if ("exception".equals(name))
      {
         c.cdata.setLength(0);
         // The exception text is collected fresh in cdata.
         c.getPda().changeState(StateFactory.getInstance().getState(EXCEPTION));
      }
      else
         InitialState.startChild(c, name, atts);
   }

   public void handleEndElement(Object context, String name)
   {
      ((XmlCompiler) context).getPda().restoreState();
   }

   public void handleCharacters(Object context, String s)
   {
   }
}
