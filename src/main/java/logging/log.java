/*
 * Exposes logging as static methods over a single LogWriter held in _logWriter. Properties come
 * from system properties as defaults, overridden by entries loaded from a log.properties resource.
 * The writer is created at class load only under one specific class loader with log.flag true, or
 * later by enable or buildDebugSubsystem. The forwarding methods catch NullPointerException, so
 * with no writer they return false, null or a placeholder instead of throwing. Creation and
 * shutdown change _logWriter under _sync, while the other calls read it without the lock.
 */
package logging;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import util.ResourceLoader;

public final class log {

  /**
   * Used when log.flag is absent, so with no flag set, class loading creates no writer.
   */
  private static final boolean _DEFAULT_LOGGING_ENABLED = false;

  private static LogWriter _logWriter = null;

  /**
   * Guards creation and replacement of _logWriter in enable, shutdown and buildDebugSubsystem.
   */
  private static final Object _sync = new Object();

  // Class Initializer
  static {
    try {
      Properties properties = getSystemAndOrLogProperties();
      // A writer is built here only when this class was loaded by a loader whose class is named
      // classLoader.FileClassLoader; under any other loader the facade stays off until enable is
      // called.
      if(log.class
          .getClassLoader()
          .getClass().getName().equals("classLoader.FileClassLoader")){
        
      if (determineLoggingStatus(properties)){
        // When this class is loaded, log is automatically enabled.
        _logWriter = new LogWriter(properties);
      }
     }
    } catch(NoClassDefFoundError ncdfe) {
      _logWriter = null;
      System.err.println(
          "NoClassDefFoundError caught in initialization.");
    } catch(LogWriterException lwe) {
      _logWriter = null;
      System.err.println(lwe.getMessage());
    } catch(Exception exception) {
      System.err.println("Exception caught in the logging static "
          + "initializer.");
    }
  } // Class initializer
  
  /**
   * Takes the resource name from the system property log.properties, defaulting to log.properties.
   * If reading system properties is denied, an empty set without defaults is used and the default
   * name is kept. Any load failure is printed, and the set is returned with only its defaults.
   */
  private static Properties getSystemAndOrLogProperties(){
    Properties properties = null;
    InputStream in = null;
    String propertiesFileName = "log.properties";
    try{
        propertiesFileName = System.getProperty("log.properties",
             propertiesFileName);
        properties = new Properties(System.getProperties());
    } catch(SecurityException  se){
        properties = new Properties();
    }
    
    try{
        in = ResourceLoader.getResourceAsStream(propertiesFileName);
        properties.load(in);
    } catch (Exception e){
        System.err.println("Exception caught in getSystemAndOrLogProperties().");
    } finally {
        try{
            if (in != null) in.close();
        } catch (IOException ioe) { }
    }
    
    return properties;
  } // private static Properties getSystemAndOrLogProperties()
    
  /**
   * Only true, in any letter case, enables logging at load; any other log.flag text disables it.
   */
  private static boolean determineLoggingStatus(Properties properties){
    boolean isDeclared = _DEFAULT_LOGGING_ENABLED;
    String loggingStatus = properties.getProperty("log.flag");
    
    if (loggingStatus != null)
        isDeclared = (Boolean.valueOf(loggingStatus)).booleanValue();
    
    return isDeclared;
  } // private static boolean determineLoggingStatus(Properties)

  /**
   * Builds a writer from freshly loaded properties only if none exists; an existing writer keeps
   * its current settings. Returns false if construction fails. log.flag is not consulted here.
   */
  public static boolean enable(){
	  
    boolean returnStatus = true;
    
    synchronized (_sync){
        try{
            if (_logWriter == null){
                Properties properties = getSystemAndOrLogProperties();
                _logWriter = new LogWriter(properties);
            }
        } catch(NoClassDefFoundError ncdfe){
            _logWriter = null;
            System.err.println("NoClassDefFoundError caught in log.enable().");
            returnStatus = false;
        } catch(LogWriterException lwe) {
            _logWriter = null;
            System.err.println(lwe.getMessage());
            returnStatus = false;
        } catch(Exception e){
            System.err.println("Exception caught in log.enable().");
            returnStatus = false;
        } 
    } 
    
    return returnStatus;
  } // public static boolean enable()

  /**
   * Disabling is a full shutdown, so a later enable reloads the properties and builds a new
   * writer.
   */
  public static boolean disable(){ return shutdown(); }

  public static boolean write (String category, Severity severity,
      Object message){
    return write (category, severity, message, null);
  } // public static boolean write(String, Severity, Object)

