/*
 * Handles completion of the publish-request task. It writes a "before" monitoring row, requests a
 * number, and marks the related processes as under approval. It then queues manual regeneration
 * for every published (N) and changed (C) file, writes a publish-history record and finally writes
 * an "after" monitoring row. Each lookup is keyed by the process instance id, which is used as the
 * bind id of BO_ACT_COE_PUBLISH and of its N and C child tables. updateEffectiveDateProperty hands
 * file ids to worker threads running updateProcessReport. That method calls createOutputReport and
 * writes the returned task id back into the child row and the publish list. addPublishHistory
 * turns stored id lists into names through the three getSelected helpers.
 */
package com.evvalio.apps.coe.pal.publisher.event;

import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishHistory;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishHistoryModel;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.publisher.client.util.ProcesNumberUtil;
import com.evvalio.apps.coe.pal.publisher.client.util.ProcessStatusAPIManager;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApplyTasAfterkComplete extends ExecuteListener  implements ExecuteListenerInterface {

	@Override
	public String getDescription() {
		return "申请任务完成后事件，将表单数据改为审批中";
	}

	@Override
	public void execute(ProcessExecutionContext ctx) throws Exception {
		// The current process instance id serves as the bind id for every form, child-table and
		// history lookup in this class.
		String processInstId = ctx.getProcessInstance().getId();

		// Each monitoring row is stored under its own newly created process instance. The
		// after-row below creates a second instance rather than reusing this one.
		ProcessInstance processInst = SDK.getProcessAPI().createBOProcessInstance("obj_f0e36c96b08b49ee8bf0c348b06d1bcc", "admin", "流程事件监控");
		BO coePublish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").detailByBindId(processInstId);
		BO bodata = new BO();
		bodata.set("EVENTNAME", "ApplyTasAfterkComplete");
		bodata.set("CEOAPPROVE",coePublish.getString("CEO_APPROVE"));
		bodata.set("PROCESSID", processInstId);
		bodata.set("UPDATEUSERNAME", ctx.getUserContext().getUID());
		// EVENTTIME labels this row as written before the listener's work. The closing row uses a
		// different label, so together the pair brackets everything in between.
		bodata.set("EVENTTIME", "事件前");
		bodata.set("PROCESSTITLE", coePublish.getString("PROCESS_TITLE"));
		bodata.set("APPLYUSER", coePublish.getString("APPLYUSERID"));
		SDK.getBOAPI().create("BO_EU_EVENT_DATA_MONITORING", bodata, processInst.getId(), "");
		
		try {
			// Numbering errors are swallowed here so that the status update, manual generation and
			// history steps still run.
			new ProcesNumberUtil().getNumber(processInstId);
		} catch (Exception e) {
		}
		
		SDK.getLogAPI().consoleInfo("[任务事件]任务结束，涉及流程状态变为审批中-->" + ctx.getTaskInstance().getTitle());
		// 批量更新流程状态为审批中
		ProcessStatusAPIManager.getInstance().batchUpdateApprovalStatus(ctx.getTaskInstance().getProcessInstId(), true);
		
		
		// 读取发布文件和变更文件列表
		List<BO> bolistN = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N").bindId(processInstId).list();
		// N rows name their file in PUBLISHFILEID and C rows in CHANGEDFILEIDNEW. Both ids are
		// resolved against the repository cache when the manual jobs are queued.
		List<BO> bolistC = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C").bindId(processInstId).list();
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		// 获取发布申请表单数据
		BO publishBo = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").detailByBindId(processInstId);
		System.out.println(">>>>>任务办理后：" + publishBo);
		System.out.println(">>>>>boName=========" + "BO_ACT_COE_PUBLISH");
		System.out.println(">>>>>processInstId=========" + processInstId);
		System.out.println(">>>>>LEVEL_AUDIT_REQUIRED============"+publishBo.getString("LEVEL_AUDIT_REQUIRED"));
		System.out.println(">>>>>FOURTH_AUDIT_REQUIRED============"+publishBo.getString("FOURTH_AUDIT_REQUIRED"));
		// This call only queues the manual jobs and returns straight away, so addPublishHistory
		// and the closing monitoring row may finish before any manual is built.
		updateEffectiveDateProperty(processInstId, publishBo, bolistN, bolistC);
		/**
		 * 判断如果发起人流程发起提交之后，添加记录到制度发布历史表里
		 */
		addPublishHistory(ctx, publishBo);

		// The closing monitoring row is written last. It only appears if every earlier step
		// finished without throwing, apart from numbering errors, which are caught above.
		ProcessInstance processInst1 = SDK.getProcessAPI().createBOProcessInstance("obj_f0e36c96b08b49ee8bf0c348b06d1bcc", "admin", "流程事件监控");
		BO bodata1 = new BO();
		bodata1.set("EVENTNAME", "ApplyTasAfterkComplete");
		bodata1.set("CEOAPPROVE",coePublish.getString("CEO_APPROVE"));
		bodata1.set("PROCESSID", processInstId);
		bodata1.set("UPDATEUSERNAME", ctx.getUserContext().getUID());
		bodata1.set("EVENTTIME", "事件后");
		bodata1.set("PROCESSTITLE", coePublish.getString("PROCESS_TITLE"));
		bodata1.set("APPLYUSER", coePublish.getString("APPLYUSERID"));
		SDK.getBOAPI().create("BO_EU_EVENT_DATA_MONITORING", bodata1, processInst1.getId(), "");
	}

	/**
	 * 异步为发布文件和变更文件重新生成手册
	 * 
	 * @param processInstId
	 * @param bo
	 * @param bolistN
	 * @param bolistC
	 */
	private void updateEffectiveDateProperty(final String processInstId, BO bo, List<BO> bolistN, List<BO> bolistC) {
		// Read once and held in a final local so the anonymous Runnables can use it on the worker
		// threads.
		final String applyUser = bo.getString("APPLYUSERID");
		final PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
		// A new four-thread pool is created per call, so at most four manuals are built at once
		// for this request and the rest wait in the pool's queue.
		ExecutorService service = Executors.newFixedThreadPool(4);
		// 发布文件
		if (bolistN != null) {
			for (BO boN : bolistN) {
				// The cache lookup runs on the caller's thread. A file whose model is missing is
				// therefore logged and skipped before any job is queued for it.
				String palId = boN.get("PUBLISHFILEID").toString();
				// 读取模型
				final PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
				if (model == null) {
					SDK.getLogAPI().consoleErr("[发起人提交后创建手册]更新失败，模型不存在，模型[" + palId + "]");
					continue;
				}
				// 生成手册
				service.execute(new Runnable() {
					@Override
					public void run() {
						// Only the model id crosses into the job, and updateProcessReport reads
						// the model from the cache again on the worker thread.
						updateProcessReport(model.getId(), processInstId, "N", applyUser);
					}
				});
			}
		}
		// 变更文件
		if (bolistC != null) {
			for (BO boC : bolistC) {
				// Change rows are resolved through the id of the new file version, and their jobs
				// are tagged "C" so updateProcessReport looks in the change table.
				String palId = boC.get("CHANGEDFILEIDNEW").toString();
				// 读取模型
				final PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
				if (model == null) {
					SDK.getLogAPI().consoleErr("[发起人提交后创建手册]更新失败，模型不存在，模型[" + palId + "]");
					continue;
				}
				// 生成手册
				service.execute(new Runnable() {
					@Override
					public void run() {
						updateProcessReport(model.getId(), processInstId, "C", applyUser);
					}
				});
			}
		}
		// shutdown stops new submissions but lets queued jobs run to the end. It does not wait for
		// them, so this method returns while manuals may still be building.
		service.shutdown();
	}

	/**
	 * 更新属性生效日期属性
	 * 
	 * @param model
	 * @param date
	 * @param propertyDao
	 * @return
	 */
	private boolean updatePropertyEffectiveDate(PALRepositoryModel model, String date,
			PALRepositoryPropertyDao propertyDao) {
		// The method id picks the property to write. process.epc, control.policy and
		// process.flowchart map to effective_date, and data.form maps to form_effective_date. Any
		// other id leaves attrId empty and returns false without touching storage.
		String method = model.getMethodId();
		// 读取属性
		String attrId = "";
		if ("process.epc".equals(method)) {
			attrId = "effective_date";
		} else if ("data.form".equals(method)) {
			attrId = "form_effective_date";
		} else if ("control.policy".equals(method)) {
			// 制度文件，属性为生效期。
			attrId = "effective_date";
		} else if ("process.flowchart".equals(method)) {
			attrId = "effective_date";
		}
		if (UtilString.isEmpty(attrId)) {
			return false;
		}
		// 检查是否存在对应属性
		boolean existProp = false;
		// When a matching property row already exists, only a log line is written and its stored
		// value is left unchanged.
		List<PALRepositoryPropertyModel> list = propertyDao.getPropertysByPlid(model.getId(), attrId);
		for (PALRepositoryPropertyModel propertyModel : list) {
			if (attrId.equals(propertyModel.getPropertyId())) {
				SDK.getLogAPI().consoleInfo("[更新模型生效时间]成功，模型[" + model.getName() + "][" + model.getId()
						+ "]，生效时间[" + date + "]");
				existProp = true;
			}
		}
		// 不存在对应的属性，则新增属性
		if (!existProp) {
			// 新增记录
			PALRepositoryPropertyModel property = new PALRepositoryPropertyModel();
			// A missing property is inserted with a fresh UUID, order index 0 and the given date
			// as its value.
			property.setId(UUIDGener.getUUID());
			property.setOrderIndex(0);
			property.setPlId(model.getId());
			property.setPropertyId(attrId);
			property.setPropertyName("生效时间");
			property.setPropertyValue(date);

			propertyDao.insert(property);

			SDK.getLogAPI().consoleInfo("[新增模型生效时间]成功，模型[" + model.getName() + "][" + model.getId() + "]，生效时间[" + date
					+ "]");
		}
		// true means the method id was recognised, whether the property was found or inserted.
		return true;
	}

	/**
	 * Runs on a worker thread for one file. uuid is the repository model id, and type "N" or "C"
	 * selects the child table to update.
	 */
	private void updateProcessReport(String uuid, String processInstId, String type, String appUser) {
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		String methodCategory = model.getMethodCategory();
		// 如果无法识别，就不生成手册
		if ("default".equals(model.getMethodId())) {
			// A method id of "default" means the model type is unrecognised, so no manual is
			// generated for it.
			return;
		}

		/** 流程手册及表单手册会生成初稿或临时版本，需添加安装验证 */

		if (model.getMethodId().contains("process.")&&!SDK.getAppAPI().isActive("com.evvalio.apps.coe.pal.output.pr")) {
			// Any method id containing "process." needs the process manual app. data.form and
			// control.policy each need their own app, and other method ids skip this check.
			// Failing the check logs an error and generates nothing.
			SDK.getLogAPI().consoleErr("[流程手册未安装]流程手册更新失败");
			return;
		} else if ("data.form".equals(model.getMethodId())
				&& !SDK.getAppAPI().isActive("com.jalmevik.user.apps.coe.pal.output.bd")) {
			SDK.getLogAPI().consoleErr("[表单手册未安装]流程手册更新失败");
			return;
		} else if ("control.policy".equals(model.getMethodId())
				&& !SDK.getAppAPI().isActive("com.jalmevik.user.apps.coe.pal.output.zd")) {
			SDK.getLogAPI().consoleErr("[表单手册未安装]流程手册更新失败");
			return;
		}

		// A new manual is made only when the row's existing TASKID resolves to an output task.
		// Rows with no earlier task are left untouched.
		if ("N".equals(type)) {
			BO nBo = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).bindId(processInstId)
					.addQuery("PUBLISHFILEID=", uuid)).detail();
			if (nBo != null) {
				String boId = nBo.getId();
				String oldTaskId = nBo.getString("TASKID");
				// 检查是否存在手册
				OutputTaskModel taskModel = new OutputTask().getTaskReportById(oldTaskId);
				if (taskModel != null) {
					// 创建手册
					String taskId = createOutputReport(model, model.getWsId(), appUser, "", model.getId());
					if (UtilString.isNotEmpty(taskId)) {
						SDK.getLogAPI()
								.consoleInfo("流程发布[发布]发起人提交后创建手册,流程名称:" + model.getName() + "[" + model.getId() + "]"
										+ ",taskId:" + taskId + " 成功");
						// r1 is the number of child rows whose TASKID now points at the new manual
						// task; it is only logged.
						int r1 = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_N SET TASKID=? WHERE ID =?",
								new Object[] { taskId, boId });
						PublishHistory dao = new PublishHistory();
						PublishHistoryModel history = (PublishHistoryModel) dao.queryBy("PROCESSINSTID = ?",
								new Object[] { processInstId });
						// r2 stays -1 when no history record exists for this process instance. The
						// log can then tell "not attempted" from "attempted but matched nothing"
						// (0).
						int r2 = -1;
						if (history != null) {
							// The publish-list row is matched on the history record's id as PID
							// together with the repository model id.
							r2 = DBSql.update(
									"UPDATE APP_ACT_COE_PAL_PUBLISH_LIST SET TASKID=? WHERE PID =? AND PALREPOSITORYID=?",
									new Object[] { taskId, history.getId(), uuid });
						}
						SDK.getLogAPI().consoleInfo("流程发布[发布]发起人提交后更新数据库taskId" + ",流程名称:" + model.getName() + "["
								+ model.getId() + "]" + ",影响结果数量:BO_ACT_COE_PUBLISH_N[" + r1
								+ "],APP_ACT_COE_PAL_PUBLISH_LIST[" + r2 + "]");
					} else {
						SDK.getLogAPI().consoleInfo("流程发布[发布]发起人提交后后创建手册,流程名称:" + model.getName() + "["
								+ model.getId() + "]" + " 失败");
					}
				}
			}
		}
		// Same flow as the "N" branch, using the change table, CHANGEDFILEIDNEW and
		// change-specific log text. type carries only one value, so at most one branch runs per
		// call.
		if ("C".equals(type)) {
			BO cBo = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true).bindId(processInstId)
					.addQuery("CHANGEDFILEIDNEW=", uuid)).detail();
			if (cBo != null) {
				String boId = cBo.getId();
				String oldTaskId = cBo.getString("TASKID");
				// 检查是否存在手册
				OutputTaskModel taskModel = new OutputTask().getTaskReportById(oldTaskId);
				if (taskModel != null) {
					// 创建手册
					String taskId = createOutputReport(model, model.getWsId(), appUser, "", model.getId());
					if (UtilString.isNotEmpty(taskId)) {
						SDK.getLogAPI().consoleInfo(
								"流程发布[变更]审核完成后创建手册,流程名称:" + model.getName() + "[" + model.getId() + "]" + ",taskId:" + taskId + " 成功");
						int r1 = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_C SET TASKID=? WHERE ID =?",
								new Object[] { taskId, boId });
						PublishHistory dao = new PublishHistory();
						PublishHistoryModel history = (PublishHistoryModel) dao.queryBy("PROCESSINSTID = ?",
								new Object[] { processInstId });
						int r2 = -1;
						if (history != null) {
							r2 = DBSql.update(
									"UPDATE APP_ACT_COE_PAL_PUBLISH_LIST SET TASKID=? WHERE PID =? AND PALREPOSITORYID=?",
									new Object[] { taskId, history.getId(), uuid });
						}
						SDK.getLogAPI().consoleInfo("流程发布[变更]审核完成后更新数据库taskId" + ",流程名称:" + model.getName() + "["
								+ model.getId() + "]" + ",影响结果数量:BO_ACT_COE_PUBLISH_C[" + r1
								+ "],APP_ACT_COE_PAL_PUBLISH_LIST[" + r2 + "]");
					} else {
						SDK.getLogAPI().consoleInfo(
								"流程发布[变更]审核完成后创建手册,流程名称:" + model.getName() + "[" + model.getId() + "]" + " 失败");
					}
				}
			}
		}
	}

	/**
	 * Returns an empty string when the method id fits none of the branches, or when the call did
	 * not return result "ok". In that case the caller logs a failure and writes nothing into
	 * TASKID.
	 */
	private String createOutputReport(PALRepositoryModel model, String wsId, String userId, String teamId,
			String uuid) {
		// The method id selects the report service. process.* goes to the Pr call, except
		// process.scheme, which is routed with control.policy and engineering.standard to the Zd
		// call; data.form goes to Bd. For example, "process.epc" goes to Pr and "process.scheme"
		// goes to Zd.
		String taskId = "";
		if (model.getMethodId().contains("process.") && !"process.scheme".equals(model.getMethodId())) {
			taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportPr(wsId, userId, teamId, uuid);
			// taskId first holds the raw JSON reply and is then replaced by data.taskId. For
			// example, {"result":"ok","data":{"taskId":"t1"}} yields "t1", and any other result
			// yields "".
			JSONObject object = JSONObject.parseObject(taskId);
			if ("ok".equals(object.getString("result"))) {
				taskId = object.getJSONObject("data").getString("taskId");
			} else {
				taskId = "";
			}
		} else if ("data.form".equals(model.getMethodId())) {
			taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportBd(wsId, userId, teamId, uuid);
			JSONObject object = JSONObject.parseObject(taskId);
			if ("ok".equals(object.getString("result"))) {
				taskId = object.getJSONObject("data").getString("taskId");
			} else {
				taskId = "";
			}
		} else if ("control.policy".equals(model.getMethodId())
				|| "engineering.standard".equals(model.getMethodId())
				|| "process.scheme".equals(model.getMethodId())) {
			taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportZd(wsId, userId, teamId, uuid);
			JSONObject object = JSONObject.parseObject(taskId);
			if ("ok".equals(object.getString("result"))) {
				taskId = object.getJSONObject("data").getString("taskId");
			} else {
				taskId = "";
			}
		} 

		return taskId;
	}
	
	
	/**
	 * 如果发起人流程发起提交之后，添加记录到制度发布历史表里
	 * 
	 * @param ctx 上下文
	 * @param sourceBo 源业务对象对象
	 */
	public void addPublishHistory(ProcessExecutionContext ctx, BO sourceBo) {
		// The history record is found by SOURCEBINDID equal to this process instance id. If one
		// already exists it is updated in place, so resubmitting the same request does not add a
		// second record.
		BO detail = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_PUBLISH_HIS")
				.addQuery("SOURCEBINDID=", ctx.getProcessInstance().getId())).detail();
		if (null != detail) {
			detail.set("SUBMITUID", sourceBo.getString("APPLYUSERID"));
			detail.set("SUBMITNAME", sourceBo.getString("APPLYUSERNAME"));
			detail.set("SUBMITDEPTID", sourceBo.getString("APPLYDEPTID"));
			// The submitting department name is copied from the form's IS_THE_UNIT field, not from
			// a department lookup.
			detail.set("SUBMITDEPTNAME", sourceBo.getString("IS_THE_UNIT"));
			detail.set("SEND_SCOPE_ORG", sourceBo.getString("SEND_SCOPE_ORG"));
			// Each scope is stored twice, as the raw comma-separated ids and as the names resolved
			// from them.
			detail.set("SEND_SCOPE_ORG_NAME", getSelectedOrg(sourceBo.getString("SEND_SCOPE_ORG")));
			detail.set("SEND_SCOPE_POST", sourceBo.getString("SEND_SCOPE_POST"));
			detail.set("SEND_SCOPE_POST_NAME", getSelectedPost(sourceBo.getString("SEND_SCOPE_POST")));
			detail.set("SEND_SCOPE_LEVEL", sourceBo.getString("SEND_SCOPE_LEVEL"));
			detail.set("SEND_SCOPE_LEVEL_NAME", getSelectedLevel(sourceBo.getString("SEND_SCOPE_LEVEL")));
			detail.set("MARKAR", sourceBo.getString("MARKAR"));
			detail.set("PROCESS_TITLE", sourceBo.getString("PROCESS_TITLE"));
			// PUBLICSTATUS is set back to 0 on every submit, including when an existing record is
			// updated.
			detail.set("PUBLICSTATUS", 0);
			SDK.getBOAPI().update("BO_ACT_PUBLISH_HIS", detail);
		} else {
			BO bo = new BO();
			bo.set("SOURCEBINDID", ctx.getProcessInstance().getId());
			bo.set("SUBMITUID", sourceBo.getString("APPLYUSERID"));
			bo.set("SUBMITNAME", sourceBo.getString("APPLYUSERNAME"));
			bo.set("SUBMITDEPTID", sourceBo.getString("APPLYDEPTID"));
			bo.set("SUBMITDEPTNAME", sourceBo.getString("IS_THE_UNIT"));
			bo.set("SEND_SCOPE_ORG", sourceBo.getString("SEND_SCOPE_ORG"));
			bo.set("SEND_SCOPE_ORG_NAME", getSelectedOrg(sourceBo.getString("SEND_SCOPE_ORG")));
			bo.set("SEND_SCOPE_POST", sourceBo.getString("SEND_SCOPE_POST"));
			bo.set("SEND_SCOPE_POST_NAME", getSelectedPost(sourceBo.getString("SEND_SCOPE_POST")));
			bo.set("SEND_SCOPE_LEVEL", sourceBo.getString("SEND_SCOPE_LEVEL"));
			bo.set("SEND_SCOPE_LEVEL_NAME", getSelectedLevel(sourceBo.getString("SEND_SCOPE_LEVEL")));
			bo.set("MARKAR", sourceBo.getString("MARKAR"));
			bo.set("PROCESS_TITLE", sourceBo.getString("PROCESS_TITLE"));
			bo.set("PUBLICSTATUS", 0);
			// A new history record is bound to a freshly created process instance owned by the
			// current user, and the record is created under that user's context.
			ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance("obj_4d53cf5523fd4cc3bde41fef5a01aa51",
					ctx.getUserContext().getUID(), "");
			SDK.getBOAPI().create("BO_ACT_PUBLISH_HIS", bo, processInstance, ctx.getUserContext());
		}
	}

	/**
	 * 获取所选范围：组织
	 *
	 * @param orgIds,组织id
	 * @return String，所选组织名称
	 */
	public String getSelectedOrg(String orgIds) {
		// Takes comma-separated department ids and returns their names, comma-joined in the same
		// order. For example, "d1,d2" gives "Finance,HR", and an empty input gives "".
		if (UtilString.isEmpty(orgIds)) {
			return "";
		}
		String[] split = orgIds.split(",");
		StringBuilder orgNames = new StringBuilder();
		for (String orgId : split) {
			orgNames.append(SDK.getORGAPI().getDepartmentById(orgId).getName()).append(",");
		}
		// After a non-empty input at least one name and one comma have been appended, so dropping
		// the last character removes only the trailing comma.
		if (orgNames.length() > 0) {
			orgNames = new StringBuilder(orgNames.substring(0, orgNames.length() - 1));
		}
		return orgNames.toString();
	}

	/**
	 * 获取所选范围：岗位
	 *
	 * @param postIds,VIEW_EU_TESTBZP表id
	 * @return String，所选岗位名称
	 */
	public String getSelectedPost(String postIds) {
		if (UtilString.isEmpty(postIds)) {
			return "";
		}
		String[] split = postIds.split(",");
		StringBuilder postNames = new StringBuilder();
		for (String postId : split) {
			// One database query runs per post id against VIEW_EU_TESTBZP, so the cost grows with
			// the number of selected posts.
			postNames.append(DBSql.getString("select NAME from VIEW_EU_TESTBZP where ID =?", new Object[] { postId })).append(",");
		}
		if (postNames.length() > 0) {
			postNames = new StringBuilder(postNames.substring(0, postNames.length() - 1));
		}
		return postNames.toString();
	}

	/**
	 * 获取所选范围：级别
	 *
	 * @param levelIds，BO_ACT_PAL_LEVEL_SUB表RANKSUB_NO
	 * @return String，所选级别名称
	 */
	public String getSelectedLevel(String levelIds) {
		if (UtilString.isEmpty(levelIds)) {
			return "";
		}
		// Level ids are matched on RANKSUB_NO in BO_ACT_PAL_LEVEL_SUB rather than on a row id. As
		// with the other helpers, the names come back comma-joined in input order.
		String[] split = levelIds.split(",");
		StringBuilder levelNames = new StringBuilder();
		for (String levelId : split) {
			levelNames
					.append(DBSql.getString("SELECT RANKSUB_NAME FROM BO_ACT_PAL_LEVEL_SUB WHERE RANKSUB_NO =?", new Object[] { levelId }))
					.append(",");
		}
		if (levelNames.length() > 0) {
			levelNames = new StringBuilder(levelNames.substring(0, levelNames.length() - 1));
		}
		return levelNames.toString();

	}
}
