/*
 * Builds query metadata by reading a query-definition XML document through SAX: enum types,
 * fields, records with their SQL parts, and nested groups of records. Each element is handled on
 * arrival and resolved against the maps filled by earlier elements, so enum types must precede the
 * fields that use them, fields the records that list them, a supertype record its subtypes, and
 * records the groups or LOVs that name them. The attribute overload of handleElement opens an
 * element and the data overload closes it, with m_record and m_subgroupsStack holding the element
 * being built. At end of document subtypes are linked, polymorphism rules are checked, and
 * unreferenced items are logged. The results are read through getGroups and getDerivedRecords.
 */
package sba.common.dao.jdbc.query;

import java.lang.reflect.AccessibleObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import sba.common.dao.jdbc.RowMapper;
import sba.common.dao.query.BooleanField;
import sba.common.dao.query.DateField;
import sba.common.dao.query.DateTimeField;
import sba.common.dao.query.EnumClassException;
import sba.common.dao.query.EnumType;
import sba.common.dao.query.EnumTypeField;
import sba.common.dao.query.EnumValue;
import sba.common.dao.query.Field;
import sba.common.dao.query.FieldType;
import sba.common.dao.query.Friends;
import sba.common.dao.query.Group;
import sba.common.dao.query.NumberField;
import sba.common.dao.query.Record;
import sba.common.dao.query.RecordField;
import sba.common.dao.query.StringField;
import sba.common.dao.query.TimeField;
import sba.common.dao.query.TimestampField;
import sba.common.factory.FactoryException;
import sba.common.factory.FactoryUtil;
import sba.common.logging.LoggerUtil;
import sba.common.util.Message;
import sba.common.util.StringUtil;
import sba.common.xml.SimpleHandler;
import sba.common.xml.SimpleLocator;

/**
 * SAX handler that turns each recognised element into model objects, failing with a
 * SAXParseException at the current document position on any unresolved reference, duplicate id or
 * illegal attribute combination.
 */
final class QueryXmlHandler extends SimpleHandler {

    /**
     * Only groups declared at the outermost level; nested groups are reachable solely through
     * their parents' subgroup arrays.
     */
    private Map<String, Group> m_topLevelGroups = new HashMap<String, Group>();

    /**
     * Every record declared with an extends attribute, keyed by id, in addition to its entry in
     * m_records.
     */
    private Map<String, Record> m_derivedRecords = new HashMap<String, Record>();

    /**
     * Name of the element being handled, set before dispatch so that putNonDuplicate can name the
     * element in its duplicate-entry message.
     */
    private String m_element;

    /** null for empty string. */
    private String m_messageResourceBundle;

    /**
     * Every group id at any nesting depth, so a group id must be unique across the whole document,
     * not just among siblings.
     */
    private Map<String, Group> m_groups = new HashMap<String, Group>();

    /**
     * Stores the subgroups of the group being started:
     * <ul>
     *  <li>grouping index</li>
     *  <li>value (Object[]):
     *      <ol>
     *      <li>group (Group)</li>
     *      <li>subgroups (List of Group)</li>
     *      </ol>
     *  </li>
     * </ul>
     */
    private List<Object[]> m_subgroupsStack = new ArrayList<Object[]>();

    /**
     * An id maps to null while its enum-type element is still open; the placeholder reserves the
     * id for duplicate detection and is replaced when the element closes.
     */
    private Map<String, EnumType> m_enums = new HashMap<String, EnumType>();

    /**
     * Id of the open enum-type, used when it closes to replace the placeholder in m_enums.
     */
    private String m_enumTypeId;

    /**
     * Linked so the built EnumType lists its values in document order; emptied after each
     * enum-type so value ids only need to be unique within one type.
     */
    private Map<String, EnumValue> m_enumValues = new LinkedHashMap<String, EnumValue>();

    private Map<String, Field> m_fields = new HashMap<String, Field>();

    private Map<String, Record> m_records = new HashMap<String, Record>();

    /**
     * Record whose element is open; record-field, sql, from, where and params handling all write
     * to it.
     */
    private JdbcRecord m_record;

    /**
     * Supertype to direct subtypes in declaration order, converted into subtype arrays at end of
     * document.
     */
    private Map<Record, List<Record>> m_recordSubtypes = new HashMap<Record, List<Record>>();

    /**
     * Position of each record's start element, so end-of-document checks can report an error
     * against the offending record rather than the document end.
     */
    private Map<String, Locator> m_recordLocators = new HashMap<String, Locator>();

    /**
     * Ids are added when defined and removed when referenced; whatever remains at end of document
     * is logged as unused.
     */
    private Set<String> m_unusedEnumTypes = new HashSet<String>();

    private Set<String> m_unusedFields = new HashSet<String>();

    private Set<String> m_unusedRecords = new HashSet<String>();

    private static final String DTD_RESOURCE_NAME = "query.dtd";
    private static final String DTD_SYSTEM_ID = "file:/" + DTD_RESOURCE_NAME;
    /**
     * Parameter lists may mix these separators, so "a, b;c" yields the three names a, b and c.
     */
    private static final String TOKENIZER_SEPARATORS = ",; \t\n\r\f";
    /**
     * Shared by every getId call, each of which takes a matcher of its own.
     */
    private static final Pattern sm_idPattern = Pattern.compile("^[a-zA-Z][-_a-zA-Z0-9]*$");

