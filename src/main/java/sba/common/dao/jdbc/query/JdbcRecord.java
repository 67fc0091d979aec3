package sba.common.dao.jdbc.query;

import java.lang.reflect.AccessibleObject;
import java.util.LinkedHashMap;
import java.util.Map;

import sba.common.dao.query.Record;
import sba.common.util.Message;
import sba.common.util.StringUtil;

/**
 * Union of all that is needed to create, prepare, map, and record query.
 */
final class JdbcRecord extends Record {
	
	/**
	 * Constructs record.
	 * @param id record ID
	 * @param description record description
	 * @param abstrct if true then this record is used only as supertype
	 * @param fields fields
	 * @param supertype super type or <tt>null</tt>
	 * @param subtypes subtypes or <tt>null</tt>
	 * @param connectionId connection ID (ignored if super type exists)
	 * @param from JDBC FROM clause (ignored if super type exists)
	 * @param where JDBC WHERE clause (ignored if super type exists)
	 * @param params JDBC query parameters (ignored if super type exists)
	 * @param subtypeId subtype ID
	 * @param subtypeDiscriminator subtype discriminator (ignored if super type exists)
	 * @param rowMapperFactory row mapper factory for this query
	 */
	public JdbcRecord(
		String id, Message description, boolean abstrct, Map fields, Record supertype,
		Record[] subtypes, String connectionId, String from, String where, String[] params,
		String subtypeId, JdbcRecordField subtypeDiscriminator, AccessibleObject rowMapperFactory
	) {
		// Fields are merged before the superclass sees them, so a subtype's field map always
		// begins with its supertype's fields.
		super(id, description, abstrct, prependSupertypeFields(fields, supertype), supertype, subtypes);
		m_subtypeId = subtypeId;
		m_rowMapperFactory = rowMapperFactory;
		// Only a root record takes its own query clauses; a subtype ignores the given connection
		// ID, FROM, WHERE, params and discriminator, and takes its supertype's.
		if (supertype == null) {
			m_connectionId = connectionId;
			setFrom(from);
			setWhere(where);
			setParams(params);
			m_subtypeDiscriminator = subtypeDiscriminator;
		} else {
			// The supertype must be a JdbcRecord or this cast throws ClassCastException. Its
			// clauses were already trimmed and squeezed by its own setters, so they are copied as
			// they are.
			final JdbcRecord jdbcSupertype = (JdbcRecord)supertype;
			m_connectionId = jdbcSupertype.m_connectionId;
			m_from = jdbcSupertype.m_from;
			m_where = jdbcSupertype.m_where;
			m_params = jdbcSupertype.m_params;
			m_subtypeDiscriminator = jdbcSupertype.m_subtypeDiscriminator;
		}
	}
	
	/**
	 * Gets connection ID.
	 * @return connection ID.
	 */
	public String getConnectionId() {
		return m_connectionId;
	}
	
	/**
	 * Sets connection ID.
	 * @param connectionId connection ID
	 */
	public void setConnectionId(String connectionId) {
		m_connectionId = connectionId;
	}

	/**
	 * Gets JDBC FROM clause or <tt>null</tt>.
	 * @return JDBC FROM clause or <tt>null</tt>
	 */
	public String getFrom() {
		return m_from;
	}
	
	/**
	 * Gets JDBC WHERE clause or <tt>null</tt>.
	 * @return JDBC WHERE clause or <tt>null</tt>
	 */
	public String getWhere() {
		return m_where;
	}
	
	/**
	 * Gets query parameters or <tt>null</tt>.
	 * @return query parameters or <tt>null</tt>
	 */
	public String[] getParams() {
		return m_params;
	}
	
	/**
	 * Gets row mapper factory.
	 * @return row mapper factory
	 */
	public AccessibleObject getRowMapperFactory() {
		return m_rowMapperFactory;
	}
	
	/**
	 * Gets subtype id.
	 * @return subtype id
	 */
	public String getSubtypeId() {
		return m_subtypeId;
	}
	
