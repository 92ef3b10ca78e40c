/*
 * Serves the pages and JSON of the process publishing app. A publish request is a process instance
 * whose main form row in BO_ACT_COE_PUBLISH, and detail rows in the _N, _C and _S tables, are
 * bound to it by BINDID. Client JSON strings become BO rows saved through the SDK or direct SQL,
 * and responses are built back from those tables as ResponseObject JSON. Process trees, searches
 * and portal nodes come from PALRepositoryCache through one node builder. Manual lookups chain
 * publish history to output tasks.
 */
package com.evvalio.apps.coe.pal.publisher.client.web;

import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishListHistoryModel;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.publisher.client.util.ProcessStatusAPIManager;
import com.evvalio.apps.coe.pal.publisher.conf.PublisherConf;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程发布（PAL扩展应用）：发布申请（流程实例及其表单BO_ACT_COE_PUBLISH，明细_N发布、_C变更、_S停用）的
 * 创建、列表、数据保存与删除，可发布的流程树，发布历史，门户的流程树与访问计数，发布手册的生成与查询
 */
public class ProcessPublishWeb extends ActionWeb {

	/**
	 * App id used to locate every page template this class merges.
	 */
	private static final String APPID = "com.evvalio.apps.coe.pal.publisher";

	/**
	 * Caller's session, set by the one-argument constructor. The no-argument constructor leaves it
	 * null, so instance methods reading it need a constructed-with-context instance.
	 */
	private UserContext _uc;

	public ProcessPublishWeb() {
	}

	public ProcessPublishWeb(UserContext userContext) {
		super(userContext);
		this._uc = userContext;
	}

	/**
	 * PAL扩展应用入口（ExtendsAppManager.getMainPage调用）
	 */
	public String mainPage(UserContext userContext, String wsId, String teamId) {
		// Builds a new instance from the given context, because the instance this is called on may
		// have come from the no-argument constructor with no session.
		return new ProcessPublishWeb(userContext).processPublishNewPage(teamId, wsId);
	}

	public String processPublishNewPage(String teamId, String wsId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("uid", _uc.getUID());
		macroLibraries.put("wsId", wsId);
		// The template gets an empty string rather than null when no team is given.
		macroLibraries.put("teamId", teamId == null ? "" : teamId);
		return HtmlPageTemplate.merge(APPID, "publish.main.htm", macroLibraries);
	}

