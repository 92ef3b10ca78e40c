/*
 * Keeps process list export records in two places, the database through the export DAO and
 * ExportLogDataCache, and writes to both on every change. An export is first saved in the
 * executing state, then its progress, status and error text are updated by id, and finally the
 * workbook is written into the process file storage area. On app start, records still marked
 * executing in the cache are set to the error state in one batch. One shared instance is reached
 * through getInstance.
 */
package com.evvalio.apps.coe.pal.processlist.util;

import com.evvalio.apps.coe.pal.processlist.cache.ExportLogDataCache;
import com.evvalio.apps.coe.pal.processlist.constant.ProcessListConstant;
import com.evvalio.apps.coe.pal.processlist.dao.ProcessListExportDao;
import com.evvalio.apps.coe.pal.processlist.dao.factory.ProcessListDaoFactory;
import com.evvalio.apps.coe.pal.processlist.model.ProcessListExportModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.i18n.I18nRes;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 导出流程清单辅助类
 *
 */
public class ExportAPIManager {

    private final Logger logger = LoggerFactory.getLogger(ExportAPIManager.class);

    /**
     * Resolved once per instance from the configured database provider; ProcessListDaoFactory
     * returns null when no adapter class matches.
     */
    private final ProcessListExportDao exportDao = ProcessListDaoFactory.createExportDao();

    /* 保存导出记录对象的初始信息 */
    public ProcessListExportModel saveExportInitInfo(String wsId, String userId, String fileName, Timestamp createTime) {

        logger.debug("保存导出记录初始信息，参数wsId {}，参数userId {}", wsId, userId);

        // Built from a fresh UUID, the executing status code, 0, an empty string, the user, the
        // file name and createTime passed twice.
        ProcessListExportModel exportModel = new ProcessListExportModel(UUIDGener.getUUID(),
                wsId,
                ProcessListConstant.EXPORT_EXECUTING_STATUS_CODE,
                0,
                "",
                userId,
                fileName,
                createTime,
                createTime);

        try {
            // If the insert fails, nothing is cached and null is returned, so callers must check
            // the result before using its id.
            exportDao.insert(exportModel);
        } catch (AWSDataAccessException e) {
            e.printStackTrace();
            return null;
        }

        // Cached only after a successful insert, keyed by record id; every update method below
        // reads the record back by that key.
        ExportLogDataCache.getCache().put(exportModel.getId(), exportModel);

        return exportModel;
    }

    /* 更新导出记录状态 */
    public void updateExportStatusInfo(String exportId, int status) {

        logger.debug("更新导出记录的状态信息，参数exportId {}，参数status {}", exportId, status);

        // Formatting and parsing the current time reduces it to what UtilDate's datetime format
        // holds, the same way in each update method.
        Timestamp updateTime = UtilDate.parseTsFromDateTime(UtilDate.datetimeFormat(new Date()));

        // Database first, then cache: if the DAO call throws, the cached record keeps its old
        // values.
        exportDao.updateExportStatus(exportId, status, updateTime);

        // Precondition: exportId must already be in the cache, as saveExportInitInfo leaves it.
        ProcessListExportModel exportModel = (ProcessListExportModel) ExportLogDataCache.getCache().get(exportId);

        exportModel.setStatus(status);
        exportModel.setUpdateTime(updateTime);

        ExportLogDataCache.getCache().put(exportId, exportModel);
    }

    /* 更新导出记录的进度信息 */
    public void updateProgressInfo(String exportId, int progress) {

        logger.debug("构建导出清单文件存储的DC，参数 exportId {}，progress {}", exportId, progress);

        Timestamp updateTime = UtilDate.parseTsFromDateTime(UtilDate.datetimeFormat(new Date()));

        // Same order and cache precondition as the status update, with progress in place of
        // status.
        exportDao.updateExportProgress(exportId, progress, updateTime);

        ProcessListExportModel exportModel = (ProcessListExportModel) ExportLogDataCache.getCache().get(exportId);

        exportModel.setProgress(progress);
        exportModel.setUpdateTime(updateTime);

        ExportLogDataCache.getCache().put(exportId, exportModel);
    }

    /* 更新导出记录的进度信息与状态 */
    public void updateExportStatusAndProgressInfo(String exportId, int status, int progress) {

        Timestamp updateTime = UtilDate.parseTsFromDateTime(UtilDate.datetimeFormat(new Date()));

        // Status and progress go to the database in one DAO call and share one timestamp.
        exportDao.updateExportStatusAndProgress(exportId, status, progress, updateTime);

        ProcessListExportModel exportModel = (ProcessListExportModel) ExportLogDataCache.getCache().get(exportId);

        exportModel.setStatus(status);
        exportModel.setProgress(progress);
        exportModel.setUpdateTime(updateTime);

        ExportLogDataCache.getCache().put(exportId, exportModel);
    }

