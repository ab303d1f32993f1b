/*
 * Holds named child elements in a Hashtable; integer indexes become decimal strings, so both
 * overloads address the same entries. Children are told of attachment and detachment through added
 * and removed. Iteration runs over a snapshot of the keys taken when the iterator is made.
 * externalize copies the children that are not underscore-named into a new map, and clone
 * deep-copies every child.
 */
package core;

import java.util.Enumeration;
import java.util.Hashtable;

import util.Debug;

public class MapElem extends NonterminalElem {
	private final static int DEFAULT_INITIAL_CAPACITY = 17;
	private final static float DEFAULT_LOAD_FACTOR = 0.75F;		
	
	private static int _initialCapacity = DEFAULT_INITIAL_CAPACITY;
	private static float _loadFactor = DEFAULT_LOAD_FACTOR;
		 
	static final long serialVersionUID = -1978248536859838712L;
	
	private Hashtable _children;

	public void accept(CoreVisitor visitor, String name) {
		visitor.atMapElem(this, name);
	}

	public MapElem add(String name, boolean value) {
		addChild(name, (value ? BooleanElem.TRUE : BooleanElem.FALSE));
		
		return this;
	}
	
	public MapElem add(String name, int value) {
		addChild(name, new IntegerElem(value));
		
		return this;
	}

	public MapElem add(String name, Object value) {
		if (value == null)
			addChild(name, NullElem.getInstance());
		else if (value instanceof Element)
			addChild(name, (Element)value);
		else if (value instanceof Number)
			addChild(name, new NumberElem((Number)value));
		else if (value instanceof String)
			addChild(name, new StringElem((String)value));
		else
			addChild(name, new ObjectElem(value));
		
		return this;
	}
	
	public Element addChild(int index, Element child) {
		// Index 3 and name "3" refer to the same entry.
		return addChild(child, String.valueOf(index));
	}
	
	public Element addChild(String name, Element child) {
		child.added(name, this);

		// Returns the element previously stored under the name, or null.
		return (Element)_children.put(name, child);
	}
	
	public void addChildren(NonterminalElem other) throws NotSupportedException {
		other.addChildrenTo(this);
	}
	
	void addChildrenTo(NonterminalElem other) throws NotSupportedException {
		Enumeration enumeration = _children.keys();

		while (enumeration.hasMoreElements()) {
			Object o = enumeration.nextElement();
			Element child = (Element)_children.get(o);
			
			other.addChild(child, (String)o);
		}
	}
		
	public String childrenToString() {
		return super.toString() + _children;
	}
	
	public Object clone() {
		MapElem cloned = (MapElem)super.clone();
		
		cloned._children = new Hashtable();
		
		try { 
			for (Enumeration enumeration = getChildNames();enumeration.hasMoreElements();) {
				String name = (String)enumeration.nextElement();
				
				// Each child is cloned and added under its own name; a failed read is traced and
				// the partly filled clone is still returned.
				cloned.addChild((Element)getChildRaw(name).clone(), name);
			}
		} catch (NoSuchElementException nsee) {
			Debug.TRACE("log", "Error cloning MapElem: " + getFullName());
			Debug.DUMP("log", nsee);
		}
		
		return cloned;
	}
	
	public Element externalize(Element other) {
		MapElem result = new MapElem();

		ElementIterator it = iterator();
		while (it.hasNext()) {	
			String name = it.nextName();
			Element child = it.next();

			// Names starting with an underscore are left out of the external form, and a child
			// whose externalize throws NotSupportedException or NoSuchElementException is dropped.
			if (! name.startsWith("_") && ! result.hasChild(name)) {
				try {
					result.addChild(child.externalize(this), name);
				} catch (NotSupportedException nse) {
				} catch (NoSuchElementException nsee) {}
			}
		}

		return result;
	}
	
	public Enumeration getChildNames() {
		return _children.keys();
	}
	
	Element getChildRaw(int index) throws NoSuchElementException {
		return getChildRaw(String.valueOf(index));
	}
	
	Element getChildRaw(String name) throws NoSuchElementException {
		Element result = (Element)_children.get(name);

		if (result != null)
			return result; 
		
		throw new NoSuchElementException(name);
	}

	public Enumeration getChildren() {
		return _children.elements();
	}
	
