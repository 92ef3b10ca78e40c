/*
 * Gathers shared constants: application IDs, repository and property key strings, and two static
 * timers created when the class is first initialized. The DAO factory in this document passes
 * APP_ID to ClassReflect.forName when loading its adapter class.
 */
package com.evvalio.apps.kms.pal;

import java.util.Timer;

public class CoEConstant {

	/**
	 * APP ID 
	 */
	public static final String APP_ID = "com.evvalio.apps.coe.pal";
	public static final String REPOSITORY_ROOT_DIR = "workspace";
	
	/**
	 * Each PROPERTY_ key's value is its own name without the PROPERTY_ prefix.
	 */
	public static final String PROPERTY_CUSTOM_DEFINE_SCHEMA="CUSTOM_DEFINE_SCHEMA";
	
	public static final String PROPERTY_DEFAULT_WSID="DEFAULT_WSID";
	
	public static final String PROPERTY_PLDEPT_LAYER="PLDEPT_LAYER";
	
	public static final String PROPERTY_RELATION_TYPE="RELATION_TYPE";
	
	public static final String PROPERTY_SYS_AUTOSAVE="SYS_AUTOSAVE";

	/**
	 * Each new Timer starts its own background thread, non-daemon by default, when this class
	 * initializes. timer1 can be reassigned by any code, but timer2 cannot.
	 */
	public static Timer timer1 = new Timer();
	
	public static final Timer timer2 = new Timer();
	
	public static final String COMMON_REPOSITORY_VERSIONID = "commonRepositoryVersionId";

	/**
	 * 流程手册应用ID
	 */
	public static final String APP_PROCESSLINK_ID = "com.evvalio.apps.coe.pal.processlink";
	
	/**
	 * 输出应用ID
	 */
	public static final String APP_OUTPUT_ID = "com.evvalio.apps.coe.pal.output";

	/**
	 * PR应用ID
	 */
	public static final String APP_OUTPUT_PR_ID = "com.evvalio.apps.coe.pal.output.pr";

	/**
	 * 在线文档应用ID
	 */
	public static final String APP_ONLINE_DOC_ID = "com.evvalio.apps.addons.onlinedoc";
	
	/**
	 * 批量处理应用ID
	 */
	public static final String APP_BATCH_ID = "com.evvalio.apps.coe.pal.batch";
	
	/**
	 * 子流程编辑应用ID
	 */
	public static final String APP_SUB_PROCESS_ID = "com.evvalio.apps.coe.method.process.subprocess";
}
