package com.evvalio.apps.coe.pal.pal.repository.designer.web;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.util.PALMethodUtil;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.manager.DesignerRelationShapeCacheManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUserDaoFactory;
import com.evvalio.apps.coe.pal.team.user.model.CoeUserModel;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.AWSServerEngineConfiguration;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the read-only portal view of a designer file: collects template variables into one map,
 * then merges them into one of two HTML templates.
 */
public class CoeDesignerWeb extends ActionWeb {
	private final UserContext _uc;

	/**
	 * upVisit true raises the publish counter once more; a published file's view count is raised
	 * on every call regardless of upVisit.
	 */
	public String getPortalDesignerHtml(String rUUID, boolean upVisit, String taskId) {
		String processDefId = "";
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("selectedElementId", "");
		macroLibraries.put("js", "");
		PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) CoeProcessLevelDaoFacotory.createCoeProcessLevel()
				.getInstance(rUUID);
		// A missing file returns an alert page before anything is read from the model.
		if (plModel == null) {
			return AlertWindow.getNotFoundMessagePage("未找到文件", "该文件已被删除");
		}
		macroLibraries.put("taskId", "");
		if ("process".equals(plModel.getMethodCategory())) {
			if (!UtilString.isEmpty(taskId)) {
				// Only a real task id loads the output task; "submit_create", "new" and "change"
				// are markers that leave taskId empty.
				if (!"submit_create".equals(taskId) && !"new".equals(taskId)) {
					if (!"change".equals(taskId)) {
						macroLibraries.put("outputFileName", plModel.getName() + ".doc");

						macroLibraries.put("taskId", taskId);
						// The task lookup result and its profile are dereferenced without a null
						// check, so an unknown task id throws here.
						OutputTaskModel taskModel = new OutputTask().getTaskReportById(taskId);

						macroLibraries.put("taskName", taskModel.getTaskName() + ".zip");
						OutputAppProfile appFile = OutputAppManager.getProfile(taskModel.getProfileId());
						macroLibraries.put("taskProfile", appFile.getAppContext().getId());
					}
				}
			}
		}

		String type = "default";
		// Any method id containing "bpmn" anywhere selects the BPMN path; a null method id falls
		// back to "default".
		if (plModel.getMethodId() != null && plModel.getMethodId().indexOf("bpmn") != -1) {
			type = "bpmn";
		} else {
			type = "default";
		}
		boolean isCorrelateBpms = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(plModel.getId(), true);
		macroLibraries.put("isMarked", false);
		List<String> defaultAttrSort;
		if ("bpmn".equals(type)) {
			// Invalid BPMN links are removed before the correlation is read, so the process
			// definition id reflects the cleaned state.
			CoeProcessLevelUtil.deleteInvalidCorrelate(plModel.getId());
			if (isCorrelateBpms) {
				processDefId = PALRepositoryQueryAPIManager.getInstance()
						.queryBpmsProcessDefIdByPalId(plModel.getId(), true);
			} else {
				processDefId = "";
			}
			getBpmnDesginerUI(plModel, macroLibraries, true, true);
			// Each branch returns the attribute order that is joined into defaultAttrSort further
			// down.
			defaultAttrSort = getBpmnParams(plModel, processDefId, macroLibraries);
			macroLibraries.put("isMarked", CoeProcessLevelUtil.hasMarked(plModel.getId()));
		} else {
			getCoeDesginerUI(plModel, macroLibraries, true, true);
			defaultAttrSort = getCoeParams(plModel, macroLibraries);
		}

		// State stays 0 when the file is not linked to BPMS or the definition is not in the cache.
		int state = 0;
		if (isCorrelateBpms) {
			ProcessDefinition definition = ProcessDefCache.getInstance().get(processDefId);
			if (definition != null) {
				state = definition.getVersionStatus();
			}
		}
		macroLibraries.put("BPMNSupport", AWSServerEngineConfiguration.getEngineBPMNSupport());
		macroLibraries.put("BPMNLevel0", AWSServerEngineConfiguration.getEngineBPMNLevel0());
		macroLibraries.put("BPMNLevel1", AWSServerEngineConfiguration.getEngineBPMNLevel1());
		macroLibraries.put("BPMNLevel2", AWSServerEngineConfiguration.getEngineBPMNLevel2());

		String userUrl = SDK.getPortalAPI().getUserPhoto(_uc, _uc.getUID());

		// 流程方案配置的相关图标库
		getMoreSharpe(plModel.getMethodId(), plModel.getId(), macroLibraries);
		macroLibraries.put("ver", 0);

