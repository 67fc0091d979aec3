package sba.common.dao.jdbc.query;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import sba.common.dao.jdbc.RowMapper;
import sba.common.dao.query.Field;
import sba.common.dao.query.Friends;
import sba.common.dao.query.PageWriter;
import sba.common.dao.query.PageWriterCapable;

/**
 * Row mapper for a QueryResult of one record: like PolymorphicRowMapper without the record index.
 */
final class RecordRowMapper implements RowMapper, PageWriterCapable {

    /**
     * Fields must be in result set column order.
     */
    public RecordRowMapper(Field[] fields) {
        m_fields = fields;
    }

    /**
     * Maps a row into the values of all fields, or writes them into the page writer if one is set.
     * @param rs row to map
     * @return all field values, or null when written into the page writer
     * @throws SQLException in case of database error
     */
    public Object map(ResultSet rs) throws SQLException {
        if (m_pageWriter == null) {
            final Object[] result = new Object[m_fields.length];
            for (int i = 0; i < result.length; ++i) {
                result[i] = Friends.Field_map(m_fields[i], rs, i + 1);
            }
            return result;
        }
        try {
            for (int i = 0; i < m_fields.length; ++i) {
                Friends.Field_write(m_fields[i], m_pageWriter, rs, i + 1);
            }
            return null;
        } catch (IOException exc) {
            throw (SQLException)new SQLException().initCause(exc);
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

    private PageWriter m_pageWriter;

}
