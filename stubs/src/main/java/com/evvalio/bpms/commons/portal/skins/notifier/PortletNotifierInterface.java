// Stand-in for the platform: a portal tile's notifier (its bubble).
package com.evvalio.bpms.commons.portal.skins.notifier;

import com.evvalio.bpms.server.UserContext;

import java.util.Map;

public interface PortletNotifierInterface {
    PortletNotificationMessage flash(UserContext context, Map<String, String> param);

    String getMetroBoxType();
}
