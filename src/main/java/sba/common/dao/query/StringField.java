package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import sba.common.io.SerialUtil;
import sba.common.util.Message;
import sba.common.util.StringUtil;

/**
 * Field of string type with a maximum length; values are Strings.
 */
public final class StringField extends Field {

	/**
	 * Constructs string field.
	 * @param id ID of field
	 * @param description field description message
	 * @param length maximum number of characters
	 */
	public StringField(String id, Message description, int length) {
		super(id, description);
		m_length = length;
	}

	// javadoc inherited from superclass
	public FieldType getType() {
		return FieldType.STRING;
	}

	/**
	 * Validates string. In addition to superclass ensures that it is not longer than the length.
	 * @param value value to validate
	 * @return null if validation passed, error message otherwize
	 */
	public String validate(Object value) {
		final String msg = super.validate(value);
		if (msg == null && ((String)value).length() > m_length) {
			return getIllegalValueMessage(value, StringUtil.concat("longer than ", String.valueOf(m_length), " characters"));
		}
		return msg;
	}

	/**
	 * CTOR for subtype externalization.
	 */
	StringField() {
	}

	// javadoc inherited from superclass
	Field newInstance() {
		return new StringField();
	}

	// javadoc inherited from superclass
	void subtypeWriteExternal(GroupSharedObjectOutput sharedOut) throws IOException {
		super.subtypeWriteExternal(sharedOut);
		SerialUtil.writeSmallUnsignedInt(sharedOut.m_out, m_length);
	}

	// javadoc inherited from superclass
	void subtypeReadExternal(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
		super.subtypeReadExternal(sharedIn);
		m_length = SerialUtil.readSmallUnsignedInt(sharedIn.m_in);
	}

	// javadoc inherited from superclass
	Object map(ResultSet rs, int columnIndex) throws SQLException {
		return rs.getString(columnIndex);
	}

	// javadoc inherited from superclass
	void write(DataOutput dataOutput, Object value) throws IOException {
		SerialUtil.writeString(dataOutput, (String)value);
	}

	// javadoc inherited from superclass
	Object read(DataInput dataInput) throws IOException {
		return SerialUtil.readString(dataInput);
	}

	// javadoc inherited from superclass
	Class[] getValidClasses() {
		return VALID_CLASSES;
	}

	/** Maximum number of characters. */
	private int m_length;

	/** Valid value classes. */
	private static final Class[] VALID_CLASSES = { String.class };

}
