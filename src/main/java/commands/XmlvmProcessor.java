/*
 * Turns an XMLVM or XmlvmGn settings request into a command element for the XML translator. eval
 * reads the device's mfpSupportVersion into _detectDevice, and the first setting name in the
 * request is resolved to an object/attribute pair. That pair's objName and attribName pick one of
 * three inner processors. The chosen processor's generateXmlCommand creates the command, then adds
 * the target object and method, then the parameters derived from the setting. Attribute lookups go
 * through the ProcessXmlvm or ProcessXmlvmGn tables. Each processor reads the shared _detectDevice
 * and device fields, so eval must run before any processor does.
 */
package commands;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

/**
 * Translator class from XMLVM to the format necessary for the
 * xml translator.  Builds the command that the xml translator
 * works on.
 */
public class XmlvmProcessor extends OperationElem {
    /**
     * Log key used for every "Unknown Attribute" error written by the processors below.
     */
    private static String TRACE_KEY = "commands.xml";
    /**
     * Both request families share the Read/Write suffixes; only the XmlvmGn family defines Info.
     */
    private static String XMLVM_PREFIX = "Xmlvm.Request.";
    private static String XMLVMGN_PREFIX = "XmlvmGn.Request.";
    private static String XMLVM_READ = XMLVM_PREFIX + "Read";
    private static String XMLVM_WRITE = XMLVM_PREFIX + "Write";
    private static String XMLVMGN_READ = XMLVMGN_PREFIX + "Read";
    private static String XMLVMGN_WRITE = XMLVMGN_PREFIX + "Write";
    private static String XMLVMGN_INFO = XMLVMGN_PREFIX + "Info";
    /**
     * Attribute tables used for lookups: the Xmlvm table by default, the Gn table when
     * _detectDevice is "gn".
     */
    private ProcessXmlvm       _processXmlvm       = new ProcessXmlvm();
    private ProcessXmlvmGn     _processXmlvmGn     = new ProcessXmlvmGn();
    private DOSettingsProcessor       _doSettingsProcessor;
    private GNMFPSettingsProcessor       _gnMFPSettingsProcessor;
    private DefaultProcessor          _defaultProcessor;
    /**
     * Set on every eval call; only the value "gn" changes behaviour, in resolveSettingToObjectName
     * and DefaultProcessor.loadAttributeInformation.
     */
    private String _detectDevice;



    /**
     * Responsible for that actual translation.  First, it delegates (
     * getDelegateProcessor() ) to the proper translation entity.
     * Then, it proceeds to extract out the desired attribute information
     * and write into an object method pair.
     */
    public Element eval(Element context, ListElem args)
        throws ObjectStoreException
    {
        // args holds the device element, the request element and a channel name, in that order.
        Element device = args.getChild(0);
        Element request = args.getChild(1);
        String callbackChan = args.getChild(2).stringValue();

        Element capabilities = device.getChild( "capabilities" );
        Element mfpver = capabilities.getChild( "mfpSupportVersion" );

        // Example: mfpSupportVersion 4 gives "gn", 2 gives "macon", and 3 gives "". This must run
        // before getDelegateProcessor, which reads _detectDevice.
        if ( mfpver.intValue() == 2 ){
            _detectDevice = "macon";
        }
        else if ( mfpver.intValue() == 4 ){
            _detectDevice = "gn";
        }
        else {
            _detectDevice = "";
        }

        MFPSettingsProcessor delegateProcessor = getDelegateProcessor(device, request);
        return delegateProcessor.generateXmlCommand(device, request);
    }

    private MFPSettingsProcessor getDelegateProcessor(Element device, Element request)
    {
        MFPSettingsProcessor processor;
        // Only the first non-"_info_" setting decides the processor, and this lookup passes null
        // as the access argument where the load methods pass "R" or "W".
        Element attribute = resolveSettingToObjectName( device, getFirstSettingName(request) );
        String object     = attribute.getChild("objName").stringValue();
        String attributeValue = attribute.getChild("attribName").stringValue();
        // Example: objName "DOSettings.x" goes to the DOSettings processor. "mfp.x" with
        // attribName "value" goes to the Gn processor. "mfp.x" with any other attribName falls to
        // the default processor.
        if (object.startsWith("DOSettings.")) {
            processor = _doSettingsProcessor;
        } else if (object.startsWith("mfp.") && "value".equals(attributeValue) ) {
            processor = _gnMFPSettingsProcessor;
        } else {
            processor = _defaultProcessor;
        }
        return processor;
    }

