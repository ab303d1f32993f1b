package commands;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.NumberElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import logging.Severity;

import util.Debug;
import util.ObjectModel;
import util.io.NpaDataInputStream;

/**
 *
 * Handle the panel alert command. This analyzes and packages PanelAlert update
 * commands sent by the MFP.
 *
 * When the panel attributes (rop_numRows, rop_numCols, rop_numLeds and
 * rop_hasAttributes) are present on the device, the panel message is treated
 * as the original format. Otherwise the newer format is parsed, which carries
 * a version, text encoding information and 2 byte LED info with blinkCount,
 * on/off durations and a left/right function field.
 */
public class PanelAlertHandler extends OperationElem {
    /**
     * Fallback charset name, returned by getEncoding for any code it does not map, the same name
     * code 2009 maps to.
     */
    private static final String _DEFAULT_ENCODING = "Cp850";
    private static final StringElem _CHARACTERS = new StringElem("Characters");

    /**
     * Child 0 of the tree is the connection and child 1 is the command. If handleAlert throws, the
     * command is returned as received, without panelData.
     */
    public Element eval(Element parent, ListElem tree) {
        Element connection = tree.getChild(0);
        Element cmd = tree.getChild(1);
        try {
            cmd = handleAlert(cmd, connection);
        } catch (UnknownVersionException uve) {
            Debug.DUMP("log", uve);
            ObjectModel.logWithDevice(connection, "commands", Severity.ERROR, "Unsupported panel version.",
                uve);
        }
        return cmd;
    }

    /**
     * Parse the PanelAlert data and add it to the command as panelData
     */
    private Element handleAlert(Element cmd, Element connection)
        throws UnknownVersionException
    {
        // The lines and leds lists are created before parsing. If parsing fails partway, the
        // command still gets a panelData with both keys and whatever was filled in.
        Element panelData = new MapElem();

        panelData.addChild("lines", new ListElem());
        panelData.addChild("leds", new ListElem());
        ParseData pData = new ParseData();

        try {
            // The data child must hold a byte array. A missing value or another type fails here
            // and is caught and logged below.
            byte[] b = (byte[]) cmd.getChild("data").objectValue();
            // Payloads shorter than 3 bytes return the null element instead of the command, so the
            // caller gets no command back.
            if (b.length < 3) {
                return NullElem.getInstance();
            }
            NpaDataInputStream stream = new NpaDataInputStream(new ByteArrayInputStream(b), connection);

            // These steps must run in this order, all reading one stream. getPanelInfo sets
            // version, newFormat, rows and columns, which the text and LED parsers rely on.
            getPanelInfo(connection, panelData, pData, stream);
            parsePanelData(connection, panelData, pData, stream);
            parseLeds(connection, panelData, pData, stream);

        } catch (UnknownVersionException e) {
            throw e;
        } catch (Exception e) {
            ObjectModel.logWithDevice(connection, "commands", Severity.ERROR, "Error processing panel data.", e);
        }

        cmd.addChild("panelData", panelData);
        return cmd;
    }

    /**
     * Get the panel info
     */
    private void getPanelInfo(Element connection, Element panelData, ParseData pData, NpaDataInputStream stream)
        throws UnknownVersionException, IOException
    {
        // Stays 0 in the original format, where no header is read from the stream.
        int panelType = 0;
        try {
            // If all four attributes exist, this is the original format and nothing is read from
            // the stream here. If one is missing, the values already set are kept. hasTextAttrib
            // then stays at its default of true unless rop_hasAttributes was found.
            pData.hasTextAttrib = ObjectStore.getAttribute(connection,
                "rop_hasAttributes").intValue() == 1;
            pData.numRows = ObjectStore.getAttribute(connection,
                "rop_numRows").intValue();
            pData.numCols = ObjectStore.getAttribute(connection,
                "rop_numCols").intValue();
            pData.numLEDs = ObjectStore.getAttribute(connection,
                "rop_numLeds").intValue();
        } catch (NoSuchElementException e) {
            // if the attribute is not present, we are using the newer of the two formats
            // Parse out panel info and accumulate...
            pData.newFormat = true;

            //read panel version number
            pData.version = stream.readUnsignedShort();
            // Only versions 1 to 4 are accepted. Any other value throws after the 2 version bytes
            // have been consumed.
            switch (pData.version) {
                // Version 1 header: version(2) panelType(2) rows(1) cols(1), 6 bytes in all. It
                // has no encoding field, so pData.encoding stays empty.
                case 0x0001:
                    // still need to get encoding
                    panelType = stream.readUnsignedShort();
                    pData.numRows = stream.readUnsignedByte();
                    pData.numCols = stream.readUnsignedByte();
                    break;

                case 0x0002: // fall through
                case 0x0003: // fall through
                // Versions 2 to 4 header: version(2) appVersion(1) encoding(2) panelType(2)
                // rows(1) cols(1), 9 bytes in all.
                case 0x0004:
                    // discard app version byte
                    stream.readUnsignedByte();
                    int encodingMode = stream.readUnsignedShort();
                    pData.encoding = getEncoding(encodingMode);
                    panelType = stream.readUnsignedShort();
                    pData.numRows = stream.readUnsignedByte();
                    pData.numCols = stream.readUnsignedByte();
                    break;

                default:
                    throw new UnknownVersionException(String.valueOf(pData.version));
            }
        }
        // Size is in characters: width is the column count and height is the row count.
        panelData.addChild("panelWidth", new IntegerElem(pData.numCols));
        panelData.addChild("panelHeight", new IntegerElem(pData.numRows));
        panelData.addChild("panelSizeUnits", _CHARACTERS);
        panelData.addChild("panelType", new IntegerElem(panelType));
    }

