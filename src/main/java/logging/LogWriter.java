/*
 * Builds and runs one logging pipeline from a Properties set: a filter object receives each
 * LogItem, and a sync or async stage, a multi stage and up to two output leaves (screen and file)
 * are added to it. The constructors assemble this chain under _sync, and write fills a pooled
 * LogItem and hands it to the filter. The setter methods reach either the filter or each recorded
 * leaf. shutdown nulls the shared fields, after which the filter-based methods fall back to their
 * NullPointerException handlers. The static log facade holds one instance and forwards its calls
 * to it.
 */
package logging;

import java.io.File;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;

import util.Parameter;

final class LogWriter {
  
  /**
   * Used when log.async is absent; with true, the constructors add a LogItemAsync stage rather
   * than LogItemSync.
   */
  private static final boolean _ASYNC_DEFAULT = true;
  /**
   * Fallback for log.file.append when that key is absent.
   */
  private static final boolean _ARCHIVE_APPEND_DEFAULT = true;
  /**
   * Screen and file output stay off unless log.screen or log.file is set to true.
   */
  private static final boolean _LOG_TO_SCREEN_DEFAULT = false;
  private static final boolean _LOG_TO_FILE_DEFAULT = false;
  /**
   * Default passed to Parameter.get for log.fileName; the file name is not read from the
   * Properties argument.
   */
  private static final String _DEFAULT_LOG_FILE_NAME = "MarkServ.log";
      
  /**
   * Assigned the same object as _tunnelFilter, so write hands each item to the filter first; null
   * after shutdown.
   */
  private LogItemHandler _logItemHandler = null;
  private LogItemFilter _tunnelFilter = null;
  /**
   * Holds every LogLeaf added through addHandler, newest first; the file-attribute setters walk it
   * by index.
   */
  private LinkedList _tunnelLeafNodes = null;
  
  /**
   * Lock for construction and shutdown only; the per-entry methods do not take it.
   */
  private final Object _sync = new Object();
  /**
   * When true, write rethrows LogArchiveException as LogWriterException instead of printing it to
   * standard error.
   */
  private boolean _throwArchiveExceptions = false;
  
  /**
   * Accepts only LogLeaf handlers, adding each to the filter and to the front of _tunnelLeafNodes.
   * Any failure, including the rejection thrown inside the try, leaves through the outer catch as
   * a LogWriterException with the same message.
   */
  private void addHandler(LogItemHandler handler)
      throws LogWriterException {
    try {
      if (!(handler instanceof LogLeaf)) {
        throw new LogWriterException(
            "Unable to add a LogItemHandler to the flow framework.");
      } else {
        _logItemHandler.add(handler);
        // Front insertion puts the file leaf, which is added after the screen leaf, at index 0.
        _tunnelLeafNodes.addFirst(handler);
      }
    } catch (Exception exception) {
      throw new LogWriterException(
          "Unable to add a LogItemHandler to the flow framework.");
    }
  } // private void addHandler(LogItemHandler) throws ...
  
  /**
   * Stamps a pooled LogItem with the caller's values plus the current thread name and time, then
   * passes it to the filter. A LogFlowCommException is rethrown as LogWriterException in every
   * case. After shutdown _logItemHandler is null, and the resulting NullPointerException reaches
   * the caller, where log.write turns it into false.
   */
  public void write (String category, Severity severity, Object message,
      Object serializable) throws LogWriterException{
    LogItem logItem = null;
    try {
      // Use the log item pool to retrieve a log item
      logItem = LogItemPool.getLogItem();
      logItem.setCategory(category);
      logItem.setSeverity(severity);
      logItem.setSerializableObject(serializable);
      logItem.setMessage(message);
      logItem.setThreadName(Thread.currentThread().getName());
      logItem.setDate(Calendar.getInstance());
      _logItemHandler.write(logItem);
    } catch (LogFlowCommException lfce) {
      throw new LogWriterException(lfce.getMessage());
    } catch (LogArchiveException lae) {
      // Archive errors are rethrown only when the writer was built with throwArchiveExceptions
      // true; otherwise the entry is dropped and the message goes to standard error.
      if (_throwArchiveExceptions)
        throw new LogWriterException(lae.getMessage());
      else
        System.err.println(lae.getMessage());
    } catch (LogFilteredException lfe) {
      // Return this item, if filtered, to the pool
      LogItemPool.addLogItemToList(logItem);
    }
    
  } // public void write (String, Severity, Object, Object) throws ...
    
