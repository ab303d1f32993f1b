package services.storageDownloader;

import core.BooleanElem;
import core.Element;
import core.MapElem;
import core.ObjectStoreException;
import core.StringElem;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Per file type: parses an added file and writes the header and trailer around it when it is
 * downloaded. The defaults leave the file as it is and wrap it in a PostScript PJL job that
 * stores it on the target.
 */
abstract class ParserWrapper
{
    static ParserWrapper getParserWrapper(String type)
    {
        try
        {
            return (ParserWrapper) Class.forName("services.storageDownloader." + type).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new ObjectStoreException("Unknown file type: " + type);
        }
    }

    public Element parse(File source)
    {
        return new MapElem().add("Extension", new StringElem("File parsing Not required - extension unchanged"));
    }

    public Element addHeader(Element fileDetails, RandomAccessFile out)
    {
        try
        {
            out.writeBytes("\u001B%-12345X@PJL SET LDOWNLOADTARGET = "
                + fileDetails.getChild("target").stringValue().toLowerCase() + "\r\n@PJL ENTER LANGUAGE = POSTSCRIPT\r\n");
            return BooleanElem.TRUE;
        }
        catch (Exception e)
        {
            return BooleanElem.FALSE;
        }
    }

    public Element addTrailer(Element fileDetails, RandomAccessFile out)
    {
        try
        {
            out.writeBytes("\u001B%-12345X");
            return BooleanElem.TRUE;
        }
        catch (Exception e)
        {
            return BooleanElem.FALSE;
        }
    }
}
