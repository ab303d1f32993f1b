/*
 * Prepares files from the working directory for download to a device's Disk or Flash storage and
 * hands them to the FileDownloadRequest rule. evaluate looks up the device's entries in the
 * parameters given to the constructor. checkDownloadParams builds each target file, sums the sizes
 * per target and compares them with the capacities, and removes failing entries from that same
 * element. createDownloadableFiles writes a .dsk or .fls file through createFileToBeDownloaded,
 * which wraps the source bytes in a header and trailer chosen by file type. The outcome is
 * returned as a map with a state and, on failures, a failureReport.
 */
package services.storageDownloader;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.NumberElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;
import core.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import logging.Severity;
import logging.log;

import util.ApplyMethodAdapter;
import util.Parameter;

/* Class that implements to download files to devices
 * References the storage targets:
 *  - Disk
 *  - Flash
 *
 * Performs the following functions:
 *  - Checks the storage targets and their capacities
 *  - Takes the file(s) in the working directory and copies them to appropriate
 *      target files for Disk and or Flash
 *  - Reports success or failure in the returned state
 */
final public class StorageDownloaderTaskMethod extends ApplyMethodAdapter
{
    private static final String LoggingId = "services.storageDownloader";
    private static final String Success = "StorageDownloaderTaskMethod: Successful storageDownloader- ";
    private static final String Failure = "StorageDownloaderTaskMethod: Failure storageDownloader- ";
    private static final String GeneralError = "StorageDownloaderTaskMethod: General Exception- ";
    private static final String ObjectStoreError =
        "StorageDownloaderTaskMethod: Object Store Exception- ";
    /**
     * Resolved once, when the class loads; every source and generated file name is appended to it.
     */
    private static final String _DEFAULT_FILE_PATH = Parameter.get("directories.workingDir")
       + java.io.File.separator;

    /**
     * Keyed by device identifier; each child holds per-file entries that are read and removed by
     * index.
     */
    private Element _storageDownloaderParameters;

    /* Looks up the download parameters of the device, checks them and
     * passes the remaining ones to the FileDownloadRequest rule.
     */
    public core.Element evaluate ( core.Element arg )
    {
        String deviceIdentifier = arg.stringValue();
        Element result = new MapElem();

        try
        {
            // Try getting the OBJECT. If the object cannot be found,
            // then the method should handle it
            ObjectStore.getObject(deviceIdentifier);

            try
            {
                Element deviceParameters =
                    _storageDownloaderParameters.getChild(deviceIdentifier);
		// Failing entries are removed from deviceParameters itself, so the rule below only sees
		// the entries that passed.
		checkDownloadParams(deviceParameters, result);
		Element ruleResult = BooleanElem.TRUE;
		// When no entries are left, the rule is not called and only the failureReport check
		// decides the state; an empty list with no failureReport counts as success.
		if (deviceParameters.getNumChildren() != 0) {
		  ruleResult = ObjectStore.callRule("FileDownloadRequest", (new ListElem().add(deviceIdentifier).add(deviceParameters)));
		}

		// checkDownloadParams could change deviceParameters
		if (result.hasChild("failureReport")) {
		  ruleResult = BooleanElem.FALSE;
		}


		// A failure found by checkDownloadParams allows no retries, while a rule that returned
		// false may be retried up to the count set in the constructor.
		if (ruleResult.booleanValue()) {
		  setSuccessful(arg);
		  result.addChild("state", services.Service.RC_SUCCESS_ELEM);
		  log.write(LoggingId, Severity.INFORMATION, Success + deviceIdentifier);
                } else if (result.hasChild("failureReport")) {
		  // The failed entries were taken out of deviceParameters, so a retry would only report
		  // a success for the files that were left.
		  setFailedNoRetries(arg);
		  result.addChild("state", services.Service.RC_ERROR_ELEM);
		  log.write(LoggingId, Severity.INFORMATION, Failure + deviceIdentifier);
                } else {
		  setFailed(arg);
		  result.addChild("state", services.Service.RC_ERROR_ELEM);
		  log.write(LoggingId, Severity.INFORMATION, Failure + deviceIdentifier);
                }

            }
	    catch (ObjectStoreException oe) {
                // A store error from the rule call leaves retries allowed; any other exception
                // stops them.
                setFailed(arg);
                result.addChild("state", services.Service.RC_ERROR_ELEM);
                log.write(LoggingId,
                        Severity.ERROR, ObjectStoreError , oe );
	    }
            catch(Exception e)
            {
                setFailedNoRetries(arg);
                result.addChild("state", services.Service.RC_ERROR_ELEM);
                log.write(LoggingId, Severity.ERROR,
                     GeneralError, e);
            }
        }
        catch(ObjectStoreException oe)
        {
            // Only getObject can throw into this catch, because every exception from the inner
            // block is caught there; the device is gone, so retrying cannot help.
            setFailedNoRetries(arg);
            result.addChild("state", services.Service.RC_ERROR_ELEM);
            log.write(LoggingId, Severity.WARNING,
		      new StringBuffer().append("The specified device, ").append(deviceIdentifier).append(", is no longer in the ObjectStore.").toString());
        }
        return result;
    }

