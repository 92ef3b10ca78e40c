package com.evvalio.apps.workbench.notification;

import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.bpms.commons.portal.skins.notifier.PortletNotificationMessage;
import com.evvalio.bpms.commons.portal.skins.notifier.PortletNotifierInterface;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

public class WorkbenchPortletNotifier implements PortletNotifierInterface{

	@Override
	public PortletNotificationMessage flash(UserContext context,
			Map<String, String> param) {
		PortletNotificationMessage message = new PortletNotificationMessage();
		Workbench workbench = new Workbench();
		Long count = workbench.getNoreadTaskCount(context) + workbench.getNoreadNoticeCount(context);
		message.setMetroBoxType("1*1");
		message.setBubble(count==0 ? "" :count.toString() );
		return message;
	}

	@Override
	public String getMetroBoxType() {
		return "1*1";
	}

}
