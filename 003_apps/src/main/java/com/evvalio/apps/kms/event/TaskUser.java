/*
 * Resolves the performer of a user task in a borrowing process. It loads the borrow record bound
 * to the process instance, climbs the dimension tree from the record's DIMENSIONID to its root
 * with getuserNum, and reads that root's name. Four listed names select the BO_ACT_JYSPY row for
 * 外事处 and any other name selects the row for 机要处; that row's JYY value is returned as the
 * performer.
 */
package com.evvalio.apps.kms.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerAbst;
import com.evvalio.bpms.bpmn.engine.performer.HumanPerformerInterface;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

//流程环节办理人改变  机要  外事
public class TaskUser extends HumanPerformerAbst implements HumanPerformerInterface {

	@Override
	public String getHumanPerformer(UserContext uc, ProcessInstance pi, TaskInstance ti, UserTaskModel utm,
			Map<String, Object> ext) {
		// The borrow record is looked up with the process instance id as its binding id, and both
		// CARDID and DIMENSIONID come from it.
		BO vBO = SDK.getBOAPI().query("BO_ACT_KMS_BORROW").detailByBindId(pi.getId());
		String cardid = vBO.getString("CARDID");
		String dimenisonid = vBO.getString("DIMENSIONID");
		String sql = "SELECT CREATEUSER FROM APP_ACT_KMS_CARD WHERE ID=?";
		// Reads the CREATEUSER of the card row that the borrow record points to.
		String uid = DBSql.getString(sql, new Object[] { cardid });
		SDK.getORGAPI().getDepartmentByUser(uid);
		SDK.getORGAPI().getDepartmentByUser(uid).getName();
		SDK.getORGAPI().getDepartmentByUser(uid).getId();
		// Example: a record in dimension C, whose parent is B, whose parent A has a blank
		// PARENTID, yields A here.
		String rootDimensionId = getuserNum(dimenisonid);
		String num = rootDimensionId;
		// 根据根维度id查维度名称
		String sql1 = "SELECT DIMENSIONNAME FROM APP_ACT_KMS_DIMENSION WHERE ID=?";
		String dimensionname = DBSql.getString(sql1, new Object[] { num });

		// Code "1" stands for these four root names and "2" for any other name, so only one of the
		// two lookups below runs.
		if (dimensionname.equals("呈批呈阅件") || dimensionname.equals("电话记录") || dimensionname.equals("文件")
				|| dimensionname.equals("保密室收文")) {
			num = "1";
		} else {
			num = "2";
		}

		// 若num=1，则查外事收发员
		if (num.equals("1")) {
			// The row is picked by matching BMMC to the department name, and its JYY field holds
			// the performer.
			BO shouBO = SDK.getBOAPI().query("BO_ACT_JYSPY").addQuery("BMMC =", "外事处").detail();
			return shouBO.getString("JYY");
		}
		// 若num=2，则查机要收发员
		else if (num.equals("2")) {
			BO shouBO = SDK.getBOAPI().query("BO_ACT_JYSPY").addQuery("BMMC =", "机要处").detail();
			return shouBO.getString("JYY");
		} else {
			return "";
		}

	}

	@Override
	public String getHumanPerformerByHook(UserContext arg0, ProcessInstance arg1, TaskInstance arg2, UserTaskModel arg3,
			Map<String, Object> arg4) {
		// Only getHumanPerformer computes a performer; this override and the others below return
		// null.
		return null;
	}

	@Override
	public String getPage(UserContext arg0, boolean arg1, ProcessInstance arg2, TaskInstance arg3, UserTaskModel arg4,
			Map<String, Object> arg5) {
		return null;
	}

	@Override
	public String getPotentialOwner(UserContext arg0, ProcessInstance arg1, TaskInstance arg2, UserTaskModel arg3,
			Map<String, Object> arg4) {
		return null;
	}

	@Override
	public String getSetting(UserContext arg0, Map<String, Object> arg1) {
		return null;
	}

	// 沿父维度向上查找，返回根维度id
	public static String getuserNum(String dimensionId) {

		String id = dimensionId;
		String sql = "SELECT PARENTID FROM APP_ACT_KMS_DIMENSION WHERE ID=?";
		// Each call runs one query and then recurses on the parent, so the recursion depth equals
		// the dimension's distance from its root.
		String parentId = DBSql.getString(sql, new Object[] { id });

		System.out.println(parentId);

		// A PARENTID that is missing, empty or all spaces marks a root dimension, so the id whose
		// parent is blank is returned as the root.
		if (parentId == null || parentId.trim().isEmpty()) {
			return id;
		} else {

			return getuserNum(parentId);

		}
	}

}
