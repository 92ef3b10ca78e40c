/*
 * Imports the okData rows of a spreadsheet payload into the PAL repository of one workspace,
 * either creating new models or replacing file attributes of existing ones, and writes progress to
 * a short and a detailed log file. execute sorts the rows so shallower paths come first and builds
 * an in-memory list of the latest model versions. For each row it assembles a model, property rows
 * and relation rows, then hands them to batchOpData, which writes them through the DAOs and bumps
 * a success counter kept in LogRealTimeCountCache under the log id. Each new model is appended to
 * the in-memory list as it is placed, so later rows can find it as a parent or sibling. The list,
 * the log files and the log id live in fields that execute overwrites, so concurrent calls on one
 * instance would share them.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process;

import com.evvalio.apps.coe.pal.batch.util.LogUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Cache.LogRealTimeCountCache;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Model.LogRealTimeCountModel;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-run state lives in fields, and execute must run first because the helper methods read
 * palList, the log files and logId that it sets.
 */
public class ImportProcessExcel {

	/**
	 * Flat list of JSON nodes (id, name, parentId, isUse, level, orderIndex, versionId) for the
	 * latest version of each model in the category, plus one root entry. getPosition appends every
	 * newly placed model, and getVerIdById, getPosition and the path helpers search the list
	 * linearly.
	 */
	private List<JSONObject> palList;
	/**
	 * Epoch milliseconds of the run start; takeTime subtracts it from endTime for the summary
	 * line.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Most messages go to both this file and fullLogFile; a few, such as the per-row type line, go
	 * only to fullLogFile.
	 */
	private File simpleLogFile;
	private File fullLogFile;
	/**
	 * Key of the LogRealTimeCountModel in LogRealTimeCountCache that holds the total and success
	 * counts for this run; batchOpData increments the success count under it.
	 */
	private String logId;
	private UserContext uc;

