package sba.common.dao.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.NoSuchElementException;

import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.DataIteratorContainer;
import sba.common.dao.TruncatedDataIteratorException;
import sba.common.io.SerialUtil;
import sba.common.util.StringUtil;

/**
 * Contains result of query.
 */
public final class QueryResult implements DataIteratorContainer, Externalizable {
	
	/**
	 * Checks whether current query result has more records.
	 * @return true if current has more records, false otherwize
	 * @exception DaoException in case of an error
	 */
	public boolean hasNext() throws DaoException {
		return m_dataIterator.hasNext();
	}
	
	/**
	 * Prepares the next element of this iterator for retrieval. Get its values using
	 * {@link #getRecord}, {@link #getFieldCount} and other.
	 * @exception NoSuchElementException if iteration has no more elements
	 * @exception DaoException is case of an error
	 * @exception TruncatedDataIteratorException if server output stream was truncated, and valid data can no
	 * longer be provided by this iterator
	 */
	public void next() throws NoSuchElementException, DaoException, TruncatedDataIteratorException {
		Object[] values = (Object[])m_dataIterator.next();
		int offset = 0;
		// With a single record, rows carry no leading record index, and init already fixed
		// m_polymorphicRecord.
		if (m_polymorphicRecords.length != 1) {
			// Element 0 is an index into m_polymorphicRecords, put there by the row mapper.
			final short recordIndex = ((Short)values[0]).shortValue();
			m_polymorphicRecord = m_polymorphicRecords[recordIndex];
			offset = 1; // skip subtype
			final int fieldUnionCount = m_unionFields.length;
			// Union slots that this row does not cover must be cleared, otherwise values from an
			// earlier row of another subtype would stay visible.
			if (fieldUnionCount != m_polymorphicRecord.m_fieldCount) {
				// fill missing values with nulls
				final int i = m_polymorphicRecord.m_indexes == null? m_polymorphicRecord.m_fieldCount : 0;
				System.arraycopy(m_nullValues, 0, m_unionValues, i, fieldUnionCount - i);
			}
		}
		final int fieldCount = m_polymorphicRecord.m_fieldCount;
		
		if (m_polymorphicRecord.m_indexes == null) {
			for (int i = 0; i < fieldCount; ++i) {
				m_unionValues[i] = values[offset + i];
			}
		} else {
			// Each value goes to its union position through the index table.
			for (int i = 0; i < fieldCount; ++i) {
				final int fieldIndex = m_polymorphicRecord.m_indexes[i];
				m_unionValues[fieldIndex] = values[offset + i];
			}
		}
	}
	
	/**
	 * Gets upper limit estimate of how many consecutive {@link #next()}
	 * calls can be done on this iterator without blocking and w/o an error.
	 * @return upper limit estimate of how many consecutive {@link #next()}
	 *   calls can be done on this iterator without blocking and w/o an error
	 */
	public int availableNext() {
		return m_dataIterator.availableNext();
	}
	
	/**
	 * Closes the underlying data iterator.
	 */
	public void close() {
		m_dataIterator.close();
	}
	
	/**
	 * Checks if current field support is either preset at construction or was inferred by {@link #next()}.
	 * After {@link #next()} is called if this method returns <tt>true</tt> then query can return different
	 * fields depending on subtype. If this method returns <tt>false</tt> then set of field supported by a querys
	 * remains the same for every call to {@link #next()}.
	 * @return <tt>true</tt> if current maps supports different fields,
	 * <tt>false</tt> if set of supported fields remains the same in every call to {@link #next()}.
	 */
	public boolean isPolymorphic() {
		return m_polymorphicRecords.length != 1;
	}
	
	/**
	 * Gets query's record. If {@link #isPolymorphic} returns <tt>true</tt> then the record may not
	 * be final i.e. more specific downstream subtypes may exist for it.
	 * @return query's record
	 */
	public Record getRecord() {
		return m_polymorphicRecord.m_record;
	}
	