    private static final String ELEM_ENUMS = "enums";
    private static final String ELEM_ENUM_TYPE = "enum-type";
    private static final String ELEM_ENUM_VALUE = "enum-value";
    private static final String ELEM_FIELD = "field";
    private static final String ELEM_FIELDS = "fields";
    private static final String ELEM_FROM = "from";
    private static final String ELEM_GROUP = "group";
    private static final String ELEM_GROUP_RECORD = "group-record";
    private static final String ELEM_GROUPS = "groups";
    private static final String ELEM_PARAMS = "params";
    private static final String ELEM_RECORD_FIELD = "record-field";
    private static final String ELEM_RECORD = "record";
    private static final String ELEM_RECORDS = "records";
    private static final String ELEM_SQL = "sql";
    private static final String ELEM_WHERE = "where";
    /**
     * Passed to the superclass together with the DTD system id and resource name.
     */
    private static final String[] sm_elements = { ELEM_ENUMS, ELEM_ENUM_TYPE, ELEM_ENUM_VALUE,
            ELEM_FIELD, ELEM_FIELDS, ELEM_FROM, ELEM_GROUP, ELEM_GROUP_RECORD, ELEM_GROUPS,
            ELEM_PARAMS, ELEM_RECORD, ELEM_RECORD_FIELD, ELEM_RECORDS, ELEM_SQL, ELEM_WHERE };

    private static final String ATTR_ABSTRACT = "abstract";
    private static final String ATTR_CONDITION_REQUIRED = "condition-required";
    private static final String ATTR_CONNECTION_ID = "connection-id";
    private static final String ATTR_ENUM_CLASS = "enum-class";
    private static final String ATTR_ENUM_TYPE_ID = "enum-type-id";
    private static final String ATTR_EXTENDS = "extends";
    private static final String ATTR_ID = "id";
    private static final String ATTR_LENGTH = "length";
    private static final String ATTR_LOV = "lov";
    private static final String ATTR_MESSAGE_KEY = "message-key";
    private static final String ATTR_MESSAGE_RESOURCE_BUNDLE = "message-resource-bundle";
    private static final String ATTR_ROW_MAPPER_CLASS = "row-mapper-class";
    private static final String ATTR_SCALE = "scale";
    private static final String ATTR_SELECTION_REQUIRED = "selection-required";
    private static final String ATTR_SQL_EXPR = "sql-expr";
    private static final String ATTR_SUBTYPE_DISCRIMINATOR = "subtype-discriminator";
    private static final String ATTR_SUBTYPE_ID = "subtype-id";
    private static final String ATTR_TYPE = "type";
    private static final String VAL_BOOLEAN = "boolean";
    private static final String VAL_DATE = "date";
    private static final String VAL_DATE_TIME = "date_time";
    private static final String VAL_ENUM_CLASS = "enum_class";
    private static final String VAL_ENUM_TYPE = "enum_type";
    private static final String VAL_NUMBER = "number";
    private static final String VAL_STRING = "string";
    private static final String VAL_TIME = "time";
    private static final String VAL_TIMESTAMP = "timestamp";

    private static final Logger sm_logger = LoggerUtil.getLogger(QueryXmlHandler.class);


    //--------------------------------------------------------------------------------------------
    // Public constructors.
    //--------------------------------------------------------------------------------------------

    public QueryXmlHandler() {
        // The superclass gets the DTD coordinates and the recognised element names; this class
        // supplies only the per-element callbacks.
        super(DTD_SYSTEM_ID, null, DTD_RESOURCE_NAME, sm_elements);
    }


    //--------------------------------------------------------------------------------------------
    // Implementation of SimpleHandler.
    //--------------------------------------------------------------------------------------------

    @Override
    protected void handleElement(String qName, Attributes attributes) throws SAXException {
        // Elements without an attribute handler here (from, params, where) carry their content as
        // text and are handled by the data overload.
        m_element = qName;
        if (qName.equals(ELEM_ENUMS)) {
            handleEnums(attributes);
        } else if (qName.equals(ELEM_ENUM_TYPE)) {
            handleEnumType(attributes);
        } else if (qName.equals(ELEM_ENUM_VALUE)) {
            handleEnumValue(attributes);
        } else if (qName.equals(ELEM_FIELDS)) {
            handleFields(attributes);
        } else if (qName.equals(ELEM_FIELD)) {
            handleField(attributes);
        } else if (qName.equals(ELEM_GROUP)) {
            handleGroup(attributes);
        } else if (qName.equals(ELEM_GROUP_RECORD)) {
            handleGroupRecord(attributes);
        } else if (qName.equals(ELEM_GROUPS)) {
            handleGroups(attributes);
        } else if (qName.equals(ELEM_RECORD)) {
            handleRecord(attributes);
        } else if (qName.equals(ELEM_RECORDS)) {
            handleRecords(attributes);
        } else if (qName.equals(ELEM_RECORD_FIELD)) {
            handleRecordField(attributes);
        } else if (qName.equals(ELEM_SQL)) {
            handleSql(attributes);
        }
    }

