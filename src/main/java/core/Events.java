/*
 * Keeps a registry of observers per element and event type, keyed by the element's ObjectStore
 * name, and calls them by method name through ObjectStore.callMethod. register and unregister
 * maintain a table from name to type to a vector of method holders. They call the element's
 * firstObserverAdded or lastObserverRemoved when a type's vector goes from empty to one entry or
 * back to empty. Those callbacks run under a static reentrant mutex built from _acquired, _owner
 * and _monitor.
 */
package core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import logging.Severity;
import logging.log;

public final class Events {
	/**
	 * Reentrancy count of the callback mutex; zero means free, and each acquisition by the owner
	 * adds one that releaseMutex takes back.
	 */
	static int 		_acquired = 0;
	static Thread 	_owner;
	static Object 	_monitor = new Object();
	
	private final static String	TRACE_KEY = "core.events";
	
	/**
	 * Maps element name to a Hashtable of event type to a Vector of MethodHolder; unregister drops
	 * inner tables once they are empty.
	 */
	private final static Hashtable _objects = new Hashtable();

	static void register(Element elem, String type, String method) {
		// Registering without user data stores the NullElem singleton, so notify passes only three
		// arguments.
		register(elem, type, method, NullElem.getInstance());
	}

	static void register(Element elem, String type, String method, Element userData) {
		String 		name = ObjectStore.getName(elem);
		Hashtable 	elemObservers = (Hashtable)_objects.get(name);
		
		if (elemObservers == null) {
			elemObservers = new Hashtable();
			_objects.put(name, elemObservers);
		}
		
		Vector observers = (Vector)elemObservers.get(type);
			
		if (observers == null) {
			observers = new Vector();
			elemObservers.put(type, observers);
		}
		
		// Duplicates are not checked: the same method added twice is called twice per event.
		observers.addElement(new MethodHolder(method, userData));
		
		// Only the step from no observers to one fires firstObserverAdded; a second registration
		// for the same type does not.
		if (observers.size() == 1)
			callFirstObserverAdded(elem, name, type);
	}
	
	static void unregister(Element elem, String type, String method) {
		String name = ObjectStore.getName(elem);
		
		Hashtable elemObservers = (Hashtable)_objects.get(name);
		if (elemObservers == null) 
			return;
		
		Vector observers = (Vector)elemObservers.get(type);
		if (observers == null)
			return;
		
		// MethodHolder.equals compares only method names, so this removes the first holder for
		// that method whatever user data it carries.
		observers.removeElement(new MethodHolder(method, NullElem.getInstance()));
		
		if (observers.isEmpty()) {
			elemObservers.remove(type);
			callLastObserverRemoved(elem, name, type);
		}
		
		if (elemObservers.isEmpty())
			_objects.remove(name);
	}
	
	static void unregisterAll(Element elem) {
		String name = ObjectStore.getName(elem);
		
		Hashtable elemObservers = (Hashtable)_objects.get(name);
		if (elemObservers == null) 
			return;
		
		// Enumerates a copy of the keys so that changes the lastObserverRemoved callbacks make to
		// the live table cannot disturb the loop; the get below skips types already gone.
		Enumeration enumeration = ((Hashtable)elemObservers.clone()).keys();
			
		while (enumeration.hasMoreElements()) {
			String type = (String)enumeration.nextElement();
			
			if (elemObservers.get(type) != null) 
				callLastObserverRemoved(elem, name, type);
		}
		
		elemObservers.clear();
		_objects.remove(name);
	}

	/**
	 * Output has the name first, then each event type indented three spaces and each observer's
	 * method and user data indented six; an unknown name yields only the name.
	 */
	public static String getEventDump(String name) {
		StringBuffer sbuff = new StringBuffer();
		
    	sbuff.append(name);
    	Hashtable 	hash = (Hashtable)_objects.get(name);

    	if (hash == null) 
    		return sbuff.toString();
    					
    	Enumeration keys = hash.keys();
	  
    	while (keys.hasMoreElements()) {
    		String eventName = (String)keys.nextElement();
    		
    		sbuff.append("\n   "+ eventName);
    		
    		Vector vector = (Vector)hash.get(eventName);
    		if (vector == null)
    			continue;
    		
    		int size = vector.size();
    		for (int i = 0; i < size; i++) {
    			MethodHolder holder = (MethodHolder)vector.elementAt(i); 
    			
    			sbuff.append("\n      " + holder.getMethod() + ", " + holder.getUserData());
    		}
    	}
	  
    	return sbuff.toString();
	}	

