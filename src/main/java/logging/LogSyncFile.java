package logging;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.Calendar;

import util.Format;
import util.Parameter;

/**
 * Same truncation logic as LogFile, but sizes are plain bytes and writers are unbuffered.
 */
class LogSyncFile extends LogLeafImpl {
   // default log file size limits
   private static final long   _DEFAULT_MIN_LOG_SIZE =        1024L;
   /**
    * 10 * 1024 * 1024 bytes.
    */
   private static final long   _DEFAULT_MAX_LOG_SIZE =    10485760L;
   /**
    * Same temp path as LogFile.
    */
   private static final String _DEFAULT_TMP_FILE     = Parameter.get("directories.workingDir") + File.separator + "MSlog.tmp";
   
   // percentage of the log contents at which to cut the log
   private static final int    _DEFAULT_TRUNCATION_PERCENTAGE     = 50;
   private static final int    _DEFAULT_MIN_TRUNCATION_PERCENTAGE = 25;
   
   private File   _logFile;    // reference to the log file
   private long   _maxLogSize; // maximum number of bytes that the log file can contain
   private long   _truncPer;   // percentage at which to truncate the file
   private final Object _sync; // synchronization object

   // ----------------
   // Private Methods
   // ----------------

   /**
    * Outputs the front-end header of the log.
    * @param append whether to append to a currently existing file
    * @exception IOException
    */
   private void printLogHeader(boolean append) throws IOException {
      // initialize local variables
      PrintWriter writer=null;
 
      // start a new file if the current log size exceeds the max logfile size
      if (_logFile.length() > _maxLogSize) {
         // A file already over the limit is overwritten instead of appended to.
         append = false;
      }

      try {
         // open the log file for writing
         writer = new PrintWriter(new FileWriter(_logFile.toString(), append));
         writer.println("--------------------------------------------------------");
         writer.println("--------------------------------------------------------");
         writer.println("Granite Logging Started: " + Calendar.getInstance().getTime().toString());
         writer.println("--------------------------------------------------------");
      } finally {
         // close the file
         if (writer!=null) {
            writer.close();
         }
      }

      return;
   }

   /**
    * Truncates the log file and logs to the file.
    */
   private void truncateFileAndLog(String entry) throws IOException {
      // initialize variables
      PrintWriter        writer     =null;
      RandomAccessFile   reader     =null;
      String             orgLogFile =_logFile.toString();
      File               tmpFile    =new File(_DEFAULT_TMP_FILE);
      boolean            copied     =false;
      
      // A leftover temp file can block the rename, so delete it and retry once.
      if (!_logFile.renameTo(tmpFile)) {
         tmpFile.delete();
         if (!_logFile.renameTo(tmpFile)) {
            throw new IOException("Unable to rename the log file.");
         }
      }

      try {
         // open the log file for reading
         reader = new RandomAccessFile(tmpFile.toString(),"rw");
         // Skip the four-line start header. If the cut point falls inside it, copying starts right
         // after it.
         reader.readLine(); reader.readLine(); reader.readLine(); reader.readLine();

         float truncFraction = (float)_truncPer/(float)100;
         // Everything before this point is dropped. A 10,485,760-byte file, a 200-character entry
         // and _truncPer 50 give (10,485,760 + 200) * 0.5 = 5,242,980.
         long truncFilePointer = (long)((tmpFile.length() + entry.length()) * truncFraction);
         if (reader.getFilePointer() < truncFilePointer) {
            reader.seek(truncFilePointer);
            // Read on to the next line break so the kept text starts with a whole line.
            reader.readLine();
         }

      } catch (IOException ioe) {
         // The renamed log goes back to its path.
         if (reader != null) reader.close();
         tmpFile.renameTo(new File(orgLogFile));
         _logFile = new File(orgLogFile);
         throw new IOException("Unable to truncate the log file.");
      }
 
      try {
         // Recreates the original path from scratch under a "Continued" header.
         writer = new PrintWriter( new FileWriter(orgLogFile, false));
         writer.println("--------------------------------------------------------");
         writer.println("--------------------------------------------------------");
         writer.println("Granite Logging Continued: " + Calendar.getInstance().getTime().toString());
         writer.println("--------------------------------------------------------");
         writer.println("...");
         writer.println("--------------------------------------------------------");

         // read from the reader and write to the writer
         char buffer[] = null;
         buffer = new char[1024];
         // Copy the old log from the cut point to its end in 1024-character chunks, decoded as one
         // stream so a character is not split between chunks. It reads the reader's file and is
         // closed with it.
         InputStreamReader in = new InputStreamReader(new FileInputStream(reader.getFD()));
         for (int i = in.read(buffer); -1 != i; i = in.read(buffer)) {
            writer.write(buffer, 0, i);
         }
         writer.print(entry);    
         // The PrintWriter reports a failed write only through checkError.
         if (writer.checkError()) throw new IOException("Unable to truncate the log file.");
         copied = true;
         
      } catch (IOException ioe) {
         throw new IOException("Unable to truncate the log file.");

      } finally {
         // close the file streams
         if (writer != null) writer.close();
         reader.close();
         if (copied) {
            tmpFile.delete();
         } else {
            // The copy failed, so the old log replaces it at the original path.
            new File(orgLogFile).delete();
            tmpFile.renameTo(new File(orgLogFile));
         }
         // _logFile is pointed back at the original path.
         _logFile = new File(orgLogFile);
      }
 
      return;
   }

