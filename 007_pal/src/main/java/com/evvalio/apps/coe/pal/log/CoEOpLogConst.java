/*
 * Holds the fixed strings that label audit-log entries for the PAL application: three English
 * operation verbs plus a restore verb, the module-category names, and one message text per user
 * action, grouped by module. The class extends AuditConst, so callers reach these constants and
 * the inherited ones through a single type. Every field is a public static final String set to a
 * literal. That makes each field a compile-time constant, which the Java compiler copies into
 * every class that reads it. After changing a value, recompile those classes, or they keep the old
 * text.
 */
package com.evvalio.apps.coe.pal.log;

import com.evvalio.bpms.commons.log.auditing.constant.AuditConst;

public class CoEOpLogConst extends AuditConst {
    /**
     * The create, update and delete verbs are lowercase English words, so any comparison against
     * them has to match that exact case.
     */
    public final static String OP_CREATE = "create";
    public final static String OP_UPDATE = "update";
    public final static String OP_DELETE = "delete";
    /**
     * Unlike the three verbs above, this value is Chinese text meaning restore, so it never equals
     * an English operation name. It is also the same word that opens INFO_BACKUP_RESTORE and
     * INFO_RECYCLE_RESTORE.
     */
    public final static String OP_RESTORE = "恢复";
    /**
     * Each MODULE_CATEGORY_ constant opens a block of INFO_ messages for that module. The messages
     * start with a verb: 访问 marks a visit, and 新建, 更新 and 删除 mark create, update and delete.
     */
    public final static String MODULE_CATEGORY_COOPERATION = "PAL小组管理";
    public final static String INFO_COOPERATION_ACCESS = "访问PAL小组";
    public final static String INFO_COOPERATION_ACCESS_MANAGE = "访问PAL小组管理模块";

    public final static String INFO_COOPERATION_CREATE = "新建PAL小组";

    public final static String INFO_COOPERATION_UPDATE = "更新PAL小组";

    public final static String INFO_COOPERATION_SORT_UPDATE = "更新PAL小组排序";

    public final static String INFO_COOPERATION_DELETE = "删除PAL小组";

    /**
     * METHOD, BACKUP, APPCENTER and RECYCLE all hold this same app-center text. An entry's
     * category alone cannot tell those four modules apart; only the INFO_ message separates them.
     */
    public final static String MODULE_CATEGORY_METHOD = "PAL应用中心";

    public final static String INFO_METHOD_ACCESS = "访问建模管理模块";
    /**
     * Despite the METHOD prefix, this text means creating a data attribute. It pairs with
     * INFO_METHOD_ATTR_DATA_UPDATE and INFO_METHOD_ATTR_DATA_DELETE below, not with the file or
     * shape configuration messages.
     */
    public final static String INFO_METHOD_CREATE = "新建数据特性";

    public final static String INFO_METHOD_ATTR_FILE_CONF_UPDATE = "更新建模管理文件属性配置";

    public final static String INFO_METHOD_ATTR_SHAPE_CONF_UPDATE = "更新建模管理形状属性配置";

