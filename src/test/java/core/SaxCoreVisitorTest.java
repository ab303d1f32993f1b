/*
 * Checks the XML written for an element tree. SaxCoreVisitor serves as the XMLReader of a
 * SAXSource, so an identity Transformer copies its SAX events into a string, which the first test
 * checks piece by piece. The second test expects ElementToXmlTranslator.serialize to throw when
 * the writer cannot encode a value.
 */
package core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import util.ElementToXmlTranslator;

class SaxCoreVisitorTest {
   @BeforeAll
   static void load() {
      RecordingOp.loadTestScript();
   }

   @Test
   void writesAnElementTreeAsXml() throws Exception {
      StringWriter out = new StringWriter();
      // The empty InputSource carries no data. The events come from walking the ctXml object held
      // by ObjectStore, with doc as the name of the root map.
      SAXSource source = new SAXSource(new SaxCoreVisitor(ObjectStore.getObject("ctXml"), "doc"), new InputSource());
      TransformerFactory.newInstance().newTransformer().transform(source, new StreamResult(out));
      String xml = out.toString();
      assertTrue(xml.contains("<GraniteElement version=\"1.1\"><MapElem name=\"doc\">"), xml);
      // The value a<b checks that character data is escaped rather than copied raw.
      assertTrue(xml.contains("<StringElem name=\"s\">a&lt;b</StringElem>"), xml);
      assertTrue(xml.contains("<IntegerElem name=\"i\">7</IntegerElem>"), xml);
      // Numbers other than integers record their Java class in numberType, so the value can be
      // read back as the same type.
      assertTrue(xml.contains("<NumberElem name=\"n\" numberType=\"java.lang.Double\">1.5</NumberElem>"), xml);
      assertTrue(xml.contains("<BooleanElem name=\"b\">true</BooleanElem>"), xml);
      assertTrue(xml.contains("<NullElem name=\"z\"/>"), xml);
      assertTrue(xml.contains("<ListElem name=\"l\"><IntegerElem name=\"0\">1</IntegerElem><IntegerElem name=\"1\">2</IntegerElem></ListElem>"), xml);
      assertTrue(xml.contains("<CompositeElem name=\"shape\" className=\"CtShape\">"), xml);
      assertTrue(xml.endsWith("</MapElem></GraniteElement>"), xml);
   }

   @Test
   void aValueTheWriterRejectsFailsTheWrite() {
      MapElem doc = new MapElem();
      doc.addChild(new StringElem("half \uD800 a pair"), "a");
      doc.addChild(new StringElem("after"), "b");
      assertThrows(Exception.class, () -> ElementToXmlTranslator.serialize(doc, "doc"));
   }
}
