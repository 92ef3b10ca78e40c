/*
 * Backs the repository tree pages of the process asset library: it renders HTML templates, answers
 * tree, query and statistics requests as JSON, and creates, edits, orders, moves, copies,
 * recycles, imports and exports repository files and their designer definitions. Reads come from
 * PALRepositoryCache and PALRepositoryQueryAPIManager, while row writes go through the
 * PALRepository DAO from dao() and definitions through CoeDesignerAPIManager. Versions of one file
 * share a versionId, so moving and recycling act on every version, and marking one version in use
 * clears the flag on the others. Creation and import funnel into create; exports and CSV or Excel
 * results are written to the tmp file profile and returned as download URLs.
 */
package com.evvalio.apps.coe.pal.pal.repository.web;

import com.alibaba.fastjson.JSON;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilFile;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.comment.dao.PALComment;
import com.evvalio.apps.coe.pal.pal.comment.model.PALCommentModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeRepositoryImportUtil;
import com.evvalio.sdk.local.SDK;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodTemplateCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodTemplateModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelCorrelateDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositorySpecialPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.constant.CoeDesignerConstant;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositorySpecialPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.cache.PALUpfileCache;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.i18n.I18nRes;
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

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.WorkbookUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流程资产库(流程架构树)的页面与操作:树数据、新建文件夹/模型、修改、排序、移动、删除、权限检查
 */
public class CoeProcessLevelWeb extends ActionWeb {
	/**
	 * Caller's context, used for session ids in pages, as creator and modifier of written rows,
	 * and for security and favorite lookups.
	 */
	private UserContext _uc;

	public CoeProcessLevelWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	/**
	 * Goes to the factory on every call; methods that make several writes keep the result in a
	 * local.
	 */
	private PALRepository dao() {
		return CoeProcessLevelDaoFacotory.createCoeProcessLevel();
	}

	/**
	 * 资产库流程架构页面
	 */
	public String getCoeRepositoryHtml(String wsuuid) {
		// An unknown workspace id still renders the page, with an empty workspace name.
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
		// Child ids come back as one string, so hasChildren is simply whether that string is
		// non-empty.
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
		// An id that is blank or not cached gives a create form; the type shown is then the
		// requested method, otherwise the existing file's method id.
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
		// Any value other than the literal "false", including null, makes the form editable.
		macroLibraries.put("editable", "false".equals(editable) ? "false" : "true");
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.create.htm", macroLibraries);
	}

	/**
	 * 新建/修改表单的数据
	 */
	public String coePALProcessLevelCreateAjax(String wsid, String pid, String id, String type) {
		// data is added only for an existing file, parsed from its toJson so it nests as an object
		// rather than a string.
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
		// A name made only of spaces is rejected; the stored name is trimmed.
		if (UtilString.isEmpty(name) || UtilString.isEmpty(name.trim())) {
			return ResponseObject.newErrResponse("名称不能为空").toString();
		}
		// A non-empty id means edit: only name, description, modifier and modify time change,
		// while parent, level and order stay as they are.
		if (UtilString.isNotEmpty(id)) {
			// The cached object itself is cast and mutated before the DAO write, so the cache
			// holds the new values even if the update returns 0.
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
		// Category of the new folder: for a blank or "default" method it is inherited through
		// categoryOf; otherwise it is the method up to its first dot, so "x.y" gives "x" and "x"
		// stays "x".
		String category = UtilString.isEmpty(method) || "default".equals(method) ? categoryOf(parentId) : method.contains(".") ? method.substring(0, method.indexOf(".")) : method;
		// Folders are created with method "default", bottom level 0 and no security level.
		return create(wsId, teamId, category, "default", parentId, name.trim(), desc, 0, null);
	}

	/**
	 * 新建模型文件,名称为该方法的默认名称
	 */
	public String saveCreatePalProcessLevelRepository(String wsId, String teamId, String category, String method, String parentId, String container, Integer securityLevel) {
		// The fixed default name 新建模型 becomes the model's name.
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
			// With no category given it is the method up to its first dot, or the whole method
			// when it has no dot.
			category = method.contains(".") ? method.substring(0, method.indexOf(".")) : method;
		}
		// Model files get bottom level 1 and an empty description, unlike folders which get 0.
		return create(wsId, teamId, category, method, parentId, name.trim(), "", 1, securityLevel);
	}

	/**
	 * Shared insert path for folders, models, system models and imports: validates the workspace,
	 * resolves parent and level, appends after the last sibling, inserts, grants team permission
	 * and reloads CoeProcessLevelNoCache for the workspace.
	 */
	private String create(String wsId, String teamId, String category, String method, String parentId, String name, String desc, int bottomLevel, Integer securityLevel) {
		if (UtilString.isEmpty(wsId) || CoeWorkSpaceDaoFactory.createCoeWorkSpace().getInstance(wsId) == null) {
			return ResponseObject.newErrResponse("资产库不存在").toString();
		}
		// With no parent the file is placed directly under its category, whose id then serves as
		// the parent id.
		if (UtilString.isEmpty(parentId)) {
			parentId = category;
		}
		PALRepository dao = dao();
		PALRepositoryModel parent = PALRepositoryCache.getCache().get(parentId);
		// A parent not in the cache, such as a category id, puts the file at level 1; otherwise it
		// is one below the parent, so a parent at level 2 gives level 3.
		int level = parent == null ? 1 : parent.getLevel() + 1;
		// The new file goes last among its siblings: if the largest order index under the parent
		// is 4, it gets 5.
		int orderIndex = dao.getChildrenMaxOrderIndexByPidAndWsId(parentId, wsId) + 1;
		String id = UUIDGener.getUUID();
		PALRepositoryModelImpl model = CoeProcessLevelUtil.createPALRepositoryModel(id, id, wsId, name, "", orderIndex, parentId, category, true, 1, id,
				false, method, "0", level, "", "", _uc.getUID(), _uc.getUID(), new Timestamp(System.currentTimeMillis()), "", "", "", "", "", "",
				desc == null ? "" : desc, "", "", securityLevel == null ? -1 : securityLevel);
		model.setBottomLevel(bottomLevel);
		model.setColor("#FFF");
		int r = dao.insert(model);
		// On a failed insert nothing further happens: no permission is granted and the cache is
		// not reloaded.
		if (r <= 0) {
			return ResponseObject.newErrResponse("创建失败").toString();
		}
		if (UtilString.isNotEmpty(teamId)) {
			// Grants the team access to the new file; skipped when no team is passed, as from
			// importRepositoryJson and CreateSystemModelBySelectType.
			CoeProcessLevelUtil.addRepositoryToTeamAndRolePerm(_uc, teamId, id, true, true);
		}
		// Reloaded after every successful insert so the workspace's cached data includes the new
		// file.
		CoeProcessLevelNoCache.getInstance().reload(wsId);
		ResponseObject ro = ResponseObject.newOkResponse("创建成功");
		ro.put("id", id);
		ro.put("name", name);
		ro.put("versionId", model.getVersionId());
		return ro.toString();
	}

