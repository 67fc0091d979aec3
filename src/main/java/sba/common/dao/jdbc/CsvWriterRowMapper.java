/*
 * Exports the rows of a JDBC result set to a CSV file and, once per result set, writes a parameter
 * file and a loader control file that describe how to bulk-load that CSV into a table. A caller
 * must call open with the table, directory and base name before passing rows to map. When map sees
 * a result set other than the last one, init reads its metadata, caches each column's SQL type and
 * integer-narrowing choice, and writes the .par and .ctl files. Every row then goes through
 * writeValue column by column, and close ends the CSV file. map always returns null, so the mapper
 * is used only for its output.
 */
package sba.common.dao.jdbc;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import sba.common.util.DateUtil;
import sba.common.util.StringUtil;

public class CsvWriterRowMapper implements RowMapper {
  
  protected String m_tableName;
  protected String m_dirName;
  protected String m_baseFileName;
  protected Writer m_writer;
  protected ResultSet m_rs;
  protected int m_columnCount;
  /**
   * Both arrays are indexed by JDBC column number, so slot 0 is unused; m_numericTypes holds 0
   * (write as BigDecimal), NUMERIC_INT or NUMERIC_LONG.
   */
  protected int[] m_sqlTypes;
  protected int[] m_numericTypes;
  
  protected static final char FIELD_SEPARATOR = ',';
  protected static final char RECORD_SEPARATOR = '\n';
  protected static final char QUOTE_CHAR = '"';
  
  /**
   * Declared as char but stored into the int array m_numericTypes and matched there as 1 and 2; 0
   * is the default BigDecimal path.
   */
  protected static final char NUMERIC_INT = 1;
  protected static final char NUMERIC_LONG = 2;
  
  
  /**
   * Builds the CSV path as dir/base.csv, so open("EMP", "/tmp", "emp") writes /tmp/emp.csv;
   * FileWriter replaces any existing file. The table and base names are kept for the control and
   * parameter files written later by init.
   */
  public void open(String tableName, String dirName, String baseFileName) throws IOException {
    m_tableName = tableName;
    m_dirName = dirName;
    m_baseFileName = baseFileName;
    String file = StringUtil.concat(m_dirName, "/", m_baseFileName, ".csv");
    m_writer = new BufferedWriter(new FileWriter(file));
  }
  
  public Object map(ResultSet rs) throws SQLException {
    try {
      // The identity check runs init on the first call, since m_rs starts null, and again whenever
      // a different result set is passed, which rebuilds the caches and rewrites the .par and .ctl
      // files.
      if (rs != m_rs) {
        m_rs = rs;
        init();
      }
      for (int i = 1; i <= m_columnCount; i++) {
        // Separators go before every column but the first, and a null value writes nothing, so a
        // row (1, null, "a") becomes "1,,a".
        if (i != 1)
          m_writer.write(FIELD_SEPARATOR);
        writeValue(i);
      }
      m_writer.write(RECORD_SEPARATOR);
    } catch (IOException exc) {
      // IOException is not allowed by the map signature, so it is wrapped as the cause of a
      // SQLException.
      throw (SQLException) new SQLException().initCause(exc);
    }
    return null;
  }
  
  /**
   * Closing the buffered writer flushes any rows still held in memory; until then the CSV file may
   * be incomplete.
   */
  public void close() throws IOException {
    m_writer.close();
  }
  
