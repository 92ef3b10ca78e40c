// Stand-in for the platform: a relational data source of the connection center (the host's database).
package com.evvalio.sdk.local.api.cc;

import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;

public class RDSAPI {

    public Connection open() {
        return DBSql.open();
    }

    public void close(Connection c) {
        DBSql.close(c);
    }
}
