// Stand-in for the platform: the API of a jdbc connector of the connection center (SDK.getCCAPI().getRDSAPI(id)).
package com.evvalio.sdk.local.api.cc;

import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.commons.database.DBUtils;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface RDSAPI {
    <T> T execute(ConnectionCallback<T> callback) throws AWSDataAccessException;

    <T> List<T> query(String sql, Map<String, Object> paraMap, RowMapper<T> rowMapper) throws AWSDataAccessException;

    int update(String sql, Map<String, Object> paraMap);

    DBUtils.SUPPLY getSupply() throws AWSDataAccessException;

    Connection open() throws AWSDataAccessException;

    void close(Connection conn);

    void setMaxRows(int maxRows);
}
