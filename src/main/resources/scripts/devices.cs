# Devices: addresses, ports, print servers (the classes Refine picks and their fallbacks),
# printers, multifunction devices; discoveryService, deviceRefinery, deviceFactory and the rules.

class Address extends Object {
   deviceProtocol = "";
   transportProtocol = "";
   managementProtocol = "";
   relativeDestination = "self";
   primaryDeviceReference = "";
   tunneledDevice = "";
   readCommunityName = "public";
   writeCommunityName = "public";
}
class IpTransportAddress extends Object {
   ipAddress = "";
   hostName = "";
   getDisplayString = new device.DeviceMethod("getDisplayString");
}
class IpxTransportAddress extends Object {
   ipxAddress = "";
   getDisplayString = new device.DeviceMethod("getDisplayString");
}
class Connection extends Object {
   connectedToPrintServerVia = "";
   connectedToPrinterVia = "";
   name = "";
}

class Device extends Object {
   name = "";
   category = "";
   bidiStatus = "bidiActive";
   dateLastDiscovered = "";
   addresses = meta([]);
   connectedDevices = meta({});
   configuration = meta({});
   _variables = {};
   _childrenToDelete = [];
   _childrenToMerge = [];
   _childrenToDeleteWhenMerged = [];
   getAddress = new device.DeviceMethod("getAddress");
   hasAddress = new device.DeviceMethod("hasAddress");
   addAddress = new device.DeviceMethod("addAddress");
   getTransportAddress = new device.DeviceMethod("getTransportAddress");
   addTransportAddress = new device.lexPrintServer.AddTransportAddress();
   removeAddresses = new device.rules.RemoveAddresses();
   getName = new device.DeviceMethod("getName");
   refreshName = new device.DeviceMethod("refreshName");
   getVariable = new device.GetVariable(false);
   _getVariable = new device.GetVariable(true);
   _setBidiStatus = new device.SetBidiStatus();
   _registerAlerts = new transport.rules.RegisterAlerts("commands.dispatchAlert");
   _unregisterAlerts = new transport.rules.UnregisterAlerts();
   encodeString = new commands.EncodeString();
   _refreshEvents = new device.DeviceMethod("refreshEvents");
   _connectedDeviceReset = new device.DeviceMethod("connectedDeviceReset");
   _statusPing = new device.lexPrintServer.StatusPing();
   adapterPasswordSupported = new device.lexPrintServer.AdapterPasswordSupport();
   reset = new device.DeviceReset(10);
}

class Port extends Object {
   addresses = meta([]);
   connectedDevices = meta({});
   configuration = meta({});
   getAddress = new device.DeviceMethod("getAddress");
   hasAddress = new device.DeviceMethod("hasAddress");
   addAddress = new device.DeviceMethod("addAddress");
   bidiStatus = new device.Evaluate("bidiStatus");
}
class IntegratedPort extends Port {}
class ParallelPort extends Port {}
class SerialPort extends Port {}
class IntegratedPortV2 extends IntegratedPort {}
class ParallelPortV2 extends ParallelPort {}
class SerialPortV2 extends SerialPort {}
class IntegratedPortV3 extends IntegratedPortV2 {}
class ParallelPortV3 extends ParallelPortV2 {}
class SerialPortV3 extends SerialPortV2 {}

