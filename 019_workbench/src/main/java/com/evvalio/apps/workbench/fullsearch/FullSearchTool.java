package com.evvalio.apps.workbench.fullsearch;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.List;

/**
 * 流程任务的全文检索索引（APP_ACT_WORKBENCH_TASKINDEX）：任务入库、删除、全量清空，按标题检索当前用户的任务
 */
public class FullSearchTool {
	private static final String INDEX_TABLE = "APP_ACT_WORKBENCH_TASKINDEX";

	/**
	 * The task's old row is deleted first, so indexing one task twice leaves one row, not two.
	 */
	public void createTaskMessageIndex(UserContext me, TaskInstance task) {
		deleteTaskMessageIndex(me, task.getId());
		DBSql.update("INSERT INTO " + INDEX_TABLE
				+ " (TASKINSTID, PROCESSINSTID, TITLE, TARGET, OWNER, BEGINTIME, ISHISTORY) VALUES (?,?,?,?,?,?,?)",
				task.getId(), task.getProcessInstId(), task.getTitle(), task.getTarget(), task.getOwner(),
				task.getBeginTime(), task.isHistoryTask() ? 1 : 0);
	}

	/**
	 * Indexes each task in list order, each with its own delete and insert.
	 */
	public void createTaskMessageIndexMuti(UserContext me, List<? extends TaskInstance> tasks) {
		for (TaskInstance task : tasks) {
			createTaskMessageIndex(me, task);
		}
	}

	public void deleteTaskMessageIndex(UserContext me, String taskInstId) {
		DBSql.update("DELETE FROM " + INDEX_TABLE + " WHERE TASKINSTID=?", taskInstId);
	}

	/**
	 * Empties the index for all users; the context does not narrow it.
	 */
	public void deleteAllTaskIndex(UserContext me) {
		DBSql.update("DELETE FROM " + INDEX_TABLE);
	}

	/**
	 * 检索当前用户（办理人或拥有者）的任务，返回 total、curPage、rowsPerPage、list；检索词为空时返回 error
	 */
	public JSONObject fullSearchWrap(UserContext me, String searchText, int rowsPerPage, int curPage) {
		JSONObject result = new JSONObject();
		if (UtilString.isEmpty(searchText)) {
			result.put("error", "检索内容不能为空");
			return result;
		}
		// A page size or page number of zero or less falls back to 10 and 1.
		rowsPerPage = rowsPerPage <= 0 ? 10 : rowsPerPage;
		curPage = curPage <= 0 ? 1 : curPage;
		String where = " WHERE TITLE LIKE ? AND (TARGET=? OR OWNER=?)";
		// Substring match on the title; % or _ typed in the search text also act as wildcards.
		String like = "%" + searchText + "%";
		// total counts every match, not just this page. The user id is bound twice, once for
		// TARGET and once for OWNER.
		result.put("total", DBSql.getInt("SELECT COUNT(*) FROM " + INDEX_TABLE + where, like, me.getUID(), me.getUID()));
		JSONArray list = new JSONArray();
		// Example: curPage 3 and rowsPerPage 10 give LIMIT 10 OFFSET 20. Both are ints, so they
		// are concatenated rather than bound.
		list.addAll(DBSql.query("SELECT * FROM " + INDEX_TABLE + where + " ORDER BY BEGINTIME DESC LIMIT " + rowsPerPage
				+ " OFFSET " + (curPage - 1) * rowsPerPage, (rs, n) -> {
					JSONObject item = new JSONObject();
					item.put("taskInstId", rs.getString("TASKINSTID"));
					item.put("processInstId", rs.getString("PROCESSINSTID"));
					item.put("title", rs.getString("TITLE"));
					// ISHISTORY holds the 1 or 0 written by createTaskMessageIndex.
					item.put("isHistory", rs.getInt("ISHISTORY") == 1);
					Timestamp begin = rs.getTimestamp("BEGINTIME");
					// A missing begin time becomes an empty string.
					item.put("beginTime", begin == null ? "" : begin.toString());
					return item;
				}, like, me.getUID(), me.getUID()));
		result.put("curPage", curPage);
		result.put("rowsPerPage", rowsPerPage);
		result.put("list", list);
		return result;
	}
}
