/*
 * Serves the process designer's web actions for shape relations. It copies and pastes shapes
 * between repository files along with their relation records, long-polls for changes to related
 * shapes, and builds the selection trees and searches used to relate a shape to files, shapes and
 * organization entities (companies, departments, users, roles, positions). It also runs a
 * workspace-wide check that rebuilds relation records missing from the database. Copy state lives
 * in two shared caches keyed by user id: the DesignerRelationShapeCacheManager shape map holds
 * ordinary copies and DesignerShapeCopyCache holds custom copies, and the paste handlers read back
 * what the copy handlers stored. Relation records are written through DesignerShapeRelationDao and
 * mostly read through DesignerShapeRelationCache, and most public methods return a serialized
 * ResponseObject or a merged HTML template.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.relation.web;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodJsonModel;
import com.evvalio.apps.coe.pal.pal.method.util.PALMethodUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.manager.DesignerRelationShapeCacheManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.manager.DesignerShapeCopyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeCopyModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeFileRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapePasteModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelAutoBean;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.apps.coe.pal.util.StringHandleUtil;
import com.evvalio.apps.coe.pal.util.UtilMapSort;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.web.CompanyWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Web handler bound to one user session; _uc supplies the session id for generated URLs, the user
 * id for copy-cache lookups and the company that limits organization trees and searches.
 */
public class DesignerRelationShapeWeb extends ActionWeb {
	/**
	 * Kept next to the context passed to super so that methods and the anonymous runnables can
	 * reach the session directly.
	 */
	private UserContext _uc;

	public DesignerRelationShapeWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	/**
	 * Records an ordinary copy of shapes for userId and persists the copyable ones. It returns
	 * "false" at once when CoeProcessLevelUtil.hasAssigned reports the source file as assigned.
	 * Otherwise it fills the user's entry in the shared shape map with the content, source file
	 * id, type and copy time, then returns "true" if copyToDatabase succeeds. On failure the four
	 * entries are set to null rather than removed, so validationUser still finds the user while
	 * the paste handlers see null content.
	 */
	public String respositoryDesignerRelationShapeCopy(String userId, String clientId, String subject, String type,
			String ver, String shapeId, String messageJson, String shapeGroupId) {

		// The shape map is shared by all sessions and keyed by user id; each per-user map holds
		// shapeCopyContent, shapeFileId, shapeTypeId and shapeCopyTime.
		DesignerRelationShapeCacheManager relationShapeCache = DesignerRelationShapeCacheManager.getInstance();
		Map<String, Map<String, Object>> shapeMap = relationShapeCache.getShapemap();
		List<String> elementList = ShapeUtil.getShapeList(messageJson);
		boolean isAssigned = CoeProcessLevelUtil.hasAssigned(subject);
		if (isAssigned) {
			return "false";
		}
		// An existing per-user map is reused, so any keys other than the four written below
		// survive a new copy.
		Map<String, Object> relationShapeMap = shapeMap.get(userId);
		if (relationShapeMap == null) {
			relationShapeMap = new HashMap<>();
		}

		relationShapeMap.put("shapeCopyContent", messageJson);
		relationShapeMap.put("shapeFileId", subject);
		relationShapeMap.put("shapeTypeId", type);
		// The copy time is stored as a Long holding epoch milliseconds; the custom paste handler
		// compares it with the custom copy time.
		relationShapeMap.put("shapeCopyTime", System.currentTimeMillis());

		if (validationUser(shapeMap, userId)) {
			shapeMap.put(userId, relationShapeMap);
		} else {
			List<Object> list = new ArrayList<>();
			list.add(messageJson);
			shapeMap.put(userId, relationShapeMap);
		}

		// Only elements that are not linkers and whose isCopy flag is not "N" reach the copy
		// table; see copyToDatabase.
		if (copyToDatabase(elementList, subject)) {
			return "true";
		} else {

			// The entry is re-read from the shared map and its values are nulled, which keeps the
			// user key in place while the stored content becomes null.
			relationShapeMap = shapeMap.get(userId);

			relationShapeMap.put("shapeCopyContent", null);

			relationShapeMap.put("shapeFileId", null);

			relationShapeMap.put("shapeTypeId", null);

			relationShapeMap.put("shapeCopyTime", null);

			shapeMap.put(userId, relationShapeMap);
			return "false";
		}

	}

	/**
	 * Checks whether the user's last ordinary copy may be pasted into file subject. The answer is
	 * result "ok" with the copied JSON under "shape", or "noShape" when validationPaste or the
	 * same-workspace check fails, or "error" when the user has no cached copy. The target file's
	 * method id is compared with the method id of the source file named by the cached shapeFileId.
	 */
	public String respositoryDesignerRelationShapePasteAjax(String userId, String clientId, String subject,
			String action, String type, String ver) {
		DesignerRelationShapeCacheManager relationShapeCache = DesignerRelationShapeCacheManager.getInstance();
		Map<String, Map<String, Object>> shapeMap = relationShapeCache.getShapemap();
		Map<String, Object> relationShapeMap = shapeMap.get(userId);
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject json = new JSONObject();
		// Loaded before the cache check; its method id becomes the target side of validationPaste.
		PALRepositoryModel levelModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(subject);
		String shapeType = levelModel.getMethodId();
		if (relationShapeMap != null && validationUser(shapeMap, userId)) {
			Object shapeCopyContent = relationShapeMap.get("shapeCopyContent");
			Object shapeTypeId = relationShapeMap.get("shapeFileId");
			// Despite its name, shapeTypeId holds the source file id stored under "shapeFileId",
			// and the file model is loaded from it. The same value is then passed to
			// validationIsNotSameRepository as the source file id.
			levelModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance((String) shapeTypeId);
			List<String> elementList = null;
			// Null content, as left by a failed copy, keeps elementList null; validationPaste then
			// returns false and the answer is "noShape".
			if (shapeCopyContent != null) {
				elementList = ShapeUtil.getShapeList((String) shapeCopyContent);
			}
			// Both checks must pass: first method compatibility, then the source and target files
			// sharing one wsId.
			if (validationPaste(shapeType, levelModel.getMethodId(), subject, elementList)
					&& validationIsNotSameRepository((String) shapeTypeId, subject)) {

				json.put("shape", (String) relationShapeMap.get("shapeCopyContent"));
				json.put("result", "ok");
			} else {
				json.put("result", "noShape");
			}

		} else {
			json.put("result", "error");
		}
		ro.setData(json);
		return ro.toString();
	}

	/**
	 * Turns pasted shape JSON into paste records for file subject, stores them, and returns the
	 * DAO's result as a string. Each record takes its shape group id from the first dataAttributes
	 * entry that has a non-empty shapeGroupId. Category, title and text default to "" when absent.
	 * Relation copying runs on a separate thread, so the returned value does not wait for it.
	 */
	public String pasteToDatabse(String subject, String messageJson) {
		List<String> elementList = ShapeUtil.getShapeList(messageJson);
		List<DesignerShapePasteModel> list = new ArrayList<>();
		for (int i = 0; i < elementList.size(); i++) {
			JSONObject jsonObj = JSONObject.parseObject(elementList.get(i));
			DesignerShapePasteModel model = new DesignerShapePasteModel();
			model.setShapeId(jsonObj.getString("id"));
			// dataAttributes is read as a JSON string and parsed again, so every pasted element
			// must carry it.
			JSONArray jsonArr = JSONArray.parseArray(jsonObj.getString("dataAttributes"));
			for (int j = 0; j < jsonArr.size(); j++) {
				JSONObject jObj = JSONObject.parseObject(jsonArr.getString(j));
				String shapeGroupId = jObj.getString("shapeGroupId");
				// The loop stops at the first non-empty group id; if there is none, the model's
				// group id stays unset.
				if (null != shapeGroupId && !"".equals(shapeGroupId)) {
					model.setShapeGroupId(shapeGroupId);
					break;
				}
			}
			model.setShapeMessage(elementList.get(i));
			model.setShapecategoryName(jsonObj.containsKey("category") ? jsonObj.getString("category") : "");
			model.setShapeName(jsonObj.getString("name"));
			// Records created here are flagged as pasted and as not deleted.
			model.setIsPaste("Y");
			model.setPalRepositoryId(subject);
			model.setShapeType(jsonObj.containsKey("title") ? jsonObj.getString("title") : "");
			model.setIsDelete("N");
			model.setShapeText(jsonObj.containsKey("text") ? jsonObj.getString("text") : "");
			list.add(model);
		}
		// Started before the insert below, so relation copying and the paste insert run at the
		// same time.
		new Thread(new Runnable() {
			public void run() {
				pasteChangeRelationShapes(list);
			}
		}).start();

		return CoeProcessLevelDaoFacotory.createCoeProcessLevel().pasteToDatabse(list) + "";
	}

	/**
	 * 将复制元素的关联关系复制给粘贴的元素
	 * 
	 * @param list
	 */
	private void pasteChangeRelationShapes(List<DesignerShapePasteModel> list) {
		// Matches pasted shapes to copied shapes through the shape group id. A map from group id
		// to copied shape id is built from the session user's cached ordinary copy, reading each
		// copied shape's first dataAttributes entry. Every relation whose source is the matched
		// copied shape is duplicated under a new UUID, taking the pasted shape's file, id and text
		// and keeping the attribute and target. A pasted group id with no match queries the empty
		// string as shape id.
		DesignerRelationShapeCacheManager relationShapeCache = DesignerRelationShapeCacheManager.getInstance();
		Map<String, Map<String, Object>> userShapeMap = relationShapeCache.getShapemap();
		// Reads the copy of the session user, who is the same user performing the paste; the user
		// is expected to have an ordinary copy cached.
		Map<String, Object> shapeMap = userShapeMap.get(_uc.getUID());
		String copyMessageJson = (String) shapeMap.get("shapeCopyContent");// 复制的元素
		JSONArray jsonArr = JSONArray.parseArray(copyMessageJson);
		Map<String, String> copyMessageMap = new HashMap<>();
		for (int i = 0; i < jsonArr.size(); i++) {
			JSONObject messageObject = JSONObject.parseObject(jsonArr.getString(i));
			// Two copied shapes with the same group id collapse to one key, and the later one
			// wins.
			copyMessageMap.put(messageObject.getJSONArray("dataAttributes").getJSONObject(0).getString("shapeGroupId"),
					messageObject.getString("id"));
		}

		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		for (DesignerShapePasteModel model : list) {
			String shapeGroupId = model.getShapeGroupId();
			String copyShapeId = "";
			if (copyMessageMap.containsKey(shapeGroupId)) {
				copyShapeId = copyMessageMap.get(shapeGroupId);
			}
			List<DesignerShapeRelationModel> copyShapeRelationModel = dao.getModelListByShapeId(copyShapeId);// 原关联模型
			for (DesignerShapeRelationModel copyRelationModel : copyShapeRelationModel) {// 新关联模型
				DesignerShapeRelationModel relationModel = new DesignerShapeRelationModel();
				relationModel.setId(UUIDGener.getUUID());
				relationModel.setFileId(model.getPalRepositoryId());// 文件id
				relationModel.setShapeId(model.getShapeId());// 元素id
				relationModel.setShapeText(model.getShapeText());// 元素text
				relationModel.setAttrId(copyRelationModel.getAttrId());// 属性id
				relationModel.setRelationFileId(copyRelationModel.getRelationFileId());// 关联文件id
				relationModel.setRelationShapeId(copyRelationModel.getRelationShapeId());// 关联元素id
				relationModel.setRelationShapeText(copyRelationModel.getRelationShapeText());// 关联元素text
				dao.insert(relationModel);
			}
		}
	}