	/**
	 * object must carry wsId and data.okData, and each okData row holds id, parentId, methodId,
	 * result, excelNo, pathIdArr and a row array of cells. Rows whose result is "add" become new
	 * models; any other result updates the attributes of the cached model with that id. Any
	 * exception stops the loop, rows already written are kept, and the summary reports total minus
	 * successes as failures.
	 */
	public void execute(final UserContext uc, final JSONObject object, final File simpleLogFile,
			final File fullLogFile, final String logId, final String methodCategory) {
		this.fullLogFile = fullLogFile;
		this.simpleLogFile = simpleLogFile;
		this.logId = logId;
		// Captured before the sort and the list assembly, so the elapsed time in the summary
		// covers them as well.
		startTime = System.currentTimeMillis();
		this.uc = uc;
		Timestamp startDate = new Timestamp(startTime);
		LogUtil.appendLog("注：该日志文件存储简要日志信息", simpleLogFile);
		LogUtil.appendLog("注：该日志文件存储详细日志信息", fullLogFile);
		LogUtil.appendLog("\n[信息]操作人：" + uc.getUserName() + "<" + uc.getUID() + ">", simpleLogFile, fullLogFile);
		LogUtil.appendLog("[信息]操作时间：" + UtilDate.datetimeFormat(startDate), simpleLogFile, fullLogFile);
		LogUtil.appendLog("PAL批量导入模型清单 Begin " + UtilDate.datetimeFormat(startDate), simpleLogFile, fullLogFile);
		LogUtil.appendLog("--------------------------------", simpleLogFile, fullLogFile);
		LogUtil.appendLog(
				"若模型（流程、表单、制度等各类模型）存在多版本，只与模型最新版本进行匹配，过往版本忽略不进行任何处理，若最新版本模型非可编辑状态（已发布、已停用、审批中），直接跳过该模型，不做任何调整",
				simpleLogFile, fullLogFile);
		String wsId = object.getString("wsId");
		JSONObject data = object.getJSONObject("data");
		JSONArray importData = data.getJSONArray("okData");
		// Orders rows by path depth, then by spreadsheet row number, so every parent row is placed
		// before its children. A row whose pathIdArr has 2 entries sorts before one with 3, and
		// two rows with 3 entries and excelNo 7 and 4 end up as 4 then 7. getPosition and
		// getVerIdById depend on this order, since they can only find a parent that is already in
		// palList.
		importData.sort((ob1, ob2) -> {
			JSONObject row1 = (JSONObject) ob1;
			JSONObject row2 = (JSONObject) ob2;
			JSONArray pathArr1 = row1.getJSONArray("pathIdArr");
			JSONArray pathArr2 = row2.getJSONArray("pathIdArr");
			if (pathArr1.size() == pathArr2.size()) {
				return row1.getIntValue("excelNo") - row2.getIntValue("excelNo");
			}
			return pathArr1.size() - pathArr2.size();
		});
		// Built after sorting and before the loop; the row loop both reads and extends it.
		palList = assemblePalData(wsId, methodCategory);
		// Total is the row count and success starts at zero. The difference is reported as
		// failures, whether a row failed or was never reached.
		LogRealTimeCountModel countModel = new LogRealTimeCountModel();
		countModel.setTotalCount(importData.size());
		countModel.setSuccessCount(0);
		// Registers the counter under logId; batchOpData and the summary read it back from the
		// cache by the same key.
		LogRealTimeCountCache.getCache().put(logId, countModel, true);
		Map<String, JSONObject> attrConfMap = new HashMap<>();
		// The three DAOs are created once and reused for every row.
		PALRepository repository = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
		PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
		DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();
		LogUtil.appendLog("准备导入" + I18nRes.findValue("com.evvalio.apps.coe.pal", methodCategory) + "数据[开始]",
				fullLogFile);
		try {
			for (int i = 0; i < importData.size(); i++) {
				PALRepositoryModel palModel = null;
				// Fresh per row. The delete lists are filled only on the update path; the insert
				// lists are filled on both paths.
				List<PALRepositoryPropertyModel> delPropertyList = new ArrayList<>();
				List<DesignerShapeRelationModel> delRelationList = new ArrayList<>();
				List<PALRepositoryPropertyModel> palPropertyList = new ArrayList<>();
				List<DesignerShapeRelationModel> relationList = new ArrayList<>();
				JSONObject currImport = importData.getJSONObject(i);
				String plId = currImport.getString("id");
				String parentId = currImport.getString("parentId");
				String methodId = currImport.getString("methodId");
				// result selects the path: only the exact string "add" creates a model, and every
				// other value is treated as an update of an existing one.
				String result = currImport.getString("result");
				JSONArray rowArr = currImport.getJSONArray("row");
				if ("add".equals(result)) {
					// Resolves the parent's version id by matching parentId against either id or
					// versionId in palList. If nothing matches, the fallback string returned by
					// getVerIdById becomes the parent version id of the new model.
					String parentVerId = getVerIdById(parentId);
					int level = 0;
					int orderIndex = 0;
					String name = "";
					String category = methodCategory;
					int version = 1;
					Timestamp timestamp = new Timestamp(System.currentTimeMillis());
					JSONObject methodAttrs = null;
					// Cells are read by position. Cell 0 is the model name, cell 1 is skipped, and
					// cell 2 names the model type and triggers loading the method's attribute
					// definitions. Every later cell is an attribute matched by its name against
					// those definitions, and cells whose name has no definition are ignored.
					for (int j = 0; j < rowArr.size(); j++) {
						JSONObject cellData = rowArr.getJSONObject(j);
						if (j == 0) {
							name = cellData.getString("value");
							// Computes level and order index from the parent and, as a side
							// effect, appends this new model to palList so later rows can use it
							// as a parent or sibling.
							JSONObject object2 = getPosition(plId, parentId, cellData.getString("value"));
							level = object2.getIntValue("level");
							orderIndex = object2.getIntValue("orderIndex");
						} else if (j == 1) {
						} else if (j == 2) {
							LogUtil.appendLog("流程类型： " + cellData.getString("value"), fullLogFile);
							// For methodId "default" no definitions are loaded and methodAttrs
							// stays null. The attribute branch tests for "default" first, so that
							// null is not dereferenced.
							if (!"default".equals(methodId)) {
								methodAttrs = ProcessUtil.getProcessMethodAttr(wsId, methodId);
							}
						} else {
							// Attribute cells are processed only for non-default methods whose
							// definitions contain the cell's name.
							if (!"default".equals(methodId) && methodAttrs.containsKey(cellData.getString("name"))) {
								JSONObject attr = methodAttrs.getJSONObject(cellData.getString("name"));
								String ref = attr.getString("ref");
								String attrId = attr.getString("id");
								String type = attr.getString("type");
								String groupPath = attr.getString("groupPath");
								String attrName = attr.getString("title");
								String attrValue = "";
								// Every matched attribute yields one property row with a new UUID
								// and order index 0, bound to the model by plId and to the
								// definition by attrId.
								PALRepositoryPropertyModel property = new PALRepositoryPropertyModel();
								property.setId(UUIDGener.getUUID());
								property.setOrderIndex(0);
								property.setPlId(plId);
								property.setPropertyId(attrId);
								property.setPropertyName(attrName);
								// string and textarea, like any unknown type in the final else,
								// store the cell's text directly as the property value.
								if ("string".equals(type) || "textarea".equals(type)) {
									attrValue = cellData.getString("value");
									property.setPropertyValue(attrValue);
								} else if ("relation".equals(type)) {
									// A relation attribute stores a placeholder JSON value that
									// carries only attrId and groupPath; the actual links go into
									// relationList as separate relation rows.
									JSONObject object2 = new JSONObject();
									object2.put("relationShapeId", "");
									object2.put("shapeId", "");
									object2.put("attrId", attrId);
									object2.put("shapeText", "");
									object2.put("relationFileId", "000");
									object2.put("relationShapeText", "");
									object2.put("groupPath", groupPath);
									object2.put("fileId", "");
									property.setPropertyValue(object2.toString());
									// The definition's ref JSON decides how the cell's relations
									// array is read. Type "file" takes versionId and name from
									// each entry as the linked file and its text; any other type
									// takes fileId, shapeId and shapeText.
									JSONObject refObj = JSONObject.parseObject(ref);
									String relationType = refObj.getString("type");
									JSONArray relations = cellData.getJSONObject("attr").getJSONArray("relations");
									if ("file".equals(relationType)) {
										for (Object relation : relations) {
											JSONObject obj = JSONObject.parseObject(relation.toString());
											DesignerShapeRelationModel model = new DesignerShapeRelationModel();
											model.setFileId(plId);
											model.setAttrId(attrId);
											model.setId(UUIDGener.getUUID());
											model.setShapeId("");
											model.setShapeText("");
											model.setRelationFileId(obj.getString("versionId"));
											model.setRelationShapeId("");
											model.setRelationShapeText(obj.getString("name"));
											relationList.add(model);
										}
									} else {
										for (Object relation : relations) {
											JSONObject obj = JSONObject.parseObject(relation.toString());
											DesignerShapeRelationModel model = new DesignerShapeRelationModel();
											model.setFileId(plId);
											model.setAttrId(attrId);
											model.setId(UUIDGener.getUUID());
											model.setShapeId("");
											model.setShapeText("");
											model.setRelationFileId(obj.getString("fileId"));
											model.setRelationShapeId(obj.getString("shapeId"));
											model.setRelationShapeText(obj.getString("shapeText"));
											relationList.add(model);
										}
									}
								} else if ("awsorg".equals(type)) {
									// For organisation attributes, the cell's data object must
									// hold department, role, position and user arrays of ids. Each
									// id is looked up through the org API, with positions resolved
									// by getRoleById just like roles. Ids that resolve to null are
									// dropped, and each hit becomes a relation row whose text is a
									// JSON object of name, id and type. The property row for this
									// attribute gets no value set in this branch.
									JSONObject object3 = cellData.getJSONObject("data");
									JSONArray deptArr = object3.getJSONArray("department");
									JSONArray roleArr = object3.getJSONArray("role");
									JSONArray positionArr = object3.getJSONArray("position");
									JSONArray userArr = object3.getJSONArray("user");
									for (int l = 0; l < deptArr.size(); l++) {
										String deptId = deptArr.getString(l);
										DepartmentModel deptModel = SDK.getORGAPI().getDepartmentById(deptId);
										if (deptModel != null) {
											JSONObject deptObj = new JSONObject();
											deptObj.put("name", deptModel.getName());
											deptObj.put("id", deptId);
											deptObj.put("type", "department");
											DesignerShapeRelationModel model = new DesignerShapeRelationModel();
											model.setFileId(plId);
											model.setAttrId(attrId);
											model.setId(UUIDGener.getUUID());
											model.setShapeId("");
											model.setShapeText("");
											model.setRelationFileId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeText(deptObj.toString());
											relationList.add(model);
										}
									}
									for (int l = 0; l < roleArr.size(); l++) {
										String roleId = roleArr.getString(l);
										RoleModel roleModel = SDK.getORGAPI().getRoleById(roleId);
										if (roleModel != null) {
											JSONObject roleObj = new JSONObject();
											roleObj.put("name", roleModel.getName());
											roleObj.put("id", roleId);
											roleObj.put("type", "role");
											DesignerShapeRelationModel model = new DesignerShapeRelationModel();
											model.setFileId(plId);
											model.setAttrId(attrId);
											model.setId(UUIDGener.getUUID());
											model.setShapeId("");
											model.setShapeText("");
											model.setRelationFileId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeText(roleObj.toString());
											relationList.add(model);
										}
									}
									for (int l = 0; l < positionArr.size(); l++) {
										String positionId = positionArr.getString(l);
										RoleModel positionModel = SDK.getORGAPI().getRoleById(positionId);
										if (positionModel != null) {
											JSONObject positionObj = new JSONObject();
											positionObj.put("name", positionModel.getName());
											positionObj.put("id", positionId);
											positionObj.put("type", "position");
											DesignerShapeRelationModel model = new DesignerShapeRelationModel();
											model.setFileId(plId);
											model.setAttrId(attrId);
											model.setId(UUIDGener.getUUID());
											model.setShapeId("");
											model.setShapeText("");
											model.setRelationFileId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeText(positionObj.toString());
											relationList.add(model);
										}
									}
									for (int l = 0; l < userArr.size(); l++) {
										String userId = userArr.getString(l);
										UserModel userModel = SDK.getORGAPI().getUser(userId);
										if (userModel != null) {
											JSONObject roleObj = new JSONObject();
											roleObj.put("name", userModel.getUserName());
											roleObj.put("id", userId);
											roleObj.put("type", "user");
											DesignerShapeRelationModel model = new DesignerShapeRelationModel();
											model.setFileId(plId);
											model.setAttrId(attrId);
											model.setId(UUIDGener.getUUID());
											model.setShapeId("");
											model.setShapeText("");
											model.setRelationFileId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeText(roleObj.toString());
											relationList.add(model);
										}
									}
								} else {
									attrValue = cellData.getString("value");
									property.setPropertyValue(attrValue);
								}
								palPropertyList.add(property);
							}
						}
					}
					// Passes plId twice and a fresh UUID among the positional arguments, together
					// with version 1, the computed level and order index, and the current user's
					// UID twice. The argument order must match createPALRepositoryModel's
					// parameter list.
					palModel = CoeProcessLevelUtil.createPALRepositoryModel(plId, UUIDGener.getUUID(), wsId, name, "",
							orderIndex, parentVerId, category, true, version, plId, false, methodId, "0", level, "", "",
							uc.getUID(), uc.getUID(), timestamp, "", "", "", "", null, "", "", "", "", null);
					// Records attribute defaults for this method in attrConfMap, at most once per
					// methodId.
					getAttriConfig(attrConfMap, palModel, palPropertyList);
				} else {
					// Update rows take the model from PALRepositoryCache by plId. A missing entry
					// yields null, which throws at getAttriConfig and ends the whole loop through
					// the outer catch.
					palModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(plId);
					String name = "";
					JSONObject methodAttrs = null;
					// Same cell layout as the add path, except that no position is computed and
					// palList is not extended.
					for (int j = 0; j < rowArr.size(); j++) {
						JSONObject cellData = rowArr.getJSONObject(j);
						if (j == 0) {
							name = cellData.getString("value");
						} else if (j == 1) {
						} else if (j == 2) {
							LogUtil.appendLog("流程类型： " + cellData.getString("value"), fullLogFile);
							if (!"default".equals(methodId)) {
								methodAttrs = ProcessUtil.getProcessMethodAttr(wsId, methodId);
							}
						} else {
							// Same filter as the add path: only cells whose name matches a loaded
							// definition are imported.
							if (!"default".equals(methodId) && methodAttrs.containsKey(cellData.getString("name"))) {
								JSONObject attr = methodAttrs.getJSONObject(cellData.getString("name"));
								String ref = attr.getString("ref");
								String attrId = attr.getString("id");
								String type = attr.getString("type");
								String groupPath = attr.getString("groupPath");
								String attrName = attr.getString("title");
								String attrValue = "";
								PALRepositoryPropertyModel property = new PALRepositoryPropertyModel();
								property.setId(UUIDGener.getUUID());
								property.setOrderIndex(0);
								property.setPlId(plId);
								property.setPropertyId(attrId);
								property.setPropertyName(attrName);
								// Existing property rows for this model and attribute are
								// collected for deletion before anything new is written, so the
								// delete list never holds the rows this import adds.
								List<PALRepositoryPropertyModel> removeProps = propertyDao.getPropertysByPlid(plId,
										attrId);
								if (removeProps.size() > 0) {
									delPropertyList.addAll(removeProps);
								}
								// Likewise collects the model's existing relation rows for this
								// attribute, queried with an empty shape id.
								List<DesignerShapeRelationModel> removeRelations = relationDao.query(plId, "", attrId,
										null, null);
								if (removeRelations.size() > 0) {
									delRelationList.addAll(removeRelations);
								}
								// From here on the values are handled as on the add path; only the
								// deletion lists above differ.
								if ("string".equals(type) || "textarea".equals(type)) {
									attrValue = cellData.getString("value");
									property.setPropertyValue(attrValue);
								} else if ("relation".equals(type)) {
									JSONObject object2 = new JSONObject();
									object2.put("relationShapeId", "");
									object2.put("shapeId", "");
									object2.put("attrId", attrId);
									object2.put("shapeText", "");
									object2.put("relationFileId", "000");
									object2.put("relationShapeText", "");
									object2.put("groupPath", groupPath);
									object2.put("fileId", "");
									property.setPropertyValue(object2.toString());
									JSONObject refObj = JSONObject.parseObject(ref);
									String relationType = refObj.getString("type");
									JSONArray relations = cellData.getJSONObject("attr").getJSONArray("relations");
									if ("file".equals(relationType)) {
										for (Object relation : relations) {
											JSONObject obj = JSONObject.parseObject(relation.toString());
											DesignerShapeRelationModel model = new DesignerShapeRelationModel();
											model.setFileId(plId);
											model.setAttrId(attrId);
											model.setId(UUIDGener.getUUID());
											model.setShapeId("");
											model.setShapeText("");
											model.setRelationFileId(obj.getString("versionId"));
											model.setRelationShapeId("");
											model.setRelationShapeText(obj.getString("name"));
											relationList.add(model);
										}
									} else {
										for (Object relation : relations) {
											JSONObject obj = JSONObject.parseObject(relation.toString());
											DesignerShapeRelationModel model = new DesignerShapeRelationModel();
											model.setFileId(plId);
											model.setAttrId(attrId);
											model.setId(UUIDGener.getUUID());
											model.setShapeId("");
											model.setShapeText("");
											model.setRelationFileId(obj.getString("fileId"));
											model.setRelationShapeId(obj.getString("shapeId"));
											model.setRelationShapeText(obj.getString("shapeText"));
											relationList.add(model);
										}
									}
								} else if ("awsorg".equals(type)) {
									JSONObject object3 = cellData.getJSONObject("data");
									JSONArray deptArr = object3.getJSONArray("department");
									JSONArray roleArr = object3.getJSONArray("role");
									JSONArray positionArr = object3.getJSONArray("position");
									JSONArray userArr = object3.getJSONArray("user");
									for (int l = 0; l < deptArr.size(); l++) {
										String deptId = deptArr.getString(l);
										DepartmentModel deptModel = SDK.getORGAPI().getDepartmentById(deptId);
										if (deptModel != null) {
											JSONObject deptObj = new JSONObject();
											deptObj.put("name", deptModel.getName());
											deptObj.put("id", deptId);
											deptObj.put("type", "department");
											DesignerShapeRelationModel model = new DesignerShapeRelationModel();
											model.setFileId(plId);
											model.setAttrId(attrId);
											model.setId(UUIDGener.getUUID());
											model.setShapeId("");
											model.setShapeText("");
											model.setRelationFileId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeText(deptObj.toString());
											relationList.add(model);
										}
									}
									for (int l = 0; l < roleArr.size(); l++) {
										String roleId = roleArr.getString(l);
										RoleModel roleModel = SDK.getORGAPI().getRoleById(roleId);
										if (roleModel != null) {
											JSONObject roleObj = new JSONObject();
											roleObj.put("name", roleModel.getName());
											roleObj.put("id", roleId);
											roleObj.put("type", "role");
											DesignerShapeRelationModel model = new DesignerShapeRelationModel();
											model.setFileId(plId);
											model.setAttrId(attrId);
											model.setId(UUIDGener.getUUID());
											model.setShapeId("");
											model.setShapeText("");
											model.setRelationFileId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeText(roleObj.toString());
											relationList.add(model);
										}
									}
									for (int l = 0; l < positionArr.size(); l++) {
										String positionId = positionArr.getString(l);
										RoleModel positionModel = SDK.getORGAPI().getRoleById(positionId);
										if (positionModel != null) {
											JSONObject positionObj = new JSONObject();
											positionObj.put("name", positionModel.getName());
											positionObj.put("id", positionId);
											positionObj.put("type", "position");
											DesignerShapeRelationModel model = new DesignerShapeRelationModel();
											model.setFileId(plId);
											model.setAttrId(attrId);
											model.setId(UUIDGener.getUUID());
											model.setShapeId("");
											model.setShapeText("");
											model.setRelationFileId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeText(positionObj.toString());
											relationList.add(model);
										}
									}
									for (int l = 0; l < userArr.size(); l++) {
										String userId = userArr.getString(l);
										UserModel userModel = SDK.getORGAPI().getUser(userId);
										if (userModel != null) {
											JSONObject roleObj = new JSONObject();
											roleObj.put("name", userModel.getUserName());
											roleObj.put("id", userId);
											roleObj.put("type", "user");
											DesignerShapeRelationModel model = new DesignerShapeRelationModel();
											model.setFileId(plId);
											model.setAttrId(attrId);
											model.setId(UUIDGener.getUUID());
											model.setShapeId("");
											model.setShapeText("");
											model.setRelationFileId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
											model.setRelationShapeText(roleObj.toString());
											relationList.add(model);
										}
									}
								} else {
									attrValue = cellData.getString("value");
									property.setPropertyValue(attrValue);
								}
								palPropertyList.add(property);
							}
						}
					}
					getAttriConfig(attrConfMap, palModel, palPropertyList);
				}
				// Writes the row's data; i + 1 and the total feed only the progress line.
				batchOpData(repository, propertyDao, relationDao, result, palModel, palPropertyList, relationList,
						delPropertyList, delRelationList, i + 1, importData.size());
			}
			// Reached only when every row ran without an exception.
			endTime = System.currentTimeMillis();
			Timestamp endDate = new Timestamp(endTime);
			LogRealTimeCountModel model = (LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId);
			String takeTimeText = takeTime(endTime, startTime);
			// Failures are computed as total minus successes, so a row whose model insert returned
			// no rows counts as failed; for example, 10 rows with 8 successes report 2 failures.
			String resultMsg = "导入完成，总耗时" + takeTimeText + "，模型清单总共[" + model.getTotalCount() + "],导入成功["
					+ (model.getSuccessCount()) + "]条，导入失败[" + (model.getTotalCount() - model.getSuccessCount()) + "]条）";
			LogUtil.appendLog("\n[完成]" + resultMsg, simpleLogFile, fullLogFile);
			LogUtil.appendLog("\nPAL批量导入模型清单 End " + UtilDate.datetimeFormat(endDate), simpleLogFile, fullLogFile);
			LogUtil.appendLog("--------------------------------", simpleLogFile, fullLogFile);
			LogUtil.appendLog("**建议拷贝本次输出日志做备忘", simpleLogFile, fullLogFile);
			// 加入审计日志
			LogUtil.recordAuditLog(uc, "create",
					SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N()
							+ "：批量创建流程清单",
					"详细日志见服务器以下路径中日志文件：" + simpleLogFile.getPath(), Level.INFO);
			// 加上控制台的打印
			SDK.getLogAPI()
					.consoleInfo(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N()
							+ "：批量创建流程清单[成功]，详细日志见服务器以下路径中日志文件：" + simpleLogFile.getPath());
			// The counter entry is removed on both paths, after the summary has read it.
			LogRealTimeCountCache.getCache().remove(logId);
		} catch (Exception e) {
			// The catch writes the same summary with an error tag. The last progress line in the
			// logs shows the last row that reached batchOpData.
			e.printStackTrace();
			endTime = System.currentTimeMillis();
			Timestamp endDate = new Timestamp(endTime);
			LogRealTimeCountModel model = (LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId);
			String takeTimeText = takeTime(endTime, startTime);
			String resultMsg = "导入完成，总耗时" + takeTimeText + "，模型清单总共[" + model.getTotalCount() + "],导入成功["
					+ (model.getSuccessCount()) + "]条，导入失败[" + (model.getTotalCount() - model.getSuccessCount()) + "]条）";
			LogUtil.appendLog("[错误]" + resultMsg, simpleLogFile, fullLogFile);
			LogUtil.appendLog("**建议拷贝本次输出日志做备忘", simpleLogFile, fullLogFile);
			LogRealTimeCountCache.getCache().remove(logId);
		}
		// Both caches are reloaded whatever the outcome, after rows have been written directly
		// through the DAOs.
		PALRepositoryPropertyCache.getCache().reload();
		DesignerShapeRelationCache.getCache().reload();
	}

