/*
 * Carries a plain message as an exception, so recordError can send it to the crash reporter.
 */
package app.core;

class LoggedException extends Exception {
    public LoggedException(String message) {
        super(message);
    }
}
