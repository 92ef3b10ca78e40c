/*
 * Reads and writes quick-link function rows in APP_ACT_LINK_QUICKLY_FUNCTION. Each row has a
 * parent id, link name, URL, type, target, icon, order index, user id, group name and two extra
 * fields. Insert and update build column-name maps for DBSql and for the inherited DaoObject
 * update. Reads run positional SQL through the nested mapper, and delete uses a named id
 * parameter.
 */
package com.evvalio.apps.addons.xpages.dao;

import com.evvalio.apps.addons.xpages.model.XPagesLinkQuicklyFunctionModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XPagesLinkQuicklyFuncDao extends DaoObject<XPagesLinkQuicklyFunctionModel> {

    private static final String TABLE_NAME = "APP_ACT_LINK_QUICKLY_FUNCTION";

    @Override
    public String entityName() {
        return TABLE_NAME;
    }

    @Override
    public int insert(XPagesLinkQuicklyFunctionModel m) {
        // Keys must match the table's column names because DBSql takes the INSERT column list from
        // them. All twelve columns are written, ID included.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("ID", m.getId());
        paramsMap.put("PID", m.getpId());
        paramsMap.put("LINKNAME", m.getLinkName());
        paramsMap.put("LINKURL", m.getLinkUrl());
        paramsMap.put("LINKTYPE", m.getLinkType());
        paramsMap.put("LINKTARGET", m.getLinkTarget());
        paramsMap.put("ICONURL", m.getIconUrl());
        paramsMap.put("ORDERINDEX", m.getOrderIndex());
        paramsMap.put("USERID", m.getUserId());
        paramsMap.put("GROUPNAME", m.getGroupName());
        paramsMap.put("EXT1", m.getExt1());
        paramsMap.put("EXT2", m.getExt2());
        return DBSql.update(DBSql.getInsertStatement(TABLE_NAME, paramsMap),
                paramsMap);
    }

    @Override
    public RowMapper<XPagesLinkQuicklyFunctionModel> rowMapper() {
        return null;
    }

    @Override
    public int update(XPagesLinkQuicklyFunctionModel m) throws AWSDataAccessException {
        // Writes the same eleven non-key columns as insert. ID goes to the parent update as the
        // row key rather than as a column to set.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("PID", m.getpId());
        paramsMap.put("LINKNAME", m.getLinkName());
        paramsMap.put("LINKURL", m.getLinkUrl());
        paramsMap.put("LINKTYPE", m.getLinkType());
        paramsMap.put("LINKTARGET", m.getLinkTarget());
        paramsMap.put("ICONURL", m.getIconUrl());
        paramsMap.put("ORDERINDEX", m.getOrderIndex());
        paramsMap.put("USERID", m.getUserId());
        paramsMap.put("GROUPNAME", m.getGroupName());
        paramsMap.put("EXT1", m.getExt1());
        paramsMap.put("EXT2", m.getExt2());
        return super.update(m.getId(), paramsMap);
    }

    /**
     * Reports true whenever the statement completes, whether or not a row matched. The argument is
     * the row id.
     */
    public boolean deleteLinkQuicklyById(String siteId) throws SQLException {
        Map<String, Object> params = new HashMap<>();
        StringBuffer sql = new StringBuffer();
        sql.append(" delete from ").append(TABLE_NAME).append(" where id=:id");
        params.put("id", siteId);
        DBSql.update(sql.toString(), params);
        return true;
    }

    private static class XPagesLinkQuicklyFunctionModelMapper implements RowMapper<XPagesLinkQuicklyFunctionModel> {

        @Override
        public XPagesLinkQuicklyFunctionModel mapRow(ResultSet rs, int rowNum) throws SQLException {
            XPagesLinkQuicklyFunctionModel model = new XPagesLinkQuicklyFunctionModel();
            model.setId(rs.getString("ID"));
            model.setpId(rs.getString("PID"));
            model.setLinkName(rs.getString("LINKNAME"));
            model.setLinkType(rs.getString("LINKTYPE"));
            model.setLinkTarget(rs.getString("LINKTARGET"));
            model.setLinkUrl(rs.getString("LINKURL"));
            model.setIconUrl(rs.getString("ICONURL"));
            model.setOrderIndex(rs.getString("ORDERINDEX"));
            model.setUserId(rs.getString("USERID"));
            model.setGroupName(rs.getString("GROUPNAME"));
            model.setExt1(rs.getString("EXT1"));
            model.setExt2(rs.getString("EXT2"));
            return model;
        }
    }

    public XPagesLinkQuicklyFunctionModel getLinkQuicklyById(String id) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(TABLE_NAME).append(" WHERE ID = ?");
        // The id is bound as a positional parameter, not spliced into the SQL text.
        return (XPagesLinkQuicklyFunctionModel) DBSql.getObject(sql.toString(),
                new XPagesLinkQuicklyFunctionModelMapper(), new Object[]{id});
    }

    public List<XPagesLinkQuicklyFunctionModel> getAllLinkQuickly() {
        List<XPagesLinkQuicklyFunctionModel> list = new ArrayList<>();
        StringBuffer sql = new StringBuffer();
        try {
            sql.append("SELECT * FROM ").append(TABLE_NAME);
            // Returns every row with no ORDER BY, so the order is whatever the database gives. On
            // any exception the error is printed and an empty list comes back.
            list = DBSql.query(sql.toString(),
                    new XPagesLinkQuicklyFunctionModelMapper(), new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
