package core;

/**
 * Walks the children of an element: nextName peeks at the next child's name, next returns it.
 */
public interface ElementIterator {
   boolean hasNext();

   Element next() throws NoSuchElementException;

   Element next(ListElem args) throws NoSuchElementException;

   String nextName() throws NoSuchElementException;

   int nextIndex() throws NoSuchElementException;
}