    /**
     * Fills result with a secondaryDevices map of the device names seen. When a check fails, it
     * also adds a failureReport holding noSuchStorage, fileParsingError and notEnoughMemory maps
     * of the failing targets or source paths.
     */
    private void checkDownloadParams( Element deviceParameters, Element result ) {
      Element failureReport = new MapElem();
      Element noSuchStorage = new MapElem();
      Element notEnoughMemory = new MapElem();
      Element fileParsingError = new MapElem();
      boolean noSuchStorageFailure = false;
      boolean notEnoughMemoryFailure = false;
      boolean fileParsingFailure = false;
      boolean diskReqd = false;
      boolean flashReqd = false;
      long diskCapacity = 0;
      long flashCapacity = 0;
      long diskSizeReqd = 0;
      long flashSizeReqd = 0;
      Element secondaryDevices = new MapElem();
      result.addChild("secondaryDevices", secondaryDevices);


      // Iterates over a clone so that entries can be removed from deviceParameters during the
      // loop; i tracks the current entry's position in the shrinking original.
      Element deviceParamsCopy = (Element)deviceParameters.clone();
      int i = 0;
      for (ElementIterator iter =  deviceParamsCopy.iterator(); iter.hasNext();) {
	MapElem fileParams = (MapElem)(iter.next());
	String deviceName = fileParams.getChild("deviceName").stringValue();
	secondaryDevices.addChild(deviceName, NullElem.getInstance());
	String target = fileParams.getChild("target").stringValue();
	try {

	  Element targetParams = fileParams.getChild("storageInfo").getChild(target);
	  String sourceFile = fileParams.getChild("path").stringValue();
	  long file_size = createDownloadableFiles(fileParams);
	  if (file_size == 0) {
	    fileParsingError.addChild(sourceFile, NullElem.getInstance());
	    failureReport.addChild("fileParsingError", fileParsingError);
	    result.addChild("failureReport", failureReport);

	    fileParsingFailure = true;
	    deviceParameters.removeChild(i);
	    // Removing shifts the later entries down one, so i is stepped back before the increment
	    // below. With entries A, B and C, if B fails at i = 1, then C moves to index 1 and i is 1
	    // again when C is handled.
	    --i;
	  }
	  else {
	    // Copies the path that createDownloadableFiles has just set on the iterated entry, the
	    // generated .dsk or .fls name, into a name child of the matching original entry.
	    deviceParameters.getChild(i).addChild("name", fileParams.getChild("path"));
	    if ("Disk".equals(target)) {
	      // Each Disk entry overwrites the capacity with its own storageInfo value, while the
	      // sizes add up. A target other than Disk or Flash counts against neither.
	      diskCapacity =  targetParams.numberValue().longValue();
	      diskSizeReqd += file_size;
	      diskReqd = true;
	    }
	    else
	      if ("Flash".equals(target)) {
		flashCapacity = targetParams.numberValue().longValue();
		flashSizeReqd += file_size;
		flashReqd = true;
	      }
	  }



	}
	catch (NoSuchElementException ne) {
	  // Reached when a lookup inside the try raises NoSuchElementException, such as storageInfo
	  // having no child for the target. createDownloadableFiles catches its own exceptions and
	  // reports them as a size of 0.
	  noSuchStorage.addChild(target, NullElem.getInstance());
	  failureReport.addChild("noSuchStorage", noSuchStorage);
	  result.addChild("failureReport", failureReport);

	  noSuchStorageFailure = true;
	  deviceParameters.removeChild(i);
	  --i;
	}

	++i;

      }

      // compare the summed sizes with the capacities
      if (diskReqd && (diskSizeReqd > diskCapacity)) {
	// Every file for the target is dropped, not only the excess. Two Disk files of 300 and 400
	// with a capacity of 600 give 700 > 600, so both are removed.
	notEnoughMemory.addChild("Disk", NullElem.getInstance());
	failureReport.addChild("notEnoughMemory", notEnoughMemory);

	notEnoughMemoryFailure = true;
	// removeTarget changes the element it is given, so the caller's list loses these entries too.
	deviceParameters = removeTarget(deviceParameters, "Disk");
      }
      if (flashReqd && (flashSizeReqd > flashCapacity)) {
	notEnoughMemory.addChild("Flash", NullElem.getInstance());
	failureReport.addChild("notEnoughMemory", notEnoughMemory);

	notEnoughMemoryFailure = true;
	deviceParameters = removeTarget(deviceParameters, "Flash");
      }

      if (noSuchStorageFailure || notEnoughMemoryFailure || fileParsingFailure){
	result.addChild("failureReport",failureReport);
      }

    }


