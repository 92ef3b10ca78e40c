/*
 * Imports role-to-position assignments taken from an Excel sheet into PAL process models, one
 * process at a time. For each Excel process whose name is in the PAL name map, it reads the
 * process diagram's shapes, resolves each shape's linked role shape through the relation cache and
 * the role diagrams, and matches Excel rows by activity name and role name. It then replaces the
 * matched role shapes' "post" relations: the old ones are batch deleted and the deduplicated new
 * ones batch inserted, with a restore of the old ones when the insert fails. Progress, success and
 * not-found counts live in the shared LogRealTimeCountCache entry keyed by logId, which must exist
 * before execute runs and is removed when it ends. Every step writes to a set of log files chosen
 * per message.
 */
package com.evvalio.apps.coe.pal.datamigration.position.web;

import com.evvalio.apps.coe.pal.datamigration.constant.Constant;
import com.evvalio.apps.coe.pal.datamigration.position.model.PalOrgPositionModel;
import com.evvalio.apps.coe.pal.datamigration.position.model.PalShapeInfoModel;
import com.evvalio.apps.coe.pal.datamigration.position.model.PositionValidDataModel;
import com.evvalio.apps.coe.pal.datamigration.util.LogUtil;
import com.evvalio.apps.coe.pal.datamigration.util.StrUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds the context of one import run: the user, the workspace, the log id, the start time and the
 * log files each step writes to. execute does the import work.
 */
public class PositionExcelImportRun {
    private final UserContext uc;
    private final String wsId;
    private final String logId;
    private final String logPath;
    private final File simpleLogFile;
    private final File fullLogFile;
    private final File warnLogFile;
    /**
     * Unlike the other log files, the success and match-error files are not passed in; the
     * constructor creates them in the same directory as fullLogFile.
     */
    private final File successLogFile;
    private final File matchErrImportFile;
    private final String filePath;
    private final String fileName;
    /**
     * Supplied by the caller and used only by takeTime to report the run's duration, so it should
     * be taken when the run begins.
     */
    private final long startTime;
    /**
     * Set when execute finishes, on both the success path and the error path.
     */
    private long endTime;


    /**
     * fullLogFile must have a parent directory, because both derived log files are built from
     * getParentFile().getPath().
     */
    public PositionExcelImportRun(UserContext uc,String wsId, String logId, String logPath, File simpleLogFile, File fullLogFile, File warnLogFile, String filePath, String fileName, long startTime) {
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

        this.successLogFile = new File(this.fullLogFile.getParentFile().getPath() + File.separator + "successImport.log");
        this.matchErrImportFile = new File(this.fullLogFile.getParentFile().getPath() + File.separator + "matchErrImport.log");
        try {
            // createNewFile leaves an existing file in place and returns false instead of failing,
            // so a file left by an earlier run in the same directory is reused.
            this.successLogFile.createNewFile();
            this.matchErrImportFile.createNewFile();
        } catch (IOException e) {
            // An IOException is only printed, so construction still completes even if the derived
            // log files could not be created.
            e.printStackTrace();
        }
    }

