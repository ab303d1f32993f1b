/*
 * Checked error the filter and sync stages throw when no next handler is set.
 */
package logging;

class LogFlowCommException extends Exception {
   LogFlowCommException(String message) { super(message); }
}
