package sba.common.dao.query;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sba.common.util.StringUtil;

/**
 * Query on a record: the fields to select, a condition, an order, polymorphic or not. It travels
 * to a remote service with the record ID and field IDs only; {@link #initPostDeserialization}
 * binds the record again.
 */
public final class Query implements Serializable {

	/**
	 * Constructs query selecting all fields of a record.
	 * @param record record
	 */
	public Query(Record record) {
		m_record = record;
		m_recordId = record == null? null : record.getId();
	}

	/**
	 * Gets record; null after deserialization until {@link #initPostDeserialization}.
	 * @return record
	 */
	public Record getRecord() {
		return m_record;
	}

	/**
	 * Sets the fields to select.
	 * @param fields fields, null (or empty) for all
	 */
	public void setFields(Field[] fields) {
		String[] fieldIds = null;
		if (fields != null) {
			fieldIds = new String[fields.length];
			for (int i = 0; i < fields.length; ++i) {
				fieldIds[i] = fields[i].getId();
			}
		}
		m_fieldIds = fieldIds;
	}

	/**
	 * Gets condition.
	 * @return condition or null
	 */
	public Condition getCondition() {
		return m_condition;
	}

	/**
	 * Sets condition.
	 * @param condition condition or null
	 */
	public void setCondition(Condition condition) {
		m_condition = condition;
	}

	/**
	 * Gets order.
	 * @return order or null
	 */
	public FieldOrder[] getOrder() {
		return m_order;
	}

	/**
	 * Sets order.
	 * @param order order or null
	 */
	public void setOrder(FieldOrder[] order) {
		m_order = order;
	}

	/**
	 * Checks if rows of all subtypes of the record are queried.
	 * @return true if polymorphic
	 */
	public boolean isPolymorphic() {
		return m_polymorphic;
	}

	/**
	 * Sets if rows of all subtypes of the record are queried.
	 * @param polymorphic true for polymorphic
	 */
	public void setPolymorphic(boolean polymorphic) {
		m_polymorphic = polymorphic;
	}

	/**
	 * Binds the record, after deserialization or on the server side.
	 * @param record record of the query's record ID
	 * @exception IllegalArgumentException if the record has another ID
	 */
	public void initPostDeserialization(Record record) {
		if (record == null || !record.getId().equals(m_recordId)) {
			throw new IllegalArgumentException(StringUtil.concat(
				"Record does not match query: ", record == null? null : record.getId(), " vs. ", m_recordId));
		}
		m_record = record;
	}

	/**
	 * Validates this query against its record: every field must be known (among all subtypes for
	 * a polymorphic query or an abstract record), each simple condition must have as many values
	 * as its operator takes, selection-required fields must be selected when fields are given, and
	 * condition-required fields must appear in the condition.
	 * @return null if validation passed, error message otherwize
	 */
	public String validate() {
		if (m_record == null) {
			return "Query has no record";
		}
		final Set conditionFieldIds = new LinkedHashSet();
		if (m_condition != null) {
			final String msg = validate(m_condition, conditionFieldIds);
			if (msg != null) {
				return msg;
			}
		}
		// Selected, order and condition field IDs, in this order.
		final Set fieldIds = new LinkedHashSet();
		final List selectedFieldIds = m_fieldIds == null || m_fieldIds.length == 0? null : Arrays.asList(m_fieldIds);
		if (selectedFieldIds != null) {
			fieldIds.addAll(selectedFieldIds);
		}
		for (int i = 0; m_order != null && i < m_order.length; ++i) {
			fieldIds.add(m_order[i].getFieldId());
		}
		fieldIds.addAll(conditionFieldIds);
		final Map recordFields = m_polymorphic || m_record.isAbstract()?
			m_record.getAllSubtypesRecordFields() : m_record.getRecordFields();
		for (Iterator ids = fieldIds.iterator(); ids.hasNext();) {
			final String id = (String)ids.next();
			if (!recordFields.containsKey(id)) {
				return StringUtil.concat("Unknown field: ", id, " (record: ", m_recordId, ")");
			}
		}
		for (Iterator values = m_record.getRecordFields().values().iterator(); values.hasNext();) {
			final RecordField recordField = (RecordField)values.next();
			final String id = recordField.getField().getId();
			if (selectedFieldIds != null && recordField.isSelectionRequired() && !selectedFieldIds.contains(id)) {
				return StringUtil.concat("Selection-required field not selected: ", id);
			}
			if (recordField.isConditionRequired() && !conditionFieldIds.contains(id)) {
				return StringUtil.concat("Condition-required field not in condition: ", id);
			}
		}
		return null;
	}

	/**
	 * Gets record ID.
	 * @return record ID
	 */
	String getRecordId() {
		return m_recordId;
	}

	/**
	 * Gets IDs of the fields to select.
	 * @return field IDs or null when no fields were set
	 */
	String[] getFieldIds() {
		return m_fieldIds;
	}

	/**
	 * Checks the number of values (or conditions) of a condition tree and collects its field IDs.
	 * @param condition condition
	 * @param fieldIds field IDs found
	 * @return null if validation passed, error message otherwize
	 */
	private static String validate(Condition condition, Set fieldIds) {
		if (condition instanceof SimpleCondition) {
			final SimpleCondition simpleCondition = (SimpleCondition)condition;
			final FieldOperator operator = simpleCondition.getOperator();
			final int count = simpleCondition.getValues() == null? 0 : simpleCondition.getValues().length;
			fieldIds.add(simpleCondition.getFieldId());
			final boolean valid = operator == FieldOperator.IS_NULL? count == 0 :
				operator == FieldOperator.BETWEEN? count == 2 : operator == FieldOperator.IN? count >= 1 : count == 1;
			return valid? null : StringUtil.concat("Wrong number of values for ", String.valueOf(operator),
				" on field ", simpleCondition.getFieldId(), ": ", String.valueOf(count));
		}
		final Condition[] conditions = ((CompositeCondition)condition).getConditions();
		if (conditions == null || conditions.length == 0) {
			return "Composite condition without conditions";
		}
		for (int i = 0; i < conditions.length; ++i) {
			final String msg = validate(conditions[i], fieldIds);
			if (msg != null) {
				return msg;
			}
		}
		return null;
	}

	static final long serialVersionUID = 1;

	/** Record; bound again after deserialization. */
	private transient Record m_record;

	/** Record ID. */
	private final String m_recordId;

	/** IDs of the fields to select, null for all. */
	private String[] m_fieldIds;

	/** Condition. */
	private Condition m_condition;

	/** Order. */
	private FieldOrder[] m_order;

	/** Polymorphic. */
	private boolean m_polymorphic;

}
