/*
 * Serves the pages and the JSON or HTML fragments behind report output in a workspace. It covers a
 * home page, a paged task table, a tree of output profiles, repository and organization pickers,
 * shape pickers, and save, execute, delete and modify actions on output tasks. Task rows come from
 * OutputTask queries filtered by a quoted, comma-joined list of profile ids, and resData builds
 * each row's cells, so the full table and single-row refreshes look the same. Saving writes the
 * task record first, then stores the wizard JSON through OutputAPIManager and may start the task.
 * Template download zips copies of files from an app folder; template upload unpacks a zip, backs
 * up the current templates into a timestamped logs folder, then overwrites them.
 */
package com.evvalio.apps.coe.pal.pal.output;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationTeamModel;
import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.web.DesignerRelationShapeWeb;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.apps.coe.pal.util.StringHandleUtil;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.LanguageModel;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OutPutReportWeb extends ActionWeb {

	/**
	 * User context from the one-argument constructor. The no-argument constructor leaves it null,
	 * yet getTeamName, the permission-scoped trees, saving, deleting, executing and template
	 * upload all read it, so those paths need an instance built with a context.
	 */
	UserContext _uc;

	/**
	 * Leaves both _uc and the base context unset, so only methods that touch neither can run on
	 * such an instance.
	 */
	public OutPutReportWeb() {
	}

	public OutPutReportWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	/**
	 * Checks run in a fixed order: an inactive workspace is rejected first, and the team checks
	 * run only when a team id is given. Each failure returns an alert page instead of the
	 * template. On success it fills the template map with the session, language options, version
	 * range, sort flag, ids and the total task count.
	 */
	public String outPutReportHome(final String wsId, final String teamId) {
		final Map<String, Object> map = new HashMap<String, Object>();
		boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(wsId);
		if (!isActive) {
			return AlertWindow.getAuthorityMessagePage("资产库被停用", "资产库被停用,该小组无法访问流程发布功能,请联系系统管理员");
		}
		if (UtilString.isNotEmpty(teamId)) {
			CoeCooperationTeamModel team = CoeCooperationAPIManager.getInstance().queryCooperationTeamById(teamId, true);
			if (team == null) {
				return AlertWindow.getAuthorityMessagePage("小组查询失败", "小组不存在或已停用,该小组无法访问流程发布功能,请联系系统管理员");
			}

			// A team that exists but belongs to another workspace is rejected, so a team id cannot
			// be paired with a workspace it is not part of.
			if (!team.getWsId().equals(wsId)) {
				return AlertWindow.getAuthorityMessagePage("小组信息错误", "小组与对应的资产库信息不匹配，参数错误,请联系系统管理员");
			}
		}
		map.put("sid", this.getSessionId());
		final List<LanguageModel> list = SDK.getPlatformAPI().getlanguages();
		final StringBuilder sb = new StringBuilder();
		for (final LanguageModel model : list) {
			// Each platform language becomes one option element, using the language name as the
			// value and its title as the visible text.
			sb.append("<option value='" + model.getName() + "'>" + model.getTitle() + "</option>");
		}
		String versionRange = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.output", "VERSION_RANGE");
		// Null and whitespace-only values both become an empty string, so the template always
		// receives a string; for example "  " is passed on as "".
		if (null == versionRange || "".equals(versionRange.trim())) {
			versionRange = "";
		}
		map.put("versionRange", versionRange);

		// Defaults to true when the output app has no SHAPE_NUMBER_SORT property, so sorting by
		// shape number is on unless switched off.
		final boolean shapeNumberSort = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal.output", "SHAPE_NUMBER_SORT", true);
		map.put("shapeNumberSort", shapeNumberSort);

		map.put("language", sb.toString());
		map.put("wsid", wsId);
		map.put("userId", this.getContext().getUserModel().getUID());
		map.put("teamId", teamId);
		// 分页显示，获取总数
		map.put("totalPage", getCountTotal(wsId, teamId));
		final String template = "pal.pl.repository.outputreport.htm";
		// The audit entry is written only when IS_RECORD_OP_LOG on the main PAL app is true;
		// without that property nothing is logged.
		if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
			CoEOpLogAPI.auditOkOp(this._uc, "PAL应用中心", "access", "访问" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.output").getName() + "应用模块");
		}
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", template, map);
	}

	/**
	 * Counts tasks with an empty filter, building the profile list from
	 * OutputAppManager.getProfileName(""). Save and delete replies reuse this count under the
	 * totalPage key so the client can redraw its pager.
	 */
	public int getCountTotal(final String wsId, final String teamId) {
		final List<String> listIds = OutputAppManager.getProfileName("");
		final String profileId = this.getProfileId(listIds);

		return getCount(teamId, wsId, "", profileId);
	}

	/**
	 * The same data string both picks the profile names and is passed to the query as its filter,
	 * while start and limit select the page window. Rows whose profile is missing or whose app is
	 * inactive are skipped, so a page can hold fewer rows than limit.
	 */
	public String getTaskData(final int start, final int limit, final String wsid, final String teamId, final String data) {

		final List<String> listIds = OutputAppManager.getProfileName(data);
		final String profileId = this.getProfilesIds(listIds);
		final List<OutputTaskModel> list = new OutputTask().getTaskToList(start, limit, wsid, teamId, data, profileId);
		final StringBuilder sb = new StringBuilder();
		OutputTaskModel model;
		for (int i = 0, size = list.size(); i < size; i++) {
			model = list.get(i);
			final OutputAppProfile appFile = OutputAppManager.getProfile(model.getProfileId());// 根据id获得对应配置文件
			// This guard also protects resData, which reads the profile's title and app context
			// without a null check.
			if ((appFile == null) || !SDK.getAppAPI().isActive(appFile.getAppContext().getId())) {
				continue;
			}
			final String td = this.resData(sb, model, teamId);
			// The row id and the taskId attribute both carry the task id, which is also what the
			// client calls built in resData receive.
			sb.append("<tr id='" + model.getId() + "' taskId='" + model.getId() + "'>" + td + "</tr>");
		}
		final ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("html", sb.toString());
		return ro.toString();
	}

	/**
	 * Wraps each id in single quotes and joins them with commas; for example a and b give
	 * "'a','b'". An empty list yields "", and a single id gives "'a'". The output matches
	 * getProfileId.
	 */
	private String getProfilesIds(final List<String> listIds) {
		String profileId;
		StringBuilder sb1;

		sb1 = new StringBuilder().append("");

		for (final String str : listIds) {
			sb1.append("'").append(str).append("',");
		}

		profileId = sb1.toString();

		// For any non-empty list the last comma sits at index 3 or later, so the trailing comma is
		// always cut; for an empty list lastIndexOf is -1 and the string stays empty.
		if (profileId.lastIndexOf(",") > 0) {
			profileId = profileId.substring(0, profileId.lastIndexOf(","));
		}
		return profileId;
	}

	/**
	 * Builds the table cells for one task: owner, duration, state label, action icons and, outside
	 * team pages, the team name. It needs a task whose profile resolves, because the profile's
	 * title and app id are read directly.
	 */
	private String resData(final StringBuilder sb, final OutputTaskModel model, final String teamId) {
		final OutputAppProfile appFile = OutputAppManager.getProfile(model.getProfileId());
		final String reportTypeName = appFile.getTitle();
		final ORGAPI org = SDK.getORGAPI();
		final UserModel userModel = org.getUser(model.getUserId());
		// If the organization lookup finds no user, the raw user id is shown as the owner.
		String ownName = model.getUserId();
		if (userModel != null) {
			ownName = userModel.getUserName();
		}
		final Timestamp endTime = model.getEndTime();
		String endTimeStr = "";
		String totalTimeS = "...";
		double totalTime = 0.0;
		String beginTime;
		final Timestamp begomTimeO = model.getBeginTime();
		// Duration is only computed once an end time exists; until then it shows "...". This
		// branch reads the begin time without a null check, so a finished task must carry one.
		// Example: 83,456 ms becomes 83.456, rounds HALF_UP to 83.46, and shows as "83.46s". 1,500
		// ms shows as "1.5s", because doubleValue drops the trailing zero.
		if (endTime != null) {
			endTimeStr = UtilDate.datetimeFormat(new Date(endTime.getTime()));
			totalTime = ((double) (endTime.getTime() - begomTimeO.getTime()) / 1000);
			final BigDecimal b = new BigDecimal(totalTime);
			totalTime = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			totalTimeS = totalTime + "s";
		}
		beginTime = "";
		if (begomTimeO != null) {
			beginTime = UtilDate.datetimeFormat(new Date(begomTimeO.getTime()));
		}

		int sta = model.getTaskState();// 0：准备，1：执行，2：成功，其他：失败

		// These defaults are the failure label plus log download, clone and delete actions, and
		// they remain for every state code other than 0, 1 and 2.
		String state = "<span style='color:red;'>失败</span>";// 失败
		String operate = "<span style=\"cursor: pointer;padding:4px 5px\" onclick=\"OutputReport.downloadLog('" + model.getId() + "' ,'" + appFile.getAppContext().getId()
				+ "')\" awsui-qtip=\"text:'下载日志',position:'top'\" class=\"awsui-iconfont\">&#58951;</span>"
				+ "<span  onclick=\"OutputReport.cloneTask('" + model.getId() + "','" + appFile.getAppContext().getId()
				+ "')\" style=\"cursor: pointer;padding:4px 5px\" awsui-qtip=\"text:'克隆',position:'top'\" class=\"awsui-iconfont\">&#59661;</span>"
				+ "<span onclick=\"OutputReport.deleteTask('" + model.getId() + "' ,'" + model.getProfileId()
				+ "')\" style=\"cursor: pointer;padding:4px 5px\" awsui-qtip=\"text:'删除',position:'top'\" class=\"awsui-iconfont\">&#58918;</span>";
		if (sta == 0) {// 准备
			state = "<span attr='ready'>就绪</span>";
			// A null team id also takes this branch, since "".equals(null) is false, and
			// escapeJsAttr then turns it into the text null. The else branch only runs for exactly
			// "", so the team id it embeds is empty.
			if (!"".equals(teamId)) { // 小组页面通过上层向导修改
				// On team pages the edit opens the wizard two frames up, and the team id is
				// escaped with escapeJsAttr before it goes into the inline script.
				operate = "<span style=\"cursor: pointer; padding:4px 5px\" awsui-qtip=\"text:'修改',position:'top'\" class=\"awsui-iconfont\" onclick=\"parent.parent.OutputReportWizard.modifyReport('" + model.getId()
						+ "', '" + model.getWsId() + "', '" + escapeJsAttr(teamId) + "')\">&#58956;</span>"
						+ "<span  onclick=\"OutputReport.executeReport('" + model.getId() + "','" + model.getProfileId()
						+ "',this)\" style=\"cursor: pointer;padding:4px 5px\" awsui-qtip=\"text:'执行',position:'top'\" class=\"awsui-iconfont\">&#59205;</span>";
			} else {
				operate = "<span style=\"cursor: pointer; padding:4px 5px\" awsui-qtip=\"text:'修改',position:'top'\" class=\"awsui-iconfont\" onclick=\"OutputReport.modifyReport('" + model.getId() + "', '"
						+ model.getWsId() + "', '" + teamId + "')\">&#58956;</span>"
						+ "<span  onclick=\"OutputReport.executeReport('" + model.getId() + "','" + model.getProfileId()
						+ "',this)\" style=\"cursor: pointer;padding:4px 5px\" awsui-qtip=\"text:'执行',position:'top'\" class=\"awsui-iconfont\">&#59205;</span>";
			}
		} else if (sta == 1) {// 执行
			// A running task has no actions, only a refresh icon that asks the client to reload
			// this row, which ends up in refreshRowData.
			state = "<span style='color:green;'>正在执行</span><span style='margin-left:5px;' ><img awsui-qtip='刷新' style='cursor:pointer;' width='15px;' "
					+ "src='../apps/com.evvalio.apps.coe.pal/img/icon/refresh.png' onclick='OutputReport.refreshRowData(this);'/></span>";
			operate = "";
		} else if (sta == 2) { // 成功
			operate = "";
			state = "<span >成功</span>";

			String clickFun = "";
			String buttonType = "&#59119;";
			String cursorType = "default";
			// A preview button is added only for the pr output app, and only when the online
			// document add-on is both installed and active. The click handler, icon and cursor
			// defaults above are overwritten before use, so they never reach the output.
			if (appFile.getAppContext().getId().equals("com.evvalio.apps.coe.pal.output.pr")) {
				if (SDK.getAppAPI().isInstalled("com.evvalio.apps.addons.onlinedoc") && SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")) {
					clickFun = "onclick=\"OutputReport.previewReport('" + model.getId() + "','" + appFile.getAppContext().getId() + "')\"";
					buttonType = "&#59120;";
					cursorType = "pointer";
					operate += "<span style=\"cursor: " + cursorType + ";padding:4px 5px\" " + clickFun + " awsui-qtip=\"text:'预览报告',position:'top'\"  class=\"awsui-iconfont\">" + buttonType + "</span>";
				}
			}
			// These download report, download log, clone and delete actions come after the
			// optional preview, so a successful task has three or four icons.
			operate += "<span style=\"cursor: pointer;padding:4px 5px\" onclick=\"OutputReport.downloadReport('" + model.getId() + "','" + appFile.getAppContext().getId()
					+ "')\" awsui-qtip=\"text:'下载报告',position:'top'\" class=\"awsui-iconfont\">&#58963;</span>"
					+ "<span style=\"cursor: pointer;padding:4px 5px\" onclick=\"OutputReport.downloadLog('" + model.getId() + "','" + appFile.getAppContext().getId()
					+ "')\" awsui-qtip=\"text:'下载日志',position:'top'\" class=\"awsui-iconfont\">&#58951;</span>" + "<span  onclick=\"OutputReport.cloneTask('" + model.getId() + "','"
					+ appFile.getAppContext().getId() + "')\" style=\"cursor: pointer;padding:4px 5px\" awsui-qtip=\"text:'克隆',position:'top'\" class=\"awsui-iconfont\">&#59661;</span>" + ""
					+ "<span  class=\"awsui-iconfont\" onclick=\"OutputReport.deleteTask('" + model.getId() + "','" + model.getProfileId()
					+ "')\" awsui-qtip=\"text:'删除',position:'top'\" style=\"cursor: pointer;padding:4px 5px\">&#58918;</span>";
		}

		final Map<String, Object> params = new HashMap<String, Object>();
		String teamName = "";
		// The team name is looked up only for tasks that carry a team id; it stays empty
		// otherwise.
		if (!UtilString.isEmpty(model.getTeamId())) {
			teamName = getTeamName(model, params, teamName);
		}
		String qtip = "";
		// The tooltip shows begin and end times separated by a line break, and only for finished
		// tasks.
		if (endTime != null) {
			qtip = beginTime + "<br/>" + endTimeStr;
		}
		// 执行计划中表格内容
		String td = "<td>" + StringHandleUtil.replaceSpecialChart(model.getTaskName()) + "</td>" + "<td>" + reportTypeName + "</td>" + "<td>" + teamName + "</td><td>" + ownName
				+ "</td>	" + "<td><span awsui-qtip='" + qtip + "'>" + totalTimeS + "</span></td><td>" + state + "</td>	" + "<td style=\"text-align: center;\">" + operate + "</td>";
		// 小组中的表格内容
		if (!"".equals(teamId)) {
			// Team pages use five cells, with the report type stacked under the task name and no
			// team column. Other pages use seven cells. The task name is passed through
			// replaceSpecialChart in both layouts.
			td = "<td>" + StringHandleUtil.replaceSpecialChart(model.getTaskName()) + "<span style=\"display: block; color: #999; font-size: 12px;\">" + reportTypeName
					+ "</span></td>" + "<td>" + ownName + "</td>	" + "<td><span awsui-qtip='" + qtip + "'>" + totalTimeS + "</span></td><td>" + state + "</td>	" + ""
					+ "<td style=\"text-align: center;\">" + operate + "</td>";
		}
		return td;
	}

	/**
	 * 获取小组名称
	 */
	private String getTeamName(final OutputTaskModel model, final Map<String, Object> params, String teamName) {
		// Returns an empty name when the cooperation app is not installed or running, or when no
		// team is found for the id.
		final boolean active = CoeCooperationAPIManager.getInstance().isInstall();// 判断应用是否已经安装并启动
		if (!active) {
			return "";
		}
		params.put("teamId", model.getTeamId());
		params.put("sid", _uc.getSessionId());
		final CoeCooperationTeamModel team = CoeCooperationAPIManager.getInstance().queryCooperationTeamById(model.getTeamId());
		if (team != null) {
			return team.getTeamName();
		}
		return "";
	}

	/**
	 * Only the "cn" language produces a page; any other value returns an empty string. Each output
	 * app becomes one group node whose id is "output_" plus the last segment of its app id; for
	 * example an app id ending in ".pr" gives "output_pr". When several profiles share an app, the
	 * map keeps the last one, and that profile supplies the group name and icon.
	 */
	public String jsonData(String language, String templateOperate) {
		if (!"cn".equals(language)) {
			return "";
		}
		List<OutputAppProfile> list = OutputAppManager.getList();
		JSONArray jsonArray = new JSONArray();

		Map<String, OutputAppProfile> appMap = new HashMap<>();
		for (OutputAppProfile model : list) {
			String appId = model.getAppContext().getId();
			appMap.put(appId.substring(appId.lastIndexOf(".") + 1), model);
		}

		// A missing property falls back to "pal"; an empty string is passed on unchanged.
		String raciDataType = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.output.raci", "raciDataType");
		if (raciDataType == null) {
			raciDataType = "pal";
		}
		String orDataType = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.output.or", "orDataType");
		if (orDataType == null) {
			orDataType = "pal";
		}

		for (Map.Entry<String, OutputAppProfile> entry : appMap.entrySet()) {
			OutputAppProfile profile = entry.getValue();

			JSONObject json = new JSONObject();
			json.put("id", "output_" + entry.getKey());
			json.put("name", profile.getGroupName());
			json.put("open", true);
			json.put("icon", "../apps/" + profile.getAppContext().getId() + "/img/parent16.png");
			jsonArray.add(json);
		}

		if (jsonArray != null && !jsonArray.isEmpty()) {
			JSONArray temp = new JSONArray();
			// Known groups are placed first in this fixed order. The remaining groups follow in
			// HashMap iteration order, which has no defined sequence.
			String arr[] = {"output_pr", "output_or", "output_raci", "output_bd", "output_zd", "output_risk"};
			for (int i = 0; i < arr.length; i++) {
				for (int j = 0; j < jsonArray.size(); j++) {
					if (arr[i].equals(jsonArray.getJSONObject(j).getString("id"))) {
						temp.add(jsonArray.getJSONObject(j));
					}
				}
			}
			List<String> tempList = Arrays.asList(arr);
			for (int j = 0; j < jsonArray.size(); j++) {
				if (!tempList.contains(jsonArray.getJSONObject(j).getString("id"))) {
					temp.add(jsonArray.getJSONObject(j));
				}
			}
			jsonArray = temp;
		}

		// Profile leaf nodes are appended after all group nodes, and each links to its group
		// through the pid that createJsonData derives.
		for (OutputAppProfile model : list) {
			createJsonData(jsonArray, model);
		}

		Map<String, Object> map = new HashMap<>();
		map.put("sid", this.getSessionId());
		map.put("treeData", jsonArray.toString());
		map.put("raciDataType", raciDataType);
		map.put("orDataType", orDataType);
		// An empty or null templateOperate is sent to the page as "0".
		map.put("templateOperate", UtilString.isEmpty(templateOperate) ? "0" : templateOperate);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.repository.outputreport.tree.htm", map);
	}

	/**
	 * Turns one profile into a tree leaf. Its pid uses the same last-segment rule as the group ids
	 * in jsonData, so each leaf lands under its app's group. It also carries method scopes,
	 * language, option and generator classes, template info and the app id, which the page reads
	 * when a profile is chosen.
	 */
	private void createJsonData(JSONArray jsonArray, OutputAppProfile model) {
		JSONObject json = new JSONObject();
		json.put("id", model.getId());
		json.put("name", model.getTitle());
		json.put("groupName", model.getGroupName());
		String appId = model.getAppContext().getId();
		json.put("pid", "output_" + appId.substring(appId.lastIndexOf(".") + 1));
		json.put("targetMethodScope", model.getTargetMethodScope());
		json.put("targetMethodType", model.getTargetMethodType());
		json.put("relationMethodScope", model.getRelationMethodScope());
		json.put("lang", model.getLang());
		json.put("optionClass", model.getOptionClass());
		json.put("generClass", model.getGenerClass());
		json.put("icon", "../apps/" + model.getAppContext().getId() + "/img/icon16.png");
		// 模板下载和上传相关信息
		json.put("isDownload", model.isDownload());
		json.put("templates", model.getTemplates());
		json.put("appId", model.getAppContext().getId());
		jsonArray.add(json);
	}

	/**
	 * Returns the children of pid for the workspace, the user's language and the method type as a
	 * JSON array string.
	 */
	public String PALFileJsonData(String methodType, String wsid, String pid, String versionType, String teamId) {

		final List<JSONObject> list = PALRepositoryQueryAPIManager.getInstance().getJsonToList(pid, wsid, super.getContext().getLanguage(), methodType);
		final JSONArray jsonArr = new JSONArray();
		for (final JSONObject json : list) {
			jsonArr.add(json);
		}
		return jsonArr.toString();
	}

	public String PALFileJsonDataRoot(String methodType, String wsid, String versionType, String teamId, String targetMethodType) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", this.getSessionId());
		// A null target method type is sent to the page as an empty string.
		map.put("targetMethodType", targetMethodType == null ? "" : targetMethodType);
		map.put("methodType", methodType);
		map.put("wsid", wsid);
		map.put("versionType", versionType);
		map.put("wsid", wsid);
		map.put("teamId", teamId);
		final String template = "pal.pl.repository.outputreport.pal.file.tree.htm";
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", template, map);
	}

	private String getSessionId() {
		return this.getContext().getSessionId();
	}

	private static String escapeJsAttr(String s) {
		String v = String.valueOf(s);
		StringBuilder b = new StringBuilder();
		for (char c : v.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
				b.append(c);
			} else {
				b.append(String.format("\\u%04x", (int) c));
			}
		}
		return b.toString();
	}

	/**
	 * Without a team id it loads the workspace tree for the current user; with one it loads the
	 * tree filtered by that team's permissions. PALFileRelationJsonDataRoot makes the same choice
	 * with the test reversed.
	 */
	public String PALFileJsonDataRootTreeData(String methodType, String wsid, String versionType, String teamId) {
		JSONArray jsonArr = null;
		if (teamId == null || "".equals(teamId)) {
			jsonArr = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeData(_uc, wsid, methodType, versionType);
		} else {
			jsonArr = PALRepositoryQueryAPIManager.getInstance().getPermPalRepositoryTreeDataByMethods(_uc, wsid, teamId, versionType, methodType);
		}
		return jsonArr.toString();
	}

	/**
	 * When isModify is "true" it loads the stored task by taskId and takes its workspace from that
	 * record, ignoring the wsId argument. Otherwise it creates a task with a new UUID, and taskId
	 * is replaced by that id. The record is written before the wizard JSON is saved, so an
	 * AWSException afterwards gives an error reply while the record stays.
	 */
	public String reportSave(String lang, String taskName, String userId, String teamId, String profileId, String wsId, String isExecute, String config, String targetFileId,
			String targetShape, String relationFileId, String isModify, String taskId) {
		OutputTaskModel model = null;
		if ("true".equals(isModify)) {
			OutputTask outTask = new OutputTask();
			model = outTask.queryById(taskId);
			wsId = model.getWsId();
			setModel(lang, taskName, userId, teamId, profileId, wsId, model);
			outTask.update(model);
		} else {
			model = createModel(lang, taskName, userId, teamId, profileId, wsId);
			taskId = model.getId();
			new OutputTask().insert(model);
		}
		ResponseObject ro = null;
		try {
			OutputAPIManager.getInstance().saveWizardJsonData(wsId, model.getId(), profileId, createJson(config, targetFileId, targetShape, relationFileId).toString());
			// Only the exact value "Y" starts the task; any other value just saves it.
			if ("Y".equals(isExecute)) {
				OutputAPIManager.getInstance().startTask(model.getId(), _uc);
			}
			model = null;
			ro = createRes(true, wsId, teamId, taskId);
		} catch (AWSException e) {
			ro = createRes(false, wsId, teamId, taskId);
			e.printStackTrace(System.err);
		}
		return ro.toString();
	}

	/**
	 * Same flow as reportSave, except that execution waits for startTaskAndReturnResult. An error
	 * result is turned into an AWSException, so the caller gets an error reply, while the task
	 * record and wizard data written before remain stored.
	 */
	public String reportSaveByCallable(String lang, String taskName, String userId, String teamId, String profileId, String wsId, String isExecute, String config, String targetFileId,
			String targetShape, String relationFileId, String isModify, String taskId) {

		OutputTaskModel model = null;
		if ("true".equals(isModify)) {
			OutputTask outTask = new OutputTask();
			model = outTask.queryById(taskId);
			wsId = model.getWsId();
			setModel(lang, taskName, userId, teamId, profileId, wsId, model);
			outTask.update(model);
		} else {
			model = createModel(lang, taskName, userId, teamId, profileId, wsId);
			taskId = model.getId();
			new OutputTask().insert(model);
		}
		ResponseObject ro = null;
		try {
			OutputAPIManager.getInstance().saveWizardJsonData(wsId, model.getId(), profileId, createJson(config, targetFileId, targetShape, relationFileId).toString());
			if ("Y".equals(isExecute)) {
				ResponseObject r = OutputAPIManager.getInstance().startTaskAndReturnResult(model.getId(), _uc);
				if (r.isErr()) {
					throw new AWSException("流程手册创建失败");
				}
			}
			model = null;
			ro = createRes(true, wsId, teamId, taskId);
		} catch (AWSException e) {
			ro = createRes(false, wsId, teamId, taskId);
			e.printStackTrace(System.err);
		}
		return ro.toString();
	}

	/**
	 * Parses config as a JSON object and sets the three target fields on it, replacing any keys of
	 * the same name that config already had.
	 */
	private JSONObject createJson(String config, String targetFileId, String targetShape, String relationFileId) {

		JSONObject json = JSONObject.parseObject(config);
		json.put("targetFileId", targetFileId);
		json.put("targetShape", targetShape);
		json.put("relationFileId", relationFileId);

		return json;
	}

	/**
	 * A success reply carries the new task count under totalPage and the task id; a failure reply
	 * carries no data.
	 */
	private ResponseObject createRes(boolean flag, String wsid, String teamId, String taskId) {
		ResponseObject ro = ResponseObject.newErrResponse();
		if (flag) {
			JSONObject json = new JSONObject();
			ro = ResponseObject.newOkResponse();
			json.put("totalPage", getCountTotal(wsid, teamId));
			json.put("taskId", taskId);
			ro.setData(json);
		} else {
			ro = ResponseObject.newErrResponse();
		}
		return ro;
	}

	/**
	 * Only new tasks get a creation time and a fresh UUID here; setModel fills the fields shared
	 * with the modify path.
	 */
	private OutputTaskModel createModel(String lang, String taskName, String userId, String teamId, String profileId, String wsId) {
		OutputTaskModel model = new OutputTaskModel();
		model.setCreateTime(new Timestamp(System.currentTimeMillis()));
		model.setId(UUIDGener.getUUID());
		setModel(lang, taskName, userId, teamId, profileId, wsId, model);
		return model;
	}

	/**
	 * The owner is set only when the model has none, so editing a task keeps its original owner.
	 * For a new task the order is the userId argument if it is non-empty, otherwise the current
	 * user. The team id is always overwritten, even with null.
	 */
	private void setModel(String lang, String taskName, String userId, String teamId, String profileId, String wsId, OutputTaskModel model) {
		model.setLang(lang);
		model.setProfileId(profileId);
		if (model.getUserId() == null || "".equals(model.getUserId())) {
			if (userId != null && !"".equals(userId)) {
				model.setUserId(userId);
			} else {
				model.setUserId(_uc.getUID());
			}
		}
		model.setTaskName(taskName);
		model.setWsId(wsId);
		model.setTeamId(teamId);
	}

	/**
	 * Picks the full or the team-filtered workspace tree the same way as
	 * PALFileJsonDataRootTreeData, then embeds it in the relation tree page.
	 */
	public String PALFileRelationJsonDataRoot(String methodType, String wsid, String versionType, String teamId) {
		JSONArray jsonArr = null;
		if (teamId != null && !"".equals(teamId)) {
			jsonArr = PALRepositoryQueryAPIManager.getInstance().getPermPalRepositoryTreeDataByMethods(_uc, wsid, teamId, versionType, methodType);
		} else {
			jsonArr = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeData(_uc, wsid, methodType, versionType);
		}
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", this.getSessionId());
		map.put("treeData", jsonArr.toString());
		final String template = "pal.pl.repository.outputreport.pal.file.relation.tree.htm";
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", template, map);
	}

	/**
	 * Returns null when no team is found for the id.
	 */
	public String getWsIdByTeamId(final String teamId) {
		final CoeCooperationTeamModel team = CoeCooperationAPIManager.getInstance().queryCooperationTeamById(teamId, true);
		if (team != null) {
			return team.getWsId();
		}
		return null;
	}

	/**
	 * Takes pid before wsid, the reverse of PALFileJsonData, though both run the same query.
	 */
	public String PALFileRelationJsonData(String methodType, String pid, String wsid, String versionType, String teamId) {

		final List<JSONObject> list = PALRepositoryQueryAPIManager.getInstance().getJsonToList(pid, wsid, super.getContext().getLanguage(), methodType);
		final JSONArray jsonArr = new JSONArray();
		for (final JSONObject json : list) {
			jsonArr.add(json);
		}
		return jsonArr.toString();
	}

	/**
	 * The security permission check runs only when both the high-security and file-security
	 * switches are on and the task is found; a task id with no record goes straight to deletion.
	 * Stored files are removed only after the record delete reports success.
	 */
	public String reportDelete(String id, String wsid, String profileId, String teamId) {
		ResponseObject ro = null;
		if (HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) {
			OutputTaskModel model = new OutputTask().getTaskReportById(id);
			if (null != model) {
				ResponseObject securityPermission = PALRepositoryQueryAPIManager.getInstance().checkOutputSecurityPermission(_uc, model);
				if (securityPermission.isErr()) {
					return securityPermission.toString();
				}
			}
		}
		boolean flag = new OutputTask().delete(id, wsid);
		if (flag) {
			ro = isDeleteOk(id, wsid, profileId, teamId);
			if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
				CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "delete", "删除报告手册文档");
			}
		} else {
			ro = ResponseObject.newErrResponse();
		}
		return ro.toString();
	}

	/**
	 * A failure to delete the files is only printed, and the reply is still a success with a fresh
	 * task count.
	 */
	private ResponseObject isDeleteOk(String id, String wsid, String profileId, String teamId) {
		try {
			OutputAPIManager.getInstance().delFile(wsid, id, profileId);
		} catch (AWSException e) {
			e.printStackTrace();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject json = new JSONObject();
		json.put("totalPage", getCountTotal(wsid, teamId));
		ro.setData(json);
		return ro;
	}

	/**
	 * Builds the same profile filter as getTaskData. This count does not skip tasks whose profile
	 * is missing or whose app is inactive, so it can exceed the number of rows the table shows.
	 */
	public String reportCount(String teamId, String wsid, String data) {
		final List<String> listIds = OutputAppManager.getProfileName(data);
		final String profileId = this.getProfileId(listIds);

		int count = getCount(teamId, wsid, data, profileId);
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject json = new JSONObject();
		json.put("count", count);
		ro.setData(json);
		return ro.toString();
	}

	private int getCount(String teamId, String wsid, String data, String profileId) {
		return new OutputTask().getCount(wsid, teamId, data, profileId);
	}

	/**
	 * Produces the same quoted, comma-joined string as getProfilesIds.
	 */
	private String getProfileId(List<String> listIds) {
		String profileId;
		StringBuilder sb1;
		sb1 = new StringBuilder();
		for (final String str : listIds) {
			sb1.append("'").append(str).append("',");
		}

		profileId = sb1.toString();
		if (profileId.lastIndexOf(",") > 0) {
			profileId = profileId.substring(0, profileId.lastIndexOf(","));
		}
		return profileId;
	}

	/**
	 * Starts the task by id alone. The reply is a success even when startTask throws AWSException,
	 * which is only printed.
	 */
	public String reportExecute(String id, String wsid, String profileId) {
		try {
			OutputAPIManager.getInstance().startTask(id, _uc);
		} catch (AWSException e) {
			e.printStackTrace();
		}
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * Reads the stored wizard JSON using the task's workspace, its id and its profile, then adds
	 * fields from the task record. The task and its profile must exist, since both are
	 * dereferenced before the try block.
	 */
	public String reportModify(String id) {
		OutputTaskModel outputTaskModel = new OutputTask().queryById(id);
		OutputAppProfile appProfile = OutputAppManager.getProfile(outputTaskModel.getProfileId());
		ResponseObject ro = ResponseObject.newErrResponse();
		try {
			String wizardJsonData = OutputAPIManager.getInstance().getWizardJsonData(outputTaskModel.getWsId(), id, appProfile.getId());
			ro = modifyJsonData(outputTaskModel, wizardJsonData);
		} catch (AWSException e) {
			ro = ResponseObject.newErrResponse();
			e.printStackTrace();
		}
		return ro.toString();
	}

	/**
	 * The name, id and profile stored on the task record replace any keys of the same name in the
	 * wizard JSON, so the editor starts from the record's current values.
	 */
	private ResponseObject modifyJsonData(OutputTaskModel outputTaskModel, String wizardJsonData) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject json = JSONObject.parseObject(wizardJsonData);
		json.put("reportName", outputTaskModel.getTaskName());
		json.put("taskId", outputTaskModel.getId());
		json.put("profileId", outputTaskModel.getProfileId());
		ro.setData(json);
		return ro;
	}

	/**
	 * Rebuilds one row's cells and reports the current state. Any exception, including a task that
	 * no longer exists, becomes an error reply.
	 */
	public String refreshRowData(String id, String teamId) {
		ResponseObject ro = null;
		try {
			ro = ResponseObject.newOkResponse();
			OutputTaskModel model = new OutputTask().getTaskReportById(id);
			StringBuilder sb = new StringBuilder();
			JSONObject json = new JSONObject();
			json.put("tdContent", resData(sb, model, teamId));
			int state = model.getTaskState();
			json.put("taskState", state);
			ro.setData(json);
			return ro.toString();
		} catch (Exception e) {
			e.printStackTrace();
			ro = ResponseObject.newErrResponse();
			return ro.toString();
		}
	}

	/**
	 * With OR_ORG_TREE off (the default), it returns a flat list of shapes whose type exactly
	 * matches one of the comma-separated types, with flag 1; for example "a,b" accepts only a and
	 * b. With it on, it returns a tree built from linkers, as a JSON string, with flag 2.
	 */
	public String getRepositoryShapes(String id, String type) {
		ResponseObject ro = ResponseObject.newOkResponse();
		boolean isShowTree = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal.output", "OR_ORG_TREE", false);
		if (!isShowTree) {
			Set<String> typeSet = new HashSet<>();
			String[] types = type.split(",");
			for (String t : types) {
				typeSet.add(t);
			}
			List<Map<String, Object>> list = CoeDesignerUtil.getShapeMessageJson(id);
			JSONArray jsonArray = new JSONArray();
			if (list != null) {
				for (Map<String, Object> map : list) {
					if (map.containsKey("type") && typeSet.contains((String) map.get("type"))) {
						jsonArray.add(map);
					}
				}
			}
			ro.put("data", jsonArray);
			ro.put("flag", 1);
		} else {
			// A root is any element not named linker that no linker points to. Each element is
			// checked against every linker.
			String messageJson = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, id);
			JSONObject definition = JSONObject.parseObject(messageJson);
			JSONObject elements = definition.getJSONObject("elements");
			JSONArray array = ShapeUtil.getLinker(messageJson);
			JSONArray rootArray = new JSONArray();
			for (Map.Entry<String, Object> entry : elements.entrySet()) {
				String key = entry.getKey();
				JSONObject shape = elements.getJSONObject(key);
				if (!"linker".equals(shape.getString("name"))) {
					boolean flag = true;
					for (int i = 0; i < array.size(); i++) {
						JSONObject tempObj = array.getJSONObject(i);
						String toId = tempObj.getString("to");
						if (toId != null && toId.equals(key)) {
							flag = false;
						}
					}
					if (flag) {
						rootArray.add(shape);
					}
				}
			}

			// Each root starts its own visited set, so a shape reachable from two roots appears
			// under both. Node ids are resultArray.size()+1 when a node is added, so they count up
			// from 1 across the whole result.
			JSONArray resultArray = new JSONArray();
			for (int i = 0; i < rootArray.size(); i++) {
				JSONObject shape = rootArray.getJSONObject(i);
				JSONObject object = new JSONObject();

				Set<String> shapeIds = Sets.newHashSet();
				shapeIds.add(shape.getString("id"));

				int rootId = resultArray.size() + 1;
				object.put("id", rootId);
				object.put("name", shape.getString("text"));
				object.put("shapeId", shape.getString("id"));
				object.put("open", true);
				resultArray.add(object);

				getResultTree(shape, array, resultArray, rootId, elements, shapeIds);
			}
			ro.put("data", JSONArray.toJSONString(resultArray));
			ro.put("flag", 2);
		}
		return ro.toString();
	}

	/**
	 * Depth-first walk over linkers: it collects the targets of linkers leaving this shape that
	 * are not yet visited, marks them visited before recursing, and so ends on cycles. Every
	 * linker needs a "from" value, since it is compared without a null check. Example: with root A
	 * linking to B and C, and B linking to D, the ids are A=1, B=2, D=3 and C=4.
	 */
	public JSONArray getResultTree(JSONObject shape, JSONArray array, JSONArray resultArray, int id, JSONObject elements, Set<String> shapeIds) {
		JSONArray tmpShapeArray = new JSONArray();
		for (int i = 0; i < array.size(); i++) {
			JSONObject tmpObject = array.getJSONObject(i);
			String tmpId = tmpObject.getString("to");
			// 跳过已访问的图形，防止连线成环导致死循环
			if (tmpObject.getString("from").equals(shape.getString("id")) && tmpId != null && !shapeIds.contains(tmpId)) {
				shapeIds.add(tmpId);
				tmpShapeArray.add(elements.getJSONObject(tmpId));
			}
		}
		if (tmpShapeArray.size() == 0) {
			return resultArray;
		}
		for (int j = 0; j < tmpShapeArray.size(); j++) {
			JSONObject tmpShape = tmpShapeArray.getJSONObject(j);
			JSONObject object = new JSONObject();
			// Descendants are added before the next sibling, so sibling ids are not consecutive;
			// each child records its parent's id as pid.
			int tmpId = resultArray.size() + 1;
			object.put("id", tmpId);
			object.put("pid", id);
			object.put("name", tmpShape.getString("text"));
			object.put("shapeId", tmpShape.getString("id"));
			resultArray.add(object);
			getResultTree(tmpShape, array, resultArray, tmpId, elements, shapeIds);
		}
		return resultArray;
	}

	/**
	 * Keeps profiles whose app id matches exactly.
	 */
	public List<OutputAppProfile> getOutputAppByAppId(String appId) {
		List<OutputAppProfile> list = OutputAppManager.getList();
		List<OutputAppProfile> newList = new ArrayList<>();
		for (OutputAppProfile model : list) {
			if (appId.equals(model.getAppContext().getId())) {
				newList.add(model);
			}
		}
		return newList;
	}

	/**
	 * Errors when the file is not cached. Otherwise it lists only profiles of the pr output app
	 * whose target method scope contains the file's method id, together with the shape sort flag
	 * (default true).
	 */
	public String checkOutputProcess(String fileId) {
		PALRepositoryModel pmodel = PALRepositoryCache.getCache().get(fileId);
		if (pmodel == null) {
			return ResponseObject.newErrResponse().toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		List<OutputAppProfile> newList = new ArrayList<>();
		List<OutputAppProfile> list = OutputAppManager.getList();
		for (OutputAppProfile model : list) {
			String appId = model.getAppContext().getId();
			if ("com.evvalio.apps.coe.pal.output.pr".equals(appId) && model.getTargetMethodScope().contains(pmodel.getMethodId())) {
				newList.add(model);
			}
		}

		JSONArray array = new JSONArray();
		for (OutputAppProfile model : newList) {
			JSONObject object = new JSONObject();
			object.put("id", model.getId());
			object.put("groupName", model.getGroupName());
			object.put("title", model.getTitle());
			array.add(object);
		}

		boolean shapeNumberSort = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal.output", "SHAPE_NUMBER_SORT", true);
		ro.put("shapeNumberSort", shapeNumberSort);
		ro.put("data", array);

		return ro.toString();
	}

	public String getOutputreportAwsOrgPage(String wsid, String teamId, String methodType, String targetMethodType, String type) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", this.getSessionId());
		map.put("targetMethodType", targetMethodType == null ? "" : targetMethodType);
		map.put("methodType", methodType);
		map.put("wsid", wsid);
		map.put("teamId", teamId);
		map.put("type", type);
		final String template = "pal.pl.repository.outputreport.pal.tree.aws.org.htm";
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", template, map);
	}

	/**
	 * The type argument is checked by substring. The organization branch needs both "department"
	 * and "user", and the position and role branches both need "role". Sections are appended in
	 * the order organization, positions, roles, each led by its fixed root node.
	 */
	public String getOutputreportAwsOrgTreeData(String wsid, String teamId, String methodType, String type) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray treeData = new JSONArray();
		if (type.contains("department") && type.contains("user")) {

			JSONObject org = new JSONObject();
			String orgRoot = "aws_node_org";
			org.put("id", orgRoot);
			org.put("name", I18nRes.findValue("_bpm.platform", "组织"));
			org.put("open", true);
			org.put("nocheck", true);
			org.put("type", "orgRoot");
			org.put("uuid", "orgRoot");
			JSONObject iconFont = new JSONObject();
			iconFont.put("code", "&#59208;");
			iconFont.put("color", "rgb(230, 155, 67)");
			org.put("iconFont", iconFont);
			treeData.add(org);

			JSONArray data = new JSONArray();
			getSubCompanyTreeNodeByOrgRoot(orgRoot, data);
			for (int i = 0; i < data.size(); i++) {
				treeData.add(data.get(i));
			}
		}

		if (type.contains("role")) {
			JSONObject position = new JSONObject();
			String positionRoot = "aws_node_position";
			position.put("id", positionRoot);
			position.put("name", I18nRes.findValue("_bpm.platform", "岗位"));
			position.put("open", true);
			position.put("nocheck", true);
			position.put("type", "positionRoot");
			position.put("uuid", "positionRoot");
			JSONObject iconFont = new JSONObject();
			iconFont.put("code", "&#59208;");
			iconFont.put("color", "rgb(230, 155, 67)");
			position.put("iconFont", iconFont);
			treeData.add(position);

			JSONArray data2 = new JSONArray();
			getPositionTree(positionRoot, data2);
			for (int i = 0; i < data2.size(); i++) {
				treeData.add(data2.get(i));
			}
		}

		if (type.contains("role")) {
			JSONObject role = new JSONObject();
			String roleRoot = "aws_node_role";
			role.put("id", roleRoot);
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

			JSONArray data3 = new JSONArray();
			getRoleTree(roleRoot, data3);
			for (int i = 0; i < data3.size(); i++) {
				treeData.add(data3.get(i));
			}
		}

		ro.put("data", treeData);
		return ro.toString();
	}

	/**
	 * Builds position nodes from roles of type 1, grouped by role category. A category group is
	 * added only if it has at least one such role, and it is inserted at index 0 of its batch so
	 * each group precedes its members.
	 */
	private void getPositionTree(String root, JSONArray data) {
		String[] roleCategoryList = RoleCache.getCategoryNames();

		if (roleCategoryList != null && roleCategoryList.length > 0) {
			for (String name : roleCategoryList) {
				if (!UtilString.isEmpty(name)) {
					JSONArray groupArr = new JSONArray();
					JSONObject obj = new JSONObject();

					List<RoleModel> roleList = SDK.getORGAPI().getRolesByCategory(name);
					if (!isEmpty(roleList)) {
						for (RoleModel model : roleList) {
							if (model != null && model.getRoleType() == 1) {
								JSONObject roleObj = new JSONObject();
								roleObj.put("id", "aws_node_position_" + model.getId());
								roleObj.put("pid", "aws_node_positionGroup_" + name);
								roleObj.put("uuid", model.getId());
								roleObj.put("name", model.getName());
								roleObj.put("nocheck", false);
								roleObj.put("type", "position");
								JSONObject iconFont = new JSONObject();
								iconFont.put("code", "&#xec78;");
								iconFont.put("color", "#008ED5");
								roleObj.put("iconFont", iconFont);
								groupArr.add(roleObj);
							}
						}
					}
					if (groupArr.size() > 0) {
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
						groupArr.add(0, obj);
						data.addAll(groupArr);
					}
				}
			}
		}
	}

	/**
	 * Same as getPositionTree, but for roles of type 0, with role ids, the roleGroup prefix and a
	 * grey icon color.
	 */
	private void getRoleTree(String root, JSONArray data) {
		String[] roleCategoryList = RoleCache.getCategoryNames();

		if (roleCategoryList != null && roleCategoryList.length > 0) {
			for (String name : roleCategoryList) {
				if (!UtilString.isEmpty(name)) {
					JSONArray groupArr = new JSONArray();
					JSONObject obj = new JSONObject();

					List<RoleModel> roleList = SDK.getORGAPI().getRolesByCategory(name);
					if (!isEmpty(roleList)) {
						for (RoleModel model : roleList) {
							if (model != null && model.getRoleType() == 0) {
								JSONObject roleObj = new JSONObject();
								roleObj.put("id", "aws_node_role_" + model.getId());
								roleObj.put("pid", "aws_node_roleGroup_" + name);
								roleObj.put("uuid", model.getId());
								roleObj.put("name", model.getName());
								roleObj.put("nocheck", false);
								roleObj.put("type", "role");
								JSONObject iconFont = new JSONObject();
								iconFont.put("code", "&#xec78;");
								iconFont.put("color", "#555");
								roleObj.put("iconFont", iconFont);
								groupArr.add(roleObj);
							}
						}
					}
					if (groupArr.size() > 0) {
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
						groupArr.add(0, obj);
						data.addAll(groupArr);
					}
				}
			}
		}
	}

	/**
	 * Flattens the organization in pre-order: each company, then each of its top departments
	 * followed by that department's whole subtree, all appended to data.
	 */
	private void getSubCompanyTreeNodeByOrgRoot(String root, JSONArray data) {
		DesignerRelationShapeWeb web = new DesignerRelationShapeWeb(_uc);
		JSONArray tempArr = web.getCompanyTree();
		JSONObject com1 = null;
		for (int i = 0; i < tempArr.size(); i++) {
			com1 = tempArr.getJSONObject(i);
			data.add(com1);
			JSONArray deptArr = web.getDepartmentByCompany(com1.getString("id"), com1.getString("uuid"), "department,position,role,user", true);
			for (int j = 0; j < deptArr.size(); j++) {
				JSONObject dept = deptArr.getJSONObject(j);
				data.add(dept);
				this.getSubDepartmentAndUser(dept.getString("id"), dept.getString("uuid"), data, web);
			}
		}
	}

	/**
	 * Appends every child returned for the parent and recurses only into entries of type
	 * department, so other node types stay leaves.
	 */
	private void getSubDepartmentAndUser(String pid, String uuid, JSONArray data, DesignerRelationShapeWeb web) {
		JSONArray temp = web.getDepartmentByParent(pid, uuid, "department,position,role,user", true);
		for (int i = 0; i < temp.size(); i++) {
			JSONObject object = temp.getJSONObject(i);
			data.add(object);
			if ("department".equals(object.getString("type"))) {
				this.getSubDepartmentAndUser(object.getString("id"), object.getString("uuid"), data, web);
			}
		}
	}

	private boolean isEmpty(List<?> list) {
		if (list == null || list.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator is added to
	 * the prefix so that /a/bc does not count as inside /a/b. The base folder itself is not
	 * inside, and an IOException gives false.
	 */
	private boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Checks, in this order, that the output app exists, is installed and is active, then the same
	 * for appId, and returns the first failure's message. Callers must check the result before
	 * using either app's context.
	 */
	private ResponseObject checkAppStatus(String appId) {
		AppContext outputContext = SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.output");
		if (outputContext == null) {
			return ResponseObject.newErrResponse("未找到报告生成器应用");
		}
		boolean isInstallOutput = SDK.getAppAPI().isInstalled(outputContext);
		if (!isInstallOutput) {
			return ResponseObject.newErrResponse("报告生成器应用未安装");
		}
		boolean isActiveOutput = SDK.getAppAPI().isActive(outputContext);
		if (!isActiveOutput) {
			return ResponseObject.newErrResponse("报告生成器应用未启动");
		}

		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		if (appContext == null) {
			return ResponseObject.newErrResponse("未找到该应用[appId=" + appId + "]");
		}
		boolean isInstall = SDK.getAppAPI().isInstalled(appId);
		if (!isInstall) {
			return ResponseObject.newErrResponse(appContext.getName() + "应用未安装");
		}
		boolean isActive = SDK.getAppAPI().isActive(appId);
		if (!isActive) {
			return ResponseObject.newErrResponse(appContext.getName() + "应用未启动");
		}
		return ResponseObject.newOkResponse();
	}

	// 下载模板
	public String downloadOutPutReportTemplates(String appId, String templates) {
		ResponseObject checkRo = checkAppStatus(appId);
		if (checkRo.isErr()) {
			return checkRo.toString();
		}

		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		String path = appContext.getPath();
		String msg = "模型为空无法下载,请联系系统管理员";
		if (UtilString.isEmpty(templates)) {
			return ResponseObject.newErrResponse(msg).toString();
		}

		ResponseObject ro = null;
		List<UtilFile> files = new ArrayList<>();
		JSONArray templatesArr = JSONArray.parseArray(templates);
		if (templatesArr == null || templatesArr.size() == 0) {
			return ResponseObject.newErrResponse(msg).toString();
		}
		for (Object object : templatesArr) {
			String template = (String) object;
			if (UtilString.isEmpty(template)) {
				return ResponseObject.newErrResponse(msg).toString();
			}
			UtilFile file = new UtilFile(path + File.separator + template);
			if (file.exists() && isInsideFolder(new File(path), file)) {
				files.add(file);
			}
		}
		if (files.isEmpty()) {
			return ResponseObject.newErrResponse(msg).toString();
		}

		String outputAppId = "com.evvalio.apps.coe.pal";
		String groupValue = "outputTemplate";
		// The zip is named after the first kept file without its extension; for example
		// report.docx gives report.zip. That name needs a dot, since this step runs outside the
		// try block.
		String dirName = files.get(0).getName();
		dirName = dirName.substring(0, dirName.lastIndexOf("."));
		// The millisecond timestamp gives each download its own temp folder name.
		String fileValue = "download" + System.currentTimeMillis();

		DCContext dcContext = DCUtil.createTempFileContext(outputAppId, groupValue, fileValue, null);
		try {
			for (UtilFile sourceFile : files) {
				UtilFile.copyFile(sourceFile, new UtilFile(dcContext.getPath() + File.separator + sourceFile.getName()));
			}
			// 为下载目录创建一个临时压缩文件
			DCContext dcContext2 = DCUtil.createTempFileContext(outputAppId, groupValue, fileValue + "_zip", "zip");
			// The kept files are copied into a temp folder first, and that folder is compressed
			// into a second temp context, so the returned URL points at one zip file.
			dcContext2.setFileName(dirName + ".zip");
			File ff = new File(dcContext2.getFilePath());
			File f = new File(dcContext.getPath());
			UtilFile.zipCompress(f.getPath(), ff);
			// The session is bound to the zip context before its download URL is read.
			dcContext2.setSession(_uc);
			ro = ResponseObject.newOkResponse();
			JSONObject json = new JSONObject();
			json.put("url", dcContext2.getDownloadURL());
			ro.setData(json);
		} catch (Exception e) {
			e.printStackTrace();
			return ResponseObject.newErrResponse("下载失败").toString();
		}

		return ro.toString();
	}

	// 上传模板
	public String uploadOutPutReportTemplates(String appId, String profileId, String param) {
		// The uploaded zip is first unpacked, then checked against the profile's template list,
		// then the current templates are backed up, and only then replaced. A failure before the
		// backup leaves the app folder unchanged.
		ResponseObject checkRo = checkAppStatus(appId);
		if (checkRo.isErr()) {
			return checkRo.toString();
		}

		if (UtilString.isEmpty(param)) {
			return ResponseObject.newErrResponse("上传失败，参数不能为空").toString();
		}
		JSONObject paramObj = JSONObject.parseObject(param);
		String repositoryName = paramObj.getString("repositoryName");
		String groupValue = paramObj.getString("groupValue");
		String fileValue = paramObj.getString("fileValue");
		String fileName = paramObj.getString("fileName");

		if (UtilString.isEmpty(repositoryName) || UtilString.isEmpty(groupValue) || UtilString.isEmpty(fileValue) || UtilString.isEmpty(fileName)) {
			return ResponseObject.newErrResponse("上传失败，参数不能为空").toString();
		}

		// The upload location comes from a file repository profile of the main PAL app named by
		// repositoryName; an unknown name ends with an error reply.
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", repositoryName);
		if (dcProfile == null) {
			return ResponseObject.newErrResponse("上传失败").toString();
		}
		DCContext dcContext = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal", groupValue, fileValue, fileName);
		File zipFile = new UtilFile(dcContext.getFilePath());
		File parentFile = new File(dcContext.getPath());
		UtilFile zipExpandFile = new UtilFile(parentFile + UtilFile.separator + "zipExpand");
		try {
			// The zipExpand folder is removed and recreated first, so files left by an earlier
			// upload in the same place cannot be matched.
			UtilFile.removeFile(zipExpandFile);
			zipExpandFile.mkdir();
			UtilFile.zipExpand(zipFile, zipExpandFile.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			// Extraction failure is thrown as AWSException instead of being returned as an error
			// reply.
			throw new AWSException("文件解压失败");
		}

		File[] files = zipExpandFile.listFiles();
		if (files == null) {
			return ResponseObject.newErrResponse("上传文件解压错误").toString();
		}
		OutputAppProfile profile = OutputAppManager.getProfile(profileId);
		// The profile must exist, since it is dereferenced without a check, and it must allow
		// template download and upload.
		if (!profile.isDownload()) {
			return ResponseObject.newErrResponse("不支持上传下载模版操作").toString();
		}

		String templates = profile.getTemplates();
		JSONArray templatesArr = JSONArray.parseArray(templates);
		if (templatesArr == null || templatesArr.isEmpty()) {
			return ResponseObject.newErrResponse("不支持上传下载模版操作").toString();
		}

		// Matches top-level files of the unpacked zip by exact name against each template name;
		// files in subfolders are not searched.
		List<File> uploadFiles = new ArrayList<>();
		for (Object object : templatesArr) {
			String name = (String) object;
			for (File file : files) {
				if (file.getName().equals(name)) {
					uploadFiles.add(file);
				}
			}
		}

		// Every listed template must be present. For example, with templates a.docx and b.xlsx and
		// only a.docx in the zip, 1 is not 2, and the message lists both names with the brackets
		// removed.
		if (uploadFiles.size() != templatesArr.size()) {
			return ResponseObject.newErrResponse("请确认压缩文件中是否包含<br/> " + templatesArr.toString().replace("[", "").replace("]", "")).toString();
		}

		List<File> historyFiles = new ArrayList<>();
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		String path = appContext.getPath();
		// Every template must already exist in the app folder before anything is copied; a missing
		// one aborts after logging, with nothing backed up or replaced.
		for (Object object : templatesArr) {
			String template = (String) object;
			UtilFile file = new UtilFile(path + File.separator + template);
			if (!file.exists()) {
				SDK.getLogAPI().consoleErr("应用[" + appContext.getName() + "]中缺失文件[" + file.getName() + "]");
				return ResponseObject.newErrResponse("服务器中文件缺失,请联系管理员").toString();
			} else {
				historyFiles.add(file);
			}
		}

		File logsFile = new File(appContext.getPath() + File.separator + "logs");
		if (!logsFile.exists() || !logsFile.isDirectory()) {
			logsFile.mkdir();
		}
		// The backup folder name is second-precision, so uploads within the same second write into
		// the same backup folder.
		String logName = "log" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		File currLogFile = new File(logsFile, logName);
		if (!currLogFile.exists() || !currLogFile.isDirectory()) {
			currLogFile.mkdir();
		}

		// A backup copy failure is only printed; the upload step below still runs.
		try {
			for (File file : historyFiles) {
				UtilFile.copyFile(file, new File(currLogFile, file.getName()));
				SDK.getLogAPI().consoleInfo("模型上传[复制模型-备份]，从[" + file + "]复制至[" + new File(currLogFile, file.getName()) + "]成功");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// A copy failure partway through is only printed, leaving earlier files replaced, and the
		// reply is still a success.
		try {
			for (File file : uploadFiles) {
				UtilFile.copyFile(file, new File(appContext.getPath(), file.getName()));
				SDK.getLogAPI().consoleInfo("模型上传[复制模型-上传]，从[" + file + "]复制至[" + new File(appContext.getPath(), file.getName()) + "]成功");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		ResponseObject ro = ResponseObject.newOkResponse();
		return ro.toString();
	}
}
