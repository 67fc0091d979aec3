package sba.common.dao.query;

/**
 * Condition on one field: field, operator and values. Only the field's ID is kept, so the
 * condition can travel to a remote service.
 */
public final class SimpleCondition extends Condition {

	/**
	 * Constructs condition.
	 * @param field field
	 * @param operator operator
	 * @param values values: none for IS_NULL, two for BETWEEN, one or more for IN, one otherwize
	 * @param negated true if the condition is negated
	 */
	public SimpleCondition(Field field, FieldOperator operator, Object[] values, boolean negated) {
		super(negated);
		m_fieldId = field.getId();
		m_operator = operator;
		m_values = values;
	}

	/**
	 * Gets operator.
	 * @return operator
	 */
	public FieldOperator getOperator() {
		return m_operator;
	}

	/**
	 * Gets values.
	 * @return values or null
	 */
	public Object[] getValues() {
		return m_values;
	}

	/**
	 * Gets field ID.
	 * @return field ID
	 */
	String getFieldId() {
		return m_fieldId;
	}

	static final long serialVersionUID = 1;

	/** Field ID. */
	private final String m_fieldId;

	/** Operator. */
	private final FieldOperator m_operator;

	/** Values. */
	private final Object[] m_values;

}
