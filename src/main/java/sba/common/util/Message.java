package sba.common.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A localizable message: a key of a resource bundle and its format arguments. Without a bundle
 * the key itself is the text. Built by {@link Friends#Message_getInstance}.
 */
public final class Message implements Serializable {

    /**
     * Checks that the bundle holds the key (MissingResourceException otherwise).
     */
    Message(String bundleName, String key, Object[] args) {
        m_bundleName = bundleName;
        m_key = key;
        m_args = args;
        getText(null);
    }

    public String getMessage() {
        return getMessage(null);
    }

    /**
     * Returns the text in the specified locale (null = default locale), formatted with the
     * arguments when there are any.
     */
    public String getMessage(Locale locale) {
        if (locale == null)
            locale = Locale.getDefault();
        final String text = getText(locale);
        return m_args == null ? text : new MessageFormat(text, locale).format(m_args);
    }

    public String toString() {
        return getMessage();
    }

    private String getText(Locale locale) {
        if (m_bundleName == null)
            return m_key;
        return ResourceBundle.getBundle(m_bundleName, locale == null ? Locale.getDefault() : locale)
                .getString(m_key);
    }

    private final String m_bundleName;
    private final String m_key;
    private final Object[] m_args;
}
