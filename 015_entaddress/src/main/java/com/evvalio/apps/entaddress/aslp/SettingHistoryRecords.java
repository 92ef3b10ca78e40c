/*
 * Records that the session user has viewed another user, identified by uniqueId, in the
 * entaddress_history_userid profile schema of the session user. The stored historyRecords array is
 * loaded, any earlier entry for the same user is removed, the oldest entry is dropped when ten
 * remain, and a new entry with view time, id and user name is appended before the schema is saved.
 * If the save returns false, an error message is set; any exception gives an error response.
 */
package com.evvalio.apps.entaddress.aslp;

import com.evvalio.apps.entaddress.util.DateUtils;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.evvalio.sdk.local.api.PortalAPI;

import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class SettingHistoryRecords implements ASLP{
	

	@Meta(parameter = { "name: 'uniqueId', required: true, desc:'被查看用户的唯一编号'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String uniqueId	= (String) params.get("uniqueId");
		String sid = (String) params.get("sid");
		try {
			ORGAPI orgApi = SDK.getORGAPI();
			PortalAPI portalApi = SDK.getPortalAPI();
			UserContext ctx = UserContext.fromSessionId(sid);
			if(ctx==null) {
				ro.err("会话无效");
				return ro;
			}
			UserModel curUser = ctx.getUserModel();
			UserModel user = orgApi.getUserByUniqueId(uniqueId);
			if(user==null||curUser ==null) {
				ro.err("用户不存在");
				return ro;
			}
			JSONObject json = portalApi.getUserProfileSchema("com.evvalio.apps.entaddress", curUser.getUID(), "entaddress_history_userid");
			// A schema without historyRecords starts from an empty array.
			JSONArray historyRecords = (JSONArray) json.get("historyRecords") ==null ? new JSONArray():(JSONArray) json.get("historyRecords");
			int len = 0 ;
			if(historyRecords!=null) {
				len = historyRecords.size();
				for (int i = 0; i < len; i++) {
					JSONObject record = historyRecords.getJSONObject(i);
					// Only the first entry with the same id is removed, so a repeat view moves
					// that user to the end instead of adding a duplicate.
					if(uniqueId.equals(record.get("id"))) {
						historyRecords.remove(i);
						break;
					}
				}
				len = historyRecords.size();
			}
			//最近十条记录
			if(len==10) {
				historyRecords.remove(0);
				len = historyRecords.size();
			}
			if(historyRecords==null|| len < 10) {
				JSONObject record = new JSONObject();
				record.put("viewTime", DateUtils.getCurrentDateTime());
				record.put("id", uniqueId);
				record.put("userName", user.getUserName());
				historyRecords.add(record);
			}
			json.put("historyRecords", historyRecords);
			boolean bool = portalApi.setUserProfileSchema("com.evvalio.apps.entaddress", curUser.getUID(), "entaddress_history_userid", json);
			if(!bool) {
				ro.err("记录查看历史失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	
	}

}