		macroLibraries.put("methodId", plModel.getMethodId());
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("wsId", plModel.getWsId());
		macroLibraries.put("uuid", rUUID);
		macroLibraries.put("parentChartId", plModel.getParentId());
		macroLibraries.put("uid", _uc.getUID());
		macroLibraries.put("userUrl", userUrl);
		macroLibraries.put("userName", _uc.getUserModel().getUserName());
		macroLibraries.put("schema", getSchema(plModel.getId(), plModel.getMethodId(),
				PALMethodUtil.getCustom(plModel.getMethodId(), plModel.getId())));
		macroLibraries.put("sessionId", _uc.getSessionId());
		macroLibraries.put("fileName", ShapeUtil.replaceBlank(plModel.getName()));
		macroLibraries.put("typeName",
				I18nRes.findValue("com.evvalio.apps.coe.pal", plModel.getMethodCategory()) + "图");
		macroLibraries.put("openType", 0);
		macroLibraries.put("teamId", "");
		macroLibraries.put("perms", "");
		macroLibraries.put("filePerms", "");

		// 流程图是否发布
		macroLibraries.put("isPublish", plModel.isPublish());

		CoeUserModel userModel = (CoeUserModel) CoeUserDaoFactory.createUser().getInstanceByUserId(_uc.getUID());

