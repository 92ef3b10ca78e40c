/*
 * Two static permission checks on a user id: checkBoss needs a specific model permission plus
 * membership in at least one valid app team, and chargHasAppDevelopPerm needs permission on one
 * navigation menu.
 */
package com.evvalio.apps.workbench.util;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.resource.AppTeam;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.sdk.local.SDK;

import java.util.List;

/**
 * 权限工具类
 */
public class YijingUtil {
	
	/**
	 * 判断是否有领导权限：具备指定模型权限，且属于至少一个有效小组
	 */
	public static boolean checkBoss(String uid) {
		boolean hasPerm = PermAPIManager.getInstance().havingModelPermission(uid, "obj_ed721d4f4b5e468caa6fb5e0438c9918");
		// Team membership is looked up only after the model permission passes.
		if (hasPerm) {
			List<AppTeam> teams = AppPlatformConfig.getAppTeamsByMember(uid);
			// Returns at the first valid team; no teams, or only invalid ones, give false.
			for (AppTeam team : teams) {
				// 有效的小组
				if (team.isValid()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 检查用户开发权限
	 */
	public static boolean chargHasAppDevelopPerm(String uid) {
		boolean flag = false;
		String navId = "obj_d6da5ecc355e460682e3d50f09eb8f47";
		flag = SDK.getPermAPI().havingNavMenuPermission(uid, navId);
		return flag;
	}
}
