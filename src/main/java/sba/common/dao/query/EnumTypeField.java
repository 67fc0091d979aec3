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
 * Field of enum type.
 */
public final class EnumTypeField extends Field {
	
	/**
	 * Constructs enum type field.
	 * @param id ID of field
	 * @param description field description message
	 * @param enumType enum type
	 */
	public EnumTypeField(String id, Message description, EnumType enumType) {
		super(id, description);
		m_enumType = enumType;
	}

	// javadoc inherited from superclass
	public FieldType getType() {
		return FieldType.ENUM_TYPE;
	}
	
	/**
	 * Gets enum type.
	 * @return enum type
	 */
	public EnumType getEnumType() {
		return m_enumType;
	}
	
	/**
	 * Returns a string representation of this field.
	 * @return string representation of this field.
	 */
	public String toString() {
		final Object[] attrValPairs = new Object[]{
			"id",                                          getId(),
			"description",                                 getDescription(),
			"type",                                        getType().getDescription(),
			"enumType",                                    m_enumType
		};
		return StringUtil.toString(getClass(), attrValPairs);
	}
	
	/**
	 * Validates enum value. In addition to superclass ensures, that enum type
	 * of enum value and this field are the same.
	 * @param value value to validate
	 * @return null if validation passed, error message otherwize
	 */
	public String validate(Object value) {
		final String msg = super.validate(value);
		if (msg == null) {
			// super class passed fine
			final EnumValue enumValue = (EnumValue)value;
			final EnumValue[] enumValues = m_enumType.getValues();
			for (int i = 0; i < enumValues.length; ++i) {
				// Membership is checked by identity. An EnumValue that is equal to one of the
				// type's values but is not the same instance is rejected.
				if (enumValues[i] == enumValue) {
					return null;
				}
			}
		} else {
			return msg;
		}
		return getIllegalValueMessage(value, "EnumValue does not belong to EnumType");
	}
	
	// javadoc inherited from superclass
	public String toString(Object value) {
		if (value == null) {
			return null;
		} else {
			// A null value gives null, not an empty string.
			return ((EnumValue)value).getDescription().getMessage();
		}
	}
	
	/**
	 * CTOR for subtype externalization.
	 */
	EnumTypeField() {
	}
	
	// javadoc inherited from superclass
	Field newInstance() {
		return new EnumTypeField();
	}
	
	// javadoc inherited from superclass
	void subtypeWriteExternal(GroupSharedObjectOutput sharedOut) throws IOException {
		// Superclass state is written first; subtypeReadExternal reads it back in the same order.
		super.subtypeWriteExternal(sharedOut);
		sharedOut.writeEnumType(m_enumType);
	}
	
	// javadoc inherited from superclass
	void subtypeReadExternal(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
		super.subtypeReadExternal(sharedIn);
		m_enumType = sharedIn.readEnumType();
	}
	
	// javadoc inherited from superclass
	Object map(ResultSet rs, int columnIndex) throws SQLException {
		final String value = rs.getString(columnIndex);
		// A SQL NULL maps to null. Any other string is resolved as a value ID.
		return value == null? null : m_enumType.valueOf(value);
	}
	
	// javadoc inherited from superclass
	void write(DataOutput dataOutput, ResultSet rs, int columnIndex) throws SQLException, IOException {
		final String id = rs.getString(columnIndex);
		// The index is shifted by one so that 0 can stand for SQL NULL. Example: the value at
		// position 2 is written as 3.
		final int index = id == null? 0 : m_enumType.getValueIndex(id) + 1;
		SerialUtil.writeSmallUnsignedInt(dataOutput, index);
	}
	
	// javadoc inherited from superclass
	void write(DataOutput dataOutput, Object value) throws IOException {
		int index = 0;
		if (value != null) {
			final String id = ((EnumValue)value).getId();
			// This uses the same encoding as the result set variant, so read decodes both.
			index = m_enumType.getValueIndex(id) + 1;
		}
		SerialUtil.writeSmallUnsignedInt(dataOutput, index);
	}
	
	// javadoc inherited from superclass
	Object read(DataInput dataInput) throws IOException {
		final int index = SerialUtil.readSmallUnsignedInt(dataInput);
		// This reverses the shift: 0 gives null, and 3 gives the value at position 2.
		return index == 0? null : m_enumType.getValueByIndex(index - 1);
	}
	
	// javadoc inherited from superclass
	Class[] getValidClasses() {
		return VALID_CLASSES;
	}
	
	/**
	 * Enum type.
	 */
	private EnumType m_enumType;

	/** Valid value classes. */
	private static final Class[] VALID_CLASSES = new Class[]{ EnumValue.class };

}
