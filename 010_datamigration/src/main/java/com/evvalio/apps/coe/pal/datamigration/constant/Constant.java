/*
 * Holds shared constants for the data migration app. It defines the app id and JSON descriptions
 * of Word document sections for the new and old layouts, plus a field-title mapping for the old
 * layout. It also defines direction angles in radians, method node attribute keys, bracketed log
 * labels with integer result states, and dotted type identifiers for processes, roles, IT systems
 * and node kinds.
 */
package com.evvalio.apps.coe.pal.datamigration.constant;

public class Constant {

    public static final String APP_ID = "com.evvalio.apps.coe.pal.datamigration";
    public static final String UPFILE = "migration";
    /**
     * A JSON array of section descriptors, each pairing a section title with a type tag
     * (DirectFeild, VerticalFeild, Table, FileTable or Text), eight sections in all.
     */
    public static final String WORDIMPORT = "[{\"title\":\"基本信息\",\"type\":\"DirectFeild\"},{\"title\":\"修订记录\",\"type\":\"VerticalFeild\"},{\"title\":\"术语\",\"type\":\"Table\"},{\"title\":\"组织/角色与职责\",\"type\":\"Table\"},{\"title\":\"相关文件\",\"type\":\"FileTable\"},{\"title\":\"支持文件\",\"type\":\"FileTable\"},{\"title\":\"目的\",\"type\":\"Text\"},{\"title\":\"附则\",\"type\":\"Text\"}]";
    /**
     * Uses the same title/type descriptor structure for the older Word layout, which has five
     * sections.
     */
    public static final String OLDWORDIMPORT = "[{\"title\":\"概述\",\"type\":\"DirectFeild\"},{\"title\":\"术语定义\",\"type\":\"Table\"},{\"title\":\"组织职责\",\"type\":\"Table\"},{\"title\":\"附则\",\"type\":\"Text\"},{\"title\":\"附件\",\"type\":\"Text\"}]";
    //旧版word导入规则映射
    public static final String OLDWORDMAPPING = "[{\"key\":\"修订内容及理由\",\"value\":\"修订内容\"},{\"key\":\"拟制/修订单位\",\"value\":\"拟制部门\"},{\"key\":\"拟制/修订人\",\"value\":\"拟制人\"},{\"key\":\"审批人\",\"value\":\"批准人\"},{\"key\":\"目的\",\"value\":\"流程目的\"},{\"key\":\"适用范围\",\"value\":\"流程范围\"},{\"key\":\"术语\",\"value\":\"术语定义\"},{\"key\":\"组织/角色与职责\",\"value\":\"组织职责\"}]";

    /**
     * Angles in radians grow clockwise as on a screen where y points down: right 0, down about
     * π/2, left π, up 3π/2.
     */
    public static final double ANGLE_RIGHT = 0.0;
    public static final double ANGLE_DOWN = 1.5707963267948968;
    public static final double ANGLE_LEFT = Math.PI;
    public static final double ANGLE_UP = 3 * Math.PI / 2;

    /**
     * Attribute keys for method nodes; the stored key often differs from the constant's name, for
     * example METHOD_PRE_PROCESS is "lead_process" and METHOD_NEXT_PROCESS is "rear_process".
     */
    public static final String METHOD_NUMBER = "activity_number";
    public static final String METHOD_DESC = "activity_description";
    public static final String METHOD_ROLE = "role";
    public static final String METHOD_POST = "post";
    public static final String METHOD_POST_TEXT = "post_text";
    public static final String METHOD_INFO_SYSTEM = "information_systems";
    public static final String METHOD_INPUT = "input";
    public static final String METHOD_OUTPUT = "output";
    public static final String METHOD_PRE_PROCESS = "lead_process";
    public static final String METHOD_NEXT_PROCESS = "rear_process";
    public static final String METHOD_ARIS_URL = "ARIS";

    public static final String METHOD_ARIS_NAME = "ARIS_process_name";
    public static final String METHOD_OTHER_NAME = "otherName";
    public static final String METHOD_VERSION = "P_versions";
    public static final String DEFAULT_FOLDER_NAME = "角色模型";
    /**
     * Bracketed labels for log entries, one per kind: success, warning, error, start, end and
     * description.
     */
    public static final String LOG_SUCCESS = "[成功]";
    public static final String LOG_WARNING = "[警告]";
    public static final String LOG_ERROR = "[错误]";
    public static final String LOG_START = "[开始]";
    public static final String LOG_END = "[完成]";
    public static final String LOG_DESC = "[说明]";

    /**
     * Integer result states 0 (running), 1 (success) and 2 (error); the three values must stay
     * distinct to be told apart.
     */
    public static final int LOG_RESULT_StATUS_RUN = 0;
    public static final int LOG_RESULT_StATUS_SUCCESS = 1;
    public static final int LOG_RESULT_StATUS_ERROR = 2;
    public static final String IMPORT_STOP_MSG = "导入停止";
    public static final String END_LOG = "**建议下载本次输出日志做备忘";


    /**
     * Type identifiers in dotted category.kind form for an EPC process, an organisation role and a
     * normal IT system.
     */
    public static final String PROCESS_EPC = "process.epc";
    public static final String ORG_ROLE = "org.role";
    public static final String ITSYSTEM_NORMAIL = "itsystem.normal";
    /**
     * Node method ids; the ids ending in 3 and 4 are separate strings, not aliases of the
     * unsuffixed ones.
     */
    public static final String METHOD_APPROVAL_NODE = "method_approval_node";

    public static final String METHOD_SERVICE_NODE = "method_service_node";

    public static final String METHOD_APPROVAL_NODE3 = "method_approval_node3";

    public static final String METHOD_SERVICE_NODE4 = "method_service_node4";


}