  /**
   * Chooses the filter from log.filter. Only the exact, case-sensitive value Enhanced selects
   * LogItemEnhancedFilterImpl; any other value, or none, keeps LogItemFilterImpl. log.baseSev is
   * matched case-insensitively. For example, Enhanced with baseSev warning gives an enhanced
   * filter built with WARNING, while an unknown name such as debug falls back to the enhanced
   * filter without a base severity.
   */
  private LogItemFilter createFilterObject(Properties properties,
      boolean throwArchiveExceptions) {
    
    LogItemFilter filter = new LogItemFilterImpl(throwArchiveExceptions);
    String filterStType = properties.getProperty("log.filter");
    
    if (filterStType != null && filterStType.equals("Enhanced")) {
      String baseSeverity = properties.getProperty("log.baseSev");
      
      if (baseSeverity != null) {
        Severity basSev = Severity.getSeverity(baseSeverity);
        
        if (basSev != null)
          filter = new LogItemEnhancedFilterImpl(basSev,
            throwArchiveExceptions);
        else
          filter = new LogItemEnhancedFilterImpl(throwArchiveExceptions);
      } else 
        filter = new LogItemEnhancedFilterImpl(throwArchiveExceptions);
    }
    
    return filter;
  } // private LogItemFilter createFilterObject (Properties, boolean)
  
  /**
   * Boolean.valueOf yields true only for true in any letter case. A present value such as yes or 1
   * therefore turns async off, while an absent key keeps it on.
   */
  private boolean isAsync(Properties properties){
    boolean async = _ASYNC_DEFAULT;
    String asyncStType = properties.getProperty("log.async");
    
    if (asyncStType != null) async = (Boolean.valueOf(asyncStType)).booleanValue();
    return async;
  } // private boolean isAsync (Properties)
    
  /**
   * Adds the screen leaf, then the file leaf, and only then applies log.sev, so the severity is
   * set on a filter that already has its outputs. An unrecognised log.sev name leaves the filter's
   * own default in place. A LogWriterException from addHandler propagates to the constructor.
   */
  private void parsePropertiesFile(Properties properties, boolean async)
      throws LogWriterException {
    boolean toScreen = _LOG_TO_SCREEN_DEFAULT;
    boolean toFile = _LOG_TO_FILE_DEFAULT;
    String screenStType = properties.getProperty("log.screen");
    
    if (screenStType != null)
        toScreen = (Boolean.valueOf(screenStType)).booleanValue();
    // The second PrintWriter argument turns on auto-flush.
    if (toScreen) addHandler(new LogStream(new PrintWriter(System.out, true)));
    
    String fileStType = properties.getProperty("log.file");
    
    if (fileStType != null)
        toFile = (Boolean.valueOf(fileStType)).booleanValue();
    if (toFile)
        parseLogFileProperties(properties, async);
    
    String sevStType = properties.getProperty("log.sev");
    
    if (sevStType != null) {
      Severity sevToSet = Severity.getSeverity(sevStType);
      
      if (sevToSet != null) setSeverityLevel(sevToSet);
    }
  } // private void parsePropertiesFile (Properties, boolean) throws ...
  
