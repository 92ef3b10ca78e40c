/*
 * Handles an ASLP call that withdraws a knowledge card's publication for the user behind the given
 * session id. call checks in order that the session is valid, that its user exists and is not
 * closed, and that the card id is in CardCache. Only then does it hand the id to
 * KnwlMgrWeb.cancelPublishesCard.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.web.KnwlMgrWeb;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

/**
 * 取消发布知识（知识的全部发布记录），UID：无需传递。
 */
public class CancelPublishKnwl implements ASLP {

	@Meta(parameter = { "name: 'sid', required: true, desc: 'sid'",
			"name: 'knwlId', required: true, desc: '要取消发布的知识ID'" })
	public ResponseObject call(Map<String, Object> params) {
		// The warning is replaced on every path, and each failed check returns an error response
		// at once.
		ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
		try {
			String sid = (String) params.get("sid");
			if (!SDK.getPortalAPI().checkSession(sid)) {
				ro = ResponseObject.newErrResponse("sid无效");
				return ro;
			}

			String uid = UserContext.fromSessionId(sid).getUID();
			UserModel userModel = SDK.getORGAPI().getUser(uid);
			if (userModel == null || userModel.isClosed()) {
				ro = ResponseObject.newErrResponse("查询者UID不存在或已注销");
				return ro;
			}

			String knwlId = (String) params.get("knwlId");
			if (CardCache.getCache().get(knwlId) == null) {
				ro = ResponseObject.newErrResponse("知识不存在:" + knwlId);
				return ro;
			}

			new KnwlMgrWeb(UserContext.fromSessionId(sid)).cancelPublishesCard(knwlId);

			ro = ResponseObject.newOkResponse("取消发布成功");
		} catch (Exception e) {
			// Any exception becomes an error response carrying its message.
			e.printStackTrace();
			ro = ResponseObject.newErrResponse(e.getMessage());
		}
		return ro;
	}

}
