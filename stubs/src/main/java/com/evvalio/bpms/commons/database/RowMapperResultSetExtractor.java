// Stand-in for the platform: maps every row of a result set with a RowMapper.
package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RowMapperResultSetExtractor<T> implements ResultSetExtractor<List<T>> {
    private final RowMapper<T> rowMapper;

    public RowMapperResultSetExtractor(RowMapper<T> rowMapper) {
        this.rowMapper = rowMapper;
    }

    @Override
    public List<T> extractData(ResultSet rs) throws SQLException {
        List<T> l = new ArrayList<>();
        int n = 0;
        while (rs.next()) {
            l.add(rowMapper.mapRow(rs, n++));
        }
        return l;
    }
}
