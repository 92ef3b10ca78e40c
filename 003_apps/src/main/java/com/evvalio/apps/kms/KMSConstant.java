/*
 * Holds shared constants for the KMS app: navigation and process IDs, table and BO entity names,
 * repository and full-text search names, status flags, and type codes for dimensions,
 * interactions, files and access logs. It also holds labels for point rules and notifications. The
 * class has only static final fields and no methods or state, so every value is fixed at class
 * load.
 */
package com.evvalio.apps.kms;

public class KMSConstant {

    /**
     * Fixed navigation IDs, one for each KMS page named in its constant; they are kept verbatim as
     * opaque strings.
     */
    public static final String NAV_ID_KNWL_CENTER = "obj_21d0b756a48946ccb5d38668f32943b2";
    public static final String NAV_ID_KNWL_SEARCH = "obj_9db6edd0ccf5433f82fe0af6fd67b7cc";
    public static final String NAV_ID_DIMENSION_MGR = "obj_4f48f895966349beb2bd3e01bda46b69";
    public static final String NAV_ID_META_MGR = "obj_9acae9a8b50142daac7d98efda6d13d6";
    public static final String NAV_ID_VALIDDATE_MGR = "obj_28b304cc5bad4636adfa780f45317033";
    public static final String NAV_ID_SYSTEM_MGR = "obj_50e47d2f2cac4738b4b819bf68dc1f81";

    /**
     * APP_ID is the prefix of both full-text index names below, giving for example
     * "com.evvalio.apps.kms_kmsdoc" and "com.evvalio.apps.kms_kmsdoc_card", so changing it renames
     * those indexes.
     */
    public static final String APP_ID = "com.evvalio.apps.kms";

    // 文件仓库名称地址
    public static final String DOC_REPOSITORY_NAME = "-doc-";
    // 文件热点仓库名称地址
    public static final String DOC_REPOSITORY_HOTSPOT = "hotspot";

    //kms全文搜索仓库名称
    public static final String FULLSEARCH_REPOSITORY_NAME = "kmsDoc";
    //kms全文搜索index名称
    public static final String APP_KMS_FULLSEARCH_INDEX = APP_ID + "_kmsdoc";
    //kms全文搜索Type名称
    public static final String APP_KMS_FULLSEARCH_TYPE = "kmsdoc";
    //kmscard全文搜索index名称
    public static final String APP_KMS_FULLSEARCH_INDEX_CARD = APP_ID + "_kmsdoc_card";
    //kmscard全文搜索Type名称
    public static final String APP_KMS_FULLSEARCH_TYPE_CARD = "kmsdoc_card";

    /**
     * This app ID is separate from APP_ID and plays no part in building the KMS index names.
     */
    public static final String APP_FULLSEARCH = "com.evvalio.apps.addons.es";
    // kms应用参数地址
    public static final String SYSTEM_PARAM_KEY = "systemParam";

    //   entity
    public static final String ENTITY_NAME_DIMENSION = "APP_ACT_KMS_DIMENSION";
    /**
     * The entity names are the KMS table names, all sharing the APP_ACT_KMS_ prefix.
     */
    public static final String ENTITY_NAME_CARD = "APP_ACT_KMS_CARD";
    public static final String ENTITY_NAME_OPT = "APP_ACT_KMS_OPT";
    public static final String ENTITY_NAME_FILE = "APP_ACT_KMS_FILE";
    public static final String ENTITY_NAME_HOTSPOT_DEF = "APP_ACT_KMS_HOTSPOT_DEF";
    public static final String ENTITY_NAME_HOTSPOT = "APP_ACT_KMS_HOTSPOT";
    /**
     * The log writer inserts into this same table but spells the name out in its SQL instead of
     * using this constant.
     */
    public static final String ENTITY_NAME_LOG = "APP_ACT_KMS_LOG";
    public static final String ENTITY_NAME_PUBLISH = "APP_ACT_KMS_PUBLISH";
    /**
     * The install hook also writes this table name literally, so a rename has to be made in both
     * places.
     */
    public static final String ENTITY_NAME_VERSION = "APP_ACT_KMS_VERSION";
    public static final String ENTITY_NAME_META_SCHEMA = "APP_ACT_KMS_META_SCHEMA";
    public static final String ENTITY_NAME_META_ATTR = "APP_ACT_KMS_META_ATTR";
    public static final String ENTITY_NAME_META_DATA = "APP_ACT_KMS_META_DATA";
    public static final String ENTITY_NAME_COLLECTION = "APP_ACT_KMS_COLLECTION";

    //BO
    public static final String BO_ENTITY_NAME_BORROW = "BO_ACT_KMS_BORROW";
    /**
     * BO table names for the publish and cancel-publish records, next to the borrow one above.
     */
    public static final String BO_ENTITY_NAME_PUBLISH = "BO_ACT_KMS_PUBLISH";
    public static final String BO_ENTITY_NAME_CANCEL_PUBLISH = "BO_ACT_KMS_CANCEL_PUBLISH";

