/*
 * Static registry of the global element tree. The static initializer optionally loads a properties
 * resource and builds a root map holding an alias to itself, "globals" and "sys" (which contains
 * "class"). It then installs bootstrap parse rules in globals and runs ParseFileStream on an
 * initialization script; any failure ends the JVM. Dotted paths are resolved by tokenizing on "."
 * and evaluating each intermediate element, and most public helpers resolve against globals.
 * Classes are CompositeElems under sys.class whose chain of enclosures serves as inheritance for
 * instanceOf, changeClass and callSuperMethod.
 */
package core;

import sydavel.rules.ParseFileStreamRule;
import sydavel.rules.ParseInputStreamRule;
import sydavel.rules.ParseLocalTextStreamRule;
import sydavel.rules.ParseTextStreamRule;
import sydavel.rules.SystemShutDownRule;
import sydavel.rules.SystemStartUpRule;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import util.Debug;
import util.ResourceLoader;
import util.StringComparator;

public final class ObjectStore {
   /**
    * All four fields are assigned once, inside the static initializer.
    */
   private static Element _root;
   private static Element _sys;
   private static Element _class;
   private static Element _globals;
   static {
      // System properties act as defaults, so a key that is missing from the loaded file still
      // falls back to a -D setting.
      Properties props = new Properties(System.getProperties());
      try {
         // force properties to be read
         String propfile = System.getProperty("ObjectStore.properties");
         // Without the ObjectStore.properties system property only system properties apply. A
         // failure while loading is ignored by the empty catch, and startup continues with
         // defaults.
         if (propfile != null) {
            InputStream in = ResourceLoader.getResourceAsStream(propfile);
            try {
               props.load(in);
            }
            finally {
               if (in != null) in.close();
            }
         }
      }
      catch (Exception e) {
      }
      try {
         // create container objects
         _root = new MapElem();
         _root.changeName("root");
         // The root contains an alias to itself under "root". print stops at any AliasElem so that
         // this cycle does not recurse forever.
         _root.addChild(new AliasElem(_root), "root");
         _globals = new ClassLoaderElem();
         _root.addChild(_globals, "globals");
         _sys = new MapElem();
         _root.addChild(_sys, "sys");
         _class = new ClassLoaderElem();
         _sys.addChild(_class, "class");

         // install minimal bootstrap stubs (just enough to load one initialization file)
         _globals.addChild(new ParseInputStreamRule(), "ParseInputStream");
         _globals.addChild(new ParseFileStreamRule(), "ParseFileStream");
         _globals.addChild(new ParseLocalTextStreamRule(), "ParseLocalTextStream");
         _globals.addChild(new ParseTextStreamRule(), "ParseTextStream");
         _globals.addChild(new SystemStartUpRule(), "SystemStartUp");
         _globals.addChild(new SystemShutDownRule(), "SystemShutDown");

         // Specify location of initialization file
         String path = props.getProperty("ObjectStore.initFile", "scripts/CoreInitialization.cs");
         // bootstrap primitive objects from file
         ListElem params = new ListElem();
         params.add(path);
         // This runs after the stubs are installed because callRule resolves "ParseFileStream"
         // inside globals. The script path defaults to scripts/CoreInitialization.cs when
         // ObjectStore.initFile is unset.
         callRule("ParseFileStream", params);
      }
      catch (Exception e) {
         // Any failure while building the tree or running the script logs the exception and exits
         // with status 1.
         Debug.TRACE("log", "Exception initializing ObjectStore");
         Debug.DUMP("log", e);
         System.exit(1);
      }
   }

   public static Element getRoot() {
      return _root;
   }

   public static Element getElement(String path)
   throws ObjectStoreException {
      return getElement(_root, path);
   }

   /**
    * Every token except the last is evaluated with the current base as parent and null params, and
    * the result becomes the next base; the last element is returned raw. For "a.b.c", a and b are
    * evaluated and c is returned unevaluated. An empty path returns base itself.
    */
   static Element getElement(Element base, String path)
   throws ObjectStoreException {
      Element child = base;
      StringTokenizer tokens = new StringTokenizer(path, ".");
      while (tokens.hasMoreElements()) {
         String token = tokens.nextToken();
         child = base.getChildRaw(token);
         if (tokens.hasMoreElements()) {
            child = child.eval(base, null);
            base = child;
         }
      }
      return child;
   }

