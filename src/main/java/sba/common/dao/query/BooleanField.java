package sba.common.dao.query;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import sba.common.io.SerialUtil;
import sba.common.util.Message;

/**
 * Field of boolean type; values are Booleans.
 */
public final class BooleanField extends Field {

	/**
	 * Constructs boolean field.
	 * @param id ID of field
	 * @param description field description message
	 */
	public BooleanField(String id, Message description) {
		super(id, description);
	}

	// javadoc inherited from superclass
	public FieldType getType() {
		return FieldType.BOOLEAN;
	}

	/**
	 * CTOR for subtype externalization.
	 */
	BooleanField() {
	}

	// javadoc inherited from superclass
	Field newInstance() {
		return new BooleanField();
	}

	// javadoc inherited from superclass
	Object map(ResultSet rs, int columnIndex) throws SQLException {
		final boolean value = rs.getBoolean(columnIndex);
		return rs.wasNull()? null : Boolean.valueOf(value);
	}

	// javadoc inherited from superclass
	void write(DataOutput dataOutput, Object value) throws IOException {
		// 0 stands for null, 1 for false and 2 for true.
		SerialUtil.writeSmallUnsignedInt(dataOutput, value == null? 0 : ((Boolean)value).booleanValue()? 2 : 1);
	}

	// javadoc inherited from superclass
	Object read(DataInput dataInput) throws IOException {
		final int value = SerialUtil.readSmallUnsignedInt(dataInput);
		return value == 0? null : Boolean.valueOf(value == 2);
	}

	// javadoc inherited from superclass
	Class[] getValidClasses() {
		return VALID_CLASSES;
	}

	/** Valid value classes. */
	private static final Class[] VALID_CLASSES = { Boolean.class };

}
