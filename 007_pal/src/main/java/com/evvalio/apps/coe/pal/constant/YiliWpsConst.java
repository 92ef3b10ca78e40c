/*
 * Holds constants for a WPS document integration: app ids, a table name, an activity name,
 * file-type codes with their supported extensions, and connection settings read from the APPID
 * app's properties.
 */
package com.evvalio.apps.coe.pal.constant;

import com.evvalio.sdk.local.SDK;

public class YiliWpsConst {

    public static final String APPID = "com.jalmevik.user.apps.yiliwps";
    public static final String FILE_APPID = "com.evvalio.apps.coe.pal";

    public static final String COE_UPFILE = "COE_Upfile";

    //配置host
    public static final String HOST = SDK.getAppAPI().getProperty(APPID, "host_config");
    public static final String CONTENT_TYPE = "application/json";
    public static final String AK = SDK.getAppAPI().getProperty(APPID, "AK");
    public static final String SK = SDK.getAppAPI().getProperty(APPID, "SK");
    //文件类型
    public static final String WPS_FILETYPE_W = "w";//Word文档
    public static final String WPS_FILETYPE_S = "s";//Excel电子表格
    public static final String WPS_FILETYPE_P = "p";//WPS演示
    public static final String WPS_FILETYPE_F = "f";//PDF文档
    /**
     * Extension lists are comma separated. The W and S lists put a space after each comma and the
     * P list does not.
     */
    public static final String SUPPORTTYPE_W = "doc, dot, wps, wpt, docx, dotx, docm, dotm";
    public static final String SUPPORTTYPE_S = "xls, xlt, et, xlsx, xltx, csv, xlsm, xltm";
    public static final String SUPPORTTYPE_P = "ppt,pptx,pptm,ppsx,ppsm,pps,potx,potm,dpt,dps";
    public static final String SUPPORTTYPE_F = "pdf";



    public static final String BO_EU_SYSTEM_DEMO_FILE = "BO_EU_SYSTEM_DEMO_FILE";

    public static final String APP_ACT_COE_PAL_UPFILE = "APP_ACT_COE_PAL_UPFILE";

}
