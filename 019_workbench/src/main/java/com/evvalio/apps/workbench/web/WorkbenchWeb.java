/*
 * Serves the workbench pages and their data calls. It renders the main content page, the left
 * navigation, task list headers, delegation, batch approval, search and settings pages by merging
 * HTML templates, and it returns ResponseObject JSON for data requests. Each instance reads the
 * workbench configuration once, when it is constructed, and keeps it in confModel. Menu building,
 * counters, column headers and panel conditions all walk confModel's option models by 1-based
 * index. Task rows come from the Workbench DAO, and the IO grouping options appear only when the
 * iox app is installed and active and its per-dimension properties are true.
 */
package com.evvalio.apps.workbench.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.apps.workbench.eai.EAIBehaviorProfileManager;
import com.evvalio.apps.workbench.fullsearch.FullSearchTool;
import com.evvalio.apps.workbench.model.ColumnModel;
import com.evvalio.apps.workbench.model.ConditionModel;
import com.evvalio.apps.workbench.model.PanelModel;
import com.evvalio.apps.workbench.model.TaskoptionModel;
import com.evvalio.apps.workbench.model.WorkbenchConfModel;
import com.evvalio.apps.workbench.util.GetAppsListForESUtil;
import com.evvalio.apps.workbench.util.WorkbenchConfUtil;
import com.evvalio.apps.workbench.util.YijingUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.helper.FormSummaryHelper;
import com.evvalio.bpms.bpmn.engine.core.helper.TaskInstanceHelper;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.EAITaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.form.UserTaskCommentWeb;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.iox.cache.IoXCache;
import com.evvalio.bpms.commons.iox.model.IoXModel;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.org.util.OrgTreeJsonUtil;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilSerialize;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.APIErrorHander;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ProcessExecuteQuery;
import com.evvalio.sdk.local.api.util.SADUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most public methods take the caller's UserContext for the session id, the user id and permission
 * checks. A few read getContext() from ActionWeb instead, so a maintainer should check which
 * context a method actually uses before changing its signature.
 */
public class WorkbenchWeb extends ActionWeb {
	/**
	 * Shared DAO for delegation, task-data and task-operation calls. getMyTaskList and
	 * buildAllTypeTotals create their own Workbench instead of using this field.
	 */
	private Workbench workbench = new Workbench();
	private WorkbenchConfUtil confUtil = new WorkbenchConfUtil();
	/**
	 * Assigned once during construction and never reassigned in this class. Every page, counter
	 * and header built here reads this same model.
	 */
	private WorkbenchConfModel confModel = confUtil.getWorkbenchConf();
	// 每页显示的页数
	private int limit = confModel.getPage();
	/**
	 * App id of the iox add-on. Its installed and active state, and its isIOBD, isIOR, isIOS and
	 * isIOC properties, decide which grouping dimensions are offered.
	 */
	private String APPID_IOX = "com.evvalio.apps.addons.iox";

	/**
	 * Builds the main workbench page. When taskInstId names an existing task, the task itself
	 * overrides the requested boxName, so that the page opens on the right box. The remaining
	 * template values come from confModel, the app properties and the helper builders further
	 * down.
	 */
	public String showWorkBenchContent(UserContext me, String taskInstId, String boxName) {
		Map<String, List<EAITaskInstance>> eaiTaskInstanceMap = new HashMap<String, List<EAITaskInstance>>();
		Map<String, Object> macroLibraries = new LinkedHashMap<String, Object>();
		TaskInstance taskInstance = SDK.getTaskAPI().getTaskInstance(taskInstId);
		macroLibraries.put("eaiurl", "");
		if (taskInstance != null) {
			if (taskInstance instanceof HistoryTaskInstance) {
				boxName = "history";
				if (9 == taskInstance.getState()) {
					boxName = "notice";
				}
			} else {
				boxName = "todo";
				if (9 == taskInstance.getState()) {
					boxName = "unreadNotice";
				}
			}
			// For an EAI task, the behaviour class registered for the application named in ext1 is
			// asked for per-task behaviour. The "url" entry stored under this task's id becomes
			// eaiurl. A null answer leaves eaiurl as the empty string set earlier.
			if (taskInstance.isEAITask()) {
				String applicationName = taskInstance.getExt1();
				// The map is created fresh on each call, so the list passed to callBehaviorClass
				// holds exactly this one task.
				if (!eaiTaskInstanceMap.containsKey(applicationName)) {
					eaiTaskInstanceMap.put(applicationName, new ArrayList<EAITaskInstance>());
				}
				eaiTaskInstanceMap.get(applicationName).add(taskInstance.toEAITask());
				List<EAITaskInstance> eaiTaskInstances = eaiTaskInstanceMap.get(taskInstance.getExt1());
				Map<String, Map<String, String>> eaiTaskBehavior = EAIBehaviorProfileManager
						.callBehaviorClass(me, taskInstance.getExt1(), eaiTaskInstances);
				if (eaiTaskBehavior == null) {
					macroLibraries.put("eaiurl", "");
				} else {
					Map<String, String> map = eaiTaskBehavior.get(taskInstance.getId());
					String url = map.get("url");
					macroLibraries.put("eaiurl", url);
				}
			}
		}
		// The configured delegation process id is resolved through the cache. The template
		// receives the definition's id, or an empty string when the cache has no such model.
		ProcessDefinition delegationProcessDef = (ProcessDefinition) ProcessDefCache.getInstance()
				.getModel(confModel.getDelegationProcess());
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("navList", getNavList(me));
		macroLibraries.put("limit", limit);
		macroLibraries.put("openTarget", confModel.getOpenTarget());
		macroLibraries.put("timer", confModel.getRefreshTime());
		macroLibraries.put("DelegationProcess", delegationProcessDef == null ? "" : delegationProcessDef.getId());
		macroLibraries.put("groupMenu", getGroupMenu());
		macroLibraries.put("taskInstId", taskInstId);
		macroLibraries.put("boxName", boxName);
		// 流程中心更多风格
		macroLibraries.put("showMoreStyle", SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.workbench", "showMoreStyle", false));
		// 是否显示IO分组,权限
		if (isActiveIOX()) {
			macroLibraries.put("isAvailableIOBD",
					Boolean.parseBoolean(SDK.getAppAPI().getProperty(APPID_IOX, "isIOBD")));
			macroLibraries.put("isAvailableIOR", Boolean.parseBoolean(SDK.getAppAPI().getProperty(APPID_IOX, "isIOR")));
			macroLibraries.put("isAvailableIOS", Boolean.parseBoolean(SDK.getAppAPI().getProperty(APPID_IOX, "isIOS")));
			macroLibraries.put("isAvailableIOC", Boolean.parseBoolean(SDK.getAppAPI().getProperty(APPID_IOX, "isIOC")));
		} else {
			macroLibraries.put("isAvailableIOBD", "false");
			macroLibraries.put("isAvailableIOR", "false");
			macroLibraries.put("isAvailableIOS", "false");
			macroLibraries.put("isAvailableIOC", "false");
		}
		// Runs whether or not iox is active, so the four option lists are always present in the
		// template.
		getIOXData(macroLibraries);

		//设置待办中心是否使用新的任务处理页面，提供更加简洁的流程查看中心 start
		boolean todoTaskPageNew = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.workbench", "todoTaskPageNew", false);
		macroLibraries.put("todoTaskPageNewDisplay", todoTaskPageNew);
		//设置待办中心是否使用新的任务处理页面，提供更加简洁的流程查看中心 end

		//自定义查询项目 start
		List<String> boxNameList = Arrays.asList("todo", "unreadNotice", "history", "notice", "track");
		JSONArray comditionArr = new JSONArray();
		JSONObject obj = new JSONObject();
		StringBuilder customConditionHtml = new StringBuilder();
		for (String item : boxNameList) {
			String condition = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", item + "-CustomCondition");
			if (UtilString.isNotEmpty(condition)) {
				// The array is reset before parsing. If JSON.parseArray throws, the box then
				// contributes no rows instead of repeating rows from the previous box.
				comditionArr = new JSONArray();
				try {
					comditionArr = JSON.parseArray(condition);
				} catch (Exception e) {
				}
				for (int n = 0; n < comditionArr.size(); n++) {
					obj = comditionArr.getJSONObject(n);
					String fileName = obj.getString("fieldName");
					String title = obj.getString("title");
					String type = obj.getString("type");
					String compare = obj.getString("compare");
					String styles = "display:none";
					if (item.equals("todo")) {
						styles = "";
					}
					customConditionHtml.append("<tr class='custom-conditin " + item + "' datas='" + obj.toString()
					+ "' filedName='" + fileName + "' style='" + styles
					+ "'><td class=\"awsui-ux-title\">").append(title).append("</td>");
					// Type "text" gives a text box and "date" gives a datepicker formatted
					// yyyy-MM-dd HH:mm:ss. Any other type, including a missing one, falls through
					// to a number input.
					if ("text".equals(type)) {
						customConditionHtml.append("<td><input id='" + item + "_" + fileName
								+ "' type='text' style='width:264px'></td></tr>");
					} else if ("date".equals(type)) {
						customConditionHtml.append("<td><input id='" + item + "_" + fileName
								+ "' class=\"awsui-datepicker\" awsui-props=\"yyyy-MM-dd HH:mm:ss\" style='width:264px'></td></tr>");
					} else { // int 类型
						customConditionHtml.append("<td><input id='" + item + "_" + fileName
								+ "' type='number' style='width:264px'></td></tr>");
					}
				}
			}
		}
		macroLibraries.put("customCondition", customConditionHtml.toString());
		//自定义查询项目 end
        
		SADUtil.setTemplate(macroLibraries,2);
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.content.htm", macroLibraries);
	}

	/**
	 * Renders the task list frame for one box. The first page of rows is fetched at offset start,
	 * filtered by the conditions of the chosen panel. The header is then built from that same page
	 * data, so extension columns sent with the data show up as header cells.
	 */
	public String showTaskData(UserContext me, int boxType, String boxName, String menuID, String groupName,
							   int start, String taskInstId) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		Map<String, Object> macroLibraries = new LinkedHashMap<String, Object>();
		TaskInstance taskInstance = SDK.getTaskAPI().getTaskInstance(taskInstId);
		if (taskInstance != null) {
			macroLibraries.put("taskInstId", taskInstId);
			macroLibraries.put("processInstId", taskInstance.getProcessInstId());
			macroLibraries.put("openState", (!boxName.equals("history") && !boxName.equals("track"))
					? taskInstance.getState() + "" : "2");
		} else {
			macroLibraries.put("taskInstId", "");
			macroLibraries.put("processInstId", "");
			macroLibraries.put("openState", "");
		}
		// With an empty menuID this collects the natural conditions of the box. With a menuID it
		// takes the conditions of that one panel.
		Map<String, ConditionModel> customCondition = getExtensionPanelCondition(menuID, boxName, me);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("menuID", menuID);
		// The menuID also reaches the DAO through the extra-parameter map, alongside the condition
		// map.
		String firstPageData = getTaskeData(me, start, limit, boxName, groupName, customCondition, params);
		// 获取表头和col信息
		Map<String, StringBuffer> thAndCol = getThAndCol(boxType, boxName, firstPageData);
		macroLibraries.put("firstPageData", firstPageData);
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("titleTh", thAndCol.get("th").toString());
		macroLibraries.put("col", thAndCol.get("col").toString());
		// The comma-separated index string from getThAndCol becomes a list. For example,
		// "check,title" becomes ["check","title"], and the list is handed to the template inside a
		// ResponseObject.
		responseObject.put("thIndex", Arrays.asList(thAndCol.get("index").toString().split(",")));
		macroLibraries.put("thIndex", responseObject);

		macroLibraries.put("boxName", boxName);
		macroLibraries.put("menuID", menuID);
		// This local variable shadows the field of the same name and holds the same id.
		String APPID_IOX = "com.evvalio.apps.addons.iox";
		// 判断是否启用IO分组的是否是iox
		if (isActiveIOX()) {
			if (isAvailableIOBD()) {
				macroLibraries.put("iobdLabel", I18nRes.findValue(APPID_IOX, "IOBD"));
			}
			if (isAvailableIOR()) {
				macroLibraries.put("iorLabel", I18nRes.findValue(APPID_IOX, "IOR"));
			}
			if (isAvailableIOS()) {
				macroLibraries.put("iosLabel", I18nRes.findValue(APPID_IOX, "IOS"));
			}
			if (isAvailableIOC()) {
				macroLibraries.put("iocLabel", I18nRes.findValue(APPID_IOX, "IOC"));
			}
		}
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.task.htm", macroLibraries);
	}

