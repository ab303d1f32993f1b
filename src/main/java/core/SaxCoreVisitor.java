/*
 * Turns an Element tree into SAX events by acting as an XMLReader whose parse call walks the tree
 * as a CoreVisitor. parse opens the document and a wrapping GraniteElement that carries a version
 * attribute, then starts the visit at the root element. Each at... method writes the start,
 * character and end events for its node, and container nodes pass this same visitor on to their
 * children. A failing content handler is caught at the node, logged, and the first such failure is
 * kept in _parseError so parse can throw it after the walk; a content handler must be set before
 * parse.
 */
package core;

import java.io.IOException;

import logging.Severity;
import logging.log;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

import util.ObjectToBase64Converter;
import util.Parameter;

/**
 * A SaxCoreVisitor is an Element visitor that produces SAX events.
 *
 * <p>The encoding used for PrimitiveElem is the following:
 * <i>elem_name</i> elem value and<i>elem_name</i>
 *
 * Example of serialized PrimitiveElem:
 * <pre>
 * &lt;BooleanElem name="key"&gt;
 * true
 * &lt;/BooleanElem&gt;
 * <pre>
 *
 * <p>Example of serialized ListElem:
 * <pre>
 * &lt;ListElem name="root"&gt;
 * &lt;NumberElem name="0"&gt;
 * 10
 * &lt;/NumberElem&gt;
 * &lt;NumberElem name="1"&gt;
 * 30
 * &lt;/NumberElem&gt;
 * &lt;/ListElem&gt;
 * <pre>
 */

public final class SaxCoreVisitor extends AbstractCoreVisitor implements XMLReader
{
    //- PUBLIC

    private static final String LEXICAL_HANDLER_PROPERTY = "http://xml.org/sax/properties/lexical-handler";

    /**
     * The resultElementName is the element name for the top-level element
     * serialized in order to retain consistent output. 
     */
    public SaxCoreVisitor( Element elementToSerialize ) {
        // Passing a null result name makes parse fall back to the element's own name, or to "root"
        // when that name is empty.
        this( elementToSerialize, null );
    }

    public SaxCoreVisitor( Element elementToSerialize, String resultElementName )
    {
        // Rejecting null here is what lets parse call accept on the element without checking it.
        if ( elementToSerialize == null )
            throw new IllegalArgumentException( "parameter was null!" );
        _elementToSerialize = elementToSerialize;
        _resultElementName = resultElementName;
    }

    public ContentHandler getContentHandler() {
        return _handler;
    }   
    /**
     * Every visit method writes to this handler, so it must be set before parse, which otherwise
     * throws a SAXException.
     */
    public void setContentHandler( ContentHandler handler ) {
        _handler = handler;
    }

    public ErrorHandler getErrorHandler() {
        return _errorHandler;
    }
    /**
     * The error handler is only stored and returned; the visit methods report failures through the
     * log and _parseError.
     */
    public void setErrorHandler( ErrorHandler handler ) {
        _errorHandler = handler;
    }
    
    /**
     * Return value for a recognized property name.
     *
     * @param name the name of the property to be set
     * @return an object which will depend upon the property set
     */
    public Object getProperty(String name)
    {
        // Only the SAX lexical-handler property is recognised; any other name returns null.
        if ( LEXICAL_HANDLER_PROPERTY.equals( name ) ) {
            return _lexicalHandler;
        }
        else {
            return null;
        }
    }   

    /**
     * Set value for a recognized property name.
     *
     * @param name property name
     * @param value the object which will depend upon the property to be set
     */
    public void setProperty(String name, Object value) {
        // Other property names are ignored; a value that is not a LexicalHandler makes the cast
        // throw ClassCastException.
        if ( LEXICAL_HANDLER_PROPERTY.equals( name ) ) {
            _lexicalHandler = (LexicalHandler) value;
        }
    }   

