/*
 * Stores dimension records from DimensionModel in APP_ACT_KMS_DIMENSION and mirrors each write
 * that affects exactly one row in DimensionCache. The Connection-taking insert and update do the
 * work. Their single-argument forms pass null, which routes the statement through DBSql without a
 * caller connection. Batch delete removes rows by ID and evicts each ID from the cache.
 * fillDescendantDimensions walks parent links held in the cache, not in the table, to collect a
 * subtree. record2Model turns a row back into a model for rowMapper.
 */
package com.evvalio.apps.kms.dao;

import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.bpms.bo.engine.SQLNullValue;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 维表对象DAO
 * 
 */
public class DimensionDao extends DaoObject<DimensionModel> {

    /**
     * A null conn selects the DBSql.update overload without a connection; a non-null one runs the
     * INSERT on the caller's JDBC connection, so it shares that connection's transaction.
     */
    public int insert(Connection conn, DimensionModel model) throws AWSDataAccessException {
        if (UtilString.isEmpty(model.getId())) {
            model.setId(UUIDGener.getUUID());
        }
        Map<String, Object> paraMap = new HashMap();
        paraMap.put("ID", model.getId());
        paraMap.put("DIMENSIONNAME", model.getDimensionName());
        paraMap.put("CREATEUSER", model.getCreateUser());
        paraMap.put("CREATETIME", model.getCreateTime());
        paraMap.put("HOTSPOTDEFID", model.getHotspotDefId());
        paraMap.put("ISENABLED", model.getIsEnabled());
        paraMap.put("ISEXAMINE", model.getIsExamine());
        // A null MEMO or LASTUPDATE is sent as an SQLNullValue typed VARCHAR or DATE respectively,
        // so the column type accompanies the null.
        if (model.getMemo() == null) {
            paraMap.put("MEMO", SQLNullValue.newInstance(Types.VARCHAR));
        } else {
            paraMap.put("MEMO", model.getMemo());
        }
        paraMap.put("PARENTID", model.getParentId());
        paraMap.put("SHOWTYPE", model.getShowType());
        if (model.getLastUpdate() == null) {
            paraMap.put("LASTUPDATE", SQLNullValue.newInstance(Types.DATE));
        } else {
            paraMap.put("LASTUPDATE", model.getLastUpdate());
        }
        paraMap.put("ORDERINDEX", model.getOrderIndex());

        int result = 0;
        if (conn == null) {
            result = DBSql.update(DBSql.getInsertStatement(entityName(), paraMap), paraMap);
        } else {
            result = DBSql.update(conn, DBSql.getInsertStatement(entityName(), paraMap), paraMap);
        }

        // The cache is updated only after exactly one row is written; any other count, or an
        // exception, leaves DimensionCache as it was.
        if (result == 1) {
            DimensionCache.getCache().put(model.getId(), model);
        }
        return result;
    }

    public int insert(DimensionModel model) throws AWSDataAccessException {
        return insert(null, model);
    }

    /**
     * Rejects an empty ID before any SQL runs. Unlike insert, MEMO goes into the map as it is, so
     * a null memo reaches the inherited update as plain null and not as an SQLNullValue.
     */
    public int update(Connection conn, DimensionModel model) throws AWSDataAccessException {
        if (UtilString.isEmpty(model.getId())) {
            throw new AWSDataAccessException("Method getId() Does Not Allow Empty");
        }
        Map<String, Object> paraMap = new HashMap();
        paraMap.put("DIMENSIONNAME", model.getDimensionName());
        paraMap.put("CREATEUSER", model.getCreateUser());
        paraMap.put("CREATETIME", model.getCreateTime());
        paraMap.put("HOTSPOTDEFID", model.getHotspotDefId());
        paraMap.put("ISENABLED", model.getIsEnabled());
        paraMap.put("ISEXAMINE", model.getIsExamine());
        paraMap.put("MEMO", model.getMemo());
        paraMap.put("PARENTID", model.getParentId());
        paraMap.put("SHOWTYPE", model.getShowType());
        if (model.getLastUpdate() == null) {
            paraMap.put("LASTUPDATE", SQLNullValue.newInstance(Types.DATE));
        } else {
            paraMap.put("LASTUPDATE", model.getLastUpdate());
        }
        paraMap.put("ORDERINDEX", model.getOrderIndex());

        int result = 0;
        // Picks the inherited update overload by whether a connection was supplied, matching the
        // insert path.
        if (conn == null) {
            result = update(model.getId(), paraMap);
        } else {
            result = update(conn, model.getId(), paraMap);
        }

        if (result == 1) {
            DimensionCache.getCache().put(model.getId(), model);
        }
        return result;
    }

