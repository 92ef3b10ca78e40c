/*
 * Backs the workspace (资产库) screens. Page methods merge pal.ws templates using macros() as the
 * base map, and data methods return ResponseObject or grid JSON built with toJson. Workspace rows
 * come from a CoeWorkSpace DAO. A workspace's process records are reached through the
 * process-level DAO, PALRepositoryQueryAPIManager and PALRepositoryCache. After a workspace or a
 * version is deleted, useLatestVersionIfNoneUsed may mark another version in use, and
 * removeRepositories clears the process rows and cache entries once the workspace row is gone.
 * Export writes the workspace and its in-use processes as JSON; import reads such a file from the
 * tmp import group, inserts a new workspace and passes the repositories array to
 * CoeProcessLevelWeb.
 */
package com.evvalio.apps.coe.pal.pal.ws.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.enums.WsOrgTypeEnum;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.team.user.model.CoeUserModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 资产库(工作空间)的页面与数据:列表、新建/修改、启停、删除、版本、导入导出
 */
public class CoeWorkSpaceWeb extends ActionWeb {
	/**
	 * The session context supplies the session id for templates, the UID for created and modified
	 * users, and the owner of the DC contexts.
	 */
	private UserContext _uc;

	public CoeWorkSpaceWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	/**
	 * A new DAO comes from the factory on every call. Methods that make several calls either keep
	 * one instance or call dao() again each time.
	 */
	private CoeWorkSpace dao() {
		return CoeWorkSpaceDaoFactory.createCoeWorkSpace();
	}

	/**
	 * Each call returns a new map holding only sid, so callers can add their own keys without
	 * affecting each other.
	 */
	private Map<String, Object> macros() {
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", _uc.getSessionId());
		return macroLibraries;
	}

	/**
	 * 资产库管理页面
	 */
	public String getCoeWorkSpaceHtml() {
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.ws.portal.htm", macros());
	}

	/**
	 * 资产库列表数据(正在使用的版本)
	 */
	public String getCoeWorkSpaceGridData() {
		JSONArray array = new JSONArray();
		// No paging is applied, so totalRecords equals the number of rows returned.
		for (CoeWorkSpaceModel model : dao().getCoeWorkSpaceModelRecodesNoPage()) {
			array.add(toJson(model));
		}
		JSONObject result = new JSONObject();
		result.put("totalRecords", array.size());
		result.put("data", array);
		return result.toString();
	}

	/**
	 * Returns the same rows as the grid, wrapped in an ok ResponseObject under "data" and without
	 * a totalRecords field.
	 */
	public String getCoeWorkSpaceManageData() {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray array = new JSONArray();
		for (CoeWorkSpaceModel model : dao().getCoeWorkSpaceModelRecodesNoPage()) {
			array.add(toJson(model));
		}
		ro.put("data", array);
		return ro.toString();
	}

	/**
	 * 启用的资产库
	 */
	public List<CoeWorkSpaceModel> getActiveCoeWorkSpaceData() {
		return dao().getNormalCoeWorkSpaceModelRecodes();
	}

	public String getCoeWorkSpacePreview(String wsId) {
		CoeWorkSpaceModel model = dao().getInstance(wsId);
		Map<String, Object> macroLibraries = macros();
		macroLibraries.put("wsId", wsId);
		// An unknown wsId still renders the page, with an empty name and description.
		macroLibraries.put("wsName", model == null ? "" : model.getWsName());
		macroLibraries.put("wsDesc", model == null ? "" : model.getWsDesc());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.ws.preview.htm", macroLibraries);
	}

	/**
	 * 新建(id为空)或修改资产库的页面
	 */
	public String createOrUpdateWorkspace(String id) {
		// An empty id, or an id that is not found, gives a blank form with COMPANY org type and
		// tcType 0. The id macro then becomes empty, so saving the form takes the create path.
		CoeWorkSpaceModel model = UtilString.isEmpty(id) ? null : dao().getInstance(id);
		Map<String, Object> macroLibraries = macros();
		macroLibraries.put("id", model == null ? "" : model.getUUId());
		macroLibraries.put("wsName", model == null ? "" : model.getWsName());
		macroLibraries.put("wsDm", model == null ? "" : model.getWsDm());
		macroLibraries.put("wsDesc", model == null ? "" : model.getWsDesc());
		macroLibraries.put("wsAdmin", model == null || model.getWsAdmin() == null ? "" : model.getWsAdmin());
		macroLibraries.put("orgTypeSelect", WsOrgTypeEnum.getSelect(model == null ? WsOrgTypeEnum.COMPANY : model.getWsOrgType(), _uc));
		macroLibraries.put("tcType", model == null ? 0 : model.getWsTctype());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.ws.create.htm", macroLibraries);
	}