    /**
     * Parse an XML document from the given system identifier
     * or input source.
     *
     * <p>This method is synchronous: it will not return until parsing
     * has ended.
     *
     * @param input of the current document's source.
     */
    public void parse( InputSource input ) throws SAXException {
        if ( _handler == null )
            throw new SAXException( "No content handler" );
        // Clearing the error lets the same visitor be parsed again without a failure from an
        // earlier run carrying over.
        _parseError = null;
        _handler.startDocument();
        _handler.startElement( __NS_URI, __ELEMENT, __ELEMENT, buildAttributes( "version", XmlSchemaConsts.SCHEMA_VERSION ) );
        String elemName = "";
        // Picks the top element's name: a given result name such as "result" wins; otherwise the
        // element's own name is used, and an empty name becomes "root".
        if ( _resultElementName != null ) elemName = _resultElementName;
        else {
            elemName = _elementToSerialize.getName();
            if ( "".equals( elemName ) )
                elemName = DEFAULT_ROOT_ELEMENT_NAME;
        }
        // The visit writes every event between the wrapper's start and end tags; a recorded
        // handler failure makes parse throw before the wrapper is closed.
        _elementToSerialize.accept( this, elemName );
        // A handler failure is logged where it happens and the visit goes on; the parse then
        // fails with it, so a document missing that element is not taken for a whole one.
        if ( _parseError != null )
            throw _parseError;
        
        _handler.endElement( __NS_URI, __ELEMENT, __ELEMENT );
        _handler.endDocument();
    }

    /**
     * The tree given at construction is the only source, so a system identifier has nothing to
     * read and this form does nothing.
     */
    public void parse( String systemId ) {
    }

    /**
     * No entity resolver, DTD handler or features are supported: getters return null or false, and
     * setters ignore their arguments.
     */
    public EntityResolver getEntityResolver() {
        return null;
    }
    public void setEntityResolver( EntityResolver resolver ) {
    }
    public DTDHandler getDTDHandler() {
        return null;
    }
    public void setDTDHandler( DTDHandler handler ) {
    }

    public boolean getFeature( String name ) {
        return false;
    }
    public void setFeature( String name, boolean value ) {
    }

    /** Writes the fully-qualified name of the aliased element. */
    public void atAliasElem( AliasElem node, String name ) {
        super.atAliasElem(node, name);
        // Only the target's full name is written, so the alias comes out as a reference and not as
        // a copy of the target's contents.
        String value = node.getWrapperOf().getFullName();
        dataElem( XmlSchemaConsts.ALIAS_ELEM, name, value );
    }

    public void atBooleanElem( BooleanElem node, String name ) {
        super.atBooleanElem( node, name );
        String value = node.stringValue();
        dataElem( XmlSchemaConsts.BOOLEAN_ELEM, name, value );
    }


    /**
     * Writes the members named in the _membersToPersist child if there is
     * one, otherwise all children.
     */
    public void atCompositeElem( CompositeElem elem, String name )
    {
        super.atCompositeElem( elem, name );
        // The className attribute is the name of the composite's enclosure, written next to the
        // member's own name.
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute( __NS_URI, __NAME, __NAME, "CDATA", name );
        attrs.addAttribute( __NS_URI, __CLASS_NAME, __CLASS_NAME, "CDATA", elem.getEnclosure().getName() );

        try {
            _handler.startElement( __NS_URI, XmlSchemaConsts.COMPOSITE_ELEM, XmlSchemaConsts.COMPOSITE_ELEM , attrs);
            // With no _membersToPersist child, every child is written, and a child that throws
            // ObjectStoreException is skipped silently.
            if ( ! elem.hasChild( MEMBERS_TO_PERSIST ) ) {
                ElementIterator it = elem.iterator(false);
                while (it.hasNext()) {
                    String childname = null;
                    try {
                        childname = it.nextName();
                        Element child = it.next();
                        child.accept( this, childname );
                    }
                    catch ( ObjectStoreException ex ) {
                        // Ignored. Element just might be unavailable. 
                    }
                }
            } else {
                // Each entry of the _membersToPersist list holds a member name as text, and
                // getChildRaw looks that member up by name.
                ElementIterator it = elem.getChild( MEMBERS_TO_PERSIST ).iterator();
                while (it.hasNext()) {
                    String childname = it.next().stringValue();
                    try {
                        Element child = elem.getChildRaw( childname );
                        child.accept( this, childname );
                    }
                    catch ( ObjectStoreException ex ) {
                        // Qualifies the member for the log, so member "balance" of composite
                        // "account" is reported as "account.balance".
                        childname = name + "." + childname;
                        String msg = "Unable to visit member " + childname;
                        log.write( TRACE_KEY, Severity.WARNING, msg, ex );
                    }
                }
            }
            // The end tag is still written after children that failed with ObjectStoreException;
            // only a SAXException skips it, and that failure is recorded.
            _handler.endElement( __NS_URI, XmlSchemaConsts.COMPOSITE_ELEM, XmlSchemaConsts.COMPOSITE_ELEM );
        } catch ( SAXException ex ) {
            log.write( TRACE_KEY, Severity.ERROR, "Error during parsing:", ex );
            // Only the first handler failure is kept, so parse reports the earliest point where
            // output went wrong.
            if ( _parseError == null ) _parseError = ex;
        }
    }


