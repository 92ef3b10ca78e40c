/*
 * Holds the constants the network app shares. These are the ids of companion apps, parameter and
 * metadata key names, file-extension lists, logo and badge image paths, notification titles, and
 * the string codes for team membership, stream types, send ranges, team status and app visibility.
 * Every field is declared in an interface, so Java makes each one implicitly public, static and
 * final. Any class can read them by name without an instance.
 */
package com.evvalio.apps.network.constant;

public interface NetworkConstant {

    public static String BO_ACT_CRM_CALENDAR = "BO_ACT_CRM_CALENDAY";

    /**
     * Each APP_ value is a full app id in the com.evvalio.apps namespace, and APP_TEAMWORK sits
     * one level deeper under coe.
     */
    public static String APP_NETWORK = "com.evvalio.apps.network";//工作网络
    public static String APP_NOFITICATION = "com.evvalio.apps.notification";//通知公告
    public static String APP_FAVORITE = "com.evvalio.apps.favorite";//收藏
    public static String APP_JOD = "com.evvalio.apps.jod";//日程
    public static String APP_MYDRIVER = "com.evvalio.apps.mydriver";//网盘
    public static String APP_VOTE = "com.evvalio.apps.vote";//投票
    public static String APP_TEAMWORK = "com.evvalio.apps.coe.teamwork";//团队协作
    public static String APP_TASKMGT = "com.evvalio.apps.taskmgt";

    /**
     * These strings are key names, not values, so renaming one changes which setting is looked up.
     */
    public static String PARAMS_STOREMYDRIVER = "storeMyDriver";
    public static String PARAMS_USINGVOTE = "usingVote";
    public static String ISOPENADMIN = "isOpenAdmin";
    public static String ISOPENLEADER = "isOpenLeader";

    public static String STREAM_DEVICETYPE_PC = "pc";
    public static String NETWORK_STREAM = "NETWORK.STREAM";
    public static String NETWORK_SOURCEAPPID_CUSTOMER = "_bpm.platform.stream.ui";
    public static String NETWORK_REPOSITORYNAME = "!network-logo";//工作台
    public static String NETWORK_STREAM_REPOSITORYNAME = "!stream-file-";//动态附件
    public static String NETWORK_GROUPFILE = "network";//工作台
    public static String NETWORK_TEAM_GROUPFILE = "team";
    /**
     * The office and image lists end with a trailing comma, so every extension in them is followed
     * by a comma, while PDF_FILE_POSTFIX holds one extension with no comma. All extensions are
     * lowercase, so "docx," appears in the office list but "DOCX," does not.
     */
    public static String OFFICE_FILE_POSTFIX = "txt,doc,docx,xls,xlsx,ppt,pptx,";
    public static String IMAGE_FILE_POSTFIX = "bmp,jpg,jpeg,tiff,gif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,png,";
    public static String PDF_FILE_POSTFIX = "pdf";

    /**
     * Unlike the *_FILE_POSTFIX lists, these suffixes carry a leading dot and can be appended
     * directly. For example, base name "a" followed by IMAGE_THUM and IMAGE_POSTFIX gives
     * "a_thum.jpg".
     */
    public static String IMAGE_POSTFIX = ".jpg";
    public static String PDF_POSTFIX = ".pdf";
    public static String IMAGE_THUM = "_thum";

    public static String APP_ISSHOW_NUM = "isShowNum";     //待办/绩效管理等是否显示数量角标
    public static String APP_STREAM_SOURCE_TYPE = "streamSourceType";//动态来源

    /**
     * Both default logos are relative paths starting with "../", whereas the praise badge base
     * path below starts at the root with "/apps".
     */
    public static String NETWORK_DFT_LOGO = "../apps/com.evvalio.apps.network/img/network.png";
    public static String NETWORK_TEAM_DFT_LOGO = "../apps/com.evvalio.apps.network/img/team.png";

    public static int titleCount = 100;//定制头部标题100
    public static String NETWORK_TITLE_BG_COLOR = "titleBgColor";
    public static String NETWORK_SHOW_CREATEBTN = "isShowCreateBtn";
    public static String NETWORK_SHOW_TEAMAPP = "showTeamApp";//工作网络个人首页是否展示团队app
    /**
     * Each entry is key:label and entries are separated by commas; the key plus the base path and
     * .png suffix below gives the image path, e.g.
     * "/apps/com.evvalio.apps.network/img/praise/gift.png". Some labels begin with a space, so
     * split results need trimming.
     */
    public static String NETOWRK_PRAISE_BADGE = "to-force:给力,gift:礼物,good-news:喜报,trophy: 奖杯,team: 团队,love:有爱,cake: 蛋糕,coffee:咖啡";
    public static String NETOWRK_PRAISE_BADGE_BASEPATH = "/apps/com.evvalio.apps.network/img/praise/";
    public static String NETOWRK_PRAISE_BADGE_TYPE = ".png";

