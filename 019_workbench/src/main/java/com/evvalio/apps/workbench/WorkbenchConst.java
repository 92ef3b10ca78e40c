/*
 * Holds shared string identifiers for the workbench app, the full-text search app, its index and
 * type, process grouping, and the common-process and common-app names, plus one timeout value.
 */
package com.evvalio.apps.workbench;

/**
 * 工作台常量
 * 
 */
public interface WorkbenchConst {

	/**
	 * 工作台应用标识
	 */
	String APP_WORKBENCH = "com.evvalio.apps.workbench";

	/**
	 * 全文检索器标识
	 */
	String APP_FULLSEARCH = "com.evvalio.apps.addons.es";

	/**
	 * 工作台全文检索应用标识
	 */
	String APP_CMS_FULLSEARCH_INDEX = "com.evvalio.apps.workbench_taskfullsearch";

	/**
	 * 工作台任务记录全文检索类型
	 */
	String APP_CMS_FULLSEARCH_TYPE = "taskfullsearch";

	/**
	 * 流程分组
	 */
	String PROCESS_GROUP = "mobile_processCenter_sortRule";

	/**
	 * 86400 is 24 × 60 × 60.
	 */
	int USERPROFILE_TIMEOUT = 86400;

	/* 常用流程 名称 */
	String WORKBENCH_COMMON_PROCESS = "commonProcess";

	/* 常用应用 名称 */
	String WORKBENCH_COMMON_APP = "commonApplication";
}
