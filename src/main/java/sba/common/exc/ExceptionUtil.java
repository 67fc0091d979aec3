package sba.common.exc;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import sba.common.logging.LoggerUtil;
import sba.common.util.StringUtil;

/**
 * Log identifiers of exceptions. Each exception gets an id unique across JVMs and is logged under
 * it, on the logger of its class; an exception that crosses a remote call keeps its id, so the
 * records of both nodes can be matched.
 */
public final class ExceptionUtil {

    /**
     * Returns a new unique log id.
     */
    public static String newLogId(Throwable exc) {
        return StringUtil.concat(sm_prefix, "-", Long.toString(sm_counter.incrementAndGet(), 36));
    }

    /**
     * Logs the exception under the id: application exceptions as warnings, the rest as severe.
     */
    public static void log(Throwable exc, String logId) {
        final Level level = exc instanceof ApplicationException
                || exc instanceof UncheckedApplicationException ? Level.WARNING : Level.SEVERE;
        LoggerUtil.getLogger(exc.getClass()).log(level, toString("Exception", logId), exc);
    }

    /**
     * Appends the log id to the text.
     */
    public static String toString(String text, String logId) {
        return StringUtil.concat(text, " [logId=", logId, "]");
    }

    /** Start time of this JVM plus a random part, so that ids of different JVMs differ. */
    private static final String sm_prefix = StringUtil.concat(
            Long.toString(System.currentTimeMillis(), 36), Integer.toString(
                    new java.security.SecureRandom().nextInt(Integer.MAX_VALUE), 36));
    private static final AtomicLong sm_counter = new AtomicLong();

    private ExceptionUtil() {}
}
