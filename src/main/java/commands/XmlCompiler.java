package commands;

import commands.pda.PushDownAutomaton;

import core.Element;
import core.ListElem;
import core.ObjectElem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import util.Convert;

/**
 * Reads a device reply (<response>) or alert (<event type="...">) into a CommandElem by driving
 * the commands.pda states. A reply-level <exception> gives the children isException and
 * exceptionText; a <child type="bytes"> value (hex) becomes an ObjectElem of the bytes.
 */
public class XmlCompiler extends HandlerBase {
    public String currentElementName;
    public StringBuffer cdata = new StringBuffer();

    private final PushDownAutomaton _pda = PushDownAutomaton.buildInstance();
    private final Stack _frames = new Stack();
    private CommandElem _result;

    /** Parses one whole reply or alert. */
    public static CommandElem compile(byte[] xml) throws SAXException {
        XmlCompiler c = new XmlCompiler();
        try {
            SAXParserFactory.newInstance().newSAXParser()
                    .parse(new InputSource(new ByteArrayInputStream(xml)), c);
        } catch (IOException e) {
            throw new SAXException(e.toString());
        } catch (ParserConfigurationException e) {
            throw new SAXException(e.toString());
        }
        return c._result;
    }

    public PushDownAutomaton getPda() {
        return _pda;
    }

    public void startElement(String name, AttributeList atts) throws SAXException {
        _pda.getCurrentState().handleStartElement(this, name, atts);
    }

    public void endElement(String name) throws SAXException {
        _pda.getCurrentState().handleEndElement(this, name);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        _pda.getCurrentState().handleCharacters(this, new String(ch, start, length));
    }

    public void endDocument() throws SAXException {
        if (_result == null || !_pda.stackCheck()) {
            throw new SAXException("Incomplete reply");
        }
    }

    /** The reply or alert root: a command of the given type. */
    public void beginRoot(String type) {
        _result = new CommandElem(type == null ? "" : type);
        _frames.push(new Frame(_result));
    }

    /** The next value goes into the current map under this name. */
    public void beginChild(String name, boolean bytes) throws SAXException {
        if (name == null) {
            throw new SAXException("child without name");
        }
        Frame f = (Frame) _frames.peek();
        f._name = name;
        f._bytes = bytes;
    }

    public void beginContainer(Element container) {
        _frames.push(new Frame(container));
    }

    public void endContainer() {
        addElement(((Frame) _frames.pop())._container);
    }

    public void setException(String text) {
        _result.add("isException", true).add("exceptionText", text);
    }

    /** Hands a finished value to the enclosing map or list. */
    public void addElement(Element value) {
        Frame f = (Frame) _frames.peek();
        if (f._container instanceof ListElem) {
            ((ListElem) f._container).add(value);
        } else {
            if (f._bytes) {
                value = new ObjectElem(Convert.hexStringToByteArray(value.stringValue()));
            }
            f._container.addChild(f._name, value);
        }
    }

    private static final class Frame {
        final Element _container;
        String _name;
        boolean _bytes;

        Frame(Element container) {
            _container = container;
        }
    }
}
