/*
 * Returns one team and its member list for the session's user. The team is read from
 * NetworkTeamCache and the members from NetworkTeamMemberCache, and both are converted by
 * NetworkDataUtil under the keys team and teamMembers. An exception anywhere replaces the whole
 * reply with an error response, so no partial team data is sent.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkTeamCache;
import com.evvalio.apps.network.cache.NetworkTeamMemberCache;
import com.evvalio.apps.network.model.NetworkTeamMemberDto;
import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilListSort;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询小组详细（包括成员）
 * 
 */
public class QueryTeamDetail implements ASLP {
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryTeamDetail.class);

	@Meta(parameter = "name: 'teamId', required: true, desc:'小组ID'")
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			String teamId = (String) params.get("teamId");
			String sid = (String) params.get("sid");
			UserContext ctx = UserContext.fromSessionId(sid);//当前用户
			NetworkTeamModel team = NetworkTeamCache.getModel(teamId);
			ro.put("team", NetworkDataUtil.team2JSON(team, ctx));
			List<NetworkTeamMemberDto> list = NetworkTeamMemberCache.loadNetworkTeamMemberDtoByTeam(teamId, "1", ctx);
			UtilListSort<NetworkTeamMemberDto> sortUtil = new UtilListSort<NetworkTeamMemberDto>();
			// Members are sorted by userName first and by memberType last, so memberType sets the
			// final order; names keep their order within one member type only if the sort leaves
			// equal elements in place.
			sortUtil.sort(list, "userName", "asc");
			sortUtil.sort(list, "memberType", "asc");
			ro.put("teamMembers", NetworkDataUtil.teamMemberDto2JSON(list, ctx));
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