    public void atIntegerElem( IntegerElem node, String name )
    {
        super.atIntegerElem( node, name );
        String value = node.stringValue();
        dataElem( XmlSchemaConsts.INTEGER_ELEM, name, value );
    }


    public void atListElem( ListElem elem, String name )
    {
        super.atListElem( elem, name );
        nonTerminalElem( XmlSchemaConsts.LIST_ELEM, elem, name );
    }


    public void atMapElem( MapElem elem, String name )
    {
        super.atMapElem( elem, name );
        nonTerminalElem( XmlSchemaConsts.MAP_ELEM, elem, name );
    }


    public void atNullElem( NullElem node, String name ) {
        super.atNullElem( node, name );
        // A NullElem is written with its name attribute and no character content.
        String value = "";
        dataElem( XmlSchemaConsts.NULL_ELEM, name, value );
    }

    /**
     * Writes out the number and the numberType used to convert
     * the string to a number, as the string representation is
     * not guaranteed to reproduce this information.
     */
    public void atNumberElem( NumberElem node, String name )
    {
        super.atNumberElem( node, name );
        String elname = XmlSchemaConsts.NUMBER_ELEM;
        String value = node.stringValue();
        try {
            // Add the name and type as attributes
            AttributesImpl attrs = new AttributesImpl();
            attrs.addAttribute( __NS_URI, __NAME, __NAME, "CDATA", name );
            // The numberType attribute records the class of the value, such as java.lang.Long or
            // java.lang.Double, because text like "10" alone cannot tell which one it was.
            String className = node.numberValue().getClass().getName();
            attrs.addAttribute( __NS_URI, __NUMBER_TYPE, __NUMBER_TYPE, "CDATA", className );
            _handler.startElement( __NS_URI, elname, elname, attrs );
            _handler.characters( value.toCharArray(), 0, value.length() );
            _handler.endElement( __NS_URI, elname, elname );
        } catch ( SAXException ex ) {
            log.write( TRACE_KEY, Severity.WARNING, "Error during parsing:", ex );
            if ( _parseError == null ) _parseError = ex;
        }
    }

    /**
     * Serializes an object value.
     * Calls ObjectToBase64Converter.objectToBase64 to translate the object
     * to the serialized format.
     */
    public void atObjectElem( ObjectElem elem, String name )
    {
        super.atObjectElem( elem, name );
        Object value = elem.objectValue();
        String s = null;
        try {
            // The object is turned into text by the converter; a failure is not recorded in
            // _parseError but thrown, and a container's child loop catches the
            // ObjectStoreException and skips that child.
            s = ObjectToBase64Converter.objectToBase64( value );
        }
        catch ( IOException ex ) {
            String msg = "Unable to serialize object: " + value;
            log.write( TRACE_KEY, Severity.ERROR, msg, ex );
            throw new ObjectStoreException( "Unable to serialize Object: " + value );
        }
        dataElem( XmlSchemaConsts.OBJECT_ELEM, name, s );
    }


    public void atPersistentElem( PersistentElem persistent, String name )
    {
        super.atPersistentElem( persistent, name );
        // Evaluating with an empty list carries no verb, so PersistentElem restores its wrapped
        // element from disk if needed, and getWrapperOf then returns the real element rather than
        // the purged placeholder.
        persistent.eval( persistent, ListElem.EMPTY_LIST );
        try {
            _handler.startElement( __NS_URI, XmlSchemaConsts.PERSISTENT_ELEM, XmlSchemaConsts.PERSISTENT_ELEM, buildAttributes( __NAME, name ) );
            // The wrapped element is written under the same name, nested inside the PersistentElem
            // tag.
            persistent.getWrapperOf().accept( this, name );
            _handler.endElement( __NS_URI, XmlSchemaConsts.PERSISTENT_ELEM, XmlSchemaConsts.PERSISTENT_ELEM );
        } catch ( SAXException ex ) {
            log.write( TRACE_KEY, Severity.WARNING, "Error during parsing:", ex );
            if ( _parseError == null ) _parseError = ex;
        }
    }