  /**
   * Builds one file leaf, LogFile or LogSyncFile to match the dispatch stage, from log.file.size,
   * log.file.append and log.file.truncper. Missing or non-numeric numbers become 0. A size of 0 or
   * less is not applied, while any non-zero truncation period, negative included, is set. For
   * example, size 1048576 with truncper absent sets only MAX_FILE_SIZE, to 1048576.
   */
  private void parseLogFileProperties(Properties properties, boolean async)
      throws LogWriterException {
    long maxFileSize = 0;
    boolean append;
    int truncPeriod = 0;
    // The name comes from Parameter.get, not from the properties passed in.
    String fileName = Parameter.get("log.fileName", _DEFAULT_LOG_FILE_NAME);    
      String fileSizeSt = properties.getProperty("log.file.size");
    
    try {
        maxFileSize = Long.parseLong(fileSizeSt);
    } catch (Exception exception) { maxFileSize = 0; }
    try {
        // A present value other than true, in any case, gives false; only an absent key yields the
        // default true.
        append = (Boolean.valueOf(properties.getProperty("log.file.append",
            String.valueOf(_ARCHIVE_APPEND_DEFAULT)))).booleanValue();
    } catch (Exception exception) { append = _ARCHIVE_APPEND_DEFAULT; }
    
    String truncPerStType = "";
    
    try {
        truncPerStType = properties.getProperty("log.file.truncper");
        truncPeriod = Integer.parseInt(truncPerStType);
    } catch (Exception exception) { truncPeriod = 0;}
    
    try{
        if (async){
            LogFile lf = new LogFile(new File(fileName), append);
            if (truncPeriod != 0) lf.setAttributes(
                    LogLeafAttr.TRUNC_PER.getAttribute(),
                    String.valueOf(truncPeriod));
            if (maxFileSize > 0) lf.setAttributes(
                    LogLeafAttr.MAX_FILE_SIZE.getAttribute(),
                    String.valueOf(maxFileSize));
            addHandler(lf);
        } else{
            LogSyncFile lsf = new LogSyncFile((new File(fileName)), append);
            if (truncPeriod != 0) lsf.setAttributes(
                    LogLeafAttr.TRUNC_PER.getAttribute(),
                    String.valueOf(truncPeriod));
            if (maxFileSize > 0) lsf.setAttributes(
                    LogLeafAttr.MAX_FILE_SIZE.getAttribute(),
                    String.valueOf(maxFileSize));
            addHandler(lsf);
        }
    } catch (LogArchiveException lae) {
        System.err.println("Failed to add the log to file archive.");
        System.err.println(new StringBuffer("File Name: ").append(
            fileName).toString());
    }
  } // private void parseLogFileProperties(Properties, boolean) throws ...
  
  /**
   * Hands the whole property set to the filter, which reads its category settings from it.
   */
  private void setLogCategoryFilter (Properties properties){
        try{
            _tunnelFilter.setCatFilter(properties);
        } catch (NullPointerException npe) { /* The tunnelFilter has been
                terminated by some other thread */ }
  } // private void setLogCategoryFilter (Properties)
  
  /**
   * Returns null once shutdown has cleared the filter.
   */
  public Severity getSeverityLevel(){
	  
	try{
        return _tunnelFilter.getSevFilter();
    } catch (NullPointerException npe){
        return null;
    }
  } // public Severity getSeverityLevel()
  
  public void setSeverityLevel(Severity newSeverityLevel){
	  
    try{
        _tunnelFilter.setSevFilter(newSeverityLevel);
    } catch (NullPointerException npe) { /* The filter has been
            terminated by some other thread */ }
    
  } // public void setSeverityLevel(Severity)
  
  public void setCategoryStatus(String category, LogCatState state){
	  
    try{
        _tunnelFilter.setCategoryState(category, state);
    } catch (NullPointerException npe) { /* The filter has been
            terminated by some other thread */ }
    
  } // public void setCategoryStatus(String, LogCatState)
  
  /**
   * Falls back to true when the filter has been cleared by shutdown, after printing a notice.
   */
  public boolean isLoggingEnabled(Severity severity, String category){
	  
    try{
        return _tunnelFilter.isLoggingEnabled(severity, category);
    } catch (NullPointerException npe) { 
	    System.err.println("The LogItemFilter object is not accessible.");
    } 
    
    return true;
  } // public boolean isLoggingEnabled(Severity, String)
  
