/*
 * Builds SQL select and insert statements from group and record definitions loaded once from the
 * query.xml resource, runs them through StatementProcessor and wraps the rows for callers. A
 * select starts in executeQuery(), which resolves the record within its group, chooses the subtype
 * records a polymorphic query must span and merges their fields. It then writes the select list,
 * the "where" clause and the "order by" clause into one buffer while filling a parameter list.
 * That list's order must follow the order of the '?' marks in the text. Field order also matters,
 * because the Field array, the selected columns and each PolymorphicRecord's indexes all depend on
 * it. The single instance is created in the static initializer; a failure there is kept and
 * rethrown by getInstance().
 */
package sba.common.dao.jdbc.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import sba.common.dao.BatchContext;
import sba.common.dao.DaoException;
import sba.common.dao.DataIterator;
import sba.common.dao.jdbc.RowMapper;
import sba.common.dao.jdbc.StatementProcessor;
import sba.common.dao.query.CompositeCondition;
import sba.common.dao.query.Condition;
import sba.common.dao.query.Field;
import sba.common.dao.query.FieldOperator;
import sba.common.dao.query.FieldOrder;
import sba.common.dao.query.FieldType;
import sba.common.dao.query.Friends;
import sba.common.dao.query.Group;
import sba.common.dao.query.LogicalOperator;
import sba.common.dao.query.PolymorphicRecord;
import sba.common.dao.query.Query;
import sba.common.dao.query.QueryResult;
import sba.common.dao.query.Record;
import sba.common.dao.query.RecordField;
import sba.common.dao.query.SimpleCondition;
import sba.common.exc.SystemException;
import sba.common.factory.FactoryException;
import sba.common.factory.FactoryUtil;
import sba.common.logging.LoggerUtil;
import sba.common.resource.JdbcConnectionRef;
import sba.common.resource.ResourceException;
import sba.common.resource.ServiceContext;
import sba.common.util.StringUtil;
import sba.common.util.StrongReferences;
import sba.common.util.TinyMap;
import sba.common.xml.XmlException;
import sba.common.xml.XmlParser;

/**
 * This singleton class executes queries (see
 * {@link sba.common.dao.query.Query Query}) against the JDBC database.
 */

public final class QueryManager {

    //******************************** Fields *********************************


    // Field Group objects (java.util.Map<String,Group>), indexed by Group
    // id. Group map is immutable.
    private Map m_groups;

    // Records (java.util.Map<String,JdbcRecord>) that belong to a group
    // through one of their supertypes.
    private Map m_derivedRecords;

    // SQL expressions of logical operators, used by appendCondition().
    private static final Map LOGICAL_OPERATOR_EXPRS =
        new TinyMap(LogicalOperator.INSTANCES.length);

    // SQL expressions of field operators, used by appendSimpleCondition().
    private static final Map FIELD_OPERATOR_EXPRS =
        new HashMap(FieldOperator.INSTANCES.length);

    // Used by appendSimpleCondition().
    private static final byte OP_CONTAINS = 0;
    /**
     * Flags that pick the wildcard placement getLikeValue() adds to a LIKE parameter; OP_NON_LIKE
     * marks an operator that takes its parameter unchanged.
     */
    private static final byte OP_STARTS_WITH = 1;
    private static final byte OP_ENDS_WITH = 2;
    private static final byte OP_NON_LIKE = 3;

    /**
     * Class logger; at FINEST level the SQL generation time of each statement is logged.
     */
    private static final Logger sm_logger;

    /**
     * Set once in the static initializer; null when loading the XML failed.
     */
    private static final QueryManager sm_instance;

    /**
     * The wrapped XmlException from construction, or null; getInstance() throws this same object
     * on every call while it is set.
     */
    private static final SystemException sm_startupException;


    //***************************** Constants  ********************************


    // XML resource containing Group records.
    private static final String RESOURCE_NAME = "query.xml";


    //****************************** Public Methods **************************


    /**
     * Returns fully-initialized, immutable group map.
     * @return Group map ({@link Map Map&lt;String,{@link Group Group}&gt;}), 
     *         indexed by Group id.
     */

    public Map getGroups() {
        return m_groups;
    }


    /**
     * Executes the query and wraps its result in
     * {@link QueryResult QueryResult}.
     * @throws IllegalArgumentException Exception containing human-readable
     *         reason, if the method arguments are null or invalid.
     *         Arguments, like group id or record id, must reference
     *         existing DAO objects. 
     */

    public QueryResult getQueryResult(String groupId, Query query, 
                                      Map fixedParamValues)
        throws IllegalArgumentException {

        // Offsets 0 and false flags ask for default fetch size and row limit, a non-list iterator
        // and the internal RecordRowMapper or PolymorphicRowMapper instead of the record's custom
        // mapper.
        Object[] ret = executeQuery(groupId, query, fixedParamValues,
                                     0, 0, false, false);

        // executeQuery() returns three slots: the DataIterator, the Field array in column order,
        // and the map of PolymorphicRecord objects.
        DataIterator dataIterator = (DataIterator) ret[0];

        Field[] fields = (Field[]) ret[1];
        
        Map polymorphicRecordsMap = (Map) ret[2];
        // A non-polymorphic query yields one entry at index 0; a polymorphic one yields one entry
        // per subtype with indexes 0 to len-1, so each array slot gets filled.
        int len = polymorphicRecordsMap.size();
        PolymorphicRecord[] polymorphicRecords = new PolymorphicRecord[len];

        Iterator polymorphicRecordIterator =
            polymorphicRecordsMap.values().iterator();

        while (polymorphicRecordIterator.hasNext()) {
            PolymorphicRecord polymorphicRecord = (PolymorphicRecord)
                polymorphicRecordIterator.next();
            short recordIndex = polymorphicRecord.m_recordIndex;
            // Placement goes by the record's own index rather than by map iteration order, because
            // the values come from a HashMap whose order is unrelated to the subtype order.
            polymorphicRecords[recordIndex] = polymorphicRecord;
        }

        return Friends.QueryResult_new(
            fields, polymorphicRecords, dataIterator);
    }


    /**
     * Executes SQL "insert" statement, using group and record definitions.
     */