    private String getFirstSettingName(Element request)
        throws ObjectStoreException
    {
        String result = null;
        // Determine which attribute name we care to use
        ElementIterator iterator = request.iterator();
        // Returns the first name that lacks the "_info_" prefix. If every name has it, the last
        // one is returned, and an empty request gives null.
        while ( iterator.hasNext() ) {
            result = iterator.nextName();
            // If we find a name that we want to ignore then keep looking
            if ( result.startsWith("_info_") ) {
                // A skipped entry is consumed with next() before the following name is read; a
                // matching name breaks out without consuming.
                iterator.next();
                continue;
            }
            break;
        }
        return result;
    }

    private Element resolveSettingToObjectName(Element device, String name)
    {
        Element attribute;
        if ("gn".equals(_detectDevice)) {
            attribute = _processXmlvmGn.findAttributeByName( device, name, null);
        }
        else {
            attribute = _processXmlvm.findAttributeByName( device, name, null);
        }
        return attribute;
    }

    private abstract class MFPSettingsProcessor {


        protected Element device;
        /**
         * Template method: subclasses only fill in the three abstract steps, and the step order is
         * fixed here.
         */
        public final Element generateXmlCommand(Element device, Element request)
        {
            // The command is created before anything else, so a request type the subclass rejects
            // throws before any children are added.
            CommandElem result = getCommandForXmlTranslator(request);

            // Stored so the load steps can look attributes up against this device. The field is
            // overwritten on each call.
            this.device = device;
            loadBasicInformation(result, request);
            loadAttributeInformation(result, request);

            return result;
        }

        protected abstract void loadBasicInformation(Element result, Element request);
        protected abstract void loadAttributeInformation(Element result, Element request);
        protected abstract CommandElem getCommandForXmlTranslator(Element request);



        protected final static byte READ_REQUEST    = 0;
        protected final static byte WRITE_REQUEST   = 1;
        protected final static byte INFO_REQUEST   = 2;

        /**
         * Example: "XmlvmGn.Request.Write" and "Xmlvm.Request.Write" both map to WRITE_REQUEST.
         * Any unlisted string throws ObjectStoreException instead of returning a code.
         */
        protected byte getRequestType(Element request)
        {
            String requestType = request.stringValue();
            if ( XMLVM_READ.equals(requestType) || XMLVMGN_READ.equals(requestType) ) {
                return READ_REQUEST;
            } else if ( XMLVM_WRITE.equals(requestType) || XMLVMGN_WRITE.equals(requestType) ) {
                return WRITE_REQUEST;
            } else if ( XMLVMGN_INFO.equals(requestType) ) {
                return INFO_REQUEST;
            } else {
                throw new ObjectStoreException("Unknown request type: " + requestType);
            }
        }
        /**
         * Converts the raw request value to the element type named by the attribute's type.
         * Example: an integer type with "42" gives IntegerElem 42. A non-numeric value raises
         * ObjectStoreException, which the load methods do not catch. An unknown type raises
         * NoSuchElementException, which they catch and log.
         */
        protected Element resolveToElement(String type, String value) throws NoSuchElementException
        {
            Element propElem;
            if ( ProcessXmlvm.isXmlvmInteger(type) ) {
                if ( "".equals(value) ) {
                    // An empty value for an integer attribute stays an empty string
                    propElem = new StringElem("");
                } else {
                    try {
                        propElem = new IntegerElem( Integer.parseInt( value ) );
                    } catch (NumberFormatException e) {
                        throw new ObjectStoreException("Could not convert " + value + "to Integer");
                    }
                }
            } else if ( ProcessXmlvm.isXmlvmString(type) ) {
                propElem = new StringElem( value );
            } else {
                // This is a bogus case, bail
                throw new NoSuchElementException("attribute is not a string or integer");
            }
            return propElem;
        }
        
    }

    private class DefaultProcessor extends MFPSettingsProcessor
    {
        protected final CommandElem getCommandForXmlTranslator(Element request)
        {
            // Only reads are supported here: writes throw, and info requests reach the default
            // branch and throw too.
            switch (getRequestType(request)) {
                case READ_REQUEST: {
                    // The command is created through the "commands" object's newCommand method,
                    // named by the translator operation.
                    return (CommandElem) ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Xml.Request.getAttribute"));
                }
                case WRITE_REQUEST: {
                    throw new ObjectStoreException("SetAttribute not supported for >= MVP 7.4.1");
                }
                default: {
                    throw new ObjectStoreException("Unexpectedly reached end of getCommandForXmlTranslator() ");
                }
            }
        }

