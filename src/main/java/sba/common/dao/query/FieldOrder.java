package sba.common.dao.query;

import java.io.Serializable;

/**
 * Sort order on one field. Only the field's ID is kept, so the order can travel to a remote
 * service.
 */
public final class FieldOrder implements Serializable {

	/**
	 * Constructs order.
	 * @param field field
	 * @param descending true for descending order
	 */
	public FieldOrder(Field field, boolean descending) {
		m_fieldId = field.getId();
		m_descending = descending;
	}

	/**
	 * Checks if the order is descending.
	 * @return true if descending
	 */
	public boolean isDescending() {
		return m_descending;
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

	/** Descending. */
	private final boolean m_descending;

}