# A print server as discovered; refine changes it to the class its adapter names.
class PrintServer extends Device {
   category = "PrintServer";
   transportAddresses = meta({});
   ports = meta({});
   _portIDs = meta({});
   _printerClass = "LexPrinter";
   _childrenToDelete = ["adapterPasswordSupported", "_adapterAuthorizedState"];
   _integratedPortNumberRoot = 0;
   _parallelPortNumberRoot = 1;
   # a print server listens for its alerts while it has observers
   firstObserverAdded = new transport.rules.RegisterAlerts("commands.dispatchAlert");
   lastObserverRemoved = new transport.rules.UnregisterAlerts();
   # names of the nodes of an Rdc alert's container (RdcHandler); nodes not named keep their id
   _containerParseRdc = { "0": { name: "rdc", children: { "1": { name: "toner", children: { "1": "level", "2": "message" } }, "2": "pages" } } };
   # the directory a printer's files go to, by the printer's side of its connection (NewTunneledDevice
   # connects a printer by its integratedPort1)
   _connectionToRemoteDestination = { integratedPort1: "integratedPort1" };
   configuration = meta({ uaa: "", jobTimeout: new device.GetVariable("adapter.jobTimeout") });
   familyId = "printServer";
   flashFileId = new device.GetVariable("adapter.flashFileId", true);
   enhancedFlashFileId = new device.GetVariable("adapter.enhancedFlashFileId", true);
   refine = new device.lexPrintServer.Refine();
   _adapterAuthorizedState = new device.lexPrintServer.SetAdapterAuthorizedState();
   setAdapterAuthorizedState = new device.lexPrintServer.SetAdapterAuthorizedState();
   adapterAuthorizedState = new device.lexPrintServer.GetAdapterAuthorizedState();
   codeLevel = new device.lexPrintServer.GetCodeLevel(false);
   resetPrintServer = new device.lexPrintServer.ResetPrintServer();
   _variables = {
      "adapter.password": [{ readCommand: "Navm.Request.Read" }, { readCommand: "Snmp.Request.ReadOnce" }],
      "adapter.jobTimeout": [{ readCommand: "Navm.Request.Read" }, { readCommand: "Snmp.Request.ReadOnce" }],
      "adapter.codeLevel": [{ readCommand: "Navm.Request.Read" }, { readCommand: "Snmp.Request.ReadOnce" }],
      "adapter.newCodeLevel": [{ readCommand: "Navm.Request.Read" }, { readCommand: "Snmp.Request.ReadOnce" }],
      "adapter.flashFileId": [{ readCommand: "Navm.Request.Read" }],
      "adapter.enhancedFlashFileId": [{ readCommand: "Navm.Request.Read" }]
   };
}
class LexPrintServer extends PrintServer {
   refine = new device.lexPrintServer.RefineFinish();
   _refinePortsUsingNpa = new device.lexPrintServer.RefinePortsUsingNpaVM2();
   _refinePortsUsingSnmp = new device.lexPrintServer.RefinePortsUsingSnmp();
   _refinePortsUsingLpa = new device.lexPrintServer.RefinePortsUsingLpa();
}
class LexMarkNetS extends LexPrintServer {}
class LexMarkNetWedge extends LexPrintServer {}
class LexMarkNetXL extends LexPrintServer {
   _refinePortsUsingNpa = new device.lexPrintServer.RefinePortsUsingNpaVM1();
}
class LexMarkNetXLe extends LexMarkNetXL {}
class LexMarkNetGeneric extends LexPrintServer {}
class LexMarkNet0x0107 extends LexPrintServer {}

# Multifunction devices: GN (object model AIO.1) and Macon.
class LexMarkNet0x0100GN extends LexPrintServer {
   capabilities = { mfpSupportVersion: 4 };
   scannerStatus = new device.lexPrintServer.QueryOptraImageStatus();
   variableInfo = new device.lexPrintServer.GetXmlVmGnVariableInfo(false);
   emailDestinations = new device.mfp.DestinationRequest("GnEmailDestinationProxy");
   faxDestinations = new device.mfp.DestinationRequest("GnFaxDestinationProxy");
   ftpDestinations = new device.mfp.DestinationRequest("GnFtpDestinationProxy");
   profileDestinations = new device.mfp.DestinationRequest("GnProfileDestinationProxy");
   colorUsers = new device.mfp.DestinationRequest("PermitUserProxy");
   colorHosts = new device.mfp.DestinationRequest("PermitHostProxy");
   _variables = {
      "adapter.password": [{ readCommand: "Navm.Request.Read" }],
      "adapter.jobTimeout": [{ readCommand: "Navm.Request.Read" }],
      "adapter.codeLevel": [{ readCommand: "Navm.Request.Read" }],
      "adapter.newCodeLevel": [{ readCommand: "Navm.Request.Read" }],
      "adapter.flashFileId": [{ readCommand: "Navm.Request.Read" }],
      "adapter.enhancedFlashFileId": [{ readCommand: "Navm.Request.Read" }],
      "gn.scannerStatus": [{ readCommand: "XmlvmGn.Request.Read", name: "scannerStatus" }],
      "gn.faxStatus": [{ readCommand: "XmlvmGn.Request.Read", name: "faxStatus" }],
      "gn.copies": [{ readCommand: "XmlvmGn.Request.Read", infoCommand: "XmlvmGn.Request.Info", name: "copies" }]
   };
}
class LexMarkNet0x0100Macon extends LexPrintServer {
   capabilities = { mfpSupportVersion: 2 };
   scannerStatus = new device.lexPrintServer.QueryOptraImageStatus();
   _variables = {
      "adapter.password": [{ readCommand: "Navm.Request.Read" }],
      "adapter.jobTimeout": [{ readCommand: "Navm.Request.Read" }],
      "macon.scannerStatus": [{ readCommand: "Xmlvm.Request.Read", name: "scannerStatus" }],
      "macon.faxStatus": [{ readCommand: "Xmlvm.Request.Read", name: "faxStatus" }],
      "macon.contactName": [{ readCommand: "Xmlvm.Request.Read", name: "contactName" }]
   };
}

