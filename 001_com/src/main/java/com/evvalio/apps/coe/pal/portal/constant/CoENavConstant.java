/*
 * Holds the string constants of the portal navigation: on and off flags for the side slider, the
 * system-level flag for channels, default channel titles and implementation class names, the
 * default slider icon, button action type codes with their text labels, and the window targets a
 * button can open in.
 */
package com.evvalio.apps.coe.pal.portal.constant;

/**
 * Flags here are the strings "0" and "1", not booleans, so any comparison must use equals against
 * these constants rather than parsing them.
 */
public class CoENavConstant {
	//侧边栏禁用
    public static final String NAV_SLIDER_DISABLED="0";
    //侧边栏启用
    public static final String NAV_SLIDER_ENABLED="1";
    
    //频道非系统级别
    public static final String NAV_CHANNEL_IS_NOT_SYSTEM="0";
    //频道 系统级别
    public static final String NAV_CHANNEL_IS_SYSTEM="1";
    
    //频道对象 默认类实现
    public static final String NAV_CHANNEL_CLASS_IMPL_DEFVAL="<I18N#需实现> com.evvalio.apps.coe.pal.portal.item.CoENavChannelItemInterface <I18N#接口>";
    
    //栏目默认名称defVal
    public static final String NAV_CHANNEL_TITLE_DEFVAL="无频道名称";
    //频道默认实现类
    public static final String NAV_CHANNEL_DEFAULT_CLASS_IMPL="com.evvalio.apps.coe.pal.portal.item.impl.CoENavChannelItemDefaultImpl";
    
    //侧边栏默认图标
    public static final String NAV_SLIDER_DEFAULT_ICON="../apps/com.evvalio.apps.coe.pal/img/icon.png";
    
    //侧边栏按钮动作类型 URL
    public static final String NAV_BUTTON_ACTION_TYPE_URL="1";
    /**
     * Text label paired with the code "1" above; the code and the label are different strings, so
     * each use must pick the one it means.
     */
    public static final String NAV_BUTTON_ACTION_TYPE_URL_VAL="URL";
    
  //侧边栏按钮动作类型 JavaScript
    public static final String NAV_BUTTON_ACTION_TYPE_JAVASCRIPT="2";
    /**
     * Text label paired with the code "2" above; as with the URL pair, code and label are not
     * interchangeable.
     */
    public static final String NAV_BUTTON_ACTION_TYPE_JAVASCRIPT_VAL="JavaScript";
    
    //侧边栏按钮打开方式：mainFrame
    public static final String NAV_BUTTON_TARGET_MAIN="mainFrame";
    //侧边栏按钮打开方式：_blank
    public static final String NAV_BUTTON_TARGET_BLANK="_blank";
    //侧边栏按钮打开方式：_self
    public static final String NAV_BUTTON_TARGET_SELF="_self";
    
    
    //默认门户频道名称
    public static final String NAV_CHANNEL_DEFAULT_TITLE="无标题";
   
}
