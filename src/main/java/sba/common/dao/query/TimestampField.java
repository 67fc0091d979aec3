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
 * Field of timestamp type; values are Dates, mapped as Timestamps with nanoseconds.
 */
public final class TimestampField extends Field {

	/**
	 * Constructs timestamp field.
	 * @param id ID of field
	 * @param description field description message
	 */
	public TimestampField(String id, Message description) {
		super(id, description);
	}

	// javadoc inherited from superclass
	public FieldType getType() {
		return FieldType.TIMESTAMP;
	}

	/**
	 * CTOR for subtype externalization.
	 */
	TimestampField() {
	}

	// javadoc inherited from superclass
	Field newInstance() {
		return new TimestampField();
	}

	// javadoc inherited from superclass
	Object map(ResultSet rs, int columnIndex) throws SQLException {
		return rs.getTimestamp(columnIndex);
	}

	// javadoc inherited from superclass
	void write(DataOutput dataOutput, Object value) throws IOException {
		final Timestamp timestamp = (Timestamp)toJdbcValue(value);
		writeTime(dataOutput, timestamp);
		if (timestamp != null) {
			dataOutput.writeInt(timestamp.getNanos());
		}
	}

	// javadoc inherited from superclass
	Object read(DataInput dataInput) throws IOException {
		final Long time = readTime(dataInput);
		if (time == null) {
			return null;
		}
		final Timestamp timestamp = new Timestamp(time.longValue());
		timestamp.setNanos(dataInput.readInt());
		return timestamp;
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
