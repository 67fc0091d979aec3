package sba.common.dao.query;

import java.io.Serializable;

import sba.common.util.Message;

/**
 * Value of an {@link EnumType}: an ID and a description. Condition values may carry it to a
 * remote service, so it is Serializable; there its ID is what counts.
 */
public final class EnumValue implements Serializable {

	/**
	 * Constructs enum value.
	 * @param id value ID
	 * @param description value description
	 */
	EnumValue(String id, Message description) {
		m_id = id;
		m_description = description;
	}

	/**
	 * Gets value ID.
	 * @return value ID
	 */
	public String getId() {
		return m_id;
	}

	/**
	 * Gets value description.
	 * @return value description
	 */
	public Message getDescription() {
		return m_description;
	}

	/**
	 * Returns the ID.
	 * @return value ID
	 */
	public String toString() {
		return m_id;
	}

	static final long serialVersionUID = 1;

	/** Value ID. */
	private final String m_id;

	/** Value description. */
	private final Message m_description;

}
