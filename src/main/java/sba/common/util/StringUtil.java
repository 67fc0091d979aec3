package sba.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Text helpers.
 */
public final class StringUtil {

    /**
     * Concatenates the string forms of the parts; a null part gives "null".
     */
    public static String concat(Object... parts) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++)
            sb.append(parts[i]);
        return sb.toString();
    }

    /**
     * Trims the string; null and an empty result give null.
     */
    public static String trim(String s) {
        if (s == null)
            return null;
        s = s.trim();
        return s.length() == 0 ? null : s;
    }

    /**
     * Folds each run of white space (blanks, tabs, line breaks) to one blank; null stays null.
     */
    public static String squeeze(String s) {
        return s == null ? null : sm_whiteSpace.matcher(s).replaceAll(" ");
    }

    /**
     * As {@link #squeeze}, and also drops leading and trailing white space (an empty result gives
     * null).
     */
    public static String squeezeFully(String s) {
        return trim(squeeze(s));
    }

    /**
     * Counts the occurrences of a character; 0 for null.
     */
    public static int countChar(String s, char c) {
        int count = 0;
        for (int i = s == null ? 0 : s.length(); --i >= 0;)
            if (s.charAt(i) == c)
                count++;
        return count;
    }

    /**
     * Returns the string form of an object; arrays and collections give "[a, b]", with their
     * elements formatted the same way, and null gives "null".
     */
    public static String toString(Object o) {
        if (o instanceof Collection)
            o = ((Collection) o).toArray();
        if (o == null || !o.getClass().isArray())
            return String.valueOf(o);
        final StringBuffer sb = new StringBuffer("[");
        for (int i = 0, n = Array.getLength(o); i < n; i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(toString(Array.get(o, i)));
        }
        return sb.append(']').toString();
    }

    /**
     * Returns "SimpleName{a=1, b=2}" from attribute/value pairs; without a class, "{a=1, b=2}".
     */
    public static String toString(Class clazz, Object[] attrValPairs) {
        final StringBuffer sb = new StringBuffer(clazz == null ? "" : clazz.getSimpleName());
        sb.append('{');
        for (int i = 0; i < attrValPairs.length; i += 2) {
            if (i > 0)
                sb.append(", ");
            sb.append(attrValPairs[i]).append('=').append(toString(attrValPairs[i + 1]));
        }
        return sb.append('}').toString();
    }

    private static final Pattern sm_whiteSpace = Pattern.compile("\\s+");

    private StringUtil() {}
}
