/*
 * Stand-in for ExtendedLogger of the maker's core library
 * (cat.gencat.ofiarq.core), which can't be had here. It holds only the members
 * that this library calls and logs through java.util.logging.
 */
package cat.gencat.ofiarq.core.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger that fills the <code>{0}</code>-style placeholders of a message
 * from an array of arguments.
 */
public final class ExtendedLogger {

    /** The java.util.logging logger */
    private final Logger logger;

    private ExtendedLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Gets the logger named after a class.
     *
     * @param clazz Class that logs
     * @return The logger
     */
    public static ExtendedLogger getLogger(Class<?> clazz) {
        return new ExtendedLogger(Logger.getLogger(clazz.getName()));
    }

    /**
     * Logs a debug message (level FINE).
     *
     * @param message Message with <code>{0}</code>-style placeholders
     * @param params Arguments of the placeholders
     */
    public void debug(String message, Object[] params) {
        log(Level.FINE, message, params);
    }

    /**
     * Logs an error message (level SEVERE); a <code>Throwable</code> among the
     * arguments is logged with its stack trace.
     *
     * @param message Message with <code>{0}</code>-style placeholders
     * @param params Arguments of the placeholders
     */
    public void error(String message, Object[] params) {
        log(Level.SEVERE, message, params);
    }

    private void log(Level level, String message, Object[] params) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        for (Object param : params) {
            if (param instanceof Throwable) {
                thrown = (Throwable) param;
            }
        }
        logger.log(level, MessageFormat.format(message, params), thrown);
    }
}