	/**
	 * Gets subtype discriminator or <tt>null</tt>. If not null then contains field information.
	 * @return subtype discriminator or <tt>null</tt>
	 */
	public JdbcRecordField getSubtypeDiscriminator() {
		return m_subtypeDiscriminator;
	}
	
	/**
	 * Sets JDBC FROM clause or <tt>null</tt>. Trimmed and squeezed.
	 * @param from JDBC FROM clause or <tt>null</tt>
	 */
	public void setFrom(String from) {
		m_from = StringUtil.squeezeFully(StringUtil.trim(from));
	}
	
	/**
	 * Sets JDBC WHERE clause or <tt>null</tt>. Trimmed and squeezed.
	 * @param where JDBC WHERE clause or <tt>null</tt>
	 */
	public void setWhere(String where) {
		m_where = StringUtil.squeezeFully(StringUtil.trim(where));
	}
	
	/**
	 * Sets query parameters or <tt>null</tt>
	 * @param params query parameters or <tt>null</tt>
	 */
	public void setParams(String[] params) {
		m_params = params;
	}
	
	/**
	 * Sets field information about subtype discriminator. Can be null if current type has no subtypes.
	 * @param subtypeDiscriminator field information about subtype discriminator
	 */
	public void setSubtypeDiscriminator(JdbcRecordField subtypeDiscriminator) {
		m_subtypeDiscriminator = subtypeDiscriminator;
	}
	
	/**
	 * Produces string representation of this object.
	 * @return string representation of this object.
	 */
	public String toString() {
		final Object[] attrValPairs = new Object[]{
  		"super",                       super.toString(),
  		"from",                        m_from,
  		"where",                       m_where,
  		"params",                      m_params,
			"subtype-id",                  m_subtypeId,
  		"subtype-discriminator",       m_subtypeDiscriminator == null? null : m_subtypeDiscriminator.getField().getId(),
  		"row-mapper-factory",          m_rowMapperFactory
  	};
  	return StringUtil.toString(JdbcRecord.class, attrValPairs);
	}
	
	/**
	 * Prepends fields of super type (if any) to a given map of fields.
	 * @param fields fields
	 * @param supertype super type or <tt>null</tt>
	 * @return merged fields
	 */
	private static Map prependSupertypeFields(Map fields, Record supertype) {
		// merge superTypeFields with fields
		if (supertype == null) {
			// With no supertype, a null map becomes an empty LinkedHashMap, so the superclass
			// never receives null.
			if (fields == null) {
				fields = new LinkedHashMap();
		  }
		} else {
			final JdbcRecord jdbcSupertype = (JdbcRecord)supertype;
			// The supertype's field map must be a LinkedHashMap, otherwise this cast fails.
			LinkedHashMap supertypeFields = (LinkedHashMap)jdbcSupertype.getRecordFields();
			// Cloned so that adding subtype fields leaves the supertype's own map unchanged.
			supertypeFields = (LinkedHashMap)supertypeFields.clone();
			if (fields != null) {
				// A subtype field with the same key replaces the supertype's entry but keeps its
				// position, because LinkedHashMap keeps insertion order when an existing key is
				// put again. Example: supertype {a, b} plus subtype {b', c} gives {a, b', c}.
				supertypeFields.putAll(fields);
			}
			fields = supertypeFields;
		}
		return fields;
	}
	
	/** From clause significant for inheriting records. */
  private String m_from;
  
	/** Where clause significant for inheriting records. */
  private String m_where;
  
	/** Params significant for inheriting records. */
  private String[] m_params;
  
	/** Connection ID. */
  private String m_connectionId;
  
	/** Subtype ID. */
  private final String m_subtypeId;
  
	/** Subtype discriminator. */
  private JdbcRecordField m_subtypeDiscriminator;
  
	/** Factory for row mapper. */
  private final AccessibleObject m_rowMapperFactory;

}
