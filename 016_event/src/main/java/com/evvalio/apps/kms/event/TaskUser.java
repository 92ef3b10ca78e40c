/*
 * Picks the performer for a user task in a borrow process: it reads the card id from the process's
 * borrow record, finds the user who created that card and their department, and returns that
 * department's managers as a space-separated string of user ids. For two named departments it
 * instead returns the reviewer stored for that department in a separate BO table. Only
 * getHumanPerformer computes anything; the other overrides return null.
 */
package com.evvalio.apps.kms.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;

import java.util.List;
import java.util.Map;

public class TaskUser extends HumanPerformerAbst implements HumanPerformerInterface {

	@Override
	public String getHumanPerformer(UserContext uc, ProcessInstance pi, TaskInstance ti, UserTaskModel task,
			Map<String, Object> param) {
		// Borrow record bound to this process instance; its CARDID links the process to a row in
		// the card table.
		BO bo=SDK.getBOAPI().query("BO_ACT_KMS_BORROW").detailByBindId(pi.getId());
		String cardid=bo.getString("CARDID");
		String sql="SELECT CREATEUSER FROM APP_ACT_KMS_CARD WHERE ID=?";
		// The card's creator decides which department's managers receive the task.
		String uid=DBSql.getString(sql, cardid);	
		SDK.getORGAPI().getDepartmentByUser(uid);
		String departmentname = SDK.getORGAPI().getDepartmentByUser(uid).getName();
		String departmentid = SDK.getORGAPI().getDepartmentByUser(uid).getId();
		String sql1 = "SELECT USERID FROM ORGUSER  WHERE DEPARTMENTID=? AND ISMANAGER=?";
		// ISMANAGER=1 keeps only the department's managers.
		List<RowMap> map = DBSql.getMaps(sql1, departmentid, 1);
		String ldid = "";
		// Each id gets a leading space, so managers u1 and u2 give " u1 u2"; no managers leaves
		// "".
		for (RowMap rowMap : map) {
			String name = rowMap.getString("USERID");
			ldid = ldid + " " + name;
		}
		System.out.println(ldid);
		// These departments go to the reviewer configured for them in BO_ACT_JYSPY instead of their managers
		if(departmentname.equals("外事处")) {
			// Finds the row whose BM equals the department id; its JYY field becomes the sole
			// performer.
			BOQueryAPI query = (BOQueryAPI)SDK.getBOAPI().query("BO_ACT_JYSPY").addQuery("BM =", departmentid);
			BO bo1 = (BO) query.detail();
			return bo1.getString("JYY");
		}else if(departmentname.equals("机要处")){
			BOQueryAPI query = (BOQueryAPI)SDK.getBOAPI().query("BO_ACT_JYSPY").addQuery("BM =", departmentid);
			BO bo1 = (BO) query.detail();
			return bo1.getString("JYY");
		}
		return ldid;
	}


	
	/**
	 * Returns null here, as do the remaining overrides.
	 */
	@Override
	public String getHumanPerformerByHook(UserContext uc, ProcessInstance pi, TaskInstance ti, UserTaskModel task,
			Map<String, Object> param) {
		 
		return null;
	}

	@Override
	public String getPage(UserContext uc, boolean b, ProcessInstance pi, TaskInstance ti, UserTaskModel task,
			Map<String, Object> param) {
		 
		return null;
	}

	@Override
	public String getPotentialOwner(UserContext uc, ProcessInstance pi, TaskInstance ti, UserTaskModel task,
			Map<String, Object> param) {
		 
		return null;
	}

	@Override
	public String getSetting(UserContext uc, Map<String, Object> param) {
		 
		return null;
	}


}
