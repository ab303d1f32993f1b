package core;

/**
 * The map that holds globals and sys.class.
 */
public class ClassLoaderElem extends MapElem {
   static final long serialVersionUID = 4581729512305361874L;
}
