package core;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import logging.Severity;
import logging.log;

import util.Parameter;
import util.Persist;

/**
 * Represents an object that can be persisted in order to free up memory.
 */
public final class PersistentElem extends WrapperElem {
    /**
     * File name extension of the files persisted elements are written to.
     */
    public final static String PERSISTED_ELEM_FILENAME_EXTENSION = ".elm";

    /**
     * Regular expression pattern matcher.  Used for mapping ojbect names to
     * file names on disk.
     */
    private static Perl5Compiler _compiler = new Perl5Compiler();
    /**
     * Compiler and matcher are shared by every instance and used only by getFileName, which
     * holds the matcher's lock while it uses them.
     */
    private static Perl5Matcher _matcher = new Perl5Matcher();

    /**
     * This set will contain the names (full paths) of all of the PersistentElem
     * objects.
     */
    private static Set _registry = Collections.synchronizedSet(new HashSet());

    /**
     * For serialization purposes.
     */
    static final long serialVersionUID = -1756873355006930857L;

    /**
     * Name of the element in the ObjectStore.
     */
    private String _name = "";

    /**
     * Stores the full name of this Element in the ObjectStore.
     * This is saved so when storing the Element we know where to save it to.
     */
    private String _objectName;

    /**
     * Reference to the Element's parent that it was created with.  This field
     * is initialized the first time this element is added to a parent.
     */
    private Element _parent = null;

    /**
     * Whether or or not the underlying element was restored from disk.
     * <code>persist()</code> only writes the element back to disk while this
     * flag is set, so that persisting an element that was never restored does
     * not load it into memory first.
     */
    private boolean _restored = false;

    /**
     * Class used to wrap the Element parent; only the parent's full name is
     * serialized and the parent is looked up in the ObjectStore on reading.
     */
    static class ParentWrapper extends WrapperElem {
        static final long serialVersionUID = 7809920281665879554L;