   /**
    * Uses the same walk as getElement, but the final element is evaluated with params and its own
    * base as parent. With an empty path, base itself is evaluated with itself as parent.
    */
   public static Element evalElement(Element base, String path, ListElem params)
   throws ObjectStoreException {
      Element child = base;
      StringTokenizer tokens = new StringTokenizer(path, ".");
      while (tokens.hasMoreElements()) {
         String token = tokens.nextToken();
         child = base.getChildRaw(token);
         if (tokens.hasMoreElements()) {
            child = child.eval(base, null);
            base = child;
         }
      }
      return child.eval(base, params);
   }

   public static Element evalElement(Element base, String path)
   throws ObjectStoreException {
      return evalElement(base, path, null);
   }

   /**
    * Builds the dotted name of object relative to globals by prepending each ancestor's name. For
    * example, x inside map m inside globals gives "m.x". A wrapper ancestor is replaced by its
    * wrapped element, both for the globals check and for the rest of the walk. Reaching a null
    * parent without finding globals throws NotSupportedException.
    */
   public static String getName(Element object)
      throws NotSupportedException {
         Element parent = object;
         String name = object.getName();
         for ( ; ; ) {
            parent = parent.getParent();
            if (parent == null) {
               throw new NotSupportedException("Element is not an object: "+name);
            }
            else if (parent.equals(_globals)) {
               return name;
            }
            else if (
               (parent instanceof WrapperElem)
               &&
               ((parent = ((WrapperElem)parent).getElement()).equals(_globals))
            ) {
                  return name;
            }
            name = parent.getName() + "." + name;
         }
      }

   public static Element getObject(String objectName)
   throws NoSuchElementException {
      return evalElement(_globals, objectName, null);
   }

   /**
    * Unlike getElement, intermediate elements are not evaluated: each segment is fetched with
    * getChild, and any segment that is missing is created as an empty MapElem. An empty path
    * returns base.
    */
   static Element createElement(Element base, String path)
   throws ObjectStoreException {
      Element child = base;
      StringTokenizer tokens = new StringTokenizer(path, ".");
      while (tokens.hasMoreElements()) {
         String token = tokens.nextToken();
         try {
            // use the existing child, or create an empty map if it doesn't exist
            child = child.getChild(token);
         }
         catch (NoSuchElementException e) {
            Element newChild = new MapElem();
            child.addChild(newChild, token);
            child = newChild;
         }
      }
      return child;
   }

   public static Element instantiate(String className, ListElem params)
   throws ObjectStoreException {
      // The class is fetched raw from sys.class and is not evaluated.
      return instantiate(_class.getChildRaw(className), params);
   }

   public static Element instantiate(Element enclosure, ListElem params)
   throws ObjectStoreException {
      // The new instance is a CompositeElem whose enclosure is the class. The return value of its
      // "instantiate" method is discarded, and the new instance is returned either way.
      Element result = new CompositeElem(enclosure);
      try {
         // the class's "instantiate" method is optional
         callMethod(result, "instantiate", params);
      }
      catch (NoSuchElementException e) {
      }
      return result;
   }

   public static Element getAttribute(String objectName, String attributePath)
   throws ObjectStoreException {
      return getAttribute(evalElement(_globals, objectName, null), attributePath);
   }

   public static Element getAttribute(Element object, String attributePath)
   throws ObjectStoreException {
      return evalElement(object, attributePath, null);
   }

   public static Element getAttribute(String attributePath)
   throws ObjectStoreException {
      return getAttribute(_globals, attributePath);
   }

   public static void setAttribute(String objectName, String attributePath, Element data)
   throws ObjectStoreException {
      setAttribute(evalElement(_globals, objectName, null), attributePath, data);
   }

   public static void setAttribute(Element object, String attributeName, Element data)
   throws ObjectStoreException {
      // Splits at the last dot. For "a.b.c", the path "a.b" is created or reused via createElement
      // and "c" is set on it. A name without a dot is set directly on object.
      int separator = attributeName.lastIndexOf(".");
      if (separator >= 0) {
         String path = attributeName.substring(0, separator);
         attributeName = attributeName.substring(separator+1);
         object = createElement(object, path);
      }
      // If setChild reports that the name is absent, the attribute is added instead, so this call
      // both creates and overwrites.
      try {
         object.setChild(data, attributeName);
      }
      catch (NoSuchElementException e) {
         object.addChild(data, attributeName);
      }
   }

   public static void setAttribute(String attributeName, Element data)
   throws ObjectStoreException {
      setAttribute(_globals, attributeName, data);
   }

   public static Element callRule(String path, ListElem params)
   throws ObjectStoreException {
      return evalElement(_globals, path, params);
   }