	/**
	 * 保存资产库:id为空时新建(并创建默认的流程架构),否则修改
	 */
	public String saveCoeWorkspace(String id, String wsName, String wsDm, String wsAdmin, String wsDsc, int state, int tctype, String wsBgUrl, int orderIndex, int wsOrgType) {
		CoeWorkSpace dao = dao();
		// An empty id selects the create path; otherwise the stored row is loaded and updated.
		boolean isNew = UtilString.isEmpty(id);
		CoeWorkSpaceModel model = isNew ? new CoeWorkSpaceModel() : dao.getInstance(id);
		// The model can only be null on the update path, when the id has no row.
		if (model == null) {
			return ResponseObject.newErrResponse("资产库不存在").toString();
		}
		model.setWsName(wsName);
		// Optional strings that are null are stored as empty strings.
		model.setWsDm(wsDm == null ? "" : wsDm);
		model.setWsAdmin(wsAdmin == null ? "" : wsAdmin);
		model.setWsDesc(wsDsc == null ? "" : wsDsc);
		model.setWsState(state);
		model.setWsTctype(tctype);
		model.setWsBgUrl(wsBgUrl == null ? "" : wsBgUrl);
		model.setWsOrderindex(orderIndex);
		// wsOrgType is used as an index into WsOrgTypeEnum.values(), so a value outside 0 to
		// length-1 throws ArrayIndexOutOfBoundsException.
		model.setWsOrgType(WsOrgTypeEnum.values()[wsOrgType]);
		model.setModifyUser(_uc.getUID());
		int r;
		if (isNew) {
			// The UUId is blanked before the insert. The id in the response is read from the model
			// after the insert or update.
			model.setUUId("");
			model.setCreateUser(_uc.getUID());
			// 新建时同时创建默认的流程架构(写入资产库缓存)
			r = dao.insert(model);
		} else {
			r = dao.update(model);
		}
		// A DAO result above 0 counts as success, in both create and update.
		ResponseObject ro = r > 0 ? ResponseObject.newOkResponse("保存成功") : ResponseObject.newErrResponse("保存失败");
		ro.put("id", model.getUUId());
		return ro.toString();
	}

