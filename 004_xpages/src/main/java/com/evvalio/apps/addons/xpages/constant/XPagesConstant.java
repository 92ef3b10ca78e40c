/*
 * String constants for the xpages app: its app id, the repository and path names for imported
 * files and resources, and the keys for the template-management and link-management access types.
 */
package com.evvalio.apps.addons.xpages.constant;

public interface XPagesConstant {

    public static final String APP_XPAGES = "com.evvalio.apps.addons.xpages";
    /**
     * Same value as APP_XPAGES_REPOSITORY_NAME_IMP_EXT, so the two names point to the same
     * repository.
     */
    public static final String APP_XPAGES_REPOSITORY_NAME_IMP = "!myfile";
    public static final String APP_XPAGES_REPOSITORY_NAME_IMP_EXT = "!myfile";
    public static final String APP_XPAGES_REPOSITORY_NAME_RES = "-res";
    public static final String APP_XPAGES_PATH_RES = "res";
    public static final String APP_XPAGES_PATH = "xpages";
    public static final String APP_XPAGES_ACTYPE_MANAGE_TEMPLATE = "xpages.tplmanagetype";
    public static final String AC_LINKMANAGE = "xpages.link.group.ac";
    public static final String AC_LINKQUICKLYMANAGE = "xpages.linkquickly.ac";
}
