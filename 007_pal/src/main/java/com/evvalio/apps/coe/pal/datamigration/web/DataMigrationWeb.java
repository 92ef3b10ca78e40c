/*
 * Provides web actions for data migration into process models. It renders the module home page,
 * imports process attributes from uploaded Word files, builds application-system shapes from an
 * Excel sheet, and saves and reads rich text per shape. Uploaded files are found through a
 * document-center context built from group and file segments that isPathSegment has checked. The
 * Word import runs on a background thread that calls analysisWord once per file and reports
 * through one shared WordLogUtil. The Excel import lays shapes on a grid and grows the page to
 * fit. The _uc field must be set before getHomePage, processAttributeImport or dataMigrate runs.
 */
package com.evvalio.apps.coe.pal.datamigration.web;

import com.evvalio.apps.coe.pal.datamigration.aris.web.ArisXmlImportWeb;
import com.evvalio.apps.coe.pal.datamigration.model.po.AwsOrgInfo;
import com.evvalio.apps.coe.pal.datamigration.model.po.WordField;
import com.evvalio.apps.coe.pal.datamigration.util.ExcelUtil;
import com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil;
import com.evvalio.apps.coe.pal.datamigration.util.WordLogUtil;
import com.evvalio.apps.coe.pal.datamigration.util.WordUtil;
import com.evvalio.apps.coe.pal.datamigration.util.readword.CreateMaps;
import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeRepositoryImportUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Extends ActionWeb, whose super.getContext() supplies the user context for the upload lookups in
 * getFileDcContext and savePolicyUpfile.
 */
public class DataMigrationWeb extends ActionWeb {

	/**
	 * User context of the caller, set by the one-argument constructor or by either mainPage
	 * overload; the no-argument constructor leaves it null.
	 */
	UserContext _uc;

	/**
	 * Leaves _uc null, which is enough for the worker thread in processAttributeImport because
	 * analysisWord reads no instance field.
	 */
	public DataMigrationWeb() {
	}

	public DataMigrationWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	/**
	 * Stores the context first because getHomePage writes its audit entry with _uc, not with its
	 * uc parameter.
	 */
	public String mainPage(UserContext context, String wsId) {
		this._uc = context;
		return getHomePage(context, wsId);
	}

	/**
	 * Behaves the same as the two-argument overload; teamId does not reach the page.
	 */
	public String mainPage(UserContext context, String wsId, String teamId) {
		this._uc = context;
		return getHomePage(context, wsId);
	}

