package de.datasqill.dsproxy;

import de.datasqill.connectioninfo.ConnectionInfo;
import de.datasqill.connectioninfo.ConnectionReader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the host framework's connection to a server: a JDBC connection opened from the
 * connection entry SQTS_DB_<serverId>.
 */
public class DsProxyConnection {

    private final Connection connection;

    private DsProxyConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Opens the server's connection, or returns null when its url is set to dummy.
     */
    public static DsProxyConnection createConnection(Long serverId) throws Exception {
        ConnectionInfo info = ConnectionReader.getInstance().readConnectionInfo("SQTS_DB_" + serverId);
        String url = info.getParam("url");
        if ("dummy".equals(url)) {
            return null;
        }
        return new DsProxyConnection(DriverManager.getConnection(url, info.getParam("user"), info.getParam("password")));
    }

    public String getDatabaseProductName() throws SQLException {
        return connection.getMetaData().getDatabaseProductName();
    }

    public boolean queryReturnsNoRows(String sql) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return !resultSet.next();
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    public Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    public void close() throws SQLException {
        connection.close();
    }
}