	public String getNewProcessInstanceListPage(UserContext me) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("uid", me.getUID());
		return HtmlPageTemplate.merge(APPID, "publish.processlist.htm", macroLibraries);
	}

	// ---------------------------------------------------------------- 待办与发布申请列表

	/**
	 * 当前用户发布申请流程的任务（标题含search）：table为WFC_TASK（待办、待阅）或WFH_TASK（已办、已阅），state为1办理、2阅读
	 */
	private String tasks(String table, int state, int start, int size, String search) {
		// One WHERE clause and parameter list feed both the count and the page query, so the total
		// matches the filter exactly. It lists tasks of this user for the configured publish
		// process in the given state.
		List<Object> params = new ArrayList<Object>();
		String where = " WHERE TARGET=? AND PROCESSDEFID=? AND TASKSTATE=?";
		params.add(_uc.getUID());
		params.add(PublisherConf.getPublishProcessId());
		params.add(state);
		if (!UtilString.isEmpty(search)) {
			where += " AND TITLE LIKE ?";
			// The search text is bound as a parameter and wrapped in % for a substring match; for
			// example "HR" matches any title containing HR.
			params.add("%" + search + "%");
		}
		// The total is counted before paging so the client can show the full number of matches.
		int total = DBSql.getInt("SELECT COUNT(*) FROM " + table + where, params.toArray());
		JSONArray data = new JSONArray();
		// ID breaks ties between equal begin times, giving a fixed order across LIMIT/OFFSET
		// pages.
		DBSql.query(page("SELECT ID, PROCESSINSTID, TITLE, BEGINTIME FROM " + table + where + " ORDER BY BEGINTIME DESC, ID", start, size), rs -> {
			while (rs.next()) {
				JSONObject obj = new JSONObject();
				obj.put("taskInstId", rs.getString("ID"));
				obj.put("processInstId", rs.getString("PROCESSINSTID"));
				obj.put("title", rs.getString("TITLE"));
				// A null begin time is sent as an empty string instead of a formatted date.
				obj.put("beginTime", rs.getTimestamp("BEGINTIME") == null ? "" : UtilDate.datetimeFormat(rs.getTimestamp("BEGINTIME")));
				data.add(obj);
			}
		}, params.toArray());
		return list(total, data);
	}

	/**
	 * 当前用户发起的发布申请（标题含search），新的在前
	 */
	private String processes(int start, int size, String search) {
		List<Object> params = new ArrayList<Object>();
		// The join on BINDID means only processes that have a publish form row are listed, limited
		// to those created by the current user.
		String where = " WHERE p.ID=b.BINDID AND p.CREATEUSER=?";
		params.add(_uc.getUID());
		if (!UtilString.isEmpty(search)) {
			where += " AND p.TITLE LIKE ?";
			params.add("%" + search + "%");
		}
		String from = " FROM WFC_PROCESS p, BO_ACT_COE_PUBLISH b";
		int total = DBSql.getInt("SELECT COUNT(*)" + from + where, params.toArray());
		JSONArray data = new JSONArray();
		DBSql.query(page("SELECT p.ID, p.TITLE, p.CREATETIME, b.WSID, b.TEAMID, b.TEAMNAME, b.SAVESTATUS" + from + where + " ORDER BY p.CREATETIME DESC", start, size), rs -> {
			while (rs.next()) {
				JSONObject obj = new JSONObject();
				obj.put("processInstId", rs.getString("ID"));
				obj.put("title", rs.getString("TITLE"));
				obj.put("createTime", rs.getTimestamp("CREATETIME") == null ? "" : UtilDate.datetimeFormat(rs.getTimestamp("CREATETIME")));
				obj.put("wsId", rs.getString("WSID"));
				obj.put("teamId", rs.getString("TEAMID"));
				obj.put("teamName", rs.getString("TEAMNAME"));
				obj.put("saveStatus", rs.getString("SAVESTATUS"));
				data.add(obj);
			}
		}, params.toArray());
		return list(total, data);
	}

	/**
	 * Appends LIMIT/OFFSET when size is positive; size 0 or less returns the query unpaged. A
	 * negative start is clamped to 0. For example start=20, size=10 gives LIMIT 10 OFFSET 20.
	 */
	private static String page(String sql, int start, int size) {
		return size > 0 ? sql + " LIMIT " + size + " OFFSET " + Math.max(start, 0) : sql;
	}

	/**
	 * Every list method returns this shape: an OK response with total and data keys.
	 */
	private static String list(int total, JSONArray data) {
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("total", total);
		ro.put("data", data);
		return ro.toString();
	}

	public String getTaskInstanceList(int start, int size) {
		return tasks("WFC_TASK", 1, start, size, null);
	}

	public String getNewTaskInstanceList(int start, int size, String search) {
		return tasks("WFC_TASK", 1, start, size, search);
	}

	public String getNewTaskInstanceListForRead(int start, int size, String search) {
		return tasks("WFC_TASK", 2, start, size, search);
	}

	public String getHistoryTaskInstanceList(int start, int size) {
		return tasks("WFH_TASK", 1, start, size, null);
	}

	public String getNewHistoryTaskInstanceList(int start, int size, String search) {
		return tasks("WFH_TASK", 1, start, size, search);
	}

	public String getNewHistoryTaskInstanceListForRead(int start, int size, String search) {
		return tasks("WFH_TASK", 2, start, size, search);
	}

	public String getProcessInstanceList(int start, int size) {
		return processes(start, size, null);
	}

	public String getNewProcessInstanceList(int start, int size, String search) {
		return processes(start, size, search);
	}

	/**
	 * 催办：通知发布申请的发起人之外的当前办理人（申请表单中的审核人）
	 */
	public String sendMessageUrge(UserContext me, String processInstId) {
		BO bo = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").detailByBindId(processInstId);
		if (bo == null) {
			return ResponseObject.newErrResponse("发布申请不存在").toString();
		}
		// Counts the reviewers actually messaged. Each non-empty AUDITOR field gets one message
		// from the caller, and zero recipients produce a warning instead of success.
		int n = 0;
		for (String field : new String[] { "AUDITOR1", "AUDITOR2", "AUDITOR3" }) {
			String to = bo.getString(field);
			if (!UtilString.isEmpty(to)) {
				SDK.getNotificationAPI().sendMessage(me.getUID(), to, "请尽快办理流程发布申请：" + bo.getString("PROCESS_TITLE"), "1");
				n++;
			}
		}
		return n > 0 ? ResponseObject.newOkResponse("催办已发送").toString() : ResponseObject.newWarnResponse("没有可催办的办理人").toString();
	}

	// ---------------------------------------------------------------- 发布申请

	/**
	 * 新建发布申请：流程实例与其表单，流程启动后申请人有一个待办任务
	 */
	public String savePublishInstance(String title, String teamId, String teamName, String wsId) {
		if (UtilString.isEmpty(title)) {
			return ResponseObject.newErrResponse("标题不允许为空").toString();
		}
		// Creates the process instance for the current user before the form. The main form is then
		// created bound to the instance id, and only after that is the process started.
		ProcessInstance pi = SDK.getProcessAPI().createProcessInstance(PublisherConf.getPublishProcessId(), _uc.getUID(), title);
		BO bo = new BO();
		bo.set("WSID", wsId);
		bo.set("TEAMID", teamId);
		bo.set("TEAMNAME", teamName);
		bo.set("APPLYUSERID", _uc.getUID());
		bo.set("APPLYUSERNAME", _uc.getUserName());
		bo.set("APPLYDATE", new Timestamp(System.currentTimeMillis()));
		bo.set("PROCESS_TITLE", title);
		// Save status starts at "0". saveFormBatchPubishData and saveFormPublishSubData later set
		// it.
		bo.set("SAVESTATUS", "0");
		SDK.getBOAPI().create("BO_ACT_COE_PUBLISH", bo, pi.getId(), _uc.getUID());
		// 申请人的第一个任务：办理（提交）后交审核人
		String taskInstId = SDK.getProcessAPI().start(pi).fetchActiveTasks().get(0).getId();
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("processInstId", pi.getId());
		ro.put("taskInstId", taskInstId);
		return ro.toString();
	}

	public String toPublishInstanceHandle(String processInstId, String taskInstId, String openState) {
		// Reuses the form response of getPublisherData and adds the task id and open state. An
		// error response from it is passed on with these two keys added.
		ResponseObject ro = ResponseObject.parse(getPublisherData(processInstId, null));
		ro.put("taskInstId", taskInstId);
		ro.put("openState", openState);
		return ro.toString();
	}

	/**
	 * 删除发布申请（逗号分隔），涉及流程取消审批中
	 */
	public String removeProcessInstance(String processInstIds) {
		int n = 0;
		// Ids are comma separated and empty segments are skipped; for example "a,,b" handles a and
		// b.
		for (String id : processInstIds.split(",")) {
			if (UtilString.isEmpty(id)) {
				continue;
			}
			// Clears approval status for the instance first. It then deletes the main and the
			// three detail rows bound to it, and the count includes only instances whose process
			// deletion returned true.
			ProcessStatusAPIManager.getInstance().batchUpdateApprovalStatus(id, false);
			for (String boName : new String[] { "BO_ACT_COE_PUBLISH", "BO_ACT_COE_PUBLISH_N", "BO_ACT_COE_PUBLISH_C", "BO_ACT_COE_PUBLISH_S" }) {
				DBSql.update("DELETE FROM " + boName + " WHERE BINDID=?", id);
			}
			if (SDK.getProcessAPI().deleteById(id, _uc.getUID())) {
				n++;
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("count", n);
		return ro.toString();
	}

	/**
	 * 发布申请的表单及其发布、变更、停用明细
	 */
	public String getPublisherData(String processInstId, String wsId) {
		BO bo = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").detailByBindId(processInstId);
		if (bo == null) {
			return ResponseObject.newErrResponse("发布申请不存在").toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("processInstId", processInstId);
		// A non-empty wsId argument overrides the workspace stored on the form.
		ro.put("wsId", UtilString.isEmpty(wsId) ? bo.getString("WSID") : wsId);
		// data holds the main form. N, C and S hold the detail rows of publish, change and stop,
		// each as an array built by rows.
		ro.put("data", new JSONObject(bo));
		ro.put("N", rows("BO_ACT_COE_PUBLISH_N", processInstId));
		ro.put("C", rows("BO_ACT_COE_PUBLISH_C", processInstId));
		ro.put("S", rows("BO_ACT_COE_PUBLISH_S", processInstId));
		return ro.toString();
	}

	/**
	 * Same result as getPublisherData.
	 */
	public String getPublisherBatchData(String processInstId, String wsId) {
		return getPublisherData(processInstId, wsId);
	}

	/**
	 * Loads every row of the given detail table bound to the instance and turns each into a JSON
	 * object.
	 */
	private JSONArray rows(String boName, String processInstId) {
		JSONArray array = new JSONArray();
		for (BO bo : SDK.getBOAPI().query(boName).bindId(processInstId).list()) {
			array.add(new JSONObject(bo));
		}
		return array;
	}

	/**
	 * Single letters match in any case, while the words must match exactly. For example "n" gives
	 * the _N table, "add" gives _N, and "ADD" or any other value gives null.
	 */
	private static String detailBO(String type) {
		if ("N".equalsIgnoreCase(type) || "add".equals(type)) {
			return "BO_ACT_COE_PUBLISH_N";
		}
		if ("C".equalsIgnoreCase(type) || "change".equals(type)) {
			return "BO_ACT_COE_PUBLISH_C";
		}
		if ("S".equalsIgnoreCase(type) || "stop".equals(type)) {
			return "BO_ACT_COE_PUBLISH_S";
		}
		return null;
	}

	/**
	 * 以data（JSON数组，每行为字段与值）替换发布申请中一类（N发布、C变更、S停用）明细
	 */
	public String saveBatchData(String wsId, String teamId, String processInstId, String type, String data) {
		String boName = detailBO(type);
		if (boName == null) {
			return ResponseObject.newErrResponse("类型不正确[" + type + "]").toString();
		}
		// The instance must exist; an unknown id returns an error before any rows are touched.
		ProcessInstance pi = SDK.getProcessAPI().getInstanceById(processInstId);
		if (pi == null) {
			return ResponseObject.newErrResponse("发布申请不存在").toString();
		}
		// Replace, not merge: all rows of this kind bound to the instance are deleted first. Empty
		// or null data therefore leaves none.
		DBSql.update("DELETE FROM " + boName + " WHERE BINDID=?", processInstId);
		JSONArray array = UtilString.isEmpty(data) ? new JSONArray() : JSONArray.parseArray(data);
		List<BO> list = new ArrayList<BO>();
		for (int i = 0; i < array.size(); i++) {
			BO bo = new BO();
			bo.putAll(array.getJSONObject(i));
			// The client's ID is dropped so each row is inserted as a new record.
			bo.remove("ID");
			list.add(bo);
		}
		if (!list.isEmpty()) {
			SDK.getBOAPI().create(boName, list, pi, _uc);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		// count is the number of rows inserted; for example two rows in data give 2.
		ro.put("count", list.size());
		return ro.toString();
	}

	public String saveFormBatchPubishData(String wsId, String teamId, String processInstId, String newData, String changeData, String stopData, boolean isTransact) {
		// Saves N, C and S in that order and stops at the first error. Kinds already saved stay
		// replaced, and a null part clears its kind.
		for (String[] part : new String[][] { { "N", newData }, { "C", changeData }, { "S", stopData } }) {
			ResponseObject r = ResponseObject.parse(saveBatchData(wsId, teamId, processInstId, part[0], part[1]));
			if (r.isErr()) {
				return r.toString();
			}
		}
		// isTransact true stores SAVESTATUS "1", false stores "0".
		DBSql.update("UPDATE BO_ACT_COE_PUBLISH SET SAVESTATUS=? WHERE BINDID=?", isTransact ? "1" : "0", processInstId);
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * data为{"N":[...],"C":[...],"S":[...]}
	 */
	public String saveFormPublishSubData(String data, String teamId, String wsId, String processInstId) {
		// Only keys present in data are replaced, so a missing key leaves that kind untouched. The
		// save status is then set to "1" regardless.
		JSONObject json = UtilString.isEmpty(data) ? new JSONObject() : JSONObject.parseObject(data);
		for (String type : new String[] { "N", "C", "S" }) {
			if (json.containsKey(type)) {
				ResponseObject r = ResponseObject.parse(saveBatchData(wsId, teamId, processInstId, type, json.getJSONArray(type).toString()));
				if (r.isErr()) {
					return r.toString();
				}
			}
		}
		DBSql.update("UPDATE BO_ACT_COE_PUBLISH SET SAVESTATUS=? WHERE BINDID=?", "1", processInstId);
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 表单保存：各一个发布、变更、停用文件
	 */
	public String savebefore(String proFileN, String proFileNId, String processInstId, String proFileC, String proFileCId, String changeDFileNameNew,
			String afterChangeCId, String proFileS, String proFileSId, String publishDesc, String stopDesc, String changeDesc, String nTaskId,
			String cTaskId, String sTaskId) {
		// Builds at most one row per kind. A kind whose id is empty gets an empty array, which
		// clears it because all three keys are sent. The change row is gated on the new file id
		// afterChangeCId.
		JSONObject data = new JSONObject();
		data.put("N", detail(proFileNId, "PUBLISHFILEID", proFileNId, "PUBLISHFILENAME", proFileN, "PUBLISHDESC", publishDesc, "TASKID", nTaskId));
		data.put("C", detail(afterChangeCId, "CHANGEFILEID", proFileCId, "CHANGEDFILEIDNEW", afterChangeCId, "CHANGEDFILENAMENEW", changeDFileNameNew,
				"CHANGEDDESC", changeDesc, "TASKID", cTaskId));
		data.put("S", detail(proFileSId, "STOPFILEID", proFileSId, "STOPFILENAME", proFileS, "STOPDESC", stopDesc, "TASKID", sTaskId));
		return saveFormPublishSubData(data.toString(), null, null, processInstId);
	}

	/**
	 * Reads fieldValues as name/value pairs and stores null values as "". A trailing unpaired name
	 * is ignored, and an empty id yields an empty array. For example detail("x", "A", null) gives
	 * [{"A":""}].
	 */
	private static JSONArray detail(String id, String... fieldValues) {
		JSONArray array = new JSONArray();
		if (!UtilString.isEmpty(id)) {
			JSONObject row = new JSONObject();
			for (int i = 0; i + 1 < fieldValues.length; i += 2) {
				row.put(fieldValues[i], fieldValues[i + 1] == null ? "" : fieldValues[i + 1]);
			}
			array.add(row);
		}
		return array;
	}

	/**
	 * 发布、变更、停用明细的数量
	 */
	public String selectcns(String processInstId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// Counts by loading the full rows of each detail table.
		ro.put("N", rows("BO_ACT_COE_PUBLISH_N", processInstId).size());
		ro.put("C", rows("BO_ACT_COE_PUBLISH_C", processInstId).size());
		ro.put("S", rows("BO_ACT_COE_PUBLISH_S", processInstId).size());
		return ro.toString();
	}

	public String querySaveStatus(String processInstId) {
		BO bo = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").detailByBindId(processInstId);
		ResponseObject ro = ResponseObject.newOkResponse();
		// A missing form or a missing status both read as "0".
		ro.put("saveStatus", bo == null || bo.getString("SAVESTATUS") == null ? "0" : bo.getString("SAVESTATUS"));
		return ro.toString();
	}

	/**
	 * 预览发布申请中一类（N、C、S）第一个文件的手册
	 */
	public String ReportPreview(UserContext me, String processInstId, String type) {
		String boName = detailBO(type);
		if (boName != null) {
			// Previews the first row in list order that has a TASKID. An unknown type or no such
			// row falls through to the error.
			for (BO bo : SDK.getBOAPI().query(boName).bindId(processInstId).list()) {
				if (!UtilString.isEmpty(bo.getString("TASKID"))) {
					return PALRepositoryQueryAPIManager.getInstance().outputReportPreview(me, bo.getString("TASKID"));
				}
			}
		}
		return ResponseObject.newErrResponse("没有可预览的手册").toString();
	}

	public String updateRepositoryModelStatus(String repositoryIds, int isApproval) {
		// The LinkedHashSet drops empty and duplicate ids while keeping their order. isApproval 1
		// means true and any other value means false.
		Set<String> ids = new LinkedHashSet<String>();
		for (String id : repositoryIds.split(",")) {
			if (!UtilString.isEmpty(id)) {
				ids.add(id);
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("count", ProcessStatusAPIManager.getInstance().updateApprovalStatus(ids, isApproval == 1));
		return ro.toString();
	}

	// ---------------------------------------------------------------- 可发布的流程

	private List<PALRepositoryModel> wsModels(String wsId) {
		// Copies the workspace's models from the cache; a null iterator gives an empty list. They
		// are sorted by level, then order index. For example, a level-1 model with index 5 comes
		// before a level-2 model with index 1.
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		Iterator<PALRepositoryModel> it = PALRepositoryCache.getByWsId(wsId);
		while (it != null && it.hasNext()) {
			list.add(it.next());
		}
		list.sort((a, b) -> a.getLevel() != b.getLevel() ? a.getLevel() - b.getLevel() : a.getOrderIndex() - b.getOrderIndex());
		return list;
	}

	/**
	 * Shared JSON shape for repository nodes in trees, searches and portal lists.
	 */
	private static JSONObject node(PALRepositoryModel model) {
		JSONObject obj = new JSONObject();
		obj.put("id", model.getId());
		obj.put("name", model.getName());
		obj.put("pid", model.getParentId());
		obj.put("versionId", model.getVersionId());
		obj.put("version", model.getVersion());
		obj.put("methodId", model.getMethodId());
		obj.put("category", model.getMethodCategory());
		obj.put("isPublish", model.isPublish());
		obj.put("isStop", model.isStop());
		obj.put("isApproval", model.isApproval());
		return obj;
	}

	private String repositories(String wsId, java.util.function.Predicate<PALRepositoryModel> filter) {
		JSONArray data = new JSONArray();
		for (PALRepositoryModel model : wsModels(wsId)) {
			if (filter.test(model)) {
				data.add(node(model));
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", data);
		return ro.toString();
	}

	public String getNotPublishedRepositorys(String teamId, String wsId) {
		// In use, not published, not in approval, and not of method "default".
		return repositories(wsId, m -> m.isUse() && !m.isPublish() && !m.isApproval() && !"default".equals(m.getMethodId()));
	}

	public String getNotPublishedVersionRepositorys(String teamId, String wsId, String resourceId) {
		PALRepositoryModel resource = PALRepositoryCache.getCache().get(resourceId);
		// An unknown resourceId leaves versionId null, so the filter rejects every model and data
		// comes back empty. Otherwise it keeps unpublished, unapproved models sharing that version
		// id.
		String versionId = resource == null ? null : resource.getVersionId();
		return repositories(wsId, m -> versionId != null && versionId.equals(m.getVersionId()) && !m.isPublish() && !m.isApproval());
	}

	public String getPublishedRepositorys(String teamId, String wsId) {
		return repositories(wsId, m -> m.isPublish());
	}

	public String queryNotPublishVersion(String uuid, String wsId, String teamId) {
		return getNotPublishedVersionRepositorys(teamId, wsId, uuid);
	}

	/**
	 * 可发布的流程树：type为add（未发布）、change（已发布）、stop（已发布未停用），flag为真时为整个资产库，否则为pid的下级
	 */
	public String queryPublishTreeData(String type, String wsId, String teamId, boolean flag, String pid) {
		JSONArray data = new JSONArray();
		for (PALRepositoryModel model : wsModels(wsId)) {
			// With flag false, only direct children of pid are kept, and a null pid is compared as
			// "".
			if (!flag && !(pid == null ? "" : pid).equals(model.getParentId())) {
				continue;
			}
			// Models of method "default" are kept for any type. Otherwise "add" keeps in-use
			// unpublished models and "stop" keeps published models that are not stopped. Any other
			// type, such as "change", keeps published ones. For example, with type "stop" a
			// published, stopped model is dropped.
			boolean ok = "default".equals(model.getMethodId()) || ("add".equals(type) ? model.isUse() && !model.isPublish()
					: "stop".equals(type) ? model.isPublish() && !model.isStop() : model.isPublish());
			if (ok) {
				data.add(node(model));
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", data);
		return ro.toString();
	}

	public String getTreeDataForSearchByName(String wsId, String teamId) {
		return repositories(wsId, m -> m.isUse());
	}

	/**
	 * 流程检索：scope为分类，queryType为publish时只查已发布，autoContent为名称中的文字
	 */
	public String treeQuery(UserContext me, String wsId, String scope, String queryType, String autoContent) {
		// An empty scope or text applies no filter for that part. The name test is a plain,
		// case-sensitive contains.
		return repositories(wsId, m -> (UtilString.isEmpty(scope) || scope.equals(m.getMethodCategory()))
				&& (!"publish".equals(queryType) || m.isPublish())
				&& (UtilString.isEmpty(autoContent) || m.getName().contains(autoContent)));
	}

	public String checkPublishRepositoryMethod(String uuid) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
		if (model == null) {
			return ResponseObject.newErrResponse("流程不存在").toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("methodId", model.getMethodId());
		// A method id counts as a process when it starts with "process.".
		ro.put("isProcess", model.getMethodId().startsWith("process."));
		return ro.toString();
	}

	/**
	 * 各流程在架构中的层级名称（自顶向下，L1...）
	 */
	public String getLevelByData(UserContext me, String wsId, String datas) {
		JSONObject result = new JSONObject();
		for (String id : datas.split(",")) {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
			if (model == null) {
				continue;
			}
			List<String> names = new ArrayList<String>();
			Set<String> seen = new LinkedHashSet<String>();
			// Walks up from the parent, prepending each name so L1 is the topmost ancestor; the
			// model itself is not included. The seen set stops the walk if a parent repeats. For
			// example, ancestors A above B give L1=A, L2=B. Unknown ids are skipped.
			PALRepositoryModel parent = PALRepositoryCache.getCache().get(model.getParentId());
			while (parent != null && seen.add(parent.getId())) {
				names.add(0, parent.getName());
				parent = PALRepositoryCache.getCache().get(parent.getParentId());
			}
			JSONObject levels = new JSONObject();
			for (int i = 0; i < names.size(); i++) {
				levels.put("L" + (i + 1), names.get(i));
			}
			result.put(id, levels);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", result);
		return ro.toString();
	}

	/**
	 * 发布申请的审核人
	 */
	public String getApproveInfo(UserContext me, String level1, String level2, String level3, String company, String region, String product, String bindid) {
		BO bo = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").detailByBindId(bindid);
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject data = new JSONObject();
		// Reviewers are read from the form bound to bindid. A missing form or field yields "".
		for (String field : new String[] { "AUDITOR1", "AUDITOR2", "AUDITOR3", "PROCESS_MANAGER", "DEPARTMENT_PROOFREADER" }) {
			data.put(field, bo == null || bo.getString(field) == null ? "" : bo.getString(field));
		}
		ro.put("data", data);
		return ro.toString();
	}

	public String getOrgInfo(UserContext me) {
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("userId", me.getUID());
		ro.put("userName", me.getUserName());
		ro.put("deptId", me.getDepartmentModel() == null ? "" : me.getDepartmentModel().getId());
		ro.put("deptName", me.getDepartmentModel() == null ? "" : me.getDepartmentModel().getName());
		ro.put("companyId", me.getCompanyModel() == null ? "" : me.getCompanyModel().getId());
		ro.put("companyName", me.getCompanyModel() == null ? "" : me.getCompanyModel().getName());
		return ro.toString();
	}

	public String openProcess(UserContext me, String wsId, String fileId, String teamId, String processInstId, String type) {
		return PALRepositoryQueryAPIManager.getInstance().getPublishPortalHtml(me, fileId, "", false);
	}

	// ---------------------------------------------------------------- 手册

	public String createOutputPrReport(String uuid, String wsId, String teamId) {
		return PALRepositoryQueryAPIManager.getInstance().createOutputReportPr(wsId, _uc.getUID(), teamId, uuid);
	}

	public String createOutputPrReports(String wsId, String teamId, String uuids) {
		JSONObject result = new JSONObject();
		for (String uuid : uuids.split(",")) {
			if (!UtilString.isEmpty(uuid)) {
				ResponseObject r = ResponseObject.parse(createOutputPrReport(uuid, wsId, teamId));
				// A successful result records the taskId from its data. A failed one records ""
				// for that id.
				result.put(uuid, r.isOk() ? ((Map<?, ?>) r.getData()).get("taskId") : "");
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", result);
		return ro.toString();
	}

	/**
	 * data为流程id（逗号分隔），为其中未在createTime之后生成手册的流程生成手册
	 */
	public String queryVersionsAndCreateOputputPrReports(String wsId, String teamId, String data, String createTime) {
		StringBuilder uuids = new StringBuilder();
		// Empty createTime gives 0, so only processes with no manual task, or one without a create
		// time, are regenerated. With a time given, manuals created before it are also
		// regenerated.
		long after = UtilString.isEmpty(createTime) ? 0 : UtilDate.getTimes(createTime);
		for (String uuid : data.split(",")) {
			// The manual is the output task of the model's last publish, found through publish
			// history.
			OutputTaskModel task = new OutputTask().getTaskReportById(new PublishListHistory().getLastPublishTaskIdByModelId(uuid));
			if (task == null || task.getCreateTime() == null || task.getCreateTime().getTime() < after) {
				uuids.append(uuid).append(",");
			}
		}
		return createOutputPrReports(wsId, teamId, uuids.toString());
	}

	/**
	 * 流程最近一次发布的手册及其生成状态
	 */
	public String queryOutputReport(String uuid, String wsId, String teamId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", outputReport(uuid));
		return ro.toString();
	}

	public String queryBatchOutputReport(String uuids, String wsId, String teamId) {
		JSONObject result = new JSONObject();
		for (String uuid : uuids.split(",")) {
			if (!UtilString.isEmpty(uuid)) {
				result.put(uuid, outputReport(uuid));
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", result);
		return ro.toString();
	}

	private JSONObject outputReport(String uuid) {
		JSONObject obj = new JSONObject();
		String taskId = new PublishListHistory().getLastPublishTaskIdByModelId(uuid);
		OutputTaskModel task = new OutputTask().getTaskReportById(taskId);
		obj.put("taskId", task == null ? "" : task.getId());
		// taskState is -1 when the model has no manual task.
		obj.put("taskState", task == null ? -1 : task.getTaskState());
		obj.put("taskName", task == null ? "" : task.getTaskName());
		return obj;
	}

	// ---------------------------------------------------------------- 门户

	/**
	 * 门户的流程树节点（资产库为根）
	 */
	public Collection<JSONObject> getRepositoryTree(List<PALRepositoryModel> list, String wsId, boolean isPublish, boolean isOpen, boolean isCheck,
			Set<String> ids, boolean isAll) {
		List<JSONObject> tree = new ArrayList<JSONObject>();
		if (list == null) {
			return tree;
		}
		Set<String> listed = new LinkedHashSet<String>();
		for (PALRepositoryModel model : list) {
			// Skips a model when isPublish is set and it is unpublished and not of method
			// "default", when it is outside a non-null ids set, or when its id was already listed.
			// Only the first occurrence of an id is kept.
			if ((isPublish && !model.isPublish() && !"default".equals(model.getMethodId())) || (ids != null && !ids.contains(model.getId()))
					|| !listed.add(model.getId())) {
				continue;
			}
			JSONObject obj = node(model);
			String pid = model.getParentId();
			// A parent that is null, equals wsId, or is shorter than 36 characters is hung under
			// the workspace root. For example a parent id "root" becomes wsId.
			obj.put("pid", pid == null || pid.equals(wsId) || pid.length() < 36 ? wsId : pid);
			obj.put("open", isOpen);
			if (isCheck) {
				obj.put("nocheck", false);
			}
			tree.add(obj);
		}
		return tree;
	}

	public String getTreeData(String roleId, String wsId, String wsName) {
		List<PALRepositoryModel> list = new PALRepository().getRepositoryListByPublishRole(roleId, wsId);
		JSONArray data = new JSONArray();
		// The workspace itself is the first and open root node. Published models visible to the
		// role follow beneath it.
		JSONObject ws = new JSONObject();
		ws.put("id", wsId);
		ws.put("name", wsName);
		ws.put("open", true);
		data.add(ws);
		data.addAll(getRepositoryTree(list, wsId, true, false, false, null, false));
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", data);
		return ro.toString();
	}

	public String getPublishHistoryList(String repositoryId, String wsId) {
		JSONArray data = new JSONArray();
		for (PublishListHistoryModel model : new PublishListHistory().getRepositoryListByResourceId(repositoryId, wsId)) {
			data.add(history(model));
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", data);
		return ro.toString();
	}

	private static JSONObject history(PublishListHistoryModel model) {
		JSONObject obj = new JSONObject();
		PALRepositoryModel plModel = PALRepositoryCache.getCache().get(model.getPalRepositoryId());
		obj.put("id", model.getPalRepositoryId());
		obj.put("name", plModel == null ? "" : plModel.getName());
		obj.put("version", plModel == null ? "" : plModel.getVersion());
		obj.put("actionType", model.getActionType());
		obj.put("publishDesc", model.getPublishDesc());
		obj.put("publishDate", model.getPublishDate() == null ? "" : UtilDate.datetimeFormat(model.getPublishDate()));
		obj.put("taskId", model.getTaskId());
		return obj;
	}

	public String getClientMain() {
		return new ProcessPublishClientWeb(_uc).getClientMain("");
	}

	/**
	 * 发布动态：第start条起size条，type为N、C、S或空（全部）
	 */
	public JSONArray getMorePublishHistory(String start, String size, String type) {
		// Defaults are start 0 and size 50; a non-numeric value makes parseInt throw
		// NumberFormatException. The whole history of the type is loaded before paging in memory.
		int s = UtilString.isEmpty(start) ? 0 : Integer.parseInt(start);
		int l = UtilString.isEmpty(size) ? 50 : Integer.parseInt(size);
		JSONArray data = new JSONArray();
		for (PublishListHistoryModel model : new PublishListHistory().getPublishListHistory(type)) {
			data.add(history(model));
		}
		JSONArray page = new JSONArray();
		// Copies indices s to s+l-1 that exist; for example start 10, size 5 gives entries 10 to
		// 14.
		for (int i = s; i < data.size() && i < s + l; i++) {
			page.add(data.get(i));
		}
		return page;
	}

	/**
	 * 发布时间早于time（yyyy-MM-dd HH:mm:ss，空为现在）的发布动态
	 */
	public String getMorePublishHistory(String time) {
		// An empty time sets no upper bound. The first 50 entries in history order dated before it
		// are kept, and entries without a date are skipped.
		long before = UtilString.isEmpty(time) ? Long.MAX_VALUE : UtilDate.getTimes(time);
		JSONArray data = new JSONArray();
		for (PublishListHistoryModel model : new PublishListHistory().getPublishListHistory(null)) {
			if (model.getPublishDate() != null && model.getPublishDate().getTime() < before && data.size() < 50) {
				data.add(history(model));
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", data);
		return ro.toString();
	}

	public String searchPublishPALRepository(String name) {
		JSONArray data = new JSONArray();
		// Scans the whole cache across all workspaces, returning published models whose name
		// contains the text or all published models when it is empty.
		Iterator<PALRepositoryModel> it = PALRepositoryCache.getCache().iterator();
		while (it.hasNext()) {
			PALRepositoryModel model = it.next();
			if (model.isPublish() && (UtilString.isEmpty(name) || model.getName().contains(name))) {
				data.add(node(model));
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", data);
		return ro.toString();
	}

	/**
	 * 门户中打开流程：访问次数加一
	 */
	public String updateViewCount(String repositoryId) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(repositoryId);
		if (model == null) {
			return ResponseObject.newErrResponse("流程不存在").toString();
		}
		// Increments the stored count in the table, then the cached model, then hands the model to
		// UpDatePublishCount. The response carries the cached count after the increment.
		DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET VIEWCOUNT=VIEWCOUNT+1 WHERE ID=?", repositoryId);
		model.setViewCount(model.getViewCount() + 1);
		PALRepositoryQueryAPIManager.getInstance().UpDatePublishCount(model);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("viewCount", model.getViewCount());
		return ro.toString();
	}
}
