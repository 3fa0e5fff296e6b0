// Stand-in for the host platform: translates the SQL dialect the module writes into H2 SQL.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SqlDialect {

    private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final String GUARD = "^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_";
    private static final Pattern TABLE_GUARD = Pattern.compile(GUARD + "USERTABLES\\b[^)]*\\)\\s*CREATE\\s+TABLE\\s+", CI);
    private static final Pattern INDEX_GUARD = Pattern.compile(GUARD + "INDEXES\\b[^)]*\\)\\s*CREATE\\s+(UNIQUE\\s+)?INDEX\\s+", CI);
    private static final Pattern COLUMN_GUARD = Pattern.compile(GUARD + "USERCOLUMNS\\b[^)]*\\)\\s*ALTER\\s+TABLE\\s+(\\S+)\\s+ADD\\s*\\((.*)\\)\\s*$", CI);
    private static final Pattern ALTER_PK = Pattern.compile("^\\s*EXEC\\s+P_ALTERPK\\s+'([^']+)'\\s*,\\s*'([^']+)'\\s*,\\s*'([^']+)'.*", CI);
    private static final Pattern ALTER_COLUMN = Pattern.compile("^\\s*EXEC\\s+P_ALTERCOLUMN\\s+'([^']+)'\\s*,\\s*'([^']+)'.*", CI);
    private static final Pattern DDL = Pattern.compile("^\\s*(CREATE|ALTER)\\s", CI);
    private static final Pattern TOP = Pattern.compile("^\\s*SELECT\\s+(DISTINCT\\s+)?TOP\\s+(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?", CI);
    private static final Pattern DELETE = Pattern.compile("^\\s*DELETE\\s+(?!FROM\\s)", CI);
    private static final Pattern NOW = Pattern.compile("\\bNOW\\s*\\(\\s*\\)", CI);

    private SqlDialect() {
    }

    static String translate(String sql) {
        if (sql.trim().startsWith("/*dialect*/")) {
            return sql.trim().substring("/*dialect*/".length());
        }
        Matcher m = ALTER_COLUMN.matcher(sql);
        if (m.matches()) {
            return String.format("ALTER TABLE %1$s ALTER COLUMN %2$s SET NULL; ALTER TABLE %1$s ALTER COLUMN %2$s SET DEFAULT NULL",
                m.group(1), m.group(2));
        }
        sql = TABLE_GUARD.matcher(sql).replaceFirst("CREATE TABLE IF NOT EXISTS ");
        sql = INDEX_GUARD.matcher(sql).replaceFirst("CREATE $1INDEX IF NOT EXISTS ");
        sql = COLUMN_GUARD.matcher(sql).replaceFirst("ALTER TABLE $1 ADD COLUMN IF NOT EXISTS $2");
        if (DDL.matcher(sql).lookingAt()) {
            sql = sql.replaceAll("(?i)\\bNOT\\s+NULL\\s+DEFAULT\\s+('[^']*'|[^\\s,)]+)", "DEFAULT $1 NOT NULL")
                .replaceAll("(?i)\\bNULL\\s+DEFAULT\\b", "DEFAULT")
                .replaceAll("(?i)\\bDEFAULT\\s+'(-?\\d+(\\.\\d+)?)'", "DEFAULT $1")
                .replaceAll("(?i)\\bNCLOB\\b", "CLOB");
        }
        sql = DELETE.matcher(sql).replaceFirst("DELETE FROM ");
        sql = NOW.matcher(sql).replaceAll("LOCALTIMESTAMP");
        m = TOP.matcher(sql);
        if (m.lookingAt()) {
            // TOP n -> n rows; TOP m,n -> m rows from the n-th on (PublishAqDataTask wants the row closing a batch of n)
            long offset = m.group(3) == null ? 0 : Math.max(0, Long.parseLong(m.group(3)) - 1);
            sql = "SELECT " + (m.group(1) == null ? "" : "DISTINCT ") + sql.substring(m.end())
                + " OFFSET " + offset + " ROWS FETCH NEXT " + m.group(2) + " ROWS ONLY";
        }
        return sql;
    }

    /** Runs EXEC P_ALTERPK 'PK', 'TABLE', 'COLS', ...: (re)defines the primary key, one call at a time; false if sql is not that call. */
    static synchronized boolean alterPrimaryKey(Connection conn, String sql) throws SQLException {
        Matcher m = ALTER_PK.matcher(sql);
        if (!m.matches()) {
            return false;
        }
        String pk = m.group(1), table = m.group(2), old = null;
        try (PreparedStatement ps = conn.prepareStatement("SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS"
                + " WHERE UPPER(TABLE_NAME) = UPPER(?) AND TABLE_SCHEMA = CURRENT_SCHEMA AND CONSTRAINT_TYPE = 'PRIMARY KEY'")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                old = rs.next() ? rs.getString(1) : null;
            }
        }
        if (!pk.equalsIgnoreCase(old)) {
            try (Statement st = conn.createStatement()) {
                if (old != null) {
                    st.execute("ALTER TABLE " + table + " DROP CONSTRAINT \"" + old + "\"");
                }
                st.execute("ALTER TABLE " + table + " ADD CONSTRAINT " + pk + " PRIMARY KEY (" + m.group(3) + ")");
            }
        }
        return true;
    }
}
