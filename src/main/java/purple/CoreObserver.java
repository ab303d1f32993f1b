package purple;

import core.Element;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Implemented (and exported) by a client to receive the events of the objects it observes.
 **/
public interface CoreObserver
  extends Remote
{
  /** called for each event the observed object notifies **/
  public void event(String objectName, String event, Element data)
    throws RemoteException;
}