  protected void init() throws SQLException, IOException {
    ResultSetMetaData metaData = m_rs.getMetaData();
    m_columnCount = metaData.getColumnCount();
    // Sized one larger than the column count so JDBC's 1-based column numbers index the arrays
    // directly.
    m_sqlTypes = new int[1 + m_columnCount];
    m_numericTypes = new int[1 + m_columnCount];
    for (int i = 1; i <= m_columnCount; i++) {
      m_sqlTypes[i] = metaData.getColumnType(i);
      switch (m_sqlTypes[i]) {
        case java.sql.Types.NUMERIC:
        case java.sql.Types.DECIMAL:
        case java.sql.Types.FLOAT:
        case java.sql.Types.REAL:
        case java.sql.Types.DOUBLE:
          // Only scale-0 columns are narrowed. Up to 9 digits always fits an int (max 2147483647
          // has 10), and up to 18 fits a long (max 9223372036854775807 has 19). Wider or scaled
          // columns, and those whose precision is unknown (0), stay 0 and are written through
          // BigDecimal.
          if (metaData.getScale(i) == 0 && metaData.getPrecision(i) > 0) {
            int precision = metaData.getPrecision(i);
            if (precision <= 9)
              m_numericTypes[i] = NUMERIC_INT;
            else if (precision <= 18)
              m_numericTypes[i] = NUMERIC_LONG;
              // TODO else precision <= 75
          }
          break;
      }
    }
    // Both companion files are written before the first row's values, using the same base name as
    // the CSV.
    writeParFile();
    writeCtlFile(metaData);
  }
  
  private static final String PAR_FILE_TMPL = "control = <FILE>.ctl\nlog     = <FILE>.log\nbad     = <FILE>.bad\n";
  
  /**
   * Fills every <FILE> placeholder with the base name, so base "emp" produces control = emp.ctl,
   * log = emp.log and bad = emp.bad.
   */
  protected void writeParFile() throws IOException {
    String file = StringUtil.concat(m_dirName, "/", m_baseFileName, ".par");
    Writer writer = null;
    try {
      writer = new FileWriter(file);
      String content = PAR_FILE_TMPL;
      content = content.replace("<FILE>", m_baseFileName);
      writer.write(content);
    } finally {
      if (writer != null)
        writer.close();
    }
  }
  
  /**
   * The field terminator and optional enclosure declared here match the FIELD_SEPARATOR and
   * QUOTE_CHAR used when writing values.
   */
  private static final String CTL_FILE_BEGIN_TMPL =
      "load data\n" +
          "infile '<FILE>.csv'\n" +
          "-- Loading Method: empty table: insert; non-empty table: append, replace, or truncate\n" +
          "append\n" +
          "into table <TABLE>\n" +
          "fields terminated by ',' optionally enclosed by '\"'\n" +
          "trailing nullcols\n" +
          "(\n";
  private static final String CTL_FILE_END_TMPL = ")\n";
  
  private static final String CTL_LINE_VARCHAR = "<COLUMN> char nullif (<COLUMN>=blanks)";
  private static final String CTL_LINE_INTEGER = "<COLUMN> integer external nullif (<COLUMN>=blanks)";
  private static final String CTL_LINE_DECIMAL = "<COLUMN> decimal external nullif (<COLUMN>=blanks)";
  
  /**
   * The decode prefixes '1970-01-01 ' to any 8-character value before parsing, so a bare time of
   * day such as 12:34:56 loads as 1970-01-01 12:34:56.
   */
  private static final String CTL_LINE_DATE_TIME =
      "<COLUMN> timestamp \"yyyy-mm-dd hh24:mi:ss\" nullif (<COLUMN>=blanks)\n" +
          "\t\t\"decode(length(:<COLUMN>), 8, '1970-01-01 '||:<COLUMN>, :<COLUMN>)\"";
  
  private static final String CTL_LINE_TIMESTAMP =
      "<COLUMN> timestamp \"yyyy-mm-dd hh24:mi:ss.ff9\" nullif (<COLUMN>=blanks)";
  
  /**
   * Vendor type codes outside java.sql.Types; both writeCtlFile and writeValue switch on them to
   * treat these columns as timestamps with fractional seconds.
   */
  public static final int ORACLE_TIMESTAMPNS = -100;
  public static final int ORACLE_TIMESTAMPTZ = -101;
  public static final int ORACLE_TIMESTAMPLTZ = -102;
  