	/**
	 * Formats the elapsed milliseconds with a single unit, truncating. 125000 ms gives [2]
	 * minutes, 5400 ms gives [5] seconds and 800 ms stays [800] ms. Exactly 60000 ms falls into
	 * the seconds branch as [60], and exactly 1000 ms stays in milliseconds.
	 */
	private String takeTime(long endTime, long startTime) {
		long time = endTime - startTime;
		String timeMsg = "";
		if (time > 60000) {
			timeMsg = "[" + (time / 1000 / 60) + "]分钟";
		} else if (time > 1000) {
			timeMsg = "[" + (time / 1000) + "]秒";
		} else {
			timeMsg = "[" + time + "]毫秒";
		}
		return timeMsg;
	}

	/**
	 * Writes one row's data and logs each step. For type "add" it inserts the model first and
	 * returns early, without counting a success, if insert reports zero or fewer rows; failed
	 * property or relation inserts after that are only logged. Any other type inserts the new
	 * attribute rows, then deletes the old ones collected by execute. Both paths then refresh the
	 * model's repository properties, and reaching the end increments the success counter under
	 * logId.
	 */
	private void batchOpData(PALRepository repository, PALRepositoryPropertyDao propertyDao,
			DesignerShapeRelationDao relationDao, String type, PALRepositoryModel palModel,
			List<PALRepositoryPropertyModel> propertyModelList, List<DesignerShapeRelationModel> relationModelList,
			List<PALRepositoryPropertyModel> delPropertyIdList, List<DesignerShapeRelationModel> delRelationIdList,
			int importingCount, int totalCount) {
		// The progress line is written before any work, so it appears even for a row that then
		// fails.
		LogUtil.appendLog(
				"\n************[执行进度]当前执行第[" + importingCount + "]条，共[" + totalCount + "]条************",
				simpleLogFile, fullLogFile);
		if ("add".equals(type)) {
			LogUtil.appendLog(
					"[开始][执行阶段][创建模型阶段]创建模型"
							+ I18nRes.findValue("com.evvalio.apps.coe.pal", palModel.getMethodId()) + "["
							+ palModel.getName() + "]模型，模型ID[" + palModel.getId() + "]",
					simpleLogFile, fullLogFile);
			String namePath = getFileNamePath(palModel);
			LogUtil.appendLog("[说明]模型所属路径[" + namePath + "]", simpleLogFile, fullLogFile);
			LogUtil.appendLog(
					"[开始]创建PAL" + I18nRes.findValue("com.evvalio.apps.coe.pal", palModel.getMethodId()) + "["
							+ palModel.getName() + "]模型，模型ID[" + palModel.getId() + "]",
					simpleLogFile, fullLogFile);
			int index = repository.insert(palModel);
			if (index <= 0) {
				LogUtil.appendLog(
						"[警告]创建PAL" + I18nRes.findValue("com.evvalio.apps.coe.pal", palModel.getMethodId()) + "["
								+ palModel.getName() + "]模型，模型ID[" + palModel.getId() + "]",
						simpleLogFile, fullLogFile);
				// Returning here skips the success increment at the end, so this row counts as
				// failed.
				return;
			} else {
				LogUtil.appendLog(
						"[完成]创建PAL" + I18nRes.findValue("com.evvalio.apps.coe.pal", palModel.getMethodId()) + "["
								+ palModel.getName() + "]模型，模型ID[" + palModel.getId() + "]",
						simpleLogFile, fullLogFile);
			}
			if (propertyModelList.size() == 0) {
				LogUtil.appendLog("[警告]新增文件属性忽略", simpleLogFile, fullLogFile);
			} else {
				LogUtil.appendLog("[开始]新增文件属性内容", simpleLogFile, fullLogFile);
				// The boolean from batchInsert decides only which log lines are written; a failure
				// does not undo the model inserted above.
				boolean insertProps = propertyDao.batchInsert(propertyModelList);
				if (insertProps) {
					for (int i = 0; i < propertyModelList.size(); i++) {
						String name = propertyModelList.get(i).getPropertyName();
						String value = propertyModelList.get(i).getPropertyValue();
						LogUtil.appendLog("[说明]文件属性内容[" + name + "]，属性内容值为[" + value + "]", simpleLogFile,
								fullLogFile);
					}
					LogUtil.appendLog(
							"[完成]新增文件属性内容，总共新增[" + propertyModelList.size() + "]条",
							simpleLogFile, fullLogFile);
				} else {
					LogUtil.appendLog("[警告]新增文件属性内容失败，详情查看BPM平台运行日志", simpleLogFile, fullLogFile);
				}
			}
			if (relationModelList.size() == 0) {
				LogUtil.appendLog("[警告]新增文件属性关联属性内容忽略", simpleLogFile, fullLogFile);
			} else {
				LogUtil.appendLog("[开始]新增文件属性内容", simpleLogFile, fullLogFile);
				boolean insertProps = relationDao.barchInsert(relationModelList);
				if (insertProps) {
					for (int i = 0; i < relationModelList.size(); i++) {
						String name = relationModelList.get(i).getAttrId();
						String value = relationModelList.get(i).toString();
						LogUtil.appendLog("[说明]文件属性关联属性内容[" + name + "]，属性内容值为[" + value + "]",
								simpleLogFile, fullLogFile);
					}
					LogUtil.appendLog(
							"[完成]新增文件属性关联属性内容，总共新增[" + relationModelList.size() + "]条",
							simpleLogFile, fullLogFile);
				} else {
					LogUtil.appendLog("[警告]新增文件属性关联属性内容失败，详情查看BPM平台运行日志", simpleLogFile, fullLogFile);
				}
			}
			LogUtil.appendLog("[开始]完善其他自定义属性配置", simpleLogFile, fullLogFile);
			// Called with the model id once its rows are written; the update path ends the same
			// way.
			PALRepositoryAPIManager.getInstance().updateRepositoryProperty(palModel.getId());
			LogUtil.appendLog("[完成]完善其他自定义属性配置", simpleLogFile, fullLogFile);
			LogUtil.appendLog("[完成][执行阶段][创建模型阶段]", simpleLogFile, fullLogFile);
		} else {
			// For updates the model is an existing palList entry, so its full ancestry is normally
			// found.
			String namePath = getFileNamePath(palModel);
			LogUtil.appendLog(
					"[开始][执行阶段][更新模型阶段]更新模型"
							+ I18nRes.findValue("com.evvalio.apps.coe.pal", palModel.getMethodId()) + "["
							+ palModel.getName() + "]模型，模型ID[" + palModel.getId() + "]",
					simpleLogFile, fullLogFile);
			LogUtil.appendLog("[说明]模型所属路径[" + namePath + "]", simpleLogFile, fullLogFile);
			// New rows are inserted before the old ones are deleted, so a failed insert can be
			// answered by keeping the old rows.
			if (propertyModelList.size() == 0) {
				LogUtil.appendLog("[警告]新增文件属性忽略", simpleLogFile, fullLogFile);
			} else {
				LogUtil.appendLog("[开始]新增文件属性内容", simpleLogFile, fullLogFile);
				boolean insertProps = propertyDao.batchInsert(propertyModelList);
				if (insertProps) {
					for (int i = 0; i < propertyModelList.size(); i++) {
						String name = propertyModelList.get(i).getPropertyName();
						String value = propertyModelList.get(i).getPropertyValue();
						LogUtil.appendLog("[说明]文件属性内容[" + name + "]，属性内容值为[" + value + "]", simpleLogFile,
								fullLogFile);
					}
					LogUtil.appendLog(
							"[完成]新增文件属性内容，总共新增[" + propertyModelList.size() + "]条",
							simpleLogFile, fullLogFile);
				} else {
					// If the new properties could not be inserted, the delete list is emptied so
					// the old property rows for these attributes stay in place.
					delPropertyIdList.clear();
					LogUtil.appendLog("[警告]新增文件属性内容失败，详情查看BPM平台运行日志", simpleLogFile, fullLogFile);
				}
			}
			if (relationModelList.size() == 0) {
				LogUtil.appendLog("[警告]新增文件属性关联属性内容忽略", simpleLogFile, fullLogFile);
			} else {
				LogUtil.appendLog("[开始]新增文件属性内容", simpleLogFile, fullLogFile);
				boolean insertProps = relationDao.barchInsert(relationModelList);
				if (insertProps) {
					for (int i = 0; i < relationModelList.size(); i++) {
						String name = relationModelList.get(i).getAttrId();
						String value = relationModelList.get(i).toString();
						LogUtil.appendLog("[说明]文件属性关联属性内容[" + name + "]，属性内容值为[" + value + "]",
								simpleLogFile, fullLogFile);
					}
					LogUtil.appendLog(
							"[完成]新增文件属性关联属性内容，总共新增[" + relationModelList.size() + "]条",
							simpleLogFile, fullLogFile);
				} else {
					// Same rule for relations: a failed insert keeps the existing relation rows.
					delRelationIdList.clear();
					LogUtil.appendLog("[警告]新增文件属性关联属性内容失败，详情查看BPM平台运行日志", simpleLogFile, fullLogFile);
				}
			}
			// Deletions follow the inserts. An SQLException here is logged and swallowed, leaving
			// both old and new rows, and the row still counts as a success.
			if (delPropertyIdList.size() == 0) {
				LogUtil.appendLog("[警告]删除原有文件属性忽略", simpleLogFile, fullLogFile);
			} else {
				LogUtil.appendLog("[开始]删除原有文件属性内容", simpleLogFile, fullLogFile);
				try {
					propertyDao.batchDeletePropListById(delPropertyIdList);
					for (int i = 0; i < delPropertyIdList.size(); i++) {
						String name = delPropertyIdList.get(i).getPropertyName();
						String value = delPropertyIdList.get(i).getPropertyValue();
						LogUtil.appendLog("[说明]删除原有文件属性内容[" + name + "]，属性内容值为[" + value + "]",
								simpleLogFile, fullLogFile);
					}
					LogUtil.appendLog(
							"[完成]删除原有文件属性内容，总共删除[" + delPropertyIdList.size() + "]条",
							simpleLogFile, fullLogFile);
				} catch (SQLException e) {
					e.printStackTrace();
					LogUtil.appendLog("[警告]删除原有文件属性内容失败，详情查看BPM平台运行日志", simpleLogFile, fullLogFile);
				}
			}
			if (delRelationIdList.size() == 0) {
				LogUtil.appendLog("[警告]删除原有文件属性关联属性内容忽略", simpleLogFile, fullLogFile);
			} else {
				LogUtil.appendLog("[开始]删除原有文件属性内容", simpleLogFile, fullLogFile);
				try {
					relationDao.batchDeleteRelationListById(delRelationIdList);
					for (int i = 0; i < delRelationIdList.size(); i++) {
						String name = delRelationIdList.get(i).getAttrId();
						String value = delRelationIdList.get(i).toString();
						LogUtil.appendLog("[说明]删除原有属性关联属性内容[" + name + "]，属性内容值为[" + value + "]",
								simpleLogFile, fullLogFile);
					}
					LogUtil.appendLog(
							"[完成]删除原有文件属性关联属性内容，总共删除[" + delRelationIdList.size() + "]条",
							simpleLogFile, fullLogFile);
				} catch (SQLException e) {
					e.printStackTrace();
					LogUtil.appendLog("[警告]删除原有文件属性关联属性内容失败，详情查看BPM平台运行日志", simpleLogFile, fullLogFile);
				}
			}
			LogUtil.appendLog("[开始]完善其他自定义属性配置", simpleLogFile, fullLogFile);
			PALRepositoryAPIManager.getInstance().updateRepositoryProperty(palModel.getId());
			LogUtil.appendLog("[完成]完善其他自定义属性配置", simpleLogFile, fullLogFile);
			LogUtil.appendLog("[完成][执行阶段][更新模型阶段]", simpleLogFile, fullLogFile);
		}
		// 成功条数记录
		((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId))
				.setSuccessCount(((LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId)).getSuccessCount()
						+ 1);
	}

