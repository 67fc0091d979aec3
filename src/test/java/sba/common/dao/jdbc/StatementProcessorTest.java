/*
 * Exercises the static helpers of StatementProcessor against the H2 test database, which TestDb
 * resets once for the whole class. Before each test a user-transaction service context is opened
 * and its JDBC connection ref kept in m_ref, and after each test that context is closed. The tests
 * cover reading rows, unique reads and existence checks, executing with each parameter kind
 * including callable out and in-out parameters, argument and SQL error reporting, and batching of
 * repeated SQL. Calls pass either m_ref or null, and the assertions expect the same data both
 * ways.
 */
package sba.common.dao.jdbc;

import static org.junit.Assert.*;
import static sba.common.dao.jdbc.StatementProcessor.*;

import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.*;

import org.junit.*;

import sba.common.TestDb;
import sba.common.dao.*;
import sba.common.exc.SystemException;
import sba.common.resource.*;
import sba.common.util.*;

public class StatementProcessorTest {

    /**
     * Maps each row to its first column, so the iterators and unique reads below yield bare values
     * such as "Bob".
     */
    private static final RowMapper FIRST = rs -> rs.getObject(1);
    private JdbcConnectionRef m_ref;

    /** Called by H2 as the alias SP_TWICE. */
    public static int twice(int x) {
        return 2 * x;
    }

    @BeforeClass
    public static void reset() throws Exception {
        // The reset runs once per class, so the tests share its data: persons Ann, Bob and Cid
        // with ids 1 to 3.
        TestDb.reset();
    }

    @Before
    public void open() throws Exception {
        // m_ref can only be taken after this open, because it comes from the context just made
        // current.
        ServiceContext._openServiceContext(TransAttribute.USER_TRANSACTION, null);
        m_ref = ServiceContext.getInstance().getJdbcConnectionRef();
    }

    @After
    public void close() {
        ServiceContext._closeServiceContext(false);
    }

    @Test
    public void selectsRows() throws Exception {
        // A null ref is given here, and the result matches what the m_ref calls return; id > 1
        // leaves Bob and Cid in id order.
        DataIterator it = select(null, "SELECT name FROM person WHERE id > ? ORDER BY id",
                new Object[] {1}, FIRST);
        assertEquals("Bob", it.next());
        assertEquals("Cid", it.next());
        assertFalse(it.hasNext());
        // With the numbers 1 and 2, the iterator yields the first two of the three ordered rows,
        // Ann and Bob, and then stops.
        it = select(m_ref, "SELECT name FROM person ORDER BY id", null, FIRST, 1, 2, false);
        assertEquals("Ann", it.next());
        assertEquals("Bob", it.next());
        assertFalse(it.hasNext());
        try {
            // The trailing true flag is refused with a SystemException whose message is "Not
            // implemented".
            select(m_ref, "SELECT 1", null, FIRST, true);
            fail();
        } catch (SystemException exc) {
            assertEquals("Not implemented", exc.getMessage());
        }
        String sql = "SELECT name FROM person WHERE dept = ?";
        // selectUnique gives null when no row matches (hr), the single value when one row matches
        // (ops), and throws UnexpectedRowCountException when more than one row matches (dev).
        assertNull(selectUnique(m_ref, sql, new Object[] {"hr"}, FIRST));
        assertEquals("Bob", selectUnique(null, sql, new Object[] {"ops"}, FIRST));
        try {
            selectUnique(m_ref, sql, new Object[] {"dev"}, FIRST);
            fail();
        } catch (UnexpectedRowCountException exc) {
        }
        assertTrue(exists(null, sql, new Object[] {"dev"}));
        assertFalse(exists(m_ref, sql, new Object[] {"hr"}));
    }