    public static String SYSTEM_NAME_NOTICE = "工作网络消息提醒";
    public static String SYSTEM_NAME_DYNAMIC_NOTICE_SIMPLE = "工作网络动态消息提醒";
    public static String SYSTEM_NAME_DYNAMIC_NOTICE = "工作网络动态提醒";
    public static String SYSTEM_NAME_TEAM_NOTICE = "小组通知";
    public static String SYSTEM_NAME_TEAM_VOTE = "投票通知";

    public static String CATEGORY_NAME_DYNAMIC = "动态";
    public static String MENU_NAME_DYNAMIC = "动态";

    public static String METRO_FREEZE_FUNC = "freezeFunc";//管理后台元数据标记，true:显示禁用

    //执行人登录时的类型标记
    public static String NETWORK_TEAM_MEMEBER_TYPE_MANAGER = "1";
    /**
     * Codes are compared as strings, not numbers, so "1" matches MANAGER while "01" matches
     * nothing.
     */
    public static String NETWORK_TEAM_MEMEBER_TYPE_MEMBER = "2";
    public static String NETWORK_TEAM_MEMEBER_TYPE_LEADER = "3";

    //加入小组方式
    public static String NETWORK_TEAM_MEMEBER_JOIN_TYPE_MANAGER = "1";
    public static String NETWORK_TEAM_MEMEBER_JOIN_TYPE_MEMBER = "2";

    //加入小组时状态
    public static String NETWORK_TEAM_MEMEBER_JOIN_STATUS_MANAGER = "1";
    public static String NETWORK_TEAM_MEMEBER_JOIN_STATUS_MEMBER = "2";

    /**
     * Membership reply codes skip "3": NO, AGREE and REFUSE use "0" to "2", and IGNORE uses "4".
     */
    public static String NETWORK_TEAM_MEMBER_TYPE_NO = "0";
    public static String NETWORK_TEAM_MEMBER_TYPE_AGREE = "1";
    public static String NETWORK_TEAM_MEMBER_TYPE_REFUSE = "2";
    public static String NETWORK_TEAM_MEMBER_TYPE_IGNORE = "4";

    public static String NETWORK_RANGE_USERNAME = "network_range_username";

    //动态申请类型
    public static String NETWORK_STREAM_TYPE_ATTACHED = "1";          // 流程
    public static String NETWORK_STREAM_TYPE_DYNAMIC = "1";          // 动态
    public static String NETWORK_STREAM_TYPE_ISSUE = "2";          // 问题
    public static String NETWORK_STREAM_TYPE_NOTICE = "3";          // 公告
    public static String NETWORK_STREAM_TYPE_PRAISE = "4";          // 点赞
    public static String NETWORK_STREAM_TYPE_VOTE = "5";         // 投票

    //申请发送范围类型
    public static String NETWORK_STREAM_TYPE_P = "1";          // 个人
    public static String NETWORK_STREAM_TYPE_S = "2";          // 私有
    public static String NETWORK_STREAM_TYPE_R = "3";          // 组织
    public static String NETWORK_STREAM_TYPE_T = "4";          // 圈子

    public static String NETWORK_WHETHER_Y = "1";//是
    public static String NETWORK_WHETHER_N = "0";//否

    /**
     * Many groups reuse "1" and "2" with unrelated meanings. For example, "1" is PUBLIC here,
     * ACTIVE and START below, and Y above, so check a value only against the constants of the
     * group it came from.
     */
    public static String NETWORK_TEAM_STATUS_PUBLIC = "1";//公开
    public static String NETWORK_TEAM_STATUS_PRIVATE = "2";//私有
    public static String NETWORK_TEAM_STATUS_SECRET = "3";//隐藏

    //小组活动状态
    public static String NETWORK_TEAM_STATUS_ACTIVE = "1";  //正常
    public static String NETWORK_TEAM_STATUS_PAUSE = "2";  //暂停

    public static String NETWORK_RESOURCETYPE = "network.myAcTypeManage";//定制工作处理

    /**
     * "0" marks an app as not active, and "1" and "2" tell public from private apps; no other app
     * type codes are defined.
     */
    public static String NETWORK_APP_TYPE_UN_ACTIVE = "0";
    public static String NETWORK_APP_TYPE_PUB = "1";//公开功能
    public static String NETWORK_APP_TYPE_PRIVATE = "2";//私有功能


    //小组活动状态
    public static String NETWORK_TEAM_STATUS_START = "1";  //正常
    public static String NETWORK_TEAM_STATUS_STOP = "2";  //暂停

    //协作项目状态
    public static String TASK_PROJECT_STATUS_CLOSE = "2";  //已关闭

    public static String NETWORK_ADDMEMBER_EMAIL_TEMPID = "ea6c4332-7522-4c43-ac58-3a34ae637138";

}
