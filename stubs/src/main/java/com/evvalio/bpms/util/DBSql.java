// Stand-in for the platform: runs the apps' SQL through JDBC on the host's database (H2 in MySQL mode).
package com.evvalio.bpms.util;

import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.host.HostDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBSql {
    private static final Pattern NAMED = Pattern.compile("(?<![:\\w]):(\\w+)");

    public static Connection open() {
        try {
            return HostDB.getConnection();
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage(), e);
        }
    }

    public static void close(Connection conn) {
        close(conn, null, null);
    }

    public static void close(Statement st, ResultSet rs) {
        close(null, st, rs);
    }

    public static void close(Connection conn, Statement st, ResultSet rs) {
        for (AutoCloseable c : new AutoCloseable[]{rs, st, conn}) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static <T> List<T> query(String sql, RowMapper<T> mapper, Object... args) {
        try (Connection conn = open()) {
            return query(conn, sql, mapper, args);
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage(), e);
        }
    }

    public static <T> List<T> query(Connection conn, String sql, RowMapper<T> mapper, Object... args) {
        List<T> list = new ArrayList<>();
        query(conn, sql, rs -> {
            int i = 0;
            while (rs.next()) {
                list.add(mapper.mapRow(rs, i++));
            }
        }, args);
        return list;
    }

    public static <T> List<T> query(String sql, Map<String, Object> params, RowMapper<T> mapper) {
        List<Object> args = new ArrayList<>();
        return query(named(sql, params, args), mapper, args.toArray());
    }

    public static void query(String sql, ResultSetHandler handler, Object... args) {
        try (Connection conn = open()) {
            query(conn, sql, handler, args);
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage(), e);
        }
    }

    public static void query(Connection conn, String sql, ResultSetHandler handler, Object... args) {
        try (PreparedStatement ps = prepare(conn, sql, args); ResultSet rs = ps.executeQuery()) {
            handler.handle(rs);
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** the first row, or null */
    public static <T> T getObject(String sql, RowMapper<T> mapper, Object... args) {
        List<T> l = query(sql, mapper, args);
        return l.isEmpty() ? null : l.get(0);
    }

    /** every row as a RowMap */
    public static List<RowMap> getMaps(String sql, Object... args) {
        return query(sql, (rs, n) -> rowMap(rs), args);
    }

    /** every row as a RowMap; the SQL binds :name parameters from params */
    public static List<RowMap> getMaps(String sql, Map<String, Object> params) {
        List<Object> args = new ArrayList<>();
        return getMaps(named(sql, params, args), args.toArray());
    }

    /** every row as a RowMap, on the caller's connection */
    public static List<RowMap> getMaps(Connection conn, String sql, Object... args) {
        return query(conn, sql, (rs, n) -> rowMap(rs), args);
    }

    /** the first row as a RowMap, or null */
    public static RowMap getMap(String sql, Object... args) {
        List<RowMap> l = getMaps(sql, args);
        return l.isEmpty() ? null : l.get(0);
    }

    public static RowMap getMap(Connection conn, String sql, Object... args) {
        List<RowMap> l = query(conn, sql, (rs, n) -> rowMap(rs), args);
        return l.isEmpty() ? null : l.get(0);
    }

    private static RowMap rowMap(ResultSet rs) throws SQLException {
        RowMap m = new RowMap();
        java.sql.ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Object v = rs.getObject(i);
            m.put(md.getColumnLabel(i), v instanceof java.sql.Clob ? rs.getString(i) : v);
        }
        return m;
    }

    public static String getString(String sql, Object... args) {
        Object v = first(sql, args);
        return v == null ? null : v.toString();
    }

    public static String getString(Connection conn, String sql, Object... args) {
        List<Object> l = query(conn, sql, (rs, n) -> firstColumn(rs), args);
        return l.isEmpty() || l.get(0) == null ? null : l.get(0).toString();
    }

    public static int getInt(String sql, Object... args) {
        if (args.length == 1 && args[0] instanceof String && sql.indexOf('?') < 0) {
            // getInt(sql, "column"): the platform's form naming the column to read
            args = new Object[0];
        }
        Object v = first(sql, args);
        return v == null ? 0 : ((Number) (v instanceof Number ? v : Double.valueOf(v.toString()))).intValue();
    }

    public static int getInt(Connection conn, String sql, Map<String, Object> params) {
        List<Object> args = new ArrayList<>();
        String v = getString(conn, named(sql, params, args), args.toArray());
        return v == null ? 0 : Double.valueOf(v).intValue();
    }

    /** the named column of the first row as an int; the SQL binds :name parameters from params */
    public static int getInt(String sql, String column, Map<String, Object> params) {
        List<Object> args = new ArrayList<>();
        // This stub ignores the column argument and returns the first column of the first row,
        // while the platform reads the column it names.
        return getInt(named(sql, params, args), args.toArray());
    }

    public static long getLong(String sql, Object... args) {
        if (args.length == 1 && args[0] instanceof String && sql.indexOf('?') < 0) {
            // getLong(sql, "column"): the platform's form naming the column to read
            args = new Object[0];
        }
        Object v = first(sql, args);
        return v == null ? 0 : ((Number) (v instanceof Number ? v : Double.valueOf(v.toString()))).longValue();
    }

    private static Object first(String sql, Object... args) {
        List<Object> l = query(sql, (rs, n) -> firstColumn(rs), args);
        return l.isEmpty() ? null : l.get(0);
    }

    private static Object firstColumn(ResultSet rs) throws SQLException {
        Object v = rs.getObject(1);
        return v instanceof java.sql.Clob ? rs.getString(1) : v;
    }

    public static int update(String sql, Object... args) {
        try (Connection conn = open()) {
            return update(conn, sql, args);
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage(), e);
        }
    }

    public static int update(Connection conn, String sql, Object... args) {
        try (PreparedStatement ps = prepare(conn, sql, args)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int update(String sql, Map<String, Object> params) {
        List<Object> args = new ArrayList<>();
        return update(named(sql, params, args), args.toArray());
    }

    public static int update(Connection conn, String sql, Map<String, Object> params) {
        List<Object> args = new ArrayList<>();
        return update(conn, named(sql, params, args), args.toArray());
    }

    public static int[] batch(String sql, BatchPreparedStatementSetter setter) {
        try (Connection conn = open(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < setter.getBatchSize(); i++) {
                setter.setValues(ps, i);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int[] batch(Connection conn, String sql, BatchPreparedStatementSetter setter) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < setter.getBatchSize(); i++) {
                setter.setValues(ps, i);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int[] batch(Connection conn, String[] sqls) {
        try (Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.addBatch(sql);
            }
            return st.executeBatch();
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage(), e);
        }
    }

    /** INSERT INTO table (K1,K2) VALUES (:K1,:K2) for the keys of the map */
    public static String getInsertStatement(String table, Map<String, Object> params) {
        return "INSERT INTO " + table + " (" + String.join(",", params.keySet()) + ") VALUES (:"
                + String.join(",:", params.keySet()) + ")";
    }

    /** escapes the LIKE wildcards of a search value */
    public static String convertLike(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String named(String sql, Map<String, Object> params, List<Object> args) {
        Matcher m = NAMED.matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            args.add(params.get(m.group(1)));
            m.appendReplacement(sb, "?");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] args) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                Object a = args[i];
                if (a instanceof java.util.Date && !(a instanceof java.sql.Timestamp) && !(a instanceof java.sql.Date)) {
                    a = new java.sql.Timestamp(((java.util.Date) a).getTime());
                }
                if (a instanceof com.evvalio.bpms.bo.engine.SQLNullValue) {
                    ps.setNull(i + 1, ((com.evvalio.bpms.bo.engine.SQLNullValue) a).getSqlType());
                    continue;
                }
                ps.setObject(i + 1, a);
            }
        }
        return ps;
    }

    /** a "yyyy-MM-dd[ HH:mm:ss]" text as a SQL timestamp literal */
    public static String getDBFunctionOfDate(String date) {
        String d = date.replace("'", "").trim();
        return "TIMESTAMP '" + (d.length() > 10 ? d : d + " 00:00:00") + "'";
    }

    /** the SQL function of the database's current time */
    public static String getDBDateFunction() {
        return "CURRENT_TIMESTAMP";
    }

    /** the same statement once a parameter map, as one batch */
    @SuppressWarnings("unchecked")
    public static int[] batchUpdate(String sql, List<Map<String, ?>> paramList) {
        int[] counts = new int[paramList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(sql, (Map<String, Object>) paramList.get(i));
        }
        return counts;
    }

    /** the named column of the first row as an int, on the caller's connection */
    public static int getInt(Connection conn, String sql, String column, Object[] args) {
        // This stub ignores the column argument here as well and returns the first column of the
        // first row, unlike the platform, which reads the named column.
        String v = getString(conn, sql, args);
        return v == null ? 0 : Double.valueOf(v).intValue();
    }
}
