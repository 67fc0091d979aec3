package sba.common.dao.jdbc;

/**
 * An input-output parameter of a callable statement: its value is bound before execution and
 * replaced by the output after.
 */
public class InOutParameter extends OutParameter {
  
  public InOutParameter(int jdbcType, Object value) {
    this(jdbcType, -1, value);
  }
  
  public InOutParameter(int jdbcType, int scale, Object value) {
    super(jdbcType, scale);
    setValue(value);
  }
}