    /**
     * Removes, in place, every entry whose target equals the given one and returns the same
     * element. i advances only past kept entries, since each removal moves the next entry into
     * position i.
     */
    private Element removeTarget(Element deviceParameters, String target) {
      Element deviceParamsCopy = (Element)deviceParameters.clone();

      int i = 0;
      for (ElementIterator iter =  deviceParamsCopy.iterator(); iter.hasNext();) {
	Element fileParams = iter.next();
	String fileTarget = fileParams.getChild("target").stringValue();
	if (target.equals(fileTarget)) {
	  deviceParameters.removeChild(i);
	}
	else {
	  ++i;
	}

      }
      return deviceParameters;
    }

    /**
     * Returns the size of the generated file, or 0 when the target is neither Disk nor Flash, the
     * write failed, or any step threw. The caller treats 0 as a parsing failure.
     */
    private long createDownloadableFiles(Element fileParams) {

      long file_size = 0;

      try {
	String sourceFilename = (fileParams.getChild("path")).stringValue();
	File sourceFile = new File(_DEFAULT_FILE_PATH+sourceFilename);
	// Keeps the name up to and including its last dot, so logo.pcl gives the targets logo.dsk and
	// logo.fls. A name with no dot gives an empty prefix, and the files become dsk and fls.
	String filePrefix = sourceFilename.substring(0, sourceFilename.lastIndexOf('.') + 1);
	File diskFile = new File(_DEFAULT_FILE_PATH+filePrefix+"dsk");
	File flashFile = new File(_DEFAULT_FILE_PATH+filePrefix+"fls");
	String target = (fileParams.getChild("target")).stringValue();

	// File.length gives 0 when the source does not exist.
	fileParams.addChild("sourceFileSize", new NumberElem(new Long(sourceFile.length())));

     	String type = (fileParams.getChild("type")).stringValue();

	if (type.equals("OverlayPCL5") || (type.equals("FontPCLBitmapped"))) {
	  String deviceName = (fileParams.getChild("deviceName")).stringValue();
	  // Each printer gets its own file, with its own id, in a directory named after it.
	  filePrefix = deviceName + File.separator + filePrefix;
	  diskFile = new File(_DEFAULT_FILE_PATH+filePrefix+"dsk");
	  flashFile = new File(_DEFAULT_FILE_PATH+filePrefix+"fls");
	  // Creates the per-device directory under the working directory so that the writer can open
	  // the file there.
	  diskFile.getParentFile().mkdirs();
	  // The id assigned is one above the highest found among the device's files on this target.
	  Element storageDevice = getFileAttribFromStorageDevice(deviceName, target);
	  if (type.equals("OverlayPCL5")) {
	    String fileId = getPCL5FileId(storageDevice);
	    fileParams.addChild("PCL5FileId",
		  new StringElem(fileId));
	  }
	  else {
	    String fileId = getPCLBitMapFileId(storageDevice);
	    fileParams.addChild("PCLBitMapFileId",
		  new StringElem(fileId));
	  }


	}

	// The path is replaced, and a size returned, only when the write succeeded.
	if ("Disk".equals(target) && createFileToBeDownloaded(fileParams,
	                sourceFile, diskFile).booleanValue()){
	                    fileParams.addChild("path", new StringElem(filePrefix+"dsk"));
	  		    file_size = diskFile.length();
	}
	if ("Flash".equals(target) && createFileToBeDownloaded(fileParams,
			sourceFile, flashFile).booleanValue()) {
			    fileParams.addChild("path", new StringElem(filePrefix+"fls"));
	  		    file_size = flashFile.length();
	}
      }
      catch (Exception e) {
	file_size = 0;
      }
      return file_size;

    }