    public int update(DimensionModel model) throws AWSDataAccessException {
        return update(null, model);
    }

    public String entityName() {
        return "APP_ACT_KMS_DIMENSION";
    }

    public RowMapper<DimensionModel> rowMapper() {
        return new RowMapper<DimensionModel>() {
            public DimensionModel mapRow(ResultSet rs, int rowNum) throws SQLException {
                return record2Model(rs);
            }
        };
    }

    /**
     * A null PARENTID becomes an empty string and a present one is trimmed, so surrounding spaces
     * do not stop the parent comparison in fillDescendantDimensions from matching.
     */
    public DimensionModel record2Model(ResultSet rs) {
        DimensionModel dimensionModel = new DimensionModel();
        try {
            dimensionModel.setId(rs.getString("ID"));
            dimensionModel.setCreateTime(rs.getTimestamp("CREATETIME"));
            dimensionModel.setCreateUser(rs.getString("CREATEUSER"));
            dimensionModel.setDimensionName(rs.getString("DIMENSIONNAME"));
            dimensionModel.setHotspotDefId(rs.getString("HOTSPOTDEFID"));
            dimensionModel.setIsEnabled(rs.getInt("ISENABLED"));
            dimensionModel.setIsExamine(rs.getInt("ISEXAMINE"));
            dimensionModel.setLastUpdate(rs.getTimestamp("LASTUPDATE"));
            dimensionModel.setMemo(rs.getString("MEMO"));
            dimensionModel.setParentId((rs.getString("PARENTID")) == null ? ("") : (rs.getString("PARENTID").trim()));
            dimensionModel.setShowType(rs.getInt("SHOWTYPE"));
            dimensionModel.setOrderIndex(rs.getInt("ORDERINDEX"));
        } catch (Exception e) {
            e.printStackTrace();
            throw new AWSException(e);
        }
        return dimensionModel;
    }

    /**
     * 
     * @Title: delete
     * @Description: 批量删除维表记录
     * @param dimensionIdList
     * @throws AWSDataAccessException
     * @return: int
     */
    public int delete(List<String> dimensionIdList) throws AWSDataAccessException {
        // 批量删除，每个ID一个占位符
        StringBuilder sqlWhere = new StringBuilder("(");
        // Builds one placeholder per ID. For three IDs the loop yields "(?,?,?,", and cutting at
        // the last comma and closing gives "(?,?,?)". An empty list has no comma, so lastIndexOf
        // returns -1 and substring throws before any SQL is sent.
        for (int i = 0; i < dimensionIdList.size(); i++) {
            sqlWhere.append("?,");
        }
        String sqlWhere1 = sqlWhere.substring(0, sqlWhere.lastIndexOf(","));
        sqlWhere1 += ")";
        String sql = "DELETE FROM " + entityName() + " WHERE " + pkFieldName() + " IN " + sqlWhere1;
        // The IDs are bound to the placeholders in list order, and the result is the number of
        // rows the DELETE removed.
        int result = DBSql.update(sql, dimensionIdList.toArray());
        // 删除缓存
        DimensionCache dimensionCache = DimensionCache.getCache();
        // Every listed ID is evicted from the cache whatever the row count, including IDs that
        // matched no row.
        for (String id : dimensionIdList) {
            dimensionCache.remove(id);
        }
        return result;
    }

    /**
     * 
     * @Title: fillDescendantDimensions
     * @Description: 填充某维表记录的下级维表记录
     * @param id
     * @param dimensionIds
     * @return: void
     */
    public void fillDescendantDimensions(String id, List<String> dimensionIds) {
        // Works depth-first: each child found is appended, then its own children are collected
        // before the scan goes on, so a parent always comes before its descendants in the list.
        // The starting ID itself is not added, and the list is appended to, not cleared. id must
        // be non-null, and the recursion ends only if the parent links in the cache contain no
        // cycle.
        Iterator<DimensionModel> iterator = DimensionCache.getCache().iterator();
        while (iterator.hasNext()) {
            DimensionModel dimensionModel = iterator.next();
            if (id.equals(dimensionModel.getParentId())) {
                dimensionIds.add(dimensionModel.getId());
                String id1 = dimensionModel.getId();
                fillDescendantDimensions(id1, dimensionIds);
            }
        }
    }
}