	/**
	 * A cached parent supplies its method category; a blank parent id gives "process"; an uncached
	 * non-blank id is taken to be a category id and returned unchanged.
	 */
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
		// The cached object is changed before the DAO write, so a failed update still leaves the
		// new name in the cache.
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
		// Deletes directly, without the recycle bin that removePalRepositoryLevel uses.
		Map<String, Object> map = dao().removeTreeNodes(pid, wsid);
		// Success is signalled by the string "1" under result; any other value, or a missing key,
		// reports failure and skips the cache reload.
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
		// Ids are processed in order; a failed recycle-bin save returns at once, leaving earlier
		// ids already removed and the cache not reloaded.
		for (String id : repositoryIds.split(",")) {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			if (model == null) {
				continue;
			}
			// Copied into a new list so that adding descendants below does not change the list
			// held by the cache; it starts with every version of the file.
			List<PALRepositoryModel> removeList = new ArrayList<>(PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId()));
			// the children hung under any version of the file are found through its id
			PALRepositoryQueryAPIManager.getInstance().getAllPalRepositoryModelsByPid(model.getWsId(), model.getId(), removeList);
			// The file, its versions and descendants are saved to the recycle bin before anything
			// is removed, so a failed save removes nothing for this id.
			if (!recycleWeb.saveRecycleProcesses(model, removeList)) {
				return ResponseObject.newErrResponse("删除失败").toString();
			}
			// Each version is removed with its subtree through removeTreeNodes, the same DAO call
			// removeTreeNode uses.
			for (PALRepositoryModel version : PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId())) {
				dao.removeTreeNodes(version.getId(), model.getWsId());
			}
		}
		// The reload uses the wsId argument, while the removals above use each file's own
		// workspace.
		CoeProcessLevelNoCache.getInstance().reload(wsId);
		return ResponseObject.newOkResponse("已放入回收站").toString();
	}

	/**
	 * 排序:orderIndexs为[{id, orderIndex}]
	 */
	public String setPlOrderIndex(String orderIndexs) {
		// Each entry updates one cached file; ids not in the cache are skipped silently and
		// siblings are not renumbered.
		JSONArray array = JSONArray.parseArray(orderIndexs);
		for (int i = 0; i < array.size(); i++) {
			JSONObject obj = array.getJSONObject(i);
			PALRepositoryModelImpl model = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(obj.getString("id"));
			if (model != null) {
				// getIntValue gives 0 when orderIndex is missing.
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
				// A target not in the cache, such as a category id, puts the file at level 1;
				// otherwise one below the target.
				PALRepositoryModel parent = PALRepositoryCache.getCache().get(obj.getString("pid"));
				model.setParentId(obj.getString("pid"));
				model.setNewParentId(obj.getString("pid"));
				model.setLevel(parent == null ? 1 : parent.getLevel() + 1);
				dao().update(model);
				// Must follow the update above, since descendants' levels are recomputed from the
				// file's newly saved level.
				dao().getChildNodesAndUpdateLevel(model);
			}
		}
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 高安全开启且文件密级开关打开时,当前用户的密级须不低于文件的密级
	 */
	public ResponseObject checkFilePemission(String id) {
		// Both the global high-security switch and the file security switch must be on; otherwise
		// every id passes.
		if (HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			// Files with no level (null or -1) and ids not in the cache pass.
			if (model != null && model.getSecurityLevel() != null && model.getSecurityLevel() != -1
					&& !HighSecurityUtil.hasSecurityLevel(_uc, model.getSecurityLevel(), model)) {
				return ResponseObject.newErrResponse("无权限访问该文件");
			}
		}
		return ResponseObject.newOkResponse();
	}

	/**
	 * Returns an error listing every id that fails checkFilePemission, or ok with an empty list; a
	 * blank ids string gives ok.
	 */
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
		// A null level stores -1, the value the checks above treat as unmarked.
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
			// Per-entry errors such as unknown ids are discarded, so the batch response is ok
			// whatever happens to individual entries.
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

	/**
	 * 与uuid同一文件的各版本中使用中的版本
	 */
	public String getUsingPlId(String uuid) {
		// An empty id in the response means no in-use version was found.
		PALRepositoryModel model = dao().getUsingPlUuid(uuid);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("id", model == null ? "" : model.getId());
		return ro.toString();
	}

	/**
	 * 保存PAL流程定义(设计器JSON),记录修改人和时间
	 */
	public String saveProcessDefine(UserContext uc, String uuid, String define, String teamId, String messages) throws IOException {
		PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(uuid);
		if (plModel == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		// An existing definition is reused so fields other than the JSON are kept; with none yet,
		// a new BaseModel carries the file's uuid and method id.
		BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
		if (model == null) {
			model = new BaseModel();
			model.setUUID(uuid);
			model.setMethodId(plModel.getMethodId());
		}
		model.setDefinition(define);
		model.setCreateHistory(true);
		int r = CoeDesignerAPIManager.getInstance().storeDefinition(model);
		// Only MESSAGES_SAVE_SUCCESS counts as saved; the file's modifier and time are updated
		// only after that.
		if (r != CoeDesignerConstant.MESSAGES_SAVE_SUCCESS) {
			return ResponseObject.newErrResponse("保存失败").toString();
		}
		// Uses the uc argument, not the constructor's context, as the modifier.
		plModel.setModifyUser(uc.getUID());
		plModel.setModifyDate(new Timestamp(System.currentTimeMillis()));
		dao().update(plModel);
		return ResponseObject.newOkResponse("保存成功").toString();
	}

	/**
	 * 保存文件的一个属性(josnKey为属性ID)
	 */
	public String moreAttrContentSave(String uuid, String josnKey, String josnContent) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
		if (model == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
		// An existing property is updated; otherwise a new row uses the key as both id and name,
		// and null content becomes an empty string only on this insert path.
		if (PALRepositoryPropertyCache.getPropertyByPropertyId(uuid, josnKey) != null) {
			propertyDao.updatePropertyByPropertyId(uuid, josnKey, josnContent);
		} else {
			PALRepositoryPropertyModel property = new PALRepositoryPropertyModel();
			property.setPlId(uuid);
			property.setPropertyId(josnKey);
			property.setPropertyName(josnKey);
			property.setPropertyValue(josnContent == null ? "" : josnContent);
			// The order index equals the current property count, so a file with 3 properties gets
			// 3 for the new one.
			property.setOrderIndex(PALRepositoryPropertyCache.getPropertyByPlId(uuid).size());
			propertyDao.insert(property);
		}
		return ResponseObject.newOkResponse("保存成功").toString();
	}

	/**
	 * 保存文件的固定属性(描述、输入、输出、责任部门/人等),其余键按文件属性保存
	 */
	public String defaultAttrContentSave(String uuid, String josnKey, String josnContent) {
		PALRepositoryModelImpl model = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(uuid);
		if (model == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		String value = josnContent == null ? "" : josnContent;
		// A null key throws NullPointerException from the String switch.
		switch (josnKey) {
		case "desc":
			model.setDesc(value);
			break;
		case "input":
			model.setInput(value);
			break;
		case "output":
			model.setOutput(value);
			break;
		case "dutyDept":
			model.setDutyDept(value);
			break;
		case "dutyUser":
			model.setDutyUser(value);
			break;
		case "ownerDept":
			model.setOwnerDept(value);
			break;
		case "ownerUser":
			model.setOwnerUser(value);
			break;
		case "no":
			model.setNo(value);
			break;
		default:
			// Keys outside this list are saved as ordinary properties, and the file's modifier and
			// time are then not changed.
			return moreAttrContentSave(uuid, josnKey, josnContent);
		}
		model.setModifyUser(_uc.getUID());
		model.setModifyDate(new Timestamp(System.currentTimeMillis()));
		return (dao().update(model) > 0 ? ResponseObject.newOkResponse("保存成功") : ResponseObject.newErrResponse("保存失败")).toString();
	}

	/**
	 * 保存(opType为add或update)特殊属性
	 */
	public String SpecialAttributeSave(String wsId, String id, String plId, String type, String opType, String value) {
		PALRepositorySpecialPropertyDao specialDao = new PALRepositorySpecialPropertyDao();
		PALRepositorySpecialPropertyModel model = new PALRepositorySpecialPropertyModel();
		model.setId(id);
		model.setWsId(wsId);
		model.setPlId(plId);
		model.setType(type);
		model.setValueText(value);
		// Update is used only when opType is "update" and an id is given; every other call
		// inserts, and the response reports the id left on the model.
		int r = "update".equals(opType) && UtilString.isNotEmpty(id) ? specialDao.update(model) : specialDao.insert(model);
		ResponseObject ro = r > 0 ? ResponseObject.newOkResponse("保存成功") : ResponseObject.newErrResponse("保存失败");
		ro.put("id", model.getId());
		return ro.toString();
	}

	public String SpecialAttributeSaveDelete(String id) {
		int r = new PALRepositorySpecialPropertyDao().deleteById(id);
		return (r > 0 ? ResponseObject.newOkResponse("删除成功") : ResponseObject.newErrResponse("删除失败")).toString();
	}

	/**
	 * 按名称模糊查询使用中的文件
	 */
	public String basicQueryCoeProcessLevelByName(String wsId, String teamId, String name, String timeStamp) {
		JSONArray array = new JSONArray();
		for (PALRepositoryModel model : PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByWsId(wsId)) {
			// A blank name returns an empty list rather than every file; the match is a
			// case-sensitive substring of the name.
			if (model.isUse() && UtilString.isNotEmpty(name) && model.getName().contains(name)) {
				array.add(toJson(model));
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", array);
		// timeStamp is echoed back unchanged so replies can be paired with requests.
		ro.put("timeStamp", timeStamp);
		return ro.toString();
	}

	public String getPLInfoByName(String autoContent, String wsid) {
		return basicQueryCoeProcessLevelByName(wsid, null, autoContent, null);
	}

	/**
	 * 资产库流程树(新版):pid为空时取根节点,可按创建人、责任部门、方法过滤;teamId不为空时只有小组有权限的文件
	 */
	public String getPalProcesslevelTreeData(String wsId, String teamId, String pid, String createUsers, String orgIds, String methodIds) {
		// The root level comes from rootModels (in-use files at level 1, by order index);
		// otherwise the in-use children of pid.
		List<PALRepositoryModel> list = UtilString.isEmpty(pid) ? rootModels(wsId) : PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryModelsByPid(wsId, pid);
		if (UtilString.isNotEmpty(teamId)) {
			// Keeps only files whose versionId the team grants to the current user.
			java.util.Set<String> versionIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId, teamId, _uc.getUID(), null, null);
			// Copied first so removeIf changes this method's list rather than the one the query
			// returned.
			list = new ArrayList<>(list);
			list.removeIf(model -> !versionIds.contains(model.getVersionId()));
		}
		JSONArray array = new JSONArray();
		for (PALRepositoryModel model : filter(list, createUsers, orgIds, methodIds)) {
			JSONObject obj = toJson(model);
			// isParent costs one extra child query per returned node.
			obj.put("isParent", !PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryModelsByPid(wsId, model.getId()).isEmpty());
			array.add(obj);
		}
		// 调用方(如子流程的模型树)按数组读取data
		return ResponseObject.newOkResponse().setData(array).toString();
	}

	public String getPalProcessLevelRepositoryChildData(String wsId, String teamId, String id, String createUsers, String orgIds, String methodIds) {
		return getPalProcesslevelTreeData(wsId, teamId, id, createUsers, orgIds, methodIds);
	}

	public String getPalProcessLevelRepositoryDetailData(String wsId, String teamId, String id) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
		if (model == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", toJson(model));
		ro.put("path", CoeProcessLevelUtil.getRepositoryPath(id));
		return ro.toString();
	}

	/**
	 * 文件的属性值
	 */
	public String getPalProcessLevelPropertyData(String wsId, String teamId, String id) {
		JSONArray array = new JSONArray();
		// Properties are returned in cache order, with values as stored.
		for (PALRepositoryPropertyModel property : PALRepositoryPropertyCache.getPropertyByPlId(id)) {
			JSONObject obj = new JSONObject();
			obj.put("id", property.getPropertyId());
			obj.put("name", property.getPropertyName());
			obj.put("value", property.getPropertyValue());
			array.add(obj);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", array);
		return ro.toString();
	}

	/**
	 * 可新建的文件夹/模型方法:category为空时列出各大类
	 */
	public String getPalProcessLevelCreateMethodList(String category, String methodId) {
		JSONArray array = new JSONArray();
		// A blank category walks every category from PALMethodCache; otherwise only the given one.
		List<String> categories = UtilString.isEmpty(category) ? PALMethodCache.getPALMethodList() : java.util.Collections.singletonList(category);
		for (String c : categories) {
			for (PALMethodModel method : PALMethodCache.getPALMethodModelListByMethod(c)) {
				// A non-blank methodId keeps only that method within each category.
				if (UtilString.isNotEmpty(methodId) && !methodId.equals(method.getId())) {
					continue;
				}
				JSONObject obj = new JSONObject();
				obj.put("category", c);
				obj.put("method", method.getId());
				// The display name is the i18n value keyed by the method id.
				obj.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", method.getId()));
				obj.put("isFolder", method.isFolder());
				array.add(obj);
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", array);
		return ro.toString();
	}

	/**
	 * 同一方法下是否已有同名的文件
	 */
	public String checkCreatePalProcessLevelRepository(String title, String method) {
		for (PALRepositoryModel model : PALRepositoryQueryAPIManager.getInstance().getPALRepositoryModelList()) {
			// The first in-use file with the same name and method gives a warning carrying its id;
			// matching is exact and case-sensitive.
			if (model.isUse() && model.getName().equals(title) && model.getMethodId().equals(method)) {
				ResponseObject ro = ResponseObject.newWarnResponse("名称已存在");
				ro.put("id", model.getId());
				return ro.toString();
			}
		}
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 移动:sourceData为文件ID(逗号分隔),targetData为目标父节点ID
	 */
	public String movePalProcessLevelRepository(String teamId, String sourceData, String targetData) {
		JSONArray pids = new JSONArray();
		// Every version of each source file is moved, by building the JSON input of setPlPids; a
		// null sourceData throws NullPointerException.
		for (String id : sourceData.split(",")) {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			if (model == null) {
				continue;
			}
			for (PALRepositoryModel version : PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId())) {
				JSONObject obj = new JSONObject();
				obj.put("id", version.getId());
				obj.put("pid", targetData);
				pids.add(obj);
			}
		}
		return setPlPids(pids.toString());
	}

	/**
	 * 复制文件到目标父节点下(复制使用中的版本及其属性)
	 */
	public String copyPalProcessLevelRepository(String wsId, String teamId, String sourceIds, String targetId) {
		JSONArray ids = new JSONArray();
		for (String sourceId : sourceIds.split(",")) {
			// Each id is copied with copyType "1"; the first failure stops the loop and copies
			// already made remain.
			ResponseObject r = ResponseObject.parse(copyFile(wsId, teamId, sourceId, targetId, "1"));
			if (!r.isOk()) {
				return r.toString();
			}
			ids.add(r.get("id"));
		}
		ResponseObject ro = ResponseObject.newOkResponse("复制成功");
		ro.put("ids", ids);
		return ro.toString();
	}

	/**
	 * 复制一个文件(新文件名加"-副本"),复制其流程定义与属性
	 */
	public String copyFile(String wsId, String teamId, String sourceUUID, String targetUUID, String copyType) {
		PALRepositoryModelImpl source = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(sourceUUID);
		if (source == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		PALRepositoryModel target = PALRepositoryCache.getCache().get(targetUUID);
		PALRepositoryModelImpl copy;
		try {
			// The clone starts with every field of the source; the lines below reset identity,
			// placement, version, status and audit fields.
			copy = source.clone();
		} catch (CloneNotSupportedException e) {
			return ResponseObject.newErrResponse(e.getMessage()).toString();
		}
		String id = UUIDGener.getUUID();
		// A blank target keeps the copy beside the source under the same parent.
		String parentId = UtilString.isEmpty(targetUUID) ? source.getParentId() : targetUUID;
		copy.setId(id);
		// The new id also becomes versionId and plRid, so the copy is its own file rather than
		// another version of the source.
		copy.setVersionId(id);
		copy.setPlRid(id);
		copy.setName(source.getName() + "-副本");
		copy.setParentId(parentId);
		copy.setNewParentId(parentId);
		// One below the target, or the source's own level when the target is not cached; a target
		// at level 2 gives level 3.
		copy.setLevel(target == null ? source.getLevel() : target.getLevel() + 1);
		// Appended after the last child of the parent in the source's workspace.
		copy.setOrderIndex(dao().getChildrenMaxOrderIndexByPidAndWsId(parentId, source.getWsId()) + 1);
		// The copy starts as version 1.0, in use, unpublished, not stopped and not in approval.
		copy.setVersion(1.0);
		copy.setUse(true);
		copy.setPublish(false);
		copy.setStop(false);
		copy.setApproval(false);
		copy.setFilePath("");
		copy.setHistoryMaxVersion("0");
		copy.setCreateUser(_uc.getUID());
		copy.setModifyUser(_uc.getUID());
		copy.setCreateDate(new Timestamp(System.currentTimeMillis()));
		copy.setModifyDate(copy.getCreateDate());
		if (dao().insert(copy) <= 0) {
			return ResponseObject.newErrResponse("复制失败").toString();
		}
		// The definition is copied into a fresh BaseModel carrying only the new uuid, the method
		// id and the JSON.
		BaseModel definition = CoeDesignerAPIManager.getInstance().getDefinition(sourceUUID, 0);
		if (definition != null) {
			BaseModel newDefinition = new BaseModel();
			newDefinition.setUUID(id);
			newDefinition.setMethodId(copy.getMethodId());
			newDefinition.setDefinition(definition.getDefinition());
			CoeDesignerAPIManager.getInstance().storeDefinition(newDefinition);
		}
		// Properties are re-saved through moreAttrContentSave, which inserts them under the new id
		// in the source's order.
		for (PALRepositoryPropertyModel property : PALRepositoryPropertyCache.getPropertyByPlId(sourceUUID)) {
			moreAttrContentSave(id, property.getPropertyId(), property.getPropertyValue());
		}
		if (UtilString.isNotEmpty(teamId)) {
			CoeProcessLevelUtil.addRepositoryToTeamAndRolePerm(_uc, teamId, id, true, true);
		}
		CoeProcessLevelNoCache.getInstance().reload(copy.getWsId());
		ResponseObject ro = ResponseObject.newOkResponse("复制成功");
		ro.put("id", id);
		return ro.toString();
	}

	/**
	 * 把currentId排到originId的位置,同级其后的节点依次后移
	 */
	public String updatePalProcessLevelRepositoryOrderIndex(String wsId, String currentId, String originId) {
		// Only checks that originId exists, then places currentId before it through
		// updatePalIndexOrPid.
		PALRepositoryModel origin = PALRepositoryCache.getCache().get(originId);
		if (origin == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		return updatePalIndexOrPid(currentId, originId, "index", "before");
	}

	/**
	 * 拖动:type为pid时挂到targetId下;否则按position(before/after)排到targetId前后
	 */
	public String updatePalIndexOrPid(String sourceId, String targetId, String type, String position) {
		PALRepositoryModelImpl source = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(sourceId);
		PALRepositoryModel target = PALRepositoryCache.getCache().get(targetId);
		if (source == null || target == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		// A "pid" type or an "inner" position re-parents through setPlPids; before and after
		// reorder among the target's siblings.
		if ("pid".equals(type) || "inner".equals(position)) {
			JSONArray pids = new JSONArray();
			JSONObject obj = new JSONObject();
			obj.put("id", sourceId);
			obj.put("pid", targetId);
			pids.add(obj);
			return setPlPids(pids.toString());
		}
		// Dropping beside a node under another parent moves the source there at the target's
		// level; the loop below saves that change.
		if (!source.getParentId().equals(target.getParentId())) {
			source.setParentId(target.getParentId());
			source.setNewParentId(target.getParentId());
			source.setLevel(target.getLevel());
		}
		List<PALRepositoryModel> siblings = PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryModelsByPid(target.getWsId(), target.getParentId());
		// The source is removed first so it is not listed twice after being inserted at its new
		// place.
		siblings.removeIf(m -> m.getId().equals(sourceId));
		int index = 0;
		// If the target is not among the in-use siblings, index stays 0 and the source goes first.
		// Example: siblings A, T, B and position "after" T give index 2, so the order becomes A,
		// T, S, B.
		for (int i = 0; i < siblings.size(); i++) {
			if (siblings.get(i).getId().equals(targetId)) {
				index = "after".equals(position) ? i + 1 : i;
			}
		}
		siblings.add(index, source);
		// Every sibling is renumbered 1 to n and written, including ones whose place did not
		// change.
		for (int i = 0; i < siblings.size(); i++) {
			PALRepositoryModelImpl m = (PALRepositoryModelImpl) siblings.get(i);
			m.setOrderIndex(i + 1);
			dao().update(m);
		}
		// Descendants' levels are recomputed from the source, whose level may have changed above.
		dao().getChildNodesAndUpdateLevel(source);
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 流程统计:按流程清单的查询条件,统计使用中的流程的是否末级(1)、管理模式(2)、执行类型(3)与标记颜色(5)
	 */
	public String getPLStatistics(String wsId, String condition) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// Each report type is queried separately; only the flotDataMap entry of each result is
		// returned, under its type code.
		for (String type : new String[] { "1", "2", "3", "5" }) {
			ro.put(type, dao().getProcessReportCount(type, wsId, condition == null ? "" : condition).get("flotDataMap"));
		}
		return ro.toString();
	}

	/**
	 * 标记为使用中(mark)或取消(rmark)
	 */
	public String mark(String uuid) {
		return setUse(uuid, true);
	}

	public String rmark(String uuid) {
		return setUse(uuid, false);
	}

	private String setUse(String uuid, boolean use) {
		PALRepositoryModelImpl model = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(uuid);
		if (model == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		if (use) {
			// Marking in use first clears the flag on every other version sharing the versionId;
			// unmarking touches only this file.
			for (PALRepositoryModel version : PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId())) {
				if (version.isUse() && !version.getId().equals(uuid)) {
					((PALRepositoryModelImpl) version).setUse(false);
					dao().update(version);
				}
			}
		}
		// The cached objects themselves are changed before their updates, so the cache reflects
		// them even if a write fails.
		model.setUse(use);
		return (dao().update(model) > 0 ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse()).toString();
	}

	/**
	 * 文件(type 1)或大类(type 0)的门户页面
	 */
	public String getPortalHtml(String ruuid, String wsid, String type) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(ruuid);
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("ruuid", ruuid);
		macroLibraries.put("wsId", wsid);
		macroLibraries.put("type", type);
		// A ruuid not in the cache is taken to be a category: its name comes from i18n and data is
		// an empty object.
		macroLibraries.put("name", model == null ? I18nRes.findValue("com.evvalio.apps.coe.pal", ruuid) : model.getName());
		macroLibraries.put("data", model == null ? "{}" : model.toJson());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.portal.htm", macroLibraries);
	}

	/**
	 * 文件的版本列表页面
	 */
	public String versionHtml(String uuid, String appId, String processVersionId) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
		JSONArray versions = new JSONArray();
		if (model != null) {
			// All models sharing the file's versionId, whatever their in-use state.
			for (PALRepositoryModel version : PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId())) {
				versions.add(toJson(version));
			}
		}
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("uuid", uuid);
		macroLibraries.put("versions", versions.toString());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.version.htm", macroLibraries);
	}

	public String correlateResourceCheck(String uuid) {
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("invalid", CoeProcessLevelUtil.correlateResourceCheck(uuid));
		return ro.toString();
	}

	/**
	 * 取消文件(各版本)与平台流程的对应
	 */
	public String COEPALPLCancelCorrelate(String uuid) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
		if (model == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		// Deletes by versionId, so the correlation of every version is removed at once.
		new CoeProcessLevelCorrelateDao().deleteByPlVersionId(model.getVersionId());
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 新建页面(v2):id为父节点
	 */
	public String createProcessLevel(String wsid, String id) {
		// Opens the create form with id as the parent, no existing file and no preset type.
		return createOrUpdateCoeProcessLevel(wsid, id, null, null, "true");
	}

	/**
	 * 建模方法的模板(方法应用method/<methodId>/template/下的):ID、名称、模型定义与小图
	 */
	public String getTemplateByMethodId(String methodId) {
		JSONArray array = new JSONArray();
		List<PALMethodTemplateModel> templates = PALMethodTemplateCache.getByMethodId(methodId);
		// A null template list gives an empty data array.
		for (int i = 0; templates != null && i < templates.size(); i++) {
			JSONObject obj = new JSONObject();
			obj.put("id", templates.get(i).getId());
			obj.put("name", templates.get(i).getName());
			obj.put("define", templates.get(i).getDefine());
			obj.put("smallDiagram", templates.get(i).getSmallDiagram());
			array.add(obj);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("methodId", methodId);
		ro.put("data", array);
		return ro.toString();
	}

	/**
	 * 待标记(没有密级)的使用中的文档数;高安全或文件密级开关未开启时为空
	 */
	public String getUnmarkFileNum(String wsId, String teamId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("num", PALRepositoryQueryAPIManager.getInstance().getUnMarkFileNum(_uc, wsId, teamId));
		return ro.toString();
	}

	/**
	 * 文件各版本的差异:版本号、名称、修改人与时间
	 */
	public String getRepositoryModelVersionDiff(String id) {
		return versionList(id);
	}

	private String versionList(String id) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
		if (model == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		JSONArray versions = new JSONArray();
		for (PALRepositoryModel version : PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId())) {
			versions.add(toJson(version));
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", versions);
		return ro.toString();
	}

	/**
	 * 删除形状上的一个附件
	 */
	public String delShapeUpfile(String appId, String repositoryName, String groupValue, String fileValue, String fileName) {
		// groupValue and fileValue are the process and shape ids; the first attachment with
		// exactly this name is deleted through UpfileWeb.delete, which also removes its stored
		// file.
		for (UpfileModel file : PALUpfileCache.getByPlUuidAndShapeId(groupValue, fileValue)) {
			if (file.getFileName().equals(fileName)) {
				return new UpfileWeb(_uc).delete(file.getUuid());
			}
		}
		return ResponseObject.newErrResponse("附件不存在").toString();
	}

	/**
	 * 已上传到文件仓库(组为流程ID,文件为形状ID)的文件登记为形状附件;type为附件类型,为空时为形状附件"s"
	 */
	public String saveShapeUpfile(String appId, String repositoryName, String groupValue, String fileValue, String fileName, String type) {
		// Download is fixed at "1" and the level left blank, which addUpFile stores as -1.
		return new UpfileWeb(_uc).addUpFile(groupValue, fileValue, UtilString.isEmpty(type) ? "s" : type, "1", fileName, null);
	}

	/**
	 * 新增形状时补齐按属性配置应有的形状属性(值为空)
	 */
	public void handleShapeDefaultAttr(String wsId, PALRepositoryModel palModel, JSONObject elements, Map<String, Map<String, JSONObject>> methodAttrsMap) {
		// For each non-linker shape, adds every configured attribute missing from each of its
		// attributesJsonArray entries with an empty value; elements is changed in place.
		for (String key : elements.keySet()) {
			JSONObject shape = elements.getJSONObject(key);
			if ("linker".equals(shape.getString("name"))) {
				continue;
			}
			// Shape categories use underscores where method ids use dots, so "a_b" becomes "a.b".
			String shapeMehtodId = shape.getString("category").replace("_", ".");
			String shapeName = shape.getString("name");
			// methodAttrsMap is a cache supplied by the caller, keyed by process method then shape
			// name, so each shape's configuration is looked up once per map.
			if (!methodAttrsMap.containsKey(palModel.getMethodId())) {
				methodAttrsMap.put(palModel.getMethodId(), new HashMap<>());
			}
			if (!methodAttrsMap.get(palModel.getMethodId()).containsKey(shapeName)) {
				JSONObject attrs = ShapeUtil.getProcessUseShapeMethodAttrByShapeName(palModel.getWsId(), shapeMehtodId, palModel.getMethodId(), shapeName);
				// A null result is not stored, so shapes without configuration are looked up again
				// each time they appear.
				if (attrs != null) {
					methodAttrsMap.get(palModel.getMethodId()).put(shapeName, attrs);
				}
			}
			JSONObject attrs = methodAttrsMap.get(palModel.getMethodId()).get(shapeName);
			JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
			if (attrs == null || dataAttributes == null || dataAttributes.isEmpty()) {
				continue;
			}
			for (Object attribute : dataAttributes) {
				JSONObject obj = (JSONObject) attribute;
				if (!obj.containsKey("attributesJsonArray")) {
					continue;
				}
				JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
				// Ids already on the shape are collected so existing attribute values are never
				// overwritten.
				java.util.Set<String> attrIds = new java.util.HashSet<>();
				for (int i = 0; i < attributesJsonArray.size(); i++) {
					attrIds.add(attributesJsonArray.getJSONObject(i).getString("id"));
				}
				for (String attrId : attrs.keySet()) {
					if (!attrIds.contains(attrId)) {
						JSONObject attr = attrs.getJSONObject(attrId);
						JSONObject eleAttrObj = new JSONObject();
						eleAttrObj.put("id", attrId);
						eleAttrObj.put("key", attrId);
						// New entries use the attribute id as both id and key and take name and
						// type from the configuration's title and type.
						eleAttrObj.put("name", attr.getString("title"));
						eleAttrObj.put("type", attr.getString("type"));
						eleAttrObj.put("value", "");
						attributesJsonArray.add(eleAttrObj);
					}
				}
			}
		}
	}

	private List<PALRepositoryModel> rootModels(String wsId) {
		List<PALRepositoryModel> result = new ArrayList<>();
		for (PALRepositoryModel model : PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByWsId(wsId)) {
			// Level 1 means directly under a category, as create assigns when the parent is not a
			// cached file.
			if (model.isUse() && model.getLevel() == 1) {
				result.add(model);
			}
		}
		// Ascending by order index, the order that setPlOrderIndex and updatePalIndexOrPid write.
		result.sort((a, b) -> a.getOrderIndex() - b.getOrderIndex());
		return result;
	}

	private List<PALRepositoryModel> filter(List<PALRepositoryModel> list, String createUsers, String orgIds, String methodIds) {
		List<PALRepositoryModel> result = new ArrayList<>();
		for (PALRepositoryModel model : list) {
			// Each non-blank filter is a comma-separated list matched by whole value: createUsers
			// "u1,u2" keeps files by u2 but not by u.
			if (UtilString.isNotEmpty(createUsers) && !("," + createUsers + ",").contains("," + model.getCreateUser() + ",")) {
				continue;
			}
			// Files with no responsible department fail this filter whenever orgIds is set.
			if (UtilString.isNotEmpty(orgIds) && (model.getDutyDept() == null || !("," + orgIds + ",").contains("," + model.getDutyDept() + ","))) {
				continue;
			}
			if (UtilString.isNotEmpty(methodIds) && !("," + methodIds + ",").contains("," + model.getMethodId() + ",")) {
				continue;
			}
			result.add(model);
		}
		return result;
	}

	/**
	 * Method and category are each written under two keys (methodId and plMethodId, category and
	 * plCategory) with the same value.
	 */
	private JSONObject toJson(PALRepositoryModel model) {
		JSONObject obj = new JSONObject();
		obj.put("id", model.getId());
		obj.put("pid", model.getParentId());
		obj.put("wsId", model.getWsId());
		obj.put("name", model.getName());
		obj.put("methodId", model.getMethodId());
		obj.put("plMethodId", model.getMethodId());
		obj.put("category", model.getMethodCategory());
		obj.put("plCategory", model.getMethodCategory());
		obj.put("versionId", model.getVersionId());
		obj.put("version", model.getVersion());
		obj.put("level", model.getLevel());
		obj.put("orderIndex", model.getOrderIndex());
		obj.put("isUse", model.isUse());
		obj.put("isPublish", model.isPublish());
		obj.put("isStop", model.isStop());
		obj.put("isApproval", model.isApproval());
		obj.put("createUser", model.getCreateUser());
		obj.put("createDate", model.getCreateDate() == null ? "" : model.getCreateDate().toString());
		obj.put("modifyUser", model.getModifyUser());
		obj.put("modifyDate", model.getModifyDate() == null ? "" : model.getModifyDate().toString());
		obj.put("securityLevel", model.getSecurityLevel());
		return obj;
	}

	/**
	 * 导入组织模型(Excel)
	 */
	public String importOrgModel(String wsId, String parentId, String fileName, String teamId) {
		// Any exception is printed and its message returned as the error text.
		try {
			return new CoeRepositoryImportUtil().importOrgModel(_uc, wsId, parentId, fileName, teamId).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return ResponseObject.newErrResponse(e.getMessage()).toString();
		}
	}

	/**
	 * 导入模板的下载地址
	 */
	public String getImportTemplateUrl(String category) {
		// Each call writes a new copy of the org template under a fresh key in the tmp repository.
		return writeTmpFile("template", CoeRepositoryImportUtil.ORG_TEMPLATE, new UtilFile(CoeRepositoryImportUtil.ORG_TEMPLATE_PATH).readBytes());
	}

	/**
	 * 资产库各大类下使用中的文件树
	 */
	public String getCoEPALRepositoryTreeData(String wsId, String categorys) {
		return PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeData(_uc, wsId, categorys, "isUsed").toString();
	}

	/**
	 * 当前用户部门负责的文件
	 */
	public String getCoEPALRepositoryTreeDataByDept(String wsId, String categorys) {
		JSONArray array = new JSONArray();
		// A blank categorys becomes a single null category, so the department query runs once; the
		// result is a bare JSON array, not a ResponseObject.
		String[] cs = UtilString.isEmpty(categorys) ? new String[] { null } : categorys.split(",");
		for (String category : cs) {
			for (PALRepositoryModel model : PALRepositoryQueryAPIManager.getInstance().getAllPALRepositoryModelsByDeptId(_uc.getUID(), wsId, null, category, true, false)) {
				array.add(toJson(model));
			}
		}
		return array.toString();
	}

	/**
	 * 文件的打开地址
	 */
	public String getPALLinkOfRepository(String wsId, String plId) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(plId);
		if (model == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		// Relative URL to the designer command, carrying the current session id and the file id.
		ro.put("url", "./w?sid=" + _uc.getSessionId() + "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer&uuid=" + plId);
		ro.put("name", model.getName());
		return ro.toString();
	}

	/**
	 * 打开设计器所需的文件信息
	 */
	public String getPortalParam(String uuid, String wsId) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
		if (model == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", toJson(model));
		// perm is false only when the high-security checks deny this user.
		ro.put("perm", checkFilePemission(uuid).isOk());
		return ro.toString();
	}

	/**
	 * 最近修改的文件与收藏(常用)的文件
	 */
	public String getRecentAndFavoriteRepository(UserContext uc, String wsId, String teamId, String createUsers, String orgIds, String methodIds) {
		JSONArray recent = new JSONArray();
		// 20 is passed as the limit before the filters run, so fewer than 20 may remain.
		for (PALRepositoryModel model : filter(CoeProcessLevelUtil.getRecentUpdateRepositoryList(wsId, teamId, uc.getUID(), null, null, 20), createUsers, orgIds, methodIds)) {
			recent.add(toJson(model));
		}
		JSONArray favorite = new JSONArray();
		for (PALRepositoryModel model : filter(CoeProcessLevelUtil.getCommonRepositoryList(uc, wsId, teamId, uc.getUID()), createUsers, orgIds, methodIds)) {
			favorite.add(toJson(model));
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("recent", recent);
		ro.put("favorite", favorite);
		return ro.toString();
	}

	/**
	 * 收藏:版本ID记入用户的常用文件(按资产库)
	 */
	public String savePalProcessLevelFavoriteData(String wsId, String teamId, String versionId) {
		return updateFavorite(wsId, versionId, true);
	}

	public String cancelPalProcessLevelFavorite(String wsId, String teamId, String versionId) {
		return updateFavorite(wsId, versionId, false);
	}

	private String updateFavorite(String wsId, String versionId, boolean add) {
		String appId = "com.evvalio.apps.coe.pal";
		// Favorites live in one user profile item holding a JSON object from workspace id to an
		// array of version ids, such as {"ws1":["v1","v2"]}.
		String oldStr = SDK.getPortalAPI().getUserProfileItem(appId, _uc.getUID(), "commonRepositoryVersionId", "commonRepositoryVersionId");
		JSONObject object = UtilString.isEmpty(oldStr) ? new JSONObject() : JSONObject.parseObject(oldStr);
		JSONArray versionIds = object.containsKey(wsId) ? object.getJSONArray(wsId) : new JSONArray();
		// Removing first keeps ids unique and moves a re-added favorite to the end; removing an
		// absent id changes nothing.
		versionIds.remove(versionId);
		if (add) {
			versionIds.add(versionId);
		}
		object.put(wsId, versionIds);
		boolean r = SDK.getPortalAPI().setUserProfileItem(appId, _uc.getUID(), "commonRepositoryVersionId", "commonRepositoryVersionId", object.toString());
		return (r ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse()).toString();
	}

	/**
	 * 查询条件:创建人与方法
	 */
	public String queryConditionData(String wsId, String teamId) {
		// LinkedHashSets drop duplicate users and methods while keeping first-seen order.
		java.util.Set<String> users = new java.util.LinkedHashSet<>();
		java.util.Set<String> methods = new java.util.LinkedHashSet<>();
		for (PALRepositoryModel model : PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByWsId(wsId)) {
			if (model.isUse()) {
				users.add(model.getCreateUser());
				methods.add(model.getMethodId());
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("createUsers", users);
		ro.put("methods", methods);
		return ro.toString();
	}

	public String conditionQueryCoeProcessLevelMainData(String wsId, String teamId) {
		return queryConditionData(wsId, teamId);
	}

	/**
	 * 按条件查询使用中的文件:type为大类,method为方法,createUser,updateDate(修改日期不早于),key为名称关键字
	 */
	public String conditionQueryCoeProcessLevelData(String wsId, String teamId, String type, String method, String createUser, String updateDate, String key, String timeStamp) {
		JSONArray array = new JSONArray();
		// A ten-character date-only value gets " 00:00:00" appended so Timestamp.valueOf accepts
		// it; any other text valueOf rejects throws IllegalArgumentException.
		Timestamp since = UtilString.isEmpty(updateDate) ? null : Timestamp.valueOf(updateDate.length() == 10 ? updateDate + " 00:00:00" : updateDate);
		for (PALRepositoryModel model : PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByWsId(wsId)) {
			// Files without a modify date are excluded once a date is given; a modify time equal
			// to since is kept, because before is strict.
			if (!model.isUse() || (UtilString.isNotEmpty(type) && !type.equals(model.getMethodCategory()))
					|| (UtilString.isNotEmpty(method) && !method.equals(model.getMethodId()))
					|| (UtilString.isNotEmpty(createUser) && !createUser.equals(model.getCreateUser()))
					|| (since != null && (model.getModifyDate() == null || model.getModifyDate().before(since)))
					|| (UtilString.isNotEmpty(key) && !model.getName().contains(key))) {
				continue;
			}
			array.add(toJson(model));
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", array);
		ro.put("timeStamp", timeStamp);
		return ro.toString();
	}

	/**
	 * 文件的评论(回复)
	 */
	public String createReply(UserContext uc, String ruuid, String replyContent) {
		if (UtilString.isEmpty(replyContent)) {
			return ResponseObject.newErrResponse("内容不能为空").toString();
		}
		// The file need not exist; an unknown ruuid stores the comment with an empty workspace id.
		PALRepositoryModel model = PALRepositoryCache.getCache().get(ruuid);
		PALCommentModel comment = new PALCommentModel();
		comment.setId(UUIDGener.getUUID());
		comment.setPId("");
		comment.setWsId(model == null ? "" : model.getWsId());
		comment.setTargetId(ruuid);
		comment.setUserId(uc.getUID());
		comment.setUserComment(replyContent);
		comment.setCommentDate(new Timestamp(System.currentTimeMillis()));
		int r = new PALComment().insert(comment);
		ResponseObject ro = r > 0 ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse();
		ro.put("id", comment.getId());
		return ro.toString();
	}

	/**
	 * 评论列表,start从1开始
	 */
	public String getReplyList(int start, int size, String ruuid) {
		List<PALCommentModel> list = new PALComment().getCommentList(ruuid, "", null);
		JSONArray array = new JSONArray();
		// start is 1-based: start 1 with size 10 returns indexes 0 to 9, while start 0 with size
		// 10 begins at index 0 but stops before index 9.
		for (int i = Math.max(start - 1, 0); i < list.size() && i < start - 1 + size; i++) {
			PALCommentModel comment = list.get(i);
			JSONObject obj = new JSONObject();
			obj.put("id", comment.getId());
			obj.put("userId", comment.getUserId());
			obj.put("userName", UserContext.fromUID(comment.getUserId()).getUserName());
			obj.put("content", comment.getUserComment());
			obj.put("date", comment.getCommentDate() == null ? "" : comment.getCommentDate().toString());
			array.add(obj);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", array);
		ro.put("total", list.size());
		return ro.toString();
	}

	public String deleteReply(String replyId, String messageId) {
		int r = new PALComment().delete(replyId);
		return (r > 0 ? ResponseObject.newOkResponse("删除成功") : ResponseObject.newErrResponse("删除失败")).toString();
	}

	/**
	 * 设计器中删除形状的日志
	 */
	public String COEPALRepositoryDesignerDeleteLog(String uuid, String delnode, String delnum) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
		// Logs only when the app property IS_RECORD_OP_LOG is true (false by default); the
		// response is ok either way.
		if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
			CoEOpLogAPI.auditOkOp(_uc, "PAL模型管理", "delete", "删除[" + (model == null ? uuid : model.getName()) + "]中的形状[" + delnode + "]共" + delnum + "个");
		}
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 在parentId下按方法新建一个组织/岗位/人员模型(名称为title),uuid不为空时返回已有的
	 */
	public String CreateSystemModelBySelectType(String title, String type, String method, String uuid, String parentId) {
		// An existing uuid is returned as is, without checking its name, method or parent.
		if (UtilString.isNotEmpty(uuid) && PALRepositoryCache.getCache().get(uuid) != null) {
			ResponseObject ro = ResponseObject.newOkResponse();
			ro.put("id", uuid);
			return ro.toString();
		}
		PALRepositoryModel parent = PALRepositoryCache.getCache().get(parentId);
		if (parent == null) {
			return ResponseObject.newErrResponse("上级不存在").toString();
		}
		String category = method.contains(".") ? method.substring(0, method.indexOf(".")) : method;
		// No team is passed, so no team permission is granted to the new file.
		return create(parent.getWsId(), null, category, method, parentId, title, "", 1, null);
	}

	/**
	 * 关联形状对话框:可关联的同一资产库、同一方法的文件
	 */
	public String createDialogModel(String uuid, String methodId, String wsId) {
		JSONArray array = new JSONArray();
		for (PALRepositoryModel model : PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryModelsByWsId(wsId, methodId)) {
			// The file itself is excluded from the candidates.
			if (!model.getId().equals(uuid)) {
				array.add(toJson(model));
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", array);
		return ro.toString();
	}

	/**
	 * 同一方法下与uuid同名的其他文件
	 */
	public String relationFindSameRole(String uuid, String methodId) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
		JSONArray array = new JSONArray();
		if (model != null) {
			for (PALRepositoryModel other : PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryModelsByWsId(model.getWsId(), methodId)) {
				if (!other.getId().equals(uuid) && other.getName().equals(model.getName())) {
					array.add(toJson(other));
				}
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", array);
		return ro.toString();
	}

	/**
	 * 文件与平台流程对应的页面
	 */
	public String correlateWorkspace() {
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", _uc.getSessionId());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.correlate.htm", macroLibraries);
	}

	/**
	 * 启用的资产库及其已对应/未对应的文件数
	 */
	public String getCoePALWSCorrelateData() {
		JSONArray array = new JSONArray();
		CoeProcessLevelCorrelateDao correlateDao = new CoeProcessLevelCorrelateDao();
		for (CoeWorkSpaceModel ws : CoeWorkSpaceDaoFactory.createCoeWorkSpace().getNormalCoeWorkSpaceModelRecodes()) {
			JSONObject obj = new JSONObject();
			obj.put("id", ws.getUUId());
			obj.put("name", ws.getWsName());
			// Two list queries per workspace; the list for flag 1 fills correlated and the list
			// for flag 0 fills notCorrelated.
			obj.put("correlated", correlateDao.getCorrelateListByWsId(ws.getUUId(), 1).size());
			obj.put("notCorrelated", correlateDao.getCorrelateListByWsId(ws.getUUId(), 0).size());
			array.add(obj);
		}
		return array.toString();
	}

	/**
	 * 平台流程:type为correlated时只列已对应的,noCorrelate时只列未对应的;appId为空时不限应用
	 */
	public String getAwsCorrelateTree(String appId, String pid, String requestType, String param, String type) {
		JSONArray array = new JSONArray();
		// Returns a flat JSON array of the matching platform process definitions.
		for (ProcessDefinition definition : processDefinitions(appId, null, type)) {
			array.add(toJson(definition));
		}
		return array.toString();
	}

	/**
	 * 按名称查询平台流程,分页(currentPage从1开始)
	 */
	public String getCorrelateSearchDataToJson(String query, String type, int limit, int currentPage) {
		List<ProcessDefinition> list = processDefinitions(null, query, type);
		JSONArray array = new JSONArray();
		// currentPage 3 with limit 20 starts at index 40; a page of 0 or less is treated as page
		// 1.
		int from = Math.max(currentPage - 1, 0) * limit;
		for (int i = from; i < list.size() && i < from + limit; i++) {
			array.add(toJson(list.get(i)));
		}
		JSONObject result = new JSONObject();
		result.put("total", list.size());
		result.put("data", array);
		return result.toString();
	}

	private List<ProcessDefinition> processDefinitions(String appId, String query, String type) {
		// Ids of platform processes that some file is correlated to, so the correlated and
		// noCorrelate filters become set lookups.
		java.util.Set<String> correlated = new java.util.HashSet<>();
		for (CoeProcessLevelCorrelateModel model : new CoeProcessLevelCorrelateDao().getCorrelateList()) {
			if (model.isCorrelate() && model.getPlAwsId() != null) {
				correlated.add(model.getPlAwsId());
			}
		}
		List<ProcessDefinition> result = new ArrayList<>();
		for (ProcessDefinition definition : ProcessDefCache.getInstance().getList()) {
			// Any type other than correlated or noCorrelate applies no correlation filter; the
			// name query is a case-sensitive substring match.
			if ((UtilString.isNotEmpty(appId) && !appId.equals(definition.getAppId()))
					|| (UtilString.isNotEmpty(query) && !definition.getName().contains(query))
					|| ("correlated".equals(type) && !correlated.contains(definition.getId()))
					|| ("noCorrelate".equals(type) && correlated.contains(definition.getId()))) {
				continue;
			}
			result.add(definition);
		}
		return result;
	}

	private JSONObject toJson(ProcessDefinition definition) {
		JSONObject obj = new JSONObject();
		obj.put("id", definition.getId());
		obj.put("name", definition.getName());
		obj.put("appId", definition.getAppId());
		obj.put("versionId", definition.getVersionId());
		obj.put("versionNo", definition.getVersionNo());
		return obj;
	}

	/**
	 * 保存对应关系,currentCorrelation为[{plId, plAwsId}],plAwsId为空时取消对应
	 */
	public String coePALProcessLevelCorrelateCreateSave(String wsId, String currentCorrelation) {
		JSONArray array = JSONArray.parseArray(currentCorrelation);
		CoeProcessLevelCorrelateDao correlateDao = new CoeProcessLevelCorrelateDao();
		for (int i = 0; i < array.size(); i++) {
			JSONObject obj = array.getJSONObject(i);
			PALRepositoryModel model = PALRepositoryCache.getCache().get(obj.getString("plId"));
			if (model == null) {
				continue;
			}
			// The file's existing correlations are deleted first, so each save replaces them; a
			// blank plAwsId leaves the file with none.
			correlateDao.deleteCorrlate(model.getId());
			String plAwsId = obj.getString("plAwsId");
			if (UtilString.isEmpty(plAwsId)) {
				continue;
			}
			ProcessDefinition definition = ProcessDefCache.getInstance().get(plAwsId);
			CoeProcessLevelCorrelateModel correlate = new CoeProcessLevelCorrelateModel();
			correlate.setWsId(wsId);
			correlate.setPlId(model.getId());
			correlate.setPlVersionId(model.getVersionId());
			correlate.setPlAwsId(plAwsId);
			// An id not in ProcessDefCache still gets a row, with an empty platform version id.
			correlate.setPlAwsVersionid(definition == null ? "" : definition.getVersionId());
			correlate.setCorrelateType(obj.getIntValue("correlateType"));
			correlate.setCorrelate(true);
			correlateDao.insert(correlate);
		}
		return ResponseObject.newOkResponse("保存成功").toString();
	}

	/**
	 * 检索页面
	 */
	public String toCoePalPlSearch(String wsId, String plId, String palPath) {
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("wsId", wsId);
		macroLibraries.put("plId", plId == null ? "" : plId);
		macroLibraries.put("palPath", palPath == null ? "" : palPath);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.search.htm", macroLibraries);
	}

	/**
	 * 检索:plId(为空时整个资产库)下使用中的文件,按方法(fileType)与名称(fileName)过滤;
	 * shapeType或shapeName不为空时检索这些文件中的形状(按形状类型与文本)
	 */
	public String coePalPlSearch(String wsId, String plId, String fileType, String fileName, String shapeType, String shapeName, String attributes) {
		List<PALRepositoryModel> models = new ArrayList<>();
		// A blank plId searches every file of the workspace; otherwise
		// getAllPalRepositoryModelsByPid fills the list from plId, which exportOrgData adds
		// separately as its root.
		if (UtilString.isEmpty(plId)) {
			models.addAll(PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByWsId(wsId));
		} else {
			PALRepositoryQueryAPIManager.getInstance().getAllPalRepositoryModelsByPid(wsId, plId, models);
		}
		boolean searchShape = UtilString.isNotEmpty(shapeType) || UtilString.isNotEmpty(shapeName);
		JSONArray array = new JSONArray();
		for (PALRepositoryModel model : models) {
			// fileType is a comma-separated list of method ids matched by whole value.
			if (!model.isUse() || (UtilString.isNotEmpty(fileType) && !("," + fileType + ",").contains("," + model.getMethodId() + ","))
					|| (UtilString.isNotEmpty(fileName) && !model.getName().contains(fileName))) {
				continue;
			}
			if (!searchShape) {
				array.add(toJson(model));
				continue;
			}
			BaseModel definition = CoeDesignerAPIManager.getInstance().getDefinition(model.getId(), 0);
			// The definition JSON is parsed once per candidate file; a file with no definition
			// gives no shape rows.
			JSONObject elements = definition == null || UtilString.isEmpty(definition.getDefinition()) ? null : JSONObject.parseObject(definition.getDefinition()).getJSONObject("elements");
			if (elements == null) {
				continue;
			}
			// One result row per matching shape, so a file can appear several times.
			for (String key : elements.keySet()) {
				JSONObject shape = elements.getJSONObject(key);
				String text = shape.getString("text") == null ? "" : shape.getString("text");
				if ("linker".equals(shape.getString("name")) || (UtilString.isNotEmpty(shapeType) && !shapeType.equals(shape.getString("name")))
						|| (UtilString.isNotEmpty(shapeName) && !text.contains(shapeName))) {
					continue;
				}
				JSONObject obj = toJson(model);
				obj.put("shapeId", shape.getString("id"));
				obj.put("shapeName", shape.getString("name"));
				obj.put("shapeText", text);
				array.add(obj);
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", array);
		return ro.toString();
	}

	/**
	 * 检索结果导出为CSV(exportAttributes为导出的列[{key, name}]),返回下载地址
	 */
	public String coePalPlSearchExport(String exportData, String exportAttributes) {
		JSONArray rows = JSONArray.parseArray(exportData);
		JSONArray columns = JSONArray.parseArray(exportAttributes);
		StringBuilder csv = new StringBuilder();
		for (int i = 0; i < columns.size(); i++) {
			// Header from column names, then one row per record in the same column order, every
			// value escaped by csvValue.
			csv.append(i == 0 ? "" : ",").append(csvValue(columns.getJSONObject(i).getString("name")));
		}
		csv.append('\n');
		for (int r = 0; r < rows.size(); r++) {
			JSONObject row = rows.getJSONObject(r);
			for (int i = 0; i < columns.size(); i++) {
				// A key missing from a record gives an empty cell.
				csv.append(i == 0 ? "" : ",").append(csvValue(row.getString(columns.getJSONObject(i).getString("key"))));
			}
			csv.append('\n');
		}
		return writeTmpFile("search", "检索结果.csv", csv.toString());
	}

	private static String csvValue(String value) {
		if (value == null) {
			return "";
		}
		// Quotes a value containing a comma, quote or newline and doubles its inner quotes, so a"b
		// becomes "a""b".
		return value.contains(",") || value.contains("\"") || value.contains("\n") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
	}

	/**
	 * 写入临时文件仓库(tmp),返回带下载地址的结果
	 */
	private String writeTmpFile(String group, String fileName, String content) {
		// Text is written as UTF-8 bytes.
		return writeTmpFile(group, fileName, content.getBytes(StandardCharsets.UTF_8));
	}

	private String writeTmpFile(String group, String fileName, byte[] content) {
		// A fresh uuid as key gives every call its own location, so repeated exports do not share
		// a file.
		DCContext dc = new DCContext(_uc, DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "tmp"), "com.evvalio.apps.coe.pal", group, UUIDGener.getUUID(), fileName);
		new UtilFile(dc.getFilePath()).write(content);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("url", dc.getDownloadURL());
		return ro.toString();
	}

	/**
	 * Same tmp profile as writeTmpFile but with a caller-chosen key, so the export, zip and import
	 * steps can find the same location again.
	 */
	private DCContext tmpContext(String group, String fileValue, String fileName) {
		return new DCContext(_uc, DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "tmp"), "com.evvalio.apps.coe.pal", group, fileValue, fileName);
	}

	/**
	 * 检索结果导入页面
	 */
	public String coePalPlSearchImport(String wsId, String fileName, String category) {
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("wsId", wsId);
		macroLibraries.put("fileName", fileName == null ? "" : fileName);
		macroLibraries.put("category", category == null ? "" : category);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.import.htm", macroLibraries);
	}

	/**
	 * 导出准备:每个文件的数据写到临时仓库export/文件ID/下(repository.json与文件ID/文件ID中的模型定义)
	 */
	public String coePalPlExport(UserContext uc, String repositoryIds) {
		JSONArray ids = new JSONArray();
		// Unknown ids are skipped and not counted.
		for (String id : repositoryIds.split(",")) {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			if (model == null) {
				continue;
			}
			// The key is the file id, so exporting the same file again writes into the same
			// staging folder.
			DCContext dc = tmpContext("export", id, null);
			new UtilFile(dc.getPath() + "repository.json").write(exportJson(model).toString().getBytes(StandardCharsets.UTF_8));
			BaseModel definition = CoeDesignerAPIManager.getInstance().getDefinition(id, 0);
			new File(dc.getPath() + id).mkdirs();
			// The definition goes to id/id under the staging folder; a missing definition is
			// written as {}.
			new UtilFile(dc.getPath() + id + File.separator + id).write((definition == null || definition.getDefinition() == null ? "{}" : definition.getDefinition()).getBytes(StandardCharsets.UTF_8));
			ids.add(id);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		// dcId lists the prepared ids for getCoePalPlExport to pick up.
		ro.put("dcId", String.join(",", ids.toJavaList(String.class)));
		ro.put("count", ids.size());
		return ro.toString();
	}

	private JSONObject exportJson(PALRepositoryModel model) {
		// Starts from the model's own JSON and adds bottomLevel and the property list, which
		// importJson reads back.
		JSONObject object = JSONObject.parseObject(model.toJson());
		object.put("bottomLevel", model.isBottomLevel());
		JSONArray propertys = new JSONArray();
		for (PALRepositoryPropertyModel property : PALRepositoryPropertyCache.getPropertyByPlId(model.getId())) {
			JSONObject p = new JSONObject();
			p.put("id", property.getPropertyId());
			p.put("name", property.getPropertyName());
			p.put("value", property.getPropertyValue());
			propertys.add(p);
		}
		object.put("propertys", propertys);
		return object;
	}

	/**
	 * 把准备好的文件(dcId为文件ID,逗号分隔)打包为exportTitle.zip,返回下载地址
	 */
	public String getCoePalPlExport(UserContext uc, String exportTitle, int exportCount, String dcId) {
		String batch = UUIDGener.getUUID();
		// The zip and its staging folder share a fresh batch id, so concurrent exports do not mix.
		DCContext target = tmpContext("export", batch, (UtilString.isEmpty(exportTitle) ? "export" : exportTitle) + ".zip");
		DCContext staging = tmpContext("export_zip", batch, null);
		for (String id : dcId.split(",")) {
			// Each prepared file folder is copied into staging under its id, then the whole
			// staging folder is zipped.
			UtilFile.copyDir(new File(tmpContext("export", id, null).getPath()), new File(staging.getPath() + id));
		}
		UtilFile.zipCompress(staging.getPath(), new File(target.getFilePath()));
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("url", target.getDownloadURL());
		ro.put("count", exportCount);
		return ro.toString();
	}

	/**
	 * 导入页面
	 */
	public String openCoePalPlImport() {
		return coePalPlSearchImport("", "", "");
	}

	/**
	 * 导入:fileList为已上传到临时仓库import组的文件名(JSON数组),每个文件为导出的json(文件数据及repositoryFile模型定义)
	 */
	public String handleCoePalPlImport(String fileList, String wsId, String parentId, String plCategory, String teamId) {
		JSONArray files = JSONArray.parseArray(fileList);
		JSONArray success = new JSONArray();
		JSONArray fail = new JSONArray();
		for (int i = 0; i < files.size(); i++) {
			String fileName = files.getString(i);
			// Each uploaded file is read from the import group under the fixed key "file".
			UtilFile file = new UtilFile(tmpContext("import", "file", fileName).getFilePath());
			try {
				// A parse or import error only marks that file as failed; the remaining files are
				// still imported.
				JSONObject object = JSON.parseObject(file.readStrUTF8());
				String r = importJson(object, wsId, parentId, teamId);
				(ResponseObject.parse(r).isOk() ? success : fail).add(fileName);
			} catch (Exception e) {
				fail.add(fileName);
			}
		}
		JSONObject result = new JSONObject();
		result.put("success", success);
		result.put("fail", fail);
		// Saved under a random name so exportCoePalPlImportResult can turn it into CSV later.
		String resultName = UUIDGener.getUUID() + ".json";
		new UtilFile(tmpContext("import", "result", resultName).getFilePath()).write(result.toString().getBytes(StandardCharsets.UTF_8));
		// Any failure gives a warning rather than an error, carrying both lists.
		ResponseObject ro = fail.isEmpty() ? ResponseObject.newOkResponse("导入成功") : ResponseObject.newWarnResponse("部分文件导入失败");
		ro.put("result", result);
		ro.put("fileName", resultName);
		return ro.toString();
	}

	private String importJson(JSONObject object, String wsId, String parentId, String teamId) {
		String method = object.getString("methodId");
		String category = object.getString("methodCategory");
		PALRepositoryModel parent = PALRepositoryCache.getCache().get(parentId);
		// The parent falls back to the file's own category when none is given, or when the given
		// id is neither cached nor that category.
		if (UtilString.isEmpty(parentId) || (parent == null && !parentId.equals(category))) {
			parentId = category;
		}
		// Created through create with the exported name, description, bottom level and security
		// level; the remaining fields are copied next.
		String r = create(wsId, teamId, category, method, parentId, object.getString("name"), object.getString("desc"), object.getIntValue("bottomLevel"), object.getInteger("securityLevel"));
		ResponseObject ro = ResponseObject.parse(r);
		if (!ro.isOk()) {
			return r;
		}
		String id = (String) ro.get("id");
		// 导出的文件属性随文件导入
		PALRepositoryModelImpl imported = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(id);
		// Fields create does not take are copied from the exported JSON and saved with one extra
		// update.
		imported.setNo(object.getString("no"));
		imported.setColor(object.getString("color"));
		// getIntValue gives 0 when execType is missing.
		imported.setExecType(object.getIntValue("execType"));
		imported.setInput(object.getString("input"));
		imported.setOutput(object.getString("output"));
		imported.setDutyDept(object.getString("dutyDept"));
		imported.setDutyUser(object.getString("dutyUser"));
		imported.setOwnerDept(object.getString("ownerDept"));
		imported.setOwnerUser(object.getString("ownerUser"));
		dao().update(imported);
		// repositoryFile becomes the new file's definition; files exported without one get none.
		JSONObject definition = object.getJSONObject("repositoryFile");
		if (definition != null) {
			BaseModel model = new BaseModel();
			model.setUUID(id);
			model.setMethodId(method);
			model.setDefinition(definition.toString());
			CoeDesignerAPIManager.getInstance().storeDefinition(model);
		}
		JSONArray propertys = object.getJSONArray("propertys");
		for (int i = 0; propertys != null && i < propertys.size(); i++) {
			moreAttrContentSave(id, propertys.getJSONObject(i).getString("id"), propertys.getJSONObject(i).getString("value"));
		}
		return r;
	}

	/**
	 * 导入结果页面,data为导入结果
	 */
	public String openCoePalPlImportResult(String data) {
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("data", data == null ? "{}" : data);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.import.result.htm", macroLibraries);
	}

	/**
	 * 导出导入结果(CSV)
	 */
	public String exportCoePalPlImportResult(String fileName) {
		UtilFile file = new UtilFile(tmpContext("import", "result", fileName).getFilePath());
		if (!file.exists()) {
			return ResponseObject.newErrResponse("导入结果不存在").toString();
		}
		JSONObject result = JSON.parseObject(file.readStrUTF8());
		StringBuilder csv = new StringBuilder("文件,结果\n");
		// Successes are written first, then failures, each followed by its result word.
		for (Object name : result.getJSONArray("success")) {
			csv.append(csvValue(String.valueOf(name))).append(",成功\n");
		}
		for (Object name : result.getJSONArray("fail")) {
			csv.append(csvValue(String.valueOf(name))).append(",失败\n");
		}
		return writeTmpFile("import_result", "导入结果.csv", csv.toString());
	}

	/**
	 * 导出组织模型为导入组织模型(CoeRepositoryImportUtil.importOrgModel)所读的Excel:ruuid(含)下每个使用中的模型一个Sheet,
	 * 名称为"上级模型名#模型名"(上级也导出时)或模型名;每个形状一行:编号、类型(形状名)、名称(文本)、上级编号(连到它的连线起点的形状)
	 */
	public String exportOrgData(String wsId, String ruuid) {
		List<PALRepositoryModel> models = new ArrayList<>();
		PALRepositoryModel root = PALRepositoryCache.getCache().get(ruuid);
		if (root != null) {
			models.add(root);
		}
		PALRepositoryQueryAPIManager.getInstance().getAllPalRepositoryModelsByPid(wsId, ruuid, models);
		// Only in-use models are named, so a parent that is not in use or not exported gives a
		// sheet named after the model alone.
		Map<String, String> names = new HashMap<>();
		for (PALRepositoryModel model : models) {
			if (model.isUse()) {
				names.put(model.getId(), model.getName());
			}
		}
		HSSFWorkbook workbook = new HSSFWorkbook();
		for (PALRepositoryModel model : models) {
			// Models not in use, or whose definition has no elements, get no sheet.
			BaseModel definition = model.isUse() ? CoeDesignerAPIManager.getInstance().getDefinition(model.getId(), 0) : null;
			JSONObject elements = definition == null ? new JSONObject() : elementsOf(definition.getDefinition());
			if (elements.isEmpty()) {
				continue;
			}
			String parentName = names.get(model.getParentId());
			// WorkbookUtil replaces invalid characters and truncates to 31 characters; two models
			// ending with the same sheet name make createSheet throw IllegalArgumentException.
			HSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(parentName == null ? model.getName() : parentName + CoeRepositoryImportUtil.MODEL_NAME_SPLIT + model.getName()));
			HSSFRow title = sheet.createRow(0);
			for (int i = 0; i < CoeRepositoryImportUtil.ORG_TITLES.length; i++) {
				title.createCell(i).setCellValue(CoeRepositoryImportUtil.ORG_TITLES[i]);
			}
			Map<String, Integer> numbers = new java.util.LinkedHashMap<>();
			Map<String, String> parents = new HashMap<>();
			// First pass: shapes are numbered in the key order of elements, and each linker
			// records target id to source id, a later link to the same target replacing an earlier
			// one.
			for (String key : elements.keySet()) {
				JSONObject shape = elements.getJSONObject(key);
				if ("linker".equals(shape.getString("name"))) {
					JSONObject from = shape.getJSONObject("from");
					JSONObject to = shape.getJSONObject("to");
					if (from != null && to != null && from.getString("id") != null && to.getString("id") != null) {
						parents.put(to.getString("id"), from.getString("id"));
					}
				} else {
					// Numbers start at 1 and double as row indexes, leaving row 0 for the titles.
					numbers.put(shape.getString("id"), numbers.size() + 1);
				}
			}
			for (Map.Entry<String, Integer> entry : numbers.entrySet()) {
				JSONObject shape = elements.getJSONObject(entry.getKey());
				HSSFRow row = sheet.createRow(entry.getValue());
				row.createCell(0).setCellValue(entry.getValue());
				row.createCell(1).setCellValue(shape.getString("name"));
				row.createCell(2).setCellValue(shape.getString("text") == null ? "" : shape.getString("text"));
				// A parent number is written only when some linker ends on this shape and starts
				// at a numbered shape of the same model.
				Integer parentNumber = numbers.get(parents.get(entry.getKey()));
				if (parentNumber != null) {
					row.createCell(3).setCellValue(parentNumber);
				}
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try {
			workbook.write(out);
			workbook.close();
		} catch (IOException e) {
			return ResponseObject.newErrResponse(e.getMessage()).toString();
		}
		return writeTmpFile("org", "组织模型.xls", out.toByteArray());
	}

	/**
	 * 导出uuid(含)下的所有使用中的文件为一个json文件
	 */
	public String exportRepository(String wsId, String uuid) {
		List<PALRepositoryModel> models = new ArrayList<>();
		PALRepositoryModel root = PALRepositoryCache.getCache().get(uuid);
		// The root comes first, then its descendants, so importRepositoryJson meets parents before
		// children.
		if (root != null) {
			models.add(root);
		}
		PALRepositoryQueryAPIManager.getInstance().getAllPalRepositoryModelsByPid(wsId, uuid, models);
		JSONArray array = new JSONArray();
		for (PALRepositoryModel model : models) {
			if (!model.isUse()) {
				continue;
			}
			JSONObject object = exportJson(model);
			BaseModel definition = CoeDesignerAPIManager.getInstance().getDefinition(model.getId(), 0);
			if (definition != null && UtilString.isNotEmpty(definition.getDefinition())) {
				// The definition is embedded as a JSON object under repositoryFile, the key
				// importJson reads.
				object.put("repositoryFile", JSONObject.parseObject(definition.getDefinition()));
			}
			array.add(object);
		}
		// Named after the root, or after the workspace id when uuid is not cached.
		return writeTmpFile("repository", (root == null ? wsId : root.getName()) + ".json", array.toString());
	}

	/**
	 * 导入exportRepository导出的文件到uuid下,保持原来的层级
	 */
	public String importRepository(String wsId, String uuid, String fileName) {
		UtilFile file = new UtilFile(tmpContext("import", "file", fileName).getFilePath());
		if (!file.exists()) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		// The whole file must be one JSON array; the count covers only files that imported.
		int count = importRepositoryJson(JSONArray.parseArray(file.readStrUTF8()), wsId, uuid);
		ResponseObject ro = ResponseObject.newOkResponse("导入成功");
		ro.put("count", count);
		return ro.toString();
	}

	/**
	 * 按导出的顺序(上级在前)新建文件;上级不在导出数据中的文件挂到rootParentId下(为空时挂到其大类下)。返回导入的文件数
	 */
	public int importRepositoryJson(JSONArray array, String wsId, String rootParentId) {
		Map<String, String> newIds = new HashMap<>();
		int count = 0;
		for (int i = 0; i < array.size(); i++) {
			JSONObject object = array.getJSONObject(i);
			// The parent is the new id of an already imported file matching parentId; otherwise
			// rootParentId, which importJson may replace with the category.
			String parentId = newIds.containsKey(object.getString("parentId")) ? newIds.get(object.getString("parentId")) : rootParentId;
			ResponseObject r = ResponseObject.parse(importJson(object, wsId, parentId, null));
			if (r.isOk()) {
				// 下级可能挂在上级的版本ID上(上级有新版本时)
				newIds.put(object.getString("id"), (String) r.get("id"));
				// putIfAbsent keeps the first file imported for a shared versionId as the target.
				newIds.putIfAbsent(object.getString("versionId"), (String) r.get("id"));
				count++;
			}
		}
		return count;
	}

	/**
	 * 模型的质量检查:没有名称的形状、没有连接两端的连线
	 */
	public String defineQualityCheck(String sid, String uuid, String obj) {
		JSONObject elements = elementsOf(obj);
		JSONArray problems = new JSONArray();
		for (String key : elements.keySet()) {
			JSONObject shape = elements.getJSONObject(key);
			if ("linker".equals(shape.getString("name"))) {
				JSONObject from = shape.getJSONObject("from");
				JSONObject to = shape.getJSONObject("to");
				// A linker missing either end object, or with an empty end id, is reported.
				if (from == null || UtilString.isEmpty(from.getString("id")) || to == null || UtilString.isEmpty(to.getString("id"))) {
					problems.add(problem(shape, "连线没有连接两端的形状"));
				}
			} else if (UtilString.isEmpty(shape.getString("text"))) {
				// Any other element with empty text is reported as unnamed.
				problems.add(problem(shape, "形状没有名称"));
			}
		}
		// Problems give a warning whose message holds their count.
		ResponseObject ro = problems.isEmpty() ? ResponseObject.newOkResponse() : ResponseObject.newWarnResponse("检查出" + problems.size() + "个问题");
		ro.put("data", problems);
		return ro.toString();
	}

	/**
	 * 模型的规模:形状数与连线数
	 */
	public String definePerformanceCheck(String sid, String obj) {
		JSONObject elements = elementsOf(obj);
		int shapes = 0;
		int linkers = 0;
		for (String key : elements.keySet()) {
			// Every element not named linker counts as a shape.
			if ("linker".equals(elements.getJSONObject(key).getString("name"))) {
				linkers++;
			} else {
				shapes++;
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("shapes", shapes);
		ro.put("linkers", linkers);
		return ro.toString();
	}

	private static JSONObject elementsOf(String obj) {
		// Blank input or a definition without elements gives an empty object, so callers iterate
		// without null checks; malformed JSON still throws from fastjson.
		JSONObject definition = UtilString.isEmpty(obj) ? new JSONObject() : JSONObject.parseObject(obj);
		JSONObject elements = definition.getJSONObject("elements");
		return elements == null ? new JSONObject() : elements;
	}

	private static JSONObject problem(JSONObject shape, String message) {
		JSONObject p = new JSONObject();
		p.put("id", shape.getString("id"));
		p.put("text", shape.getString("text"));
		p.put("message", message);
		return p;
	}

	/**
	 * 两个版本的属性与形状的差异
	 */
	public String getCoePalPlVersionCompare(String firstId, String secondId) {
		PALRepositoryModel first = PALRepositoryCache.getCache().get(firstId);
		PALRepositoryModel second = PALRepositoryCache.getCache().get(secondId);
		if (first == null || second == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		// The comparison itself is built by CoeProcessLevelUtil; this method only checks that both
		// ids are cached.
		ro.put("data", CoeProcessLevelUtil.getPlRepositoryCompareMessage(first, second));
		return ro.toString();
	}
}
