package sba.common.dao.query;

/**
 * Conditions joined by a logical operator.
 */
public final class CompositeCondition extends Condition {

	/**
	 * Constructs condition.
	 * @param operator logical operator
	 * @param conditions conditions, at least one
	 * @param negated true if the condition is negated
	 */
	public CompositeCondition(LogicalOperator operator, Condition[] conditions, boolean negated) {
		super(negated);
		m_operator = operator;
		m_conditions = conditions;
	}

	/**
	 * Gets logical operator.
	 * @return logical operator
	 */
	public LogicalOperator getOperator() {
		return m_operator;
	}

	/**
	 * Gets conditions.
	 * @return conditions
	 */
	public Condition[] getConditions() {
		return m_conditions;
	}

	static final long serialVersionUID = 1;

	/** Logical operator. */
	private final LogicalOperator m_operator;

	/** Conditions. */
	private final Condition[] m_conditions;

}
