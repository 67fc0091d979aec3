/*
 * Defines AND and OR as framework Enum constants with matching IDs and lowercase description
 * messages; INSTANCES holds both.
 */
package sba.common.dao.query;

import sba.common.util.Enum;

/**
 * Operator joining the conditions of a {@link CompositeCondition}.
 */
public final class LogicalOperator extends Enum {

	public static final LogicalOperator AND = new LogicalOperator("AND", "and");
	public static final LogicalOperator OR = new LogicalOperator("OR", "or");

	/** All constants. */
	public static final LogicalOperator[] INSTANCES = { AND, OR };

	/**
	 * The description text is wrapped in a Message, passing null for both other arguments.
	 */
	private LogicalOperator(String id, String description) {
		super(id, sba.common.util.Friends.Message_getInstance(null, description, null));
	}

	static final long serialVersionUID = 1;

}
