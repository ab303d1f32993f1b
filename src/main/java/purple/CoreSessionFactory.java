package purple;

import java.rmi.server.RMISocketFactory;

import logging.Severity;
import logging.log;

import purple.ssl.RMISSLClientSocketFactory;
import purple.ssl.RMISSLServerSocketFactory;

import util.Parameter;

/**
 * CoreSessionFactory is used to create remote or local CoreSession instances.
 *
 * A CoreSession is a central point for creating, deleting, editing, etc. various
 * types of objects.
 **/
public class CoreSessionFactory {
  static final String DEFAULT_SESSION_TYPE = "Local";
  static final String PROXY_SESSION_TYPE   = "Proxy";

  /** return the default instance of the CoreSessionFactory **/
  public static synchronized
  CoreSessionFactory getInstance()
  {
    if (_coreSessionFactory == null) {
      _coreSessionFactory = new CoreSessionFactory();
    }
    return _coreSessionFactory;
  }

  /** return an instance to the named CoreSession
   * equivalient to getCoreSession( default session type )
   *
   * @throws Exception if CoreSession can not be found
   * @see #getCoreSession(String)
   **/
  public CoreSession getCoreSession() throws Exception {
    return _factoryImpl.getCoreSession();
  }

  /** return an instance to the named CoreSession
   * equivalient to getCoreSession( type, default service type )
   *
   * @param type the type of CoreSession to create
   *
   * @throws Exception if CoreSession can not be found
   **/
  public CoreSession getCoreSession(String type) throws Exception {
    return _factoryImpl.getCoreSession(type);
  }

  /** return an instance to the named CoreSession (create a proxy to remotecore)
   * equivalient to getCoreSession( type, remoteCoreSession, default service type )
   *
   * @param type the type of CoreSession to create
   * @param remoteCoreSession the remote CoreSession use for creation
   *
   * @throws Exception if CoreSession can not be found
   **/
  public CoreSession getCoreSession(String type, CoreSession remoteCoreSession) throws Exception {
    return _factoryImpl.getCoreSession(type, remoteCoreSession);
  }

  /** return an instance to the named CoreSession
   * equivalient to getCoreSession(type, null, serviceType)
   *
   * @param type the type of CoreSession to create
   * @param serviceType the type of CoreService to create it from
   *
   * @throws Exception if CoreSession can not be found
   * @see #getCoreSession(String)
   **/
  public CoreSession getCoreSession(String type, String serviceType) throws Exception {
    return _factoryImpl.getCoreSession(type, serviceType);
  }

  /** return an instance to the named CoreSession
   *
   * @param type the type of CoreSession to create
   * @param remoteCoreSession the remote CoreSession use for creation
   * @param serviceType the type of CoreService to create it from
   *
   * @throws Exception if CoreSession can not be found
   * @see #getCoreSession(String)
   **/
  public CoreSession getCoreSession(String type, CoreSession remoteCoreSession, String serviceType) throws Exception {
    return _factoryImpl.getCoreSession(type, remoteCoreSession, serviceType);
  }

  //================== implementation ==========================
  private static CoreSessionFactory _coreSessionFactory = null;
  private static final String TRACE_KEY = "purple";
  private Factory _factoryImpl;

  private CoreSessionFactory() {
    String implClass = Parameter.get("core.session.factory.class",
        "RmiFactory");
    try {
      Class factoryClass = Class.forName(implClass);
      _factoryImpl = (Factory) factoryClass.newInstance();
    } catch ( Exception e ) {
      _factoryImpl = new RmiFactory();
    }
    _factoryImpl.initialize();
  }

  //======================== implementation interface ==================
  /** factory implementation class **/
  public static interface Factory {
    /** prepare the factory for creating sessions **/
    public void initialize();

    /** return an instance to the named session
     * equivalient to getCoreSession( type, default service type )
     *
     * @param type the type of CoreSession to create
     *
     * @throws Exception if core session can not be found
     **/
    public CoreSession getCoreSession(String type) throws Exception;

    /** return an instance to the named session
     * equivalient to getCoreSession( default session type, default service type )
     *
     * @throws Exception if CoreSession can not be found
     **/
    public CoreSession getCoreSession() throws Exception;

    /** return an instance to the named session
     * equivalient to getCoreSession( type, session, default service type )
     *
     * @param type the type of CoreSession to create
     * @param session the remote CoreSession use for creation
     *
     * @throws Exception if core session can not be found
     **/
    public CoreSession getCoreSession(String type, CoreSession session) throws Exception;

    /** return an instance to the named session
     * equivalient to getCoreSession( type, null, service )
     *
     * @param type the type of CoreSession to create
     * @param service the type of CoreService to create it from
     *
     * @throws Exception if CoreSession can not be found
     * @see #getCoreSession(String)
     **/
    public CoreSession getCoreSession(String type, String service) throws Exception;

    /** return an instance to the named session
     *
     * @param type the type of CoreSession to create
     * @param session the remote CoreSession use for creation
     * @param service the type of CoreService to create it from
     *
     * @throws Exception if CoreSession can not be found
     * @see #getCoreSession(String)
     **/
    public CoreSession getCoreSession(String type, CoreSession session, String service) throws Exception;
  }

  //======================== RMI implementation ========================
  private static class RmiFactory
  implements Factory
  {
    public void initialize()
    {
    }

    public CoreSession getCoreSession()
      throws Exception
    {
      return getCoreSession(DEFAULT_SESSION_TYPE, CoreServiceFactory.DEFAULT_SERVICE_TYPE );
    }

    public CoreSession getCoreSession(String type)
    throws Exception
    {
      return getCoreSession(type, CoreServiceFactory.DEFAULT_SERVICE_TYPE );
    }

    public CoreSession getCoreSession(String type, CoreSession serverCoreSession)
      throws Exception
    {
      return getCoreSession(type, serverCoreSession, CoreServiceFactory.DEFAULT_SERVICE_TYPE );
    }

    public CoreSession getCoreSession(String type, String serviceName)
    throws Exception
    {
      return getCoreSession(type, null, serviceName);
    }

    public CoreSession getCoreSession(String type, CoreSession serverCoreSession, String serviceName)
      throws Exception
    {
      RMISocketFactory clientFactory = null;
      RMISocketFactory serverFactory = null;

      if (serviceName.equals(CoreServiceFactory.DEFAULT_SERVICE_TYPE))
      {
        clientFactory = DefaultRMISocketFactory.getInstance();
        serverFactory = DefaultRMISocketFactory.getInstance();
      }
      else if (serviceName.equals(CoreServiceFactory.SECURE_SERVICE_TYPE))
      {
        clientFactory = RMISSLClientSocketFactory.getInstance();
        serverFactory = RMISSLServerSocketFactory.getInstance();
      }
      else
      {
        log.write(TRACE_KEY, Severity.ERROR, "No such session is supported: " + serviceName );
        throw new Exception();
      }

      CoreSessionImpl coreSession;
      if ( type.equals(DEFAULT_SESSION_TYPE) )
  		{
        coreSession = new CoreSessionLocal(0, clientFactory, serverFactory );
  		} else if ( type.equals(PROXY_SESSION_TYPE) ) {
        coreSession = new CoreSessionProxy( 0, clientFactory, serverFactory, serverCoreSession );
  		} else {
        log.write(TRACE_KEY, Severity.ERROR, "No such session is supported: " + type );
	  		throw new Exception();
  		}
  		return coreSession;
    }

    public RmiFactory() {}
  };
}
