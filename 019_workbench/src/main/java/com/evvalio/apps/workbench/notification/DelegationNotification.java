package com.evvalio.apps.workbench.notification;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Map;

public class DelegationNotification {
	
	public static final String NOTIFY_SYSTEM="委托设置";
	
	public static void notification(UserContext uc,String targetIds,String content) {
		AppContext app = SDK.getAppAPI().getAppContext("com.evvalio.apps.notification");
		if(app!=null){
			AppContext sourceApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench");
			String aslp = "aslp://com.evvalio.apps.notification/sendMessage";
			Map<String,Object> params = new HashMap<String,Object>();
			try {
				params.put("sender", uc.getUID());
				params.put("targetIds", targetIds);
				params.put("content", content);
				params.put("level", "info");
				params.put("systemName",DelegationNotification.NOTIFY_SYSTEM);
				SDK.getAppAPI().callASLP(sourceApp, aslp, params).toString();	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
