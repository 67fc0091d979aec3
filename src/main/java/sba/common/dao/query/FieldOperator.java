/*
 * Defines the fixed set of condition operators as constants of the framework Enum, each with a
 * string ID equal to its constant name and a description message; INSTANCES lists all twelve in
 * declaration order.
 */
package sba.common.dao.query;

import sba.common.util.Enum;

/**
 * Operator of a {@link SimpleCondition}.
 */
public final class FieldOperator extends Enum {

	/** No value. */
	public static final FieldOperator IS_NULL = new FieldOperator("IS_NULL", "is null");
	/**
	 * Each ID repeats its constant's name, and each description is that name in lower case with
	 * spaces, e.g. LESS_OR_EQUAL reads "less or equal".
	 */
	public static final FieldOperator EQUAL = new FieldOperator("EQUAL", "equal");
	public static final FieldOperator NOT_EQUAL = new FieldOperator("NOT_EQUAL", "not equal");
	public static final FieldOperator LESS = new FieldOperator("LESS", "less");
	public static final FieldOperator LESS_OR_EQUAL = new FieldOperator("LESS_OR_EQUAL", "less or equal");
	public static final FieldOperator GREATER = new FieldOperator("GREATER", "greater");
	public static final FieldOperator GREATER_OR_EQUAL = new FieldOperator("GREATER_OR_EQUAL", "greater or equal");
	/** Two values: lower and upper bound. */
	public static final FieldOperator BETWEEN = new FieldOperator("BETWEEN", "between");
	public static final FieldOperator CONTAINS = new FieldOperator("CONTAINS", "contains");
	public static final FieldOperator STARTS_WITH = new FieldOperator("STARTS_WITH", "starts with");
	public static final FieldOperator ENDS_WITH = new FieldOperator("ENDS_WITH", "ends with");
	/** One value or more. */
	public static final FieldOperator IN = new FieldOperator("IN", "in");

	/** All constants. */
	public static final FieldOperator[] INSTANCES = {
		IS_NULL, EQUAL, NOT_EQUAL, LESS, LESS_OR_EQUAL, GREATER, GREATER_OR_EQUAL, BETWEEN,
		CONTAINS, STARTS_WITH, ENDS_WITH, IN
	};

	/**
	 * Private, so new operators can only be added here, and any new constant must also be put into
	 * INSTANCES.
	 */
	private FieldOperator(String id, String description) {
		super(id, sba.common.util.Friends.Message_getInstance(null, description, null));
	}

	static final long serialVersionUID = 1;

}
