package core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import logging.Severity;
import logging.log;

/**
 * An element composed of contained elements, along with
 * another Element used for an enclosed scope.
 */
public class CompositeElem extends MapElem
{
    /**
     * Changing this value breaks reading of stored composites.
     */
    static final long serialVersionUID = -4309839674326710563L;

    /**
     * Not serialized directly. writeObject stores the enclosure's full name and readObject
     * resolves it again through ObjectStore.
     */
    private transient Element _enclosure;
    
    /**
     * Sizing for the per-iterator table of names already returned.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 31;
    private static final float DEFAULT_LOAD_FACTOR = 0.75F;


    ///////////////////////////////////////////////////////////////////////////
    // CompositeElem public methods
    //
    /**
     * {@inheritDoc}
     */
    public void accept(CoreVisitor cv, String name) { cv.atCompositeElem(this, name); }


    /**
     * Sets the enclosure for this composite element.
     * <p>
     * getChildRaw() will now search in the Element for unfound children
     * <p>
     * It is NOT a safe idea to change the enclosure of a CompositeElem while
     * it is being used, nor is it a good practice
     *
     * @param e element for enclosure. 
     * @return the previous enclosure
     */
    public Element setEnclosure(Element e)
    {
	// Only the reference changes. An iterator created earlier keeps the enclosure it captured.
	Element prev = _enclosure;

	_enclosure = e;

	return prev;
    }
    
