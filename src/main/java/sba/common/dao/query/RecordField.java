package sba.common.dao.query;

import java.io.IOException;

/**
 * Field as used by a record: whether it must be selected or be part of a query condition, and an
 * optional list of values (LOV) taken from a field of another record.
 */
public class RecordField {

	/**
	 * Constructs record field.
	 * @param field field
	 * @param selectionRequired true if a query naming its fields must select this one
	 * @param conditionRequired true if a query condition must use this field
	 * @param lovRecord record of the list of values or null
	 * @param lovField field of the list of values or null
	 */
	public RecordField(Field field, boolean selectionRequired, boolean conditionRequired, Record lovRecord, Field lovField) {
		m_field = field;
		m_selectionRequired = selectionRequired;
		m_conditionRequired = conditionRequired;
		m_lovRecord = lovRecord;
		m_lovField = lovField;
	}

	/**
	 * Gets field.
	 * @return field
	 */
	public Field getField() {
		return m_field;
	}

	/**
	 * Checks if a query naming its fields must select this one.
	 * @return true if selection is required
	 */
	public boolean isSelectionRequired() {
		return m_selectionRequired;
	}

	/**
	 * Checks if a query condition must use this field.
	 * @return true if condition is required
	 */
	public boolean isConditionRequired() {
		return m_conditionRequired;
	}

	/**
	 * Gets record of the list of values or null.
	 * @return record of the list of values or null
	 */
	public Record getLovRecord() {
		return m_lovRecord;
	}

	/**
	 * Gets field of the list of values or null.
	 * @return field of the list of values or null
	 */
	public Field getLovField() {
		return m_lovField;
	}

	/**
	 * CTOR for externalization.
	 */
	RecordField() {
	}

	/**
	 * Writes the state of this record field (subclass state stays behind).
	 * @param sharedOut output
	 * @throws IOException in case of an error
	 */
	void writeShared(GroupSharedObjectOutput sharedOut) throws IOException {
		sharedOut.writeField(m_field);
		sharedOut.m_out.writeBoolean(m_selectionRequired);
		sharedOut.m_out.writeBoolean(m_conditionRequired);
		sharedOut.writeRecord(m_lovRecord);
		sharedOut.writeField(m_lovField);
	}

	/**
	 * Reads what {@link #writeShared} wrote.
	 * @param sharedIn input
	 * @throws IOException in case of an error
	 * @throws ClassNotFoundException if class of a serialized object cannot be found
	 */
	void readShared(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
		m_field = sharedIn.readField();
		m_selectionRequired = sharedIn.m_in.readBoolean();
		m_conditionRequired = sharedIn.m_in.readBoolean();
		m_lovRecord = sharedIn.readRecord();
		m_lovField = sharedIn.readField();
	}

	/** Field. */
	private Field m_field;

	/** Selection required. */
	private boolean m_selectionRequired;

	/** Condition required. */
	private boolean m_conditionRequired;

	/** Record of the list of values. */
	private Record m_lovRecord;

	/** Field of the list of values. */
	private Field m_lovField;

}
