// Stand-in for the platform: the user photo file processor; only the URL of a user's temporary (not yet saved) photo.
package com.evvalio.bpms.server.fs.impl;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

public class PhotoProcessor {
    /** the user's photo URL (PortalAPI.getUserPhoto) marked as the temporary copy */
    public static String getTmpPhotoUrl(UserContext me, String uid) {
        return SDK.getPortalAPI().getUserPhoto(me, uid) + "&tmp=true";
    }
}