	/**
	 * Gets number of fields supported by current map. If {@link #isPolymorphic} returns <tt>true</tt>
	 * then returned value has meaning only for the current entry i.e. it is not final and may change
	 * on every call to {@link #next()}.
	 * @return number of fields supported by the map; range is [0, N].
	 */
	public short getFieldCount() {
		return m_polymorphicRecord.m_fieldCount;
	}
	
	/**
	 * Gets field for value at position &lt;fieldIndex&gt;.
	 * @param fieldIndex field index, range is [0, {@link #getFieldCount}<tt>()-1]</tt>
	 * @return field
	 */
	public Field getField(short fieldIndex) {
		if (m_polymorphicRecord.m_indexes != null) {
			// The argument is a position within the current record, and the index table maps it to
			// a union position.
			fieldIndex = m_polymorphicRecord.m_indexes[fieldIndex];
		}
		return m_unionFields[fieldIndex];
	}
	
	/**
	 * Gets value at position &lt;fieldIndex&gt;.
	 * @param fieldIndex field index, range is [0, {@link #getFieldCount}() - 1]
	 * @return value at position &lt;fieldIndex&gt;
	 */
	public Object getValue(short fieldIndex) {
		if (m_polymorphicRecord.m_indexes != null) {
			fieldIndex = m_polymorphicRecord.m_indexes[fieldIndex];
		}
		return m_unionValues[fieldIndex];
	}
	
	/**
	 * Gets value for field ID
	 * @param fieldId field id
	 * @return value
	 * @throws IllegalArgumentException if no field of the current record has given ID
	 */
	public Object getValue(String fieldId) {
		// Only the current record's fields are searched. A union field outside this record throws
		// here, even though getUnionValue would find it.
		final int fieldCount = m_polymorphicRecord.m_fieldCount;
		if (m_polymorphicRecord.m_indexes == null) {
			for (int i = 0; i < fieldCount; ++i) {
				if (m_unionFields[i].getId().equals(fieldId)) {
					return m_unionValues[i];
				}
			}
		} else {
			for (int i = 0; i < fieldCount; ++i) {
				final int fieldIndex = m_polymorphicRecord.m_indexes[i];
				if (m_unionFields[fieldIndex].getId().equals(fieldId)) {
					return m_unionValues[fieldIndex];
				}
			}
		}
		throw new IllegalArgumentException("Bad Field");
	}

	/**
	 * Gets value for field.
	 * @param field field
	 * @return value
	 * @throws IllegalArgumentException if no field of the current record has ID of given field
	 */
	public Object getValue(Field field) {
		return getValue(field.getId());
	}

	/**
	 * Gets number of distinct fields in all subtypes. The returned value remains fixed for the life span of
	 * this result set.
	 * @return number of distinct fields in all subtypes
	 */
	public short getFieldUnionCount() {
		return (short)m_unionFields.length;
	}
	
	/**
	 * Gets field in all combined fields for entire result set.
	 * @param fieldIndex field index, range is [0, {@link #getFieldUnionCount}<tt>()-1]</tt>
	 * @return field
	 */
	public Field getUnionField(short fieldIndex) {
		return m_unionFields[fieldIndex];
	}
	
	/**
	 * Gets value in all combined fields for entire result set.
	 * @param fieldIndex field index, range is [0, {@link #getFieldUnionCount}<tt>()-1]</tt>
	 * @return value
	 */
	public Object getUnionValue(short fieldIndex) {
		return m_unionValues[fieldIndex];
	}
	
	/**
	 * Gets value in all combined fields for entire result set.
	 * @param fieldId field id
	 * @return value
	 * @throws IllegalArgumentException if no union field has given ID
	 */
	public Object getUnionValue(String fieldId) {
		final int fieldCount = m_unionFields.length;
		for (int i = 0; i < fieldCount; ++i) {
			if (m_unionFields[i].getId().equals(fieldId)) {
				return m_unionValues[i];
			}
		}
		throw new IllegalArgumentException("Bad Field");
	}
	
	/**
	 * Gets value in all combined fields for entire result set.
	 * @param field field
	 * @return value
	 */
	public Object getUnionValue(Field field) {
		return getUnionValue(field.getId());
	}

