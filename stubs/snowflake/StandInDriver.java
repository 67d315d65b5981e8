package snowflake;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for a Snowflake server: a JDBC driver for URLs jdbc:snowflake-standin:REST that opens
 * the H2 database jdbc:h2:REST and reports the product name "Snowflake". The statements get their
 * Snowflake meaning on H2: DB.SCHEMA.TABLE is table TABLE in schema DB_SCHEMA, CREATE TABLE x
 * CLONE y copies y with its rows, and DROP TABLE IF EXISTS x keeps the table aside as x__DROPPED
 * until UNDROP TABLE x brings it back.
 */
public class StandInDriver implements Driver, InvocationHandler {

    private static final String PREFIX = "jdbc:snowflake-standin:";
    private static final List<Class<?>> WRAPPED = List.of(Statement.class, PreparedStatement.class, DatabaseMetaData.class);

    static {
        try {
            DriverManager.registerDriver(new StandInDriver(null));
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private final Object target;

    public StandInDriver() {
        this(null);
    }

    private StandInDriver(Object target) {
        this.target = target;
    }

    static String translate(String sql) {
        // DROP TABLE IF EXISTS first discards any earlier x__DROPPED, so UNDROP can bring back
        // only the latest drop. Snowflake keeps each dropped version for its Time Travel period
        // and restores the most recent one.
        return sql.replaceAll("(?i)UNDROP TABLE ((?:\\w+\\.)?)(\\w+)", "ALTER TABLE $1$2__DROPPED RENAME TO $2")
            .replaceAll("(?i)DROP TABLE IF EXISTS ((?:\\w+\\.)?)(\\w+)", "DROP TABLE IF EXISTS $1$2__DROPPED; ALTER TABLE IF EXISTS $1$2 RENAME TO $2__DROPPED")
            .replaceAll("(?i)(CREATE TABLE \\S+) CLONE ", "$1 AS SELECT * FROM ")
            .replaceAll("\\b(\\w+)\\.(\\w+)\\.(\\w+)\\b", "$1_$2.$3");
    }

    private static <T> T wrap(Object target, Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new StandInDriver(target)));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("getDatabaseProductName")) {
            return "Snowflake";
        }
        if (args != null && args[0] instanceof String && method.getName().matches("prepareStatement|execute\\w*|addBatch")) {
            args[0] = translate((String) args[0]);
        }
        try {
            Object result = method.invoke(target, args);
            return WRAPPED.contains(method.getReturnType()) ? wrap(result, method.getReturnType()) : result;
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? wrap(DriverManager.getConnection("jdbc:h2:" + url.substring(PREFIX.length()), info), Connection.class) : null;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
