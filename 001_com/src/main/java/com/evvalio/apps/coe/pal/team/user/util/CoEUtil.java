package com.evvalio.apps.coe.pal.team.user.util;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

public class CoEUtil {

	/**
	 * Returns an empty string rather than throwing when the session or photo cannot be resolved.
	 */
	public static String getPhotoUrl(String uid, String sessionId) {
		String img = "";
		try {
			UserContext currentUserCtx = UserContext.fromSessionId(sessionId);
			img = SDK.getPortalAPI().getUserPhoto(currentUserCtx, uid);
		} catch (Exception e) {
			// an unresolvable session or photo yields an empty URL
		}
		return img;
	}
}
