/*
 * Holds the publisher portal's settings. It has fixed app and relation-search IDs, icon paths
 * built from APPID, static fields that AppStartListener fills at start-up, and accessors that read
 * and write string properties stored under APPID through SDK.getAppAPI(). The footer and title
 * getters fall back to built-in text when the stored value is empty. The boolean getters treat
 * only a trimmed, case-insensitive "true" as enabled, and each boolean setter stores only "true"
 * or "false". getXpagesContent maps a page name to the script tag that page loads.
 */
package com.evvalio.apps.coe.pal.publisher.conf;

import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;

public final class PublisherConf {
	/**
	 * 发布PORTAL的APPID
	 */
	final static public String APPID = "com.evvalio.apps.coe.pal.publisher";

	/**
	 * 关联查询应用ID
	 */
	final static public String RELATION_SEARCH_ID = "com.evvalio.apps.coe.pal.relationsearch";

	/**
	 * 关联查询应用名称
	 */
	final static public String RELATION_SEARCH_NAME = "关联查询";
	
	/**
	 * PORTAL树节点类别图标样式
	 */
	final static public String PORTAL_TREE_ICON_FOLDER = "../apps/" + APPID + "/img/tree-folder.png";

	/**
	 * PORTAL树节点子孙节点图标样式
	 */
	final static public String PORTAL_TREE_ICON_FOLDER1 = "../apps/" + APPID + "/img/tree-folder1.png";
	
	
	
	/**
	 * 发布门户版本
	 */
	public static String PUBLISH_PORTAL_VERSION = "v1";
	/**
	 * AppStartListener sets this from the portalTemplateId_xpages property only when portalVersion
	 * is "v3"; until then it is the empty string.
	 */
	public static String XPAGES_ID = "";
	/**
	 * AppStartListener fills this from the portalTabs property for version "v3", or with an empty
	 * array when that property is blank; before that it is null.
	 */
	public static JSONArray PORTAL_TABS = null;
	

	/**
	 * 页脚，属性，在 pal应用中获取
	 */
	public static String getFotter() {
		// The property key is read as spelled here ("fotter"), so the setter and any stored data
		// must use the same key.
		String value = SDK.getAppAPI().getProperty(APPID, "fotter");
		// Any value that UtilString.isEmpty reports as empty is replaced by the built-in footer
		// text instead of being returned as is.
		if (UtilString.isEmpty(value)) {
			value = "示例公司";
		}
		return value;
	}

	/**
	 * 页脚，属性，在 pal应用中设置
	 */
	public static void setFotter(String value) {
		// A null argument is stored as an empty string rather than passed on to setProperty.
		if(value == null)
			value = "";
		SDK.getAppAPI().setProperty(APPID, "fotter", value);
	}
	
	/**
	 * 浏览器标题，属性，在 pal应用中获取
	 */
	public static String getTitle() {
		String value = SDK.getAppAPI().getProperty(APPID, "title");
		if (UtilString.isEmpty(value)) {
			value = "CoE Process Portal";
		}
		return value;
	}
	
	/**
	 * 浏览器标题，属性，在 pal应用中设置
	 */
	public static void setTitle(String value) {
		if(value == null)
			value = "";
		SDK.getAppAPI().setProperty(APPID, "title", value);
	}
	
	/**
	 * 添加到流程管理门户发布的流程ID
	 */
	public static String getPublishProcessId() {
		// Returned exactly as stored, with no default and no trimming.
		return SDK.getAppAPI().getProperty(APPID, "publishProcessId");
	}
	
	/**
	 * 是否启用与AWS用户集成
	 */
	public static boolean isIntegrationAWSUser() {
		String value = SDK.getAppAPI().getProperty(APPID, "isIntegrationAWSUser");
		// Null, or any text other than a trimmed, case-insensitive "true", gives false. For
		// example, " True " gives true, while "yes" or "1" gives false.
		return value != null && value.trim().equalsIgnoreCase("true");
	}
	
	/**
	 * 流程管理门户guest用户配置
	 */
	public static String getGuest() {
		// Returned raw, with no default and no trimming.
		return SDK.getAppAPI().getProperty(APPID, "guest");
	}
	
	/**
	 * Copy，属性，在 pal应用中获取
	 */
	public static boolean isCopy() {
		String value = SDK.getAppAPI().getProperty(APPID, "isCopy");
		// Uses the same rule as isIntegrationAWSUser, so a property that was never set reads as
		// false.
		return value != null && value.trim().equalsIgnoreCase("true");
	}

	/**
	 * Copy，属性，在 pal中引擎中设置
	 */
	public static void setCopy(String value) {
		// Normalises the input before storing it. For example, " TRUE " is stored as "true", while
		// null, "" or "yes" are stored as "false".
		if (value != null && value.trim().equalsIgnoreCase("true"))
			value = "true";
		else
			value = "false";
		SDK.getAppAPI().setProperty(APPID, "isCopy", value);
	}
	
	/**
	 * Print，属性，在 pal应用中获取
	 */
	public static boolean isPrint() {
		String value = SDK.getAppAPI().getProperty(APPID, "isPrint");
		return value != null && value.trim().equalsIgnoreCase("true");
	}