    /**
     * Entry point. processMap maps each Excel process name to its rows, palNameMap maps a process
     * name to a PAL repository id, and posMap maps the position text from Excel to a PAL position.
     * Any exception ends the whole run in the catch block below, and processes saved before it
     * stay saved.
     */
    public void execute(Map<String, List<PositionValidDataModel>> processMap, Map<String, String> palNameMap, Map<String, PalOrgPositionModel> posMap) {
        DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();
        try {
            // The cache entry for logId must already be present. totalCount is read once and used
            // only in the progress messages.
            int totalCount = LogRealTimeCountCache.getCache().get(logId).getTotalCount();
            int importingCount = 0;
            for (Map.Entry<String, List<PositionValidDataModel>> entry : processMap.entrySet()) {
                //流程excel数据
                List<PositionValidDataModel> excelData = entry.getValue();
                //执行进度开始
                importingCount = importingCount + 1;
                String processName = entry.getKey();
                LogRealTimeCountCache.getCache().get(logId).setImportingCount(importingCount);//进度条执行
                LogUtil.appendLog("\n************[执行进度]当前执行第[" + importingCount + "]条，共[" + totalCount + "]条************", simpleLogFile, fullLogFile, warnLogFile);
                LogUtil.appendLog("\n[开始]************[执行阶段][流程匹配阶段]PAL过程链图与Excel中流程进行匹配************", simpleLogFile, fullLogFile);
                // Matching is by exact name only. A process that is missing from palNameMap is
                // counted in the blank count and never as a success.
                if (palNameMap.containsKey(processName)) {
                    String palId = palNameMap.get(processName);//PAL中找到对应流程
                    //查找流程下的活动节点列表
                    List<DesignerShapeRelationModel> insertModels = new ArrayList<>();
                    List<DesignerShapeRelationModel> delModels = new ArrayList<>();
                    List<PalShapeInfoModel> palShapeInfoModelList = new ArrayList<>();
                    // Caches the shapes of each role diagram by repository id for this process
                    // only, so a role diagram shared by many activities is loaded once per
                    // process.
                    Map<String, List<JSONObject>> roleRepositoryMap = new HashMap<String, List<JSONObject>>();
                    List<JSONObject> shapeList = CoeDesignerUtil.getShapeMessageJson5(palId);
                    //获取PAL中活动节点相关信息
                    for (JSONObject shape : shapeList) {

                        PalShapeInfoModel info = new PalShapeInfoModel();
                        info.setProcessId(palId);
                        info.setProcessName(processName);
                        info.setShapeId(shape.getString("id"));
                        // Blanks are removed from the shape text before it is compared with the
                        // Excel activity name.
                        info.setShapeName(StrUtil.removeAllBlack(shape.getString("text")));//规避空格
                        //查找节点对应的角色信息
                        this.queryProcessShapeRole(info, roleRepositoryMap);
                        //筛选非空
                        if (UtilString.isNotEmpty(info.getShapeName())) {
                            palShapeInfoModelList.add(info);
                        }
                    }
                    //循环Excel流程中活动与角色
                    for (PositionValidDataModel model : excelData) {
                        boolean matched = false;
                        PalShapeInfoModel matchPal = null;
                        String excelShapeName = model.getProcessShapeName();
                        String excelRoleName = model.getRoleName();
                        // This is a linear search over all shapes for each Excel row. The first
                        // shape whose activity name and role name both equal the row's values
                        // wins, and later equal shapes are ignored.
                        for (PalShapeInfoModel info : palShapeInfoModelList) {

                            if (UtilString.isNotEmpty(info.getShapeName()) && UtilString.isNotEmpty(info.getRoleShapeName())) {

                                if (info.getShapeName().equals(excelShapeName) && info.getRoleShapeName().equals(excelRoleName)) {
                                    matchPal = info;
                                    matched = true;
                                    break;
                                }
                            }
                        }
                        if (matched) {
                            // The role's existing "post" relations are queued for deletion even if
                            // the row has no positions or none of them are found in posMap. In
                            // that case the role ends with no positions at all. When several rows
                            // match the same role shape, the same relations are queued more than
                            // once.
                            List<DesignerShapeRelationModel> tmpList = DesignerShapeRelationCache.getListByAttrId(matchPal.getRoleRepositoryId(), matchPal.getRoleShapeId(), "post");
                            if (tmpList != null && tmpList.size() > 0) {
                                delModels.addAll(tmpList);
                            }
                            //Excel中角色对应的岗位列表
                            List<String> positionList = model.getPositionList();
                            // The position list must be non-null. An empty list only logs a
                            // warning, but the deletion queued above still applies.
                            if (positionList.size() == 0) {
                                LogUtil.appendLog("[警告]Excel流程[" + model.getProcessName() + "]的活动[" + model.getProcessShapeName() + "]的角色[" + model.getRoleName() + "]在Excel中无任何岗位信息，忽略", simpleLogFile, fullLogFile, matchErrImportFile);
                            } else {
                                for (String posStr : positionList) {
                                    // The Excel position text is used as the key exactly as it
                                    // stands, so it must equal a posMap key to be found.
                                    if (posMap.containsKey(posStr)) {
                                        //找到对应岗位
                                        PalOrgPositionModel positionModel = posMap.get(posStr);
                                        LogUtil.appendLog("[成功]Excel流程[" + model.getProcessName() + "]的活动[" + model.getProcessShapeName() + "]的角色[" + model.getRoleName() + "]匹配上了岗位图[" + positionModel.getOrgName() + "]的岗位[" + positionModel.getPositionName() + "]", simpleLogFile, fullLogFile, successLogFile);

                                        // The relation starts at the role shape in its role
                                        // diagram and points at the position in its org diagram.
                                        // Its attrId is "post", the same value the deletion query
                                        // uses, so a later import replaces it.
                                        DesignerShapeRelationModel newModel = new DesignerShapeRelationModel();
                                        newModel.setId(UUIDGener.getUUID());
                                        newModel.setFileId(matchPal.getRoleRepositoryId());
                                        newModel.setShapeId(matchPal.getRoleShapeId());
                                        newModel.setShapeText(matchPal.getRoleShapeName());
                                        newModel.setAttrId("post");
                                        newModel.setRelationFileId(positionModel.getOrgId());
                                        newModel.setRelationShapeId(positionModel.getPositionId());
                                        newModel.setRelationShapeText(positionModel.getPositionName());
                                        insertModels.add(newModel);
                                    } else {
                                        LogUtil.appendLog("[警告]Excel流程[" + model.getProcessName() + "]的活动[" + model.getProcessShapeName() + "]的角色[" + model.getRoleName() + "]对应的岗位[" + posStr + "]没有对应的PAL的岗位，忽略", simpleLogFile, fullLogFile, matchErrImportFile);
                                    }
                                }
                            }
                        } else {
                            LogUtil.appendLog("[警告]Excel流程[" + model.getProcessName() + "]的活动[" + model.getProcessShapeName() + "]的角色[" + model.getRoleName() + "]没有匹配的PAL的活动形状和岗位信息，忽略", simpleLogFile, fullLogFile, matchErrImportFile);
                        }
                    }
                    //PAL保存
                    //删除原有岗位信息
                    LogUtil.appendLog("[开始][删除]原有的流程[" + processName + "]活动对应角色关联的岗位", simpleLogFile, fullLogFile);
                    // Deletion runs only after all rows are matched, and before any insert. This
                    // order lets a failed insert put back the deleted relations.
                    if (delModels.size() > 0) {
                        relationDao.batchDeleteRelationListById(delModels);

                        // Each deleted relation is logged with its role name and the name of the
                        // position it pointed at.
                        for (DesignerShapeRelationModel relation : delModels) {
                            String name = relation.getShapeText();
                            String posNmae = relation.getRelationShapeText();
                            String jsonStr = relation.toString();
                            LogUtil.appendLog("[成功]流程[" + processName + "]的活动涉及到的角色[" + name + "]原有的关联岗位[" + posNmae + "]删除", simpleLogFile, fullLogFile);
                        }
                    } else {
                        LogUtil.appendLog("[成功]流程[" + processName + "]的活动涉及到的角色之前没有关联的岗位，忽略", simpleLogFile, fullLogFile);
                    }
                    LogUtil.appendLog("[完成][删除]原有的流程[" + processName + "]活动对应角色关联的岗位", simpleLogFile, fullLogFile);
                    //按关联信息去重
                    Set<String> ids = new HashSet<>();
                    List<DesignerShapeRelationModel> tmpList = new ArrayList<>();
                    for (DesignerShapeRelationModel model : insertModels) {
                        String id = model.getFileId() + "-" + model.getShapeId() + "-" + model.getRelationFileId() + "-" + model.getRelationShapeId() + "-" + model.getAttrId();
                        if (!ids.contains(id)) {
                            tmpList.add(model);
                            ids.add(id);
                        }
                    }
                    insertModels = tmpList;
                    LogUtil.appendLog("[开始][新增]流程[" + processName + "]活动对应角色关联的岗位", simpleLogFile, fullLogFile);
                    // saved stays true when there is nothing to insert, so a process with no
                    // matched rows still counts as a success.
                    boolean saved = true;
                    if (insertModels.size() > 0) {
                        // When the batch insert fails, the relations already deleted are inserted
                        // again and the process is not counted as a success below.
                        boolean insertRelation = relationDao.barchInsert(insertModels);
                        if (insertRelation) {
                            for (DesignerShapeRelationModel relation : insertModels) {
                                String name = relation.getShapeText();
                                String posNmae = relation.getRelationShapeText();
                                String jsonStr = relation.toString();
                                LogUtil.appendLog("[成功]流程[" + processName + "]的活动涉及到的角色[" + name + "]原有的关联岗位[" + posNmae + "]更新", simpleLogFile, fullLogFile);
                            }
                        } else {
                            saved = false;
                            LogUtil.appendLog("[警告][新增]流程[" + processName + "]活动对应角色关联的岗位", simpleLogFile, fullLogFile, warnLogFile);
                            if (delModels.size() > 0) {
                                // Keying by relation id removes the copies that were queued when
                                // several rows matched the same role shape, so each old relation
                                // is inserted back once. The result of this restore insert is not
                                // checked.
                                Map<String, DesignerShapeRelationModel> restoreMap = new HashMap<>();
                                for (DesignerShapeRelationModel relation : delModels) {
                                    restoreMap.put(relation.getId(), relation);
                                }
                                relationDao.barchInsert(new ArrayList<>(restoreMap.values()));
                            }
                        }
                    } else {
                        LogUtil.appendLog("[成功][新增]流程[" + processName + "]的活动涉及到的角色没有新关联的岗位，忽略", simpleLogFile, fullLogFile);
                    }
                    LogUtil.appendLog("[完成][新增]流程[" + processName + "]活动对应角色关联的岗位", simpleLogFile, fullLogFile);
                    // The success count goes up once per process and is read back from the cache
                    // entry each time.
                    if (saved) {
                        LogRealTimeCountCache.getCache().get(logId).setSuccessCount(LogRealTimeCountCache.getCache().get(logId).getSuccessCount() + 1);
                        LogUtil.appendLog("[完成]保存PAL流程[" + processName + "]的的活动角色关联的岗位", simpleLogFile, fullLogFile, successLogFile);
                    }
                } else {
                    // A not-found process is written both to the warning logs and to the
                    // match-error file, so it can be found in either.
                    LogUtil.appendLog("[警告]Excel流程[" + processName + "]未在PAL中找到，忽略导入", simpleLogFile, fullLogFile, warnLogFile);
                    LogUtil.appendLog("[流程未找到]Excel流程[" + processName + "]未在PAL中找到，忽略导入", matchErrImportFile);
                    LogRealTimeCountCache.getCache().get(logId).setArisBlankCount(LogRealTimeCountCache.getCache().get(logId).getArisBlankCount() + 1);
                }
            }

            // All processes have been handled at this point. The failure count is totalCount minus
            // successCount, so not-found processes count as failures. For example, with 10
            // processes and 7 successes, 3 failures are reported.
            endTime = System.currentTimeMillis();
            Timestamp endDate = new Timestamp(endTime);
            LogRealTimeCountModel model = LogRealTimeCountCache.getCache().get(logId);
            String takeTimeText = this.takeTime(endTime, startTime);
            String resultMsg = "导入完成，总耗时" + takeTimeText + "，Excel流程总共[" + model.getTotalCount() + "],导入成功[" + model.getSuccessCount() + "]条，导入失败[" + (model.getTotalCount() - model.getSuccessCount()) + "]条";
            // The run is marked with the success status even when some processes failed. The error
            // status is set only in the catch block.
            LogUtil.updateLog(logId, endDate, Constant.LOG_RESULT_StATUS_SUCCESS, resultMsg);
            LogUtil.appendLog("\n[完成]" + resultMsg, simpleLogFile, fullLogFile, warnLogFile);
            LogUtil.appendLog("\n岗位Excel导入 End " + UtilDate.datetimeFormat(endDate), simpleLogFile, fullLogFile, warnLogFile);
            LogUtil.appendLog("--------------------------------", simpleLogFile, fullLogFile, warnLogFile);
            LogUtil.appendLog("**建议下载本次输出日志做备忘", simpleLogFile, fullLogFile, warnLogFile);
            //结束后删除缓存里的数据
            LogRealTimeCountCache.getCache().remove(logId);


        } catch (Exception e) {
            // The message reports the successes counted up to the failing process. The failure
            // count is still totalCount minus successCount, so it includes the processes that were
            // never reached.
            e.printStackTrace();
            endTime = System.currentTimeMillis();
            Timestamp endDate = new Timestamp(endTime);
            LogRealTimeCountModel model = LogRealTimeCountCache.getCache().get(logId);
            String takeTimeText = this.takeTime(endTime, startTime);
            String resultMsg = "导入失败，报错信息：" + e.getMessage() + "，总耗时" + takeTimeText + "，导入成功[" + model.getSuccessCount() + "]条，导入失败[" + (model.getTotalCount() - model.getSuccessCount()) + "]条";
            LogUtil.updateLog(logId, endDate, Constant.LOG_RESULT_StATUS_ERROR, resultMsg);
            LogUtil.appendLog("[错误]" + resultMsg, simpleLogFile, fullLogFile, warnLogFile);
            LogUtil.appendLog("**建议下载本次输出日志做备忘", simpleLogFile, fullLogFile, warnLogFile);
            //结束后删除缓存里的数据
            LogRealTimeCountCache.getCache().remove(logId);
        }
    }


