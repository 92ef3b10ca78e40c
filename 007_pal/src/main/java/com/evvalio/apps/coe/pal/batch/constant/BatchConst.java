/*
 * Holds the string constants shared by batch create and batch replace: the app id, working
 * directory names, page and Excel import type keys, the Excel template folder and file names,
 * import log file names, and the bracketed tags that mark log lines.
 */
package com.evvalio.apps.coe.pal.batch.constant;

import com.evvalio.apps.AppsConst;

import java.io.File;

public class BatchConst {

  public static final String APP_ID = "com.evvalio.apps.coe.pal.batch";

  /**
   * 临时目录
   */
  public static final String TMP = "tmp";

  /**
   * logs目录
   */
  public static final String LOGS = "logs";

  /**
   * 上传目录
   */
  public static final String UPLOAD = "upload";

  /**
   * 创建页和替换页面类型
   */
  public static final String CREATE = "create";
  public static final String REPLACE = "replace";

  /**
   * excel导入类型
   */
  public static final String PROCESS_LIST = "processList";
  /**
   * Value matches the shapeList type the controller accepts for the shape template.
   */
  public static final String SHAPE_LIST = "shapeList";

  /**
   * excel模板路径
   */
  public static final String TEMPLATE_FILE_PATH = AppsConst.APPS_ROOT + "install" + File.separator + APP_ID + File.separator + "excel" + File.separator;

  /**
   * excel模板名称
   */
  public static final String PROCESS_LIST_TEMPLATE_FILE_SUFFIX = "清单模板.xlsx";
  /**
   * A complete file name, unlike the process list constant above, which is only a suffix.
   */
  public static final String SHAPE_LIST_TEMPLATE_FILE = "模型结构模板.xlsx";

  /**
   * 创建日志尾部添加文本
   */
  public static final String END_LOG = "**建议拷贝本次输出日志做备忘";

  /**
   * 导入日志名称
   */
  public static final String IMPORT_LOG_FILE_SUCCESS = "successImport.log";
  public static final String IMPORT_LOG_FILE_MATCH_ERR = "matchErrImport.log";

  /**
   * 日志类型
   */
  public static final String LOG_SUCCESS = "[成功]";
  public static final String LOG_WARNING = "[警告]";
  public static final String LOG_ERROR = "[错误]";
  public static final String LOG_START = "[开始]";
  public static final String LOG_END = "[完成]";
  public static final String LOG_DESC = "[说明]";

}
