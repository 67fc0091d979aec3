package sba.common.exc;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * An unexpected (technical) failure. Gets a log id and is logged once when built, and again,
 * under the same id, when a copy is deserialized on another node; such a copy is of remote
 * origin.
 */
public class SystemException extends RuntimeException implements LoggableException {

    /**
     * Leaves the cause unset, so that initCause can still be called.
     */
    public SystemException(String message) {
        super(message);
        log();
    }

    public SystemException(Throwable cause) {
        super(cause);
        log();
    }

    public SystemException(String message, Throwable cause) {
        super(message, cause);
        log();
    }

    /**
     * Returns true on a deserialized copy, i.e. one that crossed a remote call.
     */
    public boolean isRemoteOrigin() {
        return m_remoteOrigin;
    }

    /**
     * Throwable.toString() followed by the log id.
     */
    public String toString() {
        return ExceptionUtil.toString(super.toString(), m_logId);
    }

    private void log() {
        m_logId = ExceptionUtil.newLogId(this);
        ExceptionUtil.log(this, m_logId);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        m_remoteOrigin = true;
        ExceptionUtil.log(this, m_logId);
    }

    private String m_logId;
    private transient boolean m_remoteOrigin;
}
