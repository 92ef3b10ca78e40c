// Stand-in for the platform: maps a row to a RowMap of its columns by label.
package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ColumnRowMapRowMapper implements RowMapper<RowMap> {
    @Override
    public RowMap mapRow(ResultSet rs, int rowNum) throws SQLException {
        return ColumnMapRowMapper.fill(new RowMap(), rs);
    }
}
