// Stand-in for the platform: work done on an open connection.
package com.evvalio.bpms.commons.database;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionCallback<T> {
    T doInConnection(Connection conn) throws SQLException;
}
