package core;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

import util.StringComparator;

/**
 * Base class for all element types in the framework.
 */
public abstract class Element implements Cloneable, Serializable, Evaluatable
{

    /**
     * Changing this value breaks deserialization of stored elements.
     */
    static final long serialVersionUID = 2957834929090793568L;

    /**
     * Visitor pattern method
     *
     * @param cv visitor
     * @param name name of this element within enclosing element
     */
    public abstract void accept(CoreVisitor cv, String name);


    ///////////////////////////////////////////////////////////////////////////
    // Element package methods
    //
    /**
     * Adds the children of the given element to this element.
     *
     * @throws NotSupportedException
     */
    public abstract void addChildren(NonterminalElem m) throws NotSupportedException;


    /**
     * Adds the children of this element to the given element.
     *
     * @throws NotSupportedException
     */
    abstract void addChildrenTo(NonterminalElem m) throws NotSupportedException;


    /**
     * Notification of element being added to collection.
     * This version does nothing.
     *
     * @param key name used to add elements
     */
    void added(String key, Element e)
    {
        // Hook for subclasses; this default ignores the notification.
        return;
    }


    void changeName (String name)
    {
        return;
    }


    /**
     * Elements are able to clone themselves
     *
     * @return new element
     */
    public Object clone()
    {
        try {

            return (super.clone());
        } catch (CloneNotSupportedException e) {
            // Element implements Cloneable, so this branch is not expected to be reached.
            throw new InternalError();
        }

    }


    /**
     * Evaluates this element.
     * This version returns the element itself.
     *
     * @return returns this
     */
    public Element eval(Element parent, ListElem args) throws ObjectStoreException
    {
    	return (this);
    }


    /**
     * Externalize an element path of the 'current' root.
     *
     */
    public abstract Element externalize
    (Element absoluteRoot);


    /**
     * Get the number of children of this element
     *
     * @exception NotSupportedException
     * @return number of children
     */
    public abstract int getNumChildren() throws NotSupportedException;


    /**
     * Get a forward enumeration of the children.
     *
     * @exception NotSupportedException
     * @return enumeration of children
     */
    public abstract Enumeration getChildren() throws NotSupportedException;


    /**
     * Retrieves the child associated with the integer key and evaluates it.
     *
     * @param key index of the element to retrieve
     * @exception ObjectStoreException
     * @return the evaluated Element associated with the key
     */
    public final Element getChild(int key)
    throws ObjectStoreException
    {
	// getChild always evaluates the raw child with this element as parent. Callers that need the
	// unevaluated child must use getChildRaw.
	return (getChildRaw(key).eval(this, null));
    }

    /**
     * Retrieves the child associated with the integer key and evaluates it
     * with the given arguments.
     */
    public final Element getChild(int key, ListElem args)
    throws ObjectStoreException
    {
	return (getChildRaw(key).eval(this, args));
    }


    /** Retrieves child by name. */
   public final Element getChild(String key)
	throws ObjectStoreException
    {
	return (getChildRaw(key).eval(this, null));
    }


    /**
     * Retrieves child by name.
     *
     * @param key index of the element to retrieve
     * @param args List of arguments
     *
     * @see getChild
     */  
    public final Element getChild(String key, ListElem args)
        throws ObjectStoreException
    {
        return (getChildRaw(key).eval(this, args));
    }


    /**
     * An Element must keep the
     * getChild() method seperate from the getChildRaw() in case
     * an element is evaluated TWICE
     * (e.g. when children' of its own children are accessed).
     */ 
    abstract Element getChildRaw(int key)
	throws NoSuchElementException, NotSupportedException;


    /**
     * An Element must keep the
     * getChild() method seperate from the getChildRaw() in case
     * an element is evaluated TWICE
     * (e.g. when children' of its own children are accessed).
     *
     * @throws NotSupportedException
     * @throws NoSuchElementException
     */ 
    abstract Element getChildRaw(String key)
	throws NoSuchElementException, NotSupportedException;
    

    /**
     * Get the name of the children.
     *
     * @exception NotSupportedException
     * @return an enumeration of the children names
     */  
    public abstract Enumeration getChildNames() throws NotSupportedException;
  
  
    /**
     * Find out if the object has a child with name IDN
     *
     * @param key IDN of element to check for
     * @return flag True to indicate element is present, else false
     * @exception NotSupportedException
     */
    public abstract boolean hasChild(int key) throws NotSupportedException;


