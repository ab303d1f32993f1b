package commands;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NotSupportedException;
import core.ObjectStore;
import core.OperationElem;

/**
 * When there is an exception in c-vm the response typically has an map with name
 * isException which has the actual exception in it.  If an exception occurs during XMLVM
 * transformation the response is the exception in a map with the name isException
 */
public class XmlvmHandler extends OperationElem {
    // PRIVATE MEMBERS -----------------------------------------------------------------------------------------------
    // The key used to write trace of this object
    private static String TRACE_KEY = "commands.xml";

    // This indicator means that the response is an exception
    private static String EXCEPTION_MARKER= "!";

    // This is a marker for the field that indicates this response is an exception
    public static final String EXCEPTION_MARKER_FIELD = "isException";

    // Since exceptions are a string we map to a common field name so that the text is
    // acceptable in the dom
    public static final String EXCEPTION_TEXT_FIELD = "exceptionText";

    // Since exceptions are a map of bit flags let's just call them error flags so we can
    // identify them in a map
    public static final String EXCEPTION_GN_MARKER_FIELD = "errorFlags";

    private ProcessXmlvm _processXmlvm;

    private ProcessXmlvmGn _processXmlvmGn;

    // CONSTRUCTORS --------------------------------------------------------------------------------------------------
    public XmlvmHandler() {
        _processXmlvm = new ProcessXmlvm();
        _processXmlvmGn = new ProcessXmlvmGn();
    }

    /**
     * mfp.settings responses report errors as error flags. Other objects report an exception text.
     * In both cases the error key is "!" followed by isXmlvm.
     */
    public Element eval(Element context, ListElem tree) {
        Element devObj = tree.getChild(0);
        CommandElem command = (CommandElem)tree.getChild(1);
        Element dataLeaf = command.getChild("data");
        String isXmlvm = command.getChild("isXmlvm").stringValue();

        String objName  = command.getChild("objName").stringValue();
        MapElem returnCmd = null;
        if ("mfp.settings".equals(objName))
        {
            if (_processXmlvmGn.isRead(command))
            {
                returnCmd = (CommandElem)ObjectStore.callMethod("commands","newCommand",(new ListElem()).add("Xmlvm.Response.Read"));
                if(isGnException(dataLeaf))
                {
                    // For example, isXmlvm "copies" with flag "Busy" gives "!copies" mapped to
                    // {"errorFlags.Busy": TRUE}.
                    returnCmd.addChild(EXCEPTION_MARKER + isXmlvm, new core.MapElem().add(EXCEPTION_GN_MARKER_FIELD + "." + getGnException(dataLeaf),BooleanElem.TRUE));
                }
                else
                {
                    returnCmd.addChild(isXmlvm, _processXmlvmGn.dataToXmlvmFormat(devObj,command));
                }
            }
            else
            {
                returnCmd = (CommandElem)ObjectStore.callMethod("commands","newCommand",(new ListElem()).add("Xmlvm.Response.Write"));
                if(isGnException(dataLeaf))
                {
                    returnCmd.addChild(EXCEPTION_MARKER + isXmlvm, new core.MapElem().add(EXCEPTION_GN_MARKER_FIELD + "." + getGnException(dataLeaf),BooleanElem.TRUE));
                }
                else
                {
                    // A successful settings write reports 0 rather than echoing the data.
                    returnCmd.addChild(isXmlvm,new IntegerElem(0));
                }
            }
        }
        else
        {
            if (_processXmlvm.isRead(command))
            {
                returnCmd = (CommandElem)ObjectStore.callMethod("commands","newCommand",(new ListElem()).add("Xmlvm.Response.Read"));
                if(isException(dataLeaf))
                {
                    returnCmd.addChild(EXCEPTION_MARKER +  isXmlvm, getExceptionText(dataLeaf));
                }
                else
                {
                    returnCmd.addChild(isXmlvm, _processXmlvm.dataToXmlvmFormat(devObj,command));
                }
            }
            else
            {
                returnCmd = (CommandElem)ObjectStore.callMethod("commands","newCommand",(new ListElem()).add("Xmlvm.Response.Write"));
                if(isException(dataLeaf))
                {
                    returnCmd.addChild(EXCEPTION_MARKER + isXmlvm,  getExceptionText(dataLeaf));
                }
                else
                {
                    // A successful plain write echoes the data as received.
                    returnCmd.addChild(isXmlvm,dataLeaf);
                }
            }
        }
        return returnCmd;
    }

    /**
     * Check to see if the data command has an isException child.
     * If it does then it is a c-vm exception
     * @param dataLeaf
     */
    private boolean isException(Element dataLeaf)
    {
        try {
            // Data that is not a map never counts as an exception. A NotSupportedException is also
            // treated as no exception.
            return (dataLeaf instanceof  MapElem)?(dataLeaf.hasChild(EXCEPTION_MARKER_FIELD)):false;
        }
        catch(NotSupportedException nse)
        {
            return false;
        }
    }

    /**
     * If we are an exception then return a nice Map of the exception text
     * @param dataLeaf
     */
    private Element getExceptionText(Element dataLeaf)
    {
        // Exception text is filed under "errorFlags.dataError", so both paths put errors under the
        // errorFlags prefix.
        return new MapElem().add(EXCEPTION_GN_MARKER_FIELD + ".dataError",dataLeaf.getChild(EXCEPTION_TEXT_FIELD));
    }

    /**
     * The response is flat for a write response.  A write response has no map so coming here
     * we need to walk the tree to determine if there is any map with name EXCEPTION_GN_MARKER_FIELD
     * @param dataLeaf
     */
    private boolean isGnException(Element dataLeaf)
    {
        // Only direct children of the data are checked; deeper levels are not searched.
        ElementIterator iter = dataLeaf.iterator();
        while(iter.hasNext())
        {
            dataLeaf = iter.next();
            if(dataLeaf.hasChild(EXCEPTION_GN_MARKER_FIELD))
            {
                return true;
            }
        }
        return false;
    }

    private String getGnException(Element dataLeaf)
    {
        // Called only after isGnException returned true. Children without errorFlags are
        // skipped. The result is the last flag name of the last flagged child visited, or
        // "ErrorUnspecified" if there are no flags.
        String errFlag = "ErrorUnspecified";
        ElementIterator iter = dataLeaf.iterator();
        ElementIterator subIter;
        while(iter.hasNext())
        {
            dataLeaf = iter.next();
            if(!dataLeaf.hasChild(EXCEPTION_GN_MARKER_FIELD))
            {
                continue;
            }
            subIter = dataLeaf.getChild(EXCEPTION_GN_MARKER_FIELD).iterator();
            while(subIter.hasNext())
            {
                errFlag = subIter.nextName();
                subIter.next();
            }
        }
        return errFlag;
    }
}
