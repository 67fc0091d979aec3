package sba.common.dao.query;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import sba.common.io.SerialUtil;
import sba.common.util.StringUtil;

/**
 * Reads what {@link GroupSharedObjectOutput} wrote: a new object is created, remembered at the
 * next index and then read, so that later references (even from inside its own state) find it.
 */
final class GroupSharedObjectInput {

	/**
	 * Gets the shared object input of a stream.
	 * @param in stream
	 * @return shared object input
	 */
	static GroupSharedObjectInput getInstance(ObjectInput in) {
		synchronized (sm_streamObjects) {
			List objects = (List)sm_streamObjects.get(in);
			if (objects == null) {
				objects = new ArrayList();
				sm_streamObjects.put(in, objects);
			}
			return new GroupSharedObjectInput(in, objects);
		}
	}

	/**
	 * Reads a group or null.
	 * @return group or null
	 * @throws IOException in case of an error
	 * @throws ClassNotFoundException if class of a serialized object cannot be found
	 */
	Group readGroup() throws IOException, ClassNotFoundException {
		final int code = SerialUtil.readSmallUnsignedInt(m_in);
		if (code != 1) {
			return (Group)getReference(code);
		}
		final Group group = new Group();
		m_objects.add(group);
		group.readShared(this);
		return group;
	}

	/**
	 * Reads a record or null.
	 * @return record or null
	 * @throws IOException in case of an error
	 * @throws ClassNotFoundException if class of a serialized object cannot be found
	 */
	Record readRecord() throws IOException, ClassNotFoundException {
		final int code = SerialUtil.readSmallUnsignedInt(m_in);
		if (code != 1) {
			return (Record)getReference(code);
		}
		final Record record = new Record();
		m_objects.add(record);
		record.readShared(this);
		return record;
	}

	/**
	 * Reads a record field or null.
	 * @return record field or null
	 * @throws IOException in case of an error
	 * @throws ClassNotFoundException if class of a serialized object cannot be found
	 */
	RecordField readRecordField() throws IOException, ClassNotFoundException {
		final int code = SerialUtil.readSmallUnsignedInt(m_in);
		if (code != 1) {
			return (RecordField)getReference(code);
		}
		final RecordField recordField = new RecordField();
		m_objects.add(recordField);
		recordField.readShared(this);
		return recordField;
	}

	/**
	 * Reads a field or null; a new one is made by {@link Field#newInstance} of the prototype of its
	 * class.
	 * @return field or null
	 * @throws IOException in case of an error
	 * @throws ClassNotFoundException if class of a serialized object cannot be found
	 */
	Field readField() throws IOException, ClassNotFoundException {
		final int code = SerialUtil.readSmallUnsignedInt(m_in);
		if (code != 1) {
			return (Field)getReference(code);
		}
		final String className = SerialUtil.readString(m_in);
		Field field = null;
		for (int i = 0; field == null && i < sm_prototypes.length; ++i) {
			if (sm_prototypes[i].getClass().getName().equals(className)) {
				field = sm_prototypes[i].newInstance();
			}
		}
		if (field == null) {
			throw new InvalidClassException(className, "not a field class");
		}
		m_objects.add(field);
		field.subtypeReadExternal(this);
		return field;
	}

	/**
	 * Reads an enum type or null.
	 * @return enum type or null
	 * @throws IOException in case of an error
	 * @throws ClassNotFoundException if class of a serialized object cannot be found
	 */
	EnumType readEnumType() throws IOException, ClassNotFoundException {
		final int code = SerialUtil.readSmallUnsignedInt(m_in);
		if (code != 1) {
			return (EnumType)getReference(code);
		}
		final EnumType enumType = new EnumType();
		m_objects.add(enumType);
		enumType.readShared(this);
		return enumType;
	}

	/**
	 * CTOR.
	 * @param in stream
	 * @param objects objects already read from the stream, by index
	 */
	private GroupSharedObjectInput(ObjectInput in, List objects) {
		m_in = in;
		m_objects = objects;
	}

	/**
	 * Gets the object of a reference code.
	 * @param code 0 for null or 2 + index
	 * @return object or null
	 * @throws StreamCorruptedException for an unknown index
	 */
	private Object getReference(int code) throws StreamCorruptedException {
		if (code == 0) {
			return null;
		}
		if (code - 2 >= m_objects.size()) {
			throw new StreamCorruptedException(StringUtil.concat("Unknown shared object index: ", String.valueOf(code - 2)));
		}
		return m_objects.get(code - 2);
	}

	/** Stream. */
	final ObjectInput m_in;

	/** Objects already read from the stream, by index. */
	private final List m_objects;

	/** Stream to its objects; an entry goes with its stream. */
	private static final Map sm_streamObjects = new WeakHashMap();

	/** One instance of each field class. */
	private static final Field[] sm_prototypes = {
		new BooleanField(), new DateField(), new DateTimeField(), new EnumTypeField(),
		new NumberField(), new StringField(), new TimeField(), new TimestampField()
	};

}
