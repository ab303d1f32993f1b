package core;

/**
 * An operation whose externalized form is that of the result
 * of its eval() method.
 */
public abstract class LazyEvalElem extends OperationElem {
	
	public LazyEvalElem(ListElem arguments) {
		super();
		// do not eval ListElem arguments
	}

	public LazyEvalElem() {
		super();
	}

	/**
	 * The externalized form is eval's result with no arguments. A missing element is reported as
	 * NotSupportedException, also when a failure it caused reports it (a device with no address to
	 * read it by).
	 */
	public Element externalize(Element other) {
		try {
			return eval(other, null).externalize(other);
		} catch (NoSuchElementException nsee) {
			throw new NotSupportedException();
		} catch (ObjectStoreException e) {
			if (e.getCause() instanceof NoSuchElementException) {
				throw new NotSupportedException();
			}
			throw e;
		}
	}
}
