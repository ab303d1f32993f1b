# Read first by core.ObjectStore. Each area appends one load line for its own script below.
class Object {
   addObserver = new core.AddObserverMethod();
   removeObserver = new core.RemoveObserverMethod();
   notifyObservers = new core.NotifyObserversMethod();
   firstObserverAdded = new core.Noop();
   lastObserverRemoved = new core.Noop();
}
_startUp = [];
_shutDown = [];
load "scripts/accounts.cs";
load "scripts/sessions.cs";
load "scripts/commands.cs";
load "scripts/devices.cs";
load "scripts/services.cs";
