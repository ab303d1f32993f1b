/*
 * Parses a script with a hand-written tokenizer that keeps one token of lookahead in _type and
 * _token. Each statement is carried out as soon as it is read, so statements before an error have
 * already changed the ObjectStore. parseText reads one statement at a time, and statement handles
 * load, class, call and assignments. value builds strings, numbers, booleans, null, maps, lists,
 * new objects, aliases and the persistent, transient and meta wrappers, recursing for nested
 * values. Errors carry the script name and the line of the current token or statement.
 */
package sydavel.parser;

import core.AliasElem;
import core.BooleanElem;
import core.CompositeElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.MetaCompositeElement;
import core.MetaElement;
import core.NoSuchElementException;
import core.NullElem;
import core.NumberElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.PersistentElem;
import core.StringElem;
import core.TransientElem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * Reads a SydaVel script (grammar: README "Scripts") and builds its elements in the ObjectStore.
 * Plain paths start at root.globals, or at the base given to the constructor; "root." paths at
 * the root. After "new", a name with a dot is a Java class, one without a class under sys.class.
 * Any error names the script and line and is thrown as ObjectStoreException.
 */
public class SydaVel {
   /**
    * Token kinds held in _type; at EOF, _token is also left empty.
    */
   private static final int EOF = 0, WORD = 1, STRING = 2, NUMBER = 3, PUNCT = 4;

   private final Element _base;
   private String _name;
   private String _text;
   private int _pos;
   /**
    * _line counts the newlines consumed so far. _tokenLine is the line where the current token
    * starts. _statementLine is where the running statement started, and it is used for failures
    * raised outside the parser.
    */
   private int _line;
   private int _type;
   private String _token;
   private int _tokenLine;
   private int _statementLine;

   public SydaVel() {
      this(null);
   }

   /**
    * @param base where plain paths start; null for root.globals
    */
   public SydaVel(Element base) {
      _base = base;
   }

