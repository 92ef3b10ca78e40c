/*
 * Checks an uploaded xls sheet of process types, names and version numbers against a workspace,
 * then hands the parsed rows to a background VersionNoImportRun-style worker and answers log
 * polling and log download calls. versionNoImport calls initParams first, which creates a per-run
 * log directory with three log files. It then records a running database log entry and steps
 * through a chain of checks; each failure goes through updateErrLog and returns an error response.
 * Only after every check passes does it seed a count model in LogRealTimeCountCache under logId
 * and start VersionNoExcelImportRun on a new thread. The query and download methods read that
 * state back by logId and path, and accept a path only if isImportLogFile finds it directly inside
 * a log directory.
 */
package com.evvalio.apps.coe.pal.datamigration.versionNo.web;

import com.evvalio.apps.coe.pal.datamigration.constant.Constant;
import com.evvalio.apps.coe.pal.datamigration.log.model.LogModel;
import com.evvalio.apps.coe.pal.datamigration.util.LogUtil;
import com.evvalio.apps.coe.pal.datamigration.util.POIUtil;
import com.evvalio.apps.coe.pal.datamigration.util.ProcessUtil;
import com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil;
import com.evvalio.apps.coe.pal.datamigration.versionNo.constant.VersionNoConstant;
import com.evvalio.apps.coe.pal.datamigration.versionNo.model.VersionNoExcelModel;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 版本号Excel导入
 * 1.存在同一PAL名称对应多个PAL事项的情况，直接拒绝
 */
public class VersionNoExcelImportWeb extends ActionWeb {
	/**
	 * Supplies the user UID and name for log ownership and directory names, and the context for
	 * every DCContext built here.
	 */
	UserContext _uc;
	/**
	 * Set by initParams; keys both the database log record and the real-time count cache entry, so
	 * the two stay tied to one run.
	 */
	private String logId;
	private String logPath;
	/**
	 * The three log files stay null until initParams runs, so updateErrLog, checkMethodAttrExist
	 * and checkRepositoryNameRepeat all depend on it having been called first.
	 */
	private File simpleLogFile;
	private File fullLogFile;
	private File warnLogFile;
	private String filePath;
	private String fileName;

	public VersionNoExcelImportWeb(UserContext uc) {
		_uc = uc;
	}

	/**
	 * Captured when the object is built, not when versionNoImport is called; it becomes the log's
	 * create and start time and is passed to the worker.
	 */
	private final long startTime = System.currentTimeMillis();
	
