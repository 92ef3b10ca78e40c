// Stand-in for the platform: the app platform's settings. No app store and no app teams are set up here.
package com.evvalio.apps;

import com.evvalio.apps.resource.AppTeam;

import java.util.ArrayList;
import java.util.List;

public class AppPlatformConfig {

    /** the teams that the user belongs to: none here */
    public static List<AppTeam> getAppTeamsByMember(String uid) {
        return new ArrayList<>();
    }

    /** the platform's app filter (dingtalk for a DingTalk cloud): none here */
    public static String getAppsFilter() {
        return "";
    }

    public static String getAppStoreHost() {
        return "";
    }
}
