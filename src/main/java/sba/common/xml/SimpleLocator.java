/*
 * Copies the public id, system id, line and column of a SAX locator when constructed, so this
 * position stays fixed while the parser moves on; the getters return only these copied values.
 */
package sba.common.xml;

import org.xml.sax.Locator;

/**
 * A fixed copy of the position a locator has when copied.
 */
public class SimpleLocator implements Locator {

    public SimpleLocator(Locator locator) {
        m_publicId = locator.getPublicId();
        m_systemId = locator.getSystemId();
        m_lineNumber = locator.getLineNumber();
        m_columnNumber = locator.getColumnNumber();
    }

    public String getPublicId() {
        return m_publicId;
    }

    public String getSystemId() {
        return m_systemId;
    }

    public int getLineNumber() {
        return m_lineNumber;
    }

    public int getColumnNumber() {
        return m_columnNumber;
    }

    private final String m_publicId;
    private final String m_systemId;
    private final int m_lineNumber;
    private final int m_columnNumber;
}
