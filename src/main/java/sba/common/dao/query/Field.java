package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import sba.common.io.SerialUtil;
import sba.common.util.Message;
import sba.common.util.StringUtil;

/**
 * Field of a record: maps its column, writes and reads its value in the compact page form,
 * converts a value to a JDBC parameter and validates values. Subtypes live in this package.
 */
public abstract class Field {

	/**
	 * Constructs field.
	 * @param id ID of field
	 * @param description field description message
	 */
	Field(String id, Message description) {
		m_id = id;
		m_description = description;
	}

	/**
	 * CTOR for subtype externalization.
	 */
	Field() {
	}

	/**
	 * Gets field ID.
	 * @return field ID
	 */
	public final String getId() {
		return m_id;
	}

	/**
	 * Gets field description.
	 * @return field description
	 */
	public final Message getDescription() {
		return m_description;
	}

	/**
	 * Gets field type.
	 * @return field type
	 */
	public abstract FieldType getType();

	/**
	 * Validates value: it must not be null and must be an instance of one of the valid classes.
	 * Subtypes add their own rules.
	 * @param value value to validate
	 * @return null if validation passed, error message otherwize
	 */
	public String validate(Object value) {
		if (value == null) {
			return getIllegalValueMessage(null, "value is null");
		}
		final Class[] validClasses = getValidClasses();
		for (int i = 0; i < validClasses.length; ++i) {
			if (validClasses[i].isInstance(value)) {
				return null;
			}
		}
		return getIllegalValueMessage(value, StringUtil.concat("illegal class ", value.getClass().getName()));
	}

	/**
	 * Builds the message of an illegal value.
	 * @param value illegal value
	 * @param reason why it is illegal
	 * @return message naming field, value and reason
	 */
	public String getIllegalValueMessage(Object value, String reason) {
		return StringUtil.concat("Illegal value for field ", m_id, ": ", StringUtil.toString(value), " (", reason, ")");
	}

	/**
	 * Gets a displayable form of a value of this field.
	 * @param value value
	 * @return displayable form, null for null
	 */
	public String toString(Object value) {
		return value == null? null : value.toString();
	}

	/**
	 * Returns a string representation of this field.
	 * @return string representation of this field.
	 */
	public String toString() {
		final Object[] attrValPairs = new Object[]{
			"id",                                          m_id,
			"description",                                 m_description,
			"type",                                        getType().getDescription()
		};
		return StringUtil.toString(getClass(), attrValPairs);
	}

	/**
	 * Creates an empty instance of the same class, filled by {@link #subtypeReadExternal}.
	 * @return new instance
	 */
	abstract Field newInstance();

	/**
	 * Writes the state of this field; subtypes call it first and write their own state after.
	 * @param sharedOut output
	 * @throws IOException in case of an error
	 */
	void subtypeWriteExternal(GroupSharedObjectOutput sharedOut) throws IOException {
		SerialUtil.writeString(sharedOut.m_out, m_id);
		sharedOut.m_out.writeObject(m_description);
	}

	/**
	 * Reads what {@link #subtypeWriteExternal} wrote.
	 * @param sharedIn input
	 * @throws IOException in case of an error
	 * @throws ClassNotFoundException if class of a serialized object cannot be found
	 */
	void subtypeReadExternal(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
		m_id = SerialUtil.readString(sharedIn.m_in);
		m_description = (Message)sharedIn.m_in.readObject();
	}

	/**
	 * Maps a result set column to a value of this field.
	 * @param rs result set
	 * @param columnIndex column index, 1 based
	 * @return value or null
	 * @throws SQLException in case of database error
	 */
	abstract Object map(ResultSet rs, int columnIndex) throws SQLException;

	/**
	 * Writes a result set column in page form.
	 * @param dataOutput page output
	 * @param rs result set
	 * @param columnIndex column index, 1 based
	 * @throws SQLException in case of database error
	 * @throws IOException in case of an I/O error
	 */
	void write(DataOutput dataOutput, ResultSet rs, int columnIndex) throws SQLException, IOException {
		write(dataOutput, map(rs, columnIndex));
	}

	/**
	 * Writes a value (as {@link #map} returns it, or null) in page form.
	 * @param dataOutput page output
	 * @param value value
	 * @throws IOException in case of an error
	 */
	abstract void write(DataOutput dataOutput, Object value) throws IOException;

	/**
	 * Reads a value written by {@link #write(DataOutput, Object)}.
	 * @param dataInput page input
	 * @return value or null
	 * @throws IOException in case of an error
	 */
	abstract Object read(DataInput dataInput) throws IOException;

	/**
	 * Gets the classes whose instances are valid values.
	 * @return valid value classes
	 */
	abstract Class[] getValidClasses();

	/**
	 * Converts a value to a JDBC parameter: an EnumValue or a {@link sba.common.util.Enum} gives
	 * its ID; date subtypes give their JDBC type.
	 * @param value value
	 * @return JDBC parameter
	 */
	Object toJdbcValue(Object value) {
		if (value instanceof EnumValue) {
			return ((EnumValue)value).getId();
		}
		if (value instanceof sba.common.util.Enum) {
			return ((sba.common.util.Enum)value).getId();
		}
		return value;
	}

	/**
	 * Writes a marker (0 for null, 1 otherwize) followed by the date's milliseconds.
	 * @param dataOutput page output
	 * @param value date or null
	 * @throws IOException in case of an error
	 */
	static void writeTime(DataOutput dataOutput, Date value) throws IOException {
		SerialUtil.writeSmallUnsignedInt(dataOutput, value == null? 0 : 1);
		if (value != null) {
			dataOutput.writeLong(value.getTime());
		}
	}

	/**
	 * Reads what {@link #writeTime} wrote.
	 * @param dataInput page input
	 * @return milliseconds or null
	 * @throws IOException in case of an error
	 */
	static Long readTime(DataInput dataInput) throws IOException {
		return SerialUtil.readSmallUnsignedInt(dataInput) == 0? null : Long.valueOf(dataInput.readLong());
	}

	/** Field ID. */
	private String m_id;

	/** Field description. */
	private Message m_description;

}