	private void insertAttrConfig(Map<String, JSONObject> attrConfMap) {
		if (attrConfMap != null && attrConfMap.size() > 0) {
			JSONArray configArr = new JSONArray();
			for (JSONObject obj : attrConfMap.values()) {
				configArr.add(obj);
			}
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						LogUtil.appendLog("流程[文件属性]资产库全局配置存储数据库[后台执行][开始]", fullLogFile);
						SDK.getLogAPI()
								.consoleInfo(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch")
										.getNameI18N() + "：流程[文件属性]资产库全局配置存储数据库[后台执行][开始]");
						LogUtil.appendLog("流程[文件属性]资产库全局配置存储数据库[后台执行][成功]", fullLogFile);
						SDK.getLogAPI()
								.consoleInfo(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch")
										.getNameI18N() + "：流程[文件属性]资产库全局配置存储数据库[后台执行][成功]");
					} catch (Exception e) {
						LogUtil.appendLog("流程[文件属性]资产库全局配置存储数据库[后台执行][失败]", fullLogFile);
						SDK.getLogAPI()
								.consoleErr(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch")
										.getNameI18N() + "：流程[文件属性]资产库全局配置存储数据库[后台执行][失败]");
						e.printStackTrace();
					}
				}
			});
			thread.setPriority(Thread.NORM_PRIORITY + 3);
			thread.start();
		}
	}

	/**
	 * Only acts for a non-default method that is not yet in attrConfMap and has at least one
	 * property row. In that case it stores, under the methodId, an object holding this model's id
	 * and, for each property, the title, id and default value returned by
	 * ProcessUtil.getProcessMethodAttr(methodId, attrId). Later models with the same methodId
	 * leave the entry unchanged, and properties whose definition comes back null or empty are
	 * skipped.
	 */
	private void getAttriConfig(Map<String, JSONObject> attrConfMap, PALRepositoryModel palModel,
			List<PALRepositoryPropertyModel> palPropertyList) {
		if (!"default".equals(palModel.getMethodId()) && !attrConfMap.containsKey(palModel.getMethodId())
				&& palPropertyList.size() > 0) {
			JSONObject tmpObj = new JSONObject();
			tmpObj.put("id", palModel.getId());
			JSONArray valueArr = new JSONArray();
			for (PALRepositoryPropertyModel prop : palPropertyList) {
				String attrId = prop.getPropertyId();
				JSONObject defualtProp = ProcessUtil.getProcessMethodAttr(palModel.getMethodId(), attrId);
				if (defualtProp != null && defualtProp.size() > 0) {
					JSONObject tmpProp = new JSONObject();
					String type = defualtProp.getString("type");
					String title = defualtProp.getString("title");
					String value = defualtProp.getString("value");
					String groupPath = defualtProp.getString("groupPath");
					// For relation attributes the default value is replaced by the placeholder
					// JSON with an empty relationFileId, unlike the "000" written for imported
					// rows.
					if ("relation".equals(type)) {
						JSONObject object2 = new JSONObject();
						object2.put("relationShapeId", "");
						object2.put("shapeId", "");
						object2.put("attrId", attrId);
						object2.put("shapeText", "");
						object2.put("relationFileId", "");
						object2.put("relationShapeText", "");
						object2.put("groupPath", groupPath);
						object2.put("fileId", "");
						value = object2.toString();
					}
					tmpProp.put("name", title);
					tmpProp.put("id", attrId);
					tmpProp.put("value", value);
					valueArr.add(tmpProp);
				}
			}
			tmpObj.put("value", valueArr);
			attrConfMap.put(palModel.getMethodId(), tmpObj);
		}
	}

	/**
	 * Returns the slash-separated name path of a model by finding its palList entry by id and
	 * walking up through its parents; a model C under B under A gives A/B/C. Returns null when the
	 * id is not in palList, and string concatenation in the log lines then prints it as null.
	 */
	private String getFileNamePath(PALRepositoryModel model) {
		for (JSONObject obj : palList) {
			if (model.getId().equals(obj.getString("id"))) {
				String name = obj.getString("name");
				String id = model.getId();
				StringBuilder sBuilder = new StringBuilder();
				// idSets holds every id already on the path, so a parent loop in the data stops
				// instead of recursing forever.
				Set<String> idSets = new HashSet<>();
				sBuilder.append(name);
				idSets.add(id);
				getFilePath(obj, sBuilder, idSets);
				return sBuilder.toString();
			}
		}
		return null;
	}

	/**
	 * 递归获取模型所在路径
	 * 
	 * @param obj
	 * @param sBuilder
	 * @param idSets
	 */
	private void getFilePath(JSONObject obj, StringBuilder sBuilder, Set<String> idSets) {
		// The walk continues only while parentId is 36 characters long and not yet visited.
		// Parents are matched by id only, not by versionId, and an unmatched parent ends the path
		// there.
		if (obj.getString("parentId").length() == 36 && !idSets.contains(obj.getString("parentId"))) {
			String parentId = obj.getString("parentId");
			for (JSONObject object : palList) {
				if (object.getString("id").equals(parentId)) {
					// Prepends, so the outermost ancestor ends up first.
					sBuilder.insert(0, object.getString("name") + "/");
					idSets.add(object.getString("id"));
					getFilePath(object, sBuilder, idSets);
					break;
				}
			}
		}
	}

	/**
	 * 通过导入对象的上级ID获取上级节点的版本ID
	 * 
	 * @param parentId
	 * @return 上级节点的版本ID
	 */
	private String getVerIdById(String parentId) {
		// Matches the given id against both id and versionId of each entry and returns the first
		// hit's versionId. For the root entry both equal methodCategory, so rows directly under
		// the category get it back unchanged.
		for (JSONObject obj : palList) {
			if (obj.getString("id").equals(parentId) || obj.getString("versionId").equals(parentId)) {
				return obj.getString("versionId");
			}
		}
		// With no match, a fixed non-empty marker string is returned instead of null, so the new
		// model is still created with it as its parent version id.
		return "错误";
	}

	/**
	 * 组装最新版本模型清单
	 * 
	 * @param wsId
	 * @param methodCategory
	 * @return 模型清单
	 */
	private List<JSONObject> assemblePalData(String wsId, String methodCategory) {
		// Only the latest version of each model is listed, so older versions can be neither
		// parents nor siblings during the import.
		List<PALRepositoryModel> recentVerList = ProcessUtil.getRecentRepositoryList(wsId, methodCategory);
		List<JSONObject> list = new ArrayList<>();
		for (PALRepositoryModel model : recentVerList) {
			JSONObject tmp = new JSONObject();
			tmp.put("id", model.getId());
			tmp.put("name", model.getName());
			tmp.put("parentId", model.getParentId());
			tmp.put("isUse", model.isUse());
			tmp.put("level", model.getLevel());
			tmp.put("orderIndex", model.getOrderIndex());
			tmp.put("versionId", model.getVersionId());
			list.add(tmp);
		}
		// Adds a root entry whose id and versionId are the category itself, with level 0 and
		// parentId "-1". Rows that hang directly under the category therefore find a parent at
		// level 0 and get level 1.
		JSONObject tmp = new JSONObject();
		tmp.put("id", methodCategory);
		tmp.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", methodCategory));
		tmp.put("parentId", "-1");
		tmp.put("isUse", true);
		tmp.put("level", 0);
		tmp.put("orderIndex", 0);
		tmp.put("versionId", methodCategory);
		list.add(tmp);
		return list;
	}

	/**
	 * 获取位置
	 * 
	 * @param plId
	 * @param parentId
	 * @param name
	 * @return 层级与排序
	 */
	private JSONObject getPosition(String plId, String parentId, String name) {
		JSONObject result = new JSONObject();
		int orderIndex = 0;
		JSONObject parentObj = null;
		// The parent is looked up by id or versionId. If none matches, parentObj stays null and
		// reading its level throws, which ends the import through execute's catch.
		for (JSONObject obj : palList) {
			if (obj.getString("id").equals(parentId) || obj.getString("versionId").equals(parentId)) {
				parentObj = obj;
				break;
			}
		}
		int level = parentObj.getIntValue("level") + 1;
		// Siblings are entries whose parentId equals the given parentId exactly, and the new order
		// index is one past the largest of theirs. Siblings at 2 and 5 give 6, and no siblings
		// give 1; because each new entry is appended below, a second new row under the same parent
		// then gets 7.
		for (JSONObject obj : palList) {
			if (obj.getString("parentId").equals(parentId)) {
				orderIndex = orderIndex > obj.getIntValue("orderIndex") ? orderIndex : obj.getIntValue("orderIndex");
			}
		}
		orderIndex++;
		result.put("level", level);
		result.put("orderIndex", orderIndex);
		result.put("parentId", parentId);
		// 新增时，要更新缓存
		JSONObject tmp = new JSONObject();
		tmp.put("id", plId);
		tmp.put("name", name);
		tmp.put("parentId", parentId);
		tmp.put("isUse", true);
		tmp.put("level", level);
		tmp.put("orderIndex", orderIndex);
		tmp.put("versionId", plId);
		// Appended with versionId equal to plId, so later rows naming this model as parent, by
		// either key, resolve to it.
		palList.add(tmp);
		return result;
	}

}
