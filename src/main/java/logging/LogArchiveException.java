/*
 * Checked error, with a message, that a log chain handler throws from write or cleanup.
 */
package logging;

class LogArchiveException extends Exception {
   LogArchiveException(String message) { super(message); }
}
