package sba.common.exc;

/**
 * Logs exceptions that do not log themselves (errors, third-party exceptions) under a new log id.
 */
public final class ExceptionLogger {

    public static ExceptionLogger getInstance() {
        return sm_instance;
    }

    public void log(Throwable exc) {
        ExceptionUtil.log(exc, ExceptionUtil.newLogId(exc));
    }

    private static final ExceptionLogger sm_instance = new ExceptionLogger();

    private ExceptionLogger() {}
}