    @Override
    protected void handleElement(String qName, String data) throws SAXException {
        // Group, record, sql and enum-type appear in both overloads: the attribute form sets up
        // the object and this form finalises it after its children.
        m_element = qName;
        if (qName.equals(ELEM_FROM)) {
            handleFrom(data);
        } else if (qName.equals(ELEM_GROUP)) {
            handleGroup();
        } else if (qName.equals(ELEM_PARAMS)) {
            handleParams(data);
        } else if (qName.equals(ELEM_RECORD)) {
            handleRecord();
        } else if (qName.equals(ELEM_SQL)) {
            handleSql();
        } else if (qName.equals(ELEM_ENUM_TYPE)) {
            handleEnumType();
        } else if (qName.equals(ELEM_WHERE)) {
            handleWhere(data);
        }
    }

    @Override
    protected void handleEndDocument() throws SAXException {
        // Subtypes must be linked first because the record checks and the indirect-use marking
        // both read getSubtypes(); warnings come last so they see the final unused sets.
        setAllRecordsSubtypes();
        checkAllRecords();
        markIndirectlyUsedRecords();
        warnUnusedElements();
    }


    //--------------------------------------------------------------------------------------------
    // Public methods.
    //--------------------------------------------------------------------------------------------

    public Map<String, Group> getGroups() {
        // Returns the live map, not a copy; it is complete only after the document has been fully
        // parsed.
        return m_topLevelGroups;
    }

    public Map<String, Record> getDerivedRecords() {
        return m_derivedRecords;
    }

    //--------------------------------------------------------------------------------------------
    // Private methods - Main handlers.
    //--------------------------------------------------------------------------------------------

    private void handleEnums(Attributes attributes) {
        saveMessageResourceBundle(attributes);
    }

    private void handleEnumType(Attributes attributes) throws SAXParseException {
        // The id must match sm_idPattern, unlike enum-value ids, which are only trimmed.
        m_enumTypeId = getId(attributes, ATTR_ID);
        // Reserves the id with a null value; a second enum-type with the same id replaces a
        // non-null entry and is rejected as a duplicate.
        putNonDuplicate(m_enums, m_enumTypeId, null);
        // Marked unused until a field resolves it through getEnumType.
        m_unusedEnumTypes.add(m_enumTypeId);
    }

    private void handleEnumType() {
        // Runs after all enum-value children, so the array holds the type's values in document
        // order.
        EnumValue[] values = new EnumValue[m_enumValues.size()];
        m_enumValues.values().toArray(values);
        EnumType enumType = Friends.EnumType_getInstance(values);
        m_enums.put(m_enumTypeId, enumType);
        // Cleared so the next enum-type starts with no values.
        m_enumValues.clear();
    }

    private void handleEnumValue(Attributes attributes) throws SAXParseException {
        String id = getAttributeValue(attributes, ATTR_ID);
        String msgKey = getAttributeValue(attributes, ATTR_MESSAGE_KEY);
        // With no message-key the value id itself is the key, upper-cased by getMessage.
        Message description = getMessage(msgKey, id);
        EnumValue enumValue = Friends.EnumValue_new(id, description);
        // Duplicate value ids within one enum type are rejected; m_element names enum-value in the
        // message.
        putNonDuplicate(m_enumValues, id, enumValue);
    }

    private void handleFields(Attributes attributes) {
        saveMessageResourceBundle(attributes);
    }

    @SuppressWarnings("null")
    private void handleField(Attributes attributes) throws SAXParseException {
        String id = getId(attributes, ATTR_ID);
        String msgKey = getAttributeValue(attributes, ATTR_MESSAGE_KEY);
        Message description = getMessage(msgKey, id);
        String type = getAttributeValue(attributes, ATTR_TYPE);
        // Assumed present; a missing type would fail the equals calls below.
        assert type != null;

        int length = 0;
        if (type.equals(VAL_NUMBER) || type.equals(VAL_STRING)) {
            // Length is mandatory and must be a positive integer for number and string fields, and
            // is forbidden on every other type.
            length = parsePositiveInt(attributes, ATTR_LENGTH, true);
        } else {
            ensureNull(attributes, ATTR_LENGTH);
        }

        int scale = 0;
        if (type.equals(VAL_NUMBER)) {
            // Scale is optional and defaults to 0, but an explicit value must be positive, since
            // parsePositiveInt rejects 0.
            scale = parsePositiveInt(attributes, ATTR_SCALE, false);
            // Scale must be smaller than length: length 10 with scale 2 passes, length 5 with
            // scale 5 fails.
            if (scale >= length) {
                String msg = StringUtil.concat("Inconsistent values for attributes: ",
                                               ATTR_LENGTH, " and ", ATTR_SCALE);
                throw new SAXParseException(msg, getDocumentLocator());
            }
        } else {
            ensureNull(attributes, ATTR_SCALE);
        }

        EnumType enumType = null;
        if (type.equals(VAL_ENUM_TYPE)) {
            String enumTypeId = getNotNullString(attributes, ATTR_ENUM_TYPE_ID);
            // The enum type must already be fully declared; an id whose enum-type is still open
            // holds a null placeholder and is reported as missing.
            enumType = getEnumType(enumTypeId);
        } else {
            ensureNull(attributes, ATTR_ENUM_TYPE_ID);
        }

        String enumClass = null;
        if (type.equals(VAL_ENUM_CLASS)) {
            // Only the class name is taken here; newField loads the enum type from it.
            enumClass = getNotNullString(attributes, ATTR_ENUM_CLASS);
        } else {
            ensureNull(attributes, ATTR_ENUM_CLASS);
        }

        Field field = newField(id, description, type, length, scale, enumType, enumClass);
        putNonDuplicate(m_fields, id, field);
        // Stays in the unused set until a record-field resolves it through getField.
        m_unusedFields.add(id);
    }

