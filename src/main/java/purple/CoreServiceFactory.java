package purple;

import java.io.InputStream;
import java.rmi.Naming;
import java.util.Properties;

/**
 * CoreServiceFactory is used to create remote interfaces to
 * a local or remote Core service.
 *
 * A CoreService is a central point for obtaining a CoreSession
 * or controlling system-wide parameters, such as the default behavior
 * for creating sessions.
 **/
public class CoreServiceFactory {
  /**
   * Service type used for in-process services. CoreSessionFactory maps it to
   * DefaultRMISocketFactory for both the client and server sockets.
   */
  public static final String DEFAULT_SERVICE_TYPE = "CoreServiceLocal";
  /**
   * Requesting this type selects the SSL variants. RmiFactory looks up the name in
   * "core.sslservice.name", CoreServiceFactoryLocal returns SSLCoreService, and CoreSessionFactory
   * uses the RMISSL socket factories.
   */
  public static final String SECURE_SERVICE_TYPE = "SSLCoreService";
  
  /** return the default instance of the CoreServiceFactory **/
  public static synchronized CoreServiceFactory
    getInstance()
  {
    // Created lazily on first use. The synchronized method ensures only one factory, and so one
    // Factory implementation, exists per class loader.
    if (_coreServiceFactory == null) {
      _coreServiceFactory = new CoreServiceFactory();
    }
    return _coreServiceFactory;
  }
  
  /** return an instance to the named CoreService
   * equivalient to getCoreService( host, default port, default service type )
   * 
   * @throws Exception if CoreService can not be found
   * @see #getCoreService(String,int,String)
   **/
  public CoreService
    getCoreService( String host )
    throws Exception
  {
    // Every overload delegates to the Factory chosen in the constructor, so defaults for port and
    // type come from that implementation.
    return _factoryImpl.getCoreService(host);
  }
  
  /** return an instance to the named CoreService at the given port
   * equivalient to getCoreService( host, port, default service type )
   *
   * @param host named host of CoreSession
   * @param port the port to lookup the CoreService on
   *
   * @throws Exception if CoreService can not be found
   * @see #getCoreService(String,int,String)
   **/
  public CoreService
    getCoreService( String host, int port )
    throws Exception
  {
    return _factoryImpl.getCoreService(host, port);
  }
  
  /** return an instance to the named CoreService
   * equivalient to getCoreService( host, default port, type )
   *
   * @param host named host of CoreSession
   * @param type the type of CoreSession to create
   *
   * @throws Exception if CoreService can not be found
   * @see #getCoreService(String,int,String)
   **/
  public CoreService
    getCoreService( String host, String type )
    throws Exception
  {
    return _factoryImpl.getCoreService(host, type);
  }
  
  /** return an instance to the named CoreService
   * @param host named host of CoreSession
   * @param port the port to lookup the CoreService on
   * @param type the type of CoreSession to create
   *
   * @throws Exception if CoreService can not be found
   **/
  public CoreService
    getCoreService( String host, int port, String type )
    throws Exception
  {
    return _factoryImpl.getCoreService(host, port, type);
  }
  
  //================= implementation ===================================
  private static CoreServiceFactory _coreServiceFactory = null;
  private static final String TRACE_KEY = "purple";
  /**
   * Never null after construction, because a failed reflective load falls back to RmiFactory.
   */
  private Factory _factoryImpl;
  private Properties _properties = new Properties();
  
  private
    CoreServiceFactory()
  {
    // load properties from file
    InputStream in = null;
    try { in = getClass().getResourceAsStream("/mvclient.properties"); _properties.load(in); } catch (Exception e) {}
    finally { try { if (in != null) in.close(); } catch (Exception e) {} }
    
    // If mvclient.properties is missing, getResourceAsStream gives null and load throws. The error
    // is swallowed and the properties stay empty, so every default below applies. The default
    // names the nested class by its binary name, "purple.CoreServiceFactory$RmiFactory".
    String factoryClassName =
      _properties.getProperty("core.service.factory.class",
                              getClass().getName()+"$RmiFactory");
    try {
      Class factoryClass = Class.forName(factoryClassName);
      // The named class needs a no-argument constructor reachable by reflection and must implement
      // Factory. A load failure, instantiation failure or ClassCastException all land in the
      // fallback.
      _factoryImpl = (Factory) factoryClass.newInstance();
    } catch (Exception e) {
      _factoryImpl = new RmiFactory();
    }
    // Called on both the reflective and the fallback path, so an implementation can rely on
    // initialize running before any lookup.
    _factoryImpl.initialize(_properties);
  }
  
  //======================== implementation interface ==================
  /** factory implementation class **/
  public static interface Factory {
    /** set the properties to be used to create the returned core services **/
    public void
      initialize(Properties properties);

    /** return an instance to the named core service
     *
     * @param host named host of core service
     * @param type the type of CoreSession to create
     *
     * @throws Exception if core service can not be found
     **/
    public CoreService
      getCoreService( String host, String type )
      throws Exception;

    /** return an instance to the named core service
     * equivalient to getCoreService( host, default port, default service type )
     *
     * @param host named host of core service
     *
     * @throws Exception if core service can not be found
     **/
    public CoreService
      getCoreService( String host )
      throws Exception;

    /** return an instance to the named core service
     * equivalient to getCoreService( host, port, default service type )
     *
     * @param host named host of core service
     * @param port the port to lookup the CoreService on
     *
     * @throws Exception if CoreService can not be found
     * @see #getCoreService(String,int,String)
     **/
    public CoreService
      getCoreService( String host, int port )
      throws Exception;

    /** return an instance to the named core service
     *
     * @param host named host of core service
     * @param port the port to lookup the CoreService on
     * @param type the type of CoreSession to create
     *
     * @throws Exception if core service can not be found
     **/
    public CoreService
      getCoreService( String host, int port, String type )
      throws Exception;
  }
  
  //======================== RMI implementation ========================
  private static class RmiFactory
    implements Factory
  {
    private Properties _properties;
    private String     _serviceName;
    private int        _rmiPort;
  
    public void
    initialize(Properties properties)
    {
      _properties = properties;
      try {
        // A missing property gives parseInt a null. That, like a non-numeric value, throws and
        // falls back to 9188.
        _rmiPort = Integer.parseInt(_properties.getProperty("rmi.registry.port")); 
      } catch (Exception e) {
        _rmiPort = 9188; 
      }
      // Name under which the plain service is bound in the RMI registry.
      _serviceName = _properties.getProperty("core.service.name","CoreService");
    }

    public CoreService
      getCoreService( String host )
      throws Exception
    {
      // Uses the configured registry port and a null type, which gives the plain service name.
      return getCoreService(host, _rmiPort );
    }

    public CoreService
      getCoreService( String host, int port )
      throws Exception
    {
      // A null type skips the SSL name switch.
      return getCoreService(host, port, null );
    }
  
    public CoreService
    getCoreService( String host, String type)
        throws Exception
    {
      return getCoreService(host, _rmiPort, type );
    }

    public CoreService
      getCoreService( String host, int port, String type )
      throws Exception
    {
      CoreService coreService =
        (CoreService) Naming.lookup( "rmi://"+host+":"+port+"/"+getServiceName(type) );
  
      return coreService;
    }
    
    /** the SSL service name if the secure service type is requested, else the plain one **/
    private String getServiceName(String type ){
      // The null check means a missing type never matches.
      if ((type != null) && (type.equals(CoreServiceFactory.SECURE_SERVICE_TYPE))) {
        return _properties.getProperty("core.sslservice.name","CoreService3");
      }
      return _serviceName;
    }

    public RmiFactory() {}
  }
}
