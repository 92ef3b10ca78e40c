/*
 * Sets version numbers on process records from spreadsheet rows. For each row, execute checks that
 * the name, version and type are filled in. It then looks up the process by type and name and
 * switches to the in-use version when several exist. It turns the version text into a double and
 * writes it both to the process record and to the "P_versions" property. Counts are kept in the
 * real-time log cache entry for logId, which must exist before execute runs and which execute
 * removes when it ends. Private helpers resolve a shape's role, parse a timestamp, format elapsed
 * time and find or create a role folder.
 */
package com.evvalio.apps.coe.pal.datamigration.versionNo.web;

import com.evvalio.apps.coe.pal.datamigration.constant.Constant;
import com.evvalio.apps.coe.pal.datamigration.position.model.PalShapeInfoModel;
import com.evvalio.apps.coe.pal.datamigration.util.LogUtil;
import com.evvalio.apps.coe.pal.datamigration.util.StrUtil;
import com.evvalio.apps.coe.pal.datamigration.versionNo.model.VersionNoExcelModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Cache.LogRealTimeCountCache;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Model.LogRealTimeCountModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Fields hold one import run's context: the user, workspace, logId, the log files written to, the
 * source file and the start time passed in by the caller.
 */
public class VersionNoExcelImportRun {
    private final UserContext uc;
    private final String wsId;
    private final String logId;
    private final String logPath;
    private final File simpleLogFile;
    private final File fullLogFile;
    private final File warnLogFile;
    private final File successLogFile;
    private final File matchErrImportFile;
    private final String filePath;
    private final String fileName;
    private final long startTime;
    /**
     * Only mutable field; execute sets it in both its normal and exception paths before the
     * elapsed-time text is built from it and startTime.
     */
    private long endTime;

