// Stand-in for the platform: maps one row of a query.
package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowMapper<T> {
    T mapRow(ResultSet rs, int rowNum) throws SQLException;
}
