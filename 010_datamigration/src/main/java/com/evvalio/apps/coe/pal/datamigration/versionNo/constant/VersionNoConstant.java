package com.evvalio.apps.coe.pal.datamigration.versionNo.constant;

/**
 * Description :版本号导入文本常量
 */
public class VersionNoConstant {

    // Excel标题行（按顺序）：类型、流程名称、版本号
    public static final String[] EXCEL_TITLE_ROW_ARR = {"类型", "流程名称", "版本号"};
}
