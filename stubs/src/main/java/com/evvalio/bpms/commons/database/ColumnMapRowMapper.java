// Stand-in for the platform: maps a row to its columns by label, in the order of the query.
package com.evvalio.bpms.commons.database;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ColumnMapRowMapper implements RowMapper<Map<String, Object>> {
    @Override
    public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
        return fill(new LinkedHashMap<>(), rs);
    }

    static <M extends Map<String, Object>> M fill(M row, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Object v = rs.getObject(i);
            row.put(md.getColumnLabel(i), v instanceof Clob ? rs.getString(i) : v);
        }
        return row;
    }
}
