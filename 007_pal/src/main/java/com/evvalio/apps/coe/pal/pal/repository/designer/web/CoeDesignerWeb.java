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
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodLinkerModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.bpms.bpmn.modeler.designer.DesignerFileUtil;
import com.evvalio.bpms.bpmn.modeler.io.helper.BPMNFile;
import com.evvalio.bpms.bpmn.modeler.io.in.BpmnToJson;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.util.BPMNErrorUtil;
import com.evvalio.exception.BPMNDefException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import javax.imageio.ImageIO;
import com.evvalio.apps.coe.pal.pal.repository.designer.adapter.CoeDesginerAdapter;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BPMNModel;
import com.evvalio.bpms.server.Quota;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelCorrelateDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.io.file.helper.CoeFile;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.apps.coe.pal.util.JsonUtil;
import com.evvalio.bpms.bpmn.modeler.designer.ProcessBPMNDesignerWeb;
import com.evvalio.bpms.util.UUIDGener;
import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapePasteModel;
import com.evvalio.apps.coe.pal.util.StringHandleUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.exception.AWSException;
import java.io.FileOutputStream;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import com.evvalio.apps.coe.pal.pal.comment.dao.PALComment;
import com.evvalio.apps.coe.pal.pal.comment.model.PALCommentModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryRemoveCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeConfigCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.Img2Pdf;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeConfigModel;
import com.evvalio.apps.coe.pal.util.ChartGraphics;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.google.common.collect.Maps;
import java.util.HashSet;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.bpmn.modeler.util.BPMNFileUtil;
import com.evvalio.bpms.commons.cache.checkout.CheckoutCache;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.i18n.I18nRes;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeGroupModel;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import java.util.Collections;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelNoCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessRecycleWeb;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

/**
 * Each instance acts for exactly one user context, and that user is the one every permission
 * check, checkout entry, lock change and audit record in this class refers to. When another user's
 * checkout must be dropped, a second instance is built for that user.
 */
public class CoeDesignerWeb extends ActionWeb {
	private static final long serialVersionUID = 1L;
	/**
	 * Same user context that the constructor hands to the superclass; kept here so the methods can
	 * read the UID, session id and IP directly.
	 */
	private final UserContext _uc;
	private CoeProcessLevelWeb coeProcessLevelWeb;

	/**
	 * The user context must not be null, since nearly every method reads its UID or session id
	 * without checking.
	 */
	public CoeDesignerWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	/**
	 * Maps a space-separated list of user ids to a space-separated list of display names, e.g. "u1
	 * u2" becomes "NameOfU1 NameOfU2"; an id with no cached user model is kept as is. The argument
	 * must not be null, because trim runs before any check.
	 */
	public static String getUserName(String nameList) {
		StringBuilder fullName = new StringBuilder();
		// Surrounding blanks are removed first, so an all-blank argument takes the early
		// empty-string return below.
		nameList = nameList.trim();
		if (nameList.equals("")) {
			return "";
		} else {
			// Padding ends the list with a separator before UtilString.split cuts it into tokens.
			nameList = nameList + " ";
			UtilString myStr = new UtilString(nameList);
			List<String> myArray = myStr.split(" ");
			int i = 0;
			String uid = "";
			try {
				int size = myArray.size();
				for (i = 0; i < size; i++) {
					uid = myArray.get(i);
					// Repeated spaces yield blank tokens, and these are skipped instead of
					// producing empty names.
					if (!uid.trim().equals("")) {
						// Each token is first normalised through the org API, and the cache lookup
						// then uses the id that call returns.
						uid = SDK.getORGAPI().getUserId(uid);
						UserModel model = UserCache.getModel(uid);
						String name = uid;
						if (model != null) {
							name = model.getUserName();
						}
						// A single space joins the names; the trailing one left after the last
						// name is trimmed on return.
						fullName.append(name).append(' ');
					}
				}
				return fullName.toString().trim();
			} catch (Exception e) {
			}
			// Reached only when a lookup threw: the names gathered so far are dropped and the
			// caller gets an empty string.
			return "";
		}
	}

	/**
	 * Opens with no preselected shape, not forced into view mode, and without dock overrides.
	 */
	public String getDesignerHtml(String rUUID, int openType, String teamId, String perms, String filePerms,
			String openAppType) {
		return getDesignerHtml(rUUID, openType, null, false, teamId, perms, filePerms, openAppType, null);
	}