    public void insert(String groupId, String recordId, 
                       Object[] fieldAndValues, BatchContext batchCtx,
                       int batchSize)
        throws IllegalArgumentException, DaoException {

        // Timing is only measured when FINEST logging is on, so the clock is not read otherwise.
        long time = 0;

        if (sm_logger.isLoggable(Level.FINEST)) {
            time = System.currentTimeMillis();
        }

        // fieldAndValues holds pairs: field id at even positions, its value at the next odd one,
        // so the length must be even and at least 2.
        if (groupId == null || recordId == null || fieldAndValues == null ||
            fieldAndValues.length < 2 || fieldAndValues.length % 2 != 0) {

            throw new IllegalArgumentException();
        }

        // Resolves the record in the group, or via a supertype that belongs to the group; throws
        // IllegalArgumentException when neither finds it.
        JdbcRecord record = getGroupRecord(groupId, recordId);
        Map recordFields = record.getRecordFields();

        StringBuffer sql = new StringBuffer(100);
        int fieldCount = 0;

        // Counts only non-null values, because null values are left out of the statement entirely;
        // for {"a",1,"b",null,"c",2} fieldCount is 2.
        for (int i = 1; i < fieldAndValues.length; i += 2) {
            if (fieldAndValues[i] != null) {
                ++fieldCount;
            }
        }

        Object[] params = new Object[fieldCount];
 
        sql.append("insert into ");
        sql.append(record.getFrom());
        sql.append('(');

        int paramIndex = 0;

        // Continuing that example, the loop emits columns for "a" and "c" and skips "b", giving
        // "insert into T(exprA,exprC)values(?,?)".
        for (int i = 0; i < fieldAndValues.length; i += 2) {
            Object value = fieldAndValues[i + 1];
 
            if (value != null) {
                String fieldId = (String) fieldAndValues[i];

                // A null field id is only reported for pairs whose value is non-null, since
                // null-valued pairs never reach this check.
                if (fieldId == null) {
                    String msg = StringUtil.concat( 
                        "Field-ID is null: index=", Integer.toString(i));
                    throw new IllegalArgumentException(msg);
                }

                JdbcRecordField jdbcRecordField = 
                    getJdbcRecordField(recordFields, fieldId);

                // An Enum value given for an enum-typed field skips validate(); every other
                // combination is validated and rejected with the message validate() returns.
                if (!jdbcRecordField.getField().getType().equals(
                        FieldType.ENUM_TYPE) ||
                    !(value instanceof sba.common.util.Enum)) {

                    String msg = jdbcRecordField.
                        getField().validate(value);

                    if (msg != null) {
                        throw new IllegalArgumentException(msg);
                    }
                }

                // paramIndex doubles as the "first column" test, since it only grows when a column
                // has been appended.
                if (paramIndex != 0) {
                    sql.append(',');
                }

                sql.append(jdbcRecordField.getSqlExpr());
                // The value is converted to its JDBC form in the same order as its column, so
                // params[k] matches the k-th '?'.
                params[paramIndex++] = Friends.Field_toJdbcValue(
                    jdbcRecordField.getField(), value);
            }
        }

        // The first '?' is written here and the loop adds fieldCount-1 more, so the placeholder
        // count equals fieldCount.
        sql.append(")values(?");

        for (int i = 1; i < fieldCount; i++) {
            sql.append(",?");
        }

        sql.append(')');

        if (sm_logger.isLoggable(Level.FINEST)) {
            time = System.currentTimeMillis() - time;

            String msg = StringUtil.concat("SQL generation time: ",
                Long.toString(time), " msec");

            sm_logger.finest(msg);
        }

        JdbcConnectionRef connRef = null;

        // Only records that name a connection get a resolved reference; otherwise null is passed
        // to StatementProcessor.
        if (record.getConnectionId() != null) {
            try {
                connRef = ServiceContext.getInstance().
                    getJdbcConnectionRef(record.getConnectionId());
            }
            catch (ResourceException exc) {
                throw new DaoException(exc);
            }
        }

        // The null argument stands where the select path passes a RowMapper; the batch context and
        // size are forwarded as given.
        StatementProcessor.execute(connRef, sql.toString(),
            params, null, batchCtx, batchSize);
    }


    /**
     * Returns non-pagable query result, mapped by the record's own
     * RowMapper.
     *
     * @see #getQueryResult(String,Query,Map) getQueryResult()
     *
     * @throws IllegalArgumentException Exception containing human-readable
     *         reason, if the method arguments are null or invalid.
     *         Arguments, like group id or record id, must reference
     *         existing DAO objects.
     */

    public DataIterator getDataIterator(String groupId, Query query,
                                        Map fixedParamValues,
                                        int fetchSize, int maxRows,
                                        boolean listIterator)
        throws IllegalArgumentException {
 
        // The final true makes executeQuery() clear the query's fields and use the RowMapper made
        // by the record's factory.
        Object[] ret = executeQuery(groupId, query, fixedParamValues,
                                    fetchSize, maxRows, listIterator, true);

        return (DataIterator) ret[0];
    }


	/**
	 * Returns the singleton; throws the startup exception, if the
	 * initialization failed.
	 */

	public static QueryManager getInstance() {
        // Fails fast on each call when construction failed in the static initializer, instead of
        // returning a null instance.
        if (sm_startupException != null) {
            throw sm_startupException;
        }
        
		return sm_instance;
	}


    //******************************* Private Methods ***********************