	public int getNumChildren() {
		return _children.size();
	}
	
	public String getRepresentation() {
		return "<Map>";
	}

	public boolean hasChild(int index) {
		return hasChild(String.valueOf(index));
	}
	
	public boolean hasChild(String name) {
		return _children.containsKey(name);
	}
	
	public ElementIterator iterator(boolean composite) {
		// Cloning the table first gives a key enumeration unaffected by later changes to this map,
		// but getChildRaw still reads the live table, so a key removed meanwhile throws
		// NoSuchElementException.
		final Enumeration keys = ((Hashtable)_children.clone()).keys();
		
		class ElementIteratorImpl implements ElementIterator {
			/**
			 * Name of the entry that next will return, read one key ahead; null marks the end,
			 * which is all hasNext checks.
			 */
			String 	currentName;
			
			public boolean hasNext() {
				return currentName != null;
			}
			
			public Element next() throws NoSuchElementException {
				try {
					return getChildRaw(nextName());
				} finally {
					// Reading ahead in finally advances even when the current name no longer
					// resolves, so that entry is skipped on the next call.
					try {
						currentName = (String)keys.nextElement();
					} catch (java.util.NoSuchElementException nsee) {
						currentName = null;
					}
				}
			}
			
			public Element next(ListElem arguments) throws NoSuchElementException {
				try {
					return getChild(nextName(), arguments);
				} finally {
					try { 
						currentName = (String)keys.nextElement();
					} catch (java.util.NoSuchElementException nsee) {
						currentName = null;
					}
				}
			}
			
			public int nextIndex() throws NoSuchElementException {
				// Works only when the current key is a decimal number; otherwise Integer.parseInt
				// throws NumberFormatException.
				return Integer.parseInt(nextName());
			}
			
			public String nextName() throws NoSuchElementException {
				if (currentName != null)
					return currentName;
				
				throw new NoSuchElementException();
			}
			
			ElementIteratorImpl() {
				try {
					currentName = (String)keys.nextElement();
				} catch (java.util.NoSuchElementException nsee) {
					currentName = null;
				}
			}
		}
		
		return new ElementIteratorImpl();
	}
	
	public Element removeChild(int index) throws NoSuchElementException {
		return removeChild(String.valueOf(index));
	}
	
	public Element removeChild(String name) throws NoSuchElementException {
		Element result = (Element)_children.remove(name);
		
		if (result != null) {
			result.removed(this);
			return result;
		}
		
		// An absent name is an error here, not a null result.
		throw new NoSuchElementException(name);
	}
	
	public void removeChildren() {
		Enumeration enumeration = _children.elements();
		
		while (enumeration.hasMoreElements()) 
			((Element)enumeration.nextElement()).removed(this);
		
		_children.clear();
	}
	
	public void removeChildren(NonterminalElem keys) {
		ElementIterator it = keys.iterator();
		while (it.hasNext()) {
			try {
				// Each element of the argument is used as a key through stringValue; keys that are
				// absent or unreadable are ignored.
				removeChild(it.next().stringValue());
			} catch (ObjectStoreException e) {}
		}
	}
	
	public Element setChild(int index, Element child) throws NoSuchElementException {
		return setChild(child, String.valueOf(index));
	}
	
	public Element setChild(String name, Element child) throws NoSuchElementException {
		// Throws NoSuchElementException when the name is absent, so setChild never creates an
		// entry; the old child is then detached and the new one attached under the same name.
		Element result = getChildRaw(name);	// to make sure the element already exists.
		
		Element swapped = (Element)_children.put(name, child);
		if (swapped != null) 
			swapped.removed(this);
		
		child.added(name, this);
		
		return result;
	}
	
	public MapElem() { 
		try {
			// A negative capacity or a non-positive load factor makes Hashtable throw
			// IllegalArgumentException; the statics then fall back to 17 and 0.75 for this map and
			// later ones.
			_children = new Hashtable(_initialCapacity, _loadFactor);
		} catch (IllegalArgumentException iae) {
			_initialCapacity = DEFAULT_INITIAL_CAPACITY;
			_loadFactor = DEFAULT_LOAD_FACTOR;
			_children = new Hashtable(_initialCapacity, _loadFactor);
		}
	}
}
