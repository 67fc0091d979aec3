package sba.common.dao.query;

/**
 * Thrown when a class named as enum class is not a usable {@link sba.common.util.Enum} subclass.
 */
public class EnumClassException extends Exception {

	/**
	 * CTOR.
	 * @param message message
	 * @param cause cause or null
	 */
	EnumClassException(String message, Throwable cause) {
		super(message, cause);
	}

	static final long serialVersionUID = 1;

}
