/*
 * Collects the constants the cooperation data layer shares: the application ID, team run states,
 * role type codes and the permission markers kept on roles.
 */
package com.evvalio.apps.coe.pal.cooperation.constant;

public class CoeCooperationConst {
	/**
	 * 协作管理的应用ID
	 */
	public final static String COOPERATION_ID  = "com.evvalio.apps.coe.pal.cooperation";

	/**
	 * 团队运行状态:0-启用，1-停用
	 */
	public final static int TEAM_STATUS_RUN = 0;
	public final static int TEAM_STATUS_STOP = 1;
	
	/**
	 * 角色类型：0-管理员，1-设计员，2-仅阅读，3-自定义
	 */
	public final static int ROLE_TYPE_MANAGER = 0;
	public final static int ROLE_TYPE_DESIGNER = 1;
	public final static int ROLE_TYPE_VISITOR = 2;
	public final static int ROLE_TYPE_CUSTOM = 3;
	
	/**
	 * 权限类型：ALL标识全部权限，其他权限记录分别为w,d,v
	 */
	public final static String PERM_ALL = "all";
	public final static String ACTION_WRITE = "w";
	public final static String ACTION_DELETE = "d";
	public final static String ACTION_VERSION = "v";
	
}