    static {
        // Maps each LogicalOperator to the SQL word appendCondition() puts between the children of
        // a composite condition.
        LOGICAL_OPERATOR_EXPRS.put(LogicalOperator.AND, "and");
        LOGICAL_OPERATOR_EXPRS.put(LogicalOperator.OR, "or");

        // Operator expressions follow the column text directly, so each either starts with a space
        // or with a comparison symbol; BETWEEN supplies two '?' marks and takes two values.
        FIELD_OPERATOR_EXPRS.put(FieldOperator.IS_NULL, " is null");
        FIELD_OPERATOR_EXPRS.put(FieldOperator.EQUAL, "=?");
        FIELD_OPERATOR_EXPRS.put(FieldOperator.NOT_EQUAL, "<>?");
        FIELD_OPERATOR_EXPRS.put(FieldOperator.LESS, "<?");
        FIELD_OPERATOR_EXPRS.put(FieldOperator.LESS_OR_EQUAL, "<=?");
        FIELD_OPERATOR_EXPRS.put(FieldOperator.GREATER, ">?");
        FIELD_OPERATOR_EXPRS.put(FieldOperator.GREATER_OR_EQUAL, ">=?");
        FIELD_OPERATOR_EXPRS.put(FieldOperator.BETWEEN, " between ? and ?");

        // The three LIKE operators share one expression; they differ only in where getLikeValue()
        // puts the '%' wildcards, and upper() on both sides makes the match case-insensitive.
        String likeExpr = " like upper(?)";
        FIELD_OPERATOR_EXPRS.put(FieldOperator.CONTAINS, likeExpr);
        FIELD_OPERATOR_EXPRS.put(FieldOperator.STARTS_WITH, likeExpr);
        FIELD_OPERATOR_EXPRS.put(FieldOperator.ENDS_WITH, likeExpr);

        // The logger is set before the instance is built, so it is available to anything running
        // after this point.
        sm_logger = LoggerUtil.getLogger(QueryManager.class);
        
        QueryManager instance = null;
        SystemException startupException = null;

        // Only XmlException is caught; any other exception from the constructor escapes the
        // initializer and the class fails to load.
        try {
            instance = new QueryManager();
            StrongReferences.add(instance);
        }    
        catch (XmlException exc) {
            startupException = new SystemException(exc);
        }
        finally {
            // Assigning in finally gives both static finals exactly one value on every path out of
            // the try.
            sm_instance = instance;
            sm_startupException = startupException;
        }
    }


    /**
     * Common implementation for {@link #getDataIterator(String,Query,Map,
     * int,int,boolean) getDataIterator()} and {@link
     * #getQueryResult(String,Query,Map) getQueryResult()}.
     */

    private Object[] executeQuery(String groupId, Query query,
                                  Map fixedParamValues,
                                  int fetchSize, int maxRows,
                                  boolean listIterator,
                                  boolean useCustomRowMapper)
        throws IllegalArgumentException {

        // Start time for the FINEST-level "SQL generation time" message; measured only when that
        // level is enabled.
        long time = 0;

        if (sm_logger.isLoggable(Level.FINEST)) {
            time = System.currentTimeMillis();
        }

        // Null group or query is rejected before any lookup; unknown ids fail later in
        // getGroupRecord() with a message.
        if (groupId == null || query == null) {
            throw new IllegalArgumentException();
        }

        JdbcRecord record = null;
        String recordId = Friends.Query_getRecordId(query);

        if (Friends.Query_getRecordId(query) != null) {
            record = getGroupRecord(groupId, recordId);
            // Binds the query to the resolved record before validate(), so validation can check
            // field ids against that record.
            query.initPostDeserialization(record);
        }

        String msg = query.validate();

        if (msg != null) {
            throw new IllegalArgumentException(msg);
        }

        // Starts with the full field map of the named record; the polymorphic branch below may
        // replace it with a merged map.
        Map recordFields = record.getRecordFields();

        String[] resultFieldIds = Friends.Query_getFieldIds(query);
        boolean polymorphic = query.isPolymorphic();

        // If user-specified RowMapper is used, fields are not specified in
        // the Query, and there is no need to filter the required SELECT
        // columns.

        if (useCustomRowMapper) {
            if (record.getRowMapperFactory() == null) {
                throw new IllegalArgumentException(
                    "Record doesn't support DataIterator");
            }

            // Clearing the fields, and the ids read from them above, makes the query select every
            // record field, for the custom RowMapper to read.
            query.setFields(null);
            // Nulling the local ids too keeps appendSelectColumns() from narrowing the select
            // list.
            resultFieldIds = null;
        }

        // An abstract record has no rows of its own, so its queries always span subtypes.
        if (record.isAbstract()) {
            polymorphic = true;
        }

        JdbcRecord[] subtypeRecords = null;
        Map polymorphicRecords = null;

        // Only records with subtypes can be polymorphic; a record without subtypes ignores the
        // polymorphic flag.
        if (record.getSubtypes() != null && polymorphic) {

            // Select the subtype records containing all condition fields.

            subtypeRecords = getSubtypeRecords(
                record, query.getCondition());

            // No record contains all condition fields.
            
            if (subtypeRecords == null) {
                // Reached when no record in the subtype tree has a subtype id and every condition
                // field missing from the base record.
                throw new IllegalArgumentException("Unknown Field");
            }

            // With a single matching subtype the query runs as a plain query on that subtype;
            // appendWhere() then restricts rows with discriminator "=?" instead of "in(...)".
            if (subtypeRecords.length == 1) {
                record = subtypeRecords[0];
                subtypeRecords = null;
                recordFields = record.getRecordFields();
                polymorphic = false;
            }
            else {

                // Map fieldId->JdbcRecordField of all subtype records.
                recordFields = new LinkedHashMap();

                // Keyed by subtype id and filled by getSubtypesInfo(), or by
                // getSubtypesSelectedFieldIndexes() when result fields are given.
                polymorphicRecords = new HashMap(subtypeRecords.length);

                getSubtypesInfo(subtypeRecords, resultFieldIds,
                    recordFields, polymorphicRecords);
            }
        }

        StringBuffer sql = new StringBuffer(100);
        List params = new ArrayList();

        sql.append("select ");

        // The returned map replaces recordFields, so the Field array and the "order by" lookups
        // use exactly the selected columns in select order.
        recordFields = appendSelectColumns(sql, recordFields,
            resultFieldIds, query.getOrder(), subtypeRecords,
            polymorphicRecords);

        sql.append(" from ");
        sql.append(record.getFrom());

        // Don't bother adding "where"-clause, if there is no "where" 
        // condition of any kind.

        if (record.getWhere() == null && 
            query.getCondition() == null && record.getSupertype() == null &&
            record.getSubtypes() == null) {

            // With no "where" clause, fixed parameters are still added, since the record's SQL may
            // hold '?' marks outside a where text.
            if (record.getParams() != null) {
                addFixedParamValues(params, 
                    record.getParams(), fixedParamValues);
            }
        }
        else {
            // The where clause covers any discriminator restriction, the record's own filter and
            // the query's condition, joined by "and".
            sql.append(" where ");

            appendWhere(sql, record, subtypeRecords, query, 
                fixedParamValues, recordFields, params);
        }

        FieldOrder[] fieldOrders = query.getOrder();

        // An empty order array is treated like a null one and no "order by" is written.
        if (fieldOrders != null && fieldOrders.length != 0) {
            sql.append(" order by ");
            appendOrderByColumns(sql, fieldOrders, recordFields);
        }

        if (sm_logger.isLoggable(Level.FINEST)) {
            time = System.currentTimeMillis() - time;
            msg = StringUtil.concat("SQL generation time: ",
                Long.toString(time), " msec");
            sm_logger.finest(msg);
        }

        try {
            // Built from the same map whose iteration gave the select columns, so fields[k]
            // describes column k+1.
            Field[] fields = toFieldArray(recordFields);
            RowMapper rowMapper;

            if (useCustomRowMapper) {
                // The factory object configured on the record yields the RowMapper; a
                // FactoryException is wrapped in SystemException below.
                rowMapper = (RowMapper) FactoryUtil.
                    getInstanceFromFactoryObject(
                        record.getRowMapperFactory(), null);
            }
            else {
                if (subtypeRecords == null) {
                    rowMapper = new RecordRowMapper(fields);
                }
                else {
                    // The polymorphic mapper gets the discriminator field and the subtype-id map,
                    // so each row can be matched to its subtype's PolymorphicRecord.
                    rowMapper = new PolymorphicRowMapper(fields, 
                        record.getSubtypeDiscriminator().getField(),
                        polymorphicRecords);
                }
            }

            JdbcConnectionRef connRef = null;

            if (record.getConnectionId() != null) {
                connRef = ServiceContext.getInstance().
                    getJdbcConnectionRef(record.getConnectionId());
            }

            // params is always a list here, so the array holds the values in '?' order.
            Object[] paramsArray = params == null ? null : params.toArray();

            DataIterator dataIterator = StatementProcessor.select(
                connRef, sql.toString(), paramsArray, rowMapper, 
                fetchSize, maxRows, listIterator);

            if (polymorphicRecords == null) {

                // Default PolymorphicRecord of a non-polymorphic query.

                polymorphicRecords = new HashMap(1);
                // The null key and index 0 give getQueryResult() one record whose field count is
                // the full select list.
                polymorphicRecords.put(null, new PolymorphicRecord(
                    (short) 0, record, (short) fields.length, null));
            }

            // Resource, DAO and factory failures become unchecked SystemException, so callers only
            // declare IllegalArgumentException.
            return new Object[] { dataIterator, fields, polymorphicRecords };
        }
        catch (ResourceException exc) {
            throw new SystemException(exc);
        }
        catch (DaoException exc) {
            throw new SystemException(exc);
        }
        catch (FactoryException exc) {
            throw new SystemException(exc);
        }
    }


