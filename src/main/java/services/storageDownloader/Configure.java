/*
 * Manages the stored file entries of the storage downloader service by dispatching named commands,
 * received through eval, to one instance of each nested Command class, created by reflection in
 * the constructor. The commands read and change the receiver's service data, a map keyed by
 * generated ids such as "file_3". Add and Remove also notify observers through the object store.
 * Add checks the uploaded file under the working directory, may run a type-specific parser, takes
 * a new id from a persistent counter, drops any entry with the same path and then stores the
 * details. Remove and RemoveAll delete the stored file and its companion files, and only touch
 * paths that resolve inside the working directory.
 */
package services.storageDownloader;

import org.apache.oro.text.regex.MalformedPatternException;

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
import core.OperationElem;
import core.StringElem;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import logging.Severity;
import logging.log;

import services.ServiceManager;

import util.Debug;
import util.FileNameOps;
import util.Parameter;

/**
* A Configure object manages the stored file attribute information for the StorageDownloaderService.
* 
*/

final public class Configure extends OperationElem {
	/**
	 * The constructor turns each name into the nested class name Configure$<name>Command, so a new
	 * name here needs a nested class with exactly that name and the suffix, or construction
	 * throws.
	 */
	private static final String[] supportedCommands = 
	new String[] {"Get", "Add", "CheckExistence", "ListStorageDownloaderTypes", "List", "Remove", "RemoveAll" };
	private static final String LoggingId = "services.storageDownloader";
	private static final String MsgGet = "StorageDownloader Configure: get()- ";
	private static final String MsgCheckExistence = "StorageDownloader Configure: checkExistence()- ";
	private static final String MsgSet = "StorageDownloader Configure: set()- ";
	private static final String MsgRemove = "StorageDownloader Configure: remove()- ";
	private static final String MsgRemoveAll = "StorageDownloader Configure: removeAll()";
	private static final String MsgList = "StorageDownloader Configure: list()";
	private static final String MsgListStorageDownloaderTypes = "StorageDownloader Configure: listStorageDownloaderTypes()";
	private static final String Saved = "Saved";
	private static final String Removed = "Removed";
	/**
	 * Stored paths are relative. Every file operation appends them to this prefix, which is the
	 * working-directory parameter plus a separator, read once at class load.
	 */
	private static final String _DEFAULT_FILE_PATH = new StringBuffer().append(Parameter.get("directories.workingDir")).append(File.separator).toString();
	/**
	 * Returned as is by Add whenever the upload is rejected or any exception occurs during it.
	 */
	private static final Element additionError;
	/**
	 * Returned for types that need no parsing; it has no "Error" key, so Add goes on and stores
	 * the entry.
	 */
	private static final Element parsingResponse;

	static 
	{
		additionError = new MapElem();
		additionError.addChild("Error", new StringElem("FileAdditionError"));

		parsingResponse = new MapElem();
		parsingResponse.addChild("Extension", new StringElem("File parsing Not required - extension unchanged"));
	}

	/**
	 * The first argument is the command name and is removed from the list, so the former second
	 * argument becomes child 0 and is the command's argument. For example, ["Get",
	 * {fileId:"file_3"}] runs GetCommand with the map {fileId:"file_3"}.
	 */
	public Element eval(Element receiver, ListElem arguments) throws ObjectStoreException {
	
		String name = arguments.removeChild(0).stringValue();
		Element parsedArgs = getMethodArgs(arguments);
		Command command = getCommand(name, parsedArgs);

		return command.execute(receiver, parsedArgs);
	}
   
	/**
	 * Unknown names throw ObjectStoreException carrying the requested name, before any stored data
	 * is touched.
	 */
	private Command getCommand(String commandName, Element argument) {
		if (!availableCommands.containsKey(commandName))
			throw new ObjectStoreException(new StringBuffer("Invalid method requested: ").append(commandName).toString());

		return (Command)availableCommands.get(commandName);
	}
  
	/**
	 * Gives null when only the command name was passed, which is what List,
	 * ListStorageDownloaderTypes and RemoveAll require.
	 */
	private Element getMethodArgs(Element arguments) {		
			return arguments.hasChild(0) ? arguments.getChild(0) :
				null;
	}
    