    /**
     * Fills the role fields of info from the first "role" relation of the process shape. The
     * fields stay unset when there is no relation or when the role shape is not in its diagram.
     */
    private void queryProcessShapeRole(PalShapeInfoModel info, Map<String, List<JSONObject>> roleRepositoryMap) {
        List<DesignerShapeRelationModel> relationModelList = DesignerShapeRelationCache.getListByAttrId(info.getProcessId(), info.getShapeId(), "role");
        // Without a role relation the shape keeps empty role fields and will never match an Excel
        // row.
        if (relationModelList.size() == 0 || relationModelList.size() <= 0) {
            //未配置关联角色
            return;
        }
        // Only the first role relation is used, and any further relations on the same shape are
        // ignored.
        DesignerShapeRelationModel roleRelation = relationModelList.get(0);
        String roleRepositoryId = roleRelation.getRelationFileId();
        String roleShapeId = roleRelation.getRelationShapeId();
        if (!roleRepositoryMap.containsKey(roleRepositoryId)) {
            // The role diagram's shapes are loaded on first use and then served from
            // roleRepositoryMap for the rest of the current process.
            roleRepositoryMap.put(roleRepositoryId, CoeDesignerUtil.getShapeMessageJson5(roleRepositoryId));
        }
        List<JSONObject> roleShapeList = roleRepositoryMap.get(roleRepositoryId);
        if (roleShapeList != null) {
            for (JSONObject roleShape : roleShapeList) {
                // The shape is found by id. The role name has its blanks removed, just like
                // activity names, before the name comparison in execute.
                if (roleShapeId.equals(roleShape.getString("id"))) {
                    //查询到的对应角色图
                    info.setRoleRepositoryId(roleRepositoryId);
                    //角色图名称
                    info.setRoleRepositoryName(PALRepositoryCache.getCache().get(roleRepositoryId).getName());
                    //角色id
                    info.setRoleShapeId(roleShapeId);
                    //角色名称
                    info.setRoleShapeName(StrUtil.removeAllBlack(roleShape.getString("text")));
                    break;
                }
            }
        }

    }


