// Stand-in for the platform: renders a notification message of an app's system (its content) for a user.
package com.evvalio.bpms.client.notification;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

public interface NotificationMessageFormatter {
    ResponseObject parser(UserContext user, String content);
}