	/**
	 * 去重方法
	 * 
	 * @param keyExtractor
	 * @param <T>
	 * @return Predicate
	 */
	private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
		// Returns a stateful predicate: the first element with a given key passes, and later
		// elements with an equal key fail because putIfAbsent then returns the earlier TRUE. For
		// example, keys a, b, a give true, true, false. ConcurrentHashMap rejects null keys, so
		// keyExtractor must not return null.
		Map<Object, Boolean> seen = new ConcurrentHashMap<>();
		return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
	}

	private String getHomePage(UserContext uc, String wsId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sessionId", uc.getSessionId());
		macroLibraries.put("wsId", wsId);
		// Serialises the map as it stands at this point, so settingParam holds only sessionId and
		// wsId, not itself.
		macroLibraries.put("settingParam", JSON.toJSON(macroLibraries));
		// The access audit is written only when the pal app property IS_RECORD_OP_LOG is true; it
		// defaults to false.
		boolean isRecordOpLog = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG",
				false);
		if (isRecordOpLog) {
			CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "access",
					"访问" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.datamigration").getName() + "应用模块");
		}
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.datamigration", "main.htm", macroLibraries);
	}

	/**
	 * 
	 * @param wsId
	 * @param groupValue
	 * @param fileValue
	 * @return String
	 */
	public String processAttributeImport(String wsId, String groupValue, String fileValue) {

		// Returned as soon as the worker thread starts, so the caller gets ok before any file is
		// parsed; per-file results go only to the log.
		ResponseObject ro = ResponseObject.newOkResponse();

		// Null means a segment contained a path separator or was "." or "..", or the migration
		// profile was missing.
		DCContext fileDcContext = getFileDcContext(groupValue, fileValue);
		if (null == fileDcContext) {
			return ResponseObject.newErrResponse("文件参数异常").toString();
		}

		// 多文件导入
		File dirFile = new File(fileDcContext.getPath());
		// The context path must name an existing directory, because File.listFiles returns null
		// for anything else.
		File[] fileArr = dirFile.listFiles();

		// Builds a short display name for the log: names are joined with commas while the joined
		// text stays under 90 characters, and a longer name is skipped. The length test counts a
		// leading comma even for the first file.
		String fileName = "";
		for (int i = 0; i < fileArr.length; i++) {
			File file = fileArr[i];
			fileName = (fileName + "," + file.getName()).length() < 90
					? (StringUtils.isEmpty(fileName) ? fileName + file.getName()
							: (fileName + "," + file.getName()))
					: fileName;
			// After the third file the marker 等 is appended and the loop stops, so a.docx, b.docx,
			// c.docx, d.docx gives "a.docx,b.docx,c.docx等". Exactly three files also get the
			// marker.
			if (i >= 2) {
				fileName += "等";
				break;
			}
		}

		// 创建日志文件
		Timestamp startTime = new Timestamp(System.currentTimeMillis());
		WordLogUtil wordLogUtil = new WordLogUtil(_uc);
		// The log record is created before the workspace check, so a rejected import is still
		// recorded through updateErrLog.
		wordLogUtil.createLogModel(wordLogUtil.getLogId(), wsId, fileName, fileDcContext.getPath(), startTime);
		wordLogUtil.appendInfoLog("注：该日志文件存储简要日志信息");
		wordLogUtil.appendFullLog("注：该日志文件存储详细日志信息");
		wordLogUtil.appendErrorLog("注：该日志文件记录错误日志信息");
		wordLogUtil.appendWarnLog("注：该日志文件记录警告日志信息");
		wordLogUtil.appendAllLog("\n[信息]操作人：" + _uc.getUserName() + "<" + _uc.getUID() + ">");
		wordLogUtil.appendAllLog("[信息]操作时间：" + UtilDate.datetimeFormat(startTime));

		// 判断资产库是否存在
		boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(wsId);
		if (!isActive) {
			String msg = "[错误]资产库不存在或已停用，导入停止";
			wordLogUtil.updateErrLog(msg, msg);
			return ResponseObject.newErrResponse("资产库不存在或已停用").toString();
		}

		// Processes the files one after another on a separate thread. The success and error
		// counters are local to this thread.
		new Thread(() -> {
			int success = 0;
			int error = 0;

			for (File file : fileArr) {
				wordLogUtil.appendAllLog("\n[信息]流程属性Word文件：" + file.getName());
				wordLogUtil.appendAllLog("[信息]流程属性Word文件路径：" + file.getPath());
				// Every file's Begin line shows the batch start time, not the time that file
				// began.
				wordLogUtil.appendAllLog("-----------流程属性Word文件 Begin " + UtilDate.datetimeFormat(startTime));
				ResponseObject res;
				try {
					// A fresh instance is enough because analysisWord uses only its arguments.
					// Catching RuntimeException, including ClassCastException from the property
					// branches, lets the remaining files still run.
					res = new DataMigrationWeb().analysisWord(wsId, file.getPath(), wordLogUtil);
				} catch (RuntimeException e) {
					res = ResponseObject.newErrResponse("word 文件导入异常: " + e.getMessage());
				}
				if (res.isErr()) {
					error++;
					wordLogUtil.appendAllAndErrorLog(
							"[错误]word文件--" + file.getName() + " 解析异常:" + res.getMsg() + " ,中断解析\n");
				}
				if (res.isOk()) {
					success++;
					wordLogUtil.appendAllAndInfoLog("[完成]word文件--" + file.getName() + " :" + res.getMsg() + "\n");
				}
			}

			Timestamp endTime = new Timestamp(System.currentTimeMillis());
			// The batch gets status 1 when at least one file succeeded and 2 otherwise, which
			// includes an empty directory. With three files, one ok and two failed, the status is
			// 1.
			if (success > 0) {
				String resultMsg = "批量导入成功：总耗时" + wordLogUtil.takeTime(startTime.getTime(), endTime.getTime()) + "，总计文档["
						+ fileArr.length + "]条，导入成功[" + success + "]条，导入失败[" + error + "]条";
				wordLogUtil.updateLog(new Timestamp(System.currentTimeMillis()), 1, resultMsg);
				wordLogUtil.appendAllAndInfoLog(resultMsg);
			} else {
				String resultMsg = "批量导入失败：总耗时" + wordLogUtil.takeTime(startTime.getTime(), endTime.getTime()) + "，总计文档["
						+ fileArr.length + "]条，导入成功[" + success + "]条，导入失败[" + error + "]条";
				wordLogUtil.updateLog(new Timestamp(System.currentTimeMillis()), 2, resultMsg);
				wordLogUtil.appendAllAndInfoLog(resultMsg);
			}
		}).start();

		return ro.toString();
	}

	/**
	 * 
	 * @param wsId
	 * @param groupValue
	 * @param fileValue
	 * @param fileName
	 * @return String
	 */
	public String ITAttributeImport(String wsId, String groupValue, String fileValue, String fileName) {
		// Runs synchronously, unlike processAttributeImport, and writes straight into version 0 of
		// the matching model.
		ResponseObject ro = ResponseObject.newOkResponse();
		DCContext fileDcContext = getFileDcContext(groupValue, fileValue, fileName);
		if (null == fileDcContext) {
			return ResponseObject.newErrResponse("文件参数异常").toString();
		}

		ExcelUtil excelUtil = new ExcelUtil();
		// analysisExcel fills the title map and row list read below; a false result ends the
		// request.
		boolean analysisFlag = excelUtil.analysisExcel(fileDcContext.getFilePath());
		if (!analysisFlag) {
			return ResponseObject.newErrResponse("文件解析异常").toString();
		}

		// The model is found by the upload name without ".xlsx", so "Flow A.xlsx" looks up "Flow
		// A". The name must contain ".xlsx", or substring receives -1 and throws.
		String repositoryName = fileName.substring(0, fileName.indexOf(".xlsx"));
		PALRepositoryModel importModel = getRepositoryByName(wsId, repositoryName);
		if (null == importModel) {
			return ResponseObject.newErrResponse("匹配pal文件异常，找不到同名文件").toString();
		}

		// Version 0 of the definition is used; when none exists, a new one is created with history
		// recording switched off.
		BaseModel baseModel = CoeDesignerAPIManager.getInstance().getDefinition(importModel.getId(), 0);
		if (baseModel == null) {
			baseModel = CoeDesignerUtil.createModel(importModel.getId(), 0);
			baseModel.setCreateHistory(false);
		}
		baseModel.setUpdateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

		String define = baseModel.getDefinition();
		JSONObject definition = JSONObject.parseObject(define);
		definition.getJSONObject("elements");

		// titleMap maps each header text to its column index; dataList holds the data rows as cell
		// strings.
		Map<String, Integer> titleMap = excelUtil.getTitleMap();
		List<List<String>> dataList = excelUtil.getDataList();

		JSONArray shapes = new JSONArray();
		for (List<String> excelData : dataList) {
			// Only rows whose type cell equals 应用系统 become shapes; every other row is skipped.
			String itType = excelData.get(titleMap.get("类型"));
			Integer nameIndex = -1;
			// 应用系统
			if ("应用系统".equals(itType) && (nameIndex = titleMap.get("名称")) >= 0) {
				String shapeName = excelData.get(nameIndex);
				// Each shape starts from the method's appSystem template, which supplies the
				// dataAttributes groups filled below.
				JSONObject shape = ShapeUtil.getProcessShapeDefinitionByName(importModel.getMethodId(), "appSystem");

				// A new UUID per row means two rows with the same name become two separate shapes.
				shape.put("id", UUIDGener.getUUID());
				shape.put("text", shapeName);

				List<PALMethodAttributeModel> attributeModels = CoeDesignerShapeAPIManager.getInstance()
						.getAllValidShapeAttributeModels(wsId, importModel.getMethodId());
				for (PALMethodAttributeModel attributeModel : attributeModels) {
					// Only attributes whose title matches a column header are copied; attributes
					// without a column are left off the shape.
					Integer propertyIndex = titleMap.get(attributeModel.getTitle());
					if (propertyIndex == null) {
						continue;
					}

					String excelValue = excelData.get(propertyIndex);
					JSONObject arributeObj = new JSONObject();
					arributeObj.put("key", attributeModel.getKey());
					arributeObj.put("isRequired", attributeModel.getIsRequired());
					arributeObj.put("ref", attributeModel.getRef());
					arributeObj.put("readonly", attributeModel.getReadonly());
					arributeObj.put("scope", attributeModel.getScope());
					arributeObj.put("name", attributeModel.getTitle());
					arributeObj.put("id", attributeModel.getKey());
					arributeObj.put("type", attributeModel.getType());
					arributeObj.put("groupPath", attributeModel.getGroupPath());
					arributeObj.put("desc", attributeModel.getDesc());
					arributeObj.put("value", excelValue);

					// The attribute is appended to the first dataAttributes group that has
					// attributesJsonArray; if no group has one, the value is dropped.
					JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
					if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
						for (Object attribute : dataAttributes) {
							JSONObject obj = (JSONObject) attribute;
							if (obj.containsKey("attributesJsonArray")) {
								obj.getJSONArray("attributesJsonArray").add(arributeObj);
								break;
							}
						}
					}
				}
				shapes.add(shape);
			}
		}
		// Places the shapes on a grid of six per row before they are keyed into the definition.
		shapes = this.getMethodElementsJSONArray(shapes, 6);

		// The elements object is rebuilt from the new shapes only, keyed by shape id, so any
		// elements the stored definition held are replaced.
		JSONObject newElements = new JSONObject();
		for (int i = 0; i < shapes.size(); i++) {
			JSONObject shapeObj = shapes.getJSONObject(i);
			newElements.put(shapeObj.getString("id"), shapeObj);
		}
		definition.put("elements", newElements);
		this.setDiagramHeightWidth(definition, newElements);

		baseModel.setDefinition(definition.toString());
		CoeDesignerAPIManager.getInstance().storeDefinition(baseModel);

		return ro.toString();
	}

	/**
	 * Page width and height only grow. Each new size is max(current, largest x or y + 150); a page
	 * 1200 wide with maxX 1400 becomes 1550. With no positioned shapes the -99999 sentinel keeps
	 * the current size.
	 */
	private void setDiagramHeightWidth(JSONObject definition, JSONObject elements) {
		JSONObject maxHW = this.getMaxPositionXY(elements);
		int maxX = maxHW.getInteger("maxX") + 150;
		int maxH = maxHW.getInteger("maxY") + 150;

		// The stored page must already carry width and height, because getInteger returns null and
		// unboxing into int fails.
		JSONObject page = definition.getJSONObject("page");
		int pageW = page.getInteger("width");
		int pageH = page.getInteger("height");
		page.put("width", pageW > maxX ? pageW : maxX);
		page.put("height", pageH > maxH ? pageH : maxH);
		definition.put("page", page);
	}

	/**
	 * Finds the largest top-left x and y among all shapes except those named linker. Both values
	 * stay at -99999 when no such shape exists.
	 */
	private JSONObject getMaxPositionXY(JSONObject elements) {
		int maxX = -99999, maxY = -99999;
		Iterator<String> it = elements.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			JSONObject shape = elements.getJSONObject(key);
			String shapeName = shape.getString("name");
			if (("linker").equals(shapeName)) {
				continue;
			}
			JSONObject props = shape.getJSONObject("props");
			int x = props.getInteger("x");
			int y = props.getInteger("y");
			maxX = maxX < x ? x : maxX;
			maxY = maxY < y ? y : maxY;
		}
		JSONObject result = new JSONObject();
		result.put("maxX", maxX);
		result.put("maxY", maxY);
		return result;
	}

	/**
	 * 节点自动布局
	 * 
	 * @param elements
	 * @param shapeRowCount
	 * @return JSONArray
	 */
	private JSONArray getMethodElementsJSONArray(JSONArray elements, int shapeRowCount) {
		// Lays shapes out left to right in cells 240 wide and 200 tall, centring each shape in its
		// cell, with rows 130 apart and a 100 margin. A 100×60 shape in the first cell lands at x
		// 170, y 170, and the next cell starts at x 340.
		JSONArray result = new JSONArray();
		int zindex = 0;
		// 起始坐标与页面边距
		int initX = 0, initY = 0, pageEdge = 100;
		int count = 0;
		initX += pageEdge;
		initY += pageEdge;
		for (int i = 0; i < elements.size(); i++) {
			JSONObject shape = elements.getJSONObject(i);
			count++;
			// count reaches shapeRowCount + 1 on the shape that opens a new row, so with 6 the
			// seventh shape resets to column one and moves down 130.
			if (count % (shapeRowCount + 1) == 0) {
				count = 1;
				initY += 130;
				initX = 0;
				initX += pageEdge;
			}
			// zindex rises by one per shape across all rows, so later shapes sit above earlier
			// ones.
			zindex++;
			// 单独处理实体的dataAttrubute属性
			if (shape.containsKey("dataAttributes")) {
				// Parsing the attributes from their string form gives new objects, so the fresh
				// object ids go into this copy, which then replaces the shape's array.
				JSONArray dataAttributes = JSONArray.parseArray(shape.getString("dataAttributes"));
				for (int index = 0; index < dataAttributes.size(); index++) {
					dataAttributes.getJSONObject(index).put("id", UUIDGener.getObjectId());
				}
				shape.put("dataAttributes", dataAttributes);
			}
			// 假设每个节点占的长宽之乘
			int totalWidth = 240;
			int totalHeight = 200;
			// 节点左上角的坐标
			int x = 0, y = 0;
			// A missing width or height counts as 0, which puts the shape at the centre offset of
			// its cell: x is the cell start plus 120.
			int w = this.validateJson(shape.getJSONObject("props").getInteger("w"));
			int h = this.validateJson(shape.getJSONObject("props").getInteger("h"));
			int leftBlankWidth = (totalWidth - w) / 2;
			int topBlankHeight = (totalHeight - h) / 2;
			x = initX + leftBlankWidth;
			initX = x + w + leftBlankWidth;
			y = initY + topBlankHeight;

			JSONObject props = shape.getJSONObject("props");
			props.put("x", x);
			props.put("y", y);
			props.put("zindex", zindex);
			shape.put("props", props);
			result.add(shape);
		}
		return result;
	}

	/**
	 * 空值按0处理
	 * 
	 * @param index
	 * @return
	 */
	private int validateJson(Integer index) {
		// Maps a null Integer to 0 so that layout arithmetic never unboxes null.
		return index == null ? 0 : index.intValue();
	}

	/**
	 * 流程属性导入
	 * 
	 * @param wsId
	 * @param filePath
	 * @param logUtil
	 * @return ResponseObject
	 */
	private ResponseObject analysisWord(String wsId, String filePath, WordLogUtil logUtil) {
		// 解析word文件
		WordUtil wordUtil = new WordUtil();
		try {
			// Fills the document's process name, its field map and the old-format flag and mapping
			// used below.
			wordUtil.analysisWordTable(filePath);
		} catch (IOException e) {
			return ResponseObject.newErrResponse("word 文件解析异常: " + e.getMessage());
		} catch (RuntimeException re) {
			return ResponseObject.newErrResponse("word 文件解析异常: " + re.getMessage());
		}

		// 从word数据中取流程文件名称
		String repositoryName = wordUtil.getFileName();
		PALRepositoryModel importModel = getRepositoryByName(wsId, repositoryName);
		if (null == importModel) {
			return ResponseObject.newErrResponse("匹配pal文件异常，找不到同名文件");
		}

		// 从word文件中取所有属性名称和值
		Map<String, WordField<Object>> fileFieldMap = wordUtil.getFileFieldMap();
		PALRepositoryPropertyDao propDao = new PALRepositoryPropertyDao();
		DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();

		// 查找流程类型的属性配置
		List<PALRepositoryPropertyModel> importPropertyList = propDao.getPropertysByPlid(importModel.getId(), "");
		if (importPropertyList.isEmpty()) {
			return ResponseObject.newErrResponse("流程文件属性配置异常，没有获取到文件属性");
		}

		// 对应属性导入
		for (PALRepositoryPropertyModel importProperty : importPropertyList) {
			// 获取属性的名称,解析文件是根据名称放入map的
			String title = this.getAttributeTitle(importModel.getWsId(), importModel.getMethodId(),
					importProperty.getPropertyId());

			WordField<Object> wordField = fileFieldMap.get(title);
			// For old-format documents the title is looked up in the old mapping, and the mapped
			// name is tried instead. Map keys are unique, so the loop finds at most one match.
			if (null == wordField && wordUtil.getIsOldVersion()) {
				Map<String, String> oldWordMapping = wordUtil.getOldWordMapping();
				for (String s : oldWordMapping.keySet()) {
					if (s.equals(title)) {
						String s1 = oldWordMapping.get(s);
						wordField = fileFieldMap.get(s1);
					}
				}
			}
			// Properties with no Word data keep their stored value untouched.
			if (null == wordField) {
				continue;
			}

			logUtil.appendAllAndInfoLog("[说明] 获取Word解析数据成功：[" + importProperty.getPropertyName() + "]");
			// The attribute definition's type chooses the branch below.
			PALRepositoryAttributeModel repositoryAttrModel = PALRepositoryAttributeCache
					.getAttributeByMethodIdAndAttrId(wsId, importModel.getMethodId(), importProperty.getPropertyId());
			if (null == repositoryAttrModel) {
				logUtil.appendAllAndErrorLog("[错误] 获取建模属性失败：[" + importProperty.getPropertyName() + "]");
				continue;
			}

			// 表格类型
			if ("table".equals(repositoryAttrModel.getType())) {
				logUtil.appendAllAndInfoLog("[说明] 文件属性[" + importProperty.getPropertyName() + "]类型为：表格");
				JSONObject object = new JSONObject();
				object.put("name", importProperty.getPropertyName());

				JSONArray array = new JSONArray();

				// Table data must be a list of rows; any other shape throws ClassCastException,
				// which the caller reports for the whole file.
				List<List<String>> tableFields = (List<List<String>>) wordField.getData();
				if (!tableFields.isEmpty()) {
					for (List<String> value : tableFields) {
						// Only rows with at least two cells are kept: the first cell becomes name,
						// the second desc, and any further cells are ignored.
						if (!value.isEmpty() && value.size() > 1) {
							JSONObject obj = new JSONObject();
							obj.put("id", UUIDGener.getUUID());
							obj.put("name", value.get(0));
							obj.put("desc", value.get(1));
							array.add(obj);
						}
					}
				} else {
					logUtil.appendAllAndWarnLog(
							"[警告] 获取[" + importProperty.getPropertyName() + "] word 解析数据为 空");
				}
				if (array.size() > 0) {
					PALMethodAttributeModel attributeModel = null;
					List<PALMethodAttributeModel> attributes = PALMethodCache
							.getPALMethodModelById(importModel.getMethodId()).getAttributes();
					// The method attribute used is the last one whose type equals the property id.
					for (PALMethodAttributeModel attribute : attributes) {
						if (attribute.getType().equals(importProperty.getPropertyId())) {
							attributeModel = attribute;
						}
					}
					// Each later put on id replaces the earlier one. The first row's id ends as
					// table_head without a ref, and as the ref's secondColumn value with one.
					if (null == attributeModel || StringUtils.isEmpty(attributeModel.getRef())) {
						array.getJSONObject(0).put("id", "table_head");
					} else {
						JSONObject attrRef = JSON.parseObject(attributeModel.getRef());
						array.getJSONObject(0).put("id", "table_head");
						array.getJSONObject(0).put("id", attrRef.get("firstColumn"));
						array.getJSONObject(0).put("id", attrRef.get("secondColumn"));
					}
				}

				object.put("table", array);
				// Stored as a JSON object with name and table; when no row qualified, an empty
				// table is still written.
				importProperty.setPropertyValue(object.toJSONString());

				int update = propDao.update(importProperty);
				if (update > 0) {
					logUtil.appendAllAndInfoLog(
							"[说明] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值成功");
				} else {
					logUtil.appendAllAndWarnLog(
							"[警告] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值失败");
				}
			} else if ("awsorg".equals(repositoryAttrModel.getType())) {
				// BPM组织
				logUtil.appendAllAndInfoLog("[说明] 文件属性[" + importProperty.getPropertyName() + "]类型为：BPM组织架构");
				// Org names come as one comma-separated string, resolved by getOrgByName.
				String orgName = (String) wordField.getData();
				List<AwsOrgInfo> awsOrgInfos = getOrgByName(orgName);

				// Only when at least one org matched is the property written and its relation rows
				// replaced. Otherwise both keep their old state.
				if (!awsOrgInfos.isEmpty()) {
					importProperty.setPropertyValue(JSON.toJSONString(awsOrgInfos));
					int update = propDao.update(importProperty);
					if (update > 0) {
						logUtil.appendAllAndInfoLog(
								"[说明] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值成功");
					} else {
						logUtil.appendAllAndWarnLog(
								"[警告] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值失败");
					}

					// Existing relation rows for this file and attribute are deleted first, so a
					// re-import does not add duplicates. One row per org is inserted, each with an
					// empty shape id and text.
					relationDao.deleteByAttrId(importModel.getId(), "", importProperty.getPropertyId());
					int insert = 0;
					for (AwsOrgInfo awsOrgInfo : awsOrgInfos) {
						DesignerShapeRelationModel model = new DesignerShapeRelationModel();
						model.setFileId(importModel.getId());
						model.setShapeId("");
						model.setShapeText("");
						model.setAttrId(importProperty.getPropertyId());
						model.setRelationFileId("00000000-0000-0000-0000-000000000000");
						model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
						model.setRelationShapeText(JSON.toJSONString(awsOrgInfo));
						insert += relationDao.insert(model);
					}

					// Counts inserted rows against the org list to tell whether every relation was
					// saved.
					if (insert == awsOrgInfos.size()) {
						logUtil.appendAllAndInfoLog(
								"[说明] 文件属性[" + importProperty.getPropertyName() + "] 保存关联关系成功");
					} else {
						logUtil.appendAllAndWarnLog(
								"[警告] 文件属性[" + importProperty.getPropertyName() + "] 保存关联关系失败");
					}
				} else {
					logUtil.appendAllAndWarnLog(
							"[警告] 获取[" + importProperty.getPropertyName() + "] BPM组织架构为 空");
				}
			} else if ("relation".equals(repositoryAttrModel.getType())) {
				// 关联模型
				logUtil.appendAllAndInfoLog("[说明] 文件属性[" + importProperty.getPropertyName() + "]类型为：pal模型关联");
				List<PALRepositoryModel> fileList = new ArrayList<PALRepositoryModel>();
				// Each entry names a model, optionally wrapped in 《》, which trimFileName strips
				// before lookup.
				List<String> relations = (List<String>) wordField.getData();
				if (relations.isEmpty()) {
					logUtil.appendAllAndWarnLog(
							"[警告] 获取[" + importProperty.getPropertyName() + "] pal模型关联数据为 空");
				}
				for (String relation : relations) {
					PALRepositoryModel repository = getRepositoryByName(wsId, this.trimFileName(relation));
					if (repository != null) {
						logUtil.appendAllAndInfoLog("[说明] 文件属性[" + importProperty.getPropertyName()
								+ "] 获取关联pal模型<" + this.trimFileName(relation) + "> 成功");
						fileList.add(repository);
					} else {
						logUtil.appendAllAndWarnLog("[警告] 文件属性[" + importProperty.getPropertyName()
								+ "] 获取关联pal模型<" + this.trimFileName(relation) + "> 失败");
					}
				}

				// Joins the found model ids with commas and drops the trailing one, so "a,b,"
				// becomes "a,b".
				String relationFileIds = "";
				for (PALRepositoryModel model : fileList) {
					relationFileIds += model.getId() + ",";
				}
				if (relationFileIds.length() > 1) {
					relationFileIds = relationFileIds.substring(0, relationFileIds.length() - 1);
				}
				// The stored property value must parse as a JSON object. Only relationFileId is
				// replaced, other keys are kept, and it becomes "" when no model was found.
				JSONObject propertyJson = JSON.parseObject(importProperty.getPropertyValue());
				propertyJson.put("relationFileId", relationFileIds);

				importProperty.setPropertyValue(propertyJson.toJSONString());
				int update = propDao.update(importProperty);

				if (update > 0) {
					logUtil.appendAllAndInfoLog(
							"[说明] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值成功");
				} else {
					logUtil.appendAllAndWarnLog(
							"[警告] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值失败");
				}

				// Relation rows are rewritten only when at least one model resolved; each row
				// stores the model's version id and name.
				if (!fileList.isEmpty()) {
					int insert = 0;
					relationDao.deleteByAttrId(importModel.getId(), "", importProperty.getPropertyId());
					for (PALRepositoryModel repositoryModel : fileList) {
						DesignerShapeRelationModel relationModel = new DesignerShapeRelationModel();
						relationModel.setFileId(importModel.getId());
						relationModel.setShapeId("");
						relationModel.setShapeText("");
						relationModel.setAttrId(importProperty.getPropertyId());
						relationModel.setRelationFileId(repositoryModel.getVersionId());
						relationModel.setRelationShapeId("");
						relationModel.setRelationShapeText(repositoryModel.getName());
						insert += relationDao.insert(relationModel);
					}

					if (insert == fileList.size()) {
						logUtil.appendAllAndInfoLog(
								"[说明] 文件属性[" + importProperty.getPropertyName() + "] 保存关联关系成功");
					} else {
						logUtil.appendAllAndWarnLog(
								"[警告] 文件属性[" + importProperty.getPropertyName() + "] 保存关联关系失败");
					}
				}

			} else if ("select".equals(repositoryAttrModel.getType())
					|| "select_m".equals(repositoryAttrModel.getType())
					|| "boolean".equals(repositoryAttrModel.getType())) {
				// 选择类与布尔类属性不导入
			} else if ("DateTimePicker".equals(repositoryAttrModel.getType())) {
				logUtil.appendAllAndInfoLog("[说明] 文件属性[" + importProperty.getPropertyName() + "]类型为：时间选择器");
				// 时间选择器
				String time = (String) wordField.getData();
				if (StringUtils.isEmpty(time)) {
					logUtil.appendAllAndWarnLog(
							"[警告] 获取[" + importProperty.getPropertyName() + "] word 解析时间字符为 空");
				}
				try {
					// Parses the year-month-day pattern with Chinese unit characters and stores it
					// in UtilDate.datetimeFormat form. On ParseException the raw text is stored
					// unchanged.
					Date formatTime = new SimpleDateFormat("yyyy年MM月dd日").parse(time);
					time = UtilDate.datetimeFormat(formatTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				importProperty.setPropertyValue(time);
				int update = propDao.update(importProperty);
				if (update > 0) {
					logUtil.appendAllAndInfoLog(
							"[说明] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值成功");
				} else {
					logUtil.appendAllAndWarnLog(
							"[警告] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值失败");
				}
			} else {
				// Any other attribute type is written only when its Word data is a String; any
				// other data type leaves the property as it was.
				if (wordField.getData() instanceof String) {
					logUtil.appendAllAndInfoLog("[说明] 文件属性[" + importProperty.getPropertyName() + "]类型为：字符");
					// 字符类型
					String value = (String) wordField.getData();
					if (StringUtils.isEmpty(value)) {
						logUtil.appendAllAndWarnLog(
								"[警告] 获取[" + importProperty.getPropertyName() + "] word 解析字符为 空");
					}
					// An empty string is still stored after the warning, which clears the old
					// value.
					importProperty.setPropertyValue(value);
					int update = propDao.update(importProperty);
					if (update > 0) {
						logUtil.appendAllAndInfoLog(
								"[说明] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值成功");
					} else {
						logUtil.appendAllAndWarnLog(
								"[警告] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值失败");
					}
				}
			}
		}
		return ResponseObject.newOkResponse("导入成功");
	}

	/**
	 * 获取建模的属性名称
	 * 
	 * @param wsId
	 * @param methodId
	 * @param propertyId
	 * @return String
	 */
	private String getAttributeTitle(String wsId, String methodId, String propertyId) {
		// Returns the new title of the first valid attribute whose key equals propertyId, or ""
		// when none matches.
		String title = "";
		List<PALMethodAttributeModel> methodAttrModels = PALRepositoryAPIManager.getInstance()
				.getValidAttributeModels(wsId, methodId);
		for (PALMethodAttributeModel r : methodAttrModels) {
			if (r.getKey().equals(propertyId)) {
				title = r.getNewTitle();
				break;
			}
		}
		return title;
	}

	/**
	 * 
	 * @param groupValue, fileValue
	 * @return DCContext
	 */
	private DCContext getFileDcContext(String groupValue, String fileValue) {
		// Returns null when a segment fails isPathSegment or the migration profile is missing; a
		// null segment passes the check.
		DCContext context = null;
		if (!isPathSegment(groupValue) || !isPathSegment(fileValue)) {
			return null;
		}
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration",
				"migration");
		if (null != dcProfile) {
			context = new DCContext(super.getContext(), dcProfile, "com.evvalio.apps.coe.pal.datamigration",
					groupValue, fileValue);
		}
		return context;
	}

	/**
	 * Same as the two-argument form, with fileName also checked and passed on to the context.
	 */
	private DCContext getFileDcContext(String groupValue, String fileValue, String fileName) {
		DCContext context = null;
		if (!isPathSegment(groupValue) || !isPathSegment(fileValue) || !isPathSegment(fileName)) {
			return null;
		}
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration",
				"migration");
		if (null != dcProfile) {
			context = new DCContext(super.getContext(), dcProfile, "com.evvalio.apps.coe.pal.datamigration",
					groupValue, fileValue, fileName);
		}
		return context;
	}

	/**
	 * 判断名称是否为单级目录或文件名
	 * 
	 * @param name
	 * @return boolean
	 */
	private static boolean isPathSegment(String name) {
		// Accepts null or any name with no slash or backslash that is not "." or "..". So "abc"
		// and "..x" pass, while "a/b" and ".." fail.
		return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !".".equals(name)
				&& !"..".equals(name));
	}

	/**
	 * @param name
	 * @return List<AwsOrgInfo>
	 */
	private List<AwsOrgInfo> getOrgByName(String name) {
		// Matches in tiers: companies first, departments only if no company matched, and users
		// only if neither did. Each tier returns every exact match.
		List<AwsOrgInfo> awsOrgInfos = new ArrayList<>();

		// Splits on commas without trimming, so "A, B" is searched as "A" and " B".
		List<String> nameList = Arrays.stream(name.split(",")).collect(Collectors.toList());

		Iterator<CompanyModel> companyIterator = CompanyCache.getCache().iterator();
		while (companyIterator.hasNext()) {
			CompanyModel companyModel = companyIterator.next();
			if (nameList.contains(companyModel.getNameI18N())) {
				awsOrgInfos
						.add(new AwsOrgInfo(companyModel.getId(), companyModel.getNameI18N(), companyModel.getType()));
			}
		}
		if (awsOrgInfos.isEmpty()) {
			Iterator<DepartmentModel> departIterator = DepartmentCache.getCache().iterator();
			while (departIterator.hasNext()) {
				DepartmentModel departmentModel = departIterator.next();
				if (nameList.contains(departmentModel.getNameI18N())) {
					awsOrgInfos.add(new AwsOrgInfo(departmentModel.getId(), departmentModel.getNameI18N(),
							departmentModel.getType()));
				}
			}
		}
		if (awsOrgInfos.isEmpty()) {
			Iterator<UserModel> userIterator = UserCache.getCache().iterator();
			while (userIterator.hasNext()) {
				UserModel userModel = userIterator.next();
				if (nameList.contains(userModel.getUserNameI18N())) {
					awsOrgInfos.add(new AwsOrgInfo(userModel.getUID(), userModel.getUserNameI18N(), "user"));
				}
			}
		}
		if (awsOrgInfos.isEmpty()) {

		}

		return awsOrgInfos;
	}

	/**
	 * 跟据名称取文件数据
	 * 
	 * @param wsId,name
	 * @return PALRepositoryModel
	 */
	private PALRepositoryModel getRepositoryByName(String wsId, String repositoryName) {
		// Returns the first in-use model of the workspace whose name equals repositoryName
		// exactly, or null.
		List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel()
				.getAllCoeProcessLevelByWsId(wsId);
		for (PALRepositoryModel palRepositoryModel : palRepositoryModels) {
			if (palRepositoryModel.isUse() && palRepositoryModel.getName().equals(repositoryName)) {
				return palRepositoryModel;
			}
		}
		return null;
	}

	/**
	 * 去掉文件名称前后的《》符号
	 * 
	 * @param name
	 * @return String
	 */
	private String trimFileName(String name) {
		// Returns the text between the first 《 and the first 》, so "x《A》y" gives "A", and a name
		// without 《 comes back unchanged. A 《 with no closing 》 makes substring throw.
		int start = name.indexOf("《");
		int end = name.indexOf("》");
		if (start == -1) {
			return name;
		} else {
			return name.substring(start + 1, end);
		}
	}

	public String dataMigrate(String wsId, String groupValue, String fileValue, String fileName) {
		// Passes this instance's _uc on, so the instance must have been built with a user context.
		ArisXmlImportWeb ig = new ArisXmlImportWeb(_uc);
		return ig.dataMigrate(wsId, groupValue, fileValue, fileName);
	}

	// 保存富文本内容
	public ResponseObject saveRichText(UserContext userContext, String content, String pluuid, String shapid) {
		// Rejects ids containing path separators before they are used as folder names.
		if (!isPathSegment(pluuid) || !isPathSegment(shapid)) {
			return ResponseObject.newErrResponse("参数异常");
		}

		DCPluginProfile dcProfilepdf = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration",
				"migration");
		// Content for one shape is kept as richText.text under the pluuid and shapid folders of
		// the migration profile.
		DCContext dcContextpdf = new DCContext(userContext, dcProfilepdf, "com.evvalio.apps.coe.pal.datamigration",
				pluuid, shapid, "richText.text");
		InputStream sbs = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		// The file is written before CreateMaps updates its maps from the same content.
		SDK.getDCAPI().write(sbs, dcContextpdf);
		new CreateMaps().updateMapsByRichText(userContext, pluuid, content, shapid);
		return ResponseObject.newOkResponse();
	}

	// 跟据pluuid与shapid获取富文本内容
	public String getRichText(UserContext userContext, String pluuid, String shapid) {
		// Uses the same check and file location as saveRichText, so it reads what that method
		// wrote.
		if (!isPathSegment(pluuid) || !isPathSegment(shapid)) {
			return ResponseObject.newErrResponse("参数异常").toString();
		}

		DCPluginProfile dcProfilepdf = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration",
				"migration");
		DCContext dcContextpdf = new DCContext(userContext, dcProfilepdf, "com.evvalio.apps.coe.pal.datamigration",
				pluuid, shapid, "richText.text");
		// A null stream leaves the content empty. Otherwise it reads as many bytes as available()
		// reports, in a single read, and decodes them as UTF-8.
		InputStream docfile = SDK.getDCAPI().read(dcContextpdf);
		String s = "";
		try {
			if (docfile != null) {
				int tmpn = docfile.available();
				byte[] tmpbyte = new byte[tmpn];
				docfile.read(tmpbyte);
				s = new String(tmpbyte, StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("ruuid", pluuid);
		macroLibraries.put("sid", userContext.getSessionId());
		macroLibraries.put("shapid", shapid);
		macroLibraries.put("content", s);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.datamigration", "pal.pl.richtext.htm",
				macroLibraries);
	}

	/**
	 * 
	 * @param me
	 * @param appId
	 * @param repositoryName
	 * @param groupValue
	 * @param uuid
	 * @param fileNames
	 * @param type
	 * @return
	 */
	public String savePolicyUpfile(UserContext me, String appId, String repositoryName, String groupValue, String uuid,
			String fileNames, String type) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// The model comes from the repository cache by uuid; a missing entry ends the request with
		// an error.
		PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		if (plModel == null) {
			return ResponseObject.newErrResponse("找不到该流程").toString();
		}
		new CoeRepositoryImportUtil();
		try {
			// Reads the uploaded policy file from the pal app's tmp profile under policyFile and
			// uuid.
			DCPluginProfile sourceDcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "tmp");
			DCContext sourceDcContext = new DCContext(super.getContext(), sourceDcProfile,
					"com.evvalio.apps.coe.pal", "policyFile", uuid, fileNames);
			SDK.getDCAPI().read(sourceDcContext);

		} catch (Exception e) {
			// A read failure is printed and swallowed, so the response is ok with the model name
			// whenever the model exists.
			e.printStackTrace();
		}

		ro.put("name", plModel.getName());

		return ro.toString();
	}

}
