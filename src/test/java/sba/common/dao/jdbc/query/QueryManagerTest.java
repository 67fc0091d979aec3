/*
 * Checks QueryManager as loaded from query.xml: the "main" group with its records, fields, enum
 * types and subtypes, rejection of faulty XML, queries with fields, conditions and orders,
 * polymorphic queries over the vehicle subtypes, data iterators through a record's row mapper, and
 * inserts made directly or in a batch. Each test resets the test database and opens a
 * user-transaction service context, which is closed afterwards. The helpers rec, f, c and cc build
 * records, fields and conditions from "main", while rows and persons drain a QueryResult into
 * "record:name" strings for comparison.
 */
package sba.common.dao.jdbc.query;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.junit.*;

import sba.common.TestDb;
import sba.common.dao.BatchContext;
import sba.common.dao.DataIterator;
import sba.common.dao.jdbc.StatementProcessor;
import sba.common.dao.query.*;
import sba.common.dao.query.Record;
import sba.common.resource.ServiceContext;
import sba.common.resource.TransAttribute;
import sba.common.xml.XmlException;
import sba.common.xml.XmlParser;

public class QueryManagerTest {

    /**
     * Both fields are looked up when each test instance is built, before open() runs.
     */
    private final QueryManager m_qm = QueryManager.getInstance();
    private final Group m_main = (Group) m_qm.getGroups().get("main");

    @Before
    public void open() throws Exception {
        // The reset runs before every test here, since insert and polymorphicQuery change the data
        // that other tests read.
        TestDb.reset();
        ServiceContext._openServiceContext(TransAttribute.USER_TRANSACTION, null);
    }

    @After
    public void close() {
        ServiceContext._closeServiceContext(false);
    }

    private JdbcRecord rec(String id) {
        return (JdbcRecord) m_main.getRecord(id);
    }

    private Field f(String rec, String id) {
        // Searches the record fields of every subtype too, so f("vehicle", "wheels") finds a field
        // that only a subtype has, then returns the Field behind the RecordField.
        return ((RecordField) rec(rec).getAllSubtypesRecordFields().get(id)).getField();
    }

    private SimpleCondition c(String rec, String id, FieldOperator op, boolean neg, Object... vals) {
        // The helper takes neg before the values, but the constructor takes the values first and
        // the negation flag last.
        return new SimpleCondition(f(rec, id), op, vals, neg);
    }

    private static CompositeCondition cc(LogicalOperator op, boolean neg, Condition... cs) {
        return new CompositeCondition(op, cs, neg);
    }

    /**
     * Consumes the result to its end and closes it, so the QueryResult cannot be read again
     * afterwards.
     */
    private static List<String> rows(QueryResult qr, String fieldId) throws Exception {
        List<String> l = new ArrayList<String>();
        while (qr.hasNext()) {
            qr.next();
            l.add(qr.getRecord().getId() + ":" + qr.getValue(fieldId));
        }
        qr.close();
        return l;
    }

    private String persons(Condition cond) throws Exception {
        Query q = new Query(rec("person"));
        q.setCondition(cond);
        q.setOrder(new FieldOrder[] { new FieldOrder(f("person", "id"), false) });
        // An order flag of false gives ascending ids (queryResult's true on name puts Bob before
        // Ann); the "person:" prefix is stripped so the result reads like "[Ann, Bob, Cid]".
        return rows(m_qm.getQueryResult("main", q, null), "name").toString().replace("person:", "");
    }

