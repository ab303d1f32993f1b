/*
 * Holds an ordered list of child elements in a Vector, naming each child by its decimal index.
 * Insertion and removal shift the later children and then rename them through adjustChildNames, so
 * names follow positions. Children are told of attachment and detachment through added and
 * removed. Iterators and name enumerations fix the size when they are created, and externalize and
 * clone build a new list from the children.
 */
package core;

import java.util.Enumeration;
import java.util.Vector;

import util.Debug;

public class ListElem extends NonterminalElem {
	private final static int DEFAULT_INITIAL_CAPACITY = 5;
	
	private static int _initialCapacity = DEFAULT_INITIAL_CAPACITY;
	
	public final static ListElem EMPTY_LIST = new ListElem();
	
	static final long serialVersionUID = -8734025936526471195L;
	
	private Vector _children;

	public void accept(CoreVisitor visitor, String name) {
		visitor.atListElem(this, name);
	}
	
	public ListElem add(boolean value) {
		_children.addElement(value ? BooleanElem.TRUE : BooleanElem.FALSE);
		
		return this;
	}
	
	public ListElem add(int value) {
		_children.addElement(new IntegerElem(value));
		
		return this;
	}
	
	/**
	 * Wraps plain Java values: null becomes the NullElem singleton, Numbers and Strings become
	 * NumberElem and StringElem, other objects an ObjectElem, and Elements are stored as they are.
	 */
	public ListElem add(Object value) {
		if (value == null)
			_children.addElement(NullElem.getInstance());
		else if (value instanceof Element)
			_children.addElement(value);
		else if (value instanceof Number)
			_children.addElement(new NumberElem((Number)value));
		else if (value instanceof String)
			_children.addElement(new StringElem((String)value));
		else
			_children.addElement(new ObjectElem(value));
		
		return this;
	}

	public Element addChild(int index, Element child) throws IndexOutOfBoundsException {
		// The child learns its name before insertion; adjustChildNames then renames the shifted
		// ones, e.g. inserting at 1 into [a, b, c] renames b to 2 and c to 3.
		child.added(String.valueOf(index), this);
		
		_children.insertElementAt(child, index);
		adjustChildNames(index + 1);

		return (null);
	}
	
	public Element addChild(String name, Element child) throws NumberFormatException, IndexOutOfBoundsException {
		return addChild(child, Integer.parseInt(name));
	}
	
	public void addChildren(NonterminalElem other) throws NotSupportedException {
		other.addChildrenTo(this);
	}
	
	void addChildrenTo(NonterminalElem other) throws NotSupportedException {
		int num = other.getNumChildren();
		
		Enumeration enumeration = _children.elements();
		while (enumeration.hasMoreElements()) 
			other.addChild((Element)enumeration.nextElement(), num++);	
	}

	private void adjustChildNames(int start) {
		for (int i = start; i < _children.size(); i++)
			((Element)_children.elementAt(i)).changeName(String.valueOf(i));
	}

	public String childrenToString() {
		return super.toString() + _children;
	}
	
	public Object clone() {
		ListElem cloned = (ListElem)super.clone();
	
		cloned._children = new Vector();
		
		try {
			// Each child is cloned and added at its own index; if a child cannot be read, the
			// error is traced and the partly filled clone is still returned.
			for (int i = 0, numChildren = getNumChildren(); i < numChildren; i++) 
				cloned.addChild((Element)getChildRaw(i).clone(), i);
		} catch (NoSuchElementException nsee) {
			Debug.TRACE("log", "Error cloning ListElem: " + getFullName());
			Debug.DUMP("log", nsee);
		}
		return cloned;
	}	
	
	public Element externalize(Element other) {
		Element result = new ListElem();
		int i = 0;

		ElementIterator it = iterator();
		while (it.hasNext()) {
			Element child = it.next();

			try {
				// If child.externalize throws, i++ is never evaluated, so skipped children leave
				// no gap: when the second of three fails, the result holds indices 0 and 1.
				result.addChild(child.externalize(this), i++);
			} catch (NotSupportedException nse) {
			} catch (NoSuchElementException nsee) {}
		}

		return result;
	}