    /**
     * LinkedHashMap-to-array conversion. Field ordering matters, because
     * it must match the order of the selected columns.
     */

    private Field[] toFieldArray(Map recordFields) {
        // The array size comes from the map, and the loop reads exactly that many values in the
        // map's iteration order.
        Field[] fields = new Field[recordFields.size()];
        int fieldCount = fields.length;

        Iterator recordFieldIterator = recordFields.values().iterator();

        for (int i = 0; i < fieldCount; i++) {
            RecordField recordField = (RecordField) 
                recordFieldIterator.next();
            fields[i] = recordField.getField();
        }

        return fields;
    }


    /**
     * Looks a record up directly in the group first, then among derived records; a derived record
     * is accepted only if some supertype along its chain is a record of this group.
     */
    private JdbcRecord getGroupRecord(String groupId, String recordId)
        throws IllegalArgumentException {

        Group group = (Group) m_groups.get(groupId);

        if (group == null) {
            String msg = StringUtil.concat("No such group: ", groupId);
            throw new IllegalArgumentException(msg);
        }

        // A derived record belongs to the group, if one of its supertypes
        // does.

        JdbcRecord record = (JdbcRecord) group.getRecord(recordId);

        if (record == null) {
            record = (JdbcRecord) m_derivedRecords.get(recordId);

            if (record != null) {
                JdbcRecord supertype = record;

                // Walks up the supertype chain until an ancestor id is found in the group;
                // reaching a null supertype means no ancestor belongs, so the lookup fails as "No
                // such record".
                do {
                    supertype = (JdbcRecord) supertype.getSupertype();

                    if (supertype == null) {
                        record = null;
                        break;
                    }
                }
                while (group.getRecord(supertype.getId()) == null);

            }
        }

        if (record == null) {
            String msg = StringUtil.concat("No such record: ",
                recordId, " (group: ", groupId, ")");
            throw new IllegalArgumentException(msg);
        }

        return record;
    }


    /**
     * Appends SQL-select columns (SQL expressions). Fields referenced by
     * order are selected, too.
     *
     * @param recordFields Map&lt;fieldId,RecordField&gt;
     * @param resultFieldIds Array of result field-IDs
     *
     * @return Record fields to be selected, 
     *         {@link Map Map&lt;fieldId,RecordField&gt;}
     */

    private Map appendSelectColumns(StringBuffer sql, Map recordFields, 
                                    String[] resultFieldIds, 
                                    FieldOrder[] order,
                                    JdbcRecord[] subtypeRecords,
                                    Map polymorphicRecords)
        throws IllegalArgumentException {

        // If result descriptor defines fields, append only these fields
        // and the order fields.

        if (resultFieldIds != null && resultFieldIds.length != 0) {

            // Polymorphic result needs the subtype discriminator, too.

            JdbcRecordField subtypeDiscriminator = null;

            // All subtypes share the discriminator of the first subtype, and it is added so the
            // polymorphic mapper can read each row's subtype id.
            if (subtypeRecords != null) {
                subtypeDiscriminator = subtypeRecords[0].
                    getSubtypeDiscriminator();
            }

            // Narrows the selection to the requested fields, and fills polymorphicRecords.
            recordFields = getSelectedRecordFields(recordFields, 
                resultFieldIds, order, subtypeDiscriminator);

            if (subtypeRecords != null) {
                // With explicit result fields, the per-subtype index maps are computed here
                // against the narrowed select list rather than in getSubtypesInfo().
                getSubtypesSelectedFieldIndexes(
                    subtypeRecords, recordFields, polymorphicRecords);
            }
        }

        // Without explicit result fields every field in the map becomes a column, e.g. ids name,
        // date and type (with its discriminator) give "select nameExpr,dateExpr,typeExpr".
        Iterator recordFieldsIterator = recordFields.values().iterator();
        boolean first = true;

        while (recordFieldsIterator.hasNext()) {
            JdbcRecordField jdbcRecordField = (JdbcRecordField) 
                recordFieldsIterator.next();

            if (first) {
                first = false;
            }
            else {
                sql.append(',');
            }

            sql.append(jdbcRecordField.getSqlExpr());
        }

        return recordFields;
    }