    private void handleRecords(Attributes attributes) {
        saveMessageResourceBundle(attributes);
    }

    private void handleRecord(Attributes attributes) throws SAXParseException {
        String id = getId(attributes, ATTR_ID);
        String msgKey = getAttributeValue(attributes, ATTR_MESSAGE_KEY);
        Message description = getMessage(msgKey, id);
        Record supertype = null;
        String val = getAttributeValue(attributes, ATTR_EXTENDS);
        if (val != null) {
            // The supertype must be declared earlier; it is looked up without marking it used,
            // since extending alone is not a use and markIndirectlyUsedRecords decides this later.
            supertype = getRecord(val, false);
        }

        val = getAttributeValue(attributes, ATTR_ABSTRACT);
        // Boolean.valueOf is true only for "true" in any letter case, so a missing attribute or
        // any other text makes the record concrete.
        boolean abstrct = Boolean.valueOf(val);

        String subtypeId = getAttributeValue(attributes, ATTR_SUBTYPE_ID);
        // An abstract record is never instantiated, so it may not carry a subtype id.
        if (abstrct && subtypeId != null) {
            String msg = StringUtil.concat("Incompatible attributes for record: ",
                                           ATTR_ABSTRACT, ", ", ATTR_SUBTYPE_ID);
            throw new SAXParseException(msg, getDocumentLocator());
        }
        // A concrete record that extends another needs a subtype id; concrete roots that have
        // subtypes are checked in checkAllRecords, since subtypes are unknown at this point.
        if (!abstrct && supertype != null && subtypeId == null) {
            String msg = StringUtil.concat("Missing attribute for non-abstract polymorphic record: ",
                                           ATTR_SUBTYPE_ID);
            throw new SAXParseException(msg, getDocumentLocator());
        }

        AccessibleObject rowMapperFactory = null;
        val = getAttributeValue(attributes, ATTR_ROW_MAPPER_CLASS);
        if (val != null) {
            // Resolved at parse time so a bad row mapper class fails on the record element.
            rowMapperFactory = getFactoryObject(RowMapper.class, val);
        }

        // Connection id, from, where, params and the subtype discriminator start unset and are
        // filled in by the sql, from, where, params and record-field handlers that follow.
        m_record = new JdbcRecord(id,
                                   description,
                                   abstrct,
                                   null,
                                   supertype,
                                   null,
                                   null,
                                   null,
                                   null,
                                   null,
                                   subtypeId,
                                   null,
                                   rowMapperFactory);
        putNonDuplicate(m_records, id, m_record);
        m_unusedRecords.add(id);
        if (supertype != null) {
            m_derivedRecords.put(id, m_record);
        }
        // The position is kept for the end-of-document checks in checkAllRecords.
        m_recordLocators.put(id, new SimpleLocator(getDocumentLocator()));
    }

    private void handleRecord() {
        // Runs at the record's close, after its record fields, and appends it to its supertype's
        // subtype list in declaration order.
        Record supertype = m_record.getSupertype();
        if (supertype != null) {
            List<Record> parentSubtypes = m_recordSubtypes.get(supertype);
            if (parentSubtypes == null) {
                parentSubtypes = new ArrayList<Record>();
                m_recordSubtypes.put(supertype, parentSubtypes);
            }
            parentSubtypes.add(m_record);
        }
    }

    private void handleRecordField(Attributes attributes) throws SAXParseException {
        String val = getAttributeValue(attributes, ATTR_ID);
        // The field must be declared before the record that uses it; this also marks it used.
        Field field = getField(val);
        Record supertype = m_record.getSupertype();
        // Only the direct supertype's record fields map is consulted.
        if (supertype != null && supertype.getRecordFields().containsKey(val)) {
            String msg = StringUtil.concat("Field already defined by a supertype: record=",
                                           supertype.getId(), ", field=", val);
            throw new SAXParseException(msg, getDocumentLocator());
        }

        val = getAttributeValue(attributes, ATTR_SELECTION_REQUIRED);
        boolean selectionRequired = Boolean.valueOf(val);

        val = getAttributeValue(attributes, ATTR_CONDITION_REQUIRED);
        boolean conditionRequired = Boolean.valueOf(val);

        Record lovRecord = null;
        Field lovField = null;
        val = getAttributeValue(attributes, ATTR_LOV);
        if (val != null) {
            String lovRecordId = null;
            String lovFieldId = null;
            // The value must be "record_id.field_id", split at the first dot: "customer.name"
            // gives record "customer" and field "name", while "name" (no dot) and "customer."
            // (trailing dot) are rejected.
            int dotIdx = val.indexOf('.');
            if (dotIdx != -1 && dotIdx != val.length() - 1) {
                lovRecordId = StringUtil.trim(val.substring(0, dotIdx));
                lovFieldId = StringUtil.trim(val.substring(dotIdx + 1));
            }
            if (lovRecordId == null || lovFieldId == null) {
                String msg = StringUtil.concat("Illegal value for attribute ", ATTR_LOV, ": ",
                                               val, " (format: \"record_id.field_id\")");
                throw new SAXParseException(msg, getDocumentLocator());
            }
            // The LOV record must be declared earlier and counts as used.
            lovRecord = getRecord(lovRecordId, true);
            lovField = getRecordField(lovRecord, lovFieldId, field);
        }

        String sqlExpr = getAttributeValue(attributes, ATTR_SQL_EXPR);
        if (sqlExpr == null) {
            // Without sql-expr the column expression defaults to the field id.
            sqlExpr = field.getId();
        }

        JdbcRecordField recordField = new JdbcRecordField(field,
                                                           selectionRequired,
                                                           conditionRequired,
                                                           lovRecord,
                                                           lovField,
                                                           sqlExpr);
        // Keyed by field id, so the same field listed twice in one record is rejected.
        putNonDuplicate(m_record.getRecordFields(), field.getId(), recordField);

        val = getAttributeValue(attributes, ATTR_SUBTYPE_DISCRIMINATOR);
        boolean subtypeDiscriminator = Boolean.valueOf(val);
        if (subtypeDiscriminator) {
            // Only a record without a supertype may choose the discriminator field that tells its
            // subtypes apart.
            if (m_record.getSupertype() != null) {
                String msg = StringUtil.concat("Subtype records doesn't allow this attribute: ",
                                               ATTR_SUBTYPE_DISCRIMINATOR);
                throw new SAXParseException(msg, getDocumentLocator());
            }
            m_record.setSubtypeDiscriminator(recordField);
        }
    }

