package com.evvalio.apps.coe.pal.pal.repository.designer.web;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.cooperation.cache.CooperationCache;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRoleModel;
import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.util.PALMethodUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.realtime.manage.CoeListenCacheManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.realtime.model.ListenClient;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.manager.DesignerRelationShapeCacheManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUserDaoFactory;
import com.evvalio.apps.coe.pal.team.user.model.CoeUserModel;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.commons.cache.checkout.model.CheckoutModel;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.AWSServerEngineConfiguration;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CoeDesignerWeb extends ActionWeb {
	private static final long serialVersionUID = 1L;
	private final UserContext _uc;
	private CoeProcessLevelWeb coeProcessLevelWeb;

	public CoeDesignerWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	public static String getUserName(String nameList) {
		StringBuilder fullName = new StringBuilder();
		nameList = nameList.trim();
		if (nameList.equals("")) {
			return "";
		} else {
			nameList = nameList + " ";
			UtilString myStr = new UtilString(nameList);
			List<String> myArray = myStr.split(" ");
			int i = 0;
			String uid = "";
			try {
				int size = myArray.size();
				for (i = 0; i < size; i++) {
					uid = (String) myArray.get(i);
					if (!uid.trim().equals("")) {
						uid = SDK.getORGAPI().getUserId(uid);
						UserModel model = UserCache.getModel(uid);
						String name = uid;
						if (model != null) {
							name = model.getUserName();
						}
						fullName.append(name).append(' ');
					}
				}
				return fullName.toString().trim();
			} catch (Exception e) {
			}
			return "";
		}
	}

	public String getDesignerHtml(String rUUID, int openType, String teamId, String perms, String filePerms,
			String openAppType) {
		return getDesignerHtml(rUUID, openType, null, false, teamId, perms, filePerms, openAppType, null);
	}

	public String getDesignerHtml(String rUUID, int openType, String shapeId, String teamId, String perms,
			String filePerms, String openAppType) {
		return getDesignerHtml(rUUID, openType, shapeId, false, teamId, perms, filePerms, openAppType, null);
	}

	/**
	 * @param rUUID       文件ID
	 * @param openType    打开方式
	 * @param shapeId     快速查询的图形ID，使用默认参数请传null
	 * @param isView      是否查看图
	 * @param teamId      协作ID
	 * @param perms       协作权限，根据文件和权限区分
	 * @param filePerms   协作权限，只根据文件区分
	 * @param openAppType 打开所属应用，为空时默认为0
	 * @param dockDisplay json格式，配置需要强制显示的工具，其键值会覆盖页面参数，使用默认参数传null
	 */
	public String getDesignerHtml(String rUUID, int openType, String shapeId, boolean isView, String teamId,
			String perms, String filePerms, String openAppType, String dockDisplay) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		if (shapeId != null) {
			macroLibraries.put("selectedElementId", shapeId);
		} else {
			macroLibraries.put("selectedElementId", "");
		}
		macroLibraries.put("js", "");
		PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) CoeProcessLevelDaoFacotory.createCoeProcessLevel()
				.getInstance(rUUID);
		if (plModel == null)
			return AlertWindow.getNotFoundMessagePage("未找到文件", "该文件已被删除");
		if (!CoeCooperationAPIManager.getInstance().hasRepositoryPermision(rUUID)) // 文件查看权限过滤
			return AlertWindow.getWarningMessagePage("打开失败", "无该文件查看权限");
		if (HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) { // 高保密信息权限判定
			CoeProcessLevelWeb web = new CoeProcessLevelWeb(_uc);
			ResponseObject responseObject = web.checkFilePemission(rUUID);
			if (responseObject.isErr()) {
				return AlertWindow.getWarningMessagePage("打开失败", responseObject.getMsg());
			}
		}
		boolean outputPerm = true; // 导出文件权限
		if (UtilString.isNotEmpty(teamId)) {
			boolean isOlderVersion = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal",
					"IsOlderVersion", true);
			if (isOlderVersion) {
				CoeCooperationRoleModel role = CoeCooperationAPIManager.getInstance()
						.queryCooperationRoleByUser(teamId, _uc.getUID());
				if (role != null) {
					perms = role.getActionPerm();
				}
				if (role == null || !role.getActionPerm().contains("w")) {
					isView = true;
				}
				if (role != null && ("all".equals(role.getAppPerm())
						|| role.getAppPerm().contains("com.evvalio.apps.coe.pal.output"))) {
				} else {
					outputPerm = false;
				}
			} else {
				Set<String> fileActionPerm = CooperationCache.getUserDataOperatePermission(teamId, _uc.getUID(),
						plModel.getVersionId());
				perms = UtilString.join(fileActionPerm, ",");
				if (!fileActionPerm.contains("w"))
					isView = true;
				Set<String> userAPPPermission = CooperationCache.getUserAPPPermission(teamId, _uc.getUID());
				if (userAPPPermission.contains("all")
						|| userAPPPermission.contains("com.evvalio.apps.coe.pal.output")) {
				} else {
					outputPerm = false;
				}
			}
		}
		// 获取版本UUID
		List<PALRepositoryModel> versionModels = PALRepositoryCache.getByVersionId(plModel.getVersionId());
		versionModels.sort(Comparator.comparing(PALRepositoryModel::getVersion));
		JSONArray verArray = new JSONArray();
		for (int v = 0; v < versionModels.size(); v++) {
			PALRepositoryModel model = versionModels.get(v);
			JSONObject tmp = new JSONObject();
			tmp.put("uuid", model.getId());
			tmp.put("nameVersion", model.getName() + "_V" + model.getVersion());
			verArray.add(tmp);
		}
		macroLibraries.put("verArray", JSON.toJSONString(verArray));
		String type = "default";
		if (plModel.getMethodId() != null && plModel.getMethodId().indexOf("bpmn") != -1) {
			type = "bpmn";
		} else {
			type = "default";
		}
		// 获取bpms的流程UUID
		CoeProcessLevelUtil.deleteInvalidCorrelate(plModel.getId());
		String processDefId = "";
		boolean isCorrelateBpms = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(plModel.getId(), true);
		if ("bpmn".equals(type)) {
			if (isCorrelateBpms) {
				processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(plModel.getId(),
						true);
			} else {
				processDefId = "";
			}
		}
		macroLibraries.put("isCorrelateBpms", isCorrelateBpms);
		macroLibraries.put("isMarked", false);
		String isSysAutoSave = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "SYS_AUTOSAVE");
		macroLibraries.put("isAutoSave", isSysAutoSave);

		// 模型锁定
		String checkoutTip = "";// 检出提示信息
		boolean isLock = false;
		String lockuser = plModel.getLockUser();
		if (!UtilString.isEmpty(lockuser)) {
			if (lockuser.equals(_uc.getUID())) {// 当前用户锁定的模型，授予编辑权
				setCurrentCheckoutRight(rUUID, _uc.getUID());
			} else { // 模型已被其他用户锁定
				checkoutTip = "<div id=\"checkoutTip\" style=\"display: block;\">"
						+ "\t<div style=\"width: 36px; float: left;\"><img src=\"../apps/_bpm.platform/img/model/form_designer/lock.png\"></div>"
						+ "\t<div style=\"width: 300px; float: left;\">已由 <b style=\"color: #FF0000;\">"
						+ SDK.getORGAPI().getUserNames(lockuser) + "</b> 编辑该模型时锁定,最后一次保存日期"
						+ "\t\t<br/><font color=\"green\" style=\"margin-left: 5px;\"><b>"
						+ UtilDate.datetimeFormat(plModel.getModifyDate()) + "</b></font>" + "\t</div>" + "</div>";
				isView = true;
				isLock = true; // 强制以查看模式加载模型
			}
		} else {// 手动保存模型锁定
			if ("0".equals(isSysAutoSave) && !isView) {
				CheckoutModel checkoutModel = this.getCurrentCheckoutInfo(rUUID);
				if (checkoutModel != null) {
					// 获得Session超时时间
					long idel = AWSServerConf.getMainServerConnectionTimeout();
					Map<String, String> onlines = new SessionImpl().getOnline(idel);
					if (onlines.containsKey(checkoutModel.getUser())) {
						if (!checkoutModel.getUser().equals(_uc.getUID())) {
							isView = true;
							isLock = true; // 强制以查看模式加载模型
							String checkoutRight = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal",
									"CHECKOUTRIGHT");
							if ("1".equals(checkoutRight)) {
								checkoutTip = "<div id=\"checkoutTip\" style=\"display: block;\">"
										+ "\t<div style=\"width: 36px; float: left;\"><img src=\"../apps/_bpm.platform/img/model/form_designer/lock.png\"></div>"
										+ "\t<div style=\"width: 300px; float: left;\">已由 <b style=\"color: #FF0000;\">"
										+ SDK.getORGAPI().getUserNames(checkoutModel.getUser()) + "</b> 编辑该模型时锁定,最后一次保存日期"
										+ "\t\t<br/><font color=\"green\" style=\"margin-left: 5px;\"><b>"
										+ UtilDate.datetimeFormat(plModel.getModifyDate()) + "</b></font>,点击此处<a style=\"text-decoration: none;\" href=\"#\" onclick=\"getCheckoutRight();return false;\">强行获取编辑权</a>"
										+ "\t</div>" + "</div>";
							} else {
								checkoutTip = "<div id=\"checkoutTip\" style=\"display: block;\">"
										+ "\t<div style=\"width: 36px; float: left;\"><img src=\"../apps/_bpm.platform/img/model/form_designer/lock.png\"></div>"
										+ "\t<div style=\"width: 297px; float: left;\">已由 <b style=\"color: #FF0000;\">"
										+ SDK.getORGAPI().getUserNames(checkoutModel.getUser()) + "</b> 编辑该模型时锁定,最后一次保存日期"
										+ "\t\t<br/><font color=\"green\" style=\"margin-left: 5px;\"><b>"
										+ UtilDate.datetimeFormat(plModel.getModifyDate()) + "</b></font>" + "\t</div>"
										+ "</div>";
							}
						} else { // 如果是当前用户再次打开->则重新建立该模型的锁定
							UserContext wContext = UserContext.fromUID(checkoutModel.getUser());
							CoeDesignerWeb cdw = new CoeDesignerWeb(wContext);
							cdw.releaseCheckoutRight(rUUID);
							setCurrentCheckoutRight(rUUID, _uc.getUID());
						}
					} else {
						setCurrentCheckoutRight(rUUID, _uc.getUID());
					}
				} else { // 没有检出记录，直接授予当前用户编辑权
					setCurrentCheckoutRight(rUUID, _uc.getUID());
				}
			}
		}

		// 根据关联BPMS流程的版本状态判断是否可编辑
		int state = 0;
		String appId = "";
		if (isCorrelateBpms) {
			ProcessDefinition definition = ProcessDefCache.getInstance().get(processDefId);
			if (definition != null) {
				if (definition.getVersionStatus() == 1 || definition.getVersionStatus() == -1) {
					isView = true;
				}
				state = definition.getVersionStatus();
				appId = definition.getAppId();

				if (CoeProcessLevelUtil.isPalManage()) {
					// 获取关联记录
					CoeProcessLevelCorrelateModel correlateModel = (CoeProcessLevelCorrelateModel) CoeProcessLevelCorrelateCache
							.getCache().get(plModel.getId());
					if (correlateModel != null && !"show".equals(correlateModel.getExt1())
							&& correlateModel.getCorrelateType() == 1) {
						state = 2;
					}
				}
			}
		}
		if ("bpmn".equals(type)) {
			getBpmnDesginerUI(plModel, macroLibraries, isView, isLock);
			// 获取参数
			getBpmnParams(plModel, processDefId, macroLibraries);

			macroLibraries.put("isMarked", CoeProcessLevelUtil.hasMarked(plModel.getId()));

		} else {
			getCoeDesginerUI(plModel, macroLibraries, isLock, isView);
			// 获取参数
			getCoeParams(plModel, macroLibraries);
		}
		macroLibraries.put("BPMNSupport", AWSServerEngineConfiguration.getEngineBPMNSupport());
		macroLibraries.put("BPMNLevel0", AWSServerEngineConfiguration.getEngineBPMNLevel0());
		macroLibraries.put("BPMNLevel1", AWSServerEngineConfiguration.getEngineBPMNLevel1());
		macroLibraries.put("BPMNLevel2", AWSServerEngineConfiguration.getEngineBPMNLevel2());

		String userUrl = SDK.getPortalAPI().getUserPhoto(_uc, _uc.getUID());
		getMoreSharpe(plModel.getMethodId(), plModel.getId(), macroLibraries);// 更多图形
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
		macroLibraries.put("openType", openType);
		macroLibraries.put("teamId", teamId);
		macroLibraries.put("perms", perms);
		macroLibraries.put("filePerms", filePerms);
		macroLibraries.put("isPublish", plModel.isPublish());
		macroLibraries.put("isStop", plModel.isStop());
		macroLibraries.put("isApproval", plModel.isApproval());
		macroLibraries.put("ext1", plModel.getExt1());
		macroLibraries.put("ext2", plModel.getExt2());
		macroLibraries.put("ext3", plModel.getExt3());
		macroLibraries.put("ext4", plModel.getExt4());

		macroLibraries.put("isPalManage", CoeProcessLevelUtil.isPalManage());
		// 判断是否为管理员
		CoeUserModel userModel = (CoeUserModel) CoeUserDaoFactory.createUser().getInstanceByUserId(_uc.getUID());
		boolean isAdmin = userModel != null && userModel.getIsAdmin() == 1;
		macroLibraries.put("isAdmin", isAdmin);

		// 判断是否开启保密开关
		if (HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) {
			// 获取保密信息
			Integer securityLevel = plModel.getSecurityLevel();
			// 获取保密等级名称
			HashMap<String, String> securityMap = HighSecurityUtil.getObjSecurityMap();
			String securityLevelName = securityMap.get(String.valueOf(securityLevel));
			macroLibraries.put("securityLevelName",
					securityLevelName == null ? "未标密" : securityLevelName);
			macroLibraries.put("isHighSecurity", true);
		}

		// 更多属性查看权限
		String moreAttrRight = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "MOREATTR_RIGHT");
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
		macroLibraries.put("checkoutTip", checkoutTip);
		if (plModel.isPublish() || plModel.isStop() || plModel.isApproval()) {
			macroLibraries.put("checkoutTip", "");
		}
		macroLibraries.put("isView", isView);
		AppAPI appApi = SDK.getAppAPI();
		String isCustomDefine = appApi.getProperty("com.evvalio.apps.coe.pal", "CUSTOM_DEFINE_SCHEMA");
		macroLibraries.put("isCustomDefine", isCustomDefine);
		macroLibraries.put("openAppType", (openAppType == null || "".equals(openAppType)) ? "0" : openAppType); // 打开类型，默认为0
		// 泳道(部分)属性配置、更新图形属性
		boolean isLaneAttrConfig = appApi.getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_LANE_ATTR_CONFIG",
				false);
		boolean isLaneForceRefreshShapeAttr = appApi.getPropertyBooleanValue("com.evvalio.apps.coe.pal",
				"IS_LANE_FORCE_REFRESH_SHAPE_ATTR", false);
		macroLibraries.put("isLaneAttrConfig", isLaneAttrConfig);
		macroLibraries.put("isLaneForceRefreshShapeAttr", isLaneForceRefreshShapeAttr);

		/**
		 * 是否可编辑， 1 可编辑 0 不可编辑
		 */
		if (!(plModel.isPublish() || isView || plModel.isStop() || plModel.isApproval())) {
			macroLibraries.put("editable", "1");
		} else {
			macroLibraries.put("editable", "0");
		}
		if (plModel.isPublish() || plModel.isStop() || plModel.isApproval()) {
			long viewCount = plModel.getViewCount();
			plModel.setViewCount(viewCount + 1);
			PALRepository dao = new PALRepository();
			dao.update(plModel);
		}

		getDesginerDefaultParams(macroLibraries);

		// 获取当前模型下的所有用户
		if (!(plModel.isPublish() || isView || plModel.isStop() || plModel.isApproval())) {
			CoeListenCacheManager manager = CoeListenCacheManager.getInstance();
			Map<String, ListenClient> listenClients = manager.getCollaborationUsers(rUUID);
			StringBuilder userPhoto = new StringBuilder();
			int userNum = 1;
			if (listenClients != null) {
				for (ListenClient listenClient : listenClients.values()) {
					if (!_uc.getUID().equals(listenClient.getUserId())) {
						userPhoto.append("<img id='chat_user_" + listenClient.getUserId()
								+ "' style='margin-left:10px;' src='"
								+ SDK.getPortalAPI().getUserPhoto(_uc, listenClient.getUserId())
								+ "' awsui-qtip='" + listenClient.getName() + "' title_pos='top' userNum='"
								+ listenClient.getUserNum() + "'/>");
					} else {
						userNum += listenClient.getUserNum();
					}
				}
			}
			macroLibraries.put("usersPhoto", userPhoto.toString());
			macroLibraries.put("userNum", userNum);
		} else {
			macroLibraries.put("usersPhoto", "");
			macroLibraries.put("userNum", "");
		}
		// 获取粘贴板是否有数据
		DesignerRelationShapeCacheManager relationShapeCache = DesignerRelationShapeCacheManager.getInstance();
		Map<String, Map<String, Object>> shapemap = relationShapeCache.getShapemap();
		boolean isExistCopy = shapemap.get(_uc.getUID()) != null;
		boolean isAppearCopy = (shapemap.get(_uc.getUID()) == null
				|| shapemap.get(_uc.getUID()).get("shapeCopyContent") == null);
		macroLibraries.put("isExistCopy", isExistCopy);
		macroLibraries.put("isAppearCopy", isAppearCopy);
		// 只有可编辑时才获取图形
		if (!(plModel.isPublish() || isView || plModel.isStop() || plModel.isApproval())) {
			String p = plModel.getFilePath();
			String diagram = "../apps/com.evvalio.apps.coe.pal/img/method/default.png";
			if (isCorrelateBpms) {
				diagram = "data:image/png;base64,"
						+ BPMNIO.getBPMNImage(appId, processDefId);
			} else if (!"".equals(p)) {
				UtilFile utilFile = new UtilFile(p + "/" + plModel.getId() + ".png");
				if (utilFile.exists()) {
					byte[] base64Bytes = Base64.encode(utilFile.readBytes());
					diagram = "data:image/png;base64,"
							+ new String(base64Bytes, StandardCharsets.UTF_8);
				}
			}
			macroLibraries.put("diagram", diagram);
		} else {
			macroLibraries.put("diagram", "");
		}
		macroLibraries.put("state", state);
		macroLibraries.put("attributeView", "");
		macroLibraries.put("messageView", "");
		macroLibraries.put("printView", "");
		macroLibraries.put("publishView", "");
		// 按dockDisplay配置覆盖工具的显示参数
		if (dockDisplay != null && !"".equals(dockDisplay)) {
			JSONObject dockDisplayJson = JSONObject.parseObject(dockDisplay);
			Iterator<String> keys = dockDisplayJson.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				macroLibraries.put(key, dockDisplayJson.get(key));
			}
		}
		String riskStyle = "display:none;";
		if (SDK.getAppAPI().isInstalled("com.evvalio.apps.coe.pal.risk")
				&& SDK.getAppAPI().isActive("com.evvalio.apps.coe.pal.risk")) {
			riskStyle = "";
		}
		// 流程模型类型为EPC/BPMN/流程图且风险应用已安装启用时才显示风险按钮
		if (plModel.getMethodId().equals("process.epc") || plModel.getMethodId().equals("process.bpmn2")
				|| plModel.getMethodId().equals("process.flowchart")) {
			riskStyle = UtilString.isEmpty(riskStyle) ? "" : "display:none;";
		} else {
			riskStyle = "display:none;";
		}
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

		// 关联图形
		JSONObject relationShapeIds = new JSONObject();
		JSONObject relationShapeModels = new JSONObject();
		String define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(_uc, plModel.getId());
		JSONObject definition = JSONObject.parseObject(define);
		JSONObject elements = definition.getJSONObject("elements");
		for (String id : elements.keySet()) {
			JSONObject shapeObj = elements.getJSONObject(id);
			String name = shapeObj.getString("name");
			if ("linker".equals(name)) {
				continue;
			}
			Iterator<DesignerShapeRelationModel> modelIterator = DesignerShapeRelationCache
					.getByShapeId(plModel.getId(), id);
			if (modelIterator != null) {
				while (modelIterator.hasNext()) {
					DesignerShapeRelationModel shapeRelationModel = modelIterator.next();
					PALRepositoryModel relationPalModel = (PALRepositoryModel) PALRepositoryCache.getCache()
							.get(shapeRelationModel.getRelationFileId());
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
				relationShapeModels.put(id + "_" + entry.getKey(),
						Arrays.asList(object.getString("text").split("\\|")));
			}
		}
		macroLibraries.put("relationShapes", relationShapeIds);
		macroLibraries.put("relationShapeModels", relationShapeModels);
		// 获取方法属性列表
		List<String> defaultAttrSort = new ArrayList<String>();
		JSONObject attrDefineObj = new JSONObject();
		List<PALMethodAttributeModel> shapeAttrMethods = CoeDesignerShapeAPIManager.getInstance()
				.getAllValidAndUseShapeAttributeModels(plModel.getWsId(), plModel.getMethodId());
		for (PALMethodAttributeModel attrModel : shapeAttrMethods) {
			defaultAttrSort.add(attrModel.getKey());
			JSONObject object = new JSONObject();
			object.put("key", attrModel.getKey());
			object.put("name", attrModel.getNewTitle());
			object.put("readonly", attrModel.getReadonly());
			object.put("type", attrModel.getType());
			object.put("desc", attrModel.getDesc() == null ? "" : attrModel.getDesc());
			object.put("isRequired", attrModel.getIsRequired());
			attrDefineObj.put(attrModel.getKey(), object);
		}
		macroLibraries.put("attrDefineObj", attrDefineObj);
		macroLibraries.put("defaultAttrSort", defaultAttrSort.size() > 0 ? StringUtils.join(defaultAttrSort, "|") : "");
		// 导入图形样式
		macroLibraries.put("importShapeStyle", "display:none");
		if ("control.policy".equals(plModel.getMethodId()) || "data.form".equals(plModel.getMethodId())) {
			macroLibraries.put("importShapeStyle", "display:block");
		}
		if (outputPerm && "process".equals(plModel.getMethodCategory())
				&& !"process.evc".equals(plModel.getMethodId())) {
			if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")
					&& SDK.getAppAPI().isActive("com.evvalio.apps.coe.pal.output.pr")) {
				macroLibraries.put("processOutput", true);
			} else {
				macroLibraries.put("processOutput", false);
			}
		} else {
			macroLibraries.put("processOutput", false);
		}
		getHelptoolExtUrl(macroLibraries);
		getMethodObjectDesc(macroLibraries);
		// 记录访问日志
		if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
			CoEOpLogAPI.auditOkOp(_uc, "PAL模型管理", "access", "访问模型");
		}
		getPalProcessLinkTag(plModel, macroLibraries);
		if (!(plModel.isPublish() || isView || plModel.isStop() || plModel.isApproval())) {
			macroLibraries.put("BPMInstanceName", SDK.getConfAPI().getInstanceName());
			macroLibraries.put("isCollaborationSwitch",
					SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "isCollaborationSwitch", false));
			macroLibraries.put("sameNameCheck",
					SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "SAME_NAME_CHECK", false));
			getPalBatchTag(plModel, macroLibraries);
			return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.repository.designer.htm",
					macroLibraries);
		} else {
			return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.repository.designer.view.html",
					macroLibraries);
		}
	}

}
