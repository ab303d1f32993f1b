/*
 * Describes a composite child that eval builds. eval copies the wrapped element or wraps it in a
 * CompositeElem, installs that under its name in the given parent, calls its instantiate method
 * with the stored arguments, and returns the result of evaluating it.
 */
package core;

public final class MetaCompositeElement extends MetaElement {
	static final long serialVersionUID = -1756873355006930857L;
	
	protected static class MetaCompositeElement_clone extends MetaElement.MetaElement_clone {
		private ListElem	_arguments = null;

		public MetaCompositeElement_clone(Element wrapperOf, String name, ListElem arguments) {
			super(wrapperOf, name);
		
			_arguments	= arguments;
		}

		public Element eval(Element other, ListElem arguments) {
			return (new MetaCompositeElement(_wrapperOf, _name, _arguments)).eval(other, arguments);
		}
	}
	
	private ListElem	_arguments = null;
	
	public MetaCompositeElement(Element wrapperOf, String name, ListElem arguments) {
		super(wrapperOf, name);
		
		_arguments	= arguments;
	}
	
	public Element eval(Element other, ListElem arguments) {
		final Element clone = (getWrapperOf() instanceof WrapperElem ? 
				(Element)getWrapperOf().clone() : new CompositeElem(getWrapperOf()));
		
		if (other != null) {
			other.setChild(this._name, clone);
			
			// A NoSuchElementException from instantiate is ignored, and the copy stays installed.
			try {
				ObjectStore.callMethod(clone, "instantiate", _arguments);
			} catch (NoSuchElementException nsee) {
			}
		}
		
		return clone.eval(other, arguments);
	}
	
	public Object clone() {
		// The clone is a light holder that builds a fresh MetaCompositeElement on each eval.
		return new MetaCompositeElement_clone(getWrapperOf(), _name, _arguments);
	}
}
