/*
 * Checked exception that carries a message for the logging package.
 */
package logging;

class LogWriterException extends Exception {
   LogWriterException(String message) { super(message); }
}