	/**
	 * Gets string representation of query result record.
	 * @return string representation of query result record.
	 */
	public String toStringRecord() {
		final int fieldCount = m_polymorphicRecord.m_fieldCount;
		final Object[] attrValPairs = new Object[2*fieldCount];
		
		// IDs go into even slots and values into odd slots, filled in two passes.
		for (short i = 0, j = 0; i < attrValPairs.length; i += 2, ++j) {
			attrValPairs[i] = getField(j).getId();
		}
		for (short i = 1, j = 0; i < attrValPairs.length; i += 2, ++j) {
			attrValPairs[i] = getField(j).toString(getValue(j));
		}
		return StringUtil.toString(null, attrValPairs);
	}
	
	// javadoc inherited from superclass
	public DataIterator[] getDataIterators() {
		return new DataIterator[]{ m_dataIterator };
	}
	
	// javadoc inherited from superclass
	public void setDataIterators(DataIterator[] dataIterators) {
		// Only the first iterator is used, which matches getDataIterators returning exactly one.
		m_dataIterator = dataIterators[0];
	}
	
	/**
	 * Externalizes this object for remote transmission.
	 * @param out output stream
	 * @throws IOException in case of an error
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Union fields are transient, so only their IDs are sent, and the client resolves them in
		// initPostDeserialization. The write order here must match readExternal.
		SerialUtil.writeSmallUnsignedInt(out, m_unionFields.length);
		for (int i = 0; i < m_unionFields.length; ++i) {
			SerialUtil.writeString(out, m_unionFields[i].getId());
		}
		SerialUtil.writeSmallUnsignedInt(out, m_polymorphicRecords.length);
		for (int i = 0; i < m_polymorphicRecords.length; ++i) {
			m_polymorphicRecords[i].writeExternal(out);
		}
		out.writeObject(m_dataIterator);
	}
	
	/**
	 * Reads this object from remote transmission.
	 * @param in input stream
	 * @throws IOException in case of an error
	 * @throws ClassNotFoundException if class of a serialized object cannot be found
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// A result built by the constructor, or one already initialized, has union fields and
		// cannot be read into again.
		if (m_unionFields != null) {
			throw new IllegalStateException();
		}
		int len = SerialUtil.readSmallUnsignedInt(in);
		m_unionFieldIds = new String[len];
		for (int i = 0; i < len; ++i) {
			m_unionFieldIds[i] = SerialUtil.readString(in);
		}
		len = SerialUtil.readSmallUnsignedInt(in);
		m_polymorphicRecords = new PolymorphicRecord[len];
		for (int i = 0; i < m_polymorphicRecords.length; ++i) {
			final PolymorphicRecord polymorphicRecord = new PolymorphicRecord();
			polymorphicRecord.readExternal(in);
			m_polymorphicRecords[i] = polymorphicRecord;
		}
		m_dataIterator = (DataIterator)in.readObject();
	}
	
	/**
	 * This method is used by query service to complete initialization
	 * after query result has been received from remote server. It must
	 * be called before iterator is first used. Second call has no effects.
	 * @param record query record
	 * 
	 * @exception IllegalArgumentException if <tt>record</tt> reference
	 * has no relation to initial reference provided to query service.
	 */
	public void initPostDeserialization(Record record) {
		// Union fields are set only by a completed initialization, so a second call does nothing.
		if (m_unionFields != null) {
			return;
		}
		final Map recordFields;
		// The record's own fields are enough only when there is one record and no subtypes.
		// Otherwise fields and records are looked up across all subtypes by ID.
		if (m_polymorphicRecords.length == 1 && record.getSubtypes() == null) {
			// single polymorphic record confirmed
			recordFields = record.getRecordFields();
			final PolymorphicRecord polymorphicRecord = m_polymorphicRecords[0];
			polymorphicRecord.setRecord(record);
		} else {
			recordFields = record.getAllSubtypesRecordFields();
			final Map records = record.getAllSubtypes();
			for (int i = 0; i < m_polymorphicRecords.length; ++i) {
				final PolymorphicRecord polymorphicRecord = m_polymorphicRecords[i];
				record = (Record)records.get(polymorphicRecord.m_recordId);
				if (record == null) {
					// Each received record ID must name the given record or one of its subtypes.
					throw new IllegalArgumentException();
				}
				polymorphicRecord.setRecord(record);
			}
		}
		
		m_unionFields = new Field[m_unionFieldIds.length];
		for (int i = 0; i < m_unionFields.length; ++i) {
			final RecordField recordField = (RecordField)recordFields.get(m_unionFieldIds[i]);
			if (recordField == null) {
				// Each received union field ID must exist among the record's fields.
				throw new IllegalArgumentException();
			}
			m_unionFields[i] = recordField.getField();
		}
		// The IDs are no longer needed once they are resolved.
		m_unionFieldIds = null;
		if (m_dataIterator instanceof PageReaderCapable) {
			// The page reader needs the resolved union fields, so it is installed only after them.
			final PageReader pageReader = new PageReader(m_unionFields, m_polymorphicRecords);
			((PageReaderCapable)m_dataIterator).setPageReader(pageReader);
		}
		// init creates the value arrays that next depends on, so iteration must wait until this
		// call.
		init();
	}
	
