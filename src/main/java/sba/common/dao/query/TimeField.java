package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import sba.common.util.Message;

/**
 * Field of time type; values are Dates, mapped as java.sql.Time.
 */
public final class TimeField extends Field {

	/**
	 * Constructs time field.
	 * @param id ID of field
	 * @param description field description message
	 */
	public TimeField(String id, Message description) {
		super(id, description);
	}

	// javadoc inherited from superclass
	public FieldType getType() {
		return FieldType.TIME;
	}

	/**
	 * CTOR for subtype externalization.
	 */
	TimeField() {
	}

	// javadoc inherited from superclass
	Field newInstance() {
		return new TimeField();
	}

	// javadoc inherited from superclass
	Object map(ResultSet rs, int columnIndex) throws SQLException {
		return rs.getTime(columnIndex);
	}

	// javadoc inherited from superclass
	void write(DataOutput dataOutput, Object value) throws IOException {
		writeTime(dataOutput, (Date)value);
	}

	// javadoc inherited from superclass
	Object read(DataInput dataInput) throws IOException {
		final Long time = readTime(dataInput);
		return time == null? null : new java.sql.Time(time.longValue());
	}

	// javadoc inherited from superclass
	Class[] getValidClasses() {
		return VALID_CLASSES;
	}

	// javadoc inherited from superclass
	Object toJdbcValue(Object value) {
		return value instanceof Date && !(value instanceof java.sql.Time)? new java.sql.Time(((Date)value).getTime()) : value;
	}

	/** Valid value classes. */
	private static final Class[] VALID_CLASSES = { Date.class };

}
