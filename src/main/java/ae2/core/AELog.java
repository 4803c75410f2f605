/*
 * Writes the mod's messages to the java.util.logging logger named ae2. Every level method funnels
 * into one private log call, which checks the level before it formats anything.
 */
package ae2.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mod's log, with printf-style messages.
 */
public final class AELog {
    private static final Logger LOGGER = Logger.getLogger("ae2");

    private AELog() {
    }

    public static boolean isDebugLogEnabled() {
        return LOGGER.isLoggable(Level.FINE);
    }

    public static void debug(String format, Object... args) {
        log(Level.FINE, null, format, args);
    }

    public static void info(String format, Object... args) {
        log(Level.INFO, null, format, args);
    }

    public static void warn(String format, Object... args) {
        log(Level.WARNING, null, format, args);
    }

    public static void warn(Throwable error, String format, Object... args) {
        log(Level.WARNING, error, format, args);
    }

    /**
     * Formatting is skipped when the level is off. With no arguments the format is logged as
     * given, so a lone % in it is never parsed by String.format.
     */
    private static void log(Level level, Throwable error, String format, Object... args) {
        if (LOGGER.isLoggable(level)) {
            LOGGER.log(level, args.length == 0 ? format : String.format(format, args), error);
        }
    }
}
