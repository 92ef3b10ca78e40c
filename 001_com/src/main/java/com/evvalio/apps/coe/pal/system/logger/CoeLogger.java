/*
 * Static logging helpers that pass messages to AppsLogger. Each message is tagged with the
 * com.evvalio.apps.coe.pal app context.
 */
package com.evvalio.apps.coe.pal.system.logger;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;

public class CoeLogger {
	
    /**
     * Looked up once, when the class is initialized, and shared by every call.
     */
    protected final static AppContext APP = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.pal");
	public static void info(String msg) {
		AppsLogger.info(APP, msg);
	}

	public static void warn(String msg) {
		AppsLogger.warn(APP, msg);
	}

	/**
	 * The two-argument forms log a suggested solution along with the message.
	 */
	public static void warn(String msg, String solution) {
		AppsLogger.warn(APP, msg, solution);
	}

	public static void err(String msg) {
		AppsLogger.err(APP, msg);
	}

	public static void err(String msg, String solution) {
		AppsLogger.err(APP, msg, solution);
	}
	
}
