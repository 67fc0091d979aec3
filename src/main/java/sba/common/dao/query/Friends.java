package sba.common.dao.query;

import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import sba.common.dao.DataIterator;
import sba.common.util.Message;

/**
 * Access of other framework packages to the package-private members of this package.
 */
public final class Friends {

	/** See {@link Field#map}. */
	public static Object Field_map(Field field, ResultSet rs, int columnIndex) throws SQLException {
		return field.map(rs, columnIndex);
	}

	/** See {@link Field#write(DataOutput, ResultSet, int)}. */
	public static void Field_write(Field field, DataOutput dataOutput, ResultSet rs, int columnIndex) throws SQLException, IOException {
		field.write(dataOutput, rs, columnIndex);
	}

	/** See {@link Field#toJdbcValue}. */
	public static Object Field_toJdbcValue(Field field, Object value) {
		return field.toJdbcValue(value);
	}

	/** Constructs a group; records are kept as given. */
	public static Group Group_new(String id, Message description, Group[] groups, Map records) {
		return new Group(id, description, groups, records);
	}

	/** Sets the subgroups of a group. */
	public static void Group_setGroups(Group group, Group[] groups) {
		group.setGroups(groups);
	}

	/** Sets the direct subtypes of a record. */
	public static void Record_setSubtypes(Record record, Record[] subtypes) {
		record.setSubtypes(subtypes);
	}

	/** Constructs an enum type of values in their order. */
	public static EnumType EnumType_getInstance(EnumValue[] values) {
		return new EnumType(values);
	}

	/** See {@link EnumType#getInstance(String)}. */
	public static EnumType EnumType_getInstance(String enumClass) throws EnumClassException {
		return EnumType.getInstance(enumClass);
	}

	/** Constructs an enum value. */
	public static EnumValue EnumValue_new(String id, Message description) {
		return new EnumValue(id, description);
	}

	/** Gets the field ID of an order. */
	public static String FieldOrder_getFieldId(FieldOrder fieldOrder) {
		return fieldOrder.getFieldId();
	}

	/** Gets the field ID of a condition. */
	public static String SimpleCondition_getFieldId(SimpleCondition simpleCondition) {
		return simpleCondition.getFieldId();
	}

	/** Gets the record ID of a query. */
	public static String Query_getRecordId(Query query) {
		return query.getRecordId();
	}

	/** Gets the IDs of the fields a query selects, null when no fields were set. */
	public static String[] Query_getFieldIds(Query query) {
		return query.getFieldIds();
	}

	/** Constructs a query result on the server side. */
	public static QueryResult QueryResult_new(Field[] unionFields, PolymorphicRecord[] polymorphicRecords, DataIterator dataIterator) {
		return new QueryResult(unionFields, polymorphicRecords, dataIterator);
	}

	private Friends() {
	}

}
