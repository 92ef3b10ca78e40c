/*
 * Quartz job that runs as the admin user context and, for every row of BO_ACT_COE_PUBLISH_N, looks
 * up the cached repository model, asks the query API manager to create a manual, and writes the
 * returned task id back. Data flows from the publish table through the cache to
 * createOutputReport, which picks the API call by method id. A usable task id goes first to the
 * publish table, then to the publish list row tied to the matching publish history. Updated
 * publish rows are counted and the total is printed.
 */
package com.evvalio.apps.coe.pal.publisher.job;

import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishHistory;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishHistoryModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Objects;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CreateOutputReportJob implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		  SDK.getJobAPI().getJobParameter(jobExecutionContext);
		  // The UID of this context is passed as the user id to every create call.
		  UserContext _uc = UserContext.fromUID("admin"); // 初始化用户上下文
		  // With no WHERE clause, each run reprocesses every publish row, including ones that
		  // already have a task id.
		  String sql="SELECT PUBLISHFILEID,BINDID FROM BO_ACT_COE_PUBLISH_N ";
		  List<RowMap> maps = DBSql.getMaps(sql, new Object[]{});
		  // Sums the row counts returned by the publish-table update, so it counts rows changed,
		  // not models handled.
		  int dmcount = 0;
		  for (RowMap rowMap : maps) {
			  String id = rowMap.getString("PUBLISHFILEID");
			  // The cache is keyed by PUBLISHFILEID; a row whose id is not cached gets no update
			  // at all.
			  PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
				if (model == null) {
					continue;// 遇到为空的继续
				}
				if (Objects.equals("control.policy", model.getMethodId())) {
					continue;// 跳过规则集
				}
				if (!Objects.equals("control.policy", model.getMethodId())) {
					model.getMethodId();
					if (Objects.equals("default", model.getMethodId())) {
						SDK.getLogAPI().consoleErr("流程发布表单[发布]提交时创建流程手册失败，processInstId=,publishFileId=");
					}
					// An empty string comes back when the method id matches no branch or the call
					// does not report "ok"; such a row is skipped and both tables keep their task id.
					String taskId = createOutputReport(model, model.getWsId(), _uc.getUID(), "", model.getId());// 创建手册
					if (taskId == null || taskId.isEmpty()) {
						continue;
					}
					// If several publish rows share this PUBLISHFILEID, all of them take the task
					// id and each counts toward dmcount.
					int updatenew = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_N SET TASKID = ? WHERE PUBLISHFILEID = ? ", new Object[] { taskId, id });
					dmcount=dmcount + updatenew;
					PublishHistory ph = new PublishHistory();
					// Looks up the publish history by the row's BINDID; if no history matches,
					// phModel is null and the publish list update is skipped for this row.
					PublishHistoryModel phModel = ph.queryBy("PROCESSINSTID = ?", new Object[] { rowMap.getString("BINDID") });
					if (phModel == null) {
						continue;
					}
					// PID takes the history model's id and PALREPOSITORYID takes the publish file
					// id; n is that update's row count.
					int n = DBSql.update("UPDATE APP_ACT_COE_PAL_PUBLISH_LIST SET TASKID=? WHERE PID =? AND PALREPOSITORYID=?", new Object[] { taskId, phModel.getId(), id });
					System.err.println(n);
				}
		  }
		  System.err.println("本次共刷新手册："+dmcount);
	}
	
	/**
	 * 创建手册。根据产物文件所选择的工件不同，进行不同的接口调用
	 * 
	 * @param palrepositoryModel
	 *            流程标准产物数据库实体
	 * @return 返回产物手册id
	 */
	private String createOutputReport(PALRepositoryModel palrepositoryModel, String wsId, String userId, String userName, String palrepositoryId) {
		// Branches are checked in order: a method id containing "process." (for example
		// "process.bpmn") comes first, then an exact "data.form", then an exact "control.policy".
		String response = "";
		JSONObject responseResult = null;
		String taskId = "";

		if (palrepositoryModel.getMethodId().contains("process.")) {
			response = PALRepositoryQueryAPIManager.getInstance().createOutputReportPr(wsId, userId, userName, palrepositoryId);// 调用创建流程手册接口
			responseResult = JSONObject.parseObject(response);
			// Only an "ok" result reads data.taskId; any other result leaves taskId as the empty
			// string.
			if ("ok".equals(responseResult.getString("result"))) {
				taskId = responseResult.getJSONObject("data").getString("taskId"); // 手册返回的手册id
			}
		} else if (Objects.equals("data.form", palrepositoryModel.getMethodId())) {
			response = PALRepositoryQueryAPIManager.getInstance().createOutputReportBd(wsId, userId, userName, palrepositoryId);// 调用创建表单手册接口
			responseResult = JSONObject.parseObject(response);
			if ("ok".equals(responseResult.getString("result"))) {
				taskId = responseResult.getJSONObject("data").getString("taskId"); // 手册返回的手册id
			}
		} else if (Objects.equals("control.policy", palrepositoryModel.getMethodId())) {
			response = PALRepositoryQueryAPIManager.getInstance().createOutputReportZd(wsId, userId, userName, palrepositoryId);// 调用创建制度手册接口
			responseResult = JSONObject.parseObject(response);
			if ("ok".equals(responseResult.getString("result"))) {
				taskId = responseResult.getJSONObject("data").getString("taskId");// 手册返回的手册id
			}
		}
		// Returns null if an "ok" response has no taskId in data; the caller treats null like an
		// empty string.
		return taskId;
	}

}
