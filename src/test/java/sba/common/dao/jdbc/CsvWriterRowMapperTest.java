/*
 * Checks that CsvWriterRowMapper, used as the mapper of a select, writes the selected rows to a
 * CSV file plus a parameter file and a control file, each named from the base name passed to open.
 */
package sba.common.dao.jdbc;

import static org.junit.Assert.*;
import static sba.common.dao.jdbc.StatementProcessor.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import sba.common.dao.DataIterator;
import sba.common.resource.*;

public class CsvWriterRowMapperTest {

    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    @Test
    public void writesCsvParAndCtlFiles() throws Exception {
        // The statements run on this service context's connection; the finally block closes the
        // mapper before the context.
        ServiceContext._openServiceContext(TransAttribute.USER_TRANSACTION, null);
        CsvWriterRowMapper mapper = new CsvWriterRowMapper();
        try {
            JdbcConnectionRef ref = ServiceContext.getInstance().getJdbcConnectionRef();
            execute(ref, "DROP TABLE IF EXISTS sp_csv", null, null);
            execute(ref, "CREATE TABLE sp_csv(k INT, s VARCHAR(9), c CHAR(1), i NUMERIC(9),"
                    + " l NUMERIC(18), d DECIMAL(9,2), dt DATE, tm TIME, ts TIMESTAMP)", null, null);
            // The values include a quote, a comma and NULLs, which exercise quoting and empty
            // fields.
            execute(ref, "INSERT INTO sp_csv VALUES (7, 'a\"b', 'x', 42, 1234567890123, 12.50,"
                    + " DATE '2020-01-02', TIME '03:04:05', TIMESTAMP '2021-05-06 07:08:09.5'),"
                    + " (123, 'x,y', ',', -5, 99, -0.5, NULL, NULL, NULL),"
                    + " (-1, NULL, '\"', NULL, NULL, NULL, NULL, NULL, NULL)", null, null);
            mapper.open("SP_CSV", m_dir.getRoot().getPath(), "out$1");
            // Descending order emits the rows with keys 123, 7 and -1, matching the expected CSV
            // lines.
            DataIterator it = select(ref, "SELECT * FROM sp_csv ORDER BY k DESC", null, mapper);
            // The mapper writes each row to the file itself, so next() returns null.
            while (it.hasNext())
                assertNull(it.next());
        } finally {
            mapper.close();
            ServiceContext._closeServiceContext(false);
        }
        // Values with a comma or a quote are enclosed in quotes, with inner quotes doubled; NULL
        // gives an empty field; -0.5 keeps its scale as -0.50; the DATE gains 00:00:00; the
        // timestamp drops its fraction.
        assertEquals("123,\"x,y\",\",\",-5,99,-0.50,,,\n"
                + "7,\"a\"\"b\",x,42,1234567890123,12.50,2020-01-02 00:00:00,03:04:05,"
                + "2021-05-06 07:08:09\n"
                + "-1,,\"\"\"\",,,,,,\n", read("out$1.csv"));
        assertEquals("control = out$1.ctl\nlog     = out$1.log\nbad     = out$1.bad\n", read("out$1.par"));
        // Template shared by the date and time columns; each # becomes the column name.
        String dateTime = " timestamp \"yyyy-mm-dd hh24:mi:ss\" nullif (#=blanks)\n"
                + "\t\t\"decode(length(:#), 8, '1970-01-01 '||:#, :#)\"";
        assertEquals("load data\ninfile 'out$1.csv'\n"
                + "-- Loading Method: empty table: insert; non-empty table: append, replace, or"
                + " truncate\nappend\ninto table SP_CSV\n"
                + "fields terminated by ',' optionally enclosed by '\"'\ntrailing nullcols\n(\n"
                + "\tK integer external nullif (K=blanks),\n\tS char nullif (S=blanks),\n\tC,\n"
                + "\tI integer external nullif (I=blanks),\n\tL integer external nullif (L=blanks),\n"
                + "\tD decimal external nullif (D=blanks),\n"
                + "\tDT" + dateTime.replace("#", "DT") + ",\n\tTM" + dateTime.replace("#", "TM")
                + ",\n\tTS" + dateTime.replace("#", "TS") + "\n)\n", read("out$1.ctl"));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(m_dir.getRoot(), name).toPath()));
    }
}