   public static Element callMethod(String methodName, ListElem params)
   throws ObjectStoreException {
      return evalElement(_globals, methodName, params);
   }

   public static Element callMethod(String objectName, String methodName, ListElem params)
   throws ObjectStoreException {
      return callMethod(evalElement(_globals, objectName, null), methodName, params);
   }

   public static Element callMethod(Element object, String methodName, ListElem params)
   throws ObjectStoreException {
      // The method is taken raw from the object and evaluated with the object as parent, which is
      // how the method reaches its receiver.
      return object.getChildRaw(methodName).eval(object, params);
   }

   public static Element callSuperMethod(Element enclosure, Element self, String methodName, ListElem params)
   throws ObjectStoreException {
      try {
         // The superclass is the enclosure of the CompositeElem that contains enclosure. Its
         // method of the same name is run against self. Any failure, including a cast or null
         // error, is reported as NoSuchElementException.
         return ((CompositeElem)(enclosure.getParent())).getEnclosure().getChildRaw(methodName).eval(self, params);
      }
      catch (Exception e) {
         throw new NoSuchElementException();
      }
   }

   public static Element callSuperMethod(Element enclosure, Element self, ListElem params)
   throws ObjectStoreException {
      // The method name defaults to enclosure's own name.
      return callSuperMethod(enclosure, self, enclosure.getName(), params);
   }

   public static void changeClass(Element object, String className)
   throws ClassCastException {
      CompositeElem newClass;
      Element oldClass;
      try {
         // A lookup or cast failure here is reported as ClassCastException, the same as a failed
         // ancestry check.
         newClass = (CompositeElem)(_class.getChildRaw(className));
         oldClass = ((CompositeElem)object).getEnclosure();
      }
      catch (Exception e) {
         throw new ClassCastException();
      }
      // The change is allowed only when the object's current class appears in the new class's
      // enclosure chain, that is, when the new class derives from the old one or is the same
      // class.
      if (!instanceOf(newClass, oldClass)) {
         throw new ClassCastException();
      }
      ((CompositeElem)object).setEnclosure(newClass);
   }

   public static boolean instanceOf(Element object, String className)
   throws NoSuchElementException {
      // The walk starts at object itself, so it is true when object is the named class element or
      // when that class appears on its enclosure chain.
      return instanceOf(object, _class.getChildRaw(className));
   }

   private static boolean instanceOf(Element subClass, Element superClass) {
      try {
         // Compares by identity while climbing enclosures. For a chain C→B→A, asking whether C
         // descends from A succeeds after two steps. An element that is not a CompositeElem throws
         // ClassCastException and a null enclosure throws NullPointerException; both end in false.
         while (subClass != superClass) {
            subClass = ((CompositeElem)subClass).getEnclosure();
         }
         return true;
      }
      catch (Exception e) {
         return false;
      }
   }

   public static void print(String prefix) {
      PrintWriter writer = new PrintWriter(System.err, true);
      // Writes to System.err with autoflush and no depth limit.
      print(writer, prefix, "root", _root, Integer.MAX_VALUE);
   }

   public static void print(String prefix, String rootName, Element root) {
      PrintWriter writer = new PrintWriter(System.err, true);
      print(writer, prefix, rootName, root, Integer.MAX_VALUE);
   }

   public static void print(String level, String prefix, String rootName, Element root) {
      // Prints nothing unless tracing is enabled for level.
      if (Debug.traceEnabled(level)) {
         PrintWriter writer = new PrintWriter(System.err, true);
         print(writer, prefix, rootName, root, Integer.MAX_VALUE);
      }
   }

   public static void print(PrintWriter writer, String prefix, String rootName, Element root, int depth) {
      try {
         writer.println(prefix + rootName + ": " + root.toString());
         // depth is decremented before the children are visited. Depth 0 prints only this line,
         // and depth 1 also prints one line for each child.
         if (--depth < 0) {
            return;
         }
         else if (root instanceof AliasElem) {
            return;
         }
         prefix += "   ";
         // Children are sorted by name with StringComparator so that output order does not depend
         // on iteration order.
         TreeMap children = new TreeMap(new StringComparator());
         ElementIterator i = root.iterator(false);
         while (i.hasNext()) {
            children.put(i.nextName(), i.next());
         }
         Iterator ii = children.keySet().iterator();
         while (ii.hasNext()) {
            String childName = (String)(ii.next());
            Element child = (Element)(children.get(childName));
            print(writer, prefix, childName, child, depth);
         }
         children.clear();
      }
      catch (Exception e) {
      }
   }

}
