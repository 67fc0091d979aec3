/*
 * Lists the eight field value types as framework Enum constants; Field.getType returns one of them
 * (NumberField, for instance, gives NUMBER), and Field.toString shows its description.
 */
package sba.common.dao.query;

import sba.common.util.Enum;

/**
 * Type of a {@link Field}. The description is the type's name in query.xml.
 */
public final class FieldType extends Enum {

	/**
	 * Each description is the ID in lower case, e.g. DATE_TIME has "date_time".
	 */
	public static final FieldType BOOLEAN = new FieldType("BOOLEAN", "boolean");
	public static final FieldType DATE = new FieldType("DATE", "date");
	public static final FieldType DATE_TIME = new FieldType("DATE_TIME", "date_time");
	public static final FieldType ENUM_TYPE = new FieldType("ENUM_TYPE", "enum_type");
	public static final FieldType NUMBER = new FieldType("NUMBER", "number");
	public static final FieldType STRING = new FieldType("STRING", "string");
	public static final FieldType TIME = new FieldType("TIME", "time");
	public static final FieldType TIMESTAMP = new FieldType("TIMESTAMP", "timestamp");

	/** All constants. */
	public static final FieldType[] INSTANCES = {
		BOOLEAN, DATE, DATE_TIME, ENUM_TYPE, NUMBER, STRING, TIME, TIMESTAMP
	};

	/**
	 * Private, so these constants are the only instances made, and INSTANCES must name each one.
	 */
	private FieldType(String id, String description) {
		super(id, sba.common.util.Friends.Message_getInstance(null, description, null));
	}

	static final long serialVersionUID = 1;

}