   // ------------------
   // LogArchive Methods
   // ------------------

   /**
    * Writes data to the log file. If the log file exceeds the
    * maximum file size then truncates the log at the truncation
    * percentage and appends the entry to the truncated log.
    * @param item LogItem to write
    * @exception LogArchiveException
    */
   public void write(LogItem item) throws LogArchiveException {
      synchronized (_sync) {
         try {
            //determine whether we should use the simple synchronous write method
            if (_maxLogSize > _logFile.length()) {  //use simple write method
               // initialize local variables
               PrintWriter writer  =null;
 
               try {
                  // open the log file for writing
                  writer = new PrintWriter(new FileWriter(_logFile.toString(), true));
            
                  // print the time, category, severity, message and user data if any
                  writer.println("--------------------------------------------------------");
                  writer.println("Time:         " + item.getDate());
                  writer.println("Thread Name:  " + item.getThreadName() +
                                     " [" + item.getClass().getClassLoader().getClass().getName() +
                                     "]");
                  writer.println("Category:     " + item.getCategory());
                  writer.println("Severity:     " + item.getSeverity().getLevelString());
                  writer.println(item.getLabel()+item.getMessage().toString());
                  Object serializableObject = item.getSerializableObject();
                  if (serializableObject!=null) {
                     writer.println("Serializable Object:");
                     if (serializableObject instanceof byte[]) {
                        writer.println(Format.byteArrayToString((byte[])serializableObject));
                     } else if (serializableObject instanceof Throwable) {
                        StringWriter sw = new StringWriter();
                        PrintWriter  pw = new PrintWriter(sw);
                        try {
                           ((Throwable)serializableObject).printStackTrace(pw);
                        } catch (NullPointerException npe) {
                           // The handlers below catch this and rewrap it with an "Exception: "
                           // prefix.
                           throw new LogArchiveException(
                                 "Unable to get the stack trace of the throwable object.");                        }
                        writer.println(sw.toString());
                     } else {
                        writer.println(serializableObject.toString());                     
                     }
                  }
                  writer.println("--------------------------------------------------------");
                  writer.println();
 
               } finally {
                  // close the file
                  if (writer!=null) {
                     writer.close();
                  }
               }
            } else {  //use alternate write method, which builds the entry in memory and rewrites the truncated log through a tmp file
               CharArrayWriter ww = new CharArrayWriter();
               BufferedWriter writer = new BufferedWriter(ww);            
               writer.write("--------------------------------------------------------");writer.newLine();
               writer.write("Time:         " + item.getDate());writer.newLine();
               // Unlike the append path, this thread line carries no class loader name.
               writer.write("Thread Name:  " + item.getThreadName());writer.newLine();
               writer.write("Category:     " + item.getCategory());writer.newLine();
               writer.write("Severity:     " + item.getSeverity().getLevelString());writer.newLine();
               writer.write(item.getLabel()+item.getMessage().toString());writer.newLine();
               Object serializableObject = item.getSerializableObject();
               if (serializableObject!=null) {
                  writer.write("Serializable Object:");writer.newLine();
                  if (serializableObject instanceof byte[]) {
                     writer.write(Format.byteArrayToString((byte[])serializableObject));
                  } else if (serializableObject instanceof Throwable) {
                     StringWriter sw = new StringWriter();
                     PrintWriter  pw = new PrintWriter(sw);
                     try {
                        ((Throwable)serializableObject).printStackTrace(pw);
                     } catch (NullPointerException npe) {
                        throw new LogArchiveException("Unable to get the stack trace of the throwable object.");                     }
                     writer.write(sw.toString());
                  } else {
                     writer.write(serializableObject.toString());
                  }
                  writer.newLine();
               }
               writer.write("--------------------------------------------------------");writer.newLine();
               writer.newLine();
               // Flush into the CharArrayWriter before reading it with toString.
               writer.flush();
               // write the file and truncate
               truncateFileAndLog(ww.toString());
            }
         } catch (SecurityException se) {
            throw new LogArchiveException("Unable to write to the log file.");
         } catch (IOException ioe) {
            throw new LogArchiveException("IOException: " + ioe.getMessage());
         } catch (Exception e) {
            throw new LogArchiveException("Exception: " + e.getMessage());         
         }
      }      
      return;
   }

