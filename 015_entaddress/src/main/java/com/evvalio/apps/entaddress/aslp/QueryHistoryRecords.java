/*
 * Builds the caller's recent-contacts list. The session id resolves the current user, and that
 * user's profile entry entaddress_history_userid under this app supplies a historyRecords array of
 * objects keyed by unique id. Each record is resolved to a cached user and, when that user exists
 * and is not closed, turned into the same contact JSON shape as the batch lookup, with masked
 * phone fields and a mobile photo URL. Contacts are emitted in stored order. An invalid session,
 * an unknown user or an exception ends the call with an error.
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

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 获取最近联系人列表
 *
 */
public class QueryHistoryRecords implements ASLP {
	/**
	 * Written at the start of every call and read again inside the loop, so it holds the session
	 * id of the most recent call on this instance.
	 */
	private String sid;

	@Meta(parameter = "name: 'sid', required: true, desc:'会话ID'")
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		sid = (String) params.get("sid");
		try {
			ORGAPI orgApi = SDK.getORGAPI();
			PortalAPI portalApi = SDK.getPortalAPI();
			JSONObject json = null;
			JSONArray records = new JSONArray();
			UserContext ctx = UserContext.fromSessionId(sid);
			if (ctx == null) {
				ro.err("会话无效");
				return ro;
			}
			UserModel curUser = ctx.getUserModel();
			if (curUser == null) {
				ro.err("用户不存在");
				return ro;
			}
			JSONObject historyJson = portalApi.getUserProfileSchema(
					"com.evvalio.apps.entaddress", curUser.getUID(),
					"entaddress_history_userid");
			// A missing historyRecords key is treated as an empty history, which gives an empty
			// contacts array rather than an error.
			JSONArray historyRecords = ((JSONArray) (historyJson
					.get("historyRecords")) == null ? new JSONArray()
					: (JSONArray) (historyJson.get("historyRecords")));
			int len = 0;
			len = historyRecords.size();
			for (int i = 0; i < len; i++) {
				JSONObject record = historyRecords.getJSONObject(i);
				// A record without an id is printed to standard error and skipped; it does not
				// fail the whole list.
				if (!record.has("id")) {
					System.err.println(record.toString());
					continue;
				}
				UserModel user = UserCache.getModelOfUniqueId(record
						.getString("id"));
				// Unique ids that no longer resolve in the cache are dropped without notice, so
				// contacts can be shorter than the stored history.
				if (user == null)
					continue;
				ctx = UserContext.fromSessionId(sid);
				if (user != null && !user.isClosed()) {
					DepartmentModel dept = orgApi
							.getDepartmentByUser(user.getUID());
					json = new JSONObject();
					json.put("uniqueId", user.getUniqueId());
					json.put("userId", user.getUID());
					json.put("userName", user.getUserName());
					json.put("departmentId", user.getDepartmentId());
					json.put("departmentName", dept.getName());
					json.put("positionNo", user.getPositionNo());
					json.put("positionName", user.getPositionName());
					json.put("mobile",
							HideInfoUtil.getMobile(user, ctx.getDeviceType()));
					json.put("officeTel",
							HideInfoUtil.getOfficeTel(user, ctx.getDeviceType()));
					json.put("email", user.getEmail());
					json.put("userPhoto",
							portalApi.getUserPhoto(ctx, user.getUID()));
					String photoUrl = SDK.getPortalAPI().getUserPhoto(ctx,
							user.getUID());
					// Same prefix rewrite as the batch lookup: "./df/x.png" ends as mobileUrl +
					// "/r/df/x.png", and "../img/a.png" ends as mobileUrl + "/img/a.png".
					photoUrl = photoUrl.substring(1, photoUrl.length());
					if (photoUrl.startsWith("/df")) {
						photoUrl = SDK.getConfAPI().getMobileUrl() + "/r"
								+ photoUrl;

					} else if (photoUrl.startsWith("./")) {
						photoUrl = photoUrl.substring(1, photoUrl.length());
						photoUrl = SDK.getConfAPI().getMobileUrl() + photoUrl;
					}
					json.put("photoUrl", photoUrl);
					json.put("isOnline", portalApi.isOnline(user.getUID()));
					json.put("isOnline", portalApi.isOnline(user.getUID()));
					json.put("preSpell", user.getPreSpell());
					json.put("photoLastModified", user.getPhotoLastModified());
					records.add(json);
				}
			}
			// Closed users are skipped as well, so the list holds only open users that still
			// exist, in history order.
			ro.put("contacts", records);
		} catch (Exception e) {
			e.printStackTrace();
			ro.err(e.getMessage());
		}
		return ro;
	}
}
