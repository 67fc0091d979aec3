package sba.common.xml;

/**
 * A failure to read or parse an XML resource.
 */
public class XmlException extends Exception {

    public XmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
