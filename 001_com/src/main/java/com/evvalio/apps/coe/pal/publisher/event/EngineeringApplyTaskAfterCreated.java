/*
 * Runs as a listener after a publishing-application task is created, resetting the process's
 * approval status in some cases and creating or completing the BO_ACT_COE_PUBLISH business record.
 * execute() first decides whether to call ProcessStatusAPIManager, then, only for a task whose
 * parent id is the fixed constant, checks three sources ($BODATA, the createType variable and an
 * existing record for the process) and calls createData() when none is present. createData() looks
 * up the process manager and proofreader by the applicant's department path in
 * BO_ACT_PROCESSMANAGER and either fills the given $BODATA or builds, saves and publishes a new
 * record into the context.
 */
package com.evvalio.apps.coe.pal.publisher.event;

import com.evvalio.apps.coe.pal.publisher.client.util.ProcessStatusAPIManager;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EngineeringApplyTaskAfterCreated extends ExecuteListener implements ExecuteListenerInterface{

	@Override
	public String getDescription() {
		
		// Shown to the engine as the listener's description: after the application task is
		// created, drop the in-approval status from the form data.
		return "申请任务创建后事件，将表单数据删除审批中状态";
	}

	@Override
	public void execute(ProcessExecutionContext ctx) throws Exception {
		TaskInstance taskInstance =ctx.getTaskInstance();
		// With Java precedence this reads (task present and parent id not the constant) or title
		// contains the revoke-and-redo marker or title contains the withdraw marker, so either
		// title marker alone triggers the reset.
		if (null != ctx.getTaskInstance()
				&& !"00000000-0000-0000-0000-000000000000".equals(ctx.getTaskInstance().getParentTaskInstId()) || taskInstance.getTitle().contains("撤销重办") || taskInstance.getTitle().contains("收回")) {
			SDK.getLogAPI().consoleInfo("[任务创建]任务创建，涉及流程状态取消审批中状态，退回原有状态" + ctx.getTaskInstance().getTitle());
			// Passing false asks the manager to take every status in this process instance out of
			// the approving state, per the log line above.
			ProcessStatusAPIManager.getInstance().batchUpdateApprovalStatus(ctx.getTaskInstance().getProcessInstId(), false);
		}

		// 仅第一环节创建业务数据
		if ("00000000-0000-0000-0000-000000000000".equals(ctx.getTaskInstance().getParentTaskInstId())) {
			// All three lookups must come back null before a record is created, so a form already
			// carrying data, a process started with a createType variable, or a process that
			// already owns a publish row is left untouched.
			BO boData = (BO) ctx.getParameter("$BODATA");
			BO byProcess = SDK.getBOAPI().getByProcess("BO_ACT_COE_PUBLISH",ctx.getProcessInstance().getId());
			Object variable = SDK.getProcessAPI().getVariable(ctx.getProcessInstance(),
					"createType");

			if (boData == null && variable == null && byProcess == null) {
				createData(ctx);
			}
		}
	}

	/**
	 * 创建业务数据
	 *
	 * @param ctx
	 */
	public  void createData(ProcessExecutionContext ctx) {
		// Two paths: with $BODATA present it only fills an empty proofreader; without it a new
		// publish row is built, saved and put into $BODATA.
		UserContext userContext = ctx.getUserContext();
		Date date=new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String titled = "流程发布-"+userContext.getUserName()+"-"+formatter.format(date);
		// Both values are read before the branches; the branches only use boData, and nothing here
		// reads boid again.
		String boid = ctx.getParameterOfString("$BOID");
		BO boData = (BO) ctx.getParameter("$BODATA");

		if(null != boData){
			String departmentProofreader = boData.getString("DEPARTMENT_PROOFREADER");
			if (departmentProofreader==null||departmentProofreader.isEmpty()){
				UserContext me = ctx.getUserContext();
				String departmentId = me.getUserModel().getDepartmentId();//登陆人部门ID
				String allpath =  SDK.getORGAPI().getDepartmentById(departmentId).getPathNameOfCache();//获取组织架构路径
				// A path such as "Group/Division/Team" splits into three names, giving the
				// placeholder list "?,?,?" so any level of the applicant's department chain can
				// match ORGDEPART.
				String[] patharr = allpath.split("/");
				StringBuffer sb = new StringBuffer();
				// 每个路径名对应一个绑定参数
				for(String str :patharr){
					sb.append("?").append(",");
				}
				// Drops the trailing comma the loop leaves after the last placeholder.
				String substring = sb.substring(0, sb.length()-1);
				RowMap data = DBSql.getMap("select " +
						"DEAPRTMNUM," +
						"PROCESSMNUMBER " +
						"from BO_ACT_PROCESSMANAGER " +
						"where " +
						"ORGDEPART in ("+substring+")", (Object[]) patharr);
				// No matching row means no manager is configured for any level of the path, and
				// the task creation fails with this message.
				if (null == data) {
					throw new AWSException("请联系管理员，配置流程经理和流程校对人！");
				}else{
					boData.set("DEPARTMENT_PROOFREADER",data.getString("DEAPRTMNUM"));
					boData.set("PROCESS_MANAGER",data.getString("PROCESSMNUMBER"));
					// Seeds the release notice with a fixed HTML template for the applicant to
					// edit.
					boData.set("RELEASE_INSTRUCTIONS","<p style=\"margin-top:0;margin-right:0;margin-bottom:0;margin-left:0;text-align:center\"><strong><span style=\";font-family:宋体;font-size:24px\">关于发布《XXXXXXXXXXXX》的通知</span></strong><br></p><p style=\"margin-top:0;margin-right:0;margin-bottom:0;margin-left:0;text-align:center\"><strong><span style=\";font-family:宋体;font-size:14px\">&nbsp;</span></strong></p><p style=\"margin-top:0;margin-right:0;margin-bottom:0;margin-left:0;text-align:justify;text-justify:inter-ideograph\"><span style=\";font-family:仿宋_GB2312;font-size:21px\">各事业部、分（子）公司、总部各部（室）：</span></p><p style=\"margin-top:0;margin-right:0;margin-bottom:0;margin-left:0;text-indent:43px;text-align:justify;text-justify:inter-ideograph\"><span style=\";font-family:仿宋_GB2312;font-size:21px\">为</span><span style=\";font-family:宋体;font-size:21px\">xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx</span><span style=\";font-family:仿宋_GB2312;font-size:21px\">，现下发《</span><span style=\";font-family:宋体;font-size:21px\">xxxxxxxxxxxxxxx</span><span style=\";font-family:仿宋_GB2312;font-size:21px\">》，请各单位遵照执行。</span></p><p style=\"margin-top:5px;margin-right:0;margin-bottom:5px;margin-left:0;text-indent:43px;text-align:justify;text-justify:inter-ideograph\"><span style=\";font-family:仿宋_GB2312;font-size:21px\">特此通知。</span></p><p style=\"margin: 5px 0px; text-indent: 43px; text-align: right;\"><span style=\"text-indent: 299px; font-family: 仿宋_GB2312; font-size: 21px;\">（xxxxxxxxx）单位名称</span></p><p style=\"margin: 5px 0px; text-indent: 43px; text-align: right;\"><span style=\"font-family: 仿宋_GB2312; font-size: 21px;\">2022年7月27日</span></p>");
					// Writes the updated BO back so later readers of $BODATA in this context see
					// the filled fields.
					ctx.setParameter("$BODATA",boData);
				}
			}
		}else{
			BO bo=new BO();
			// Inside this else boData is already null, so this branch is the one taken.
			if(null ==boData){
				bo.set("TEAMID","");
				bo.set("TEAMNAME","");
				// A fresh UUID identifies the publish record; team fields start empty and
				// SAVESTATUS starts at 1.
				bo.set("PUBLISHID", UUIDGener.getUUID());
				bo.set("APPLYUSERID",userContext.getUID());
				bo.set("APPLYUSERNAME",userContext.getUID());
				String departmentId = userContext.getUserModel().getDepartmentId();
				bo.set("APPLYDEPTID",departmentId);
				bo.set("APPLYDEPTNAME",SDK.getORGAPI().getDepartmentById(departmentId).getName());
				bo.set("APPLYDATE",new Date());
				bo.set("SAVESTATUS",1);
			}else{
				String departmentProofreader = boData.getString("DEPARTMENT_PROOFREADER");
				if(departmentProofreader != null && !departmentProofreader.isEmpty()){
					// A proofreader already set means the lookup and record creation are not
					// needed.
					return;
				}
			}
			UserContext me = ctx.getUserContext();
			String departmentId = me.getUserModel().getDepartmentId();//登陆人部门ID
			String allpath =  SDK.getORGAPI().getDepartmentById(departmentId).getPathNameOfCache();//获取组织架构路径
			// Same path-to-placeholders lookup as the first branch, here filling the new row
			// instead of the given BO.
			String[] patharr = allpath.split("/");
			StringBuffer sb = new StringBuffer();
			// 每个路径名对应一个绑定参数
			for(String str :patharr){
				sb.append("?").append(",");
			}
			String substring = sb.substring(0, sb.length()-1);

			RowMap data = DBSql.getMap("select " +
					"DEAPRTMNUM," +
					"PROCESSMNUMBER " +
					"from BO_ACT_PROCESSMANAGER " +
					"where " +
					"ORGDEPART in ("+substring+")", (Object[]) patharr);
			if (null == data) {
				throw new AWSException("请联系管理员，配置流程经理和流程校对人！");
			}else{
				bo.set("DEPARTMENT_PROOFREADER",data.getString("DEAPRTMNUM"));
				bo.set("PROCESS_MANAGER",data.getString("PROCESSMNUMBER"));
				// Fixed workspace id stored on every record created here.
				bo.set("WSID","7d3ca852-a0bd-42e6-80b1-3dcea6f55083");
				// Same notice template as above, wrapped in a read-only display div.
				bo.set("RELEASE_INSTRUCTIONS","<div id=\"RELEASE_INSTRUCTIONS_htmlRead\" class=\"readonly-html-div\" style=\"width: 100%;\"><style style=\"display: none;\">#RELEASE_INSTRUCTIONS_htmlRead img{vertical-align:bottom}li{list-style: inherit;}</style><p style=\"margin: 0px; text-align: center; line-height: 1.5em; display: block;\"><strong><span style=\";font-family:宋体;font-size:24px\"><br></span></strong></p><p style=\"margin: 0px; text-align: center; line-height: 1.5em; display: block;\"><strong><span style=\";font-family:宋体;font-size:24px\">关于发布《XXXXXXXXXXXX》的通知</span></strong><br></p><p style=\"margin: 0px; text-align: center; line-height: 1.5em; display: block;\"><strong><span style=\";font-family:宋体;font-size:14px\">&nbsp;</span></strong></p><p style=\"margin: 0px; text-align: justify; line-height: 1.5em; display: block;\"><span style=\";font-family:仿宋_GB2312;font-size:21px\">各事业部、分（子）公司、总部各部（室）：</span></p><p style=\"margin: 0px; text-indent: 43px; text-align: justify; line-height: 1.5em; display: block;\"><span style=\";font-family:仿宋_GB2312;font-size:21px\">为</span><span style=\";font-family:宋体;font-size:21px\">xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx</span><span style=\";font-family:仿宋_GB2312;font-size:21px\">，现下发《</span><span style=\";font-family:宋体;font-size:21px\">xxxxxxxxxxxxxxx</span><span style=\";font-family:仿宋_GB2312;font-size:21px\">》，请各单位遵照执行。</span></p><p style=\"margin: 5px 0px; text-indent: 43px; text-align: justify; line-height: 1.5em; display: block;\"><span style=\";font-family:仿宋_GB2312;font-size:21px\">特此通知。</span></p><p style=\"margin: 5px 0px; text-indent: 43px; text-align: right; line-height: 1.5em; display: block;\"><span style=\"text-indent: 299px; font-family: 仿宋_GB2312; font-size: 21px;\">（xxxxxxxxx）单位名称</span></p><p style=\"margin: 5px 0px; text-indent: 43px; text-align: right; line-height: 1.5em; display: block;\"><span style=\"font-family: 仿宋_GB2312; font-size: 21px;\">2022年7月27日</span></p></div>");
				// The row is saved against the current process instance before being put into the
				// context, so a later execute() finds it via getByProcess and does not create a
				// second one.
				SDK.getBOAPI().create("BO_ACT_COE_PUBLISH",bo,ctx.getProcessInstance(),userContext);
				ctx.setParameter("$BODATA",bo);
			}
		}
	}
}
