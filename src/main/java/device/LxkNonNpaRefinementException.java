package device;

import core.ObjectStoreException;

/**
 * Exception thrown when a refinement is attempted from a class that is not NPA.
 */
public final class LxkNonNpaRefinementException extends ObjectStoreException {
	private final String targetClass;

	public String getTargetClass() {
		return targetClass;
	}

	/**
	 * Constructor.
	 *
	 * @param targetClass the name of the class we were trying to refine from.
	 */
	public LxkNonNpaRefinementException(String targetClass) {
		// Only the class name is stored; super() gets no message.
		this.targetClass = targetClass;
	}
}