  	/**
  	 * Builds the observer payload from type, path and an optional description. Only a missing
  	 * description is tolerated; a missing type or path is not caught here.
  	 */
  	private static Element getUserData(Element data) {
		 
		MapElem newData= new MapElem();
		newData.addChild("type", data.getChild("type"));
		newData.addChild("path",data.getChild("path"));
		try
		{
			newData.addChild("description",data.getChild("description"));
		}
		catch(NoSuchElementException e)
		{
			// description is optional
		}
	 
		return newData;
	}
	
	/**
	 * Reads the counter, stores the counter plus 1, and names the entry after the old value. For
	 * example, a stored _fileId of 4 gives "file_4" and leaves 5. If reading the counter throws
	 * ObjectStoreException, numbering starts at 0.
	 */
	private static Element newFileId() {
		Element fileId = getFileId();
		setFileId(fileId.numberValue().longValue() + 1);
		return new StringElem(new StringBuffer("file_").append(fileId.stringValue()).toString());
	}

	private static Element getFileId() {
		Element fileId;
		try {
			fileId = ServiceManager.getPersistentData().getChild("_fileId");
		} catch (ObjectStoreException ose) {
			fileId = new NumberElem(new Long(0));
		}
		return fileId;
	}

	/**
	 * Overwrites the counter held under "_fileId" in the service manager's persistent data.
	 */
	private static void setFileId(long newFileId) {
		ServiceManager.getPersistentData().addChild("_fileId", new NumberElem(new Long(newFileId)));
	}

	/**
	 * This method deletes the files described in ServiceData from HDD
	 */
	private static void deleteRelatedFiles(Element file) {
		//For a File uploaded we would have the following supplementary files created described by their extension
		//xxx.fls
		//xxx.dsk
		//xxx.pfb [FontType1]
		//xxx.PFB [FontType1]
		//Hence deleting all of them

		String type = file.getChild("type").stringValue();
		String filePath = file.getChild("path").stringValue() ;

		String flsFile;
		String dskFile;

		// the path without its extension, keeping the dot
		String prefix = filePath.substring(0, filePath.lastIndexOf('.') + 1);

		// Example: "fonts/a.pfb" gives the prefix "fonts/a.", hence "fonts/a.dsk" and
		// "fonts/a.fls". A path without a dot gives an empty prefix, so plain "dsk" and "fls" are
		// tried.
		dskFile = new StringBuffer().append(prefix).append("dsk").toString();
		flsFile = new StringBuffer().append(prefix).append("fls").toString();

		// Each call handles and logs its own failure, so a missing companion file does not stop
		// the deletions that follow.
		deleteFileOrLogFailure(filePath);
		deleteFileOrLogFailure(dskFile);
		deleteFileOrLogFailure(flsFile);

		// FontType1 files may also have a '.pfb' or '.PFB' copy,
		// therefore we need to check for both.
		//
		if (type.equals("FontType1")) {
			String pfbFile_lower = new StringBuffer().append(prefix).append("pfb").toString() ;
			String pfbFile_upper = new StringBuffer().append(prefix).append("PFB").toString() ;

			deleteFileOrLogFailure(pfbFile_lower);
			deleteFileOrLogFailure(pfbFile_upper);
		}
	}

