package sba.common.dao.jdbc.query;

import java.sql.ResultSet;
import java.sql.SQLException;

import sba.common.dao.jdbc.RowMapper;

/** The row-mapper-class of query.xml's "person-in-dept" record: maps a row to its name. */
public final class NameRowMapper implements RowMapper {

    public Object map(ResultSet rs) throws SQLException {
        return rs.getString("name");
    }
}
