/*
 * Reads and writes link-group rows in APP_ACT_LINK_QUICKLY, each holding an id, a group key, a
 * view type and a locked flag. Insert builds a column-to-value map for DBSql. Update passes that
 * map without ID to the inherited DaoObject update, keyed by id. Reads use positional SQL and the
 * nested mapper, while delete uses a named id parameter.
 */
package com.evvalio.apps.addons.xpages.dao;

import com.evvalio.apps.addons.xpages.model.XPagesLinkGroupModel;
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

public class XPagesLinkGroupDao extends DaoObject<XPagesLinkGroupModel> {

    private static final String TABLE_NAME = "APP_ACT_LINK_QUICKLY";

    @Override
    public String entityName() {
        return TABLE_NAME;
    }

    @Override
    public int insert(XPagesLinkGroupModel m) {
        // Map keys are the column names and DBSql builds the INSERT from them, so a new column
        // needs a key here and in the mapper below.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("ID", m.getId());
        paramsMap.put("GROUPKEY", m.getGroupKey());
        paramsMap.put("VIEWTYPE", m.getViewType());
        paramsMap.put("LOCKED", m.getLocked());
        return DBSql.update(DBSql.getInsertStatement(TABLE_NAME, paramsMap),
                paramsMap);
    }

    @Override
    public RowMapper<XPagesLinkGroupModel> rowMapper() {
        return null;
    }

    @Override
    public int update(XPagesLinkGroupModel m) throws AWSDataAccessException {
        // ID is left out because the parent update takes it separately as the row key, and the
        // returned count comes from that call.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("GROUPKEY", m.getGroupKey());
        paramsMap.put("VIEWTYPE", m.getViewType());
        paramsMap.put("LOCKED", m.getLocked());
        return super.update(m.getId(), paramsMap);
    }

    /**
     * Returns true whenever the DELETE runs without throwing, even if no row had that id. The
     * parameter is the row id, whatever its name says.
     */
    public boolean deleteLinkGroupById(String siteId) throws SQLException {
        Map<String, Object> params = new HashMap<>();
        StringBuffer sql = new StringBuffer();
        sql.append(" delete from ").append(TABLE_NAME).append(" where id=:id");
        params.put("id", siteId);
        DBSql.update(sql.toString(), params);
        return true;
    }

    private static class XPagesLinkGroupModelMapper implements RowMapper<XPagesLinkGroupModel> {

        @Override
        public XPagesLinkGroupModel mapRow(ResultSet rs, int rowNum) throws SQLException {
            XPagesLinkGroupModel model = new XPagesLinkGroupModel();
            model.setId(rs.getString("ID"));
            model.setGroupKey(rs.getString("GROUPKEY"));
            model.setViewType(rs.getString("VIEWTYPE"));
            model.setLocked(rs.getString("LOCKED"));
            return model;
        }
    }

    public XPagesLinkGroupModel getLinkGroupById(String id) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(TABLE_NAME).append(" WHERE ID = ?");
        return (XPagesLinkGroupModel) DBSql.getObject(sql.toString(),
                new XPagesLinkGroupModelMapper(), new Object[]{id});
    }

    public List<XPagesLinkGroupModel> getAllLinkGroup() {
        List<XPagesLinkGroupModel> list = new ArrayList<>();
        StringBuffer sql = new StringBuffer();
        try {
            sql.append("SELECT * FROM ").append(TABLE_NAME);
            // Any failure is printed and swallowed, so callers get an empty list both for an empty
            // table and for a query error.
            list = DBSql.query(sql.toString(),
                    new XPagesLinkGroupModelMapper(), new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
