package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

/**
 * 未读待办任务数量：uid 未给出时取会话用户
 */
public class UnreadTodoTaskCountByUserASLP implements ASLP {

	@Override
	@Meta(parameter = { "name:'sid',required:true,desc:'会话ID'", "name:'uid',required:false,desc:'用户ID'" })
	public ResponseObject call(Map<String, Object> params) {
		UserContext me = UserContext.fromSessionId((String) params.get("sid"));
		String uid = (String) params.get("uid");
		// A non-empty uid overrides the session user. When the uid equals the session user's, the
		// session context is kept.
		if (UtilString.isNotEmpty(uid) && (me == null || !uid.equals(me.getUID()))) {
			me = UserContext.fromUID(uid);
		}
		if (me == null) {
			return ResponseObject.newErrResponse("用户不存在");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		// This counts unread to-do tasks, not notices.
		ro.put("unreadTodoCount", new Workbench().getNoreadTaskCount(me));
		return ro;
	}
}
