package sba.common.xml;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import sba.common.util.StringUtil;

/**
 * A SAX handler that reads its DTD from the classpath, fails on validation errors and reports
 * the start and the end of each listed element.
 */
public abstract class SimpleHandler extends DefaultHandler {

    /**
     * @param dtdSystemId the DTD system id the documents declare.
     * @param publicId the DTD public id, possibly null.
     * @param dtdResourceName the classpath resource of the DTD.
     * @param elements the names of the elements to report.
     */
    protected SimpleHandler(String dtdSystemId, String publicId, String dtdResourceName, String[] elements) {
        m_dtdSystemId = dtdSystemId;
        m_publicId = publicId;
        m_dtdResourceName = dtdResourceName;
        m_elements = new HashSet(Arrays.asList(elements));
    }

    /**
     * Called at the start tag of a listed element.
     */
    protected abstract void handleElement(String qName, Attributes attributes) throws SAXException;

    /**
     * Called at the end tag of a listed element, with its text trimmed (null if none).
     */
    protected abstract void handleElement(String qName, String data) throws SAXException;

    /**
     * Called at the end of the document.
     */
    protected abstract void handleEndDocument() throws SAXException;

    protected Locator getDocumentLocator() {
        return m_locator;
    }

    /**
     * Reads the DTD from the classpath resource.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        if (!m_dtdSystemId.equals(systemId) && (m_publicId == null || !m_publicId.equals(publicId)))
            return null;
        final InputStream in = getClass().getClassLoader().getResourceAsStream(m_dtdResourceName);
        if (in == null)
            throw new SAXException(StringUtil.concat("DTD resource not found: ", m_dtdResourceName));
        final InputSource source = new InputSource(in);
        source.setPublicId(publicId);
        source.setSystemId(systemId);
        return source;
    }

    public void setDocumentLocator(Locator locator) {
        m_locator = locator;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        m_data.setLength(0);
        if (m_elements.contains(qName))
            handleElement(qName, attributes);
    }

    public void characters(char[] ch, int start, int length) {
        m_data.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        final String data = StringUtil.trim(m_data.toString());
        m_data.setLength(0);
        if (m_elements.contains(qName))
            handleElement(qName, data);
    }

    public void endDocument() throws SAXException {
        handleEndDocument();
    }

    public void error(SAXParseException exc) throws SAXException {
        throw exc;
    }

    public void fatalError(SAXParseException exc) throws SAXException {
        throw exc;
    }

    private final String m_dtdSystemId;
    private final String m_publicId;
    private final String m_dtdResourceName;
    private final Set m_elements;
    private final StringBuffer m_data = new StringBuffer();
    private Locator m_locator;
}
