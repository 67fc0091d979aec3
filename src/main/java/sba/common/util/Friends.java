package sba.common.util;

/**
 * Package-private constructors of sba.common.util opened to the rest of the framework.
 */
public final class Friends {

    /**
     * Returns the message of a key of a resource bundle.
     *
     * @throws java.util.MissingResourceException if the bundle or the key is missing.
     */
    public static Message Message_getInstance(String bundleName, String key, Object[] args) {
        return new Message(bundleName, key, args);
    }

    private Friends() {}
}
