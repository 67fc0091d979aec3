package sba.common.dao.query;

import java.io.DataInput;
import java.io.IOException;

import sba.common.io.SerialUtil;

/**
 * Reads rows of a query result page, as the record row mappers write them, back into the
 * Object[] form {@link QueryResult#next} expects.
 */
public final class PageReader {

	/**
	 * CTOR.
	 * @param unionFields union fields of the query result
	 * @param records polymorphic records of the query result
	 */
	public PageReader(Field[] unionFields, PolymorphicRecord[] records) {
		m_unionFields = unionFields;
		m_records = records;
	}

	/**
	 * Reads one row: with more than one record, its record index first (also the row's leading
	 * Short element), then the values of that record's fields.
	 * @param in page input
	 * @return row values
	 * @throws IOException in case of an error
	 */
	public Object[] read(DataInput in) throws IOException {
		PolymorphicRecord record = m_records[0];
		int offset = 0;
		if (m_records.length != 1) {
			record = m_records[SerialUtil.readSmallUnsignedInt(in)];
			offset = 1;
		}
		final Object[] row = new Object[offset + record.m_fieldCount];
		if (offset != 0) {
			row[0] = record.m_recordIndex;
		}
		for (int i = 0; i < record.m_fieldCount; ++i) {
			final Field field = m_unionFields[record.m_indexes == null? i : record.m_indexes[i]];
			row[offset + i] = field.read(in);
		}
		return row;
	}

	/** Union fields. */
	private final Field[] m_unionFields;

	/** Polymorphic records. */
	private final PolymorphicRecord[] m_records;

}