    public void atStringElem( StringElem node, String name )
    {
        super.atStringElem( node, name );
        String value = node.stringValue();
        dataElem( XmlSchemaConsts.STRING_ELEM, name, value );
    }

    //--private
    private static final String MEMBERS_TO_PERSIST = "_membersToPersist";
    private static final String DEFAULT_ROOT_ELEMENT_NAME = "root";
    private static final String NSU = "";
    private static final String __NS_URI = "";
    /**
     * Same value as XmlSchemaConsts.ROOT_ELEMENT_NAME; it names the wrapper around the whole
     * output.
     */
    private static final String __ELEMENT = "GraniteElement";
    private static final String __NAME = "name";
    private static final String __CLASS_NAME = "className";
    private static final String __NUMBER_TYPE = "numberType";
    private static final String TRACE_KEY = "core.xml";
    private final Element _elementToSerialize;
    private final String _resultElementName;
    private ContentHandler _handler;
    private ErrorHandler _errorHandler;
    private LexicalHandler _lexicalHandler;
    /**
     * First SAXException raised during the current parse, or null; parse throws it after the visit
     * finishes.
     */
    private SAXException _parseError;



    /**
     * Writes a leaf as one element with a name attribute and the value as text, for example
     * BooleanElem name="key" holding true.
     */
    private void dataElem ( String elementName, String name, String value )
    {
        try {
            _handler.startElement( __NS_URI, elementName, elementName, buildAttributes( __NAME, name ) );
            _handler.characters( value.toCharArray(), 0, value.length() );
            _handler.endElement( __NS_URI, elementName, elementName );
        } catch ( SAXException ex ) {
            log.write( TRACE_KEY, Severity.WARNING, "Error during parsing:", ex );
            if ( _parseError == null ) _parseError = ex;
        }
    }

    private void nonTerminalElem ( String elementName, NonterminalElem elem, String name )
    {
        try {
            _handler.startElement( __NS_URI, elementName, elementName, buildAttributes( __NAME, name ) );

            // Children are written in the iterator's order, and a child that throws
            // ObjectStoreException is logged and skipped so its siblings are still written.
            ElementIterator children  = elem.iterator();
            while ( children.hasNext() ) {
                String childName = children.nextName();
                Element child = children.next();
                try {
                    child.accept( this, childName );
                } catch ( ObjectStoreException ex ) {
                    log.write( TRACE_KEY, Severity.WARNING, "Error during traversal:", ex );
                }
            }
            _handler.endElement( __NS_URI, elementName, elementName );
        } catch ( SAXException ex ) {
            log.write( TRACE_KEY, Severity.ERROR, "Error during parsing:", ex );
            if ( _parseError == null ) _parseError = ex;
        }
    }

    /**
     * Builds a set holding one CDATA attribute with an empty namespace.
     */
    private static Attributes buildAttributes( String name, String value ){
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute( __NS_URI, name, name, "CDATA", value );
        return attrs;
    }

    /**
     * Constants for XML schema.
     */
    public static final class XmlSchemaConsts {
      public static final String ALIAS_ELEM = "AliasElem";
      public static final String STRING_ELEM = "StringElem";
      public static final String PERSISTENT_ELEM = "PersistentElem";
      public static final String OBJECT_ELEM = "ObjectElem";
      public static final String NUMBER_ELEM = "NumberElem";
      public static final String NULL_ELEM = "NullElem";
      public static final String MAP_ELEM = "MapElem";
      public static final String LIST_ELEM = "ListElem";
      public static final String INTEGER_ELEM = "IntegerElem";
      public static final String COMPOSITE_ELEM = "CompositeElem";
      public static final String BOOLEAN_ELEM = "BooleanElem";
      public static final String ROOT_ELEMENT_NAME = "GraniteElement";

      /**
       * Read from Parameter once, when this class is first initialised; "1.1" is used when the
       * parameter is not set.
       */
      public static final String SCHEMA_VERSION =
         Parameter.get( "core.xml.schemaVersion", "1.1" );
    }
}