  /**
   * Returns null once the filter has been cleared.
   */
  public Enumeration enumerateCategories(){
	  
    try{
        return _tunnelFilter.getAllKnownCategories();
    } catch (NullPointerException npe) { 
	    System.err.println("The LogItemFilter object is not accessible.");
    }
    
    return null;
  } // public Enumeration enumerateCategories()
  
  /**
   * Returns the placeholder Categories:{Unknown} once the filter has been cleared.
   */
  public String identifyCategories(){
	  
    try{
        return _tunnelFilter.identifyAllCategories();
    } catch (NullPointerException npe) { 
	    System.err.println("The LogItemFilter object is not accessible.");
    }
    
    return "Categories:{Unknown}";
  } // public String identifyCategories()
  
  /**
   * Sets MAX_FILE_SIZE on every recorded leaf, the screen leaf included, walking the list by index
   * until get throws IndexOutOfBoundsException. A leaf that rejects the value with
   * LogArchiveException is reported and skipped. Any other exception stops the walk and becomes
   * LogWriterException; one example is the NullPointerException from a list nulled by shutdown.
   * With no leaves, the first get ends the loop.
   */
  public void setMaximumLogFileSize(long newMaxFileSize)
      throws LogWriterException {
    int index = 0;
    LogLeaf logLeaf = null;
	  
    try{
        for (;;){
            logLeaf = ((LogLeaf) _tunnelLeafNodes.get (index));
            try{
                (logLeaf).setAttributes(LogLeafAttr.MAX_FILE_SIZE.getAttribute(),
                    String.valueOf(newMaxFileSize));
            } catch (LogArchiveException lae) {System.err.println(lae.getMessage());}
            index++;
        } // for (;;)
    } catch (IndexOutOfBoundsException iobe) { /* End of Linked List */ }
    catch (Exception e){
        throw new LogWriterException("Exception occurred in LogWriter's "
                                     + "setMaximumLogFileSize().");
    }
  } // public void setMaximumLogFileSize() throws ...
  
  /**
   * Same index walk as setMaximumLogFileSize, setting FILE_NAME to newName on each leaf.
   */
  public void setLogFileName(String newName) throws LogWriterException {
    int index = 0;
    LogLeaf logLeaf = null;
	  
    try {
        for (;;){
            logLeaf = ((LogLeaf) _tunnelLeafNodes.get(index));
            try{
                (logLeaf).setAttributes(LogLeafAttr.FILE_NAME.getAttribute(),
                    newName);
            } catch (LogArchiveException lae) { System.err.println(lae.getMessage());}
            index++;
        }
    } catch (IndexOutOfBoundsException iobe) { /* End of linked list */ }
    catch (Exception e){
        throw new LogWriterException("Exception occurred in LogWriter's "
                                     + "setLogFileName().");
    }
  } // public void setLogFileName() throws ...
  
  /**
   * Same index walk again, sending CLEAN_LOG with a null value to each leaf.
   */
  public void cleanLog() throws LogWriterException {
    int index = 0;
    LogLeaf logLeaf = null;
	  
    try {
        for (;;){
            logLeaf = ((LogLeaf) _tunnelLeafNodes.get(index));
            try{
                (logLeaf).setAttributes(LogLeafAttr.CLEAN_LOG.getAttribute(), null);
            } catch (LogArchiveException lae) { System.err.println(lae.getMessage());}
            index++;
        }
    } catch(IndexOutOfBoundsException iobe) { /* End of linked list */ }
    catch (Exception e){
        throw new LogWriterException("Exception occurred in LogWriter's "
                                 + "cleanLog().");
    }
  } // public void cleanLog() throws ...
  
