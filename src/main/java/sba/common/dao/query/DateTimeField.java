package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import sba.common.util.Message;

/**
 * Field of date and time type; values are Dates, mapped as Timestamps of millisecond precision.
 */
public final class DateTimeField extends Field {

	/**
	 * Constructs date and time field.
	 * @param id ID of field
	 * @param description field description message
	 */
	public DateTimeField(String id, Message description) {
		super(id, description);
	}

	// javadoc inherited from superclass
	public FieldType getType() {
		return FieldType.DATE_TIME;
	}

	/**
	 * CTOR for subtype externalization.
	 */
	DateTimeField() {
	}

	// javadoc inherited from superclass
	Field newInstance() {
		return new DateTimeField();
	}

	// javadoc inherited from superclass
	Object map(ResultSet rs, int columnIndex) throws SQLException {
		final Timestamp value = rs.getTimestamp(columnIndex);
		// Cut to milliseconds, the precision of the page form, so both forms give equal values.
		return value == null? null : new Timestamp(value.getTime());
	}

	// javadoc inherited from superclass
	void write(DataOutput dataOutput, Object value) throws IOException {
		writeTime(dataOutput, (Date)value);
	}

	// javadoc inherited from superclass
	Object read(DataInput dataInput) throws IOException {
		final Long time = readTime(dataInput);
		return time == null? null : new Timestamp(time.longValue());
	}

	// javadoc inherited from superclass
	Class[] getValidClasses() {
		return VALID_CLASSES;
	}

	// javadoc inherited from superclass
	Object toJdbcValue(Object value) {
		return value instanceof Date && !(value instanceof Timestamp)? new Timestamp(((Date)value).getTime()) : value;
	}

	/** Valid value classes. */
	private static final Class[] VALID_CLASSES = { Date.class };

}