	static void notify(Element sender, String type, Element data) {
		String 		name = ObjectStore.getName(sender);
		Hashtable 	elemObservers = (Hashtable)_objects.get(name);
		
		if (elemObservers != null) {
			// An event whose type is blank reaches the blank-type observers once, through this
			// first call.
			notify((Vector)elemObservers.get(type), sender, type, data);
			// observers registered with a blank event name see every event
			if (type.length() > 0)
				notify((Vector)elemObservers.get(""), sender, type, data);
		}
	}
	
	private static void callFirstObserverAdded(Element elem, String senderName, String type) {
		callMethodWithMutex(elem, senderName, type, "firstObserverAdded");
	}
	
	private static void callLastObserverRemoved(Element elem, String senderName, String type) {
		callMethodWithMutex(elem, senderName, type, "lastObserverRemoved");
	}
	
	/**
	 * An ObjectStoreException is logged as a warning rather than propagated, and the finally block
	 * always releases.
	 */
	private static void callMethodWithMutex(Element elem, String senderName, String type, String method) {
		try {
			requestMutex(senderName, type);
        	ObjectStore.callMethod(elem, method, new ListElem().add(type));        	
		} catch (ObjectStoreException ose) {
			log.write(TRACE_KEY, Severity.WARNING, "Exception calling "+
					senderName + "." + method + "(" + type + ")", ose);
		} finally {
			releaseMutex(senderName, type);
		}
	}
	
	private static void notify(Vector observers, Element sender, String type, Element data) {
		if (observers == null)
			return;
		    	
    	// Iterates a copy so observers that register or unregister during their call do not change
    	// this round; one observer's failure is logged and the rest still run.
    	Vector vector = (Vector)observers.clone();
    	int size = vector.size();
    	
    	for (int i = 0; i < size; i++) {
    		MethodHolder holder = (MethodHolder)vector.elementAt(i); 
    		// Observers receive sender, type and data, plus their user data when it is not the
    		// NullElem singleton.
    		ListElem arguments = new ListElem().add(sender).add(type).add(data);
    		
    		if (!holder.isUserDataNull()) 
    			arguments.add(holder.getUserData());
    		        		
    		try {    			
    			ObjectStore.callMethod(holder.getMethod(), arguments);
    		} catch (ObjectStoreException ose) {	
    			log.write(TRACE_KEY, Severity.ERROR, "Exception notifying observer: " + holder.getMethod(), ose);
    		}
    	}
	}

	private static void releaseMutex(String senderName, String type) {
    	synchronized (_monitor) {
    		_acquired--;
    		if (_acquired == 0) {
    			_owner = null;
    			// Wakes one waiting thread, which rechecks the count in its loop before taking
    			// ownership.
    			_monitor.notify();
    		}
    	}
	}

	/**
	 * Reentrant: the owning thread, or any thread while the count is zero, acquires at once and
	 * bumps the count. Other threads wait on the monitor through the current Task until the count is
	 * zero again. A timeout of 0 waits until notified.
	 */
	private static void requestMutex(String senderName, String type) {
		final int timeout = 0;
		
		synchronized (_monitor) {
			if (_owner == Thread.currentThread() || _acquired == 0) {
				_owner = Thread.currentThread();
				_acquired++;
				return;
			}
		}
		Task.getCurrentTask().invokeBlocking(new Runnable() {
			public void run() {					
				synchronized (_monitor) {
					while (_acquired > 0) {
						try {
							_monitor.wait(timeout);				
						} catch (InterruptedException ie) { }
					}
					_owner = Thread.currentThread();
					_acquired++;
				}					
			}
		});

	}	

	/**
	 * Pairs an observer method name with the user data passed to it.
	 */
	private static final class MethodHolder {
		private final String 	method;
		private final Element 	userData;
	  		
		public boolean equals(Object object) {
	    	if (object == this)
	    		return true;
	    	
	    	if (object instanceof MethodHolder)
	    		return ((MethodHolder)object).getMethod().equals(method);
	    	
	    	return false;
		}
	  
		public int hashCode() {
	    	int result = 17;    	
	    	result = 37 * result + method.hashCode();
	    	result = 37 * result + userData.hashCode();
	    	
	    	return result;
		}
		
		public String getMethod() {
			return method;
		}
		
		public Element getUserData() {
			return userData;
		}
		
		public boolean isUserDataNull() {
			return userData == NullElem.getInstance();
		}
		
		public MethodHolder(String method, Element userData) {
			this.method 	= method;
			this.userData	= userData;
		}
	}

}
