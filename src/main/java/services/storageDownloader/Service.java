/*
 * Dispatches a storage-downloader operation by name. A static map ties each lowercase opcode to a
 * nested Evaluatable class; the constructor picks one, instantiates it as the delegate, and eval
 * forwards to it. Only "run" does work, building a StorageDownloaderTask from the job element and
 * handing it to the object's _runTask method; the six other operations return TRUE.
 */
package services.storageDownloader;

import core.BooleanElem;
import core.Element;
import core.Evaluatable;
import core.ExceptionElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import java.util.HashMap;
import java.util.Map;

import logging.Severity;
import logging.log;

import services.ServiceTask;

public final class Service extends OperationElem {

    /**
     * Filled once when the class loads; each cached Class field is still null then, so every entry
     * comes from loadClass.
     */
    private static final Map availableOps = new HashMap();
	private static Class startupClass;
	private static Class startClass;
	private static Class runClass;
	private static Class stopClass;
	private static Class shutdownClass;
	private static Class resetClass;
	private static Class persistClass;
    static {
		availableOps.put( "startup", startupClass!=null ? startupClass : ( startupClass=loadClass("services.storageDownloader.Service$Startup") ) );
		availableOps.put( "start", startClass!=null ? startClass : ( startClass=loadClass("services.storageDownloader.Service$Start") ) );
		availableOps.put( "run", runClass!=null ? runClass : ( runClass=loadClass("services.storageDownloader.Service$Run") ) );
		availableOps.put( "stop", stopClass!=null ? stopClass : ( stopClass=loadClass("services.storageDownloader.Service$Stop") ) );
		availableOps.put( "shutdown", shutdownClass!=null ? shutdownClass : ( shutdownClass=loadClass("services.storageDownloader.Service$Shutdown") ) );
		availableOps.put( "reset", resetClass!=null ? resetClass : ( resetClass=loadClass("services.storageDownloader.Service$Reset") ) );
		availableOps.put( "persist", persistClass!=null ? persistClass : ( persistClass=loadClass("services.storageDownloader.Service$Persist") ) );
    }
	private final Evaluatable delegate;

	/**
	 * Loads the named class, failing with a NoClassDefFoundError.
	 */
	static Class loadClass( final String name ){
		// Turning ClassNotFoundException into an error makes a missing nested class fail the
		// static initializer instead of leaving a null entry in the map.
		try{
			return Class.forName(name);
		}catch( ClassNotFoundException x ){
			throw new NoClassDefFoundError( x.getMessage() );
		}
	}

  	public Service(final ListElem opcode)
  	{
		// Only the first child is read, lowercased so "RUN" and "run" pick the same operation; an
		// opcode not in the map gets an ExceptionElem delegate naming it instead of failing here.
		final String op = opcode.getChild(0).stringValue().toLowerCase();
		log.write("services.storageDownloader", Severity.INFORMATION, "StorageDownloader: invoking- "+op);
		final Class klass = (Class)availableOps.get(op);
		try{
      		// Any failure to instantiate is rethrown as ObjectStoreException with a fixed message,
      		// and the original exception is not attached.
      		delegate = klass!=null ? (Evaluatable)klass.newInstance() : new ExceptionElem(new ListElem().add("Unknown operation: "+op));	
		}catch(Exception x){
			throw new ObjectStoreException("Exception instantiating the storageDownloaderService");
		}
	}

  	public Element eval(final Element obj, final ListElem args)
  		throws ObjectStoreException
  	{
		return delegate.eval(obj, args);
  	}

	private static final class Persist extends NoOp { Persist() {} }
	private static final class Reset extends NoOp { Reset() {} }
	private static final class Startup extends NoOp { Startup() {} }
	private static final class Start extends NoOp { Start() {} }
	private static final class Stop extends NoOp { Stop() {} }
	private static final class Shutdown extends NoOp { Shutdown() {} }

	/**
	 * Shared body of the six operations that need no work: eval ignores its arguments and returns
	 * TRUE.
	 */
	private static class NoOp implements Evaluatable
	{
		public Element eval(final Element obj, final ListElem args)
		{
      		return BooleanElem.TRUE;
		}

		NoOp() {}
	}

	private static final class Run implements Evaluatable
	{
		public Element eval(final Element obj, final ListElem args)
		{
			log.write("services.storageDownloader", Severity.INFORMATION,
				"StorageDownloader: invoking- run"
			);
			try
			{
				// removeChild consumes the job element from the caller's args list.
				final Element jobElem = args.removeChild(0);
				Element taskId;
				try{
					// A job without a taskId gets one from the object's GetUniqueId method.
					taskId = jobElem.getChild("taskId");
				}catch(NoSuchElementException x){
					taskId = ObjectStore.callMethod(obj, "GetUniqueId", new ListElem());
				}

				final Element printerSelection = jobElem.getChild("printerSelection");
				final ServiceTask task = new StorageDownloaderTask(obj, taskId, printerSelection);

				final ListElem runTask = new ListElem().add(new ObjectElem(task));
				log.write("services.storageDownloader",
					Severity.INFORMATION,
					"preparing StorageDownloader task"
				);
				// A false result from _runTask returns a clone, so the caller never holds the
				// shared static failure code itself.
				if(!ObjectStore.callMethod(obj, "_runTask", runTask).booleanValue()) {
					return (Element)services.Service.RC_APPLICATION_FAILURE.clone();
				}

				// On success, the feedback is built from the task's results.
				return services.Service.generateServiceFeedback(task.getResults());
      		}
      		catch (ObjectStoreException x)
      		{
				// The exception is logged with the failure before the cloned failure code is
				// returned.
				log.write("services.storageDownloader", Severity.ERROR,
					"Problem running storageDownloader task.", x
				);
             	return (Element)services.Service.RC_APPLICATION_FAILURE.clone();
      		}
		}

		Run() {}
	}

}
