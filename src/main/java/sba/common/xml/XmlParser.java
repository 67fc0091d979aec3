package sba.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import sba.common.util.StringUtil;

/**
 * Parses classpath XML resources with SAX.
 */
public final class XmlParser {

    /**
     * Parses the resource with the handler.
     *
     * @param context a Class or a ClassLoader whose loader finds the resource; null for the thread
     *        context loader, then the loader of this class.
     * @throws XmlException if the resource is missing or cannot be read or parsed.
     */
    public static void parse(SimpleHandler handler, String resourceName, Object context, boolean validating)
            throws XmlException {
        final ClassLoader loader = context instanceof Class ? ((Class) context).getClassLoader()
                : context != null ? (ClassLoader) context : Thread.currentThread().getContextClassLoader();
        URL url = loader == null ? null : loader.getResource(resourceName);
        if (url == null && context == null)
            url = XmlParser.class.getClassLoader().getResource(resourceName);
        if (url == null)
            throw new XmlException(StringUtil.concat("Resource not found: ", resourceName), null);
        try (InputStream in = url.openStream()) {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(validating);
            final InputSource source = new InputSource(in);
            source.setSystemId(url.toExternalForm());
            factory.newSAXParser().parse(source, handler);
        }
        catch (SAXParseException exc) {
            throw new XmlException(StringUtil.concat(resourceName, ", line ",
                    Integer.toString(exc.getLineNumber()), ": ", exc.getMessage()), exc);
        }
        catch (SAXException | IOException | ParserConfigurationException exc) {
            throw new XmlException(StringUtil.concat(resourceName, ": ", exc.getMessage()), exc);
        }
    }

    private XmlParser() {}
}
