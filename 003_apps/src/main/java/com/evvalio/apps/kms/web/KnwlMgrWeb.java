/*
 * Backs the knowledge base admin console: it renders console pages from templates and builds JSON
 * for dimension trees and lists, metadata schemas, attributes and cards with expiry dates. It also
 * passes create, update, delete, move, copy and hand-over requests on to the service classes. Each
 * public method reads the current user and session from the context given to the constructor,
 * calls a service or cache, and turns models into JSONObjects that are wrapped in a ResponseObject
 * or merged into a page template. The tree builders share hasRepeatDimension so that no id is
 * written twice, and the recursive fillers walk the tree depth first into one flat array whose
 * nodes are linked by pid. The dimension report walks the tree the same way and passes a shared
 * counter object down so section numbers continue across levels.
 */
package com.evvalio.apps.kms.web;

import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.ac.DimensionMgrACCM;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.cache.DimensionPermCache;
import com.evvalio.apps.kms.cache.DimensionTreeCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.model.MetaAttrModel;
import com.evvalio.apps.kms.model.MetaSchemaModel;
import com.evvalio.apps.kms.model.PublishModel;
import com.evvalio.apps.kms.service.CardService;
import com.evvalio.apps.kms.service.DimensionService;
import com.evvalio.apps.kms.service.MetaAttrService;
import com.evvalio.apps.kms.service.MetaSchemaService;
import com.evvalio.apps.kms.service.PublishService;
import com.evvalio.bpms.commons.database.LocalTxManager;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.TeamCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 知识库管理控制台
 */
public class KnwlMgrWeb extends ActionWeb {

	/**
	 * The context passed here is the one every method reads later through getContext(), for the
	 * UID in permission checks and queries and for the session id placed into pages.
	 */
	public KnwlMgrWeb(UserContext me) {
		super(me);
	}

	/**
	 * 知识库管理控制台主页面
	 * @param page
	 * @param tab
	 * @return
	 */
	public String getMgrHome(String page, String tab) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Four navigation menu permissions are checked one by one for the current UID. Each is
		// looked up by its menu object id as it stands.
		boolean hasDimensionPerm = SDK.getPermAPI().havingNavMenuPermission(getContext().getUID(), "obj_4f48f895966349beb2bd3e01bda46b69");
		boolean hasMetaPerm = SDK.getPermAPI().havingNavMenuPermission(getContext().getUID(), "obj_9acae9a8b50142daac7d98efda6d13d6");
		boolean hasValidDatePerm = SDK.getPermAPI().havingNavMenuPermission(getContext().getUID(), "obj_28b304cc5bad4636adfa780f45317033");
		boolean hasSystemMgrPerm = SDK.getPermAPI().havingNavMenuPermission(getContext().getUID(), "obj_50e47d2f2cac4738b4b819bf68dc1f81");
		// The page is refused only when the user holds none of the four permissions. Holding any
		// one of them, including only the system-manager one, opens the console.
		if (!hasDimensionPerm && !hasMetaPerm && !hasValidDatePerm && !hasSystemMgrPerm) {
			return AlertWindow.getPage("无权限", "对不起，您无权限访问该页面", "../commons/js/jquery/themes/default/ui/images/messagePage/error.png");
		}
		// This flag combines just the first three permissions. A user who holds only the
		// system-manager permission gets false here and true for hasSystemMgrPerm.
		macroLibraries.put("hasKnwlMgrNavPerm", (hasDimensionPerm || hasMetaPerm || hasValidDatePerm));
		macroLibraries.put("hasSystemMgrPerm", hasSystemMgrPerm);
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("page", page);
		macroLibraries.put("tab", tab);
		// The photo is looked up for the current UID so the console header can show the signed-in
		// user.
		String mePhoto = SDK.getPortalAPI().getUserPhoto(getContext(), super.getContext().getUID());
		macroLibraries.put("mePhoto", mePhoto);
		
