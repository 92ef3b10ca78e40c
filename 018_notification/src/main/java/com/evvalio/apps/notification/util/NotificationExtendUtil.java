/*
 * Resolves the notification extension object named by the app property notifyExtend, written as
 * appId:className, and caches it in static fields. Later calls return the same instance while the
 * property text is unchanged. Each call rereads the property. Any empty, malformed or unresolvable
 * value clears both cached fields and returns null; malformed values and unknown app ids also log
 * a warning.
 */
package com.evvalio.apps.notification.util;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.event.impl.ExecuteHandler;
import com.evvalio.bpms.commons.notification.NotificationExtension;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

public class NotificationExtendUtil {
	/**
	 * Set and cleared together with extendConfig, so a non-null singleton means extendConfig holds
	 * the text it was built from; the cache check relies on this before calling equals.
	 */
	private static NotificationExtension singleton;
	private static String extendConfig;

	public static NotificationExtension getExtension() {
		String extendEventStr = SDK.getAppAPI().getProperty("com.evvalio.apps.notification","notifyExtend");
		if(!UtilString.isEmpty(extendEventStr)) {
			// reuse the cached extension while the configuration is unchanged
			if (singleton != null
					&& extendConfig.equals(
							extendEventStr)) {
				return singleton;
			}
			// expected format: appId:className
			String[] arr = extendEventStr.split(":");
			// For example, "myapp" alone splits into one element and is rejected, while "a:b:c"
			// passes and its third part is ignored.
			if (arr.length < 2) {
				AppsLogger.warn(SDK.getAppAPI().getAppContext("com.evvalio.apps.notification"), "通知中心app通知扩展参数配置错误");
				extendConfig=null;
				singleton=null;
				return null;
			}
			String appId = arr[0];
			String className = arr[1];
			if(UtilString.isEmpty(appId)||UtilString.isEmpty(className)) {
				AppsLogger.warn(SDK.getAppAPI().getAppContext("com.evvalio.apps.notification"), "通知中心app通知扩展参数配置错误");
				extendConfig=null;
				singleton=null;
				return null;
			}
			AppContext appContext = null;
			appContext = SDK.getAppAPI().getAppContext(appId);
			if(appContext==null) {
				AppsLogger.warn(SDK.getAppAPI().getAppContext("com.evvalio.apps.notification"), "参数配置中，通知中心app通知扩展参数指定的AppId不存在");
				extendConfig=null;
				singleton=null;
				return null;
			}
			ExecuteHandler handler = new ExecuteHandler();
			handler.setEventName("NotificationExtend");
			// The bean is built in the target app's context; a null result falls through to the
			// reset below without logging a warning.
			Object o = handler.getBeans(className, appContext);
			if(o!=null) {
				if(o instanceof NotificationExtension) {
					extendConfig=extendEventStr;
					singleton = (NotificationExtension)o;
					return singleton;
				}else {
					AppsLogger.warn(SDK.getAppAPI().getAppContext("com.evvalio.apps.notification"), "参数配置中，通知中心app通知扩展参数构造器匹配错误，必须实现NotificationExtension接口");
					extendConfig=null;
					singleton=null;
				}
				
			}
			extendConfig=null;
			singleton=null;
		}else {
			extendConfig=null;
			singleton=null;
		}
		return null;
	}
}
