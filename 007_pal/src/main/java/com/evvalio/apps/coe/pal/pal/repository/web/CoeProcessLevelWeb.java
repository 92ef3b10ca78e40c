package com.evvalio.apps.coe.pal.pal.repository.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelNoCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流程资产库(流程架构树)的页面与操作:树数据、新建文件夹/模型、修改、排序、移动、删除、权限检查
 */
public class CoeProcessLevelWeb extends ActionWeb {
	private UserContext _uc;

	public CoeProcessLevelWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	private PALRepository dao() {
		return CoeProcessLevelDaoFacotory.createCoeProcessLevel();
	}

	/**
	 * 资产库流程架构页面
	 */
	public String getCoeRepositoryHtml(String wsuuid) {
		CoeWorkSpaceModel ws = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getInstance(wsuuid);
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("wsId", wsuuid);
		macroLibraries.put("wsName", ws == null ? "" : ws.getWsName());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.htm", macroLibraries);
	}

	/**
	 * 整个资产库的流程架构树(使用中的版本)
	 */
	public String getCoeProcessLevelTree(String wsId) {
		return PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeData(_uc, wsId, null, "isUsed").toString();
	}

	/**
	 * pid下一层的节点;pid为空时取各大类的根节点
	 */
	public String getTreeJson(String wsid, String pid) {
		if (UtilString.isEmpty(pid)) {
			return PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeRootData(_uc, wsid, null, "isUsed").toString();
		}
		return PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryTreeDataByPid(_uc, wsid, pid).toString();
	}

	/**
	 * 节点是否有下级,及下级的ID
	 */
	public String getChildrenStr(String pid, String wsid) {
		String children = dao().getChildNodes(pid, wsid, "");
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("hasChildren", UtilString.isNotEmpty(children));
		ro.put("children", children);
		return ro.toString();
	}

	/**
	 * 新建(id为空)或修改文件夹/模型的页面,type为方法ID
	 */
	public String createOrUpdateCoeProcessLevel(String wsid, String pid, String id, String type, String editable) {
		PALRepositoryModel model = UtilString.isEmpty(id) ? null : PALRepositoryCache.getCache().get(id);
		PALRepositoryModel parent = UtilString.isEmpty(pid) ? null : PALRepositoryCache.getCache().get(pid);
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("wsId", wsid);
		macroLibraries.put("pid", pid == null ? "" : pid);
		macroLibraries.put("parentName", parent == null ? "" : parent.getName());
		macroLibraries.put("id", model == null ? "" : model.getId());
		macroLibraries.put("name", model == null ? "" : model.getName());
		macroLibraries.put("desc", model == null ? "" : model.getDesc());
		macroLibraries.put("type", model == null ? (type == null ? "" : type) : model.getMethodId());
		macroLibraries.put("editable", "false".equals(editable) ? "false" : "true");
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.create.htm", macroLibraries);
	}

	/**
	 * 新建/修改表单的数据
	 */
	public String coePALProcessLevelCreateAjax(String wsid, String pid, String id, String type) {
		PALRepositoryModel model = UtilString.isEmpty(id) ? null : PALRepositoryCache.getCache().get(id);
		PALRepositoryModel parent = UtilString.isEmpty(pid) ? null : PALRepositoryCache.getCache().get(pid);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("wsId", wsid);
		ro.put("pid", pid);
		ro.put("parentName", parent == null ? "" : parent.getName());
		ro.put("type", type);
		if (model != null) {
			ro.put("data", JSONObject.parseObject(model.toJson()));
		}
		return ro.toString();
	}

	/**
	 * 保存文件夹:id为空时在parentId下新建,否则修改名称和描述
	 */
	public String saveCreatePalProcessLevelFolder(String wsId, String teamId, String method, String id, String parentId, String name, String desc) {
		if (UtilString.isEmpty(name) || UtilString.isEmpty(name.trim())) {
			return ResponseObject.newErrResponse("名称不能为空").toString();
		}
		if (UtilString.isNotEmpty(id)) {
			PALRepositoryModelImpl model = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(id);
			if (model == null) {
				return ResponseObject.newErrResponse("文件夹不存在").toString();
			}
			model.setName(name.trim());
			model.setDesc(desc == null ? "" : desc);
			model.setModifyUser(_uc.getUID());
			model.setModifyDate(new Timestamp(System.currentTimeMillis()));
			dao().update(model);
			ResponseObject ro = ResponseObject.newOkResponse("保存成功");
			ro.put("id", id);
			return ro.toString();
		}
		String category = UtilString.isEmpty(method) || "default".equals(method) ? categoryOf(parentId) : method.contains(".") ? method.substring(0, method.indexOf(".")) : method;
		return create(wsId, teamId, category, "default", parentId, name.trim(), desc, 0, null);
	}