		boolean isAdmin = false;
		if (userModel != null && userModel.getIsAdmin() == 1) {
			isAdmin = true;
		}
		macroLibraries.put("isAdmin", isAdmin);
		String moreAttrRight = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "MOREATTR_RIGHT");
		// MOREATTR_RIGHT "2" grants the right only to the user id "admin", "0" only to team
		// admins, and any other value, null included, to everyone.
		if ("2".equals(moreAttrRight)) {
			if ("admin".equals(_uc.getUID())) {
				macroLibraries.put("moreAttrRight", true);
			} else {
				macroLibraries.put("moreAttrRight", false);
			}
		} else if ("0".equals(moreAttrRight)) {
			if (isAdmin) {
				macroLibraries.put("moreAttrRight", true);
			} else {
				macroLibraries.put("moreAttrRight", false);
			}
		} else {
			macroLibraries.put("moreAttrRight", true);
		}
		String isSysAutoSave = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "SYS_AUTOSAVE");
		macroLibraries.put("isAutoSave", isSysAutoSave);
		macroLibraries.put("checkoutTip", "");
		macroLibraries.put("isView", true);

		AppAPI appApi = SDK.getAppAPI();
		String isCustomDefine = appApi.getProperty("com.evvalio.apps.coe.pal", "CUSTOM_DEFINE_SCHEMA");
		macroLibraries.put("isCustomDefine", isCustomDefine);
		macroLibraries.put("openAppType", "0");
		macroLibraries.put("editable", "0");

		// The view count is written back on every visit to a published file, so each page load
		// costs a database update.
		if (plModel.isPublish()) {
			long viewCount = plModel.getViewCount();
			plModel.setViewCount(viewCount + 1);
			PALRepository dao = new PALRepository();
			dao.update(plModel);
		}

		getDesginerDefaultParams(macroLibraries);

		macroLibraries.put("usersPhoto", "");
		macroLibraries.put("userNum", "");
		DesignerRelationShapeCacheManager relationShapeCache = DesignerRelationShapeCacheManager.getInstance();
		Map<String, Map<String, Object>> shapeMap = relationShapeCache.getShapemap();
		// Both flags come from the per-user clipboard in the relation shape cache; isAppearCopy is
		// true when nothing has been copied yet.
		boolean isExistCopy = shapeMap.get(_uc.getUID()) != null ? true : false;
		boolean isAppearCopy = shapeMap.get(_uc.getUID()) == null
				|| shapeMap.get(_uc.getUID()).get("shapeCopyContent") == null ? true : false;
		macroLibraries.put("isExistCopy", isExistCopy);
		macroLibraries.put("isAppearCopy", isAppearCopy);
		macroLibraries.put("diagram", "");
		macroLibraries.put("state", state);
		macroLibraries.put("attributeView", "");
		macroLibraries.put("messageView", "");
		macroLibraries.put("printView", "");
		macroLibraries.put("publishView", "");

		String riskStyle = "display:none;";
		macroLibraries.put("riskStyle", riskStyle);

		String processOnIsInstall = "false";
		if (SDK.getAppAPI().isInstalled("com.evvalio.apps.coe.pal.processon")) {
			processOnIsInstall = "true";
		}

		String processOnIsActive = "false";
		if (SDK.getAppAPI().isActive("com.evvalio.apps.coe.pal.processon")) {
			processOnIsActive = "true";
		}
		macroLibraries.put("processOnIsInstall", processOnIsInstall);
		macroLibraries.put("processOnIsActive", processOnIsActive);

		// 图形关联关系
		JSONObject relationShapeIds = new JSONObject();
		JSONObject relationShapeModels = new JSONObject();

		String define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(_uc, plModel.getId());

		JSONObject definition = JSONObject.parseObject(define);
		// Assumes the definition JSON always has an "elements" object; a null definition or
		// missing key throws here.
		JSONObject elements = definition.getJSONObject("elements");

		for (String id : elements.keySet()) {
			JSONObject shapeObj = elements.getJSONObject(id);
			String name = shapeObj.getString("name");
			// Connectors carry no relations or attributes, so they are skipped.
			if ("linker".equals(name)) {
				continue;
			}
			Iterator<DesignerShapeRelationModel> modelIterator = DesignerShapeRelationCache.getByShapeId(plModel.getId(),
					id);
			if (modelIterator != null) {
				while (modelIterator.hasNext()) {
					DesignerShapeRelationModel shapeRelationModel = modelIterator.next();
					PALRepositoryModel relationPalModel = (PALRepositoryModel) PALRepositoryCache.getCache()
							.get(shapeRelationModel.getRelationFileId());
					// Relations whose target file is no longer in the repository cache are
					// dropped; a later relation with the same target shape id overwrites an
					// earlier one.
					if (relationPalModel != null) {
						relationShapeIds.put(shapeRelationModel.getRelationShapeId(), shapeRelationModel);
					}
				}
			}

			Map<String, JSONObject> map = PALRepositoryQueryAPIManager.getInstance()
					.queryRepositoryShapeAttributeById(plModel.getId(), id, shapeObj, "|");

			for (Map.Entry<String, JSONObject> entry : map.entrySet()) {
				JSONObject object = entry.getValue();
				if (object == null || object.isEmpty()) {
					continue;
				}
				// Key is shapeId_attrKey; attribute text is split on "|", matching the separator
				// passed to the query, so "a|b" becomes ["a","b"].
				relationShapeModels.put(id + "_" + entry.getKey(),
						Arrays.asList(object.getString("text").split("\\|")));
			}
		}
		macroLibraries.put("relationShapes", relationShapeIds);
		macroLibraries.put("relationShapeModels", relationShapeModels);

		if (defaultAttrSort != null && defaultAttrSort.size() > 0) {
			StringBuilder sb = new StringBuilder();
			// Joins with "|" without a trailing separator, e.g. [x, y, z] gives "x|y|z".
			for (int i = 0; i < defaultAttrSort.size(); i++) {
				if (i == defaultAttrSort.size() - 1) {
					sb.append(defaultAttrSort.get(i));
				} else {
					sb.append(defaultAttrSort.get(i) + "|");
				}
			}
			macroLibraries.put("defaultAttrSort", sb.toString());
		} else {
			macroLibraries.put("defaultAttrSort", "");
		}

		macroLibraries.put("importShapeStyle", "display:none");

		StringBuilder sb = new StringBuilder();
		Set<String> ids = new HashSet<>();
		sb.append(plModel.getName());
		ids.add(plModel.getId());
		// The name is written first and the ids set is seeded with this file, so the path walk
		// starts here and cannot revisit it.
		getFilePath(sb, ids, plModel);

		macroLibraries.put("toolbarName", sb.toString());

		List<String> shapeIds = new ArrayList<>();
		List<Map<String, Object>> shapeList = CoeDesignerUtil.getShapeMessageJson2(rUUID);
		if (shapeList != null && shapeList.size() > 0) {
			for (Map<String, Object> map : shapeList) {
				shapeIds.add((String) map.get("id"));
			}
		}

		getPalProcessLinkTag(plModel, macroLibraries);

		// 图形上传的文件信息
		JSONObject upFileObject = new JSONObject();
		// "file" holds file-level attachments; every shape gets its own empty array so attachments
		// can be added by shape id.
		upFileObject.put("file", new JSONArray());

		for (String shape : shapeIds) {
			upFileObject.put(shape, new JSONArray());
		}

		UpFileDao upFileDao = new UpFileDao();
		StringBuilder sqlWhere = new StringBuilder();
		// The repository id is concatenated straight into the SQL fragment.
		sqlWhere.append(" and PALREPOSITORYID ='").append(plModel.getId()).append("'");
		List<UpfileModel> fileList = upFileDao.search(sqlWhere.toString());

		if (HighSecurityUtil.isON()) {
			macroLibraries.put("isHighSecurity", true);
			// With high security on, the list is filtered in place before it is rendered.
			PALRepositoryQueryAPIManager.getInstance().upFileSecurityFilter(_uc, fileList);
		}
		if (fileList != null && fileList.size() > 0) {
			for (UpfileModel upfileModel : fileList) {
				JSONObject object = new JSONObject();
				object.put("id", upfileModel.getUuid());
				object.put("name", upfileModel.getFileName());
				object.put("type", "self");
				if ("f".equals(upfileModel.getType())) {
					upFileObject.getJSONArray("file").add(object);
				}
				// Attachments for shapes no longer in the diagram have no array and are silently
				// skipped.
				if ("s".equals(upfileModel.getType()) && upFileObject.getJSONArray(upfileModel.getShape_uuid()) != null) {
					upFileObject.getJSONArray(upfileModel.getShape_uuid()).add(object);
				}
			}
		}

		List<DesignerShapeRelationModel> relationList = null;
		DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();
		relationList = relationDao.getModelListByFileId(rUUID);
		List<UpfileModel> relationUpfFileList = new ArrayList<>();
		if (relationList != null && relationList.size() > 0) {
			for (int i = 0; i < relationList.size(); i++) {
				DesignerShapeRelationModel model = relationList.get(i);
				// An empty relation shape id means the relation targets a whole file, so that
				// file's file-level attachments are loaded; otherwise only the target shape's
				// attachments are loaded.
				if (UtilString.isEmpty(model.getRelationShapeId())) {
					List<UpfileModel> files = upFileDao.search(model.getRelationFileId(), null, "file");
					relationUpfFileList.addAll(files);
				} else {
					List<UpfileModel> files = upFileDao.search(model.getRelationFileId(), model.getRelationShapeId(),
							null);
					relationUpfFileList.addAll(files);
				}

			}
		}

		if (relationUpfFileList != null && relationUpfFileList.size() > 0) {
			if (HighSecurityUtil.isON()) {
				PALRepositoryQueryAPIManager.getInstance().upFileSecurityFilter(_uc, relationUpfFileList);
			}
			for (UpfileModel relationUpFile : relationUpfFileList) {
				JSONObject object = new JSONObject();
				object.put("id", relationUpFile.getUuid());
				object.put("name", relationUpFile.getFileName());
				object.put("type", "relation");
				upFileObject.getJSONArray("file").add(object);
			}
		}
		macroLibraries.put("upfileData", upFileObject);

		// 图形关联信息
		JSONObject relationShapes = new JSONObject();
		if (shapeList != null && shapeList.size() > 0) {
			for (Map<String, Object> map : shapeList) {
				String shapeId = (String) map.get("id");
				relationShapes.put(shapeId, new JSONObject());
				String shapeName = (String) map.get("type");
				String shapeCategory = (String) map.get("category");
				// Shape categories use "_" where method ids use ".", so "process_bpmn" becomes
				// "process.bpmn".
				String shapeMethod = shapeCategory.replace("_", ".");
				List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance()
						.getValidAttributeModels(plModel.getWsId(), shapeMethod, shapeName, plModel.getMethodId());
				Map<String, JSONObject> refMap = new HashMap<>();
				Map<String, String> attrTypeMap = new HashMap<>();
				for (PALMethodAttributeModel model : attributeModelList) {
					// Disabled attributes are left out of both maps, so their relations are
					// discarded below.
					if (!model.getUse()) {
						continue;
					}
					if ("relation".equals(model.getType()) || "awsorg".equals(model.getType())) {
						refMap.put(model.getKey(), JSON.parseObject(model.getRef()));
					}
					attrTypeMap.put(model.getKey(), model.getType());
				}
				List<DesignerShapeRelationModel> list = new DesignerShapeRelationDao()
						.getModelListByShapeIdAndRelationShapeId(plModel.getId(), shapeId, null, null);
				List<DesignerShapeRelationModel> modelList = new ArrayList<>();
				// remove invalid relation model
				for (DesignerShapeRelationModel model : list) {
					String attrId = model.getAttrId();
					if (attrTypeMap.containsKey(attrId)) {
						if ("relation".equals(attrTypeMap.get(attrId))) {
							// Relations for attributes with no ref are dropped.
							if (refMap.containsKey(attrId)) {
								String relationType = refMap.get(attrId).getString("type");
								if ("file".equals(relationType)) {
									// File relations store a version id; the first version in use
									// supplies the current name and id, and if none is in use the
									// stored values are kept.
									List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(plModel.getWsId(),
											model.getRelationFileId());
									for (PALRepositoryModel model2 : list2) {
										if (model2.isUse()) {
											model.setRelationShapeText(model2.getName());
											model.setRelationFileId(model2.getId());
											break;
										}
									}
									modelList.add(model);
								} else {
									modelList.add(model);
								}
							}
						} else if ("awsorg".equals(attrTypeMap.get(attrId))) {
							JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
							String id = object.getString("id");
							// This set is recreated for every model, so it never filters anything;
							// duplicates are removed by the composite key further down.
							HashSet<String> keys = new HashSet<>();
							if (!keys.contains(id)) {
								if ("department".equals(object.getString("type"))) {
									DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
									// Organisation entries whose department, position, user or
									// role no longer exists are dropped, and the stored name is
									// refreshed from the current org record.
									if (dept == null) {
										continue;
									} else {
										object.put("name", dept.getName());
									}
								}
								if ("position".equals(object.getString("type"))) {
									RoleModel roleModel = SDK.getORGAPI().getRoleById(object.getString("id"));
									if (roleModel == null) {
										continue;
									} else {
										object.put("name", roleModel.getName());
									}
								}
								if ("user".equals(object.getString("type"))) {
									UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
									if (user == null) {
										continue;
									} else {
										object.put("name", user.getUserName());
									}
								}
								if ("role".equals(object.getString("type"))) {
									RoleModel roleModel = SDK.getORGAPI().getRoleById(object.getString("id"));
									if (roleModel == null) {
										continue;
									} else {
										object.put("name", roleModel.getName());
									}
								}
								modelList.add(model);
								keys.add(id);
							}
						}
					}
				}
				List<DesignerShapeRelationModel> tempList = new ArrayList<>();
				Set<String> keys = new HashSet<>();
				for (DesignerShapeRelationModel model : modelList) {
					// Deduplicates on the concatenated fields, keeping the first occurrence in
					// list order.
					String key = model.getFileId() + model.getShapeId() + model.getAttrId() + model.getRelationFileId()
							+ model.getRelationShapeId() + model.getRelationShapeText();
					if (!keys.contains(key)) {
						tempList.add(model);
						keys.add(key);
					}
				}
				modelList = tempList;
				// Sorting by id gives a stable order for the comma-joined values below.
				modelList.sort((m1, m2) -> {
					return m1.getId().compareTo(m2.getId());
				});
				for (DesignerShapeRelationModel model : modelList) {
					if (attrTypeMap.containsKey(model.getAttrId())) {
						if ("relation".equals(attrTypeMap.get(model.getAttrId()))) {
							// Several relations on one attribute are joined with ",", e.g. "A"
							// then "B" gives "A,B".
							if (relationShapes.getJSONObject(shapeId).containsKey(model.getAttrId())) {
								relationShapes.getJSONObject(shapeId).put(model.getAttrId(),
										relationShapes.getJSONObject(shapeId).getString(model.getAttrId()) + ","
												+ model.getRelationShapeText());
							} else {
								relationShapes.getJSONObject(shapeId).put(model.getAttrId(),
										model.getRelationShapeText());
							}
						} else if ("awsorg".equals(attrTypeMap.get(model.getAttrId()))) {
							if (relationShapes.getJSONObject(shapeId).containsKey(model.getAttrId())) {
								relationShapes.getJSONObject(shapeId).put(model.getAttrId(),
										relationShapes.getJSONObject(shapeId).getString(model.getAttrId()) + ","
												+ JSONObject.parseObject(model.getRelationShapeText()).getString("name"));
							} else {
								relationShapes.getJSONObject(shapeId).put(model.getAttrId(),
										JSONObject.parseObject(model.getRelationShapeText()).getString("name"));
							}
						}
					}
				}
			}
		}

		macroLibraries.put("relationShapesData", relationShapes);

		// 附加流程信息属性
		JSONObject object = CoeProcessLevelUtil.getProcessLevelPropertyVal(plModel.getId());
		macroLibraries.put("processDesc", object);

		// upVisit 为 true 时更新发布浏览次数
		if (upVisit) {
			PALRepositoryQueryAPIManager.getInstance().UpDatePublishCount(plModel);
		}

		// The "process.evc" method uses the framework template; every other method uses the plain
		// portal template.
		if (plModel.getMethodId().equals("process.evc")) {
			return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal",
					"pal.pl.repository.designer.view.portal.framework.html", macroLibraries);
		}
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal",
				"pal.pl.repository.designer.view.portal.html", macroLibraries);
	}

}