    /**
     * Writes the where clause body; the order of appends fixes the '?' order, so discriminator ids
     * go into paramValues first, then fixed parameters, then condition values.
     */
    private void appendWhere(StringBuffer sql, JdbcRecord record, 
                             JdbcRecord[] subtypeRecords, Query query,
                             Map fixedParamValues, Map recordFields, 
                             List paramValues) {

        // Restrict rows to the subtype discriminator values.

        boolean first = true;

        // Polymorphic case: one '?' per subtype, e.g. three subtypes give "discr in(?,?,?)" with
        // their three subtype ids as parameters.
        if (subtypeRecords != null) {
            sql.append(record.getSubtypeDiscriminator().getSqlExpr());
            sql.append(" in(?");

            for (int i = 0; i < subtypeRecords.length; i++) {
                if (i != 0) {
                    sql.append(",?");
                }

                paramValues.add(subtypeRecords[i].getSubtypeId());
            }

            sql.append(')');
            first = false;
        }
        else {
            // A record in a type hierarchy shares its table with related types, so rows are
            // limited to its own subtype id.
            if (record.getSupertype() != null || record.getSubtypes() != null) {
                sql.append(record.getSubtypeDiscriminator().getSqlExpr());
                sql.append("=?");
                paramValues.add(record.getSubtypeId());
                first = false;
            }
        }

        // Fixed parameters are added before the filter text and condition are written; values
        // missing from fixedParamValues raise IllegalArgumentException.
        addFixedParamValues(
            paramValues, record.getParams(), fixedParamValues);

        // Append record filter, if there is any.

        String where = record.getWhere();
        Condition condition = query.getCondition();

        // When the filter is the only clause it is written bare, with no "and" and no parentheses.
        if (first && condition == null) {
            if (where != null) {
                sql.append(where);
            }

            return;    
        }

        if (where != null) {
            if (!first) {
                appendSeparator(sql);
                sql.append("and");
            }

            // Surround the record filter with "()", unless it is already one
            // parenthesized group (its first ')' ends it, unlike "(a) or (b)") or
            // contains no "and"/"or".

            if ((where.charAt(0) == '(' && 
                 where.indexOf(')') == where.length() - 1) ||

                (where.indexOf("and") == -1 && 
                 where.indexOf("or") == -1 &&
                 where.indexOf("AND") == -1 &&
                 where.indexOf("OR") == -1)) {

                appendSeparator(sql);
                sql.append(where);
            }
            else {
                // No separator is needed before '(', so the text reads "...and(filter)".
                sql.append('(');
                sql.append(where);
                sql.append(')');
            }

            first = false;
        }

        if (condition != null) {
            if (!first) {
                appendSeparator(sql);
                sql.append("and");
            }

            // Non-polymorphic conditions look fields up in the record's full map, because
            // recordFields may have been narrowed to the selected columns.
            if (subtypeRecords == null) {

                // Non-polymorphic condition uses the record's own fields.

                recordFields = record.getRecordFields();
            } 

            // The condition follows the filter and discriminator; appendCondition() inserts spaces
            // as needed through appendSeparator().
            appendCondition(sql, paramValues, recordFields, condition);
        }
    }


    /**
     * Recursively writes a condition tree; simple conditions become column comparisons, composite
     * ones a parenthesized list joined by their logical operator.
     */
    private void appendCondition(
        StringBuffer sql, List params, Map recordFields, Condition condition)
        throws IllegalArgumentException {

        if (condition instanceof SimpleCondition) {
            appendSimpleCondition(
                sql, params, recordFields, (SimpleCondition) condition);
            return;
        }

        CompositeCondition compositeCondition = (CompositeCondition) condition;
        Condition[] conditions = compositeCondition.getConditions();

        // A single non-negated child needs no parentheses, e.g. a group holding only "a=?" is
        // written as "a=?".
        if (conditions.length == 1 && !compositeCondition.isNegated()) {
            appendCondition(sql, params, recordFields, conditions[0]);
            return;
        }

        // Negation prefixes the whole group, e.g. "not(a=? or b=?)".
        if (compositeCondition.isNegated()) {
            appendSeparator(sql);
            sql.append("not");
        }

        sql.append('(');

        for (int i = 0; i < conditions.length; i++) {
            if (i != 0) {
                // The operator word is looked up per gap; appendSeparator() then adds a space only
                // when the text ends with a word character or '?'.
                String op = (String) LOGICAL_OPERATOR_EXPRS.get(
                    compositeCondition.getOperator());

                appendSeparator(sql);
                sql.append(op);
            }

            appendCondition(sql, params, recordFields, conditions[i]);
        }

        sql.append(')');
    }


    private void appendOrderByColumns(
        StringBuffer sql, FieldOrder[] fieldOrders, Map recordFields)
        throws IllegalArgumentException {

        // Append fields in requested order. Remove duplicate fields.

        Map fieldOrderMap = new LinkedHashMap(fieldOrders.length);

        // Keyed by field id, so a repeated field keeps its first position but takes the last
        // FieldOrder, e.g. [a asc, b, a desc] becomes "a desc, b".
        for (int i = 0; i < fieldOrders.length; i++) {
            FieldOrder fieldOrder = fieldOrders[i];
            String fieldId = Friends.FieldOrder_getFieldId(fieldOrder);
            fieldOrderMap.put(fieldId, fieldOrder);
        }

        Iterator fieldOrderIterator = fieldOrderMap.values().iterator();
        boolean first = true;

        while (fieldOrderIterator.hasNext()) {
            FieldOrder fieldOrder = (FieldOrder)
                fieldOrderIterator.next();

            String fieldId =
                Friends.FieldOrder_getFieldId(fieldOrder);

            // Unknown order fields raise IllegalArgumentException with the field id.
            JdbcRecordField jdbcRecordField = getJdbcRecordField(
                recordFields, fieldId);

            if (first) {
                first = false;
            }
            else {
                sql.append(',');
            }

            sql.append(jdbcRecordField.getSqlExpr());

            // Ascending is the SQL default, so only descending order adds a keyword.
            if (fieldOrder.isDescending()) {
                sql.append(" desc");
            }
        }
    }


