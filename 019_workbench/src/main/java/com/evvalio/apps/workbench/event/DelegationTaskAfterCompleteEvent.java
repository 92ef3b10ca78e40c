/*
 * Runs after a delegation approval step and reads the delegation form record bound to the process
 * instance. Only when the chosen action is 通过 does it pass that record's fields to
 * Workbench.saveDelegation. Identities are joined as company|dept|role strings and dates are
 * widened to whole days. The scope comes from stored JSON or from the delegate department list,
 * depending on the scope type.
 */
package com.evvalio.apps.workbench.event;

import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

/* 委托设置后续事件*/
public class DelegationTaskAfterCompleteEvent extends ExecuteListener implements ExecuteListenerInterface {

	@Override
	public void execute(ProcessExecutionContext ctx) throws Exception {
		UserContext me = ctx.getUserContext();
		boolean isPass = ctx.isChoiceActionMenu("通过");
		ProcessInstance processInstance = ctx.getProcessInstance();
		// The record is queried even when the action is not approval. In that case nothing is
		// saved.
		BO bo = SDK.getBOAPI().query("BO_ACT_WORKBENCH_DELEGATION").detailByBindId(processInstance.getId());
		if (isPass) {
			String applicantuser = bo.getString("APPLICANTUSER");
			String delegateuser = bo.getString("DELEGATEUSER");
			String delegatedept = bo.getString("DELEGATEDEPT");
			String delegateReason = bo.getString("DELEGATEREASON");
			String scopetype = bo.getString("SCOPETYPE");
			String applicantCompanyId = bo.getString("APPLICANTCOMPANYID");
			String applicantDeptId = bo.getString("APPLICANTDEPTID");
			String applicantRoleId = bo.getString("APPLICANTROLEID");
			String delegateCompanyId = bo.getString("DELEGATECOMPANYID");
			String delegateDeptId = bo.getString("DELEGATEDEPTID");
			String delegateRoleId = bo.getString("DELEGATEROLEID");
			// For example, company C1, dept D2 and role R3 give "C1|D2|R3". A null part is
			// concatenated as the text "null".
			String applicantuserIdentity = applicantCompanyId + "|" + applicantDeptId+"|"+applicantRoleId;
			String delegateuserIdentity = delegateCompanyId + "|" + delegateDeptId+"|"+delegateRoleId;
			// The stored values are dates without times. Appending 00:00:00 and 23:59:59 makes the
			// range cover both end days in full, so a begin and end on the same day span that
			// whole day.
			Date beginTime = UtilDate.parseDatetime(bo.getString("BEGIN_TIME") + " 00:00:00");
			Date endTime = UtilDate.parseDatetime(bo.getString("END_TIME") + " 23:59:59");
			// Types 1, 3 and 4 replace this array with the parsed SCOPE JSON. Type 2 fills it from
			// department ids, and any other type passes it on empty.
			JSONArray scopeArray = new JSONArray();
			if("1".equals(scopetype)){
				scopeArray = JSON.parseArray((String) bo.get("SCOPE"));
			}
			if("3".equals(scopetype)){
				scopeArray = JSON.parseArray((String) bo.get("SCOPE"));
			}
			if("2".equals(scopetype)){
				// Ids are split on single spaces, so "D1 D2" becomes
				// [{"value":"D1"},{"value":"D2"}]. Two spaces in a row produce an entry with an
				// empty value.
				String[] arr = delegatedept.split(" ");
				for(String d : arr){
					JSONObject jo = new JSONObject();
					jo.put("value", d);
					scopeArray.add(jo);
				}
			}
			if("4".equals(scopetype)){
				scopeArray = JSON.parseArray((String) bo.get("SCOPE"));
			}
			new Workbench().saveDelegation(me,applicantuser, delegateuser, delegateReason, scopetype,
					scopeArray, beginTime, endTime,applicantuserIdentity,delegateuserIdentity);

		}
	}
}
