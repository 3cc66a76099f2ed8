/*
 * Stand-in for the host platform's TX: every route is the H2 database at the JDBC URL in the
 * system property db.url, whose tables are made on first connection.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.exception.KDException;

public class TX {
    private static final String DEFAULT_URL = "jdbc:h2:./data/basedata;INIT=RUNSCRIPT FROM 'classpath:openapi_dts.sql'";

    public static Connection getConnection(String routeKey, boolean requiresNew) {
        try {
            return DriverManager.getConnection(System.getProperty("db.url", DEFAULT_URL));
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
