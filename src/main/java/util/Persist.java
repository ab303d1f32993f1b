/*
 * Saves one element to a file with Java serialization and reads it back, so every object reachable
 * from the element must be serializable.
 */
package util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import core.Element;

/** Writes and reads an element as a Java-serialized file (the .elm files). */
public class Persist {
    public static void writeElement(Element e, String fileName) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
        try {
            // Closing in finally flushes the buffer and releases the file even when writeObject
            // throws.
            out.writeObject(e);
        } finally {
            out.close();
        }
    }

    public static Element readElement(String fileName) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fileName)));
        try {
            // A file holding any other object type fails this cast with ClassCastException, and
            // the stream is still closed.
            return (Element) in.readObject();
        } finally {
            in.close();
        }
    }
}