    /**
     * Find out if the object has a child with name IDN
     *
     * @param key IDN of element to check for
     * @return flag True to indicate element is present, else false
     * @exception NotSupportedException
     */
    public abstract boolean hasChild(String key) throws NotSupportedException;


    /**
     * Notification that an element is being removed.
     *
     * @param e element being removed
     */
    void removed (Element e)
    {
        return;
    }


    /**
     * Changes a child of this element to a new value.
     * Returns the value that is set or NullElem if the operation failed.
     *
     * @param key IDN of element
     * @param value element to set
     *
     * @exception NoSuchElementException, NotSupportedException
     * @return new child value
     */
    public abstract Element setChild (int key, Element value)
    throws NotSupportedException, NoSuchElementException;


    /**
     * Changes a child of this element to a new value.
     * Returns the value that is set or NullElem if the operation failed.
     *
     * @param key IDN of element
     * @param value element to set
     *
     * @exception NoSuchElementException
     * @exception NotSupportedException
     * @return new child value
     */
    public abstract Element setChild (String key, Element value)
    throws NotSupportedException, NoSuchElementException;
    
    
    protected static final void print (PrintWriter pw, String s, String key, Element value, int depth)
    {
	try {
	    pw.println(s+key+": "+value.toString());
	    // Depth is decremented before recursing. Depth 0 prints only this element; depth 1 adds
	    // direct children.
	    if(--depth < 0)
		return;
      
	    String indent = s + "   ";

            // Children are sorted by name so the output order does not depend on map order.
            TreeMap sortedChildren = new TreeMap(new StringComparator());

          // Only this element's own children are listed, without enclosing scopes.
          ElementIterator iter = value.iterator (false);
          while (iter.hasNext())
          {
              String name = iter.nextName();
              Element elem = iter.next();
              sortedChildren.put (name, elem);
         }

          Iterator it = sortedChildren.keySet().iterator();
          while (it.hasNext()) {
             String name = (String) it.next();
             Element elem = (Element) sortedChildren.get (name);
            print(pw, indent, name, elem, depth);
	}
    }
    catch (Exception e) {
	// Any failure, such as a terminal element without children, silently ends output for that
	// subtree.
	;
    }
}


/**
 * Similar to 'toString()', but returns a text representation of this
 * object and its decendents, up to 25 levels deep.
 */
public String print(String key)
{
	// The default depth is 25 levels.
	return print(key, 25);
}


/**
 * Similar to 'toString()', but returns a depth limited representation of this
 * object and its decendents.  Depth of 'zero' represents this object only...
 */
public String print (String key, int depth)
{
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	print(pw, "", key, this, depth);
	return sw.toString();
}


public void print(PrintWriter pw, String key)
{
	print(pw, key, 25);
}


public void print(PrintWriter pw, String key, int depth)
{
	print(pw, "", key, this, depth);
}


public void print(PrintStream out, String key)
{
	print(out, key, 25);
}


public void print(PrintStream out, String key, int depth)
{
	PrintWriter pw = new PrintWriter(out);
	print(pw, "", key, this, depth);
	// Flushes so buffered text reaches the stream. The stream itself is not closed.
	pw.flush();
}


    /**
     * Permanently removes a child of this element.
     *
     * @param key index of child to remove
     * @exception NotSupportedException
     * @exception NoSuchElementException 
     *
     * @return object removed
     */
    public abstract Element removeChild(int key)
	throws NotSupportedException, NoSuchElementException;

    
    /**
     * Permanently removes a child of this element.
     *
     * @param key name of child to remove
     * @exception NoSuchElementException 
     * @exception NotSupportedException
     * @return object removed
     */
    public abstract Element removeChild(String key)
	throws NoSuchElementException, NotSupportedException;

    
    /**
     * Permanently removes all children.
     *
     * @throws NotSupportedException
     */
     public abstract void removeChildren () throws NotSupportedException;

     /**
      * Permanently removes all children specified by the given Map
      *
      * @param map of children to remove
      * @throws NotSupportedException
      */

     public abstract void removeChildren(NonterminalElem map) throws NotSupportedException;

