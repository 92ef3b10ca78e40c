// Stand-in for the platform: the type that a notification extension bean (app property notifyExtend) must have.
package com.evvalio.bpms.commons.notification;

public interface NotificationExtension {
}
