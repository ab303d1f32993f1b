package purple;

import java.rmi.RemoteException;

import logging.Severity;
import logging.log;

/**
 * Implements the administrative portion of a local CoreService server.
 *
 **/
public class CoreServiceLocal
  extends CoreServiceImpl
{
  public static CoreService getInstance()
  {
    return _coreService;
  }

  
  //=================================================================
  // implementation

  /** create a new local CoreService **/
  private CoreServiceLocal()
    throws RemoteException
  {
    // The local service always uses the plain, non-SSL service type.
    super(CoreServiceFactory.DEFAULT_SERVICE_TYPE);
  }

  
  //-------------------------------------------------------------------
  // local static
  protected static CoreService _coreService = null;
  private static final String TRACE_KEY = "purple.service";
  static {
    try {
      // The one instance is made when the class is first loaded. If export fails, the error is
      // logged and getInstance returns null from then on.
      _coreService = new CoreServiceLocal();
    } catch ( RemoteException e ) {
      log.write(TRACE_KEY, Severity.ERROR, "Unable to export the local CoreService.", e);
    }
  }
}
