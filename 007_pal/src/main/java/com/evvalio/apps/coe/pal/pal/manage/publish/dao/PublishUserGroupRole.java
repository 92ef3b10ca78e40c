/*
 * Reads and writes rows of APP_ACT_COE_PAL_USERGRP_ROLE (ID, GROUPID, ROLEID), which link a user
 * group to roles, and keeps PublishUserGroupRoleCache in step with each write that succeeds.
 * Single-row insert and delete change the cache only when a row is affected. batchRole and
 * deleteByGroupId work on all of a group's rows inside one manual transaction and change the cache
 * only after the commit. update writes nothing and returns -1.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.dao;

import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupRoleCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupRoleModel;
import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 实体的数据访问对象
 */
public final class PublishUserGroupRole extends DaoObject<PublishUserGroupRoleModel>  {

    @Override
    public int insert(PublishUserGroupRoleModel model) throws AWSDataAccessException {
        // A caller-supplied ID is kept; otherwise a new UUID is set on the model itself, so the
        // caller sees the generated ID.
        if (UtilString.isEmpty(model.getId())) {
            model.setId(UUIDGener.getUUID());
        }
        String sql = "INSERT INTO " + entityName() + "(ID,GROUPID,ROLEID)VALUES(:ID,:GROUPID,:ROLEID)";
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("ID", model.getId());
        paraMap.put("GROUPID", model.getGroupId());
        paraMap.put("ROLEID", model.getRoleId());
        // The named placeholders are filled from paraMap. The cache receives the model only when a
        // row was written.
        int r = DBSql.update(sql, paraMap);
        if(r > 0) {
            PublishUserGroupRoleCache.putModel(model);
        }
        return r;
    }

    @Override
    public int delete(Object id) throws AWSDataAccessException {
        // The id must be a String, because it is cast for the cache removal after a successful
        // delete.
        int r = super.delete(id);
        if(r > 0) {
            PublishUserGroupRoleCache.removeById((String)id);
        }
        return r;
    }

    @Override
    public int update(PublishUserGroupRoleModel model) throws AWSDataAccessException {
        // Updating is not supported: -1 is returned and nothing is written or cached.
        return -1;
    }

    /**
     * 用户组：角色权限一对多，将多个角色添加至一个人员组中。
     * @param groupId
     * @param roleIds
     * @throws AWSDataAccessException
     */
    public void batchRole(final String groupId, final List<String> roleIds) throws AWSDataAccessException {
        Connection conn = null;
        try {
            conn = DBSql.open();
            if (null != conn) {
                // With auto-commit off, the delete and the batch insert succeed or fail as one
                // unit.
                conn.setAutoCommit(false);
                final List<PublishUserGroupRoleModel> insertModels = new ArrayList<>();
                // There is no type filter here, so every existing row of the group is removed.
                DBSql.update(conn, "DELETE FROM " + entityName() + " WHERE GROUPID=?", new Object[]{groupId});
                if (null != roleIds && !roleIds.isEmpty()) {
                    StringBuilder sql = new StringBuilder();
                    sql.append("INSERT INTO ").append(this.entityName()).append("(ID,GROUPID,ROLEID) values (?, ?, ?)");
                    DBSql.batch(conn, sql.toString(), new BatchPreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement pst, int paramInt) throws SQLException {
                            // paramInt runs from 0 to roleIds.size()-1 and selects the role for
                            // that batch entry.
                            String roleId = roleIds.get(paramInt);
                            PublishUserGroupRoleModel role = new PublishUserGroupRoleModel();
                            role.setId(UUIDGener.getUUID());
                            role.setRoleId(roleId);
                            role.setGroupId(groupId);

                            pst.setString(1, role.getId());
                            pst.setString(2, role.getGroupId());
                            pst.setString(3, role.getRoleId());
                            // The model is collected so that the cache later gets the same
                            // generated IDs; it is cached only after the commit succeeds.
                            insertModels.add(role);
                        }

                        @Override
                        public int getBatchSize() {
                            return roleIds.size();
                        }
                    });
                }
                // The delete is committed also when the list is null or empty.
                conn.commit();
                // IDs are collected before removal, so the cache is not modified while its group
                // iterator is in use.
                List<String> removeIds = new ArrayList<String>();
                Iterator<PublishUserGroupRoleModel> iter = PublishUserGroupRoleCache.getByGroupId(groupId);
                while(iter.hasNext()) {
                    PublishUserGroupRoleModel role = iter.next();
                    removeIds.add(role.getId());
                }
                for(String removeId : removeIds) {
                    PublishUserGroupRoleCache.removeById(removeId);
                }
                // New entries are added after the old ones are cleared; the reverse order would
                // let the group lookup find and remove them.
                for(PublishUserGroupRoleModel perm : insertModels) {
                    PublishUserGroupRoleCache.putModel(perm);
                }
            }
        } catch (SQLException e) {
            // A rollback error is ignored so that the original SQLException is the one wrapped and
            // thrown. Other exceptions bypass this rollback and reach the finally block directly.
            try {
                if (null != conn) {
                    conn.rollback();
                }
            } catch (Exception ee) {
            }
            throw new AWSDataAccessException(e);
        } finally {
            // Runs on every path, whether the method succeeds or throws.
            DBSql.close(conn);
        }
    }

    /**
     * Deletes all of the group's role rows, then removes the cache entries listed for the group;
     * it inserts nothing.
     */
    public int deleteByGroupId(String groupId) {
        Connection conn = null;
        int r = -1;
        try {
            conn = DBSql.open();
            if (null != conn) {
                conn.setAutoCommit(false);
                // Returns the count of deleted rows, or -1 when no connection was obtained.
                r = DBSql.update(conn, "DELETE FROM " + entityName() + " WHERE GROUPID=?", new Object[]{groupId});
                conn.commit();
                // The cache is cleared only after the commit, so a failed delete leaves the cache
                // unchanged.
                List<String> removeIds = new ArrayList<String>();
                Iterator<PublishUserGroupRoleModel> iter = PublishUserGroupRoleCache.getByGroupId(groupId);
                while(iter.hasNext()) {
                    PublishUserGroupRoleModel role = iter.next();
                    removeIds.add(role.getId());
                }
                for(String removeId : removeIds) {
                    PublishUserGroupRoleCache.removeById(removeId);
                }
            }
        } catch (SQLException e) {
            try {
                if (null != conn) {
                    conn.rollback();
                }
            } catch (Exception ee) {
            }
            throw new AWSDataAccessException(e);
        } finally {
            DBSql.close(conn);
        }
        return r;
    }

    /**
     * 返回数据库实体的名称
     */
    @Override
    public String entityName() {
        // This is the table named in every SQL statement written in this class.
        return "APP_ACT_COE_PAL_USERGRP_ROLE";
    }

    /**
     * 返回一个RowMapper实例，用于实现ResultSet映射到实体模型
     */
    @Override
    public RowMapper<PublishUserGroupRoleModel> rowMapper() {
        return new Mapper();
    }

    /**
     * Maps columns by name. Any error is printed rather than thrown, and the partly filled model
     * is still returned.
     */
    private class Mapper implements RowMapper<PublishUserGroupRoleModel> {
        public PublishUserGroupRoleModel mapRow(ResultSet rset, int rowNum) throws SQLException {
            PublishUserGroupRoleModel model = new PublishUserGroupRoleModel();
            try {
                model.setId(rset.getString("ID"));
                model.setGroupId(rset.getString("GROUPID"));
                model.setRoleId(rset.getString("ROLEID"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return model;
        }
    }
  
}