    public final static String INFO_METHOD_ATTR_DATA_UPDATE = "更新数据特性";
    public final static String INFO_METHOD_ATTR_DATA_DELETE = "删除数据特性";
    public final static String MODULE_CATEGORY_MAPPINGMANAGEMENT = "PAL关联管理";
    public final static String INFO_MAPPINGMANAGEMENT_CORRELATED_ACCESS = "访问关联管理-已关联流程模块";
    public final static String INFO_MAPPINGMANAGEMENT_PAL_NOT_CORRELATED_ACCESS = "访问关联管理-PAL未关联流程模块";
    public final static String INFO_MAPPINGMANAGEMENT_BPM_NOT_CORRELATED_ACCESS = "访问关联管理-BPM未关联流程模块";
    public final static String INFO_MAPPINGMANAGEMENT_CREATE = "新建PAL与BPM的关联关系";
    public final static String INFO_MAPPINGMANAGEMENT_DELETE = "删除PAL与BPM的关联关系";
    public final static String MODULE_CATEGORY_PORTAL = "PAL门户设置";
    public final static String INFO_PORTAL_THEME_STYLE_ACCESS = "访问门户设置-主题风格模块";
    public final static String INFO_PORTAL_COMMON_REPOSITORY_ACCESS = "访问门户设置-常用流程模块";
    public final static String INFO_PORTAL_USER_GROUP_ACCESS = "访问门户设置-浏览用户模块";
    public final static String INFO_PORTAL_THEME_STYLE_LOGO_CREATE = "新建主题风格模块logo";
    public final static String INFO_PORTAL_THEME_STYLE_BANNER_CREATE = "新建主题风格模块轮播图";
    public final static String INFO_PORTAL_COMMON_REPOSITORY_CREATE = "新建常用流程";
    public final static String INFO_PORTAL_USER_GROUP_CREATE = "新建浏览用户";
    public final static String INFO_PORTAL_COMMON_REPOSITORY_UPDATE = "更新常用流程";
    public final static String INFO_PORTAL_USER_GROUP_UPDATE = "更新浏览用户";
    public final static String INFO_PORTAL_THEME_STYLE_LOGO_DELETE = "删除主题风格模块logo";
    public final static String INFO_PORTAL_THEME_STYLE_BANNER_DELETE = "删除主题风格模块轮播图";
    public final static String INFO_PORTAL_COMMON_REPOSITORY_DELETE = "删除常用流程";
    public final static String INFO_PORTAL_USER_GROUP_DELETE = "删除浏览用户";
    public final static String MODULE_CATEGORY_WORKSPACE = "PAL资产库管理";

    public final static String INFO_WORKSPACE_ACCESS = "访问资产库";
    public final static String INFO_WORKSPACE_MANAGE_ACCESS = "访问资产库管理模块";
    public final static String INFO_WORKSPACE_CREATE = "新建资产库";
    public final static String INFO_WORKSPACE_IMPORT_CREATE = "导入资产库";

    public final static String INFO_WORKSPACE_UPDATE = "更新资产库";

    /**
     * Stopping and starting an asset library are recorded as update-style messages (STOP_UPDATE,
     * RUN_UPDATE), not under an operation verb of their own.
     */
    public final static String INFO_WORKSPACE_STOP_UPDATE = "停用资产库";
    public final static String INFO_WORKSPACE_RUN_UPDATE = "启用资产库";

    public final static String INFO_WORKSPACE_DELETE = "删除资产库";
    public final static String MODULE_CATEGORY_BACKUP = "PAL应用中心";

    public final static String INFO_BACKUP_ACCESS = "访问数据备份模块";
    public final static String INFO_BACKUP_CREATE = "新建资产库备份";
    public final static String INFO_BACKUP_UPDATE = "更新资产库备份";

    public final static String INFO_BACKUP_DOWNLOAD = "下载资产库备份";

    public final static String INFO_BACKUP_RESTORE = "恢复资产库备份";

    public final static String INFO_BACKUP_DELETE = "删除资产库备份";
    public final static String MODULE_CATEGORY_REPOSITORY = "PAL模型管理";

    public final static String INFO_REPOSITORY_ACCESS = "访问模型";
    public final static String INFO_REPOSITORY_FILE_ACCESS = "访问模型文件附件";
    public final static String INFO_REPOSITORY_SHAPE_FILE_ACCESS = "访问模型形状附件";
    public final static String INFO_REPOSITORY_CREATE = "新建模型";
    public final static String INFO_REPOSITORY_NEW_VERSION_CREATE = "新建模型新版本";
    public final static String INFO_REPOSITORY_COPY_CREATE = "新建模型文件副本";
    public final static String INFO_REPOSITORY_IMPORT_CREATE = "导入模型";
    public final static String INFO_REPOSITORY_LINK_CREATE = "新建模型链接";

    public final static String INFO_REPOSITORY_UPDATE = "更新模型";

    public final static String INFO_REPOSITORY_MOVE_UPDATE = "更新模型位置";
    public final static String INFO_REPOSITORY_NAME_UPDATE = "更新模型名称";
    public final static String INFO_REPOSITORY_ATTR_UPDATE = "更新模型文件属性";
    public final static String INFO_REPOSITORY_SHAPE_ATTR_UPDATE = "更新模型形状属性";
    public final static String INFO_REPOSITORY_SORT_UPDATE = "更新模型文件排序";
    public final static String INFO_REPOSITORY_DESIGNER_UPDATE = "更新模型结构";
    public final static String INFO_REPOSITORY_LINK_UPDATE = "更新模型链接";
    public final static String INFO_REPOSITORY_LINK_DELETE = "删除模型链接";
    /**
     * INFO_REPOSITORY_DELETE covers a whole model file, VERSION_DELETE one version of it, and
     * FILE_DELETE an attachment. The three texts differ so the log shows which of them was
     * removed.
     */
    public final static String INFO_REPOSITORY_DELETE = "删除模型文件";

