package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.orm.EntityStore;

/**
 * Stand-in for the platform's database access: the project's SQL, with its parameters, runs on one
 * H2 database in memory whose tables come from {@code db/schema.sql}; every route leads there.
 */
public class DB {

    private static Connection connection;

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException("Query failed on route " + route.getRouteKey() + ": " + sql, e);
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("Statement failed on route " + route.getRouteKey() + ": " + sql, e);
        }
    }

    /** The host's part: empties the database and creates its tables afresh. */
    public static synchronized void reset() {
        try (Statement statement = connection().createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            statement.execute("RUNSCRIPT FROM 'classpath:/db/schema.sql'");
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot reset the database", e);
        }
    }

    private static synchronized PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/db/schema.sql'");
            }
        }
        return connection;
    }

    /** Ids for new rows of a table, from the store's one sequence. */
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = EntityStore.genLongId();
        }
        return ids;
    }
}