   public void parseStream(String name, InputStream in) throws ObjectStoreException {
      String text;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         int read;
         while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
         }
         // The bytes are decoded with the platform's default charset.
         text = new String(bytes.toByteArray());
      }
      catch (IOException e) {
         throw new ScriptError(name + ": " + e, e);
      }
      parseText(name, text);
   }

   public void parseText(String name, String text) throws ObjectStoreException {
      _name = name;
      _text = text;
      _pos = 0;
      _line = 1;
      // Primes the lookahead: every parse method expects the current token to be the next unread
      // one.
      next();
      while (_type != EOF) {
         try {
            statement();
         }
         catch (ScriptError e) {
            // A ScriptError already carries the name and line, so it is passed on unwrapped. Other
            // runtime failures, such as those from the ObjectStore or from number parsing, get the
            // statement's line.
            throw e;
         }
         catch (RuntimeException e) {
            throw new ScriptError(_name + ":" + _statementLine + ": " + e, e);
         }
      }
   }

   private void statement() {
      _statementLine = _tokenLine;
      String word = expectWord();
      // A word followed by = or += is always an assignment, so "load = 1;" sets an attribute named
      // load instead of loading a file.
      boolean keyword = !isPunct("=") && !isPunct("+=");
      if (keyword && word.equals("load")) {
         String file = expect(STRING);
         expectPunct(";");
         ObjectStore.callRule("ParseFileStream", new ListElem().add(file));
      } else if (keyword && word.equals("class")) {
         classDeclaration();
      } else if (keyword && word.equals("call")) {
         String path = expectWord();
         ListElem args = arguments();
         expectPunct(";");
         // "call root.a.b(1);" evaluates a.b from the root with the argument list [1]; without the
         // root prefix the path starts at the default base.
         ObjectStore.evalElement(base(path, defaultBase()), relative(path), args);
      } else {
         assignment(defaultBase(), word);
      }
   }

   private void classDeclaration() {
      String name = expectWord();
      Element superClass = null;
      if (_type == WORD && _token.equals("extends")) {
         next();
         String superName = expectWord();
         try {
            superClass = ObjectStore.getElement("sys.class." + superName);
         }
         catch (NoSuchElementException e) {
            throw error("unknown class " + superName);
         }
      }
      expectPunct("{");
      CompositeElem cls;
      try {
         // a class declared again keeps its instances and gets the new members
         cls = (CompositeElem)ObjectStore.getElement("sys.class." + name);
         if (superClass != null) {
            // The superclass is replaced only when extends is given; otherwise the existing
            // enclosure stays.
            cls.setEnclosure(superClass);
         }
      }
      catch (NoSuchElementException e) {
         // A new class gets the superclass as its enclosure, or null when there is none, and is
         // stored as sys.class.<name>.
         cls = new CompositeElem(superClass);
         ObjectStore.setAttribute(ObjectStore.getElement("sys.class"), name, cls);
      }
      while (!isPunct("}")) {
         _statementLine = _tokenLine;
         // Members are assignments relative to the class element; "root." paths still go to the
         // root.
         assignment(cls, expectWord());
      }
      next();
   }

   /** path = value; or path += value; with the path word already read */
   private void assignment(Element defaultBase, String path) {
      Element base = base(path, defaultBase);
      path = relative(path);
      boolean append = isPunct("+=");
      if (!append) {
         expectPunct("=");
      } else {
         next();
      }
      // The last path segment names the value, so "a.b = meta(...)" gives the meta element the
      // name b.
      Element value = value(path.substring(path.lastIndexOf('.') + 1));
      expectPunct(";");
      if (!append) {
         ObjectStore.setAttribute(base, path, value);
         return;
      }
      Element list;
      try {
         list = ObjectStore.getAttribute(base, path);
      }
      catch (NoSuchElementException e) {
         list = new ListElem();
         ObjectStore.setAttribute(base, path, list);
      }
      // += appends at the end of the attribute, creating an empty list first when the attribute is
      // missing; "x += 1; x += 2;" leaves [1, 2].
      list.addChild(value, list.getNumChildren());
   }

   /**
    * @param name the name the value is stored under (MetaElement needs it)
    */
   private Element value(String name) {
      String token = _token;
      switch (_type) {
      case STRING:
         next();
         return new StringElem(token);
      case NUMBER:
         next();
         // "1.5" gives a double and "42" gives an IntegerElem. "3000000000" does not fit an int,
         // so it becomes a NumberElem holding a long. A malformed number such as "1.2.3" makes the
         // parse throw, and the error is reported with the statement's line.
         if (token.indexOf('.') >= 0) {
            return new NumberElem(Double.valueOf(token));
         }
         long l = Long.parseLong(token);
         return (l == (int)l) ? new IntegerElem((int)l) : new NumberElem(Long.valueOf(l));
      case WORD:
         next();
         if (token.equals("true")) return BooleanElem.TRUE;
         if (token.equals("false")) return BooleanElem.FALSE;
         if (token.equals("null")) return NullElem.getInstance();
         if (token.equals("new")) return newElement();
         if (token.equals("alias")) {
            expectPunct("(");
            String path = expectWord();
            expectPunct(")");
            // The alias stores a path from the root, as built by absolute.
            return new AliasElem(absolute(path));
         }
         if (token.equals("persistent") || token.equals("transient") || token.equals("meta")) {
            expectPunct("(");
            Element result;
            // Only meta accepts new directly; persistent(new X()) goes through value and creates a
            // single instance right away.
            if (token.equals("meta") && _type == WORD && _token.equals("new")) {
               // meta(new Name(...)): each owner gets its own instance on first use
               next();
               String cls = expectWord();
               result = new MetaCompositeElement(scriptClass(cls), name, arguments());
            } else {
               Element inner = value(name);
               result = token.equals("meta") ? new MetaElement(inner, name)
                  : token.equals("transient") ? new TransientElem(inner) : new PersistentElem(inner);
            }
            expectPunct(")");
            return result;
         }
         throw error("unexpected word " + token);
      case PUNCT:
         if (token.equals("{")) {
            next();
            MapElem map = new MapElem();
            while (!isPunct("}")) {
               if (_type != WORD && _type != STRING && _type != NUMBER) {
                  throw error("map key expected");
               }
               String key = _token;
               next();
               expectPunct(":");
               // Keys may be words, strings or numbers, and each key names its value. A comma
               // before the closing brace is accepted, as in lists.
               map.addChild(key, value(key));
               if (!isPunct("}")) {
                  expectPunct(",");
               }
            }
            next();
            return map;
         }
         if (token.equals("[")) {
            next();
            return list("]");
         }
      }
      throw error("value expected");
   }

   /** the rest of "new X(...)" */
   private Element newElement() {
      String cls = expectWord();
      ListElem args = arguments();
      // A name without a dot must exist under sys.class and is instantiated by the ObjectStore; a
      // dotted name is loaded as a Java class.
      if (cls.indexOf('.') < 0) {
         scriptClass(cls);
         return ObjectStore.instantiate(cls, args);
      }
      Object o;
      try {
         ClassLoader loader = Thread.currentThread().getContextClassLoader();
         Class c = Class.forName(cls, true, loader != null ? loader : SydaVel.class.getClassLoader());
         try {
            // A constructor taking the argument ListElem is preferred; without one, the
            // no-argument constructor is used and the arguments are dropped.
            o = c.getConstructor(new Class[] {ListElem.class}).newInstance(new Object[] {args});
         }
         catch (NoSuchMethodException e) {
            o = c.getConstructor(new Class[0]).newInstance(new Object[0]);
         }
      }
      catch (InvocationTargetException e) {
         // The constructor's own exception is reported instead of the reflection wrapper.
         throw fail("cannot create " + cls + ": " + e.getCause(), e.getCause());
      }
      catch (Exception e) {
         throw fail("cannot create " + cls + ": " + e, e);
      }
      catch (LinkageError e) {
         throw fail("cannot create " + cls + ": " + e, e);
      }
      if (!(o instanceof Element)) {
         throw fail("cannot create " + cls + ": not an Element", null);
      }
      return (Element)o;
   }

   private Element scriptClass(String cls) {
      try {
         return ObjectStore.getElement("sys.class." + cls);
      }
      catch (NoSuchElementException e) {
         throw error("unknown class " + cls);
      }
   }

   private ListElem arguments() {
      expectPunct("(");
      return list(")");
   }

   /** values up to the closing punctuation, the opening one already read */
   private ListElem list(String close) {
      ListElem list = new ListElem();
      while (!isPunct(close)) {
         int i = list.getNumChildren();
         // Each element is named by its index: "0", "1" and so on.
         list.addChild(value(String.valueOf(i)), i);
         if (!isPunct(close)) {
            expectPunct(",");
         }
      }
      next();
      return list;
   }

   private Element defaultBase() {
      return _base != null ? _base : ObjectStore.getElement("globals");
   }

   private Element base(String path, Element defaultBase) {
      return path.startsWith("root.") ? ObjectStore.getRoot() : defaultBase;
   }

   private String relative(String path) {
      return path.startsWith("root.") ? path.substring(5) : path;
   }

   /** the path from the root, as AliasElem looks it up */
   private String absolute(String path) {
      if (path.startsWith("root.")) {
         return path.substring(5);
      }
      // With a base named b, "x.y" becomes "globals.b.x.y"; without a base, it becomes
      // "globals.x.y".
      return "globals." + (_base != null ? ObjectStore.getName(_base) + "." : "") + path;
   }

   // --- tokens

   private boolean isPunct(String p) {
      return _type == PUNCT && _token.equals(p);
   }

   private void expectPunct(String p) {
      if (!isPunct(p)) {
         throw error("'" + p + "' expected");
      }
      next();
   }

   private String expectWord() {
      return expect(WORD);
   }

   private String expect(int type) {
      if (_type != type) {
         // Only WORD and STRING are passed here, hence just the two messages.
         throw error((type == WORD ? "name" : "string") + " expected");
      }
      String token = _token;
      next();
      return token;
   }

   private ScriptError error(String message) {
      return fail(message + " at '" + (_type == EOF ? "end of script" : _token) + "'", null);
   }

   private ScriptError fail(String message, Throwable cause) {
      return new ScriptError(_name + ":" + _tokenLine + ": " + message, cause);
   }

   private void next() {
      int length = _text.length();
      for (;;) {
         if (_pos >= length) {
            _tokenLine = _line;
            _type = EOF;
            _token = "";
            return;
         }
         char c = _text.charAt(_pos);
         // '#' starts a comment that runs to the end of the line; the newline itself is then
         // consumed as whitespace and counted.
         if (c == '#') {
            while (_pos < length && _text.charAt(_pos) != '\n') _pos++;
         } else if (Character.isWhitespace(c)) {
            if (c == '\n') _line++;
            _pos++;
         } else {
            break;
         }
      }
      _tokenLine = _line;
      int start = _pos;
      char c = _text.charAt(_pos);
      if (c == '"') {
         boolean escaped = false;
         for (_pos++; ; _pos++) {
            if (_pos >= length) {
               // Setting EOF makes the error read "at 'end of script'".
               _type = EOF;
               throw error("unterminated string");
            }
            char d = _text.charAt(_pos);
            if (d == '\n') _line++;
            if (d == '"' && !escaped) break;
            // A backslash escapes only the next character, so in "a\\" the second backslash does
            // not escape the closing quote. fixEscapeChars then turns the escapes into characters.
            escaped = d == '\\' && !escaped;
         }
         _pos++;
         _type = STRING;
         _token = StringElem.fixEscapeChars(_text.substring(start + 1, _pos - 1));
      } else if (Character.isDigit(c) || (c == '-' && _pos + 1 < length && Character.isDigit(_text.charAt(_pos + 1)))) {
         // A minus sign starts a number only when a digit follows it; digits and dots are then
         // taken without checking their order.
         _pos++;
         while (_pos < length && (Character.isDigit(_text.charAt(_pos)) || _text.charAt(_pos) == '.')) _pos++;
         _type = NUMBER;
         _token = _text.substring(start, _pos);
      } else if (Character.isJavaIdentifierStart(c)) {
         while (_pos < length && (Character.isJavaIdentifierPart(_text.charAt(_pos)) || _text.charAt(_pos) == '.')) _pos++;
         // Words may contain dots, so a whole path such as root.a.b is one token.
         _type = WORD;
         _token = _text.substring(start, _pos);
      } else if (c == '+' && _text.startsWith("+=", _pos)) {
         _pos += 2;
         _type = PUNCT;
         _token = "+=";
      } else if ("{}()[];=,:".indexOf(c) >= 0) {
         _pos++;
         _type = PUNCT;
         _token = String.valueOf(c);
      } else {
         _type = PUNCT;
         // The character is kept as the token so that the error message shows it.
         _token = String.valueOf(c);
         throw error("unexpected character");
      }
   }

   private static class ScriptError extends ObjectStoreException {
      ScriptError(String message, Throwable cause) {
         super(message, cause);
      }
   }
}