	public Enumeration getChildNames() {
		// Size is captured now, so later changes to the list are not seen by this enumeration.
		final int size = _children.size();
		
		return new Enumeration() {
			protected int index = 0;
			
			public boolean hasMoreElements() {
				return index < size;
			}
			
			public Object nextElement() {
				return String.valueOf(index++);
			}
		};	
	}

	Element getChildRaw(int index) throws NoSuchElementException {
		try {
			Element result = (Element)_children.elementAt(index);

			// A null slot and an out-of-range index both surface as NoSuchElementException.
			if (result != null)
				return result;
			
			throw new NoSuchElementException(index);
		} catch (IndexOutOfBoundsException oobe) {
			throw new NoSuchElementException(index);
		}	
	}
	
	Element getChildRaw(String name) throws NoSuchElementException, NumberFormatException {
		return getChildRaw(Integer.parseInt(name));
	}

	public Enumeration getChildren() {
		return _children.elements();
	}

	public int getNumChildren() {
		return _children.size();
	}
	
	public String getRepresentation() {
		return "list";
	}

	public boolean hasChild(int index) {
		return _children.size() > index;
	}

	public boolean hasChild(final String name) {
		try {
			// A name that is not a decimal number can never be a list child.
			return hasChild(Integer.parseInt(name));
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	public ElementIterator iterator(boolean composite) {
		// Walks indices up to the size at creation; if the list shrinks meanwhile, next throws
		// NoSuchElementException for the vanished slots.
		final int size = _children.size();
		
		return new ElementIterator() {
			protected int index = 0;
			
			public boolean hasNext() {
				return index < size;
			} 
			
			public Element next() throws NoSuchElementException {
				try {
					return getChildRaw(nextIndex());  
				} finally {
					// Advancing in finally means a failing entry is skipped on the next call
					// rather than retried.
					index++;
				}
			}
			
			public Element next(ListElem arguments) throws NoSuchElementException {
				try {
					return getChild(nextIndex(), arguments);
				} finally {
					index++;
				}
			}
			
			public int nextIndex() throws NoSuchElementException {
				if (index < size)
					return index;

				throw new NoSuchElementException();
			}
			
			public String nextName() throws NoSuchElementException {
				return String.valueOf(nextIndex());
			}
		};	
	}

	public Element removeChild(int index) throws NoSuchElementException {
		try { 
			Element result = (Element)_children.elementAt(index);
			_children.removeElementAt(index);
			result.removed(this);
			// Renaming from the removed index closes the gap, e.g. removing 1 from [a, b, c]
			// renames c to 1.
			adjustChildNames(index);
			
			return result;
		} catch (IndexOutOfBoundsException oobe) {
			throw new NoSuchElementException(index);
		}
	}
	
	public Element removeChild(String name) throws NoSuchElementException, NumberFormatException {
		return removeChild(Integer.parseInt(name));
	}
	
	public void removeChildren() {
		Enumeration enumeration = _children.elements();
		
		while (enumeration.hasMoreElements()) 
			((Element)enumeration.nextElement()).removed(this);
		
		_children.removeAllElements();		
	}
	
	public void removeChildren(NonterminalElem other) {
		ElementIterator it = other.iterator();
		while(it.hasNext()) {
			try { 
				removeChild(it.next().intValue());
			} catch (ObjectStoreException ose){} 
		}
	}

	public Element setChild(int index, Element child) throws IndexOutOfBoundsException {
		// elementAt throws IndexOutOfBoundsException when no child exists there; replacing keeps
		// positions, so no renaming is needed.
		Element result = (Element)_children.elementAt(index);
		
		_children.setElementAt(child, index);

		result.removed(this);
		child.added(String.valueOf(index), this);
		
		return result;
	}
	
	public Element setChild(String name, Element child) throws NumberFormatException, IndexOutOfBoundsException {
		return setChild(child, Integer.parseInt(name));
	}
	
	public ListElem() {
		_children = new Vector(_initialCapacity);
	}
}
