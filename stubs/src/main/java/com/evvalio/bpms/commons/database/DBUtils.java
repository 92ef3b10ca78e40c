// Stand-in for the platform: JDBC helpers (the database product, statements with positional values,
// column values, errors).
package com.evvalio.bpms.commons.database;

import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

public class DBUtils {
    /** the database products */
    public enum SUPPLY {
        MYSQL("mysql"), ORACLE("oracle"), SQLSERVER("sqlserver"), POSTGRESQL("postgresql"), DB2("db2"), H2("h2"), OTHER("other");

        private final String name;

        SUPPLY(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static SUPPLY getSupply(Connection conn) {
        try {
            String product = conn.getMetaData().getDatabaseProductName().toLowerCase().replace(" ", "");
            for (SUPPLY s : SUPPLY.values()) {
                if (product.contains(s.getName()) || (s == SUPPLY.MYSQL && product.contains("mariadb"))
                        || (s == SUPPLY.SQLSERVER && product.contains("microsoftsql"))) {
                    return s;
                }
            }
            return SUPPLY.OTHER;
        } catch (SQLException e) {
            throw new AWSDataAccessException(e);
        }
    }

    public static PreparedStatement createPreparedStatement(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static Object getResultSetValue(ResultSet rs, int index, Class<?> type) throws SQLException {
        Object v;
        if (type == String.class) {
            v = rs.getString(index);
        } else if (type == Timestamp.class) {
            v = rs.getTimestamp(index);
        } else {
            v = rs.getObject(index);
            if (v instanceof Number && type == Integer.class) {
                v = ((Number) v).intValue();
            } else if (v instanceof Number && type == Long.class) {
                v = ((Number) v).longValue();
            } else if (v instanceof Number && type == Double.class) {
                v = ((Number) v).doubleValue();
            }
        }
        return v;
    }

    public static boolean supportsBatchUpdates(Connection conn) throws SQLException {
        return conn.getMetaData().supportsBatchUpdates();
    }

    public static void throwInvalidBatchSQL(String sql) {
        throw new AWSDataAccessException("批处理语句不能是查询:" + sql);
    }

    public static void throwTranslateException(SQLException e) {
        throw new AWSDataAccessException(e.getMessage(), e);
    }

    public static void throwTranslateException(SQLException e, String sql, Object[] args) {
        throw new AWSDataAccessException(e.getMessage() + " [" + sql + "] " + Arrays.toString(args), e);
    }
}
