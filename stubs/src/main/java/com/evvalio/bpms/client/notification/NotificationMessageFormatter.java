// Stand-in for the platform: formats a notification message of an app's system (its content) for a user, for the notification center.
package com.evvalio.bpms.client.notification;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

public interface NotificationMessageFormatter {
    ResponseObject parser(UserContext user, String content);
}
