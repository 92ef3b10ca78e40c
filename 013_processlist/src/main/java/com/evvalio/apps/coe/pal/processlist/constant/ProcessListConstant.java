/*
 * Constants shared by the process list app: the app id, which also prefixes the page names, and a
 * title read from the app context when the interface is first initialized. It also holds the
 * export status codes, 0 for running, 1 for done and 2 for error, and the name of the repository
 * used for export attachments.
 */
package com.evvalio.apps.coe.pal.processlist.constant;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;

public interface ProcessListConstant {
    /**
     * 应用ID
     */
    String PROCESSLIST = "com.evvalio.apps.coe.pal.processlist";
    /**
     * 配置
     */
    String PROCESSLIST_CONFIG = "config";
    /**
     * 门户
     */
    String PROCESSLIST_PAGE_PORTAL = PROCESSLIST + ".portal.htm";

    String PROCESSLIST_PAGE_SIGN = PROCESSLIST + ".sign.htm";

    /**
     * 保存
     */
    String PROCESSLIST_PAGE_SAVE = PROCESSLIST + ".save.htm";
    /**
     * 应用名称
     */
    String PROCESSLIST_PAGE_TITLE = AppsAPIManager.getInstance().getAppContext(PROCESSLIST).getName();

    /**
     * 数据导出状态-执行中
     * */
    Integer EXPORT_EXECUTING_STATUS_CODE = 0;
    /**
     * 数据导出状态-已完成
     * */
    Integer EXPORT_COMPLATE_STATUS_CODE = 1;
    /**
     * 数据导出状态-发生错误
     * */
    Integer EXPORT_ERR_STATUS_CODE = 2;
    /**
     *流程清单数据导出附件仓库名称 process
     * */
    String EXPORT_DC_REPOSITORY_NAME = "process";
}
