// Stand-in for the platform: a user's setting (a row of SYS_USER_PROFILE).
package com.evvalio.bpms.commons.userprofile.model;

public class UserProfileModel {
    private final String userId;
    private final String profileKey;
    private final String profileValue;

    public UserProfileModel(String userId, String profileKey, String profileValue) {
        this.userId = userId;
        this.profileKey = profileKey;
        this.profileValue = profileValue;
    }

    public String getUserId() {
        return userId;
    }

    public String getProfileKey() {
        return profileKey;
    }

    public String getProfileValue() {
        return profileValue;
    }
}
