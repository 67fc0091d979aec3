package sba.common.dao.query;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import sba.common.io.SerialUtil;
import sba.common.util.Message;

/**
 * Group of records, possibly holding subgroups. It externalizes with its records, fields and enum
 * types; each of them is written once per stream (see {@link GroupSharedObjectOutput}).
 */
public final class Group implements Externalizable {

	/**
	 * CTOR is only provided for externalization with ObjectInput.
	 */
	public Group() {
	}

	/**
	 * Gets group ID.
	 * @return group ID
	 */
	public String getId() {
		return m_id;
	}

	/**
	 * Gets group description.
	 * @return group description
	 */
	public Message getDescription() {
		return m_description;
	}

	/**
	 * Gets the live ordered map record ID to Record.
	 * @return records
	 */
	public Map getRecords() {
		return m_records;
	}

	/**
	 * Gets a record of this group.
	 * @param id record ID
	 * @return record or null
	 */
	public Record getRecord(String id) {
		Record record = (Record)m_records.get(id);
		// Nested groups are reached only through their parents, so their records are looked up too.
		for (int i = 0; record == null && m_groups != null && i < m_groups.length; ++i) {
			record = m_groups[i].getRecord(id);
		}
		return record;
	}

	/**
	 * Gets subgroups or null when none.
	 * @return subgroups or null
	 */
	public Group[] getGroups() {
		return m_groups;
	}

	/**
	 * Externalizes this group for remote transmission.
	 * @param out output stream
	 * @throws IOException in case of an error
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		writeShared(GroupSharedObjectOutput.getInstance(out));
	}

	/**
	 * Reads this group from remote transmission.
	 * @param in input stream
	 * @throws IOException in case of an error
	 * @throws ClassNotFoundException if class of a serialized object cannot be found
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		readShared(GroupSharedObjectInput.getInstance(in));
	}

	/**
	 * Constructs group.
	 * @param id group ID
	 * @param description group description
	 * @param groups subgroups or null
	 * @param records record ID to Record, kept as given
	 */
	Group(String id, Message description, Group[] groups, Map records) {
		m_id = id;
		m_description = description;
		m_groups = groups;
		m_records = records;
	}

	/**
	 * Sets subgroups.
	 * @param groups subgroups or null
	 */
	void setGroups(Group[] groups) {
		m_groups = groups;
	}

	/**
	 * Writes the state of this group.
	 * @param sharedOut output
	 * @throws IOException in case of an error
	 */
	void writeShared(GroupSharedObjectOutput sharedOut) throws IOException {
		SerialUtil.writeString(sharedOut.m_out, m_id);
		sharedOut.m_out.writeObject(m_description);
		SerialUtil.writeSmallUnsignedInt(sharedOut.m_out, m_records.size());
		for (Iterator records = m_records.values().iterator(); records.hasNext();) {
			sharedOut.writeRecord((Record)records.next());
		}
		// 0 stands for no subgroups, otherwize the count plus one.
		SerialUtil.writeSmallUnsignedInt(sharedOut.m_out, m_groups == null? 0 : m_groups.length + 1);
		for (int i = 0; m_groups != null && i < m_groups.length; ++i) {
			sharedOut.writeGroup(m_groups[i]);
		}
	}

	/**
	 * Reads what {@link #writeShared} wrote.
	 * @param sharedIn input
	 * @throws IOException in case of an error
	 * @throws ClassNotFoundException if class of a serialized object cannot be found
	 */
	void readShared(GroupSharedObjectInput sharedIn) throws IOException, ClassNotFoundException {
		m_id = SerialUtil.readString(sharedIn.m_in);
		m_description = (Message)sharedIn.m_in.readObject();
		m_records = new LinkedHashMap();
		for (int i = SerialUtil.readSmallUnsignedInt(sharedIn.m_in); i > 0; --i) {
			final Record record = sharedIn.readRecord();
			m_records.put(record.getId(), record);
		}
		final int count = SerialUtil.readSmallUnsignedInt(sharedIn.m_in);
		m_groups = count == 0? null : new Group[count - 1];
		for (int i = 0; i < count - 1; ++i) {
			m_groups[i] = sharedIn.readGroup();
		}
	}

	static final long serialVersionUID = 1;

	/** Group ID. */
	private String m_id;

	/** Group description. */
	private Message m_description;

	/** Subgroups. */
	private Group[] m_groups;

	/** Record ID to Record, in order. */
	private Map m_records;

}
