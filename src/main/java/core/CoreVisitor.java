/*
 * Declares one callback per element type. Each element's accept(cv, name) calls the matching
 * method with itself and its name in the enclosing element, so the method that runs depends on the
 * element's runtime class. Every implementor, such as AbstractCoreVisitor, must supply all of
 * these methods.
 */
package core;

/**
 *
 * Core interface for Visitor pattern on core package.
 *
 */
public interface CoreVisitor
{
    public void atAliasElem(AliasElem ae, String name);
    public void atBooleanElem(BooleanElem be, String name);
    public void atCompositeElem(CompositeElem ce, String name);
    public void atIntegerElem(IntegerElem ie, String name);
    public void atListElem(ListElem le, String name);
    public void atMapElem(MapElem me, String name);
    public void atMetaElement(MetaElement me, String name);
    public void atNullElem(NullElem ne, String name);
    public void atNumberElem(NumberElem ne, String name);
    public void atObjectElem(ObjectElem oe, String name);
    public void atOperationElem(OperationElem oe, String name);
    public void atPersistentElem(PersistentElem pe, String name);
    public void atStringElem(StringElem se, String name);
    public void atTransientElem(TransientElem te, String name);
} // end interface
