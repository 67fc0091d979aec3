package sba.common.dao.query;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import sba.common.io.SerialUtil;

/**
 * Writes the objects that groups share (groups, records, record fields, fields, enum types) to an
 * ObjectOutput, each one once: a later occurrence is written as the index of the first. The
 * indexes live as long as the stream, so groups written to one stream share them too, and the
 * other side gets one instance per object, as here. {@link GroupSharedObjectInput} reads it.
 */
final class GroupSharedObjectOutput {

	/**
	 * Gets the shared object output of a stream.
	 * @param out stream
	 * @return shared object output
	 */
	static GroupSharedObjectOutput getInstance(ObjectOutput out) {
		synchronized (sm_streamIndexes) {
			Map indexes = (Map)sm_streamIndexes.get(out);
			if (indexes == null) {
				indexes = new IdentityHashMap();
				sm_streamIndexes.put(out, indexes);
			}
			return new GroupSharedObjectOutput(out, indexes);
		}
	}

	/**
	 * Writes a group or null.
	 * @param group group
	 * @throws IOException in case of an error
	 */
	void writeGroup(Group group) throws IOException {
		if (writeReference(group)) {
			group.writeShared(this);
		}
	}

	/**
	 * Writes a record or null, as a plain Record.
	 * @param record record
	 * @throws IOException in case of an error
	 */
	void writeRecord(Record record) throws IOException {
		if (writeReference(record)) {
			record.writeShared(this);
		}
	}

	/**
	 * Writes a record field or null, as a plain RecordField.
	 * @param recordField record field
	 * @throws IOException in case of an error
	 */
	void writeRecordField(RecordField recordField) throws IOException {
		if (writeReference(recordField)) {
			recordField.writeShared(this);
		}
	}

	/**
	 * Writes a field or null: its class name, then its state.
	 * @param field field
	 * @throws IOException in case of an error
	 */
	void writeField(Field field) throws IOException {
		if (writeReference(field)) {
			SerialUtil.writeString(m_out, field.getClass().getName());
			field.subtypeWriteExternal(this);
		}
	}

	/**
	 * Writes an enum type or null: its values.
	 * @param enumType enum type
	 * @throws IOException in case of an error
	 */
	void writeEnumType(EnumType enumType) throws IOException {
		if (writeReference(enumType)) {
			enumType.writeShared(this);
		}
	}

	/**
	 * CTOR.
	 * @param out stream
	 * @param indexes object to index of the objects already written to the stream
	 */
	private GroupSharedObjectOutput(ObjectOutput out, Map indexes) {
		m_out = out;
		m_indexes = indexes;
	}

	/**
	 * Writes 0 for null, 2 + index for an object already written, or 1 for a new object, whose
	 * state the caller writes next.
	 * @param obj object or null
	 * @return true if the object is new
	 * @throws IOException in case of an error
	 */
	private boolean writeReference(Object obj) throws IOException {
		int code = 0;
		if (obj != null) {
			final Integer index = (Integer)m_indexes.get(obj);
			if (index == null) {
				m_indexes.put(obj, Integer.valueOf(m_indexes.size()));
				code = 1;
			} else {
				code = index.intValue() + 2;
			}
		}
		SerialUtil.writeSmallUnsignedInt(m_out, code);
		return code == 1;
	}

	/** Stream. */
	final ObjectOutput m_out;

	/** Object to index of the objects already written to the stream. */
	private final Map m_indexes;

	/** Stream to its indexes; an entry goes with its stream. */
	private static final Map sm_streamIndexes = new WeakHashMap();

}
