// Stand-in for the platform: the columns of one ORG table row, read by the org models.
package com.evvalio.bpms.org.model;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public abstract class OrgRow {
    private final Map<String, Object> row = new HashMap<>();

    protected OrgRow(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
        }
    }

    protected String str(String column) {
        Object v = row.get(column);
        return v == null ? "" : v.toString();
    }

    protected int num(String column) {
        Object v = row.get(column);
        return v instanceof Number ? ((Number) v).intValue() : v == null || v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString());
    }

    protected boolean flag(String column) {
        Object v = row.get(column);
        return v instanceof Boolean ? (Boolean) v : num(column) == 1;
    }
}
