package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

/**
 * 查询任务数量：type 为 todo（待办）、unreadTodo（未读待办）、notice（未读通知）、history（已办，不含通知）、track（本人发起）
 */
public class TypeTaskCountByUserASLP implements ASLP {

	@Override
	@Meta(parameter = { "name:'sid',required:true,desc:'会话ID'", "name:'uid',required:false,desc:'用户ID'",
			"name:'type',required:true,desc:'任务类型：todo,unreadTodo,notice,history,track'" })
	public ResponseObject call(Map<String, Object> params) {
		UserContext me = UserContext.fromSessionId((String) params.get("sid"));
		String uid = (String) params.get("uid");
		// A non-empty uid that differs from the session user, or a missing session user, switches
		// to the context loaded by that uid.
		if (UtilString.isNotEmpty(uid) && (me == null || !uid.equals(me.getUID()))) {
			me = UserContext.fromUID(uid);
		}
		if (me == null) {
			return ResponseObject.newErrResponse("用户不存在");
		}
		// A missing type becomes an empty string, which matches no branch and yields the
		// unknown-type error.
		String type = params.get("type") == null ? "" : params.get("type").toString();
		Workbench workbench = new Workbench();
		// A long holds every branch's result, so int counts from Workbench widen into it.
		long count;
		if ("todo".equals(type)) {
			count = workbench.getTodoTaskCount(me);
		} else if ("unreadTodo".equals(type)) {
			count = workbench.getNoreadTaskCount(me);
		} else if ("notice".equals(type)) {
			count = workbench.getNoreadNoticeCount(me);
		} else if ("history".equals(type)) {
			// Counts the user's history tasks through the SDK's history task query.
			count = SDK.getHistoryTaskQueryAPI().userTaskOfWorking().target(me.getUID()).count();
		} else if ("track".equals(type)) {
			// Counts processes whose creator is this user.
			count = SDK.getProcessQueryAPI().createUser(me.getUID()).count();
		} else {
			return ResponseObject.newErrResponse("未知的任务类型:" + type);
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("count", count);
		return ro;
	}
}
