// Stand-in for the platform: wraps a query so that it returns one page of rows (MySQL LIMIT form).
package com.evvalio.bpms.commons.pagination;

public class SQLPagination {
    public static String getPaginitionSQL(String sql, int start, int limit) {
        return sql + " LIMIT " + limit + " OFFSET " + start;
    }
}
