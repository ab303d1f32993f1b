package device.mfp.destinationImpl;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

import logging.Severity;
import logging.log;

import transport.PacketControlInfo;
import transport.PacketVector;

import util.Convert;
import util.Debug;
import util.ObjectModel;
import util.Parameter;

/**
 * Reads and writes the user and host control files of the "Bios" subsystem. The size limits come
 * from the caller on every get and set and are kept in statics, so the last call's values apply to
 * every instance.
 */
abstract class AbstractPermitProxy extends AbstractDestinationProxy {
	private static StringElem _BIOS = new StringElem("Bios");
	private static StringElem _USER_CTRL_FILE = new StringElem("UserControlFile");
	private static StringElem _HOST_CTRL_FILE = new StringElem("HostControlFile");
	private static int _HOST_MAX_FILE_SIZE;
	private static int _USER_MAX_FILE_SIZE;
	private static int _MAX_USERNAME_SIZE;
	private static int _MAX_RECORD_SIZE;
	/**
	 * Shared counter for transId; read takes one value per request and the writer one per packet.
	 */
	private static int _transactionId = 0;

	/** {@inheritDoc} */
	public Element get(Element session, Element vector) {
		// Vector layout: 0 file name, 1 host file size, 2 user file size, 3 user name size, 4
		// record size. Any name other than "UserControlFile" reads the host file.
		_HOST_MAX_FILE_SIZE = vector.getChild(1).intValue();
		_USER_MAX_FILE_SIZE = vector.getChild(2).intValue();
		_MAX_USERNAME_SIZE = vector.getChild(3).intValue();
		_MAX_RECORD_SIZE = vector.getChild(4).intValue();
		Element result = null;
		try {
			if (vector.getChild(0).stringValue().equals("UserControlFile")) {
				result = read(session, new StringElem("UserControlFile"));
			}
			else {
				result = read(session, new StringElem("HostControlFile"));
			}
		}
		catch (Exception e) {
			// read catches its own failures and returns null, so a failed read reaches the caller
			// as null rather than NullElem.
			result = NullElem.getInstance();
		}
		return result;
	}

	/**
	 * Reads the requested data from resource at specified session.
	 * @param session session corresponding to the resource to be read from
	 * @param file file to be read
	 * @return file data as object, or null if reading failed
	 */
	private final Element read(Element session, Element file) throws Exception {
		Element data = null; 
		try {
			String hostName = InetAddress.getLocalHost().getHostAddress();
			// Create our command object. 
			Element nptRequest = ObjectStore.callMethod("commands", "newCommand", 
					new ListElem().add("Npa.Request.LexmarkExtension.SubsystemFileIO.ReadFile")); 
			nptRequest.addChild("version", new IntegerElem(1));
			// The local IP address is sent as a hex string in hostId.
			nptRequest.addChild("hostId", new StringElem(Convert.byteArrayToHexString(Convert.ipAddressStringTobyteArray(hostName))));
			nptRequest.addChild("transId", new IntegerElem(_transactionId++));
			nptRequest.addChild("subsystemId", new StringElem("Bios"));
			nptRequest.addChild("fileId", file);
			Element element = ObjectStore.callMethod("commands", "sendCommand",
					new ListElem().add(session).add(nptRequest));
			// The reply's "data" child must hold a raw byte array.
			data = parseFileData((byte[]) element.getChild("data").objectValue(), file);	
		}
		catch (Exception e) {
		}
		return data;
	}