    /**
     * Convenience method: equivalent to calling setChild(key, value).
     *
     * @param value element to set
     * @param key IDN of element
     * @exception NoSuchElementException, NotSupportedException
     * @return new child value
     */
    public final Element setChild (Element value, int key)
	throws NotSupportedException, NoSuchElementException
    {
	return setChild(key, value);
    }


    /**
     * Convenience method: equivalent to calling setChild(key, value).
     *
     * @param value element to set
     * @param key IDN of element
     * @exception NoSuchElementException, NotSupportedException
     * @return new child value
     */
    public final Element setChild (Element value, String key)
	throws NotSupportedException, NoSuchElementException
    {
	return setChild(key, value);
    }


    public Element getChildForGUI (String key) throws ObjectStoreException
    {
	// Returns the raw child without evaluating it, unlike getChild.
	return getChildRaw (key);
    }


    /**
     * Compares the data of this element with another element.
     *
     * @param value Element to be compared to
     * @return <i>value</i> is the same as this object
     */
	public boolean isDataEqual(Element value)
	{
		// Defaults to equals; subclasses may narrow it.
		boolean result = equals(value);

		return(result);
	}


    /**
     * Provide a handle to textual representation of element.
     * AliasElem has an override adding name of wrapped element
     * before calling getRepresentation() of wrapped element.
     */
    public String getRepresentation()
    {
	// Defaults to stringValue, so it throws whatever stringValue throws.
	return stringValue();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Element public methods
    //
    /**
     * Convenience method: equivalent to calling addChild(key, child).
     *
     */
    public final Element addChild(Element child, int key)
	throws NotSupportedException
    {
	return addChild(key, child);
    }


    /**
     * Convenience method: equivalent to calling addChild(key, child).
     *
     */
    public final Element addChild(Element child, String key)
	throws NotSupportedException
    {
	return addChild(key, child);
    }


    /**
     * Get a forward iterator of the children, including enclosing scopes.
     *
     * @exception NotSupportedException
     * @return iterator for children and their names
     */
    public final ElementIterator iterator() throws NotSupportedException
    {
	// Includes enclosing scopes, equivalent to iterator(true).
	return (iterator(true));
    }
    

    /** 
     * Get a forward iterator of the children.
     *
     * @param composite true if enclosing scopes should be iterated over too
     */
    public abstract ElementIterator iterator(boolean composite)
	throws NotSupportedException;


    /** 
     * Adds a child under the given index.
     */
    public abstract Element addChild(int key, Element e) throws NotSupportedException;


    /** 
     * Adds a child under the given name.
     */
    public abstract Element addChild(String key, Element e) throws NotSupportedException;


    /**
     * Boolean value of this element.
     */
    public abstract boolean booleanValue() throws NotSupportedException
								  , ValueConversionException;



    /** 
     * Integer value of this element.
     */
    public abstract int intValue() throws NotSupportedException, ValueConversionException;


    /** 
     * Numeric value of this element.
     */
    public abstract Number numberValue() throws NotSupportedException, ValueConversionException;


    /** 
     * Object value of this element.
     */
    public abstract Object objectValue() throws NotSupportedException, ValueConversionException;


    /** 
     * String value of this element.
     */
    public abstract String stringValue() throws NotSupportedException, ValueConversionException;


    ///////////////////////////////////////////////////////////////////////////
    // meta-property methods
    //

    /**
     * Name associated with this Element in its enclosing element, such as a ListElem.
     *
     * @return name of the child
     */
    public String getName()
    {
	// Default name is empty.
	return "";
    }

    /**
     * Fully qualified name of this Element from the root of the object store
     *
     * @return full name of child including delimiters ('.')
     */
    final String getFullName()
    {
	// Example: a child "speed" whose parent is "car", where "car" has no parent, gives
	// "car.speed".
	String result = this.getName();

	Element at = this;
	while ((at = at.getParent()) != null)
	    result = at.getName() + "." + result;

	return result;
    }

    /**
     * Element containing this element, such as ListElem
     *
     * @return enclosing element
     */
    public Element getParent()
    {
	// Default elements have no parent, so getFullName returns just getName.
	return null;
    }


    public String toString()
    {
	return getClass().getName();
    }

} // end class
