/*
 * Builds the praise badge list for the network app; the call takes no parameters. Each
 * comma-separated name:label entry becomes a JSON object with a name, a label, and an icon path
 * under the app's img/praise folder. Its definition is read from the app's properties under the
 * badge name and falls back to the label when that property is empty. The list is returned under
 * badgeList.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PraiseBadges implements ASLP {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PraiseBadges.class);

	@Meta(parameter = {  })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			AppAPI appApi = SDK.getAppAPI();
			JSONArray badgeList = new JSONArray();
			// Splitting on commas gives eight entries. Each entry is then split on its colon, so
			// index 0 is the name and index 1 the label.
			String[] praiseBadges = "to-force:给力,gift:礼物,good-news:喜报,trophy: 奖杯,team: 团队,love:有爱,cake: 蛋糕,coffee:咖啡"
					.split(",");
			int len = praiseBadges.length;
			// The inner catch keeps the badges built so far: an exception partway through the loop
			// is logged, and the partial list still goes out in the ok response.
			try {
				for (int i = 0; i < len; i++) {
					JSONObject badge = new JSONObject();
					String[] praiseBadge = praiseBadges[i].split(":");
					badge.put("name", praiseBadge[0]);
					badge.put("label", praiseBadge[1]);
					badge.put("icon", "/apps/com.evvalio.apps.network/img/praise/" + praiseBadge[0] + ".png");
					String definition = appApi.getProperty("com.evvalio.apps.network", praiseBadge[0]);
					badge.put("definition", UtilString.isEmpty(definition) ? praiseBadge[1] : definition);
					badgeList.add(badge);
				}
			} catch (Exception e) {
				LOGGER.error("异常信息", e);
			}
			ro.put("badgeList", badgeList);
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}
}