	/**
	 * Print，属性，在 pal中引擎中设置
	 */
	public static void setPrint(String value) {
		// Uses the same normalisation as setCopy, so the matching getter always sees a canonical
		// word.
		if (value != null && value.trim().equalsIgnoreCase("true"))
			value = "true";
		else
			value = "false";
		SDK.getAppAPI().setProperty(APPID, "isPrint", value);
	}
	
	/**
	 * Comment，属性，在 pal应用中获取
	 */
	public static boolean isComment() {
		String value = SDK.getAppAPI().getProperty(APPID, "isComment");
		return value != null && value.trim().equalsIgnoreCase("true");
	}

	/**
	 * Comment，属性，在 pal中引擎中设置
	 */
	public static void setComment(String value) {
		if (value != null && value.trim().equalsIgnoreCase("true"))
			value = "true";
		else
			value = "false";
		SDK.getAppAPI().setProperty(APPID, "isComment", value);
	}
	
	/**
	 * ViewAttribute，属性，在 pal应用中获取
	 */
	public static boolean isViewAttribute() {
		String value = SDK.getAppAPI().getProperty(APPID, "isViewAttribute");
		return value != null && value.trim().equalsIgnoreCase("true");
	}

	/**
	 * ViewAttribute，属性，在 pal中引擎中设置
	 */
	public static void setViewAttribute(String value) {
		if (value != null && value.trim().equalsIgnoreCase("true"))
			value = "true";
		else
			value = "false";
		SDK.getAppAPI().setProperty(APPID, "isViewAttribute", value);
	}
	
	/**
	 * ViewHistory，属性，在 pal应用中获取
	 */
	public static boolean isViewHistory() {
		String value = SDK.getAppAPI().getProperty(APPID, "isViewHistory");
		return value != null && value.trim().equalsIgnoreCase("true");
	}

	/**
	 * ViewHistory，属性，在 pal中引擎中设置
	 */
	public static void setViewHistory(String value) {
		if (value != null && value.trim().equalsIgnoreCase("true"))
			value = "true";
		else
			value = "false";
		SDK.getAppAPI().setProperty(APPID, "isViewHistory", value);
	}
	
	/**
	 * 获取各个页面独立的XPAGES脚本
	 * @param pageName 页面名称
	 * @return 脚本标签，未知页面返回空串
	 */
	public static String getXpagesContent(String pageName) {
		StringBuffer content = new StringBuffer();
		// A switch on a String throws NullPointerException for null, so pageName must not be null.
		// Matching is case-sensitive: "systemMap" yields the systemmap.js tag, but "systemmap"
		// falls through to default.
		switch(pageName) {
			case "common":
				// Each script path is relative, like the icon paths, and repeats the APPID value
				// literally instead of using the constant.
				content.append("<script src='../apps/com.evvalio.apps.coe.pal.publisher/js/publish.xpages.common.js'></script>");				
				break;
			case "frequency":
				content.append("<script src='../apps/com.evvalio.apps.coe.pal.publisher/js/publish.xpages.frequency.js'></script>");				
				break;
			case "systemMap":
				content.append("<script src='../apps/com.evvalio.apps.coe.pal.publisher/js/publish.xpages.systemmap.js'></script>");				
				break;
			case "dataMap":
				content.append("<script src='../apps/com.evvalio.apps.coe.pal.publisher/js/publish.xpages.datamap.js'></script>");				
				break;
			case "controlMap":
				content.append("<script src='../apps/com.evvalio.apps.coe.pal.publisher/js/publish.xpages.controlmap.js'></script>");				
				break;
			case "orgMap":
				content.append("<script src='../apps/com.evvalio.apps.coe.pal.publisher/js/publish.xpages.orgmap.js'></script>");				
				break;
			case "processMap":
				content.append("<script src='../apps/com.evvalio.apps.coe.pal.publisher/js/publish.xpages.processmap.js'></script>");				
				break;
			case "notification":
				content.append("<script src='../apps/com.evvalio.apps.coe.pal.publisher/js/publish.xpages.notification.js'></script>");				
				break;	
			case "banner":
				content.append("<script src='../apps/com.evvalio.apps.coe.pal.publisher/js/publish.xpages.banner.js'></script>");				
				break;	
			case "participant":
				content.append("<script src='../apps/com.evvalio.apps.coe.pal.publisher/js/publish.xpages.participant.js'></script>");				
				break;	
			case "responsible":
				content.append("<script src='../apps/com.evvalio.apps.coe.pal.publisher/js/publish.xpages.responsible.js'></script>");				
				break;
			case "postresponsibility":
				content.append("<script src='../apps/com.evvalio.apps.coe.pal.publisher/js/publish.xpages.postresponsibility.js'></script>");				
				break;
			case "rcaimatrix":
				content.append("<script src='../apps/com.evvalio.apps.coe.pal.publisher/js/publish.xpages.rcaimatrix.js'></script>");				
				break;
			// An unknown name leaves the buffer untouched, so the method returns an empty string.
			default:				
				break;
		}		
		return content.toString();	
	}

	
}
