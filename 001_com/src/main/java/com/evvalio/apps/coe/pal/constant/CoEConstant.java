/*
 * Holds the shared constants of the app: its ID, the repository root folder name, system property
 * keys and the IDs of related apps. It also holds two static timers that the whole JVM shares.
 */
package com.evvalio.apps.coe.pal.constant;

import java.util.Timer;

/**
 * 流程云舱协作平台常量定义
 *
 */
public class CoEConstant {
	public static final String APP_ID = "com.evvalio.apps.coe.pal";
	
	// 云舱存储库的根基础路径
	public static final String REPOSITORY_ROOT_DIR = "workspace";
	

	// 系统配置参数：CUSTOM_DEFINE_SCHEMA,  PLDEPT_LAYER,  RELATION_TYPE , DEFAULT_WSID
	
	public static final String PROPERTY_CUSTOM_DEFINE_SCHEMA = "CUSTOM_DEFINE_SCHEMA";
	/** 默认存储库 */
	public static final String PROPERTY_DEFAULT_WSID = "DEFAULT_WSID";
	/** 自动保存时间 */
	public static final String PROPERTY_SYS_AUTOSAVE = "SYS_AUTOSAVE";
	/** 利益相关方层级ID */
	public static final String PROPERTY_PLDEPT_LAYER = "PLDEPT_LAYER";
	/** 利益相关方期望类型ID */
	public static final String PROPERTY_RELATION_TYPE = "RELATION_TYPE";

	/**
	 * Each new Timer() starts its own background thread when this class is first loaded. That
	 * thread is not a daemon by default. timer1 is not final, so code elsewhere can replace it;
	 * timer2 cannot be replaced.
	 */
	public static Timer timer1 = new Timer();   // 自动存盘
	public static final Timer timer2 = new Timer();   // 云舱过期自动提醒

	public static final String COMMON_REPOSITORY_VERSIONID = "commonRepositoryVersionId";

	/**
	 * This ID and APP_OUTPUT_ID are written out in full rather than built from APP_ID, so a change
	 * to APP_ID does not reach them.
	 */
	public static final String APP_PROCESSLINK_ID = "com.evvalio.apps.coe.pal.processlink";

	public static final String APP_OUTPUT_ID = "com.evvalio.apps.coe.pal.output";
	
	/**
	 * Derived from APP_ID: "com.evvalio.apps.coe.pal.output.pr", so it follows any change to
	 * APP_ID.
	 */
	public static final String APP_OUTPUT_PR_ID = APP_ID + ".output.pr";
	/** 赋予在线编辑的id **/
	public static final String APP_ONLINE_DOC_ID = "com.evvalio.apps.addons.onlinedoc";
	/** 赋予批量编辑的id **/
	public static final String APP_BATCH_ID = APP_ID + ".batch";
}