    /**
     * Map the encoding nbr to an encoding name
     */
    public static String getEncoding(int encodingMode) {
        String encoding;
        switch (encodingMode) {
            case 2009:
                encoding = "Cp850";
                break;
            case 5:
                encoding = "ISO8859_2";
                break;
            case 8:
                encoding = "ISO8859_9";
                break;
            case 12:
                encoding = "ISO8859_5";
                break;
            case 17:
                encoding = "SJIS";
                break;
            default:
                encoding = _DEFAULT_ENCODING;
                break;
        }
        return encoding;
    }

    /**
     * Parse out the lines of text
     */
    private void parsePanelData(Element connection, Element panelData, ParseData pData,
    NpaDataInputStream stream) throws IOException
    {
        ListElem lines = (ListElem) panelData.getChild("lines");

        // Parse out the lines of text
        if (pData.numRows > 0 && pData.numCols > 0) {
            boolean hasEscape = false;
            boolean hasPhone = false;
            boolean hasLightning = false;
            boolean hasLeftArrow = false;
            boolean hasRightArrow = false;

            // Flag for special keys
            ListElem flags = new ListElem();

            // Read lines of data...
            for (int i = 0; i < pData.numRows; i++) {
                // Create array of panel characters...
                byte[] chars = new byte[pData.numCols];
                // Each row is exactly numCols bytes. For example, 4 rows of 20 columns consume 80
                // bytes.
                stream.readFully(chars);
                // The original format keeps the default version 1, so it shares the version 1
                // path. Those rows are encoded as received with the "display" hint.
                if (pData.version != 0x0001) {
                    // Versions 2 to 4 blank control bytes 0x1b to 0x1f to spaces and record them
                    // as icon flags before encoding.
                    if (pData.version <= 0x0004) {
                        for (int j = 0; j < pData.numCols; j++) {
                            switch (chars[j]) {
                                case 0x1b:
                                    // Escape character
                                    chars[j] = (byte) ' ';
                                    hasEscape = true;
                                    break;
                                case 0x1c:
                                    // Phone character
                                    chars[j] = (byte) ' ';
                                    hasPhone = true;
                                    break;
                                case 0x1d:
                                    // Lightning character
                                    chars[j] = (byte) ' ';
                                    hasLightning = true;
                                    break;
                                case 0x1e:
                                    // Left arrow character
                                    chars[j] = (byte) ' ';
                                    hasLeftArrow = true;
                                    break;
                                case 0x1f:
                                    // Right arrow character
                                    chars[j] = (byte) ' ';
                                    hasRightArrow = true;
                                    break;
                            }
                        }
                        lines.add(ObjectStore.callMethod(connection, "encodeString", (new ListElem()).add(chars).add("display")));
                       continue;
                    }
                    for (int j = 0; j < pData.numCols; j++) {
                        switch (chars[j]) {
                            case 0x1b:
                                // Escape character
                                chars[j] = (byte) ' ';
                                hasEscape = true;
                                break;
                            case 0x1c:
                                // Phone character
                                chars[j] = (byte) ' ';
                                hasPhone = true;
                                break;
                            case 0x1d:
                                // Lightning character
                                chars[j] = (byte) ' ';
                                hasLightning = true;
                                break;
                            case 0x1e:
                                // Left arrow character
                                chars[j] = (byte) ' ';
                                hasLeftArrow = true;
                                break;
                            case 0x1f:
                                // Right arrow character
                                chars[j] = (byte) ' ';
                                hasRightArrow = true;
                                break;
                        }
                    }
                    lines.add(ObjectStore.callMethod(connection, "encodeString", (new ListElem()).add(chars).add(null).add(pData.encoding)));

                } else {
                    // The data is a byte block...
                    lines.add(ObjectStore.callMethod(connection, "encodeString", (new ListElem()).add(chars).add("display")));
                }
            }

            // Icons are gathered across all rows, so each appears at most once, in the fixed order
            // phone, lightning, leftArrow, rightArrow. A blanked escape byte adds no icon.
            if (hasPhone) {
                flags.add(new StringElem("phone"));
            }
            if (hasLightning) {
                flags.add(new StringElem("lightning"));
            }
            if (hasLeftArrow) {
                flags.add(new StringElem("leftArrow"));
            }
            if (hasRightArrow) {
                flags.add(new StringElem("rightArrow"));
            }

            // The icons key is only added when at least one icon was seen. A missing key means
            // none.
            if (flags.getNumChildren() > 0) {
                panelData.addChild(flags, "icons");
            }
        }

        // Handle attribute data
        if (pData.hasTextAttrib) {
            // Skip past attribute data...
            stream.skipBytes(pData.numRows * pData.numCols);
        }
    }

