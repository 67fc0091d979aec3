/*
 * Maps each row of a polymorphic query by reading the subtype discriminator column, looking up the
 * matching polymorphic record by that value's string form, and then reading only that record's
 * fields. While no page writer is set, map returns an array of values with the record index first.
 * Once setPageWriter has been called, map writes the same record index and values straight to the
 * writer and returns null. The constructor finds the discriminator column once, for use by every
 * later call.
 */
package sba.common.dao.jdbc.query;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import sba.common.dao.jdbc.RowMapper;
import sba.common.dao.query.Field;
import sba.common.dao.query.Friends;
import sba.common.dao.query.PageWriter;
import sba.common.dao.query.PageWriterCapable;
import sba.common.dao.query.PolymorphicRecord;
import sba.common.io.SerialUtil;
import sba.common.util.StringUtil;

/**
 * Polymorphic row mapper for QueryResult.
 */
final class PolymorphicRowMapper implements RowMapper, PageWriterCapable {
    
    /**
     * The discriminator is matched by identity, not equals, and stored as a 1-based JDBC column,
     * so a match at array position 2 gives column 3; with no match the index stays -1.
     */
    public PolymorphicRowMapper(Field[] fields, Field discriminatorField, Map polymorphicRecords) {
        m_fields = fields;
        m_polymorphicRecords = polymorphicRecords;
        int discriminatorIndex = -1;
        for (int i = 0, n = m_fields.length; i < n; ++i) {
            final Field field = m_fields[i];
            if (field == discriminatorField) {
                discriminatorIndex = i + 1;
                break;
            }
        }
        m_discriminatorIndex = discriminatorIndex;
    }
    
    /**
     * Maps rows.
     * @param rs row to map
     * @return all field values
     * @throws SQLException in case of database error
     */
    public Object map(ResultSet rs) throws SQLException {
        // String.valueOf turns a SQL NULL into the string "null", and the lookup then uses that
        // key.
        final String subtypeId = String.valueOf(rs.getObject(m_discriminatorIndex));
        final PolymorphicRecord polymorphicRecord = (PolymorphicRecord)m_polymorphicRecords.get(subtypeId);
        if (polymorphicRecord == null) {
            final String msg = StringUtil.concat(
                "Unexpected value for subtype discriminator field: index=", Integer.toString(m_discriminatorIndex), ", value=", subtypeId);
            throw new SQLException(msg);
        }
        final int fieldCount = polymorphicRecord.m_fieldCount;
        final short[] indexes = polymorphicRecord.m_indexes;
        
        if (m_pageWriter == null) {
            // not writing pages i.e. create result out of a result set
            final Object[] result = new Object[fieldCount + 1];
            // Slot 0 holds the record index, which QueryResult.next reads back as a Short to
            // choose the record.
            result[0] = polymorphicRecord.m_recordIndex;
            // With no indexes the record's fields are the first fieldCount columns in order;
            // otherwise indexes {0,3} would read fields 0 and 3 from columns 1 and 4.
            if (indexes == null) {
                for (int i = 0, j = 1; i < fieldCount; ++i, ++j) {
                    result[j] = Friends.Field_map(m_fields[i], rs, j);
                }
            } else {
                for (int i = 0, j = 1; i < fieldCount; ++i, ++j) {
                    result[j] = Friends.Field_map(m_fields[indexes[i]], rs, indexes[i] + 1);
                }
            }
            return result;
        } else {
            // PageWriter is set i.e. writing pages
            try {
                // The record index goes out before the field values, so the reading side knows
                // which fields follow.
                SerialUtil.writeSmallUnsignedInt(m_pageWriter, polymorphicRecord.m_recordIndex.shortValue());
                if (indexes == null) {
                    for (int i = 0; i < fieldCount; ++i) {
                        Friends.Field_write(m_fields[i], m_pageWriter, rs, i + 1);
                    }
                } else {
                    for (int i = 0; i < fieldCount; ++i) {
                        Friends.Field_write(m_fields[indexes[i]], m_pageWriter, rs, indexes[i] + 1);
                    }
                }
                return null;
            } catch(IOException exc) {
                // map declares only SQLException, so the IOException is carried as its cause.
                throw (SQLException)new SQLException().initCause(exc);
            }
        }
    }
    
    public boolean isPageWriterCapable() {
        return true;
    }
    
    public void setPageWriter(PageWriter pageWriter) {
        m_pageWriter = pageWriter;
    }
    
    /**
     * Fields in result set column order.
     */
    private final Field[] m_fields;
    
    /** Result set column index of the subtype discriminator field, -1 if not found. */
    private final int m_discriminatorIndex;
    
    /**
     * Polymorphic records.
     */
    private final Map m_polymorphicRecords;
    
    private PageWriter m_pageWriter;

}
