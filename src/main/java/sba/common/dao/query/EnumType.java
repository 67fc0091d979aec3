package sba.common.dao.query;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import sba.common.io.SerialUtil;
import sba.common.util.ClassUtil;
import sba.common.util.Message;
import sba.common.util.StringUtil;

/**
 * Ordered set of {@link EnumValue}s, the type of an {@link EnumTypeField}.
 */
public final class EnumType {

	/**
	 * Gets the values in their order.
	 * @return values
	 */
	public EnumValue[] getValues() {
		return m_values;
	}

	/**
	 * Gets the value of an ID.
	 * @param id value ID
	 * @return value
	 * @throws IllegalArgumentException if no value has this ID
	 */
	public EnumValue valueOf(String id) {
		return m_values[getValueIndex(id)];
	}

	/**
	 * Gets the position of the value of an ID.
	 * @param id value ID
	 * @return position in {@link #getValues}
	 * @throws IllegalArgumentException if no value has this ID
	 */
	public int getValueIndex(String id) {
		final Integer index = (Integer)m_indexes.get(id);
		if (index == null) {
			throw new IllegalArgumentException(StringUtil.concat("No such enum value: ", id));
		}
		return index.intValue();
	}

	/**
	 * Gets the value at a position.
	 * @param index position in {@link #getValues}
	 * @return value
	 */
	public EnumValue getValueByIndex(int index) {
		return m_values[index];
	}

	/**
	 * Returns a string representation of this enum type.
	 * @return string representation of this enum type
	 */
	public String toString() {
		return StringUtil.toString(getClass(), new Object[]{ "values", m_values });
	}

	/**
	 * Constructs enum type.
	 * @param values values in their order
	 */
	EnumType(EnumValue[] values) {
		setValues(values);
	}

	/**
	 * CTOR for externalization.
	 */
	EnumType() {
	}

	/**
	 * Gets the enum type of a {@link sba.common.util.Enum} subclass, built once per class from its
	 * <tt>INSTANCES</tt>: value ID and description are those of each constant.
	 * @param enumClass fully qualified class name
	 * @return enum type
	 * @throws EnumClassException if the class cannot be loaded or is no Enum with INSTANCES
	 */
	static EnumType getInstance(String enumClass) throws EnumClassException {
		synchronized (sm_classEnumTypes) {
			EnumType enumType = (EnumType)sm_classEnumTypes.get(enumClass);
			if (enumType == null) {
				final sba.common.util.Enum[] instances;
				try {
					final Class cls = ClassUtil.forName(enumClass, EnumType.class);
					if (!sba.common.util.Enum.class.isAssignableFrom(cls)) {
						throw new EnumClassException(StringUtil.concat("Not a sba.common.util.Enum: ", enumClass), null);
					}
					instances = (sba.common.util.Enum[])cls.getField("INSTANCES").get(null);
				} catch (ReflectiveOperationException | RuntimeException exc) {
					throw new EnumClassException(StringUtil.concat("Illegal enum class: ", enumClass), exc);
				}
				final EnumValue[] values = new EnumValue[instances.length];
				for (int i = 0; i < values.length; ++i) {
					values[i] = new EnumValue(instances[i].getId(), instances[i].getDescription());
				}
				enumType = new EnumType(values);
				sm_classEnumTypes.put(enumClass, enumType);
			}
			return enumType;
		}
	}

	/**
	 * Writes the values.
	 * @param sharedOut output
	 * @throws IOException in case of an error
	 */
	void writeShared(GroupSharedObjectOutput sharedOut) throws IOException {
		SerialUtil.writeSmallUnsignedInt(sharedOut.m_out, m_values.length);
		for (int i = 0; i < m_values.length; ++i) {
			SerialUtil.writeString(sharedOut.m_out, m_values[i].getId());
			sharedOut.m_out.writeObject(m_values[i].getDescription());
		}
	}

	/**
	 * Reads what {@link #writeShared} wrote.
	 * @param sharedIn input
	 * @throws IOException in case of an error
	 * @throws ClassNotFoundException if class of a serialized object cannot be found
	 */
	void readShared(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
		final EnumValue[] values = new EnumValue[SerialUtil.readSmallUnsignedInt(sharedIn.m_in)];
		for (int i = 0; i < values.length; ++i) {
			values[i] = new EnumValue(SerialUtil.readString(sharedIn.m_in), (Message)sharedIn.m_in.readObject());
		}
		setValues(values);
	}

	/**
	 * Sets the values and indexes their IDs.
	 * @param values values in their order
	 */
	private void setValues(EnumValue[] values) {
		m_values = values;
		m_indexes = new HashMap(values.length * 2);
		for (int i = 0; i < values.length; ++i) {
			m_indexes.put(values[i].getId(), Integer.valueOf(i));
		}
	}

	/** Values in their order. */
	private EnumValue[] m_values;

	/** Value ID to position. */
	private Map m_indexes;

	/** Enum class name to its enum type. */
	private static final Map sm_classEnumTypes = new HashMap();

}