        /**
         * Wraps the real parent so that only the parent's full name is written, not the parent's
         * whole subtree.
         */
        ParentWrapper(Element parent) {
            super(parent);
        }
        public void accept(CoreVisitor visitor, String name) {
        }
        private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.defaultWriteObject();
            String parentName = "";
            // Writes an empty name when nothing is wrapped; readObject then skips the lookup.
            if (getWrapperOf() != null) {
                parentName = getWrapperOf().getFullName();
            }
            oos.writeObject(parentName);
        }
        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            String parentName = (String) ois.readObject();
            // A name that is not in the ObjectStore is only logged, and the wrapper is left
            // without a parent.
            if (0 < parentName.length()) {
                try {
                    setWrapperOf(ObjectStore.getElement(parentName));
                } catch (NoSuchElementException e) {
                    log.write("core.persist", Severity.ERROR,
                        new StringBuffer("PersistentElem.ParentWrapper.readObject(): parent not found in ObjectStore: ")
                        .append(parentName).toString()
                    );
                }
            }
            ois.defaultReadObject();
        }
    }

    private static void addToRegistry(String objectName) {
        _registry.add(objectName);
    }

    /**
     * Returns a copy of the persistence registry.  This is a list of all of
     * the PersistentElem objects.
     */
    public static Set getRegistry() {
        // Returns a copy, so callers can iterate it without holding the set's lock and cannot
        // change the registry.
        synchronized (_registry) {
            return new HashSet(_registry);
        }
    }

    private static void removeFromRegistry(String objectName) {
        _registry.remove(objectName);
    }

    /**
     * @param wrapWhat the element that should be wrapped inside the PersistentElem.    
     * @throws NotSupportedException if the passed <code>Element</code> has a
     *  parent already.
     */
    public PersistentElem(Element wrapWhat) throws NotSupportedException {
        super(wrapWhat);
        // The check runs after super() because a call in a constructor cannot come before it.
        if (wrapWhat.getParent() != null) {
            throw new NotSupportedException(
                "Cannot create a PersistentElem with an element already in the ObjectStore"
            );
        }
    }
    /**
     * Indicates that the <code>PersistenElem</code> has been *added* to another
     * <code>Element</code> as a child.
     */
    void added(String name, Element parent) {
        // Only the first add records the name and parent and substitutes a ParentWrapper. Later
        // adds pass the given parent through unchanged.
        if (_parent == null) { // Here to preserve old behavior.
            _name = name;
            _parent = parent;
//          The ParentWrapper is a fake parent so we can preserve the old object
//          tree style which is used by eval(), added(), removed(),  etc.
            parent = new ParentWrapper(parent);
        }
        // On the first add, the wrapped element sees the ParentWrapper as its parent, not the real
        // parent.
        getWrapperOf().added(name, parent);
    }

    public void accept(CoreVisitor visitor, String name) {
        visitor.atPersistentElem(this, name);
    }

    /**
     * Clone the element we're wrapping.
     */
    public Object clone() {
        // The copy has no name, parent or registry entry until it is added and evaluated itself.
        return new PersistentElem((Element)getWrapperOf().clone());
    }

    /**
     * Compares the wrapped elements, so a PersistentElem can equal a plain element that it wraps
     * an equal of.
     */
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof PersistentElem) {
            equals = getWrapperOf().equals(((PersistentElem) obj).getWrapperOf());
        } else {
            equals = getWrapperOf().equals(obj);
        }
        return equals;
    }

    /**
     * Intercepts the following eval messages:
     * <ul>
     *   <li> persist - forces the <code>Element</code> to be persisted to disk </li>
     *   <li> purge - purges the object from memory</li>
     *   <li> persistPurge - persists the Element to disk and then purges it
     *       from memory</li>
     *   <li> restore - forces the object to be restored from disk.</li>
     * </ul>
     * Unless one of these messages was given, the object is restored if
     * necessary.  The message is then forwarded to the underlying object.
     */
    public Element eval(Element container, ListElem args) throws ObjectStoreException {
        // The name is looked up lazily and registered once found. If the lookup throws,
        // _objectName stays null and the lookup is retried on the next eval.
        if (_objectName == null) {
            // Here to work-around the fact that the ObjectStore is not notified
            // when sending evals to the delegate it owns *unless* the object is
            // explicitly added as a child of one ofi _it_'s elements
            try {
                _objectName = ObjectStore.getName(this);
                addToRegistry(_objectName);
            } catch (Exception ex) {
                // Ignore exception; the name is retried on the next eval.
            }
        }
        // Control messages suppress the automatic restore, but they are still forwarded to the
        // wrapped element below. After "purge", that element is NullElem.
        boolean dontRestore = false;
        if (args != null && 0 < args.getNumChildren()) {
            String message = args.getChild(0).stringValue();
            if (message.equals("persist")) {
                dontRestore = true;
                persist();
            } else if (message.equals("purge")) {
                dontRestore = true;
                purge();
            } else if (message.equals("persistPurge")) {
                dontRestore = true;
                persist();
                purge();
            } else if (message.equals("restore")) {
                dontRestore = true;
                restore();
            }
        }
        // When _objectName is null, restore() does nothing and _restored stays false, so every
        // eval tries again.
        if (!dontRestore && !_restored) {
            restore();
        }
        return getWrapperOf().eval(container, args);
    }

    /**
     * Generates a text-based representation of this Element as a valid program
     * that could be used to re-create the Element if it were evaluated by the
     * core interpreter.
     */    
    public Element externalize(Element container) {
        // eval with null args restores the element if needed, so the externalized form reflects
        // the disk content.
        Element e = eval(container, null);
        e = e.externalize(container);
        return e;
    }

    /**
     * The purpose of this method is to translate the full name of an
     * object into a file-name.  This file-name will be used to persist the
     * object to and restore the object from.
     */
    private String getFileName(String objectName) {
        // Maps the object name to a file under the data directory. With the default pattern, every
        // character other than a digit, letter, '_', '-', '.' or the file separator becomes '_'.
        // Example: "a:b c" with dataDir "d" gives "d/a_b_c.elm" where the separator is '/'.
        String fileName = objectName;
        
        // The separator is escaped inside the character class so that a backslash separator stays
        // literal. The parameter is read on every call.
        String fileNameReplacement = Parameter.get(
            "regularExpression.fileName", "[^0-9a-z_A-Z\\-\\.\\" +
            File.separatorChar + "]"
        );
        try {
            synchronized (_matcher) {
                Pattern pattern = _compiler.compile(fileNameReplacement);
                
                // A count of -1 replaces every match, not just the first.
                fileName = Util.substitute(
                    _matcher, pattern, new Perl5Substitution("_", 0),
                    fileName, -1
                );
            }
        }
        catch (MalformedPatternException ex) {
            // On a bad pattern, the object name is used unchanged.
            log.write(
                "core.persist", Severity.WARNING,
                "getFileName:", ex
            );
        }
        StringBuffer sb = new StringBuffer();
        sb.append(Parameter.get("directories.dataDir", "."))
        .append(File.separator).append(fileName)
        .append(PERSISTED_ELEM_FILENAME_EXTENSION);
        return sb.toString();
    }

    /**
     * Returns the name that was used when the element was first added to a
     * parent.
     */
    public String getName() { return _name; }

    /**
     * Returns a reference to the parent of this <code>Element</code>.
     */
    public Element getParent() { return _parent; }

    /**
     * Returns a <code>String</code> representation of this
     * <code>Element</code>.
     */
    public String getRepresentation() {
        StringBuffer sb = new StringBuffer();
        sb.append("persistent ( ")
        .append(getWrapperOf().getRepresentation())
        .append(" )");
        return sb.toString();
    }

    /**
     * "Checks back in" the underlying object to disk so it can be restored at
     * a later date.
     */
    private void persist() {
        // Writing only while the element is restored keeps a persist from loading the element just
        // to write it back. A purge clears the flag, so "persistPurge" must persist first.
        if (!_restored) {
            // The parent has never been restored, no point in persisting it
            return;
        }
        if (_objectName != null) {
            // A purged element has nothing to write.
            if (getWrapperOf() == NullElem.getInstance()) {
                log.write(
                    "core.persist", Severity.ERROR,
                    "PersistentElem.persist: Trying to persist a NullElem for " +
                    _objectName
                );
            } else {
                String fileName = null;
                try {
                    fileName = getFileName(_objectName);
                    Persist.writeElement(getWrapperOf(), fileName);
                }
                catch (FileNotFoundException ex) {
                    log.dump(
                        "core.persist", Severity.ERROR,
                        "Exception persisting " + _objectName, ex
                    );
                }
                catch (Exception ex) {
                    log.dump(
                        "core.persist", Severity.ERROR,
                        "Exception persisting " + _objectName, ex
                    );
                }
            }
        } else {
            // This should only happen if an attempt is made to persist
            // something that isn't possible (ie, the root node)
            log.write(
                "core.persist", Severity.ERROR,
                "Could not persist because _objectName == null"
            );
        }
    }

    /**
     * Purges the underlying <code>Element</code> from memory.
     */
    private void purge() {
        // Clearing the flag makes the next eval reload the element from disk and turns a later
        // persist into a no-op.
        _restored = false;
        setWrapperOf(NullElem.getInstance());
    }

    /**
     * Defines a new read object method so the underlying element is not
     * deserialized but restored from disk on the next eval.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Only this object's own fields are read. The wrapped element is dropped and reloaded from
        // its .elm file on the next eval.
        ois.defaultReadObject();
        _restored = false;
        setWrapperOf(NullElem.getInstance());
    }

    /**
     * Indicates that the <code>PersistentElem</code> has been *removed* from
     * another <code>Element</code> as a child.
     */
    void removed(Element parent) {
        // Only removal from the parent recorded in added() unregisters the element. Clearing the
        // name makes the next eval look it up again.
        if (_parent == parent) {
            removeFromRegistry(_objectName);// Must to this *before* _objectName is set to null
            _objectName = null;
            // Forwards the wrapped element's own parent, which is the ParentWrapper set in
            // added().
            parent = getWrapperOf().getParent(); // Here to be consistent with added() above.
        }
        getWrapperOf().removed(parent);
    }

    /**
     * Creates the object again from the disk file.
     * @exception NoSuchElementException is the underlying object was not
     *  succesfully restored.
     */
    private void restore() {
        if (_objectName != null) {
            String fileName = getFileName(_objectName);
            // The flag is set before the read, so a failed read on an element that is still in
            // memory is not retried on every eval.
            _restored = true;
            try {
                Element retrievedObject = Persist.readElement(fileName);
                /*
                 * Remove the old object before associating the new one to allow
                 * cleanup of old resources.
                 */
                getWrapperOf().removed(_parent);
                setWrapperOf(retrievedObject);
            }
            catch (FileNotFoundException fnfe) {
                log.dump(
                    "core.persist", Severity.INFORMATION,
                    "Exception restoring " + _objectName, fnfe
                );
            }
            catch (Exception ex) {
                log.dump(
                    "core.persist", Severity.ERROR,
                    "Exception restoring " + _objectName, ex
                );
            } finally {
                // Runs after success too. It acts only when the read failed and the element was
                // purged or deserialized. The element then detaches itself from its parent and
                // throws NoSuchElementException.
                if (getWrapperOf() == NullElem.getInstance()) {
                    log.write(
                        "core.persist", Severity.ERROR,
                        "PersistentElem.restore: " +
                        "Can't restore, remove Element " +
                        _objectName
                    );
                    getParent().removeChild(getName());
                    throw new NoSuchElementException(getName());
                }
            }
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString())
            .append(" restored=")
            .append(_restored)
            .append(" <")
            .append(getWrapperOf())
            .append(">");
        return sb.toString();
    }

    /**
     * Defines a new write object method so the underlying element is
     * persisted to its own file on disk when the ObjectOutputStream is
     * being used.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Writes this object's fields first, then writes the wrapped element to its own file, but
        // only if it is currently restored.
        oos.defaultWriteObject();
        persist();
    }
}
