/*
 * Gives a base CoreVisitor in which every visit method only checks that both arguments are
 * non-null, throwing IllegalArgumentException otherwise, and does nothing else. Elements dispatch
 * here through accept(cv, name); for example, AliasElem calls atAliasElem(this, name). A subclass
 * overrides only the callbacks it cares about. An override that calls super keeps the null checks.
 */
package core;

/**
 * Declared abstract so it is only used through subclasses, even though every method here has a
 * body.
 */
public abstract class AbstractCoreVisitor implements CoreVisitor
{
    
    /**
     * Receives the alias itself, and the element it wraps is not visited by this dispatch. In
     * every method the element is checked before the name, so a call with both null reports the
     * element argument.
     */
    public void atAliasElem(AliasElem ae, String name)
    {
        if (ae == null)
            throw new IllegalArgumentException("ae was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
    public void atBooleanElem(BooleanElem be, String name)
    {
        if (be == null)
            throw new IllegalArgumentException("be was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
    /**
     * CompositeElem extends MapElem, but its accept calls this method, not atMapElem. A visitor
     * that overrides only atMapElem therefore never sees composites.
     */
    public void atCompositeElem(CompositeElem ce, String name)
    {
        if (ce == null)
            throw new IllegalArgumentException("ce was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
    public void atIntegerElem(IntegerElem ie, String name)
    {
        if (ie == null)
            throw new IllegalArgumentException("ie was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
    public void atListElem(ListElem le, String name)
    {
        if (le == null)
            throw new IllegalArgumentException("le was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
    /**
     * Reached only by elements whose own accept calls it. Subclasses that override accept, such as
     * CompositeElem, go to their own callback instead.
     */
    public void atMapElem(MapElem me, String name)
    {
        if (me == null)
            throw new IllegalArgumentException("me was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
    public void atMetaElement(MetaElement me, String name)
    {
        if (me == null)
            throw new IllegalArgumentException("me was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
    public void atNullElem(NullElem ne, String name)
    {
        if (ne == null)
            throw new IllegalArgumentException("ne was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
    public void atNumberElem(NumberElem ne, String name)
    {
        if (ne == null)
            throw new IllegalArgumentException("ne was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
    public void atObjectElem(ObjectElem oe, String name)
    {
        if (oe == null)
            throw new IllegalArgumentException("oe was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
    public void atOperationElem(OperationElem oe, String name)
    {
        if (oe == null)
            throw new IllegalArgumentException("oe was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
    public void atPersistentElem(PersistentElem pe, String name)
    {
        if (pe == null)
            throw new IllegalArgumentException("pe was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
    public void atStringElem(StringElem se, String name)
    {
        if (se == null)
            throw new IllegalArgumentException("se was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
    public void atTransientElem(TransientElem te, String name)
    {
        if (te == null)
            throw new IllegalArgumentException("te was null");
        if (name == null)
            throw new IllegalArgumentException("name was null");
    }
    
} // end class
