/*
 * Collects the text of a reply-level <exception> and records it on the result as isException and
 * exceptionText.
 */
package commands.pda;

import commands.XmlCompiler;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Inside <exception>: the text of a reply-level failure.
 */
final class ExceptionState implements State
{
   /**
    * An exception holds plain text only.
    */
   public void handleStartElement(Object context, String name, AttributeList atts)
      throws SAXException
   {
      throw new SAXException("Unexpected " + name + " in exception");
   }

   public void handleEndElement(Object context, String name)
   {
      XmlCompiler c = (XmlCompiler) context;
      // Text may arrive in several characters calls, so it is joined in cdata; clearing it
      // afterwards keeps it out of the next leaf value.
      c.setException(c.cdata.toString());
      c.cdata.setLength(0);
      c.getPda().restoreState();
   }

   public void handleCharacters(Object context, String s)
   {
      ((XmlCompiler) context).cdata.append(s);
   }
}