    /**
     * Returns enclosure for this composite
     *
     * @return the enclosure for this group
     */
    public Element getEnclosure()
    {
	return _enclosure;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Element protected methods
    //
    /**
     * Retrieves named element from either the internal map, or if not
     * found, then the enclosure.
     *
     * @throws NoSuchElementException if internal search or enclosure search of children fails.
     */
    Element getChildRaw(String h)
        throws NoSuchElementException
    {
        Element result;
        try {
            // The local map is searched first, so a local child hides an enclosure child of the
            // same name. The lookup then follows the enclosure's own getChildRaw.
            result = super.getChildRaw(h);
        }
        catch (NoSuchElementException e) {
            // Exception thrown, so do we have an enclosure?
            if (_enclosure == null)
                throw new NoSuchElementException(h);
            // Check in enclosing
            try {
                // An enclosure that has no children at all is reported as a missing child rather
                // than as NotSupportedException.
                result = _enclosure.getChildRaw(h);
            }
            catch (NotSupportedException f) {
                // enclosure does not support children
                throw new NoSuchElementException(h);
            }
        }
        return(result);
    } //end getChildRaw(String)


    /**
     * Determine if the named child exists within this group
     * or the enclosing group.
     *
     * @param h the name of the element to check
     * @return Flag to indicate status, true if found, else false.
     */
    public boolean hasChild(String h)
    {
	// Same lookup order as getChildRaw: local children first, then the enclosure.
	if (super.hasChild(h))
	    return true;
	else if (_enclosure != null)
	    return _enclosure.hasChild(h);
        else 
            return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Element package methods
    //
    /**
     * An Iterator over the children within composite.
     * Wrapper code is needed here to skip previously seen children
     * and to jump between scopes.
     * <p>
     * Note: do not add new children while iterating using iterator()
     *
     * @param doEnclosure true if intermediate enclosing visible scopes should be retrieved & iterated over
     * @return iterator over name/value pairs.
     */
    public ElementIterator iterator(boolean doEnclosure)
    {
        // With doEnclosure false, only the local map is iterated and no visited-name table is
        // built.
        if (doEnclosure)
        {
            /*
             * Class for Iterator returned
             *
             * Note: requires creation of a toss-away Hashtable of visited names
             */
            class ElementIteratorImpl implements ElementIterator
            {
                ElementIterator iterator;
                Element enclosure;
                /**
                 * Names already returned. Only keys matter; values are NullElem placeholders
                 * because Hashtable rejects null values. A name seen in an inner scope hides the
                 * same name in the enclosure.
                 */
                Hashtable visitedChildren;

                /**
                 * Caches the looked-up name so hasNext followed by next does not skip an entry.
                 */
                private String _nextName = null;

                /**
                 * The end of all scopes is signalled by NoSuchElementException from nextName; here
                 * it becomes false.
                 */
                public boolean hasNext()
                {
                    boolean result;

                    try
                    {
                        nextName();
                        result = true;
                    }
                    catch (NoSuchElementException e) { result = false; }

                    return result;
                }

                public Element next() throws NoSuchElementException
                {
                    // Records the name before advancing. Clearing the cache makes the following
                    // nextName search further.
                    visitedChildren.put(nextName(), NullElem.getInstance());
                    _nextName = null;
                    // nextName() guarantees that the queue of names is not empty
                    return iterator.next();
                }

                public Element next(ListElem k) throws NoSuchElementException
                {
                    visitedChildren.put(nextName(), NullElem.getInstance());
                    _nextName = null;
                    // nextName() guarantees that the queue of names is not empty
                    return iterator.next(k);
                }

                public String nextName() throws NoSuchElementException
                {
                    String result;

                    if (_nextName != null)
                        result = _nextName;
                    else {
                        try
                        {
                            String nextName;
                            for(;;)
                            {
                                nextName = iterator.nextName();

                                // Any name already returned is skipped by advancing the underlying
                                // iterator past its element.
                                if (visitedChildren.get(nextName) == null)
                                    break;

                                // skip element since we've already been visited
                                iterator.next();
                            }
                            result = nextName;
                        }
                        catch (NoSuchElementException e)
                        {
                            // The current scope is exhausted. Switch once to the enclosure's
                            // iterator, which itself includes that enclosure's enclosures.
                            if (!nextIterator())
                                throw e;
                            // continue in the enclosing scope
                            return nextName();
                        }

                        // cache value for next time
                        _nextName = result;
                    }

                    return result;
                }

                public int nextIndex() throws NoSuchElementException
                {
		    // Only valid when child names are decimal integers; otherwise parseInt throws
		    // NumberFormatException.
		    return Integer.parseInt(nextName());
                }

                private boolean nextIterator()
                {
		    if (enclosure == null)
			return false;

		    iterator = enclosure.iterator();
		    // Cleared so the switch to the enclosure happens at most once.
		    enclosure = null;
		    return true;
                }

                ElementIteratorImpl(ElementIterator i)
                {
		    // The enclosure is captured when the iterator is created.
		    this.enclosure = getEnclosure();
		    this.iterator = i;
		    this.visitedChildren =
			new Hashtable(DEFAULT_INITIAL_CAPACITY,
				      DEFAULT_LOAD_FACTOR);
                }
            } // end inner class

	    return new ElementIteratorImpl(super.iterator(doEnclosure));
        }

	return super.iterator(doEnclosure);
    } //end iterator()
    

    ///////////////////////////////////////////////////////////////////////////
    // Element package methods
    //
    /**
     * {@inheritDoc}
     *
     * @param e contains elements to be added
     * @throws NotSupportedException 
     */
    protected void addChildrenTo(NonterminalElem e)
	throws NotSupportedException
    {
	// Copy enclosure first so we can overwrite it with our own elements
	if (_enclosure != null)
	    _enclosure.addChildrenTo(e);

	// Copy children
	super.addChildrenTo(e);
    }


    /**
     *
     * <p><i>The purpose of 'change interception' is to verify a change
     * before it is made</i>.  This might be used to ensure the
     * data conforms to some rule, such as all data being in capital
     * letters.  If the change is rejected, NullElem is returned to
     * signify failure.
     *
     * <p>Certain key names that begin with the string <em>_set_</em>
     * have this 'interception' capability.
     *
     * <p> For example, suppose that
     * you want to ensure only integers are set on the
     * element named "speed".  A member might be registered with a name
     * like "_set_speed", and containing an evaluator, which
     * will be activated before the setChild()
     * returns.  If the
     * result of this evaluator is true, the setChild() operation
     * is allowed and the new value added as normal.  A false result will nullify
     * the operation and return NullElem as the result of the setChild()
     * operation.
     *
     */
    public Element setChild (String key, Element el)
	throws NoSuchElementException
    {

	// Looked up with getChildRaw, so an interceptor named "_set_" plus key that is defined in the
	// enclosure also applies here.
	Element interceptor;
	try {
	    interceptor = getChildRaw("_set_" + key);
	}
	catch (NoSuchElementException e) {
	    // no interceptor registered
	    return ( super.setChild (key, el) );
	}

	// Let the interceptor decide whether the new value is accepted.
	try {
    
            // The interceptor is evaluated with this composite as context and a one-element list
            // holding the proposed value. Only a true result stores the value.
            if ( (interceptor.eval(this, (new ListElem()).add(el))).booleanValue() )
               return ( super.setChild (key, el) );
                
            
        }
        catch (NoSuchElementException e)
        {
            // A missing child during interception is logged, and the change is rejected.
            log.write("core", Severity.ERROR, "CompositElem.setChild(): exception thrown", e);
             
        }

        // Reached on a false result or a logged failure. The child is left unchanged.
        return NullElem.getInstance ();
    }

    
    /**
     * Return a clone of this element.
     *
     * @return copy of this instance
     */
    public Object clone()
    {
	return super.clone();
    }


    public String getRepresentation()
    {
	// Uses the enclosure's short name, not its full name.
	return "composite " + 
	       (_enclosure == null ?
		"" :
		"extends " + _enclosure.getName());
    }


    public String toString()
    {
	return super.toString() + " " +
	    "<" + (_enclosure == null ? null : _enclosure.getFullName()) + ">";
    }


    ///////////////////////////////////////////////////////////////////////////
    // Persistence
    //
    private void readObject(ObjectInputStream inputStream) throws
    IOException, ClassNotFoundException
    {
        // First read composite enclosure

        String enclName = (String) inputStream.readObject();
        // An empty string is what writeObject stores when there is no enclosure.
        if ( enclName.length() > 0) { // if enclosure not null
            try {
               // The enclosure must already be in ObjectStore when this composite is read. If it
               // is not found, the error is logged and the enclosure stays null.
               _enclosure =  ObjectStore.getElement (enclName);
            } catch (NoSuchElementException ee) {
               log.write("core", Severity.ERROR, "CompositElem.readObject(): enclosure not found in ObjectStore: " + enclName);
	    }
        }

        inputStream.defaultReadObject();
        try
        {
            // Fetching and evaluating the "_restored" child acts as a post-load hook. A missing
            // child is ignored; other failures are logged, not thrown.
            getChild ("_restored");
        }
        catch (NoSuchElementException e)
        {
            // no _restored
        }
        catch (Exception e)
	{
	    log.dump("persist", Severity.ERROR,  "Exception calling _restored on " + getName(), e);
	}
    }



    private void writeObject(ObjectOutputStream outputStream) throws IOException
    {
        try
        {
            // Fetching and evaluating the "_persist" child acts as a pre-save hook. It is
            // optional.
            getChild ("_persist");
        }
        catch (NoSuchElementException e)
        {
            // no _persist
        }

        // Output the composite enclosure
        String enclName ;
        // The full name is stored instead of the element, so the enclosure itself is not
        // serialized with this composite.
        if (_enclosure != null)
           enclName = _enclosure.getFullName();
        else
           enclName = "";

        outputStream.defaultWriteObject();
        outputStream.writeObject (enclName );
    }


    ///////////////////////////////////////////////////////////////////////////
    // Construction
    //

    /**
     * Creates a composite from the name of the enclosing element
     *
     * @param enclosure name of the enclosing scope, retrievable from ObjectStore.
     */
    public CompositeElem (String enclosure)
	throws ObjectStoreException
    {
	// Lookup failures from ObjectStore propagate to the caller.
	this ( ObjectStore.getElement (enclosure) );
	return;
    }


    /**
     * Creates a composite from the enclosing element
     *
     * @param enclosure which may be null
     */
    public CompositeElem (Element enclosure)
    {
      // Encapsulate the enclosure
      _enclosure = enclosure;
      return;
    }
}