        /**
         * The getAttribute command needs no target object or method, so this step adds nothing.
         */
        protected void loadBasicInformation(Element result, Element request)
        {
        }

        protected void loadAttributeInformation(Element result, Element request)
        {
            // Unlike the other processors, this one picks the Gn or Xmlvm table from
            // _detectDevice.
            String name = getFirstSettingName(request);

			// For "gn" devices the setting is looked up in the Gn attribute table.
			Element attribute;
            try {
	            if ("gn".equals(_detectDevice)) {
	                attribute = _processXmlvmGn.findAttributeByName( device, name, "R");
	            }
	            else {
	                attribute = _processXmlvm.findAttributeByName( device, name, "R");
	            }
				// The translator receives the resolved object and attribute names. isXmlvm carries
				// the original setting name.
				result.addChild( "objName", attribute.getChild( "objName" ) );
				result.addChild( "attribName", attribute.getChild( "attribName" ) );
				result.addChild( "isXmlvm", new StringElem( name ) );

            } catch (NoSuchElementException e) {
				// Do not display error.
            }
        }
    }

    private class DOSettingsProcessor extends MFPSettingsProcessor
    {
        protected final CommandElem getCommandForXmlTranslator(Element request)
        {
            return (CommandElem) ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Xml.Request.callMethod"));
        }

        protected final void loadBasicInformation(Element result, Element request)
        {
            // DOSettings is the call target for every request type; info requests get no method
            // child.
            result.addChild("objName", new StringElem("DOSettings"));
            switch (getRequestType(request)) {
                case READ_REQUEST: {
                    result.addChild("method", new StringElem("getvalue"));
                    break;
                }
                case WRITE_REQUEST: {
                    result.addChild("method", new StringElem("setvalue"));
                    break;
                }
                default: {
                    /* ignore this for now */
                    break;
                }
            }
        }

        protected final void loadAttributeInformation(Element result, Element request)
        {
            // Info requests add no parameters, so the command for them carries only objName.
            switch (getRequestType(request)) {
                case READ_REQUEST: {
                    loadReadRequestAttributes(result, request);
                    break;
                }
                case WRITE_REQUEST: {
                    loadWriteRequestAttributes(result, request);
                    break;
                }
                default: {
                    /* ignore this for now */
                    break;
                }
            }
        }

        private void loadReadRequestAttributes(Element result, Element request)
        {
            String name = getFirstSettingName(request);
            try {

                // Always uses the Xmlvm table, whatever _detectDevice holds.
                Element attribute = _processXmlvm.findAttributeByName( device, name, "R");
                // For a read, params is the one-item list [objName].
                result.addChild( "params", new ListElem().add( attribute.getChild( "objName" ) ) );

                result.addChild( "isXmlvm", new StringElem( name ) );

            } catch (NoSuchElementException e) {
                log.write(TRACE_KEY, Severity.ERROR, "Unknown Attribute: " + name, e);
            }
        }

        private void loadWriteRequestAttributes(Element result, Element request)
        {
            ListElem params = new ListElem();
            String name = getFirstSettingName(request);
            // The value is taken from the request entry under the same setting name that was
            // resolved.
            Element value = request.getChild( name );

            try {

                Element attribute = _processXmlvm.findAttributeByName( device, name, "W");
                params.add( attribute.getChild( "objName" ) );
                // For a write, params becomes [objName, converted value].
                params.add( resolveToElement(attribute.getChild("type").stringValue(), value.stringValue()) );

                result.addChild("isXmlvm", new StringElem(name));

            } catch (NoSuchElementException e) {
                log.write(TRACE_KEY, Severity.ERROR, "Unknown Attribute: " + name, e);
            }

            // Added even when the lookup or type check failed, so params may then hold zero items
            // or just objName.
            result.addChild("params", params);
        }

    }

    private class GNMFPSettingsProcessor extends MFPSettingsProcessor
    {
        protected final CommandElem getCommandForXmlTranslator(Element request)
        {
            return (CommandElem) ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Xml.Request.callMethod"));
        }

        protected final void loadBasicInformation(Element result, Element request)
        {
            // mfp.settings is the call target; unlike DOSettings, info requests are mapped to
            // getSettingInfo.
            result.addChild("objName", new StringElem("mfp.settings"));
            switch (getRequestType(request)) {
                case READ_REQUEST: {
                    result.addChild("method", new StringElem("getSetting"));
                    break;
                }
                case WRITE_REQUEST: {
                    result.addChild("method", new StringElem("setSetting"));
                    break;
                }
                case INFO_REQUEST: {
                    result.addChild("method", new StringElem("getSettingInfo"));
                    break;
                }
                default: {
                    /* ignore this for now */
                    break;
                }
            }
        }