	/**
	 * Returns the parsed data of file.
	 * @param file file to be parsed
	 * @param fileType type of file to be parsed
	 * @return parsed data
	 * @throws Exception if parsing the data fails
	 */
	private final Element parseFileData(byte[] file, Element fileType) throws Exception {
		ListElem nodes = new ListElem();
        try
        {
			// Flag bits of the record's flags byte: color 0x1, override 0x2 (host file only),
			// fixed 0x2 in the user file and 0x4 in the host file.
			byte color = 0x1;
			byte override = 0x2;
			byte fixed = fileType.stringValue().equals("UserControlFile") ? (byte) 2 : (byte) 4;
			byte[] recordBuffer = new byte[_MAX_RECORD_SIZE];
			byte[] username = new byte[_MAX_USERNAME_SIZE];
			int i = 0;
			int j = 0;
			int k = 0;
			if (fileType.stringValue().equals("UserControlFile")) {
				k = _USER_MAX_FILE_SIZE;
			}
			else {
				k = _HOST_MAX_FILE_SIZE;
			}
			// Bytes are gathered into recordBuffer and a record is decoded once i+1 is a multiple
			// of the record size; e.g. with 32-byte records, bytes 0..31 are decoded at i = 31. A
			// trailing partial record is dropped.
			while ((i < k) && (j < recordBuffer.length)) {
				// A 0xFF byte marks the end of the data.
				if (file[i] == (byte) 0xFF) {
					break;
				}
				recordBuffer[j] = file[i];
				if (((i + 1) % _MAX_RECORD_SIZE) == 0) {
					MapElem record = new MapElem();
					for (int cnt = 0; cnt < recordBuffer.length; cnt++) {
						if (cnt < _MAX_USERNAME_SIZE) {
							username[cnt] = recordBuffer[cnt];
							if (cnt == (_MAX_USERNAME_SIZE - 1)) {
								// A name starting with 0x3F (the fill byte createFileData writes)
								// or 0x00 marks an empty slot: the loop stops and the record is
								// not added. Inside a name these bytes become spaces and are
								// trimmed away.
								if (!(username[0] == 0x3F || username[0] == 0x00)) {
									for (int index = 1; index < _MAX_USERNAME_SIZE; index++) {
										if (username[index] == 0x3F || username[index] == 0x00) {
											username[index] = 0x20;
										}
									}
									// Bytes are decoded with the platform default charset.
									String name = new String(username);
									record.addChild("Name", new StringElem(name.trim()));
									// The record is added before its flags; they are set later on
									// the same map.
									nodes.add(record);
								}
								else {
									break;
								}
							}
						}
						else if (cnt == (_MAX_USERNAME_SIZE + 3)) {
							byte prvColor = (byte) (recordBuffer[cnt] & color);
							byte prvOverride = (byte) (recordBuffer[cnt] & override);
							byte prvFixed = (byte) (recordBuffer[cnt] & fixed);
							// Each flag is reported as its bit value when set, else 0: Color 1,
							// overrideUser 2, Fixed 2 or 4.
							record.addChild("Color", new IntegerElem((prvColor == color) ? color : 0));
							if (!fileType.stringValue().equals("UserControlFile")) {
								record.addChild("overrideUser", new IntegerElem((prvOverride == override) ?
											(int) override : 0));
							}
							record.addChild("Fixed", new IntegerElem((prvFixed == fixed) ? (int) fixed : 0));
						}
					}
					// Set to -1 so the increment below restarts the buffer at 0.
					j = -1;
				}
				i++;
				j++;
			}
		}
        catch (Exception e) {
			// Logged and rethrown; read() swallows it.
			Debug.TRACE("objectModel.colorUsers_Hosts", "AbstractPermitProxy:parseFileData() ::: " + e);
        	log.write("objectModel.colorUsers_Hosts", Severity.ERROR,
        			"AbstractPermitProxy:parseFileData() ::: Error in parsing " + fileType.stringValue() +
        			" informations info for device. Details below:-\n " + e.toString());
			throw e;
		}
		return nodes;
	}

