package sba.common.logging;

import java.util.logging.Logger;

/**
 * Access to the java.util.logging loggers of the framework.
 */
public final class LoggerUtil {

    /**
     * Returns the logger named after the specified class.
     */
    public static Logger getLogger(Class clazz) {
        return Logger.getLogger(clazz.getName());
    }

    private LoggerUtil() {}
}
