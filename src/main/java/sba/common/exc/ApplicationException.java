package sba.common.exc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Locale;

import sba.common.util.Message;

/**
 * The checked business exception a service method declares. A {@link Message} makes its text
 * localizable. Gets a log id and is logged once when built, and again, under the same id, when
 * deserialized on another node.
 */
public class ApplicationException extends Exception implements LoggableException {

    public ApplicationException(Message message) {
        this(null, null, message);
    }

    public ApplicationException(Message message, Throwable cause) {
        this(null, cause, message);
    }

    public ApplicationException(Throwable cause) {
        this(null, cause, null);
    }

    /**
     * The text is then returned whatever the locale.
     */
    public ApplicationException(String docMessage) {
        this(docMessage, null, null);
    }

    public ApplicationException(String docMessage, Throwable cause) {
        this(docMessage, cause, null);
    }

    public String getMessage() {
        return getMessage(null);
    }

    /**
     * Returns the text of the message object in the locale, or else the text given when built.
     */
    public String getMessage(Locale locale) {
        return m_message == null ? super.getMessage() : m_message.getMessage(locale);
    }

    public Message getMessageObject() {
        return m_message;
    }

    /**
     * Throwable.toString() followed by the log id.
     */
    public String toString() {
        return ExceptionUtil.toString(super.toString(), m_logId);
    }

    private ApplicationException(String docMessage, Throwable cause, Message message) {
        super(docMessage, cause);
        m_message = message;
        m_logId = ExceptionUtil.newLogId(this);
        ExceptionUtil.log(this, m_logId);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        ExceptionUtil.log(this, m_logId);
    }

    private Message m_message;
    private String m_logId;
}
