package sba.common.dao.query;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import sba.common.io.SerialUtil;
import sba.common.util.Message;
import sba.common.util.StringUtil;

/**
 * Record: an ordered set of {@link RecordField}s, possibly a supertype or a subtype of other
 * records.
 */
public class Record {

	/**
	 * Constructs record.
	 * @param id record ID
	 * @param description record description
	 * @param abstrct if true then this record is used only as supertype
	 * @param fields field ID to RecordField, kept as given (a LinkedHashMap); null for a new one
	 * @param supertype super type or <tt>null</tt>
	 * @param subtypes subtypes or <tt>null</tt>
	 */
	public Record(String id, Message description, boolean abstrct, Map fields, Record supertype, Record[] subtypes) {
		m_id = id;
		m_description = description;
		m_abstract = abstrct;
		m_recordFields = fields == null? new LinkedHashMap() : fields;
		m_supertype = supertype;
		m_subtypes = subtypes;
	}

	/**
	 * Gets record ID.
	 * @return record ID
	 */
	public String getId() {
		return m_id;
	}

	/**
	 * Gets record description.
	 * @return record description
	 */
	public Message getDescription() {
		return m_description;
	}

	/**
	 * Checks if this record is used only as supertype.
	 * @return true if abstract
	 */
	public boolean isAbstract() {
		return m_abstract;
	}

	/**
	 * Gets the live ordered map field ID to {@link RecordField}.
	 * @return record fields
	 */
	public Map getRecordFields() {
		return m_recordFields;
	}

	/**
	 * Gets super type or null.
	 * @return super type or null
	 */
	public Record getSupertype() {
		return m_supertype;
	}

	/**
	 * Gets direct subtypes or null when none.
	 * @return subtypes or null
	 */
	public Record[] getSubtypes() {
		return m_subtypes;
	}

	/**
	 * Gets this record and its subtypes at any depth, this record first, then depth first.
	 * @return ordered map record ID to Record
	 */
	public Map getAllSubtypes() {
		final Map records = new LinkedHashMap();
		addAllSubtypes(records);
		return records;
	}

	/**
	 * Gets the record fields of {@link #getAllSubtypes}, merged in that order; for a field ID the
	 * first seen record field wins.
	 * @return ordered map field ID to RecordField
	 */
	public Map getAllSubtypesRecordFields() {
		final Map recordFields = new LinkedHashMap();
		for (Iterator records = getAllSubtypes().values().iterator(); records.hasNext();) {
			final Iterator entries = ((Record)records.next()).m_recordFields.entrySet().iterator();
			while (entries.hasNext()) {
				final Map.Entry entry = (Map.Entry)entries.next();
				if (!recordFields.containsKey(entry.getKey())) {
					recordFields.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return recordFields;
	}

	/**
	 * Produces string representation of this object.
	 * @return string representation of this object.
	 */
	public String toString() {
		String[] subtypeIds = null;
		if (m_subtypes != null) {
			subtypeIds = new String[m_subtypes.length];
			for (int i = 0; i < subtypeIds.length; ++i) {
				subtypeIds[i] = m_subtypes[i].m_id;
			}
		}
		final Object[] attrValPairs = new Object[]{
			"id",                                          m_id,
			"description",                                 m_description,
			"abstract",                                    Boolean.valueOf(m_abstract),
			"fields",                                      m_recordFields.keySet(),
			"supertype",                                   m_supertype == null? null : m_supertype.m_id,
			"subtypes",                                    subtypeIds
		};
		return StringUtil.toString(Record.class, attrValPairs);
	}

	/**
	 * CTOR for externalization.
	 */
	Record() {
	}

	/**
	 * Sets direct subtypes.
	 * @param subtypes subtypes or null
	 */
	void setSubtypes(Record[] subtypes) {
		m_subtypes = subtypes;
	}

	/**
	 * Writes the state of a plain Record (subclass state stays behind).
	 * @param sharedOut output
	 * @throws IOException in case of an error
	 */
	void writeShared(GroupSharedObjectOutput sharedOut) throws IOException {
		SerialUtil.writeString(sharedOut.m_out, m_id);
		sharedOut.m_out.writeObject(m_description);
		sharedOut.m_out.writeBoolean(m_abstract);
		SerialUtil.writeSmallUnsignedInt(sharedOut.m_out, m_recordFields.size());
		for (Iterator recordFields = m_recordFields.values().iterator(); recordFields.hasNext();) {
			sharedOut.writeRecordField((RecordField)recordFields.next());
		}
		sharedOut.writeRecord(m_supertype);
		// 0 stands for no subtypes, otherwize the count plus one.
		SerialUtil.writeSmallUnsignedInt(sharedOut.m_out, m_subtypes == null? 0 : m_subtypes.length + 1);
		for (int i = 0; m_subtypes != null && i < m_subtypes.length; ++i) {
			sharedOut.writeRecord(m_subtypes[i]);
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
		m_abstract = sharedIn.m_in.readBoolean();
		m_recordFields = new LinkedHashMap();
		for (int i = SerialUtil.readSmallUnsignedInt(sharedIn.m_in); i > 0; --i) {
			final RecordField recordField = sharedIn.readRecordField();
			m_recordFields.put(recordField.getField().getId(), recordField);
		}
		m_supertype = sharedIn.readRecord();
		final int count = SerialUtil.readSmallUnsignedInt(sharedIn.m_in);
		m_subtypes = count == 0? null : new Record[count - 1];
		for (int i = 0; i < count - 1; ++i) {
			m_subtypes[i] = sharedIn.readRecord();
		}
	}

	/**
	 * Adds this record and its subtypes at any depth.
	 * @param records map record ID to Record
	 */
	private void addAllSubtypes(Map records) {
		records.put(m_id, this);
		for (int i = 0; m_subtypes != null && i < m_subtypes.length; ++i) {
			m_subtypes[i].addAllSubtypes(records);
		}
	}

	/** Record ID. */
	private String m_id;

	/** Record description. */
	private Message m_description;

	/** Used only as supertype. */
	private boolean m_abstract;

	/** Field ID to RecordField, in order. */
	private Map m_recordFields;

	/** Super type. */
	private Record m_supertype;

	/** Direct subtypes. */
	private Record[] m_subtypes;

}
