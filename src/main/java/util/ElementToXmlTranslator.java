package util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import core.AliasElem;
import core.BooleanElem;
import core.CompositeElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.MetaElement;
import core.NullElem;
import core.NumberElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.PersistentElem;
import core.SaxCoreVisitor;
import core.StringElem;

/**
 * Writes an element as XML through core.SaxCoreVisitor and reads that XML back.
 */
public final class ElementToXmlTranslator {

    public static String serialize(Element e, String rootName) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(
            new SAXSource(new SaxCoreVisitor(e, rootName), new InputSource()), new StreamResult(out));
        return out.toString();
    }

    /**
     * Returns a map holding "name" (the name of the top element) and "value" (the element).
     */
    public static Element deserialize(String xml) throws Exception {
        org.w3c.dom.Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        org.w3c.dom.Element top = firstChild(root);
        MapElem result = new MapElem();
        result.addChild("name", new StringElem(top.getAttribute("name")));
        result.addChild("value", build(top));
        return result;
    }

    private static org.w3c.dom.Element firstChild(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof org.w3c.dom.Element) {
                return (org.w3c.dom.Element) c;
            }
        }
        return null;
    }

    private static Element build(org.w3c.dom.Element x) throws Exception {
        String tag = x.getTagName();
        String text = x.getTextContent();
        if (tag.equals("CompositeElem") || tag.equals("MapElem") || tag.equals("ListElem")) {
            Element result = tag.equals("ListElem") ? new ListElem()
                : tag.equals("MapElem") ? new MapElem()
                : new CompositeElem(ObjectStore.getElement("root.sys.class." + x.getAttribute("className")));
            addChildren(result, x);
            return result;
        }
        if (tag.equals("PersistentElem")) {
            return new PersistentElem(build(firstChild(x)));
        }
        if (tag.equals("StringElem")) {
            return new StringElem(text);
        }
        if (tag.equals("IntegerElem")) {
            return new IntegerElem(Integer.parseInt(text.trim()));
        }
        if (tag.equals("NumberElem")) {
            return new NumberElem((Number) Class.forName(x.getAttribute("numberType"))
                .getConstructor(String.class).newInstance(text.trim()));
        }
        if (tag.equals("BooleanElem")) {
            return BooleanElem.valueOf(text.trim());
        }
        if (tag.equals("NullElem")) {
            return NullElem.getInstance();
        }
        if (tag.equals("ObjectElem")) {
            return new ObjectElem(ObjectToBase64Converter.base64ToObject(text));
        }
        if (tag.equals("AliasElem")) {
            return new AliasElem(text);
        }
        throw new ObjectStoreException("Unknown element tag: " + tag);
    }

    /**
     * Adds the elements stored in x to result. A stored map goes into the map that result already
     * holds as its own under that name (a class's meta map, copied on first read), so the members
     * the class keeps there stay beside the stored values.
     */
    private static void addChildren(Element result, org.w3c.dom.Element x) throws Exception {
        for (Node c = x.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof org.w3c.dom.Element) {
                org.w3c.dom.Element stored = (org.w3c.dom.Element) c;
                String name = stored.getAttribute("name");
                Element own = result instanceof ListElem || !stored.getTagName().equals("MapElem")
                    || !result.hasChild(name) ? null : result.getChildForGUI(name);
                // Only a meta map is evaluated here; another member, such as an operation that
                // asks the device, is not run while the device is rebuilt.
                if (own instanceof MetaElement) {
                    own = result.getChild(name);
                }
                if (result instanceof ListElem) {
                    result.addChild(result.getNumChildren(), build(stored));
                } else if (own instanceof MapElem && own.getParent() == result) {
                    addChildren(own, stored);
                } else {
                    result.addChild(name, build(stored));
                }
            }
        }
    }

    private ElementToXmlTranslator() {
    }
}