	/**
	 * CTOR is only provided for externalization with ObjectInput.
	 */
	public QueryResult() {
	}
	
	/**
	 * CTOR.
	 * @param unionFields unions fields
	 * @param polymorphicRecords polymorphic records
	 * @param dataIterator actual data iterator
	 */
	QueryResult(Field[] unionFields, PolymorphicRecord[] polymorphicRecords, DataIterator dataIterator) {
		m_unionFields = unionFields;
		m_polymorphicRecords = polymorphicRecords;
		m_dataIterator = dataIterator;
		init();
	}
	
	/**
	 * Gets all union fields.
	 * @return all union fields.
	 */
	Field[] getUnionFields() {
		return m_unionFields;
	}
	
	/**
	 * Gets all union values.
	 * @return all union values.
	 */
	Object[] getUnionValues() {
		return m_unionValues;
	}
	
	/**
	 * Must run after m_unionFields and m_polymorphicRecords are set.
	 */
	private void init() {
		// initialize union values
		m_unionValues = new Object[m_unionFields.length];
		
		// initialize null values (for records with field count != than union field count)
		final Object[] nullValues;
		// With a single record, the current record never changes, so it is set once here and no
		// null template is needed.
		if (m_polymorphicRecords.length == 1) {
			nullValues = null;
			m_polymorphicRecord = m_polymorphicRecords[0];
		} else {
			// This array stays all null; next copies it over m_unionValues to clear slots.
			nullValues = new Object[m_unionFields.length];
		}
		m_nullValues = nullValues;
	}
	
	/**
	 * Serialization version.
	 */
	static final long serialVersionUID = 3;
	
	/**
	 * Actual data iterator.
	 */
	private DataIterator m_dataIterator;
	
	/**
	 * Array of polymorphic records. Each polymorphic record contains fields for
	 * that supertype or subtype specific to this (sub)type.
	 */
	private PolymorphicRecord[] m_polymorphicRecords;
	
	/**
	 * Union field IDs collected off deserialized query result. It is used to resolve
	 * {@link #m_unionFields} by {@link #initPostDeserialization}.
	 */
	private String[] m_unionFieldIds;
	
	/**
	 * Union of fields for all super and subtypes. They are resolved in {@link #initPostDeserialization}
	 * method called in client environment or set by the constructor in server environment.
	 */
	private transient Field[] m_unionFields;
	
	/**
	 * Polymorphic record for the current fetched record. If polymorphic
	 * is not supported then it is constant, unchanged one and only element
	 * of {@link #m_polymorphicRecords}.
	 */
	private transient PolymorphicRecord m_polymorphicRecord;

	/**
	 * Union field values.
	 */
	private transient Object[] m_unionValues;
	
	/**
	 * Container of nulls Fed to {@link #m_unionValues} to preserve union structure.
	 * It is only initialized if there is more than one polymorphic record.
	 * Otherwize it is <tt>null</tt>.
	 */
	private transient Object[] m_nullValues;

}