   /**
    * Sets the specified attributes of the log file.
    * Supported attributes are max file size, file name, clean log
    * and truncation percentage.
    * @param attribute_id type attribute to set
    * @param attribute_value value of the attribute
    * @exception LogArchiveException for bad attributes
    */
   public void setAttributes(String attribute_id,
                             String attribute_value) throws LogArchiveException {
      // attribute_id is the attribute ID name,
      // attribute value is the attribute value

      // set the maximum number of bytes that the log file can contain
      if (LogLeafAttr.MAX_FILE_SIZE.equals(attribute_id)) {
         synchronized(_sync) {
            long newLogSize = 0;
            try {
               // Unparsable input falls to 0, which is below the minimum, so the size stays
               // unchanged.
               newLogSize = Long.parseLong(attribute_value);
            } catch (Exception e) {
               newLogSize = 0;
            }
            if (newLogSize>=_DEFAULT_MIN_LOG_SIZE) {
               // Taken as bytes, so "1048576" sets 1,048,576 bytes.
               _maxLogSize = newLogSize;
            }
         }
      }
      // sets a new log file
      else if (LogLeafAttr.FILE_NAME.equals(attribute_id)) {
         synchronized(_sync) {
            // The old file is deleted before switching, and the switch happens whether or not the
            // delete succeeds.
            _logFile.delete();
            _logFile = new File(attribute_value);
            try {
               // The new file always starts fresh with a header.
               printLogHeader(false);
            } catch (Exception e) {
               throw new LogArchiveException("Unable to print the log file header.");
            }               
         }
      }
      // clears the log file, leaving only the header
      else if (LogLeafAttr.CLEAN_LOG.equals(attribute_id)) {
         synchronized(_sync) {
            try {
               // Replaces the whole contents with only the header.
               printLogHeader(false);
            } catch (Exception e) {
               throw new LogArchiveException("Unable to print the log file header.");
            }               
         }
      }
      // sets the percentage of the file to cut off when truncating
      else if (LogLeafAttr.TRUNC_PER.equals(attribute_id)) {
         synchronized(_sync) {
            long percentToKeep = 0;
            try {
               // Unparsable input becomes 0. Like any value below 25, it leaves _truncPer
               // unchanged.
               percentToKeep = Integer.parseInt(attribute_value);
            } catch (Exception e) {
               percentToKeep = 0;
            }
            // The accepted range is 25 to 100. At 100 only the headers and the new entry remain
            // after truncation.
            if (percentToKeep>100) { percentToKeep=100;}
            if (percentToKeep>=_DEFAULT_MIN_TRUNCATION_PERCENTAGE) {
               _truncPer = percentToKeep;
            }
         }
      }

      return;
   }

   // ----------------------
   // Constructor
   // ----------------------

   /**
    * Constructor - instantiated using the file that this leaf log
    * is wrapping around.
    * @param file log file written by this object
    * @param isAppend whether to append to the log file
    * @exception LogArchiveException
    */
   public LogSyncFile(File file, boolean isAppend)throws LogArchiveException {
      _maxLogSize = _DEFAULT_MAX_LOG_SIZE;
      _truncPer = _DEFAULT_TRUNCATION_PERCENTAGE;
      _sync = new Object();
      _logFile = file;
   
      // print the header without logging
      synchronized(_sync) {
         try {
            // A failure here aborts construction.
            printLogHeader(isAppend);
         } catch (Exception e) {
            throw new LogArchiveException("Unable to print the log file header.");
         }
      }
   }

}
