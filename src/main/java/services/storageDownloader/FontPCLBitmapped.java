package services.storageDownloader;

import core.BooleanElem;
import core.Element;

import java.io.RandomAccessFile;

import util.Convert;

/**
 * <p>Used for uploading  bitmapped PCL  font files (and only such files).</p>
 */

final class FontPCLBitmapped extends ParserWrapper {

    /**
     * <p>Adds PJL and PCL headers to the fnt file.
     * This method is to be called before the actual
     * fnt file is appended to the output stream.</p>
     * 
     * @param fileDetails file details holding "target" and "PCLBitMapFileId"
     * @param output file the header is written to
     * @return BooleanElem
     */
    final public Element addHeader(Element fileDetails, RandomAccessFile output) {
	try {
	    String target = fileDetails.getChild("target").stringValue();
	    String pclBitMapFileId = fileDetails.getChild("PCLBitMapFileId").stringValue();
	
	// Escape %-12345X
	    output.write(Convert.hexStringToByteArray("1B"));
	    output.writeBytes("%-12345X@PJL ENTER LANGUAGE = PCL");
	// Carriage return
	    output.write(Convert.hexStringToByteArray("0D"));
	// Line feed
	    output.write(Convert.hexStringToByteArray("0A"));
	// Escape 
	    output.write(Convert.hexStringToByteArray("1B")); 
	    // The target is lower-cased before being written into the PJL command.
	    output.writeBytes(new StringBuffer().append("%-12345X@PJL SET LDOWNLOADTARGET = ").append(target.toLowerCase()).toString());
	// Carriage return
	    output.write(Convert.hexStringToByteArray("0D"));
	// Line feed
	    output.write(Convert.hexStringToByteArray("0A"));
	// Escape 
	    output.write(Convert.hexStringToByteArray("1B"));
	    // The id is written as decimal text between "*c" and "D".
	    output.writeBytes(new StringBuffer().append("*c").append(pclBitMapFileId).append("D").toString());
        } catch (Exception e) {
        // Bytes written before a failure stay in the output. A missing "target" or
        // "PCLBitMapFileId" child also lands here.
        return BooleanElem.FALSE;
        }
	return BooleanElem.TRUE;
    }
    /**
     * <p>Adds PJL trailer to the file.
     * This method is to be called after the actual file
     * is appended to the outputStream.</p>
     * 
     * @see #addHeader(Element, RandomAccessFile)
     * 
     * @param fileDetails file details
     * @param output file the trailer is written to
     * @return BooleanElem
     */
     final public Element addTrailer(Element fileDetails,RandomAccessFile output){
            
        try
        {
            //Escape 5F
            output.write(Convert.hexStringToByteArray("1B")); 
            // The trailer writes "*c5F", then sets the download target back to ram, then ends the
            // PJL job.
            output.writeBytes("*c5F");
            //Escape
            output.write(Convert.hexStringToByteArray("1B"));
            output.writeBytes("%-12345X@PJL SET LDOWNLOADTARGET = ram");
        // Carriage return
            output.write(Convert.hexStringToByteArray("0D"));
        // Line feed
            output.write(Convert.hexStringToByteArray("0A"));
            // Escape %-12345X
            output.write(Convert.hexStringToByteArray("1B"));
        //Code for PCL end - usually at end of last PCL job in file
            output.writeBytes("%-12345X");
        //Return carriage
            output.write(Convert.hexStringToByteArray("0D"));
        //Line feed
            output.write(Convert.hexStringToByteArray("0A"));
        
        } catch (Exception e) {
            // A partial trailer may already have been written when FALSE is returned.
            return BooleanElem.FALSE;
        }
    return BooleanElem.TRUE;
    }

} // FontPCLBitmapped
