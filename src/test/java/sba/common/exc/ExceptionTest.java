/*
 * Checks the messages, causes and toString output of UncheckedApplicationException and
 * SystemException, and when each is logged. One handler, attached to the loggers of both classes
 * before each test and detached after it, collects the logged message texts. checkLogging pulls
 * the log id from toString, expects it logged once, then serializes and deserializes the exception
 * and expects the same text and a second log entry with that id.
 */
package sba.common.exc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sba.common.logging.LoggerUtil;
import sba.common.util.Friends;
import sba.common.util.Message;

public class ExceptionTest {
  private final List<String> m_logged = new ArrayList<>();
  /**
   * Keeps only each record's message text, which count matches by its log-id suffix.
   */
  private final Handler m_handler = new Handler() {
    public void publish(LogRecord record) {
      m_logged.add(record.getMessage());
    }

    public void flush() {
    }

    public void close() {
    }
  };
  // ExceptionUtil logs on the logger of the exception's class
  private final Logger[] m_loggers = {LoggerUtil.getLogger(UncheckedApplicationException.class),
      LoggerUtil.getLogger(SystemException.class)};

  @Before
  public void attach() {
    for (Logger logger : m_loggers)
      logger.addHandler(m_handler);
  }

  @After
  public void detach() {
    for (Logger logger : m_loggers)
      logger.removeHandler(m_handler);
  }

  @Test
  public void uncheckedApplicationException() throws Exception {
    // The "messages" bundle resolves key NAME to "Name", which becomes the exception message.
    Message message = Friends.Message_getInstance("messages", "NAME", null);
    IOException cause = new IOException();
    UncheckedApplicationException exc = new UncheckedApplicationException(message, cause);
    assertEquals("Name", exc.getMessage());
    assertSame(cause, exc.getCause());
    assertTrue(exc.getStackTrace().length > 0);
    assertEquals("text", new UncheckedApplicationException("text").getMessage());
    assertTrue(exc.toString().startsWith(UncheckedApplicationException.class.getName() + ": Name [logId="));
    checkLogging(exc);
  }

  @Test
  public void systemException() throws Exception {
    SystemException exc = new SystemException("text");
    assertTrue(exc.toString().startsWith(SystemException.class.getName() + ": text [logId="));
    assertFalse(exc.isRemoteOrigin());
    // The original is not of remote origin, but the deserialized copy returned by checkLogging is.
    assertTrue(((SystemException) checkLogging(exc)).isRemoteOrigin());
  }

  /** Logged once when built, again (same id) when deserialized; returns the copy. */
  private Throwable checkLogging(Throwable exc) throws Exception {
    String text = exc.toString();
    // Takes the suffix from the last " [logId=" to the end, so count matches only entries ending
    // with this id.
    String logId = text.substring(text.lastIndexOf(" [logId="));
    assertEquals(1, count(logId));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(exc);
    Throwable copy = (Throwable) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals(text, copy.toString());
    assertEquals(2, count(logId));
    return copy;
  }

  private int count(String logId) {
    int n = 0;
    for (String logged : m_logged)
      if (logged.endsWith(logId))
        n++;
    return n;
  }
}