    // 维度的类型
    public static final int SHOWTYPE_CATEGORY = 2; // 维度分类
    /**
     * The category, dimension and hotspot show types take the distinct codes 2, 1 and 0.
     */
    public static final int SHOWTYPE_DIMENSION = 1; // 维度
    public static final int SHOWTYPE_HOTSPOT = 0; // 一阶热点

    //停用启用 1启用 0未启用
    public static final int ENABLED = 1;//启用
    /**
     * Enabled, published and examine flags all use 1 for yes and 0 for no, so a value alone does
     * not say which flag it is.
     */
    public static final int UNABLED = 0;//未启用
    //是否发布 0未发布 1已发布
    public static final int PUBLISHED = 1;//已发布
    public static final int UNPUBLISHED = 0;//未发布
//是否送审 未送审0 送审1
public static final int EXAMINE = 1;//已送审
public static final int UNEXAMINE = 0;//未送审
    //标签分割符
    public static final String TAG_SEPRATOR = "@`@";

    //资源类型
    public static final String AC_RESOURCE_TYPE_KNWL_MGR = "kms.knwlmgr"; // 知识库
    public static final String AC_RESOURCE_TYPE_XPAGE_MGR = "kms.xpagemgr";// 第三方知识库
    /**
     * This resource ID is the knowledge-library resource type with ".id" appended.
     */
    public static final String AC_RESOURCE_ID_KNWL_MGR = "kms.knwlmgr.id";

    // 维度管理
    public static final String AC_RESOURCE_TYPE_DIMENSION_MGR = "kms.dimensionmgr";

    // 卡片
    public static final String AC_RESOURCE_TYPE_CARD = "kms.card";

    // 元数据管理
    public static final String AC_RESOURCE_TYPE_META_SCHEMA = "kms.metaSchema";

    //boBorrow Id
    public static final String BORROW_PROCESS_DEF_ID = "obj_bcf0034b766f4a3d9cda8e0288e1c8c6";
    //boBorrow startEvent
    public static final String BORROW_START_EVENT_ID = "obj_c71e56d36b2000011759a1271e0057e0";
    //PUBLISH Id
    public static final String PUBLISH_PROCESS_DEF_ID = "obj_073f4f28416946e39db3d9f3fb981021";
    //PUBLISH startEvent
    public static final String PUBLISH_START_EVENT_ID = "obj_c71fa098cae00001d2e9a78ff250c020";
    //cancelPublish id
    public static final String CANCEL_PUBLISH_PROCESS_DEF_ID = "obj_65be24aea7284f07a693e37c8c8deef3";
    //cancelPublish startEvent
    public static final String CANCEL_PUBLISH_START_EVENT_ID = "obj_c7329417b7600001be6d139b2db09490";

    // 交互语type
    public static final int OPT_TYPE_COMMENT = 1;// 评论
    /**
     * Interaction types run 1 to 3, with no 0 code.
     */
    public static final int OPT_TYPE_RATE = 2;// 评分
    public static final int OPT_TYPE_REPORT = 3;// 举报

    // 收藏类型
    public static final String FAVORITE_CATEGORY_KMS = "KMS";

    // 文件类型
    public static final String FILE_SUFFIX_DOC = "doc";
    /**
     * These are category words, not literal file extensions such as "jpg".
     */
    public static final String FILE_SUFFIX_PICTURE = "picture";
    public static final String FILE_SUFFIX_AUDIO = "audio";
    public static final String FILE_SUFFIX_VIDEO = "video";

    // 访问日志
    public static final int LOG_ACCESS_CARD = 0;// 查看卡片
    /**
     * Access log types run 0 to 3, and 3 covers any access not named by the first three.
     */
    public static final int LOG_DOWNLOAD_FILE = 1;// 下载文件
    public static final int LOG_ACCESS_FILE = 2;// 访问文件
    public static final int LOG_ACCESS_OTHER = 3;// 其他访问

    //系统名

    public static final String NOTIFICATION_SYSTEM_NAME = "知识阅读邀请";
    /**
     * Display names used as system names for reading-invitation and feedback messages.
     */
    public static final String REPORT_SYSTEM_NAME = "知识反馈";

    //'静态热点的分组id'
    public static final String DOC_GROUP_HOTSPOT = "grouphotspot";
    //'静态热点的每个文件热点'
    public static final String DOC_FILE_HOTSPOT = "filehotspot";

    //积分相关常数
    //积分规则点类型 下载文件
    public static final String POINT_DOWN_LOAD = "KMS下载文件";
    //积分规则点类型 查阅知识卡片
    public static final String POINT_LOOK_ATCART = "KMS阅读知识卡片";
    //积分规则点类型 查阅文件
    public static final String POINT_LOOK_ATFILE = "KMS预览文件";
    //积分规则点类型 发布知识
    public static final String POINT_PUBLSH = "KMS发布知识";
    //积分规则点数值
    public static final int POINT_COUNT = 1;
    //积分规则是否加积分
    public static final String POINT_ISADD_POINT = "1";
    //积分应用appid
    public static final String POINTS_APPID = "com.evvalio.apps.points";

    // 【内容】仓库名称地址
    public static final String DOC_CARDCONTENT_REPOSITORY_NAME = "-doccardcontent-";
}