    /**
     * Parses text in the pattern HH:mm:ss;MM/dd/yyyy into a Timestamp. It logs a warning and
     * returns null when parsing fails.
     */
    private Timestamp getTimeStampDate(String type, String timeStr) {
        // replaceAll takes a regex, so the leading dot matches any character. This strips a
        // three-digit millisecond part such as ".000" before the semicolon, which the pattern has
        // no field for.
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
     * Reports the elapsed time in a single unit, using whole-number division. 125000 ms gives [2]
     * minutes, 61000 ms gives [1] minute, exactly 60000 ms gives [60] seconds, and exactly 1000 ms
     * gives [1000] milliseconds, because both limits use a strict greater-than.
     */
    private String takeTime(long endTime, long startTime) {
        long time = (endTime - startTime);
        String timeMsg = "";
        if (time > 1000 * 60) {
            timeMsg = "[" + (time / 1000 / 60) + "]分钟";
        } else if (time > 1000) {
            timeMsg = "[" + (time / 1000) + "]秒";
        } else {
            timeMsg = "[" + (time) + "]毫秒";
        }
        return timeMsg;
    }

    /**
     * Returns the id of the workspace's role-model folder and creates the folder when none exists.
     * It looks up the models for "org", then keeps only those whose methodId is "default" and
     * whose name equals the fixed folder name.
     */
    private String checkAndCreatePalRoleFolderModel(PALRepository coeProcessLevel, String wsId) {
        List<PALRepositoryModel> defaultModels = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByWsIdAndMethodId(wsId, "org");
        defaultModels = defaultModels.stream().filter(model -> "default".equals(model.getMethodId())).filter(model -> "角色模型".equals(model.getName())).collect(Collectors.toList());
        if (defaultModels.size() == 0) {
            String id = UUIDGener.getUUID();
            //不存在默认索引则新建
            int orderIndex = coeProcessLevel.getChildrenMaxOrderIndexByPidAndWsId("org", wsId) + 1;
            Timestamp nowTime = new Timestamp(System.currentTimeMillis());
            // The same new id is passed as the first argument and again later in the list, and the
            // current user's UID is passed twice, together with the current time.
            PALRepositoryModelImpl defaultModel = CoeProcessLevelUtil.createPALRepositoryModel(id, UUIDGener.getUUID(), wsId, "角色模型", "", orderIndex, "org", "org", true, 1, id, false, "default", "0", 1, null, null, uc.getUID(), uc.getUID(), nowTime, null, null, null, null, null, null, null, null, null, -1);
            coeProcessLevel.insert(defaultModel);
            defaultModels.add(defaultModel);
            LogUtil.appendLog("[完成]角色模型文件夹创建", simpleLogFile, fullLogFile);
            return defaultModel.getId();
        } else {
            // When several matching folders exist, the first one returned by the query is used and
            // no new folder is created.
            LogUtil.appendLog("[警告]角色模型文件夹已存在，不再重复创建", simpleLogFile, fullLogFile, warnLogFile);
            return defaultModels.get(0).getId();
        }
    }
}
