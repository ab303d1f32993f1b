# RMI sessions: the rules a CoreSession calls by name, the class Session (one instance per session
# under _sessions) and the clients' observers (_observers); util.RuntimeFile runs at start.

Instantiate = new core.SessionRule("Instantiate");
CallMethod = new core.SessionRule("CallMethod");
SetAttribute = new core.SessionRule("SetAttribute");
AddObserver = new core.SessionRule("AddObserver");
RemoveObserver = new core.SessionRule("RemoveObserver");
RemoveAllObservers = new core.SessionRule("RemoveAllObservers");

class Session extends Object {
   instantiate = new core.SessionRule("Session.instantiate");
   _released = new core.SessionRule("Session._released");
}
_sessions = {};
_observers = {};

RuntimeFile = new util.RuntimeFile();
_startUp += "RuntimeFile";
