/*
 * Validates an uploaded .xls sheet that maps process activities and roles to positions, then hands
 * the actual import to a background worker. positionImport calls initParams to create a log
 * directory with three log files, writes a log record, then runs a chain of checks: workspace
 * active, attribute configuration, file presence and extension, title row, content rows, unique
 * process names and unique position names across the latest org charts. Any failed check goes
 * through updateErrLog, which writes the message to the log files, marks the record as errored and
 * drops the real-time count entry. Rows that pass are merged, grouped by process name and passed
 * with name-to-id and position maps to PositionExcelImportRun on a new thread, while
 * queryPositionExcelImportLog and downloadPositionExcelImportLog later read or zip the log files.
 * The log fields are shared instance state, so initParams must run before any method that appends
 * to them.
 */
package com.evvalio.apps.coe.pal.datamigration.position.web;

import com.evvalio.apps.coe.pal.datamigration.constant.Constant;
import com.evvalio.apps.coe.pal.datamigration.log.model.LogModel;
import com.evvalio.apps.coe.pal.datamigration.position.constant.PositionConstant;
import com.evvalio.apps.coe.pal.datamigration.position.model.PalOrgPositionModel;
import com.evvalio.apps.coe.pal.datamigration.position.model.PositionExcelModel;
import com.evvalio.apps.coe.pal.datamigration.position.model.PositionValidDataModel;
import com.evvalio.apps.coe.pal.datamigration.position.util.POIUtil;
import com.evvalio.apps.coe.pal.datamigration.util.LogUtil;
import com.evvalio.apps.coe.pal.datamigration.util.ProcessUtil;
import com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil;
import com.evvalio.apps.coe.pal.datamigration.util.StrUtil;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Cache.LogRealTimeCountCache;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Model.LogRealTimeCountModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel 岗位对应信息导入
 */
public class PositionExcelImportWeb extends ActionWeb {

    /**
     * User context from the constructor; supplies the UID and user name written to the log and
     * scopes every DCContext path.
     */
    UserContext _uc;

    public PositionExcelImportWeb(UserContext uc) {
        _uc = uc;
    }

    /**
     * Set by initParams; keys both the log table record and the LogRealTimeCountCache entry, and
     * is returned to the client for polling.
     */
    private String logId;// 日志表记录ID
    /**
     * Path of the simple log file; returned to the client, which passes it back as the path
     * argument of the query and download methods.
     */
    private String logPath;// 日志文件存储的绝对路径
    /**
     * Null until initParams runs; updateErrLog and every appendLog call in this class depend on
     * them being set.
     */
    private File simpleLogFile, fullLogFile, warnLogFile; // 三个日志文件

    private String filePath;// 上传文件存储路径
    private String fileName;// 上传文件名称

    /**
     * Captured when the object is constructed, not when positionImport is called; it becomes the
     * log record's start date and is passed to the worker.
     */
    private final long startTime = System.currentTimeMillis();

