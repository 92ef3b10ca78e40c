// Stand-in for the platform: a tab that an app adds to a user's profile page.
package com.evvalio.bpms.client.profile;

import com.evvalio.bpms.server.UserContext;

import java.util.Map;

public interface AppUserContent {
    String getHome(UserContext ctx, String userId, Map<String, Boolean> permMap);

    boolean isSupport(UserContext ctx, String userId, Map<String, Boolean> permMap);
}