	/**
	 * Same as the overload above, but the page starts with shapeId selected.
	 */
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
		// Every entry becomes a template variable. Several keys are written more than once (ver,
		// fileName, isMarked, checkoutTip, moreAttrRight), and the last write wins; the
		// dockDisplay override near the end relies on this.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The page always receives a string here, so the template never sees a null selection.
		if (shapeId != null) {
			macroLibraries.put("selectedElementId", shapeId);
		} else {
			macroLibraries.put("selectedElementId", "");
		}
		macroLibraries.put("js", "");
		// Read through the DAO rather than the cache. A missing record returns a not-found page
		// before any permission or lock work runs.
		PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) CoeProcessLevelDaoFacotory.createCoeProcessLevel()
				.getInstance(rUUID);
		if (plModel == null)
			return AlertWindow.getNotFoundMessagePage("未找到文件", "该文件已被删除");
		// The plain visibility check runs first; the stricter security-level check runs only if it
		// passes. Either failure returns a warning page instead of the designer.
		if (!CoeCooperationAPIManager.getInstance().hasRepositoryPermision(rUUID)) // 文件查看权限过滤
			return AlertWindow.getWarningMessagePage("打开失败", "无该文件查看权限");
		// The per-file clearance check runs only when both the high-security mode and its file
		// switch are on, and it is delegated to CoeProcessLevelWeb.
		if (HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) { // 高保密信息权限判定
			CoeProcessLevelWeb web = new CoeProcessLevelWeb(_uc);
			ResponseObject responseObject = web.checkFilePemission(rUUID);
			if (responseObject.isErr()) {
				return AlertWindow.getWarningMessagePage("打开失败", responseObject.getMsg());
			}
		}
		// Export permission starts granted and is taken away only inside a cooperation context,
		// that is, when teamId is set and the user's app permissions include neither "all" nor the
		// output app.
		boolean outputPerm = true; // 导出文件权限
		if (UtilString.isNotEmpty(teamId)) {
			// The IsOlderVersion property, which defaults to true, chooses between role-based
			// cooperation permissions and the per-file permission sets kept in the cooperation
			// cache.
			boolean isOlderVersion = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal",
					"IsOlderVersion", true);
			if (isOlderVersion) {
				CoeCooperationRoleModel role = CoeCooperationAPIManager.getInstance()
						.queryCooperationRoleByUser(teamId, _uc.getUID());
				if (role != null) {
					// The caller's perms value is replaced by the role's action permissions.
					// Without a role, the caller's value stays, but the page is still forced into
					// view mode below.
					perms = role.getActionPerm();
				}
				// Write access means the letter w appears in the permission string, e.g. "r" opens
				// read-only and "rw" keeps editing; a missing role also means read-only.
				if (role == null || !role.getActionPerm().contains("w")) {
					isView = true;
				}
				// The empty branch keeps outputPerm true; only a role without "all" and without
				// the output app clears it.
				if (role != null && ("all".equals(role.getAppPerm())
						|| role.getAppPerm().contains("com.evvalio.apps.coe.pal.output"))) {
				} else {
					outputPerm = false;
				}
			} else {
				// Permissions are looked up for this model's version id, so every version of the
				// same model shares one set.
				Set<String> fileActionPerm = CooperationCache.getUserDataOperatePermission(teamId, _uc.getUID(),
						plModel.getVersionId());
				// The set is joined with commas, e.g. {r, w} gives "r,w" or "w,r", depending on
				// the set's order.
				perms = UtilString.join(fileActionPerm, ",");
				if (!fileActionPerm.contains("w"))
					isView = true;
				// Same rule as the role branch: "all" or the output app keeps export allowed.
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
		// All versions sharing this version id, in ascending version order, feed the version
		// switcher on the page.
		versionModels.sort(Comparator.comparing(PALRepositoryModel::getVersion));
		JSONArray verArray = new JSONArray();
		for (int v = 0; v < versionModels.size(); v++) {
			PALRepositoryModel model = versionModels.get(v);
			JSONObject tmp = new JSONObject();
			tmp.put("uuid", model.getId());
			// Each label is the name plus "_V" plus the numeric version, e.g. name "Order" at
			// version 2.0 gives "Order_V2.0".
			tmp.put("nameVersion", model.getName() + "_V" + model.getVersion());
			verArray.add(tmp);
		}
		macroLibraries.put("verArray", JSON.toJSONString(verArray));
		String type = "default";
		// Any method id containing "bpmn", such as process.bpmn2, selects the BPMN path; a null
		// method id falls back to "default".
		if (plModel.getMethodId() != null && plModel.getMethodId().indexOf("bpmn") != -1) {
			type = "bpmn";
		} else {
			type = "default";
		}
		// 获取bpms的流程UUID
		CoeProcessLevelUtil.deleteInvalidCorrelate(plModel.getId());
		String processDefId = "";
		// Asked after deleteInvalidCorrelate has run, so this answer reflects whatever that call
		// removed.
		boolean isCorrelateBpms = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(plModel.getId(), true);
		// Only BPMN models resolve the linked process definition id; a default-type model keeps an
		// empty processDefId even when it is correlated.
		if ("bpmn".equals(type)) {
			if (isCorrelateBpms) {
				processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(plModel.getId(),
						true);
			} else {
				processDefId = "";
			}
		}
		// isMarked starts false and is overwritten only on the BPMN path, after the toolbar is
		// built.
		macroLibraries.put("isCorrelateBpms", isCorrelateBpms);
		macroLibraries.put("isMarked", false);
		// Raw property string handed to the page. The value "0" means manual save and turns on the
		// checkout handling below.
		String isSysAutoSave = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "SYS_AUTOSAVE");
		macroLibraries.put("isAutoSave", isSysAutoSave);

		// 模型锁定
		String checkoutTip = "";// 检出提示信息
		// isLock marks a model held by someone else. It hides save and BPM-run buttons in the
		// toolbar builders and forces view mode.
		boolean isLock = false;
		String lockuser = plModel.getLockUser();
		// The persistent lock user on the record takes priority; the in-memory checkout cache is
		// consulted only when no lock user is stored.
		if (!UtilString.isEmpty(lockuser)) {
			// This user's own lock refreshes the checkout entry, so this session holds edit
			// rights.
			if (lockuser.equals(_uc.getUID())) {// 当前用户锁定的模型，授予编辑权
				setCurrentCheckoutRight(rUUID, _uc.getUID());
			} else { // 模型已被其他用户锁定
				// Notice naming the locking user and the last modification time, shown above a
				// read-only view.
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
			// Checkout is taken only in manual-save mode and only when the caller did not ask for
			// a view; with autosave no checkout entry is created.
			if ("0".equals(isSysAutoSave) && !isView) {
				CheckoutModel checkoutModel = this.getCurrentCheckoutInfo(rUUID);
				if (checkoutModel != null) {
					// 获得Session超时时间
					long sessionTimeout = AWSServerConf.getMainServerConnectionTimeout();
					// Online sessions are those active within the main server connection timeout.
					// A checkout held by a user without such a session counts as stale and is
					// taken over.
					Map<String, String> onlines = new SessionImpl().getOnline(sessionTimeout);
					if (onlines.containsKey(checkoutModel.getUser())) {
						// Another online user holds the checkout, so this user gets a read-only
						// view.
						if (!checkoutModel.getUser().equals(_uc.getUID())) {
							isView = true;
							isLock = true; // 强制以查看模式加载模型
							String checkoutRight = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal",
									"CHECKOUTRIGHT");
							// When CHECKOUTRIGHT is "1", the notice adds a link that calls the
							// page's getCheckoutRight function so the user can take over editing;
							// any other value shows the plain notice.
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
							// The same user is reopening the model. The old entry is removed
							// through an instance acting as the checkout owner, because
							// releaseCheckoutRight only removes entries owned by its own user. The
							// entry is then rebuilt with this session's IP and time.
							UserContext wContext = UserContext.fromUID(checkoutModel.getUser());
							CoeDesignerWeb cdw = new CoeDesignerWeb(wContext);
							cdw.releaseCheckoutRight(rUUID);
							setCurrentCheckoutRight(rUUID, _uc.getUID());
						}
					} else {
						// The checkout owner is offline, so the entry is overwritten for the
						// current user.
						setCurrentCheckoutRight(rUUID, _uc.getUID());
					}
				} else { // 没有检出记录，直接授予当前用户编辑权
					// No checkout entry exists, so the current user gets edit rights immediately.
					setCurrentCheckoutRight(rUUID, _uc.getUID());
				}
			}
		}

		// 根据关联BPMS流程的版本状态判断是否可编辑
		int state = 0;
		// appId and state stay empty and 0 unless a linked process definition is found in the
		// cache.
		String appId = "";
		if (isCorrelateBpms) {
			ProcessDefinition definition = ProcessDefCache.getInstance().get(processDefId);
			if (definition != null) {
				// Version status 1 or -1 on the linked definition forces view mode; other statuses
				// leave editing as decided above.
				if (definition.getVersionStatus() == 1 || definition.getVersionStatus() == -1) {
					isView = true;
				}
				state = definition.getVersionStatus();
				appId = definition.getAppId();

				// When PAL manages correlated processes, a correlation of type 1 whose ext1 is not
				// "show" reports state 2 to the page instead of the definition's own status.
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
		// Toolbar fragments are built before the parameters. The parameter builders then also set
		// type, appId and processDefId, overriding the empty values the generic toolbar builder
		// wrote. Note that the two toolbar builders take isView and isLock in opposite order.
		if ("bpmn".equals(type)) {
			getBpmnDesginerUI(plModel, macroLibraries, isView, isLock);
			// 获取参数
			getBpmnParams(plModel, processDefId, macroLibraries);

			// Recomputed only for BPMN models; default models keep the false set earlier.
			macroLibraries.put("isMarked", CoeProcessLevelUtil.hasMarked(plModel.getId()));

		} else {
			getCoeDesginerUI(plModel, macroLibraries, isLock, isView);
			// 获取参数
			getCoeParams(plModel, macroLibraries);
		}
		// Engine-level BPMN support flags, passed through unchanged.
		macroLibraries.put("BPMNSupport", AWSServerEngineConfiguration.getEngineBPMNSupport());
		macroLibraries.put("BPMNLevel0", AWSServerEngineConfiguration.getEngineBPMNLevel0());
		macroLibraries.put("BPMNLevel1", AWSServerEngineConfiguration.getEngineBPMNLevel1());
		macroLibraries.put("BPMNLevel2", AWSServerEngineConfiguration.getEngineBPMNLevel2());

		String userUrl = SDK.getPortalAPI().getUserPhoto(_uc, _uc.getUID());
		// Only the macros this call writes (btnShapeStyle, liStr) are used; its return value is
		// ignored.
		getMoreSharpe(plModel.getMethodId(), plModel.getId(), macroLibraries);// 更多图形
		// Overwrites any ver value set by the parameter builders; the designer always opens
		// version 0.
		macroLibraries.put("ver", 0);
		macroLibraries.put("methodId", plModel.getMethodId());
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("wsId", plModel.getWsId());
		macroLibraries.put("uuid", rUUID);
		macroLibraries.put("parentChartId", plModel.getParentId());
		macroLibraries.put("uid", _uc.getUID());

		macroLibraries.put("userUrl", userUrl);
		macroLibraries.put("userName", _uc.getUserModel().getUserName());
		// Shape script for the model's method plus the custom categories saved for this model;
		// getSchema decides how much of each category script is included.
		macroLibraries.put("schema", getSchema(plModel.getId(), plModel.getMethodId(),
				PALMethodUtil.getCustom(plModel.getMethodId(), plModel.getId())));
		macroLibraries.put("sessionId", _uc.getSessionId());
		// Overwrites the fileName set by getBpmnParams, so the page title always comes from the
		// repository name, even when a linked process definition has a different name.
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
		// Admin status comes from the CoE user table (isAdmin == 1), not from the platform role.
		boolean isAdmin = userModel != null && userModel.getIsAdmin() == 1;
		macroLibraries.put("isAdmin", isAdmin);

		// 判断是否开启保密开关
		if (HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) {
			// 获取保密信息
			Integer securityLevel = plModel.getSecurityLevel();
			// 获取保密等级名称
			HashMap<String, String> securityMap = HighSecurityUtil.getObjSecurityMap();
			// The level number is looked up as a string key, e.g. level 3 uses key "3"; a null
			// level becomes "null", and any unmapped key shows the unmarked label.
			String securityLevelName = securityMap.get(String.valueOf(securityLevel));
			macroLibraries.put("securityLevelName",
					securityLevelName == null ? "未标密" : securityLevelName);
			macroLibraries.put("isHighSecurity", true);
		}

		// 更多属性查看权限
		String moreAttrRight = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "MOREATTR_RIGHT");
		// MOREATTR_RIGHT "2" allows only the user id "admin", "0" allows CoE admins, and any other
		// value, including a missing property, allows everyone.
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
		// Published, stopped or in-approval models open read-only anyway, so their lock notice is
		// cleared.
		macroLibraries.put("checkoutTip", checkoutTip);
		if (plModel.isPublish() || plModel.isStop() || plModel.isApproval()) {
			macroLibraries.put("checkoutTip", "");
		}
		macroLibraries.put("isView", isView);
		AppAPI appApi = SDK.getAppAPI();
		String isCustomDefine = appApi.getProperty("com.evvalio.apps.coe.pal", "CUSTOM_DEFINE_SCHEMA");
		macroLibraries.put("isCustomDefine", isCustomDefine);
		// An empty or null openAppType is sent as "0".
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
			// "1" only when the model is not published, not stopped, not in approval and not in
			// view mode. The same four-way test later gates collaborator photos, the diagram
			// preview and the choice of the editable template.
			macroLibraries.put("editable", "1");
		} else {
			macroLibraries.put("editable", "0");
		}
		// Every open of a published, stopped or in-approval model increments the view counter and
		// writes the whole record back.
		if (plModel.isPublish() || plModel.isStop() || plModel.isApproval()) {
			long viewCount = plModel.getViewCount();
			plModel.setViewCount(viewCount + 1);
			PALRepository dao = new PALRepository();
			dao.update(plModel);
		}

		getDesginerDefaultParams(macroLibraries);

		// 获取当前模型下的所有用户
		if (!(plModel.isPublish() || isView || plModel.isStop() || plModel.isApproval())) {
			// Lists the other users currently listening on this model as photo tags. The current
			// user's own entries add to userNum, which starts at 1, e.g. an own entry with userNum
			// 2 gives 3.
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
		// The clipboard map is keyed by user id. isExistCopy is true for any entry. isAppearCopy
		// is true when there is no entry or the entry lacks shapeCopyContent, so an entry without
		// content makes both true.
		Map<String, Map<String, Object>> shapemap = relationShapeCache.getShapemap();
		boolean isExistCopy = shapemap.get(_uc.getUID()) != null;
		boolean isAppearCopy = (shapemap.get(_uc.getUID()) == null
				|| shapemap.get(_uc.getUID()).get("shapeCopyContent") == null);
		macroLibraries.put("isExistCopy", isExistCopy);
		macroLibraries.put("isAppearCopy", isAppearCopy);
		// 只有可编辑时才获取图形
		if (!(plModel.isPublish() || isView || plModel.isStop() || plModel.isApproval())) {
			// The diagram preview is loaded only for editable pages: a correlated model embeds the
			// process image as a base64 data URL, otherwise the stored <id>.png next to the model
			// file is used if it exists, else the default method image.
			String p = plModel.getFilePath();
			String diagram = "../apps/com.evvalio.apps.coe.pal/img/method/default.png";
			if (isCorrelateBpms) {
				diagram = "data:image/png;base64,"
						+ BPMNIO.getBPMNImage(appId, processDefId);
			} else if (!"".equals(p)) {
				// The preview file sits in the model's file folder and is named after the model
				// id.
				UtilFile utilFile = new UtilFile(p + "/" + plModel.getId() + ".png");
				if (utilFile.exists()) {
					byte[] base64Bytes = Base64.encode(utilFile.readBytes());
					diagram = "data:image/png;base64,"
							+ new String(base64Bytes, StandardCharsets.UTF_8);
				}
			}
			macroLibraries.put("diagram", diagram);
		} else {
			// View pages get an empty diagram value.
			macroLibraries.put("diagram", "");
		}
		macroLibraries.put("state", state);
		macroLibraries.put("attributeView", "");
		macroLibraries.put("messageView", "");
		macroLibraries.put("printView", "");
		macroLibraries.put("publishView", "");
		// 按dockDisplay配置覆盖工具的显示参数
		if (dockDisplay != null && !"".equals(dockDisplay)) {
			// Each key of the dockDisplay JSON replaces the macro of the same name, e.g.
			// {"printView":"display:none"} overrides the empty printView set just above. Any
			// macro, including editable, can be overridden this way.
			JSONObject dockDisplayJson = JSONObject.parseObject(dockDisplay);
			Iterator<String> keys = dockDisplayJson.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				macroLibraries.put(key, dockDisplayJson.get(key));
			}
		}
		// The risk button needs both the risk app installed and active and a method that is EPC,
		// BPMN or flowchart. The ternary below only keeps or hides the style the app check
		// produced.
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
		// Passed as the strings "true" and "false", not booleans; installed and active are
		// reported separately.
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
		// For every non-linker shape in the stored definition, two maps are built:
		// relationShapeIds is keyed by the related shape id and holds relation records whose
		// target file still exists in the cache; relationShapeModels is keyed
		// "<shapeId>_<attrKey>".
		JSONObject relationShapeModels = new JSONObject();
		// Definition JSON for this model as resolved by the query manager, which may differ from
		// what the parameter builders placed under "define".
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
			// A relation whose target file is missing from the cache is skipped. Two relations to
			// the same related shape id keep only the last one.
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
				// Attribute text is split on the "|" separator, e.g. "A|B" gives ["A","B"]; null
				// or empty attribute objects are skipped.
				relationShapeModels.put(id + "_" + entry.getKey(),
						Arrays.asList(object.getString("text").split("\\|")));
			}
		}
		macroLibraries.put("relationShapes", relationShapeIds);
		macroLibraries.put("relationShapeModels", relationShapeModels);
		// 获取方法属性列表
		List<String> defaultAttrSort = new ArrayList<String>();
		// Valid, in-use shape attributes of the model's method define both the attribute
		// descriptor map and the default column order, e.g. keys a, b, c give "a|b|c"; an empty
		// list gives "".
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
		// The import-shape button is shown only for the control.policy and data.form methods.
		if ("control.policy".equals(plModel.getMethodId()) || "data.form".equals(plModel.getMethodId())) {
			macroLibraries.put("importShapeStyle", "display:block");
		}
		// Process export needs export permission, a model in the process category other than
		// process.evc, and two add-on apps (online documents and process output) both active.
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
			// Access is audited only when IS_RECORD_OP_LOG is true; the default is false.
			CoEOpLogAPI.auditOkOp(_uc, "PAL模型管理", "access", "访问模型");
		}
		getPalProcessLinkTag(plModel, macroLibraries);
		// Editable pages also get the instance name, the collaboration switch, the same-name check
		// flag and the batch app tags, and use the edit template; all others use the view
		// template.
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

	
	/**
	 * Flattens METHOD_OBJECT_DESC, shaped {methodId:{shapeName:{desc}}}, into
	 * {"methodId-shapeName": desc}, e.g. {"process.epc":{"event":{"desc":"x"}}} becomes
	 * {"process.epc-event":"x"}.
	 */
	private void getMethodObjectDesc(Map<String, Object> macroLibraries) {
		JSONObject result = new JSONObject();
		
		// Missing property falls back to an empty object, which yields an empty result map.
		JSONObject methodObjectDesc = SDK.getAppAPI().getPropertyJSONObjectValue("com.evvalio.apps.coe.pal", "METHOD_OBJECT_DESC", new JSONObject());
		for (String methodId : methodObjectDesc.keySet()) {
			for (String shapeName : methodObjectDesc.getJSONObject(methodId).keySet()) {
				JSONObject shapeObj = methodObjectDesc.getJSONObject(methodId).getJSONObject(shapeName);
				if (shapeObj.containsKey("desc")) {
					String desc = shapeObj.getString("desc");
					// Descriptions that are null or blank after trimming are left out, so the page
					// only sees shapes with real text.
					if (desc != null && !"".equals(desc.trim())) {
						result.put(methodId + '-' + shapeName, desc);
					}
				}
			}
		}
		
		macroLibraries.put("methodObjectDesc", result);
	}

	
	/**
	 * Passes the configured custom help-menu URL array to the page as is.
	 */
	private void getHelptoolExtUrl(Map<String, Object> macroLibraries) {
		JSONArray propVal = SDK.getAppAPI().getPropertyJSONArrayValue("com.evvalio.apps.coe.pal", "CUSTOM_HELP_TOOL_EXT_MENU_URL");
		macroLibraries.put("customHelpToolExtMenuUrl", propVal);
	}

	
	/**
	 * Adds the processlink app's scripts, styles and analysis toolbar button for process-category
	 * models when that app is installed and active. Otherwise both macros are empty strings, so
	 * the template placeholders still resolve.
	 */
	public void getPalProcessLinkTag(PALRepositoryModel plModel, Map<String, Object> macroLibraries) {
		String processlinkAppId = "com.evvalio.apps.coe.pal.processlink";
		String processlink_ete_js = "";
		String processlink_ete_analysis = "";
		if ("process".equals(plModel.getMethodCategory())) {
			if (SDK.getAppAPI().isInstalled(processlinkAppId) && SDK.getAppAPI().isActive(processlinkAppId)) {
				//安装了pal-processlink应用
				processlink_ete_js = "<script type='text/javascript' charset='UTF-8' src='../apps/com.evvalio.apps.coe.pal.processlink/js/designer.processlink.ete.js'></script>";
				processlink_ete_js += "<link href='../apps/com.evvalio.apps.coe.pal.processlink/css/designer.processlink.ete.css' type='text/css' rel='stylesheet' />";
				processlink_ete_js += "<link href=\"../commons/js/jquery/scripts/ui/slider/css/green/green.css\" type='text/css' rel='stylesheet' />";
				processlink_ete_js += "<script src=\"../commons/js/jquery/scripts/ui/slider/js/range.js\"></script>";
				processlink_ete_js += "<script src=\"../commons/js/jquery/scripts/ui/slider/js/timer.js\"></script>";
				processlink_ete_js += "<script src=\"../commons/js/jquery/scripts/ui/slider/js/slider.js\"></script>";
				// The button fills the uuid field of eteCascadeAnalysisForm from the page's ruuid
				// variable and submits the form, so both must exist on the page.
				processlink_ete_analysis = 
						"<div id=\"dock_btn_eteanalysis\" class=\"toolbar_button\"  onclick=\"var f = $('#eteCascadeAnalysisForm');f.find(':input[name=uuid]').val(ruuid);f.submit();\">" + 
						"<div class=\"ico\" awsui-qtip=\"串联分析\"><i class=\"awsui-iconfont\" style=\"font-size:20px; color:black;\">&#xec57;</i></div>" + 
						"</div>";
			}
		}
		macroLibraries.put("processlink_ete_js", processlink_ete_js);
		macroLibraries.put("processlink_ete_analysis", processlink_ete_analysis);
	}

	
	
	/**
	 * For process-category models with the batch app installed and active, merges that app's
	 * dialog and link templates into the page. Otherwise the macros stay empty and installBatch is
	 * false.
	 */
	public void getPalBatchTag(PALRepositoryModel plModel, Map<String, Object> macroLibraries) {
		String batchDlg = "";
		String batchJs = "";
		boolean installBatch = false;
		String appId = "com.evvalio.apps.coe.pal.batch";
		
		if ("process".equals(plModel.getMethodCategory())) {
			if (SDK.getAppAPI().isInstalled(appId) && SDK.getAppAPI().isActive(appId)) {
				//安装了pal-batch应用
				batchDlg = HtmlPageTemplate.merge(appId, "batch.dialog.htm", null);
				
				Map<String, Object> jsMap = new HashMap<String, Object>();
				// The link template receives the batch app id so it can build its own resource
				// paths.
				jsMap.put("appId", appId);
				batchJs = HtmlPageTemplate.merge(appId, "batch.link.htm", jsMap);
				
				installBatch = true;
			}
		}
		macroLibraries.put("batch-dlg", batchDlg);
		macroLibraries.put("batch-js", batchJs);
		macroLibraries.put("installBatch", installBatch);
	}

	
	/**
	 * The returned buffer is never written to, so the result is always an empty string; callers
	 * use only the two macros set here.
	 */
	protected String getMoreSharpe(String methodId, String uuid, Map<String, Object> macroLibraries) {
		StringBuffer div = new StringBuffer();
		
		// The more-shapes button is hidden when the method supports no shape import.
		if (!PALMethodUtil.haveImport(methodId)) {
			macroLibraries.put("btnShapeStyle", "display:none;");
		} else {
			macroLibraries.put("btnShapeStyle", "");
		}
		// Dialog markup covers the method and the custom categories saved for this model.
		macroLibraries.put("liStr", PALMethodUtil.getShapeDialog(methodId, PALMethodUtil.getCustom(methodId, uuid)));
		return div.toString();
	}

	
	/**
	 * Builds the print page for one model: image, title, version label and session id.
	 */
	public String toPalRepositoryPrint(String id) {
		PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
		if (plModel == null) {
			// An unknown id returns an error page instead of the print template.
			return SDK.getPortalAPI().getMessagePageOfError("流程未定义", "id："+id);
		}
		boolean isCorrelateBpms = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(id, true);
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		
		String appId = "";
		String diagram = "../apps/com.evvalio.apps.coe.pal/img/method/default.png";
		String heightStyle = "";
		String palTitle = "";
		String version = "";
		String processDefId = "";
		String p = plModel.getFilePath();
		if (isCorrelateBpms) {
			processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(id, true);
			// A correlated model must have its process definition in the cache; its image is
			// embedded as a base64 data URL.
			appId = ProcessDefCache.getInstance().get(processDefId).getAppId();
			diagram = "data:image/png;base64,"+(BPMNIO.getBPMNImage(appId, processDefId));
		} else if (p != null && !"".equals(p)) {
			// Runs the image check before reading the PNG, so the file read below reflects
			// whatever that check produced.
			PALRepositoryQueryAPIManager.getInstance().checkImage(plModel.getId(), true, false);
			UtilFile utilFile = new UtilFile(p +"/"+plModel.getId()+".png");
			if (utilFile.exists()) {
				try {
					BufferedImage sourceImg = ImageIO.read(utilFile);
					if (sourceImg != null) {
						int height = sourceImg.getHeight();
						// Height is capped at 600px only when the image is between 600 and 1000
						// pixels tall, exclusive: e.g. 800 gives "height: 600px;", while 500 and
						// 1200 get no cap.
						if (height > 600 && height < 1000) {
							heightStyle = "height: 600px;";
						}
					} else {
						// ImageIO returns null for data it cannot decode; such images also get the
						// 600px cap.
						heightStyle = "height: 600px;";
					}
				} catch (IOException e) {
					// A read error leaves heightStyle empty, but the bytes are still embedded
					// below.
					e.printStackTrace();
				}
				byte[] base64Bytes = Base64.encode(utilFile.readBytes());
				diagram = "data:image/png;base64," + new String(base64Bytes, StandardCharsets.UTF_8);
			}
		}
		// Title and version label come from the repository record in every case, e.g. version 2.0
		// gives "V2.0".
		palTitle = plModel.getName();
		version = "V"+plModel.getVersion();
		
		macroLibraries.put("diagram", diagram);
		macroLibraries.put("heightStyle", heightStyle);
		macroLibraries.put("palTitle", palTitle);
		macroLibraries.put("version", version);
		macroLibraries.put("sid", _uc.getSessionId());
		
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.repository.designer.print.html", macroLibraries);
	}

	
	/**
	 * Reads the BPMN file of the given process definition at version verNo and returns it as
	 * designer JSON. Parse failures return BPMNErrorUtil's error JSON in place of a definition.
	 */
	protected String getDefineOfAws(String appId, String processDefId,int verNo){
		String data = "";
		// processDefId must not be null; its length is read without a check.
		if (processDefId.length() > 0) {
			BPMNFile bpmnFile = BPMNFile.getInstance(appId, processDefId);
			Definitions definitions = null;
			try {
				definitions = bpmnFile.parseBPMN(null,verNo);
			} catch (BPMNDefException e) {
				return BPMNErrorUtil.getErrorJSON(e);
			} catch (Exception e) {
				return BPMNErrorUtil.getErrorJSON(e);
			}
			// Converts the parsed BPMN definitions into the designer's JSON format.
			data = new BpmnToJson().getJsonString(definitions);
		}
		// The text is parsed and written back out, so the result is re-serialised by fastjson.
		JSONObject define  = JSONObject.parseObject(data);
		return define.toString();
	}

		
	/**
	 * Collects the linker rules of every method in the method cache, not just the model's own
	 * method, and passes them to the page as linkerRelationship.
	 */
	protected void getLinker(BaseModel model, Map<String, Object> macroLibraries) {
		List<String> methodList = PALMethodCache.getPALMethodList();
		List<Map<String, Object>> list = new ArrayList<>();
		for (String methodTemp : methodList) {
			List<PALMethodModel> methodIdList = PALMethodCache.getPALMethodModelListByMethod(methodTemp);
			for (PALMethodModel methodObj : methodIdList) {
				List<PALMethodLinkerModel> linker = methodObj.getLinker();
				for(PALMethodLinkerModel method : linker){
					// Each rule becomes one map with method id, concept code, from and to shape
					// ids, and outgoing and incoming names.
					Map<String,Object> m = new HashMap<>();
					m.put("methodId", method.getMethodId());
					m.put("conceptCode", method.getConceptCode());
					m.put("fromShapeId", method.getFromShapeId());
					m.put("toShapeId", method.getToShapeId());
					m.put("outcomingName", method.getOutcomingName());
					m.put("incomingName", method.getIncomingName());
					
					list.add(m);
				}
			}
		}
		
		// The serialise-and-parse round trip turns the maps into a JSONArray of JSONObjects for
		// the template.
		JSONArray linkerRelationshipJsonArray = JSONArray.parseArray(JSON.toJSONString(list));
		macroLibraries.put("linkerRelationship", linkerRelationshipJsonArray);
	}

	
	/**
	 * Gives the designer scripts fixed names for BPMN element types, so template macros such as
	 * BPMN_TYPE_USER_TASK resolve to the shape names the scripts use.
	 */
	protected void getDesginerDefaultParams(Map<String, Object> macroLibraries){
		macroLibraries.put("BPMN_TYPE_START_EVENT","startEvent");
		macroLibraries.put("AWS_ELEMENT_START_EVENT_MESSAGE_EVENT_DEFINITION","messageStartEvent");
		macroLibraries.put("AWS_ELEMENT_START_EVENT_TIMER_EVENT_DEFINITION","timerStartEvent");
		macroLibraries.put("AWS_ELEMENT_START_EVENT_SIGNAL_EVENT_DEFINITION","signalStartEvent");
		macroLibraries.put("BPMN_TYPE_END_EVENT","endEvent");
		macroLibraries.put("AWS_ELEMENT_END_EVENT_TERMINATE_EVENT_DEFINITION","terminateEndEvent");
		macroLibraries.put("AWS_ELEMENT_END_EVENT_MESSAGE_EVENT_DEFINITION","messageEndEvent");
		macroLibraries.put("AWS_ELEMENT_END_EVENT_SIGNAL_EVENT_DEFINITION","signalEndEvent");
		macroLibraries.put("AWS_ELEMENT_END_EVENT_ERROR_EVENT_DEFINITION","errorEndEvent");
		macroLibraries.put("BPMN_TYPE_SEQUENCE_FLOW","linker");
		macroLibraries.put("BPMN_TYPE_TASK","task");
		macroLibraries.put("BPMN_TYPE_USER_TASK","userTask");
		macroLibraries.put("BPMN_TYPE_SERVICE_TASK","serviceTask");
		macroLibraries.put("BPMN_TYPE_SCRIPT_TASK","scriptTask");
		macroLibraries.put("BPMN_TYPE_MANUAL_TASK","manualTask");
		macroLibraries.put("BPMN_TYPE_BUSINESSRULE_TASK","businessRuleTask");
		macroLibraries.put("BPMN_TYPE_SEND_TASK","sendTask");
		macroLibraries.put("BPMN_TYPE_RECEIVE_TASK","receiveTask");
		macroLibraries.put("BPMN_TYPE_GATEWAY","gateway");
		macroLibraries.put("BPMN_TYPE_EVENTBASED_GATEWAY","eventBasedGateway");
		macroLibraries.put("BPMN_TYPE_COMPLEX_GATEWAY","complexGateway");
		macroLibraries.put("BPMN_TYPE_INTERMEDIATE_CATCH_EVENT","intermediateCatchEvent");
		macroLibraries.put("AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_TIMER_EVENT_DEFINITION","timerIntermediateCatchEvent");
		macroLibraries.put("AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_MESSAGE_EVENT_DEFINITION","messageIntermediateCatchEvent");
		macroLibraries.put("AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_SIGNAL_EVENT_DEFINITION","signalIntermediateCatchEvent");		
		macroLibraries.put("BPMN_TYPE_INTERMEDIATE_THROW_EVENT","intermediateThrowingEvent");
		macroLibraries.put("AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_MESSAGE_EVENT_DEFINITION","messageIntermediateThrowingEvent");
		macroLibraries.put("AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_SIGNAL_EVENT_DEFINITION","signalIntermediateThrowingEvent");
		macroLibraries.put("BPMN_TYPE_BOUNDARY_EVENT","boundaryInterrputingEvent");
		// Two keys, for COMPENSATION and COMPENSATE, map to the same compensation boundary shape
		// name.
		macroLibraries.put("AWS_ELEMENT_BOUNDARY_EVENT_COMPENSATION_EVENT_DEFINITION","compensateBoundaryInterrputingEvent");
		macroLibraries.put("AWS_ELEMENT_BOUNDARY_EVENT_ERROR_EVENT_DEFINITION","errorBoundaryInterrputingEvent");
		macroLibraries.put("AWS_ELEMENT_BOUNDARY_EVENT_MESSAGE_EVENT_DEFINITION","messageBoundaryInterrputingEvent");
		macroLibraries.put("BPMN_TYPE_PARALLEL_GATEWAY","parallelGateway");
		macroLibraries.put("BPMN_TYPE_INCLUSIVE_GATEWAY","inclusiveGateway");
		macroLibraries.put("BPMN_TYPE_EXCLUSIVE_GATEWAY","exclusiveGateway");
		macroLibraries.put("BPMN_TYPE_CALL_ACTIVITY_CALLING_PROCESS","callActivityCallingProcess");
		macroLibraries.put("BPMN_TYPE_SUB_PROCESS","subProcess");
		macroLibraries.put("BPMN_TYPE_TEXT_ANNOTATION","textAnnotation");
		macroLibraries.put("BPMN_TYPE_HORIZONTAL_POOL","horizontalPool");
		macroLibraries.put("BPMN_TYPE_VERTICAL_POOL","verticalPool");
		macroLibraries.put("BPMN_TYPE_HORIZONTAL_LANE","horizontalLane");
		macroLibraries.put("BPMN_TYPE_VERTICAL_LANE","verticalLane");
		
		// Keys added after the main block; their values follow the same naming scheme.
		macroLibraries.put("AWS_ELEMENT_BOUNDARY_EVENT_SIGNAL_EVENT_DEFINITION", "signalBoundaryInterrputingEvent");
		macroLibraries.put("AWS_ELEMENT_BOUNDARY_EVENT_TIMER_EVENT_DEFINITION", "timerBoundaryInterrputingEvent");
		macroLibraries.put("AWS_ELEMENT_BOUNDARY_EVENT_COMPENSATE_EVENT_DEFINITION", "compensateBoundaryInterrputingEvent");
		macroLibraries.put("AWS_ELEMENT_END_EVENT_COMPENSATE_EVENT_DEFINITION", "compensateEndEvent");
		macroLibraries.put("AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_COMPENSATE_EVENT_DEFINITION", "compensateIntermediateThrowingEvent");
		
	}

	/**
	 * Prepares a generic (non-BPMN) model for the designer and returns the side-bar shape order
	 * produced by the shape manager.
	 */
	protected List<String> getCoeParams(PALRepositoryModel plModel, Map<String, Object> macroLibraries) {
		String uuid = plModel.getId();
		String versionUuid = plModel.getVersionId();
		String fileName = ShapeUtil.replaceBlank(plModel.getName());
		String wsid = plModel.getWsId();
		String methodId = plModel.getMethodId();
		// Version 0 of the stored definition is loaded; when nothing is stored yet, a fresh model
		// is created so the steps below always have a definition.
		BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
		if (model == null) {
			model = CoeDesignerUtil.createModel(uuid, 0);
		}
		//模板使用的控件
		CoeDesignerShapeAPIManager manager = CoeDesignerShapeAPIManager.getInstance();
		String define = model.getDefinition();
		// First pass: the shape manager returns {"define": ..., "sort": [...]}. The updated define
		// replaces the model's, and "sort" is the side-bar order returned to the caller.
		JSONObject object = manager.getCoeDefinitionAndSort(define, wsid, methodId);
		model.setDefinition(object.getString("define"));
		@SuppressWarnings("unchecked")
		List<String> sortList = (List<String>)object.get("sort");
		// Second pass runs on the output of the first and adds shape configuration for this
		// workspace, method and model.
		JSONObject obj = manager.getCoeProcessShapeConfig(model.getDefinition(), wsid, methodId, uuid);
		model.setDefinition(obj.getString("define"));
		model.setFileName(fileName);
		// Must run after setFileName, because it copies the model's file name into coeProperties.
		this.putCoeProterties(model);
		macroLibraries.put("charId", uuid);
		macroLibraries.put("versionUuid", versionUuid);
		macroLibraries.put("ver", 0);
		macroLibraries.put("fileName", fileName);
		macroLibraries.put("versionNum", VersionUtil.showVer(plModel.getVersion()));
		// BPMN-only macros are set to empty strings so the shared template can reference them on
		// default pages too.
		macroLibraries.put("appId", "");
		macroLibraries.put("processDefId", "");
		macroLibraries.put("processVersion", "");
		macroLibraries.put("processDefVersionId", "");
		macroLibraries.put("processName", "");
		macroLibraries.put("processGroupName", "");
		macroLibraries.put("categoryName", "");
		macroLibraries.put("define", model.getDefinition());
		macroLibraries.put("isRunning", "");
		macroLibraries.put("type", "default");
		
		// The linker rules do not depend on this model; see getLinker.
		this.getLinker(model, macroLibraries);
		return sortList;
	}

	
	/**
	 * Puts the checkout state of a linked process definition into the page; an empty processDefId
	 * adds nothing.
	 */
	private void setCheckoutHashMap(String appId, String processDefId, Map<String, Object> macroLibraries) {
		if ("".equals(processDefId)) {
			return;
		}
		macroLibraries.put("checkoutstate", "CHECKOUT");
		// The checkout user is read twice, once raw and once turned into display names through
		// getUserName.
		macroLibraries.put("checkoutuser", DesignerFileUtil.getCheckOutUser(appId, processDefId));
		macroLibraries.put("checkoutusername", CoeDesignerWeb.getUserName(DesignerFileUtil.getCheckOutUser(appId, processDefId)));
		macroLibraries.put("checkouttime", UtilDate.getAliasDatetime(DesignerFileUtil.getCheckOutTime(appId, processDefId)));
		macroLibraries.put("checkoutip", DesignerFileUtil.getCheckOutIP(appId, processDefId));
		
		macroLibraries.put("user", getContext().getUID());
		// The current user must have a cached user model, because its name is read without a null
		// check.
		UserModel model = UserCache.getModel(getContext().getUID());
		macroLibraries.put("currentUserName", model.getUserName());
	}

	
	/**
	 * Prepares a BPMN model for the designer and returns the side-bar shape order. There are three
	 * sources for the definition: the linked process definition when it is in the cache, otherwise
	 * the stored BPMN definition at version 0, otherwise a template definition for this uuid.
	 */
	protected List<String> getBpmnParams(PALRepositoryModel plModel,String processDefId,Map<String, Object> macroLibraries){
		String uuid = plModel.getId();
		String versionUuid = "";
		String fileName="";
		String wsid = plModel.getWsId();
		String methodId = plModel.getMethodId();
		String appId = "";
		String processDefVersionId = "";
		int processVersion=0;
		String processName = "";
		String processGroupName = "";
		String categoryName = "";
		int versionStatus = 0;
		String isRunning = "";
		String define="";
		ProcessDefinition processModel = null;
		// Start value. It is replaced on both fallback paths, where it may end up null; getLinker
		// does not read it.
		BPMNModel model = CoeDesignerUtil.createBPMNModel(uuid, 0);
		if(!UtilString.isEmpty(processDefId)){
			processModel = (ProcessDefinition)ProcessDefCache.getInstance().getModel(processDefId);
			if(processModel == null){
				// Linked id with no cached definition: falls back to the locally stored BPMN
				// definition, as if the model were not linked.
				model = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid,0);
				if(model == null){
					define = CoeDesignerUtil.getTemplateOfDefine(uuid);
				}else{
					define = model.getDefinition();
				}
			}else{
				// The cached definition is read through the adapter, and its process metadata
				// fills the macros below.
				CoeDesginerAdapter coeAdapter = new CoeDesginerAdapter(_uc);
				appId = processModel.getAppId();
				define = coeAdapter.readDefinition(appId,processDefId).toString();
				//获取流程中的形状id和名称
				JSONObject defineObj;
				// Each non-linker element gets a "title" from the query manager's type lookup. A
				// parse failure is only printed and leaves define as read.
				try {
					defineObj = JSONObject.parseObject(define);
					JSONObject eleObj = defineObj.getJSONObject("elements");
					Iterator<Map.Entry<String, Object>> eleIt = eleObj.entrySet().iterator();
					while (eleIt.hasNext()) {
						Map.Entry<String, Object> entry = eleIt.next();
						JSONObject entryVal = (JSONObject) entry.getValue();
						if("linker".equals(entryVal.getString("name")))continue;
						String typeTitleName = PALRepositoryQueryAPIManager.getInstance().shapePropertyType(entryVal.getString("name"));
						  entryVal.put("title", typeTitleName);
					}
					define = JSONObject.toJSONString(defineObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Version id, version number, names and status of the linked process definition.
				processDefVersionId = processModel.getVersionId();
				processVersion = processModel.getVersionNo();
				processName = processModel.getName();
				processGroupName = processModel.getProcessGroupName();
				categoryName = processModel.getCategoryName();
				versionStatus = processModel.getVersionStatus();
				// fileName stays empty on the fallback paths; getDesignerHtml overwrites it with
				// the repository name anyway.
				fileName = ShapeUtil.replaceBlank(processName);
				//给模型重新赋值，读取连接线数据
				model.setAppId(processModel.getAppId());
				// appId is taken back from the model after setting it, so both hold the
				// definition's app id.
				appId = model.getAppId();
			}
		}else{
			model = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid,0);
			if(model == null){
				define = CoeDesignerUtil.getTemplateOfDefine(uuid);
			}else{
				define = model.getDefinition();
			}
		}
		
		versionUuid = plModel.getVersionId();
		
		// Version status 1 adds the attribute text role="running" to the page.
		if(versionStatus == 1){
			isRunning = "role = \"running\"";
		}
		CoeDesignerShapeAPIManager manager = CoeDesignerShapeAPIManager.getInstance();
		/**
		 * 上部分代码：为了区分不同类型节点的name
		 * 下部分代码：侧面栏代码
		 */
		//主要是为了获取流程图中是否有其他不匹配的形状，并对形状进行排序
		JSONObject object = manager.getBpmnDefinitionAndSort(define, wsid, methodId);
		// The shape manager returns {"define": ..., "sort": [...]}. It sorts the shapes and
		// handles shapes that do not match the method; the sort list becomes the return value.
		define = object.getString("define");
		//侧面栏形状排序数组
		@SuppressWarnings("unchecked")
		List<String> sortList = (List<String>) object.get("sort");
		//为了获取形状的名称，以及coeProperties中字段内容
		JSONObject obj = manager.getCoeProcessShapeConfig(define, wsid, methodId,uuid);
		// Second pass adds shape names and coeProperties content for this workspace, method and
		// model.
		define = obj.getString("define");
		// Linked models use the process definition id as the chart id, and unlinked ones the model
		// uuid.
		macroLibraries.put("charId", "".equals(processDefId) ? uuid:processDefId);
		macroLibraries.put("versionUuid", versionUuid);
		macroLibraries.put("ver", 0);
		macroLibraries.put("fileName", ShapeUtil.replaceBlank(fileName));
		// With a cached linked definition the version label follows the process version number;
		// otherwise it follows the repository version.
		macroLibraries.put("versionNum", processModel == null? VersionUtil.showVer(plModel.getVersion()):VersionUtil.showVer(processModel.getVersionNo()));
		macroLibraries.put("appId", appId);
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("processVersion", processVersion);
		macroLibraries.put("processDefVersionId", processDefVersionId);
		macroLibraries.put("processName", processName);
		macroLibraries.put("processGroupName", processGroupName);
		macroLibraries.put("categoryName", categoryName);
		macroLibraries.put("define", define);
		macroLibraries.put("isRunning", isRunning);
		macroLibraries.put("type", "bpmn");
		// Checkout macros are added only when processDefId is non-empty; setCheckoutHashMap
		// returns early otherwise.
		setCheckoutHashMap(appId,processDefId,macroLibraries);
		getLinker(model,macroLibraries);
		return sortList;
	}

	
	/**
	 * Builds the BPMN toolbar (saveUI) and the list of designer extension scripts. The buttons
	 * depend on correlation type, marking, autosave mode, the developer-service quota, view and
	 * lock state.
	 */
	protected void getBpmnDesginerUI(PALRepositoryModel plModel,Map<String, Object> macroLibraries,boolean isView,boolean isLock) {
		
		String schemeId= SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "FILTER_SCHEME");
		// The literal string "null" from the property store is treated like a missing scheme.
		if(schemeId == null || schemeId.equals("null")){
			schemeId = "";
		}
		macroLibraries.put("schemeId", schemeId);
		StringBuffer bpmnJs = new StringBuffer();
		// Script tag template; $js$ is replaced by each file name in turn.
		String baseScript="<script type='text/javascript' charset='UTF-8' src='../apps/com.evvalio.apps.coe.pal/lib/designer/extend/js/$js$'></script>\t\n";
		String saveUI="";
		String isSysAutoSave = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "SYS_AUTOSAVE");
		bpmnJs.append(baseScript.replace("$js$", "designer.extend.events.js"));
		// The BPM-related buttons (run, cancel run, check, cancel correlation) appear only when
		// the developer-service quota check passes.
		boolean flag = Quota.isDeveloperService();
		// Correlation type 1: core script, save when editable, then either the run-in-BPM button
		// or the cancel-run button with optional attribute buttons.
		if(CoeProcessLevelUtil.queryCorrelateType(plModel.getId())==1){//驾驶舱流程
			bpmnJs.append(baseScript.replace("$js$", "bpmn.designer.extend.core.js"));
			if(!plModel.isApproval() && !plModel.isPublish() && !plModel.isStop() && !isView){
				saveUI=saveUI+"<div id=\"bar_save\" class=\"toolbar_button\" awsui-qtip=\"保存\"><div class=\"ico_aws save\"></div></div>";
			}
			if(flag){
				// The run button requires PAL management, a correlation not marked "show" and type
				// 1; any other case takes the cancel-run branch. The correlation record must exist
				// in the cache, because it is cast and read without a null check.
				if(CoeProcessLevelUtil.isPalManage() && !"show".equals(((CoeProcessLevelCorrelateModel)CoeProcessLevelCorrelateCache.getCache().get(plModel.getId())).getExt1()) && ((CoeProcessLevelCorrelateModel)CoeProcessLevelCorrelateCache.getCache().get(plModel.getId())).getCorrelateType()==1){
					if(CoeProcessLevelUtil.showBpmRunButton(plModel)){
						saveUI=saveUI+ "<div id=\"bar_mark\" class=\"toolbar_button\" awsui-qtip=\"在BPM运行\"><div class=\"ico_aws plug\"></div></div>";
					}
				}else{//已经在BPM运行
					saveUI=saveUI+ "<div id=\"bar_rmark\" class=\"toolbar_button\" awsui-qtip=\"取消在BPM运行\"><div class=\"ico_aws lightning\"></div></div>";
					if(UtilString.isNotEmpty(schemeId)){
						saveUI = saveUI + "<div id=\"toolbar-shape-attr\" class=\"toolbar_button\" awsui-qtip=\"形状属性\"><div class=\"ico_aws node_properties\"></div></div>";
						saveUI = saveUI + "<div id=\"toolbar-global-prop\" class=\"toolbar_button\" awsui-qtip=\"流程属性\"><div class=\"ico_aws proces_properties\"></div></div>";
					}
				}
			}
		}else if(CoeProcessLevelUtil.hasMarked(plModel.getId()) ){//已经在BPM运行
			if(isSysAutoSave.equals("0")){
				if(!plModel.isApproval() && !plModel.isPublish() && !plModel.isStop() && !isView){
					saveUI=saveUI+"<div id=\"bar_save\" class=\"toolbar_button\" awsui-qtip=\"保存\"><div class=\"ico_aws save\"></div></div>";
				}
				if(flag){
					saveUI=saveUI + "<div id=\"bar_rmark\" class=\"toolbar_button\" awsui-qtip=\"取消在BPM运行\"><div class=\"ico_aws lightning\"></div></div>"; 
				}
			}else{
				if(flag){
					// With autosave, saveUI is replaced rather than appended, so only the
					// cancel-run button remains.
					saveUI="<div id=\"bar_rmark\" class=\"toolbar_button\" awsui-qtip=\"取消在BPM运行\"><div class=\"ico_aws lightning\"></div></div>"; 
				}
			}
		}else if(CoeProcessLevelUtil.queryCorrelateType(plModel.getId())==0){//BPM流程图
			bpmnJs.append(baseScript.replace("$js$", "bpmn.designer.extend.core.js"));
			if(!plModel.isApproval() && !plModel.isPublish() && !plModel.isStop() && !isView){
				saveUI=saveUI+"<div id=\"bar_save\" class=\"toolbar_button\" awsui-qtip=\"保存\"><div class=\"ico_aws save\"></div></div>";
			}
			if(flag){
				saveUI=saveUI+"<div id=\"bar_cancel_aws_correlate\" class=\"toolbar_button\" awsui-qtip=\"取消关联\"><div class=\"ico_aws incorrelate\"></div></div>";
				if(UtilString.isNotEmpty(schemeId)){
					saveUI = saveUI + "<div id=\"toolbar-shape-attr\" class=\"toolbar_button\" awsui-qtip=\"形状属性\"><div class=\"ico_aws node_properties\"></div></div>";
					saveUI = saveUI + "<div id=\"toolbar-global-prop\" class=\"toolbar_button\" awsui-qtip=\"流程属性\"><div class=\"ico_aws proces_properties\"></div></div>";
				}
			}
		}else if(plModel.getMethodId().equals("process.bpmn2")){//BPM的流程图
			if(isSysAutoSave.equals("0")){
				if(!plModel.isApproval() && !plModel.isPublish() && !plModel.isStop() && !isView){
					saveUI=saveUI+"<div id=\"bar_save\" class=\"toolbar_button\" awsui-qtip=\"保存\"><div class=\"ico_aws save\"></div></div>";
					if(flag && CoeProcessLevelUtil.showBpmRunButton(plModel)){
						saveUI += "<div id=\"bar_check_aws\" class=\"toolbar_button\" awsui-qtip=\"校验流程图\"><div class=\"ico_check_aws\"></div></div>";
						saveUI += "<div id=\"bar_mark\" class=\"toolbar_button\" awsui-qtip=\"在BPM运行\"><div class=\"ico_aws plug\"></div></div>";
					}
				}else{
					if(flag && CoeProcessLevelUtil.showBpmRunButton(plModel) && !isLock){
						saveUI += "<div id=\"bar_mark\" class=\"toolbar_button\" awsui-qtip=\"在BPM运行\"><div class=\"ico_aws plug\"></div></div>";
					}
				}
			}else{
				if(flag){
					saveUI += "<div id=\"bar_check_aws\" class=\"toolbar_button\" awsui-qtip=\"校验流程图\"><div class=\"ico_check_aws\"></div></div>";
				}
			}
		}
		// Lock owner sees unlock and everyone else sees lock. Neither button appears when the
		// model is published, in view mode or stopped.
		String lockUser = plModel.getLockUser();
		if(_uc.getUID().equals(lockUser)){//锁定人是当前用户
			if(plModel.isPublish()){
				
				//若已经发布则不显示解锁按钮
			}else{
				if(isView){
					
					//绑定流程发起时\"流程监控\"页面,不显示解锁图标
				}else if(plModel.isStop()){
					
					//若流程点击了取消发布,不显示解锁图标
				}else{
					saveUI += "<div id=\"bar_unlock_process\" name='unlockpro' onclick=\"BpmnUI.lockOrLuckFun('unlockpro');return false;\" class=\"toolbar_button lockorunlock\" awsui-qtip=\"解锁文件\"><div class=\"ico_aws unlock\"></div></div>";	
				}
			}
		}else{
			if(plModel.isPublish()){
				
				//若已经发布则不显示锁定按钮
			}else{
				if(isView){
					
					//绑定流程发起时\"流程监控\"页面,不显示锁定图标
				}else if(plModel.isStop()){
					
					//若流程点击了取消发布,不显示锁定图标 
				}else{
					saveUI += "<div id=\"bar_lock_process\" class=\"toolbar_button lockorunlock\" onclick=\"BpmnUI.lockOrLuckFun('lockpro');return false;\" name='lockpro' awsui-qtip=\"锁定文件\"><div class=\"ico_aws locked\"></div></div>";					
				}
			}
		}
		// Appended after any core script, so the page loads the common events script first, then
		// core (when linked), then the BPMN events, UI and biz scripts.
		bpmnJs.append(baseScript.replace("$js$", "bpmn.designer.extend.events.js"));//流程图事件入口
		bpmnJs.append(baseScript.replace("$js$", "bpmn.designer.ui.js"));//流程图ui入口
		bpmnJs.append(baseScript.replace("$js$", "bpmn.designer.biz.js"));// 流程图基本参数
		macroLibraries.put("saveUI", saveUI);
		// The validate dock button is always empty on this path.
		macroLibraries.put("dock_btn_validate", "");
		macroLibraries.put("js", bpmnJs.toString());
		
	}

	
	/**
	 * 当isLock为true时，保存按钮不显示，
	 * 该参数在页面刷新第一次载入后传递，刷新第二及以上次数，则为undefined，当用作锁时，可限制保存操作，当为未锁时，该变量为非法变量，不做处理。
	 * @param plModel
	 * @param macroLibraries
	 * @param isLock
	 * @param isView
	 */
	protected void getCoeDesginerUI(PALRepositoryModel plModel,Map<String, Object> macroLibraries,boolean isLock,boolean isView){
		// Generic toolbar. Save and lock buttons appear only when the model is not in approval,
		// published or stopped and the page is not in view mode.
		String saveUI="";
		if(!plModel.isApproval() && !plModel.isPublish() && !plModel.isStop() && !isView){
			
			saveUI = "<div id=\"bar_save\" class=\"toolbar_button\" awsui-qtip=\"保存\"><div class=\"ico_aws save\"></div></div>";
			// With SYS_AUTOSAVE "1" the save button is dropped, but the lock or unlock button is
			// still added below.
			String isSysAutoSave = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "SYS_AUTOSAVE");
			if(isSysAutoSave.equals("1")){
				saveUI ="";
			}
			String lockUser = plModel.getLockUser();
			// Lock owner gets unlock and others get lock, both through the CommonLock script.
			if(_uc.getUID().equals(lockUser)){//锁定人是当前用户
				saveUI += "<div id=\"bar_unlock_process\" name='unlockpro' onclick=\"CommonLock.lockOrLuckFun('unlockpro');return false;\" class=\"toolbar_button lockorunlock\" awsui-qtip=\"解锁文件\"><div class=\"ico_aws unlock\"></div></div>";
			}else{
				saveUI += "<div id=\"bar_lock_process\" class=\"toolbar_button lockorunlock\" onclick=\"CommonLock.lockOrLuckFun('lockpro');return false;\" name='lockpro' awsui-qtip=\"锁定文件\"><div class=\"ico_aws locked\"></div></div>";
			}
			// A model locked by another user ends with an empty toolbar, even though the checks
			// above passed.
			if(isLock){//当未锁去操作是，即使保存和解锁按钮均为显示，但是也无法对流程操作，即流程属于锁定状态
				saveUI="";
			}
		}
		macroLibraries.put("saveUI", saveUI);
		// type, processDefId and appId are set here for the generic path; getCoeParams writes the
		// same values again.
		macroLibraries.put("type", "default");
		macroLibraries.put("dock_btn_validate", "");
		macroLibraries.put("processDefId", "");
		macroLibraries.put("appId", "");
	}

	
	//为了生成新的timestamp，所以把属性值放到画布上
	protected void putCoeProterties(BaseModel model){

		// Runs only when coeProperties.update is true. It then copies uuid, versionUuid, ver and
		// fileName from the model into the definition, resets update to false, and replaces the
		// model's definition text, so a second call changes nothing.
		JSONObject defineJson = JSONObject.parseObject(model.getDefinition());
		// A definition without coeProperties is left untouched.
		JSONObject coeProps = defineJson.containsKey("coeProperties") ? defineJson.getJSONObject("coeProperties") : null;
		//为了把签入签出后的版本号和时间戳添加到definition中
		if(coeProps != null && coeProps.getBoolean("update")){
			//把值重新赋值给definition
			coeProps.put("uuid", model.getUUID());
			coeProps.put("versionUuid", model.getVersionUuid());
			coeProps.put("ver", model.getVer());
			// Blanks are normalised the same way as the page's fileName.
			coeProps.put("fileName", ShapeUtil.replaceBlank(model.getFileName()));
			coeProps.put("update", false);
			model.setDefinition(defineJson.toString());
		}
		
		
	}

	
	/**
	 * 输出模板页面
	 * @return
	 */
	public String getDesignerTemplateHtml(String uuid){
		// Template page needs only the model id and the session id.
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		macroLibraries.put("uuid", uuid);
		macroLibraries.put("sid", _uc.getSessionId());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.repository.designer.template.htm",macroLibraries);
	}

    /**
     * Applies a batch of designer messages (a JSON array) to the stored definition of uuid, saves
     * it, and updates the repository record. Returns "-1" when the array check reports a negative
     * result, and otherwise always the empty imgPath.
     */
    public String designerMessage(String type,String uuid, int ver, String messages,String teamId,String lockUser) {
        // A negative check result stops before anything is loaded or written.
        int check =JsonUtil.checkJsonArray(messages);
        String imgPath="";
        if(check<0){
            return "-1";
        }
        BaseModel definModel = null;
        // Exactly "bpmn" selects the BPMN store; any other type uses the generic store.
        if(type.equals("bpmn")){
            definModel = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid, 0);
        }else{
            definModel = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
        }

        if(definModel == null) {
            if (type.equals("bpmn")) {
                // First save of a model: a new definition is created with the given ver, and
                // history creation is requested.
                definModel = CoeDesignerUtil.createBPMNModel(uuid, ver);
            } else {
                definModel = CoeDesignerUtil.createModel(uuid, ver);
            }
            //首次创建时保存一份历史
                definModel.setCreateHistory(true);
                definModel.setUpdateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        }else{
            // Existing definitions are saved without a new history entry.
            definModel.setCreateHistory(false);
        }
        BaseModel baseModel = definModel;

        // The messages are applied to the model in place before it is stored.
        CoeDesignerUtil.resetBaseModelOfMsgAction(baseModel, messages);
        //更新文件
        if(type.equals("bpmn")){
            CoeDesignerAPIManager.getInstance().storeDefinitionOfBpmn((BPMNModel) baseModel);
        }else{
            CoeDesignerAPIManager.getInstance().storeDefinition(baseModel);
        }

        Timestamp modifyDate = new Timestamp(System.currentTimeMillis());
        // The repository record must be in the cache; it is cast and used without a null check.
        PALRepositoryModelImpl repositoryModel  = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(uuid);
        // The previous modification time is read before it is overwritten, so the gap check below
        // compares against the last save.
        Timestamp lastModifyDate = repositoryModel.getModifyDate();
        repositoryModel.setModifyDate(modifyDate);
        repositoryModel.setModifyUser(_uc.getUID());
        PALRepository repositoryDao = new PALRepository();
        // Whatever lockUser the client sends replaces the stored lock, including an empty value.
        repositoryModel.setLockUser(lockUser);
        repositoryDao.update(repositoryModel);

        //更新时间超过3天的需要动态信息
        if(teamId!=null && !"".equals(teamId) && (modifyDate.getTime() - lastModifyDate.getTime() > 3*24*60*60*1000) ){


            // Reached only with a team id and a gap of more than 3*24*60*60*1000 = 259,200,000 ms
            // since the last save: a save 4 days after the previous one posts a team stream
            // message, one after 2 days does not. The network app must also be active.
            AppAPI appAPI = SDK.getAppAPI();
            if(appAPI.isActive("com.evvalio.apps.network"))
            {
                String aslp = "";
                Map<String,Object> params = new HashMap<String,Object>();
                params.put("sid",_uc.getSessionId());
                params.put("sourceAppId","com.evvalio.apps.coe.teamwork");
                aslp = "aslp://com.evvalio.apps.network/createStream";
                SimpleDateFormat m_format =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The stream message names the user, the save time and the model name.
                params.put("message",_uc.getUserName()+"在 "+m_format.format(modifyDate)+" 修改了流程 "+repositoryModel.getName());
                params.put("teamId",teamId);
                appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.teamwork"), aslp, params);
            }
        }

        return imgPath;
    }



    /**
     * 创建CoE关联的新版本流程（业务关联）
     * @param uuid
     * @param processDefId
     * @param correlateType 为1时版本号取同版本下最大版本号加一
     * @return
     */
    public String createNewCorrelateProcessVersion(String uuid,String processDefId,int correlateType){
        // Copies the repository record uuid into a new record tied to the process definition
        // processDefId. It inserts a correlation row, copies files, custom properties and
        // attribute data, and returns a JSON response with the new uuid.
        ResponseObject ro = ResponseObject.newOkResponse();
        // The loaded record is reused as the new record: its id, version, path, flags and audit
        // fields are overwritten before the insert.
        PALRepositoryModelImpl lastplModel = (PALRepositoryModelImpl) CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
        //新版流程映射关系表
        String newUUID = UUIDGener.getUUID();
        // The process definition must be in the cache; its id, version id, version number and
        // history maximum are read directly.
        ProcessDefinition processDef = (ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId);
        CoeProcessLevelCorrelateModel cModel = new CoeProcessLevelCorrelateModel();
		cModel.setWsId(lastplModel.getWsId());
		cModel.setPlId(newUUID);
        cModel.setPlVersionId(lastplModel.getVersionId());
		cModel.setPlAwsId(processDef.getId());
		cModel.setPlAwsVersionid(processDef.getVersionId());
		cModel.setCorrelateType(correlateType);
		cModel.setCorrelate(true);
		// When PAL does not manage correlations, a type 1 correlation is stored with ext1
		// "hidden".
		if(!CoeProcessLevelUtil.isPalManage() && correlateType ==1 ){
            cModel.setExt1("hidden");
        }

		try {
			// An insert failure is only printed, and the version copy continues without a
			// correlation row.
			new CoeProcessLevelCorrelateDao().insert(cModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
        String srcPath="";
        String targetPath="";
        // The old id is captured before setId replaces it, because the file copy and property copy
        // below need it.
        String oldUUID =lastplModel.getId();

        lastplModel.setId(newUUID);
        //需要找到最大的版本号
        if(correlateType == 1) {
            // Type 1 takes the highest version among records sharing this version id and adds one,
            // e.g. versions 1.0, 2.0 and 3.0 give 4.0; other types use the process definition's
            // version number.
            List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(lastplModel.getVersionId());
            double maxVer = 0;
            for (PALRepositoryModel model : list) {
                maxVer = model.getVersion() > maxVer ? model.getVersion() : maxVer;
            }
            lastplModel.setVersion(maxVer + 1);
        }else{
            lastplModel.setVersion(processDef.getVersionNo());
        }
        lastplModel.setHistoryMaxVersion(""+processDef.getHistoryMaxVersion());
        // The new version is not the one in use.
        lastplModel.setUse(false);
        srcPath = lastplModel.getFilePath();
        // The new path replaces every occurrence of the old uuid in the old path with the new id;
        // an empty or null source path leaves the target empty.
        if(!"".equals(srcPath) && srcPath!=null){
            targetPath = srcPath.replace(uuid, lastplModel.getId());

        }
        lastplModel.setFilePath(targetPath);
        lastplModel.setPublish(false);
        lastplModel.setStop(false);
        lastplModel.setApproval(false);
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        String uid = _uc.getUID();
        lastplModel.setCreateUser(uid);
        lastplModel.setCreateDate(nowTime);
        lastplModel.setModifyUser(uid);
        lastplModel.setModifyDate(nowTime);
        int store=0;
        try {
            // Exactly one inserted row counts as success; an exception returns a warning carrying
            // its message.
            store = CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(lastplModel);
        }catch (Exception e){
            e.printStackTrace();
            ro = ResponseObject.newWarnResponse("创建失败，"+e.getMessage());
            return ro.toString();
        }
        if(store==1){
            CoeFile fileUtil = new CoeFile();
            // Copies the default-version files from the old folder to the new one.
            fileUtil.copyDefaultVersion(srcPath,uuid ,targetPath, lastplModel.getId());

            Map<String,String>  mapNewUUID = new HashMap<>();
            String define="";
            CoeDesginerAdapter coeAdapter = new CoeDesginerAdapter(_uc);
            //从流程定义中获取带属性的形状id
            define = coeAdapter.readDefinition(((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(), processDefId).toString();
            JSONObject definition = JSONObject.parseObject(define);
            JSONObject elements = definition.getJSONObject("elements");
            Iterator<String> ite = elements.keySet().iterator();
            while (ite.hasNext()) {
                String key = ite.next();
                JSONObject shape = elements.getJSONObject(key);
                String name = shape.getString("name");
                if("linker".equals(name)){
                    continue;
                }
                Object dataAttributes = shape.get("dataAttributes");
                // Only non-linker shapes with dataAttributes enter the map, and each maps to
                // itself, so the copied attributes keep their shape ids.
                if(dataAttributes!=null){
                    String oldIdT = shape.getString("id");
                    mapNewUUID.put(oldIdT, oldIdT);
                }
            }

            // Custom properties are stored under "<uuid>_attr" and are copied only when non-empty.
            String property =CoePropertyUtil.getPropertyValue(oldUUID+"_attr");
            if(!UtilString.isEmpty(property)){
                CoePropertyUtil.createProperty(newUUID+"_attr",property);
            }

            // Both records are read from the repository cache, so the copy depends on the new
            // record being visible there after the insert.
            CoeProcessLevelUtil.copyRepositoryProperty( (PALRepositoryModel)PALRepositoryCache.getCache().get(oldUUID), (PALRepositoryModel)PALRepositoryCache.getCache().get(newUUID),mapNewUUID,_uc);
            ro = ResponseObject.newOkResponse("创建成功");
            JSONObject obj = new JSONObject();
            ro.put("newObj", obj);
            ro.put("uuid", lastplModel.getId());
        }else{
            ro = ResponseObject.newWarnResponse("创建失败");
        }
        return ro.toString();
    }


    /**
     * Validates a BPMN definition and, for a linked process, saves it through the adapter. A
     * newversion save that succeeds also creates the matching correlated repository version.
     */
    public String definitionOfBpmnSave(String uuid,int ver,String appId, String processDefId, String op, String define, String drawMessage) {

        ResponseObject responseObject = ResponseObject.newOkResponse().msg("");
        String rs = "";
        /**
         * define 进行校验
         */
        String validateResult = "";
        // Validation always runs first; any result other than "success" returns the validator's
        // response unchanged and nothing is saved.
        validateResult = bpmnValidate(appId, processDefId, define);

        JSONObject validate = JSONObject.parseObject(validateResult);
        // The validator response nests the outcome under data.result.
        String status = validate.getJSONObject("data").getString("result");

        if (!"success".equals(status)) {
            return validateResult;
        }


        if (!UtilString.isEmpty(processDefId)) {
            CoeDesginerAdapter coeAdapter = new CoeDesginerAdapter(_uc);
            try {
                //新建版本取同一个版本下最大版本号
                if(op.contains("newversion")){
                    // op must carry a version id after the first "|", e.g. "newversion|v1|2".
                    String [] array= op.split("\\|");
                    String versionId = array[1];
                    List<ProcessDefinition> list = ProcessDefCache.getInstance().getListOfProcessVersion(appId, versionId);
                    // The third part of op is replaced with the highest version number among the
                    // definitions of that version id, e.g. versions 1, 2 and 5 give
                    // "newversion|v1|5"; with no versions it becomes 0.
                    int processVer=0;
                    for(ProcessDefinition definition:list){
                        if(definition.getVersionNo()>processVer){
                            processVer= definition.getVersionNo();
                        }
                    }
                    op = "newversion|"+versionId+"|"+processVer;
                }
                // Stores through the adapter; its result JSON reports success in "result" and the
                // new definition id in "processDefId".
                rs = coeAdapter.storeDefinition(appId,processDefId, op, define,drawMessage);
                JSONObject rsJson = JSONObject.parseObject(rs);
                //保存成功同步流程
                if("success".equals(rsJson.getString("result")) && op.contains("newversion")) {
                    // Only a correlated model gets a matching repository version, and it keeps the
                    // correlation type of the old one.
                    CoeProcessLevelCorrelateModel cModel = (CoeProcessLevelCorrelateModel) CoeProcessLevelCorrelateCache.getCache().get(uuid);
                    if(cModel!=null && cModel.isCorrelate()) {
                        createNewCorrelateProcessVersion(uuid,rsJson.getString("processDefId"),cModel.getCorrelateType());
                    }
                }
                responseObject.setData(rsJson);
            } catch (BPMNDefException e) {
                e.printStackTrace();
                // Definition errors mark the response as failed and return the parsed error JSON
                // as data.
                responseObject.err();
                responseObject.setData(JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(e)));
                return responseObject.toString();
            }
            return responseObject.toString();
        } else {
            // Without a linked process definition nothing is stored; only the validation response
            // is returned.
            return validateResult;
        }
    }


    /**
     * 收到的是bpmn文件标准格式的数据，需要对格式进行校验
     * 用户根据错误信息进行修改，要返回给设计器一个校验结果的json字符串
     *
     * @param appId
     * @param processDefId
     * @param define
     * @return
     */
    public String bpmnValidate(String appId, String processDefId, String define) {
        // The success message is used only when validation returns normally; the result JSON
        // becomes the response data.
        ResponseObject responseObject = ResponseObject.newOkResponse().msg("您的文件校验成功");
        String result = "";
        try {
            result = BPMNIO.validateBPMNFile(getContext(), appId, processDefId, define);
            responseObject.setData(JSONObject.parseObject(result));
            return responseObject.toString();
        } catch (BPMNDefException e) {
            e.printStackTrace();
            // Both branches turn the exception into BPMNErrorUtil's error JSON, so the designer
            // always gets a structured list of problems.
            responseObject.err("您的文件校验失败，请查看右侧校验信息列表");
            //对 e 进行解析，拿到标准的json字符串
            responseObject.setData(JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(e)));
            return responseObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            responseObject.err("您的文件校验失败，请查看右侧校验信息列表");
            //对 e 进行解析，拿到标准的json字符串
            responseObject.setData(JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(e)));
            return responseObject.toString();
        }
    }

    //pal 返回历史版本
    public JSONArray getHistoryDataJson(String uuid) {
        // Reads the local history list from the model's file folder; an empty file path returns an
        // empty array.
        JSONArray historyJson = new JSONArray();
        PALRepositoryModel plModel = null;
        // The record must exist, because its file path is read without a null check.
        plModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
        if(!"".equals(plModel.getFilePath())){
            CoeFile jsonUtil = new CoeFile();
            historyJson = jsonUtil.getHistoryJsonData(plModel.getFilePath());
        }
        return historyJson;
    }

    //查询历史
    public String historyVersions(String type, String appId, String uuid, String processDefId) {
        if ("bpmn".equals(type)) {
        }
        // Linked models read the process definition's history through the adapter; others use the
        // local history files.
        if (!"".equals(processDefId)) {
            CoeDesginerAdapter coeAdapter = new CoeDesginerAdapter(_uc);
            return coeAdapter.readDesignerHistory(appId, processDefId);
        }else{
            JSONObject json = new JSONObject();
            JSONArray versions = getHistoryDataJson(uuid);
            // The users map contains only the current user, keyed by UID.
            JSONObject users = new JSONObject();
            UserModel model = UserCache.getModel(getContext().getUID());
            users.put(getContext().getUID(), model.getUserName());
            json.put("users", users);
            json.put("versions", versions);
            ResponseObject ro = ResponseObject.newOkResponse();
            ro.setData(json);
            return ro.toString();
        }
    }

    //获取版本数据
    public String getDefine(String type,String appId, String uuid, String processDefId, int ver) {
        // "{}" is the answer when no stored definition exists for the requested version.
        String define="{}";
        BaseModel model = null;
        // A linked process definition is read at the given version; otherwise the local store for
        // that type is used.
        if (!"".equals(processDefId)) {
            CoeDesginerAdapter coeAdapter = new CoeDesginerAdapter(_uc);
            define = coeAdapter.readDefinition(appId, processDefId, ver);
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.setData(JSONObject.parseObject(define));
            return responseObject.toString();
        }else{
            if("bpmn".equals(type)){
                model = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid, ver);
            }else{
                model =CoeDesignerAPIManager.getInstance().getDefinition(uuid, ver);
            }
            if(model!=null){
                define = model.getDefinition();
            }
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.setData(JSONObject.parseObject(define));
            return responseObject.toString();
        }
    }

    //恢复历史版本
    public String restoreHistoryVersion(String type,String appId, String uuid, String processDefId, int ver) {
        ProcessBPMNDesignerWeb processBPMNDesignerWeb = new ProcessBPMNDesignerWeb(getContext());
        // The process definition must be in the cache; its version id and the requested ver build
        // an operation string such as "restoreversion|v1|3".
        String versionId = ((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getVersionId();
        String operateType = "restoreversion|"+versionId+"|"+ver;
        return processBPMNDesignerWeb.restoreVersion(appId,processDefId, operateType);
    }

    
    
    /*****************流程联动规则******************/

    /**
     * 创建旧shapeid，新shapeid 映射关系
     * @param oldModel
     * @param createNewShapeId
     * @return
     */
    private Map<String,String> createShapeIdRelation(PALRepositoryModel oldModel,boolean createNewShapeId){
        // Maps each non-linker shape with dataAttributes to a new object id, or to itself when
        // createNewShapeId is false. Shapes without attributes and all linkers are left out.
        Map<String,String> map = new HashMap<>();
        String define="";
        BPMNModel bpmnDefineModel = null;
        BaseModel baseDefineModel = null;
        // process.bpmn2 models read the BPMN store and all others the generic one; a fresh
        // definition is created when nothing is stored.
        if(oldModel.getMethodId().equals("process.bpmn2")) {
            bpmnDefineModel = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(oldModel.getId(), 0);

            if (bpmnDefineModel == null) {
                bpmnDefineModel = CoeDesignerUtil.createBPMNModel(oldModel.getId(), 0);
            }
            define = bpmnDefineModel.getDefinition();
        }else{
            baseDefineModel = CoeDesignerAPIManager.getInstance().getDefinition(oldModel.getId(), 0);
            if (baseDefineModel == null) {
                baseDefineModel = CoeDesignerUtil.createModel(oldModel.getId(), 0);
            }
            define = baseDefineModel.getDefinition();
        }

        JSONObject definition = JSONObject.parseObject(define);

        JSONObject elements = definition.getJSONObject("elements");
        Iterator<String> ite = elements.keySet().iterator();
        while(ite.hasNext()){
            String key = ite.next();
            JSONObject shape = elements.getJSONObject(key);
            String name = shape.getString("name");
            if("linker".equals(name)){
                continue;
            }
            Object dataAttributes = shape.get("dataAttributes");
            if(dataAttributes!=null){
                //旧id
                String oldId = shape.getString("id");
                // New ids come from UUIDGener.getObjectId, so each call with true gives different
                // ids.
                if(createNewShapeId){
                  //新shapeId
                  String id = UUIDGener.getObjectId();
                  map.put(oldId,id);
                }else{
                    map.put(oldId,oldId);
                }
            }
        }
        return map;
    }



    /**
     * 读取流程文件中的shape，替换为新的shapeid并更新shape记录
     * @return 旧shapeid与新shapeid的映射
     */
    private Map<String,String> updateCPShapes(String olduuid,String uuId,String define){
        // Loads the model file at <filePath>/<id>, or uses define instead when it is non-empty.
        PALRepositoryModel levelModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuId);
        String filePath = levelModel.getFilePath();
        filePath = filePath + File.separator + levelModel.getId();
        UtilFile utilFile = new UtilFile(filePath);
        String messageJson = utilFile.readStrUTF8();
        if(!UtilString.isEmpty(define)){
            messageJson = define;
        }
        // No content at all returns an empty map without touching the file or the shape table.
        if(messageJson==null || "".equals(messageJson)){
            return new HashMap<>();
        }
        List<JSONObject> list = new ArrayList<>();
        //复制旧的shapeid
        Map<String,String> mapNewUUIDS = new HashMap<>();

        // The parser fills list with shapes that carry attributes and mapNewUUIDS with old-to-new
        // shape ids.
        messageJson = ShapeUtil.fileJsonToObject(messageJson,list,mapNewUUIDS);
        if(mapNewUUIDS != null){
            for(Map.Entry<String,String> mapNewUUID:mapNewUUIDS.entrySet()){
                // Every occurrence of an old id anywhere in the text is replaced, not only the
                // shape's own id field.
                messageJson = messageJson.replace(mapNewUUID.getKey(),mapNewUUID.getValue());
            }
        }

        // The file is rewritten only when at least one shape was collected and the shape rows were
        // saved.
        if((list.size()>0) && updateShapes(list,uuId)){
            utilFile.write(messageJson.getBytes(StandardCharsets.UTF_8));
        }
        //更新映射关系shape表
        //获取关系表
        DesignerRelationShapeCacheManager cache= DesignerRelationShapeCacheManager.getInstance();
        Map<String, Set<JSONObject>> shapeMap = cache.getEventMap();
        // The rewritten JSON is also passed to the relation-shape step with the cache's event map.
        messageJson = ShapeUtil.shapeJsonToObject(messageJson,shapeMap,uuId);


        return mapNewUUIDS;
    }

	
	/**
	 * Turns each shape JSON into a paste row for the model subject and saves them all in one DAO
	 * call; an exception returns false.
	 */
	private boolean updateShapes(List<JSONObject> elementList,String subject){
		List<DesignerShapePasteModel> list = new ArrayList<DesignerShapePasteModel>();
		int size = elementList.size();
		for (int i = 0; i < size; i++) {
			JSONObject jsonObj = elementList.get(i);
			DesignerShapePasteModel model = new DesignerShapePasteModel();
			model.setShapeId(jsonObj.getString("id"));
			// dataAttributes must be a JSON array text; the first entry with a non-empty
			// shapeGroupId sets the group.
			JSONArray jsonArr = JSONArray.parseArray(jsonObj
					.getString("dataAttributes"));
			int size1 = jsonArr.size();
			for (int j = 0; j < size1; j++) {
				JSONObject jObj = JSONObject.parseObject(jsonArr.getString(j));
				if (jObj.containsKey("shapeGroupId")) {
					String shapeGroupId = jObj.getString("shapeGroupId");
					if(null != shapeGroupId && !"".equals(shapeGroupId)){
						model.setShapeGroupId(shapeGroupId);
						break;
					}
				}
			}
			model.setShapeMessage(jsonObj.toString());
			model.setShapecategoryName(jsonObj.getString("category"));
			model.setShapeName(jsonObj.getString("name"));
			// Rows are marked pasted ("Y") and not deleted ("N"), and the shape id doubles as the
			// row id.
			model.setIsPaste("Y");
			model.setPalRepositoryId(subject);
			model.setShapeType(jsonObj.getString("title"));
			model.setIsDelete("N");
			model.setId(jsonObj.getString("id"));
			
			list.add(model);
		}
		try {
			return CoeProcessLevelDaoFacotory.createCoeProcessLevel().pasteToDatabse(list);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	
	/**
	 * 获取设计器版本字符串
	 * @param plModel 模型实体
	 * @param uuid 模型id
	 * @param i 数列号
	 * @return tr
	 */
	protected String getDesginerTr(PALRepositoryModel plModel, String uuid,
			int i) {
			
		// Returns one version-table row. The status ball is green for the version in use and red
		// otherwise.
		StringBuffer tr = new StringBuffer();
		String img = "";
		String title = "";
		String checkedInputAttr = "";
		if(!plModel.isUse()){
			img = "../apps/com.evvalio.apps.coe.pal/img/ws/red.ball.gif";
			title = "历史版本";
		}else{
			img = "../apps/com.evvalio.apps.coe.pal/img/ws/green.ball.gif";
			title = "正在使用";
		}
		
		String backgroud = " background: none repeat scroll 0 0 #FFFFFF;";
		// Even rows are grey and odd rows white, e.g. i = 0 gives #FAFAFA and i = 1 gives #FFFFFF.
		if ((i % 2) == 0)
			backgroud = " background: none repeat scroll 0 0 #FAFAFA;";
		// The radio button is checked for the version in use.
		if(plModel.isUse()) checkedInputAttr = "checked='checked'";
		
		tr.append("<tr uuid='" + plModel.getId() + "' style=\""
				+ backgroud + "\" >")
				.append("<td style='width:10%;' class='pq-grid-cell pq-align-center' >")
				.append("<div class='pq-td-div'>")
				.append("<input isUse="+plModel.isUse()+"  id=\"ck_" + plModel.getId() + "\" value=\""
						+ plModel.getId()
						+ "\" class=\"pq-grid-check\" type=\"radio\" name=\"version_checkbox\" "+checkedInputAttr+">")
				.append("</div>")
				.append("</td>")
				.append("<td style='width:18%;' class=\"pq-grid-cell pq-align-left\"><div class=\"pq-td-div\">")
				.append(VersionUtil.getVersionStrV(plModel.getVersion()))
				.append("</div></td>")
				.append("<td style='width:38%;text-align:left;' class=\"pq-grid-cell\"><div class=\"pq-td-div\">")
				.append(escapeHtml(plModel.getName()))
				.append("</div></td>")
				.append("<td style='width:17%;' class=\"pq-grid-cell  pq-align-center\" >")
				.append("\t<div class=\"pq-td-div\"><img src=\""+img+"\" title='" + title + "'/></div></td>")
				.append("<td style='width:17%' class=\"pq-grid-cell  pq-align-center\" >")
				.append("\t");
				// The delete link appears only for versions that are neither published nor in use.
				if(!plModel.isPublish() && !plModel.isUse()){
					tr.append("<div id=\"delete_" + plModel.getId() + "\" class=\"pq-td-div\">")
					.append("<a style=\"color: rgb(102, 102, 102);\" onclick='deleteDesginerVersion(\"" + plModel.getId()+ "\");'")
					.append("\thref=\"javascript:void(0)\">删除</a>")
					.append("\t</div>");
		}
		tr.append("</td></tr>");
		return tr.toString();
	}


	/**
	 * Replaces the five characters & < > " ' with entities, e.g. a<b becomes a&lt;b; null becomes
	 * "".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	
	/**
	 * AWS版本 BPMN保存
	 * @param model
	 */
	protected void saveDesginerOfAws(BPMNModel model){
		//AWS流程
		String appId = ((ProcessDefinition) ProcessDefCache.getInstance().getModel(model.getProcessDefId())).getAppId();
		//保存流程
		try {
			// Saves the model's JSON definition and drawing into the process definition's BPMN
			// file. The definition must be in the cache, and save errors are only printed.
			BPMNIO.saveJsonToBPMNFile(getContext(), appId, model.getProcessDefId(), "",model.getDefinition(), false, model.getDraw());
		} catch (BPMNDefException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 获取模型图片Base64码
	 * @param uuid 模型id
	 * @return
	 */
	public String getPNGUrl(String uuid) {
		// Returns a JSON response whose url is a base64 PNG data URL, or the default method image
		// when no picture exists.
		String photo = "../apps/com.evvalio.apps.coe.pal/img/method/default.png";
		// An id beginning with "obj_" is treated as a process definition id; anything else is
		// treated as a repository id.
		if((uuid.indexOf("obj_") == 0)){
			photo = "data:image/png;base64," + BPMNIO.getBPMNImage(
					((ProcessDefinition) ProcessDefCache.getInstance().getModel(uuid)).getAppId(), 
					uuid);
		}else{
			PALRepositoryModel cplm = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid); //获取实例
			if(cplm != null){
				// The image check runs before reading the stored PNG.
				PALRepositoryQueryAPIManager.getInstance().checkImage(cplm.getId(), true, false);
				String path  = cplm.getFilePath();
				if(!UtilString.isEmpty(path)){
					UtilFile utilFile = new UtilFile(path + "/" + cplm.getId() + ".png");
					if(utilFile.exists()){
						byte[] base64Bytes = Base64.encode(utilFile.readBytes());
						photo = "data:image/png;base64,"+new String(base64Bytes, StandardCharsets.UTF_8);
					}
				}
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("url", photo);
		return ro.toString();
	}

	
	/**
	 * 获取下载地址（图片、pdf、json、xml或excel文件）
	 */
	public String getPNGDownloadUrl(String uuid,String type) {
		// Dispatches on type: image, pdf, json, xml and excel each build a download URL; any other
		// type leaves url empty.
		ResponseObject ro = ResponseObject.newOkResponse();
		String url = "";
		if(type.equals("image")) {
			url = handlePngTypeUrl(uuid);
		}
		if(type.equals("pdf")) {
			url = handlePdfTypeUrl(uuid);
		}
		if(type.equals("json")) {
			url = handleJsonTypeUrl(uuid);
		}
		if(type.equals("xml")) {
			url = handleXmlTypeUrl(uuid);
		}
		if(type.equals("excel")) {
			url = handleExcelTypeUrl(uuid);
		}
		
		ro.put("url",url);
		//响应下载请求并且写入操作日志记录
		final boolean isRecordOpLog = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false);
		// The audit entry is written for every type, with the same image-download text.
		if(isRecordOpLog){
			CoEOpLogAPI.auditOkOp(_uc, "PAL模型管理", "download", "下载模型图片");
		}
		
		return ro.toString();
	}


	/**
	 * Exports the model's process steps as an .xls sheet and returns the download URL of a
	 * temporary file.
	 */
	private String handleExcelTypeUrl(String uuid) {
		
		PALRepositoryModel model = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
		HSSFWorkbook workbook = new HSSFWorkbook();
		// The sheet is named after the model; POI rejects sheet names over 31 characters or
		// containing characters such as / ? * [ ].
		HSSFSheet sheet = workbook.createSheet(model.getName());

		HSSFFont font = workbook.createFont();
		
		//表头样式
		HSSFCellStyle styleHead = workbook.createCellStyle();
		styleHead.setFillForegroundColor(HSSFColor.BLUE_GREY.index);
		styleHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		styleHead.setBorderBottom(BorderStyle.THIN);
		styleHead.setBottomBorderColor(HSSFColor.BLACK.index);
		styleHead.setBorderLeft(BorderStyle.THIN);
		styleHead.setLeftBorderColor(HSSFColor.BLACK.index);
		styleHead.setBorderRight(BorderStyle.THIN);
		styleHead.setRightBorderColor(HSSFColor.BLACK.index);
		styleHead.setBorderTop(BorderStyle.THIN);
		styleHead.setTopBorderColor(HSSFColor.BLACK.index);
		styleHead.setAlignment(HorizontalAlignment.CENTER);
		styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
		styleHead.setWrapText(true);
		font.setBold(true);
		font.setColor(HSSFColor.WHITE.index);
		styleHead.setFont(font);
		//处理数据
		ExcelData excelData = new ExcelData();
		JSONArray array = excelData.getExcelData(uuid);
		//处理表头          
		if(array != null && array.size() > 0) {
			// Headers come from the keys of the first row. Every data row writes its own keys in
			// its own order, so the columns line up only when all rows share that key order.
			HSSFRow headerRow  = sheet.createRow(0);
			JSONObject object = array.getJSONObject(0);
			Set<String> tmpHeaderSet = object.keySet();
			int k = 0;
			for (String key : tmpHeaderSet) {
				// Column width is in 1/256 of a character, so 6000 is about 23 characters.
				sheet.setColumnWidth(k, 6000);
				HSSFCell cellHeader  = headerRow.createCell(k);
				cellHeader.setCellValue(key);
				cellHeader.setCellStyle(styleHead);
				k++;
			}
			HSSFCellStyle styleData = workbook.createCellStyle();
			//正文样式
			styleData.setBorderBottom(BorderStyle.THIN);
			styleData.setBottomBorderColor(HSSFColor.BLACK.index);
			styleData.setBorderLeft(BorderStyle.THIN);
			styleData.setLeftBorderColor(HSSFColor.BLACK.index);
			styleData.setBorderRight(BorderStyle.THIN);
			styleData.setRightBorderColor(HSSFColor.BLACK.index);
			styleData.setBorderTop(BorderStyle.THIN);
			styleData.setTopBorderColor(HSSFColor.BLACK.index);
			//表正文
			for (int i = 0; i < array.size(); i++) {
				JSONObject tmp =  array.getJSONObject(i); 
				// Data starts at row 1, right under the header row.
				HSSFRow sheetRow  = sheet.createRow(i + 1);
				Set<String> tmpSet = tmp.keySet();
				int j = 0;
				for (String key : tmpSet) {
					HSSFCell cell  = sheetRow.createCell(j);
					cell.setCellValue(tmp.getString(key));
					cell.setCellStyle(styleData);
					j++;
				} 
			}
		}
		//生成excel文件
		DCContext dc = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "", "", ".xls");
		// Download name is "<name>_V<version>.xls", e.g. "Order_V2.0.xls".
		dc.setFileName(model.getName()+"_V"+model.getVersion()+".xls");
		File exportFile = new File(dc.getFilePath());
		try {
			// A write error is only printed; the URL is returned either way.
			workbook.write(new FileOutputStream(exportFile));
			workbook.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		dc.setSession(_uc);
		return dc.getDownloadURL();
	}


	private String handlePdfTypeUrl(String uuid) {
		
		return downloadProcessPdf(uuid);
	}


	/**
	 * Writes the exported repository JSON as XML and returns the download URL. The top-level keys
	 * become sibling elements after the XML declaration.
	 */
	private String handleXmlTypeUrl(String uuid) {
		
		JSONObject object = handleRepositoryJson(uuid);
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		jsonToXmlstr(object,buffer);
		DCContext dc = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "", "", "xml");
		PALRepositoryModel model = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
		// Download name follows the same "<name>_V<version>" pattern with .xml.
		dc.setFileName(model.getName()+"_V"+model.getVersion()+".xml");
		File exportFile = new File(dc.getFilePath());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(exportFile);
			fos.write(buffer.toString().getBytes(StandardCharsets.UTF_8));
			fos.flush();
			fos.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		dc.setSession(_uc);
		return dc.getDownloadURL();
	}

	
	/**
	 * Appends one element per entry, named by its key: objects recurse, arrays repeat the element
	 * per item, and strings become escaped text. Values of other types, such as numbers or
	 * booleans, produce nothing.
	 */
	public String jsonToXmlstr(JSONObject jsonObject,StringBuffer buffer) {
		Set<Map.Entry<String,Object>> set = jsonObject.entrySet();
		Iterator<Map.Entry<String, Object>> iterator = set.iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, Object> entry  = iterator.next();
			if(entry.getValue().getClass().getName().equals("com.alibaba.fastjson.JSONObject")) {
				buffer.append("<"+entry.getKey()+">");
				JSONObject jo = jsonObject.getJSONObject(entry.getKey());
				jsonToXmlstr(jo,buffer);
				buffer.append("</"+entry.getKey()+">");
			}else if(entry.getValue().getClass().getName().equals("com.alibaba.fastjson.JSONArray")) {
				com.alibaba.fastjson.JSONArray ja = jsonObject.getJSONArray(entry.getKey());
				if(ja != null && ja.size() > 0) {
					Object tmpValue = ja.get(0);
					//处理数组内部为字符串的情况
					if(tmpValue instanceof String) {
						buffer.append("<"+entry.getKey()+">"+escapeHtml(JSON.toJSONString(ja)));
						buffer.append("</"+entry.getKey()+">");
					}else {
						for(int i = 0; i < ja.size(); i++) {
							buffer.append("<"+entry.getKey()+">");
							// Non-string arrays are read item by item as objects, each wrapped in
							// the array's key; an empty array writes nothing.
							JSONObject joChild = ja.getJSONObject(i);
							jsonToXmlstr(joChild,buffer);
							buffer.append("</"+entry.getKey()+">");
						}
					}
				}
			}else if(entry.getValue().getClass().getName().equals("java.lang.String")) {
				// Keys go into the XML unescaped; string values are escaped so text holding
				// markup characters stays well-formed.
				buffer.append("<"+entry.getKey()+">"+escapeHtml((String) entry.getValue()));
				buffer.append("</"+entry.getKey()+">");
			}
		}
		return buffer.toString();
	}


	/**
	 * Runs the repository export for uuid and reads its two output files from the temporary export
	 * folder. The result is the repository.json object with the model file added under
	 * "repositoryFile".
	 */
	private JSONObject handleRepositoryJson(String uuid) {
		
		CoeProcessLevelWeb coeProcessLevelWeb = new CoeProcessLevelWeb(_uc);
		// Must run first: it writes the files that are read below.
		coeProcessLevelWeb.coePalPlExport(_uc,uuid);
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "tmp");
		DCContext dcContext = new DCContext(_uc,dcProfile,"com.evvalio.apps.coe.pal","export",uuid);
		UtilFile repositoryJsonFile = new UtilFile(dcContext.getPath()+"/"+"repository.json");
		// The model file sits at <export path>/<uuid>/<uuid>.
		UtilFile repositoryFile = new UtilFile(dcContext.getPath()+"/"+uuid+"/"+uuid);
		JSONObject object = JSON.parseObject(repositoryJsonFile.readStrUTF8());
		JSONObject object1 = JSON.parseObject(repositoryFile.readStrUTF8());
		object.put("repositoryFile", object1);
		return object;
	}


	/**
	 * Writes the same merged repository JSON as a .json download named "<name>_V<version>.json".
	 */
	private String handleJsonTypeUrl(String uuid) {
		
		JSONObject object = handleRepositoryJson(uuid);
		DCContext dc = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "", "", "json");
		PALRepositoryModel model = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
		dc.setFileName(model.getName()+"_V"+model.getVersion()+".json");
		File exportFile = new File(dc.getFilePath());
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(exportFile);
			fos.write(JSON.toJSONString(object).getBytes(StandardCharsets.UTF_8));
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		dc.setSession(_uc);
		return dc.getDownloadURL();
	}


	/**
	 * Returns a PNG download URL: linked models use the process diagram URL, others copy the
	 * stored PNG into a temporary file. An empty string means no image was available.
	 */
	@SuppressWarnings("deprecation")
	private String handlePngTypeUrl(String uuid) {
		
		// For linked models, any exception is printed and the method falls through to return "".
		boolean isCorrelate = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(uuid, true);
		if(isCorrelate){
			try {
				String processDefId = CoeProcessLevelUtil.queryBpmsProcessDefIdByPalId(uuid, true);
				return BPMNIO.getBPMNDiagramUrl(((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(), processDefId, 1, _uc.getSessionId(), 0);
			} catch (AWSException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			PALRepositoryModel cplm = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid); //获取实例
			if(cplm == null){
				// Unlinked ids with no record throw instead of returning an empty URL.
				throw new AWSException("流程未找到 " + uuid);
			}
			// The image check runs before the stored PNG is read.
			PALRepositoryQueryAPIManager.getInstance().checkImage(cplm.getId(), true, true);
			String path  = cplm.getFilePath();
			if(!UtilString.isEmpty(path)){
				UtilFile utilFile = new UtilFile(path + "/" + cplm.getId() + ".png");
				if(utilFile.exists()){
					DCContext dcContext = null;
					dcContext = DCUtil.getInstance().createTempFileContext("_bpm.platform", "Designer", "PNG","png");
					// Newlines are removed and filename-special characters become "-", e.g. "A*B"
					// becomes "A-B.png".
					String cplmName = cplm.getName().replace("\n", "");
					/* 过滤 * 等特殊字符 */
					cplmName = StringHandleUtil.filenameFilter(cplmName,"-");
					
					dcContext.setFileName(cplmName + ".png");
					File ff = new File(dcContext.getFilePath());
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(ff);
						fos.write(utilFile.readBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						try {
							if(fos != null){
								fos.flush();
								fos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					dcContext.setSession(_uc);
					return dcContext.getDownloadURL();
				}
			}
		}
		
		return "";
	}


    /**
     * 流程图PDF下载
     * @param ids
     * @return
     */
    public String downloadProcessPdf(String ids) {
        // Renders each listed model to a PNG, bundles the images into one PDF and returns its
        // download URL. ids is a comma-separated list and must not be empty.
        if (UtilString.isEmpty(ids)) {
            throw new AWSException("参数不能为空");
        }
        Set<String> removeIds = new HashSet<String>();
        List<PALRepositoryModel> list = new ArrayList<>();
        String[] idArr = ids.split(",");
        for (String id : idArr) {
            if (UtilString.isEmpty(id)) {
                continue;
            }
            // Ids are looked up in the live cache first and then in the removed-models cache; ids
            // found in neither are logged and skipped.
            PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
            PALRepositoryModel removeModel = (PALRepositoryModel) PALRepositoryRemoveCache.getCache().get(id);
            if (plModel == null && removeModel == null) {
                SDK.getLogAPI().consoleInfo("[流程图片PDF下载]未找到流程文件,id:" + id);
                continue;
            }
            if (plModel == null) {
                plModel = removeModel;
                removeIds.add(plModel.getId());
            }
            list.add(plModel);
        }

        int index = 1;
        String appId = "com.evvalio.apps.coe.pal";
        String repositoryName = "tmp";
        String groupValue = "processImgs";
        String fileValue = UUIDGener.getUUID();
        Map<String, String> titleMap = new HashMap<>();
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile(appId, repositoryName);
        // Images go to a fresh folder named by a new UUID under the temporary processImgs group.
        DCContext dc = new DCContext(_uc, dcProfile, appId, groupValue, fileValue);
        UtilFile fileDir  = new UtilFile(dc.getPath());
        fileDir.mkdirs();
        String title = "default";
        for (PALRepositoryModel model : list) {
            // Every model is drawn from its BPMN store entry at version 0; a missing entry is
            // replaced by a new one with history off.
            BPMNModel bpmnDefineModel = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(model.getId(), 0);
            if (bpmnDefineModel == null) {
                bpmnDefineModel = CoeDesignerUtil.createBPMNModel(model.getId(), 0);
                bpmnDefineModel.setCreateHistory(false);
            }
            ChartGraphics brush = new ChartGraphics();
            byte[] desginerImg = null;
            try {
                desginerImg = brush.draw(bpmnDefineModel.getDefinition(), null, null);
                // index advances only for non-empty images, so files stay numbered without gaps,
                // e.g. ids A, B, C with B failing give 1.png for A and 2.png for C.
                if (desginerImg.length > 0) {
                    UtilFile uf = new UtilFile(fileDir + File.separator + (index + ".png"));
                    uf.write(desginerImg);
                    // title ends up as the last successful model's "name_V<version>", or "default"
                    // when none succeeded, and it names the PDF.
                    title = model.getName() + "_V" + model.getVersion();
                    SDK.getLogAPI().consoleInfo("【流程PDF下载】创建流程图片【成功】【" + title + "】【uuid="+model.getId()+"】");
                    // titleMap pairs each image file with its caption for the PDF.
                    titleMap.put(index + ".png", title);
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                SDK.getLogAPI().consoleInfo("【流程PDF下载】创建流程图片【失败】【"+ model.getName() +"】【uuid="+model.getId()+"】");
            }
        }

        // PDF生成
        String pdfFileValue = "pdf";
        // All PDFs are written to one shared "pdf" folder in the same group, so a later export
        // with the same title replaces an earlier file.
        DCContext pdfDc =  new DCContext(_uc, dcProfile, appId, groupValue, pdfFileValue);
        UtilFile pdfDir = new UtilFile(pdfDc.getPath());
        if (!pdfDir.exists()) {
            pdfDir.mkdirs();
        }
        String pdfSuffix = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String pdfName =  title + ".pdf";

        File pdfFile = new File(pdfDir.getPath() + File.separator + pdfName);
        // Builds the PDF from the numbered images, using the user's name as author and "流程图" as
        // subject text.
        Img2Pdf.createPdf(titleMap, pdfFile, fileDir, _uc.getUserName(), pdfName, "流程图", _uc.getUserName());
        SDK.getLogAPI().consoleInfo("创建流程图PDF,图片文件夹名称【"+fileValue+"】,PDF名称【" + pdfName + "】");
        // The image folder is removed once the PDF exists.
        UtilFile.removeFile(fileDir);

        DCContext pdfContext = new DCContext(_uc, dcProfile, appId, groupValue, pdfFileValue, pdfName);
        pdfContext.setSession(_uc);
        // The added parameter asks for a download rather than inline display.
        return pdfContext.getDownloadURL() + "&isInline=false";
    }


    /**
     * 锁定或解锁流程
     * @param uuid
     * @param optype
     * @return
     */
    public String lockOrUnlockProcess(String uuid, String optype){
        // Sets or clears the persistent lock. It works only when the model is unlocked or locked
        // by the current user: "lockpro" locks it for this user, and any other optype clears the
        // lock.
        ResponseObject rs = ResponseObject.newOkResponse();
        PALRepository dao = new PALRepository();
        PALRepositoryModel model = dao.getInstance(uuid);
        if (model != null) {
            String lockuser = model.getLockUser();
            // A lock held by another user returns an error and leaves the record unchanged.
            if(UtilString.isEmpty(lockuser) || lockuser.equals(this.getContext().getUID())) {
                lockuser = "";
                if("lockpro".equals(optype)){
                    lockuser = this.getContext().getUID();
                }
                try {
                    dao.updateLockUser(uuid, lockuser, _uc.getUID());
                    rs.ok();
                } catch (Exception e) {
                    // On a failed update only the message changes.
                    rs.msg("锁定失败");
                }
            }else{
                rs.err();
            }
        }
        // An unknown uuid returns an ok response with nothing changed.
        return rs.toString();
    }



    /**
     * 检查流程是否锁定
     * @param uuid
     * @return
     */
    public String checkProcessLockState(String uuid){
        ResponseObject rs = ResponseObject.newOkResponse();
        // Ids containing "obj_" are process definitions and always report no lock and canSave
        // true.
        if(!UtilString.isEmpty(uuid) && uuid.contains("obj_")){
            rs.put("lockUser", "");
            rs.put("canSave",true);
        } else {
            boolean canSave = true;

            PALRepository dao = new PALRepository();
            PALRepositoryModel model = dao.getInstance(uuid);

            String lockUser = "";

            if (model != null) {
                lockUser = model.getLockUser();
                UserModel user = SDK.getORGAPI().getUser(lockUser);
                // Saving is blocked only when the lock user exists, is not closed and is not the
                // current user; the reply then shows that user's display name instead of the id.
                if (UtilString.isNotEmpty(lockUser) && user != null && !user.isClosed() && !_uc.getUID().equals(lockUser)) {
                    canSave = false;
                    lockUser = user.getUserName();
                }
                rs.put("lockUser", lockUser);
                rs.put("canSave", canSave);
            } else {
                // A missing record reports the file as deleted.
                rs = ResponseObject.newErrResponse("文件已被删除");
            }
        }
        return rs.toString();
    }



    /**
     * Returns JSON with the shape script under "shapes" plus, for each distinct category, a map of
     * shapeId to its configured attribute list. It also saves the category list as the model's
     * custom selection.
     */
    public String getShape(String uuid,String methodId,String categories,String wsId){
        String shapes = getSchema(uuid, methodId,categories);
        Map<String,String> map = Maps.newHashMap();
        map.put("shapes",shapes);
        List<String> cateList = PALMethodUtil.distinct(categories);
        int len = 0;
        StringBuffer methodIds = new StringBuffer();
        for(String cate : cateList){
            List<PALRepositoryShapeConfigModel> shapeConfigs = PALRepositoryShapeConfigCache.getShapeConfigListByMethodId(wsId,cate);
            JSONObject object = new JSONObject();
            for(PALRepositoryShapeConfigModel model : shapeConfigs){
                // Several configs for one shape are collected into one array, in cache order.
                if(object.containsKey(model.getShapeId())){
                    JSONArray array = object.getJSONArray(model.getShapeId());
                    array.add(JSON.parseObject(model.getAttribute()));
                }else{
                    JSONArray configArray = new JSONArray();
                    configArray.add(JSON.parseObject(model.getAttribute()));
                    object.put(model.getShapeId(),configArray);
                }
            }
            map.put(cate,JSON.toJSONString(object));
            len++;
            // The last category is appended without a comma, e.g. ["basic","process.epc"] saves
            // "basic,process.epc".
            if(len == cateList.size()){
                methodIds.append(cate);
                break;
            }
            methodIds.append(cate).append(",");
        }
        PALMethodUtil.saveCustom(methodId,uuid,methodIds.toString());
        return JSON.toJSONString(map);
    }



    /**
     * 获取流程图所需的形状定义
     * @param uuid
     * @param methodId 方法论ID
     * @return
     */
    public String getSchema(String uuid,String methodId,String categories){
        // Builds the shape script for a method and its extra categories, one script block per line
        // group separated by CRLF.
        StringBuffer shapes = new StringBuffer();
        List<String> cateList = PALMethodUtil.distinct(categories);
        CoeUserModel userModel = (CoeUserModel) CoeUserDaoFactory.createUser().getInstanceByUserId(_uc.getUID());
        boolean isAdmin = userModel != null && userModel.getIsAdmin() == 1;
        PALMethodModel mModel = PALMethodCache.getPALMethodModelById(methodId);
        AppAPI appApi = SDK.getAppAPI();
        String isCustomDefine = appApi.getProperty("com.evvalio.apps.coe.pal", "CUSTOM_DEFINE_SCHEMA");

        if(mModel != null){
            String schema = mModel.getSchema();
            // The method's own schema is always included in full; its custom schema is added
            // unless CUSTOM_DEFINE_SCHEMA is "0".
            if("0".equals(isCustomDefine)){
                shapes.append(schema).append("\r\n");
            }else{
                shapes.append(schema).append("\r\n");
                if (mModel.getCustomSchema() != null) {
                    shapes.append(mModel.getCustomSchema()).append("\r\n");
                }
            }
        }

        for(String cate : cateList){
            // "basic" maps to the shared basic template; category ids with no method model are
            // skipped.
            if("basic".equals(cate)){
                shapes.append(PALMethodCache.getBasicTpl()).append("\r\n");
                continue;
            }

            PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(cate);
            if(methodModel == null){
                continue;
            }

            String schema = methodModel.getSchema();
            if("0".equals(isCustomDefine)){
                shapes.append(methodModel.getSchema()).append("\r\n");
            }else{
                // In custom-define mode, non-admins get only the text before the first
                // "Schema.addShape" of a category, so that category contributes no shapes of its
                // own. Such a schema must contain that marker.
                if(isAdmin){
                    shapes.append(methodModel.getSchema()).append("\r\n");
                }else{
                    shapes.append(schema.substring(0,schema.indexOf("Schema.addShape"))).append("\r\n");
                }
                // Custom shapes of the category are added for admins and non-admins alike.
                if (methodModel.getCustomSchema() != null) {
                    shapes.append(methodModel.getCustomSchema()).append("\r\n");
                }
            }
        }
        return shapes.toString();
    }




    /**
     * 获取流程层级结构左侧树的链接
     * @param wsid 由页面传递过来的值
     * @return
     */
    public String getDesignerLinkTree(String wsid,String teamId,String palId){
        // Renders the link tree page. With a team the tree is permission-filtered; without one the
        // root tree is used, and the ancestors of palId are listed so the page can expand them.
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        JSONArray expendIds = new JSONArray();

        if(teamId != null && !"".equals(teamId)){
            macroLibraries.put("treeData",PALRepositoryQueryAPIManager.getInstance().getPermPalRepositoryTreeData(_uc,wsid,teamId,"isUsed"));
        }else{
            macroLibraries.put("treeData",PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeRootData(_uc,wsid,"","isUsed"));

            PALRepository dao = new PALRepository();

            if(palId != null && !"".equals(palId)){
                List<PALRepositoryModel> parentModels = new ArrayList<>();
                PALRepositoryModel pModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
                // Walks up the parents. A 36-character parent id is treated as another model's
                // version id, and the first model found for it becomes the next step. Any other
                // parent id is taken as the tree root and ends the walk.
                while(pModel != null){
                    if(pModel.getParentId().length() == 36){
                        parentModels.add(pModel);
                        List<PALRepositoryModel> pModels = dao.getRepositoryByVersionId(pModel.getParentId());
                        pModel = (pModels != null && pModels.size()>0)?pModels.get(0):null;
                        if(pModel != null){
                            // Inserting at index 0 keeps the list root first, e.g. C under B under
                            // A under root R gives [R, A, B].
                            expendIds.add(0,pModel.getId());
                        }
                    }else{
                        expendIds.add(0,pModel.getParentId());
                        pModel = null;
                    }
                }
            }
        }

        macroLibraries.put("expendIds",expendIds);
        macroLibraries.put("sid",_uc.getSessionId());
        macroLibraries.put("wsid",wsid);

        macroLibraries.put("teamId",teamId);
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal","pal.pl.repository.designer.link.tree.htm",macroLibraries);
    }


    /**
     * 右侧测边栏流程层级按关键字查询功能
     * @param seachName
     * @return
     */
    public String getDesignerLinkTreeSearchByName(String seachName,String wsid){
        // Returns only the ids of models matching the name in the workspace, wrapped as
        // data.jsonArr.
        PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        List<PALRepositoryModel> coeProcessLevels = coeProcessLevel.getCoeProcessLevelByName(seachName, wsid, null);
        int length = coeProcessLevels.size();
        JSONArray jsonArr = new JSONArray();
        for (int i = 0; i < length; i++) {
            PALRepositoryModel model = coeProcessLevels.get(i);
            JSONObject json = new JSONObject();
            json.put("id", model.getId());
            jsonArr.add(json);
        }
        ResponseObject resp = null;
        JSONObject data = new JSONObject();
        data.put("jsonArr", jsonArr);
        resp = ResponseObject.newOkResponse();
        resp.setData(data);
        return resp.toString();
    }


    /**
     * 评论查询
     * @param repositoryId
     * @return
     */
    public String getPALCommentList(String repositoryId,String openAppType){
        // Returns top-level comments on the model, filtered by openAppType, each with its replies,
        // as a JSON string in the response message.
        JSONArray result = new JSONArray();
        PALComment dao = new PALComment();
        // "-1" selects top-level comments; replies are fetched per comment with its id as parent
        // and no app-type filter.
        List<PALCommentModel> list = dao.getCommentList(repositoryId, "-1",openAppType);
        if (list != null) {
            for (PALCommentModel model : list) {
                JSONObject object = new JSONObject();
                // Comment authors and their departments are read from the caches without null
                // checks, so both must exist.
                UserModel userModel = (UserModel) UserCache.getCache().get(model.getUserId());
                object.put("id",model.getId());
                object.put("userId",userModel.getUID());
                object.put("userName",userModel.getUserName());
                object.put("userPhoto",SDK.getPortalAPI().getUserPhoto(_uc,userModel.getUID()));
                object.put("departmentName",((DepartmentModel) DepartmentCache.getCache().get(userModel.getDepartmentId())).getName());
                object.put("userComment",model.getUserComment());
                object.put("commentDate",model.getCommentDate());

                List<PALCommentModel> replyList = dao.getCommentList(repositoryId, model.getId(),null);
                if (replyList != null) {
                    JSONArray replyArray = new JSONArray();
                    for (PALCommentModel replyModel : replyList) {
                        JSONObject replyObject = new JSONObject();
                        replyObject.put("userId",replyModel.getUserId());
                        UserModel replyUserModel = (UserModel) UserCache.getCache().get(replyModel.getUserId());
                        replyObject.put("userName",replyUserModel.getUserName());
                        replyObject.put("userPhoto",SDK.getPortalAPI().getUserPhoto(_uc,replyUserModel.getUID()));

                        replyObject.put("userComment",replyModel.getUserComment());
                        replyObject.put("commentDate",replyModel.getCommentDate());

                        replyArray.add(replyObject);
                    }

                    object.put("replyNum",replyArray.size());
                    object.put("replyArray",replyArray);
                }else {
                    // A null reply list gives replyNum 0 and no replyArray key.
                    object.put("replyNum",0);
                }

                result.add(object);
            }
        }
        ResponseObject ro = ResponseObject.newOkResponse(result.toString());
        return ro.toString();
    }


	/**
	 * Stores a comment or reply on a model and, inside a team with the network app active, mirrors
	 * it to the team stream. Returns the new comment as JSON, or an error response when the insert
	 * did not affect exactly one row.
	 */
	public String savePALComment(String comment, String wsId, String teamId, String repositoryId, String pId, String openAppType) {
		PALComment dao = new PALComment();
		PALRepositoryModel repositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId);
		String streamId = "";
		// post the comment to the team stream when the network app is active
		if (teamId != null && !"".equals(teamId)) {
			AppAPI appAPI = SDK.getAppAPI();
			if (appAPI.isActive("com.evvalio.apps.network")) {
				String aslp = "";
				Map<String, Object> params = new HashMap<>();
				params.put("sid", _uc.getSessionId());
				params.put("sourceAppId", "com.evvalio.apps.coe.teamwork");
				// A reply goes to the parent comment's stream and keeps the returned stream
				// comment id.
				if (pId != null && !"".equals(pId)) {
					aslp = "aslp://com.evvalio.apps.network/replyStream";
					PALCommentModel palCommentModel = (PALCommentModel) dao.queryById(pId);
					params.put("message", comment);
					params.put("streamId", palCommentModel.getStreamId());
					ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.teamwork"), aslp, params);
					if (responseObject != null) {
						streamId = responseObject.get("streamCommentId") == null ? "" : responseObject.get("streamCommentId").toString();
					}
				} else if (openAppType != null && !"".equals(openAppType) && !"0".equals(openAppType)) {
					aslp = "aslp://com.evvalio.apps.network/createStream";
					// The message combines a fixed text with the model name and the comment.
					params.put("message", "\u5728\u6d41\u7a0b " + repositoryModel.getName() + " \u4e2d\u7559\u8a00 " + comment);
					params.put("teamId", teamId);
					ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.teamwork"), aslp, params);
					if (responseObject != null) {
						streamId = responseObject.get("streamId") == null ? "" : responseObject.get("streamId").toString();
					}
				}
			}
		}

		PALCommentModel model = new PALCommentModel();
		model.setId(UUIDGener.getUUID());
		// Top-level comments store an empty parent id.
		model.setPId(pId == null ? "" : pId);
		model.setStreamId(streamId);
		if (wsId == null || "".equals(wsId)) {
			// Without a workspace id, the model's cached workspace is used.
			wsId = ((PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId)).getWsId();
		}
		model.setWsId(wsId);
		model.setTargetType(0);
		model.setTargetId(repositoryId);
		model.setTeamId(teamId == null ? "" : teamId);
		model.setUserId(_uc.getUID());
		model.setUserComment(comment);
		model.setCommentDate(new Timestamp(System.currentTimeMillis()));
		// infoType is 1 for any non-empty openAppType, so "0" gives infoType 1 but no stream post.
		if (openAppType != null && !"".equals(openAppType)) {
			model.setInfoType(1);
		} else {
			model.setInfoType(0);
		}

		int n = dao.insert(model);

		JSONObject object = new JSONObject();
		object.put("id", model.getId());
		object.put("userId", model.getUserId());
		object.put("userName", _uc.getUserName());
		// Department name comes from the current user's context, not from the cache.
		object.put("departmentName", _uc.getDepartmentModel().getName());
		object.put("userPhoto", SDK.getPortalAPI().getUserPhoto(_uc, _uc.getUID()));
		object.put("userComment", comment);
		object.put("commentDate", model.getCommentDate());
		object.put("replyNum", 0);

		ResponseObject ro = ResponseObject.newOkResponse(object.toString());
		if (n != 1) {
			ro = ResponseObject.newErrResponse();
		}

		return ro.toString();
	}


	/**
	 * 保存自定义属性
	 */
    public String saveCOEPALPLCustomSchema(String schema, String methodId, String category){
    	// Adds or replaces one custom shape, identified by its name, in the method's
    	// diagram.schema.custom.tpl file, then updates the cached method model.
    	ResponseObject ro = null;
    	String filePath = null;
    	
    	String methodDir = null;
    	// EPC and flowchart methods keep their file in their own app's method folder; every other
    	// method uses the PAL app's folder.
    	if (methodId.equals("process.epc")) {
    		methodDir = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.method.process.epc").getPath() + "method/";
    	} else if (methodId.equals("process.flowchart")) {
    		methodDir = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.method.process.flowchart").getPath() + "method/";
    	}else {
    		methodDir = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.pal").getPath() + "method/";
    	}
    	filePath = methodDir + methodId + "/" + "diagram.schema.custom.tpl";
    	// The resolved path must stay inside the method folder, e.g. a methodId of "../x" is
    	// rejected with an error.
    	if (!isInsideFolder(methodDir, filePath)) {
    		ro = ResponseObject.newErrResponse();
    		return ro.toString();
    	}
    	UtilFile file = new UtilFile(filePath);
    	// A missing file is created empty, so the first shape starts a new file.
    	if (!file.exists()) {
    		try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				ro = ResponseObject.newErrResponse();
				return ro.toString();
			}
    	}
    	
    	String oldSchemaString = file.readStrUTF8();
    	if(oldSchemaString == null){
    		oldSchemaString = "";
    	}
    	
    	StringBuilder oldSchema = new StringBuilder(oldSchemaString);
    	
    	JSONObject schemaJson = JSONObject.parseObject(schema);
    	String name = schemaJson.getString("name");
    	
    	// A shape with the same "name" already present is removed before the new one is added.
    	if(oldSchemaString.indexOf("\"name\":\""+name+"\"")>-1){
    		//修改
    		oldSchemaString = oldSchemaString.replaceAll("\n\r", "");
    		String[] schemas = oldSchemaString.split("Schema.addShape");
    		String[] newSchemas = schemas;
    		for(int i = 0;i<schemas.length;i++){
    			String o = schemas[i];
    			// Pieces containing the name are blanked in place.
    			if(o.indexOf("\"name\":\""+name+"\"")>-1){
    				newSchemas[i]="";
    			}
    		}
    		
    		oldSchema = new StringBuilder();
    		for(int i = 0;i<newSchemas.length;i++){
    			if(!"".equals(newSchemas[i])){
    				// The remaining pieces get their marker back and are joined with "\n\r".
    				oldSchema.append("Schema.addShape").append(newSchemas[i]).append("\n\r");
    			}
    		}
    	}
    	
    	// Two-character literal \t\n sequences become a real tab and newline, then every remaining
    	// backslash is dropped, and the result is wrapped as Schema.addShape(...);.
    	schema = schema.replaceAll("\\\\t\\\\n","\t\n").replaceAll("\\\\","");
    	schema = "Schema.addShape("+schema+");\n\r";
    	
    	oldSchema.append(schema);
    	file.write(oldSchema.toString().getBytes(StandardCharsets.UTF_8));

		// The method must be present in the cache map; its custom schema is replaced with the new
		// file text.
		PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelMap().get(methodId);
		palMethodModel.setCustomSchema(oldSchema.toString());
		PALMethodCache.getPALMethodModelMap().put(methodId, palMethodModel);

    	
    	ro = ResponseObject.newOkResponse(oldSchema.toString());
    	return ro.toString();
    }

    /**
     * 删除自定义属性
     */
    public String removeCOEPALPLCustomSchema(String schemaName,String methodId){
        // Removes every custom shape whose text contains the given "name" from the method's custom
        // schema file and updates the cached method model.
        ResponseObject ro = null;
        String filePath = null;
        
        String methodDir = null;
        if (methodId.equals("process.epc")) {
    		methodDir = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.method.process.epc").getPath() + "method/";
    	} else if (methodId.equals("process.flowchart")) {
    		methodDir = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.method.process.flowchart").getPath() + "method/";
    	}else {
    		methodDir = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.pal").getPath() + "method/";
    	}
        filePath = methodDir + methodId + "/" + "diagram.schema.custom.tpl";
        // Same containment check as the save path.
        if (!isInsideFolder(methodDir, filePath)) {
        	ro = ResponseObject.newErrResponse();
        	return ro.toString();
        }
        
        UtilFile file = new UtilFile(filePath);
        if(!file.exists()){
        	// Error "0" means the custom file does not exist.
        	ro = ResponseObject.newErrResponse("0");
        	return ro.toString();
        }
        String oldSchemaString = file.readStrUTF8();
    	if(oldSchemaString == null){
    		oldSchemaString = "";
    	}
    	
    	if(oldSchemaString.indexOf("\"name\":\""+schemaName+"\"")>-1){
    		//修改
    		oldSchemaString = oldSchemaString.replaceAll("\n\r", "");
    		String[] schemas = oldSchemaString.split("Schema.addShape");
    		String[] newSchemas = schemas;
    		for(int i = 0;i<schemas.length;i++){
    			String o = schemas[i];
    			if(o.indexOf("\"name\":\""+schemaName+"\"")>-1){
    				newSchemas[i]="";
    			}
    		}
    		
    		StringBuilder oldSchema = new StringBuilder();
    		for(int i = 0;i<newSchemas.length;i++){
    			if(!"".equals(newSchemas[i])){
    				oldSchema.append("Schema.addShape").append(newSchemas[i]).append("\n\r");
    			}
    		}
    		
    		file.write(oldSchema.toString().getBytes(StandardCharsets.UTF_8));

			PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelMap().get(methodId);
			palMethodModel.setCustomSchema(oldSchema.toString());
			PALMethodCache.getPALMethodModelMap().put(methodId, palMethodModel);

    		ro = ResponseObject.newOkResponse();
    		
    	}else{
    		// Error "1" means no shape with that name was found.
    		ro = ResponseObject.newErrResponse("1");
    	}
        
        
        return ro.toString();
    }

    
    /**
     * Compares canonical paths. The separator appended to the base means a sibling such as method2
     * does not pass for method, and any IOException returns false.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Maps the keys of select and multi-select attributes of one method to their ref definitions.
     */
    public String getAttributeSelectOptions(String category){
    	if(category == null || "".equals(category)){
    		ResponseObject ro = ResponseObject.newErrResponse();
        	return ro.toString();
    	}
    	// Underscores become dots and "bpmn" becomes process.bpmn2, e.g. "process_epc" becomes
    	// "process.epc".
    	category=category.replace("_", ".");
    	if(category.equalsIgnoreCase("bpmn")){
    		category = "process.bpmn2";
    	}
    	JSONObject result = new JSONObject();
    	
    	// The method group is the text before the first dot, so the category must contain a dot,
    	// e.g. "process.epc" searches the "process" group.
    	List<PALMethodModel> methodModelList = PALMethodCache.getPALMethodModelListByMethod(category.substring(0, category.indexOf(".")));

    		for(PALMethodModel methodModel:methodModelList){
    			if(methodModel.getId().equals(category)){
    				List<PALMethodAttributeModel> attributeModels = methodModel.getAttributes();
    				for(PALMethodAttributeModel attributeModel:attributeModels){
    					if("select".equals(attributeModel.getType())||"select_m".equals(attributeModel.getType())){
    						
    						result.put(attributeModel.getKey(),attributeModel.getRef());
    					}
    				}
    			}
    		}
    	
    	

		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", result);
		return ro.toString();
    }


	/**
	 * Reports the checkout owner and whether the model is locked for the current user.
	 */
	public String getCheckoutInfo(String uuid) {
		ResponseObject ro = ResponseObject.newOkResponse();
		CheckoutModel model = getCurrentCheckoutInfo(uuid);
		String uid = model == null ? "" : model.getUser();
		ro.put("currentUserId", uid);
		if (!UtilString.isEmpty(uid)) {
			ro.put("currentUserName", SDK.getORGAPI().getUserNames(uid));
		} else {
			ro.put("currentUserName", "");
		}
		// Locked when another user holds the checkout.
		if (!UtilString.isEmpty(uid) && !this._uc.getUID().equals(uid)) {
			ro.put("isLocked", true);
		} else {
			ro.put("isLocked", false);
		}
		PALRepository dao = new PALRepository();
		PALRepositoryModel palmodel = dao.getInstance(uuid);
		if (palmodel != null) {
			String lockUser = palmodel.getLockUser();
			// A persistent lock by another user also counts as locked, even without a checkout.
			if (!UtilString.isEmpty(lockUser) && !lockUser.equals(this._uc.getUID())) {
				ro.put("isLocked", true);
			}
		}
		return ro.toString();
	}


	/**
	 * Creates or refreshes the checkout entry. It always records this instance's user, IP and
	 * current time; the uid argument is not stored.
	 */
	protected void setCurrentCheckoutRight(String uuid, String uid) {
		CheckoutModel checkoutModel = this.getCurrentCheckoutInfo(uuid);
		if (checkoutModel == null) {
			checkoutModel = new CheckoutModel();
			checkoutModel.setAppId("com.evvalio.apps.coe.pal");
		}
		checkoutModel.setUser(this._uc.getUID());
		checkoutModel.setIp(this._uc.getSessionIp());
		checkoutModel.setTime(new Timestamp(System.currentTimeMillis()));
		// Entries are keyed by a fixed prefix plus the model id, the same key that
		// getCurrentCheckoutInfo and releaseCheckoutRight use.
		CheckoutCache.getCache().put("com.evvalio.apps.coe.pal_designer_" + uuid, checkoutModel);
	}


	/**
	 * null when no one has checked the model out.
	 */
	protected CheckoutModel getCurrentCheckoutInfo(String uuid) {
		return CheckoutCache.getValue("com.evvalio.apps.coe.pal_designer_" + uuid);
	}


	/**
	 * Grants the checkout only when the record is unlocked or locked by this user; the response is
	 * ok either way.
	 */
	public String setCheckoutRight(String uuid) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String lockUser = ((PALRepositoryModel) PALRepositoryCache.getCache().get(uuid)).getLockUser();

		if ((UtilString.isEmpty(lockUser)) || (this._uc.getUID().equals(lockUser))) {
			setCurrentCheckoutRight(uuid, this._uc.getUID());
		}
		return ro.toString();
	}


	/**
	 * Removes this user's checkout entries on every version sharing the model's workspace and
	 * version id; entries held by other users stay.
	 */
	public String releaseCheckoutRight(String uuid) {
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepositoryModel process = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		if (process != null) {
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(process.getWsId(),
					process.getVersionId());
			for (PALRepositoryModel p : list) {
				CheckoutModel model = getCurrentCheckoutInfo(p.getId());
				if ((model != null) && (model.getUser().equals(this._uc.getUID()))) {
					CheckoutCache.removeValue("com.evvalio.apps.coe.pal_designer_" + p.getId());
				}
			}
		}
		return ro.toString();
	}


	/**
	 * type 1 updates the shape text both where the shape is the source and where it is the related
	 * shape. type 2 deletes the relations of each comma-separated shape id, skipping blanks. Any
	 * other type does nothing.
	 */
	public String updateShapeTextOrDeleteShape(String uuid, String shapeId, String shapeText, int type) {
		ResponseObject ro = ResponseObject.newOkResponse();
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();

		if (type == 1) {
			dao.updateByShapeId(uuid, shapeId, shapeText);
			dao.updateByRelationShapeId(uuid, shapeId, shapeText);
		} else if (type == 2) {
			String[] shapeIds = shapeId.split(",");
			for (String id : shapeIds) {
				if (!UtilString.isEmpty(id)) {
					dao.deleteByShapeId(uuid, id);
				}
			}
		}
		return ro.toString();
	}


	/**
	 * Looks up each space-separated department id and returns its serialised model under deptObjs;
	 * an empty input returns an empty object.
	 */
	public String getRelationShapDeptName(String deptIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		if (UtilString.isEmpty(deptIds)) {
			ro.put("deptObjs", new JSONObject());
			return ro.toString();
		}
		JSONObject obj = new JSONObject();
		String[] deptIdArray = deptIds.split(" ");
		int len = deptIdArray.length;
		for (int i = 0; i < len; i++) {
			String deptId = deptIdArray[i];
			DepartmentModel deptModel = SDK.getORGAPI().getDepartmentById(deptId);
			// The serialise-and-parse round trip turns the department model into a plain JSON
			// object.
			obj.put(deptId, JSONObject.parseObject(JSON.toJSONString(deptModel)));
		}
		ro.put("deptObjs", obj);
		return ro.toString();
	}


	public String getPLIdByAWSId(final String newDefId) {
		ResponseObject ro = ResponseObject.newOkResponse();

		// wait every 200 ms, at most 50 times, until the small process image exists
		long timer = new Date().getTime();
		// Each time the clock passes timer, timer moves 200 ms ahead and one check runs; between
		// checks the loop spins without sleeping.
		int count = 0;
		while (true) {
			if (new Date().getTime() > timer) {
				timer = timer + 200;
				count ++;
				// Up to 50 checks, roughly 10 seconds: while the small PNG cannot be read the loop
				// continues. After the 50th check the query runs whether or not the image exists.
				if (count <= 50) {
					// The new definition must be in the cache on every check.
					ProcessDefinition definition = ProcessDefCache.getInstance().get(newDefId);
					String imageFilePath = BPMNFileUtil.getBPMNFileRealpath(definition.getAppId(), newDefId) + newDefId + "_small.png";
					UtilFile utilFile = new UtilFile(imageFilePath);
					if (utilFile.readBytes() == null) {
						continue;
					}
				}
			}else {
				continue;
			}
			// Reached once the image exists or the checks are used up, e.g. an image that appears
			// by the third check returns after about 400 ms.
			String plid = PALRepositoryQueryAPIManager.getInstance().queryPlIdByPlAwsId(newDefId);
			ro.put("plId", plid);
			break;
		}
		return ro.toString();
	}


	/**
	 * Lists, as HTML, the models in the same workspace that contain a shape with exactly the given
	 * text. Models using the default method or having no file are skipped.
	 */
	public String getShapeSameTexts(String uuid, String shapeId, String shapeText) {
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		String wsId = model.getWsId();
		Set<String> ids = new HashSet<>();
		List<PALRepositoryModel> list = PALRepositoryQueryAPIManager.getInstance().getRepositoryModelByWsid(wsId);
		for (PALRepositoryModel m : list) {
			if ((!"default".equals(m.getMethodId())) && (m.getFilePath() != null) && (!"".equals(m.getFilePath()))) {
				List<Map<String, Object>> list2 = CoeDesignerUtil.getShapeMessageJson2(m.getId());
				if ((list2 != null) && (list2.size() != 0)) {
					for (Map<String, Object> map : list2) {
						if (map == null) {
							continue;
						}
						// Lanes, flowchart terminators and BPMN start and end events never count
						// as matches.
						if ("lane".equals(map.get("category")))
							continue;
						if (("process.flowchart".equals(map.get("category"))) && ("terminator".equals(map.get("type")))) {
							continue;
						}
						if (("process.bpmn2".equals(map.get("category"))) && ("startEvent".equals(map.get("type")))) {
							continue;
						}
						if (("process.bpmn2".equals(map.get("category"))) && ("endEvent".equals(map.get("type")))) {
							continue;
						}

						// An empty or null text matches nothing.
						if (shapeText == null || "".equals(shapeText)) {
							continue;
						}

						if (shapeText.equals(map.get("text"))) {
							// pid is the id of the model holding the shape; the set keeps each
							// model once.
							ids.add((String) map.get("pid"));
						}
					}
				}
			}
		}
		if (ids.size() > 0) {
			StringBuilder sb = new StringBuilder();
			List<PALRepositoryModel> pList = new ArrayList<>();
			for (String id : ids) {
				pList.add((PALRepositoryModel) PALRepositoryCache.getCache().get(id));
			}
			sb.append("<li>");
			for (PALRepositoryModel pModel : pList) {
				// Model names are escaped before going into the list markup.
				sb.append("<ul>" + escapeHtml(pModel.getName()) + " V" + pModel.getVersion() + ".0</ul>");
			}
			sb.append("</li>");
			ro.put("result", sb.toString());
		}
		return ro.toString();
	}

	
	/**
	 * Reports whether a process definition is tied to an existing repository record. The message
	 * names both ids when the tie exists.
	 */
	public String manageFactorJudgeCorrelateBpms(String processDefId) {
		boolean checkCorrelate = false;
		PALRepositoryQueryAPIManager queryManager = PALRepositoryQueryAPIManager.getInstance();
		String plid = queryManager.queryPlIdByPlAwsId(processDefId);
		// A repository id that no longer has a record counts as not correlated.
		if(!UtilString.isEmpty(plid)) {//来自于流程库
			PALRepository palRepository = new PALRepository();
			PALRepositoryModel plModel = palRepository.getInstance(plid);
			if(plModel!=null) {
				checkCorrelate = true;
			}
		}
		if(checkCorrelate) { 
			ResponseObject ro = ResponseObject.newOkResponse("BPM和PAL有关联关系,["+processDefId+"]关联["+plid+"]");
            return ro.toString();
		}else {
			ResponseObject ro = ResponseObject.newErrResponse("BPM和PAL不存在关联关系");
            return ro.toString();
		}
	}


	/**
	 * Builds the read-only portal view of a model: toolbar breadcrumb, attached files,
	 * related-shape values and process properties. It optionally counts a publish visit.
	 */
	public String getPortalDesignerHtml(String rUUID, boolean upVisit, String taskId) {
		String processDefId = "";
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("selectedElementId", "");
		macroLibraries.put("js", "");
		PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) CoeProcessLevelDaoFacotory.createCoeProcessLevel()
				.getInstance(rUUID);
		if (plModel == null) {
			return AlertWindow.getNotFoundMessagePage("未找到文件", "该文件已被删除");
		}
		macroLibraries.put("taskId", "");
		// Only process-category models with a real task id (not submit_create, new or change) load
		// the output task to offer its document and zip downloads.
		if ("process".equals(plModel.getMethodCategory())) {
			if (!UtilString.isEmpty(taskId)) {
				if (!"submit_create".equals(taskId) && !"new".equals(taskId)) {
					if (!"change".equals(taskId)) {
						macroLibraries.put("outputFileName", plModel.getName() + ".doc");

						macroLibraries.put("taskId", taskId);
						// The task must exist and its profile must be registered, because both are
						// read without null checks.
						OutputTaskModel taskModel = new OutputTask().getTaskReportById(taskId);

						macroLibraries.put("taskName", taskModel.getTaskName() + ".zip");
						OutputAppProfile appFile = OutputAppManager.getProfile(taskModel.getProfileId());
						macroLibraries.put("taskProfile", appFile.getAppContext().getId());
					}
				}
			}
		}

		String type = "default";
		if (plModel.getMethodId() != null && plModel.getMethodId().indexOf("bpmn") != -1) {
			type = "bpmn";
		} else {
			type = "default";
		}
		boolean isCorrelateBpms = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(plModel.getId(), true);
		macroLibraries.put("isMarked", false);
		List<String> defaultAttrSort;
		// Unlike the designer page, invalid correlations are cleaned up only for BPMN models here.
		if ("bpmn".equals(type)) {
			CoeProcessLevelUtil.deleteInvalidCorrelate(plModel.getId());
			if (isCorrelateBpms) {
				processDefId = PALRepositoryQueryAPIManager.getInstance()
						.queryBpmsProcessDefIdByPalId(plModel.getId(), true);
			} else {
				processDefId = "";
			}
			// Both toolbar builders get view and lock true, so no save, run or lock buttons are
			// built.
			getBpmnDesginerUI(plModel, macroLibraries, true, true);
			// The side-bar order returned here becomes defaultAttrSort further down.
			defaultAttrSort = getBpmnParams(plModel, processDefId, macroLibraries);
			macroLibraries.put("isMarked", CoeProcessLevelUtil.hasMarked(plModel.getId()));
		} else {
			getCoeDesginerUI(plModel, macroLibraries, true, true);
			defaultAttrSort = getCoeParams(plModel, macroLibraries);
		}

		int state = 0;
		if (isCorrelateBpms) {
			ProcessDefinition definition = ProcessDefCache.getInstance().get(processDefId);
			if (definition != null) {
				// The definition's status is passed through unchanged; there is no view-forcing or
				// PAL-managed override here.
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
		// Type label is the localised method category followed by "图".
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

		// Published models count a view on each open, separately from the publish count that
		// upVisit updates.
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

		// The risk button is always hidden on the portal.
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
		JSONObject elements = definition.getJSONObject("elements");

		for (String id : elements.keySet()) {
			JSONObject shapeObj = elements.getJSONObject(id);
			String name = shapeObj.getString("name");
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

		// Joins the sort list with "|", e.g. [a, b] gives "a|b"; null or empty gives "".
		if (defaultAttrSort != null && defaultAttrSort.size() > 0) {
			StringBuilder sb = new StringBuilder();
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

		// The breadcrumb starts with the model name and getFilePath prepends its ancestors, e.g.
		// "Root>Parent>Model".
		StringBuilder sb = new StringBuilder();
		Set<String> ids = new HashSet<>();
		sb.append(plModel.getName());
		ids.add(plModel.getId());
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
		upFileObject.put("file", new JSONArray());

		for (String shape : shapeIds) {
			upFileObject.put(shape, new JSONArray());
		}

		UpFileDao upFileDao = new UpFileDao();
		StringBuilder sqlWhere = new StringBuilder();
		// Where clause selecting the uploads of this model.
		sqlWhere.append(" and PALREPOSITORYID ='").append(plModel.getId()).append("'");
		List<UpfileModel> fileList = upFileDao.search(sqlWhere.toString());

		// In high-security mode the upload list is filtered for the current user before it is
		// shown.
		if (HighSecurityUtil.isON()) {
			macroLibraries.put("isHighSecurity", true);
			PALRepositoryQueryAPIManager.getInstance().upFileSecurityFilter(_uc, fileList);
		}
		if (fileList != null && fileList.size() > 0) {
			for (UpfileModel upfileModel : fileList) {
				JSONObject object = new JSONObject();
				object.put("id", upfileModel.getUuid());
				object.put("name", upfileModel.getFileName());
				object.put("type", "self");
				// Type "f" uploads belong to the model, and type "s" uploads go to their shape
				// only when that shape is in the current definition.
				if ("f".equals(upfileModel.getType())) {
					upFileObject.getJSONArray("file").add(object);
				}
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
				// A relation without a related shape pulls the related model's file-level uploads;
				// otherwise it pulls the uploads of that shape.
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
			// Related uploads are added to the model-level list with type "relation".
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
		// For each shape, the texts of its relation and org-type attributes are collected per
		// attribute id.
		if (shapeList != null && shapeList.size() > 0) {
			for (Map<String, Object> map : shapeList) {
				String shapeId = (String) map.get("id");
				relationShapes.put(shapeId, new JSONObject());
				String shapeName = (String) map.get("type");
				String shapeCategory = (String) map.get("category");
				String shapeMethod = shapeCategory.replace("_", ".");
				List<PALMethodAttributeModel> attributeModelList = CoeDesignerShapeAPIManager.getInstance()
						.getValidAttributeModels(plModel.getWsId(), shapeMethod, shapeName, plModel.getMethodId());
				Map<String, JSONObject> refMap = new HashMap<>();
				Map<String, String> attrTypeMap = new HashMap<>();
				// Only attributes in use count, and only relation and org attributes keep their
				// parsed ref.
				for (PALMethodAttributeModel model : attributeModelList) {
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
							if (refMap.containsKey(attrId)) {
								String relationType = refMap.get(attrId).getString("type");
								if ("file".equals(relationType)) {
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
							// Org records hold JSON with type and id. The name is refreshed from
							// the org service, and records whose department, position, user or
							// role no longer exists are dropped.
							JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
							String id = object.getString("id");
							HashSet<String> keys = new HashSet<>();
							if (!keys.contains(id)) {
								if ("department".equals(object.getString("type"))) {
									DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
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
				// Drops records whose file, shape, attribute, related file, related shape and text
				// all match an earlier one.
				List<DesignerShapeRelationModel> tempList = new ArrayList<>();
				Set<String> keys = new HashSet<>();
				for (DesignerShapeRelationModel model : modelList) {
					String key = model.getFileId() + model.getShapeId() + model.getAttrId() + model.getRelationFileId()
							+ model.getRelationShapeId() + model.getRelationShapeText();
					if (!keys.contains(key)) {
						tempList.add(model);
						keys.add(key);
					}
				}
				modelList = tempList;
				// Sorting by record id keeps the joined text in a stable order.
				modelList.sort((m1, m2) -> {
					return m1.getId().compareTo(m2.getId());
				});
				for (DesignerShapeRelationModel model : modelList) {
					if (attrTypeMap.containsKey(model.getAttrId())) {
						if ("relation".equals(attrTypeMap.get(model.getAttrId()))) {
							// Several values for one attribute are joined with commas, e.g.
							// relations "A" and "B" give "A,B"; org values use the refreshed name.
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

		// process.evc models use the portal framework template, and all others the plain portal
		// template.
		if (plModel.getMethodId().equals("process.evc")) {
			return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal",
					"pal.pl.repository.designer.view.portal.framework.html", macroLibraries);
		}
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal",
				"pal.pl.repository.designer.view.portal.html", macroLibraries);
	}


	/**
	 * 根据方法关联属性获取文件属性数据
	 * @param model
	 * @return
	 */
	public List<PALMethodAttributeModel> getFileAttrListByMethod(PALRepositoryModel model) {
		// Returns the method's file-level attributes, those whose scope contains "%", that also
		// have a non-deleted repository attribute record for this workspace and method. null means
		// the method is unknown.
		PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());  
        if(palMethodModel == null) {
        	// 方法库中方法不存在，返回空属性集合
        	return null;
        }
        List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
        List<PALMethodAttributeModel> tempList = new ArrayList<PALMethodAttributeModel>();
        if(attributes != null) {
        	for (PALMethodAttributeModel attributeModel : attributes) {
        		String scope = attributeModel.getScope();
        		if("%".equals(scope) || scope.contains("%")) {
        			PALRepositoryAttributeModel attrModel = PALRepositoryAttributeCache.getAttributeByMethodIdAndAttrId(model.getWsId(), model.getMethodId(), attributeModel.getKey());
            		// An isDelete value of "0" marks a live attribute record; a missing record
            		// excludes the attribute.
            		if(attrModel != null && "0".equals(attrModel.getIsDelete())) {
        				tempList.add(attributeModel);
            		}
            	}
			}
        }
        return tempList;
	}

	
	/**************************************
	 * 根据在编辑页面点击属性,获取属性展开后的属性信息Value
	 * @return
	 **************************************/
	public List<String> getMoreAttr(String uuid) {
		// "0", null and empty ids return null.
		if("0".equals(uuid)) {
			return null;
		}
		if (uuid!= null && !"".equals(uuid)) {
			//通过UID获取PAL元模型对象
			PALRepositoryModel m = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
			//根据PAL元模型对象的方法属性获取属性集合
			PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(m.getMethodId());
			if(palMethodModel == null) {
	        	// 方法库中方法不存在，返回空属性集合
	        	return null;
	        }
	        List<PALMethodAttributeGroupModel> group = palMethodModel.getGroup();
	        List<String> parentList = new ArrayList<String>();
	        if(group != null) {
	        	for (PALMethodAttributeGroupModel groupModel : group) {
		        	parentList.add(groupModel.getName());
				}
	        }
			List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
			//把获取的数据添加到list中
			List<String> result = new ArrayList<String>();
			if(attributes != null) {
				// The result interleaves each group name with the keys of the attributes whose
				// groupPath equals it, e.g. groups [base, ext] give [base, a1, a2, ext, b1].
				// Attributes outside every listed group are left out, and null attributes give an
				// empty list.
				for (int i = 0; i < parentList.size(); i++) {
					String parent = parentList.get(i);
					result.add(parent);
					//一个循环获取属性中的父属性
					for (PALMethodAttributeModel AttributeModel : attributes) {
						if (parentList.get(i).equals(AttributeModel.getGroupPath())) {
							result.add(AttributeModel.getKey());
						}
					}
				}
			}
			//得到list,返回给前台
			return result;
		} else {
			return null;
		}
	}

	
	// 递归向上拼接父级文件名称路径，ids 用于防止循环引用
	private void getFilePath(StringBuilder sb, Set<String> ids, PALRepositoryModel plModel) {
		// Parent ids of 36 characters or more are looked up in the cache, falling back to a lookup
		// by this model's version id. Each found parent is prepended with ">" and walked in turn
		// until a parent is missing or already seen.
		if (plModel.getParentId().length() >= 36) {
			PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(plModel.getParentId());
			if(parentModel == null) {
				parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(plModel.getVersionId());
			}
			if (parentModel != null && !ids.contains(parentModel.getId()) && !ids.contains(parentModel.getVersionId())) {
				sb.insert(0, parentModel.getName() + ">");
				ids.add(parentModel.getId());
				getFilePath(sb, ids, parentModel);
			}
		}
	}

	
	/**
	 * PAL编辑器查看该文件是否已发布且有权限查看该文件
	 *  notFound:文件不存在
	 *  notPublish:未发布
	 *  noPerm:无权限查看
	 * @param uuid
	 * @return
	 */
	public String getDesignerViewerPortalLinkPerm(String uuid) {
		// Answers whether a portal link may open the model: ok, notFound, notPublish or noPerm.
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		String status = "ok";
		if(model == null) {
			status = "notFound";
		} else if(!model.isPublish()) {
			status = "notPublish";
		} else {
			String isIntegrationAWSUser = SDK.getAppAPI().
				getProperty("com.evvalio.apps.coe.pal.publisher", "isIntegrationAWSUser");
			String roleId = "";
			// When the publisher app says "false", role "0" is used; any other value uses the
			// current user's role.
			if("false".equals(isIntegrationAWSUser)) {
				// 未与AWS集成，无需判断角色权限
				roleId = "0";
			} else {
				roleId = _uc.getRoleModel().getId();
			}
			PALRepository dao = new PALRepository();
			// The workspace id is passed quoted for the query, and the model passes when its
			// version id is among the versions published to that role.
			Set<String> idSet = dao.getRepositoryVersionIdListByPublishRole(roleId, "'" + model.getWsId() + "'", null);
			if(!idSet.contains(model.getVersionId())) {
				status = "noPerm";
			}
		}
		ro.put("data", status);
		return ro.toString();
	}

	
	/**
	 * 校验形状库形状属性
	 * @param uuid pal元素文件ID
	 * @param define 模型json数据
	 * @return
	 */
	public String validRepositoryShapeAttr(String uuid, String define) {
		// Checks required shape attributes against the definition and returns the failures as data
		// in an error response, or a plain ok response when none fail.
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		if (model == null) {
			return ResponseObject.newErrResponse("模型不存在").toString();
		}
		// The browser may send "null" or "undefined" as text; these and empty input fall back to
		// the stored definition.
		if (UtilString.isEmpty(define) || "null".equals(define) || "undefined".equals(define)) {
			define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(_uc, uuid);
		}
		Map<String, PALMethodAttributeModel> methodAttributeModelMap = new HashMap<String, PALMethodAttributeModel>();
		List<JSONObject> elements = ShapeUtil.getShapeJsonToJsonObject(define);
		List<JSONObject> resultList = new ArrayList<JSONObject>();
		for (JSONObject o : elements) {
			String shapeId = o.getString("id");
			String shapeName = o.getString("name");
			String text = UtilString.isEmpty(o.getString("text"))?o.getString("title"):o.getString("text");
			String shapeCategory = o.getString("category");
			JSONObject dataAttributes = o.getJSONObject("dataAttributes");
			// Each element must carry dataAttributes.attributesJsonArray, because both are read
			// without null checks.
			JSONArray attributesJsonArray = dataAttributes.getJSONArray("attributesJsonArray");
			for (int i = 0; i < attributesJsonArray.size(); i++) {
				JSONObject attr = attributesJsonArray.getJSONObject(i);
				String attrId = attr.getString("id");
				String value = attr.getString("value");
				// Method attribute models are loaded once per shape name and cached under
				// "shapeName-attrKey"; the first model stored for a key wins.
				if (!methodAttributeModelMap.containsKey(shapeName+"-"+attrId)) {
					List<PALMethodAttributeModel> methodAttributeModels = CoeDesignerShapeAPIManager.getInstance()
							.getValidAndUseAttributeModels(model.getWsId(), shapeCategory.replace("_", "."), shapeName, model.getMethodId());
					//将方法属性存入map
					for (PALMethodAttributeModel attributeModel : methodAttributeModels) {
						if (!methodAttributeModelMap.containsKey(shapeName+"-"+attributeModel.getKey())) {
							methodAttributeModelMap.put(shapeName+"-"+attributeModel.getKey(), attributeModel);
						}
					}
				}
				if(methodAttributeModelMap.containsKey(shapeName+"-"+attrId)) {
					PALMethodAttributeModel attrModel = methodAttributeModelMap.get(shapeName+"-"+attrId);
					if (attrModel.getIsRequired()) {
						String attrType = attrModel.getType();
						boolean flag = true;
						// Relation and org attributes pass only with at least one relation record
						// for the shape; any other type passes with a non-empty value.
						if ("relation".equals(attrType)||"awsorg".equals(attrType)) {
							List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(model.getId(), shapeId,attrId);
							if (list == null || list.isEmpty()) {
								flag = false;
							}
						} else {
							flag = UtilString.isNotEmpty(value);
						}
						if (!flag) {
							JSONObject tmp = new JSONObject();
							tmp.put("shapeId", shapeId);
							// The shape's text is reported, or its title when the text is empty.
							tmp.put("shapeName", text);
							tmp.put("attrName", attrModel.getNewTitle());
							tmp.put("attrId", attrId);
							resultList.add(tmp);
						}
					}
				}
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		if (!resultList.isEmpty()) {
			ro.setData(resultList);
			ro.err("校验未通过");
			return ro.toString();
		} else {
			return ResponseObject.newOkResponse().toString();
		}
	}


	/**
	 * Builds the rows of the Excel export: one row per process-step shape, numbered in shape
	 * order, with default values, the model name, the shape text and its attribute values.
	 */
	private class ExcelData {

		public String TARGET_METHOD_SCOPE = "process.bpmn2,process.epc,process.flowchart";
		/**
		 * Shape types are matched with a substring search over this comma list, so any type text
		 * found inside it passes.
		 */
		public String PROCESS_STEP = "userTask,serviceTask,manualTask,receiveTask,sendTask,scriptTask,businessRuleTask,callActivityCallingProcess,method,process,predefinedProcess,decision";

		public JSONArray getExcelData(String uuid){
			PALRepositoryModel repositoryModel = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
			List<Map<String,Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson(uuid);
			// Shapes are put in number order in place before rows are numbered.
			OutputWordUtil.orderByNumber(repositoryFileElements);
			JSONArray repositoryShapeTable = new JSONArray();
			if (repositoryFileElements != null) {
				int index = 1;
				for (Map<String, Object> shape : repositoryFileElements) {
					// Non-step shapes are skipped and do not advance the serial number.
					if (PROCESS_STEP.indexOf((String)shape.get("type")) == -1) {
						continue;
					}
					JSONObject _tr = new JSONObject();
					OutputWordUtil.setShapeDefaultValue2(uuid,_tr);
					_tr.put("serial_number",index);
					_tr.put("repository_name", repositoryModel.getName());
					_tr.put("shape_name",shape.get("text"));
					JSONObject dataAttributes = (JSONObject)shape.get("attributes");
					if (dataAttributes != null) {
						// Newlines in the description are replaced with Word paragraph markup,
						// after special characters have been converted.
						_tr.put("shape_desc", OutputWordUtil.specialCharTransfer((String) dataAttributes.get("shapeDesc"))
								.replace("\n",
										"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
						JSONArray dataAttributesJsonArray = dataAttributes.getJSONArray("attributesJsonArray");
						Map<String, String> shapeModelMap = OutputWordUtil.getShapeRelationMap(uuid, (String)shape.get("id"));
						for (int i = 0; i < dataAttributesJsonArray.size(); i++) {
							JSONObject dataAttribute = dataAttributesJsonArray.getJSONObject(i);
							if (dataAttribute != null && dataAttribute.containsKey("value")) {
								OutputWordUtil.setShapeValue2(_tr, dataAttribute, shapeModelMap);
							}
						}
					}
					repositoryShapeTable.add(_tr);
				index++;
				}
			}
			return repositoryShapeTable;
		}
	}


	/**
	 * PAL流程层级服务版本查询
	 */
	public String getPalProcessLevelVersionData(String wsId, String teamId, String id) {
		// Returns the version table of a model plus the user's cooperation permissions. Linked
		// models list process definition versions; others list repository versions.
		if (UtilString.isEmpty(id)
				|| PALRepositoryCache.getCache().get(id) == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}

		ResponseObject ro = ResponseObject.newOkResponse();
		// The cooperation manager writes the member and file permissions straight into the
		// response.
		CoeCooperationAPIManager.getInstance().queryCooperationMemberActionPerm(teamId, _uc.getUID(), ro);
		CoeCooperationAPIManager.getInstance().queryCooperationFileActionPerm(teamId, _uc.getUID(),
				((PALRepositoryModel)PALRepositoryCache.getCache().get(id)).getVersionId(), ro);
		ro.put("isCorrelatebpms", false);
		ro.put("processDefId", "");
		boolean isCorrelateBpms = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(id, true);
		if (isCorrelateBpms) {
			String processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(id, true);
			ro.put("isCorrelatebpms", true);
			ro.put("processDefId", processDefId);

			String appId = ProcessDefCache.getInstance().get(processDefId).getAppId();
			List<ProcessDefinition> versionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, processDefId);
			// Process versions are sorted newest first by creation time; versions without a
			// repository record are skipped.
			ProcessDefCache.getInstance().sortByCreateTimeDesc(versionList);

			boolean isPalManage = CoeProcessLevelUtil.isPalManage();
			ro.put("isPalManage", isPalManage);

			JSONArray array = new JSONArray();
			for (ProcessDefinition processDefinition : versionList) {
				String plId = PALRepositoryQueryAPIManager.getInstance().queryPlIdByPlAwsId(processDefinition.getId());
				if (UtilString.isEmpty(plId)) {
					continue;
				}
				JSONObject obj = new JSONObject();

				String versionStatus = "";
				String color = "#4E7FF9";
				int versionState = processDefinition.getVersionStatus();
				// Status -1 is shown red, 1 green, and 0 or any other value uses the default blue;
				// statuses other than -1, 0 and 1 get an empty name.
				if (versionState == -1) {
					versionStatus = ProcessDefVersionUtil.getVersionName(-1);
					color = "#D9001B";
				} else if (versionState == 0) {
					versionStatus = ProcessDefVersionUtil.getVersionName(0);
				} else if (versionState == 1) {
					versionStatus = ProcessDefVersionUtil.getVersionName(1);
					color = "#1AA477";
				}

				obj.put("versionNo", VersionUtil.getVersionStrV(processDefinition.getVersionNo()));
				obj.put("name", processDefinition.getName());
				obj.put("createUser", SDK.getORGAPI().getUser(processDefinition.getCreateUser()) == null?processDefinition.getCreateUser():SDK.getORGAPI().getUser(processDefinition.getCreateUser()).getUserName());
				obj.put("createDate",  UtilDate.dateFormat(processDefinition.getCreateTime()));
				obj.put("bpmState", I18nRes.findValue("_bpm.platform", versionStatus));
				obj.put("bpmStateCode", versionStatus);
				obj.put("bpmStateColor", color);
				PALRepositoryModel m = (PALRepositoryModel) PALRepositoryCache.getCache().get(plId);
				obj.put("isUse", m.isUse());
				obj.put("isPublish", m.isPublish());
				obj.put("isStop", m.isStop());
				obj.put("isApproval", m.isApproval());
				obj.put("id", m.getId());
				obj.put("awsId", processDefinition.getId());
				// The first version is the one whose id equals its version id.
				obj.put("isFirst", processDefinition.getId().equals(processDefinition.getVersionId()));
				obj.put("versionStatus", processDefinition.getVersionStatus());
				obj.put("isCorrelate", false);
				CoeProcessLevelCorrelateModel correlateModel = (CoeProcessLevelCorrelateModel) CoeProcessLevelCorrelateCache.getCache().get(m.getId());
				// isCorrelate is true only when PAL manages correlations, the correlation is
				// marked "show" and its type is 1.
				if (isPalManage && correlateModel != null && "show".equals(correlateModel.getExt1())) {
					if (correlateModel.getCorrelateType() == 1) {
						obj.put("isCorrelate", true);
					}
				}
				array.add(obj);
			}
			ro.put("tableData", array);
			return ro.toString();
		} else {
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
			List<PALRepositoryModel> versions = PALRepositoryCache.getByVersionId(model.getVersionId());
			// Repository versions are ordered with VersionUtil.compareVersionNo; null entries are
			// skipped below.
			Collections.sort(versions, new Comparator<PALRepositoryModel>() {
				@Override
				public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
					return VersionUtil.compareVersionNo(o1.getVersion(), o2.getVersion(), true);
				}
			});
			JSONArray array = new JSONArray();
			for (PALRepositoryModel m : versions) {
				if (m != null) {
					JSONObject obj = new JSONObject();
					obj.put("id", m.getId());
					obj.put("isUse", m.isUse());
					obj.put("isPublish", m.isPublish());
					obj.put("isStop", m.isStop());
					obj.put("isApproval", m.isApproval());
					obj.put("versionNo", VersionUtil.getVersionStrV(m.getVersion()));
					obj.put("name", m.getName());
					obj.put("createUser", SDK.getORGAPI().getUser(m.getCreateUser()) == null?m.getCreateUser():SDK.getORGAPI().getUser(m.getCreateUser()).getUserName());
					obj.put("createDate",  UtilDate.dateFormat(m.getCreateDate()));
					array.add(obj);
				}
			}
			ro.put("tableData", array);
			return ro.toString();
		}
	}


    //新建PAL（模型）新草稿或新版本
    public String createPalDesignerNewVersion(String wsId, String teamId, String id, boolean isLargeIteration) {
        // Creates a new draft version of a model and returns its uuid. Linked models go through
        // the BPMN save path; others copy the repository record, its files and its properties.
        ResponseObject ro = null;
        //判断该模型是否已关联bpms，如果已关联，那么直接调定义复制逻辑，然后返回新草稿
        boolean isCorrelateBpms = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(id, true);
        if (isCorrelateBpms) {//数据库版本关联
            //查询已关联的BPMS流程定义
            String processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(id, true);
            ProcessDefinition processDefinition = ProcessDefCache.getInstance().get(processDefId);
            ResponseObject.newOkResponse();
            ProcessBPMNDesignerWeb web = new ProcessBPMNDesignerWeb(_uc);
            String appId = processDefinition.getAppId();
            // The operation string names the current version id and number, e.g.
            // "newversion|v1|3"; definitionOfBpmnSave replaces the number with the highest one.
            String operateType = "newversion|" + processDefinition.getVersionId() + "|" + processDefinition.getVersionNo();
            //获得流程定义
            JSONObject defineRo = JSONObject.parseObject(web.getDefine(appId, processDefId, operateType, 0));
            // Each step reports its failure as a warning carrying that step's message.
            if (!"ok".equals(defineRo.getString("result"))) {//获取定义失败
                return ResponseObject.newWarnResponse("创建失败，" + defineRo.getString("msg")).toString();
            }
            JSONObject defData = defineRo.getJSONObject("data");
            JSONObject define = defData;
            //保存复制的流程定义
            JSONObject savePalNewVerRo = JSONObject.parseObject(definitionOfBpmnSave(id, 0, appId, processDefId, operateType, define.toString(), ""));
            if (!"ok".equals(savePalNewVerRo.getString("result"))) {//保存失败
                return ResponseObject.newWarnResponse("创建失败，" + savePalNewVerRo.getString("msg")).toString();
            }
            JSONObject defData2 = savePalNewVerRo.getJSONObject("data");
            String newDefId = defData2.getString("processDefId");
            //根据AWS的uuid，即流程定义的id，查询PAL模型的id，即plId
            JSONObject plIdRo = JSONObject.parseObject(getPLIdByAWSId(newDefId));
            if (!"ok".equals(plIdRo.getString("result"))) {//查询PLId失败
                return ResponseObject.newWarnResponse("创建失败，" + plIdRo.getString("msg")).toString();
            }

            String plId = plIdRo.getJSONObject("data").getString("plId");

            ro = ResponseObject.newOkResponse("创建成功");
            ro.put("uuid", plId);
            if (com.evvalio.sdk.local.SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                CoEOpLogAPI.auditOkOp(this._uc, "PAL模型管理", "create", "新建模型新版本");
            }
            return ro.toString();
        }

        double tempVer = 0;
        String srcPath = "";
        String targetPath = "";
        PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        PALRepositoryModelImpl lastplModel = (PALRepositoryModelImpl) coeProcessLevel.getInstance(id);
        // The old id is captured before setId, because files and properties are copied from it.
        String oldUUID = lastplModel.getId();
        lastplModel.setId(UUIDGener.getUUID());
        String newUUID = lastplModel.getId();
        //获取当前模型的最大版本号，根据是否是大迭代来计算最大版本号
        if (isLargeIteration) {
            tempVer = coeProcessLevel.getMaxVersionNum(lastplModel.getVersionId());
        } else {
            tempVer = coeProcessLevel.getMaxVersionNum(lastplModel.getVersionId(), lastplModel.getVersion());
        }
        // The new version starts unused, unpublished, not stopped and not in approval, with no
        // historical maximum and security level -1.
        lastplModel.setHistoryMaxVersion("0"); //创建新版本后，最大使用版本号初始化为0
        lastplModel.setVersion(VersionUtil.increaseVersionNo(tempVer, isLargeIteration));
        lastplModel.setUse(false); //创建新版本后，“正在使用”初始化为false
        srcPath = lastplModel.getFilePath();
        if (!"".equals(srcPath) && srcPath != null) {
            // The path is rewritten by replacing the old id, as in
            // createNewCorrelateProcessVersion.
            targetPath = srcPath.replace(id, lastplModel.getId());
        }
        lastplModel.setFilePath(targetPath);
        lastplModel.setPublish(false); //发布状态为否
        lastplModel.setStop(false);
        lastplModel.setApproval(false);//创建新版本是当前版本未审批，所以审批状态修改为默认未审批
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        UserContext userContext = super.getContext();
        String uid = userContext.getUID();
        lastplModel.setCreateUser(uid);
        lastplModel.setCreateDate(nowTime);
        lastplModel.setModifyUser(uid);
        lastplModel.setModifyDate(nowTime);
        lastplModel.setSecurityLevel(-1);
        int store = 0;
        try {
            // Exactly one inserted row counts as success; an exception returns a warning with its
            // message.
            store = CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(lastplModel);
        } catch (Exception e) {
            e.printStackTrace();
            ro = ResponseObject.newWarnResponse("创建失败，" + e.getMessage());
            return ro.toString();
        }
        if (store == 1) {
            CoeFile fileUtil = new CoeFile();
            fileUtil.copyDefaultVersion(srcPath, id, targetPath, lastplModel.getId());
            // false keeps every shape id unchanged, so the copied attributes still match the
            // copied file.
            Map<String, String> mapNewUUID = createShapeIdRelation((PALRepositoryModel) PALRepositoryCache.getCache().get(oldUUID), false);
            // 2.获取原有自定义属性
            String property = CoePropertyUtil.getPropertyValue(oldUUID + "_attr");
            // 3.为新的模型设置自定义属性
            if (!UtilString.isEmpty(property)) {
                CoePropertyUtil.createProperty(newUUID + "_attr", property);
            }
            // 4.将原模型的属性复制到新版本模型
            CoeProcessLevelUtil.copyRepositoryProperty((PALRepositoryModel) PALRepositoryCache.getCache().get(oldUUID), (PALRepositoryModel) PALRepositoryCache.getCache().get(newUUID), mapNewUUID, _uc);
            ro = ResponseObject.newOkResponse("创建成功");
            ro.put("uuid", lastplModel.getId());
            if (com.evvalio.sdk.local.SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                CoEOpLogAPI.auditOkOp(this._uc, "PAL模型管理", "create", "新建模型新版本");
            }
        } else {
            ro = ResponseObject.newWarnResponse("创建失败");
        }

        return ro.toString();
    }


    //删除pal（模型）版本
    //逻辑删除，插入回收站
    public String deletePalDesignerVersion(String wsId, String teamId, String id) {
        // Moves one model version to the recycle bin and then deletes it; the delete runs only if
        // the recycle insert succeeded.
        PALRepositoryModel plModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(id);

        List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
        list.add(plModel);

        //插入回收站
        CoeProcessRecycleWeb recycleWeb = new CoeProcessRecycleWeb(_uc);
        boolean insertFlag = recycleWeb.saveRecycleProcesses(plModel, list);
        //调用接口删除对应的pal模型
        ResponseObject ro;
        if (insertFlag) {
            CoeProcessLevelDaoFacotory.createCoeProcessLevel().deletePalRepositoryVersion(id);

            // The numbering cache for the workspace is reloaded in the background after a delete.
            CoeProcessLevelNoCache.getInstance().reloadInBackground(plModel.getWsId());
            ro = ResponseObject.newOkResponse();
            ro.msg("已放入回收站");
            if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                CoEOpLogAPI.auditOkOp(this._uc, "PAL模型管理", "delete", "删除模型文件版本");
            }
        } else {
            ro = ResponseObject.newErrResponse();
            ro.msg("删除失败");
        }
        return ro.toString();
    }


    //修改pal（模型）版本：更新模型的“正在使用”属性
    public String changePalDesignerVersionUse(String wsId, String teamId, String id) {
        // Makes the given record the version in use. The use flag is cleared on every version with
        // the same version id first, then set on this one.
        int answer = 0;
        PALRepository repository = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        PALRepositoryModel lastPlModel = repository.getInstance(id);
        // 处理其他版本
        //根据versionId更新该模型的各个版本的使用状态为0
        answer = repository.updateStateOfVersionUuid(lastPlModel.getVersionId());
        //更新模型的“正在使用”状态为1
        answer = repository.updateUseStateOfVersionUuid(lastPlModel.getId());
        CoeProcessLevelNoCache.getInstance().reloadInBackground(lastPlModel.getWsId());
        if (answer > 0) {
            ResponseObject ro = ResponseObject.newOkResponse();
            ro.put("id", id);
            return ro.toString();
        } else {
            return ResponseObject.newErrResponse("使用版本更新失败").toString();
        }
    }


    /**
     * Renders the attribute picker: a tree of attribute groups and the attributes whose scope
     * matches the shape, for the given category or, for lanes, the model's own method.
     */
    public String getMoreAttritbute(UserContext me, String type, String wsId, String uuid, String processDefId, String shapeName, String category, String defaultCategory) {
        if (UtilString.isEmpty(category)) {
            throw new AWSException("获取更多特性失败，category不允许为空");
        }
        // Same normalisation as getAttributeSelectOptions, e.g. "bpmn" becomes process.bpmn2.
        category = category.replace("_", ".");
        if (category.equalsIgnoreCase("bpmn")) {
            category = "process.bpmn2";
        }
        // A "_custom" shape name is cut at its first underscore, e.g. "task_custom1" becomes
        // "task".
        if (shapeName.indexOf("_custom") > -1) {
            shapeName = shapeName.substring(0, shapeName.indexOf("_"));
        }
        String tmpMethodId = "";
        if (StringUtils.isNotEmpty(uuid)) {
            PALRepositoryModel tmpModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
            tmpMethodId = tmpModel.getMethodId();
        }
        List<String> methodList = PALMethodCache.getPALMethodList();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Set<String> setGroup = new HashSet<String>();
        Set<String> setAttributes = new HashSet<String>();
        for (String methodTemp : methodList) {//方法枚举
            List<PALMethodModel> methodIdList = PALMethodCache.getPALMethodModelListByMethod(methodTemp);
            //方法
            for (PALMethodModel methodObj : methodIdList) {
                // A method matches by id, or, for the "lane" category, when it is the model's own
                // method.
                if (category.equals(methodObj.getId()) || (category.equals("lane") && tmpMethodId.equals(methodObj.getId()))) {
                    String methodId = methodObj.getId();
                    PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(methodId);
                    List<PALMethodAttributeGroupModel> group = palMethodModel.getGroup();
                    Map<String, PALMethodAttributeGroupModel> groupMap = new HashMap<String, PALMethodAttributeGroupModel>();
                    int count = 0;
                    if (group != null) {
                        //分组
                        for (PALMethodAttributeGroupModel groupModel : group) {
                            groupMap.put(groupModel.getName(), groupModel);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("id", groupModel.getName());
                            map.put("name", groupModel.getDesc());
                            map.put("open", false);
                            map.put("iconFont", "&#59208");
                            String parentName = groupModel.getParentName();
                            if (parentName == null || "".equals(parentName.trim())) {
                            } else {
                                map.put("pid", parentName);
                            }
                            // Only the first group of each method starts expanded.
                            if (count == 0) {
                                map.put("open", true);
                            }
                            count++;
                            setGroup.add(groupModel.getName());
                            list.add(map);
                        }
                    }
                    CoeDesignerShapeAPIManager manager = CoeDesignerShapeAPIManager.getInstance();
                    List<PALMethodAttributeModel> attrLists = manager.getAllValidShapeAttributeModels(wsId, methodId);
                    if (attrLists != null) {
                        //属性
                        for (PALMethodAttributeModel attributeModel : attrLists) {
                            String title = attributeModel.getNewTitle();//属性【标题】可更改
                            String groupPath = attributeModel.getGroupPath();
                            PALMethodAttributeGroupModel gm = groupMap.get(groupPath);
                            Map<String, Object> map = new HashMap<String, Object>();
                            String scope = attributeModel.getScope();
                            // Scope is tested as a substring, so a scope listing the shape name or
                            // containing "*" matches; the continue keeps an attribute that matches
                            // both from being added twice.
                            if (scope.contains(shapeName)) {
                                map.put("id", attributeModel.getKey());
                                map.put("name", title);
                                map.put("iconFont", "&#59101");
                                map.put("pid", gm.getName());
                                map.put("key", attributeModel.getKey());
                                map.put("value", attributeModel.getValue());
                                map.put("type", attributeModel.getType());
                                map.put("ref", attributeModel.getRef());
                                map.put("readonly", attributeModel.getReadonly());
                                map.put("groupPath", attributeModel.getGroupPath());
                                map.put("scope", attributeModel.getScope());
                                setAttributes.add(gm.getName());
                                list.add(map);
                                continue;
                            }
                            if ("*".equals(scope) || scope.contains("*")) {
                                map.put("id", attributeModel.getKey());
                                map.put("name", title);
                                map.put("iconFont", "&#59101");
                                map.put("pid", gm.getName());
                                map.put("key", attributeModel.getKey());
                                map.put("value", attributeModel.getValue());
                                map.put("type", attributeModel.getType());
                                map.put("ref", attributeModel.getRef());
                                map.put("readonly", attributeModel.getReadonly());
                                map.put("groupPath", attributeModel.getGroupPath());
                                map.put("scope", attributeModel.getScope());
                                setAttributes.add(gm.getName());
                                list.add(map);
                            }
                        }
                    }
                }
            }
        }
        // Groups that got no attribute of their own are dropped from the tree, even if they are
        // parents of other groups.
        setGroup.removeAll(setAttributes);
        List<Map<String, Object>> list1 = new ArrayList<Map<String, Object>>();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (!setGroup.contains(list.get(i).get("id"))) {
                list1.add(list.get(i));
            }
        }

        //泳道获取属性时，如果需要强制补充一些默认的属性，则需要进行配置
        if (category.equals("lane")) {
            // For lanes, LANE_FORCE_REFRESH_SHAPE_ATTR_SCOPE lists attribute keys, and the tree is
            // reduced to those attributes with their groups placed first. If none of the listed
            // keys is present, the list ends up empty.
            String[] attrScopes = com.evvalio.sdk.local.SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "LANE_FORCE_REFRESH_SHAPE_ATTR_SCOPE").split(",");
            if (attrScopes != null && attrScopes.length > 0 && list1 != null && list1.size() > 0) {

                List<Map<String, Object>> list2 = Lists.newArrayList();
                List<Map<String, Object>> list3 = Lists.newArrayList();
                Set<String> pids = Sets.newHashSet();

                for (Map<String, Object> map : list1) {
                    String object = (String) map.get("key");
                    if (object != null) {
                        for (String key : attrScopes) {
                            if (object.equals(key)) {
                                pids.add((String) map.get("pid"));
                                list3.add(map);
                            }
                        }
                    }
                }

                if (pids != null && pids.size() > 0) {
                    for (String pid : pids) {
                        for (Map<String, Object> map : list1) {
                            if (map.get("id").equals(pid)) {
                                list2.add(map);
                            }
                        }
                    }
                }
                list2.addAll(list3);
                list1 = list2;
            }
        }

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        JSONArray jsonarray = JSONArray.parseArray(JSON.toJSONString(list1));
        macroLibraries.put("sid", _uc.getSessionId());
        macroLibraries.put("data", jsonarray);
        //区分属性点开编辑还是从过程设计器直接点编辑，然后获取属性
        macroLibraries.put("attrType", "1");//属性点开，编辑
        String template = "pal.pl.repository.designer.more.attribute.htm";
        List<String> selectIds = Lists.newArrayList();
        // The shape-config variant uses its own template and preselects the attributes already
        // imported for defaultCategory, or category when none is given, and this shape.
        if (type.equals("shapeConfigSelect")) {
            template = "pal.pl.manage.shape.config.more.attribute.htm";
            //如果有默认的类型，按默认的方法类型查找已经导入的属性
            if (StringUtils.isEmpty(defaultCategory)) {
                defaultCategory = category;
            }
            List<PALRepositoryShapeAttributeModel> shapeAttributeList = PALRepositoryShapeAttributeCache.getAttributeListByShapeName(wsId, defaultCategory, shapeName);
            if (shapeAttributeList.size() > 0) {
                for (PALRepositoryShapeAttributeModel model : shapeAttributeList) {
                    selectIds.add(model.getAttrId());
                }
            }
            macroLibraries.put("selectIds", JSONArray.parseArray(JSON.toJSONString(selectIds)));
        }
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal",
                template,
                macroLibraries);
    }

}
