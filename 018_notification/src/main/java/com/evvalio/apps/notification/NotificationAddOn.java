/*
 * Add-on entry whose main page renders the notification center through a new controller, passing
 * the session id and an empty message id.
 */
package com.evvalio.apps.notification;

import com.evvalio.bpms.commons.addons.AddOnsInterface;
import com.evvalio.bpms.server.UserContext;

public class NotificationAddOn implements AddOnsInterface {

    @Override
    public String mainPage(UserContext ctx) {
        NotificationController controller = new NotificationController();
        return controller.gotoNotificationCenter(ctx, ctx.getSessionId(), "");
    }

}
