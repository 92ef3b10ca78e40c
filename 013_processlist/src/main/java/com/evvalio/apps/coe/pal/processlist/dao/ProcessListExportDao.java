/*
 * Reads and writes export records in the APP_ACT_COE_PAL_PRL_EXPORT table. insert and update map
 * every model field to its column through getModelParamsMap, which assigns a UUID when the id is
 * empty. The updateExport methods each issue a narrow UPDATE of status, progress or error text,
 * plus the update time, for a single id. updateExportStatusBatch sends the status-and-progress
 * update for many records as one batch, and rowMapper rebuilds a model from a result row column by
 * column.
 */
package com.evvalio.apps.coe.pal.processlist.dao;

import com.evvalio.apps.coe.pal.processlist.constant.db.ProcessListExportDbConst;
import com.evvalio.apps.coe.pal.processlist.model.ProcessListExportModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessListExportDao extends DaoObject<ProcessListExportModel> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessListExportDao.class);

    @Override
    public int insert(ProcessListExportModel exportModel) throws AWSDataAccessException {
        // getModelParamsMap may assign a new id to exportModel, so after the insert the caller's
        // model carries the generated id.
        Map<String, Object> paramsMap = getModelParamsMap(exportModel);
        // The map keys are the column constants from ProcessListExportDbConst, which the INSERT
        // statement is built from.
        String sql = DBSql.getInsertStatement(entityName(),paramsMap);
        return DBSql.update(sql, paramsMap);
    }

    @Override
    public int update(ProcessListExportModel processListExportModel) throws AWSDataAccessException {
        // An empty id is rejected here because getModelParamsMap would otherwise generate a fresh
        // one, and the update would then target an id that has no row.
        if (UtilString.isEmpty(processListExportModel.getId())){
            throw new AWSDataAccessException("PmiBoardModel ID字段不允许为空");
        }
        // The full column map is passed to the inherited update, keyed by the record id.
        return update(processListExportModel.getId(), getModelParamsMap(processListExportModel));
    }

    /**
     * 更新导出状态
     * @param exportId 流水id
     * @param status 状态
     * @param updateTime 更新时间
     */
    public void updateExportStatus(String exportId, int status, Timestamp updateTime){
        // The named parameters :status, :updateTime and :exportId must match the keys put into
        // param below.
        String sql = "UPDATE "+entityName()+" SET "+ProcessListExportDbConst.STATUE+"=:status, "+ProcessListExportDbConst.UPDATETIME
                +"=:updateTime WHERE "+ProcessListExportDbConst.ID+"=:exportId";
        Map<String, Object> param = new HashMap<>();
        param.put("status",status);
        param.put("updateTime",updateTime);
        param.put("exportId",exportId);
        DBSql.update(sql,param);
    }

    /**
     * 更新导出状态、进度
     * @param exportId 流水id
     * @param status 状态
     * @param progress 进度
     * @param updateTime 更新时间
     */
    public void updateExportStatusAndProgress(String exportId, int status, int progress, Timestamp updateTime){
        // Same pattern as updateExportStatus, with PROGRESS added. The progress value is stored as
        // given, with no range check.
        String sql = "UPDATE "+entityName()+" SET "+ProcessListExportDbConst.STATUE+"=:status, "+ProcessListExportDbConst.PROGRESS
                +"=:progress, "+ProcessListExportDbConst.UPDATETIME+"=:updateTime WHERE "+ProcessListExportDbConst.ID+"=:exportId";
        Map<String, Object> param = new HashMap<>();
        param.put("status",status);
        param.put("progress",progress);
        param.put("updateTime",updateTime);
        param.put("exportId",exportId);
        DBSql.update(sql,param);
    }

    /**
     * 更新导出状态、错误信息
     * @param exportId 流水id
     * @param status 状态
     * @param errInfo 错误信息
     * @param updateTime 更新时间
     */
    public void updateExportStatusAndErrInfo(String exportId, int status, String errInfo, Timestamp updateTime){
        // STATUS and ERRINFO change together, while PROGRESS keeps its current value.
        String sql = "UPDATE "+entityName()+" SET "+ ProcessListExportDbConst.STATUE+"=:status, "+ProcessListExportDbConst.ERRINFO
                +"=:errInfo, "+ProcessListExportDbConst.UPDATETIME+"=:updateTime WHERE "+ ProcessListExportDbConst.ID+"=:exportId";
        Map<String, Object> param = new HashMap<>();
        param.put("status",status);
        param.put("errInfo",errInfo);
        param.put("updateTime",updateTime);
        param.put("exportId",exportId);
        DBSql.update(sql,param);
    }

    /**
     * 更新进度
     * @param exportId 流水id
     * @param progress 更新进度
     * @param updateTime 更新时间
     */
    public void updateExportProgress(String exportId, int progress, Timestamp updateTime){
        // Only PROGRESS and UPDATETIME change; STATUS keeps its current value.
        String sql = "UPDATE "+entityName()+" SET "+ProcessListExportDbConst.PROGRESS
                +"=:progress, "+ProcessListExportDbConst.UPDATETIME+"=:updateTime WHERE "+ProcessListExportDbConst.ID+"=:exportId";
        Map<String, Object> param = new HashMap<>();
        param.put("progress",progress);
        param.put("updateTime",updateTime);
        param.put("exportId",exportId);
        DBSql.update(sql,param);
    }

    /**
     * 批量更新导出状态、进度
     * @param exportModels 导出记录
     */
    public void updateExportStatusBatch(List<ProcessListExportModel> exportModels) throws AWSException {
        // This is the same statement as updateExportStatusAndProgress, run once per model, and
        // each model supplies its own updateTime.
        String sql = "UPDATE "+entityName()+" SET "+ProcessListExportDbConst.STATUE+"=:status, "+ProcessListExportDbConst.PROGRESS
                +"=:progress, "+ProcessListExportDbConst.UPDATETIME+"=:updateTime WHERE "+ProcessListExportDbConst.ID+"=:exportId";

        // One parameter map is built per model, in list order, so an empty list produces an empty
        // batch.
        List<Map<String, ?>> paramList = new ArrayList<>();
        for(ProcessListExportModel exportModel : exportModels){
            Map<String,Object> paraMap = new HashMap<>();
            paraMap.put("status",exportModel.getStatus());
            paraMap.put("progress",exportModel.getProgress());
            paraMap.put("updateTime",exportModel.getUpdateTime());
            paraMap.put("exportId",exportModel.getId());
            paramList.add(paraMap);
        }
        DBSql.batchUpdate(sql,paramList);
    }

    @Override
    public String entityName() {
        return ProcessListExportDbConst.TABLE_NAME;
    }

    @Override
    public RowMapper<ProcessListExportModel> rowMapper() {
        // Columns are read by name, so the query must select all nine, for example through
        // ALL_FIELD_JOIN. Per JDBC, getInt turns a SQL NULL status or progress into 0.
        return (resultSet,i)->{
            ProcessListExportModel exportModel = new ProcessListExportModel();
            try {
                exportModel.setId(resultSet.getString(ProcessListExportDbConst.ID));
                exportModel.setWsId(resultSet.getString(ProcessListExportDbConst.WSID));
                exportModel.setStatus(resultSet.getInt(ProcessListExportDbConst.STATUE));
                exportModel.setProgress(resultSet.getInt(ProcessListExportDbConst.PROGRESS));
                exportModel.setErrInfo(resultSet.getString(ProcessListExportDbConst.ERRINFO));
                exportModel.setUserId(resultSet.getString(ProcessListExportDbConst.USERID));
                exportModel.setFileName(resultSet.getString(ProcessListExportDbConst.FILENAME));
                exportModel.setCreateTime(resultSet.getTimestamp(ProcessListExportDbConst.CREATETIME));
                exportModel.setUpdateTime(resultSet.getTimestamp(ProcessListExportDbConst.UPDATETIME));
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(),e);
            }
            return exportModel;
        };
    }

    /**
     * Builds the column-to-value map shared by insert and update. It mutates the model when its id
     * is empty.
     */
    private Map<String,Object> getModelParamsMap( ProcessListExportModel exportModel){
        Map<String,Object> paramsMap = new HashMap<>();
        // The generated UUID is written back into the model, so the map and the caller see the
        // same id.
        if (UtilString.isEmpty(exportModel.getId())){
            exportModel.setId( UUIDGener.getUUID());
        }
        // The keys must be the column constants, not property names, because they name the columns
        // written.
        paramsMap.put(ProcessListExportDbConst.ID,exportModel.getId());
        paramsMap.put(ProcessListExportDbConst.WSID,exportModel.getWsId());
        paramsMap.put(ProcessListExportDbConst.STATUE,exportModel.getStatus());
        paramsMap.put(ProcessListExportDbConst.PROGRESS,exportModel.getProgress());
        paramsMap.put(ProcessListExportDbConst.ERRINFO,exportModel.getErrInfo());
        paramsMap.put(ProcessListExportDbConst.USERID,exportModel.getUserId());
        paramsMap.put(ProcessListExportDbConst.FILENAME,exportModel.getFileName());
        paramsMap.put(ProcessListExportDbConst.CREATETIME,exportModel.getCreateTime());
        paramsMap.put(ProcessListExportDbConst.UPDATETIME,exportModel.getUpdateTime());
        return paramsMap;
    }
}
