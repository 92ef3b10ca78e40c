// Stand-in for the platform: a user's profile items of an app (rows of SYS_USER_PROFILE).
package com.evvalio.bpms.commons.userprofile;

import com.evvalio.sdk.local.SDK;

public class UserProfileAPIManager {
    public static final String PROFILE_KEY_COMMONS = "commons";
    private static final UserProfileAPIManager INSTANCE = new UserProfileAPIManager();

    public static UserProfileAPIManager getInstance() {
        return INSTANCE;
    }

    public String getProfileItem(String appId, String uid, String key, String subKey) {
        return SDK.getPortalAPI().getUserProfileItem(appId, uid, key, subKey);
    }
}