    public VersionNoExcelImportRun(UserContext uc, String wsId, String logId, String logPath, File simpleLogFile, File fullLogFile, File warnLogFile, String filePath, String fileName, long startTime) {
        this.uc = uc;
        this.wsId = wsId;
        this.logId = logId;
        this.logPath = logPath;
        this.simpleLogFile = simpleLogFile;
        this.fullLogFile = fullLogFile;
        this.warnLogFile = warnLogFile;
        this.filePath = filePath;
        this.fileName = fileName;
        this.startTime = startTime;
        // Both extra log files sit in fullLogFile's directory, so fullLogFile must have a parent
        // path, or getParentFile returns null and construction throws.
        successLogFile = new File(fullLogFile.getParentFile().getPath() + File.separator + "successImport.log");
        matchErrImportFile = new File(fullLogFile.getParentFile().getPath() + File.separator + "matchErrImport.log");
        // createNewFile returns false for an existing file, so an existing success or match-error
        // log is kept and appended to rather than emptied; an IOException is only printed.
        try {
            successLogFile.createNewFile();
            matchErrImportFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * palNameMap maps process type to a map of process name to repository id. Rows are handled in
     * list order. Any exception thrown during the loop stops the run at that row, so later rows
     * are not processed.
     */
    public void execute(List<VersionNoExcelModel> excelModelList, Map<String, Map<String, String>> palNameMap) {
        DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();
        try {
            PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
            PALRepositoryPropertyDao paLRepositoryPropertyDao = new PALRepositoryPropertyDao();
            // The total comes from the cache entry the caller prepared, not from
            // excelModelList.size(); the final failure count is derived from it.
            int totalCount = LogRealTimeCountCache.getCache().get(logId).getTotalCount();
            int importingCount = 0;
            for (VersionNoExcelModel row : excelModelList) {
                // Incremented before any skip, so it equals the 1-based position of the row in the
                // list, which the messages report as the Excel row.
                importingCount += 1;
                //日志实时跟新
                LogRealTimeCountCache.getCache().get(logId).setImportingCount(importingCount);
                LogUtil.appendLog("\n************[执行进度]当前执行第[" + importingCount + "]条，共[" + totalCount + "]条************", simpleLogFile, fullLogFile, warnLogFile);
                String processName = row.getProcessName();
                String versionNo = row.getProcessVersionNo();
                String processType = row.getProcessType();
                /* ####################### 判断excel中数据是否为空 #########################*/
                if (UtilString.isEmpty(processName)) {
                    LogUtil.appendLog("[警告]Excel第[" + importingCount + "]行" + "流程名称" + "内容为空，忽略导入", simpleLogFile, fullLogFile, warnLogFile);
                    LogUtil.appendLog("[Excel数据为空]Excel第[" + importingCount + "]行" + "流程名称" + "内容为空，忽略导入", matchErrImportFile);
                    continue;
                }
                if (UtilString.isEmpty(versionNo)) {
                    LogUtil.appendLog("[警告]Excel第[" + importingCount + "]行" + "版本号" + "内容为空，忽略导入", simpleLogFile, fullLogFile, warnLogFile);
                    LogUtil.appendLog("[Excel数据为空]Excel第[" + importingCount + "]行" + "版本号" + "内容为空，忽略导入", matchErrImportFile);
                    continue;
                }
                if (UtilString.isEmpty(processType)) {
                    LogUtil.appendLog("[警告]Excel第[" + importingCount + "]行" + "类型" + "内容为空，忽略导入", simpleLogFile, fullLogFile, warnLogFile);
                    LogUtil.appendLog("[Excel数据为空]Excel第[" + importingCount + "]行" + "类型" + "内容为空，忽略导入", matchErrImportFile);
                    continue;
                }
                /* ####################### 判断与PAL中流程是否匹配 #########################*/
                LogUtil.appendLog("\n[开始]************[执行阶段][流程匹配阶段]PAL过程链图与Excel中流程进行匹配************", simpleLogFile, fullLogFile);
                //按类型和名称查找PAL中的流程
                if (palNameMap.get(processType) == null || !palNameMap.get(processType).containsKey(processName)) {
                    LogUtil.appendLog("[警告]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]未在PAL中找到，忽略导入", simpleLogFile, fullLogFile, warnLogFile);
                    LogUtil.appendLog("[" + processType + "未找到]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]未在PAL中找到，忽略导入", matchErrImportFile);
                    LogRealTimeCountCache.getCache().get(logId).setArisBlankCount(LogRealTimeCountCache.getCache().get(logId).getArisBlankCount() + 1);
                    continue;
                }
                String palId = palNameMap.get(processType).get(processName);
                PALRepositoryModel model = PALRepositoryCache.getCache().get(palId);
                // All records sharing the versionId are the versions of one process; the size
                // check below decides whether to switch away from the mapped record.
                List<PALRepositoryModel> versionList = PALRepositoryCache.getByVersionId(model.getVersionId());
                //判断是否有多版本
                if (versionList.size() > 1) {
                    LogUtil.appendLog("[说明]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]存在多版本", simpleLogFile, fullLogFile);
                    // The loop does not break, so if several versions report isUse the last one in
                    // the list is used; if none does, the record from palNameMap stays.
                    for (PALRepositoryModel verModel : versionList) {
                        if (verModel.isUse()) {
                            model = verModel;
                            LogUtil.appendLog("[说明]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]切换为使用中版本进行版本号变更", simpleLogFile, fullLogFile);
                        }
                    }
                }

                /* ####################### 版本号字段修改 #########################*/
                double verNo = 1.0;
                // Only V and v are stripped. Example: "V1.2" gives bigNum "1" and smallNum "2",
                // padded to "002", so tmp is "1.002" and verNo is 1.002. "3" leaves smallNum
                // empty, so tmp is "3." and parses as 3.0.
                String tmp = versionNo.replace("V", "").replace("v", "");
                String bigNum = "";
                String smallNum = "";
                String[] numArr = tmp.split("\\.");
                bigNum = numArr[0];
                // The minor part is taken only when there are exactly two non-empty parts; "1.2.3"
                // gives "1." (1.0), and ".5" gives "." which fails to parse.
                if (numArr.length == 2 && UtilString.isNotEmpty(numArr[0]) && UtilString.isNotEmpty(numArr[1])) {
                    smallNum = numArr[1];
                }
                // Padding to three digits keeps minors apart: "1.2" becomes 1.002 and "1.20"
                // becomes 1.020. Minors of three or more digits pass through, so "1.100" parses to
                // 1.1.
                smallNum = smallNum.length() == 1 ? "00" + smallNum : smallNum.length() == 2 ? "0" + smallNum : smallNum;
                tmp = bigNum + "." + smallNum;
                // A parse failure logs a warning, adds one to arisBlankCount and skips the row
                // without writing anything.
                try {
                    verNo = Double.parseDouble(tmp);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.appendLog("[警告]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]版本号不是[" + versionNo + "]转换数字类型失败，忽略导入", simpleLogFile, fullLogFile, warnLogFile);
                    LogUtil.appendLog("[存在多版本]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]版本号不是[" + versionNo + "]转换数字类型失败，忽略导入", matchErrImportFile);
                    LogRealTimeCountCache.getCache().get(logId).setArisBlankCount(LogRealTimeCountCache.getCache().get(logId).getArisBlankCount() + 1);
                    continue;
                }
                // This formatted string is used both in the messages and as the stored property
                // value, while the record itself gets the double.
                String verNoStr = VersionUtil.getVersionStrV(verNo);

                // Cleared by any write that reports zero rows. The two writes run independently
                // and nothing is rolled back, so the record may be updated while the property is
                // not.
                boolean isSuccess = true;
                //1.修改流程信息字段
                int result = coeProcessLevel.updateVerNo(model.getId(), verNo);
                if (result > 0) {
                    LogUtil.appendLog("[成功]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]版本号更新为[" + verNoStr + "]", simpleLogFile, fullLogFile);
                } else {
                    isSuccess = false;
                    LogUtil.appendLog("[警告]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]版本号更新为[" + verNoStr + "]，更新失败", simpleLogFile, fullLogFile, warnLogFile);
                }
                //2.修改流程属性版本字段
                PALRepositoryAttributeModel attributeModel = PALRepositoryAttributeCache.getAttributeByMethodIdAndAttrId(model.getWsId(), model.getMethodId(), "P_versions");
                if (attributeModel != null) {
                    // With no existing property a new one is inserted with a fresh id and order
                    // index 0; otherwise every returned property for this record is overwritten
                    // with the same value.
                    List<PALRepositoryPropertyModel> propertyModelList = paLRepositoryPropertyDao.getPropertysByPlid(model.getId(), "P_versions");
                    if (propertyModelList == null || propertyModelList.size() == 0) {
                        //不存在版本属性
                        PALRepositoryPropertyModel propertyModel = new PALRepositoryPropertyModel();
                        propertyModel.setId(UUIDGener.getUUID());
                        propertyModel.setPlId(model.getId());
                        propertyModel.setPropertyId("P_versions");
                        propertyModel.setPropertyName("版本");
                        propertyModel.setPropertyValue(verNoStr);
                        propertyModel.setOrderIndex(0);
                        int n = paLRepositoryPropertyDao.insert(propertyModel);
                        if (n > 0) {
                            LogUtil.appendLog("[成功]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]版本文件属性内容更新为[" + verNoStr + "]", simpleLogFile, fullLogFile);
                        } else {
                            isSuccess = false;
                            LogUtil.appendLog("[警告]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]版本文件属性内容更新为[" + verNoStr + "]，更新失败", simpleLogFile, fullLogFile, warnLogFile);
                        }
                    } else {
                        //已经存在属性就更新
                        for (PALRepositoryPropertyModel propertyModel : propertyModelList) {
                            propertyModel.setPropertyValue(verNoStr);
                            int n = paLRepositoryPropertyDao.update(propertyModel);
                            if (n > 0) {
                                LogUtil.appendLog("[成功]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]版本文件属性内容更新为[" + verNoStr + "]", simpleLogFile, fullLogFile);
                            } else {
                                isSuccess = false;
                                LogUtil.appendLog("[警告]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]版本文件属性内容更新为[" + verNoStr + "]，更新失败", simpleLogFile, fullLogFile, warnLogFile);
                            }
                        }
                    }
                } else {
                    LogUtil.appendLog("[成功]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]没有文件属性[版本]，导入忽略", simpleLogFile, fullLogFile);
                }

                // A row adds exactly one to the success count, and only when every write it
                // attempted reported at least one row.
                if (isSuccess) {
                    LogRealTimeCountCache.getCache().get(logId).setSuccessCount(LogRealTimeCountCache.getCache().get(logId).getSuccessCount() + 1);
                    LogUtil.appendLog("[完成][更新]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]版本号[" + verNoStr + "]", simpleLogFile, fullLogFile, successLogFile);
                } else {
                    LogUtil.appendLog("[警告][更新]Excel第[" + importingCount + "]行" + processType + "[" + processName + "]版本号[" + verNoStr + "]失败", simpleLogFile, fullLogFile, warnLogFile);
                }
            }
            // Summary: failures are totalCount minus successCount, so skipped and failed rows are
            // merged. For example, 10 total and 7 successes give 3 failures.
            endTime = System.currentTimeMillis();
            Timestamp endDate = new Timestamp(endTime);
            LogRealTimeCountModel model = LogRealTimeCountCache.getCache().get(logId);
            String takeTimeText = takeTime(endTime, startTime);
            String resultMsg = "导入完成，总耗时" + takeTimeText + "，Excel模型总共[" + model.getTotalCount() + "]," + "导入成功[" + model.getSuccessCount() + "]条，导入失败[" + (model.getTotalCount() - model.getSuccessCount()) + "]条";
            LogUtil.updateLog(logId, endDate, Constant.LOG_RESULT_StATUS_SUCCESS, resultMsg);
            LogUtil.appendLog("\n[完成]" + resultMsg, simpleLogFile, fullLogFile, warnLogFile);
            LogUtil.appendLog("\n版本号Excel导入 End " + UtilDate.datetimeFormat(endDate), simpleLogFile, fullLogFile, warnLogFile);
            LogUtil.appendLog("--------------------------------", simpleLogFile, fullLogFile, warnLogFile);
            LogUtil.appendLog("**建议下载本次输出日志做备忘", simpleLogFile, fullLogFile, warnLogFile);
            //删除缓存
            LogRealTimeCountCache.getCache().remove(logId);
        } catch (Exception e) {
            e.printStackTrace();
            endTime = System.currentTimeMillis();
            Timestamp endDate = new Timestamp(endTime);
            LogRealTimeCountModel model = LogRealTimeCountCache.getCache().get(logId);
            String takeTimeText = takeTime(endTime, startTime);
            // This branch handles any exception in the loop, including a missing cache model;
            // rows already written stay written and the run is marked with
            // status 2.
            String resultMsg = "导入失败，报错信息：" + e.getMessage() + "，总耗时" + takeTimeText + "，导入成功[" + model.getSuccessCount() + "]条，导入失败[" + (model.getTotalCount() - model.getSuccessCount()) + "]条";
            LogUtil.updateLog(logId, endDate, Constant.LOG_RESULT_StATUS_ERROR, resultMsg);

            LogUtil.appendLog("[错误]" + resultMsg, simpleLogFile, fullLogFile, warnLogFile);

            LogUtil.appendLog("**建议下载本次输出日志做备忘", simpleLogFile, fullLogFile, warnLogFile);
            //删除缓存
            LogRealTimeCountCache.getCache().remove(logId);
        }
    }


    /**
     * Takes only the shape's first "role" relation and loads the linked repository's shape JSON
     * once into roleRepositoryMap, which the caller owns and reuses across calls. It then copies
     * the repository id and name and the matching shape's id and blank-stripped text into info. If
     * no shape id matches, info is left unchanged.
     */
    private void queryProcessShapeRole(PalShapeInfoModel info, Map<String, List<JSONObject>> roleRepositoryMap) {
        List<DesignerShapeRelationModel> relationModelList = DesignerShapeRelationCache.getListByAttrId(info.getProcessId(), info.getShapeId(), "role");
        // An empty relation list leaves info untouched.
        if (relationModelList.size() != 0 && relationModelList.size() > 0) {
            //只需要第一个shape即可
            DesignerShapeRelationModel roleRelation = relationModelList.get(0);
            String roleRepositoryId = roleRelation.getRelationFileId();
            String roleShapeId = roleRelation.getRelationShapeId();
            // A null load result is stored too, so on later calls containsKey is true, nothing is
            // reloaded, and the null check below returns early.
            if (!roleRepositoryMap.containsKey(roleRepositoryId)) {
                //查询模型组织模型图形数据，放入缓存
                roleRepositoryMap.put(roleRepositoryId, CoeDesignerUtil.getShapeMessageJson5(roleRepositoryId));
            }
            //拿取对应角色组织信息
            List<JSONObject> roleShapeList = roleRepositoryMap.get(roleRepositoryId);
            if (roleShapeList == null) {
                return;
            }
            for (JSONObject roleShape : roleShapeList) {
                if (roleShapeId.equals(roleShape.getString("id"))) {
                    //组织或角色
                    info.setRoleRepositoryId(roleRepositoryId);
                    PALRepositoryModel roleRepository = PALRepositoryCache.getCache().get(roleRepositoryId);
                    info.setRoleRepositoryName(roleRepository.getName());
                    info.setRoleShapeId(roleShapeId);
                    info.setRoleShapeName(StrUtil.removeAllBlack(roleShape.getString("text")));
                    break;
                }
            }
        }
    }


    /**
     * Expects text shaped like hours:minutes:seconds, then ".000;", then month/day/year. Returns
     * null after logging a warning labelled with type when parsing fails.
     */
    private Timestamp getTimeStampDate(String type, String timeStr) {
        // 去掉毫秒部分后按"时:分:秒;月/日/年"解析
        timeStr = timeStr.replaceAll(".000;", ";");
        DateFormat format = new SimpleDateFormat("HH:mm:ss;MM/dd/yyyy");
        try {
            return new Timestamp(format.parse(timeStr).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            LogUtil.appendLog("[警告][" + type + "]转换异常，异常信息" + e.getMessage(), simpleLogFile, fullLogFile, warnLogFile);

            return null;
        }

    }


    /**
     * Integer division truncates. For example, 125000 ms gives "[2]" minutes and 59999 ms gives
     * "[59]" seconds. Both bounds are strict, so exactly 60000 ms shows as 60 seconds and exactly
     * 1000 ms shows as 1000 milliseconds.
     */
    private String takeTime(long endTime, long startTime) {
        long time = endTime - startTime;
        String timeMsg = "";
        if (time > 60 * 1000) {
            timeMsg = "[" + (time / 1000 / 60) + "]分钟";
        } else if (time > 1000) {
            timeMsg = "[" + time / 1000 + "]秒";

        } else {
            timeMsg = "[" + time + "]毫秒";
        }
        return timeMsg;
    }

    //检测是否存在组织模型角色文件夹,没有则创建
    private String checkAndCreatePalRoleFolderModel(PALRepository coeProcessLevel, String wsId) {
        // Gets the workspace's "org" models and keeps those whose method id is "default" and whose
        // name is the role-model folder name. If there is one, the first id is returned with a
        // warning; otherwise a new folder record is inserted under "org" and its id is returned.
        List<PALRepositoryModel> defaultModels = PALRepositoryQueryAPIManager.getInstance()
                .getPalRepositoryModelsByWsIdAndMethodId(wsId, "org");
        defaultModels = defaultModels.stream().filter(model -> "default".equals(model.getMethodId())).filter(model -> "角色模型".equals(model.getName())).collect(Collectors.toList());
        if (defaultModels.size() == 0) {
            //不存在,创建
            String id = UUIDGener.getUUID();
            // The new folder goes after its siblings; with a current maximum order index of 4 it
            // gets 5.
            int orderIndex = coeProcessLevel.getChildrenMaxOrderIndexByPidAndWsId("org", wsId) + 1;
            Timestamp nowTime = new Timestamp(System.currentTimeMillis());
            // A fresh UUID is both the record id and the later id argument, and uc supplies the
            // creating and updating user.
            PALRepositoryModelImpl defaultModel = CoeProcessLevelUtil.createPALRepositoryModel(id, UUIDGener.getUUID(), wsId, "角色模型", "", orderIndex, "org", "org", true, 1, id, false, "default", "0", 1, null, null, uc.getUID(), uc.getUID(),
                    nowTime, null, null, null, null, null, null, null, null, null, -1);
            coeProcessLevel.insert(defaultModel);
            // Adding to the filtered list only affects this local copy; the id returned comes from
            // defaultModel.
            defaultModels.add(defaultModel);
            LogUtil.appendLog("[完成]角色模型文件夹创建", simpleLogFile, fullLogFile);
            return defaultModel.getId();
        } else {
            LogUtil.appendLog("[警告]角色模型文件夹已存在，不再重复创建", simpleLogFile, fullLogFile, warnLogFile);
            return defaultModels.get(0).getId();
        }
    }
}
