package sba.common.dao.query;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import sba.common.io.SerialUtil;
import sba.common.util.StringUtil;

/**
 * One record (the queried one or a subtype) of a query result: its index among the result's
 * records and where its fields lie among the result's union fields. A {@link QueryResult} sends
 * it with the record ID only.
 */
public final class PolymorphicRecord {

	/**
	 * CTOR is only provided for externalization with ObjectInput.
	 */
	public PolymorphicRecord() {
	}

	/**
	 * CTOR.
	 * @param recordIndex index among the result's records
	 * @param record record
	 * @param fieldCount number of fields of the record in the result
	 * @param indexes union field position of each field, or null when they are the first ones
	 */
	public PolymorphicRecord(short recordIndex, Record record, short fieldCount, short[] indexes) {
		m_recordIndex = Short.valueOf(recordIndex);
		m_fieldCount = fieldCount;
		m_indexes = indexes;
		setRecord(record);
	}

	/**
	 * Binds the record.
	 * @param record record
	 * @exception IllegalArgumentException if the record ID differs from the one received
	 */
	public void setRecord(Record record) {
		if (m_recordId != null && !m_recordId.equals(record.getId())) {
			throw new IllegalArgumentException(StringUtil.concat("Record mismatch: ", record.getId(), " vs. ", m_recordId));
		}
		m_record = record;
		m_recordId = record.getId();
	}

	/**
	 * Externalizes record ID, record index, field count and indexes.
	 * @param out output stream
	 * @throws IOException in case of an error
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		SerialUtil.writeString(out, m_recordId);
		SerialUtil.writeSmallUnsignedInt(out, m_recordIndex.shortValue());
		SerialUtil.writeSmallUnsignedInt(out, m_fieldCount);
		// 0 stands for no indexes, otherwize the count plus one.
		SerialUtil.writeSmallUnsignedInt(out, m_indexes == null? 0 : m_indexes.length + 1);
		for (int i = 0; m_indexes != null && i < m_indexes.length; ++i) {
			SerialUtil.writeSmallUnsignedInt(out, m_indexes[i]);
		}
	}

	/**
	 * Reads what {@link #writeExternal} wrote.
	 * @param in input stream
	 * @throws IOException in case of an error
	 */
	public void readExternal(ObjectInput in) throws IOException {
		m_recordId = SerialUtil.readString(in);
		m_recordIndex = Short.valueOf((short)SerialUtil.readSmallUnsignedInt(in));
		m_fieldCount = (short)SerialUtil.readSmallUnsignedInt(in);
		final int count = SerialUtil.readSmallUnsignedInt(in);
		m_indexes = count == 0? null : new short[count - 1];
		for (int i = 0; i < count - 1; ++i) {
			m_indexes[i] = (short)SerialUtil.readSmallUnsignedInt(in);
		}
	}

	/** Index among the result's records. */
	public Short m_recordIndex;

	/** Number of fields of the record in the result. */
	public short m_fieldCount;

	/** Union field position of each field, or null when they are the first ones. */
	public short[] m_indexes;

	/** Record; bound on the client by {@link #setRecord}. */
	public Record m_record;

	/** Record ID. */
	public String m_recordId;

}