	/**
	 * 验证元素复制粘贴到不同的文件类型
	 * 
	 * @param methodId
	 * @param pasteMethodId
	 * @param subject
	 * @param elementList
	 * @return
	 */
	public boolean validationPaste(String methodId, String pasteMethodId, String subject, List<String> elementList) {
		// Returns false when no elements were parsed, for example when there is no cached copy
		// content.
		if (elementList == null) {
			return false;
		}
		// Collects each element's category with underscores turned into dots so it can be compared
		// with method ids; for example "process_bpmn2" becomes "process.bpmn2".
		Set<String> set = new HashSet<>();
		// 统计连线和文本的个数
		int linkerCount = 0; // 连线个数
		int textCount = 0; // 文本个数
		for (String s : elementList) {
			JSONObject jsonObj = JSONObject.parseObject(s);
			if (jsonObj.containsKey("category")) {
				set.add(jsonObj.getString("category").replace("_", "."));
				if ("standard".equals(jsonObj.getString("category"))) {
					textCount++;
				}
			}
			if (jsonObj.containsKey("name")) {
				if ("linker".equals(jsonObj.getString("name"))) {
					linkerCount++;
				}
			}
		}
		// A selection made only of linkers and "standard"-category texts pastes into any file:
		// with 3 elements of which 2 are linkers and 1 is a text, 2 + 1 == 3 returns true.
		if (linkerCount + textCount == elementList.size()) { // 如果选中的元素都是连线或者文本
			return true;
		}
		// A selection that has a non-linker, non-text element but no categories at all cannot be
		// matched and is refused.
		if (set.size() == 0) {// 如果没有元素类别
			return false;
		}
		// 验证元素继承的类型和缓存的文件类型是否相同
		if (!methodId.equals(pasteMethodId) && !set.contains(methodId)) { // 如果是自定义方法论
			// Reached only when the method ids differ and no copied category equals the target
			// method id; otherwise true was returned. PALMethodUtil.getCustom supplies a
			// comma-separated list for the target method in this file. Any entry equal to the
			// source method or to a copied category allows the paste, and an empty list refuses
			// it. Example: source "process.bpmn2" and list "process.bpmn2,process.epc" give true
			// at the first entry.
			String methodIds = PALMethodUtil.getCustom(methodId, subject);
			if (!"".equals(methodIds)) {
				String[] strs = methodIds.split(",");
				for (String str : strs) {
					if (str.equals(pasteMethodId) || set.contains(str)) { // 如果缓存的方法论和父级方法论相同
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		} else {
			return true;
		}

	}

	/***
	 * 验证是否是同一个wsId下的文件
	 * 
	 * @param pasteFileUUID
	 * @param TargetFileUUID
	 * @return
	 */
	public boolean validationIsNotSameRepository(String pasteFileUUID, String TargetFileUUID) {
		// Returns true exactly when both files carry the same wsId; both paste handlers require
		// true before they hand out content.
		PALRepositoryModel levelModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(TargetFileUUID);
		String targetWsID = levelModel.getWsId();
		levelModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(pasteFileUUID);
		String pasteWsID = levelModel.getWsId();
		if (pasteWsID.equals(targetWsID)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 验证当前用户在缓存中是否存在元素数据
	 * 
	 * @param shapeMap
	 * @param userId
	 * @return
	 */
	public boolean validationUser(Map<String, Map<String, Object>> shapeMap, String userId) {
		// Same result as shapeMap.containsKey(userId): the key set is scanned for an equal id, and
		// an empty map returns false. A user whose entry was nulled after a failed copy still
		// counts as present.
		if (!shapeMap.isEmpty()) {
			Set<String> set = shapeMap.keySet();
			for (String u : set) {
				if (u.equals(userId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 复制元素数据存入数据库 解析JSON串，解析的信息存到复制表中
	 * 
	 * @param elementList
	 * @param subject
	 */
	public boolean copyToDatabase(List<String> elementList, String subject) {
		// Builds copy-table records for every non-linker element whose ShapeUtil.getIsCopy flag is
		// not "N"; a missing flag counts as copyable. The records go to the DAO in one createShape
		// call, whose result is returned. If the call throws, the stack trace is printed and false
		// is returned without rethrowing. An empty list still reaches createShape.
		List<DesignerShapeCopyModel> list = new ArrayList<>();
		for (int i = 0; i < elementList.size(); i++) {
			String messageJson = elementList.get(i);
			JSONObject jsonObj = JSONObject.parseObject(messageJson);
			if (!"linker".equals(jsonObj.getString("name"))) {
				Map<String, String> map = ShapeUtil.getIsCopy(messageJson);
				String shapeGroupId = map.get("shapeGroupId");
				String isCopy = map.get("isCopy");
				if (!"N".equals(isCopy)) {
					DesignerShapeCopyModel model = new DesignerShapeCopyModel();
					model.setShapeId(jsonObj.getString("id"));
					model.setShapeGroupId(shapeGroupId);
					model.setShapeMessage(elementList.get(i));
					model.setShapecategoryName(jsonObj.getString("category"));
					model.setShapeName(jsonObj.getString("name"));
					model.setisCopy(isCopy);
					model.setPalRepositoryId(subject);
					model.setShapeType(jsonObj.getString("title"));
					model.setIsDelete("N");
					list.add(model);
				}
			}
		}
		try {
			return CoeProcessLevelDaoFacotory.createCoeProcessLevel().createShape(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 当有元素更新时，改变相关关联
	 * 
	 * @param jsonObj
	 * @param uuid
	 */
	public void updateShapes(JSONObject jsonObj, String uuid) {
		// Decides whether a pending change notification is cancelled. The shared event flag is set
		// false when the update batch holds more than one entry, when its single entry has no
		// "anchors" key, when no shapes are cached for file uuid, or when a cached shape has the
		// same id, text and compared dataAttributes according to isTheSame. In every other case
		// the flag is left as it is. The first entry is read without a size check, so the batch
		// must hold at least one.
		JSONArray jsonArr1 = jsonObj.getJSONArray("updates");
		// 更新关联
		DesignerRelationShapeCacheManager event = DesignerRelationShapeCacheManager.getInstance();
		Map<String, Set<JSONObject>> map = event.getEventMap();
		if (jsonArr1.size() > 1) {
			event.setFlag(false);
			return;
		}
		JSONObject jsonObj2 = jsonArr1.getJSONObject(0);
		if (!jsonObj2.containsKey("anchors")) {
			event.setFlag(false);
			return;
		}
		String name = jsonObj2.getString("text");
		String id = jsonObj2.getString("id");
		// A null event map skips every check and leaves the flag untouched.
		if (map != null) {
			Set<JSONObject> l = map.get(uuid);
			if (l != null) {
				for (JSONObject jsonObject : l) {
					if (id.equals(jsonObject.getString("id"))) {
						if (name.equals(jsonObject.getString("text"))) {
							if (isTheSame(jsonObj2.getJSONArray("dataAttributes"),
									jsonObject.getJSONArray("dataAttributes"))) {
								event.setFlag(false);
								return;
							}
						}
					}
				}
			} else {
				event.setFlag(false);
				return;
			}
		}

	}

	/**
	 * Rewrites the first matching shape in the users' cached ordinary copies. A match is a
	 * non-linker shape whose dataAttributes entry with attributesContent carries this
	 * shapeGroupId. Its text, title and dataAttributes are replaced and the whole array is
	 * serialized back into shapeCopyContent. The method returns after that first match, so other
	 * users and shapes stay unchanged.
	 */
	private void updateShapeCache(String shapeGroupId, String title, String text, JSONArray jsonDataArr) {
		DesignerRelationShapeCacheManager cache = DesignerRelationShapeCacheManager.getInstance();
		Map<String, Map<String, Object>> shapeMap = cache.getShapemap();
		Set<String> key = shapeMap.keySet();
		for (String k : key) {
			Map<String, Object> relationShapeMap = shapeMap.get(k);
			String messageJson = (String) relationShapeMap.get("shapeCopyContent");
			if (messageJson != null) {
				JSONArray jArr = JSONArray.parseArray(messageJson);
				for (int i = 0; i < jArr.size(); i++) {
					JSONObject shape = jArr.getJSONObject(i);
					if ("linker".equals(shape.get("name")))
						continue;
					if (shape.get("dataAttributes") != null) {
						JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
						for (int j = 0; j < dataAttributes.size(); j++) {
							JSONObject attr = dataAttributes.getJSONObject(j);
							if (attr.containsKey("attributesContent") && attr.containsKey("shapeGroupId")) {
								if (shapeGroupId.equals(attr.get("shapeGroupId"))) {
									if (shapeGroupId.equals(attr.get("shapeGroupId"))) {
										shape.put("text", text);
										shape.put("title", title);
										shape.put("dataAttributes", jsonDataArr);
										relationShapeMap.put("shapeCopyContent", jArr.toString());
										return;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Compares two dataAttributes arrays on eight fields taken from the last entry in each array
	 * that has attributesContent: relevanceShapes, attributesContent, linksArray,
	 * attributesJsonArray, privateAttribute, privateAttributeContent, shapeDesc and upFilesArray.
	 * Array fields are compared as JSON strings. A field missing on both sides stays "" and
	 * matches, so two arrays without any attributesContent entry count as equal. linksArray and
	 * attributesJsonArray are read without a presence check, so an entry with attributesContent
	 * must carry both.
	 */
	private boolean isTheSame(JSONArray dataAttributes1, JSONArray dataAttributes2) {
		String attributesContent = "";
		String linksArray = "";
		String privateAttribute = "";
		String attributesJsonArray = "";
		String privateAttributeContent = "";
		String shapeDesc = "";
		String upFilesArray = "";
		String relevanceShapes = "";
		for (int i = 0; i < dataAttributes1.size(); i++) {
			JSONObject attr = dataAttributes1.getJSONObject(i);
			if (attr.containsKey("attributesContent")) {
				attributesContent = attr.getString("attributesContent");
				linksArray = attr.getJSONArray("linksArray").toString();
				attributesJsonArray = attr.getJSONArray("attributesJsonArray").toString();
				privateAttribute = attr.getString("privateAttribute");
				privateAttributeContent = attr.getString("privateAttributeContent");
				shapeDesc = attr.getString("shapeDesc");
				if (attr.containsKey("upFilesArray")) {
					upFilesArray = attr.getJSONArray("upFilesArray").toString();
				}
				if (attr.containsKey("relevanceShapes")) {
					relevanceShapes = attr.getJSONArray("relevanceShapes").toString();
				}
			}
		}
		String attributesContent1 = "";
		String linksArray1 = "";
		String privateAttribute1 = "";
		String attributesJsonArray1 = "";
		String privateAttributeContent1 = "";
		String shapeDesc1 = "";
		String upFilesArray1 = "";
		String relevanceShapes1 = "";
		for (int i = 0; i < dataAttributes2.size(); i++) {
			JSONObject attr = dataAttributes2.getJSONObject(i);
			if (attr.containsKey("attributesContent")) {
				attributesContent1 = attr.getString("attributesContent");
				linksArray1 = attr.getJSONArray("linksArray").toString();
				attributesJsonArray1 = attr.getJSONArray("attributesJsonArray").toString();
				privateAttribute1 = attr.getString("privateAttribute");
				privateAttributeContent1 = attr.getString("privateAttributeContent");
				shapeDesc1 = attr.getString("shapeDesc");
				if (attr.containsKey("upFilesArray")) {
					upFilesArray1 = attr.getJSONArray("upFilesArray").toString();
				}
				if (attr.containsKey("relevanceShapes")) {
					relevanceShapes1 = attr.getJSONArray("relevanceShapes").toString();
				}
			}
		}
		if (relevanceShapes1.equals(relevanceShapes)) {
			if (attributesContent1.equals(attributesContent)) {
				if (linksArray1.equals(linksArray)) {
					if (attributesJsonArray1.equals(attributesJsonArray)) {
						if (privateAttribute1.equals(privateAttribute)) {
							if (privateAttributeContent1.equals(privateAttributeContent)) {
								if (shapeDesc1.equals(shapeDesc)) {
									if (upFilesArray1.equals(upFilesArray)) {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 更新相关关联的文件
	 * 
	 * @param fileIdList
	 * @param shapeGroupId
	 * @param title
	 * @param text
	 * @param jsonDataArr
	 * @param map
	 * @throws UnsupportedEncodingException
	 */
	private void updateFile(Set<Map<String, String>> fileIdList, String shapeGroupId, String title, String text,
			JSONArray jsonDataArr, Map<String, Set<JSONObject>> map) throws UnsupportedEncodingException {
		// Rewrites the stored files of each repository id in fileIdList with
		// ShapeUtil.fileJsonToObject for the given group id, title, text and data attributes.
		// Files currently listened to (present in the manager's uuid set) are rewritten at once on
		// the calling thread. The rest are gathered and rewritten on a background thread, which
		// skips ids no longer found. In each file folder every entry except .png, .json and .draw
		// files is rewritten in place as UTF-8.
		DesignerRelationShapeCacheManager event = DesignerRelationShapeCacheManager.getInstance();
		Map<String, Long> uuidSet = event.getUuidSet();
		Set<String> set = new HashSet<>();
		for (Map<String, String> fileMap : fileIdList) {
			String uuid = fileMap.get("palRepositoryId");
			if (uuidSet.containsKey(uuid)) {
				PALRepositoryModel levelModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
				String filePath = levelModel.getFilePath();
				UtilFile utilFile = new UtilFile(filePath);
				File[] file = utilFile.listFiles();
				for (int j = 0; j < file.length; j++) {
					String path = file[j].getPath();
					if (path.endsWith(".png") || path.endsWith(".json") || path.endsWith(".draw"))
						continue;
					utilFile = new UtilFile(path);
					String messageJson = utilFile.readStrUTF8();
					String s = ShapeUtil.fileJsonToObject(messageJson, shapeGroupId, title, text, jsonDataArr, map, true,
							uuid);
					utilFile.write(s.getBytes("utf-8"));
				}
				// After the folder loop, the file named by the uuid is converted again with the
				// flag set to false, where the loop passes true. The result is set on the
				// definition model returned by CoeDesignerAPIManager.
				utilFile = new UtilFile(filePath + File.separator + uuid);
				String messageJson = utilFile.readStrUTF8();
				BaseModel definModel = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
				definModel.setDefinition(ShapeUtil.fileJsonToObject(messageJson, shapeGroupId, title, text, jsonDataArr,
						map, false, uuid));
			} else {
				set.add(uuid);
			}
		}
		new Thread(new Runnable() {
			public void run() {
				for (String uuid : set) {
					PALRepositoryModel levelModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel()
							.getInstance(uuid);
					if (levelModel == null)
						continue;
					String filePath = levelModel.getFilePath();
					UtilFile utilFile = new UtilFile(filePath);
					File[] file = utilFile.listFiles();
					for (int j = 0; j < file.length; j++) {
						String path = file[j].getPath();
						if (path.endsWith(".png") || path.endsWith(".json") || path.endsWith(".draw"))
							continue;
						utilFile = new UtilFile(path);
						String messageJson = utilFile.readStrUTF8();
						String s = ShapeUtil.fileJsonToObject(messageJson, shapeGroupId, title, text, jsonDataArr, map,
								true, uuid);
						try {
							utilFile.write(s.getBytes("utf-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					utilFile = new UtilFile(filePath + File.separator + uuid);
					String messageJson = utilFile.readStrUTF8();
					BaseModel definModel = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
					definModel.setDefinition(ShapeUtil.fileJsonToObject(messageJson, shapeGroupId, title, text,
							jsonDataArr, map, false, uuid));
				}
			}
		}).start();
	}

	/**
	 * Long-poll endpoint. It records subject with the current time in the manager's uuid set,
	 * which updateFile uses to tell watched files, then blocks in awaitRes for up to 30 000 ms
	 * unless notified sooner. When the flag is still set and the event map is not empty, the
	 * answer is "ok" plus the shapes of subject that match the manager's current group id.
	 * Otherwise the answer is "error", and any exception turns the response into an error
	 * response.
	 */
	public String listen(String clientId, String userId, String name, String subject, String listenTime) {
		DesignerRelationShapeCacheManager event = DesignerRelationShapeCacheManager.getInstance();
		long start = System.currentTimeMillis();
		Map<String, Long> uuidSet = event.getUuidSet();
		uuidSet.put(subject, start);// 添加需要监听的文件
		event.awaitRes(30000);// 最多等待30秒，期间可被通知唤醒
		long end = System.currentTimeMillis();
		// Example: a wait ended by notification after 12 000 ms leaves the flag as the notifier
		// set it; a full wait of 30 001 ms clears it, so the answer is "error".
		if (end - start > 30000) {
			event.setFlag(false);
		}
		// 解除等待后，通过map的值判断是否有相关关联修改
		Map<String, Set<JSONObject>> eventMap = event.getEventMap();
		// 传递数据到前端
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject json = new JSONObject();
		try {
			if (eventMap != null && eventMap.size() > 0 && event.isFlag()) {
				// getUpdateShapes iterates the entry for subject; when the event map has none, the
				// exception is caught below and answered as "error".
				json.put("shapes", getUpdateShapes(eventMap, subject));
				json.put("result", "ok");
			} else {
				json.put("result", "error");
			}
		} catch (Exception e) {
			ro = ResponseObject.newErrResponse();
			json.put("result", "error");
		}
		ro.setData(json);
		return ro.toString();
	}

	/**
	 * Returns the non-linker shapes cached for subject that carry the manager's current shape
	 * group id in a dataAttributes entry with attributesContent. Each shape is added once, at its
	 * first matching entry.
	 */
	private List<JSONObject> getUpdateShapes(Map<String, Set<JSONObject>> eventMap, String subject) {
		Set<JSONObject> l = eventMap.get(subject);
		List<JSONObject> list = new ArrayList<>();
		DesignerRelationShapeCacheManager event = DesignerRelationShapeCacheManager.getInstance();
		String shapeGroupId = event.getShapeGroupId();
		for (JSONObject shape : l) {
			if ("linker".equals(shape.get("name")))
				continue;
			if (shape.get("dataAttributes") != null) {
				JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
				for (int j = 0; j < dataAttributes.size(); j++) {
					JSONObject attr = dataAttributes.getJSONObject(j);
					if (attr.containsKey("attributesContent") && attr.containsKey("shapeGroupId")) {
						if (shapeGroupId.equals(attr.get("shapeGroupId"))) {
							if (shapeGroupId.equals(attr.get("shapeGroupId"))) {
								list.add(shape);
								break;
							}
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Passes the DAO's counts through under "list" with result "ok"; an empty list leaves the data
	 * object empty, with no result key.
	 */
	public String designerRelationShapeCount(String shapeGroupId, String shapeId, String isCopy) {
		List<Map<String, String>> list = CoeProcessLevelDaoFacotory.createCoeProcessLevel()
				.designerRelationShapeCount(shapeGroupId, shapeId, isCopy);
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject json = new JSONObject();
		if (list.size() > 0) {
			json.put("list", list);
			json.put("result", "ok");
		}
		ro.setData(json);
		return ro.toString();
	}

	/**
	 * Handles deleting shapes from file uuid. The deleted ids are dropped from the cached event
	 * set, the shapes are marked removed through the repository DAO, and relation records whose
	 * source is each deleted shape in this file are deleted. The event map is written back only
	 * when some cached shapes remain, so deleting every cached shape leaves the old set in place.
	 * Records in which a deleted shape is the target are not deleted here.
	 */
	public void removeShapes(JSONArray jsonArr, String uuid) {
		DesignerRelationShapeCacheManager event = DesignerRelationShapeCacheManager.getInstance();
		Map<String, Set<JSONObject>> map = event.getEventMap();
		Set<JSONObject> list = map.get(uuid);
		Set<JSONObject> l = new HashSet<>();
		Set<String> set = new HashSet<>();
		for (int i = 0; i < jsonArr.size(); i++) {
			JSONObject obj = jsonArr.getJSONObject(i);
			set.add(obj.getString("id"));
		}
		if (list != null) {
			for (JSONObject jsonObj : list) {
				if (set.contains(jsonObj.getString("id")))
					continue;
				l.add(jsonObj);
			}
		}
		if (l.size() > 0) {
			map.put(uuid, l);
		}

		CoeProcessLevelDaoFacotory.createCoeProcessLevel().removeShapes(jsonArr);

		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		for (int j = 0; j < jsonArr.size(); j++) {
			JSONObject obj = jsonArr.getJSONObject(j);
			dao.deleteByShapeId(uuid, obj.getString("id"));
		}
	}

	/**
	 * Passes the array to the repository DAO to undo removal marks; relation records deleted by
	 * removeShapes are not recreated here.
	 */
	public void recoverRemoveShapes(JSONArray jsonArray) {
		CoeProcessLevelDaoFacotory.createCoeProcessLevel().recoverRemoveShapes(jsonArray);
	}

	/**
	 * 查询元素关联文件列表
	 * 
	 * @param wsId
	 * @param modelId
	 * @param ref
	 * @param shapeId
	 * @param attrId
	 * @param relationShapeIds
	 * @param relationFileIds
	 * @param ruuid
	 * @return
	 */
	public String designerRelevanceShapes(String wsId, String modelId, String ref, String shapeId, String attrId,
			String relationShapeIds, String relationFileIds, String ruuid) {
		// Builds the relation picker page for one shape attribute. ref is a JSON object whose
		// method gives the category (the part before the first dot, so "process.bpmn2" becomes
		// "process") and whose type chooses file or shape relations. The tree from getTreeJson is
		// filtered for certain attribute ids. The shape's existing relations for this attribute
		// are listed, with ids and names resolved to the version in use, and everything is merged
		// into the designer shapes template.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		JSONObject refObj = JSONObject.parseObject(ref);
		String method = refObj.getString("method");
		String category = method;
		if (method.contains(".")) {
			category = method.substring(0, method.indexOf("."));
		}
		String type = refObj.getString("type");
		String treeJson = getTreeJson(wsId, "", category, type, method, ruuid, attrId);
		JSONArray jsonArr_new = new JSONArray();
		JSONArray objects = JSONArray.parseArray(treeJson);
		// For role and Process_performance_metrics, a tree node with a URL is kept only when its
		// repository row has EXT2 equal to the list text of [plMethodId, ruuid]. For plMethodId
		// "control.kpi" and ruuid "r1" that text is "[control.kpi, r1]". Nodes without a URL, such
		// as the category root, are always kept.
		if(attrId.equals("role") || attrId.equals("Process_performance_metrics")) {
			if (objects != null) {
				for (int i = 0; i < objects.size(); i++) {
					JSONObject jsonObject = objects.getJSONObject(i);
					String url = jsonObject.getString("url");
					String id = jsonObject.getString("id");
    	            if (UtilString.isNotEmpty(url)) {
    	            	List data = new ArrayList();
    	            	data.add(0, jsonObject.getString("plMethodId"));
    	            	data.add(1, ruuid);
    	            	RowMap rowMap = DBSql.getMap("SELECT EXT2 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=? AND EXT2=?", new Object[] { id, data.toString() });
    	            	if(rowMap != null) {
    	            		jsonArr_new.add(objects.getJSONObject(i));
    	            	}
    	            } else {
    	            	jsonArr_new.add(objects.getJSONObject(i));
    	        	}
				}
			}
			macroLibraries.put("treeData", jsonArr_new.toString());
		}else if(attrId.equals("post")) {
			// For post, a node with a URL is kept only when the first shape returned by
			// CoeDesignerUtil.getShapeMessageJson4 has the title string compared below. Files
			// without shapes are dropped, and nodes without a URL are kept.
			if (objects != null) {
				for (int i = 0; i < objects.size(); i++) {
					String id = objects.getJSONObject(i).getString("id");
					String url = objects.getJSONObject(i).getString("url");
					if(UtilString.isNotEmpty(url)) {
						List<Map<String, Object>> nodeElements = CoeDesignerUtil.getShapeMessageJson4(id);
						if(nodeElements.size()>0) {
							String title = nodeElements.get(0).get("title").toString();
							if (title.equals("岗位")) {
								jsonArr_new.add(objects.getJSONObject(i));
							}
						}
					}else {
						jsonArr_new.add(objects.getJSONObject(i));
					}		
				}
			}
			macroLibraries.put("treeData", jsonArr_new.toString());
		}else {
			macroLibraries.put("treeData", treeJson);
		}
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("wsid", wsId);
		macroLibraries.put("attrId", attrId);
		macroLibraries.put("refObj", refObj);
		macroLibraries.put("category", category);
		macroLibraries.put("modelId", modelId == null ? "" : modelId);
		JSONArray relationShapeList = new JSONArray();
		if (attrId != null && !"".equals(attrId)) {
			DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
			// File relations give one entry per relation file, and only for this attribute. When
			// PALRepositoryCache finds an in-use version for the stored version id, the entry
			// takes that version's id and name. The id added to ids is the value after that
			// replacement.
			if ("file".equals(type)) {
				Set<String> ids = new HashSet<>();
				List<DesignerShapeRelationModel> list = dao.getModelListByShapeIdAndRelationShapeId(ruuid, shapeId,
						null, relationFileIds);
				for (DesignerShapeRelationModel model : list) {
					if (ids.contains(model.getRelationFileId()))
						continue;
					if (attrId.equals(model.getAttrId())) {
						List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(wsId,
								model.getRelationFileId());
						for (PALRepositoryModel model2 : list2) {
							if (model2.isUse()) {
								model.setRelationFileId(model2.getId());
								model.setRelationShapeText(model2.getName());
								break;
							}
						}
						relationShapeList.add(model);
						ids.add(model.getRelationFileId());
					}
				}
			} else {
				Set<String> ids = new HashSet<>();
				List<DesignerShapeRelationModel> list = dao.getModelListByShapeIdAndRelationShapeId(ruuid, shapeId,
						relationShapeIds, null);
				for (DesignerShapeRelationModel model : list) {
					// Shape relations are deduplicated by relation shape id, except for type
					// shapeAndFile, which lists every record of the attribute. The name lookup
					// treats the relation shape id as a version id, so the text changes only when
					// such a repository version exists.
					if (!ids.contains(model.getRelationShapeId()) || "shapeAndFile".equals(type)) {
						if (attrId.equals(model.getAttrId())) {
							List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(wsId,
									model.getRelationShapeId());
							for (PALRepositoryModel model2 : list2) {
								if (model2.isUse()) {
									model.setRelationShapeText(model2.getName());
									break;
								}
							}
							relationShapeList.add(model);
							ids.add(model.getRelationShapeId());
						}
					}
				}
			}
		}
		macroLibraries.put("relationShapeList", relationShapeList);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal",
				"pal.pl.repository.designer.shapes.htm", macroLibraries);
	}

	/**
	 * An empty pid returns the root level built by getRootJson; any other pid returns the direct
	 * children of pid as nodes built by getJSon.
	 */
	public String getTreeJson(String wsId, String pid, String category, String type, String method, String ruuid,
			String attrId) {
		StringBuffer treeJson = new StringBuffer();
		if (pid.equals("")) {
			return getRootJson(wsId, category, type, method, ruuid, attrId);
		} else {
			treeJson.append(getTwoNodeJson(pid, wsId, method, ruuid));
		}
		return treeJson.toString();
	}

	/**
	 * Direct children of pid in workspace wsId, one getJSon node each; null models are skipped.
	 */
	public String getTwoNodeJson(String pid, String wsId, String method, String ruuid) {
		List<PALRepositoryModel> coeProcessLevelModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel()
				.getCoeProcessLevelByPid(pid, wsId);
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < coeProcessLevelModels.size(); i++) {
			PALRepositoryModel coeProcessLevelModel = coeProcessLevelModels.get(i);
			if (coeProcessLevelModel != null) {
				JSONObject json = getJSon(coeProcessLevelModel);
				jsonArray.add(json);
			}
		}
		return jsonArray.toString();
	}

	/**
	 * Root level of the relation picker tree. For file relations, a category node with a
	 * process-models URL comes first, then the used repository entries under that category, each
	 * with a process-models-info URL. Entries whose cached model matches methodScope by neither
	 * method category nor method id are marked nocheck, and uncached entries are added unchanged.
	 * For other types, a category node without a URL comes first, then the entries with
	 * shapes-info URLs, plus process and control nodes for R_relevant_flies and support_files.
	 */
	protected String getRootJson(String wsuuid, String category, String type, String methodScope, String ruuid,
			String attrId) {
		JSONArray jsonArray = new JSONArray();
		if ("file".equals(type)) {
			PALMethodJsonModel processpmjm = new PALMethodJsonModel();
			processpmjm.setId(category);
			processpmjm.setName(I18nRes.findValue("com.evvalio.apps.coe.pal", category));
			processpmjm.setUrl("./jd?sid=" + _uc.getSessionId()
					+ "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer_process_models_info&ruuid=process&uuid=process&wsId="
					+ wsuuid);
			processpmjm.setIcon("../apps/com.evvalio.apps.coe.pal/img/method/" + processpmjm.getId() + ".png");
			processpmjm.setMenu(false);
			processpmjm.setOpen(true);
			jsonArray.add(processpmjm);
			JSONArray nodes = PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryTreeDataByPid(_uc, wsuuid,
					processpmjm.getId());
			for (int i = 0; i < nodes.size(); i++) {
				JSONObject node = nodes.getJSONObject(i);
				node.put("url", "./jd?sid=" + _uc.getSessionId()
						+ "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer_process_models_info&ruuid="
						+ node.getString("id") + "&uuid=" + node.getString("id") + "&wsId=" + wsuuid);
				String id = node.getString("id");
				PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
				if(model != null) {
					if (!model.getMethodCategory().equals(methodScope) && !model.getMethodId().equals(methodScope)) {
						node.put("nocheck", true);
					}
					String methodId = node.getString("plMethodId");
					// When both the node and the scope are control.kpi, a file already related
					// through Process_performance_metrics to a file other than ruuid is left out.
					// A file with no such record (empty reId), or one related to ruuid itself,
					// stays in the tree.
					if ("control.kpi".equals(methodId)&&methodScope.equals(methodId)) {
						String tmpId = node.getString("id");
						String sql = "select FILEID from APP_ACT_COE_PAL_SHAPE_RLAT where ATTRID='Process_performance_metrics' and RELATIONFILEID='%s'";
						String reId = DBSql.getString(String.format(sql, tmpId));
						if(!reId.isEmpty() && !ruuid.equals(reId))continue;
					}
				}
				jsonArray.add(node);
			}

		} else {
			PALMethodJsonModel controlpmjm = new PALMethodJsonModel();
			controlpmjm.setId(category);
			controlpmjm.setName(I18nRes.findValue("com.evvalio.apps.coe.pal", category));
			controlpmjm.setUrl("");
			controlpmjm.setIcon("../apps/com.evvalio.apps.coe.pal/img/method/" + controlpmjm.getId() + ".png");
			controlpmjm.setMenu(false);
			controlpmjm.setOpen(true);
			jsonArray.add(controlpmjm);
			if(attrId.equals("R_relevant_flies") || attrId.equals("support_files")) {//相关文件下增加流程和控制两个节点
				PALMethodJsonModel controlpmjm1 = new PALMethodJsonModel();
				controlpmjm1.setId("process");
				controlpmjm1.setName(I18nRes.findValue("com.evvalio.apps.coe.pal", "process"));
				controlpmjm1.setUrl("");
				controlpmjm1.setIcon("../apps/com.evvalio.apps.coe.pal/img/method/process.png");
				controlpmjm1.setMenu(false);
				controlpmjm1.setOpen(true);
				jsonArray.add(controlpmjm1);
				PALMethodJsonModel controlpmjm2 = new PALMethodJsonModel();
				controlpmjm2.setId("control");
				controlpmjm2.setName(I18nRes.findValue("com.evvalio.apps.coe.pal", "control"));
				controlpmjm2.setUrl("");
				controlpmjm2.setIcon("../apps/com.evvalio.apps.coe.pal/img/method/control.png");
				controlpmjm2.setMenu(false);
				controlpmjm2.setOpen(true);
				jsonArray.add(controlpmjm2);
				
			}
			JSONArray nodes = PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryTreeDataByPid(_uc, wsuuid,
					controlpmjm.getId());
			for (int i = 0; i < nodes.size(); i++) {
				JSONObject node = nodes.getJSONObject(i);
				node.put("url", "./jd?sid=" + _uc.getSessionId()
						+ "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer_shapes_info&ruuid="
						+ node.getString("id") + "&uuid=" + node.getString("id"));
				jsonArray.add(node);
			}
		}
		return jsonArray.toString();
	}

	/**
	 * 查询属性关联元素tree
	 * 
	 * @param wsId        文件仓wsId
	 * @param category    方法论分类
	 * @param autoContent 查询条件
	 * @return
	 */
	public String getShapesTreeDataJson(String wsId, String category, String autoContent) {
		// Autocomplete search for repository files by name within a category. Each hit becomes a
		// bean whose ui is its ancestor path of names joined by the escaped ">" and whose value is
		// the matching comma-separated id path, both built by getFilePath. A hit is left out when
		// the last ancestor reached has a level above 1, so it is listed only when its chain ends
		// at level 1 or lower. An empty category returns no results.
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
		List<CoeProcessLevelAutoBean> list = new ArrayList<>();
		List<PALRepositoryModel> modelList;
		if (!"".equals(category)) {
			modelList = coeProcessLevel.getCoeProcessLevelByNameAndCategory(autoContent, wsId, category);
			if (modelList != null && modelList.size() > 0) {
				for (PALRepositoryModel palModel : modelList) {
					if (palModel == null)
						continue;
					CoeProcessLevelAutoBean bean = new CoeProcessLevelAutoBean();
					bean.setName(palModel.getName());
					bean.setType(palModel.getMethodId());
					StringBuilder sBuilder = new StringBuilder();
					StringBuilder idBuilder = new StringBuilder();
					Set<String> idSets = new HashSet<>();
					sBuilder.append(bean.getName());
					idBuilder.append(palModel.getId());
					idSets.add(palModel.getId());
					Map<String, Integer> topLevelmap = new HashMap<>();
					topLevelmap.put("topLevel", palModel.getLevel());
					getFilePath(palModel, sBuilder, idBuilder, idSets, topLevelmap);
					if (topLevelmap != null && topLevelmap.get("topLevel") != null && topLevelmap.get("topLevel") > 1)
						continue;
					bean.setUi(sBuilder.toString());
					bean.setValue(idBuilder.toString());
					list.add(bean);
				}
			}
		}
		List<CoeProcessLevelAutoBean> list2 = new ArrayList<>();
		boolean isBeyond = false;
		if (list != null && list.size() > 0) {
			// Sorted in descending order of ui, ignoring case, so "B&gt;x" comes before "a&gt;y".
			Collections.sort(list, new Comparator<CoeProcessLevelAutoBean>() {
				public int compare(CoeProcessLevelAutoBean o1, CoeProcessLevelAutoBean o2) {
					String ui1 = o1.getUi();
					String ui2 = o2.getUi();
					return ui2.compareToIgnoreCase(ui1);
				}
			});
			// Only the flag depends on the count; every hit is still copied into the result.
			if (list.size() > 15) {// 超过15条时标记isBeyond
				isBeyond = true;
			}
			for (int i = 0; i < list.size(); i++) {
				list2.add(list.get(i));
			}
		}
		ro.put("result", JSONArray.toJSON(list2));
		ro.put("isBeyond", isBeyond);
		return ro.toString();
	}

	/**
	 * 获取文件路径ui
	 * 
	 * @param model
	 * @param sBuilder
	 * @param idBuilder
	 */
	protected void getFilePath(PALRepositoryModel model, StringBuilder sBuilder, StringBuilder idBuilder,
			Set<String> idSets, Map<String, Integer> topLevelmap) {
		// Walks up the parent chain through PALRepositoryCache. Each ancestor's name is prepended
		// with the escaped separator, its id with a comma, and its level is recorded in
		// topLevelmap. The walk stops at a parent id that is not exactly 36 characters long, is
		// already in idSets (which stops cycles), or is missing from the cache. Example: file C
		// under B under A gives ui "A&gt;B&gt;C" and value "idA,idB,idC".
		if (model.getParentId().length() == 36) {
			if (!idSets.contains(model.getParentId())) {
				String parentId = model.getParentId();
				PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(parentId);
				if (parentModel != null) {
					// "&gt;" is the escaped ">" separator, because the path is shown as HTML.
					sBuilder.insert(0, parentModel.getName() + "&gt;");
					idBuilder.insert(0, parentModel.getId() + ",");
					idSets.add(parentModel.getId());
					topLevelmap.put("topLevel", parentModel.getLevel());
					getFilePath(parentModel, sBuilder, idBuilder, idSets, topLevelmap);
				}
			}
		}
	}

	
	/**
	 * Children of pid for lazy tree loading. For Process_performance_metrics and role the query
	 * also receives attrId and uuid; other attributes use the plain per-parent query. Every node
	 * gets a shapes-info URL carrying the session id.
	 */
	public String getTreeJson(String wsId, String pid, String attrId, String uuid) {
		JSONArray list;
		if(attrId.equals("Process_performance_metrics") || attrId.equals("role")) {
			list = PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryTreeDataByPidAnduuid(_uc, wsId,
					pid, attrId, uuid);
		}else {
			list = PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryTreeDataByPid(_uc, wsId, pid);
		}
		JSONArray result = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			JSONObject node = list.getJSONObject(i);
			node.put("url", "./jd?sid=" + super.getContext().getSessionId()
					+ "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer_shapes_info&ruuid="
					+ node.getString("id") + "&uuid=" + node.getString("id"));
			result.add(node);
		}
		return result.toString();
	}

	/**
	 * Children of pid for the process-model picker, each with a process-models-info URL. For
	 * related_files, only published entries that are not stopped are returned, and cached entries
	 * that are unpublished or have children are marked nocheck. For other attributes every entry
	 * that is not stopped is returned, with the same control.kpi rule as getRootJson. The flags
	 * are compared as the strings "true" and "false", so every node must carry isPublish, isParent
	 * and isStop.
	 */
	public String getProcessModelsTreeJson(String wsId, String pid, String methodScope, String attrId, String ruuid) {
		JSONArray list = PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryTreeDataByPid(_uc, wsId, pid);
		JSONArray result = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			JSONObject node = list.getJSONObject(i);
			String isPublish = node.getString("isPublish");
			String isParent = node.getString("isParent");
			String isStop = node.getString("isStop");
			node.put("url", "./jd?sid=" + super.getContext().getSessionId()
					+ "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer_process_models_info&ruuid="
					+ node.getString("id") + "&uuid=" + node.getString("id") + "&wsId=" + wsId);
			String id = node.getString("id");
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
			if(model != null) {
				if (attrId.equals("related_files")) {
					if (isPublish.equals("false") || isParent.equals("true")) {
						node.put("nocheck", true);
					}
				} else {
					// Only unpublished entries get nocheck set to false here; published ones keep
					// whatever the query set.
					if (isPublish.equals("false")) {
						node.put("nocheck", false);
					}
				}
			}		
			if (attrId.equals("related_files")) {
				if (isPublish.equals("true") && isStop.equals("false")) {
					result.add(node);
				}
			} else {
				if (isStop.equals("false")) {
					String methodId = node.getString("plMethodId");
					if ("control.kpi".equals(methodId)&&methodScope.equals(methodId)) {
						String tmpId = node.getString("id");
						String sql = "select FILEID from APP_ACT_COE_PAL_SHAPE_RLAT where ATTRID='Process_performance_metrics' and RELATIONFILEID='%s'";
						String reId = DBSql.getString(String.format(sql, tmpId));
						if(!reId.isEmpty() && !ruuid.equals(reId))continue;
					}
					result.add(node);
				}
			}
		}
		return result.toString();
	}

	/**
	 * Appends the whole subtree under pid to jsonArray in depth-first pre-order: a child is added,
	 * then all its descendants, then the next sibling. There is no cycle guard, so the parent
	 * links must form a tree.
	 */
	public void putAllNodeJson(String pid, String wsId, JSONArray jsonArray) {
		List<PALRepositoryModel> coeProcessLevelModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel()
				.getCoeProcessLevelByPid(pid, wsId);
		for (int i = 0; i < coeProcessLevelModels.size(); i++) {
			PALRepositoryModel coeProcessLevelModel = coeProcessLevelModels.get(i);
			if (coeProcessLevelModel != null) {
				JSONObject json = getJSon(coeProcessLevelModel);
				jsonArray.add(json);
				putAllNodeJson(coeProcessLevelModel.getId(), wsId, jsonArray);
			}
		}
	}

	/**
	 * Converts a repository model into a tree node with localized name, a title carrying the
	 * version suffix, method id and category, level, order, security fields and a shapes-info URL.
	 * The icon comes from the owning app of the method when PALMethodCache knows it; otherwise,
	 * and for method "default", the default icon is used. isParent is true when isBottomLevel()
	 * returns 0.
	 */
	private JSONObject getJSon(PALRepositoryModel coeProcessLevelModel) {
		JSONObject rootJson = new JSONObject();
		rootJson.put("id", coeProcessLevelModel.getId());
		rootJson.put("pid", coeProcessLevelModel.getParentId());
		rootJson.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(coeProcessLevelModel.getId(),
				coeProcessLevelModel.getWsId()));
		rootJson.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", super.getContext().getLanguage(),
				coeProcessLevelModel.getName()));
		rootJson.put("title",
				rootJson.get("name") + " " + com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil
						.getVersionStrV(coeProcessLevelModel.getVersion()));
		rootJson.put("drop", false);
		rootJson.put("isSystemFile", coeProcessLevelModel.isSystemFile());
		rootJson.put("plMethodId", coeProcessLevelModel.getMethodId());
		if (!"default".equals(coeProcessLevelModel.getMethodId())) {
			if (PALMethodCache.getPALMethodModelById(coeProcessLevelModel.getMethodId()) == null) {
				rootJson.put("icon", "../apps/com.evvalio.apps.coe.pal/img/method/default/16.png");
			} else {
				rootJson.put("icon", "../apps/"
						+ PALMethodCache.getPALMethodModelById(coeProcessLevelModel.getMethodId()).getApp().getId()
						+ "/img/method/" + coeProcessLevelModel.getMethodId() + "/16.png");
			}
		} else {
			rootJson.put("icon", "../apps/com.evvalio.apps.coe.pal/img/method/default/16.png");
		}
		rootJson.put("isParent", coeProcessLevelModel.isBottomLevel() == 0 ? true : false);
		rootJson.put("plLevel", coeProcessLevelModel.getLevel());
		rootJson.put("plOrdexIndex", coeProcessLevelModel.getOrderIndex());
		rootJson.put("plDiagramUrl", coeProcessLevelModel.getDiagramUrl());
		rootJson.put("plSecurityR", coeProcessLevelModel.getPlSecurityR());
		rootJson.put("plSecurityW", coeProcessLevelModel.getPlSecurityW());
		rootJson.put("url", "./jd?sid=" + super.getContext().getSessionId()
				+ "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer_shapes_info&ruuid="
				+ coeProcessLevelModel.getId() + "&uuid=" + coeProcessLevelModel.getId());
		rootJson.put("plCategory", coeProcessLevelModel.getMethodCategory());
		return rootJson;
	}

	/**
	 * 查询文件关联元素列表
	 * 
	 * @param relationFileId 文件uuid
	 * @param shapeId
	 * @param attrId
	 * @return
	 */
	public String designerRelevanceShapesInfo(String relationFileId, String shapeId, String attrId) {
		// Lists the shapes of file relationFileId for the shape picker. Categories are localized
		// and the list is sorted by text, then text and name are passed through
		// StringHandleUtil.replaceSpecialChart, so the order follows the raw text. Both values
		// must be non-null because toString is called on them. The ok/error flag goes on the
		// response object itself, while the list goes into its data.
		ResponseObject ro = ResponseObject.newOkResponse();
		List<Map<String, Object>> list = CoeDesignerUtil.getShapeMessageJson(relationFileId);// 接口查询元素
		JSONObject json = new JSONObject();
		if (list != null && list.size() > 0) {
			for (Map<String, Object> map : list) {
				map.put("category", I18nRes.findValue(super.getContext().getLanguage(), (String) map.get("category")));
			}
			UtilMapSort mapSort = new UtilMapSort();
			mapSort.sort(list, "text", "string", null);
			for(Map<String, Object> map : list) {
				map.put("text",
						StringHandleUtil.replaceSpecialChart(map.get("text").toString()));
				map.put("name",
						StringHandleUtil.replaceSpecialChart(map.get("name").toString()));
			}
			json.put("list", list);
			ro.put("result", "ok");
		} else {
			ro.put("result", "error");
		}
		
		ro.setData(json);
		return ro.toString();
	}

	/**
	 * Lists the used child models of uuid; each entry's id is the model's version id, not its
	 * repository id.
	 */
	public String designerRelevanceProcessModelsInfo(String uuid, String wsId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject json = new JSONObject();
		List<PALRepositoryModel> pList = PALRepositoryQueryAPIManager.getInstance()
				.getUsedPalRepositoryModelsByPid(wsId, uuid);// 接口查询子模型
		List<Map<String, Object>> list = new ArrayList<>();
		for (PALRepositoryModel model : pList) {
			Map<String, Object> map = new HashMap<>();
			map.put("id", model.getVersionId());
			map.put("text", model.getName());
			list.add(map);
		}
		json.put("list", list);
		ro.put("result", "ok");
		ro.setData(json);
		return ro.toString();
	}

	/**
	 * Adds the given changed shapes to the cached set for file uuid and creates the set on first
	 * use. Each entry is parsed again from its string form; fastjson JSONObject compares by
	 * content, so an identical shape added twice is kept once.
	 */
	public void updateEventMap(JSONArray jsonArray, String uuid) {
		DesignerRelationShapeCacheManager event = DesignerRelationShapeCacheManager.getInstance();
		Map<String, Set<JSONObject>> map = event.getEventMap();
		Set<JSONObject> listJsonObj = map.get(uuid);
		if (listJsonObj == null) {
			listJsonObj = new HashSet<>();
		}
		for (int j = 0; j < jsonArray.size(); j++) {
			JSONObject jsonObj = JSONObject.parseObject(jsonArray.getString(j));
			listJsonObj.add(jsonObj);
		}
		map.put(uuid, listJsonObj);
	}

	/**
	 * Stores a custom copy for userId in DesignerShapeCopyCache, replacing any earlier entry. The
	 * entry holds the content under shapeCustomCopyContent, the source file and type, the time
	 * under the key shapeCuntomCopyTime (the spelling the paste handler reads), and under
	 * relationShape the relations that point at the copied shapes. An assigned source file is
	 * refused with "false".
	 */
	public String respositoryDesignerRelationShapeCustomCopy(String userId, String clientId, String subject,
			String type, String ver, String shapeId, String messageJson, String shapeGroupId) {

		DesignerShapeCopyCache.getCache();

		boolean isAssigned = CoeProcessLevelUtil.hasAssigned(subject);
		if (isAssigned) {
			return "false";
		}

		HashMap<String, Object> relationShapeMap = new HashMap<>();

		relationShapeMap.put("shapeCustomCopyContent", messageJson);

		relationShapeMap.put("shapeTypeId", type);

		relationShapeMap.put("shapeFileId", subject);

		relationShapeMap.put("shapeCuntomCopyTime", System.currentTimeMillis());
		getRelationShape(messageJson, relationShapeMap);
		// Replaces this user's earlier custom copy; the ordinary copy in the shape map is not
		// changed.
		DesignerShapeCopyCache.getCache().put(userId, relationShapeMap);
		return "true";
	}

	/**
	 * Gathers, for every copied shape that has an id, the relation records whose target is that
	 * shape, as plain JSON objects with source file, shape, text, attribute and target fields.
	 * pasteRelationSave later matches these by relationShapeId to recreate them against the pasted
	 * shapes.
	 */
	private void getRelationShape(String messageJson, Map<String, Object> relationShapeMap) {
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		JSONArray array = JSONArray.parseArray(messageJson);
		JSONArray shapeArray = new JSONArray();
		for (int i = 0; i < array.size(); i++) {
			JSONObject shapeObject = array.getJSONObject(i);
			if (shapeObject.getString("id") != null) {
				List<DesignerShapeRelationModel> list = dao.getModelListByRelationShapeId(shapeObject.getString("id"));
				for (DesignerShapeRelationModel model : list) {
					JSONObject object = new JSONObject();
					object.put("fileId", model.getFileId());
					object.put("shapeId", model.getShapeId());
					object.put("shapeText", model.getShapeText());
					object.put("attrId", model.getAttrId());
					object.put("relationFileId", model.getRelationFileId());
					object.put("relationShapeId", model.getRelationShapeId());
					object.put("relationShapeText", model.getRelationShapeText());
					shapeArray.add(object);
				}
			}
		}
		relationShapeMap.put("relationShape", shapeArray);
	}

	/**
	 * Chooses between the two copy contents in the user's DesignerShapeCopyCache entry by
	 * timestamp. The ordinary content wins when only shapeCopyTime is set or it is newer; the
	 * custom content wins when only shapeCuntomCopyTime is set or it is newer. Example: custom
	 * 2000 and copy 1000 pick shapeCustomCopyContent. Equal times, or neither time present, match
	 * no branch and leave the data without a result. A chosen content that passes both checks is
	 * returned with its key name and the stored relationShape array.
	 */
	public String respositoryDesignerRelationShapeCustomPasteAjax(String userId, String clientId, String subject,
			String action, String type, String ver) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject json = new JSONObject();
		PALRepositoryModel levelModel = (PALRepositoryModel) PALRepositoryCache.getCache()
				.get(subject);
		String shapeType = levelModel.getMethodId();
		// Here the target and source files come from PALRepositoryCache, while the ordinary paste
		// handler loads them through the DAO.
		if (DesignerShapeCopyCache.getCache().get(userId) != null) {
			Map<String, Object> relationShapeMap = (Map) DesignerShapeCopyCache.getCache().get(userId);
			String shapeFileId = (String) relationShapeMap.get("shapeFileId");
			Long shapeCuntomCopyTime = (Long) relationShapeMap.get("shapeCuntomCopyTime");
			Long shapeCopyTime = (Long) relationShapeMap.get("shapeCopyTime");
			levelModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(shapeFileId);
			List<String> elementList = null;
			if ((shapeCopyTime != null && shapeCuntomCopyTime == null)
					|| ((shapeCuntomCopyTime != null && shapeCopyTime != null && shapeCuntomCopyTime < shapeCopyTime))) {
				Object shapeCopyContent = relationShapeMap.get("shapeCopyContent");
				if (shapeCopyContent != null) {
					elementList = ShapeUtil.getShapeList((String) shapeCopyContent);
				}
				if (validationPaste(shapeType, levelModel.getMethodId(), subject, elementList)
						&& validationIsNotSameRepository(shapeFileId, subject)) {
					json.put("shape", (String) relationShapeMap.get("shapeCopyContent"));
					json.put("result", "ok");
					json.put("copyContent", "shapeCopyContent");
					json.put("relationShape", relationShapeMap.get("relationShape"));
				} else {
					json.put("result", "noShape");
				}
			} else if ((shapeCuntomCopyTime != null && shapeCopyTime == null) || ((shapeCuntomCopyTime != null
					&& shapeCopyTime != null && shapeCuntomCopyTime > shapeCopyTime))) {
				Object shapeCopyContent = relationShapeMap.get("shapeCustomCopyContent");
				if (shapeCopyContent != null) {
					elementList = ShapeUtil.getShapeList((String) shapeCopyContent);
				}
				if (validationPaste(shapeType, levelModel.getMethodId(), subject, elementList)
						&& validationIsNotSameRepository(shapeFileId, subject)) {
					json.put("shape", (String) relationShapeMap.get("shapeCustomCopyContent"));
					json.put("result", "ok");
					json.put("copyContent", "shapeCustomCopyContent");
					json.put("relationShape", relationShapeMap.get("relationShape"));
				} else {
					json.put("result", "noShape");
				}
			}
		} else {
			json.put("result", "error");
		}
		ro.setData(json);
		return ro.toString();
	}

	/**
	 * Tells whether the ordinary copy should be offered. It returns false only when the session
	 * user's shape-map entry has no ordinary content but has custom content; in every other case,
	 * including no entry at all, it returns true. The lookup uses the session user id from _uc.
	 */
	public boolean respositoryDesignerRelationShapeUsed(String userId) {
		boolean isAppearCopy = true;
		DesignerRelationShapeCacheManager relationShapeCache = DesignerRelationShapeCacheManager.getInstance();
		Map<String, Map<String, Object>> shapeMap = relationShapeCache.getShapemap();
		if (shapeMap.get(_uc.getUID()) != null && shapeMap.get(_uc.getUID()).get("shapeCopyContent") != null) {
			isAppearCopy = true;
		} else if (shapeMap.get(_uc.getUID()) != null
				&& shapeMap.get(_uc.getUID()).get("shapeCustomCopyContent") != null) {
			isAppearCopy = false;
		}
		return isAppearCopy;
	}
	
	/**
	 * 改变元素的名字
	 * @param jsonObj
	 * @param uuid
	 */
	public void updateShapesName(JSONObject jsonObj, String uuid) {
		// Carries a renamed shape's text into the relation records of file uuid, both where the
		// shape is the source and where it is the target. Only batches of exactly one update are
		// handled, so multi-shape edits change nothing here. DAO failures are printed and
		// swallowed.
		JSONArray jsonArr1 = jsonObj.getJSONArray("updates");
		if(jsonArr1.size() != 1) {
			return;
		}
		JSONObject jsonObj2 = jsonArr1.getJSONObject(0);
		String text = jsonObj2.getString("text");
		String shapeId = jsonObj2.getString("id");
		try {
			DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
			dao.updateByShapeId(uuid, shapeId, text);
			dao.updateByRelationShapeId(uuid, shapeId, text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists every live relation that touches one shape in file fileId, in both directions. The
	 * first pass takes records where this shape is the target and shows their source file and
	 * shape. The second pass takes records where it is the source and shows their target. A record
	 * is dropped when the other file is not cached, has no definition, or its definition text no
	 * longer contains the other shape id. The result is "error" when nothing remains.
	 */
	public String respositoryDesignerRelationShapeRelevanceShow(String shapeId,String fileId) {
		List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByRelationShapeId(fileId,shapeId);
		JSONArray resultArray = new JSONArray();
		if(list != null && list.size() > 0) {
			for(DesignerShapeRelationModel model : list) {
				if(!model.getRelationFileId().equals(fileId)) {
					continue;
				}
				// A record with an empty source shape id is a file-level attribute relation. It
				// counts only while that file still has a non-empty value for the attribute in
				// PALRepositoryPropertyCache.
				if(UtilString.isEmpty(model.getShapeId())) {
					PALRepositoryPropertyModel propertyModel = PALRepositoryPropertyCache.getPropertyByPropertyId(model.getFileId(), model.getAttrId());
					if(propertyModel == null) {
						continue;
					}else if(UtilString.isEmpty(propertyModel.getPropertyValue())) {
						continue;
					}
				}
				JSONObject object = new JSONObject();
				object.put("id", model.getId());
				object.put("fileId", model.getFileId());
				PALRepositoryModel palModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getFileId());
				if (palModel != null) {
					BaseModel baseModel = CoeDesignerAPIManager.getInstance().getDefinition(palModel.getId(), 0);
					if (baseModel != null) {
						String define = baseModel.getDefinition();
						// This is a plain substring test on the whole definition JSON, so an empty
						// shape id, as on file-level relations, always passes.
						if (!define.contains(model.getShapeId())) {
							continue;
						}
						object.put("fileName", palModel.getName());
						object.put("fileVersion", palModel.getVersion());
						object.put("fileVersionId", palModel.getVersionId());
						object.put("shapeId", model.getShapeId());
						object.put("shapeText", model.getShapeText());
						// A URL that opens the file is added only with repository permission. With
						// high security and the file security switch both on, checkFilePemission
						// must also succeed. An entry without a URL is still listed.
						if(CoeCooperationAPIManager.getInstance().hasRepositoryPermision(model.getFileId())) {
							if(HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) {
								//判断是否具有权限
								CoeProcessLevelWeb web = new CoeProcessLevelWeb(_uc);
								ResponseObject filePemission = web.checkFilePemission(model.getFileId());
								if(filePemission.isOk()) {
									object.put("url", "./w?sid=" + this._uc.getSessionId()
									+ "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer&uuid=" + model.getFileId()
									+ "&openType=0&perms=w%2Cd%2Cv&filePerms=-");
								}
								
							}else {
								object.put("url", "./w?sid=" + this._uc.getSessionId()
								+ "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer&uuid=" + model.getFileId()
								+ "&openType=0&perms=w%2Cd%2Cv&filePerms=-");
							}
							
						}
						resultArray.add(object);
					}
				}
			}
		}
		
		List<DesignerShapeRelationModel> relationList = DesignerShapeRelationCache.getListByShapeId(fileId, shapeId);
		if(relationList != null && relationList.size() > 0) {
			for(DesignerShapeRelationModel model : relationList) {
				if(!model.getFileId().equals(fileId)) {
					continue;
				}
				// In this pass, fileId, file name, version and URL describe the target file of the
				// relation.
				JSONObject object = new JSONObject();
				object.put("id", model.getId());
				object.put("fileId", model.getRelationFileId());
				PALRepositoryModel palModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getRelationFileId());
				if (palModel != null) {
					BaseModel baseModel = CoeDesignerAPIManager.getInstance().getDefinition(palModel.getId(), 0);
					if (baseModel != null) {
						String define = baseModel.getDefinition();
						// File relations store an empty relation shape id, so they always pass
						// this check.
						if (!define.contains(model.getRelationShapeId())) {
							continue;
						}
						object.put("fileName", palModel.getName());
						object.put("fileVersion", palModel.getVersion());
						object.put("fileVersionId", palModel.getVersionId());
						object.put("shapeId", model.getRelationShapeId());
						object.put("shapeText", model.getRelationShapeText());
						if(CoeCooperationAPIManager.getInstance().hasRepositoryPermision(model.getRelationFileId())) {
							if(HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) {
								//判断是否具有权限
								CoeProcessLevelWeb web = new CoeProcessLevelWeb(_uc);
								ResponseObject filePemission = web.checkFilePemission(model.getRelationFileId());
								if(filePemission.isOk()) {
									object.put("url", "./w?sid=" + this._uc.getSessionId()
									+ "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer&uuid=" + model.getRelationFileId()
									+ "&openType=0&perms=w%2Cd%2Cv&filePerms=-");
								}
							}else {
								object.put("url", "./w?sid=" + this._uc.getSessionId()
								+ "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer&uuid=" + model.getRelationFileId()
								+ "&openType=0&perms=w%2Cd%2Cv&filePerms=-");
							}
							
						}
						resultArray.add(object);
					}
				}
			}
		}
		
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject json = new JSONObject();
		int size = resultArray.size();
		if(size==0) {
			json.put("result", "error");
		}else {
			json.put("list", resultArray);
			json.put("result", "ok");
		}
		ro.setData(json);
		return ro.toString();
	}
	
	/**
	 * Deletes the relation records of the shape whose attribute is no longer offered. attrIds is
	 * tested as a raw string with contains, so with attrIds "lead_process,role" an attribute
	 * "process" also counts as present and is kept. Records with an empty shape id are skipped,
	 * and an empty id list is still passed to deleteByIds.
	 */
	public String relationCheck(String fileId, String shapeId,String attrIds) {
		List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByShapeId(fileId, shapeId);
		if(list != null && list.size() > 0) {
			List<String> ids = new ArrayList<>();
			for(DesignerShapeRelationModel model : list) {
				if(model.getShapeId().equals("")) {
					continue;
				}
				String attrId = model.getAttrId();
				if(!attrIds.contains(attrId)) {
					ids.add(model.getId());
				}
			}
			DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
			dao.deleteByIds(ids);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		return ro.toString();
	}
	
	/**
	 * For each comma-separated shape id, appends the relation shape text of the first cached
	 * record that targets that shape in fileId. Shapes without a record add nothing, so "s1,s2"
	 * with only s2 related gives that one text without a leading comma.
	 */
	public String relationSearch(String fileId, String shapeIds) {
		StringBuilder relationShapes = new StringBuilder("");
		if(shapeIds != null && !"".equals(shapeIds)) {
			String[] shapeArray = shapeIds.split(",");
			for(String shapeId : shapeArray) {
				Iterator<DesignerShapeRelationModel> iterator = DesignerShapeRelationCache.getByRelationShapeId(fileId, shapeId);
				if(iterator.hasNext()) {
					if(relationShapes.length() > 0) {
						relationShapes.append(",");
					}
					relationShapes.append(iterator.next().getRelationShapeText());
				}
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("relationShapes", relationShapes.toString());
		return ro.toString();
	}
	
	/**
	 * 打开属性关联的窗口
	 * @param fileId 流程请求事件的文件id
	 * @param shapeId 流程元素的id
	 * @param shapeName 流程元素的名称
	 * @param shapeCategory 流程元素的类型
	 * @return
	 */
	public String respositoryDesignerRelationShapeRelevanceName(String fileId,String shapeId,String shapeName,String shapeCategory) {
		// Loads the relation attributes a shape can have and its stored relations. The category is
		// normalized first ("bpmn" becomes "process.bpmn2", and other underscores become dots),
		// and only attributes of type "relation" go into refMap, keyed by attribute key. Records
		// for attributes outside refMap are dropped. For file-type attributes the stored version
		// id is turned into the in-use version's id and name. A missing file throws
		// AWSObjectNotFindException.
		ResponseObject ro = ResponseObject.newOkResponse();
		// 流程文件对象
		PALRepositoryModel m = (PALRepositoryModel)PALRepositoryCache.getCache().get(fileId);
		if (m == null) {
			throw new AWSObjectNotFindException("没有查找到关联的文件");
		}
		String wsId = m.getWsId();
		if ("bpmn".equals(shapeCategory)) {
			shapeCategory = "process.bpmn2";
		}
		String shapeMethod = shapeCategory.replace("_", ".");
		// 当前元素对应的属性
		List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance().getValidAttributeModels(wsId, shapeMethod, shapeName, m.getMethodId());
		Map<String, JSONObject> refMap = new HashMap<String, JSONObject>();
		for (PALMethodAttributeModel model : attributeModelList) {
			if ("relation".equals(model.getType())) {
				refMap.put(model.getKey(), JSON.parseObject(model.getRef()));
			}
		}
		
		List<DesignerShapeRelationModel> list = new DesignerShapeRelationDao().getModelListByShapeIdAndRelationShapeId(fileId, shapeId, null, null);
		List<DesignerShapeRelationModel> modelList = new ArrayList<>();
		//遍历关联属性
		for(DesignerShapeRelationModel model : list) {
			String attrId = model.getAttrId();
			if(refMap.containsKey(attrId)) {
				String relationType = refMap.get(attrId).getString("type");
				if ("file".equals(relationType)) {
					List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(wsId, model.getRelationFileId());
					for (PALRepositoryModel model2 : list2) {
						if (model2.isUse()) {
							model.setRelationShapeText(model2.getName());
							model.setRelationFileId(model2.getId());
							break;
						}
					}
					modelList.add(model);
				}else {
					modelList.add(model);
				}
			}
		}
		List<DesignerShapeRelationModel> tempList = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		//去重
		for(DesignerShapeRelationModel model : modelList) {
			// Duplicates are found by joining five ids without a separator; the first record for
			// each key is kept.
			String id = model.getFileId() + model.getShapeId() + model.getAttrId() + model.getRelationFileId()+model.getRelationShapeId();
			if(!ids.contains(id)) {
				tempList.add(model);
				ids.add(id);
			}
		}
		modelList = tempList;
		ro.put("shapeRefObj", refMap);
		ro.put("relationModelList", modelList);
		return ro.toString();
	}
	/**
	 * 属性关联保存
	 * @param relationShapes
	 * @param shapeId
	 * @param fileId
	 * @param shapeGroupId
	 * @param attrId
	 * @param ref
	 * @return
	 */
	public String respositoryDesignerRelationShapeRelevanceSave(String relationShapes,String shapeId,String fileId,String shapeGroupId,String attrId,String ref) {
		// Replaces all relations of one attribute of a shape. Each posted entry is inserted under
		// a new UUID, taking file, shape, text and attribute from the entry itself. File relations
		// are stored as version ids with an empty relation shape id and text; shape relations
		// store the posted target ids and text. Any exception after the delete returns the error
		// response instead of the list.
		JSONObject refObj = JSONObject.parseObject(ref);
		String relationType = refObj.getString("type");
		JSONArray relationDataArr = JSONArray.parseArray(relationShapes);
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		List<DesignerShapeRelationModel> modelList = new ArrayList<>();
		try {
			// The delete uses the request's fileId, shapeId and attrId, while the inserts use the
			// ids inside each posted entry.
			dao.deleteByAttrId(fileId, shapeId, attrId);
			for(int i=0;i<relationDataArr.size();i++) {
				JSONObject object = relationDataArr.getJSONObject(i);
				DesignerShapeRelationModel shapeRelationModel = new DesignerShapeRelationModel();
				shapeRelationModel.setId(UUIDGener.getUUID());
				shapeRelationModel.setFileId(object.getString("fileId"));
				shapeRelationModel.setShapeId(object.getString("shapeId"));
				shapeRelationModel.setShapeText(object.getString("shapeText"));
				shapeRelationModel.setAttrId(object.getString("attrId"));
				
				if("file".equals(relationType)) {
					String relationFileId = object.getString("relationFileId");
					// The posted id may be a repository id or a version id. A cached repository
					// gives its version id; otherwise the id is looked up as a version id and the
					// first result's version id is used. When neither lookup finds anything, the
					// posted id is stored unchanged.
					PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(relationFileId);
					if (model==null) {
						List<PALRepositoryModel> models = PALRepositoryCache.getByVersionId(relationFileId);
						if (models!=null && models.size()>0) {
							relationFileId = models.get(0).getVersionId();// 如果不存在就取历史版本的第一个
						}
					} else {
						relationFileId = model.getVersionId();
					}
					shapeRelationModel.setRelationFileId(relationFileId);
					shapeRelationModel.setRelationShapeId("");
					shapeRelationModel.setRelationShapeText("");
				}else {
					shapeRelationModel.setRelationFileId(object.getString("relationFileId"));
					shapeRelationModel.setRelationShapeId(object.getString("relationShapeId"));
					shapeRelationModel.setRelationShapeText(object.getString("relationShapeText"));
				}
				// The database keeps the version-id form written above. Afterwards the in-memory
				// model gets back the posted relation file id and text, so the response shows what
				// the client sent.
				dao.insert(shapeRelationModel);
				//受动关联显示的文本
				shapeRelationModel.setRelationFileId(object.getString("relationFileId"));
				shapeRelationModel.setRelationShapeText(object.getString("relationShapeText"));
				modelList.add(shapeRelationModel);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ResponseObject responseObject = ResponseObject.newErrResponse("保存关联属性失败");
			return responseObject.toString();
		}
		ResponseObject responseObject = ResponseObject.newOkResponse();
		responseObject.put("list", modelList);
		return responseObject.toString();
	}

	/**
	 * Turns shape rows into file-relation models and skips the row for shapeId itself; each model
	 * takes the row's shapeId as uuid and its palRepositoryId as file id.
	 */
	private List<DesignerShapeFileRelationModel> createAppearModel(
			List<Map<String, String>> shapeList, String shapeId) {
		List<DesignerShapeFileRelationModel> l = new ArrayList<>();
		for(Map<String, String> map : shapeList) {//过滤掉自己本身
			if(shapeId.equals(map.get("shapeId"))) {
				continue;
			}
			DesignerShapeFileRelationModel fileModel = new DesignerShapeFileRelationModel();
			fileModel.setUuid(map.get("shapeId"));
			fileModel.setFileUUID(map.get("palRepositoryId"));
			l.add(fileModel);
		}
		return l;
	}
	
	/**
	 * Deletes every relation of the attribute for this shape and always answers ok.
	 */
	public String removeRelationByAttrId(String fileId,String shapeId, String attrId) {
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		dao.deleteByAttrId(fileId, shapeId, attrId);
		ResponseObject ro = ResponseObject.newOkResponse();
		return ro.toString();
	}
	
	/**
	 * Recreates relations after a paste. shapeMap is an array of {copyShapeId, pasteShapeId,
	 * pasteFileId}, and every outgoing relation of each copied shape is duplicated for its pasted
	 * shape. When pasteRelation is "true", each incoming relation in relationShape (as gathered by
	 * getRelationShape) that targets a copied shape is duplicated to target the pasted shape. The
	 * source files of those new records then get the pasted id added to the matching attribute
	 * values in their definitions. Saved files are listed under "updated", and each stage answers
	 * its own error message.
	 */
	public String pasteRelationSave(String shapeMap,String relationShape,String pasteRelation) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray array = JSONArray.parseArray(shapeMap);
		if(array.size() > 0) {
			try {
				DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
				for(int i=0;i<array.size();i++) {
					JSONObject object = array.getJSONObject(i);
					String copyShapeId = object.getString("copyShapeId");
					String pasteShapeId = object.getString("pasteShapeId");
					String pasteFileId = object.getString("pasteFileId");
					//主动关联更新数据库
					List<DesignerShapeRelationModel> list = dao.getModelListByShapeId(copyShapeId);
					for(DesignerShapeRelationModel copyModel : list) {
						DesignerShapeRelationModel pasteModel = new DesignerShapeRelationModel();
						pasteModel.setId(UUIDGener.getUUID());
						pasteModel.setFileId(pasteFileId);
						pasteModel.setShapeId(pasteShapeId);
						pasteModel.setShapeText(copyModel.getShapeText());
						pasteModel.setAttrId(copyModel.getAttrId());
						pasteModel.setRelationFileId(copyModel.getRelationFileId());
						pasteModel.setRelationShapeId(copyModel.getRelationShapeId());
						pasteModel.setRelationShapeText(copyModel.getRelationShapeText());
						dao.insert(pasteModel);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return ResponseObject.newErrResponse("主动关联关系保存数据库失败").toString();
			}
			
			
			if("true".equals(pasteRelation)) {
				JSONArray jsArray = JSONArray.parseArray(relationShape);
				List<DesignerShapeRelationModel> list = new ArrayList<>();
				try {
					DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
					for(int i=0;i<array.size();i++) {
						JSONObject object = array.getJSONObject(i);
						String copyShapeId = object.getString("copyShapeId");
						String pasteShapeId = object.getString("pasteShapeId");
						String pasteFileId = object.getString("pasteFileId");
						
						//被动关联更新数据库
						for(int j=0;j<jsArray.size();j++) {
							JSONObject object2 = jsArray.getJSONObject(j);
							// Every relationShape entry carries a relationShapeId key, because
							// getRelationShape writes it for each record.
							if(object2.getString("relationShapeId").equals(copyShapeId)) {
								DesignerShapeRelationModel relationPasteModel = new DesignerShapeRelationModel();
								relationPasteModel.setId(UUIDGener.getUUID());
								relationPasteModel.setFileId(object2.getString("fileId"));
								relationPasteModel.setShapeId(object2.getString("shapeId"));
								relationPasteModel.setShapeText(object2.getString("shapeText"));
								relationPasteModel.setAttrId(object2.getString("attrId"));
								relationPasteModel.setRelationFileId(pasteFileId);
								relationPasteModel.setRelationShapeId(pasteShapeId);
								relationPasteModel.setRelationShapeText(object2.getString("relationShapeText"));
								dao.insert(relationPasteModel);
								list.add(relationPasteModel);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return ResponseObject.newErrResponse("被动关联关系保存数据库失败").toString();
				}
				
				
				
				if(list.size() > 0) {
					Set<String> savedFile = new HashSet<>();
					Set<String> fileIds = new HashSet<>();
					for(DesignerShapeRelationModel model : list) {
						fileIds.add(model.getFileId());
					}
					try {
						// Each source file's definition is parsed, the shapes named by the new
						// records' source shape ids are updated through updateShapeAttribute, and
						// the definition is stored. A file or definition that is not found stops
						// the loop with break, so files after it in the HashSet, whose order is
						// unspecified, are neither updated nor listed.
						for (String fileId : fileIds) {
							PALRepositoryModel palModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(fileId);
							if (palModel == null)
								break;
							BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(palModel.getId(), 0);
							if (model == null)
								break;
							String define = model.getDefinition();
							JSONObject definition = JSONObject.parseObject(define);
							JSONObject elements = definition.getJSONObject("elements");
							Iterator<String> it = elements.keySet().iterator();
							while (it.hasNext()) {
								//修改每个元素的属性
								String key = it.next();
								JSONObject shape = elements.getJSONObject(key);
								String shapeName = shape.getString("name");
								for (DesignerShapeRelationModel model2 : list) {
									if (model2.getFileId().equals(fileId)) {
										// Linkers, and shapes other than the record's source
										// shape, are skipped.
										if (!shape.getString("id").equals(model2.getShapeId()) || "linker".equals(shapeName)) {
											continue;
										}
										shape = updateShapeAttribute(shape, model2);
										elements.put(key, shape);
									}
								}
							}
							model.setDefinition(definition.toString());
							CoeDesignerAPIManager.getInstance().storeDefinition(model);
							savedFile.add(fileId);
						}
					}catch(Exception e) {
						e.printStackTrace();
						return ResponseObject.newErrResponse("更新被动关联关系相关流程文件失败").toString();
					}
					JSONArray jArray = new JSONArray();
			        if (savedFile.size() > 0) {
			            for (String fileId : savedFile) {
			              PALRepositoryModel palModel = (PALRepositoryModel)PALRepositoryCache.getCache().get(fileId);
			              if (palModel != null) {
			                JSONObject object = new JSONObject();
			                object.put("id", palModel.getId());
			                object.put("name", palModel.getName() + " " + com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil.getVersionStrV(palModel.getVersion()));
			                jArray.add(object);
			              }
			            } 
			        }
					ro.put("updated", jArray);
				}
			}
		}
		return ro.toString();
	}
	
	/**
	 * Adds model2's relation shape id to the value array of the attribute whose id equals model2's
	 * attribute id. Both the attributesJsonArray in each dataAttributes entry and a top-level
	 * attributesJsonArray are searched. The id is appended only when the value array already holds
	 * at least one entry and does not yet contain it, so empty value arrays stay unchanged. The
	 * shape is changed in place and also returned.
	 */
	private JSONObject updateShapeAttribute(JSONObject shape,DesignerShapeRelationModel model2) {
		//首先验证是否有dataAttributes这个属性
		if(shape.get("dataAttributes") != null) {
			JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
			if(!dataAttributes.isEmpty() && dataAttributes.size()>0) {
				for(Object object : dataAttributes) {
					JSONObject obj = (JSONObject)object;
					if(obj.containsKey("attributesJsonArray")) {
						JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
						for(int i=0;i<attributesJsonArray.size();i++) {
							JSONObject object2 = attributesJsonArray.getJSONObject(i);
							// Null entries, and entries that print as "null", are skipped before
							// their id is read.
							if(object2!=null && !"null".equals(object2.toString()) 
									&& object2.getString("id").equals(model2.getAttrId())) {
								if(!"".equals(object2.getJSONArray("value"))) {
									JSONArray jArray = object2.getJSONArray("value");
									if(jArray.size()>0) {
										if(!jArray.contains(model2.getRelationShapeId())) {
											jArray.add(model2.getRelationShapeId());
										}
									}
								}
							}
						}
					}
				}
			}
		}
		if(shape.get("attributesJsonArray") != null) {
			JSONArray attributesJsonArray = shape.getJSONArray("attributesJsonArray");
			for(int i=0;i<attributesJsonArray.size();i++) {
				JSONObject object2 = attributesJsonArray.getJSONObject(i);
				if(object2!=null && !"null".equals(object2.toString()) 
						&& object2.getString("id").equals(model2.getAttrId())) {
					if(!"".equals(object2.getJSONArray("value"))) {
						JSONArray jArray = object2.getJSONArray("value");
						if(jArray.size()>0) {
							if(!jArray.contains(model2.getRelationShapeId())) {
								jArray.add(model2.getRelationShapeId());
							}
						}
					}
				}
			}
		}
		return shape;
	}

	
	/**
	 * 对指定wsid所有流程文件进行分析，逐个检查关联数据是否有丢失
	 * 返回的json数据包含：流程id，流程名字+版本，元素id，元素名字，属性id，关联id，关联名字
	 * 
	 * @param wsId
	 * @return
	 */

	public String checkAndRepairShapeRelation(String wsId) {
		// Scans every file of workspace wsId for relation attribute values with no matching
		// relation record. A first pass maps each shape id to its file id and name, across all
		// non-default files that have a file path. A second pass reads each shape's relation
		// attributes, and every value missing from the cached records for that file, shape and
		// attribute becomes a candidate record with a fresh UUID. Values that are not arrays go to
		// errorData. The response gives "normal" or "exception", the count, and the candidates
		// under lossData for shapeRelationRestore.
		ResponseObject ro = ResponseObject.newOkResponse();
		long startTime = System.currentTimeMillis();
		PALRepositoryCache.getCache();
		Iterator<PALRepositoryModel> models = PALRepositoryCache.getByWsId(wsId);
		Map<String,String> shapeIdMap = new HashMap<>();//元素id与所在文件id的对应关系
		Map<String,String> shapeNameMap = new HashMap<>();//元素id与元素名字的对应关系
		while(models.hasNext()) {
			PALRepositoryModel model = models.next();
			if(model == null) {
				continue;
			}
			else if("default".equals(model.getMethodId())) {
				continue;
			}
			if(model.getFilePath()==null || "".equals(model.getFilePath())) {
				continue;
			}
			List<Map<String, Object>> list2 = CoeDesignerUtil.getShapeMessageJson2(model.getId());// 根据流程文件路径查询所在流程文件数据
			if(list2 == null || list2.size() == 0) {
				continue;
			}
			for (Map<String, Object> map : list2) {// 遍历元素数据
				if (map == null) {
					continue;
				}
				// A shape id found in several files keeps the file seen last.
				shapeIdMap.put((String)map.get("id"),model.getId());
				shapeNameMap.put((String)map.get("id"),(String)map.get("name"));
			}
		}
		
		System.out.println("节点个数："+shapeIdMap.size());
		System.out.println("查询时长："+(System.currentTimeMillis()-startTime)+"ms");

		System.out.println("查询数据库中被删除的节点关联数据");
		PALRepositoryCache.getCache();
		Iterator<PALRepositoryModel> list = PALRepositoryCache.getByWsId(wsId);
		int count = 0;
		JSONArray result = new JSONArray();
		JSONArray dataError = new JSONArray();
		
		while (list.hasNext()) {
			PALRepositoryModel model = list.next();
			if(model == null) {
				continue;
			}
			else if("default".equals(model.getMethodId())) {
				continue;
			}
			if(model.getFilePath()==null || "".equals(model.getFilePath())) {
				continue;
			}
			List<Map<String, Object>> list2 = CoeDesignerUtil.getShapeMessageJson2(model.getId());// 根据流程文件路径查询所在流程文件数据
			if(list2 == null || list2.size() == 0) {
				continue;
			}
			for (Map<String, Object> map : list2) {// 遍历元素数据
				if (map == null) {
					continue;
				}
				JSONObject attr = (JSONObject) map.get("attributes");// 取出属性数据
				if (attr == null || attr.isEmpty()) {// 判断是否有属性数据
					continue;
				} else if(attr.containsKey("attributesJsonArray")) {
					JSONArray attrJson = attr.getJSONArray("attributesJsonArray");
					for(int i=0;i<attrJson.size();i++) {
						JSONObject object = attrJson.getJSONObject(i);
						if(object == null || "null".equals(object.toString())) {
							continue;
						}
						String id = object.getString("id");
						String type = object.getString("type");
						if ("relation".equals(type)) {
							Object value = object.get("value");
							// An empty-string value is skipped; any other value that is not a
							// JSONArray is reported as unparseable.
							if("".equals(value)) {// 判断值是否有效
								continue;
							}else {
								if(!(value instanceof JSONArray)) {
									JSONObject dataErrorObj = new JSONObject();
									dataErrorObj.put("msg", "模型源文件关系属性格式无法解析");
									dataErrorObj.put("id", model.getId());
									dataErrorObj.put("name", model.getName()+" "+VersionUtil.getVersionStrV(model.getVersion()));
									dataErrorObj.put("shapeId", map.get("id"));//获取到元素的id
									dataErrorObj.put("shapeName", map.get("name"));//获取到元素的名字
									dataErrorObj.put("attrId", id);//获取属性id
									
									dataError.add(dataErrorObj);
									
									continue;
								}
								JSONArray values = (JSONArray)value;
								List<DesignerShapeRelationModel> relationModels = DesignerShapeRelationCache.getListByAttrId(model.getId(),(String)map.get("id"), id);
								for(int j=0;j<values.size();j++) {
									String v = values.getString(j);
									boolean flag = true;
									for(DesignerShapeRelationModel designerShapeRelationModel : relationModels) {
										// Records are matched by relation shape id only; for
										// example, values ["a","b"] with one record for "a" make
										// "b" a candidate.
										if(designerShapeRelationModel.getRelationShapeId().equals(v)) {
											flag = false;
											break;
										}
									}
									if(flag) {//如果该值在数据库中不存在，则记录为丢失数据
										JSONObject object2 = new JSONObject();
										object2.put("processId", model.getId());
										object2.put("processName", model.getName());
										object2.put("processVer", VersionUtil.getVersionStr(model.getVersion()));
										object2.put("id", UUIDGener.getUUID());
										object2.put("fileId", model.getId());
										object2.put("shapeId", (String)map.get("id"));
										object2.put("shapeText", (String) map.get("name"));
										object2.put("attrId", id);
										object2.put("relationShapeId", v);
										String relationFileId = "";
										String relationShapeText = "";
										// For rear_process and lead_process the value is a
										// repository id: the relation file becomes that
										// repository's parent id and the text becomes its name.
										// Other values are shape ids resolved through the
										// first-pass maps. A candidate whose relation file cannot
										// be resolved is dropped and not counted.
										if("rear_process".equals(id) || "lead_process".equals(id)) {
											PALRepositoryModel model2 = (PALRepositoryModel) PALRepositoryCache.getCache().get(v);
											if(model2!=null) {
												relationFileId = model2.getParentId();
												relationShapeText = model2.getName();
											}
										}else {
											relationFileId = shapeIdMap.get(v);
											relationShapeText = shapeNameMap.get(v);
										}
										if(relationFileId == null || "".equals(relationFileId)) {
											continue;
										}else {
											count++;
											object2.put("relationFileId", relationFileId);
											object2.put("relationShapeText", relationShapeText);
											result.add(object2);
										}
										
									}
								}
								
							}
						}
					}
				}
			}
		}
		System.out.println("被删除个数"+count);
		if(count == 0) {
			ro.put("result", "normal");
		}else {
			ro.put("result", "exception");
		}
		ro.put("count", count);
		ro.put("lossData", result);
		ro.put("errorData", dataError);
		System.out.println("被删除数据：");
		System.out.println(result.toString());
		System.out.println("解析失败模型：");
		System.out.println(dataError.toString());
		return ro.toString();
	}
	/**
	 * 根据传过来的数据，直接恢复关联数据
	 * @param lossData
	 * @return
	 */
	public String shapeRelationRestore(String lossData) {
		// Inserts, in one batch, the records posted back from checkAndRepairShapeRelation's
		// lossData, keeping their ids. Status 1 means an empty array (nothing to restore) and
		// answers ok, 2 means barchInsert returned true, and 3 means it returned false; only 3
		// answers error. Null or empty entries are skipped, so an array of empty objects still
		// calls barchInsert with an empty list.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray array = JSONArray.parseArray(lossData);
		int status = 0;//1表示没有可以恢复的数据，2表示恢复成功，3表示恢复失败
		if(!array.isEmpty() && array.size()>0) {
			List<DesignerShapeRelationModel> list = new ArrayList<>();
			for(int i=0;i<array.size();i++) {
				JSONObject object = array.getJSONObject(i);
				if(object == null || object.isEmpty()) {
					continue;
				}
				DesignerShapeRelationModel model = new DesignerShapeRelationModel();
				model.setId(object.getString("id"));
				model.setFileId(object.getString("fileId"));
				model.setShapeId(object.getString("shapeId"));
				model.setShapeText(object.getString("shapeText"));
				model.setAttrId(object.getString("attrId"));
				model.setRelationFileId(object.getString("relationFileId"));
				model.setRelationShapeId(object.getString("relationShapeId"));
				model.setRelationShapeText(object.getString("relationShapeText"));
				list.add(model);
			}
			DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
			boolean flag = dao.barchInsert(list);
			if(flag) {
				status = 2;
			}else {
				status = 3;
			}
		}else {
			status = 1;
		}
		if(status == 1) {
			ro.put("result", "ok");
			ro.put("msg", "没有需要恢复的数据");
		}else if(status == 2) {
			ro.put("result", "ok");
			ro.put("msg", "恢复成功");
		}else {
			ro.put("result", "error");
			ro.put("msg", "恢复失败");
		}
		return ro.toString();
	}
	
	/**
	 * Applies a batch of designer changes to the relation records of file uuid. messages maps
	 * shape ids to objects with an action and a name, and shapes without a relation in either
	 * direction are ignored. For created or updated shapes, the name is written as shape text
	 * where they are the source and as relation text where they are the target. Removed shapes
	 * have their records deleted through batchDeleteByShapeId, and deletes run before updates.
	 */
	public void updateDesignerRelationText(String uuid,String messages) {
		Map<String,String> updateMap = new HashMap<>();
		Map<String,String> deleteMap = new HashMap<>();
		JSONObject mesageObject = JSONObject.parseObject(messages);
		Iterator<String> iterator = mesageObject.keySet().iterator();
		while(iterator.hasNext()) {
			String shapeId = iterator.next();
			JSONObject shape = JSONObject.parseObject(mesageObject.getString(shapeId));
			if(!DesignerShapeRelationCache.getByRelationShapeId(uuid, shapeId).hasNext() && !DesignerShapeRelationCache.getByShapeId(uuid, shapeId).hasNext()) {
				continue;
			}
			if("create".equals(shape.getString("action")) || "update".equals(shape.getString("action"))) {
				updateMap.put(shapeId, shape.getString("name"));
			}
			if("remove".equals(shape.getString("action"))) {
				deleteMap.put(shapeId, shape.getString("name"));
			}	
		}
		
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		if(!deleteMap.isEmpty()) {
			dao.batchDeleteByShapeId(uuid, deleteMap);
		}
		if(!updateMap.isEmpty()) {
			dao.batchUpdateByShapeId(uuid, updateMap);
			dao.batchUpdateByRelationShapeId(uuid, updateMap);
		}
	}
	
	/**
	 * Stores an address-type attribute. Old records for the attribute are deleted, then value is
	 * split on single spaces and each non-empty piece becomes a record whose relation shape id is
	 * that id and whose relation file id is the shared constant. Example: "u1  u2" splits into
	 * "u1", "", "u2" and stores two records. The relation text is the department name for
	 * deptAddress, the user name for userAddress, and empty for any other type.
	 */
	public String saveAddressShapeData(String data) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject object = JSONObject.parseObject(data);
		String fileId = object.getString("uuid");
		String shapeId = object.getString("shapeId");
		String attrId = object.getString("attrId");
		String addressType = object.getString("addressType");
		String value = object.getString("value");
		String shapeText = object.getString("shapeText");
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		dao.deleteByAttrId(fileId, shapeId, attrId);
		List<DesignerShapeRelationModel> modelList = new ArrayList<DesignerShapeRelationModel>();
		if(!UtilString.isEmpty(value)) {
			String[] values = value.split(" ");
			for(String str : values) {
				if(!UtilString.isEmpty(str)) {
					DesignerShapeRelationModel shapeRelationModel = new DesignerShapeRelationModel();
					shapeRelationModel.setId(UUIDGener.getUUID());
					shapeRelationModel.setFileId(fileId);
					shapeRelationModel.setShapeId(shapeId);
					shapeRelationModel.setShapeText(shapeText);		
					shapeRelationModel.setAttrId(attrId);
					shapeRelationModel.setRelationFileId("00000000-0000-0000-0000-000000000000");
					shapeRelationModel.setRelationShapeId(str);
					String relationShapeText = "";
					if("deptAddress".equals(addressType)) {
						relationShapeText = SDK.getORGAPI().getDepartmentById(str).getName();
					}
					if("userAddress".equals(addressType)) {
						relationShapeText = SDK.getORGAPI().getUser(str).getUserName();
					}
					shapeRelationModel.setRelationShapeText(relationShapeText);
					modelList.add(shapeRelationModel);
				}
			}
		}
		if(modelList.size() > 0) {
			dao.barchInsert(modelList);
		}
		return ro.toString();
	}
	
	
	/**
	 * Reverse of saveAddressShapeData: for each attribute id in objIds it returns the relation
	 * shape ids of the cached records joined by single spaces. Two records "u1" and "u2" give "u1
	 * u2", and an attribute without records maps to "".
	 */
	public String getAddressShape(String objIds,String shapeId,String uuid) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject object = new JSONObject();
		JSONArray array = JSONArray.parseArray(objIds);
		if(!array.isEmpty()) {
			for(int i=0;i<array.size();i++) {
				String objId = array.getString(i);
				List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(uuid, shapeId, objId);
				StringBuilder ids = new StringBuilder();
				if(list != null) {
					for(int j=0;j<list.size();j++) {
						ids.append(list.get(j).getRelationShapeId());
						if(j<list.size()-1) {
							ids.append(" ");
						}
					}
				}
				object.put(objId, ids.toString());
			}
		}
		ro.put("data", object);
		return ro.toString();
	}
	
	/**
	 * Like getAddressShape, but resolves the ids to names for the given type: user names for
	 * userAddress, department names for deptAddress. Each name is followed by a space, so the text
	 * ends with one, and ids that are not found are skipped. idSet is cleared after each attribute
	 * so ids do not carry into the next, and any other type yields empty strings.
	 */
	public String getAddressNames(String objIds, String shapeId, String uuid,String type) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject object = new JSONObject();
		JSONArray array = JSONArray.parseArray(objIds);
		Set<String> idSet = new HashSet<>();
		if (!array.isEmpty()) {
			for (int i = 0; i < array.size(); i++) {
				String objId = array.getString(i);
				List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(uuid, shapeId, objId);
				if (list != null) {
					for (int j = 0; j < list.size(); j++) {
						idSet.add(list.get(j).getRelationShapeId());
					}
				}
				StringBuilder sb = new StringBuilder();
				if("userAddress".equals(type)) {
					Iterator<String> iterator = idSet.iterator();
					while(iterator.hasNext()) {
						String id = iterator.next();
						UserModel user = SDK.getORGAPI().getUser(id);
						if(user != null) {
							sb.append(user.getUserName()).append(" ");
						}
					}
				}
				
				if("deptAddress".equals(type)) {
					Iterator<String> iterator = idSet.iterator();
					while(iterator.hasNext()) {
						String id = iterator.next();
						DepartmentModel model = SDK.getORGAPI().getDepartmentById(id);
						if(model!=null) {
							sb.append(model.getName()).append(" ");
						}
					}
				}
				
				object.put(objId, sb.toString());
				idSet.clear();
			}
		}
		ro.put("data", object);
		return ro.toString();

	}

	/**
	 * Builds the organization picker page for one shape attribute. ref's scope string decides
	 * which roots appear: organization for department or user, then position and role, each
	 * unselectable and loaded lazily through getAwsOrgTreeData. Preselected items come from the
	 * attribute's records whose relation file and shape ids both equal the constant written by
	 * saveAwsOrgRelevance. Their relation text is parsed as a JSON object with type and id, the
	 * name is refreshed from the org API, and each entity is kept once.
	 */
	public String getAwsOrgPortal(String wsId, String fileId, String shapeId, String attrId, String ref) {
		Map<String,Object> map = new HashMap<>();
		JSONObject refObj = JSONObject.parseObject(ref);
		map.put("wsId", wsId);
		map.put("shapeId", shapeId);
		map.put("attrId", attrId);
		map.put("fileId", fileId);
		map.put("sid", _uc.getSessionId());
		map.put("refObj", refObj);
		
		JSONArray treeData = new JSONArray();
		String scope = refObj.getString("scope");
		// scope is tested by substring, so "department,user" adds the organization root only once.
		if(scope.contains("department") || scope.contains("user")) {
			JSONObject org = new JSONObject();
			org.put("id", "aws_node_org");
			org.put("name", I18nRes.findValue("_bpm.platform", "组织"));
			org.put("open", false);
			org.put("nocheck", true);
			org.put("type", "orgRoot");
			org.put("uuid", "orgRoot");

			JSONObject iconFont = new JSONObject();
			iconFont.put("code", "&#59208;");
			iconFont.put("color", "rgb(230, 155, 67)");
			org.put("iconFont", iconFont);
			treeData.add(org);
		}
		if(scope.contains("position")) {
			JSONObject position = new JSONObject();
			position.put("id", "aws_node_position");
			position.put("name", I18nRes.findValue("_bpm.platform", "岗位"));
			position.put("open", false);
			position.put("nocheck", true);
			position.put("type", "positionRoot");
			position.put("uuid", "positionRoot");

			JSONObject iconFont = new JSONObject();
			iconFont.put("code", "&#59208;");
			iconFont.put("color", "rgb(230, 155, 67)");
			position.put("iconFont", iconFont);
			treeData.add(position);
		}
		
		if(scope.contains("role")) {
			JSONObject role = new JSONObject();
			role.put("id", "aws_node_role");
			role.put("name", I18nRes.findValue("_bpm.platform", "角色"));
			role.put("open", false);
			role.put("nocheck", true);
			role.put("type", "roleRoot");
			role.put("uuid", "roleRoot");

			JSONObject iconFont = new JSONObject();
			iconFont.put("code", "&#59208;");
			iconFont.put("color", "rgb(230, 155, 67)");
			role.put("iconFont", iconFont);
			treeData.add(role);
		}
		
		//获取选中数据
		JSONObject checkedList = new JSONObject();
		Iterator<DesignerShapeRelationModel> modelIterator = DesignerShapeRelationCache.getByAttrId(fileId, shapeId, attrId);
		Set<String> filter = new HashSet<>();
		if(modelIterator != null) {
			while(modelIterator.hasNext()) {
				DesignerShapeRelationModel model = modelIterator.next();
				if("00000000-0000-0000-0000-000000000000".equals(model.getRelationFileId())
						&& "00000000-0000-0000-0000-000000000000".equals(model.getRelationShapeId())) {
					// An entry whose entity is not found, or whose type is outside the scope, is
					// left out of checkedList.
					JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
					boolean flag =false;
					if(scope.contains("department") && "department".equals(object.getString("type"))) {
						DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
						if(dept != null && !filter.contains(dept.getId())) {
							flag = true;
							object.put("name", dept.getName());
							filter.add(dept.getId());
						}
					}
					if(scope.contains("user") && "user".equals(object.getString("type"))) {
						UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
						if(user != null && !filter.contains(user.getUID())) {
							flag = true;
							object.put("name", user.getUserName());
							filter.add(user.getUID());
						}
					}
					// Positions and roles are both looked up with getRoleById. filter is shared
					// between them, so an id already taken as a position is not added again as a
					// role.
					if(scope.contains("position") && "position".equals(object.getString("type"))) {
						RoleModel roleModel = SDK.getORGAPI().getRoleById(object.getString("id"));
						if(roleModel != null && !filter.contains(roleModel.getId())) {
							flag = true;
							object.put("name", roleModel.getName());
							filter.add(roleModel.getId());
						}
					}
					
					if(scope.contains("role") && "role".equals(object.getString("type"))) {
						RoleModel roleModel = SDK.getORGAPI().getRoleById(object.getString("id"));
						if(roleModel != null && !filter.contains(roleModel.getId())) {
							flag = true;
							object.put("name", roleModel.getName());
							filter.add(roleModel.getId());
						}
					}
					if(flag) {
						checkedList.put(object.getString("id"), object);
					}
				}
			}
		}
		
		map.put("treeData", treeData);
		map.put("checkedList", checkedList);
		
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.repository.designer.shapes.aws.org.htm", map);
	}
	
	/**
	 * True for null or zero-size lists; used to guard org API results before iterating them.
	 */
	private boolean isEmpty(List<?> list){
		if(list == null || list.size() == 0)
			return true;
		return false;
	}
	
	/**
	 * Lazy-load dispatcher for the organization picker. type names the level being expanded, pid
	 * is the parent node id copied into the children, and uuid is the entity id or category name.
	 * orgRoot lists only the session user's company, and unknown types return an empty array.
	 */
	public String getAwsOrgTreeData(String pid, String uuid, String type, String scope, boolean multiple) {
		JSONArray data = new JSONArray();
		switch (type) {
			case "orgRoot": {// 组织
				data = getCompanyTree();
				break;
			}
			case "company": {// 公司
				data = getDepartmentByCompany(pid, uuid, scope, multiple);
				break;
			}
			case "department": {// 部门
				data = getDepartmentByParent(pid, uuid, scope, multiple);
				break;
			}
			
			case "roleRoot": {// 角色总分组
				data = getRoleGroupTree();
				break;
			}
			case "roleGroup": {// 角色分组
				data = getRoleByGroupId(pid, uuid, scope, multiple);
				break;
			}
			case "positionRoot": {// 岗位总分组
				data = getPositionGroupTree();
				break;
			}
			case "positionGroup": {// 岗位分组
				data = getPositionByGroupId(pid, uuid, scope, multiple);
				break;
			}
		}
		return data.toString();
	}

	/**
	 * 获取组织树数据，组织根节点下只显示当前用户有管理权限的公司
	 */
	public String getPermAwsOrgTreeData(String pid, String uuid, String type, String scope, boolean multiple) {
		// Same as getAwsOrgTreeData except that orgRoot expands to the companies the user belongs
		// to or administers, as given by getValidPermCompany.
		JSONArray data = new JSONArray();
		switch (type) {
			case "orgRoot": {// 组织
				data = getValidPermCompany(_uc);
				break;
			}
			case "company": {// 公司
				data = getDepartmentByCompany(pid, uuid, scope, multiple);
				break;
			}
			case "department": {// 部门
				data = getDepartmentByParent(pid, uuid, scope, multiple);
				break;
			}
			
			case "roleRoot": {// 角色总分组
				data = getRoleGroupTree();
				break;
			}
			case "roleGroup": {// 角色分组
				data = getRoleByGroupId(pid, uuid, scope, multiple);
				break;
			}
			case "positionRoot": {// 岗位总分组
				data = getPositionGroupTree();
				break;
			}
			case "positionGroup": {// 岗位分组
				data = getPositionByGroupId(pid, uuid, scope, multiple);
				break;
			}
		}
		return data.toString();
	}
	
	
	/**
	 * Lists the positions (roleType 1) of role group uuid as seen in CompanyWeb's organization
	 * tree for user me. Role ids are recovered by removing the AWS_NODE_OR_ID_ prefix from the
	 * tree node ids. nocheck is set to !multiple, so the nodes are selectable only in multi-select
	 * mode.
	 */
	public JSONArray getValidPermPositionByGroup(UserContext me, String pid, String uuid, boolean multiple) {
		JSONArray result = new JSONArray();
		JSONObject object = new JSONObject();
		//获取所有的角色
		object.put("showRole", true);
		String arr = new CompanyWeb(me).getOrganizationTreeJsonData("RoleGroup", uuid, "", "AWS_NODE_RG_ID_" + new MD5().toDigest(uuid), object);
		JSONArray roleArr = JSONArray.parseArray(arr);
		//过滤角色
		for(int i=0;i<roleArr.size();i++){
			JSONObject roleObj = roleArr.getJSONObject(i);
			int roleType = roleObj.getInteger("roleType");
			if(roleType == 1) {//岗位
				String id = roleObj.getString("id").replace("AWS_NODE_OR_ID_", "");
				RoleModel model = SDK.getORGAPI().getRoleById(id);
				JSONObject obj = new JSONObject();
				obj.put("id", "aws_node_position_" + model.getId());
				obj.put("pid", pid);
				obj.put("uuid", model.getId());
				obj.put("name", model.getName());
				obj.put("nocheck", !multiple);
				obj.put("type", "position");

				JSONObject iconFont = new JSONObject();
				iconFont.put("code", "&#xec78;");
				iconFont.put("color", "#008ED5");
				obj.put("iconFont", iconFont);
				result.add(obj);
			}
		}
		return result;
	}
	
	/**
	 * Builds position group nodes from the role groups in the user's organization tree. For every
	 * group, each roleType 1 role in that category adds a node whose id, uuid and name use the
	 * role's name, so a group with several positions yields several nodes.
	 */
	public JSONArray getValidPermPositionGroup(UserContext me) {
		JSONArray result = new JSONArray();
		JSONObject object = new JSONObject();
		//获取所有的角色
		object.put("showRole", true);
		String arr = new CompanyWeb(me).getOrganizationTreeJsonData("RoleRoot", "", "", "AWS_NODE_RT_ID_Role", object);
		JSONArray roleGroupArr = JSONArray.parseArray(arr);
		//遍历角色分组中的岗位
		for(int i=0;i<roleGroupArr.size();i++) {
			JSONObject o1 = roleGroupArr.getJSONObject(i);
			String groupName = o1.getString("groupName");
			List<RoleModel> roleModels = SDK.getORGAPI().getRolesByCategory(groupName);
			for(RoleModel model : roleModels) {
				if(model.getRoleType() == 1) {// 岗位
					JSONObject obj = new JSONObject();
					obj.put("id", "aws_node_positionGroup_" + model.getName());
					obj.put("pid", "aws_node_position");
					obj.put("uuid", model.getName());
					obj.put("name", model.getName());
					obj.put("nocheck", true);
					obj.put("open", false);
					obj.put("type", "positionGroup");

					JSONObject iconFont = new JSONObject();
					iconFont.put("code", "&#58995;");
					iconFont.put("color", "rgb(230, 155, 67)");
					obj.put("iconFont", iconFont);
					result.add(obj);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Role counterpart of getValidPermPositionByGroup: keeps roleType 0 and emits role nodes with
	 * the role icon color.
	 */
	public JSONArray getValidPermRoleByGroup(UserContext me, String pid, String uuid, boolean multiple) {
		JSONArray result = new JSONArray();
		JSONObject object = new JSONObject();
		//获取所有的角色
		object.put("showRole", true);
		String arr = new CompanyWeb(me).getOrganizationTreeJsonData("RoleGroup", uuid, "", "AWS_NODE_RG_ID_" + new MD5().toDigest(uuid), object);
		JSONArray roleArr = JSONArray.parseArray(arr);
		//过滤角色
		for(int i=0;i<roleArr.size();i++){
			JSONObject roleObj = roleArr.getJSONObject(i);
			int roleType = roleObj.getInteger("roleType");
			if(roleType == 0) {
				String id = roleObj.getString("id").replace("AWS_NODE_OR_ID_", "");
				RoleModel model = SDK.getORGAPI().getRoleById(id);
				JSONObject obj = new JSONObject();
				obj.put("id", "aws_node_role_" + model.getId());
				obj.put("pid", pid);
				obj.put("uuid", model.getId());
				obj.put("name", model.getName());
				obj.put("nocheck", !multiple);
				obj.put("type", "role");

				JSONObject iconFont = new JSONObject();
				iconFont.put("code", "&#xec78;");
				iconFont.put("color", "#555");
				obj.put("iconFont", iconFont);
				result.add(obj);
			}
		}
		return result;
	}
	
	/**
	 * Role counterpart of getValidPermPositionGroup: one node for each roleType 0 role in each
	 * group, named after the role.
	 */
	public JSONArray getValidPermRoleGroup(UserContext me) {
		JSONArray result = new JSONArray();
		JSONObject object = new JSONObject();
		//获取所有的角色
		object.put("showRole", true);
		String arr = new CompanyWeb(me).getOrganizationTreeJsonData("RoleRoot", "", "", "AWS_NODE_RT_ID_Role", object);
		JSONArray roleGroupArr = JSONArray.parseArray(arr);
		//遍历角色分组中的角色
		for(int i=0;i<roleGroupArr.size();i++) {
			JSONObject o1 = roleGroupArr.getJSONObject(i);
			String groupName = o1.getString("groupName");
			List<RoleModel> roleModels = SDK.getORGAPI().getRolesByCategory(groupName);
			for(RoleModel model : roleModels) {
				if(model.getRoleType() == 0) {
					JSONObject obj = new JSONObject();
					obj.put("id", "aws_node_roleGroup_" + model.getName());
					obj.put("pid", "aws_node_role");
					obj.put("uuid", model.getName());
					obj.put("name", model.getName());
					obj.put("nocheck", true);
					obj.put("open", false);
					obj.put("type", "roleGroup");

					JSONObject iconFont = new JSONObject();
					iconFont.put("code", "&#58995;");
					iconFont.put("color", "rgb(230, 155, 67)");
					obj.put("iconFont", iconFont);
					result.add(obj);
				}
			}
		}
		return result;
	}
	
	/**
	 * Children of department uuid from CompanyWeb's tree for user me. Department entries give
	 * their id in param1 and become department nodes, selectable only when scope contains
	 * "department" and multiple is true. User entries become user nodes unless the user is missing
	 * or closed, with their own icon color for managers, and departmentRole entries add no node.
	 */
	public JSONArray getValidPermDepartmentByParent(UserContext me, String pid, String uuid, String scope, boolean multiple) {
		JSONArray result = new JSONArray();
		JSONObject object = new JSONObject();
		object.put("showRole", true);
		String arr = new CompanyWeb(me).getOrganizationTreeJsonData("Department", uuid, "", "AWS_NODE_OD_ID_" + uuid, object);
		JSONArray deptArr = JSONArray.parseArray(arr);
		for(int i=0;i<deptArr.size();i++) {
			JSONObject o1 = deptArr.getJSONObject(i);
			String objType = o1.getString("type");
			if("Department".equals(objType)) {
				String id = o1.getString("param1");
				DepartmentModel model = SDK.getORGAPI().getDepartmentById(id);
				JSONObject obj = new JSONObject();
				obj.put("id", "aws_node_department_" + model.getId());
				obj.put("pid", pid);
				obj.put("uuid", model.getId());
				obj.put("name", model.getName());
				obj.put("nocheck", !scope.contains("department") || !multiple);
				obj.put("open", false);
				obj.put("type", "department");

				JSONObject iconFont = new JSONObject();
				iconFont.put("code", "&#59318;");
				iconFont.put("color", "#555");
				obj.put("iconFont", iconFont);
				
				result.add(obj);
			}else if("departmentRole".equals(objType)) {
				o1.getString("param1");
			}else if("User".equals(objType)) {
				String uid = o1.getString("uid");
				UserModel model = SDK.getORGAPI().getUser(uid);
				if(model != null&&!model.isClosed()) {
					JSONObject obj = new JSONObject();
					obj.put("id", "aws_node_user_" + model.getUID());
					obj.put("pid", pid);
					obj.put("uuid", model.getUID());
					obj.put("name", model.getUserName());
					obj.put("nocheck", !multiple);
					obj.put("type", "user");
					
					if (model.isManager()) {
						JSONObject iconFont = new JSONObject();
						iconFont.put("code", "&#58939;");
						iconFont.put("color", "#E8574E");
						obj.put("iconFont", iconFont);
					} else {
						JSONObject iconFont = new JSONObject();
						iconFont.put("code", "&#58939;");
						iconFont.put("color", "#555");
						obj.put("iconFont", iconFont);
					}
					result.add(obj);
				}
			}
		}
		return result;
	}
	
	/**
	 * Top-level departments of company uuid from CompanyWeb's tree. Every entry is treated as a
	 * department with its id in param1, using the same selectability rule as
	 * getValidPermDepartmentByParent.
	 */
	public JSONArray getValidPermDepartmentByCompany(UserContext me, String pid, String uuid, String scope, boolean multiple) {
		JSONArray result = new JSONArray();
		JSONObject object = new JSONObject();
		object.put("showRole", true);
		String arr = new CompanyWeb(me).getOrganizationTreeJsonData("Company", uuid, "", "AWS_NODE_OC_ID_" + uuid, object);
		JSONArray deptArr = JSONArray.parseArray(arr);
		for(int i=0;i<deptArr.size();i++) {
			JSONObject deptObj = deptArr.getJSONObject(i);
			String id = deptObj.getString("param1");
			DepartmentModel model = SDK.getORGAPI().getDepartmentById(id);
			JSONObject obj = new JSONObject();
			obj.put("id", "aws_node_department_" + model.getId());
			obj.put("pid", pid);
			obj.put("uuid", model.getId());
			obj.put("name", model.getName());
			obj.put("nocheck", !scope.contains("department") || !multiple);
			obj.put("open", false);
			obj.put("type", "department");

			JSONObject iconFont = new JSONObject();
			iconFont.put("code", "&#59318;");
			iconFont.put("color", "#555");
			obj.put("iconFont", iconFont);
			
			result.add(obj);
		}
		return result;
	}
	/**
	 * Checks whether userId falls under any access-control assignment for the resource. Company
	 * assignments match the user's main or concurrent companies, and department assignments match
	 * through the department's user list. User assignments match by id, and role assignments match
	 * through the user's main role or the role's user list. The first match returns true, and
	 * having no assignments returns false.
	 */
	public boolean hasAC(String userId, String resourceId, String resourceType) {
		List<AccessControlModel> acList = Cache.iteratorToList(AccessControlCache.getACList(resourceType, resourceId));
		for(AccessControlModel acModel : acList) {
			//公司
			if("company".equals(acModel._assignmentType)) {
				if(SDK.getORGAPI().getCompanyByUser(userId).getId().equals(acModel._assignmentId)) {
					return true;
				}
				List<String> companyIdList = SDK.getORGAPI().getConcurrentlyCompanyId(userId);
				for(String companyId : companyIdList) {
					if(companyId.equals(acModel._assignmentId)) {
						return true;
					}
				}
				
			//部门
			}else if("department".equals(acModel._assignmentType)) {
				if(SDK.getORGAPI().getDepartmentByUser(userId).equals(acModel._assignmentId)) {
					return true;
				}
				List<UserModel> userList = SDK.getORGAPI().getAllUsersByDepartment(acModel._assignmentId);
				for(UserModel user : userList) {
					if(user.getUID().equals(userId)) {
						return true;
					}
				}
				
			//用户
			}else if("user".equals(acModel._assignmentType)) {
				if(userId.equals(acModel._assignmentId)) {
					return true;
				}
			//角色
			}else if("role".equals(acModel._assignmentType)) {
				if(SDK.getORGAPI().getRoleByUser(userId).getId().equals(acModel._assignmentId)) {
					return true;
				}
				List<UserModel> userModelList = SDK.getORGAPI().getUsersByRoleWithMap(acModel._assignmentId);
				for(UserModel user : userModelList) {
					if(user.getUID().equals(userId)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Companies shown under the organization root for user me: open, valid companies that are the
	 * user's own company or for which hasAC finds a platform.companyAdmin assignment. Each one is
	 * read again by id and checked once more before its node is emitted.
	 */
	public JSONArray getValidPermCompany(UserContext me) {
		//先判断是否具有公司管理员的权限，过滤属于该公司管理员管辖的公司
		List<String> companyIds = new ArrayList<>();
		JSONArray result = new JSONArray();
		List<CompanyModel> companyModels = SDK.getORGAPI().getCompanys();
		for(CompanyModel company : companyModels) {
			if(company.isClosed() || !company.isValid()) {
				continue;
			}
			if(SDK.getORGAPI().getCompanyByUser(me.getUID()).getId().equals(company.getId())) {//用户所属的公司
				companyIds.add(company.getId());
				continue;
			}
			if(hasAC(me.getUID(), company.getId(), "platform.companyAdmin")) {//公司管理员
				companyIds.add(company.getId());
			}
			
		}
		for(String companyId : companyIds) {
			CompanyModel model = SDK.getORGAPI().getCompanyById(companyId);
			if(!model.isClosed() && model.isValid()) {
				JSONObject com1 = new JSONObject();
				com1.put("id", "aws_node_company_" + model.getId());
				com1.put("pid", "aws_node_org");
				com1.put("uuid", model.getId());
				com1.put("name", model.getName());
				com1.put("nocheck", true);
				com1.put("open", false);
				com1.put("type", "company");

				JSONObject iconFont = new JSONObject();
				iconFont.put("code", "&#59128;");
				iconFont.put("color", "#1296db");
				com1.put("iconFont", iconFont);
				result.add(com1);
			}
		}
		return result;
	}
	
	/**
	 * Positions (roleType 1) of role category uuid as nodes under pid; nocheck is !multiple, so in
	 * single-select trees they cannot be checked.
	 */
	public JSONArray getPositionByGroupId(String pid, String uuid, String scope, boolean multiple) {
		JSONArray data = new JSONArray();
		List<RoleModel> roleList = SDK.getORGAPI().getRolesByCategory(uuid);
		if (!isEmpty(roleList)) {
			for (RoleModel model : roleList) {
				if (model != null) {
					if (model.getRoleType() == 1) { // 岗位
						JSONObject obj = new JSONObject();
						obj.put("id", "aws_node_position_" + model.getId());
						obj.put("pid", pid);
						obj.put("uuid", model.getId());
						obj.put("name", model.getName());
						obj.put("nocheck", !multiple);
						obj.put("type", "position");

						JSONObject iconFont = new JSONObject();
						iconFont.put("code", "&#xec78;");
						iconFont.put("color", "#008ED5");
						obj.put("iconFont", iconFont);
						data.add(obj);
					}
				}
			}
		}
		return data;
	}
	
	/**
	 * Roles (roleType 0) of category uuid, built the same way as getPositionByGroupId.
	 */
	public JSONArray getRoleByGroupId(String pid, String uuid, String scope, boolean multiple) {
		JSONArray data = new JSONArray();
		List<RoleModel> roleList = SDK.getORGAPI().getRolesByCategory(uuid);
		if (!isEmpty(roleList)) {
			for (RoleModel model : roleList) {
				if (model != null) {
					if (model.getRoleType() == 0) { // 角色
						JSONObject obj = new JSONObject();
						obj.put("id", "aws_node_role_" + model.getId());
						obj.put("pid", pid);
						obj.put("uuid", model.getId());
						obj.put("name", model.getName());
						obj.put("nocheck", !multiple);
						obj.put("type", "role");

						JSONObject iconFont = new JSONObject();
						iconFont.put("code", "&#xec78;");
						iconFont.put("color", "#555");
						obj.put("iconFont", iconFont);
						data.add(obj);
					}
				}
			}
		}
		return data;
	}
	
	/**
	 * One position group node for each non-empty role category that holds at least one roleType 1
	 * role; categories with only roles are left out.
	 */
	public JSONArray getPositionGroupTree() {
		JSONArray data = new JSONArray();
		String[] positionCategoryList = RoleCache.getCategoryNames();
		if(positionCategoryList != null && positionCategoryList.length > 0) {
			for(String name : positionCategoryList) {
				if(!UtilString.isEmpty(name)) {
					List<RoleModel> roleList = SDK.getORGAPI().getRolesByCategory(name);
					boolean hasPosition = false;
					if(!isEmpty(roleList)) {
						for(RoleModel model : roleList) {
							if(model != null) {
								if(model.getRoleType() == 1) {// 岗位
									
									hasPosition = true;
								}
							}
						}
					}
					if(hasPosition) {
						JSONObject obj = new JSONObject();
						obj.put("id", "aws_node_positionGroup_" + name);
						obj.put("pid", "aws_node_position");
						obj.put("uuid", name);
						obj.put("name", name);
						obj.put("nocheck", true);
						obj.put("open", false);
						obj.put("type", "positionGroup");

						JSONObject iconFont = new JSONObject();
						iconFont.put("code", "&#58995;");
						iconFont.put("color", "rgb(230, 155, 67)");
						obj.put("iconFont", iconFont);
						data.add(obj);
					}
					
				}
			}
		}
		return data;
	}
	
	/**
	 * Counterpart of getPositionGroupTree for categories that hold at least one roleType 0 role.
	 */
	public JSONArray getRoleGroupTree() {
		JSONArray data = new JSONArray();
		String[] roleCategoryList = RoleCache.getCategoryNames();
		if(roleCategoryList != null && roleCategoryList.length > 0) {
			for(String name : roleCategoryList) {
				if(!UtilString.isEmpty(name)) {
					List<RoleModel> roleList = SDK.getORGAPI().getRolesByCategory(name);
					boolean hasRole = false;
					if(!isEmpty(roleList)) {
						for(RoleModel model : roleList) {
							if(model != null) {
								if(model.getRoleType() == 0) {// 角色
									hasRole = true;
								}
							}
						}
					}
					if(hasRole) {
						JSONObject obj = new JSONObject();
						obj.put("id", "aws_node_roleGroup_" + name);
						obj.put("pid", "aws_node_role");
						obj.put("uuid", name);
						obj.put("name", name);
						obj.put("nocheck", true);
						obj.put("open", false);
						obj.put("type", "roleGroup");

						JSONObject iconFont = new JSONObject();
						iconFont.put("code", "&#58995;");
						iconFont.put("color", "rgb(230, 155, 67)");
						obj.put("iconFont", iconFont);
						data.add(obj);
					}
					
				}
			}
		}
		return data;
	}
	
	/**
	 * Open sub-departments of uuid, then the open users of uuid when scope contains "user".
	 * Departments are selectable only when scope contains "department" and multiple is true; users
	 * are selectable only when multiple is true.
	 */
	public JSONArray getDepartmentByParent(String pid, String uuid, String scope, boolean multiple) {
		//子部门
		JSONArray data = new JSONArray();
		List<DepartmentModel> subDepartmentList = SDK.getORGAPI().getSubDepartments(uuid);
		if(!isEmpty(subDepartmentList)) {
			for(DepartmentModel model : subDepartmentList) {
				if(model != null) {
					if(!model.isClosed()) {
						JSONObject obj = new JSONObject();
						obj.put("id", "aws_node_department_" + model.getId());
						obj.put("pid", pid);
						obj.put("uuid", model.getId());
						obj.put("name", model.getName());
						obj.put("nocheck", !scope.contains("department") || !multiple);
						obj.put("open", false);
						obj.put("type", "department");

						JSONObject iconFont = new JSONObject();
						iconFont.put("code", "&#59318;");
						iconFont.put("color", "#555");
						obj.put("iconFont", iconFont);
						data.add(obj);
					}
					
				}
			}
		}
		
		//获取下面的人员
		if(scope.contains("user")) { //人员
			List<UserModel> userlist = SDK.getORGAPI().getUsersByDepartment(uuid);
			if (!isEmpty(userlist)) {
				for (UserModel model : userlist) {
					if (model != null) {
						if (!model.isClosed()) {
							JSONObject obj = new JSONObject();
							obj.put("id", "aws_node_user_" + model.getUID());
							obj.put("pid", pid);
							obj.put("uuid", model.getUID());
							obj.put("name", model.getUserName());
							obj.put("nocheck", !multiple);
							obj.put("type", "user");
							
							if (model.isManager()) {
								JSONObject iconFont = new JSONObject();
								iconFont.put("code", "&#58939;");
								iconFont.put("color", "#E8574E");
								obj.put("iconFont", iconFont);
							} else {
								JSONObject iconFont = new JSONObject();
								iconFont.put("code", "&#58939;");
								iconFont.put("color", "#555");
								obj.put("iconFont", iconFont);
							}
							data.add(obj);
						}
					}
				}
			}
		}
		return data;
	}
	
	/**
	 * 获取公司下面的顶层部门
	 * @param pid
	 * @param uuid
	 * @param scope
	 * @param multiple
	 * @return
	 */
	public JSONArray getDepartmentByCompany(String pid, String uuid, String scope, boolean multiple) {
		// Open departments of company uuid whose parent department id is "0", which the code
		// treats as directly under the company.
		JSONArray data = new JSONArray();
		List<DepartmentModel> departmentList = DepartmentCache.getListOfCompany(uuid);// 根据公司id获取部门列表
		//遍历部门获取
		if(!isEmpty(departmentList)) {
			for(DepartmentModel model : departmentList) {
				if(model != null) {
					if(model.isClosed()) {
						continue;
					}else if(model.getParentDepartmentId().equals("0")) {//顶层部门
						JSONObject obj = new JSONObject();
						obj.put("id", "aws_node_department_" + model.getId());
						obj.put("pid", pid);
						obj.put("uuid", model.getId());
						obj.put("name", model.getName());
						obj.put("nocheck", !scope.contains("department") || !multiple);
						obj.put("open", false);
						obj.put("type", "department");

						JSONObject iconFont = new JSONObject();
						iconFont.put("code", "&#59318;");
						iconFont.put("color", "#555");
						obj.put("iconFont", iconFont);
						data.add(obj);
					}
				}
			}
		}
		return data;
	}
	
	/**
	 * 获取公司层级数据
	 * @return
	 */
	public JSONArray getCompanyTree() {
		// Returns only the session user's company, as an unselectable, collapsed company node;
		// closed companies are skipped.
		JSONArray data = new JSONArray();
		List<CompanyModel> companys = SDK.getORGAPI().getCompanys();
		if(!isEmpty(companys)) {
			for(CompanyModel company : companys) {
				if(company.isClosed()) {
					continue;
				}
				if(_uc.getCompanyModel().getId().equals(company.getId())) {
					JSONObject com1 = new JSONObject();
					com1.put("id", "aws_node_company_" + company.getId());
					com1.put("pid", "aws_node_org");
					com1.put("uuid", company.getId());
					com1.put("name", company.getName());
					com1.put("nocheck", true);
					com1.put("open", false);
					com1.put("type", "company");

					JSONObject iconFont = new JSONObject();
					iconFont.put("code", "&#59128;");
					iconFont.put("color", "#1296db");
					com1.put("iconFont", iconFont);
					data.add(com1);
				}
			}
		}
		return data;
	}
	
	/**
	 * 获取树子节点
	 * @param uuid
	 * @param type
	 * @return
	 */
	public String getAwsOrgTreeNodeChildData(String uuid, String type) {
		// Returns every descendant of one node in a single flat object keyed by entity id. A
		// company gives each open top-level department and its whole subtree, and a department
		// gives itself and its subtree. A role group gives every role in the category, whatever
		// its role type. Each entry holds id, type and name.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject data = new JSONObject();
		if("company".equals(type)) {
			List<DepartmentModel> departmentList = DepartmentCache.getListOfCompany(uuid);// 根据公司id获取部门列表
			//遍历部门获取
			if(!isEmpty(departmentList)) {
				for(DepartmentModel model : departmentList) {
					if(model.isClosed()) {
						continue;
					}else if(model.getParentDepartmentId().equals("0")) {//顶层部门
						JSONObject obj = new JSONObject();
						obj.put("id", model.getId());
						obj.put("type", "department");
						obj.put("name", model.getName());
						data.put(model.getId(), obj);//返回的数据为部门数据
						// The visited set starts with the department itself, so the walk never
						// comes back to it.
						Set<String> set = new HashSet<>();
						set.add(model.getId());
						getDepartmentAndUser(model.getId(), set, data);
					}
				}
			}
		}
		
		if("department".equals(type)) {
			DepartmentModel model = SDK.getORGAPI().getDepartmentById(uuid);
			if(model != null && !model.isClosed()) {
				JSONObject obj = new JSONObject();
				obj.put("id", model.getId());
				obj.put("type", "department");
				obj.put("name", model.getName());
				data.put(model.getId(), obj);
				Set<String> set = new HashSet<>();
				set.add(model.getId());
				getDepartmentAndUser(model.getId(), set, data);
			}
		}
		
		if("roleGroup".equals(type)) {
			List<RoleModel> list = SDK.getORGAPI().getRolesByCategory(uuid);
			if(!isEmpty(list)) {
				for(RoleModel role : list) {
					JSONObject obj = new JSONObject();
					obj.put("id", role.getId());
					obj.put("type", "role");
					obj.put("name", role.getName());
					data.put(role.getId(), obj);
				}
			}
			
		}
		ro.put("data", data);
		return ro.toString();
	}
	
	/**
	 * Depth-first walk below pid. Each open sub-department not yet in set is recorded, added to
	 * data and walked in turn, and then the open users of pid are added. Users are not put in set,
	 * so a user found in several departments is written again each time under the same key.
	 */
	private void getDepartmentAndUser(String pid, Set<String> set, JSONObject data) {
		//子部门
		List<DepartmentModel> list = SDK.getORGAPI().getSubDepartments(pid);
		//获取部门
		if(!isEmpty(list)) {
			for(DepartmentModel model : list) {
				if(model.isClosed()) {
					continue;
				}else if(set.contains(model.getId())) {
					continue;
				}else {
					set.add(model.getId());
					JSONObject obj = new JSONObject();
					obj.put("id", model.getId());
					obj.put("type", "department");
					obj.put("name", model.getName());
					data.put(model.getId(), obj);
					
					getDepartmentAndUser(model.getId(), set, data);
				}
			}
		}
		
		//获取用户
		List<UserModel> userlist = SDK.getORGAPI().getUsersByDepartment(pid);
		if(!isEmpty(userlist)) {
			for(UserModel model : userlist) {
				if(model.isClosed()) {
					continue;
				}else if(set.contains(model.getUID())) {
					continue;
				}else {
					JSONObject obj = new JSONObject();
					obj.put("id", model.getUID());
					obj.put("type", "user");
					obj.put("name", model.getUserName());
					data.put(model.getUID(), obj);
				}
			}
		}
	}
	/**
	 * 查询树，在输入框中输入文本查询树
	 * @param autoContent
	 * @param wsId
	 * @param ref
	 * @return
	 */
	public String queryAwsOrgTree(String autoContent,String wsId,String ref) {
		// Free-text search over organization entities, using a case-insensitive substring test on
		// names (and on user ids). ref chooses the kinds searched: departments of the session
		// user's company, active users whose department is in that company, roles (type 0) and
		// positions (type 1) from all categories. Department and user hits carry ancestor name and
		// id paths and are dropped when getDepartmentFilePath returns true. Role and position hits
		// use category&gt;name. Results are sorted descending by ui, and isBeyond is always false.
		ResponseObject ro = ResponseObject.newOkResponse();
		List<CoeProcessLevelAutoBean> list = new ArrayList<>();
		
		//查询部门
		List<CompanyModel> companys = SDK.getORGAPI().getCompanys();
		if(!isEmpty(companys)) {
			for(CompanyModel company : companys) {
				if(company.isClosed()) {
					continue;
				}
				if(_uc.getCompanyModel().getId().equals(company.getId())) {
					if(ref.contains("department")) {
						List<DepartmentModel> departmentList = DepartmentCache.getListOfCompany(company.getId());
						//遍历获取是否包含文本数据
						if(!isEmpty(departmentList)) {
							for(DepartmentModel model : departmentList) {
								if(model == null || model.isClosed()) {
									continue;
								}else {
									// Example: autoContent "fin" matches a department named
									// "Finance", because both sides are upper-cased first.
									if(model.getName().toUpperCase().contains(autoContent.toUpperCase())) {
										//保存树数据
										CoeProcessLevelAutoBean bean = new CoeProcessLevelAutoBean();
										bean.setName(model.getName());
										bean.setType("department");
										StringBuilder sBuilder = new StringBuilder();
										StringBuilder idBuilder = new StringBuilder();
										Set<String> idSets = new HashSet<>();
										sBuilder.append(bean.getName());
										idBuilder.append(model.getId());
										idSets.add(model.getId());
										boolean isClosed = false;
										isClosed = getDepartmentFilePath(model, sBuilder, idBuilder, idSets,isClosed);
										if(!isClosed) {
											bean.setUi(sBuilder.toString());
											bean.setValue(idBuilder.toString());
											list.add(bean);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		//查询用户
		if(ref.contains("user")) {
			List<UserModel> userList = UserCache.getActiveList();
			if(!isEmpty(userList)) {
				for(UserModel model : userList) {
					// Users whose department belongs to another company are skipped.
					if(SDK.getORGAPI().getDepartmentById(model.getDepartmentId()).getCompanyId().equals(_uc.getCompanyModel().getId())) {
						if(model.getUserName().toUpperCase().contains(autoContent.toUpperCase()) || model.getUID().toUpperCase().contains(autoContent.toUpperCase())) {
							CoeProcessLevelAutoBean bean = new CoeProcessLevelAutoBean();
							bean.setName(model.getUserName());
							bean.setType("user");
							StringBuilder sBuilder = new StringBuilder();
							StringBuilder idBuilder = new StringBuilder();
							Set<String> idSets = new HashSet<>();
							sBuilder.append(bean.getName());
							idBuilder.append(model.getUID());
							idSets.add(model.getUID());
							DepartmentModel departmentModel = SDK.getORGAPI().getDepartmentById(model.getDepartmentId());
							if (departmentModel != null && !departmentModel.isClosed()) {
								sBuilder.insert(0, departmentModel.getName() + "&gt;");
								idBuilder.insert(0, departmentModel.getId() + ",");
								idSets.add(departmentModel.getId());
								boolean isClosed = false;
								isClosed = getDepartmentFilePath(departmentModel, sBuilder, idBuilder, idSets,isClosed);
								if(!isClosed) {
									bean.setUi(sBuilder.toString());
									bean.setValue(idBuilder.toString());
									list.add(bean);
								}
							}
						}
					}
				}
			}
		}
		//查询角色
		if(ref.contains("role")) {
			List<RoleModel> roleList = SDK.getORGAPI().getRoles();
			if(!isEmpty(roleList)) {
				for(RoleModel model : roleList) {
					if(model != null) {
						if(model.getRoleType() == 0) {//角色类型
							if(model.getName().toUpperCase().contains(autoContent.toUpperCase())) {
								CoeProcessLevelAutoBean bean = new CoeProcessLevelAutoBean();
								bean.setName(model.getName());
								bean.setType("role");
								bean.setUi(new StringBuilder(model.getCategoryName()).append("&gt;").append(model.getName()).toString());
								// For roles and positions, the value is the category name, a
								// comma, then the role id.
								bean.setValue(model.getCategoryName() + "," + model.getId());
								list.add(bean);
							}
						}
					}
				}
			}
		}
		//查询岗位
		if(ref.contains("position")) {
			List<RoleModel> roleList = SDK.getORGAPI().getRoles();
			if(!isEmpty(roleList)) {
				for(RoleModel model : roleList) {
					if(model != null) {
						if(model.getRoleType() == 1) {//岗位类型
							if(model.getName().toUpperCase().contains(autoContent.toUpperCase())) {
								CoeProcessLevelAutoBean bean = new CoeProcessLevelAutoBean();
								bean.setName(model.getName());
								bean.setType("position");
								bean.setUi(new StringBuilder(model.getCategoryName()).append("&gt;").append(model.getName()).toString());
								bean.setValue(model.getCategoryName() + "," + model.getId());
								list.add(bean);
							}
						}
					}
				}
			}
		}
		boolean isBeyond = false;
		if (!isEmpty(list)) {
			Collections.sort(list, new Comparator<CoeProcessLevelAutoBean>() {
				public int compare(CoeProcessLevelAutoBean o1, CoeProcessLevelAutoBean o2) {
					String ui1 = o1.getUi();
					String ui2 = o2.getUi();
					return ui2.compareToIgnoreCase(ui1);
				}
			});
		}
		ro.put("result", JSONArray.toJSON(list));
		ro.put("isBeyond", isBeyond);
		return ro.toString();
	}
	
	/**
	 * 拼接部门的上级路径，返回路径上是否有已关闭的公司或部门
	 * @param model
	 * @param sBuilder
	 * @param idBuilder
	 * @param idSets
	 */
	private boolean getDepartmentFilePath(DepartmentModel model, StringBuilder sBuilder, StringBuilder idBuilder,
			Set<String> idSets, boolean isClosed) {
		// Prepends a department's ancestors to sBuilder and idBuilder. For a top-level department
		// (parent id "0") the company is prepended when it exists and is open; otherwise true is
		// returned. For a nested department an open parent is prepended and the walk continues
		// from it, while a closed parent returns true. The returned value comes from this call's
		// own step up, and a parent id already in idSets stops the walk.
		if(!idSets.contains(model.getParentDepartmentId())) {
			if("0".equals(model.getParentDepartmentId())) {
				CompanyModel companyModel = SDK.getORGAPI().getCompanyById(model.getCompanyId());
				if(companyModel != null && !companyModel.isClosed()) {
					sBuilder.insert(0, companyModel.getName() + "&gt;");
					idBuilder.insert(0, companyModel.getId() + ",");
					idSets.add(companyModel.getId());
					isClosed = false;
				}else {
					isClosed = true;
				}
			}else {
				String pid = model.getParentDepartmentId();
				DepartmentModel parentModel = SDK.getORGAPI().getDepartmentById(pid);
				if (parentModel != null) {
					if(!parentModel.isClosed()) {
						sBuilder.insert(0, parentModel.getName() + "&gt;");
						idBuilder.insert(0, parentModel.getId() + ",");
						idSets.add(parentModel.getId());
						isClosed = false;
						getDepartmentFilePath(parentModel, sBuilder, idBuilder,idSets, isClosed);
					}else {
						isClosed = true;
					}
				}
			}
		}
		return isClosed;
	}
	
	/**
	 * 进行组织关联的保存
	 * @param relationAwsOrg
	 * @param shapeId
	 * @param fileId
	 * @param shapeGroupId
	 * @param attrId
	 * @param shapeText
	 * @return
	 */
	public String saveAwsOrgRelevance(String relationAwsOrg,String shapeId,String fileId,String shapeGroupId,String attrId,String shapeText) {
		// Replaces the organization relations of one shape attribute: old records are deleted,
		// then each selected entity is stored with both relation ids set to the shared constant
		// and its JSON object as relation text. That text is read back by getAwsOrgPortal and
		// getAwsOrgRelevanceName. Insert failures are rethrown as AWSException after the delete
		// has already run. Finally the selection, even when empty or null, is passed to
		// CoeProcessLevelUtil.syncBPAProcessOwner for this file and attribute.
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		//数据先删除，后新增
		dao.deleteByAttrId(fileId, shapeId, attrId);
		//插入记录
		JSONArray array = JSONArray.parseArray(relationAwsOrg);
		if(array != null && !array.isEmpty()) {
			List<DesignerShapeRelationModel> modelList = new ArrayList<DesignerShapeRelationModel>();
			try {
				for(int i=0;i<array.size();i++) {
					JSONObject object = array.getJSONObject(i);
					DesignerShapeRelationModel shapeRelationModel = new DesignerShapeRelationModel();
					shapeRelationModel.setId(UUIDGener.getUUID());
					shapeRelationModel.setFileId(fileId);
					shapeRelationModel.setShapeId(shapeId);
					shapeRelationModel.setShapeText(shapeText);
					shapeRelationModel.setAttrId(attrId);
					shapeRelationModel.setRelationFileId("00000000-0000-0000-0000-000000000000");
					shapeRelationModel.setRelationShapeId("00000000-0000-0000-0000-000000000000");
					shapeRelationModel.setRelationShapeText(object.toString());
					modelList.add(shapeRelationModel);
				}
				if(modelList.size() > 0) {
					dao.barchInsert(modelList);
				}
			} catch (Exception e) {
				throw new AWSException("保存关联属性失败");
			}
		}
		CoeProcessLevelUtil.syncBPAProcessOwner(fileId, attrId, array);

		ResponseObject responseObject = ResponseObject.newOkResponse();
		return responseObject.toString();
	}
	
	/**
	 * 根据组织id显示名字
	 * @param fileId
	 * @param shapeId
	 * @param shapeName
	 * @param shapeCategory
	 * @return
	 */
	public String getAwsOrgRelevanceName(String fileId, String shapeId, String shapeName, String shapeCategory) {
		// 流程文件对象
		PALRepositoryModel m = (PALRepositoryModel) PALRepositoryCache.getCache().get(fileId);
		// Returns the stored organization selections of a shape, grouped by attribute id under
		// attrData with names refreshed from the org API, and the shape's "awsorg" attributes
		// under shapeRefObj. Only records whose relation ids both equal the shared constant are
		// read. filter is shared across attributes, so an entity seen again keeps its stored name
		// but is still added. A missing file throws AWSException.
		if (m == null) {
			throw new AWSException("没有查找到关联的文件");
		}
		String wsId = m.getWsId();
		// Uses the same category normalization as respositoryDesignerRelationShapeRelevanceName
		// before asking for the valid attributes.
		if ("bpmn".equals(shapeCategory)) {
			shapeCategory = "process.bpmn2";
		}
		String shapeMethod = shapeCategory.replace("_", ".");
		// 当前元素对应的属性
		List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance().getValidAttributeModels(wsId, shapeMethod, shapeName, m.getMethodId());
		Map<String, JSONObject> refMap = new HashMap<String, JSONObject>();
		for (PALMethodAttributeModel model : attributeModelList) {
			if ("awsorg".equals(model.getType())) {
				refMap.put(model.getKey(), JSON.parseObject(model.getRef()));
			}
		}
		
		List<DesignerShapeRelationModel> list = new DesignerShapeRelationDao().getModelListByShapeIdAndRelationShapeId(fileId, shapeId, null, null);
		JSONObject attrObj = new JSONObject();
		Set<String> filter = new HashSet<>();
		//遍历关联属性
		for(DesignerShapeRelationModel model : list) {
			if("00000000-0000-0000-0000-000000000000".equals(model.getRelationFileId())
					&& "00000000-0000-0000-0000-000000000000".equals(model.getRelationShapeId())) {
				JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
				if("department".equals(object.getString("type"))) {
					DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
					if(dept != null && !filter.contains(dept.getId())) {
						object.put("name", dept.getName());
						filter.add(dept.getId());
					}
				}if("position".equals(object.getString("type"))) {
					RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
					if(role != null && !filter.contains(role.getId())) {
						object.put("name", role.getName());
						filter.add(role.getId());
					}
				}
				if("user".equals(object.getString("type"))) {
					UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
					if(user != null && !filter.contains(user.getUID())) {
						object.put("name", user.getUserName());
						filter.add(user.getUID());
					}
				}
				if("role".equals(object.getString("type"))) {
					RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
					if(role != null && !filter.contains(role.getId())) {
						object.put("name", role.getName());
						filter.add(role.getId());
					}
				}
				if(!attrObj.containsKey(model.getAttrId())) {
					attrObj.put(model.getAttrId(), new JSONArray());
				}
				attrObj.getJSONArray(model.getAttrId()).add(object);
			}
		}
		
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("attrData", attrObj);
		ro.put("shapeRefObj", refMap);
		return ro.toString();
	}
}
