package core;

/**
 * Something that can be evaluated inside a parent with arguments: elements and command strategies.
 */
public interface Evaluatable {
   Element eval(Element parent, ListElem args) throws ObjectStoreException;
}