	/**
	 * 新建模型文件,名称为该方法的默认名称
	 */
	public String saveCreatePalProcessLevelRepository(String wsId, String teamId, String category, String method, String parentId, String container, Integer securityLevel) {
		return saveCreatePalProcessLevelRepositoryDesigner(wsId, teamId, category, method, parentId, container, securityLevel, "新建模型");
	}

	/**
	 * 新建模型文件
	 */
	public String saveCreatePalProcessLevelRepositoryDesigner(String wsId, String teamId, String category, String method, String parentId, String container, Integer securityLevel, String name) {
		if (UtilString.isEmpty(name) || UtilString.isEmpty(name.trim())) {
			return ResponseObject.newErrResponse("名称不能为空").toString();
		}
		if (UtilString.isEmpty(method)) {
			return ResponseObject.newErrResponse("请选择模型类型").toString();
		}
		if (UtilString.isEmpty(category)) {
			category = method.contains(".") ? method.substring(0, method.indexOf(".")) : method;
		}
		return create(wsId, teamId, category, method, parentId, name.trim(), "", 1, securityLevel);
	}

	private String create(String wsId, String teamId, String category, String method, String parentId, String name, String desc, int bottomLevel, Integer securityLevel) {
		if (UtilString.isEmpty(wsId) || CoeWorkSpaceDaoFactory.createCoeWorkSpace().getInstance(wsId) == null) {
			return ResponseObject.newErrResponse("资产库不存在").toString();
		}
		if (UtilString.isEmpty(parentId)) {
			parentId = category;
		}
		PALRepository dao = dao();
		PALRepositoryModel parent = PALRepositoryCache.getCache().get(parentId);
		int level = parent == null ? 1 : parent.getLevel() + 1;
		int orderIndex = dao.getChildrenMaxOrderIndexByPidAndWsId(parentId, wsId) + 1;
		String id = UUIDGener.getUUID();
		PALRepositoryModelImpl model = CoeProcessLevelUtil.createPALRepositoryModel(id, id, wsId, name, "", orderIndex, parentId, category, true, 1, id,
				false, method, "0", level, "", "", _uc.getUID(), _uc.getUID(), new Timestamp(System.currentTimeMillis()), "", "", "", "", "", "",
				desc == null ? "" : desc, "", "", securityLevel == null ? -1 : securityLevel);
		model.setBottomLevel(bottomLevel);
		int r = dao.insert(model);
		if (r <= 0) {
			return ResponseObject.newErrResponse("创建失败").toString();
		}
		if (UtilString.isNotEmpty(teamId)) {
			CoeProcessLevelUtil.addRepositoryToTeamAndRolePerm(_uc, teamId, id, true, true);
		}
		CoeProcessLevelNoCache.getInstance().reload(wsId);
		ResponseObject ro = ResponseObject.newOkResponse("创建成功");
		ro.put("id", id);
		ro.put("name", name);
		ro.put("versionId", model.getVersionId());
		return ro.toString();
	}

	private String categoryOf(String parentId) {
		PALRepositoryModel parent = UtilString.isEmpty(parentId) ? null : PALRepositoryCache.getCache().get(parentId);
		return parent == null ? (UtilString.isEmpty(parentId) ? "process" : parentId) : parent.getMethodCategory();
	}