    /**
     * Names the log directory "positionExcel-" + a yyyy-MM-dd-HHmmss timestamp + "-" + UID, so two
     * runs by one user in the same second resolve to the same directory. The directory sits under
     * the "log" group of the positionExcel DC profile, which isInLogDir later uses to recognise
     * these files. A failing createNewFile is only printed, so the import continues without that
     * file having been created here.
     */
    public void initParams() {
        // 生成一条数据库记录
        logId = UUIDGener.getUUID();

        // 存储日志的路径设置(通用路径)
        String fileValue = "positionExcel-" + new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date()) + "-" + _uc.getUID();
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "positionExcel");
        DCContext dc = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", "log", fileValue);
        String dirPath = dc.getPath();
        File dir = new File(dirPath);
        // mkdirs returns false when the directory already exists; the result is ignored and file
        // creation proceeds either way.
        dir.mkdirs();

        // 生成日志文件
        simpleLogFile = new File(dirPath, "simpleImport.log");
        try {
            simpleLogFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        fullLogFile = new File(dirPath, "fullImport.log");
        try {
            fullLogFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        warnLogFile = new File(dirPath, "warnErrImport.log");
        try {
            warnLogFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 获取简要日志路径
        logPath = simpleLogFile.getPath();
    }

    /**
     * Writes the initial log record with run status and the "in progress" main info; it reads
     * logPath, so initParams must already have run.
     */
    private void createLogModel(String id, String wsId, String fileName, String filePath, Timestamp createDate) {
        LogModel model = new LogModel();
        model.setId(id);
        model.setWsId(wsId);
        model.setFileName(fileName);
        model.setFilePath(filePath);
        model.setLogPath(logPath);
        model.setCreateUser(_uc.getUID());
        model.setCreateUserName(_uc.getUserName());
        model.setCreateDate(createDate);
        model.setStartDate(createDate);
        model.setResultStatus(Constant.LOG_RESULT_StATUS_RUN);// 运行中
        model.setMainInfo("导入进行中");
        LogUtil.createLog(model);
    }

    /**
     * logFileMsg goes to all three log files, logDbMsg becomes the record's main info with an
     * error status and current end time. Removing the cache entry is what lets
     * queryPositionExcelImportLog see the run as finished and read the status from the database.
     */
    private void updateErrLog(String logFileMsg, String logDbMsg) {
        LogUtil.appendLog(logFileMsg, simpleLogFile, fullLogFile, warnLogFile);
        LogUtil.updateLog(logId, new Timestamp(System.currentTimeMillis()), Constant.LOG_RESULT_StATUS_ERROR, logDbMsg);// 更新日志表操作日志结束时间
        LogRealTimeCountCache.getCache().remove(logId);// 移除日志缓存
    }

    /**
     * Returns a JSON string. The log record is created before any check, so every early return
     * leaves an errored record and log files behind rather than nothing. On success the response
     * only reflects the start of the import, because the work continues on another thread.
     */
    public String positionImport(String wsId, String groupValue, String fileValue, String fileName) {
        ResponseObject ro = ResponseObject.newOkResponse();

        // 初始化相关参数
        initParams();

        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "positionExcel");
        // Unlike the log context, this one uses the caller's group and file values plus the file
        // name, so it points at the uploaded file itself.
        DCContext dc = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", groupValue, fileValue, fileName);
        this.fileName = fileName;// 给成员变量赋值
        this.filePath = dc.getFilePath();// 给成员变量赋值

        Timestamp startDate = new Timestamp(startTime);
        createLogModel(logId, wsId, fileName, filePath, startDate);
        ro.put("logId", logId);
        ro.put("path", logPath);
        // Reads the status back from the log table, which at this point is the run status just
        // written by createLogModel.
        ro.put("resultStatus", LogUtil.queryLog(logId).getResultStatus());

        // 说明
        LogUtil.appendLog("注：该日志文件存储简要日志信息", simpleLogFile);
        LogUtil.appendLog("注：该日志文件存储详细日志信息", fullLogFile);
        LogUtil.appendLog("注：该日志文件记录警告、出错日志信息", warnLogFile);

        LogUtil.appendLog("\n[信息]操作人：" + _uc.getUserName() + "<" + _uc.getUID() + ">", simpleLogFile, fullLogFile, warnLogFile);
        LogUtil.appendLog("[信息]操作时间：" + UtilDate.datetimeFormat(startDate), simpleLogFile, fullLogFile, warnLogFile);
        LogUtil.appendLog("[信息]岗位Excel文件：" + fileName, simpleLogFile, fullLogFile, warnLogFile);
        LogUtil.appendLog("[信息]岗位Excel文件路径：" + filePath, simpleLogFile, fullLogFile, warnLogFile);

        // 执行阶段
        LogUtil.appendLog("\n岗位Excel导入 Begin " + UtilDate.datetimeFormat(startDate), simpleLogFile, fullLogFile, warnLogFile);

        // 说明
        LogUtil.appendLog("\n若模型（流程、角色等各类模型）存在多版本，只与模型最新版本进行匹配，过往版本忽略不进行任何处理，若最新版本模型非可编辑状态（已发布、已停用、审批中），也会进行数据更新");
        // 校验阶段
        LogUtil.appendLog("\n[开始]************[执行阶段][校验阶段]校验导入文件、属性配置等基础事项************", simpleLogFile, fullLogFile);
        // 1、校验资产库存在
        boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(wsId);
        if (!isActive) {
            String msg = "[错误]资产库不存在或已停用，导入停止";
            updateErrLog(msg, msg);
            ro.err("资产库不存在或已停用");
            return ro.toString();
        }
        LogUtil.appendLog("[完成]校验资产库存在并可用", simpleLogFile, fullLogFile);

        // 2、校验配置的属性是否存在
        ResponseObject checkRo = this.checkMethodConfig(wsId);
        if (checkRo.isErr()) {
            String msg = "[错误]" + checkRo.getMsg() + "，" + "导入停止";
            updateErrLog(msg, msg);
            ro.err(checkRo.getMsg());
            return ro.toString();
        }

        // 3、校验上传文件是否存在
        File file = new File(dc.getFilePath());
        if (!file.exists()) {
            String msg = "[错误]上传文件不存在，导入停止";
            updateErrLog(msg, msg);
            ro.err("上传文件不存在");
            return ro.toString();
        }

        // 4、校验上传文件格式是否正确
        int dotIndex = fileName.lastIndexOf(".");
        // The comparison is exact and case-sensitive: "a.xls" passes, "a.XLS" and "a.xlsx" (suffix
        // ".xlsx") are rejected, and a name with no dot is rejected by the index test.
        if (dotIndex < 0 || !".xls".equals(fileName.substring(dotIndex))) {
            String msg = "[错误]上传文件名称格式不正确，导入停止";
            updateErrLog(msg, msg);
            ro.err("上传文件名称格式不正确，请上传xls文件");
            return ro.toString();
        }
        LogUtil.appendLog("[完成]校验上传文件是否为xls格式", simpleLogFile, fullLogFile);

        // 5、校验工作簿是否存在
        Workbook wb = POIUtil.getWorkbook(file, fileName.substring(fileName.lastIndexOf(".") + 1));
        if (wb == null) {
            String msg = "[错误]获取上传文件失败，导入停止";
            updateErrLog(msg, msg);
            ro.err("获取上传文件失败，请重新上传");
            return ro.toString();
        }
        LogUtil.appendLog("[完成]校验上传文件是否存在", simpleLogFile, fullLogFile);

        // 6、校验首行标题行(取第一个sheet)
        Sheet sheet = wb.getSheetAt(0);
        List<String> titleList = new LinkedList<>();
        Row titleRow = sheet.getRow(0);
        if (titleRow == null) {
            String msg = "[错误]上传文件工作表中首行为标题行，不能为空，请调整，导入停止";
            updateErrLog(msg, msg);
            ro.err("上传文件工作表中首行为标题行，不能为空，请调整");
            return ro.toString();
        }
        // getLastCellNum is one past the last cell index, or -1 for a row without cells, in which
        // case the loop does not run and the empty-title check below stops the import.
        int cellNum = titleRow.getLastCellNum();
        // 遇到空标题即停止读取标题列
        for (int i = 0; i < cellNum; i++) {
            Cell cell = titleRow.getCell(i);
            String title = POIUtil.getCellValueByCell(cell);
            if (UtilString.isEmpty(title)) {
                break;
            }
            titleList.add(title);
        }
        if (titleList.size() == 0) {
            String msg = "[错误]上传文件工作表中首行为标题行，不能为空，请调整，导入停止";
            updateErrLog(msg, msg);
            ro.err("上传文件工作表中首行为标题行，不能为空，请调整");
            return ro.toString();
        }

        // 7、校验标题行格式
        ResponseObject checkTitleRo = this.checkExcelTitle(titleList);
        if (!checkTitleRo.isOk()) {
            String msg = "[错误]" + checkTitleRo.getMsg() + "，" + "导入停止";
            updateErrLog(msg, msg);
            ro.err(checkTitleRo.getMsg());
            return ro.toString();
        }

        // 8、读取内容行
        List<PositionExcelModel> excelModelList = this.getExcelContent(sheet, titleList);
        if (excelModelList.size() == 0) {
            String msg = "[错误]上传文件工作表中内容不能为空，导入停止";
            updateErrLog(msg, msg);
            ro.err("上传文件工作表中内容不能为空");
            return ro.toString();
        }

        // 8.1、只保留类型为角色的内容
        List<PositionExcelModel> roleModelList = new ArrayList<>();
        for (PositionExcelModel model : excelModelList) {
            // Exact match on the type column; rows with any other type are discarded before
            // grouping.
            if ("角色".equals(model.getType())) {
                roleModelList.add(model);
            }
        }
        if (roleModelList.size() == 0) {
            String msg = "[错误]上传文件工作表中类型为角色的内容不能为空，导入停止";
            updateErrLog(msg, msg);
            ro.err("上传文件工作表中类型为角色的内容不能为空");
            return ro.toString();
        }
        excelModelList = roleModelList;

        // 9、校验PAL流程名称是否重复
        Map<String, String> palNameMap = ProcessUtil.getPalRepositoryNameMap(wsId, "process.epc");
        ResponseObject checkRepeatPalNameRo = this.checkRepositoryName(palNameMap);
        if (!checkRepeatPalNameRo.isOk()) {
            String msg = "[错误]" + checkRepeatPalNameRo.getMsg() + "，" + "导入停止";
            updateErrLog(msg, msg);
            ro.err(checkRepeatPalNameRo.getMsg());
            return ro.toString();
        }

        // 10、获取组织岗位图数据
        Map<String, PalOrgPositionModel> posMap = new HashMap<>();
        Map<String, List<PalOrgPositionModel>> posListMap = new HashMap<>();
        // 最新版本岗位图对象集合
        List<PALRepositoryModel> posList = ProcessUtil.getLatestVerPalRepositoryListByMethodId(wsId, "org.normal");
        for (PALRepositoryModel posModel : posList) {
            List<JSONObject> shapeList = CoeDesignerUtil.getShapeMessageJson5(posModel.getId());
            for (JSONObject shape : shapeList) {
                if ("position".equals(shape.getString("type"))) {
                    PalOrgPositionModel positionModel = new PalOrgPositionModel();
                    positionModel.setOrgId(posModel.getId());
                    positionModel.setOrgName(posModel.getName());
                    positionModel.setPositionId(shape.getString("id"));
                    positionModel.setPositionName(StrUtil.removeAllBlack(shape.getString("text")));
                    if (!posListMap.containsKey(positionModel.getPositionName())) {
                        posListMap.put(positionModel.getPositionName(), new ArrayList<>());
                    }
                    posListMap.get(positionModel.getPositionName()).add(positionModel);
                }
            }
        }

        boolean isOk = true;

        // 同名岗位检测
        for (Map.Entry<String, List<PalOrgPositionModel>> entry : posListMap.entrySet()) {
            // Two shapes with the same name count as a duplicate even when both sit in the same
            // chart, since the list holds one entry per shape.
            if (entry.getValue().size() > 1) {
                List<String> nameList = new ArrayList<>();
                for (PalOrgPositionModel positionModel : entry.getValue()) {
                    nameList.add(positionModel.getOrgName());
                }
                LogUtil.appendLog("[错误]检测到PAL中岗位[" + entry.getKey() + "]在PAL的组织图中存在多个，涉及到的组织图[" + StringUtils.join(nameList, "、") + "]",
                        simpleLogFile, fullLogFile, simpleLogFile, fullLogFile);
                isOk = false;
            }
        }

        if (!isOk) {
            String msg = "[错误]同一岗位名称出现对应多个PAL组织岗位图，详情见日志，导入停止";
            updateErrLog(msg, msg);
            ro.err("同一岗位名称出现对应多个PAL组织岗位图，详情见日志");
            return ro.toString();
        }

        // 取值
        for (Map.Entry<String, List<PalOrgPositionModel>> entry : posListMap.entrySet()) {
            // After the duplicate check every list has exactly one element, so get(0) picks the
            // only position for that name.
            posMap.put(entry.getKey(), entry.getValue().get(0));
        }

        // 按 流程名称、形状名称、角色名称 归类
        Map<String, List<PositionExcelModel>> map = new LinkedHashMap<>();
        for (PositionExcelModel model : excelModelList) {
            String key = model.getProcessName() + "_" + model.getProcessShapeName() + "_" + model.getRoleName();
            if (!map.containsKey(key)) {
                map.put(key, new ArrayList<>());
            }
            map.get(key).add(model);
        }

        // 每组合并为一个对象，岗位去空去重
        List<PositionValidDataModel> validPosList = new ArrayList<>();
        for (Map.Entry<String, List<PositionExcelModel>> entry : map.entrySet()) {
            List<PositionExcelModel> list = entry.getValue();
            String processName = list.get(0).getProcessName();
            String processShapeName = list.get(0).getProcessShapeName();
            String roleName = list.get(0).getRoleName();
            PositionValidDataModel model = new PositionValidDataModel();
            model.setProcessName(processName);
            model.setProcessShapeName(processShapeName);
            model.setRoleName(roleName);
            List<String> positionList = new ArrayList<>();
            for (PositionExcelModel position : list) {
                List<String> postionStrList = position.getPositionName();
                for (String str : postionStrList) {
                    // Empty cells and repeats are dropped while first-seen order is kept, using a
                    // linear contains scan on the list.
                    if (UtilString.isNotEmpty(str) && !positionList.contains(str)) {
                        positionList.add(str);
                    }
                }
            }
            model.setPositionList(positionList);
            validPosList.add(model);
        }

        // 流程名称分组
        Map<String, List<PositionValidDataModel>> processMap = new LinkedHashMap<>();
        for (PositionValidDataModel model : validPosList) {
            if (!processMap.containsKey(model.getProcessName())) {
                processMap.put(model.getProcessName(), new ArrayList<>());
            }
            processMap.get(model.getProcessName()).add(model);
        }

        // 流程名称 -> 流程id 对应map
        Map<String, String> palNameToIdMap = new HashMap<>();
        // Inverts id-to-name into name-to-id; step 9 already rejected duplicate names, so no entry
        // is overwritten here.
        for (Map.Entry<String, String> entry : palNameMap.entrySet()) {
            palNameToIdMap.put(entry.getValue(), entry.getKey());
        }

        // 实时数据统计
        int totalCount = processMap.size();
        LogRealTimeCountModel countModel = new LogRealTimeCountModel();
        countModel.setTotalCount(totalCount);
        countModel.setSuccessCount(0);
        countModel.setArisBlankCount(0);
        countModel.setPalExistsCount(0);
        countModel.setImportingCount(0);
        countModel.setMatchFieldCount(0);
        // The cache entry keyed by logId is what queryPositionExcelImportLog polls; its presence
        // means the import is still running.
        LogRealTimeCountCache.getCache().put(logId, countModel, true);

        LogUtil.appendLog(
                "[完成]" + "[执行阶段]" + "[校验阶段]", simpleLogFile, fullLogFile, simpleLogFile, fullLogFile);

        LogUtil.appendLog("\n[开始]" + "预计导入[" + fileName + "]"
                + I18nRes.findValue("com.evvalio.apps.coe.pal", "process.epc，共[" + totalCount + "]条流程"));
        // The worker receives the same log files, logId and start time, so its output continues
        // the files written here; this method returns without waiting for it.
        new Thread(() -> {
            PositionExcelImportRun run = new PositionExcelImportRun(_uc, wsId, logId, logPath, simpleLogFile,
                    fullLogFile, warnLogFile, filePath, fileName, startTime);
            run.execute(processMap, palNameToIdMap, posMap);
        }).start();

        ro.put("totalCount", totalCount);
        // Read from the count model put above, which the worker may already have removed from the cache.
        ro.put("importingCount", countModel.getImportingCount());
        return ro.toString();
    }

    /**
     * Inverts id-to-name into name-to-ids and fails if any name has more than one id, e.g. ids a
     * and b both named "X" log one error for "X" and the whole check fails. Every duplicate name
     * is logged before returning, not just the first.
     */
    private ResponseObject checkRepositoryName(Map<String, String> palNameMap) {
        // 同名流程检测
        boolean isOk = true;
        // 名称 -> id 集合
        Map<String, List<String>> map = new HashMap<>();
        for (Map.Entry<String, String> entry : palNameMap.entrySet()) {
            String palId = entry.getKey();
            String palName = entry.getValue();
            if (!map.containsKey(palName)) {
                map.put(palName, new ArrayList<>());
            }
            map.get(palName).add(palId);
        }
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            List<String> idList = entry.getValue();
            String palName = entry.getKey();
            if (idList.size() > 1) {
                isOk = false;
                List<String> nameList = new ArrayList<>();
                for (String palId : idList) {
                    PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
                    nameList.add(model.getName());
                }
                LogUtil.appendLog("[错误]同一PAL流程名称[" + palName + "]存在多个", simpleLogFile, fullLogFile, simpleLogFile, fullLogFile);
            }
        }
        if (!isOk) {
            return ResponseObject.newErrResponse("存在同一PAL流程名称对应多个流程，详情见日志");
        }
        return ResponseObject.newOkResponse();
    }

    /**
     * Columns 0 to 3 fill process, activity, type and role, and column 4 is always read as the
     * first position. Further columns run from the fixed-title count up to the last title kept by
     * the title scan, skipping those checkTitle set to null.
     */
    private List<PositionExcelModel> getExcelContent(Sheet sheet, List<String> titleList) {
        List<PositionExcelModel> list = new ArrayList<>();
        // Data rows start at index 1 because row 0 is the title row. The bound is the last row
        // index, so every index up to it is read, and absent rows are skipped.
        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            // i 代表行
            Row row = sheet.getRow(i);
            if (row == null) {
                continue;
            }

            // A present row whose cells are all empty still becomes a model here; only rows absent
            // from the sheet are skipped.
            PositionExcelModel rowModel = new PositionExcelModel();

            // 4个固定列0-3
            Cell processCell = row.getCell(0);
            rowModel.setProcessName(POIUtil.getCellValueByCell(processCell));
            Cell shapeCell = row.getCell(1);
            rowModel.setProcessShapeName(POIUtil.getCellValueByCell(shapeCell));
            Cell typeCell = row.getCell(2);
            rowModel.setType(POIUtil.getCellValueByCell(typeCell));
            Cell roleCell = row.getCell(3);
            rowModel.setRoleName(POIUtil.getCellValueByCell(roleCell));

            List<String> postList = new ArrayList<>();
            // 第一个 现在岗位名称 为第5列，即 index 为4 的列
            Cell firstPostCell = row.getCell(4);
            postList.add(POIUtil.getCellValueByCell(firstPostCell));

            // j 代表列
            for (int j = PositionConstant.EXCEL_TITLE_ROW_FIXED_ARR.length; j < titleList.size(); j++) {
                if (titleList.get(j) != null) {// 去除非岗位列
                    Cell postCell = row.getCell(j);
                    postList.add(POIUtil.getCellValueByCell(postCell));
                }
            }
            rowModel.setPositionName(postList);
            list.add(rowModel);
        }
        return list;
    }

    /**
     * Checks in three steps: at least as many titles as the fixed array, the leading titles equal
     * it in order, and any extra title not containing "现在岗位名称" is set to null in the caller's
     * list. E.g. extra titles "现在岗位名称2" and "备注" leave the first in place and null the second.
     */
    private ResponseObject checkExcelTitle(List<String> titleList) {
        ResponseObject ro = ResponseObject.newOkResponse();

        // 先判断标题列的个数，是否少于固定标题列数
        if (titleList.size() < PositionConstant.EXCEL_TITLE_ROW_FIXED_ARR.length) {
            ro.err("上传文件工作表中标题行错误，前" + PositionConstant.EXCEL_TITLE_ROW_FIXED_ARR.length + "列请按照" + "流程名称、活动名称、类别、名称、现在岗位名称1"
                    + "的格式填写当前Excel列名：" + StringUtils.join(titleList, "、"));
            return ro;
        }

        // 须和固定标题列完全一致（从头开始）
        for (int i = 0; i < PositionConstant.EXCEL_TITLE_ROW_FIXED_ARR.length; i++) {
            // Exact, order-sensitive equality, so a renamed or reordered leading column fails even
            // when all expected names are present.
            if (!PositionConstant.EXCEL_TITLE_ROW_FIXED_ARR[i].equals(titleList.get(i))) {
                ro.err("上传文件工作表中标题行错误，前" + PositionConstant.EXCEL_TITLE_ROW_FIXED_ARR.length + "列请按照" + "流程名称、活动名称、类别、名称、现在岗位名称1"
                        + "的格式填写，若有隐藏列，请移动至最后，当前Excel列名：" + StringUtils.join(titleList, "、"));
                return ro;
            }
        }

        // 非岗位名称的列置空，读取内容时跳过
        if (titleList.size() > PositionConstant.EXCEL_TITLE_ROW_FIXED_ARR.length) {
            for (int i = PositionConstant.EXCEL_TITLE_ROW_FIXED_ARR.length; i < titleList.size(); i++) {
                if (!titleList.get(i).contains("现在岗位名称")) {
                    titleList.set(i, null);
                }
            }
        }

        return ro;
    }

    /**
     * 校验模型配置
     */
    private ResponseObject checkMethodConfig(String wsId) {
        ResponseObject checkRo;
        // 校验ARIS流程名称属性
        checkRo = this.checkMethodAttrExist(wsId, "process.epc", null, "ARIS", "ARIS_process_name");
        if (checkRo.isErr()) {
            return checkRo;
        }
        // 校验节点的角色属性
        checkRo = this.checkMethodAttrExist(wsId, "process.epc", "method_approval_node", "role");
        if (checkRo.isErr()) {
            return checkRo;
        }
        checkRo = this.checkMethodAttrExist(wsId, "process.epc", "method_service_node", "role");
        if (checkRo.isErr()) {
            return checkRo;
        }
        checkRo = this.checkMethodAttrExist(wsId, "process.epc", "method_approval_node3", "role");
        if (checkRo.isErr()) {
            return checkRo;
        }
        checkRo = this.checkMethodAttrExist(wsId, "process.epc", "method_service_node4", "role");
        if (checkRo.isErr()) {
            return checkRo;
        }
        // 校验角色形状的岗位属性post
        checkRo = this.checkMethodAttrExist(wsId, "org.role", "role", "post");
        if (checkRo.isErr()) {
            return checkRo;
        }
        return ResponseObject.newOkResponse();
    }

    /**
     * An attribute passes only if it is in the "used" list; the "valid" list only supplies the
     * display title, falling back to the raw attribute id. With a shape name the lists come from
     * the shape, otherwise from the model, and the first missing attribute stops the loop.
     */
    private ResponseObject checkMethodAttrExist(String wsId, String methodId, String shapeName, String... attrs) {
        String methodName = I18nRes.findValue("com.evvalio.apps.coe.pal", methodId);
        if (UtilString.isNotEmpty(shapeName)) {
            JSONObject shape = ShapeUtil.getProcessShapeDefinitionByName(methodId, shapeName);
            // A missing or empty shape definition fails before any attribute lookup, since the
            // shape's text is needed for the messages.
            if (isEmptyJsonOject(shape)) {
                String msg = "[错误]模型[" + methodName + "]中的形状[" + shapeName + "]不存在，导入停止";
                updateErrLog(msg, msg);
                return ResponseObject.newErrResponse("模型[" + methodName + "]中的形状[" + shapeName + "]不存在");
            }
            String shapeText = shape.getString("text");
            // 模型形状使用的属性集合
            List<PALMethodAttributeModel> usedList = CoeDesignerShapeAPIManager.getInstance().getValidAndUseAttributeModels(wsId,
                    methodId, shapeName, methodId);
            Map<String, PALMethodAttributeModel> usedAttrMap = new HashMap<>();
            for (PALMethodAttributeModel attrModel : usedList) {
                usedAttrMap.put(attrModel.getKey(), attrModel);
            }

            // 模型形状有效属性
            List<PALMethodAttributeModel> validList = CoeDesignerShapeAPIManager.getInstance().getValidAttributeModels(wsId,
                    methodId, shapeName, methodId);
            Map<String, PALMethodAttributeModel> validAttrMap = new HashMap<>();
            for (PALMethodAttributeModel attrModel : validList) {
                validAttrMap.put(attrModel.getKey(), attrModel);
            }

            // 获取title
            for (String attrId : attrs) {
                // The title is looked up only for the messages; e.g. an attribute absent from the
                // valid list is reported by its key.
                String text = validAttrMap.containsKey(attrId) ? validAttrMap.get(attrId).getNewTitle() : attrId;
                if (!usedAttrMap.containsKey(attrId)) {
                    String msg = "[错误][" + methodName + "]中的形状[" + shapeText + "]属性[" + text
                            + "]不存在，请检查相应属性配置，" + "导入停止";
                    updateErrLog(msg, msg);
                    return ResponseObject.newErrResponse("[" + methodName + "]中的形状[" + shapeText + "]属性[" + text + "]不存在");
                } else {
                    LogUtil.appendLog("[完成]校验[" + methodName + "]中的形状[" + shapeText + "]属性[" + text + "]",
                            simpleLogFile, fullLogFile);
                }
            }
        } else {
            // 模型属性使用的属性集合
            List<PALMethodAttributeModel> usedList = PALRepositoryAPIManager.getInstance().getValidAndUseAttributeModels(wsId,
                    methodId);
            Map<String, PALMethodAttributeModel> usedAttrMap = new HashMap<>();
            for (PALMethodAttributeModel attrModel : usedList) {
                usedAttrMap.put(attrModel.getKey(), attrModel);
            }

            // 模型属性有效属性
            List<PALMethodAttributeModel> validList = PALRepositoryAPIManager.getInstance().getValidAttributeModels(wsId,
                    methodId);
            Map<String, PALMethodAttributeModel> validAttrMap = new HashMap<>();
            for (PALMethodAttributeModel attrModel : validList) {
                validAttrMap.put(attrModel.getKey(), attrModel);
            }

            // 获取title
            for (String attrId : attrs) {
                String text = validAttrMap.containsKey(attrId) ? validAttrMap.get(attrId).getNewTitle() : attrId;
                if (!usedAttrMap.containsKey(attrId)) {
                    String msg = "[错误][" + methodName + "]的文件属性[" + text + "]不存在，请检查相应属性配置，" + "导入停止";
                    updateErrLog(msg, msg);
                    return ResponseObject.newErrResponse("[" + methodName + "]的文件属性[" + text + "]不存在");
                } else {
                    LogUtil.appendLog("[完成]校验[" + methodName + "]的文件属性[" + text + "]", simpleLogFile, fullLogFile);
                }
            }
        }
        return ResponseObject.newOkResponse();
    }

    /**
     * Treats null and a JSON object with no keys alike as a missing definition.
     */
    private boolean isEmptyJsonOject(JSONObject o) {
        return o == null || o.isEmpty();
    }

    /**
     * 判断文件是否位于岗位Excel导入的日志目录中
     */
    private boolean isInLogDir(File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null) {
                return false;
            }
            DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "positionExcel");
            DCContext dc = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", "log", parent.getName());
            File logDir = new File(dc.getPath()).getCanonicalFile();
            return logDir.equals(parent);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 查询岗位Excel导入日志内容
     */
    public String queryPositionExcelImportLog(String logId, String path, String timer) {
        String content = "";
        File logFile = new File(path);
        if (logFile.exists() && isInLogDir(logFile)) {
            content = LogUtil.getLogContent(logFile);
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("content", content);
        ro.put("timer", timer);

        // 若缓存中无对象，证明导入结束，去数据库查询对象
        LogRealTimeCountModel countCache = (LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId);
        int importingCount = 0;
        int resultStatus = 0;
        if (countCache != null) {
            importingCount = countCache.getImportingCount();
        } else {
            resultStatus = LogUtil.queryLog(logId).getResultStatus();
        }

        ro.put("resultStatus", resultStatus);
        ro.put("importingCount", importingCount);
        return ro.toString();
    }

    /**
     * 下载岗位Excel导入日志
     */
    public String downloadPositionExcelImportLog(String logId, String path) {
        File file = new File(path);
        if (!file.exists() || !isInLogDir(file)) {
            return ResponseObject.newErrResponse("日志文件不存在").toString();
        }
        LogModel model = LogUtil.queryLog(logId);
        String fileName = model.getFileName();
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "positionExcel");
        DCContext dc = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", "download", file.getParentFile().getName());
        String dirPath = dc.getPath();
        File dir = new File(dirPath);
        if (!dir.exists()) {
            // Created only when absent, so repeated downloads reuse the directory and write to the
            // same zip name.
            dir.mkdirs();
        }
        String targetFileName = fileName.substring(0, fileName.lastIndexOf(".")) + "导入日志.zip";
        File targetFile = new File(dir.getPath() + File.separator + targetFileName);
        try {
            UtilFile.zipCompress(file.getParentFile().getPath(), targetFile);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseObject.newErrResponse("压缩日志文件失败，详细信息:" + e.getMessage()).toString();
        }
        DCContext downloadDc = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", "download",
                file.getParentFile().getName(), targetFileName);
        String url = downloadDc.getDownloadURL();
        ResponseObject ro = ResponseObject.newOkResponse();
        // The "isInline=false" parameter is appended to the URL returned by getDownloadURL.
        ro.put("url", url + "&isInline=false");
        return ro.toString();
    }

}
