// Stand-in for the host platform: JDBC access to one H2 database behind every route, joining the thread's transaction.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.IDGenner;

public class DB {

    private static final String DEFAULT_URL = "jdbc:h2:mem:bal;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";

    private static volatile boolean ready;
    private static JdbcConnectionPool pool;
    private static long lastId;

    private interface Work<T> {
        T run(Connection conn) throws SQLException;
    }

    private static synchronized void init() {
        if (pool != null) {
            return;
        }
        pool = JdbcConnectionPool.create(System.getProperty("bal.db.url", DEFAULT_URL), "sa", "");
        pool.setMaxConnections(1000);
        try {
            EntityMetadataCache.createTables();
        } finally {
            ready = true;
        }
    }

    private static Connection connect() throws SQLException {
        if (!ready) {
            init();
        }
        Connection conn = pool.getConnection();
        conn.setAutoCommit(true);
        return conn;
    }

    private static <T> T run(Work<T> work) {
        Connection own = null;
        try {
            Connection conn = TX.currentConnection(DB::connect);
            if (conn == null) {
                conn = own = connect();
            }
            return work.run(conn);
        } catch (SQLException e) {
            throw translateError(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (own != null) {
                try {
                    own.close();
                } catch (SQLException ignore) {
                }
            }
        }
    }

    /** The cause is an SQLException whose message carries the wording BalLogUtil looks for. */
    private static RuntimeException translateError(SQLException e) {
        boolean unique = false, deadlock = false;
        for (SQLException x = e; x != null; x = x.getNextException()) {
            unique |= "23505".equals(x.getSQLState());
            deadlock |= "40001".equals(x.getSQLState()) || x.getErrorCode() == 50200 || x.getErrorCode() == 90131;
        }
        String msg = (unique ? "Duplicate entry (unique constraint violated): "
            : deadlock ? "Deadlock or lock wait timeout: " : "") + e.getMessage();
        return new RuntimeException(msg, new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(conn -> {
            if (SqlDialect.alterPrimaryKey(conn, sql)) {
                return false;
            }
            try (PreparedStatement ps = conn.prepareStatement(SqlDialect.translate(sql))) {
                bind(ps, params);
                return ps.execute();
            }
        });
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(SqlDialect.translate(sql))) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        if (params.isEmpty()) {
            return new int[0];
        }
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(SqlDialect.translate(sql))) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(SqlDialect.translate(sql))) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    Field[] fields = new Field[md.getColumnCount()];
                    for (int i = 0; i < fields.length; i++) {
                        fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ENGLISH), typeOf(md.getColumnType(i + 1)));
                    }
                    List<Object[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[fields.length];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = read(rs, i + 1, fields[i].getDataType());
                        }
                        rows.add(row);
                    }
                    return Algo.create(algoKey).createDataSet(rows, new RowMeta(fields));
                }
            }
        });
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return DataType.IntegerType;
            case Types.BIGINT:
                return DataType.LongType;
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN: case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    private static Object read(ResultSet rs, int i, DataType type) throws SQLException {
        Object v = type == DataType.IntegerType ? (Object) rs.getInt(i) : type == DataType.LongType ? (Object) rs.getLong(i)
            : type == DataType.BigDecimalType ? rs.getBigDecimal(i) : type == DataType.BooleanType ? (Object) rs.getBoolean(i)
            : type == DataType.TimestampType ? rs.getTimestamp(i) : rs.getString(i);
        return rs.wasNull() ? null : v;
    }

    /**
     * The route is ignored and the lookup always runs on the current schema of the one database,
     * while the platform checks the database behind the given route.
     */
    public static boolean exitsTable(DBRoute route, String table) {
        return exists("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND UPPER(TABLE_NAME) = UPPER(?)",
            table);
    }

    public static boolean existColumn(DBRoute route, String table, String column) {
        return exists("SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND UPPER(TABLE_NAME) = UPPER(?)"
            + " AND UPPER(COLUMN_NAME) = UPPER(?)", table, column);
    }

    private static boolean exists(String sql, Object... params) {
        try (DataSet ds = queryDataSet("exists", DBRoute.meta, sql, params)) {
            return !ds.isEmpty();
        }
    }

    public static long genGlobalLongId() {
        return genGlobalLongIds(1)[0];
    }

    /** Increasing ids that encode their creation time (see IDGenner). */
    public static synchronized long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = lastId = Math.max(IDGenner.minIdAt(System.currentTimeMillis()), lastId + 1);
        }
        return ids;
    }

    /**
     * Always false, so no table is ever treated as sharded, while the platform reports the tables
     * set up for sharding.
     */
    public static boolean isSharded(String table) {
        return false;
    }

    /**
     * Returns the name unchanged, because no table is sharded in this stub.
     */
    public static String getOriginalsnapTableNameIfShardingTable(String table) {
        return table;
    }

    public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute route, boolean flag, Callable<T> action) throws Exception {
        return action.call();
    }
}
