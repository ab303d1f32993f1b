/*
 * Starts the parse and holds the helpers the other states share. The root tag creates the result
 * command and its frame, startValue opens one value of any kind, and startChild opens a named map
 * entry. Each helper pairs a compiler call with a state change, so frames and states stay in step.
 */
package commands.pda;

import commands.XmlCompiler;

import core.ListElem;
import core.MapElem;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Before the root: <response> (a reply) or <event type="..."> (an alert).
 */
final class InitialState implements State, StateCodes
{
   public void handleStartElement(Object context, String name, AttributeList atts)
      throws SAXException
   {
      XmlCompiler c = (XmlCompiler) context;
      byte next;
      if ("response".equals(name))
         next = RESPONSE;
      else
         if ("event".equals(name))
            next = EVENT;
         else
            throw new SAXException("Unexpected root: " + name);
      // A response usually has no type attribute; beginRoot then uses "" as the type. The root
      // frame must exist before any child arrives.
      c.beginRoot(atts.getValue("type"));
      c.getPda().changeState(StateFactory.getInstance().getState(next));
   }

   public void handleEndElement(Object context, String name) throws SAXException
   {
      // An end tag here means the document closed before any root began.
      throw new SAXException("Unexpected end: " + name);
   }

   public void handleCharacters(Object context, String s)
   {
   }

   /**
    * Starts a value: a leaf tag goes to the terminal state, map and list to their own.
    */
   static void startValue(XmlCompiler c, String name) throws SAXException
   {
      StateFactory f = StateFactory.getInstance();
      if ("map".equals(name))
      {
         // Maps and lists push their own frame, so nested values are added to them rather than to
         // the enclosing entry.
         c.beginContainer(new MapElem());
         c.getPda().changeState(f.getState(MAP));
      }
      else
         if ("list".equals(name))
         {
            c.beginContainer(new ListElem());
            c.getPda().changeState(f.getState(LIST));
         }
         else
         {
            c.currentElementName = name;
            // The leaf's text starts empty, and its tag name is kept for the terminal state that
            // reads it.
            c.cdata.setLength(0);
            c.getPda().changeState(f.getState(TERMINAL));
         }
   }

   /**
    * Starts a named entry of a map: <child name="..." [type="bytes"]>.
    */
   static void startChild(XmlCompiler c, String name, AttributeList atts)
      throws SAXException
   {
      if (!"child".equals(name))
         throw new SAXException("Expected child, got " + name);
      // The name and bytes flag go on the top frame; a child with no name is rejected by
      // beginChild. Only type="bytes" exactly sets the flag.
      c.beginChild(atts.getValue("name"), "bytes".equals(atts.getValue("type")));
      c.getPda().changeState(StateFactory.getInstance().getState(CHILD_VALUE));
   }
}