    @Test
    public void loadsQueryXml() {
        // "main" is the only top-level group; "Sub group" is nested inside it.
        assertEquals(Collections.singleton("main"), m_qm.getGroups().keySet());
        assertEquals("Sub group", m_main.getGroups()[0].getDescription().getMessage());
        assertEquals("Name", f("person", "name").getDescription().getMessage());
        List<String> types = new ArrayList<String>();
        for (Object rf : rec("person").getRecordFields().values()) {
            types.add(((RecordField) rf).getField().getType().getId());
        }
        assertEquals(Arrays.asList("NUMBER", "STRING", "BOOLEAN", "DATE", "DATE_TIME", "TIME", "TIMESTAMP",
            "ENUM_TYPE", "ENUM_TYPE", "NUMBER", "STRING"), types);
        NumberField salary = (NumberField) f("person", "salary");
        // validate returns null for a valid value and a message otherwise: 123456.78 passes,
        // 1234567.8 has seven integer digits and 1.234 has three decimals, so both fail.
        assertNull(salary.validate(new BigDecimal("123456.78")));
        assertNotNull(salary.validate(new BigDecimal("1234567.8")));
        assertNotNull(salary.validate(new BigDecimal("1.234")));
        assertEquals("RETIRED", ((EnumTypeField) f("person", "status")).getEnumType().valueOf("R")
            .getDescription().getMessage());
        assertEquals("HIGH", ((EnumTypeField) f("person", "priority")).getEnumType().getValues()[1].getId());
        JdbcRecord pid = rec("person-in-dept");
        // The record's fixed SQL parts: the table, a WHERE with one placeholder filled from the
        // "dept" parameter, and the "other" connection.
        assertEquals(Arrays.asList("person", "dept = ?", "dept", "other"),
            Arrays.asList(pid.getFrom(), pid.getWhere(), pid.getParams()[0], pid.getConnectionId()));
        assertNotNull(pid.getRowMapperFactory());
        JdbcRecord vehicle = rec("vehicle");
        assertTrue(vehicle.isAbstract());
        assertEquals("kind", vehicle.getSubtypeDiscriminator().getField().getId());
        // Subtype index 1 is the boat, with subtype id B; its fields include the inherited id,
        // kind, name and owner, plus sail, which is read from the sail_area column.
        JdbcRecord boat = (JdbcRecord) vehicle.getSubtypes()[1];
        assertEquals("B", boat.getSubtypeId());
        assertEquals("[id, kind, name, owner, sail]", boat.getRecordFields().keySet().toString());
        assertEquals("sail_area", ((JdbcRecordField) boat.getRecordFields().get("sail")).getSqlExpr());
        assertSame(rec("person"), ((RecordField) vehicle.getRecordFields().get("owner")).getLovRecord());
    }

