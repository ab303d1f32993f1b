package commands.pda;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * One state of the reply parser; the context is the commands.XmlCompiler.
 */
public interface State
{
   void handleStartElement(Object context, String name, AttributeList atts)
      throws SAXException;

   void handleEndElement(Object context, String name) throws SAXException;

   void handleCharacters(Object context, String s) throws SAXException;
}