    /**
     * Appends "where" condition.
     *
     * @param recordFields A map &lt;String,JdbcRecordField&gt;;
     *        if N polymorphic records are specified, map contains
     *        fields from all records.
     *
     */

    private void appendSimpleCondition(StringBuffer sql, List params, 
                                       Map recordFields, 
                                       SimpleCondition simpleCondition) {

        // Looks the field up in the given map, which in the polymorphic case holds fields of all
        // subtypes.
        String fieldId = Friends.SimpleCondition_getFieldId(simpleCondition);

        JdbcRecordField jdbcRecordField = 
            getJdbcRecordField(recordFields, fieldId);

        Object[] values = simpleCondition.getValues();

        appendSeparator(sql);

        // Negation goes before the column, e.g. "not col=?" or "not upper(col) like upper(?)".
        if (simpleCondition.isNegated()) {
            sql.append("not ");
        }

        FieldOperator fieldOperator = simpleCondition.getOperator();
        byte operatorFlag = OP_NON_LIKE;

        // IN writes one '?' per value, e.g. three values give "col in(?,?,?)".
        if (fieldOperator.equals(FieldOperator.IN)) {
            sql.append(jdbcRecordField.getSqlExpr());
            values = simpleCondition.getValues();

            sql.append(" in(?");

            for (int i = 1; i < values.length; i++) {
                sql.append(",?");
            }

            sql.append(')');
        }
        else {
            // The LIKE operators are told apart here, since they share one SQL expression and
            // differ only in the parameter value.
            if (fieldOperator.equals(FieldOperator.CONTAINS)) {
                operatorFlag = OP_CONTAINS;
            }
            else if (fieldOperator.equals(FieldOperator.STARTS_WITH)) {
                operatorFlag = OP_STARTS_WITH;
            }
            else if (fieldOperator.equals(FieldOperator.ENDS_WITH)) {
                operatorFlag = OP_ENDS_WITH;
            }

            if (operatorFlag == OP_NON_LIKE) {
                sql.append(jdbcRecordField.getSqlExpr());
            }
            else {
                // Wrapping the column in upper() pairs with "like upper(?)" so both sides compare
                // in upper case.
                sql.append("upper(");
                sql.append(jdbcRecordField.getSqlExpr());
                sql.append(')');
            }

            String expr = (String) FIELD_OPERATOR_EXPRS.get(
                simpleCondition.getOperator());

            // Every non-IN operator must have an entry in FIELD_OPERATOR_EXPRS.
            assert expr != null : simpleCondition.getOperator();
            sql.append(expr);
        }

        // Each value is converted to its JDBC form and added in order, matching the '?' marks just
        // written; BETWEEN thus adds two values.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                Object val = 
                    Friends.Field_toJdbcValue(
                        jdbcRecordField.getField(), values[i]);

                if (operatorFlag != OP_NON_LIKE) {
                    // LIKE values get wildcards after conversion, so the converted value must be a
                    // String.
                    val = getLikeValue((String) val, operatorFlag);
                }

                params.add(val);
            }
        }
    }


    /**
     * Collects every field id used in a condition tree, using the map's keys as a set with null
     * values.
     */
    private void addConditionFieldIds(
        Map conditionFieldIds, Condition condition) {

        if (condition instanceof SimpleCondition) {
            SimpleCondition simpleCondition = (SimpleCondition) condition;
            String fieldId = 
                Friends.SimpleCondition_getFieldId(simpleCondition);
            conditionFieldIds.put(fieldId, null);
        }
        else {
            CompositeCondition compositeCondition =
                (CompositeCondition) condition;

            Condition[] conditions = compositeCondition.getConditions();

            for (int i = 0; i < conditions.length; i++) {
                addConditionFieldIds(conditionFieldIds, conditions[i]);
            }
        }
    }


	/**
	 * Adds SQL parameter values, defined by record fixed parameters.
	 */

	private void addFixedParamValues(List params, String[] names, Map values)
        throws IllegalArgumentException {

        // A record without fixed parameters needs nothing from the caller, even when values is
        // null.
        if (names == null || names.length == 0) {
            return;
        }
 
		// Names are required here, so a missing map is reported with all required names.
		if (values == null) {
            String msg = StringUtil.toString(names);
            msg = StringUtil.concat("Missing parameter values: ", msg);
			throw new IllegalArgumentException(msg);
		}

		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			Object value = values.get(name);

			// A null or absent value is rejected, since a parameter cannot be left unbound.
			if (value == null) {
				String msg = StringUtil.concat(
                    "Missing parameter value: ", name);
				throw new IllegalArgumentException(msg);
			}

			// Values go into params in the order of names, matching the record's '?' order.
			params.add(value);
		}
    }


    /**
     * Lookup shared by insert, select, order and condition building; an unknown id always raises
     * IllegalArgumentException naming it.
     */
    private JdbcRecordField getJdbcRecordField(
        Map recordFields, String fieldId)
        throws IllegalArgumentException {

        JdbcRecordField jdbcRecordField = (JdbcRecordField)
            recordFields.get(fieldId);

        if (jdbcRecordField == null) {
            String msg = StringUtil.concat("Unknown Field: ", fieldId);
            throw new IllegalArgumentException(msg);
        }

        return jdbcRecordField;
    }


    /**
     * Builds the narrowed select map in order: result fields, then order fields, then the
     * discriminator; the LinkedHashMap keeps the first position of a repeated id.
     */
    private Map getSelectedRecordFields(
        Map recordFields, String[] resultFieldIds, 
        FieldOrder[] fieldOrders,
        JdbcRecordField subtypeDiscriminator)
        throws IllegalArgumentException {

        // Order fields are selected together with the result fields.

        int len = resultFieldIds.length +
            (fieldOrders == null ? 0 : fieldOrders.length);

        // Sized for the worst case of no duplicates.
        Map selectedRecordFields = new LinkedHashMap(len);

        // Result fields first; duplicates are stored once.

        int i;

        for (i = 0; i < resultFieldIds.length; i++) {
            JdbcRecordField jdbcRecordField = 
                getJdbcRecordField(recordFields, resultFieldIds[i]);

            // Keyed by the field's own id, so a field requested twice occupies one column.
            selectedRecordFields.put(jdbcRecordField.getField().getId(), 
                jdbcRecordField);
        }

        if (fieldOrders != null) {
            for (i = 0; i < fieldOrders.length; i++) {

                String fieldId = Friends.FieldOrder_getFieldId(fieldOrders[i]);

                JdbcRecordField jdbcRecordField = 
                    getJdbcRecordField(recordFields, fieldId);

                selectedRecordFields.put(jdbcRecordField.getField().getId(), 
                    jdbcRecordField);
            }
        }

        if (subtypeDiscriminator != null) {
            // Added last unless already requested, in which case it keeps its earlier position.
            selectedRecordFields.put(subtypeDiscriminator.getField().getId(), 
                subtypeDiscriminator);
        }
 
        return selectedRecordFields;
    }


    /**
     * Returns the subtype records, which contain all condition fields
     * missing in the given record, or null, if there is none.
     */

    private JdbcRecord[] getSubtypeRecords(
        JdbcRecord record, Condition condition) {

        // A null map means no condition, so addSubtypeRecords() accepts every record with a
        // subtype id.
        Map conditionFieldIds = null;

        if (condition != null) {

            // Condition fields not found in the given record.

            conditionFieldIds = getConditionFieldIds(record, condition);
        }

        List subtypeRecords = new ArrayList();

        // The tree is walked depth-first from the given record itself.
        addSubtypeRecords(subtypeRecords, record, conditionFieldIds);

        JdbcRecord[] subtypeRecordsArray = null;
        int len = subtypeRecords.size();

        // An empty list becomes null, which executeQuery() reports as "Unknown Field".
        if (len != 0) {
            subtypeRecordsArray = new JdbcRecord[len];
            subtypeRecords.toArray(subtypeRecordsArray);
        }

        return subtypeRecordsArray;
    }


    /**
     * Pre-order walk: a record is listed before its subtypes, so parents precede children in the
     * result.
     */
    private void addSubtypeRecords(List subtypeRecords,
                                   JdbcRecord record, 
                                   Map conditionFields) {

        // Add the record, if it has a subtype id and contains all
        // condition fields; then recurse into its subtypes.

        if (record.getSubtypeId() != null) {

            Map recordFields = record.getRecordFields();
            boolean containsAll = true;

            if (conditionFields != null) {
                // The do-while(false) block gives a break target; a record with fewer fields than
                // needed fails at once without iterating.
                do {
                    if (recordFields.size() < conditionFields.size()) {
                        containsAll = false;
                        break;
                    }

                    Iterator conditionFieldsIterator =
                        conditionFields.keySet().iterator();

                    for (;;) {
                        if (!conditionFieldsIterator.hasNext()) {
                            break;
                        }

                        // One missing condition field rules the record out.
                        if (!recordFields.containsKey(
                                conditionFieldsIterator.next())) {

                            containsAll = false;
                            break;
                        }
                    }
                }
                while (false);
            }

            if (containsAll) {
                subtypeRecords.add(record);
            }
        }

        // Subtypes are visited even when their parent was not listed, since a subtype may add the
        // missing fields.
        Record[] subtypes = record.getSubtypes();

        if (subtypes != null) {
            for (int i = 0; i < subtypes.length; i++) {
                addSubtypeRecords(subtypeRecords,
                    (JdbcRecord) subtypes[i], conditionFields);
            }
        }
    }


    /**
     * Returns the condition field ids, which are not fields of the
     * given record.
     */

    private Map getConditionFieldIds(JdbcRecord record, Condition condition) {

        // Starts with all condition ids, then drops those the base record already has.
        Map conditionFieldIds = new HashMap();
        addConditionFieldIds(conditionFieldIds, condition);

        Map recordFields = record.getRecordFields();

        Iterator idIterator = recordFields.keySet().iterator();

        while (idIterator.hasNext()) {
            conditionFieldIds.remove(idIterator.next());
        }

        return conditionFieldIds;
    }


    /**
     * Combines the fields of all subtype records into one field set,
     * fields with the same id sharing one position. Unless result fields
     * are specified, also creates a {@link PolymorphicRecord
     * PolymorphicRecord} for each subtype, mapping its fields to the
     * positions in the combined set.
     *
     * @param polymorphicRecords Map of {@link PolymorphicRecord
     *         PolymorphicRecord}, indexed by subtype id.
     * @param subtypeFields An initialized map, subtype fields will be
     *         added to it.
     */

    private void getSubtypesInfo(JdbcRecord[] subtypeRecords,
                                 String[] resultFieldIds,
                                 Map subtypeFields,
                                 Map polymorphicRecords) {

        PolymorphicRecord polymorphicRecord = null;
        short[] indexes = null;
        short pos = 0;

        // With result fields given, the local map reference is cleared so this method only merges
        // fields; the caller's map stays empty until getSubtypesSelectedFieldIndexes() fills it.
        if (resultFieldIds != null && resultFieldIds.length != 0) {

            // Polymorphic records of explicitly chosen result fields are
            // created by getSubtypesSelectedFieldIndexes().

            polymorphicRecords = null;
        }
        
        // Merges subtype fields in subtype order, e.g. A {id,name} and B {id,name,size} give
        // positions id=0, name=1, size=2 and B indexes [0,1,2].
        for (int i = 0; i < subtypeRecords.length; i++) {
            JdbcRecord record = subtypeRecords[i];
            Map fields = record.getRecordFields();

            if (polymorphicRecords != null) {

                // First subtype's fields come first in the combined set,
                // so it needs no indexes.

                indexes = i == 0 ? null : new short[fields.size()];

                // Index and count let the result map each subtype's fields onto the merged column
                // list.
                polymorphicRecord = new PolymorphicRecord(
                    (short) i, subtypeRecords[i], (short) fields.size(),
                    indexes);

                polymorphicRecords.put(record.getSubtypeId(), 
                    polymorphicRecord);
            }

            int j = 0;

            for (Iterator fieldsIterator = fields.values().iterator();
                 fieldsIterator.hasNext(); j++) {

                JdbcRecordField field = (JdbcRecordField)
                    fieldsIterator.next();

                if (polymorphicRecords == null) {
                    // Without position tracking a repeated id keeps its first position but holds
                    // the last subtype's field.
                    subtypeFields.put(field.getField().getId(), field);
                }
                else {
                    FieldPosition fieldPosition = new FieldPosition();
                    fieldPosition.m_field = field;

                    // A field id already present keeps its position.

                    FieldPosition oldFieldPosition = (FieldPosition)
                        subtypeFields.put(field.getField().getId(),
                            fieldPosition);

                    // A new id takes the next free position; a repeated id reuses the position of
                    // its first occurrence.
                    if (oldFieldPosition == null) {
                        fieldPosition.m_position = pos++;
                    }
                    else {
                        fieldPosition.m_position = 
                            oldFieldPosition.m_position;
                    }

                    if (i != 0) {
                        // indexes[j] is the merged position of this subtype's j-th field.
                        indexes[j] = fieldPosition.m_position;
                    }
                }
            }
        }

        // Convert field positions to fields.

        if (polymorphicRecords != null) {
            // The map briefly held FieldPosition values; replacing them with fields lets later
            // code read JdbcRecordField values in position order.
            Iterator fieldsIterator = subtypeFields.entrySet().iterator();

            while (fieldsIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) fieldsIterator.next();

                FieldPosition fieldPosition = 
                    (FieldPosition) entry.getValue();

                // Entry.setValue keeps key order, so the merged select order is unchanged.
                entry.setValue(fieldPosition.m_field);
            }
        }
    }


    /**
     * Like
     * {@link #getSubtypesInfo(JdbcRecord[], String[], Map, Map)
     * getSubtypesInfo()}, but creates the polymorphic records for the
     * explicitly selected fields.
     */

    private void getSubtypesSelectedFieldIndexes(
        JdbcRecord[] subtypeRecords,
        Map selectedRecordFields,
        Map polymorphicRecords) {

        // Copies ids in select order, so position j here is column j.
        String[] selectedFieldsIds = new String[selectedRecordFields.size()];
        Iterator fieldsIterator = selectedRecordFields.keySet().iterator();

        for (int j = 0; fieldsIterator.hasNext(); j++) {
            selectedFieldsIds[j] = (String) fieldsIterator.next();
        }

        List indexesList = new ArrayList(selectedFieldsIds.length);
        PolymorphicRecord polymorphicRecord = null;
        short[] indexes = null;
        // Not reset per subtype, so after one subtype lacks a selected field, every later subtype
        // also gets an explicit index array.
        boolean containsAll = true;

        for (int i = 0; i < subtypeRecords.length; i++) {

            JdbcRecord record = subtypeRecords[i];
            Map fields = record.getRecordFields();
            indexesList.clear();

            int j;

            for (j = 0; j < selectedFieldsIds.length; j++) {
                // Collects the positions of selected fields this subtype has, e.g. selected
                // [id,size,type] with size missing gives [0,2].
                if (fields.containsKey(selectedFieldsIds[j])) {
                    indexesList.add(new Short((short) j));
                }
                else {
                    containsAll = false;
                }
            }

            if (containsAll) {

                // All selected fields present so far; no indexes needed.
                
                indexes = null;
            }
            else {
                indexes = new short[indexesList.size()];

                for (j = 0; j < indexes.length; j++) {
                    indexes[j] = ((Short) indexesList.get(j)).shortValue();
                }
            }

            // The field count is the number of selected fields present in this subtype.
            polymorphicRecord = new PolymorphicRecord((short) i,
                subtypeRecords[i], (short) indexesList.size(), indexes);

            polymorphicRecords.put(record.getSubtypeId(), polymorphicRecord);
        }
    }


    /**
     * Reads the last character, so the buffer must be non-empty; executeQuery() always starts it
     * with "select ".
     */
    private static void appendSeparator(StringBuffer sql) {

        // Separate a following word from a '?' or an SQL-identifier
        // character.

        char ch = sql.charAt(sql.length() - 1);

        // No space is added after ')', '(' or a space, e.g. "x=?" plus "and" gives "x=? and", but
        // ")and" stays joined.
        if (ch == '?' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' ||
            ch >= '0' && ch <= '9' || ch == '_') {

            sql.append(' ');
        }
    }


    /**
     * Adds '%' wildcards for LIKE: "ab" gives "%ab%" for contains, "ab%" for starts-with and "%ab"
     * for ends-with.
     */
    private static String getLikeValue(String val, byte operatorFlag) {
        // Capacity allows for up to two added wildcards.
        StringBuffer buf = new StringBuffer(val.length() + 2);

        switch (operatorFlag) {
            case OP_CONTAINS:
            case OP_ENDS_WITH:
                buf.append('%');
                break;
        }

        buf.append(val);

        switch (operatorFlag) {
            case OP_CONTAINS:
            case OP_STARTS_WITH:
                buf.append('%');
                break;
        }

        return buf.toString();
    }
    
    
    //****************************** Constructor *****************************


    /**
     * Singleton constructor. Reads in group descriptors, stores them in
     * a map (indexed by group id, a group contains one or more JDBC
     * records).
     *
     * @throws XmlException If the class fails to parse Group XML descriptors.
     */

    private QueryManager() throws XmlException {

        // Load XML resources.

        QueryXmlHandler handler = new QueryXmlHandler();
		// Parses the query.xml resource with the handler, which gathers groups and derived
		// records.
		XmlParser.parse(handler, RESOURCE_NAME, null, true);

		// The group map is wrapped read-only before getGroups() hands it out.
		m_groups = Collections.unmodifiableMap(handler.getGroups());
        m_derivedRecords = handler.getDerivedRecords();
    }

    
    //******************************** Private Types  ***************************
	
	
	private static final class FieldPosition {
		/**
		 * Pairs a field with its column position while getSubtypesInfo() merges subtype fields.
		 */
		public JdbcRecordField m_field;
		public short m_position;
	}
}