    private void handleSql(Attributes attributes) throws SAXParseException {
        // Subtype records inherit the SQL of their root, so they may not declare any of their own.
        if (m_record.getSupertype() != null) {
            String msg = StringUtil.concat("Subtype records doesn't allow this element: ",
                                           ELEM_SQL);
            throw new SAXParseException(msg, getDocumentLocator());
        }

        String connectionId = getAttributeValue(attributes, ATTR_CONNECTION_ID);
        m_record.setConnectionId(connectionId);

        // From, where and params may be given as attributes of sql or as child elements, but not
        // both for the same part.
        String from = getAttributeValue(attributes, ELEM_FROM);
        handleFrom(from);

        String where = getAttributeValue(attributes, ELEM_WHERE);
        handleWhere(where);

        String paramsStr = getAttributeValue(attributes, ELEM_PARAMS);
        handleParams(paramsStr);
    }

    private void handleSql() throws SAXParseException {
        // Runs when sql closes, after any child from, where and params elements, so all three
        // parts are final.
        int paramsCount = m_record.getParams() == null ? 0 : m_record.getParams().length;
        int fromParamsCount = StringUtil.countChar(m_record.getFrom(), '?');
        int whereParamsCount = StringUtil.countChar(m_record.getWhere(), '?');
        // Every '?' placeholder needs one named parameter: where "a = ? and b = ?" with params "x,
        // y" gives 2 = 0 + 2, while params "x" fails.
        if (paramsCount != fromParamsCount + whereParamsCount) {
            String msg = StringUtil.concat(new Object[] { "Number of parameters doesn't match: ",
                                           ELEM_PARAMS, "=", String.valueOf(paramsCount),
                                           " vs. ",
                                           ELEM_FROM, "=", String.valueOf(fromParamsCount),
                                           " + ",
                                           ELEM_WHERE, "=", String.valueOf(whereParamsCount) });
            throw new SAXParseException(msg, getDocumentLocator());
        }
    }

    private void handleFrom(String from) throws SAXParseException {
        // Null means the attribute was absent on sql, in which case the text may still come from a
        // from element.
        if (from == null) {
            return;
        }

        // A second value, whether from the attribute or an earlier element, is rejected.
        ensureNotSetAsAttribute(ELEM_FROM, m_record.getFrom());
        m_record.setFrom(from);
    }

    private void handleWhere(String where) throws SAXParseException {
        if (where == null) {
            return;
        }

        ensureNotSetAsAttribute(ELEM_WHERE, m_record.getWhere());
        m_record.setWhere(where);
    }

    private void handleParams(String paramsStr) throws SAXParseException {
        if (paramsStr == null) {
            return;
        }

        String[] params = m_record.getParams();
        // Params already set means they came from an attribute; the joined list is only used for
        // the error message.
        if (params != null) {
            paramsStr = StringUtil.toString(params);
            ensureNotSetAsAttribute(ELEM_PARAMS, paramsStr);
        }

        // A list of nothing but separators yields no tokens, leaves params unset, and counts as
        // zero in handleSql.
        StringTokenizer tok = new StringTokenizer(paramsStr, TOKENIZER_SEPARATORS);
        int count = tok.countTokens();
        if (count != 0) {
            params = new String[count];
            for (int i = 0; i < params.length; i++) {
                params[i] = tok.nextToken();
            }
            m_record.setParams(params);
        }
    }

    private void handleGroups(Attributes attributes) {
        saveMessageResourceBundle(attributes);
    }

