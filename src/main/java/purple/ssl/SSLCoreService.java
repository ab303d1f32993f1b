/*
 * Holds one CoreServiceImpl of the secure service type, created once when the class loads.
 * getInstance hands out that instance, or null if creating it threw RemoteException.
 */
package purple.ssl;

import java.rmi.RemoteException;

import logging.Severity;
import logging.log;

import purple.CoreService;
import purple.CoreServiceFactory;
import purple.CoreServiceImpl;

/**
 * The CoreService whose sessions talk over SSL (bound as CoreService3).
 **/
public class SSLCoreService
  extends CoreServiceImpl
{
  public static CoreService getInstance()
  {
    return _coreService;
  }

  private SSLCoreService()
    throws RemoteException
  {
    super(CoreServiceFactory.SECURE_SERVICE_TYPE);
  }

  private static CoreService _coreService = null;
  static {
    try {
      _coreService = new SSLCoreService();
    } catch ( RemoteException e ) {
      // getInstance returns null
      log.write("purple.service", Severity.ERROR, "Unable to export the SSL CoreService.", e);
    }
  }
}