	/**
	 * Helper method for deleting file with meaningful error logging.
	 * A missing file is logged at info level; a file that is not a
	 * normal file or cannot be deleted is logged at error level.
	 * 
	 * @param fileName file name
	 */
	private static void deleteFileOrLogFailure(String fileName) {
	    // The containment check comes before the existence check, so a path that escapes the
	    // working directory, for example through "..", is never probed or deleted. The catch-all
	    // keeps every failure from reaching the callers.
	    try{
		File file = new File(new StringBuffer().append(_DEFAULT_FILE_PATH).append(fileName).toString());

		if(!isInsideWorkingDir(file)){
		    log.write(LoggingId, Severity.ERROR, new StringBuffer().append("File ").append(fileName).append(" is outside the working directory!").toString());
		    return;
		}
		if(!file.exists()){
		    log.write(LoggingId, Severity.INFORMATION, new StringBuffer().append("File ").append(fileName).append(" does not exist!").toString());
		    return;
		}
		if(!file.isFile()){
		    log.write(LoggingId, Severity.ERROR, new StringBuffer().append("File ").append(fileName).append(" is not a normal file!").toString());
		    return;
		}
		if(!file.delete())
		    log.write(LoggingId, Severity.ERROR, new StringBuffer().append("File ").append(fileName).append(" is currently in use.").toString());
	    }catch(Exception ex){
		log.write(LoggingId, Severity.ERROR, new StringBuffer().append("Unexpected error deleting ").append(fileName).append(". Error : ").append(ex).toString());
	    }
	}

