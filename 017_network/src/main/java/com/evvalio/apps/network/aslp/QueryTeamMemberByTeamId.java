/*
 * Lists the members of a team for the session's user, optionally narrowed by a name keyword.
 * Members come from NetworkTeamMemberCache, are filtered through the ORG API's user records when a
 * key is given, then sorted and converted to JSON under teamMembers. Exceptions are logged and
 * replaced by an error response.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkTeamMemberCache;
import com.evvalio.apps.network.model.NetworkTeamMemberDto;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilListSort;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据小组ID 查询成员
 * 
 */
public class QueryTeamMemberByTeamId implements ASLP {
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryTeamMemberByTeamId.class);

	@Meta(parameter = { "name: 'teamId', required: true, desc: '小组ID'", "name: 'key', required: false, desc: '搜索关键字'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String teamId = (String) params.get("teamId");
			String sid = (String) params.get("sid");
			String key = params.get("key") == null ? "" : params.get("key").toString();
			UserContext context = UserContext.fromSessionId(sid);
			List<NetworkTeamMemberDto> list = NetworkTeamMemberCache.loadNetworkTeamMemberDtoByTeam(teamId, "1",
					context);
			// Matching is a case-insensitive substring test on userName: key "li" matches both "Li
			// Ming" and "Ali". Members whose user cannot be found or is closed are dropped, but
			// only on this filtered path.
			if (!UtilString.isEmpty(key)) {
				key = key.toLowerCase();
				List<NetworkTeamMemberDto> temp = new ArrayList<NetworkTeamMemberDto>();
				ORGAPI orgApi = SDK.getORGAPI();
				for (NetworkTeamMemberDto model : list) {
					UserModel user = orgApi.getUser(model.getUserId());
					if (user != null && !user.isClosed()) {
						if (user.getUserName().toLowerCase().contains(key)) {
							temp.add(model);
						}
					}
				}
				list = temp;
			}
			UtilListSort<NetworkTeamMemberDto> sortUtil = new UtilListSort<NetworkTeamMemberDto>();
			// lastActive descending is applied first and memberType ascending last, so memberType
			// sets the final grouping; the activity order survives inside a group only if the sort
			// is stable.
			sortUtil.sort(list, "lastActive", "DESC");
			sortUtil.sort(list, "memberType", "asc");
			JSONArray members = NetworkDataUtil.teamMemberDto2JSON(list, context);
			ro.put("teamMembers", members);
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
