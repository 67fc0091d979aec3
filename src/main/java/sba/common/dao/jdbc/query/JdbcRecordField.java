package sba.common.dao.jdbc.query;

import sba.common.dao.query.Field;
import sba.common.dao.query.Record;
import sba.common.dao.query.RecordField;

/**
 * Record field with the SQL expression that selects it. Sent to a client it arrives as a plain
 * RecordField: the SQL stays on the server.
 */
final class JdbcRecordField extends RecordField {

    /**
     * Constructs record field.
     * @param field field
     * @param selectionRequired true if a query naming its fields must select this one
     * @param conditionRequired true if a query condition must use this field
     * @param lovRecord record of the list of values or null
     * @param lovField field of the list of values or null
     * @param sqlExpr SQL expression of the column
     */
    public JdbcRecordField(Field field, boolean selectionRequired, boolean conditionRequired,
                           Record lovRecord, Field lovField, String sqlExpr) {
        super(field, selectionRequired, conditionRequired, lovRecord, lovField);
        m_sqlExpr = sqlExpr;
    }

    /**
     * Gets SQL expression of the column.
     * @return SQL expression
     */
    public String getSqlExpr() {
        return m_sqlExpr;
    }

    /** SQL expression of the column. */
    private final String m_sqlExpr;

}
