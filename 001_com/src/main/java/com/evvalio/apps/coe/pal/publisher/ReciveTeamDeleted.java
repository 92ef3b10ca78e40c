/*
 * Handles a deleted team by collecting the process instance ids of that team's publish records
 * whose SAVESTATUS is not "1" and removing them in one call.
 */
package com.evvalio.apps.coe.pal.publisher;

import com.evvalio.apps.coe.pal.publisher.client.web.ProcessPublishWeb;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

/**
 * 小组被删除后（协作小组反射调用execute，传递小组ID）：删除该小组尚未提交的发布申请
 */
public class ReciveTeamDeleted {

	public void execute(String teamId) {
		StringBuilder ids = new StringBuilder();
		String uid = "admin";
		for (BO bo : SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").addQuery("TEAMID=", teamId).list()) {
			if (!"1".equals(bo.getString("SAVESTATUS"))) {
				// Ids are joined with a trailing comma, e.g. "a,b,", and removeProcessInstance
				// receives that string as is.
				ids.append(bo.getBindId()).append(",");
				// uid ends up as the applicant of the last record collected, so all collected
				// instances are removed under that one user's context.
				uid = bo.getString("APPLYUSERID");
			}
		}
		if (ids.length() > 0) {
			new ProcessPublishWeb(UserContext.fromUID(uid)).removeProcessInstance(ids.toString());
		}
	}
}