	/** {@inheritDoc} */
	public final Element set(Element session, Element vector) {
		// Vector layout differs from get: 0 file id, 1 records, 2 host file size, 3 user file
		// size, 4 user name size, 5 record size.
		String fileId = vector.getChild(0).stringValue();
		Element record = vector.getChild(1);
		_HOST_MAX_FILE_SIZE = vector.getChild(2).intValue();
		_USER_MAX_FILE_SIZE = vector.getChild(3).intValue();
		_MAX_USERNAME_SIZE = vector.getChild(4).intValue();
		_MAX_RECORD_SIZE = vector.getChild(5).intValue();
		try {
			Element fileData = createFileData(record, fileId);
            // A MapElem is the {"error": "DATA_ERROR"} result of validation and is passed back
            // unchanged; nothing is written.
            if (fileData instanceof MapElem) {
                return fileData;
            }
            else {
            	// Any id other than "HostControlFile" writes the user file. Empty list means
            	// written, NullElem means the write failed.
            	if (new RemoteFileWriter(_BIOS, fileId.equals("HostControlFile")?_HOST_CTRL_FILE:_USER_CTRL_FILE).write(session, _transactionId++, fileData)) {
                	return ListElem.EMPTY_LIST;
                }
            	else {
            		return NullElem.getInstance();
            	}
            }
		}
		catch (Exception e) {
			ObjectModel.logWithDevice(session, "objectModel.colorUsers_Hosts", Severity.ERROR,
				"AbstractPermitProxy():EVAL() write failed.", e); 
			return NullElem.getInstance();
		}
	}
	
	/**
	 * Creates the complete file data which is to be written
	 * @param data record data 
	 * @param fileType type of file
	 * @return whole file data
	 * @throws Exception
	 */
	private Element createFileData(Element data, String fileType) throws Exception {
		// Fill byte for the space after the last record; parseFileData reads a name starting with
		// it as an empty slot.
		byte fillByte = 0x3F;
		String[] check = new String[data.getNumChildren()];
		byte[] fileData = null;
		if (fileType.equals("UserControlFile")) {
			fileData = new byte[_USER_MAX_FILE_SIZE];
		}
		else {
			fileData = new byte[_HOST_MAX_FILE_SIZE];
		}
		try {
			for (int i = 0; i < data.getNumChildren(); i++) {
				Element child = data.getChild(i);
				byte color;
				byte overrideUser;
				//check the invalid data
				if (!((child.getChild("Color").intValue() == 0) || (child.getChild("Color").intValue() == 1))) {
					return new MapElem().add("error", "DATA_ERROR");
				}
				if (child.hasChild("overrideUser")) {
					if (!((child.getChild("overrideUser").intValue() == 0) || (child.getChild("overrideUser").intValue() == 2))) {
						return new MapElem().add("error", "DATA_ERROR");
					}
				}
				color = (byte) child.getChild("Color").intValue();
				overrideUser = 0;
				// Host records always read overrideUser, and host names are upper-cased, so the
				// duplicate check ignores their case; user names are compared as given.
				if (!fileType.equals("UserControlFile")) {
					overrideUser = (byte) child.getChild("overrideUser").intValue();
					check[i] = child.getChild("Name").stringValue().toUpperCase();
				}
				else {
					check[i] = child.getChild("Name").stringValue();
				}
				byte fixed = (byte) child.getChild("Fixed").intValue();
				// Name bytes go at the record start, default charset; unused name bytes stay 0.
				byte devBytes[] = check[i].getBytes();
				// A longer name would run into the record's flags and the next record.
				if (devBytes.length > _MAX_USERNAME_SIZE) {
					return new MapElem().add("error", "DATA_ERROR");
				}
				for (int index = 0; index < devBytes.length; index++) {
					fileData[i * _MAX_RECORD_SIZE + index] = devBytes[index];
				}
				if (!child.hasChild("overrideUser")) {
					// Flags byte offset, e.g. 32-byte records and 20-byte names put record 2's
					// flags at 2*32+20+3 = 87.
					fileData[i * _MAX_RECORD_SIZE + _MAX_USERNAME_SIZE + 3] = 
						(color == 1) ? (byte) (color | fixed): fixed;
				}
				else {
					if (color == 1) {
						fileData[i * _MAX_RECORD_SIZE + _MAX_USERNAME_SIZE + 3] = 
							(overrideUser == 2) ? (byte) (color | overrideUser | fixed) : (byte) (color | fixed);
					}
					else {
						fileData[i * _MAX_RECORD_SIZE + _MAX_USERNAME_SIZE + 3] = 
							(overrideUser == 2) ? (byte) (overrideUser | fixed) : fixed;
					}
				}
			}
			// Duplicate names reject the whole file before anything is sent.
			Vector dupCheck = new Vector();
			for (int record = 0; record < check.length; record++) {
				if (!dupCheck.contains(check[record])) {
					dupCheck.addElement(check[record]);
				}
				else {
					return new MapElem().add("error", "DATA_ERROR");
				}
			}
			// Pads from the end of the last record, e.g. 3 records of 32 bytes in a 256-byte file
			// fill bytes 96..255 with 0x3F.
			for (int i = (data.getNumChildren() * _MAX_RECORD_SIZE); i <
				((fileType.equals("UserControlFile") ? _USER_MAX_FILE_SIZE : _HOST_MAX_FILE_SIZE)); i++) {
				fileData[i] = fillByte;
			}
			if (fileType.equals("HostControlFile") && (fileData.length > _HOST_MAX_FILE_SIZE)) {
				log.write("objectModel.colorUsers_Hosts", Severity.ERROR, "File exceeds maximum file size (in bytes) of " + _HOST_MAX_FILE_SIZE);
				return new MapElem().add("error", "DATA_ERROR");
			}
			else if (fileType.equals("UserControlFile") && (fileData.length > _USER_MAX_FILE_SIZE)) {
				log.write("objectModel.colorUsers_Hosts", Severity.ERROR, "File exceeds maximum file size (in bytes) of " + _USER_MAX_FILE_SIZE);
				return new MapElem().add("error", "DATA_ERROR");
			}
			return new ObjectElem(fileData);
		}
		catch(Exception e) {
			// Any failure, such as a missing child or more records than the buffer holds, surfaces
			// as this exception; set() turns it into NullElem.
			throw new ObjectStoreException("Problem accessing file data.");
		}
	}
		
