package sydavel.rules;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.OperationElem;

import sydavel.parser.SydaVel;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import logging.Severity;
import logging.log;

import util.ResourceLoader;

/**
 * Parse one or more SydaVel file streams.
 */
public class ParseFileStreamRule extends OperationElem {
   private static final int INPUT_BUFFER_SIZE = 4096;

   /**
    * Parses all of the SydaVel code contained in the resources specified by the 
    * <i>stringValue()</i> of the children of <i>argList</i>.
    * @param context  The Element in the Sydavel program database that is the target
    * of the Sydavel allocation statement, or NullElem for a RootRule.
    * @param argList  ("string1" ... "stringN"), a list of resource file specifiers which may point to
    * 0 or more files which themselves will contain a Sydavel program, or NoSuchElementException if no
    * such file or files are found.
    * @return NullElem
    */
   public Element eval(Element context, ListElem argList) {
      // One parser instance is shared by every argument and every file, so all of them are parsed
      // into the same SydaVel instance.
      SydaVel parser = new SydaVel();
      Enumeration args = argList.getChildren();
      while (args.hasMoreElements()) {
         String fileList = ((Element)args.nextElement()).stringValue();
         try {
             Vector fileVect = new Vector();
             Enumeration en = ResourceLoader.getResources(fileList);
             while (en.hasMoreElements()) fileVect.add(en.nextElement());
             // An argument that matches no resource is logged as a warning and then ends the call
             // with NoSuchElementException.
             if (fileVect.isEmpty()) {
                 log.write("sydavel", Severity.WARNING, "SydaVel ParseFileStreamRule: file not found- \"" + fileList + "\"");
                 throw new NoSuchElementException("Sydavel file not found- " + fileList);
             }

             InputStream in = null;
             while (!fileVect.isEmpty()) {
                // Resources are taken from the end of the vector, so they are parsed in the
                // reverse of the order ResourceLoader returned them.
                URL url = (URL) fileVect.lastElement();
                fileVect.remove(fileVect.size()-1);
                try {
                    int total=0, nRead;
                    char[] inputBuffer = new char[INPUT_BUFFER_SIZE];
                    StringBuffer text = new StringBuffer(inputBuffer.length);
                    in = url.openStream();

                    if (in == null) {
                        in = new FileInputStream(url.getFile());
                    }

                    // The whole resource is read into memory before parsing starts. The reader
                    // decodes across buffer boundaries, so no character is split.
                    Reader reader = new InputStreamReader(in);
                    while ((nRead=reader.read(inputBuffer, 0, inputBuffer.length)) != -1) {
                        total += nRead;
                        if (total > text.capacity()) text.ensureCapacity(2*text.capacity());
                        text.append(inputBuffer, 0, nRead);
                    }
                    // The parser gets the argument's specifier as the name, not the individual
                    // URL.
                    parser.parseStream(fileList, new ByteArrayInputStream(text.toString().getBytes()));
                    log.write("sydavel", Severity.INFORMATION, "SydaVel ParseFileStreamRule: Parsed- \"" + url.getFile() + "\"");
                } catch (Exception e) {
                    log.write("sydavel", Severity.ERROR, "SydaVel ParseFileStreamRule: Error in parsing- \"" + url.getFile() + "\"  *** " + e.toString() + " ***");
                } finally {
                     try { 
                        if (in != null) in.close(); 
                     } catch (Exception ignore) {}
                }
             }
         } catch (IOException e) {
             // A lookup failure skips only this argument.
             log.write("sydavel", Severity.WARNING, "SydaVel ParseFileStreamRule: Resource error encountered- \"" + fileList + "\"  *** " + e.toString() + " ***");
             continue;
         }
      }
      // The result is always NullElem; success or failure is reported only through the log.
      return NullElem.getInstance();
   }
}