	/**
	 * The delegation page is rendered with its first page of entries, starting at start and
	 * holding up to limit entries. It also gets the high-security switch and the current user's
	 * id, name, company and department.
	 */
	public String getDelegationPage(UserContext me, int start) {
		Map<String, Object> macroLibraries = new LinkedHashMap<String, Object>();
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("isHighSecurity", HighSecurity.isON());
		macroLibraries.put("delegationList", workbench.getDelegationList(me, start, limit));
		macroLibraries.put("delegationIfShowProcessNode",
				SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.workbench", "delegationIfShowProcessNode", true));
		macroLibraries.put("userId", me.getUID());
		macroLibraries.put("userName", me.getUserName());
		macroLibraries.put("userCompany", me.getCompanyModel().getName());
		macroLibraries.put("userDept", me.getDepartmentModel().getName());
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.delegation.htm", macroLibraries);
	}

	// 流程设置
	@SuppressWarnings("unchecked")
	public String getProcessSettingPage(UserContext me) {
		// Builds the process-center settings page. The saved sort rule is first refreshed with
		// current process names, and then a table is built with one row per panel that has a menu
		// id, each row with a button for setting its access.
		Map<String, Object> macroLibraries = new LinkedHashMap<String, Object>();
		macroLibraries.put("sid", me.getSessionId());
		// The saved rule is a JSON array of groups. Each group's "datas" array holds items whose
		// "value" is a process definition id.
		String datas = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "mobile_processCenter_sortRule");
		// 用流程当前版本的名称刷新已保存的排序数据
		if (UtilString.isNotEmpty(datas)) {
			JSONObject jsonObject = new JSONObject();
			JSONArray groups = JSONArray.parseArray(datas);
			if (groups != null) {
				for (int i = 0; i < groups.size(); i++) {
					JSONObject group = groups.getJSONObject(i);
					if (group != null) {
						if (group.containsKey("datas")) {
							JSONArray datasJa = group.getJSONArray("datas");
							if (datasJa != null) {
								for (int i1 = 0; i1 < datasJa.size(); i1++) {
									JSONObject item = datasJa.getJSONObject(i1);
									if (item != null) {
										if (item.containsKey("value")) {
											String processDefId = item.getString("value");
											ProcessDefinition model = (ProcessDefinition) ProcessDefCache
													.getInstance().getModel(processDefId);
											if (model != null) {
												String name = I18nRes.findValue(model.getAppId(), model.getName());

												// For a definition in status -1 or 0, every version
												// sharing its version id is listed and sorted by
												// status in descending order, and the first version
												// in status 1 or 0 supplies the name. For example,
												// statuses [-1,0,1] sort to [1,0,-1], so the name
												// comes from the version in status 1. If no version
												// qualifies, the name of the stored definition
												// stays.
												if (model.getVersionStatus() == -1
														|| model.getVersionStatus() == 0) {
													List<ProcessDefinition> pVersionList = ProcessDefCache
															.getInstance()
															.getListOfProcessVersion(model.getAppId(),
																	model.getVersionId());
													Collections.sort(pVersionList,
															new Comparator<ProcessDefinition>() {
														@Override
														public int compare(ProcessDefinition p1,
																ProcessDefinition p2) {
															// Subtracting p1's status from p2's status orders
															// the versions by status in descending order, so
															// status 1 comes before 0, and 0 comes before -1.
															return p2.getVersionStatus() - p1.getVersionStatus();
														}
													});
													// 取排序后第一个状态为1或0的版本名称
													for (ProcessDefinition p1 : pVersionList) {
														if (p1.getVersionStatus() == 1) {
															name = p1.getNameI18N();
															break;
														}

														if (p1.getVersionStatus() == 0) {
															name = p1.getNameI18N();
															break;
														}
													}
												}

												// Items whose process id is no longer in the cache
												// keep whatever name was saved before.
												item.put("name", name);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			jsonObject.put("groups", groups);
			datas = jsonObject.toString();
		}
		// When no rule has been saved, the page receives the JSON text "{}".
		macroLibraries.put("setDataList", UtilString.isEmpty(datas) ? "{}" : datas);
		StringBuilder html = new StringBuilder();
		int k = 0;
		// Option models are keyed from 1 to size. A missing key yields null, which fails the
		// instanceof check, so that slot is skipped.
		int size = confModel.getOptionModels().size() + 1;
		for (int i = 1; i < size; i++) {
			Map<Integer, Object> optionModels = confModel.getOptionModels();
			Object pmo = optionModels.get(i);
			if (pmo instanceof PanelModel) {
				PanelModel pm = (PanelModel) pmo;
				if (UtilString.isNotEmpty(pm.getMenuID())) {
					html.append("<tr>");
					// k counts only the rows that are rendered, so the row numbers stay
					// consecutive even when some panels have no menu id.
					html.append("<td style=\"text-align: center;\">").append(k + 1).append("</td>");
					html.append("<td>").append(I18nRes.findValue("com.evvalio.apps.workbench", getContext().getLanguage(),
							pm.getTitle())).append("</td>");
					// The button reads as the authorised label when the panel already has access
					// entries. Otherwise the key "acSetName" is looked up in the translations.
					String str = WorkbenchConfUtil.getWorkbenchACList(pm.getMenuID()).size() > 0
							? I18nRes.findValue("com.evvalio.apps.workbench", "已授权") : "acSetName";
					html.append("<td style=\"text-align: center;\"><button type=\"button\" class=\"acCls\" menuid=\"")
							.append(pm.getMenuID()).append("\" onclick=\"setAc('").append(pm.getMenuID())
							.append("')\">").append(I18nRes.findValue("com.evvalio.apps.workbench", str)).append("</button></td>");
					html.append("</tr>");
					k++;
				}
			}
		}
		// The access section is hidden when no panel has a menu id.
		macroLibraries.put("acShow", k == 0 ? "none" : "");
		macroLibraries.put("acHtml", html);
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.process.setting.htm", macroLibraries);
	}

	/**
	 * Stores datas exactly as sent, under the same property that getProcessSettingPage reads back.
	 */
	public String saveProcessSetting(UserContext me, String datas) {
		SDK.getAppAPI().setProperty("com.evvalio.apps.workbench", "mobile_processCenter_sortRule", datas);
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * The delegation methods that follow pass straight through to the Workbench DAO, which owns
	 * persistence and the shape of the JSON. getDelegationData adds only the configured page size.
	 */
	public String getDelegationProcessData(UserContext me, String type) {
		return workbench.getDelegationProcessData(me, type);
	}

	public String getDelegationData(UserContext me, int start) {
		return workbench.getDelegationList(me, start, limit);
	}

	/**
	 * Starts a delegation request process for the caller. The response starts out as an error.
	 * Without start permission it carries a warning naming the process. Otherwise an instance
	 * titled with the user name, the current date and localized text is created and started, and
	 * the form URL of the user's first step is returned.
	 */
	public String startDelegationProcess(UserContext me, String processDefId) {
		ResponseObject response = ResponseObject.newErrResponse();
		ProcessDefinition model = (ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId);
		String name = model.getName();
		boolean hasStartPermission = SDK.getPermAPI().havingStartProcessPermission(me.getUID(), model.getVersionId());
		// Permission is checked against the version id, not the id of this particular definition.
		if (!hasStartPermission) {
			response.warn(
					I18nRes.findValue("com.evvalio.apps.workbench", (I18nRes.findValue("com.evvalio.apps.workbench", "流程"))) + "：[" + (I18nRes.findValue("com.evvalio.apps.workbench",
							name)) + "]"
							+ (I18nRes.findValue("com.evvalio.apps.workbench", (I18nRes.findValue("com.evvalio.apps.workbench", "没有启动权限")))));
			return response.toString();
		}
		ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance(processDefId, me.getUID(),
				me.getUserName() + I18nRes.findValue("com.evvalio.apps.workbench", "于") + UtilDate.dateFormat(new Date())
				+ I18nRes.findValue("com.evvalio.apps.workbench", "创建的委托申请"));
		if (processInstance != null) {
			ProcessExecuteQuery processExecuteQuery = SDK.getProcessAPI().start(processInstance);
			List<TaskInstance> taskInstanceList = processExecuteQuery.fetchActiveTasks();
			TaskInstance taskInst = null;
			// Among the active tasks after start, a userTask whose target is the current context
			// user is kept. If several match, the last one in the list wins.
			for (TaskInstance taskInstance : taskInstanceList) {
				if (taskInstance.getActivityType().equals("userTask")) {
					if (taskInstance.getTarget().equals(getContext().getUID())) {
						taskInst = taskInstance;
					}
				}
			}
			String formMainURL = SDK.getFormAPI().getFormMainURL("", me.getSessionId(), processInstance.getId(),
					taskInst.getId(), "", taskInst.getState());
			// The ok response and the formMainURL are produced only when an instance was created.
			// Otherwise the error response from the start of the method is returned.
			response = ResponseObject.newOkResponse();
			response.put("formMainURL", formMainURL);
		}
		return response.toString();
	}

	public String getModifyDelegationPage(UserContext me, String delegationId) {
		return workbench.getDelegationJsonById(delegationId);
	}

	public String updateDelegation(UserContext me, String delegationId, String userIds, Date endTime,
			String applicantuserIdentity, String delegateuserIdentity) {
		return workbench.updateDelegation(me, delegationId, userIds, endTime, applicantuserIdentity,
				delegateuserIdentity);
	}

	public String saveDelegation(UserContext me, String applicantuser, String delegateuser, String delegateReason,
			String scopetype, JSONArray scopeArray, Date beginTime, Date endTime, String applicantuserIdentity,
			String delegateuserIdentity) {
		return workbench.saveDelegation(me, applicantuser, delegateuser, delegateReason, scopetype, scopeArray,
				beginTime, endTime, applicantuserIdentity, delegateuserIdentity);
	}

	public String removeDelegation(UserContext me, String ids) {
		return workbench.removeDelegation(me, ids);
	}

	public String deleteEAITask(UserContext me, String taskInstId) {
		return workbench.deleteEAITask(me, taskInstId);
	}

	public String tagReadEAITask(UserContext me, String taskInstId) {
		return workbench.tagReadEAITask(me, taskInstId);
	}

	public String removeTask(UserContext me, String ids, String title, String owner, Date begin, Date end) {
		return workbench.removeTask(me, ids, title, owner, begin, end);
	}

	/**
	 * Uses the same template as getDelegationPage but supplies only sid and the process-node flag,
	 * with no delegation list or user details.
	 */
	public String getUndoTaskPage(UserContext me) {
		// 构造返回对象
		Map<String, Object> macroLibraries = new LinkedHashMap<String, Object>();
		macroLibraries.put("sid", me.getSessionId());
		// 是否显示用户环节
		macroLibraries.put("delegationIfShowProcessNode",
				SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.workbench", "delegationIfShowProcessNode", true));
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.delegation.htm", macroLibraries);
	}

	/**
	 * Exceptions from the DAO are rethrown after passing through APIErrorHander.causeThrowable.
	 */
	public TaskInstance undoTask(UserContext me, String taskInstId, String undoReason) throws AWSAPIException {
		TaskInstance taskInstance = null;
		try {
			taskInstance = workbench.undoTask(me, taskInstId, undoReason);
		} catch (AWSAPIException e) {
			throw APIErrorHander.causeThrowable(e);
		}
		return taskInstance;
	}

	/**
	 * Any exception becomes the message of an error response instead of propagating to the caller.
	 */
	public String remindersTask(UserContext me, String processInstId, String type) {
		ResponseObject response = ResponseObject.newErrResponse();
		try {
			response = workbench.remindersTask(me, processInstId, type);
		} catch (Exception e) {
			response.msg(e.getMessage());
		}
		return response.toString();
	}

	/**
	 * When the DAO reports failure, the result is an error response with no message. When it
	 * succeeds, the result is ok with a localized success message.
	 */
	public String revocationProcess(UserContext me, String processInstId, String revocationReason) {
		ResponseObject response = ResponseObject.newErrResponse();
		if (workbench.revocationProcess(me, processInstId, revocationReason)) {
			response = ResponseObject.newOkResponse();
			response.msg(I18nRes.findValue("com.evvalio.apps.workbench","撤销成功"));
		}
		return response.toString();
	}

	/**
	 * Turns panel conditions into ConditionModels keyed by the panel's position and the
	 * condition's position. For example, the second condition of the panel at index 3 is stored as
	 * "extend3_1", or as "naturalExtend3_1" in the natural branch.
	 */
	public Map<String, ConditionModel> getExtensionPanelCondition(String menuID, String boxName, UserContext me) {
		Map<String, ConditionModel> extensionPanelCondition = new HashMap<String, ConditionModel>();
		// With no menuID, the natural conditions are merged across every panel whose extendType
		// equals boxName and which the user is allowed to access.
		if (UtilString.isEmpty(menuID)) {
			int size = confModel.getOptionModels().size() + 1;
			for (int i = 1; i < size; i++) {
				Map<Integer, Object> optionModels = confModel.getOptionModels();
				Object pmo = optionModels.get(i);
				if (pmo instanceof PanelModel) {
					PanelModel pm = (PanelModel) pmo;
					boolean isAc = WorkbenchConfUtil.checkWorkbenchAC(me, pm.getMenuID());
					// Panels the user may not access contribute nothing, so the result can be
					// empty even when the panels are configured.
					if (boxName.equals(pm.getExtendType()) && isAc) {
						if (pm.getNaturalCondition() != null) {
							JSONArray conds = pm.getNaturalCondition();
							int sizej = conds.size();
							for (int j = 0; j < sizej; j++) {
								JSONObject cond = conds.getJSONObject(j);
								ConditionModel cm = new ConditionModel();
								cm.setCompare(cond.getString("compare"));// 比较符
								cm.setFieldName(cond.getString("fieldName"));// 字段名
								cm.setType(cond.getString("type"));// 类型
								cm.setTitle(cond.getString("title"));// 提示名称
								cm.setValue(cond.getString("value"));// 默认值
								extensionPanelCondition.put("naturalExtend" + i + "_" + j, cm);
							}
						}
					}
				}
			}
			return extensionPanelCondition;
		} else {
			int size = confModel.getOptionModels().size() + 1;
			for (int i = 1; i < size; i++) {
				Map<Integer, Object> optionModels = confModel.getOptionModels();
				Object pmo = optionModels.get(i);
				if (pmo instanceof PanelModel) {
					PanelModel pm = (PanelModel) pmo;
					if (menuID.equals(pm.getMenuID())) {
						if (pm.getCondition() != null) {
							int sizej = pm.getCondition().size();
							for (int j = 0; j < sizej; j++) {
								JSONObject object = pm.getCondition().getJSONObject(j);
								ConditionModel cm = new ConditionModel();
								cm.setCompare(object.getString("compare"));// 比较符
								cm.setFieldName(object.getString("fieldName"));// 字段名
								cm.setType(object.getString("type"));// 类型
								cm.setTitle(object.getString("title"));// 提示名称
								cm.setValue(object.getString("value"));// 默认值
								extensionPanelCondition.put("extend" + i + "_" + j, cm);
							}
							return extensionPanelCondition;
						}
					}
				}
			}
			return extensionPanelCondition;
		}
	}

	/**
	 * Maps each panel that has both a menu id and an extend type to {extendType, condition}, with
	 * conditions keyed "extend<i>_<j>". A later panel with the same menu id replaces an earlier
	 * one.
	 */
	public Map<String, Map<String, Object>> getExtensionAllCondition(UserContext me) {
		Map<String, Map<String, Object>> allCondition = new HashMap<String, Map<String, Object>>();
		int size = confModel.getOptionModels().size() + 1;
		for (int i = 1; i < size; i++) {
			Map<Integer, Object> optionModels = confModel.getOptionModels();
			Object pmo = optionModels.get(i);
			if (pmo instanceof PanelModel) {
				PanelModel pm = (PanelModel) pmo;
				if (UtilString.isNotEmpty(pm.getMenuID()) && UtilString.isNotEmpty(pm.getExtendType())) {
					Map<String, ConditionModel> extensionPanelCondition = new HashMap<String, ConditionModel>();
					int sizej = pm.getCondition().size();
					for (int j = 0; j < sizej; j++) {
						JSONObject object = pm.getCondition().getJSONObject(j);
						ConditionModel cm = new ConditionModel();
						cm.setCompare(object.getString("compare"));// 比较符
						cm.setFieldName(object.getString("fieldName"));// 字段名
						cm.setType(object.getString("type"));// 类型
						cm.setTitle(object.getString("title"));// 提示名称
						cm.setValue(object.getString("value"));// 默认值
						extensionPanelCondition.put("extend" + i + "_" + j, cm);
					}
					Map<String, Object> node = new HashMap<String, Object>();
					node.put("extendType", pm.getExtendType());
					node.put("condition", extensionPanelCondition);
					allCondition.put(pm.getMenuID(), node);
				}
			}
		}
		return allCondition;
	}

	/**
	 * 获取表头th和col标签
	 * @param boxType
	 * @param boxName
	 * @param firstPageData
	 * @return
	 */
	public Map<String, StringBuffer> getThAndCol(int boxType, String boxName, String firstPageData) {
		// Builds three buffers: header cells, col width tags, and a comma list of lower-cased
		// column names in display order. Only task-option models have columns, so a panel without
		// a matching task option gives three empty buffers.
		Map<String, StringBuffer> map = new HashMap<String, StringBuffer>();
		StringBuffer th = new StringBuffer();
		StringBuffer col = new StringBuffer();
		StringBuffer index = new StringBuffer();

		// 从配置文件中获取显示信息
		Map<Integer, Object> optionModels = confModel.getOptionModels();
		// boxType is the key of an option model. A TaskoptionModel is used as it is. For a panel
		// that has a boxName, the task option whose type equals the boxName argument is used, and
		// if several match, the last one wins.
		Object model = optionModels.get(boxType);
		Object baseModel = null;
		boolean isUseTaskOptionModel = false;
		if (model instanceof TaskoptionModel) {
			baseModel = model;
			isUseTaskOptionModel = true;
		} else {
			// Every option that is not a TaskoptionModel is cast to PanelModel here.
			PanelModel panelModel = (PanelModel) model;
			if (UtilString.isNotEmpty(panelModel.getBoxName())) {
				for (int i = 1; i < optionModels.size() + 1; i++) {
					if (optionModels.get(i) instanceof TaskoptionModel) {
						if (((TaskoptionModel) optionModels.get(i)).getType().equals(boxName)) {
							isUseTaskOptionModel = true;
							baseModel = optionModels.get(i);
						}
					}
				}
			}
		}

		if (isUseTaskOptionModel) {
			TaskoptionModel taskoptionModel = (TaskoptionModel) baseModel;
			Map<Integer, ColumnModel> columns = taskoptionModel.getColumns();
			// 从首页数据中获取扩展列信息
			JSONArray data = UtilSerialize.parseArray(firstPageData);
			if (data.size() > 0) {
				try {
					JSONArray firstData = data.getJSONArray(0);
					for (int i = 0; i < firstData.size(); i++) {
						JSONObject object = firstData.getJSONObject(i);
						if (object.containsKey("msg") && "extendColumn".equals(object.getString("msg"))) {
							JSONObject extendJson = object.getJSONObject("data");
							if (extendJson != null) {
								Set<String> keys = extendJson.keySet();
								for (String key : keys) {
									ColumnModel columnModel = JSON.parseObject(extendJson.getString(key),
											ColumnModel.class);
									if (columnModel != null) {
										// Parsed columns are put into the map returned by
										// getColumns, keyed by their index, so an extension column
										// with an existing index replaces the configured one.
										columns.put(columnModel.getIndex(), columnModel);
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}

			}

			// Sorting the keys makes the display order follow the column index rather than the
			// order of the map.
			List<Integer> listIndex = new ArrayList<Integer>(columns.keySet());
			Collections.sort(listIndex);
			for (Integer i : listIndex) {
				ColumnModel column = columns.get(i);
				if (column != null) {
					if (!column.isHidden()) {
						String columnWidth = column.getWidth();
						// The CHECK column gets a select-all checkbox header, and its index token
						// is "check".
						if (column.getName().equals("CHECK")) {
							th.append("<th><input class='awsui-checkbox check-group'  type='checkbox'/></th>");
							index.append("," + column.getName().trim().toLowerCase());
						} else {
							// The title prefix "icon|" is removed from the header text and moved
							// onto the index token. For example, title "icon|Level" with name
							// "Urgency" gives header <I18N#Level> and token "icon|urgency".
							if (column.getTitle().startsWith("icon|")) {
								th.append("<th><I18N#" + column.getTitle().substring(5) + "></th>");
								index.append(",icon|" + column.getName().trim().toLowerCase());
							} else {
								th.append("<th><I18N#" + column.getTitle() + "></th>");
								index.append("," + column.getName().trim().toLowerCase());
							}
						}
						// The same width is used as width, min-width and max-width, which fixes
						// the size of the column.
						col.append("<col align='center' style='width:" + columnWidth + ";min-width:" + columnWidth
								+ ";max-width:" + columnWidth + "'/>");
					}
				}
			}
		}

		// Removes the leading comma. For example, ",check,title" becomes "check,title". An empty
		// buffer stays empty, because the end of the replace range is clamped to its length.
		index.replace(0, 1, "");
		map.put("th", th);
		map.put("col", col);
		map.put("index", index);
		return map;
	}

	private void buildAllTypeTotals(UserContext me, Map<String, Long> totalMap) {
		Map<Integer, Object> optionModels = confModel.getOptionModels();
		Workbench wk = new Workbench();
		for (int i = 1; i < optionModels.size() + 1; i++) {
			if (optionModels.get(i) instanceof PanelModel) {
				PanelModel panelModel = (PanelModel) optionModels.get(i);
				if (!panelModel.isHidden()) {
					// Hidden panels, and panels the user may not access, get no count, so their
					// bubble stays blank.
					boolean isAc = WorkbenchConfUtil.checkWorkbenchAC(me, panelModel.getMenuID());
					if (isAc) {
						if ("todo".equals(panelModel.getExtendType())) {
							// Each count is filtered by the panel's own conditions, looked up
							// through its menu id.
							totalMap.put(panelModel.getMenuID(), wk.getNoreadTaskCount(me,
									getExtensionPanelCondition(panelModel.getMenuID(), panelModel.getBoxName(), me)));
						} else if ("unreadNotice".equals(panelModel.getExtendType())) {
							totalMap.put(panelModel.getMenuID(), wk.getNoreadNoticeCount(me,
									getExtensionPanelCondition(panelModel.getMenuID(), panelModel.getBoxName(), me)));
						}
					}
				}
			} else {
				// Every option that is not a PanelModel is cast to TaskoptionModel.
				TaskoptionModel taskoptionModel = (TaskoptionModel) optionModels.get(i);
				if (!taskoptionModel.isHidden()) {
					if (taskoptionModel.getType().equals("todo")) {
						// The suffix keeps type keys apart from menu-id keys in the same map.
						// getNavList reads the counts back with the same suffix.
						totalMap.put(taskoptionModel.getType() + "_count_keybywzw",
								wk.getNoreadTaskCount(me, getExtensionPanelCondition(null, taskoptionModel.getType(), me)));
					} else if (taskoptionModel.getType().equals("unreadNotice")) {
						totalMap.put(taskoptionModel.getType() + "_count_keybywzw", wk.getNoreadNoticeCount(me,
								getExtensionPanelCondition(null, taskoptionModel.getType(), me)));
					}
				}
			}
		}
	}

	/**
	 * 获取左侧导航菜单
	 * @param me
	 * @return
	 */
	public String getNavList(UserContext me) {
		// Builds the left navigation as a <ul>. Each visible menu becomes an <li> whose url, cmd,
		// boxType and boxName attributes drive the page script.
		StringBuilder navList = new StringBuilder();
		Map<Integer, Object> optionModels = confModel.getOptionModels();
		String[] naturalMenus = { "todo", "history", "draft", "track", "notice", "unreadNotice" };
		// Counts are computed only when ready_showTotal is true. Otherwise every bubble stays
		// empty.
		boolean showTotal = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.workbench", "ready_showTotal", false);
		// 统计未读任务和未阅通知的数量，没有统计的菜单显示为空
		Map<String, Long> totalMap = new HashMap<String, Long>();
		if (showTotal) {
			buildAllTypeTotals(me, totalMap);
		}
		navList.append("<ul class='normal'>");

		// Unless startup-hidden is set, a "start process" entry with boxtype 0 comes first.
		boolean isStartupHidden = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.workbench", "startup-hidden", false);
		if (!isStartupHidden) {
			// 添加发起流程
			String startupUrl = "./w?sid=" + me.getSessionId() + "&cmd=com.evvalio.apps.workbench_startup_home_page";
			String startupBoxName = "startUp";
			String startupIconFontCode = "&#xe806;";
			navList.append("<li url='" + startupUrl + "' target='mainframe' cmd='' boxtype='0' boxname='" + startupBoxName + "'>");
			navList.append("<div class='nav-left'>");
			navList.append("<span class='icon-20'><i class='awsui-iconfont'>" + startupIconFontCode + "</i></span>");
			navList.append("<span class='navBox navTitleBox' style='display: inline;'><I18N#发起流程></span>");
			navList.append("</div><div class='nav-right'>");
			navList.append("</div></li>");
		}
		for (int i = 1; i < optionModels.size() + 1; i++) {
			// Only the option at index 1 is marked active with id lTask. If that option is hidden,
			// no entry carries the active class.
			String classStr = i == 1 ? " class='active'" : "";
			String indexId = i == 1 ? " id='lTask' " : "";
			if (optionModels.get(i) instanceof PanelModel) {
				PanelModel panelModel = ((PanelModel) optionModels.get(i));
				boolean isAc = WorkbenchConfUtil.checkWorkbenchAC(me, panelModel.getMenuID());
				if (!panelModel.isHidden()) {
					String cmd = "";
					// A panel titled "委托设置" opens the delegation page. A panel whose extend type
					// is one of the natural box names uses the shared task command. Any other
					// panel uses its own cmd.
					if (panelModel.getTitle().equals("委托设置")) {
						cmd = "com.evvalio.apps.workbench_delegation_main";
					} else if (panelModel.getExtendType() != null
							&& Arrays.asList(naturalMenus).contains(panelModel.getExtendType())) {
						cmd = "com.evvalio.apps.workbench_task";
					} else {
						cmd = panelModel.getCmd();
					}
					String boxName = panelModel.getTitle();
					// boxName defaults to the panel title, and a configured boxName takes
					// precedence over it.
					if (UtilString.isNotEmpty(panelModel.getBoxName())) {
						boxName = panelModel.getBoxName();
					}
					// The processSet entry is shown only to super masters and system masters.
					// Every other panel is shown to every user who reaches this point.
					if (!"processSet".equals(boxName) || GradeSecurityUtil.isSuperMaster(me.getUID())
							|| GradeSecurityUtil.isSystemMaster(me.getUID())) {

						// The panel URL goes through the rule API's @-script evaluation for the
						// current context before it is written into the url attribute.
						String url = SDK.getRuleAPI().executeAtScript(panelModel.getUrl(), getContext());
						String menuIDattr = panelModel.getMenuID() == null ? ""
								: "menuID='" + panelModel.getMenuID() + "'";
						navList.append("<li " + indexId + classStr + menuIDattr + " url='" + url + "' target='"
								+ panelModel.getTarget() + "' cmd='" + cmd + "'  boxType='" + panelModel.getIndex()
								+ "'  boxName='" + boxName + "'>");
						navList.append("<div class='nav-left'>");
						// An icon value starting with "&#" is shown as a glyph of the icon font.
						// Any other value, including an empty one, becomes a 20px background
						// image, with icon and simpleicon attributes for the alternative look.
						if (!UtilString.isEmpty(panelModel.getIcon())) {
							if (panelModel.getIcon().startsWith("&#")) {
								navList.append("<span class='icon-20'><i class='awsui-iconfont'>"
										+ panelModel.getIcon() + "</i></span>");
							} else {
								navList.append("<span class='icon-20 nav-panel' style='background:url(" + panelModel.getIcon()
										+ ");width:20px;height:20px;margin:0 8px 0 7px;' icon ='url(" + panelModel.getIcon()
										+ ")' simpleicon='url(" + panelModel.getSimpleIcon() + ")'></span>");
							}
						} else {
							navList.append("<span class='icon-20 nav-panel' style='background:url(" + panelModel.getIcon()
									+ ");width:20px;height:20px;margin:0 8px 0 7px;' icon ='url(" + panelModel.getIcon()
									+ ")' simpleicon='url(" + panelModel.getSimpleIcon() + ")'></span>");
						}
						navList.append(
								"<span class='navBox navTitleBox'><I18N#" + panelModel.getTitle() + "></span>");
						navList.append("</div>");
						navList.append("<div class='nav-right'>");
						if ("todo".equals(panelModel.getExtendType())) {
							navList.append("<span class='" + "operation bubble-" + boxName + "' title='<I18N#"
									+ I18nRes.findValue("com.evvalio.apps.workbench", "未读任务") + ">'>")
							.append(totalMap.get(panelModel.getMenuID()) == null ? ""
									: totalMap.get(panelModel.getMenuID()))
							.append("</span>");
						} else if ("unreadNotice".equals(panelModel.getExtendType())) {
							navList.append("<span class='" + "operation bubble-" + boxName + "' title='<I18N#"
									+ I18nRes.findValue("com.evvalio.apps.workbench", "未阅通知") + ">'>")
							.append(totalMap.get(panelModel.getMenuID()) == null ? ""
									: totalMap.get(panelModel.getMenuID()))
							.append("</span>");
						}
						navList.append("</div>").append("</li>");
					}
				}
			} else {
				// For a task option, boxType is its position i in the option models, and both
				// sysid and boxName are its type.
				TaskoptionModel taskoptionModel = ((TaskoptionModel) optionModels.get(i));
				if (!taskoptionModel.isHidden()) {
					navList.append("<li " + indexId + classStr + " target='mainframe' cmd='"
							+ "com.evvalio.apps.workbench_task" + "' sysid='" + taskoptionModel.getType()
							+ "'  boxType='" + i + "' boxName='" + taskoptionModel.getType() + "'>");
					String type = taskoptionModel.getType();
					// 设置左侧样式的icon图标样式
					if (type.equals("todo")) {
						navList.append("<div class='nav-left'><span class='icon-20' >"
								+ "<i class='awsui-iconfont'>&#xe831;</i></span><span class='"
								+ "navBox navTitleBox'><I18N#" + taskoptionModel.getTypeName() + "></span>" + "</div>");
					} else if (type.equals("unreadNotice")) {
						navList.append("<div class='nav-left'><span class='icon-20' >"
								+ "<i class='awsui-iconfont'>&#xe763;</i></span><span class='"
								+ "navBox navTitleBox'><I18N#" + taskoptionModel.getTypeName() + "></span>" + "</div>");
					} else if (type.equals("history")) {
						navList.append("<div class='nav-left'><span class='icon-20' >"
								+ "<i class='awsui-iconfont' style='font-size:15px;'>&#xea71;</i></span><span class='"
								+ "navBox navTitleBox'><I18N#" + taskoptionModel.getTypeName() + "></span>" + "</div>");
					} else if (type.equals("notice")) {
						navList.append("<div class='nav-left'><span class='icon-20' >"
								+ "<i class='awsui-iconfont'>&#xe71f;</i></span><span class='"
								+ "navBox navTitleBox'><I18N#" + taskoptionModel.getTypeName() + "></span>" + "</div>");
					} else if (type.equals("track")) {
						navList.append("<div class='nav-left'><span class='icon-20' >"
								+ "<i class='awsui-iconfont'>&#xe7e6;</i></span><span class='"
								+ "navBox navTitleBox'><I18N#" + taskoptionModel.getTypeName() + "></span>" + "</div>");
					}
					navList.append("<div class='nav-right'>");
					if (taskoptionModel.getType().equals("todo")) {
						navList.append("<span class='" + "operation bubble-" + taskoptionModel.getType()
						+ "' title='<I18N#" + I18nRes.findValue("com.evvalio.apps.workbench", "未读任务") + ">'>")
						.append(totalMap.get(taskoptionModel.getType() + "_count_keybywzw") == null ? ""
								: totalMap.get(taskoptionModel.getType() + "_count_keybywzw"))
						.append("</span>");
					} else if (taskoptionModel.getType().equals("unreadNotice")) {
						navList.append("<span class='" + "operation bubble-" + taskoptionModel.getType()
						+ "' title='<I18N#" + I18nRes.findValue("com.evvalio.apps.workbench", "未阅通知") + ">'>")
						.append(totalMap.get(taskoptionModel.getType() + "_count_keybywzw") == null ? ""
								: totalMap.get(taskoptionModel.getType() + "_count_keybywzw"))
						.append("</span>");
					}
					navList.append("</div>");
					navList.append("</li>");
				}
			}
		}
		navList.append("</ul>");
		return navList.toString();
	}

	/**
	 * Both overloads pass blank title and owner filters, null dates and blank IO filters, so only
	 * the box, the grouping and the conditions narrow the rows.
	 */
	public String getTaskeData(UserContext me, int start, int limit, String boxName, String groupName,
							   Map<String, ConditionModel> customCondition) {
		return workbench.getTaskData(me, confModel, start, limit, boxName, groupName, "", "", null, null, "", "", "", "",
				customCondition);
	}

	public String getTaskeData(UserContext me, int start, int limit, String boxName, String groupName,
							   Map<String, ConditionModel> customCondition, Map<String, Object> extendParams) {

		return workbench.getTaskData(me, confModel, start, limit, boxName, groupName, "", "", null, null, "", "", "", "",
				customCondition, extendParams);

	}

	/**
	 * The search overloads always page with the configured limit. The caller supplies only the
	 * offset start.
	 */
	public String getSearchData(UserContext me, int start, String boxName, String groupName, String title, String owner,
								Date begin, Date end, String iobd, String ior, String ios, String ioc,
								Map<String, ConditionModel> customCondition) {

		return workbench.getTaskData(me, confModel, start, limit, boxName, groupName, title, owner, begin, end, iobd,
				ior, ios, ioc, customCondition);

	}

	public String getSearchData(UserContext me, int start, String boxName, String groupName, String title, String owner,
								Date begin, Date end, String iobd, String ior, String ios, String ioc,
								Map<String, ConditionModel> customCondition, Map<String, Object> extendParams) {

		return workbench.getTaskData(me, confModel, start, limit, boxName, groupName, title, owner, begin, end, iobd,
				ior, ios, ioc, customCondition, extendParams);

	}

	/**
	 * 获取分组信息
	 * @return
	 */
	public String getGroupMenu() {
		// Each <li> lists in its class the boxes where that grouping applies. For example,
		// stateGroup carries only "track", and processInstNameGroup carries only "history".
		// noGroup starts active.
		StringBuffer groupMenu = new StringBuffer();
		groupMenu.append("<ul id='more-contextmenu' class='awsui-menu'>");
		groupMenu.append("<li id='noGroup' class='" + "group-li todo track history active" + "' <a href='#'><I18N#"
				+ I18nRes.findValue("com.evvalio.apps.workbench", "不分组") + "></a></li>");
		groupMenu.append("<li id='typeGroup' class='" + "group-li todo track history" + "' <a href='#'><I18N#"
				+ I18nRes.findValue("com.evvalio.apps.workbench", "按类型分组") + "></a></li>");
		groupMenu.append("<li id='createUserGroup' class='" + "group-li todo history" + "' <a href='#'><I18N#"
				+ I18nRes.findValue("com.evvalio.apps.workbench", "按任务创建人分组") + "></a></li>");
		groupMenu.append("<li id='createUserDeptGroup' class='" + "group-li todo history" + "' <a href='#'><I18N#"
				+ I18nRes.findValue("com.evvalio.apps.workbench", "按任务创建人所在部门分组") + "></a></li>");
		groupMenu.append("<li id='processInstNameGroup' class='" + "group-li history" + "' <a href='#'><I18N#"
				+ I18nRes.findValue("com.evvalio.apps.workbench", "按实例名分组") + "></a></li>");
		groupMenu.append("<li id='priorityGroup' class='" + "group-li todo history" + "' <a href='#'><I18N#"
				+ I18nRes.findValue("com.evvalio.apps.workbench", "按优先级分组") + "></a></li>");
		groupMenu.append("<li id='stateGroup' class='" + "group-li track" + "' <a href='#'><I18N#"
				+ I18nRes.findValue("com.evvalio.apps.workbench", "按状态分组") + "></a></li>");

		// The IO groupings are added only when iox is active and the matching property is true,
		// the same rule that showTaskData uses for its labels.
		if (isActiveIOX()) {
			if (isAvailableIOBD()) {
				groupMenu.append("<li id='iobdGroup' class='" + "group-li todo track history" + "' <a href='#'><I18N#"
						+ I18nRes.findValue("com.evvalio.apps.workbench", "按业务域分组") + "></a></li>");
			}

			if (isAvailableIOR()) {
				groupMenu.append("<li id='iorGroup' class='" + "group-li todo track history" + "' <a href='#'><I18N#"
						+ I18nRes.findValue("com.evvalio.apps.workbench", "按组织区域分组") + "></a></li>");
			}

			if (isAvailableIOS()) {
				groupMenu.append("<li id='iosGroup' class='" + "group-li todo track history" + "' <a href='#'><I18N#"
						+ I18nRes.findValue("com.evvalio.apps.workbench", "按系统分组") + "></a></li>");
			}

			if (isAvailableIOC()) {
				groupMenu.append("<li id='iocGroup' class='" + "group-li todo track history" + "' <a href='#'><I18N#"
						+ I18nRes.findValue("com.evvalio.apps.workbench", "自定义分组") + "></a></li>");
			}
		}

		groupMenu.append("</ul>");
		return groupMenu.toString();
	}

	/**
	 * Both checks must hold. An add-on that is installed but inactive counts as unavailable.
	 */
	private boolean isActiveIOX() {
		return SDK.getAppAPI().isInstalled(APPID_IOX) && SDK.getAppAPI().isActive(APPID_IOX);
	}

	private boolean isAvailableIOBD() {
		// Boolean.parseBoolean returns true only for "true", ignoring case. A missing property
		// gives false.
		return Boolean.parseBoolean(SDK.getAppAPI().getProperty(APPID_IOX, "isIOBD"));
	}

	private boolean isAvailableIOS() {
		return Boolean.parseBoolean(SDK.getAppAPI().getProperty(APPID_IOX, "isIOS"));
	}

	private boolean isAvailableIOR() {
		return Boolean.parseBoolean(SDK.getAppAPI().getProperty(APPID_IOX, "isIOR"));
	}

	private boolean isAvailableIOC() {
		return Boolean.parseBoolean(SDK.getAppAPI().getProperty(APPID_IOX, "isIOC"));
	}

	/**
	 * For each of the types IOBD, IOR, IOS and IOC, builds a JSON array of {value: id, text: id
	 * translated into the context language} and stores it under iobdData, iorData, iosData or
	 * iocData.
	 */
	private void getIOXData(Map<String, Object> macroLibraries) {
		JSONArray ja = new JSONArray();
		List<IoXModel> list = IoXCache.getListOfType("IOBD");
		for (IoXModel ioXModel : list) {
			JSONObject obj = new JSONObject();
			obj.put("value", ioXModel.getId());
			obj.put("text", I18nRes.findValue(APPID_IOX, this.getContext().getLanguage(), ioXModel.getId()));
			ja.add(obj);
		}
		macroLibraries.put("iobdData", ja.toString());

		ja = new JSONArray();
		list = IoXCache.getListOfType("IOR");
		for (IoXModel ioXModel : list) {
			JSONObject obj = new JSONObject();
			obj.put("value", ioXModel.getId());
			obj.put("text", I18nRes.findValue(APPID_IOX, this.getContext().getLanguage(), ioXModel.getId()));
			ja.add(obj);
		}
		macroLibraries.put("iorData", ja.toString());

		ja = new JSONArray();
		list = IoXCache.getListOfType("IOS");
		for (IoXModel ioXModel : list) {
			JSONObject obj = new JSONObject();
			obj.put("value", ioXModel.getId());
			obj.put("text", I18nRes.findValue(APPID_IOX, this.getContext().getLanguage(), ioXModel.getId()));
			ja.add(obj);
		}
		macroLibraries.put("iosData", ja.toString());
		ja = new JSONArray();
		list = IoXCache.getListOfType("IOC");
		for (IoXModel ioXModel : list) {
			JSONObject obj = new JSONObject();
			obj.put("value", ioXModel.getId());
			obj.put("text", I18nRes.findValue(APPID_IOX, this.getContext().getLanguage(), ioXModel.getId()));
			ja.add(obj);
		}
		macroLibraries.put("iocData", ja.toString());
	}

	public String getEAIBatchTaskWin(UserContext me, String taskIds, List<String> taskIdVector) {
		String encodedTaskIds;
		try {
			// UTF-8 is always supported by the JVM, so the catch only rewraps an exception that
			// cannot occur. The encoding lets the space-separated ids travel as a single query
			// value.
			encodedTaskIds = URLEncoder.encode(taskIds, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		String url = "/workflow/login.wf?sid=#sid5&cmd=My_WorkBoxCard_BatchTaskWin&taskIds=" + encodedTaskIds;
		// The rule API evaluates the @-script wrapped around the URL for this user. The result is
		// either a URL or one of the err_ codes checked below, each of which gets its own alert
		// page.
		url = SDK.getRuleAPI().executeAtScript("@AWS5WebURL(" + url + ")", me);
		if (url.equals("err_not_find_user")) {
			AppContext app = SDK.getAppAPI().getAppContext("com.evvalio.apps.aws52");
			return AlertWindow.getPage(app.getName(), "该用户在AWS5.2平台中不存在", app.getIcon96Url(this.getContext()));
		}
		if (url.equals("err_user_disabled")) {
			AppContext app = SDK.getAppAPI().getAppContext("com.evvalio.apps.aws52");
			return AlertWindow.getPage(app.getName(), "该用户在AWS5.2平台中已被注销", app.getIcon96Url(this.getContext()));
		}
		if (url.equals("err_user_ip_invalidate")) {
			AppContext app = SDK.getAppAPI().getAppContext("com.evvalio.apps.aws52");
			return AlertWindow.getPage(app.getName(), "该用户的IP地址超出AWS5.2平台的安全限定",
					app.getIcon96Url(this.getContext()));
		}
		if (url.equals("err_user_locked")) {
			AppContext app = SDK.getAppAPI().getAppContext("com.evvalio.apps.aws52");
			return AlertWindow.getPage(app.getName(), "该用户在AWS5.2平台中已被暂时锁定", app.getIcon96Url(this.getContext()));
		}
		if (url.equals("err_not_create_session")) {
			AppContext app = SDK.getAppAPI().getAppContext("com.evvalio.apps.aws52");
			return AlertWindow.getPage(app.getName(), "配置或网络错误，服务暂不可用", app.getIcon96Url(this.getContext()));
		}
		// On success, the page sets a flag on the grandparent window inside try/catch, so a
		// missing frame is ignored, and then navigates to the resolved URL.
		return "<script>try{parent.parent.aws52WebEnable=true;}catch(e){}window.location='" + url + "';</script>";
	}

	/**
	 * Turns the form summary of a task into lines of the form "key:  value", with the key in grey,
	 * joined by <br/>. A null or empty summary yields an empty builder. With pc set, the currently
	 * open span is closed and a new one is opened first, so the caller must already be inside a
	 * span.
	 */
	public static StringBuilder getBatchSummary(TaskInstance taskInstance, boolean pc) {
		Map<String, Object> js = FormSummaryHelper.getSummary(taskInstance);
		StringBuilder sb = new StringBuilder();
		if (js != null && js.size() > 0) {
			if (pc) {
				sb.append("</span><span>");
				sb.append("<br/>");
			}
			List<String> x = new ArrayList<String>();
			for (Map.Entry<String, Object> e : js.entrySet()) {
				x.add("<font style='color:#9297A3;' >" + e.getKey() + ":&nbsp;&nbsp;</font>" + e.getValue());
			}
			sb.append("<br/><font style='font-size: 13px;font-weight: normal;'>" + UtilString.join(x, "<br/>")
			+ "</font>");
		}
		return sb;
	}

	/**
	 * Renders the batch approval page. Ids are separated by spaces. If the first id is shorter
	 * than 32 characters, the whole batch is handed to the EAI path. For each id that resolves to
	 * an active task, a block is rendered with its title, summary, buttons and comment form. Ids
	 * without an active task are skipped.
	 */
	public String getBatchTaskWin(UserContext me, String taskIds) {
		StringBuilder listHtml = new StringBuilder();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		taskIds = taskIds.trim();
		List<String> taskIdVector = new UtilString(taskIds).split(" ");
		// Only the first id is checked. For example, "a1 b2" goes to getEAIBatchTaskWin even if b2
		// is a full process task id.
		if (taskIdVector.get(0).length() < 32) {
			return getEAIBatchTaskWin(me, taskIds, taskIdVector);
		}
		ProcessRuntimeDaoFactory.createProcessInstance();
		StringBuilder batchTaskData = new StringBuilder();
		UserTaskCommentWeb utcw = new UserTaskCommentWeb();
		for (int i = 0; i < taskIdVector.size(); i++) {
			String taskId = taskIdVector.get(i);
			String securityTip = "";

			TaskInstance taskInstance = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfActive(taskId);
			if (taskInstance != null) {
				UserTaskModel stepModel = ProcessDefUtil.getUserTaskModel(taskInstance.getProcessDefId(),
						taskInstance.getActivityDefId());
				ProcessDefinition processDef = ProcessDefCache.getInstance().get(taskInstance.getProcessDefId());
				if (processDef.isSecurityLayer()) {
					SDK.getProcessAPI().getInstanceById(taskInstance.getProcessInstId());
					if (!UtilString.isEmpty(securityTip)) {
						securityTip = I18nRes.findValue("com.evvalio.apps.workbench", "对不起此流程需要级别的安全身份",
								"[" + securityTip + "]");
					}

				}
				UserTaskModel usertask = UserTaskDefUtil.getModel(taskInstance.getProcessDefId(), stepModel.getId());
				// Opinion option 2 hides the button that synchronises comments. Every other value
				// shows it.
				int opinionOption = usertask.getOpinionOption();
				String synchroMsgDis = "block";
				if (opinionOption == 2) {
					synchroMsgDis = "none";
				}
				// The first block lacks the "other" class, so the stylesheet can tell it apart
				// from the blocks that follow.
				if (i == 0) {
					listHtml.append("<div class=\"taskDiv ").append(UtilString.isEmpty(securityTip) ? "" : "noSecurity")
					.append("\">");
				} else {
					listHtml.append("<div class=\"taskDiv other ")
					.append(UtilString.isEmpty(securityTip) ? "" : "noSecurity").append("\">");
				}
				listHtml.append("<table width=\"100%\" class=\"awsui-ux\">");
				listHtml.append("\t<colgroup>");
				listHtml.append("\t<col class=\"colc\"/>");
				listHtml.append("\t<col/>");
				listHtml.append("\t</colgroup>");
				listHtml.append("\t<tr>");
				listHtml.append("\t    <td colspan=\"2\">");
				listHtml.append("\t\t<div class=\"titleDiv\">");
				// Clicking the title opens the form for this process instance, task id and state.
				// The summary is appended inside the same span.
				listHtml.append("\t\t    <span class=\"titlespan\" onclick=\"openForm('")
				.append(taskInstance.getProcessInstId()).append("','").append(taskInstance.getId())
				.append("','").append(taskInstance.getState()).append("')\" title=\"")
				.append(taskInstance.getTitle()).append("\">").append(taskInstance.getTitle())
				.append(getBatchSummary(taskInstance, true)).append("</span>");
				// 无安全提示时显示跟踪入口
				if (UtilString.isEmpty(securityTip)) {
					listHtml.append("\t\t    <a onclick=\"openTrack('")
					.append(taskInstance.getProcessInstId())
					.append("');return false;\"><span class=\"icon-16 icon-track\" awsui-qtip=\""
							+ I18nRes.findValue("com.evvalio.apps.workbench", "跟踪") + "\"></span></a>");
				}

				listHtml.append("<input type='button' class='button' style='float:right;margin-bottom:5px;' value='"
						+ I18nRes.findValue("com.evvalio.apps.workbench", "查看表单") + "' onclick=\"openForm('"
						+ taskInstance.getProcessInstId() + "','" + taskInstance.getId() + "','"
						+ taskInstance.getState() + "')\">");

				listHtml.append("<input onclick='synchroMsg(this);return false;' style='float:right;"
						+ "margin-bottom:5px;display:" + synchroMsgDis + ";' type='button' class='button' " + "value='"
						+ I18nRes.findValue("com.evvalio.apps.workbench", "同步意见留言") + "'>");
				listHtml.append("\t\t</div>");
				listHtml.append("\t    </td>");
				listHtml.append("\t</tr>");

				// With no security tip, the role selector and the comment form are rendered.
				// Otherwise only the tip is shown.
				if (UtilString.isEmpty(securityTip)) {
					boolean isHavingMapping = UserMapCache.getMapListOfUser(me.getUID()).size() > 0;
					boolean isSelectRole = Boolean
							.parseBoolean(AWSPortalConf.getProperty("select.role.complete.task"));
					// The role selector appears only when the process does not ignore mapped-role
					// selection, the portal property select.role.complete.task is true, and the
					// user has at least one mapping.
					if (!processDef.isIgnoreMapRoleSelect() && isSelectRole && isHavingMapping) {
						listHtml.append("<tr><td colspan=\"2\">");
						listHtml.append(
								this.getCompleteTaskDialogSelectRolePage(me, processDef.getId(), taskId));
						listHtml.append("</tr></td>");
					}
					TaskCommentTempModel taskCommentTempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp()
							.getInstanceByTask(taskInstance.getId());
					listHtml.append(utcw.getCommentHtml(me, taskInstance, taskCommentTempModel, stepModel.getId(),
							false, 0, i, false));
				} else {
					listHtml.append("<tr><td colspan=\"2\">");
					listHtml.append(securityTip);
					listHtml.append("</tr></td>");
				}

				listHtml.append("    </table>");
				listHtml.append("</div>");
			}
		}
		macroLibraries.put("BatchTaskData", batchTaskData.toString());
		macroLibraries.put("list", listHtml.toString());
		macroLibraries.put("sid", me.getSessionId());
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.batchPage.htm", macroLibraries);
	}

	/**
	 * Builds a <select> of the user's posts. Each option's value is "companyId|deptId|roleId". The
	 * primary post comes first, and each mapped post follows with the "兼" label. Mobile clients
	 * get a plain full-width select with id "from". Desktop clients get a warning icon and text
	 * before a select named roleMap.
	 */
	public StringBuilder getCompleteTaskDialogSelectRolePage(UserContext me, String processInstId, String taskInstId) {
		StringBuilder from = new StringBuilder();
		if (me.isMobileClient()) {
			from.append("<select id='from' name='from' ").append("style='width:100%'").append(">");
		} else {
			from.append(
					"<img src='../commons/img/performance_warn.gif' style='vertical-align: top;margin-top: 7px;' align='absmiddle'><I18N#"
							+ I18nRes.findValue("com.evvalio.apps.workbench", "注意") + "："
							+ I18nRes.findValue("com.evvalio.apps.workbench", "您有兼任职位") + ">&nbsp;");
			from.append("<select  name='roleMap' ").append("class ='awsui-select' style='width:50%'").append(">");
		}
		// The label of the primary post is company name, "//", department path, and then
		// category/role in parentheses.
		String userMasterLocalName = me.getCompanyModel().getName() + "//"
				+ me.getDepartmentModel().getPathNameOfCache();
		String userMasterLocal = me.getCompanyModel().getId() + "|" + me.getDepartmentModel().getId() + "|"
				+ me.getRoleModel().getId();
		List mapList = UserMapCache.getMapListOfUser(me.getUID());
		from.append("<option value='").append(userMasterLocal).append("'>").append(userMasterLocalName).append(
				"(" + me.getRoleModel().getCategoryName() + "/" + me.getRoleModel().getName() + ")")
		.append("</option>\n");
		// Both branches close the select, so the markup stays well formed when the user has no
		// mappings.
		if (mapList.size() > 0) {
			for (int i = 0; i < mapList.size(); i++) {
				UserMapModel mapModel = (UserMapModel) mapList.get(i);
				RoleModel roleModel = RoleCache.getModel(mapModel.getRoleId());
				DepartmentModel departmentModel = DepartmentCache.getModel(mapModel.getDepartmentId());
				CompanyModel companyModel = CompanyCache.getModel(departmentModel.getCompanyId());
				String userMapLocal = companyModel.getId() + "|" + departmentModel.getId() + "|"
						+ roleModel.getId();
				String userMapLocalName = companyModel.getName() + "//"
						+ DepartmentCache.getFullName(departmentModel.getId()) + "(" + roleModel.getCategoryName()
						+ "/" + roleModel.getName() + ")";
				from.append("<option value='").append(userMapLocal).append("'>")
				.append("<I18N#" + I18nRes.findValue("com.evvalio.apps.workbench", "兼") + ">:")
				.append(userMapLocalName).append("</option>\n");
			}
			from.append("</select>");
		} else {
			from.append("</select>");
		}
		if (me.isMobileClient()) {

		}
		return from;
	}

	/**
	 * Opens the main form page of a process instance in mode 2. An empty id fails with code EMPT,
	 * and an id shorter than 32 characters fails with code FORMAT, before any lookup happens.
	 * After that, the process definition must be found in the cache.
	 */
	public String openFormPage(UserContext me, String processInstId, String taskInstId) {
		if (UtilString.isEmpty(processInstId)) {
			throw new AWSIllegalArgumentException(
					I18nRes.findValue("com.evvalio.apps.workbench", "对不起未送入参数不能打开表单") + processInstId, "EMPT");
		}
		if (processInstId.length() < 32) {
			throw new AWSIllegalArgumentException("processInstId" + I18nRes.findValue("com.evvalio.apps.workbench", "格式不正确")
			+ ":" + processInstId, "FORMAT");
		}

		String processDefId = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId)
				.getProcessDefId();
		if (UtilString.isEmpty(processDefId)) {
			throw new AWSObjectNotFindException(I18nRes.findValue("com.evvalio.apps.workbench", "对不起未找到工作流模型"));
		}
		ProcessDefinition processDefModel = (ProcessDefinition) ProcessDefCache.getInstance()
				.getModel(processDefId);
		if (processDefModel == null) {
			throw new AWSObjectNotFindException(
					I18nRes.findValue("com.evvalio.apps.workbench", "对不起未找到工作流模型") + "：" + processDefId);
		}
		return SDK.getFormAPI().getFormMainPage(me, processInstId, taskInstId, 2);
	}

	/**
	 * Saves every comment in the JSON array through saveCommentModel. Any failure marks the
	 * response as an error with a localized message, but the loop goes on, so later comments are
	 * still saved. No later step resets the error.
	 */
	public String saveComment(UserContext me, String commentInfos) {
		// 构造返回数据模型
		ResponseObject ro = ResponseObject.newOkResponse();
		if (UtilString.isEmpty(commentInfos)) {
			throw new AWSIllegalArgumentException(I18nRes.findValue("com.evvalio.apps.workbench", "审核菜单数据未传入"));
		}
		// 构造json数组
		JSONArray ja = JSON.parseArray(commentInfos);
		int jas = ja.size();
		boolean isSave = false;
		for (int i = 0; i < jas; i++) {
			isSave = saveCommentModel(me, ja.getJSONObject(i));
			if (!isSave) {
				ro.err(I18nRes.findValue("_bpm.portal", I18nRes.findValue("com.evvalio.apps.workbench", "保存审核菜单失败")));
			}
		}
		return ro.toString();
	}

	/**
	 * 保存审批意见
	 * @param me
	 * @param comment
	 * @return
	 */
	private boolean saveCommentModel(UserContext me, JSONObject comment) {
		// An entry without commentId is skipped and counts as success.
		if (UtilString.isEmpty(UtilJson.optString(comment, "commentId"))) {
			return true;
		}
		// 获取任务实例model
		String taskInstId = UtilJson.optString(comment, "taskInstId");
		TaskInstance taskInst = SDK.getTaskAPI().getTaskInstance(taskInstId);
		if (taskInst != null) {
			// A task that is already in history is also skipped as success, so no temporary
			// comment is stored for it.
			if (taskInst.isHistoryTask())
				return true;
		}
		TaskCommentTempModel model = new TaskCommentTempModel();
		model.setId(UtilJson.optString(comment, "commentId"));
		model.setActionName(UtilJson.optString(comment, "commentOption"));
		model.setProcessInstId(UtilJson.optString(comment, "processInstId"));
		model.setTaskInstId(UtilJson.optString(comment, "taskInstId"));
		model.setMsg(UtilJson.optString(comment, "msg"));
		model.setFiles(UtilJson.optString(comment, "files"));
		// getBooleanValue treats a missing isCommentCreate as false.
		return TaskInstanceHelper.getInstance().saveAuditMenuData(model,
				comment.getBooleanValue("isCommentCreate"));
	}

	/**
	 * Renders the full-text search page for query q. isManagerUser is true for super masters and
	 * system masters.
	 */
	public String openEsSearchPage(String q) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		macroLibraries.put("searchWords", q);
		Boolean isManagerUser = (GradeSecurityUtil.isSuperMaster(this.getContext().getUID())
				|| GradeSecurityUtil.isSystemMaster(this.getContext().getUID()));
		macroLibraries.put("isManagerUser", isManagerUser);
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.es.search.html", macroLibraries);
	}

	public String fullSearch(int curPage, int rowsPerPage, String searchText) {
		try {
			// The search text arrives URL-encoded and is decoded as UTF-8. Because UTF-8 is always
			// supported, the catch branch does not run.
			searchText = URLDecoder.decode(searchText, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		ResponseObject responseObject = ResponseObject.newOkResponse();
		FullSearchTool tool = new FullSearchTool();
		JSONObject dataResult = tool.fullSearchWrap(this.getContext(), searchText, rowsPerPage, curPage);
		responseObject.put("data", dataResult);
		// When the search result carries an "error" key, the response is marked as an error but
		// still includes the data.
		if (dataResult.containsKey("error")) {
			responseObject.err(dataResult.getString("error"));
		}
		return responseObject.toString();
	}

	/**
	 * Rebuilds the task search index from scratch. The existing index is deleted first, then
	 * active user tasks are indexed and then history user tasks, in batches of 10000, with
	 * progress written to stderr and the app log.
	 */
	public String resetIndex() {
		FullSearchTool tool = new FullSearchTool();
		AppContext workbenchApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench");
		System.err.println(I18nRes.findValue("com.evvalio.apps.workbench", "开始流程任务表全量入库"));
		SDK.getAppAPI().info(workbenchApp,
				"---------" + I18nRes.findValue("com.evvalio.apps.workbench", "开始流程任务表全量入库") + "---------");
		tool.deleteAllTaskIndex(this.getContext());
		System.err.println(I18nRes.findValue("com.evvalio.apps.workbench", "开始待办入库"));
		SDK.getAppAPI().info(workbenchApp, "---------" + I18nRes.findValue("com.evvalio.apps.workbench", "开始待办入库") + "---------");
		// 首先将待办全量写入索引
		long wft_total = SDK.getTaskAPI().query().userTask().count();
		System.err.println(I18nRes.findValue("com.evvalio.apps.workbench", "待办数量") + "：" + wft_total);
		// 每批入库数量
		int batch = 10000;
		// n = total / batch + 1, which always gives one extra pass that the startIndex check skips
		// when the total divides evenly. For example, 25000 tasks give three passes, covering
		// 0–10000, 10000–20000 and 20000–25000. For 20000 tasks, the third pass has start equal to
		// end and is skipped. For 0 tasks, nothing is indexed.
		long n = (wft_total / (long) batch) + 1;
		long endIndex;
		long startIndex;
		for (int i = 0; i < n; i++) {
			endIndex = (i + 1) * batch;
			// The last batch is clamped to the total, so listPage never asks past the end.
			if (endIndex >= wft_total) {
				endIndex = wft_total;
			}
			startIndex = i * batch;
			if (startIndex < endIndex) {
				List<TaskInstance> taskInstances = SDK.getTaskAPI().query().userTask().listPage((int) startIndex,
						(int) (endIndex - startIndex));
				tool.createTaskMessageIndexMuti(this.getContext(), taskInstances);
				System.err.println(I18nRes.findValue("com.evvalio.apps.workbench", "待办第批入库完成", (i + 1) + ""));
			}
		}
		System.err.println(I18nRes.findValue("com.evvalio.apps.workbench", "待办入库完成"));
		SDK.getAppAPI().info(workbenchApp, "---------" + I18nRes.findValue("com.evvalio.apps.workbench", "待办入库完成") + "---------");

		// 然后将已办全量写入索引
		System.err.println(I18nRes.findValue("com.evvalio.apps.workbench", "开始已办入库"));
		SDK.getAppAPI().info(workbenchApp, "---------" + I18nRes.findValue("com.evvalio.apps.workbench", "开始已办入库") + "---------");
		long hft_total = SDK.getHistoryTaskQueryAPI().userTask().count();
		System.err.println(I18nRes.findValue("com.evvalio.apps.workbench", "已办数量") + "：" + hft_total);

		// History tasks are paged the same way, using their own count.
		n = (hft_total / (long) batch) + 1;
		for (int i = 0; i < n; i++) {
			endIndex = (i + 1) * batch;
			if (endIndex >= hft_total) {
				endIndex = hft_total;
			}
			startIndex = i * batch;
			if (startIndex < endIndex) {
				// History rows are collected into a List<TaskInstance> so that they can go through
				// the same indexing call as the active tasks.
				List<TaskInstance> taskInstances = new ArrayList<TaskInstance>();
				taskInstances.addAll(SDK.getHistoryTaskQueryAPI().userTask().listPage((int) startIndex,
						(int) (endIndex - startIndex)));
				tool.createTaskMessageIndexMuti(this.getContext(), taskInstances);
				System.err.println(I18nRes.findValue("com.evvalio.apps.workbench", "已办第") + (i + 1)
						+ I18nRes.findValue("com.evvalio.apps.workbench", "批入库完成"));
			}
		}
		System.err.println(I18nRes.findValue("com.evvalio.apps.workbench", "已办入库完成"));
		SDK.getAppAPI().info(workbenchApp, "---------" + I18nRes.findValue("com.evvalio.apps.workbench", "已办入库完成") + "---------");
		System.err.println(I18nRes.findValue("com.evvalio.apps.workbench", "流程任务表全量入库完成"));
		SDK.getAppAPI().info(workbenchApp, "---------" + I18nRes.findValue("com.evvalio.apps.workbench", "流程任务表全量入库完成") + "---------");
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * Renders the mobile-style task pages. The user comes from getContext(), not from uc. When
	 * xpageType is "1", the collapse view gets all five lists. Otherwise the tab view gets only
	 * the list for type, and any other type value gets no list.
	 */
	public String workbenchXPages(UserContext uc, String type) {
		Map<String, Object> result = new HashMap<String, Object>();
		UserContext me = super.getContext();
		String userId = me.getUID();
		result.put("sid", me.getSessionId());
		result.put("userId", userId);
		result.put("userReplaceId", userId);
		result.put("userName", me.getUserName());
		result.put("userNameAlias", me.getUserModel().getUserNameAlias());
		result.put("type", type);

		String xpageType = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "xpageType");
		// 根据配置的页面方式采用不同模板
		if (xpageType.equals("1")) {
			result.put("todo", this.getMyTaskList(me, "todo"));
			result.put("history", this.getMyTaskList(me, "history"));
			// The track list is stored under the key "start" in both views.
			result.put("start", this.getMyTaskList(me, "track"));
			result.put("unreadNotice", this.getMyTaskList(me, "unreadNotice"));
			result.put("notice", this.getMyTaskList(me, "notice"));
			return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.xpages.collapseview.html",
					result);
		}

		if (type.equals("todo")) {
			result.put("todo", this.getMyTaskList(me, type));
		} else if (type.equals("history")) {
			result.put("history", this.getMyTaskList(me, type));
		} else if (type.equals("track")) {
			result.put("start", this.getMyTaskList(me, type));
		} else if (type.equals("unreadNotice")) {
			result.put("unreadNotice", this.getMyTaskList(me, type));
		} else if (type.equals("notice")) {
			result.put("notice", this.getMyTaskList(me, type));
		}
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.xpages.tabview.html", result);
	}

	/**
	 * 获取任务列表
	 * @param me
	 * @param type
	 * @return
	 */
	private JSONArray getMyTaskList(UserContext me, String type) {
		// Creates a new DAO and reloads the configuration on each call. It asks for the first 50
		// rows, from offset 0, with no grouping, no filters and no conditions. An empty answer
		// gives an empty array.
		JSONArray taskList = new JSONArray();
		Workbench dao = new Workbench();
		WorkbenchConfUtil confUtil = new WorkbenchConfUtil();
		WorkbenchConfModel confModel = confUtil.getWorkbenchConf();
		String groupName = "noGroup";
		String list = dao.getTaskData(me, confModel, 0, 50, type, groupName, "", "", null, null, "", "", "", "",
				null, null);
		if (!UtilString.isEmpty(list)) {
			taskList = JSONArray.parseArray(list);
		}
		return taskList;
	}

	/**
	 * 流程任务排序
	 * @param list
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public List sortByProcessTaskStateAsc(List<ProcessInstance> list) {
		// Sorts the given list in place with the newest creation time first, and returns the same
		// list object.
		Collections.sort(list, new Comparator<ProcessInstance>() {
			@Override
			public int compare(ProcessInstance o1, ProcessInstance o2) {
				return o2.getCreateTime().compareTo(o1.getCreateTime());
			}
		});
		return list;
	}

	/**
	 * 任务列表时间排序功能
	 * @param taskList
	 * @param orderType
	 * @return
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List sort(List<TaskInstance> taskList, String orderType) {
		// Sorts the tasks in place by pairwise exchange, in O(n²) time. "desc" puts the newest
		// begin time first, and any other value puts the oldest first. For example, begin times
		// [10:00,12:00,11:00] in desc order end up as [12:00,11:00,10:00].
		TaskInstance taskInstance = null;
		TaskInstance taskInstance2 = null;
		for (int i = 0; i < taskList.size() - 1; i++) {
			for (int j = i + 1; j < taskList.size(); j++) {
				taskInstance = taskList.get(i);
				taskInstance2 = taskList.get(j);
				Timestamp begin = taskInstance.getBeginTime();
				Timestamp begin2 = taskInstance2.getBeginTime();
				if (orderType.equals("desc")) {
					// 从大到小排列
					if (begin.before(begin2)) {
						taskList.set(i, taskInstance2);
						taskList.set(j, taskInstance);
					}
				} else {
					// 从小到大排列
					if (begin.after(begin2)) {
						taskList.set(i, taskInstance2);
						taskList.set(j, taskInstance);
					}
				}
			}
		}
		return taskList;
	}

	@SuppressWarnings({ "rawtypes" })
	private JSONArray getTaskList(JSONArray resultJsonArray, List taskList, int noRead, String flag) {
		// Appends one JSON row per task. num is 1-based. owner becomes the user's name when the
		// user exists and is not closed, and uid keeps the raw id.
		for (int i = 0; i < taskList.size(); i++) {
			int num = i + 1;
			JSONObject json = new JSONObject();
			TaskInstance taskInstance = (TaskInstance) taskList.get(i);
			String taskInstId = taskInstance.getId();
			String title = taskInstance.getTitle();
			String owner = taskInstance.getOwner();
			String uid = owner;
			if (!UtilString.isEmpty(owner)) {
				UserModel user = UserCache.getModel(owner);
				if (user != null) {
					if (!user.isClosed()) {
						owner = user.getUserName();
					}
				}
			}
			Timestamp begin = taskInstance.getBeginTime();
			String tipTime = UtilDate.datetimeFormat(begin);
			String time = "";
			// The friendly date alias is filled in only when a begin time exists. tipTime always
			// holds the full formatted time.
			if (!UtilString.isEmpty(begin)) {
				time = UtilDate.getAliasDate(begin);
			}
			Timestamp read = taskInstance.getReadTime();
			String readTime = UtilDate.dateFormat(read);
			if (UtilString.isEmpty(readTime)) {
				// noRead is a running total. Each row gets the number of unread rows up to and
				// including itself, counted on top of the starting value. For example, starting at
				// 0 with rows read, unread, unread gives 0, 1, 2.
				noRead = noRead + 1;
			}
			json.put("taskInstId", taskInstId);
			json.put("readTime", readTime);
			json.put("num", num);
			json.put("title", title);
			json.put("owner", owner);
			json.put("uid", uid);
			json.put("begin", time);
			json.put("tipTime", tipTime);
			json.put("status", flag);
			json.put("noRead", noRead);
			json.put("bindId", taskInstance.getProcessInstId());
			json.put("openTarget", this.confModel.getOpenTarget());
			resultJsonArray.add(json);
		}
		return resultJsonArray;
	}

	@SuppressWarnings({ "rawtypes" })
	private JSONArray getProcessList(JSONArray resultJsonArray, List pList, int noRead, String flag) {
		for (int i = 0; i < pList.size(); i++) {
			int num = i + 1;
			JSONObject json = new JSONObject();
			ProcessInstance pInstance = (ProcessInstance) pList.get(i);
			String taskInstId = pInstance.getStartTaskInstId();
			String title = pInstance.getTitle();
			String owner = pInstance.getCreateUser();
			String uid = owner;
			if (!UtilString.isEmpty(owner)) {
				UserModel user = UserCache.getModel(owner);
				if (user != null) {
					if (!user.isClosed()) {
						owner = user.getUserName();
					}
				}
			}
			Timestamp begin = pInstance.getCreateTime();
			String tipTime = UtilDate.datetimeFormat(begin);
			String time = "";
			if (!UtilString.isEmpty(begin)) {
				time = UtilDate.getAliasDate(begin);
			}
			Timestamp read = pInstance.getStartTime();
			String readTime = UtilDate.dateFormat(read);
			if (UtilString.isEmpty(readTime)) {
				noRead = noRead + 1;
			}
			json.put("taskInstId", taskInstId);
			json.put("readTime", readTime);
			json.put("num", num);
			json.put("title", title);
			json.put("owner", owner);
			json.put("uid", uid);
			json.put("begin", time);
			json.put("tipTime", tipTime);
			json.put("status", flag);
			json.put("noRead", noRead);
			json.put("bindId", pInstance.getId());
			json.put("openTarget", this.confModel.getOpenTarget());
			resultJsonArray.add(json);
		}
		return resultJsonArray;
	}

	/**
	 * Renders the app search page. isAppActive reflects whether the search add-on is active. The
	 * matching apps for q are loaded into datas, and isManagerUser is set for super masters and
	 * system masters.
	 */
	public String openEsSearchAppsPage(String q) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", this.getContext().getSessionId());
		macroLibraries.put("searchWords", q);
		macroLibraries.put("uid", this.getContext().getUID());
		if (SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.es"))) {
			macroLibraries.put("isAppActive", true);
		} else {
			macroLibraries.put("isAppActive", false);
		}
		String result = GetAppsListForESUtil.loadAppsList(this.getContext(), q);
		macroLibraries.put("datas", result);
		Boolean isManagerUser = (GradeSecurityUtil.isSuperMaster(this.getContext().getUID())
				|| GradeSecurityUtil.isSystemMaster(this.getContext().getUID()));
		macroLibraries.put("isManagerUser", isManagerUser);
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.es.searchapps.html", macroLibraries);
	}

	/**
	 * Reuses the delegation process data for scope "all" and returns only its data.list array as
	 * rangeDataList.
	 */
	public String getProcessRange() {
		ResponseObject ro = ResponseObject.newOkResponse();
		String result = workbench.getDelegationProcessData(this.getContext(), "all");
		JSONObject resultJ = JSONObject.parseObject(result);
		JSONArray rangeDataList = resultJ.getJSONObject("data").getJSONArray("list");
		ro.put("rangeDataList", rangeDataList);
		return ro.toString();
	}

	/**
	 * mark "0" renders the role picker dialog, seeded with the current selection and the
	 * multi-select flag. Any other mark returns the role tree JSON from OrgTreeJsonUtil.
	 */
	public String getRolesToJSON(UserContext me, String groupName, String filter, String mark, String isMultiple,
								 String targetRoleId, String targetRoleName) {
		if ("0".equals(mark)) {
			Map<String, Object> macroLibraries = new HashMap<String, Object>();
			macroLibraries.put("sid", me.getSessionId());
			macroLibraries.put("isMultiple", Boolean.valueOf(isMultiple));
			macroLibraries.put("targetRoleId", targetRoleId);
			macroLibraries.put("targetRoleName", targetRoleName);
			return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.selectrole.htm", macroLibraries);
		} else {
			return OrgTreeJsonUtil.getRolesToJSON(me, groupName, filter, mark, isMultiple);
		}
	}

	/**
	 * Lists the posts that a user can apply under. An "all" entry with id "||" always comes first.
	 * Then comes the primary post, when its department and company are found, and then each
	 * mapping whose department, company and role are all found. Every id has the form
	 * "companyId|deptId|roleId".
	 */
	public String getApplicationRole(String uid) {
		UserModel usermod = UserCache.getModel(uid);
		JSONArray roleArr = new JSONArray();
		JSONObject obj1 = new JSONObject();
		String text1 = I18nRes.findValue("com.evvalio.apps.workbench", "全部");
		String value1 = "||";
		obj1.put("id", value1);
		obj1.put("text", text1);
		roleArr.add(obj1);
		if (usermod != null) {
			DepartmentModel dept = DepartmentCache.getModel(usermod.getDepartmentId());
			if (dept != null) {
				CompanyModel company = CompanyCache.getModel(dept.getCompanyId());
				if (company != null) {
					JSONObject obj = new JSONObject();
					RoleModel rolemod = RoleCache.getModel(usermod.getRoleId());
					String text = company.getNameI18N() + "//" + DepartmentCache.getFullName(dept.getId()) + "("
							+ rolemod.toName() + ")";
					String value = dept.getCompanyId() + "|" + usermod.getDepartmentId() + "|"
							+ usermod.getRoleId();
					obj.put("id", value);
					obj.put("text", text);
					roleArr.add(obj);
				}
			}
		}
		List mapList = UserMapCache.getMapListOfUser(uid);
		for (int i = 0; i < mapList.size(); i++) {
			UserMapModel mapModel = (UserMapModel) mapList.get(i);
			if (mapModel != null) {
				JSONObject obj = new JSONObject();
				DepartmentModel dept = DepartmentCache.getModel(mapModel.getDepartmentId());
				if (dept != null) {
					CompanyModel companyModel = CompanyCache.getModel(dept.getCompanyId());
					if (companyModel != null) {
						RoleModel rolemod = RoleCache.getModel(mapModel.getRoleId());
						if (rolemod != null) {
							String text = companyModel.getNameI18N() + "//" + DepartmentCache.getFullName(dept.getId())
									+ "(" + rolemod.toName() + ")";
							String value = dept.getCompanyId() + "|" + mapModel.getDepartmentId() + "|"
									+ mapModel.getRoleId();
							obj.put("id", value);
							obj.put("text", text);
							roleArr.add(obj);
						}
					}
				}
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		// The array is serialised to a string before being placed in the response, so the client
		// receives JSON text inside JSON.
		ro.put("roleArr", roleArr.toString());
		return ro.toString();
	}

	/**
	 * Resolves the posts sent by the client to an ids string and a readable path. Only the last
	 * entry of the array decides the result. With no entries, ids stays "||" and chinaPath stays
	 * empty.
	 */
	public String getUserFullPath(JSONArray arr) {
		ResponseObject rs = ResponseObject.newOkResponse();
		String chinaPath = "";
		String ids = "||";
		if (!UtilString.isEmpty(arr)) {
			for (int i = 0; i < arr.size(); i++) {
				String value = arr.getString(i);
				String[] valstr = value.split("\\|");
				// A value with four parts split on "|" uses parts 1 to 3 as company, department
				// and role. For example, "x|c1|d1|r1" gives ids "c1|d1|r1". Here ids is set even
				// when a lookup fails, while chinaPath is set only when all three lookups are
				// found.
				if (valstr.length == 4) {
					String companyId = valstr[1];
					CompanyModel company = CompanyCache.getModel(valstr[1]);
					DepartmentModel dept = DepartmentCache.getModel(valstr[2]);
					RoleModel role = RoleCache.getModel(valstr[3]);
					if (company != null && dept != null && role != null) {
						chinaPath = company.getNameI18N() + "//" + DepartmentCache.getFullName(valstr[2]) + "（"
								+ role.toName() + "）";
					}
					ids = valstr[1] + "|" + valstr[2] + "|" + valstr[3];
				} else {
					// Any other value is read as a user id, cut at the first "<". For example,
					// "u1<Name>" looks up user u1, and that user's primary post supplies the ids
					// and the path.
					if (value.indexOf("<") > -1) {
						value = value.substring(0, value.indexOf("<"));
					}
					UserModel mod = UserCache.getModel(value);
					DepartmentModel dept = DepartmentCache.getModel(mod.getDepartmentId());
					if (dept != null) {
						CompanyModel company = CompanyCache.getModel(dept.getCompanyId());
						RoleModel rolemod = RoleCache.getModel(mod.getRoleId());
						chinaPath = company.getNameI18N() + "//" + DepartmentCache.getFullName(dept.getId()) + "（"
								+ rolemod.toName() + "）";
						ids = company.getId() + "|" + dept.getId() + "|" + mod.getRoleId();
					}
				}
			}
		}
		rs.put("ids", ids);
		rs.put("chinaPath", chinaPath);
		return rs.toString();
	}

	/**
	 * Reports two permission flags, the result of checkBoss and the app-development permission,
	 * together with the app store host. canSeeCreateApp is true only when both flags are true. Any
	 * exception becomes an error response.
	 */
	public String chargeCanSeeCreateApp(UserContext me, RequestParams params) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			// 判断是不是申请应用管理员
			boolean isDingAdmin = false;
			if (YijingUtil.checkBoss(me.getUID())) {
				isDingAdmin = true;
			}
			// 判断用户是否有创建应用权限
			boolean appDevelopFlag = YijingUtil.chargHasAppDevelopPerm(me.getUID());
			result.put("isDingAdmin", isDingAdmin);
			result.put("appDevelopFlag", appDevelopFlag);
			result.put("canSeeCreateApp", isDingAdmin && appDevelopFlag);
			result.put("appStoreHost", AppPlatformConfig.getAppStoreHost());
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * mobileVisible is true whenever the app has a mobile profile. appUrl stays empty for an h5url
	 * app without SSO and for any other resource type.
	 */
	public ResponseObject checkIsMobileVisiable(UserContext me, String appId) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			String appUrl = "";
			boolean mobileVisible = false;
			AppContext app = SDK.getAppAPI().getAppContext(appId);
			if (app.getMobileAppProfile() != null) {
				mobileVisible = true;
				if (app.getMobileAppProfile().getResourceType().equals("h5url")) {
					if (MobileAppsResource.isSSO(app.getMobileAppProfile())) {
						// A resource URI starting with "cmd=" is appended to the mobile base as
						// "/r/w?cmd=...&sid=<session>".
						if (app.getMobileAppProfile().getResourceURI().startsWith("cmd=")) {
							appUrl = SDK.getConfAPI().getMobileUrl() + "/r/w?"
									+ app.getMobileAppProfile().getResourceURI() + "&sid=" + me.getSessionId();
						} else {
							appUrl = SDK.getRuleAPI().executeAtScript(app.getMobileAppProfile().getResourceURI(), me);
							// A URI resolved to "./w?cmd=x" loses its leading dot and becomes
							// "<mobile>/r/w?cmd=x". A URI under "/apps/" gets a "?" when it has
							// none, and then "&sid=<session>". Any other resolved value is used as
							// it is.
							if (appUrl.startsWith("./w")) {
								appUrl = appUrl.substring(1, appUrl.length());
								appUrl = SDK.getConfAPI().getMobileUrl() + "/r" + appUrl;
							} else if (appUrl.startsWith("/apps/")) {
								if (!appUrl.contains("?")) {
									appUrl = appUrl + "?";
								}
								appUrl = SDK.getConfAPI().getMobileUrl() + appUrl + "&sid=" + me.getSessionId();
							}
						}
					}
				} else if (app.getMobileAppProfile().getResourceType().equals("common")) { // 框架类型的移动APP
					// Apps of type "common" open through the workbench mobile app home page, with
					// the appId and the session id as parameters.
					appUrl = SDK.getConfAPI().getMobileUrl()
							+ "/r/w?cmd=com.evvalio.apps.workbench_mobile_apphome_page&appId=" + appId + "&sid="
							+ me.getSessionId();
				}
			}
			result.put("mobileVisible", mobileVisible);
			result.put("appUrl", appUrl);
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result;
	}

}