        protected final void loadAttributeInformation(Element result, Element request)
        {
            switch (getRequestType(request)) {
                case READ_REQUEST: {
                    loadReadRequestAttributes(result, request);
                    break;
                }
                case WRITE_REQUEST: {
                    loadWriteRequestAttributes(result, request);
                    break;
                }
                case INFO_REQUEST: {
                    loadInfoRequestAttributes(result, request);
                    break;
                }
                default: {
                    /* ignore this for now */
                    break;
                }
            }
        }

        private void loadReadRequestAttributes(Element result, Element request)
        {
            String name = getFirstSettingName(request);
            try {

                // Lookups in this processor always use the Gn table, whatever _detectDevice holds.
                Element attribute = _processXmlvmGn.findAttributeByName( device, name, "R");
                result.addChild( "params", new ListElem().add( attribute.getChild( "objName" ) ) );

                result.addChild( "isXmlvm", new StringElem( name ) );

            } catch (NoSuchElementException e) {
                log.write(TRACE_KEY, Severity.ERROR, "Unknown Attribute: " + name, e);
            }
        }

        private void loadInfoRequestAttributes(Element result, Element request)
        {
            ListElem arg1 = new ListElem();
            ListElem params = new ListElem();

            // Determine which attribute name we care to use
            String name = getFirstSettingName(request);

            try {
                Element attribute = _processXmlvmGn.findAttributeByName( device, name, "R");
                Element setting = attribute.getChild( "objName" );
                arg1.add( setting );
                // params takes the shape [[objName], 0]: a list of settings followed by the
                // integer 0.
                params.add( arg1 );
                params.add( new IntegerElem(0) );
                result.addChild( "params", params );

                result.addChild( "isXmlvm", new StringElem( name ) );

            } catch (NoSuchElementException e) {
                log.write(TRACE_KEY, Severity.ERROR, "Unknown Attribute: " + name, e);
            }
        }


        private void loadWriteRequestAttributes(Element result, Element request)
        {
            ListElem arg1 = new ListElem();
            ListElem params = new ListElem();
            String name = getFirstSettingName(request);
            Element value = request.getChild( name );
            try {

                Element attribute = _processXmlvmGn.findAttributeByName( device, name, "W");
                // Each written setting is a map of the setting name and its converted value.
                // params becomes [[{setting, value}], 0].
                Element set = new MapElem();
                Element setting = attribute.getChild( "objName" );
                set.addChild("setting", setting);
                Element info = resolveToElement(attribute.getChild("type").stringValue(), value.stringValue());
                set.addChild("value", info);

                // The map is appended only after conversion succeeds, so on a failed lookup or
                // type check arg1 stays empty.
                arg1.add(set);
                result.addChild("isXmlvm", new StringElem(name));

            } catch (NoSuchElementException e) {
                log.write(TRACE_KEY, Severity.ERROR, "Unknown Attribute: " + name, e);
            }

            // Runs even after a failure, giving params [[], 0].
            params.add( arg1 );
            params.add( new IntegerElem(0) );

            result.addChild("params", params);
        }

        /**
         * Same conversion as the inherited version, but types are classified by ProcessXmlvmGn.
         */
        protected Element resolveToElement(String type, String value) throws NoSuchElementException
        {
            Element propElem;
            if ( ProcessXmlvmGn.isXmlvmInteger(type) ) {
                if ( "".equals(value) ) {
                    // An empty value for an integer attribute stays an empty string
                    propElem = new StringElem("");
                } else {
                    try {
                        propElem = new IntegerElem( Integer.parseInt( value ) );
                    } catch (NumberFormatException e) {
                        throw new ObjectStoreException("Could not convert " + value + "to Integer");
                    }
                }
            } else if ( ProcessXmlvmGn.isXmlvmString(type) ) {
                propElem = new StringElem( value );
            } else {
                // This is a bogus case, bail
                throw new NoSuchElementException("attribute is not a string or integer");
            }
            return propElem;
        }

    }
    public XmlvmProcessor()
    {
        // The processors are inner classes, so they need this instance and read its shared
        // _detectDevice and lookup tables.
        _doSettingsProcessor     = new DOSettingsProcessor();
        _gnMFPSettingsProcessor = new GNMFPSettingsProcessor();
        _defaultProcessor              = new DefaultProcessor();
    }
}