# Printers: behind a print server port (reached through it), or SNMP-only network printers.
class Printer extends Device {
   category = "Printer";
   transportAddresses = meta({});
   ports = meta({});
   configuration = meta({ jobTimeout: new device.GetVariable("printer.jobTimeout") });
   summary = meta({ productRevision: new device.GetVariable("printer.productRevision") });
   refine = new device.DeviceMethod("refinePrinter");
   _variables = {
      "printer.serialNumber": [{ readCommand: "Navm.Request.Read" }, { readCommand: "Snmp.Request.ReadOnce" }],
      "printer.productRevision": [{ readCommand: "Navm.Request.Read" }, { readCommand: "Snmp.Request.ReadOnce" }],
      "printer.jobTimeout": [{ readCommand: "Navm.Request.Read" }, { readCommand: "Snmp.Request.ReadOnce" }]
   };
}
# a printer behind a print server: its storage and code levels are read over NPA and XML
class LexPrinter extends Printer {
   configuration = meta({ jobTimeout: new device.GetVariable("printer.jobTimeout"),
                          options: new device.lexNpaPrinter.StorageManagement("options") });
   capabilities = meta({ storageManagement: new device.lexNpaPrinter.StorageManagement("capabilities") });
   storageManagement = meta({ files: { listing: new device.lexNpaPrinter.StorageManagement("listing") } });
   codeLevels = new device.lexNpaPrinter.CodeLevels();
}
class SnmpPrinter extends Printer {}
class SnmpPrinterLexmark2 extends SnmpPrinter {}
class SnmpPrinterDellLaser1700n extends SnmpPrinter {}

deviceRefinery = new Object();
deviceRefinery.devices = {};
deviceRefinery.addDevice = new device.DeviceMethod("refineryAdd");
deviceRefinery.removeDevice = new device.DeviceMethod("refineryRemove");

deviceFactory = new Object();
deviceFactory.devices = {};
deviceFactory.getPrimaryDevices = new deviceFactory.GetPrimaryDevices();

# A folder of devices (the services' "folderList" selections): a client makes one with its
# session's instantiate and puts the names of devices into its devices.
class Folder extends Object {
   devices = meta([]);
   getDevices = new deviceFactory.GetFolderDevices();
}

discoveryService = new Object();
discoveryService.GetUniqueId = new device.discovery.rules.DiscoveryServiceMethod("GetUniqueId");
discoveryService.Control = new device.discovery.rules.DiscoveryServiceMethod("Control");

NewDevice = new device.discovery.rules.NewDevice();
NewTunneledDevice = new device.discovery.rules.NewTunneledDevice();
SyncDiscover = new device.discovery.rules.SyncDiscover();
_DiscoverDevicesCallback = new device.discovery.rules.SyncDiscoverCallback();

Scheduler.schedule = new device.rules.Scheduler("schedule");
Scheduler.unschedule = new device.rules.Scheduler("unschedule");
_scheduledGlobalRules = {};
StatusPingInterval = new device.rules.Scheduler("interval", "device.statusPing.interval", "minutes", 0);
XmlVmGnMap.scannerStatus = { objName: "mfp.scannerStatus", attribName: "value", type: "R" };
XmlVmGnMap.faxStatus = { objName: "mfp.faxStatus", attribName: "value", type: "R" };
XmlVmMap.scannerStatus = { objName: "scanner", attribName: "status", type: "R" };
XmlVmMap.faxStatus = { objName: "fax", attribName: "status", type: "R" };
ChangeStatusPingInterval = new device.rules.ChangeScheduledRuleInterval("StatusPing", "device.statusPing.interval", "minutes");
