/*
 * Forwards favorite and unfavorite requests from the network app to the favorite app through ASLP
 * calls. Each method starts from an OK response and calls out only when the favorite app exists
 * and is active. Otherwise that OK response is returned unchanged. An error response from the call
 * is logged against the network app, and a thrown exception turns the response into an error
 * carrying its message.
 */
package com.evvalio.apps.network.favorite;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FavoriteTool {
	private static final Logger LOGGER = LoggerFactory.getLogger(FavoriteTool.class);

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ResponseObject favorite(String sid, String title, String commentId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		AppAPI appAPI = SDK.getAppAPI();
		AppContext favoriteApp = appAPI.getAppContext("com.evvalio.apps.favorite");
		AppContext networkApp = appAPI.getAppContext("com.evvalio.apps.network");
		if (favoriteApp != null && SDK.getAppAPI().isActive(favoriteApp.getId())) {
			// The favorite app receives the session id, the title and the comment id under the key
			// "id", and the call is made on behalf of the network app.
			String aslp = "aslp://com.evvalio.apps.favorite/favorite";
			Map<String, Object> params = new HashMap();
			try {
				params.put("sid", sid);
				params.put("title", title);
				params.put("id", commentId);
				ro = appAPI.callASLP(networkApp, aslp, params);
				if (ro.isErr()) {
					AppsLogger.err(networkApp, ro.getMsg());
				}
			} catch (Exception e) {
				LOGGER.error("异常信息", e);
				// If callASLP threw, ro is still the initial OK response, and it is switched to an
				// error here.
				ro.err(e.getMessage());
			}
		}
		return ro;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ResponseObject unfavorite(String commentId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		AppAPI appAPI = SDK.getAppAPI();
		AppContext favoriteApp = appAPI.getAppContext("com.evvalio.apps.favorite");
		AppContext networkApp = appAPI.getAppContext("com.evvalio.apps.network");
		if (favoriteApp != null && SDK.getAppAPI().isActive(favoriteApp.getId())) {
			// Only the comment id is sent, under the same "id" key that favorite uses, so the
			// favorite app can match the entry.
			String aslp = "aslp://com.evvalio.apps.favorite/unfavorite";
			Map<String, Object> params = new HashMap();
			try {
				params.put("id", commentId);
				ro = appAPI.callASLP(networkApp, aslp, params);
				if (ro.isErr()) {
					AppsLogger.err(networkApp, ro.getMsg());
				}
			} catch (Exception e) {
				LOGGER.error("异常信息", e);
				ro.err(e.getMessage());
			}
		}
		return ro;
	}
}
