package sba.common;

import java.sql.Connection;
import java.sql.DriverManager;

import sba.common.resource.Environment;

/**
 * Lays the tests' in-memory databases anew from schema.sql (the tables of query.xml and their rows).
 */
public final class TestDb {

    public static void reset() throws Exception {
        Environment env = Environment.getInstance();
        for (String prefix : new String[] { "jdbc.", "jdbc.other." }) {
            try (Connection conn = DriverManager.getConnection(env.getString(prefix + "url", null),
                    env.getString(prefix + "user", null), env.getString(prefix + "password", null))) {
                conn.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
            }
        }
    }

    private TestDb() {
    }
}
