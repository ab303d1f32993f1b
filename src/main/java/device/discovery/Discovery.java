package device.discovery;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.StringElem;
import core.Task;

import java.io.IOException;
import java.util.Map;

import logging.services.logServices;

import util.CallBack;
import util.NotifyingCounter;

/**
 * Base class of a single discovery run.
 */
public abstract class Discovery implements Runnable {
	protected static final String TRACE_KEY = "device.discovery";
	protected final String _discoveryTaskId;
	private final NotifyingCounter _counter = new NotifyingCounter(0, 0);
	private final DiscoveryThrottle _throttle = DiscoveryThrottle.getInstance();

	/**
	 * Start this discovery in the current task.
	 * After the discovery finishes, this method also waits for all created refinements
	 * to finish running.
	 * Subclasses must implement {@link Discovery#run} to implement discover.
	 */
	public final void start() {
		// run() executes blocking in the current task. The wait for refinements starts only after
		// it returns.
		Task.getCurrentTask().invokeBlocking(this);
		waitForTasksToFinish();
	}

	public abstract void run();

	/**
	 * Immediately stop this discovery.
	 */
	public abstract void stop();

	/**
	 * Return a facade of this class to be used to create new refinements.
	 */
	protected final RefinementFacade getRefinementFacade() {
		// Every facade feeds this discovery's single counter.
		return new RefinementFacade();
	}

	private void _initRefinement(Map discoveryParams) {
		report(discoveryParams);
		// Incremented before reporting, because the throttle calls back at once for an address
		// already pending. A later increment would let the counter go below zero.
		_counter.increment();
		_throttle.reportPotentialDevice(discoveryParams,
		                                _discoveryTaskId,
		                                new CallBack() {
			                                public void callBack(Object o) {
				                                // Runs when the NewDevice task finishes, or
				                                // immediately for a duplicate address.
				                                _counter.decrement();
			                                }
		                                }
		);
	}

	private void report(Map discoveryParams) {
		StringBuffer reportString = new StringBuffer();
		reportString.append("\nDiscoveryId:  ").append(_discoveryTaskId);
		reportString.append("\nState:        DISCOVERED SUCCESSFULLY");
		reportString.append("\nProtocol:     ").append(discoveryParams.get("transportProtocol"));
		reportString.append("\nIP:           ").append(discoveryParams.get("ipAddress"));

		logServices.getlogServices("discovery").write("discovery", _discoveryTaskId, reportString.toString());
	}

	private void waitForTasksToFinish() {
		Task.getCurrentTask().invokeBlocking(new Runnable() {
			public void run() {
				synchronized (_counter) {
					// Wait until every reported refinement has called back; an interrupt ends the wait.
					try {
						// Rechecked after every wakeup; an interrupt ends the wait even if
						// refinements remain.
						while (_counter.getCurrent() > 0) {
							_counter.wait();
						}
					}
					catch (InterruptedException e) {
					}
				}
			}
		});


	}

	protected final ListElem filterOnProtocol(ListElem discoveries, StringElem protocol) {
		if (discoveries.getNumChildren() == 0) {
			// An empty input is returned as the same object; otherwise a new list is built.
			return discoveries;
		}

		ListElem retVal = new ListElem();
		ElementIterator discoveryIter = discoveries.iterator();
		while (discoveryIter.hasNext()) {
			Element discovery = discoveryIter.next();
			if (discovery.getChild("protocol").equals(protocol)) {
				retVal.add(discovery);
			}
		}
		return retVal;
	}

	/**
	 * The taskId entry of discoveryParams becomes the id of this discovery.
	 */
	public Discovery(Map discoveryParams)
			throws NoSuchElementException, IOException {
		// A missing taskId entry leaves the id null.
		_discoveryTaskId = (String) discoveryParams.get("taskId");
	}

	/**
	 * Lets other objects start refinements that are counted by this discovery.
	 */
	public final class RefinementFacade {

		public void initRefinement(Map discoveryParams) {
			_initRefinement(discoveryParams);
		}

	}
}