    public final static String INFO_REPOSITORY_VERSION_DELETE = "删除模型文件版本";

    public final static String INFO_REPOSITORY_FILE_DELETE = "删除模型附件";
    public final static String INFO_REPOSITORY_SHAPE_FILE_DELETE = "删除模型形状附件";
    public final static String INFO_REPOSITORY_FILE_UPLOAD = "上传模型附件";
    public final static String INFO_REPOSITORY_SHAPE_FILE_UPLOAD = "上传模型形状附件";
    public final static String INFO_REPOSITORY_DOWNLOAD = "下载模型文件";
    public final static String INFO_REPOSITORY_FILE_DOWNLOAD = "下载模型附件";
    public final static String INFO_REPOSITORY_SHAPE_FILE_DOWNLOAD = "下载模型形状附件";
    public final static String INFO_REPOSITORY_PNG_DOWNLOAD = "下载模型图片";
    public final static String MODULE_CATEGORY_USER = "PAL用户管理";

    public final static String INFO_USER_ACCESS = "访问组织管理-PAL用户模块";
    public final static String INFO_USER_CREATE = "新建用户";
    public final static String INFO_USER_UPDATE = "更新用户";
    public final static String INFO_USER_DELETE = "删除用户";
    /**
     * This holds the same text as MODULE_CATEGORY_USER, so PAL user entries and BPM organisation
     * entries share one category.
     */
    public final static String MODULE_CATEGORY_BPM_ORG = "PAL用户管理";

    public final static String INFO_BPM_ORG_ACCESS = "访问组织管理-BPM平台组织架构模块";
    /**
     * This is the only message here that records a refused access rather than a completed action.
     */
    public final static String INFO_BPM_ORG_ACCESS_DENIED = "访问组织管理-BPM平台组织架构访模块权限不足，访问被拒绝";
    public final static String MODULE_CATEGORY_APPCENTER = "PAL应用中心";

    /**
     * The app-center access message is split into a prefix and a suffix, with no app name of its
     * own. Joining prefix, a name and suffix gives 访问<name>应用模块; for example, the name 报表 yields
     * 访问报表应用模块.
     */
    public final static String INFO_APPCENTER_ACCESS_PREFIX = "访问";
    public final static String INFO_APPCENTER_ACCESS_SUFFIX = "应用模块";
    public final static String MODULE_CATEGORY_RECYCLE = "PAL应用中心";
    public final static String INFO_RECYCLE_ACCESS = "访问回收站模块";
    public final static String INFO_RECYCLE_DELETE = "删除回收站数据";
    public final static String INFO_RECYCLE_RESTORE = "恢复回收站数据";
    /**
     * No MODULE_CATEGORY constant in this class carries the OUTPUT or DATAMIGRATION name, so these
     * two message blocks have no category of their own here.
     */
    public final static String INFO_OUTPUT_ACCESS = "访问报告手册文档";
    public final static String INFO_OUTPUT_CREATE = "新建报告手册文档";
    public final static String INFO_OUTPUT_UPDATE = "更新报告手册文档";
    public final static String INFO_OUTPUT_DELETE = "删除报告手册文档";
    public final static String INFO_OUTPUT_DOWNLOAD = "下载报告手册文档";
    /**
     * Downloading the report's log is kept apart from INFO_OUTPUT_DOWNLOAD, which covers the
     * document itself. The data-migration block below follows the same split.
     */
    public final static String INFO_OUTPUT_DOWNLOAD_LOG = "下载报告手册文档日志";
    public final static String INFO_DATAMIGRATION_ACCESS = "访问数据迁移模块";
    public final static String INFO_DATAMIGRATION_CREATE = "新建数据迁移";
    public final static String INFO_DATAMIGRATION_UPDATE = "更新数据迁移";
    public final static String INFO_DATAMIGRATION_DELETE = "删除数据迁移";
    public final static String INFO_DATAMIGRATION_DOWNLOAD_LOG = "下载数据迁移日志";

}