	/**
	 * 重命名
	 */
	public String updatePLName(String uuid, String name) {
		if (UtilString.isEmpty(name) || UtilString.isEmpty(name.trim())) {
			return ResponseObject.newErrResponse("名称不能为空").toString();
		}
		PALRepositoryModelImpl model = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(uuid);
		if (model == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		model.setName(name.trim());
		model.setModifyUser(_uc.getUID());
		model.setModifyDate(new Timestamp(System.currentTimeMillis()));
		int r = dao().update(model);
		return (r > 0 ? ResponseObject.newOkResponse("保存成功") : ResponseObject.newErrResponse("保存失败")).toString();
	}

	/**
	 * 删除节点及其下级(不进回收站)
	 */
	public String removeTreeNode(String pid, String wsid) {
		Map<String, Object> map = dao().removeTreeNodes(pid, wsid);
		if ("1".equals(map.get("result"))) {
			CoeProcessLevelNoCache.getInstance().reload(wsid);
			return ResponseObject.newOkResponse("删除成功").toString();
		}
		return ResponseObject.newErrResponse("删除失败").toString();
	}

	/**
	 * 删除文件夹/模型(含全部版本和下级),放入回收站
	 */
	public String removePalRepositoryLevel(String wsId, String teamId, String repositoryIds) {
		if (UtilString.isEmpty(repositoryIds)) {
			return ResponseObject.newErrResponse("请选择要删除的文件").toString();
		}
		CoeProcessRecycleWeb recycleWeb = new CoeProcessRecycleWeb(_uc);
		PALRepository dao = dao();
		for (String id : repositoryIds.split(",")) {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			if (model == null) {
				continue;
			}
			List<PALRepositoryModel> removeList = new ArrayList<>(PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId()));
			List<PALRepositoryModel> subList = new ArrayList<>();
			PALRepositoryQueryAPIManager.getInstance().getAllPalRepositoryModelsByPid(model.getWsId(), model.getId(), subList);
			removeList.addAll(subList);
			if (!recycleWeb.saveRecycleProcesses(model, removeList)) {
				return ResponseObject.newErrResponse("删除失败").toString();
			}
			for (PALRepositoryModel version : PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId())) {
				dao.removeTreeNodes(version.getId(), model.getWsId());
			}
		}
		CoeProcessLevelNoCache.getInstance().reload(wsId);
		return ResponseObject.newOkResponse("已放入回收站").toString();
	}

	/**
	 * 排序:orderIndexs为[{id, orderIndex}]
	 */
	public String setPlOrderIndex(String orderIndexs) {
		JSONArray array = JSONArray.parseArray(orderIndexs);
		for (int i = 0; i < array.size(); i++) {
			JSONObject obj = array.getJSONObject(i);
			PALRepositoryModelImpl model = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(obj.getString("id"));
			if (model != null) {
				model.setOrderIndex(obj.getIntValue("orderIndex"));
				dao().update(model);
			}
		}
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 移动:pids为[{id, pid}]
	 */
	public String setPlPids(String pids) {
		JSONArray array = JSONArray.parseArray(pids);
		for (int i = 0; i < array.size(); i++) {
			JSONObject obj = array.getJSONObject(i);
			PALRepositoryModelImpl model = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(obj.getString("id"));
			if (model != null) {
				PALRepositoryModel parent = PALRepositoryCache.getCache().get(obj.getString("pid"));
				model.setParentId(obj.getString("pid"));
				model.setNewParentId(obj.getString("pid"));
				model.setLevel(parent == null ? 1 : parent.getLevel() + 1);
				dao().update(model);
				dao().getChildNodesAndUpdateLevel(model);
			}
		}
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 高安全开启且文件密级开关打开时,当前用户的密级须不低于文件的密级
	 */
	public ResponseObject checkFilePemission(String id) {
		if (HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			if (model != null && model.getSecurityLevel() != null && model.getSecurityLevel() != -1
					&& !HighSecurityUtil.hasSecurityLevel(_uc, model.getSecurityLevel(), model)) {
				return ResponseObject.newErrResponse("无权限访问该文件");
			}
		}
		return ResponseObject.newOkResponse();
	}

	public String checkFilePermissionBatch(String ids, boolean isFolder) {
		JSONArray noPerm = new JSONArray();
		if (UtilString.isNotEmpty(ids)) {
			for (String id : ids.split(",")) {
				if (checkFilePemission(id).isErr()) {
					noPerm.add(id);
				}
			}
		}
		ResponseObject ro = noPerm.isEmpty() ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse("无权限访问该文件");
		ro.put("ids", noPerm);
		return ro.toString();
	}

	/**
	 * 修改文件密级
	 */
	public String updateRepositorySecurityLevel(String uuid, Integer securityLevel) {
		PALRepositoryModelImpl model = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(uuid);
		if (model == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		model.setSecurityLevel(securityLevel == null ? -1 : securityLevel);
		dao().update(model);
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 批量修改文件密级:data为[{id, securityLevel}]
	 */
	public String batchUpdateRepositorySecurityLevel(String data) {
		JSONArray array = JSONArray.parseArray(data);
		for (int i = 0; i < array.size(); i++) {
			JSONObject obj = array.getJSONObject(i);
			updateRepositorySecurityLevel(obj.getString("id"), obj.getInteger("securityLevel"));
		}
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 文件的架构路径(从根到父节点的名称)
	 */
	public String getArchitecturePath(String parentId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("path", CoeProcessLevelUtil.getRepositoryPath(parentId));
		return ro.toString();
	}

	public String getUsingPlId(String versionId) {
		PALRepositoryModel model = CoeProcessLevelUtil.getUseRepositoryByVersionId(versionId);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("id", model == null ? "" : model.getId());
		return ro.toString();
	}
}
