// Stand-in for the platform: a connection pool.
package com.evvalio.bpms.commons.database;

import com.evvalio.bpms.commons.database.tomcat.PoolTrackModel;

import java.sql.Connection;
import java.util.List;

public interface PoolInterface {
    Connection getConnection();

    List<PoolTrackModel> getTrack();
}
