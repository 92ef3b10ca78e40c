/*
 * Writes audit entries for operations through the platform SDK log API. Each level-specific method
 * passes a fixed Level to auditOp. auditOp records the source type "CLIENT"/"client", takes the
 * user's UID as the source id, and takes the client IP from the given UserContext.
 */
package com.evvalio.apps.coe.pal.log;

import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

/**
 * 日志记录
 */
public class CoEOpLogAPI {
	/**
	 * 日志记录 INFO
	 */
	public static void auditOkOp(UserContext uc, String moduleCategory,
			String op, String info) {

		// Successful operations are recorded at INFO.
		auditOp(uc, moduleCategory, op, info, Level.INFO);
	}
	/**
	 * 日志记录 WARN
	 */
	public static void auditWarnOp(UserContext uc, String moduleCategory,
			String op, String info) {

		// Recorded at WARN.
		auditOp(uc, moduleCategory, op, info, Level.WARN);
	}
	/**
	 * 日志记录 ERROR
	 */
	public static void auditErrorOp(UserContext uc, String moduleCategory,
			String op, String info) {

		// Recorded at ERROR.
		auditOp(uc, moduleCategory, op, info, Level.ERROR);
	}
	/**
	 * 日志记录
	 */
	public static void auditOp(UserContext uc, String moduleCategory,
			String op, String info, Level level) {

		/**
		 * audit(sourceType, sourceSubType, sourceId,
		 *       opType,  moduleCategory, info, clientIP, level);
		 */

		SDK.getLogAPI().audit(
				"CLIENT", "client", uc.getUID(), op, moduleCategory, info,
				uc.getClientIP(), level);
	}
}
