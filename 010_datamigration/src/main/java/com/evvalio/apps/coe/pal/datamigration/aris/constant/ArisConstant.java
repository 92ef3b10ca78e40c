/*
 * Holds the fixed names used by the ARIS XML import: the repository that stores uploaded files,
 * the group keys for upload, log and download, one log file name per import mode and outcome, and
 * a root path that begins with a backslash.
 */
package com.evvalio.apps.coe.pal.datamigration.aris.constant;

public class ArisConstant {

    /**
     * arisxml文件保存repo名称
     **/
    public static final String REPOSITORY_NAME = "arisXML";
    /**
     * 文件上传属性key
     **/
    public static final String GROUP_VALUE_UPFILE = "upfile";
    /**
     * 文件日志属性key
     **/
    public static final String GROUP_VALUE_LOG = "log";
    /**
     * 日志文件下载key
     **/
    public static final String GROUP_VALUE_DOWNLOAD = "download";
    /**
     * 简单方式导入日志文件名称
     **/
    public static final String IMPORT_LOG_FILE_SIMPLE = "simpleImport.log";
    /**
     * 完全方式导入日志文件名称
     **/
    public static final String IMPORT_LOG_FILE_FULL = "fullImport.log";
    /**
     * 导入警告和错误日志文件名称
     **/
    public static final String IMPORT_LOG_FILE_WARN = "warnErrImport.log";
    /**
     * 导入正确日志文件名称
     **/
    public static final String IMPORT_LOG_FILE_SUCCESS = "successImport.log";
    /**
     * 全部导入匹配错误日志文件名称
     **/
    public static final String IMPORT_LOG_FILE_MATCH_ERR = "matchErrImport.log";

    /**
     * ARIS根路径
     **/
    public static final String ARIS_ROOT_PATH = "\\示例企业业务流程管理平台";

    /**
     * Public constructor with an empty body; every member is a static constant, so an instance
     * holds no state.
     */
    public ArisConstant() {
    }
}
