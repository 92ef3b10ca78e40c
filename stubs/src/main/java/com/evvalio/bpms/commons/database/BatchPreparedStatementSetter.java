// Stand-in for the platform: sets the values of one statement of a batch.
package com.evvalio.bpms.commons.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface BatchPreparedStatementSetter {
    void setValues(PreparedStatement ps, int i) throws SQLException;

    int getBatchSize();
}