	/**
	 * Inner class for handling writing files to devices via the NPT file I/O commands
	 * and transport classes.
	 */
	private class RemoteFileWriter {

		/** Maximum command size. */
		private int _MAXIMUM_COMMAND_SIZE = Parameter.get("fileIOCommand.maximumSize", 50);

		/** Subsystem ID. */
		private Element _subsystemId = null;

		/** File ID. */
		private Element _fileId = null;

		/** Outstanding requests packet vector. */
		private PacketVector _requests = null;

		/** Size of file. */
		private int _fileBufferSize = 0;

		/** Transaction timeout. */
		private int _transactionTimeout = 0;

		/**
		 * Constructor.
		 * @param subsystemId subsystem ID
		 * @param fileId File ID
		 */
		public RemoteFileWriter(Element subsystemId, Element fileId) {
			_subsystemId = subsystemId;
			_fileId = fileId;
			_requests = new PacketVector(4);
		}

		/**
		 * Initialize the Protocol for communication with Device. Creates an InputStream from this
		 * object and for each new command format the headers.
		 * @param transactionId A unique Transaction ID to identify the transaction.
		 * @param fileData data to be written to file
		 */
		public void initializeRequest(int transactionId, Element fileData) throws Exception {
			// Writes the outer static counter, so the first packet uses the id handed in and each
			// later packet the next one.
			_transactionId = transactionId;
			_fileBufferSize = ((byte[]) fileData.objectValue()).length;
			// Timeout starts at one NPANT timeout and grows by one per chunk: a 120-byte file with
			// 50-byte chunks gives 3 chunks and 5 + 3*5 = 20.
			_transactionTimeout = Parameter.get("transport.NPANT.timeout", 5);
			_requests.clear();
			ByteArrayInputStream byteArrayIs = new ByteArrayInputStream((byte[]) fileData.objectValue());
			int bufferLength = _MAXIMUM_COMMAND_SIZE;
			try {
				int opNum = 0;
				boolean endOfList = false;
				// A short read is trimmed and ends the list; a full read ends it when the stream
				// is empty. An empty file yields no packets.
				while (!endOfList) {
					byte[] requestData = new byte[bufferLength];
					int bytesRead = byteArrayIs.read(requestData);
					if (bytesRead == -1) {
						break;
					}
					else if (bytesRead != bufferLength) {
						endOfList = true;
						byte[] temp = new byte[bytesRead];
						System.arraycopy(requestData, 0, temp, 0, bytesRead);
						requestData = temp;
					}
					else if (byteArrayIs.available() == 0) {
						endOfList = true;
					}
					PacketControlInfo controlInfo = new PacketControlInfo();
					// The chunk index doubles as the sequence number; writeData turns it into an
					// offset, e.g. chunk 2 starts at 100 with 50-byte chunks.
					controlInfo.setSequenceNumber((short) opNum);
					controlInfo.setCurrentRetry(0);
					controlInfo.setData(requestData);
					_requests.put((short) opNum, controlInfo);
					opNum++;
					_transactionTimeout += Parameter.get("transport.NPANT.timeout", 5);
				}
			}
			catch (IOException e) {
				log.write("objectModel.colorUsers_Hosts", Severity.ERROR, "Problem initializing RemoteFileWriter.", e);
				_requests.clear();
				throw e;
			}
		}