	public void initParams() {
		// Each call makes a fresh logId and a directory under the "log" group, named from a
		// second-resolution timestamp (yyyy-MM-dd-HHmmss) plus the user UID.
		logId = UUIDGener.getUUID();
		String fileValue = "versionNoExcel-" + new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date()) + "-" + _uc.getUID();
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "versionNoExcel");
		DCContext dc = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", "log", fileValue);
		String dirPath = dc.getPath();
		File dir = new File(dirPath);
		dir.mkdirs();
		simpleLogFile = new File(dirPath,"simpleImport.log");
		try {
			// An existing file is left as is, because createNewFile returns false; an IOException
			// is only printed and the run continues.
			simpleLogFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		fullLogFile = new File(dirPath,"fullImport.log");
		try {
			fullLogFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		warnLogFile = new File(dirPath,"warnErrImport.log");
		try {
			warnLogFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The client gets this simple-log path back and later sends it to the query and download
		// methods, where its parent directory is what gets checked.
		logPath = simpleLogFile.getPath();
	}
	
	// 创建导入日志
	private void createLogModel(String id, String wsId, String fileName, String filePath, Timestamp createDate) {
		// Create and start dates share one timestamp, and the status is set to running. Polling
		// treats the import as in progress until the worker or updateErrLog changes the status.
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
		model.setResultStatus(Constant.LOG_RESULT_StATUS_RUN);
		model.setMainInfo("导入进行中");

		LogUtil.createLog(model);
	}
	
	// 异常处理
	private void updateErrLog(String logFileMsg, String logDbMsg) {
		// Writes the message to all three files, closes the database log as an error at the
		// current time, and drops the count cache entry. After that, queryVersionNoExcelImportLog
		// falls back to the database status.
		LogUtil.appendLog(logFileMsg, simpleLogFile, fullLogFile, warnLogFile);
		LogUtil.updateLog(logId, new Timestamp(System.currentTimeMillis()), Constant.LOG_RESULT_StATUS_ERROR, logDbMsg);
		LogRealTimeCountCache.getCache().remove(logId);
	}
	
	// 版本号Excel导入
	public String versionNoImport(String wsId, String groupValue, String fileValue, String fileName) {
		ResponseObject ro = ResponseObject.newOkResponse();
		
		// 创建日志、生成日志文件路径
		initParams();
		// Same plugin profile as initParams, but here the group and file values locate the
		// uploaded file rather than the log directory.
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "versionNoExcel");
		DCContext dc = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", groupValue, fileValue, fileName);
		this.fileName = fileName;
		filePath = dc.getFilePath();
		Timestamp startDate = new Timestamp(startTime);
		
		createLogModel(logId, wsId, fileName, filePath, startDate);
		
		ro.put("logId", logId);
		ro.put("path", logPath);
		// Read back from the database right after createLogModel, so the client sees the running
		// status that was just stored.
		ro.put("resultStatus", LogUtil.queryLog(logId).getResultStatus());
		
		LogUtil.appendLog("注：该日志文件存储简要日志信息", simpleLogFile);
		LogUtil.appendLog("注：该日志文件存储详细日志信息", fullLogFile);
		LogUtil.appendLog("注：该日志文件记录警告、出错日志信息", warnLogFile);
		
		// 导入开始记录
		LogUtil.appendLog("\n[信息]操作人：" + _uc.getUserName() + "<" + _uc.getUID() + ">", simpleLogFile, fullLogFile, warnLogFile);
		LogUtil.appendLog("[信息]操作时间：" + UtilDate.datetimeFormat(startDate), simpleLogFile, fullLogFile, warnLogFile);
		LogUtil.appendLog("[信息]版本号Excel文件：" + fileName, simpleLogFile, fullLogFile, warnLogFile);
		LogUtil.appendLog("[信息]版本号Excel文件路径：" + filePath, simpleLogFile, fullLogFile, warnLogFile);

		// 导入基础事项校验
		LogUtil.appendLog("\n版本号Excel导入 Begin " + UtilDate.datetimeFormat(startDate), simpleLogFile, fullLogFile, warnLogFile);
		LogUtil.appendLog("\n若流程存在多版本，则忽略该流程的版本号更新；若流程为无多版本但是版本号不是V1.0，则忽略该流程的版本号更新");

		// 1.校验资产库是否存在及可用性
		LogUtil.appendLog("\n[开始]************[执行阶段][校验阶段]校验导入文件、属性配置等基础事项************", simpleLogFile, fullLogFile);
		// Checks run in a fixed order: workspace, attribute config, file existence, extension,
		// workbook, header, content, types, then duplicate names. Each failure returns before any
		// later check runs.
		boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(wsId);
		if (!isActive) {
			String msg = "[错误]资产库不存在或已停用，导入停止";
			updateErrLog(msg, msg);
			ro.err("资产库不存在或已停用");
			return ro.toString();
		}
		LogUtil.appendLog("[完成]校验资产库存在并可用", simpleLogFile, fullLogFile);

		// 2.校验属性配置
		ResponseObject checkRo = checkMethodConfig(wsId);
		if (checkRo.isErr()) {
			String msg = "[错误]" + checkRo.getMsg() + "，" + "导入停止";
			updateErrLog(msg, msg);
			ro.err(checkRo.getMsg());
			return ro.toString();
		}

		// 3.校验上传文件是否存在
		File file = new File(dc.getFilePath());
		if (!file.exists()) {
			String msg = "[错误]上传文件不存在，导入停止";
			updateErrLog(msg, msg);
			ro.err("上传文件不存在");
			return ro.toString();
		}
		// The suffix is taken from the last dot and compared exactly, so "a.xlsx", "a.XLS" and a
		// name with no dot are all rejected. The file's existence is checked before its name.
		if (fileName.lastIndexOf(".") < 0 || !".xls".equals(fileName.substring(fileName.lastIndexOf(".")))) {
			String msg = "[错误]上传文件名称格式不正确，导入停止";
			updateErrLog(msg, msg);
			ro.err("上传文件名称格式不正确，请上传xls文件");
			return ro.toString();
		}
		LogUtil.appendLog("[完成]校验上传文件是否为xls格式", simpleLogFile, fullLogFile);

		// 校验上传文件内容是否有效
		Workbook wb = POIUtil.getWorkbook(file, fileName.substring(fileName.lastIndexOf(".") + 1));
		// POIUtil receives the extension without the dot ("xls"); a null workbook is treated as an
		// unreadable upload.
		if (wb == null) {
			String msg = "[错误]获取上传文件失败，导入停止";
			updateErrLog(msg, msg);
			ro.err("获取上传文件失败，请重新上传");
			return ro.toString();
		}
		LogUtil.appendLog("[完成]校验上传文件是否存在", simpleLogFile, fullLogFile);
		// Only the first sheet is read; any other sheets are ignored.
		Sheet sheet = wb.getSheetAt(0);

		// 4.校验上传文件内容标题行
		List<String> titleList = new LinkedList<>();
		Row titleRow = sheet.getRow(0);
		if (titleRow == null) {
			String msg = "[错误]上传文件工作表中首行为标题行，不能为空，请调整，导入停止";
			updateErrLog(msg, msg);
			ro.err("上传文件工作表中首行为标题行，不能为空，请调整");
			return ro.toString();
		}
		// POI's getLastCellNum is one past the last cell index. The loop stops at the first blank
		// title, so titles A, B, blank, D give [A, B].
		int cellNum = titleRow.getLastCellNum();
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
		ResponseObject checkTitleRo = checkExcelTitle(titleList);
		if (!checkTitleRo.isOk()) {
			String msg = "[错误]" + checkTitleRo.getMsg() + "，" + "导入停止";
			updateErrLog(msg, msg);
			ro.err(checkTitleRo.getMsg());
			return ro.toString();
		}

		// 5.获取上传文件内容
		List<VersionNoExcelModel> excelModelList = getExcelContent(sheet);
		// Empty means no non-null row after the header. Rows whose cells are all blank still count
		// as content.
		if (excelModelList.size() == 0) {
			String msg = "[错误]上传文件工作表中内容不能为空，导入停止";
			updateErrLog(msg, msg);
			ro.err("上传文件工作表中内容不能为空");
			return ro.toString();
		}

		// Maps each type text accepted in the first column to the method id used for repository
		// and i18n lookups. If two categories return the same key, the later category's value
		// wins.
		Map<String, String> map = new HashMap<>();
		List<String> categoryList = PALMethodCache.getPALMethodList();
		for (String category : categoryList) {
			JSONObject methodObj = ProcessUtil.getCategoryMethods(category, true);
			for (Map.Entry<String, Object> entry : methodObj.entrySet())
				map.put(entry.getKey(), String.valueOf(entry.getValue()));
		}

		// 6.校验类型合法性
		List<String> errList = new ArrayList<>();
		// Collects each unknown type once. Rows with a blank type are skipped here, so they do not
		// fail this check.
		for (VersionNoExcelModel model : excelModelList) {
			String processType = model.getProcessType();
			if (UtilString.isNotEmpty(processType) && !errList.contains(processType) && !map.containsKey(processType))
				errList.add(processType);
		}
		// Sorted so the error message lists the valid type names in a stable order.
		List<String> rightMetodName = new ArrayList<>(map.keySet());
		Collections.sort(rightMetodName);
		if (errList.size() > 0) {
			String msg = "上传文件工作表中类型内容错误，请填写" + StringUtils.join(rightMetodName, "、") + "，当前存在的错误内容：" + StringUtils.join(errList, "、");
			updateErrLog(msg, msg);
			ro.err(msg);
			return ro.toString();
		}

		// 7.校验PAL事项名称有无重复
		Map<String, Map<String, String>> palNameMap = new HashMap<>();
		Map<String, List<String>> methodMap = new HashMap<>();

		// 筛选待校验的模型类型
		for (VersionNoExcelModel model : excelModelList) {
			String processType = model.getProcessType();
			// Groups the sheet's process names by method id. Only methods that actually appear in
			// the sheet get their repository names loaded below.
			if (UtilString.isNotEmpty(processType) && map.containsKey(processType)) {
				if (!methodMap.containsKey(map.get(processType)))
					methodMap.put(map.get(processType), new ArrayList<>());
				methodMap.get(map.get(processType)).add(model.getProcessName());
			}
		}

		// 校验
		for (String methodId : methodMap.keySet()) {
			// The returned map is keyed by repository id with the name as value, which is how
			// checkRepositoryNameRepeat reads it.
			Map<String, String> repoNameMap = ProcessUtil.getPalRepositoryNameMap(wsId, methodId);
			// The first method with a duplicated name stops the whole import, before any row is
			// handed to the worker.
			ResponseObject checkRepeatPalNameRo = checkRepositoryNameRepeat(repoNameMap, methodId, methodMap.get(methodId));
			if (!checkRepeatPalNameRo.isOk()) {
				String msg = "[错误]" + checkRepeatPalNameRo.getMsg() + "，" + "导入停止";
				updateErrLog(msg, msg);
				ro.err(checkRepeatPalNameRo.getMsg());
				return ro.toString();
			}
			else
				palNameMap.put(methodId, repoNameMap);
		}
		// Reverses each id-to-name map into name-to-id, keyed by the localized method name. Names
		// used in the sheet were shown above to map to one id each, so for those names the
		// reversal loses nothing.
		Map<String, Map<String, String>> methodNameMap = new HashMap<>();
		for (Map.Entry<String, Map<String, String>> entry : palNameMap.entrySet()) {
			Map<String, String> tmpMap = entry.getValue();
			Map<String, String> reversedNameMap = new HashMap<>();
			for (Map.Entry<String, String> nameEntry : tmpMap.entrySet())
				reversedNameMap.put(nameEntry.getValue(), nameEntry.getKey());
			methodNameMap.put(I18nRes.findValue("com.evvalio.apps.coe.pal", entry.getKey()), reversedNameMap);
		}

		// 导入PAL、配置属性校验通过
		int totalCount = excelModelList.size();

		// 导入记录
		LogRealTimeCountModel countModel = new LogRealTimeCountModel();
		// The total counts every parsed row, including rows with blank cells; all progress
		// counters start at zero for the worker to raise.
		countModel.setTotalCount(totalCount);
		countModel.setSuccessCount(0);
		countModel.setArisBlankCount(0);
		countModel.setPalExistsCount(0);
		countModel.setImportingCount(0);
		countModel.setMatchFieldCount(0);

		// The entry must exist before the worker starts; queryVersionNoExcelImportLog uses its
		// presence to decide that the import is still running.
		LogRealTimeCountCache.getCache().put(logId, countModel, true);

		LogUtil.appendLog("[完成][执行阶段][校验阶段]", simpleLogFile, fullLogFile, simpleLogFile, fullLogFile);
		LogUtil.appendLog("\n[开始]预计导入[" + fileName + "]" + I18nRes.findValue("com.evvalio.apps.coe.pal", "process.epc，共[" + totalCount + "]条流程"));

		/* 开启导入线程 */
		new Thread(() -> new VersionNoExcelImportRun(_uc, wsId, logId, logPath, 
				simpleLogFile, fullLogFile, warnLogFile, filePath, this.fileName, startTime).execute(excelModelList, methodNameMap)).start();

		// 返回
		ro.put("totalCount", totalCount);
		// Read from the count model put above, which the worker may already have removed from the cache.
		ro.put("importingCount", countModel.getImportingCount());
		// Returns as soon as the thread starts; the client then polls with the logId and path
		// returned here.
		return ro.toString();
	}

	// 校验版本号Excel事项名称有无重复
	private ResponseObject checkRepositoryNameRepeat(Map<String, String> palNameMap, String methodId, List<String> list) {
		// Groups repository ids by name, keeping only names that appear in the sheet, and fails if
		// any such name has more than one id. For example, sheet names ["Order"] and repository
		// {p1:"Order", p2:"Order", p3:"Other"} give {"Order":[p1,p2]}, which is an error.
		boolean isOk = true;
		Map<String, List<String>> map = new HashMap<>();
		for (Map.Entry<String, String> entry : palNameMap.entrySet()) {
			String palId = entry.getKey();
			String name = entry.getValue();
			// Repository names absent from the sheet are ignored even if they are duplicated.
			if (!list.contains(name))
				continue;
			if (!map.containsKey(name))
				map.put(name, new ArrayList<>());
			map.get(name).add(palId);
		}
		String methodName = I18nRes.findValue("com.evvalio.apps.coe.pal", methodId);
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			List<String> idList = entry.getValue();
			String name = entry.getKey();
			if (idList.size() > 1) {
				isOk = false;
				List<String> nameList = new ArrayList<>();
				for (String palId : idList) {
					PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
					nameList.add(model.getName());
				}
				// One log line is written per duplicated name, so a single error response can
				// stand for several names listed in the logs.
				LogUtil.appendLog("[错误]同一PAL" + methodName + "名称[" + name + "]对应多个PAL" + methodName + "", simpleLogFile, fullLogFile, simpleLogFile, fullLogFile);
			}
		}
		if (!isOk)
			return ResponseObject.newErrResponse("存在同一PAL" + methodName + "名称对应多个PAL流程，详情见日志");
		return ResponseObject.newOkResponse();
	}

	// 获取版本号Excel表格内容
	private List<VersionNoExcelModel> getExcelContent(Sheet sheet) {
		List<VersionNoExcelModel> list = new ArrayList<>();
		// Starts at row 1 to skip the header. getLastRowNum is inclusive, and rows POI never
		// created come back null and are skipped.
		for (int i = 1; i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);
			if (row == null)
				continue;
			VersionNoExcelModel rowModel = new VersionNoExcelModel();
			// Columns are read by fixed position: 0 type, 1 name, 2 version number, matching the
			// header order that checkExcelTitle enforces.
			Cell cell = row.getCell(0);
			rowModel.setProcessType(POIUtil.getCellValueByCell(cell));

			cell = row.getCell(1);
			rowModel.setProcessName(POIUtil.getCellValueByCell(cell));

			cell = row.getCell(2);
			rowModel.setProcessVersionNo(POIUtil.getCellValueByCell(cell));

			list.add(rowModel);
		}
		return list;
	}

	// 校验版本号Excel完整性、合法性
	private ResponseObject checkExcelTitle(List<String> titleList) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// Only the leading columns are checked, so extra columns after the expected ones are
		// allowed, while fewer columns fail at once.
		if (titleList.size() < VersionNoConstant.EXCEL_TITLE_ROW_ARR.length) {
			ro.err("上传文件工作表中标题行错误，请按照类型、流程名称、版本号的格式填写，当前Excel列名：" + StringUtils.join(titleList, "、"));
			return ro;
		}
		for (int i = 0; i < VersionNoConstant.EXCEL_TITLE_ROW_ARR.length; i++) {
			// A hidden or reordered column shifts the titles, so the positional comparison fails;
			// the message tells the user to move such columns to the end.
			if (!VersionNoConstant.EXCEL_TITLE_ROW_ARR[i].equals(titleList.get(i))) {
				ro.err("上传文件工作表中标题行错误，请按照类型、流程名称、版本号的格式填写，若有隐藏列，请移动至最后，当前Excel列名：" + StringUtils.join(titleList, "、"));
				return ro;
			}
		}
		return ro;
	}

	// 校验属性是否存在
	private ResponseObject checkMethodConfig(String wsId) {
		// 校验process.epc属性
		ResponseObject checkRo = checkMethodAttrExist(wsId, "process.epc", null, "P_versions");
		if (checkRo.isErr())
			return checkRo;

		return ResponseObject.newOkResponse();
	}

	private ResponseObject checkMethodAttrExist(String wsId, String methodId, String shapeName, String... attrs) {
		// The localized method name is used only in log and error text.
		String methodName = I18nRes.findValue("com.evvalio.apps.coe.pal", methodId);
		if (UtilString.isNotEmpty(shapeName)) {
			// 形状存在性校验
			JSONObject shape = ShapeUtil.getProcessShapeDefinitionByName(methodId, shapeName);
			// A missing or empty shape definition stops the import before its attributes are
			// looked up.
			if (isEmptyJsonOject(shape)) {
				String msg = "[错误]模型[" + methodName + "]中的形状[" + shapeName + "]不存在，" + "导入停止";
				updateErrLog(msg, msg);
				return ResponseObject.newErrResponse("模型[" + methodName + "]中的形状[" + shapeName + "]不存在");
			}

			// 形状属性存在性校验
			String shapeText = shape.getString("text");
			// The usable list decides pass or fail; the valid list is consulted only for a display
			// title, falling back to the raw attribute id.
			List<PALMethodAttributeModel> usableAttrs = CoeDesignerShapeAPIManager.getInstance().getValidAndUseAttributeModels(wsId, methodId, shapeName, methodId);
			Map<String, PALMethodAttributeModel> usableAttrMap = new HashMap<>();
			for (PALMethodAttributeModel attrModel : usableAttrs) 
				usableAttrMap.put(attrModel.getKey(), attrModel);
			List<PALMethodAttributeModel> validAttrs = CoeDesignerShapeAPIManager.getInstance().getValidAttributeModels(wsId, methodId, shapeName, methodId);
			Map<String, PALMethodAttributeModel> validAttrMap = new HashMap<>();
			for (PALMethodAttributeModel attrModel : validAttrs) 
				validAttrMap.put(attrModel.getKey(), attrModel);
			for (String attrId : attrs) {
				String text = validAttrMap.containsKey(attrId) ? validAttrMap.get(attrId).getNewTitle() : attrId;
				// The first missing attribute ends the check; attributes after it are neither
				// checked nor logged.
				if (!usableAttrMap.containsKey(attrId)) {
					String msg = "[错误][" + methodName + "]中的形状[" + shapeText + "]属性[" + text + "]不存在，请检查相应属性配置，" + "导入停止";
					updateErrLog(msg, msg);
					return ResponseObject.newErrResponse("[" + methodName + "]中的形状[" + shapeText + "]属性[" + text + "]不存在");
				} else
					LogUtil.appendLog("[完成]校验[" + methodName + "]中的形状[" + shapeText + "]属性[" + text + "]", simpleLogFile, fullLogFile);
			}
		} else {
			// 文件属性校验
			List<PALMethodAttributeModel> usableAttrs = PALRepositoryAPIManager.getInstance().getValidAndUseAttributeModels(wsId, methodId);
			// Same rule as the shape branch, but applied to the method's file attributes through
			// the repository API.
			Map<String, PALMethodAttributeModel> usableAttrMap = new HashMap<>();
			for (PALMethodAttributeModel attrModel : usableAttrs) 
				usableAttrMap.put(attrModel.getKey(), attrModel);
			List<PALMethodAttributeModel> validAttrs = PALRepositoryAPIManager.getInstance().getValidAttributeModels(wsId, methodId);
			Map<String, PALMethodAttributeModel> validAttrMap = new HashMap<>();
			for (PALMethodAttributeModel attrModel : validAttrs) 
				validAttrMap.put(attrModel.getKey(), attrModel);
			for (String attrId : attrs) {
				String text = validAttrMap.containsKey(attrId) ? validAttrMap.get(attrId).getNewTitle() : attrId;
				if (!usableAttrMap.containsKey(attrId)) {
					String msg = "[错误][" + methodName + "]的文件属性[" + text + "]不存在，请检查相应属性配置，" + "导入停止";
					updateErrLog(msg, msg);
					return ResponseObject.newErrResponse("[" + methodName + "]的文件属性[" + text + "]不存在");
				} else
					LogUtil.appendLog("[完成]校验[" + methodName + "]的文件属性[" + text + "]", simpleLogFile, fullLogFile);
			}
		}
		return ResponseObject.newOkResponse();
	}
	
	private boolean isEmptyJsonOject(JSONObject o) {
		// Null and an empty object are treated alike, as "shape not found".
		return o == null || o.isEmpty();
	}

	// 判断文件是否位于版本号Excel导入日志目录下
	private boolean isImportLogFile(File file) {
		// Rebuilds the log directory path from the parent directory's name, canonicalizes both
		// paths and compares them. Only a file sitting directly in such a directory passes.
		File parent = file.getParentFile();
		if (parent == null)
			return false;
		String dirName = parent.getName();
		// Blank, "." and ".." names are rejected before they are used to build a DCContext path.
		if (UtilString.isEmpty(dirName) || ".".equals(dirName) || "..".equals(dirName))
			return false;
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "versionNoExcel");
		DCContext dc = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", "log", dirName);
		try {
			File logDir = new File(dc.getPath()).getCanonicalFile();
			File canonicalParent = file.getCanonicalFile().getParentFile();
			return canonicalParent != null && canonicalParent.equals(logDir);
		} catch (IOException e) {
			// A path that cannot be canonicalized is treated as outside the log area.
			return false;
		}
	}

	// 查询版本号Excel日志文件内容
	public String queryVersionNoExcelImportLog(String logId, String path, String timer) {
		// Content stays empty when the path does not exist or is not an import log file; the
		// status fields are still returned.
		String content = "";
		if (new File(path).exists() && isImportLogFile(new File(path))) 
			content = LogUtil.getLogContent(new File(path));
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("content", content);
		ro.put("timer", timer);
		// A cache entry means the import is still running: its importingCount is returned with
		// status 0. Without one, the database status is returned and the count is 0.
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

	// 下载日志文件
	public String downloadVersionNoExcelImportLog(String logId, String path) {
		File file = new File(path);
		// Uses the same path check as the query method before anything is read or zipped.
		if (!file.exists() || !isImportLogFile(file))
			return ResponseObject.newErrResponse("日志文件不存在").toString();
		
		// The zip is named after the originally uploaded file stored in the log record, not after
		// the log file itself.
		LogModel model = LogUtil.queryLog(logId);
		String fileName = model.getFileName();
		
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "versionNoExcel");
		// The download directory reuses the log directory's name, so each run gets its own
		// download folder.
		DCContext dc = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", "download", file.getParentFile().getName());
		String dirPath = dc.getPath();
		File dir = new File(dirPath);
		if (!dir.exists())
			dir.mkdirs();

		// Drops the extension and adds a suffix, so "plan.xls" becomes "plan" followed by the zip
		// suffix.
		String targetFileName = fileName.substring(0, fileName.lastIndexOf(".")) + "导入日志.zip";
		File targetFile = new File(dir.getPath() + File.separator + targetFileName);
		try {
			// Zips the whole log directory, so all three log files go into the archive.
			UtilFile.zipCompress(file.getParentFile().getPath(), targetFile);
		} catch (Exception e) {
			e.printStackTrace();
			return ResponseObject.newErrResponse("压缩日志文件失败，详细信息:" + e.getMessage()).toString();
		}

		DCContext downloadContext = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", "download", file.getParentFile().getName(),
				targetFileName);
		String url = downloadContext.getDownloadURL();
		
		ResponseObject ro = ResponseObject.newOkResponse();
		// The extra query parameter asks for the file to be sent as an attachment rather than
		// shown inline.
		ro.put("url", url + "&isInline=false");
		return ro.toString();
	}
}
