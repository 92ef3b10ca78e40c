/*
 * Holds the string constants of the batch app: folder names, the create and replace words, keys
 * for the three Excel templates with their file-name suffixes, the template directory, log file
 * names and the bracketed tags used to start log messages. The template directory is built from
 * AppsConst.APPS_ROOT, then install, then APP_ID, then excel, joined with the platform file
 * separator and ending in a separator.
 */
package com.evvalio.apps.coe.pal.batch.constant;

import com.evvalio.apps.AppsConst;

import java.io.File;

public class BatchConst {
    /**
     * Also forms one directory segment of TEMPLATE_FILE_PATH, so changing it changes where the
     * Excel templates are looked up.
     */
    public final static String APP_ID = "com.evvalio.apps.coe.pal.batch";

    //====================
    //文件夹
    //====================
    public final static String TMP = "tmp";
    public final static String LOGS = "logs";
    public final static String UPLOAD = "upload";

    public final static String CREATE = "create";
    public final static String REPLACE = "replace";

    //====================
    //Excel模板映射
    //====================
    public final static String PROCESS_LIST = "processList";        //清单模板
    public final static String SHAPE_LIST = "shapeList";            //模型结构模板
    public final static String SHAPE_IMPORT = "shapeImport";        //模型导入模板

    //---模板存放路径
    public final static String TEMPLATE_FILE_PATH = AppsConst.APPS_ROOT + "install" + File.separator + APP_ID + File.separator + "excel" + File.separator;
    public final static String PROCESS_LIST_TEMPLATE_FILE_SUFFIX = "清单模板.xlsx";
    public final static String SHAPE_LIST_TEMPLATE_FILE_SUFFIX = "模型结构模板.xlsx";
    public final static String SHAPE_IMPORT_TEMPLATE_FILE_SUFFIX = "模型导入模板.xlsx";

    //====================
    //日志文件名
    //====================
    public final static String END_LOG = "**建议拷贝本次输出日志做备忘";
    public final static String IMPORT_LOG_FILE_SUCCESS = "successImport.log";
    public final static String IMPORT_LOG_FILE_MATCH_ERR = "matchErrImport.log";
    public final static String IMPORT_LOG_FILE_CHECK_TABLE = "checkTableData.log";

    //====================
    //日志消息
    //====================
    public final static String LOG_SUCCESS = "[成功]";
    /**
     * These bracketed tags match literals that other code writes inline, such as the [成功] and [完成]
     * prefixes in the sort job's console messages.
     */
    public final static String LOG_WARNING = "[警告]";
    public final static String LOG_ERROR = "[错误]";
    public final static String LOG_START = "[开始]";
    public final static String LOG_END = "[完成]";
    public final static String LOG_DESC = "[说明]";


}
