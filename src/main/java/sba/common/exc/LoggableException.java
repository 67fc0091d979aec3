package sba.common.exc;

/**
 * Marks the exceptions that log themselves (with a log id) when built, so that handlers do not
 * log them again.
 */
public interface LoggableException {
}
