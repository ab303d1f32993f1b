# Services: the service manager, the services it knows by name (status ping, persistence, storage
# downloader, enhanced reporting, job accounting from disk), their rules, and the device factory's
# persistence (persist, restore, the observers). Loaded after devices.cs and sessions.cs.

class Service extends Object {
   Control = new services.Service("Control");
   GetUniqueId = new services.Service("GetUniqueId");
   _runTask = new services.Service("_runTask");
   _runTaskImmediatelyOutsideService = new services.Service("_runTaskImmediatelyOutsideService");
   _taskComplete = new services.Service("_taskComplete");
   _taskStopped = new services.Service("_taskStopped");
   _serviceDoneRunning = new services.Service("_serviceDoneRunning");
   _start = new services.Service("_start");
   _stop = new services.Service("_stop");
   _status = "stopped";
   _observedIds = meta({});
}

class StatusPingService extends Service {
   startup = new services.statusPing.Service("startup");
   start = new services.statusPing.Service("start");
   stop = new services.statusPing.Service("stop");
   shutdown = new services.statusPing.Service("shutdown");
   reset = new services.statusPing.Service("reset");
   persist = new services.statusPing.Service("persist");
   run = new services.statusPing.Service("run");
}

class PersistenceService extends Service {
   startup = new services.persistence.Service("startup");
   start = new services.persistence.Service("start");
   stop = new services.persistence.Service("stop");
   shutdown = new services.persistence.Service("shutdown");
   reset = new services.persistence.Service("reset");
   persist = new services.persistence.Service("persist");
   run = new services.persistence.Service("run");
}

class StorageDownloaderService extends Service {
   startup = new services.storageDownloader.Service("startup");
   start = new services.storageDownloader.Service("start");
   stop = new services.storageDownloader.Service("stop");
   shutdown = new services.storageDownloader.Service("shutdown");
   reset = new services.storageDownloader.Service("reset");
   persist = new services.storageDownloader.Service("persist");
   run = new services.storageDownloader.Service("run");
   Configure = new services.storageDownloader.Configure();
}

class EnhancedReportingService extends Service {
   startup = new services.enhancedReporting.Service("startup");
   start = new services.enhancedReporting.Service("start");
   stop = new services.enhancedReporting.Service("stop");
   shutdown = new services.enhancedReporting.Service("shutdown");
   reset = new services.enhancedReporting.Service("reset");
   persist = new services.enhancedReporting.Service("persist");
   run = new services.enhancedReporting.Service("run");
   getactiontypes = new services.enhancedReporting.Service("getactiontypes");
   setactiontypes = new services.enhancedReporting.Service("setactiontypes");
   getdatabase = new services.enhancedReporting.Service("getdatabase");
   setdatabase = new services.enhancedReporting.Service("setdatabase");
   recordfilelists = new services.enhancedReporting.Service("recordfilelists");
   recordkeyvalues = new services.enhancedReporting.Service("recordkeyvalues");
   updateids = new services.enhancedReporting.Service("updateids");
   _updateids = new services.enhancedReporting.Service("updateids");
}

class EnhancedReportingTransaction extends Object {
   instantiate = new services.enhancedReporting.Transaction("instantiate");
   queryids = new services.enhancedReporting.Transaction("queryids");
   recordevents = new services.enhancedReporting.Transaction("recordevents");
   noop = new services.enhancedReporting.Transaction("noop");
   open = new services.enhancedReporting.Transaction("open");
   close = new services.enhancedReporting.Transaction("close");
   action = new services.enhancedReporting.Transaction("action");
   device = new services.enhancedReporting.Transaction("device");
   setting = new services.enhancedReporting.Transaction("setting");
   event = new services.enhancedReporting.Transaction("event");
   verifytables = new services.enhancedReporting.Transaction("verifytables");
}

