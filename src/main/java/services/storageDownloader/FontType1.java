/*
 * Converts a Type 1 font file into its ASCII form, written beside the source with the extension
 * replaced by PFA. A file starting with '%' is already ASCII and is copied unchanged. Otherwise
 * the file is read as PFB segments, each made of a 0x80 marker, a type byte and a four-byte
 * little-endian length. Text segments are copied, binary segments are written as hex, and the end
 * segment stops the loop. The result map names the new extension, or reports an error when any
 * exception occurs.
 */
package services.storageDownloader;

import core.Element;
import core.MapElem;
import core.ObjectStoreException;
import core.StringElem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Type 1 font: a binary .pfb file is converted to its ASCII form <base>.PFA (text segments
 * copied, binary segments written as hex lines); a file that is already ASCII is copied.
 */
final class FontType1 extends ParserWrapper
{
    public Element parse(File source)
    {
        String name = source.getPath();
        // Everything after the last dot is replaced, so "font.pfb" becomes "font.PFA".
        File pfa = new File(name.substring(0, name.lastIndexOf('.') + 1) + "PFA");
        try
        {
            DataInputStream in = new DataInputStream(new FileInputStream(source));
            OutputStream out = new FileOutputStream(pfa);
            try
            {
                int first = in.read();
                if (first == '%')
                {
                    out.write(first);
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) >= 0)
                    {
                        out.write(buffer, 0, read);
                    }
                }
                else
                {
                    // The loop also ends when the next byte is not a marker, including -1 at end
                    // of file.
                    for (int marker = first; marker == 0x80; marker = in.read())
                    {
                        int type = in.read();
                        if (type == 3)
                        {
                            break;
                        }
                        // The length is little-endian: bytes 0x10 0x27 0x00 0x00 give 10000. A
                        // truncated header yields a negative length, so the array allocation
                        // throws and the error map is returned.
                        int length = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
                        byte[] data = new byte[length];
                        in.readFully(data);
                        if (type == 1)
                        {
                            out.write(data);
                        }
                        else if (type == 2)
                        {
                            // Each byte becomes two lowercase hex digits. A line break follows
                            // every 32 bytes (64 characters) and the segment's last byte.
                            for (int i = 0; i < length; i++)
                            {
                                out.write(Character.forDigit((data[i] >> 4) & 0xF, 16));
                                out.write(Character.forDigit(data[i] & 0xF, 16));
                                if (i % 32 == 31 || i == length - 1)
                                {
                                    out.write('\n');
                                }
                            }
                        }
                        else
                        {
                            throw new ObjectStoreException("Bad segment type " + type);
                        }
                    }
                    // An empty output means the first byte was neither '%' nor a segment marker.
                    if (pfa.length() == 0)
                    {
                        throw new ObjectStoreException("Not a Type 1 font");
                    }
                }
            }
            finally
            {
                in.close();
                out.close();
            }
            return new MapElem().add("Extension", new StringElem("PFA"));
        }
        catch (Exception e)
        {
            return new MapElem().add("Error", new StringElem("FileCouldNotBeParsed"));
        }
    }
}