		/**
		 * Sends all queued packets of the current transaction.
		 * @param session session corresponding to the resource to be written to
		 */
		private void processTransaction(Element session) throws Exception {
			PacketControlInfo info = null;
			// A packet is removed only after it was sent; an exception stops the loop and leaves
			// the rest queued.
			while ((info = (PacketControlInfo) _requests.next()) != null) {
				int seqNum = info.getSequenceNumber();
				writeData(session, seqNum, info);
				_requests.remove((short) seqNum);
			}
		}

		/**
		 * Sends one packet of file data to the device.
		 * @param session session corresponding to the resource to be written to
		 * @param seqNum sequence number of packet
		 * @param info packet control information.
		 * @throws Exception if command not executed successfully
		 */
		private void writeData(Element session, int seqNum, PacketControlInfo info) throws Exception {
			try {
				String hostName = InetAddress.getLocalHost().getHostAddress();
				Element nptRequest = ObjectStore.callMethod("commands", "newCommand", 
						new ListElem().add("Npa.Request.LexmarkExtension.SubsystemFileIO.WriteFile"));
				nptRequest.addChild("version", new IntegerElem(1));
				nptRequest.addChild("hostId", new StringElem(Convert.byteArrayToHexString(Convert.ipAddressStringTobyteArray(hostName))));
				nptRequest.addChild("transId", new IntegerElem(_transactionId++));
				nptRequest.addChild("subsystemId", _subsystemId);
				nptRequest.addChild("fileId", _fileId);
				nptRequest.addChild("timeout",new IntegerElem(_transactionTimeout));
				// The whole file's length goes with every chunk.
				nptRequest.addChild("fileBufferSize", new IntegerElem(_fileBufferSize));
				nptRequest.addChild("offset", new IntegerElem(seqNum * _MAXIMUM_COMMAND_SIZE));
				nptRequest.addChild("data", new ObjectElem(info.getData()));
				ObjectStore.callMethod("commands", "sendCommand",
						new ListElem().add(session).add(nptRequest));
			}
			catch (Exception e) {
				log.write("objectModel.colorUsers_Hosts", Severity.ERROR,
						"AbstractPermitProxy:writeData() ::: Error in writing " +
						"informations info for device" + (session.getRepresentation()).substring(18) +
						". Details below:-\n " + e.toString());
				throw e;
			}
		}		

		/**
		 * Write data to Resource.  
		 * @param session session corresponding to the resource to be written to
		 * @param transactionId transaction ID to start with
		 * @param fileData data to be written
		 * @return true if the data was written
		 */
		private boolean write(Element session, int transactionId, Element fileData){
			// Any failure gives false, with no sign of how many chunks were sent.
			try {
				initializeRequest(transactionId, fileData);
				processTransaction(session);
				return true;
			}
			catch (Exception e) {
				return false;
			}
		}
	}
}