    @Test
    public void faultyQueryXmlIsRejected() throws Exception {
        String good = new String(getClass().getResourceAsStream("/query.xml").readAllBytes(), "UTF-8");
        // Each case gives the text to find, its faulty replacement, and a fragment of the
        // XmlException message expected for it.
        String[][] cases = {
            { "length=\"8\" scale=\"2\"", "length=\"2\" scale=\"2\"", "length and scale" },
            { "<field id=\"dept\"", "<field id=\"name\"", "Duplicate entry of field: name" },
            { "<record-field id=\"salary\"/>", "<record-field id=\"bonus\"/>", "No such field: bonus" },
            { "<params>dept</params>", "<params>dept x</params>", "Number of parameters doesn't match" } };
        Path dir = Files.createTempDirectory("qxml");
        for (String[] fault : cases) {
            // Guards that the original text is present, so the replace really alters the file.
            assertTrue(good.contains(fault[0]));
            Files.write(dir.resolve("query.xml"), good.replace(fault[0], fault[1]).getBytes("UTF-8"));
            // With a null parent, the loader finds query.xml only in the temp directory and not
            // the good copy on the test classpath.
            try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, null)) {
                XmlParser.parse(new QueryXmlHandler(), "query.xml", loader, true);
                fail(fault[2]);
            } catch (XmlException exc) {
                assertTrue(exc.getMessage(), exc.getMessage().contains(fault[2]));
            }
        }
    }

    @Test
    public void queryResult() throws Exception {
        Query q = new Query(rec("person"));
        q.setFields(new Field[] { f("person", "id"), f("person", "name"), f("person", "status") });
        // A negated IS_NULL keeps rows whose status is set, Bob and Ann, ordered by name
        // descending; Cid's status is null.
        q.setCondition(c("person", "status", FieldOperator.IS_NULL, true));
        q.setOrder(new FieldOrder[] { new FieldOrder(f("person", "name"), true) });
        QueryResult qr = m_qm.getQueryResult("main", q, null);
        assertEquals(3, qr.getFieldCount());
        qr.next();
        assertEquals("Bob", qr.getValue("name"));
        // getValue accepts either a field id or a short position within the selected fields.
        assertEquals(2, ((Number) qr.getValue((short) 0)).intValue());
        assertEquals("{id=2, name=Bob, status=RETIRED}", qr.toStringRecord());
        qr.next();
        assertEquals("Ann", qr.getValue((short) 1));
        assertFalse(qr.hasNext());
        qr.close();
        // Each pair holds a condition and the names it leaves, in ascending id order. CONTAINS
        // "I", STARTS_WITH "a" and ENDS_WITH "B" match regardless of case. A negated OR of name =
        // Ann and id = 2 leaves Cid. The last condition, (dept = dev and id > 1) or name != Ann,
        // leaves Bob and Cid.
        Object[][] conds = {
            { c("person", "id", FieldOperator.IN, false, 1, 3), "[Ann, Cid]" },
            { c("person", "id", FieldOperator.BETWEEN, false, 2, 3), "[Bob, Cid]" },
            { c("person", "name", FieldOperator.CONTAINS, false, "I"), "[Cid]" },
            { c("person", "name", FieldOperator.STARTS_WITH, false, "a"), "[Ann]" },
            { c("person", "name", FieldOperator.ENDS_WITH, false, "B"), "[Bob]" },
            { cc(LogicalOperator.OR, true, c("person", "name", FieldOperator.EQUAL, false, "Ann"),
                c("person", "id", FieldOperator.EQUAL, false, 2)), "[Cid]" },
            { cc(LogicalOperator.AND, true, c("person", "id", FieldOperator.EQUAL, false, 2)), "[Ann, Cid]" },
            { cc(LogicalOperator.OR, false, cc(LogicalOperator.AND, false,
                c("person", "dept", FieldOperator.EQUAL, false, "dev"),
                c("person", "id", FieldOperator.GREATER, false, 1)),
                c("person", "name", FieldOperator.EQUAL, true, "Ann")), "[Bob, Cid]" } };
        for (Object[] cond : conds) {
            assertEquals(cond[1], persons((Condition) cond[0]));
        }
        // fixed params of the sub group's record, found through "main"
        Query fixed = new Query(rec("person-in-dept"));
        // The map fills the record's "dept = ?" with dev, and the condition's "D" still matches
        // "dev", so Ann and Cid remain.
        fixed.setCondition(c("person-in-dept", "dept", FieldOperator.STARTS_WITH, false, "D"));
        fixed.setOrder(new FieldOrder[] { new FieldOrder(f("person", "id"), false) });
        assertEquals(Arrays.asList("person-in-dept:Ann", "person-in-dept:Cid"),
            rows(m_qm.getQueryResult("main", fixed, Collections.singletonMap("dept", "dev")), "name"));
        // a record filter of two parenthesized parts joined by "or" is and-ed whole with the condition
        Query either = new Query(rec("active-or-unset"));
        either.setCondition(c("active-or-unset", "id", FieldOperator.GREATER, false, 1));
        assertEquals(Arrays.asList("active-or-unset:Cid"), rows(m_qm.getQueryResult("main", either, null), "name"));

        // This Record is built outside the XML, so "main" does not know it.
        Query unknownRecord = new Query(new Record("nope", null, false, null, null, null));
        Query unknownField = new Query(rec("person"));
        unknownField.setFields(new Field[] { f("vehicle", "wheels") });
        Query invalid = new Query(rec("person"));
        // BETWEEN is given one value instead of two.
        invalid.setCondition(c("person", "id", FieldOperator.BETWEEN, false, 1));
        Query unselected = new Query(rec("person"));
        unselected.setFields(new Field[] { f("person", "name") });
        // validate reports these problems as message text: id must be among the selected fields,
        // and person-in-dept needs dept in its condition.
        assertEquals("Selection-required field not selected: id", unselected.validate());
        assertEquals("Condition-required field not in condition: dept", new Query(rec("person-in-dept")).validate());
        // Each pair is a group id and a query; an unknown group, an unknown record, a field of
        // another record and an invalid condition are each refused.
        Object[][] bad = { { "nope", q }, { "main", unknownRecord }, { "main", unknownField },
            { "main", invalid } };
        for (Object[] b : bad) {
            assertThrows(IllegalArgumentException.class,
                () -> m_qm.getQueryResult((String) b[0], (Query) b[1], null));
        }
    }

    @Test
    public void polymorphicQuery() throws Exception {
        // vehicles are read from the "other" connection, which their subtypes share
        StatementProcessor.execute(null, "DELETE FROM vehicle", null, null);
        Query q = new Query(rec("vehicle"));
        q.setOrder(new FieldOrder[] { new FieldOrder(f("vehicle", "id"), false) });
        QueryResult qr = m_qm.getQueryResult("main", q, null);
        // Each row reports its concrete subtype record, and both the car and the boat carry five
        // fields.
        assertTrue(qr.isPolymorphic());
        qr.next();
        assertEquals("car", qr.getRecord().getId());
        assertEquals(5, qr.getFieldCount());
        assertEquals(4, ((Number) qr.getValue("wheels")).intValue());
        qr.next();
        assertEquals("boat", qr.getRecord().getId());
        assertEquals(5, qr.getFieldCount());
        assertEquals(new BigDecimal("7.1"), qr.getValue("sail"));
        // getUnionValue gives null for a field that the row's subtype lacks; position 2 of the
        // union holds the name.
        assertNull(qr.getUnionValue("wheels"));
        assertEquals("Laser", qr.getUnionValue((short) 2));
        qr.next();
        assertEquals("Trike", qr.getValue("name"));
        assertNull(qr.getUnionValue("sail"));
        qr.close();

        // Only name and sail are selected, yet id and kind are appended to each row, and the car
        // row has no sail.
        q.setFields(new Field[] { f("vehicle", "name"), f("vehicle", "sail") });
        qr = m_qm.getQueryResult("main", q, null);
        qr.next();
        assertEquals("{name=Mini, id=1, kind=C}", qr.toStringRecord());
        qr.next();
        assertEquals("{name=Laser, sail=7.1, id=2, kind=B}", qr.toStringRecord());
        qr.close();

        q.setFields(null);
        q.setCondition(c("vehicle", "wheels", FieldOperator.LESS, false, 5));
        qr = m_qm.getQueryResult("main", q, null);
        assertTrue(qr.isPolymorphic()); // car and its subtype truck, though the query is not flagged
        assertEquals(Arrays.asList("car:Mini", "car:Trike", "truck:Van"), rows(qr, "name"));
        // sail exists only on boats, so the result covers one record and is not polymorphic.
        q.setCondition(c("vehicle", "sail", FieldOperator.GREATER, false, 1));
        qr = m_qm.getQueryResult("main", q, null);
        assertFalse(qr.isPolymorphic());
        assertEquals(Arrays.asList("boat:Laser"), rows(qr, "name"));
    }

    @Test
    public void dataIteratorThroughRowMapper() throws Exception {
        Query q = new Query(rec("person-in-dept"));
        q.setCondition(c("person-in-dept", "dept", FieldOperator.EQUAL, false, "dev"));
        q.setOrder(new FieldOrder[] { new FieldOrder(f("person", "id"), true) });
        q.setFields(new Field[] { f("person-in-dept", "id") }); // the row mapper still gets every field
        // The map supplies the record's dept parameter; NameRowMapper turns each row into its
        // name, giving Cid then Ann in descending id order.
        DataIterator it = m_qm.getDataIterator("main", q, Collections.singletonMap("dept", "dev"), 0, 0, false);
        List<Object> names = new ArrayList<Object>();
        while (it.hasNext()) {
            names.add(it.next());
        }
        it.close();
        assertEquals(Arrays.asList("Cid", "Ann"), names);
        // A plain person query is refused by getDataIterator.
        assertThrows(IllegalArgumentException.class,
            () -> m_qm.getDataIterator("main", new Query(rec("person")), null, 0, 0, false));
    }

    @Test
    public void insert() throws Exception {
        // Values are given as alternating field ids and values; a null context with size 0 inserts
        // at once.
        Object status = ((EnumTypeField) f("person", "status")).getEnumType().valueOf("A");
        m_qm.insert("main", "person", new Object[] { "id", 4, "name", "Dan", "status", status,
            "priority", Priority.HIGH, "dept", null }, null, 0);
        assertEquals("[Ann, Bob, Cid, Dan]", persons(null));
        Query q = new Query(rec("person"));
        q.setCondition(c("person", "id", FieldOperator.EQUAL, false, 4));
        QueryResult qr = m_qm.getQueryResult("main", q, null);
        qr.next();
        // The stored code reads back as the very same enum instance, and priority comes back as an
        // EnumValue with id HIGH.
        assertSame(status, qr.getValue("status"));
        assertEquals("HIGH", ((EnumValue) qr.getValue("priority")).getId());
        qr.close();

        BatchContext ctx = StatementProcessor.getBatchContext();
        // With a batch context and size 10, both inserts wait until executeBatch, so the list
        // below is still four names.
        m_qm.insert("main", "person", new Object[] { "id", 5, "name", "Eve" }, ctx, 10);
        m_qm.insert("main", "person", new Object[] { "id", 6, "name", "Fay" }, ctx, 10);
        assertEquals("[Ann, Bob, Cid, Dan]", persons(null));
        ctx.executeBatch();
        assertEquals("[Eve, Fay]", persons(c("person", "id", FieldOperator.GREATER, false, 4)));

        // A number given for the string field name is refused.
        assertThrows(IllegalArgumentException.class,
            () -> m_qm.insert("main", "person", new Object[] { "id", 7, "name", 7 }, null, 0));

        // person-in-dept reads and writes the "other" connection's database
        m_qm.insert("main", "person-in-dept", new Object[] { "id", 7, "name", "Gus", "dept", "dev" }, null, 0);
        assertEquals("[Ann, Bob, Cid, Dan, Eve, Fay]", persons(null));
        Query q2 = new Query(rec("person-in-dept"));
        q2.setCondition(c("person-in-dept", "dept", FieldOperator.GREATER, false, "a"));
        q2.setOrder(new FieldOrder[] { new FieldOrder(f("person", "id"), false) });
        // With dept set to dev, the condition dept > "a" leaves Ann, Cid and the newly inserted
        // Gus on that database.
        assertEquals(Arrays.asList("person-in-dept:Ann", "person-in-dept:Cid", "person-in-dept:Gus"),
            rows(m_qm.getQueryResult("main", q2, Collections.singletonMap("dept", "dev")), "name"));
    }
}
