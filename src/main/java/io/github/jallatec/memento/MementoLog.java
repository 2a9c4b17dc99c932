package io.github.jallatec.memento;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Memento's log, split by category: players, captured changes, operations, grouping boundaries,
 * warnings and errors. Each category has its own level, and every line carries the {@code [MEMENTO]}
 * tag.
 */
public final class MementoLog {

    /**
     * Every category shares this one logger, named memento.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("memento");

    private MementoLog() {}

    /** Something a player did. Visible by default. */
    public static void player(String format, Object... arguments) {
        // The tag is joined onto the format string, so the arguments still fill its {}
        // placeholders.
        LOGGER.info("[MEMENTO] " + format, arguments);
    }

    /** One recorded change. Very chatty, so DEBUG. */
    public static void change(String format, Object... arguments) {
        LOGGER.debug("[MEMENTO] Captured change " + format, arguments);
    }

    /** An operation-level event. Visible by default. */
    public static void operation(String format, Object... arguments) {
        LOGGER.info("[MEMENTO] " + format, arguments);
    }

    /** A grouping boundary and the changes it closed. DEBUG. */
    public static void grouping(String format, Object... arguments) {
        LOGGER.debug("[MEMENTO] " + format, arguments);
    }

    /** Something degraded, refused, interrupted or unreadable - always visible. */
    public static void warn(String format, Object... arguments) {
        LOGGER.warn("[MEMENTO] " + format, arguments);
    }

    /** A genuine failure - always visible. */
    public static void error(String message, Throwable thrown) {
        // The throwable goes in as its own argument, so its stack trace is logged with the
        // message.
        LOGGER.error("[MEMENTO] " + message, thrown);
    }
}