	public String getUpdateWorkspaceDataById(String wsId) {
		CoeWorkSpaceModel model = dao().getInstance(wsId);
		if (model == null) {
			return ResponseObject.newErrResponse("资产库不存在").toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", toJson(model));
		return ro.toString();
	}

	/**
	 * 修改资产库的名称、描述、组织类型与管理员
	 */
	public String saveWorkspace(String wsId, String name, String desc, int type, String admin) {
		// Loads the stored row so that dm, state, tctype, background URL and order index carry
		// over unchanged. It then delegates to saveCoeWorkspace, which loads the row again by the
		// same id.
		CoeWorkSpaceModel model = dao().getInstance(wsId);
		if (model == null) {
			return ResponseObject.newErrResponse("资产库不存在").toString();
		}
		return saveCoeWorkspace(wsId, name, model.getWsDm(), admin, desc, model.getWsState(), model.getWsTctype(), model.getWsBgUrl(),
				model.getWsOrderindex(), type);
	}

	public String stopCoeWorkspace(String id, int state) {
		boolean r = dao().stopCoeWorkspace(id, state);
		return (r ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse()).toString();
	}

	/**
	 * 删除资产库(的一个版本)及其中的全部流程数据;删除的是使用中的版本时,最大的版本改为使用中
	 */
	public String removeCoeWorkspace(String id, String versionId) {
		// The workspace row is removed first. If that fails, the version fix-up and the process
		// deletion do not run.
		boolean r = dao().removeCoeWorkspace(id);
		if (!r) {
			return ResponseObject.newErrResponse("删除失败").toString();
		}
		useLatestVersionIfNoneUsed(versionId);
		removeRepositories(id);
		return ResponseObject.newOkResponse("删除成功").toString();
	}

	private void removeRepositories(String wsId) {
		// Deletes the workspace's process rows, then evicts from PALRepositoryCache each model id
		// that the query manager returns for the workspace.
		CoeProcessLevelDaoFacotory.createCoeProcessLevel().deleteRepositorysByWsId(wsId);
		for (PALRepositoryModel model : PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByWsId(wsId)) {
			PALRepositoryCache.getCache().remove(model.getId());
		}
	}

	public boolean getAccessHome(String wsId) {
		return CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAccessHome(wsId, _uc.getUID());
	}

	/**
	 * 资产库中的流程树(使用中的版本),pid为空时取根节点
	 */
	public String getRepositoryTreeData(String wsId, String pid) {
		// An empty pid returns the root level with the "isUsed" argument; otherwise it returns the
		// used children of pid.
		if (UtilString.isEmpty(pid)) {
			return PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeRootData(_uc, wsId, null, "isUsed").toString();
		}
		return PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryTreeDataByPid(_uc, wsId, pid).toString();
	}

	public String getCoeWorkSpaceVersionHtml(String versionId, String wsUsedUUID) {
		// The versions map is expected to hold a "list" entry of models. maxVersionNo defaults to
		// "1" when the map has no such key.
		Map<String, Object> versions = dao().getCoeWorkSpaceVersions(versionId);
		Map<String, Object> macroLibraries = macros();
		macroLibraries.put("versionId", versionId);
		macroLibraries.put("wsUsedUUID", wsUsedUUID);
		macroLibraries.put("maxVersionNo", versions.containsKey("maxVersionNo") ? versions.get("maxVersionNo") : "1");
		JSONArray array = new JSONArray();
		@SuppressWarnings("unchecked")
		List<CoeWorkSpaceModel> list = (List<CoeWorkSpaceModel>) versions.get("list");
		for (CoeWorkSpaceModel model : list) {
			array.add(toJson(model));
		}
		macroLibraries.put("versionList", array.toString());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.ws.version.htm", macroLibraries);
	}

	/**
	 * 以当前使用的版本复制一个新版本(版本号为最大版本号+1),新版本带默认的流程架构
	 */
	public String getCoeWorkSpaceVersionSaveHtml(String wsuuid, String maxVersionNo, String wsVersionId, String wsUsedUUID) {
		CoeWorkSpace dao = dao();
		// The new version is copied from the row of the version in use. That row's UUId is
		// replaced by wsuuid, or by a fresh UUID when wsuuid is null or empty.
		CoeWorkSpaceModel model = dao.getInstance(wsUsedUUID);
		if (model == null) {
			return ResponseObject.newErrResponse("资产库不存在").toString();
		}
		model.setUUId(wsuuid == null ? "" : wsuuid);
		if (UtilString.isEmpty(model.getUUId())) {
			model.setUUId(com.evvalio.bpms.util.UUIDGener.getUUID());
		}
		model.setWsVersionUuid(wsVersionId);
		// The version number is the group's current maximum plus 1; for example, a maximum of 3
		// gives 4. isUse 0 leaves the in-use version unchanged.
		model.setWsVer(dao.getMaxVersionNum(wsVersionId) + 1);
		model.setIsUse(0);
		int r = dao.insertObj(model);
		ResponseObject ro = r > 0 ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse();
		ro.put("id", model.getUUId());
		return ro.toString();
	}

	public String getCoeWorkSpaceVersionUsedHtml(String wsUsedUUID, String wsSelectVersionId) {
		boolean r = dao().updateCoeWorkSpaceVersion(wsUsedUUID, wsSelectVersionId);
		return (r ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse()).toString();
	}

	public String getCoeWorkSpaceVersionDel(String wsUUID, String versionId) {
		// The DAO's result string is returned unchanged. The processes are removed only when no
		// workspace row remains for wsUUID after the deletion.
		String result = dao().delCoeWorkSpaceVersion(wsUUID, versionId);
		if (dao().getInstance(wsUUID) == null) {
			removeRepositories(wsUUID);
		}
		useLatestVersionIfNoneUsed(versionId);
		return result;
	}

	/**
	 * Runs only when versionId is non-empty, the group still has at least one version, and no
	 * version in it is marked as in use. For example, deleting the in-use v2 of v1, v2 and v3
	 * leaves a count of 2 with no using id, so setDefaultDisplayVersion runs.
	 */
	private void useLatestVersionIfNoneUsed(String versionId) {
		CoeWorkSpace dao = dao();
		if (UtilString.isNotEmpty(versionId) && dao.getCountVer(versionId) > 0 && UtilString.isEmpty(dao.getIsUsingWSUUID(versionId))) {
			dao.setDefaultDisplayVersion(versionId);
		}
	}

	/**
	 * 同名资产库是否已存在
	 */
	public String workspaceIsExist(String wsFileName, String source) {
		// Strips the last extension only: "Sales.v2.json" becomes "Sales.v2", and a name without a
		// dot stays as it is. The comparison below is exact and case-sensitive.
		String name = wsFileName == null ? "" : wsFileName.replaceAll("\\.[^.]*$", "");
		boolean exist = false;
		for (CoeWorkSpaceModel model : dao().getInstanceAll()) {
			if (model.getWsName().equals(name)) {
				exist = true;
				break;
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("exist", exist);
		return ro.toString();
	}

	/**
	 * 选择资产库管理员的PAL用户列表:不含removeUserIds中的用户,users中的用户为已选
	 */
	public String toPALWSUserList(String users, String removeUserIds) {
		// Wrapping both lists in commas makes contains match whole ids. With users "a,bc",
		// checking "b" searches ",a,bc," for ",b," and finds nothing.
		String selected = "," + (users == null ? "" : users) + ",";
		String removed = "," + (removeUserIds == null ? "" : removeUserIds) + ",";
		JSONArray array = new JSONArray();
		for (CoeUserModel user : dao().getCoeUserMainRecodes(0, 0)) {
			// Exclusion wins: a user listed in both strings is left out rather than marked
			// checked.
			if (removed.contains("," + user.getUserId() + ",")) {
				continue;
			}
			JSONObject obj = new JSONObject();
			obj.put("userId", user.getUserId());
			obj.put("userName", user.getUserName());
			obj.put("checked", selected.contains("," + user.getUserId() + ","));
			array.add(obj);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", array);
		return ro.toString();
	}

	private JSONObject toJson(CoeWorkSpaceModel model) {
		JSONObject obj = new JSONObject();
		obj.put("id", model.getUUId());
		obj.put("wsName", model.getWsName());
		obj.put("wsDm", model.getWsDm());
		obj.put("wsDesc", model.getWsDesc());
		obj.put("wsAdmin", model.getWsAdmin());
		obj.put("wsState", model.getWsState());
		obj.put("wsTctype", model.getWsTctype());
		obj.put("wsBgUrl", model.getWsBgUrl());
		obj.put("wsOrderIndex", model.getWsOrderindex());
		// A null org type is sent as 0; otherwise the enum's own index is sent.
		obj.put("wsOrgType", model.getWsOrgType() == null ? 0 : model.getWsOrgType().getIndex());
		obj.put("wsVersionUuid", model.getWsVersionUuid());
		obj.put("wsVer", model.getWsVer());
		obj.put("isUse", model.getIsUse());
		return obj;
	}

	/**
	 * 导入页面
	 */
	public String importWorkspace() {
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.ws.import.htm", macros());
	}

	/**
	 * Resolves a file in the "tmp" profile under group "import" and folder "file"; called with
	 * null, only its directory path is used.
	 */
	private DCContext importFile(String fileName) {
		return new DCContext(_uc, DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "tmp"), "com.evvalio.apps.coe.pal", "import", "file", fileName);
	}

	/**
	 * 已上传到临时仓库(import组)、可导入的资产库文件
	 */
	public String getPALWSRemoteImportData() {
		JSONArray array = new JSONArray();
		// File.list returns null when the path is not a readable directory, which yields an empty
		// list. Sorting gives a stable alphabetical order, and only .json names are kept.
		String[] files = new File(importFile(null).getPath()).list();
		if (files != null) {
			java.util.Arrays.sort(files);
			for (String file : files) {
				if (file.endsWith(".json")) {
					array.add(file);
				}
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", array);
		return ro.toString();
	}

	/**
	 * 导出资产库(资产库信息及使用中的文件、模型定义、属性)为一个json文件,返回下载地址
	 */
	public String expCoeWorkSpace(String id, String clientType) {
		CoeWorkSpaceModel model = dao().getInstance(id);
		if (model == null) {
			return ResponseObject.newErrResponse("资产库不存在").toString();
		}
		List<PALRepositoryModel> models = new ArrayList<>();
		// Only in-use records are exported. They are ordered by level ascending, then by order
		// index; for example, level 1 order 2 comes before level 2 order 0.
		for (PALRepositoryModel m : PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByWsId(id)) {
			if (m.isUse()) {
				models.add(m);
			}
		}
		models.sort((a, b) -> a.getLevel() != b.getLevel() ? a.getLevel() - b.getLevel() : a.getOrderIndex() - b.getOrderIndex());
		JSONArray repositories = new JSONArray();
		for (PALRepositoryModel m : models) {
			JSONObject object = JSONObject.parseObject(m.toJson());
			// bottomLevel is added explicitly next to the model's own JSON fields.
			object.put("bottomLevel", m.isBottomLevel());
			JSONArray propertys = new JSONArray();
			for (PALRepositoryPropertyModel property : PALRepositoryPropertyCache.getPropertyByPlId(m.getId())) {
				JSONObject p = new JSONObject();
				p.put("id", property.getPropertyId());
				p.put("name", property.getPropertyName());
				p.put("value", property.getPropertyValue());
				propertys.add(p);
			}
			object.put("propertys", propertys);
			BaseModel definition = CoeDesignerAPIManager.getInstance().getDefinition(m.getId(), 0);
			// The definition is included only when it is non-empty. It is parsed as a JSON object,
			// so stored definition text must be valid JSON.
			if (definition != null && UtilString.isNotEmpty(definition.getDefinition())) {
				object.put("repositoryFile", JSONObject.parseObject(definition.getDefinition()));
			}
			repositories.add(object);
		}
		JSONObject result = new JSONObject();
		result.put("workspace", toJson(model));
		result.put("repositories", repositories);
		// The export file sits in the tmp profile under group "export", in a folder named by the
		// workspace id, and is named after the workspace, encoded in UTF-8.
		DCContext dc = new DCContext(_uc, DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "tmp"), "com.evvalio.apps.coe.pal", "export", id, model.getWsName() + ".json");
		new UtilFile(dc.getFilePath()).write(result.toString().getBytes(StandardCharsets.UTF_8));
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("url", dc.getDownloadURL());
		return ro.toString();
	}

	public String impCoeWorkSpace(String name) {
		// Local import with replaceChoice "0", so workspaces with the same name are kept.
		return saveImportCoeWorkspace(name, "0", "local");
	}

	/**
	 * 导入expCoeWorkSpace导出的文件为新的资产库;replaceChoice为"1"时先删除同名的资产库
	 */
	public String saveImportCoeWorkspace(String wsFileName, String replaceChoice, String source) {
		// The name is resolved in the same import folder that getPALWSRemoteImportData lists; a
		// missing file stops before any change.
		UtilFile file = new UtilFile(importFile(wsFileName).getFilePath());
		if (!file.exists()) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		JSONObject data = JSONObject.parseObject(file.readStrUTF8());
		JSONObject ws = data.getJSONObject("workspace");
		// With "1", every workspace whose name equals the imported name is removed through
		// removeCoeWorkspace, including its process data. The removal results are not checked.
		if ("1".equals(replaceChoice)) {
			for (CoeWorkSpaceModel model : dao().getInstanceAll()) {
				if (model.getWsName().equals(ws.getString("wsName"))) {
					removeCoeWorkspace(model.getUUId(), model.getWsVersionUuid());
				}
			}
		}
		CoeWorkSpaceModel model = new CoeWorkSpaceModel();
		// A blank UUId is used for the insert, and the id sent to the repository import is read
		// back afterwards. State and version fields are not taken from the file.
		model.setUUId("");
		model.setWsName(ws.getString("wsName"));
		model.setWsDm(ws.getString("wsDm") == null ? "" : ws.getString("wsDm"));
		model.setWsAdmin(ws.getString("wsAdmin") == null ? "" : ws.getString("wsAdmin"));
		model.setWsDesc(ws.getString("wsDesc") == null ? "" : ws.getString("wsDesc"));
		model.setWsTctype(ws.getIntValue("wsTctype"));
		model.setWsBgUrl(ws.getString("wsBgUrl") == null ? "" : ws.getString("wsBgUrl"));
		model.setWsOrderindex(ws.getIntValue("wsOrderIndex"));
		// The same index constraint on WsOrgTypeEnum.values() applies as in saveCoeWorkspace.
		model.setWsOrgType(WsOrgTypeEnum.values()[ws.getIntValue("wsOrgType")]);
		model.setCreateUser(_uc.getUID());
		model.setModifyUser(_uc.getUID());
		// A failed insert stops the import before any repository is written.
		if (dao().insertObj(model, false) <= 0) {
			return ResponseObject.newErrResponse("导入失败").toString();
		}
		// The count in the response is whatever importRepositoryJson returns for the new workspace
		// id.
		int count = new CoeProcessLevelWeb(_uc).importRepositoryJson(data.getJSONArray("repositories"), model.getUUId(), null);
		ResponseObject ro = ResponseObject.newOkResponse("导入成功");
		ro.put("id", model.getUUId());
		ro.put("count", count);
		return ro.toString();
	}
}