    @Test
    public void executesWithEachParameterKind() throws Exception {
        // The table is dropped first so that the CREATE succeeds even if an earlier run left it
        // behind.
        execute(m_ref, "DROP TABLE IF EXISTS sp_kinds", null, null);
        execute(m_ref, "CREATE TABLE sp_kinds(v VARCHAR(9), n INT, c TIMESTAMP, d TIMESTAMP,"
                + " t TIME, b DECIMAL(30))", null, null);
        // The calendar is set to 2020-01-02 03:04:05; date is one day (86400000 ms) later, and
        // time holds the same instant as the calendar.
        Calendar cal = DateUtil.newEpochCalendar();
        cal.set(2020, 0, 2, 3, 4, 5);
        Date date = new Date(cal.getTimeInMillis() + 86400000L);
        Time time = new Time(cal.getTimeInMillis());
        BigInteger big = new BigInteger("123456789012345678901234");
        int[] count = {-1};
        // Six kinds of argument are bound here: a String, a NullArgument typed as INTEGER, a
        // PlainJavaObjectConvertible yielding the Calendar, a java.util.Date, a Time and a
        // BigInteger. The handler records the update count, which is 1.
        execute(null, "INSERT INTO sp_kinds VALUES (?, ?, ?, ?, ?, ?)", new Object[] {"v",
                new NullArgument(Types.INTEGER), (PlainJavaObjectConvertible) () -> cal, date, time,
                big}, c -> count[0] = c);
        assertEquals(1, count[0]);
        // the Time was moved onto 1970-01-01 in place
        assertEquals("1970-01-01 03:04:05", DateUtil.fastDateFormat(time, 0));
        // The Calendar and the Date are read back as Timestamps with the same milliseconds, the
        // Time as "03:04:05", and the 24-digit BigInteger survives the round trip through
        // DECIMAL(30).
        assertEquals(Arrays.asList("v", null, new Timestamp(cal.getTimeInMillis()),
                new Timestamp(date.getTime()), "03:04:05", big),
                selectUnique(m_ref, "SELECT * FROM sp_kinds", null, rs -> Arrays.asList(
                        rs.getString(1), rs.getObject(2), rs.getTimestamp(3), rs.getTimestamp(4),
                        rs.getString(5), rs.getBigDecimal(6).toBigInteger())));

        // Registers the static twice method above as the H2 function sp_twice, so the callable
        // statements below can reach it.
        execute(m_ref, "CREATE ALIAS IF NOT EXISTS sp_twice FOR '" + getClass().getName()
                + ".twice'", null, null);
        // The OutParameter receives the function result, 42 from 21, and the handler is told an
        // update count of 0.
        OutParameter out = new OutParameter(Types.INTEGER);
        execute(m_ref, "{? = call sp_twice(?)}", new Object[] {out, 21}, c -> count[0] = c);
        assertEquals(42, out.getValue());
        assertEquals(0, count[0]);
        // H2 hands back the function's result as the value of the in-out parameter
        InOutParameter inOut = new InOutParameter(Types.INTEGER, 5);
        execute(m_ref, "{call sp_twice(?)}", new Object[] {inOut}, null);
        assertEquals(10, inOut.getValue());
    }

    @Test
    public void rejectsBadArgumentsAndReportsSqlErrors() throws Exception {
        // A null argument and an OutParameter in a plain UPDATE are each refused with
        // IllegalArgumentException.
        Object[][] bad = {{null}, {new OutParameter(Types.INTEGER)}};
        for (Object[] params : bad)
            try {
                execute(m_ref, "UPDATE person SET name = 'X' WHERE id = ?", params, null);
                fail();
            } catch (IllegalArgumentException exc) {
            }
        try {
            // Id 1 already exists, so the DaoException message carries the standard
            // unique-violation state 23505.
            execute(m_ref, "INSERT INTO person(id) VALUES (?)", new Object[] {1}, null);
            fail();
        } catch (DaoException exc) {
            assertTrue(exc.getMessage(), exc.getMessage().contains("SQLState=23505"));
        }
        // After that failure the same ref still serves queries, and Ann's row is unchanged.
        assertEquals("Ann", selectUnique(m_ref, "SELECT name FROM person WHERE id = 1", null, FIRST));
        // a query that fails closes the connection opened for its iterator
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        // Counting H2 sessions before and after shows whether the failed select left a session
        // open.
        Object before = selectUnique(m_ref, sessions, null, FIRST);
        // Binding "x" for an integer comparison makes the query fail, and that failure surfaces as
        // a DaoException from select.
        assertThrows(DaoException.class, () -> select(m_ref, "SELECT 1 WHERE 1 = ?", new Object[] {"x"}, FIRST));
        assertEquals(before, selectUnique(m_ref, sessions, null, FIRST));
    }

    @Test
    public void batchesConsecutiveEqualSql() throws Exception {
        execute(m_ref, "DROP TABLE IF EXISTS sp_batch", null, null);
        execute(m_ref, "CREATE TABLE sp_batch(id INT)", null, null);
        BatchContext ctx = getBatchContext();
        List counts = new ArrayList();
        UpdateCountHandler handler = counts::add;
        String insert = "INSERT INTO sp_batch VALUES (?)";
        // With batch size 2, the first two inserts run as one full batch and each reports 1, while
        // the third stays queued.
        for (int i = 1; i <= 3; i++)
            execute(m_ref, insert, new Object[] {i}, handler, ctx, 2);
        assertEquals(Arrays.asList(1, 1), counts); // the full batch ran, the third row waits
        assertEquals(2L, selectUnique(m_ref, "SELECT COUNT(*) FROM sp_batch", null, FIRST));
        // Different SQL first runs the pending insert (count 1), and then is itself queued,
        // because the counts do not grow further here.
        execute(m_ref, "UPDATE sp_batch SET id = id + 10", null, handler, ctx, 2);
        assertEquals(Arrays.asList(1, 1, 1), counts); // other SQL ran the pending insert
        // Flushing runs the queued UPDATE over the three rows, which reports 3.
        ctx.executeBatch();
        assertEquals(Arrays.asList(1, 1, 1, 3), counts);
        // a batch size below 2 means 200; a null context executes at once
        execute(m_ref, insert, new Object[] {4}, handler, ctx, 1);
        execute(m_ref, insert, new Object[] {5}, handler, null, 2);
        assertEquals(Arrays.asList(1, 1, 1, 3, 1), counts);
        ctx.executeBatch();
        assertEquals(Arrays.asList(1, 1, 1, 3, 1, 1), counts);
        // The ids become 11, 12 and 13 after the update, then 4 and 5 are added, so the sum is 45.
        assertEquals(45L, selectUnique(m_ref, "SELECT SUM(id) FROM sp_batch", null, FIRST));
    }
}
