/*
 * Static debugging helpers. require and ensure throw ObjectStoreException when a condition is
 * false, the trace methods write INFORMATION entries to the log, and waitForInput pauses until a
 * line is read from standard input.
 */
package util;

import core.ObjectStoreException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import logging.Severity;
import logging.log;

/** Trace and contract checks over the log; the key is the log category. */
public class Debug {
    public static void require(String msg, boolean cond) {
        if (!cond) throw new ObjectStoreException("Precondition failed: " + msg);
    }

    public static void ensure(String msg, boolean cond) {
        if (!cond) throw new ObjectStoreException("Postcondition failed: " + msg);
    }

    public static void TRACE(String key, String msg) {
        log.write(key, Severity.INFORMATION, msg);
    }

    public static void TRACE(String msg) {
        // With no key, messages go to the "log" category.
        TRACE("log", msg);
    }

    /** Logs the throwable; with logging off it goes to System.err. */
    public static void DUMP(String key, Throwable t) {
        if (!log.dump(key, Severity.ERROR, String.valueOf(t), t)) t.printStackTrace();
    }

    public static boolean traceEnabled(String key) {
        // Callers can check this before they build an expensive trace message.
        return log.isLoggingEnabled(Severity.INFORMATION, key);
    }

    public static void waitForInput(String prompt) {
        if (prompt != null) System.out.println(prompt);
        try {
            // An IOException ends the wait with no message.
            new BufferedReader(new InputStreamReader(System.in)).readLine();
        } catch (IOException e) {
        }
    }
}