  /**
   * Emits one tab-indented line per column between the begin and end templates, with a comma after
   * every line except the last, so the column list stays valid.
   */
  protected void writeCtlFile(ResultSetMetaData metaData) throws SQLException, IOException {
    String file = StringUtil.concat(m_dirName, "/", m_baseFileName, ".ctl");
    Writer writer = null;
    try {
      writer = new BufferedWriter(new FileWriter(file));
      String content = CTL_FILE_BEGIN_TMPL;
      content = content.replace("<FILE>", m_baseFileName);
      content = content.replace("<TABLE>", m_tableName);
      writer.write(content);
      String line = null;
      for (int i = 1; i <= m_columnCount; i++) {
        switch (metaData.getColumnType(i)) {
          case ORACLE_TIMESTAMPLTZ:
          case ORACLE_TIMESTAMPTZ:
          case ORACLE_TIMESTAMPNS:
            line = CTL_LINE_TIMESTAMP;
            break;
          case java.sql.Types.BIT:
          case java.sql.Types.TINYINT:
          case java.sql.Types.BIGINT:
          case java.sql.Types.INTEGER:
          case java.sql.Types.SMALLINT:
          case java.sql.Types.BOOLEAN:
            line = CTL_LINE_INTEGER;
            break;
          case java.sql.Types.CHAR:
            line = null;
            break;
          case java.sql.Types.NUMERIC:
            // NUMERIC is split by scale alone: scale 0 loads as integer, any other scale as
            // decimal.
            line = metaData.getScale(i) == 0 ? CTL_LINE_INTEGER : CTL_LINE_DECIMAL;
            break;
          case java.sql.Types.DECIMAL:
          case java.sql.Types.FLOAT:
          case java.sql.Types.REAL:
          case java.sql.Types.DOUBLE:
            line = CTL_LINE_DECIMAL;
            break;
          case java.sql.Types.DATE:
          case java.sql.Types.TIME:
          case java.sql.Types.TIMESTAMP:
            line = CTL_LINE_DATE_TIME;
            break;
          case java.sql.Types.VARCHAR:
          default:
            // TODO: Investigar cuales de estos two types usar: java.sql.Types.NCHAR,
            // java.sql.Types.NVARCHAR
            line = CTL_LINE_VARCHAR;
            break;
        }
        if (line == null) {
          // CHAR columns are listed by name only
          line = metaData.getColumnName(i);
        } else
          line = line.replace("<COLUMN>", metaData.getColumnName(i));
        writer.write('\t');
        writer.write(line);
        if (i != m_columnCount)
          writer.write(',');
        writer.write('\n');
      }
      writer.write(CTL_FILE_END_TMPL);
    } finally {
      if (writer != null)
        writer.close();
    }
  }
  
