/*
 * Keeps one PostgreSQL JDBC connection for the whole process, opened by the first getInstance
 * call; each later call returns that same instance and ignores its own host, port, user and
 * password.
 */
package com.cyrarex.obtest.utility;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class PGSQLConnector {

    private static PGSQLConnector instance;
    private Connection            connection;

    /**
     * The URL names a host and port but no database, so the server picks the database for this
     * user.
     */
    private PGSQLConnector(String ip, int port, String user, String password) throws SQLException {
        connection = DriverManager.getConnection("jdbc:postgresql://" + ip + ":" + port + "/", user, password);
    }

    /**
     * Synchronized, so two threads calling at once cannot both find instance null and open two
     * connections.
     */
    public static synchronized PGSQLConnector getInstance(String ip, int port, String user, String password)
        throws SQLException {
        if (instance == null) {
            instance = new PGSQLConnector(ip, port, user, password);
        }
        return instance;
    }

    public Connection getConnection() {
        return connection;
    }
}