    private void handleGroup(Attributes attributes) throws SAXParseException {
        // Creates the group with no subgroups and an order-preserving records map that
        // group-record children fill.
        String id = getId(attributes, ATTR_ID);
        String msgKey = getAttributeValue(attributes, ATTR_MESSAGE_KEY);
        Message description = getMessage(msgKey, id);
        Map<String, Record> records = new LinkedHashMap<String, Record>();
        Group group = Friends.Group_new(id, description, null, records);
        putNonDuplicate(m_groups, id, group);

        // An empty stack means no enclosing group is open, so this is a top-level group.
        if (m_subgroupsStack.isEmpty()) {
            m_topLevelGroups.put(id, group);
        } else {
            Object[] parentData = m_subgroupsStack.get(m_subgroupsStack.size() - 1);
            @SuppressWarnings("unchecked")
            List<Group> parentSubgroups = (List<Group>) parentData[1];
            parentSubgroups.add(group);
        }

        // Pushed so group-record and nested group elements inside it find it on top of the stack.
        Object[] data = new Object[] { group, new ArrayList<Group>() };
        m_subgroupsStack.add(data);
    }

    private void handleGroupRecord(Attributes attributes) throws SAXParseException {
        String id = getAttributeValue(attributes, ATTR_ID);
        // The record must be declared before the group and counts as used.
        Record record = getRecord(id, true);
        // Records are added to the innermost open group; a record listed twice in the same group
        // is rejected.
        Object[] data = m_subgroupsStack.get(m_subgroupsStack.size() - 1);
        Group group = (Group) data[0];
        putNonDuplicate(group.getRecords(), id, record);
    }

