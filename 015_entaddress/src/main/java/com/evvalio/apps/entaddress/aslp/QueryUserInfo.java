/*
 * Builds a profile for one user, looked up by the uid parameter in the user cache, and returns it
 * as a JSON object under the userInfo key. Only an account that exists and is not closed gets
 * fields; otherwise userInfo is an empty object. Phone numbers go through HideInfoUtil with the
 * session's device type, and the photo path is rewritten against the mobile URL. Any exception is
 * printed and its message is set on the response with err.
 */
package com.evvalio.apps.entaddress.aslp;

import com.evvalio.apps.entaddress.util.HideInfoUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.evvalio.sdk.local.api.PortalAPI;

import java.util.Map;

import net.sf.json.JSONObject;

public class QueryUserInfo implements ASLP{

	/**
	 * Written at the start of each call, so it holds the uid of the latest request.
	 */
	private String uid;
	
	@Meta(parameter = { "name: 'uid', required: true, desc:'用户UID'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String sid = (String) params.get("sid");
		uid = (String) params.get("uid");
		try {
			ORGAPI orgApi = SDK.getORGAPI();
			PortalAPI portalApi = SDK.getPortalAPI();
			UserContext ctx = UserContext.fromSessionId(sid);
			JSONObject json = new JSONObject();
			UserModel user = UserCache.getModel(uid);
			if (user != null && !user.isClosed()) {
				DepartmentModel dept = orgApi.getDepartmentByUser(user.getUID());
				json = new JSONObject();
				json.put("uniqueId", user.getUniqueId());
				json.put("userId", user.getUID());
				json.put("userName", user.getUserName());
				json.put("departmentId", user.getDepartmentId());
				json.put("departmentName", dept.getName());
				json.put("positionNo", user.getPositionNo());
				json.put("positionName", user.getPositionName());
				json.put("mobile", HideInfoUtil.getMobile(user, ctx.getDeviceType()));
				json.put("officeTel", HideInfoUtil.getOfficeTel(user, ctx.getDeviceType()));
				json.put("email", user.getEmail());
				json.put("userPhoto", portalApi.getUserPhoto(ctx, user.getUID()));
				String photoUrl = SDK.getPortalAPI().getUserPhoto(ctx, user.getUID());
				// Drops the first character, then adds the mobile URL: "./df/a.png" becomes
				// "/df/a.png" and then mobileUrl + "/r/df/a.png"; "../img/a.png" becomes
				// "./img/a.png", then "/img/a.png", then mobileUrl + "/img/a.png".
				photoUrl = photoUrl.substring(1, photoUrl.length());
				if (photoUrl.startsWith("/df")) {
					photoUrl = SDK.getConfAPI().getMobileUrl() + "/r" + photoUrl;
				} else if (photoUrl.startsWith("./")) {
					photoUrl = photoUrl.substring(1, photoUrl.length());
					photoUrl = SDK.getConfAPI().getMobileUrl() + photoUrl;
				}
				json.put("photoUrl", photoUrl);
				json.put("isOnline", portalApi.isOnline(user.getUID()));
				json.put("isOnline", portalApi.isOnline(user.getUID()));
				json.put("preSpell", user.getPreSpell());
				json.put("photoLastModified", user.getPhotoLastModified());
			}
			ro.put("userInfo", json);

		} catch (Exception e) {
			e.printStackTrace();
			ro.err(e.getMessage());
		}

		return ro;
	}

}