  /**
   * Clears the filter reference first, so later filter calls land in their NullPointerException
   * handlers. It then empties the leaf list, lets the chain clean up and frees the item pool. If a
   * step throws, for example on a second shutdown when the list is already null, the catch nulls
   * the remaining fields and still frees the pool.
   */
  public void shutdown(){
	  
    synchronized(_sync){
        try{
            _tunnelFilter = null;
            _tunnelLeafNodes.clear();
            _tunnelLeafNodes = null;
            _logItemHandler.cleanup();
            _logItemHandler = null;
            
            LogItemPool.freeLogItemList();
        } catch (Exception e){
            _tunnelLeafNodes = null;
            _logItemHandler = null;

            LogItemPool.freeLogItemList();
        }
    }
  } // public void shutdown()
  
  /**
   * Drives the static log facade, not a LogWriter instance: enables it, writes four entries and
   * shuts it down.
   */
  public static void main (String [] args){
        try{
            System.out.println("LogWriter.main() has started!");
            // Builds a writer from the loaded properties if none exists, whatever log.flag says.
            log.enable();
            
            for (int i=0; i<4; i++){
                // Each of the four entries passes log.write's severity and category check before
                // reaching the writer.
                log.write("transport", Severity.INFORMATION, new StringBuffer(
                    "test: ").append(i).toString(), null);
            }
        } catch (Exception e){
            System.err.println(new StringBuffer("Exception occurred: ").append(
                e.getMessage()).toString());
        } finally{
            System.out.println("Shutting down the logging subsystem!");
            // Runs even when enable failed; log.shutdown returns true when there is no writer.
            log.shutdown();
        }
        
        System.out.println("Exiting LogWriter.main()!");
  } // public static void main (String [])
    
  /**
   * Assembles the chain in a fixed order: the filter, the sync or async stage, the multi stage,
   * the leaves from parsePropertiesFile, and last the category settings. It uses the no-argument
   * stage constructors and a filter built with false, and _throwArchiveExceptions stays false. On
   * NoClassDefFoundError the fields are nulled before rethrowing. A LogWriterException from
   * parsePropertiesFile leaves them as assigned.
   */
  public LogWriter(Properties properties)
      throws NoClassDefFoundError, LogWriterException {
    synchronized(_sync){
        try{
            boolean async = isAsync(properties);
            _tunnelLeafNodes = new LinkedList();
            _tunnelFilter = createFilterObject(properties,false);
            _logItemHandler = _tunnelFilter;
            
            if (async) _logItemHandler.add(new LogItemAsync());
            else _logItemHandler.add(new LogItemSync());
            _logItemHandler.add(new LogItemMulti());
            parsePropertiesFile(properties, async);
            setLogCategoryFilter(properties);
        } catch(NoClassDefFoundError ncdfe) {
            _tunnelFilter = null;
            _tunnelLeafNodes = null;
            _logItemHandler = null;

            throw ncdfe;
        }
    } 
  } // public LogWriter(Properties) throws ...
  
  /**
   * Same assembly as the single-argument constructor, except that throwArchiveExceptions is stored
   * for write and passed to the filter, the dispatch stage and the multi stage.
   */
  public LogWriter(Properties properties, boolean throwArchiveExceptions)
      throws NoClassDefFoundError, LogWriterException{
    synchronized (_sync){
        try{
            _throwArchiveExceptions = throwArchiveExceptions;
            boolean async = isAsync(properties);
            _tunnelLeafNodes = new LinkedList();
            _tunnelFilter = createFilterObject(properties,
                throwArchiveExceptions);
            _logItemHandler = _tunnelFilter;
            
            if (async) _logItemHandler.add(new LogItemAsync(
                throwArchiveExceptions));
            else _logItemHandler.add(new LogItemSync(
                throwArchiveExceptions));
            
            _logItemHandler.add(new LogItemMulti(throwArchiveExceptions));
            parsePropertiesFile(properties, async);
            setLogCategoryFilter(properties);
        } catch (NoClassDefFoundError ncdfe) {
            _tunnelFilter = null;
            _tunnelLeafNodes = null;
            _logItemHandler = null;
            
            throw ncdfe;
        }
    }   
  } // public LogWriter (Properties, boolean) throws ...
} // final class LogWriter
