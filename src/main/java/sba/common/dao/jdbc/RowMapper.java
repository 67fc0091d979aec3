package sba.common.dao.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps the current row of a result set to an object.
 */
public interface RowMapper {
  
  Object map(ResultSet rs) throws SQLException;
}
