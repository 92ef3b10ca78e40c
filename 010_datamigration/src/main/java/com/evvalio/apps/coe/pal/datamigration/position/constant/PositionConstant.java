/*
 * Fixed names used by the position Excel import: the storage repository, its file groups, the log
 * file names and the header cells the Excel title row must contain.
 */
package com.evvalio.apps.coe.pal.datamigration.position.constant;

/**
 * Description :文本常量
 */
public class PositionConstant {

    // 数据存放组件名（与Plugins中注册的组件名一致）
    public static final String REPOSITORY_NAME = "positionExcel";

    // 上传文件类型名
    public static final String GROUP_VALUE_UPFILE = "upfile";

    // 导入日志存放类型名
    public static final String GROUP_VALUE_LOG = "log";

    // 下载文件存放类型名
    public static final String GROUP_VALUE_DOWNLOAD = "download";

    // 简要导入日志文件名
    public static final String IMPORT_LOG_FILE_SIMPLE = "simpleImport.log";

    // 完整导入日志文件名
    public static final String IMPORT_LOG_FILE_FULL = "fullImport.log";

    // 导入警告错误日志文件名
    public static final String IMPORT_LOG_FILE_WARN = "warnErrImport.log";

    // 导入成功日志文件名
    public static final String IMPORT_LOG_FILE_SUCCESS = "successImport.log";

    // 岗位无法匹配导入错误日志文件名
    public static final String IMPORT_LOG_FILE_MATCH_ERR = "matchErrImport.log";

    // 流程名称
    public static final String TABLE_PROCESS_NAME = "流程名称";

    // 活动名称
    public static final String TABLE_PROCESS_SHAPE_NAME = "活动名称";

    // 类别
    public static final String TABLE_TYPE_NAME = "类别";

    // 名称
    public static final String TABLE_NAME = "名称";

    // 岗位名称1
    public static final String TABLE_POSITION_NAME1 = "现在岗位名称1";

    // 岗位名称2
    public static final String TABLE_POSITION_NAME2 = "现在岗位名称2";

    // 岗位名称3
    public static final String TABLE_POSITION_NAME3 = "现在岗位名称3";

    // 岗位名称4
    public static final String TABLE_POSITION_NAME4 = "现在岗位名称4";

    // 岗位名称
    public static final String TABLE_POSITION_NAME = "现在岗位名称";

    /**
     * Both the array and the joined string below list the same five required header cells in the
     * same order. The string joins them with "、" to give "流程名称、活动名称、类别、名称、现在岗位名称1". Only position
     * column 1 is required; columns 2 to 4 and the unnumbered position name are not in either
     * list.
     */
    public static final String[] EXCEL_TITLE_ROW_FIXED_ARR = {TABLE_PROCESS_NAME, TABLE_PROCESS_SHAPE_NAME, TABLE_TYPE_NAME, TABLE_NAME, TABLE_POSITION_NAME1};

    // 标题行固定列
    public static final String EXCEL_TITLE_ROW_FIXED = TABLE_PROCESS_NAME + "、" + TABLE_PROCESS_SHAPE_NAME + "、" + TABLE_TYPE_NAME + "、" + TABLE_NAME + "、" + TABLE_POSITION_NAME1;
}
