/*
 * Builds one leaf value when a scalar XML element closes. Character data gathers in the context's
 * cdata buffer; on the end tag the current element name picks the type used to build an Element
 * from that text. The element goes to XmlCompiler.addElement, and the automaton then pops back to
 * the state that entered this one.
 */
package commands.pda;

import commands.XmlCompiler;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.MapElem;
import core.NullElem;
import core.NumberElem;
import core.StringElem;

import logging.Severity;
import logging.log;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

final class TerminalState implements State
{
   public void handleStartElement(
      Object context,
      String name,
      AttributeList atts)
      throws SAXException
   {
   }

   public void handleEndElement(Object context, String name)
      throws SAXException
   {
      XmlCompiler myContext = (XmlCompiler) context;

      Element obj = null;
      try
      {
         if ("NullElem".equals(myContext.currentElementName))
            obj = NullElem.getInstance();
         else
         {
            String value = myContext.cdata.toString();
            // Empties the buffer so the next leaf starts from no text; the NullElem branch skips
            // this step.
            myContext.cdata.setLength(0);

            if ("BooleanElem".equals(myContext.currentElementName))
               obj = BooleanElem.valueOf(value);
            else
               if ("DoubleElem".equals(myContext.currentElementName))
                  obj = new NumberElem(new Double(value));
               else
                  if ("IntegerElem".equals(myContext.currentElementName))
                     obj = new IntegerElem(new Integer(value));
                  else
                     if ("StringElem".equals(myContext.currentElementName))
                        obj = new StringElem(value);
                     else
                        if ("Exception".equals(myContext.currentElementName))
                           {
                              // An Exception element becomes a map, so
                              // "<Exception>boom</Exception>" yields isException TRUE and
                              // exceptionText "boom".
                              obj =
                                 (new MapElem())
                                    .add("isException", BooleanElem.TRUE)
                                    .add("exceptionText", value);
                              log.write(
                                 "commands.pda",
                                 Severity.WARNING,
                                 "Response contained an exception: " + value);
                           }						
                        else
                           throw new SAXException(
                              "Unknown type: " + myContext.currentElementName);
            }
      }
      catch (NumberFormatException e)
      {
         // A parse failure such as IntegerElem text "12a" is rethrown as a SAXException naming the
         // element type.
         throw new SAXException(
            "Invalid Number for "
               + myContext.currentElementName
               + ":"
               + e.getMessage());
      }
      catch (SAXException e)
      {
         throw e;
      }

      myContext.currentElementName = null;
      myContext.addElement(obj);
      PushDownAutomaton pda = myContext.getPda();
      // Pops the state pushed by changeState; on an empty stack restoreState swallows the
      // exception and leaves the current state unchanged.
      pda.restoreState();
   }

   public void handleCharacters(Object context, String string)
      throws SAXException
   {
      XmlCompiler myContext = (XmlCompiler) context;
      // The parser may deliver one element's text in several chunks, so each chunk is appended.
      myContext.cdata.append(string);
   }

}