  /**
   * Chooses the read and format method from the SQL type cached by init; a SQL null writes
   * nothing, leaving an empty field. Types with no case here, such as NVARCHAR or BLOB, reach the
   * default and throw a SQLException naming the type.
   */
  protected void writeValue(int column) throws SQLException, IOException {
    switch (m_sqlTypes[column]) {
    
      case java.sql.Types.VARCHAR:
      case java.sql.Types.CHAR: {
        String val = m_rs.getString(column);
        if (val != null) {
          // Single-character values are handled inline, giving the same output as
          // writeQuotedValue: a lone quote becomes four quotes (an enclosed, doubled quote) and a
          // lone comma becomes "," enclosed in quotes.
          if (val.length() != 1)
            writeQuotedValue(val);
          else {
            char ch = val.charAt(0);
            if (ch == QUOTE_CHAR)
              m_writer.write("\"\"\"\""); // 4 QUOTE_CHAR
            else if (ch == FIELD_SEPARATOR)
              m_writer.write("\",\"");
            else
              m_writer.write(ch);
          }
        }
        break;
      }
      
      case java.sql.Types.BIT:
      case java.sql.Types.TINYINT:
      case java.sql.Types.INTEGER:
      case java.sql.Types.SMALLINT:
      case java.sql.Types.BOOLEAN: {
        int val = m_rs.getInt(column);
        if (!m_rs.wasNull())
            writeInt(val);
        break;
      }
    
      case java.sql.Types.BIGINT: {
        long val = m_rs.getLong(column);
        if (!m_rs.wasNull())
              writeLong(val);
        break;
      }
      
      case java.sql.Types.REAL:
      case java.sql.Types.FLOAT:
      case java.sql.Types.DOUBLE:
      case java.sql.Types.NUMERIC:
      case java.sql.Types.DECIMAL: {
        // Uses the narrowing chosen in init; these cases return rather than break, which also ends
        // the method.
        switch(m_numericTypes[column]) {
          case NUMERIC_INT: {
            int val = m_rs.getInt(column);
            if (!m_rs.wasNull())
                writeInt(val);
            return;
          }
          case NUMERIC_LONG: {
            long val = m_rs.getLong(column);
            if (!m_rs.wasNull())
                writeLong(val);
            return;
          }
          default:
            BigDecimal val = m_rs.getBigDecimal(column);
            if (val != null)
              m_writer.write(val.toString());
            return;
        }
      }
      
      case java.sql.Types.DATE:
      case java.sql.Types.TIMESTAMP: {
        // DATE is read through getTimestamp so the time-of-day part of the value is kept.
        Date val = m_rs.getTimestamp(column);
        if (val != null)
          m_writer.write(DateUtil.fastDateFormat(val, 0));
        break;
      }
      
      case java.sql.Types.TIME: {
        Date val = m_rs.getTime(column);
        if (val != null)
          m_writer.write(DateUtil.fastDateFormat(val, 2));
        break;
      }
      
      case ORACLE_TIMESTAMPNS:
      case ORACLE_TIMESTAMPTZ:
      case ORACLE_TIMESTAMPLTZ: {
        Timestamp val = m_rs.getTimestamp(column);
        if (val != null)
          m_writer.write(DateUtil.fastDateFormat(val));
        break;
      }
      
      // Driver-specific values are written through toString and quoted like strings.
      case java.sql.Types.OTHER: {
        Object val = m_rs.getObject(column);
        if (val != null)
          writeQuotedValue(val.toString());
        break;
      }
      
      default: {
        ResultSetMetaData metaData = m_rs.getMetaData();
        throw new SQLException("Tipo SQL no contemplado: ColumnType=" +
            metaData.getColumnType(column) +
            ", ColumnTypeName=" +
            metaData.getColumnTypeName(column));
      }
    }
  }
  
  /**
   * Encloses the value only when it contains a quote or a comma, and doubles each inner quote: a"b
   * becomes "a""b", a,b becomes "a,b", and abc is written as is.
   */
  private void writeQuotedValue(String value) throws IOException {
    int i = value.indexOf(QUOTE_CHAR);
    if (i == -1)
      i = value.indexOf(FIELD_SEPARATOR);
    if (i == -1)
      m_writer.write(value);
    else {
      m_writer.write(QUOTE_CHAR);
      for (i = 0; i < value.length(); i++) {
        char ch = value.charAt(i);
        if (ch == QUOTE_CHAR)
          m_writer.write("\"\""); // QUOTE_CHAR Escape
        else
          m_writer.write(ch);
      }
      m_writer.write(QUOTE_CHAR);
    }
  }
  
  /**
   * Values 0 to 99 are written digit by digit without building a String; 42 writes '4' then '2'.
   * Negative values and values of 100 or more go through Integer.toString.
   */
  private void writeInt(int val) throws IOException {
    if (val < 0 || val >= 100)
      m_writer.write(Integer.toString(val));
    else if (val < 10)
      m_writer.write((char) ('0' + val));
    else {
      m_writer.write((char) ('0' + val / 10));
      m_writer.write((char) ('0' + val % 10));
    }
  }
  
  /**
   * Same as writeInt for long: 7 writes the single char '7', while -5 or 12345 use Long.toString.
   */
  private void writeLong(long val) throws IOException {
    if (val < 0 || val >= 100)
      m_writer.write(Long.toString(val, 10));
    else if (val < 10)
      m_writer.write((char) ('0' + val));
    else {
      m_writer.write((char) ('0' + val / 10));
      m_writer.write((char) ('0' + val % 10));
    }
  }
}
