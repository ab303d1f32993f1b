package device.discovery;

import core.ListElem;
import core.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.CallBack;
import util.Parameter;
import util.Semaphore;

/**
 * An instance of this class parallelizes device refinement.
 * <p/>
 * To control the number of refinements that get run concurrently,
 * just modify device.discovery.throttle.maxConcurrentRefinements.
 */
public final class DiscoveryThrottle {
	/**
	 * Created at class load. Because the constructor starts the reaper thread, first use of the
	 * class starts it.
	 */
	private static final DiscoveryThrottle instance = new DiscoveryThrottle();

	// The Log trace key.
	private static final String TRACE_KEY = "device.discovery.throttle";

	// Thread which converts the List of _pendingRefinements into Tasks.
	private final Thread _reaper;

	// A Semaphore to limit the number of concurrent refinements.
	final Semaphore _semaphore = new Semaphore(
			Parameter.get("device.discovery.throttle.maxConcurrentRefinements", 10));

	// List of pending refinements. Always sorted by age.
	// Also used as the monitor to wake the reaper.
	private final List _pendingRefinementsBuffer = Collections.synchronizedList(new LinkedList());

	// Set of addresses - used to ensure no duplicate refinement tasks get spawned.
	final Set _addresses = Collections.synchronizedSet(new HashSet());

	/**
	 * Returns the singleton instance of this class.
	 */
	public static DiscoveryThrottle getInstance() {
		return instance;
	}

	/**
	 * Report a potential new device to the throttle. Addresses already pending or
	 * being refined are ignored.
	 *
	 * @param discoveryParams the parameters that will be used to create the new device.
	 */
	public synchronized void reportPotentialDevice(Map discoveryParams) {
		PendingRefinement pendingRefinement = new AnonymousPendingRefinement(discoveryParams);

		// A duplicate is dropped silently; anonymous reports have no callback to call.
		if (!_addresses.contains(pendingRefinement.getAddress())) {
			addToBufferAndNotify(pendingRefinement);

		}
	}

	public synchronized void reportPotentialDevice(Map discoveryParams, String discoveryNumber, CallBack cb) {
		PendingRefinement pendingRefinement = new SynchronousPendingRefinement(discoveryParams, discoveryNumber, cb);

		if (_addresses.contains(pendingRefinement.getAddress())) {
			cb.callBack(null); // Callback so caller is not left waiting for previous refinement to finish
		}
		else {
			addToBufferAndNotify(pendingRefinement);
		}
	}

	/**
	 * Get a String representation of this object.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Pending Refinements: " + _pendingRefinementsBuffer + "\n");
		buf.append("Addresses set:       " + _addresses + "\n");
		return buf.toString();
	}

	private void addToBufferAndNotify(PendingRefinement pendingRefinement) {
		// The contains check in the synchronized report methods and these adds run under the
		// throttle lock, so two reports of one address cannot both be queued.
		_pendingRefinementsBuffer.add(pendingRefinement);
		_addresses.add(pendingRefinement.getAddress());
		// notify needs the list's monitor, which is also the lock the synchronized list uses. It
		// wakes the single reaper.
		synchronized (_pendingRefinementsBuffer) {
			_pendingRefinementsBuffer.notify();
		}
	}

	private static final class PotentialRefinementReaper extends Thread {
		private final DiscoveryThrottle throttle;

		public void run() {
			// The loop never exits and swallows interrupts; the thread lives until the VM exits.
			while (true) {
				try {
					blockOnBuffer();
					// A permit is taken before dequeuing and released only by the refinement's
					// callback. A refinement whose callback never runs holds its permit for good.
					throttle._semaphore.acquire();
					// Only the reaper removes entries, so the buffer is still non-empty here.
					// Removing the head keeps the queue oldest first.
					PendingRefinement currentRefinement = (PendingRefinement) throttle._pendingRefinementsBuffer.remove(0);
					currentRefinement.refine();
				}
				catch (InterruptedException e) {
				}
			}
		}

		private void blockOnBuffer() {
			synchronized (throttle._pendingRefinementsBuffer) {
				while (throttle._pendingRefinementsBuffer.isEmpty()) {
					try {
						throttle._pendingRefinementsBuffer.wait();
					}
					catch (InterruptedException e) {
					}
				}
			}
		}

		public PotentialRefinementReaper(DiscoveryThrottle throttle, String name) {
			super(name);
			this.throttle = throttle;
		}

	}

	abstract static class PendingRefinement {
		protected final Map discoveryParams;
		protected final String address;
		protected final long timestamp;

		/**
		 * Starts a NewDevice task for this refinement.
		 */
		public void refine() {
			new Task("NewDevice", new ListElem().add(discoveryParams).add(getCallBack())).start();
		}

		public final String getAddress() {
			return address;
		}

		protected abstract CallBack getCallBack();

		/**
		 * Get a String representation of this object.
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("Created: " + timestamp + "\n");
			buf.append("Discovery Data: " + discoveryParams + "\n");
			return buf.toString();
		}

		public PendingRefinement(Map discoveryParams) {
			// Copied so later changes by the reporter do not reach the refinement.
			this.discoveryParams = new HashMap(discoveryParams);
			this.timestamp = System.currentTimeMillis();
			// Uses ipAddress, else ipxAddress. Reports with neither share a null address, so only
			// one of them is accepted at a time.
			if (this.discoveryParams.containsKey("ipAddress")) {
				this.address = (String) this.discoveryParams.get("ipAddress");
			}
			else {
				this.address = (String) this.discoveryParams.get("ipxAddress");
			}
		}
	}

	final class AnonymousPendingRefinement extends PendingRefinement {
		protected CallBack getCallBack() {
			return new CallBack() {
				public void callBack(Object o) {
					// The permit is released before the address is freed.
					_semaphore.release();
					_addresses.remove(getAddress());
				}
			};
		}

		public AnonymousPendingRefinement(Map discoveryParams) {
			super(discoveryParams);
		}
	}

	final class SynchronousPendingRefinement extends PendingRefinement {
		final CallBack cb;
		private final String discoveryNumber;

		/**
		 * Starts a NewDevice task for this refinement, tagged with the discovery number.
		 */
		public void refine() {
			Task t = new Task("NewDevice", new ListElem().add(discoveryParams).add(getCallBack()));
			t.addAttribute("discoveryNumber", discoveryNumber);
			t.start();
		}

		protected CallBack getCallBack() {
			return new CallBack() {
				public void callBack(Object o) {
					// The address is freed before the discovery is notified, so once its counter
					// drops, the address can be reported again.
					_semaphore.release();
					_addresses.remove(getAddress());
					cb.callBack(null);
				}
			};
		}

		public SynchronousPendingRefinement(Map discoveryParams, String discoveryNumber, CallBack cb) {
			super(discoveryParams);
			this.discoveryNumber = discoveryNumber;
			this.cb = cb;
		}
	}

	private DiscoveryThrottle() {
		// The reaper is started from the constructor, so exactly one exists per throttle.
		_reaper = new PotentialRefinementReaper(this, "DiscoveryThrottleReaper");
		// Just clean up; don't keep VM from exiting.
		_reaper.setDaemon(true);
		_reaper.start();
	}
}
