package sba.common.dao.jdbc;

/**
 * A SQL NULL statement argument, with its java.sql.Types type.
 */
public final class NullArgument {
  
  private final int m_jdbcType;
  
  public NullArgument(int jdbcType) {
    m_jdbcType = jdbcType;
  }
  
  public int getJdbcType() {
    return m_jdbcType;
  }
}
