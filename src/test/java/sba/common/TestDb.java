package sba.common;

import java.sql.Connection;
import java.sql.DriverManager;

import sba.common.resource.Environment;

/**
 * Lays the tests' in-memory database anew from schema.sql (the tables of query.xml and their rows).
 */
public final class TestDb {

    public static void reset() throws Exception {
        Environment env = Environment.getInstance();
        try (Connection conn = DriverManager.getConnection(env.getString("jdbc.url", null),
                env.getString("jdbc.user", null), env.getString("jdbc.password", null))) {
            conn.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
        }
    }

    private TestDb() {
    }
}
