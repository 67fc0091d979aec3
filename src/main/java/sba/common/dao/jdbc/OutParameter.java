package sba.common.dao.jdbc;

/**
 * An output parameter of a callable statement: its java.sql.Types type and scale, and the value
 * it receives after execution.
 */
public class OutParameter {
  
  private final int m_jdbcType;
  private final int m_scale;
  private Object m_value;
  
  public OutParameter(int jdbcType) {
    this(jdbcType, -1);
  }
  
  public OutParameter(int jdbcType, int scale) {
    m_jdbcType = jdbcType;
    m_scale = scale;
  }
  
  public int getJdbcType() {
    return m_jdbcType;
  }
  
  /** Returns the scale, -1 for none. */
  public int getScale() {
    return m_scale;
  }
  
  public Object getValue() {
    return m_value;
  }
  
  public void setValue(Object value) {
    m_value = value;
  }
}
