/*
 * Keeps a process-wide registry of the xpages profiles that apps register, keyed by a profile id
 * derived from the app id and the system name. register builds a profile and either replaces the
 * entry with the same id in place or appends it, logging through the xpages app context. Lookups
 * scan the list in order. getList keeps only profiles whose app is active, while getAppList and
 * getAppListByAppid do not filter.
 */
package com.evvalio.apps.addons.xpages.extend;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.MD5;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 缓存应用中注册的xpages
 *
 */
public final class XPagesAppManager {
	
	/**
	 * A Vector created once in the static block keeps registration order. This class only appends
	 * or replaces entries and never removes them.
	 */
	private static List<XPagesAppProfile> _list;

	static {
		_list = new Vector<XPagesAppProfile>();
	}

	private XPagesAppManager() {
		super();
	}

	/**
	 * 注册
	 * 
	 * @param app
	 * @param systemName
	 * @param functionPre
	 * @param urlIdentifier
	 * @param type 模板类型
	 * @param xpagesContent xpages的信息内容
	 */
	public static void register(AppContext app, String systemName, String functionPre, String urlIdentifier, String type, String xpagesContent) {
		XPagesAppProfile profile = new XPagesAppProfile();
		profile.setSystemName(systemName);
		profile.setFunctionPre(functionPre);
		profile.setType(type);
		profile.setXpagesContent(xpagesContent);
		profile.setAppContext(app);
		profile.setUrlIdentifier(urlIdentifier);
		boolean isUpdate = false;
		// Matching uses getId. Registering the same app and system name again replaces the old
		// profile at its index, while a new system name for the same app adds a second entry.
		for (XPagesAppProfile p : _list) {
			if (p.getId().equals(profile.getId())) {
				_list.set(_list.indexOf(p), profile);
				isUpdate = true;
				SDK.getAppAPI().info(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.xpages"), "[" + systemName + "]重新被注册");
				break;
			}
		}
		
		if (!isUpdate) {
			_list.add(profile);
			SDK.getAppAPI().info(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.xpages"), "[" + systemName + "]注册成功");
		}
	}

	public static XPagesAppProfile getProfile(String id) {
		for (XPagesAppProfile p : _list) {
			if (p.getId().equals(id)) {
				return p;
			}
		}

		// Returns null when no registered profile has this id.
		return null;
	}
	
	/**
	 * 按应用ID和系统名查找，ID规则与XPagesAppProfile.getId()一致
	 * 
	 * @param appId
	 * @param systemName
	 * @return
	 */
	public static XPagesAppProfile getProfile(String appId,String systemName) {
		// Rebuilds the id with the same formula as XPagesAppProfile.getId: an underscore followed
		// by the MD5 digest of appId concatenated with systemName.
		return getProfile("_" + (new MD5()).toDigest(appId+systemName));
	}
	
	/**********************************************************************************************************************
	 * 提取 
	 **********************************************************************************************************************
	 */
	
	/**
	 * 获得已注册的App
	 * 
	 * @return
	 */
	public static List<AppContext> getAppList() {
		List<AppContext> appList = new ArrayList<AppContext>();
		List<String> appIds = new ArrayList<String>();
		// Keeps the first context seen for each app id, so an app with three profiles appears
		// once, in first-registration order.
		for (XPagesAppProfile p : _list) {
			String appId = p.getAppContext().getId();
			
			if (!appIds.contains(appId)) {
				appList.add(p.getAppContext());
				appIds.add(appId);
			}
		}
		return appList;
	}
	
	/**
	 * Returns every profile of the given app without checking whether it is active. An unknown id
	 * gives an empty list.
	 */
	public static List<XPagesAppProfile> getAppListByAppid(String pid) {
		List<XPagesAppProfile> appList = new ArrayList<XPagesAppProfile>();
		for (XPagesAppProfile p : _list) {
			String appId = p.getAppContext().getId();
			
			if (appId.equals(pid)) {
				appList.add(p);
			}
		}
		return appList;
	}
	
	/**
	 * 获取所有已注册的XPagesAppProfile
	 * 
	 * @return
	 */
	public static List<XPagesAppProfile> getList() {
		List<XPagesAppProfile> list = new ArrayList<XPagesAppProfile>();
		for (XPagesAppProfile p : _list) {
			// Activity is checked for each profile on every call, so the result can change without
			// any new registration.
			if (SDK.getAppAPI().isActive(p.getAppContext().getId())) {
				list.add(p);
			}
		}
		return list;
	}
}
