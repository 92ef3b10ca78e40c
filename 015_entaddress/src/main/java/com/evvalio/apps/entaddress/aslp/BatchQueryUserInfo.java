/*
 * Answers a batch user lookup. The comma-separated uid parameter is split, and each uid is
 * resolved through the user cache into one JSON object, kept in input order and collected under
 * usersInfo in the returned response. Phone fields are passed through HideInfoUtil with the device
 * type of the session given by sid. Photo paths are rewritten to mobile URLs. Any exception turns
 * the response into an error carrying the exception message.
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
 * 批量获取用户基本信息
 *
 */
public class BatchQueryUserInfo implements ASLP{
	@Meta(parameter = "name: 'uid', required: true, desc:'用户UID,多个以逗号分隔'")
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String sid = (String)params.get("sid");
		String uids = (String)params.get("uid");
		// Splitting keeps empty pieces between commas, so "a,,b" gives three lookups and three
		// array entries.
		String[] uidArray = uids.split(",");
		try {
			ORGAPI orgApi = SDK.getORGAPI();
			PortalAPI portalApi = SDK.getPortalAPI();
			UserContext ctx = UserContext.fromSessionId(sid);
			JSONObject json = null;
			JSONArray users = new JSONArray();
			for(String uid : uidArray){
				// Each uid starts with a fresh empty object, so a missing or closed user still
				// fills its slot in the array and result index i matches input uid i.
				json = new JSONObject();
				UserModel user = UserCache.getModel(uid);
				// 不存在或已注销的用户以空对象占位
				if(user != null && !user.isClosed()){
					DepartmentModel dept = orgApi.getDepartmentByUser(user.getUID());
					json = new JSONObject();
					json.put("uniqueId",user.getUniqueId());
					json.put("userId",user.getUID());
					json.put("userName", user.getUserName());
					json.put("departmentId",user.getDepartmentId());
					json.put("departmentName", dept.getName());
					json.put("positionNo",user.getPositionNo());
					json.put("positionName", user.getPositionName());
					json.put("mobile", HideInfoUtil.getMobile(user,ctx.getDeviceType()));
					json.put("officeTel", HideInfoUtil.getOfficeTel(user,ctx.getDeviceType()));
					json.put("email", user.getEmail());
					json.put("userPhoto", portalApi.getUserPhoto(ctx, user.getUID()));
					String photoUrl = SDK.getPortalAPI().getUserPhoto(ctx, user.getUID());
					// Drops the first character before the prefix checks. For example,
					// "./df/x.png" becomes "/df/x.png" and ends as mobileUrl + "/r/df/x.png".
					// "../img/a.png" becomes "./img/a.png", loses one more character and ends as
					// mobileUrl + "/img/a.png". Any other path only loses its first character.
					photoUrl =  photoUrl.substring(1,photoUrl.length());
					if(photoUrl.startsWith("/df")){
						photoUrl = SDK.getConfAPI().getMobileUrl() + "/r" + photoUrl;
					}else if(photoUrl.startsWith("./")){
						photoUrl = photoUrl.substring(1,photoUrl.length());
						photoUrl = SDK.getConfAPI().getMobileUrl() + photoUrl;
					}
					json.put("photoUrl", photoUrl);
					json.put("isOnline",portalApi.isOnline(user.getUID()));
					json.put("isOnline", portalApi.isOnline(user.getUID()));
					json.put("preSpell", user.getPreSpell());
					json.put("photoLastModified", user.getPhotoLastModified());
				}
				users.add(json);
			}
			// usersInfo is added only after the whole loop finishes, so a failure on any uid
			// returns no partial list.
			ro.put("usersInfo",users);
		} catch (Exception e) {
			e.printStackTrace();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
