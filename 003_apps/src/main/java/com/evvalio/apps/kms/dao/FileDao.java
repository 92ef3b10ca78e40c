/*
 * Persists FileModel records in APP_ACT_KMS_FILE and refreshes FileCache after inserts and updates
 * that affect exactly one row. Writes build a map from column to value out of the model. insert
 * generates a UUID when the ID is empty. update requires an ID and passes it separately to the
 * inherited keyed update. rowMapper delegates to record2Model to rebuild a model from each row.
 */
package com.evvalio.apps.kms.dao;

import com.evvalio.apps.kms.cache.FileCache;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件对象 DAO
 * 
 *
 */
public class FileDao extends DaoObject<FileModel> {

    /**
     * The empty-ID check changes the caller's model, so the generated ID is the one both stored
     * and cached.
     */
    public int insert(FileModel model) throws AWSDataAccessException {
        if (UtilString.isEmpty(model.getId())) {
            model.setId(UUIDGener.getUUID());
        }
        Map<String, Object> paraMap = new HashMap();
        paraMap.put("ID", model.getId());
        paraMap.put("CARDID", model.getCardId());
        paraMap.put("CREATETIME", model.getCreateTime());
        paraMap.put("CREATEUSER", model.getCreateUser());
        paraMap.put("FILENAME", model.getFileName());
        paraMap.put("FILESIZE", model.getFileSize());
        paraMap.put("FILESTATE", model.getFileState());
        paraMap.put("FILEVER", model.getFileVer());

        int result = DBSql.update(DBSql.getInsertStatement(entityName(), paraMap), paraMap);
        if (result == 1) {
            FileCache.getCache().put(model.getId(), model);
        }
        return result;
    }

    /**
     * Throws AWSDataAccessException for an empty ID before any SQL runs; only a count of exactly
     * one affected row refreshes FileCache.
     */
    public int update(FileModel model) throws AWSDataAccessException {
        if (UtilString.isEmpty(model.getId())) {
            throw new AWSDataAccessException("Method getId() Does Not Allow Empty");
        }
        Map<String, Object> paraMap = new HashMap();
        paraMap.put("CARDID", model.getCardId());
        paraMap.put("CREATETIME", model.getCreateTime());
        paraMap.put("CREATEUSER", model.getCreateUser());
        paraMap.put("FILENAME", model.getFileName());
        paraMap.put("FILESIZE", model.getFileSize());
        paraMap.put("FILESTATE", model.getFileState());
        paraMap.put("FILEVER", model.getFileVer());
        paraMap.put("ISFULLSEARCH", model.getIsFullsearch());

        int result = update(model.getId(), paraMap);
        if (result == 1) {
            FileCache.getCache().put(model.getId(), model);
        }
        return result;
    }

    /**
     * Delegates straight to the inherited delete by ID and returns its row count; FileCache is not
     * touched here.
     */
    public int delete(String id) throws AWSDataAccessException {
        return super.delete(id);
    }

    public String entityName() {
        return "APP_ACT_KMS_FILE";
    }

    public RowMapper<FileModel> rowMapper() {
        return new RowMapper<FileModel>() {
            public FileModel mapRow(ResultSet rs, int rowNum) throws SQLException {
                return record2Model(rs);
            }
        };
    }

    /**
     * FILESIZE and the integer flags come back as 0 when the column is SQL null, following JDBC
     * getLong and getInt. Failures are printed and rethrown as the unchecked AWSException.
     */
    public FileModel record2Model(ResultSet rs) {
        FileModel fileModel = new FileModel();
        try {
            fileModel.setCardId(rs.getString("CARDID"));
            fileModel.setCreateTime(rs.getTimestamp("CREATETIME"));
            fileModel.setCreateUser(rs.getString("CREATEUSER"));
            fileModel.setFileName(rs.getString("FILENAME"));
            fileModel.setFileSize(rs.getLong("FILESIZE"));
            fileModel.setFileState(rs.getInt("FILESTATE"));
            fileModel.setFileVer(rs.getString("FILEVER"));
            fileModel.setId(rs.getString("ID"));
            fileModel.setIsFullsearch(rs.getInt("ISFULLSEARCH"));
        } catch (Exception e) {
            e.printStackTrace();
            throw new AWSException(e);
        }
        return fileModel;
    }
}