    /**
     * Asks the device's storageManagement.files object for its listing of the given target and
     * returns the listing child of the answer.
     */
    public static Element getFileAttribFromStorageDevice(String deviceName, String target){
	    String methodName = "listing";
	    Element answerElem;

	    String s = deviceName+".storageManagement.files";
	    answerElem = ObjectStore.callMethod(s, methodName,
		    (new ListElem().add(target)));
	    return answerElem.getChild("listing");
    }

    /**
     * Looks at entries that have a fileName and whose fileInfo contains PCL 5 macro, and returns
     * one above the highest numeric id. For 3.mac and 12.mac it returns 13, and with no match it
     * returns 0. Any exception, such as a number too large for int, also gives 0.
     */
    public static String getPCL5FileId(Element storageDevice){
      String higher = "-1";
      ElementIterator  iter = storageDevice.iterator();
      try {
	while (iter.hasNext()) {
	  Element fileInfo = iter.next();
	  if (!(fileInfo.hasChild("fileInfo"))
	      || (fileInfo.getChild("fileInfo").stringValue().lastIndexOf("PCL 5 macro") == -1)
	      || (!(fileInfo.hasChild("fileName")))) {
	    continue;
	  }
	  // The id is the numeric part of the file name before its last dot. A name that is not
	  // numeric there is passed over.
	  String fileId = (fileInfo.getChild("fileName").stringValue()).substring(0, fileInfo.getChild("fileName").stringValue().lastIndexOf('.'));
	  if (!fileId.matches("[0-9]+")) continue;
	  if (Integer.parseInt(fileId) > Integer.parseInt(higher)) {
	    higher = fileId;
	  }
	}

	return Integer.toString(Integer.parseInt(higher) + 1);
      }
      catch (Exception e) {
	return "0";
      }
    }