    private void handleGroup() {
        // Pops the group pushed by the matching start element.
        Object[] data = m_subgroupsStack.remove(m_subgroupsStack.size() - 1);
        Group group = (Group) data[0];
        @SuppressWarnings("unchecked")
        List<Group> subgroups = (List<Group>) data[1];
        // Groups with no nested groups keep the null subgroup value given at creation rather than
        // an empty array.
        if (subgroups.size() != 0) {
            Group[] subgroupsArr = new Group[subgroups.size()];
            subgroups.toArray(subgroupsArr);
            Friends.Group_setGroups(group, subgroupsArr);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Private methods - Helpers.
    //--------------------------------------------------------------------------------------------

    private void saveMessageResourceBundle(Attributes attributes) {
        // An absent attribute clears the bundle, so a container without one does not inherit the
        // previous container's bundle.
        m_messageResourceBundle = getAttributeValue(attributes, ATTR_MESSAGE_RESOURCE_BUNDLE);
    }

    private Message getMessage(String msgKey, String defaultMsgKey)
            throws SAXParseException {
        if (msgKey == null) {
            msgKey = defaultMsgKey;
        }
        // Keys are upper-cased, so an id "order-status" without a message-key looks up
        // "ORDER-STATUS".
        msgKey = msgKey.toUpperCase();
        try {
            return sba.common.util.Friends.Message_getInstance(m_messageResourceBundle, msgKey, null);
        } catch (MissingResourceException exc) {
            String msg = StringUtil.concat("Message not found: ",
                                           m_messageResourceBundle, " => ", msgKey);
            throw new SAXParseException(msg, getDocumentLocator());
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void putNonDuplicate(Map map, Object key, Object value)
            throws SAXParseException {
        // The put happens before the check, so on a duplicate the new value has already replaced
        // the old one when the exception is thrown.
        if (map.put(key, value) != null) {
            String msg = StringUtil.concat("Duplicate entry of ", m_element, ": ", key.toString());
            throw new SAXParseException(msg, getDocumentLocator());
        }
    }

    private int parsePositiveInt(Attributes attributes, String name, boolean mandatory)
            throws SAXParseException {
        String valueStr = getAttributeValue(attributes, name);
        // Trimmed first, so " 12 " parses as 12.
        valueStr = StringUtil.trim(valueStr);
        if (valueStr == null) {
            // Only an absent value may default, and its default is 0.
            if (!mandatory) {
                return 0;
            }
            String msg = StringUtil.concat("Missing attribute: ", name);
            throw new SAXParseException(msg, getDocumentLocator());
        }
        try {
            int value = Integer.parseInt(valueStr);
            // Zero, negatives and non-numbers such as "abc" all fall through to the illegal-value
            // error.
            if (value > 0) {
                return value;
            }
        } catch (NumberFormatException exc) {
            // Reported as an illegal value below.
        }
        String msg = StringUtil.concat("Illegal value for attribute ", name, ": ", valueStr);
        throw new SAXParseException(msg, getDocumentLocator());
    }

    private String getNotNullString(Attributes attributes, String name) throws SAXParseException {
        String value = getAttributeValue(attributes, name);
        if (value == null) {
            String msg = StringUtil.concat("Missing attribute: ", name);
            throw new SAXParseException(msg, getDocumentLocator());
        }
        return value;
    }

    /**
     * Rejects an attribute that has no meaning for the field type being declared.
     */
    private void ensureNull(Attributes attributes, String name) throws SAXParseException {
        String value = getAttributeValue(attributes, name);
        if (value != null) {
            String msg = StringUtil.concat("Unsupported attribute: ", name);
            throw new SAXParseException(msg, getDocumentLocator());
        }
    }

    private void ensureNotSetAsAttribute(String element, String attrVal)
            throws SAXParseException {
        // A non-null current value means the part was already given once.
        if (attrVal != null) {
            String msg = StringUtil.concat("Value already set as attribute: ", element,
                                           " ", attrVal);
            throw new SAXParseException(msg, getDocumentLocator());
        }
    }

    private EnumType getEnumType(String enumTypeId) throws SAXParseException {
        EnumType enumType = m_enums.get(enumTypeId);
        // Also hits for the null placeholder of an enum-type that has not yet closed.
        if (enumType == null) {
            String msg = StringUtil.concat("No such enum-type: ", enumTypeId);
            throw new SAXParseException(msg, getDocumentLocator());
        }
        // Only successful lookups remove an id from the unused set.
        m_unusedEnumTypes.remove(enumTypeId);
        return enumType;
    }

    private Field getField(String fieldId) throws SAXParseException {
        Field field = m_fields.get(fieldId);
        if (field == null) {
            String msg = StringUtil.concat("No such field: ", fieldId);
            throw new SAXParseException(msg, getDocumentLocator());
        }
        m_unusedFields.remove(fieldId);
        return field;
    }

    private Record getRecord(String recordId, boolean markAsUsed) throws SAXParseException {
        Record record = m_records.get(recordId);
        if (record == null) {
            String msg = StringUtil.concat("No such record: ", recordId);
            throw new SAXParseException(msg, getDocumentLocator());
        }
        // False only when resolving a supertype for extends.
        if (markAsUsed) {
            m_unusedRecords.remove(recordId);
        }
        return record;
    }

    private Field getRecordField(Record lovRecord, String lovFieldId, Field field)
            throws SAXParseException {
        // Boolean and enum-type fields cannot take a list of values.
        if (field.getType() == FieldType.BOOLEAN || field.getType() == FieldType.ENUM_TYPE) {
            String msg = StringUtil.concat("Field type does not support LOV: '",
                                           field.getType().getDescription().getMessage(), "'");
            throw new SAXParseException(msg, getDocumentLocator());
        }

        // The LOV field must be one of the LOV record's own record fields, not just any declared
        // field.
        RecordField recordField = (RecordField) lovRecord.getRecordFields().get(lovFieldId);
        if (recordField == null) {
            String msg = StringUtil.concat("No such record field: ",
                                           lovRecord.getId(), ".", lovFieldId);
            throw new SAXParseException(msg, getDocumentLocator());
        }

        Field lovField = recordField.getField();
        // The referencing field and the LOV field must share a field type, checked by identity.
        if (lovField.getType() != field.getType()) {
            String msg = StringUtil.concat("Incompatible types between field and LOV field: '",
                                           field.getType().getDescription().getMessage(),
                                           "' vs. '",
                                           lovField.getType().getDescription().getMessage(),
                                           "'");
            throw new SAXParseException(msg, getDocumentLocator());
        }

        return lovField;
    }

    private AccessibleObject getFactoryObject(Class<?> interfaceClass, String implementorClassName)
            throws SAXParseException {
        try {
            // The interface class is passed twice, and any FactoryException becomes a parse error
            // at the record element.
            return FactoryUtil.getFactoryObject(interfaceClass,
                                                interfaceClass,
                                                implementorClassName,
                                                null);
        } catch (FactoryException exc) {
            throw new SAXParseException(exc.getMessage(), getDocumentLocator());
        }
    }

    private Field newField(String id,
                           Message description,
                           String type,
                           int length,
                           int scale,
                           EnumType enumType,
                           String enumClass)
            throws SAXParseException {
        Field field;
        if (type.equals(VAL_BOOLEAN)) {
            field = new BooleanField(id, description);
        } else if (type.equals(VAL_DATE)) {
            field = new DateField(id, description);
        } else if (type.equals(VAL_DATE_TIME)) {
            field = new DateTimeField(id, description);
        } else if (type.equals(VAL_ENUM_TYPE)) {
            field = new EnumTypeField(id, description, enumType);
        } else if (type.equals(VAL_ENUM_CLASS)) {
            // For enum_class the enumType argument is ignored and the type is built from the class
            // name instead.
            try {
                enumType = Friends.EnumType_getInstance(enumClass);
            } catch (EnumClassException exc) {
                throw new SAXParseException(exc.getMessage(), getDocumentLocator());
            }
            field = new EnumTypeField(id, description, enumType);
        } else if (type.equals(VAL_NUMBER)) {
            field = new NumberField(id, description, length, scale);
        } else if (type.equals(VAL_STRING)) {
            field = new StringField(id, description, length);
        } else if (type.equals(VAL_TIME)) {
            field = new TimeField(id, description);
        } else if (type.equals(VAL_TIMESTAMP)) {
            field = new TimestampField(id, description);
        } else {
            field = null;
            assert false : type;
        }
        return field;
    }

    private String getId(Attributes attributes, String name) throws SAXParseException {
        String value = getAttributeValue(attributes, name);
        // Rejects values that don't match sm_idPattern, e.g. ids starting with a digit.
        if (!sm_idPattern.matcher(value).matches()) {
            String msg = StringUtil.concat("Illegal value for attribute ", ATTR_ID, ": ", value);
            throw new SAXParseException(msg, getDocumentLocator());
        }
        return value;
    }

    private String getAttributeValue(Attributes attributes, String name) {
        // Every attribute read in this class is trimmed here, so surrounding whitespace never
        // matters.
        return StringUtil.trim(attributes.getValue(name));
    }

    private void setAllRecordsSubtypes() {
        // Runs once all records are known; records that are never a supertype get no subtype array
        // at all.
        Iterator recordsIterator = m_recordSubtypes.entrySet().iterator();
        while (recordsIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)recordsIterator.next();
            // Keys are supertypes taken from getSupertype(); the cast requires them to be
            // JdbcRecord instances.
            JdbcRecord jdbcRecord = (JdbcRecord)entry.getKey();
            List<Record> subtypesList = m_recordSubtypes.get(jdbcRecord);
            Record[] subtypes = new Record[subtypesList.size()];
            subtypesList.toArray(subtypes);
            Friends.Record_setSubtypes(jdbcRecord, subtypes);
        }
    }

    private void checkAllRecords() throws SAXException {
        Iterator recordsIterator = m_records.values().iterator();
        String msg = null;
        while (recordsIterator.hasNext()) {
            // Each check reads getSubtypes(), which is only set by setAllRecordsSubtypes. Records
            // that never appear as a supertype still have no subtypes array, and these checks
            // treat that as "has no subtypes".
            JdbcRecord jdbcRecord = (JdbcRecord)recordsIterator.next();
            if (jdbcRecord.isAbstract() && jdbcRecord.getSubtypes() == null) {
                msg = StringUtil.concat("Abstract record has no subtypes: ",
                                        "record=", jdbcRecord.getId());
            }

            // A subtype id only has meaning on a record that is part of a hierarchy, either as a
            // subtype or as a root with subtypes.
            if (jdbcRecord.getSupertype() == null && jdbcRecord.getSubtypes() == null &&
                jdbcRecord.getSubtypeId() != null) {
                msg = StringUtil.concat("Illegal attribute for non-polymorphic record: record=",
                                        jdbcRecord.getId(), ", attribute=", ATTR_SUBTYPE_ID);
            }

            // A concrete root with subtypes needs its own subtype id, which handleRecord could not
            // check before its subtypes were known.
            if (!jdbcRecord.isAbstract() && jdbcRecord.getSubtypes() != null &&
                jdbcRecord.getSubtypeId() == null) {
                msg = StringUtil.concat("Missing attribute for non-abstract polymorphic record: record=",
                                        jdbcRecord.getId(), ", attribute=", ATTR_SUBTYPE_ID);
            }

            // Any record in a hierarchy, root or subtype, may not name its own row mapper.
            if ((jdbcRecord.getSupertype() != null || jdbcRecord.getSubtypes() != null) &&
                jdbcRecord.getRowMapperFactory() != null) {
                msg = StringUtil.concat("Illegal attribute for polymorphic record: record=",
                                        jdbcRecord.getId(), ", attribute=", ATTR_ROW_MAPPER_CLASS);
            }

            // When one record breaks several rules, the last matching rule's message is reported;
            // any message stops the loop, so msg is still null for the next record.
            if (msg != null) {
                Locator locator = m_recordLocators.get(jdbcRecord.getId());
                // Reported at the record's own start element via the locator saved in
                // handleRecord.
                throw new SAXParseException(msg, locator);
            }
        }
    }

    private void markIndirectlyUsedRecords() {
        Iterator iterator = m_records.values().iterator();
        Set<String> indirectlyUsed = new HashSet<String>();
        while (iterator.hasNext()) {
            Record record = (Record)iterator.next();
            // Only records referenced directly by a group, an LOV or a record field start the
            // walk.
            if (m_unusedRecords.contains(record.getId())) {
                continue;
            }

            // Every ancestor up the supertype chain counts as used: if C extends B extends A and C
            // is used, A and B are marked.
            for (Record supertype = record.getSupertype();
                    supertype != null;
                    supertype = supertype.getSupertype()) {
                indirectlyUsed.add(supertype.getId());
            }
            // Every descendant counts as used too.
            markUsedSubtypeRecords(record.getSubtypes(), indirectlyUsed);
        }

        // Removal is deferred so the loop above starts only from directly used records: with B
        // used, its supertype A is marked, but A's other subtype D is not.
        iterator = indirectlyUsed.iterator();
        while (iterator.hasNext()) {
            m_unusedRecords.remove(iterator.next());
        }
    }

    /**
     * Recurses depth-first through the whole subtype tree; a null array means a record with no
     * subtypes.
     */
    private void markUsedSubtypeRecords(Record[] subtypes, Set<String> indirectlyUsed) {
        if (subtypes != null) {
            for (int i = 0; i < subtypes.length; i++) {
                Record subtype = subtypes[i];
                indirectlyUsed.add(subtype.getId());
                markUsedSubtypeRecords(subtype.getSubtypes(), indirectlyUsed);
            }
        }
    }

    private void warnUnusedElements() {
        // Alternating label and set pairs, read two at a time.
        Object[] unusedData = new Object[] {
                "Unused EnumTypes: ", m_unusedEnumTypes,
                "Unused Fields: ", m_unusedFields,
                "Unused Records: ", m_unusedRecords
            };
        for (int i = 0; i < unusedData.length; i += 2) {
            String msg = (String) unusedData[i];
            @SuppressWarnings("unchecked")
            Set<String> unusedElements = (Set<String>) unusedData[i + 1];
            // Empty categories produce no warning, so a fully used document logs nothing.
            if (unusedElements.size() == 0) {
                continue;
            }

            // Each non-empty category becomes one warning that lists all its unused ids.
            msg = StringUtil.concat(msg, StringUtil.toString(unusedElements));
            sm_logger.warning(msg);
        }
    }

}
