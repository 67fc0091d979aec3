package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import sba.common.io.SerialUtil;
import sba.common.util.Message;
import sba.common.util.StringUtil;

/**
 * Field of number type with a length (precision) and a scale; values are Numbers, mapped as
 * BigDecimals.
 */
public final class NumberField extends Field {

	/**
	 * Constructs number field.
	 * @param id ID of field
	 * @param description field description message
	 * @param length maximum number of digits
	 * @param scale maximum number of digits after the decimal point, less than length
	 */
	public NumberField(String id, Message description, int length, int scale) {
		super(id, description);
		m_length = length;
		m_scale = scale;
	}

	// javadoc inherited from superclass
	public FieldType getType() {
		return FieldType.NUMBER;
	}

	/**
	 * Validates number. In addition to superclass ensures that the value has at most scale
	 * decimals and at most length - scale integer digits (trailing zeros of the fraction aside).
	 * @param value value to validate
	 * @return null if validation passed, error message otherwize
	 */
	public String validate(Object value) {
		final String msg = super.validate(value);
		if (msg != null) {
			return msg;
		}
		final BigDecimal number;
		try {
			number = new BigDecimal(value.toString()).stripTrailingZeros();
		} catch (NumberFormatException exc) {
			return getIllegalValueMessage(value, "not a finite number");
		}
		if (number.scale() > m_scale) {
			return getIllegalValueMessage(value, StringUtil.concat("more than ", String.valueOf(m_scale), " decimals"));
		}
		if (number.precision() - number.scale() > m_length - m_scale) {
			return getIllegalValueMessage(value, StringUtil.concat("more than ", String.valueOf(m_length - m_scale), " integer digits"));
		}
		return null;
	}

	/**
	 * CTOR for subtype externalization.
	 */
	NumberField() {
	}

	// javadoc inherited from superclass
	Field newInstance() {
		return new NumberField();
	}

	// javadoc inherited from superclass
	void subtypeWriteExternal(GroupSharedObjectOutput sharedOut) throws IOException {
		super.subtypeWriteExternal(sharedOut);
		SerialUtil.writeSmallUnsignedInt(sharedOut.m_out, m_length);
		SerialUtil.writeSmallUnsignedInt(sharedOut.m_out, m_scale);
	}

	// javadoc inherited from superclass
	void subtypeReadExternal(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
		super.subtypeReadExternal(sharedIn);
		m_length = SerialUtil.readSmallUnsignedInt(sharedIn.m_in);
		m_scale = SerialUtil.readSmallUnsignedInt(sharedIn.m_in);
	}

	// javadoc inherited from superclass
	Object map(ResultSet rs, int columnIndex) throws SQLException {
		return rs.getBigDecimal(columnIndex);
	}

	// javadoc inherited from superclass
	void write(DataOutput dataOutput, Object value) throws IOException {
		// The decimal string; the string form's own null marker stands for null.
		SerialUtil.writeString(dataOutput, value == null? null : value.toString());
	}

	// javadoc inherited from superclass
	Object read(DataInput dataInput) throws IOException {
		final String value = SerialUtil.readString(dataInput);
		return value == null? null : new BigDecimal(value);
	}

	// javadoc inherited from superclass
	Class[] getValidClasses() {
		return VALID_CLASSES;
	}

	/** Maximum number of digits. */
	private int m_length;

	/** Maximum number of digits after the decimal point. */
	private int m_scale;

	/** Valid value classes. */
	private static final Class[] VALID_CLASSES = { Number.class };

}