	/**
	 * Tells whether the given file lies within the working directory.
	 *
	 * @param file file to check
	 * @return true if the file resolves to a location inside the working directory
	 */
	private static boolean isInsideWorkingDir(File file) {
		// Canonical paths resolve ".." and links before the comparison. Adding the separator to
		// the base keeps a sibling such as /data/work2/x from matching the base /data/work. An
		// IOException is treated as outside.
		try {
			String base = new File(_DEFAULT_FILE_PATH).getCanonicalPath();
			String target = file.getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Each command gets the receiver and the single argument extracted by eval; execute's result
	 * is returned directly to the caller of eval.
	 */
	private interface Command {
		 public abstract void checkPreconditions(Element argument);
		 public abstract Element execute(Element receiver, Element argument);
		 public abstract void checkPostcondition(Element result);
	}
    
	/**
	 * Builds one instance per supported name. Any reflection failure is reported with the class
	 * name that was being built, and the finished map is made unmodifiable.
	 */
	public Configure() {
		Map commands = new HashMap(supportedCommands.length);
		String commandName = null;
		try {
			for (int i = 0; i < supportedCommands.length; i++) {
				commandName = new StringBuffer().append(getClass().getName()).append("$").append(supportedCommands[i]).append("Command").toString();
				commands.put(supportedCommands[i], Class.forName(commandName).newInstance());
			}
		} catch(Exception e) {
			throw new ObjectStoreException(new StringBuffer("Error instantiating class: ").append(commandName).toString());
		}
		availableCommands = Collections.unmodifiableMap(commands);
	}
    
	/**
	 * Filled once per Configure instance. The command objects hold no state of their own, so one
	 * instance serves every call.
	 */
	private final Map availableCommands;
    
	private static class AddCommand implements Command {
		public void checkPreconditions(Element arguments) {
			Debug.require("must be MapElem", arguments instanceof MapElem);
		}
    
		/**
		 * The order matters: parseFile first normalises the path and records size and name, then
		 * the new id is taken. The old entry with the same path is dropped before the new entry is
		 * stored, then observers receive "Saved", the id and the user data.
		 */
		public Element execute(Element receiver, Element arguments) {

			try {
				Element resultData = this.parseFile(arguments);
				// Parse failures come back as a map with an "Error" key and are passed to the
				// caller unchanged; nothing is stored.
				if ( resultData.hasChild("Error") ) {
						return resultData;
				}

				arguments.addChild("parseResult", resultData);

				Element fileId = newFileId();
				arguments.addChild("fileId", fileId);

				// This must run before the new entry is added. Otherwise the scan, which matches
				// on path, could find and remove the new entry itself.
				removeExistingFile(receiver, arguments);

				log.write(LoggingId, Severity.INFORMATION, new StringBuffer(MsgSet).append(fileId.stringValue()).toString());
				services.Service.getServiceData(receiver).addChild(fileId.stringValue(), arguments);
				 
				// Notify observers
				ListElem changeDescription = 
					new ListElem().add(Saved).add(fileId).add(getUserData(arguments));
				ObjectStore.callMethod(receiver, "notifyObservers", new ListElem().add("change").add(changeDescription));

				return arguments;

			} catch (Exception e) {
			  return additionError;
			}
		}
		 
		public void checkPostcondition(Element result) {
			Debug.ensure("must be a MapElem", result instanceof MapElem);
		}
		 
		/**
		 * Changes fileDetails in place by adding the normalised path, size and name, and for some
		 * types a changed path. It returns additionError, a FileShort error, parsingResponse or
		 * the parser's result.
		 */
		private Element parseFile(Element fileDetails) 
		{
			String type = fileDetails.getChild("type").stringValue();
			String filename;

			/*
			 * normalise the path separators of the stored path
			 */
			try {
				// The stored path is replaced by the converted form, so every later step and the
				// stored entry use it. A pattern error rejects the upload.
				fileDetails.addChild(
					"path",
					new StringElem(
						FileNameOps.substitutePathSep(
							fileDetails.getChild("path").stringValue())));
			}

			catch (MalformedPatternException e) {
			return additionError;
			}

			filename= fileDetails.getChild("path").stringValue();

			File file = new File(new StringBuffer().append(_DEFAULT_FILE_PATH).append(filename).toString());

			// Checked before any access to the file, so an upload path resolving outside the
			// working directory is rejected.
			if (!isInsideWorkingDir(file))
			return additionError;

			if (!file.exists())
			return additionError;

			// A zero-length file is rejected with "FileShort"; existence has already been checked
			// above.
			if (file.length() <= 0) {
				return new MapElem().add("Error", new StringElem("FileShort"));
			}

			// The size of the uploaded file is recorded now and may be replaced by
			// modifyAttributes after a successful parse.
			fileDetails.addChild("size", new NumberElem(new Long(file.length())));

			// Directory and extension are stripped off the file name;
			// the name is what CheckExistence compares against.

			String name = filename.substring(filename.lastIndexOf(File.separator)+1, filename.lastIndexOf('.'));
			// The name is the path minus its directory and its last extension; for example,
			// "fonts/Arial.pfb" gives "Arial". A path with no dot makes the substring throw, and
			// execute turns that into additionError.
			fileDetails.addChild("name", new StringElem(name));

			// These types skip parsing; parsingResponse has no "Error" key, so Add still stores
			// the entry.
			if (type.equals("OverlayPS") || type.equals("FontPCLBitmapped")) {
				return parsingResponse;
			}

			else {
				Element resultData = new MapElem();

				ParserWrapper parserWrapper = ParserWrapper.getParserWrapper(type);

				resultData = parserWrapper.parse(file);

				// On a parse error the upload is deleted along with the derived file it may have
				// produced: .PFA for FontType1, and .prn for the PCL overlays.
				if ( resultData.hasChild("Error") ) {
					if (file.exists()) {
						file.delete();
					}

					// Deleting the related files for erroneous model,
					// if it exists

					if (type.equals("FontType1")) {
						removeErroneousFile(filename, "PFA");
					}

					else if (type.equals("OverlayPCL5") 
						     || type.equals("OverlayPCLXL")) {
						removeErroneousFile(filename,"prn");
					}
				}

				else {
					// On success the entry for these types points at the derived file instead of
					// the upload, and its size is taken from that file.
					if (type.equals("FontType1")) {
						modifyAttributes(fileDetails, "PFA");
					}

					else if (type.equals("OverlayPCL5") 
							 || type.equals("OverlayPCLXL")) {
						modifyAttributes(fileDetails,"prn");
					}
				}

				return resultData;
			}
		}

		/**
		 * Swaps the last extension, keeping the dot. For example, "fonts/a.pfb" with "PFA" gives
		 * "fonts/a.PFA".
		 */
		public void removeErroneousFile(String filename, String extension) {
			String fileName = new StringBuffer().append(filename.substring(0, filename.lastIndexOf('.') + 1)).append(extension).toString();

			File fileModel = new File(new StringBuffer().append(_DEFAULT_FILE_PATH).append(fileName).toString());

			if (fileModel.exists()) {
				fileModel.delete();
			}
		}

		/**
		 * If the derived file is missing, File.length gives 0, so the stored size becomes 0.
		 */
		public void modifyAttributes(Element fileDetails, String extension) {
			String filename = fileDetails.getChild("path").stringValue();

			String fileName = new StringBuffer().append(filename.substring(0, filename.lastIndexOf('.') + 1)).append(extension).toString();

			fileDetails.addChild("path", new StringElem(fileName));

			File file = new File(new StringBuffer().append(_DEFAULT_FILE_PATH).append(fileName).toString());

			// modifying the size parameter to new file size

			fileDetails.addChild("size", new NumberElem(new Long(file.length())));
		}

		// If for a file, uploaded again identified by the path, a description already exists
		// Then remove that description
		public void removeExistingFile(Element receiver, Element arguments){

			// Paths are compared as exact strings, both already normalised by parseFile. The
			// iterator is advanced with next() only when there is no match, and a match ends the
			// loop, so at most one old entry is removed.
			String tmpPath =arguments.getChild("path").stringValue();
			Element serviceData=services.Service.getServiceData(receiver);
			ElementIterator myIterator = serviceData.iterator();
			String tmpKey;
			String tmpPath2;

			while (myIterator.hasNext()) {
				tmpKey = myIterator.nextName();
				tmpPath2 = serviceData.getChild(tmpKey).getChild("path").stringValue();
				if(tmpPath.equals(tmpPath2)){

						// Only the .dsk and .fls companions are deleted, because the main file at
						// this path is the new upload. Exceptions are swallowed so the upload
						// still completes.
						try{
							// the path without its extension, keeping the dot
							String prefix = tmpPath2.substring(0, tmpPath2.lastIndexOf('.') + 1);

							deleteFileOrLogFailure(new StringBuffer().append(prefix).append("dsk").toString());
							deleteFileOrLogFailure(new StringBuffer().append(prefix).append("fls").toString());
							
							//remove description
							serviceData.removeChild(tmpKey);
							}
						catch(Exception e){
						}
						break;
					}
					else
					{					
						//step to next
						myIterator.next();
					}
				}
		}

		AddCommand() {
		}
	}
    
	private static final class CheckExistenceCommand implements Command {
		public void checkPreconditions(Element arguments) {
			Debug.require("must be MapElem", arguments instanceof MapElem);
		}
    
		/**
		 * A linear scan that matches both type and the name recorded by Add's parseFile; it
		 * returns TRUE at the first match.
		 */
		public Element execute(Element receiver, Element arguments) {

			log.write(LoggingId, Severity.INFORMATION, MsgCheckExistence);

			String fileType = arguments.getChild("type").stringValue();
			String fileName = arguments.getChild("name").stringValue();

			Element serviceData = services.Service.getServiceData(receiver);
			ElementIterator myIterator = serviceData.iterator();

			while (myIterator.hasNext()) {
				Element key = myIterator.next();
				if (fileType.equals(key.getChild("type").stringValue()) &&
					fileName.equals(key.getChild("name").stringValue())) {
					return BooleanElem.TRUE;
				}
			}

			return BooleanElem.FALSE;
		}
		 
		public void checkPostcondition(Element result) {
			Debug.ensure("must be a BooleanElem", result instanceof BooleanElem);
		}

		CheckExistenceCommand() {
		}
	}
    
	private static class GetCommand implements Command {
		public final void checkPreconditions(Element arguments) {
			if (arguments == null)
				throw new ObjectStoreException("Required Argument missing");
		}
    
		/**
		 * Looks the entry up by its id key; unlike List, it adds no "fileId" field to the result.
		 */
		public Element execute(Element receiver, Element arguments) {
			String fileId = arguments.getChild("fileId").stringValue();
			log.write(LoggingId, Severity.INFORMATION, new StringBuffer(MsgGet).append(fileId).toString());
			return services.Service.getServiceData(receiver).getChild(fileId);
		}
		 
		public void checkPostcondition(Element result) {
			Debug.ensure("must be a MapElem", result instanceof MapElem);
		}

		GetCommand() {
		}
	}
    
	private static final class ListCommand implements Command {
		public void checkPreconditions(Element arguments) {
			if (arguments != null) {
				throw new ObjectStoreException("Expected no parameters!");
			}
		}
    
		/**
		 * Each entry is cloned before "fileId" is set, so building the listing leaves the stored
		 * entries unchanged. For example, key "file_2" yields {file_2: {..., fileId:"file_2"}}.
		 */
		public Element execute(Element receiver, Element arguments) {
			Element serviceData = services.Service.getServiceData(receiver);

			Element rtr = new MapElem();
			log.write(LoggingId, Severity.INFORMATION, MsgList);

			ElementIterator myIterator = serviceData.iterator();

			while (myIterator.hasNext()) {

				String tempKey = myIterator.nextName();
				MapElem storedValue= (MapElem) serviceData.getChild(tempKey).clone();
				storedValue.addChild("fileId", new StringElem(tempKey));
				rtr.addChild(tempKey, storedValue);
				myIterator.next();
			}
			return rtr;
		}
		 
		public void checkPostcondition(Element result) {
			Debug.ensure("must be a map", result instanceof MapElem);
		}

		ListCommand() {
		}
	}
    
	private static class ListStorageDownloaderTypesCommand implements Command {
		public final void checkPreconditions(Element arguments) {
			if (arguments != null)
				throw new ObjectStoreException("Expected no parameters!");
		}
    
		public Element execute(Element receiver, Element arguments) {
			log.write(LoggingId, Severity.INFORMATION, MsgListStorageDownloaderTypes);
			// Returns the object store attribute "StorageDownloaderTypes" without reading service
			// data.
			return ObjectStore.getAttribute("StorageDownloaderTypes");
		}
		 
		public void checkPostcondition(Element result) {
			Debug.ensure("must be a MapElem", result instanceof MapElem);
		}

		ListStorageDownloaderTypesCommand() {
		}
	}
    
	private static final class RemoveCommand implements Command {
		public void checkPreconditions(Element arguments) {
			if (arguments == null)
				throw new ObjectStoreException("Required Argument missing");
		}
    
		/**
		 * The files are deleted while the entry still exists, since its type and path name them.
		 * The entry removed afterwards supplies the "Removed" notification payload.
		 */
		public Element execute(Element receiver, Element arguments) {
			Element serviceData = services.Service.getServiceData(receiver);
			Element description;

			String fileId =arguments.getChild("fileId").stringValue();
			log.write(LoggingId, Severity.INFORMATION, new StringBuffer(MsgRemove).append(fileId).toString());

			// Deleting the related files
			
			deleteRelatedFiles(serviceData.getChild(fileId));
			
			description = serviceData.removeChild(fileId);

			// post change description
			ListElem changeDescription =new ListElem().add(Removed).add(fileId).add(getUserData(description));

			ObjectStore.callMethod(receiver, "notifyObservers", new ListElem().add("change").add(changeDescription));

			return NullElem.getInstance();
		}
		 
		public void checkPostcondition(Element result) {
			Debug.ensure("must return NullElem", result.equals(NullElem.getInstance()));
		}

		RemoveCommand() {
		}
	}
    
	private static final class RemoveAllCommand implements Command {
		public void checkPreconditions(Element arguments) {
			if (arguments != null)
				throw new ObjectStoreException("Expected no parameters!");
		}
    
		/**
		 * Iterates a clone so that removing keys from the live service data does not disturb the
		 * iteration. Unlike Remove, it sends no observer notification.
		 */
		public Element execute(Element receiver, Element arguments) {
			log.write(LoggingId, Severity.INFORMATION, MsgRemoveAll);

			Element serviceData = services.Service.getServiceData(receiver);
			Element serviceDataCopy = (Element) serviceData.clone();

			ElementIterator myIterator = serviceDataCopy.iterator();
  
			while (myIterator.hasNext()) {

				String tmpKey = myIterator.nextName();

				//Deleting the related files corresponding to the files being deleted
				deleteRelatedFiles(serviceDataCopy.getChild(tmpKey));

				serviceData.removeChild(tmpKey);

				myIterator.next();
			}

			return NullElem.getInstance();
		}
		 
		public void checkPostcondition(Element result) {
			Debug.ensure("must return NullElem", result.equals(NullElem.getInstance()));
		}

		RemoveAllCommand() {
		}
	}
}
