/*
 * Reads and writes rows of APP_ACT_COE_PAL_USERGRP_PERM (ID, GROUPID, PERMTYPE, RESOURCEID) and
 * keeps PublishUserGroupPermCache in step with every write that succeeds. Single-row insert and
 * delete touch the cache only when the database reports an affected row. batchPALPerm and
 * deleteByGroupId work on a group's PERMTYPE 1 rows inside one manual transaction and change the
 * cache only after the commit. update writes nothing and returns -1.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.dao;

import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupPermCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupPermModel;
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
public final class PublishUserGroupPerm extends DaoObject<PublishUserGroupPermModel> {

    @Override
    public int insert(PublishUserGroupPermModel model) throws AWSDataAccessException {
        // A caller-supplied ID is kept; otherwise a new UUID is set on the model itself, so the
        // caller can read the generated ID after the call.
        if (UtilString.isEmpty(model.getId())) {
            model.setId(UUIDGener.getUUID());
        }
        String sql = "INSERT INTO " + entityName() + "(ID,GROUPID,PERMTYPE,RESOURCEID)VALUES(:ID,:GROUPID,:PERMTYPE,:RESOURCEID)";
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("ID", model.getId());
        paraMap.put("GROUPID", model.getGroupId());
        paraMap.put("PERMTYPE", model.getPermType());
        paraMap.put("RESOURCEID", model.getResourceId());
        // The :NAME placeholders are filled from paraMap. The cache is updated only when a row was
        // written, so an insert that affects nothing or throws leaves the cache unchanged.
        int r = DBSql.update(sql, paraMap);
        if (r > 0) {
            PublishUserGroupPermCache.putModel(model);
        }
        return r;
    }

    @Override
    public int delete(Object id) throws AWSDataAccessException {
        // The id must be a String, because it is cast for the cache removal once the database
        // delete reports a row.
        int r = super.delete(id);
        if (r > 0) {
            PublishUserGroupPermCache.removeById((String) id);
        }
        return r;
    }

    @Override
    public int update(PublishUserGroupPermModel model) throws AWSDataAccessException {
        // Updating is not supported here: -1 is returned and neither the database nor the cache is
        // touched.
        return -1;
    }

    /**
     * Replaces a group's PERMTYPE 1 rows with one new row per repository ID. For example,
     * ["a","b"] deletes the old type-1 rows and inserts two rows with fresh UUIDs. Duplicate IDs
     * in the list produce duplicate rows.
     */
    public void batchPALPerm(final String groupId, final List<String> repositoryIds) throws AWSDataAccessException {
        Connection conn = null;
        try {
            conn = DBSql.open();
            if (null != conn) {
                // With auto-commit off, the delete and the batch insert commit or roll back
                // together.
                conn.setAutoCommit(false);
                // This list collects the models built in setValues, so the cache later receives
                // the same IDs that were written to the database.
                final List<PublishUserGroupPermModel> insertModels = new ArrayList<>();
                // Only PERMTYPE 1 rows are deleted, so the group's rows of other permission types
                // remain.
                DBSql.update(conn, "DELETE FROM " + entityName() + " WHERE GROUPID=? AND PERMTYPE=?", new Object[]{groupId, 1});
                if (null != repositoryIds && !repositoryIds.isEmpty()) {
                    StringBuilder sql = new StringBuilder();
                    sql.append("INSERT INTO ").append(this.entityName()).append("(ID,GROUPID,PERMTYPE,RESOURCEID) values (?,  ?, ?, ?)");
                    DBSql.batch(conn, sql.toString(), new BatchPreparedStatementSetter() {
                        @Override
                        public void setValues(PreparedStatement pst, int paramInt) throws SQLException {
                            // paramInt runs from 0 to getBatchSize()-1 and indexes repositoryIds.
                            String resourceId = repositoryIds.get(paramInt);
                            PublishUserGroupPermModel perm = new PublishUserGroupPermModel();
                            perm.setId(UUIDGener.getUUID());
                            perm.setResourceId(resourceId);
                            perm.setGroupId(groupId);
                            perm.setPermType(1);

                            pst.setString(1, perm.getId());
                            pst.setString(2, perm.getGroupId());
                            pst.setInt(3, perm.getPermType());
                            pst.setString(4, perm.getResourceId());
                            // The model is collected while the batch is being built; it reaches
                            // the cache only if the commit below succeeds.
                            insertModels.add(perm);
                        }

                        @Override
                        public int getBatchSize() {
                            return repositoryIds.size();
                        }
                    });
                }
                // The delete is committed also when the list is null or empty.
                conn.commit();
                // IDs are gathered first and removed in a separate loop, so the cache is not
                // changed while its iterator is being walked.
                List<String> removeIds = new ArrayList<String>();
                Iterator<PublishUserGroupPermModel> iter = PublishUserGroupPermCache.getPALListOfGroup(groupId);
                while (iter.hasNext()) {
                    PublishUserGroupPermModel perm = iter.next();
                    removeIds.add(perm.getId());
                }
                for (String removeId : removeIds) {
                    PublishUserGroupPermCache.removeById(removeId);
                }
                // New entries are added only after the old ones are removed; in the reverse order,
                // the group lookup would return the fresh entries and remove them as well.
                for (PublishUserGroupPermModel perm : insertModels) {
                    PublishUserGroupPermCache.putModel(perm);
                }
            }
        } catch (SQLException e) {
            // A failed rollback is ignored, so the SQLException thrown is the original one.
            // Exceptions other than SQLException skip this rollback and go straight to the finally
            // block.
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
     * Deletes the group's PERMTYPE 1 rows and then drops from the cache the entries it lists for
     * that group; unlike batchPALPerm, it inserts nothing.
     */
    public int deleteByGroupId(String groupId) {
        Connection conn = null;
        int r = -1;
        try {
            conn = DBSql.open();
            if (null != conn) {
                conn.setAutoCommit(false);
                // The return value is the number of deleted type-1 rows, or -1 if no connection
                // was opened.
                r = DBSql.update(conn, "DELETE FROM " + entityName() + " WHERE GROUPID=? AND PERMTYPE=?", new Object[]{groupId, 1});
                conn.commit();
                // The cache is changed only after the delete has committed, so a rollback leaves
                // the cache matching the database.
                List<String> removeIds = new ArrayList<String>();
                Iterator<PublishUserGroupPermModel> iter = PublishUserGroupPermCache.getPALListOfGroup(groupId);
                while (iter.hasNext()) {
                    PublishUserGroupPermModel perm = iter.next();
                    removeIds.add(perm.getId());
                }
                for (String removeId : removeIds) {
                    PublishUserGroupPermCache.removeById(removeId);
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
        return "APP_ACT_COE_PAL_USERGRP_PERM";
    }

    /**
     * 返回一个RowMapper实例，用于实现ResultSet映射到实体模型
     */
    @Override
    public RowMapper<PublishUserGroupPermModel> rowMapper() {
        return new Mapper();
    }

    /**
     * Maps columns by name. Any error is printed and a partly filled model is returned instead of
     * being thrown, so a missing column yields a model with unset fields.
     */
    private class Mapper implements RowMapper<PublishUserGroupPermModel> {
        public PublishUserGroupPermModel mapRow(ResultSet rset, int rowNum) throws SQLException {
            PublishUserGroupPermModel model = new PublishUserGroupPermModel();
            try {
                model.setId(rset.getString("ID"));
                model.setGroupId(rset.getString("GROUPID"));
                // JDBC getInt returns 0 when the column is SQL NULL.
                model.setPermType(rset.getInt("PERMTYPE"));
                model.setResourceId(rset.getString("RESOURCEID"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return model;
        }
    }

    /**
     * 获取某个资源的相关用户组权限
     *
     * @param resourceId
     * @return
     */
    public List<PublishUserGroupPermModel> getAllPermsByResourceId(String resourceId) {
        // Reads from the database, not the cache, and returns rows of every group and every
        // permission type for the resource.
        String sql = "SELECT * FROM " + entityName() + " WHERE RESOURCEID = ?";
        return DBSql.query(sql, rowMapper(), new Object[]{resourceId});
    }

}