    /**
     * Does the same scan for PCL bitmap font entries, taking the id from the first five
     * characters. For 00042abc the id is 42 and the result is 43, returned without leading zeros.
     */
    public static String getPCLBitMapFileId(Element storageDevice){
      String higher = "-1";
      ElementIterator  iter = storageDevice.iterator();
      try {
	while (iter.hasNext()) {
	  Element fileInfo = iter.next();
	  if (!(fileInfo.hasChild("fileInfo")) || (fileInfo.getChild("fileInfo").stringValue().lastIndexOf("PCL bitmap font") == -1)  || (!(fileInfo.hasChild("fileName")))) {
	    continue;
	  }
	  // The id is the first five characters of the file name. A shorter or non-numeric name is
	  // passed over.
	  if (!fileInfo.getChild("fileName").stringValue().matches("[0-9]{5}.*")) continue;
	  String fileId = (fileInfo.getChild("fileName").stringValue()).substring(0, 5);
	  if (Integer.parseInt(fileId) > Integer.parseInt(higher)) {
	    higher = fileId;
	  }
	}
	return Integer.toString(Integer.parseInt(higher) + 1);
      }
      catch (Exception e) {
	return "0";
      }
    }


 /**
  * Returns TRUE without writing when destFile already exists and the type is neither OverlayPCL5
  * nor FontPCLBitmapped. Returns FALSE when the source is missing, and otherwise the result of the
  * write.
  */
 private Element createFileToBeDownloaded( Element fileParams, final File sourceFile,
      File destFile) {

  	    final String type = (fileParams.getChild("type")).stringValue();

	    Task currentTask = Task.getCurrentTask();

	    // Writes the file to be downloaded.
		final Task.Runnable write = new Task.Runnable()
		{
			public Object run()
			{
			    InputStream in = null;
			    RandomAccessFile out = null;
			    try
			    {
				Element result = BooleanElem.TRUE;

				in  = new FileInputStream(sourceFile);
				out = new RandomAccessFile(destFile.toString(), "rw");
				out.seek(0);
				// Mode rw keeps existing contents, so the length is cut to 0; otherwise an older,
				// longer file would leave stale bytes after the new trailer.
				out.setLength(0);
				try {
				// A failing header or trailer only sets FALSE; the copy still runs and the file is
				// still written.
				if (!ParserWrapper.getParserWrapper(type).addHeader(fileParams, out).booleanValue()) {
				  result = BooleanElem.FALSE;
				}

				// Transfer bytes from in to out
				int read;
				byte[] buf = new byte[1024];
				// read returns -1 at end of stream; a read of 0 bytes writes nothing.
				while ((read = in.read(buf)) >= 0)
				{
				    out.write(buf,0, read);
				}
				if (!ParserWrapper.getParserWrapper(type).addTrailer(fileParams, out).booleanValue()) {
				  result = BooleanElem.FALSE;
				}
				}
				catch (Exception e) {
				  result = BooleanElem.FALSE;
				}
				return result;

			    }
			    catch (Exception e)
			    {
				return (BooleanElem.FALSE);
			    }
			    finally
			    {
				try{
				  if (in != null) in.close();
				  if (out != null) out.close();
				}
				catch (IOException ioe){
				  // A return here replaces the result from the try, so a failed close turns a
				  // success into FALSE.
				  return BooleanElem.FALSE;
				}

			    }
			}
		    };

	    // Block the current task until the file to be downloaded has been written. One task at a
	    // time checks and writes, so none takes a file that another is still writing as ready.
		return (Element)currentTask.invokeBlockingResult(new Task.Runnable()
		{
			public Object run()
			{
			  // Locks on the class, so checks and writes from all instances run one at a time.
			  synchronized (StorageDownloaderTaskMethod.class) {
			    // Other types reuse an existing target file, while overlays and bitmapped fonts
			    // carry a per-device id and are always rewritten.
			    if (!("OverlayPCL5".equals(type)) && !("FontPCLBitmapped".equals(type)) && destFile.exists()) {
			      return BooleanElem.TRUE;
			    }

			    if (!sourceFile.exists()) {
			      return BooleanElem.FALSE;
			    }
			    return write.run();
			  }
			}
		    });

    }

    public StorageDownloaderTaskMethod(Element params)
    {
        super();

        _storageDownloaderParameters = params;

        // The retry count comes from services.flash.NumberOfRetries, with 1 passed as the default.
        setNumberOfRetries(Parameter.get("services.flash.NumberOfRetries", 1));
    }
}
