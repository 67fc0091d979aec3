package sba.common.exc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Locale;

import sba.common.util.Message;

/**
 * A superclass for application (customizable) runtime exception hierarchy.
 * <P>
 * A {@link Message} can be associated to each <CODE>UncheckedApplicationException</CODE>
 * instance, thus enabling <CODE>Exception</CODE> localization.
 * <P>
 * Internally, the <CODE>UncheckedApplicationException</CODE> log identifier
 * is assigned and automatically logged, as documented in {@link ExceptionUtil}.
 * <P>
 * This is a runtime exception - it can be thrown or not.
 */
public class UncheckedApplicationException extends RuntimeException {
  
  /////////////////////////////////
  /// CONSTRUCTORS
  /////////////////////////////////
  
  /**
   * Constructor from associated {@link Message}.
   * 
   * @param message The message that describes the problem, possibly
   *        <CODE>null</CODE>. Carry out information to support localized <CODE>Exception</CODE>
   *        presentation, that translates the <CODE>Exception</CODE> message in readable form to
   *        users or log readers.
   */
  public UncheckedApplicationException(Message message) {
    this(null, null, message);
  }


  /**
   * Constructor from associated {@link Message} and caused exception.
   * 
   * @param message The message that describes the problem, possibly <CODE>null</CODE>. Carry out
   *        information to support localized <CODE>Exception</CODE> presentation, that translates
   *        the <CODE>Exception</CODE> message in readable form to users or log readers.
   * @param cause The exception that caused this exception, possibly <CODE>null</CODE>.
   */
  public UncheckedApplicationException(Message message, Throwable cause) {
    this(null, cause, message);
  }


  /**
   * Constructor from caused exception.
   * 
   * @param cause The exception that caused this exception, possibly <CODE>null</CODE>.
   */
  public UncheckedApplicationException(Throwable cause) {
    this(null, cause, null);
  }


  /**
   * Constructor from message string.
   * <P>
   * Note that the {@link #getMessage} and {@link #getMessage(Locale)} methods will always return
   * the specified message string thus effectively disabling the localization capabilities of this
   * class.
   * 
   * @param docMessage a document about the problem, possibly <CODE>null</CODE>, used only for
   *        debugging purposes.
   */
  public UncheckedApplicationException(String docMessage) {
    this(docMessage, null, null);
  }


  /**
   * Constructor from message string and caused exception.
   * <P>
   * Note that the <CODE>getMessage</CODE> and <CODE>getMessage(Locale)</CODE> methods will always return
   * the specified message string thus effectively disabling the localization capabilities of this
   * class.
   * 
   * @param docMessage a document about the problem, possibly <CODE>null</CODE>, used only for
   *        debugging purposes.
   * @param cause The exception that caused this exception, possibly <CODE>null</CODE>.
   */
  public UncheckedApplicationException(String docMessage, Throwable cause) {
    this(docMessage, cause, null);
  }


  /////////////////////////////////
  /// OVERRIDDEN METHODS
  /////////////////////////////////
  
  /**
   * Returns this exception without refilling the stack trace, which is filled once at
   * construction.
   */
  public Throwable fillInStackTrace() {
    // Throwable's constructor calls this override, so nothing is captured there. The trace is
    // captured once by the explicit super call in the private constructor, and later calls leave
    // it unchanged.
    return this;
  }


  /**
   * Returns the detailed message of this <CODE>Exception</CODE>, obtained with a
   * <CODE>null</CODE> locale.
   * <P>
   * NOTE: this method *should* be overridden by subclasses and use the internal message to produce
   * the localized message. It is anyway implemented to handle the general case.
   * 
   * @return the detailed message of this <CODE>Exception</CODE>.
   */
  public String getMessage() {
    return getMessage(null);
  }


  /**
   * Returns the detailed localized message of this <CODE>UncheckedApplicationException</CODE>, according to
   * {@link Message#getMessage(Locale)}.
   * 
   * @param locale requested locale, possibly <CODE>null</CODE>.
   * @return the detailed localized message of this <CODE>Exception</CODE>.
   */
  public String getMessage(Locale locale) {
    // Without a message object, the detail string given at construction is returned, possibly
    // null, and the locale is ignored.
    return m_message == null ? super.getMessage() : m_message.getMessage(locale);
  }


  /**
   * Returns the message object under which this exception has been built. Can return
   * <CODE>null</CODE>.
   *
   * @return the message object under which this exception has been built.
   */
  public Message getMessageObject() {
    return m_message;
  }


  /**
   * Returns the <CODE>toString()</CODE> representation of this <CODE>Exception</CODE>, which
   * includes the result of <CODE>Throwable.toString()</CODE> followed by the log identifier.
   * 
   * @return the <CODE>toString()</CODE> representation of this <CODE>Exception</CODE>.
   */
  public String toString() {
    // Throwable.toString reads getLocalizedMessage, which reaches getMessage() above, so the text
    // comes from the message object with a null locale when one is set.
    String s = super.toString();
    if (m_logId != null)
      s = ExceptionUtil.toString(s, m_logId);
    return s;
  }


  /////////////////////////////////
  /// PRIVATE METHODS
  /////////////////////////////////

  /**
   * Constructor from generic message object, message string and caused exception.
   * <P>
   * If the message object is <CODE>null</CODE>, the <CODE>getMessage</CODE> and
   * <CODE>getMessage(Locale)</CODE> methods return the message string; otherwise they
   * delegate to the specified {@link #getMessageObject message object}.
   * 
   * @param docMessage a document about the problem, possibly <CODE>null</CODE>, used only for
   *        debugging purposes.
   * @param cause The exception that caused this exception, possibly <CODE>null</CODE>.
   * @param message The object to support log event localization, possibly <CODE>null</CODE>. In
   *        this case it assumed that a subclass will produce the message in
   *        {@link #getMessage(Locale)}.
   */
  private UncheckedApplicationException(String docMessage, Throwable cause, Message message) {
    // Every public constructor ends here, so each instance gets a log identifier and is logged
    // once when built, whether or not it is ever thrown.
    super(docMessage, cause);
    // Required because the overridden fillInStackTrace returns without filling; without this call
    // the exception carries no stack frames.
    super.fillInStackTrace();
    // Set before the log call below, so the message object is already in place when this instance
    // is handed over.
    m_message = message;

    // now produce the identifier for this exception and log it
    m_logId = ExceptionUtil.newLogId(this);
    ExceptionUtil.log(this, m_logId);
  }


  /**
   * Reads this object from the specified stream. Implemented to ensure the
   * exception logging on this node.
   * 
   * @param in the input stream where to read from.
   */
  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Deserialization runs none of the constructors above, so the copy is logged here on the
    // receiving node, under the identifier read from the stream rather than a new one.
    ExceptionUtil.log(this, m_logId);
  }



  /////////////////////////////////
  /// FIELDS
  /////////////////////////////////

  private Message m_message;
  /**
   * Serialized with the exception, so both sending and receiving nodes log under the same
   * identifier.
   */
  private String m_logId;



}
