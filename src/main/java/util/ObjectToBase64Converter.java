/*
 * Converts an object to Base64 text through Java serialization and back, using the util Base64
 * codec. objectToBase64 and base64ToObject are inverses for objects that serialize and whose
 * classes are available when decoding.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import logging.Severity;
import logging.log;

public class ObjectToBase64Converter {

    public static Object base64ToObject(String encodedData) {
        if (encodedData == null)
            throw new IllegalArgumentException("encodedData was null!");

        Base64 base64 = new Base64();
        ObjectInputStream input = null;
        Object o = null;

        try {
            // A decode or deserialization failure is logged as a warning and leaves o null, so a
            // null result means the text could not be turned back into an object.
            byte[] buffer = base64.decode(encodedData);
            input = new ObjectInputStream(new ByteArrayInputStream(buffer));
            o = input.readObject();
        } catch (Exception e) {
            log.write("util", Severity.WARNING, "Unable to decode to object", e);
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (Exception e) {
            }
        }
        return o;
    }

    public static String objectToBase64(Object o) throws IOException {
        if (o == null)
            throw new IllegalArgumentException("o was null");

        ObjectOutput output = null;

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            output = new ObjectOutputStream(outputStream);
            output.writeObject(o);
            Base64 base64 = new Base64();
            // The codec's line separator is set to the empty string before the serialized bytes
            // are encoded.
            base64.setLineSeparator("");
            return base64.encode(outputStream.toByteArray());
        } finally {
            try {
                if (output != null)
                    output.close();
            } catch (IOException ioe) {
            }
        }
    }
}
