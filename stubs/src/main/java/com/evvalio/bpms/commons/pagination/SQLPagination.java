// Stand-in for the platform: wraps a query so that it returns one page of rows (MySQL LIMIT form).
package com.evvalio.bpms.commons.pagination;

public class SQLPagination {
    public static String getPaginitionSQL(String sql, int start, int limit) {
        return sql + " LIMIT " + limit + " OFFSET " + start;
    }

    /** the page (pageIndex from 1) of size rows, for the database product (LIMIT form but for Oracle and SQL Server) */
    public static String getPaginitionSQL(String supply, String sql, int pageIndex, int size) {
        int offset = (pageIndex - 1) * size;
        if ("oracle".equals(supply) || "sqlserver".equals(supply)) {
            return sql + " OFFSET " + offset + " ROWS FETCH NEXT " + size + " ROWS ONLY";
        }
        return sql + " LIMIT " + size + " OFFSET " + offset;
    }
}
