/*
 * Static helpers that test whether an Element converts to a primitive, and that remove every child
 * of an element whose value equals a given one.
 */
package core;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class CoreUtil
{
    ///////////////////////////////////////////////////////////////////////////
    // CoreUtil public methods
    //
    public static boolean isInteger(Element e)
    {
	// Counts any element whose intValue() returns without throwing. A BooleanElem therefore
	// qualifies, since it answers 1 or 0.
	try {
	    e.intValue();

	    return true;
	}
	catch (Exception ee)
	{
	}

	return false;
    }


    public static boolean isBoolean(Element e)
    {
	// Any exception, checked or unchecked, is taken as "not boolean".
	try {
	    e.booleanValue();

	    return true;
	}
	catch (Exception ee)
	{
	}

	return false;
    }


    public static void requiredChild(Element e, String key)
    {
    }

    public static void requiredChild(Element e, int i)
    {
    }


    public static void removeValueFromElement(Element map, int i)
    {
	CoreUtil.removeValueFromElement(map, new IntegerElem(i));
    }


    public static void removeValueFromElement(Element map, String s)
    {
	CoreUtil.removeValueFromElement(map, new StringElem(s));
    }


    /**
     * Keys are gathered first and removed afterwards, so the map is not changed while its iterator
     * is running. The iterator comes from iterator(), which includes enclosing scopes.
     */
    public static void removeValueFromElement(Element map, Element e)
    {
	// Iterate over map, find values equal to e, put keys into LIFO queue
	ElementIterator children = map.iterator();
	List keys = new LinkedList();
	while (children.hasNext())
	{
	    String key = children.nextName();
	    Element el = children.next();
	    // Matching uses the child's equals. For DataElem children without their own equals, this
	    // compares stringValue() results.
	    if (el.equals(e))
		keys.add(key);
	}

	// Now remove keys from map one by one
	for (ListIterator iter = keys.listIterator(keys.size());
	     iter.hasPrevious();)
	    map.removeChild((String)iter.previous());
    }

} // end class
