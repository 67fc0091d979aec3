package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import sba.common.util.Message;

/**
 * Field of date type; values are Dates, mapped as java.sql.Date.
 */
public final class DateField extends Field {

	/**
	 * Constructs date field.
	 * @param id ID of field
	 * @param description field description message
	 */
	public DateField(String id, Message description) {
		super(id, description);
	}

	// javadoc inherited from superclass
	public FieldType getType() {
		return FieldType.DATE;
	}

	/**
	 * CTOR for subtype externalization.
	 */
	DateField() {
	}

	// javadoc inherited from superclass
	Field newInstance() {
		return new DateField();
	}

	// javadoc inherited from superclass
	Object map(ResultSet rs, int columnIndex) throws SQLException {
		return rs.getDate(columnIndex);
	}

	// javadoc inherited from superclass
	void write(DataOutput dataOutput, Object value) throws IOException {
		writeTime(dataOutput, (Date)value);
	}

	// javadoc inherited from superclass
	Object read(DataInput dataInput) throws IOException {
		final Long time = readTime(dataInput);
		return time == null? null : new java.sql.Date(time.longValue());
	}

	// javadoc inherited from superclass
	Class[] getValidClasses() {
		return VALID_CLASSES;
	}

	// javadoc inherited from superclass
	Object toJdbcValue(Object value) {
		return value instanceof Date && !(value instanceof java.sql.Date)? new java.sql.Date(((Date)value).getTime()) : value;
	}

	/** Valid value classes. */
	private static final Class[] VALID_CLASSES = { Date.class };

}
