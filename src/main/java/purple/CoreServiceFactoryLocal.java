package purple;

import java.util.Properties;

import purple.ssl.SSLCoreService;

/** creates CoreServices using default factory type **/
class CoreServiceFactoryLocal
  implements CoreServiceFactory.Factory
{
  /**
   * Nothing is configured, since all services returned here live in this process.
   */
  public void initialize(Properties properties) {}
  
  /** return the local core service
   *
   * @param host named host of core service
   **/
  public CoreService getCoreService( String host )
  {
	  // The host is ignored; every call returns the same in-process singleton. This is null if
	  // CoreServiceLocal failed to construct.
	  return CoreServiceLocal.getInstance();
  }

  public CoreService getCoreService( String host, int port )
  {
	  return getCoreService(host);
  }

  /** return the local core service of the given type
   *
   * @param host named host of core service
   * @param type type of service to return
   **/
  public CoreService getCoreService( String host, String type )
  {
    // Port 0 is a placeholder, because the port is ignored for local services.
    return getCoreService(host, 0, type);
  }

  /** return the local core service of the given type
   *
   * @param host named host of core service
   * @param type the type of CoreSession to create
   **/
  public CoreService getCoreService( String host, int port, String type )
  {
    // Calling equals on the constant accepts a null type, which yields the plain local service.
    if ( CoreServiceFactory.SECURE_SERVICE_TYPE.equals(type) )
      return SSLCoreService.getInstance();
    else return getCoreService(host);
  }

  public CoreServiceFactoryLocal() {}
}