		// 收藏夹应用活跃状态
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.favorite"))) {
			// Each app-activity flag is written as true or false in both branches, so the template
			// can rely on the key being present.
			macroLibraries.put("isFavoriteAppActive", true);
		} else {
			macroLibraries.put("isFavoriteAppActive", false);
		}
		
		//wps集成应用活跃状态
		if(SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.wpsonline"))) {
			macroLibraries.put("isOnlinedocAppActive", true);
		} else {
			macroLibraries.put("isOnlinedocAppActive", false);
		}
		
		//网盘应用的活跃状态
		if(SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.network"))) {
			macroLibraries.put("isNetworkAppActive", true);
		} else {
			macroLibraries.put("isNetworkAppActive", false);
		}

		// 可在线预览的文件类型
		String canPreviewType = KMSUtil.getCanPreviewType(getContext().getSessionId());
		// The previewable file types are worked out per session by KMSUtil and passed to the page
		// as a string.
		macroLibraries.put("canPreviewType", canPreviewType);

		// 日期
		macroLibraries.put("today", UtilDate.dateFormat(new Date(System.currentTimeMillis())));

		// 系统参数
		JSONObject systemParamJO = JSONObject.parseObject(SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam"));

		// The systemParam property of the app is parsed as JSON. getInteger and getString return
		// null for a missing key, so the template then receives null rather than 0 or an empty
		// string.
		Integer gridRowPP = systemParamJO.getInteger("gridRowPP");
		Integer maxFileSize = systemParamJO.getInteger("maxFileSize");
		String blackFileList = systemParamJO.getString("blackFileList");
		String browserPreview = systemParamJO.getString("browserPreview");

		macroLibraries.put("gridRowPP", gridRowPP);
		macroLibraries.put("maxFileSize", maxFileSize);
		macroLibraries.put("blackFileList", blackFileList);
		macroLibraries.put("browserPreview", browserPreview);

		// 密级名称
		String label1 = I18nRes.findValue("_bpm.portal", "普通");
		// The four classification labels are looked up in the portal resource bundle. label1 to
		// label4 follow the order of the keys given here, from 普通 to 绝密.
		String label2 = I18nRes.findValue("_bpm.portal", "秘密");
		String label3 = I18nRes.findValue("_bpm.portal", "机密");
		String label4 = I18nRes.findValue("_bpm.portal", "绝密");

		macroLibraries.put("label1", label1);
		macroLibraries.put("label2", label2);
		macroLibraries.put("label3", label3);
		macroLibraries.put("label4", label4);

		// hasOnlineLevel参数
		String hasOnlineLevel = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "hasOnlineLevel");
		// hasOnlineLevel goes to the template as the raw property string. It is not parsed into a
		// boolean.
		macroLibraries.put("hasOnlineLevel", hasOnlineLevel);

		// All values gathered above become template variables of the console iframe page.
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.mgr.iframe.htm", macroLibraries);
	}
	
	/**
	 * 知识库管理首页
	 * @return
	 */
	public String getKnwlMgrHome() {
		// 权限判断
		boolean hasDimensionPerm = SDK.getPermAPI().havingNavMenuPermission(this.getContext().getUID(), "obj_4f48f895966349beb2bd3e01bda46b69");
		// Only three of the four menu permissions from getMgrHome are checked here. A user whose
		// only permission is system management is refused this page, even though the console shell
		// opens for them.
		boolean hasMetaPerm = SDK.getPermAPI().havingNavMenuPermission(getContext().getUID(), "obj_9acae9a8b50142daac7d98efda6d13d6");
		boolean hasValidDatePerm = SDK.getPermAPI().havingNavMenuPermission(getContext().getUID(), "obj_28b304cc5bad4636adfa780f45317033");
		if (!hasDimensionPerm && !hasMetaPerm && !hasValidDatePerm) {
			return AlertWindow.getPage("无权限", "对不起，您无权限访问该页面", "../commons/js/jquery/themes/default/ui/images/messagePage/error.png");
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// 设置macroLibraries属性
		macroLibraries.put("sid", this.getContext().getSessionId());
		// System-administrator and knowledge-manager status are looked up separately, so the
		// template can tell the two roles apart.
		boolean isSysAdmin = SDK.getPermAPI().isSystemAdministrator(this.getContext().getUID());
		macroLibraries.put("isSysAdmin", isSysAdmin);
		macroLibraries.put("isKnwlMgr", KMSUtil.isKnwlManager(this.getContext().getUID()));
		macroLibraries.put("today", UtilDate.dateFormat(new Date(System.currentTimeMillis())));
		
		// Each permission is passed on its own so the page can show just the sections the user may
		// use.
		macroLibraries.put("hasDimensionPerm", hasDimensionPerm);
		macroLibraries.put("hasMetaPerm", hasMetaPerm);
		macroLibraries.put("hasValidDatePerm", hasValidDatePerm);
		
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.knwl_mgr.htm", macroLibraries);
	}

	/**
	 * 获得维度树的json数据
	 * @param parentId:父维度id
	 * @return
	 */
	public String getDimensionTreeJson(String parentId) {
		// Builds one level of the lazily loaded management tree. An empty parentId marks the first
		// load, and "root" marks a request for the top-level children.
		DimensionService dimensionService = new DimensionService();
		JSONArray dimensionJA = new JSONArray();
		boolean isKnwlMgr = KMSUtil.isKnwlManager(getContext().getUID());
		if (UtilString.isEmpty(parentId)) {
			// The synthetic root node is added only when parentId is empty. A later request with
			// parentId "root" returns the top-level children without it.
			JSONObject rootDimensionJO = new JSONObject();
			rootDimensionJO.put("id", "root");
			rootDimensionJO.put("name", "维度结构");
			if (dimensionService.isExistChildForQueryTreeMgrDimensionsByParentId("", getContext().getUID(),
					KMSUtil.isKnwlManager(getContext().getUID()))) {
				// The root starts expanded only when at least one child is visible to this user
				// under the manager flag. Otherwise it gets no open key at all.
				rootDimensionJO.put("open", true);
			}
			rootDimensionJO.put("iconCls", "treeRoot");
			// Permission on the synthetic root equals knowledge-manager status, since no stored
			// dimension backs it.
			rootDimensionJO.put("hasPerm", isKnwlMgr);
			dimensionJA.add(rootDimensionJO);
		}
		if ("root".equals(parentId)) {
			// The client's "root" id is turned into the empty string that the service uses for the
			// top level. This happens after the root node check above, so that check still sees
			// the original value.
			parentId = "";
		}
		try {
			// The service gets the UID and the manager flag, so the nodes returned and their
			// hasPerm values depend on who is asking.
			List<DimensionModel> dimensionModels = dimensionService.queryTreeMgrDimensionsByParentId(parentId,
					getContext().getUID(), KMSUtil.isKnwlManager(getContext().getUID()));
			for (DimensionModel dimensionModel : dimensionModels) {
				// Ids already in the array are skipped. Because the root node is in the array too,
				// this also keeps a stored dimension with id "root" from being added twice.
				if (!hasRepeatDimension(dimensionJA, dimensionModel)) {
					JSONObject dimensionJO = new JSONObject();
					dimensionJO.put("id", dimensionModel.getId());
					// 转义维度名称中的html特殊符号
					dimensionJO.put("name", Html.htmlEscape(dimensionModel.getDimensionName()));
					dimensionJO.put("hasPerm", dimensionModel.isHasPerm());
					if (!UtilString.isEmpty(dimensionModel.getParentId())) {
						// A dimension with an empty parentId is attached under the synthetic
						// "root" node by giving it pid "root".
						dimensionJO.put("pid", dimensionModel.getParentId());
					} else {
						dimensionJO.put("pid", "root");
					}
					if (dimensionService.isExistChildForQueryTreeMgrDimensionsByParentId(dimensionModel.getId(),
							getContext().getUID(), isKnwlMgr)) {
						// open=false marks a collapsed node that has children to load. Nodes
						// without children get no open key, so the client treats them as leaves.
						dimensionJO.put("open", false);
					}
					// 图标
					if (dimensionModel.getShowType() == 2) {
						if (dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeDimension");
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					} else if (dimensionModel.getShowType() == 1) {
						if (dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeDimension");
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					} else if (dimensionModel.getShowType() == 0) {
						if (dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeHotspot");
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					}
					// orderIndex is sent so the client can order siblings.
					dimensionJO.put("orderIndex", dimensionModel.getOrderIndex());
					dimensionJA.add(dimensionJO);
				}
			}
		} catch (Exception e) {
			// Every failure, checked or not, reaches the caller as one AWSException that wraps the
			// cause.
			throw new AWSException(e);
		}
		return dimensionJA.toString();
	}
	
	/**
	 * 判断是否有重复的维度
	 * @param dimensions
	 * @param dimensionModel
	 * @return
	 */
	public boolean hasRepeatDimension(JSONArray dimensions,DimensionModel dimensionModel) {
		//true表示有此维度，不再放入
		for(int i=0;i<dimensions.size();i++) {
			// The search is linear over all entries already built, comparing the model id with
			// each entry's "id" string. For example, with ids ["root","a"] in the array, a model
			// with id "a" returns true and a model with id "b" returns false.
			JSONObject dimensionJO = dimensions.getJSONObject(i);
			if(dimensionModel.getId().equals(dimensionJO.getString("id"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获得维度和热点树的json数据
	 * @param parentId:父维度id
	 * @return
	 */
	public String getDimensionBindHotspotTreeJson(String parentId) {
		// Unlike the management tree, this query takes no user or manager flag. There is no
		// synthetic root, and parentId is passed on without mapping "root".
		DimensionService dimensionService = new DimensionService();
		JSONArray dimensionJA = new JSONArray();// 定义维度树json
		try {
			List<DimensionModel> dimensionModels = dimensionService.queryTreeEnabledDimensionsByParentId(parentId);
			for (DimensionModel dimensionModel : dimensionModels) {
				if (!hasRepeatDimension(dimensionJA, dimensionModel)) {
					JSONObject dimensionJO = new JSONObject();
					dimensionJO.put("id", dimensionModel.getId());
					dimensionJO.put("name", dimensionModel.getDimensionName());
					if (!UtilString.isEmpty(dimensionModel.getParentId())) {
						// Top-level dimensions get no pid key at all here, so they sit at the
						// client's top level.
						dimensionJO.put("pid", dimensionModel.getParentId());
					}
					// 存在子维度时节点可展开
					if (dimensionService
							.isExistChildForTreeEnabledDimensionsByParentId(dimensionModel.getId())) {
						// Child existence is checked with the enabled-only variant, so that the
						// expand marker matches what the next query for this id will return.
						dimensionJO.put("open", false);
					}
					//图标
					if(dimensionModel.getShowType() == 2){//管控
						if(dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeDimension");
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					} else if (dimensionModel.getShowType() == 1) {//开放
						if(dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeDimension");
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					} else if(dimensionModel.getShowType() == 0){//热点
						if(dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeHotspot");
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					}
					dimensionJO.put("orderIndex", dimensionModel.getOrderIndex());
					// showType is written to each node so the client can tell hotspots from
					// dimensions when binding.
					dimensionJO.put("showType", dimensionModel.getShowType());
					dimensionJA.add(dimensionJO);
				}
			}
		} catch (Exception e) {
			throw new AWSException(e);
		}
		return dimensionJA.toString();
	}
	
	/**
	 * 获得维度树的json数据：用于权限生效选择维度
	 * @param parentId:父维度id
	 * @return
	 */
	public String getDimensionValiddateTreeJson(String parentId) {
		DimensionService dimensionService = new DimensionService();
		JSONArray dimensionJA = new JSONArray();
		// "root" maps to the top level as in getDimensionTreeJson, but no synthetic root node is
		// produced.
		if ("root".equals(parentId)) {
			parentId = "";
		}
		try {
			List<DimensionModel> dimensionModels = dimensionService.queryTreeMgrDimensionsByParentId(parentId,
					getContext().getUID(), KMSUtil.isKnwlManager(getContext().getUID()));
			// Disabled dimensions are removed after the query. Their children are not removed
			// here, because only this level is loaded.
			dimensionModels = KMSUtil.filterDisabledDimension(dimensionModels);               //过滤不可用维度
			// The manager flag is worked out once and reused for every child-existence check in
			// the loop.
			boolean isKnwlMgr = KMSUtil.isKnwlManager(getContext().getUID());
			for (DimensionModel dimensionModel : dimensionModels) {
				if (!hasRepeatDimension(dimensionJA, dimensionModel)) {
					JSONObject dimensionJO = new JSONObject();
					dimensionJO.put("id", dimensionModel.getId());
					dimensionJO.put("name", dimensionModel.getDimensionName());
					if(!dimensionModel.isHasPerm()) {
						// nocheck hides the checkbox, so a dimension the user lacks permission on
						// cannot be chosen for applying the expiry setting.
						dimensionJO.put("nocheck", true);
					}
					//添加有无权限字段 ，如果无权限不能勾选
					dimensionJO.put("hasPerm", dimensionModel.isHasPerm());
					if (!UtilString.isEmpty(dimensionModel.getParentId())) {
						dimensionJO.put("pid", dimensionModel.getParentId());
					}
					if (dimensionService.isExistChildForQueryTreeMgrDimensionsByParentId(dimensionModel.getId(),
							getContext().getUID(), isKnwlMgr)) {
						dimensionJO.put("open", false);
					}
					//图标
					if(dimensionModel.getShowType() == 2){//管控
						if(dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeDimension");
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					} else if (dimensionModel.getShowType() == 1) {//开放
						if(dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeDimension");
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					} else if(dimensionModel.getShowType() == 0){//热点
						if(dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeHotspot");
						} else {
							// In this tree a hotspot without permission gets treeHotspot-noPerm.
							// The plain management tree uses treeDimension-noPerm for the same
							// case.
							dimensionJO.put("iconCls", "treeHotspot-noPerm");
						}
					}
					dimensionJO.put("orderIndex", dimensionModel.getOrderIndex());
					dimensionJA.add(dimensionJO);
				}
			}
		} catch (Exception e) {
			throw new AWSException(e);
		}
		return dimensionJA.toString();
	}

	/**
	 * 获得维度树的json数据：用于权限生效选择维度，所有维度
	 * @return
	 */
	public String getDimensionValiddateTreeAllJson() {
		DimensionService dimensionService = new DimensionService();
		JSONArray dimensionJA = new JSONArray();
		// The whole tree is built in one call, starting from the empty-string top level.
		String parentId = "";//根目录
		try {
			fillDimensionValiddateTreeData(dimensionService, dimensionJA, parentId, KMSUtil.isKnwlManager(getContext().getUID()));
		} catch (Exception e) {
			throw new AWSException(e);
		}
		return dimensionJA.toString();
	}

	/**
	 * 递归填充权限生效选择维度树数据
	 */
	private void fillDimensionValiddateTreeData(DimensionService dimensionService, JSONArray dimensionJA,
			String parentId, boolean isKnwlMgr) {
		// Each call loads one level for the current user, drops disabled dimensions and appends
		// each node before recursing into it. The result is pre-order: a parent A with children B
		// and C comes out as A, B, C.
		List<DimensionModel> dimensionModels = dimensionService.queryTreeMgrDimensionsByParentId(parentId,
				getContext().getUID(), isKnwlMgr);
		// Because the loop runs over the filtered list, the subtree under a disabled dimension is
		// never visited.
		dimensionModels = KMSUtil.filterDisabledDimension(dimensionModels);               //过滤不可用维度
		for (DimensionModel dimensionModel : dimensionModels) {
			if (!hasRepeatDimension(dimensionJA, dimensionModel)) {
				JSONObject dimensionJO = new JSONObject();
				dimensionJO.put("id", dimensionModel.getId());
				dimensionJO.put("name", dimensionModel.getDimensionName());
				//添加有无权限字段 ，如果无权限不能勾选
				if(!dimensionModel.isHasPerm()) {
					dimensionJO.put("nocheck", true);
				}
				dimensionJO.put("hasPerm", dimensionModel.isHasPerm());
				if (!UtilString.isEmpty(dimensionModel.getParentId())) {
					dimensionJO.put("pid", dimensionModel.getParentId());
				}
				if (dimensionService.isExistChildForQueryTreeMgrDimensionsByParentId(dimensionModel.getId(),
						getContext().getUID(), isKnwlMgr)) {
					// open=false is still set when children exist, even though they are already in
					// the same array.
					dimensionJO.put("open", false);
				}
				//图标
				if(dimensionModel.getShowType() == 2){//管控
					if(dimensionModel.isHasPerm()) {
						dimensionJO.put("iconCls", "treeDimension");
					} else {
						dimensionJO.put("iconCls", "treeDimension-noPerm");
					}
				} else if (dimensionModel.getShowType() == 1) {//开放
					if(dimensionModel.isHasPerm()) {
						dimensionJO.put("iconCls", "treeDimension");
					} else {
						dimensionJO.put("iconCls", "treeDimension-noPerm");
					}
				} else if(dimensionModel.getShowType() == 0){//热点
					if(dimensionModel.isHasPerm()) {
						dimensionJO.put("iconCls", "treeHotspot");
					} else {
						dimensionJO.put("iconCls", "treeHotspot-noPerm");
					}
				}
				dimensionJO.put("orderIndex", dimensionModel.getOrderIndex());//排序
				dimensionJA.add(dimensionJO);
			}
			// The recursion sits outside the repeat check, so a dimension met a second time still
			// has its subtree walked. hasRepeatDimension then keeps its descendants from being
			// added twice.
			fillDimensionValiddateTreeData(dimensionService, dimensionJA, dimensionModel.getId(), isKnwlMgr);
		}
	}

	/**
	 * 获得维度列表的json数据
	 * @param parentId:父维度id
	 * @return
	 */
	public String getDimensionListJson(String parentId) {
		// "root" maps to the top level here too. The grid data is a flat array of the direct
		// children only.
		if ("root".equals(parentId))
			parentId = "";
		ResponseObject responseObject = ResponseObject.newOkResponse();
		try {
			JSONArray dimensionJA = new JSONArray();
			DimensionService dimensionService = new DimensionService();
			// This list query takes the UID but no manager flag, unlike the tree queries.
			List<DimensionModel> dimensionModels = dimensionService.queryListMgrDimensionsByParentId(parentId,
					this.getContext().getUID());
			for (DimensionModel dimensionModel : dimensionModels) {
				//去重
				if(!hasRepeatDimension(dimensionJA, dimensionModel)) {
					JSONObject dimensionJO = new JSONObject();
					dimensionJO.put("id", dimensionModel.getId());
					// 转义维度名称中的html特殊符号
					dimensionJO.put("dimensionName", Html.htmlEscape(dimensionModel.getDimensionName()));
					// The same showType value is also written under the lower-case key "showtype"
					// below, so both spellings reach the client.
					dimensionJO.put("showType", dimensionModel.getShowType());
					dimensionJO.put("isExamine", dimensionModel.getIsExamine());
					dimensionJO.put("memo", dimensionModel.getMemo());
					// The creator's user name is shown when the UID is in UserCache. Otherwise the
					// raw creator id is used.
					dimensionJO.put("createUsername", UserCache.getModel(dimensionModel.getCreateUser()) == null
							? dimensionModel.getCreateUser() : UserCache.getModel(dimensionModel.getCreateUser()).getUserName());
					// The creation time is formatted to the minute.
					dimensionJO.put("createTime", UtilDate.datetimeFormat(dimensionModel.getCreateTime(), "yyyy-MM-dd HH:mm"));
					dimensionJO.put("isEnabled", dimensionModel.getIsEnabled());
					//用于区分管控/开放/热点维度
					dimensionJO.put("showtype", dimensionModel.getShowType());
					//子热点定义
					dimensionJO.put("hotspotDefId", dimensionModel.getHotspotDefId());
					dimensionJO.put("orderIndex", dimensionModel.getOrderIndex());//排序
					dimensionJA.add(dimensionJO);
				}
			}
			responseObject.setData(dimensionJA);
		} catch (Exception e) {
			throw new AWSException(e);
		}
		return responseObject.toString();
	}

	/**
	 * 维度新增
	 * @param dimensionNames:维度名称Json数组
	 * @param parentId:父维度id
	 * @param showtype:是否为热点
	 * @param isPublishKnwl:是否能发布知识
	 * @param isExamine:是否审核
	 * @return
	 */
	public String createDimension(String dimensionNames, String parentId, boolean showtype, boolean isPublishKnwl,
			boolean isExamine, String memo, String hotspotName, boolean isEnabled) {
		if ("root".equals(parentId))
			parentId = "";
		ResponseObject responseObject = ResponseObject.newOkResponse();
		try {
			// showtype and isPublishKnwl are turned into one code: a hotspot gives 0 whatever
			// isPublishKnwl says, otherwise publishing allowed gives 1 and not allowed gives 2.
			// For example, showtype=false with isPublishKnwl=false gives 2.
			int evaluatedShowType = 1;// 是否为热点或维度
			if (showtype) {// 热点
				evaluatedShowType = 0;
			} else {// 维度
				if (isPublishKnwl) {// 是否发布知识
					evaluatedShowType = 1;
				} else {
					evaluatedShowType = 2;
				}
			}
			DimensionService dimensionService = new DimensionService();
			// dimensionNames must be a JSON array of strings. Each name is created as a sibling
			// with the same settings, so '["A","B"]' makes two dimensions under parentId. The loop
			// stops at the first exception, which is rethrown wrapped.
			List<String> dimensionNameList = JSONArray.parseArray(dimensionNames, String.class);
			for (String dimensionName : dimensionNameList) {
				dimensionService.createDimension(dimensionName, parentId, evaluatedShowType, isExamine, memo,
						super.getContext().getUID(), hotspotName, isEnabled);
			}
		} catch (Exception e) {
			throw new AWSException(e);
		}
		return responseObject.toString();
	}

	/**
	 * 维度修改
	 * @param id:维度id
	 * @param dimensionName:维度名称
	 * @param showtype:是否为热点
	 * @param isPublishKnwl:是否能发布知识
	 * @param isExamine:是否审核
	 * @return
	 */
	public String updateDimension(String id, String dimensionName, boolean showtype, boolean isPublishKnwl,
			boolean isExamine, String memo, String hotspotName, boolean isEnabled) {
		ResponseObject responseObject = null;
		try {
			DimensionService dimensionService = new DimensionService();
			// The same showtype and isPublishKnwl to showType mapping as createDimension, so the
			// two stay consistent.
			int evaluatedShowType = 1;// 是否为热点或维度
			if (showtype) {// 热点
				evaluatedShowType = 0;
			} else {// 维度
				if (isPublishKnwl) {// 是否发布知识
					evaluatedShowType = 1;
				} else {
					evaluatedShowType = 2;
				}
			}
			int result = dimensionService.updateDimension(id, dimensionName, evaluatedShowType, isExamine, memo,
					hotspotName, isEnabled);
			// A result of 1 means success and 0 gives an error response. Any other count throws,
			// and the catch below wraps that exception in a further AWSException.
			if (result == 1) {
				responseObject = ResponseObject.newOkResponse();
			} else if (result == 0) {
				responseObject = ResponseObject.newErrResponse("修改失败");
			} else {
				throw new AWSException("修改结果非预期的:" + result);
			}
		} catch (Exception e) {
			throw new AWSException(e);
		}
		return responseObject.toString();
	}

	/**
	 * 删除维度
	 * @param ids
	 * @return
	 */
	public String deleteDimension(String ids) {
		ResponseObject responseObject = null;
		try {
			DimensionService dimensionService = new DimensionService();
			// ids is passed to the service as it arrives, and the count it returns goes into the
			// success message.
			int result = dimensionService.delete(ids);
			responseObject = ResponseObject.newOkResponse("共删除" + result + "条维度");
		} catch (Exception e) {
			throw new AWSException(e);
		}
		return responseObject.toString();
	}

	/**
	 * 获得元数据列表的json数据
	 * @param curPage:当前页
	 * @param rowsPerPage:每页条数
	 * @param sortIndx:排序字段
	 * @param sortDir:排序方式
	 * @return
	 */
	public String getSchemaListJson(int curPage, int rowsPerPage, String sortIndx, String sortDir) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		JSONArray schemaJA = new JSONArray();
		MetaSchemaService schemaService = new MetaSchemaService();
		// The sort field and direction are passed straight to the service together with the paging
		// values.
		List<MetaSchemaModel> schemaModels = schemaService.querySchemas(curPage, rowsPerPage, sortIndx, sortDir);
		for (MetaSchemaModel schemaModel : schemaModels) {
			JSONObject schemaJO = new JSONObject();
			schemaJO.put("id", schemaModel.getId());
			// 转义元数据标题中的html特殊符号
			schemaJO.put("schemaTitle", Html.htmlEscape(schemaModel.getSchemaTitle()));
			schemaJO.put("schemaShowtype", schemaModel.getSchemaShowtype());
			schemaJO.put("schemaDesc", schemaModel.getSchemaDesc());
			schemaJO.put("createTime", UtilDate.datetimeFormat(schemaModel.getCreateTime(), "yyyy-MM-dd HH:mm"));
			// lastUpdate is sent unformatted, unlike createTime.
			schemaJO.put("lastUpdate", schemaModel.getLastUpdate());
			schemaJO.put("createUser", schemaModel.getCreateUser());
			schemaJO.put("createUsername",
					UserCache.getModel(schemaModel.getCreateUser()) == null ? schemaModel.getCreateUser()
							: UserCache.getModel(schemaModel.getCreateUser()).getUserName());
			schemaJO.put("isNullable", schemaModel.getIsNullable());
			schemaJO.put("isSearch", schemaModel.getIsSearch());
			schemaJA.add(schemaJO);
		}
		JSONObject dataJson = new JSONObject();
		dataJson.put("data", schemaJA);
		// totalRecordsSchema is read from the same service instance after querySchemas has run, so
		// the call order above must be kept.
		dataJson.put("totalRecords", schemaService.totalRecordsSchema);
		dataJson.put("curPage", curPage);
		responseObject.setData(dataJson);
		return responseObject.toString();
	}
	
	/**
	 * 获得含有时效的卡片列表json
	 * @param curPage:当前页
	 * @param rowsPerPage:每页条数
	 * @param dimensionIdArr:维度id列表
	 * @param validDateStr:{"startValidDate":"起始时间","endValidDate":"截止时间"}
	 * @param sortIndx:排序字段
	 * @param sortDir:排序方式
	 * @return
	 */
	public String getValidDateCardListJson(int curPage, int rowsPerPage,String dimensionIdArr, String validDateStr,
			String sortIndx, String sortDir) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		JSONArray cardJA = new JSONArray();
		CardService cardService = new CardService();
		// validDateStr is optional JSON. When it parses to null, both dates stay as empty strings
		// before they are handed to UtilDate.parse.
		JSONObject validDateJO = JSONObject.parseObject(validDateStr);
		String startValidDateStr = "";
		String endValidDateStr = "";
		if (validDateJO != null) {
			startValidDateStr = validDateJO.getString("startValidDate");
			endValidDateStr = validDateJO.getString("endValidDate");
		}
		// dimensionIdArr is parsed into a JSONArray and passed to the service together with the
		// context, the page values and the parsed date range.
		List<CardModel> cardModels = cardService.queryValidDateCards(getContext(), curPage, rowsPerPage,
				JSONArray.parseArray(dimensionIdArr), UtilDate.parse(startValidDateStr),
				UtilDate.parse(endValidDateStr), sortIndx, sortDir);
		for (CardModel cardModel : cardModels) {
			JSONObject cardJO = new JSONObject();
			cardJO.put("id", cardModel.getId());
			cardJO.put("cardName", cardModel.getCardName());
			cardJO.put("cardType", cardModel.getCardType());
			cardJO.put("createUser", cardModel.getCreateUser());
			cardJO.put("createTime", UtilDate.datetimeFormat(cardModel.getCreateTime(), "yyyy-MM-dd HH:mm"));
			cardJO.put("createUsername",
					UserCache.getModel(cardModel.getCreateUser()) == null ? cardModel.getCreateUser()
							: UserCache.getModel(cardModel.getCreateUser()).getUserName());
			cardJO.put("readCount", cardModel.getReadCount());
			// validDate is formatted as a date without a time, unlike createTime.
			cardJO.put("validDate", UtilDate.dateFormat(cardModel.getValidDate()));
			cardJO.put("isPublished", cardModel.getIsPublished());
			cardJA.add(cardJO);
		}
		JSONObject dataJson = new JSONObject();
		dataJson.put("data", cardJA);
		// totalRecords is read from the same CardService instance after queryValidDateCards,
		// matching the pattern used in getSchemaListJson.
		dataJson.put("totalRecords", cardService.totalRecords);
		dataJson.put("curPage", curPage);
		responseObject.setData(dataJson);
		return responseObject.toString();
	}

	/**
	 * 获得元属性列表
	 * @param schemaId:元数据id
	 * @return
	 */
	public String getMetaAttrListJson(String schemaId) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		JSONArray metaAttrJA = new JSONArray();
		MetaAttrService metaAttrService = new MetaAttrService();
		// Lists the attributes of one schema. The attribute title is escaped and the creator is
		// shown by user name when known.
		List<MetaAttrModel> metaAttrModels = metaAttrService.queryMetaAttrs(schemaId);
		for (MetaAttrModel metaAttrModel : metaAttrModels) {
			JSONObject metaAttrJO = new JSONObject();
			metaAttrJO.put("id", metaAttrModel.getId());
			// 转义属性名称中的html特殊符号
			metaAttrJO.put("attrTitle", Html.htmlEscape(metaAttrModel.getAttrTitle()));
			metaAttrJO.put("createUsername",
					UserCache.getModel(metaAttrModel.getCreateUser()) == null ? metaAttrModel.getCreateUser()
							: UserCache.getModel(metaAttrModel.getCreateUser()).getUserName());
			metaAttrJO.put("createTime", UtilDate.datetimeFormat(metaAttrModel.getCreateTime(), "yyyy-MM-dd HH:mm"));
			metaAttrJA.add(metaAttrJO);
		}
		responseObject.setData(metaAttrJA);
		return responseObject.toString();
	}

	/**
	 * 新增元数据
	 * @param schemaTitle:元数据标题
	 * @param schemaShowtype:是否公开
	 * @param isNullable:是否不允许为空
	 * @param isSearch:是否加入搜索
	 * @param schemaDesc:描述
	 * @param metaAttr:元属性
	 * @return
	 */
	public String addMetaSchema(String schemaTitle, int schemaShowtype, boolean isNullable, boolean isSearch,
			String schemaDesc, String metaAttr) {
		// The success response is built before the insert. If insertSchema throws, the exception
		// propagates and this response is not returned.
		ResponseObject responseObject = ResponseObject.newOkResponse("新建成功");
		MetaSchemaService schemaService = new MetaSchemaService();
		schemaService.insertSchema(super.getContext(), schemaTitle, schemaShowtype, isNullable, isSearch, schemaDesc,
				metaAttr);
		return responseObject.toString();
	}

	/**
	 * 修改元数据
	 * @param schemaId:元数据id
	 * @param schemaTitle:元数据标题
	 * @param schemaShowtype:是否公开
	 * @param isNullable:是否不允许为空
	 * @param isSearch:是否加入搜索
	 * @param schemaDesc:描述
	 * @param metaAttr:元属性
	 * @return
	 */
	public String updateMetaSchema(String schemaId, String schemaTitle, int schemaShowtype, boolean isNullable,
			boolean isSearch, String schemaDesc, String metaAttr) {
		// The success message is fixed, and any failure in updateSchema propagates to the caller.
		ResponseObject responseObject = ResponseObject.newOkResponse("修改成功");
		MetaSchemaService schemaService = new MetaSchemaService();
		schemaService.updateSchema(super.getContext(), schemaId, schemaTitle, schemaShowtype, isNullable, isSearch,
				schemaDesc, metaAttr);
		return responseObject.toString();
	}

	/**
	 * 删除元数据
	 * @param schemaIds
	 * @return
	 */
	public String deleteSchema(String schemaIds) {
		// An empty id list is rejected before any service call.
		if (UtilString.isEmpty(schemaIds))
			throw new AWSException("元数据ID不能为空");
		ResponseObject responseObject = ResponseObject.newOkResponse("删除成功");
		MetaSchemaService schemaService = new MetaSchemaService();
		// Ids are comma-separated. "s1,s2" becomes ["s1","s2"], and String.split drops trailing
		// empty parts, so "s1,s2," gives the same two ids.
		schemaService.deleteSchema(schemaIds.split(","));
		return responseObject.toString();
	}

	/**
	 * 维度移动
	 * @param sourceDimensionId
	 * @param targetDimensionId
	 * @param sort
	 * @return
	 */
	public String moveDimension(String sourceDimensionId, String targetDimensionId, String sort) {
		// Errors are returned as error responses instead of being thrown. An AWSException keeps
		// its own message, and any other exception is reported as 内部错误.
		try {
			DimensionService dimensionService = new DimensionService();
			dimensionService.moveDimension(sourceDimensionId, targetDimensionId, sort);
			return ResponseObject.newOkResponse().toString();
		} catch (AWSException e) {
			e.printStackTrace();
			return ResponseObject.newErrResponse().msg(e.getMessage()).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return ResponseObject.newErrResponse().msg("内部错误").toString();
		}
	}

	/**
	 * 卡片延期
	 * @param cardIdArr:卡片id列表
	 * @param validDate:延期日期
	 * @return
	 */
	public String delayValiddate(String cardIdArr, String validDate) {
		try {
			CardService cardService = new CardService();
			// cardIdArr must be a JSON array of card ids, and validDate is passed on as the raw
			// string.
			cardService.delayValiddate(JSONArray.parseArray(cardIdArr), validDate);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is turned into an error response that carries the exception message.
			return ResponseObject.newErrResponse(e.getMessage()).toString();
		}
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 元数据排序
	 * @param sourceId：移动元数据
	 * @param targetId：目标元数据
	 * @return
	 */
	public String saveMetaSchemaOrderIndex(String sourceId, String targetId) {
		MetaSchemaService schemaService = new MetaSchemaService();
		// Both ids go to the service, which places the source schema relative to the target.
		schemaService.saveMetaSchemaOrderIndex(sourceId, targetId);
		return ResponseObject.newOkResponse().toString();
	}
	
	/**
	 * 取消发布检查
	 * @param cardId：卡片id
	 * @return
	 */
	public String cancelPublishesCardCheck(String cardId) {
		// The card must be in CardCache, otherwise the check fails with 知识不存在.
		CardModel cardModel = (CardModel) CardCache.getCache().get(cardId);
		if (cardModel == null) {
			throw new AWSException("知识不存在");
		}
		PublishService publishService = new PublishService();
		// 该知识已发布的表
		List<PublishModel> publishModels = publishService.queryPublishByCardId(cardId);
		JSONArray publishJA = new JSONArray();
		for (PublishModel publishModel : publishModels) {
			try {
				JSONObject publishJO = new JSONObject();
				// A publish record whose dimension lookup fails, for example because the dimension
				// is not in DimensionCache, is left out of the list.
				publishJO.put("dimensionName",
						((DimensionModel) DimensionCache.getCache().get(publishModel.getDimensionId()))
								.getDimensionName());
				publishJA.add(publishJO);
			} catch (Exception e) {
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("publishModels", publishJA);
		return ro.toString();
	}
	
	/**
	 * Removes every publish record of a card inside one local transaction. The card's published
	 * status and its full-text entry are updated for each record that was deleted.
	 */
	public String cancelPublishesCard(String cardId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			PublishService publishService = new PublishService();
			CardService cardService = new CardService();
			// 修改发布记录
			LocalTxManager.getInstance().begin();
			List<PublishModel> publishModels = publishService.queryPublishByCardId(cardId);
			for (PublishModel publishModel : publishModels) {
				boolean deleteResult = publishService.delete(publishModel.getId());
				if (deleteResult) {
					// Status and search index are updated only when the delete reports success.
					// With several publish records this runs once per record for the same card.
					cardService.updateCardIsPublishedStatus(publishModel.getCardId());
					publishService.deleteFullSearch(publishModel.getCardId());
				}
			}
			LocalTxManager.getInstance().commit();
		} catch (Exception e) {
			// Rollback is attempted only while a transaction is still open, and the original
			// exception is then rethrown to the caller.
			if (LocalTxManager.getInstance().inTransaction()) {
				LocalTxManager.getInstance().rollback();
			}
			e.printStackTrace();
			throw e;
		}
		return ro.toString();
	}
	
	/**
	 * 获得审核人列表
	 * @param dimensionId:维度id
	 * @return
	 */
	public String getExamineUser(String dimensionId) {
		DimensionService dimensionService = new DimensionService();
		// The dimension's admin value from the service is turned into display names by the ORG
		// API.
		String dimensionAdmin = dimensionService.getDimensionAdmin(dimensionId);
		String examineUsers = SDK.getORGAPI().getUserNames(dimensionAdmin);
		return ResponseObject.newOkResponse().put("examineUsers", examineUsers).toString();
	}
	
	/**
	 * 获取"知识分发"节点HTML
	 * @param formToKMSOptionDimensionIdJA
	 * @return
	 */
	public String getKMSUsertaskHTML(String formToKMSOptionDimensionIdJA) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		
		// 设置macroLibraries属性
		macroLibraries.put("sid", this.getContext().getSessionId());
		// The ids already selected in the node configuration go to the template unchanged.
		macroLibraries.put("formToKMSOptionDimensionIdJA", formToKMSOptionDimensionIdJA);
		
        // 维度树
		macroLibraries.put("usertaskDimensionTreeJson", getUsertaskDimensionTreeJson("", KMSUtil.isKnwlManager(this.getContext().getUID())));
		
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.usertask.htm", macroLibraries);
	}
	
	/**
	 * 获取配置"知识分发"节点配置信息的维度树的json数据
	 * @param parentId
	 * @param isKnwlManager
	 * @return
	 */
	public String getUsertaskDimensionTreeJson(String parentId,boolean isKnwlManager) {
		// The whole subtree below parentId is filled into one flat array through recursion.
		DimensionService dimensionService = new DimensionService();
		JSONArray dimensionJA = new JSONArray();
		fillUsertaskDimensionTreeJson(parentId, dimensionService, dimensionJA,isKnwlManager);
		return dimensionJA.toString();
	}

	/**
	 * 递归填充"知识分发"维度树数据
	 * @param parentId
	 * @param dimensionService
	 * @param dimensionJA
	 * @param isKnwlManager
	 */
	private void fillUsertaskDimensionTreeJson(String parentId, DimensionService dimensionService,
			JSONArray dimensionJA,boolean isKnwlManager) {
		try {
			// Each level is queried for the current UID with the given manager flag. Disabled
			// dimensions are not filtered here, unlike the expiry tree.
			List<DimensionModel> dimensionModels = dimensionService.queryTreeUsertaskDimensionsByParentId(parentId,
					getContext().getUID(), isKnwlManager);
			for (DimensionModel dimensionModel : dimensionModels) {
				if (!hasRepeatDimension(dimensionJA, dimensionModel)) {
					JSONObject dimensionJO = new JSONObject();
					dimensionJO.put("id", dimensionModel.getId());
					dimensionJO.put("name", dimensionModel.getDimensionName());
					dimensionJO.put("hasPerm", dimensionModel.isHasPerm());
					if (!UtilString.isEmpty(dimensionModel.getParentId())) {
						dimensionJO.put("pid", dimensionModel.getParentId());
					}
					if (dimensionService
							.isExistChildForQueryTreeUsertaskDimensionsByParentId(dimensionModel.getId(),
									getContext().getUID(), isKnwlManager)) {
						dimensionJO.put("open", false);
					}

					// 管控维度和热点不可勾选；开放维度有权限时可勾选
					//图标
					if (dimensionModel.getShowType() == 2) {//管控
						dimensionJO.put("nocheck", true);
						if(dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeDimension");
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					} else if (dimensionModel.getShowType() == 1) {
						if(dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeDimension");
						} else {
							dimensionJO.put("nocheck", true);
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					} else if(dimensionModel.getShowType() == 0){
						dimensionJO.put("nocheck", true);
						if(dimensionModel.isHasPerm()) {
							dimensionJO.put("iconCls", "treeHotspot");
						} else {
							dimensionJO.put("iconCls", "treeDimension-noPerm");
						}
					}
					dimensionJA.add(dimensionJO);
				}
				// The recursion runs even for repeated ids, as in fillDimensionValiddateTreeData.
				// A failure deep in the tree is wrapped once more at each level on its way out.
				fillUsertaskDimensionTreeJson(dimensionModel.getId(), dimensionService, dimensionJA, isKnwlManager);
			}
		} catch (Exception e) {
			throw new AWSException(e);
		}
	}
	
	/**
	 * 知识库维度文档
	 * @return
	 */
	public String getDimensionReport(String dimensionId) {
		// With an id given, the dimension must exist and the user must be a knowledge manager, a
		// manager of that dimension, or its creator. With an empty id no check is done here, and
		// each dimension is checked during the walk instead.
		if(!UtilString.isEmpty(dimensionId)) {
			DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(dimensionId);
			if(dimensionModel == null) {
				throw new AWSObjectNotFindException("维度不存在");
			}
			if (KMSUtil.isKnwlManager(this.getContext().getUID())
					|| KMSUtil.isDimensionManager(dimensionId, this.getContext().getUID())
					|| dimensionModel.getCreateUser().equals(this.getContext().getUID())) {
			} else {
				throw new AWSForbiddenException("无权访问");
			}
		}
		// 构建知识库维度文档
		StringBuilder reportHTML = new StringBuilder();
		if(!UtilString.isEmpty(dimensionId)) {
			// The chosen dimension is numbered 1 and its descendants continue from 2. Without an
			// id, the walk starts at the top level with numbering from 1.
			getDimensionReport(reportHTML, 1, (DimensionModel) DimensionCache.getCache().get(dimensionId));
			recDimensionReportList(dimensionId, reportHTML, new ParamModel(2));
		} else {
			recDimensionReportList(dimensionId, reportHTML, new ParamModel(1));
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("reportHTML", reportHTML.toString());
		return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.knwl_dimension_report.htm", macroLibraries);
	}

	/**
	 * Holds a counter that every level of the report recursion shares and increments. A plain int
	 * parameter would restart at each branch. For example, A gets 1, its children B and C get 2
	 * and 3, and A's next sibling D gets 4.
	 */
	class ParamModel {
		int order;

		public ParamModel(int order) {
			this.order = order;
		}
	}

	/**
	 * A section is written only for dimensions the user may see, and only those sections move the
	 * counter. The recursion runs for every child, so a visible descendant still appears under a
	 * hidden parent.
	 */
	private void recDimensionReportList(String dimensionId, StringBuilder reportHTML, ParamModel paramModel) {
		List<DimensionModel> dimensionModelsTmp = (new DimensionService())
				.queryListMgrDimensionsByParentId(dimensionId);
		for (int i = 0; i < dimensionModelsTmp.size(); i++) {
			DimensionModel dimensionModel = dimensionModelsTmp.get(i);
			if (KMSUtil.isKnwlManager(this.getContext().getUID())
					|| KMSUtil.isDimensionManager(dimensionModel.getId(), this.getContext().getUID())
					|| dimensionModel.getCreateUser().equals(this.getContext().getUID())) {
				getDimensionReport(reportHTML, paramModel.order, dimensionModel);
				paramModel.order++;
			}
			recDimensionReportList(dimensionModel.getId(), reportHTML, paramModel);
		}
	}

	/**
	 * Builds one report section: a numbered path joined with " > ", the creator, the status and
	 * publishing rules, then rows for approvers, administrators, access and borrowing, and a
	 * knowledge count for publishable dimensions.
	 */
	private void getDimensionReport(StringBuilder reportHTML, int order, DimensionModel dimensionModel) {
		StringBuilder html = new StringBuilder();
		html.append("<div class='outerBox'>");
		html.append("<div>" + order + ".&nbsp;" + new DimensionService().getDimensionPath(dimensionModel.getId(), " > ")
				+ "</div>");
		// The creator's name is taken from UserCache when present. Otherwise the raw creator id is
		// shown.
		html.append("<div style='padding-left:10px;margin-top:5px;margin-bottom:5px;'>创建人："
				+ (UserCache.getCache().get(dimensionModel.getCreateUser()) == null ? dimensionModel.getCreateUser()
						: ((UserModel) UserCache.getCache().get(dimensionModel.getCreateUser())).getUserName()));
		// Any value other than KMSConstant.ENABLED is shown as 不启用.
		html.append("&nbsp;&nbsp;&nbsp;&nbsp;状态：" + (dimensionModel.getIsEnabled() == KMSConstant.ENABLED ? "启用" : "不启用"));
		String publishInfo = "";
		// Only showType 1 is described as publishable, and only then is approval mentioned. For
		// example, showType 1 with isExamine 0 gives 允许发布，无需审批, while showType 0 or 2 gives 不允许发布.
		if (dimensionModel.getShowType() == 1) {
			publishInfo += "允许发布";
		} else {
			publishInfo += "不允许发布";
		}
		if (dimensionModel.getShowType() == 1) {
			if (dimensionModel.getIsExamine() == 1) {
				publishInfo += "，需要审批";
			} else {
				publishInfo += "，无需审批";
			}
		}
		html.append("，<span style='color:red;'>" + publishInfo + "</span></div>");
		html.append("<table cellpadding='0' cellspacing='0' style='border:2px solid #ebebeb;width:100%'>");
		// The approver row appears only for publishable dimensions that need approval. Inside it
		// isExamine is already 1, so the inner condition always picks the names.
		if (dimensionModel.getShowType() == 1 && dimensionModel.getIsExamine() == 1) {
			html.append("<tr class='examine'><td class='td1'>审批人：</td><td class='td2'>"
					+ (dimensionModel.getIsExamine() == 1
							? SDK.getORGAPI()
									.getUserNames(new DimensionService().getDimensionAdmin(dimensionModel.getId()))
							: "")
					+ "</td></tr>");
		}
		// The administrator row uses getDimensionAdmin1, a different call from the
		// getDimensionAdmin used for approvers.
		html.append(
				"<tr class='admin'><td class='td1'>管理员：</td><td class='td2'>" + SDK.getORGAPI().getUserNames(new DimensionService().getDimensionAdmin1(dimensionModel.getId())) + "</td></tr>");
		// An empty access list is shown as access for everyone, and an empty borrow list as no
		// borrowing needed.
		String accessHTML = getDimensionACHTML("kms.dimensionmgr", dimensionModel.getId(), DimensionMgrACCM.ACCESS.getType());
		if (UtilString.isEmpty(accessHTML)) {
			accessHTML = "全体人员均可访问";
		}
		html.append("<tr class='access'><td class='td1'>访问权限：</td><td class='td2'>" + accessHTML + "</td></tr>");
		String borrowHTML = getDimensionACHTML("kms.dimensionmgr", dimensionModel.getId(), DimensionMgrACCM.BORROW.getType());
		if (UtilString.isEmpty(borrowHTML)) {
			borrowHTML = "全体人员均无需借阅";
		}
		html.append("<tr class='borrow'><td class='td1' style='border-bottom:0;'>借阅权限：</td><td class='td2' style='border-bottom:0;'>"
				+ borrowHTML + "</td></tr>");
		// The knowledge count is shown only for showType 1, using the publish count for this
		// dimension.
		if (dimensionModel.getShowType() == 1) {
			html.append("<div class='knwlCount'>" + new PublishService().getCountByDimensionId(dimensionModel.getId())
					+ "个知识</div>");
		}
		html.append("</table></div>");
		reportHTML.append(html);
	}

	/**
	 * The access list is fetched again for each of the five passes because each pass uses up its
	 * iterator. The output is therefore grouped as companies, departments, roles, teams and users,
	 * whatever order the list has. Entries whose target is not in the matching cache are skipped.
	 */
	private String getDimensionACHTML(String resourceType, String resourceId, int accessMode) {
		StringBuilder securityView = new StringBuilder();
		Iterator<AccessControlModel> acList;
		// 单位
		acList = AccessControlCache.getACList(resourceType, resourceId, accessMode);
		while (acList.hasNext()) {
			AccessControlModel tmpModel = acList.next();
			if (tmpModel._assignmentType.equals("company")) {
				CompanyModel objModel = CompanyCache.getModel(tmpModel._assignmentId);
				if (objModel != null) {
					securityView.append("[单位]&nbsp;&nbsp;" + objModel.getName() + "<br>");
				}
			}
		}
		// 部门
		acList = AccessControlCache.getACList(resourceType, resourceId, accessMode);
		while (acList.hasNext()) {
			AccessControlModel tmpModel = acList.next();
			if (tmpModel._assignmentType.equals("department")) {
				DepartmentModel objModel = DepartmentCache.getModel(tmpModel._assignmentId);
				if (objModel != null) {
					CompanyModel unitModel = CompanyCache.getModel(objModel.getCompanyId());
					if (unitModel != null) {
						// A department is shown as its company name, then "//", then its cached
						// path. It is dropped when its company is not cached.
						securityView.append("[部门]&nbsp;&nbsp;" + unitModel.getName() + "//"
								+ objModel.getPathNameOfCache() + "<br>");
					}
				}
			}
		}
		// 角色
		acList = AccessControlCache.getACList(resourceType, resourceId, accessMode);
		while (acList.hasNext()) {
			AccessControlModel tmpModel = acList.next();
			if (tmpModel._assignmentType.equals("role")) {
				RoleModel objModel = RoleCache.getModel(tmpModel._assignmentId);
				if (objModel != null) {
					securityView.append("[角色]&nbsp;&nbsp;" + Html.escape(objModel.getCategoryName() + "<" + objModel.getName()) + "><br>");
				}
			}
		}
		// 团队
		acList = AccessControlCache.getACList(resourceType, resourceId, accessMode);
		while (acList.hasNext()) {
			AccessControlModel tmpModel = acList.next();
			if (tmpModel._assignmentType.equals("team")) {
				TeamModel objModel = TeamCache.getModel(tmpModel._assignmentId);
				if (objModel != null) {
					securityView.append("[团队]&nbsp;&nbsp;" + objModel.getName() + "<br>");
				}
			}
		}
		// 用户
		acList = AccessControlCache.getACList(resourceType, resourceId, accessMode);
		while (acList.hasNext()) {
			AccessControlModel tmpModel = acList.next();
			if (tmpModel._assignmentType.equals("user")) {
				UserModel objModel = UserCache.getModel(tmpModel._assignmentId);
				if (objModel != null) {
					// A user is shown as the user name followed by the UID in escaped angle
					// brackets.
					securityView.append(
							"[人员]&nbsp;&nbsp;" + objModel.getUserName() + "&lt;" + objModel.getUID() + "&gt;<br>");
				}
			}
		}
		String securityViewStr = securityView.toString();
		// The trailing break is removed. An empty string is returned when nothing matched, and
		// callers replace that with their default text.
		if (securityViewStr.endsWith("<br>")) {
			securityViewStr = securityViewStr.substring(0, securityViewStr.length() - "<br>".length());
		}
		return securityViewStr;
	}

	/**
	 * 页面左侧维度树，维度权限生效：授权到后代维度、覆盖到后代维度(先删除后新增)
	 * @param dimensionId
	 * @param style
	 * @return
	 */
	public String dimensionACToDes(String dimensionId, String style) {
		// The two empty branches act only as validation: style must be "append" or "override",
		// anything else is rejected.
		try {
			if ("append".equals(style)) {
			} else if ("override".equals(style)) {
			} else {
				throw new AWSException("方式不合法");
			}
			if (UtilString.isEmpty(dimensionId)) 
				throw new AWSException("维度ID不能为空");
			DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(dimensionId);
			if (dimensionModel == null)
				throw new AWSException("维度不存在");
			List<AccessControlModel> accessControlModelList = SDK.getPermAPI().getACListByResource("kms.dimensionmgr", dimensionId);
			// Append needs at least one entry on the source dimension. Override with an empty list
			// is allowed, and then only clears the descendants' entries.
			if ("append".equals(style) && (accessControlModelList == null || accessControlModelList.size() == 0))
				throw new AWSException("当前维度没有已授权的权限");
			DimensionService dimensionService = new DimensionService();
			List<DimensionModel> desDimensionModels = new ArrayList<DimensionModel>();
			// The service fills desDimensionModels with the descendants of dimensionId. With none
			// found, the call ends with an error response.
			dimensionService.getDesDimensionModels(dimensionId, desDimensionModels);
			if (desDimensionModels.size() == 0)
				throw new AWSException("没有后代维度");
			for (DimensionModel desDimensionModel : desDimensionModels) {
				// For each descendant its permission cache entry is removed and the whole tree
				// cache is destroyed, so the next reads rebuild both.
				DimensionPermCache.getCache().remove(desDimensionModel.getId());
				DimensionTreeCache.getCache().destroy(true);
				if ("override".equals(style)) {
					// Override removes the descendant's existing entries first, so afterwards it
					// holds exactly the source's entries.
					SDK.getPermAPI().removeAC("kms.dimensionmgr", desDimensionModel.getId());
				}
				for (AccessControlModel accessControlModel : accessControlModelList) {
					// Each source entry is copied to the descendant with the source's resource
					// type, access mode and assignment. Append leaves earlier entries in place.
					SDK.getPermAPI().appendACResource(desDimensionModel.getId(), accessControlModel._resourceType,
							accessControlModel._accessModel, accessControlModel._assignmentId,
							accessControlModel._assignmentType);
				}
			}
			ResponseObject ro = ResponseObject.newOkResponse();
			return ro.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, validation ones included, comes back as an error response carrying
			// the exception message.
			return ResponseObject.newErrResponse(e.getMessage()).toString();
		}
	}
	
	/**
	 * 粘贴维度
	 * @param uc
	 * @param newDimensionName
	 * @param currDimensionId
	 * @return
	 */
	public String copyDimension(UserContext uc, String newDimensionName, String currDimensionId) {
		DimensionService ds = new DimensionService();
        // The UID comes from the uc parameter, not from this object's context.
        ds.copyDimension(newDimensionName, currDimensionId, uc.getUID());
		ResponseObject ro = ResponseObject.newOkResponse();
		return ro.toString();
	}
	
	/**
	 * 维度移交
	 * @param dimensionIds
	 * @param handoverCardUser
	 * @return
	 */
	public String changeDimensionUser(String dimensionIds,String handoverCardUser){
		// dimensionIds must be a JSON array of strings. toArray into a String[] raises
		// ArrayStoreException for any non-string element.
		JSONArray dimensionJA = JSONArray.parseArray(dimensionIds);
		new DimensionService().changeDimensionUser(Arrays.asList(dimensionJA.toArray(new String[0])),handoverCardUser);
		return ResponseObject.newOkResponse("移交成功").toString();
	}
}
