package sba.common.dao.query;

import java.io.Serializable;

/**
 * Condition of a {@link Query}: a {@link SimpleCondition} on one field or a
 * {@link CompositeCondition} joining conditions.
 */
public abstract class Condition implements Serializable {

	/**
	 * CTOR.
	 * @param negated true if the condition is negated
	 */
	Condition(boolean negated) {
		m_negated = negated;
	}

	/**
	 * Checks if the condition is negated.
	 * @return true if negated
	 */
	public boolean isNegated() {
		return m_negated;
	}

	static final long serialVersionUID = 1;

	/** Negated. */
	private final boolean m_negated;

}
