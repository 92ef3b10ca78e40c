package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.apps.workbench.web.WorkbenchWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

/**
 * 保存审核菜单，返回的信息中，isSave：true-成功；false-失败
 */
public class UserTaskCommentSaveASLP implements ASLP {

	@Override
	@Meta(parameter = { "name:'sid',required:true,desc:'会话ID'",
			"name:'commentInfos',required:true,desc:'审核菜单JSON数组：commentId,commentOption,processInstId,taskInstId,msg,files,isCommentCreate'" })
	public ResponseObject call(Map<String, Object> params) {
		UserContext me = UserContext.fromSessionId((String) params.get("sid"));
		// A missing commentInfos is passed to saveComment as an empty string.
		String commentInfos = params.get("commentInfos") == null ? "" : params.get("commentInfos").toString();
		// saveComment answers a serialized response, so it is parsed here to read its ok state and
		// message.
		ResponseObject saved = ResponseObject.parse(new WorkbenchWeb().saveComment(me, commentInfos));
		ResponseObject ro = saved.isOk() ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse(saved.getMsg());
		// isSave always mirrors the ok state; on failure the answer also carries saveComment's
		// message.
		ro.put("isSave", saved.isOk());
		return ro;
	}
}
