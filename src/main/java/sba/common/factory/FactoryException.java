package sba.common.factory;

/**
 * A failure to find or build the implementation of an interface.
 */
public class FactoryException extends Exception {

    public FactoryException(String message) {
        super(message);
    }

    public FactoryException(Exception cause) {
        super(cause);
    }
}