  /**
   * Returns false both when the entry is filtered out by isLoggingEnabled and when writing fails.
   * A missing writer shows up as a NullPointerException and also gives false.
   */
  public static boolean write (String category, Severity severity,
      Object message, Object serializable){
      
    boolean returnStatus = true;
    
    try{
        if (_logWriter.isLoggingEnabled(severity, category)){
            _logWriter.write(category, severity, message, serializable);
        } else returnStatus = false;
    } catch (NullPointerException npe) { returnStatus = false; }
    catch(LogWriterException lwe) {
        System.err.println(lwe.getMessage());
        returnStatus = false;
    } catch(Exception e) {
        System.err.println("Exception caught in log.write().");
        returnStatus = false;
    }
    
    return returnStatus;
  } // public static boolean write (String, Severity, Object, Object)

  /**
   * Unlike write, skips the isLoggingEnabled check and passes the Throwable as the serializable
   * object. An entry filtered inside LogWriter.write is absorbed there, so dump still returns true
   * for it.
   */
  public static boolean dump(String category, Severity severity,
      Object message, Throwable throwable){
    boolean returnStatus = true;
    try{
        _logWriter.write(category, severity, message, throwable);
    } catch (NullPointerException npe) { returnStatus = false; }
    catch(LogWriterException lwe) {
         System.err.println(lwe.getMessage());
         returnStatus = false;
    } catch (Exception e) {
        System.err.println("Exception caught in log.write().");
        returnStatus = false;
    }
    
    return returnStatus;
  } // public static boolean dump(String, Severity, Object, Throwable)

  /**
   * Reports only whether a writer exists: the severity call throws NullPointerException when
   * _logWriter is null.
   */
  public static boolean isLoggingEnabled(){
    try{
        _logWriter.getSeverityLevel();
        return true;
    } catch (NullPointerException npe) { } catch (Exception e) { }
    
    return false;
  } // public static boolean isLoggingEnabled()

 /**
  * Returns false when there is no writer; the writer itself answers true if its filter has been
  * cleared.
  */
 public static boolean isLoggingEnabled(Severity severity, String category){
    try {
        return _logWriter.isLoggingEnabled(severity, category);
    } catch(NullPointerException npe) {}
    catch (Exception e) {
        System.err.println("Exception caught in log.isLoggingEnabled().");
    }
    
    return false;
 } // public static boolean isLoggingEnabled(Severity, String)
  
  public static Severity currentSeverityLevel() {
    try{
        return _logWriter.getSeverityLevel();
    } catch (NullPointerException npe) { }
    catch (Exception e) {
        System.err.println("Exception caught in log.currentSeverityLevel().");
    }
    
    return null;
  } // public static Severity currentSeverityLevel()
  
  public static boolean setSeverityLevel(Severity severity) {
    boolean returnStatus = true;
    try {
        _logWriter.setSeverityLevel(severity);
    } catch (NullPointerException npe) { returnStatus = false; }
    catch (Exception e) {
        System.err.println("Exception caught in log.setSeverityLevel().");
        returnStatus = false;
    }
    return returnStatus;
  } // public static boolean setSeverityLevel(Severity)
  
  public static boolean setCategoryStatus(String category,
      LogCatState status){
    boolean returnStatus = true;
    
    try{
        _logWriter.setCategoryStatus(category, status);
    } catch (NullPointerException npe) { returnStatus = false; }
    catch (Exception e) {
        System.err.println("Exception caught in log.setCategoryStatus()."); 
        returnStatus = false;
    }
    
    return returnStatus;
  } // public static boolean setCategoryStatus(String, LogCatState)
  
  /**
   * Adds the Categories: prefix to the writer's text; with no writer, the placeholder is returned
   * as it stands.
   */
  public static String identifyCategories() {
	  
    try{
        return new StringBuffer("Categories:").append (
            _logWriter.identifyCategories()).toString();
    } catch (NullPointerException npe) { }
    catch (Exception e) {
        System.err.println("Exception caught in log.identifyCategories().");
    }
    
    return "Categories:{Unknown}";
  } // public static String identifyCategories()
  
  public static Enumeration enumerateCategories() {
    try{
        return _logWriter.enumerateCategories();
    } catch (NullPointerException npe) { }
    catch(Exception e) {
        System.err.println("Exception caught in log.enumerateCategories().");
    }
    
    return null;
  } // public static Enumeration enumerateCategories()
  
