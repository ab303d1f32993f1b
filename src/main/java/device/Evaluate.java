package device;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStore;

import util.ObjectModel;

/**
 * Lazily evaluates the named child of the device that owns the target.
 */
public final class Evaluate extends LazyEvalElem {
	private final String _childToEvaluate;

	public Element eval(Element target, ListElem context) {
		// Evaluates on the device that owns target, not on target itself.
		return ObjectStore.evalElement(ObjectModel.getDevice(target), _childToEvaluate);
	}

	public Evaluate(ListElem context) {
		_childToEvaluate = context.getChild(0).stringValue();
	}
}
