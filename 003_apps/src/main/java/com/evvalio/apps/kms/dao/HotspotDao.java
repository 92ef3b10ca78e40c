/*
 * Persists hotspot records from HotspotModel in APP_ACT_KMS_HOTSPOT and keeps HotspotCache in step
 * with each write or delete that affects exactly one row. insert and update build a map from
 * column to value, in which missing dimension, link and target values become SQLNullValue objects
 * typed VARCHAR. The two delete overloads differ only in whether the caller's connection is used.
 * record2Model, reached through rowMapper, rebuilds a model from a row.
 */
package com.evvalio.apps.kms.dao;

import com.evvalio.apps.kms.cache.HotspotCache;
import com.evvalio.apps.kms.model.HotspotModel;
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
import java.util.Map;

/**
 * 热点对象 DAO
 * 
 *
 */
public class HotspotDao extends DaoObject<HotspotModel> {

    /**
     * Unlike the other DAOs here, a missing ID is filled from UUIDGener.getObjectId instead of
     * getUUID, and the caller's model keeps the generated value.
     */
    public int insert(HotspotModel model) throws AWSDataAccessException {
        if (UtilString.isEmpty(model.getId())) {
            model.setId(UUIDGener.getObjectId());
        }
        Map<String, Object> paraMap = new HashMap();
        paraMap.put("ID", model.getId());
        paraMap.put("HOTSPOTDEFID", model.getHotspotDefId());
        // A null DIMENSIONID, LINKURL or TARGET is sent as an SQLNullValue typed VARCHAR so the
        // column type travels with the null; the update path applies the same three rules.
        if (model.getDimensionId() == null) {
            paraMap.put("DIMENSIONID", SQLNullValue.newInstance(Types.VARCHAR));
        } else {
            paraMap.put("DIMENSIONID", model.getDimensionId());
        }
        paraMap.put("SHAPEID", model.getShapeId());
        paraMap.put("BINDTYPE", model.getBindType());
        if (model.getLinkURL() == null) {
            paraMap.put("LINKURL", SQLNullValue.newInstance(Types.VARCHAR));
        } else {
            paraMap.put("LINKURL", model.getLinkURL());
        }
        if (model.getTarget() == null) {
            paraMap.put("TARGET", SQLNullValue.newInstance(Types.VARCHAR));
        } else {
            paraMap.put("TARGET", model.getTarget());
        }
        int result = DBSql.update(DBSql.getInsertStatement(entityName(), paraMap), paraMap);
        if (result == 1) {
            HotspotCache.getCache().put(model.getId(), model);
        }
        return result;
    }

    public int update(HotspotModel model) throws AWSDataAccessException {
        if (UtilString.isEmpty(model.getId())) {
            throw new AWSDataAccessException("Method getId() Does Not Allow Empty");
        }
        Map<String, Object> paraMap = new HashMap();
        paraMap.put("HOTSPOTDEFID", model.getHotspotDefId());
        if (model.getDimensionId() == null) {
            paraMap.put("DIMENSIONID", SQLNullValue.newInstance(Types.VARCHAR));
        } else {
            paraMap.put("DIMENSIONID", model.getDimensionId());
        }
        paraMap.put("SHAPEID", model.getShapeId());
        paraMap.put("BINDTYPE", model.getBindType());
        if (model.getLinkURL() == null) {
            paraMap.put("LINKURL", SQLNullValue.newInstance(Types.VARCHAR));
        } else {
            paraMap.put("LINKURL", model.getLinkURL());
        }
        if (model.getTarget() == null) {
            paraMap.put("TARGET", SQLNullValue.newInstance(Types.VARCHAR));
        } else {
            paraMap.put("TARGET", model.getTarget());
        }
        // ID is left out of the map and passed separately; the cache receives the model only when
        // exactly one row changed.
        int result = update(model.getId(), paraMap);
        if (result == 1) {
            HotspotCache.getCache().put(model.getId(), model);
        }
        return result;
    }

    public int delete(String id) throws AWSDataAccessException {
        // The cache entry is evicted only when exactly one row was deleted, so a delete that
        // matched nothing leaves any cached entry in place.
        int result = super.delete(id);
        if (result == 1) {
            // 删除热点缓存
            HotspotCache.getCache().remove(id);
        }
        return result;
    }

    /**
     * Same as the single-argument delete, but run on the supplied JDBC connection and so within
     * its transaction; the cache is evicted as soon as the statement reports one row.
     */
    public int delete(Connection conn, String id) throws AWSDataAccessException {
        int result = super.delete(conn, id);
        if (result == 1) {
            // 删除热点缓存
            HotspotCache.getCache().remove(id);
        }
        return result;
    }

    public String entityName() {
        return "APP_ACT_KMS_HOTSPOT";
    }

    public RowMapper<HotspotModel> rowMapper() {
        return new RowMapper<HotspotModel>() {
            public HotspotModel mapRow(ResultSet rs, int rowNum) throws SQLException {
                return record2Model(rs);
            }
        };
    }

    /**
     * A null BINDTYPE column reads as 0 through getInt. Any failure is printed and rethrown as the
     * unchecked AWSException.
     */
    public HotspotModel record2Model(ResultSet rs) {
        HotspotModel hotspotModel = new HotspotModel();
        try {
            hotspotModel.setDimensionId(rs.getString("DIMENSIONID"));
            hotspotModel.setShapeId(rs.getString("SHAPEID"));
            hotspotModel.setHotspotDefId(rs.getString("HOTSPOTDEFID"));
            hotspotModel.setId(rs.getString("ID"));
            hotspotModel.setBindType(rs.getInt("BINDTYPE"));
            hotspotModel.setLinkURL(rs.getString("LINKURL"));
            hotspotModel.setTarget(rs.getString("TARGET"));
        } catch (Exception e) {
            e.printStackTrace();
            throw new AWSException(e);
        }
        return hotspotModel;
    }
}
