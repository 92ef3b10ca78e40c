// Stand-in for the platform: handles a whole result set.
package com.evvalio.bpms.commons.database;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler {
    void handle(ResultSet rs) throws SQLException;
}