class JobAccountingFromDiskService extends Service {
   startup = new services.jobAccountingFromDisk.Service("startup");
   start = new services.jobAccountingFromDisk.Service("start");
   stop = new services.jobAccountingFromDisk.Service("stop");
   shutdown = new services.jobAccountingFromDisk.Service("shutdown");
   reset = new services.jobAccountingFromDisk.Service("reset");
   persist = new services.jobAccountingFromDisk.Service("persist");
   run = new services.jobAccountingFromDisk.Service("run");
   changestate = new services.jobAccountingFromDisk.Service("changestate");
   _JobAccountingFromDiskWriteDataToDb = new services.jobAccountingFromDisk.Service("_JobAccountingFromDiskWriteDataToDb");
}

statusPingService = new StatusPingService();
persistenceService = new PersistenceService();
storageDownloaderService = new StorageDownloaderService();
storageDownloaderService._serviceData = persistent({});
enhancedReportingService = new EnhancedReportingService();
enhancedReportingService._database = persistent({ platform: "Firebird", dbalias: "", username: "", password: "" });
enhancedReportingService._actiontypes = persistent({ StorageDownload: { enabled: false } });
enhancedReportingService._cached_ids = {};
enhancedReportingService._databasewriter = new services.enhancedReporting.DatabaseWriter();
jobAccountingFromDiskService = new JobAccountingFromDiskService();
databaseTables.JOB_ACCOUNTING = { JOB_ACCOUNTING: { "DEVICE VARCHAR2(255)": "", "JOBNAME VARCHAR2(255)": "",
   "USERNAME VARCHAR2(255)": "", "PAGES VARCHAR2(255)": "", "TIMESTAMP_ VARCHAR2(32)": "" } };

serviceManager = new Object();
serviceManager.GetService = new services.ServiceManager("GetService");
serviceManager.ScheduleService = new services.ServiceManager("ScheduleService");
serviceManager.UnscheduleService = new services.ServiceManager("UnscheduleService");
serviceManager._persistServices = new services.ServiceManager("_persistServices");
serviceManager._persistentData = persistent({});
serviceManager._services = {
   StatusPing: "statusPingService",
   Persistence: "persistenceService",
   StorageDownloader: "storageDownloaderService",
   EnhancedReporting: "enhancedReportingService",
   JobAccountingFromDisk: "jobAccountingFromDiskService"
};

UpdateFlashStatus = new services.storageDownloader.UpdateFlashStatus();
FileDownloadRequest = new services.storageDownloader.FileDownloadRequest();
StorageDownloaderTypes = {
   FontType1: "Type 1 font",
   FontPCLBitmapped: "PCL bitmapped font",
   OverlayPCL5: "PCL 5 overlay",
   OverlayPCLXL: "PCL XL overlay",
   OverlayPS: "PostScript overlay"
};

deviceFactory.persist = new deviceFactory.Persist();
deviceFactory.restore = new deviceFactory.Restore();
deviceFactory.persistenceObserver = {
   startObserving: new deviceFactory.persistence.xml.DeviceFactoryObserverForPersistence("startObserving"),
   stopObserving: new deviceFactory.persistence.xml.DeviceFactoryObserverForPersistence("stopObserving"),
   _newDeviceCallback: new deviceFactory.persistence.xml.DeviceFactoryObserverForPersistence("newDeviceCallback"),
   _deviceRemovedCallback: new deviceFactory.persistence.xml.DeviceFactoryObserverForPersistence("deviceRemovedCallback")
};

_startUp += "deviceFactory.restore";
_startUp += "enhancedReportingService._start";
_startUp += "statusPingService._start";
_startUp += "storageDownloaderService._start";
_startUp += "jobAccountingFromDiskService._start";
_startUp += "persistenceService._start";
_shutDown += "statusPingService._stop";
_shutDown += "storageDownloaderService._stop";
_shutDown += "jobAccountingFromDiskService._stop";
_shutDown += "enhancedReportingService._stop";
_shutDown += "persistenceService._stop";

# last: its constructor reads StatusPingInterval and schedules itself through Scheduler.schedule
StatusPing = new device.StatusPingRule();