  /**
   * Returns triples of name, state and description, reloading properties on every call. A category
   * without a description gets null as its third element. For a category named transport, the key
   * built below is _log.cat.transport.desc.
   */
  public static Enumeration enumerateCategoriesWithDesc(){
      String _list_seperator = "_";
      String _categoryPrefix = "log.cat.";
      String _PROPERTY_SEPARATOR = ".";
      String _DESCRIPTION = "desc";

      try{
          Vector v = new Vector();
          Enumeration enumeration = _logWriter.enumerateCategories();
          Properties p = getSystemAndOrLogProperties();
          // The enumeration alternates category names and their states
          while (enumeration.hasMoreElements()){
              String catName = (String)enumeration.nextElement();
              v.add(catName);
              // Takes a state after each name; an enumeration ending on a name throws
              // NoSuchElementException, which the generic catch prints before returning null.
              v.add(enumeration.nextElement());
              v.add(p.getProperty(new StringBuffer(_list_seperator).append(
                      _categoryPrefix).append(catName).append(_PROPERTY_SEPARATOR).append(_DESCRIPTION).toString()));
          }
          return v.elements();
      }catch (NullPointerException npe){ }
      catch (Exception e){
          System.err.println("Exception caught in log.enumerateCategories().");
      }
      
      return null;
  } // public static Enumeration enumerateCategoriesWithDesc()
  
  public static boolean setMaximumLogFileSize(long newMaximumLogFileSize){
    boolean returnStatus = true;
    try{
        _logWriter.setMaximumLogFileSize(newMaximumLogFileSize);
    } catch (NullPointerException npe) { returnStatus = false; }
    catch (LogWriterException lwe) {
        System.err.println(lwe.getMessage());
        returnStatus = false;
    } catch (Exception e) {
        System.err.println("Exception caught in log.setMaximumLogFileSize().");
        returnStatus = false;
    }
    
    return returnStatus;
  } // public static boolean setMaximumLogFileSize(long)
  
  public static boolean setLogFileName(String newLogFileName){
    boolean returnStatus = true;
    
    try{
        _logWriter.setLogFileName(newLogFileName);
    } catch (NullPointerException npe) { returnStatus = false; }
    catch (LogWriterException lwe) {
        System.err.println(lwe.getMessage());
        returnStatus = false;
    } catch (Exception e) {
        System.err.println("Exception caught in log.setLogFileName().");
        returnStatus = false;
    }
    
    return returnStatus;
  } // public static boolean setLogFileName(String)
  
  public static boolean cleanLog(){
    boolean returnStatus = true;
    
    try{
        _logWriter.cleanLog();
    } catch(NullPointerException npe) { returnStatus = false; }
    catch (LogWriterException lwe) {
        System.err.println(lwe.getMessage());
        returnStatus = false;
    } catch (Exception e){
        System.err.println("Exception caught in log.cleanLog().");
        returnStatus = false;
    }
    
    return returnStatus;
  } // public static boolean cleanLog()

  /**
   * Detaches the writer before shutting it down, so other facade calls see null at once. With no
   * writer, the NullPointerException counts as success.
   */
  public static boolean shutdown(){
	  
    boolean returnStatus = true;
    
    synchronized(_sync){
        LogWriter logWriter = _logWriter;
        _logWriter = null;
        
        try{
            logWriter.shutdown();
        } catch (NullPointerException npe) {
            returnStatus = true;
        } catch(Exception e) {
            System.err.println("Exception caught in log.shutdown().");
            returnStatus = false;
        }
    }
    
    return returnStatus;
  } // public static boolean shutdown()

  /**
   * Shuts down any current writer and replaces it with one built with throwArchiveExceptions set.
   * Archive failures then reach log.write as LogWriterException, which it prints and reports as
   * false.
   */
  public static boolean buildDebugSubsystem(){
	  
    boolean returnStatus = true;
    
    synchronized (_sync){
        try{
            Properties properties = getSystemAndOrLogProperties();
            // Unlike enable, replaces any existing writer, shutting the old one down first so its
            // leaves and item pool are released.
            if (_logWriter != null) { _logWriter.shutdown(); _logWriter = null; }
            _logWriter = new LogWriter(properties, true);
        } catch (NoClassDefFoundError ncdfe){
            _logWriter = null;
            System.err.println("NoClassDefFoundError caught in "
                               + "log.buildDebugSubsystem().");
            returnStatus = false;
        } catch (LogWriterException lwe){
            _logWriter = null;
            System.err.println(lwe.getMessage());
            returnStatus = false;
        } catch (Exception e){
            System.err.println("Exception caught in log.buildDebugSubsystem().");
            returnStatus = false;
        }
    }
    
    return returnStatus;
  } // public static boolean buildDebugSubsystem()

 
} // public final class log