    /* 更新导出记录的状态与错误信息 */
    public void updateExportStatusAndErrInfo(String exportId, int status, String errInfo) {

        logger.debug("更新导出记录的状态信息与错误信息，参数exportId {}，status {}，errInfo {}", exportId, status, errInfo);

        Timestamp updateTime = UtilDate.parseTsFromDateTime(UtilDate.datetimeFormat(new Date()));

        // exportComplateAfter also calls this to record a failed file save, with the fixed error
        // text it sets.
        exportDao.updateExportStatusAndErrInfo(exportId, status, errInfo, updateTime);

        ProcessListExportModel exportModel = (ProcessListExportModel) ExportLogDataCache.getCache().get(exportId);

        exportModel.setErrInfo(errInfo);
        exportModel.setStatus(status);
        exportModel.setUpdateTime(updateTime);

        ExportLogDataCache.getCache().put(exportId, exportModel);
    }

    /* 构建导出清单文件存储的DC */
    public DCContext buildExportDCContext(UserContext _uc, String exportId, String fileName) {

        logger.debug("构建导出清单文件存储的DC，参数 exportId {}，fileName {}", exportId, fileName);

        // Looks up the storage area that Plugins registers as process for this app.
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile(
                "com.evvalio.apps.coe.pal.processlist", "process");

        // exportComplateAfter takes the directory from getPath and the full target path from
        // getFilePath of this context.
        DCContext dcContext = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.processlist", exportId, "Sheet", fileName);

        dcContext.setSession(_uc);

        return dcContext;
    }

    /** 
     * 构建导出流程并保存到DC文件名信息，命名规则为：
     * “流程清单_创建用户ID_导出时间(年月日_小时分秒)”
     * 
     * @param _uc
     * @param createTime
     * @return String
     */
    public String buildFileName(UserContext _uc, Timestamp createTime){

        /*样例文件名称：流程清单_admin_190507_101122.xls*/
        return I18nRes.findValue("com.evvalio.apps.coe.pal.processlist", "流程清单") +
                "_" + _uc.getUID() +
                "_" + UtilDate.datetimeFormat(createTime, "yyMMdd_hhmmss")+".xls";
    }

    /* 导出完成之后，对文件的存储等一系列操作逻辑 */
    public void exportComplateAfter(UserContext _uc, ProcessListExportModel exportModel, HSSFWorkbook wb) {

        DCContext dcContext = this.buildExportDCContext(_uc, exportModel.getId(), exportModel.getFileName());

        FileOutputStream out = null;

        String filePath = dcContext.getFilePath();

        try {
            // 保存文件内容，如果DC_DIR不存在则先创建目录
            File file = new File(dcContext.getPath());
            // mkdirs also creates missing parent folders; its result is not checked, so a folder
            // that cannot be made shows up as an exception when the stream opens.
            if (!file.exists()) {
                file.mkdirs();
            }

            out = new FileOutputStream(filePath);
            // HSSFWorkbook writes the binary .xls format, matching the extension buildFileName
            // appends.
            wb.write(out);

        } catch (Exception e) {
            e.printStackTrace(System.err);
            // The caller has already marked the export complete; it is marked failed instead.
            this.updateExportStatusAndErrInfo(exportModel.getId(), ProcessListConstant.EXPORT_ERR_STATUS_CODE, "文件保存异常");
            // Rethrown unchecked after the record is marked failed, so the caller also sees the
            // failure.
            throw new RuntimeException(e);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }

        }
    }

    public List<ProcessListExportModel> loadAll(){
        // Reads all records from the database through the DAO, not from the cache.
        return exportDao.query().list();
    }
    /**
     * 处理应用的启动事件：
     *
     * 1.查询所有执行中的导出记录，更新其状态为异常中断
     *
     */
    public void handleAppStartEvent(){
        // Scans the cache rather than the database, so only records the cache holds at startup are
        // found.
        List<ProcessListExportModel> exportModelList= ExportLogDataCache.getCache()
                .stream()
                .filter(exportModel -> exportModel.getStatus()==ProcessListConstant.EXPORT_EXECUTING_STATUS_CODE)
                .collect(Collectors.toList());
        Timestamp updateTime = UtilDate.parseTsFromDateTime(UtilDate.datetimeFormat(new Date()));
        exportModelList.forEach(exportModel -> {
            exportModel.setStatus(ProcessListConstant.EXPORT_ERR_STATUS_CODE);
            exportModel.setErrInfo("应用关闭导致清单导出中断");
            exportModel.setUpdateTime(updateTime);
        });

        // When nothing was executing, neither the database nor the cache is touched.
        if(exportModelList.size()>0){
            // One batch DAO call writes all changed records, then each is put back in the cache by
            // id.
            exportDao.updateExportStatusBatch(exportModelList);

            exportModelList.forEach(exportModel -> ExportLogDataCache.getCache().put(exportModel.getId(),exportModel));
        }
    }
    /**
     * Holder idiom: the JVM initializes Inner once, on the first getInstance call, so every caller
     * shares one instance.
     */
    private static class Inner {

        private static final ExportAPIManager exportAPIManager = new ExportAPIManager();
    }

    public static ExportAPIManager getInstance() {
        return Inner.exportAPIManager;
    }

}
