// Stand-in for the platform: maps the first row of a result set, or null when there is none.
package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SingleRowExtractor<T> implements ResultSetExtractor<T> {
    private final RowMapper<T> rowMapper;

    public SingleRowExtractor(RowMapper<T> rowMapper) {
        this.rowMapper = rowMapper;
    }

    @Override
    public T extractData(ResultSet rs) throws SQLException {
        return rs.next() ? rowMapper.mapRow(rs, 0) : null;
    }
}
