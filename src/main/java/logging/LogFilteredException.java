package logging;

/** Thrown by the filter for an item whose severity or category is not logged. */
class LogFilteredException extends Exception {
}