    /**
     * Parse out the LED attributes.
     */
    private void parseLeds(Element connection, Element panelData, ParseData pData, NpaDataInputStream stream)
        throws IOException
    {
        // In the original format, numLEDs comes from the device attribute and each LED is 1 state
        // byte. In the new format, a count byte comes first, then each LED is 13 bytes: 2 info
        // bytes, blinkCount(2), onDuration(4), offDuration(4), function(1).
        ListElem leds = (ListElem) panelData.getChild("leds");
        byte[] tempBuf;
        int i;
        int ledX;
        int byteCnt = 1;
        if (pData.newFormat) {
            pData.numLEDs = stream.readUnsignedByte();
            byteCnt = 2;
        }

        for (i = 0; i < pData.numLEDs; i++) {
            //create a MapElem to hold the LED data
            Element elem = new MapElem();
            tempBuf = new byte[byteCnt];
            stream.readFully(tempBuf);
            String flash;
            // The state is the last byte of the buffer: the only byte in the original format and
            // the second byte in the new format.
            switch(tempBuf[tempBuf.length - 1]) {
                case 0x00:
                    flash = "Off";
                    break;
                case 0x01:
                    flash = "On";
                    break;
                case 0x02:
                    flash = "Blink";
                    break;
                case 0x03:
                    flash = "Alternate";
                    break;
                case 0x04:
                    flash = "BlinkBoth";
                    break;
                // Unknown state codes give an empty state instead of failing.
                default:
                    flash = "";
                    break;
            }
            elem.addChild(new StringElem(flash), "state");

            // The extended LED info is only present in the new format
            if (pData.newFormat) {
                //  blinkCount
                ledX = stream.readUnsignedShort();
                elem.addChild(new IntegerElem(ledX), "blinkCount");
                //  leftOn and rightOn
                //  The 4 bytes read can be greater than 0x7fffffff,
                //  so the unsigned value is kept in a long
                long ledXlong = stream.readUnsignedInt();
                // Kept as a long, so durations up to 0xFFFFFFFF keep their unsigned value.
                elem.addChild(new NumberElem(new Long(ledXlong)), "onDuration");
                //  leftOff and rightOff
                ledXlong =stream.readUnsignedInt();
                elem.addChild(new NumberElem(new Long(ledXlong)), "offDuration");
                //  function
                String function;
                int functionCode = stream.readUnsignedByte();
                switch(functionCode) {
                    case 0x00:
                        function = "left";
                        break;
                    case 0x01:
                        function = "right";
                        break;
                    // Function codes other than 0 and 1 give an empty string.
                    default:
                        function = "";
                        break;
                }
                elem.addChild(new StringElem(function), "function");
            }
            //add the LED Map to the List
            leds.add(elem);

        }
    }

    /**
     * One instance per alert. The defaults describe the original format: version 1 with an
     * attribute block present.
     */
    private class ParseData {
        //default to initial original settings
        public int version = 0x0001;
        public int numRows = 0;
        public int numCols = 0;
        public int numLEDs = 0;

        // Flags to tell us which version answered us.
        public boolean newFormat = false;
        /**
         * Also read in the new format, where it stays true unless rop_hasAttributes was found.
         */
        public boolean hasTextAttrib = true;

        // The string encoding used by the device
        public String encoding = "";
    }
}
