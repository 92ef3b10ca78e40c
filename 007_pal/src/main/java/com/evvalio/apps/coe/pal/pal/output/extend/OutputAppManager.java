/*
 * In-memory registry of report generator profiles, filled through RegisterOutputApp and read by
 * OutputAPIManager and listing code. Every public method is synchronized on the class, so
 * registration, lookups and listings never see the list mid-change. Profile IDs are the app ID, a
 * slash and the title, and registering the same pair again replaces the earlier entry.
 */
package com.evvalio.apps.coe.pal.pal.output.extend;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 报告生成器注册表：各报告App经registerOutputApp注册，id为"应用id/标题"
 */
public class OutputAppManager {

	private static List<OutputAppProfile> _list = new ArrayList<OutputAppProfile>();

	public static synchronized OutputAppProfile register(AppContext appContext, Map<String, Object> params) {
		OutputAppProfile profile = new OutputAppProfile();
		profile.setAppContext(appContext);
		profile.setGroupName(value(params, "groupName"));
		profile.setTitle(value(params, "title"));
		profile.setTargetMethodScope(value(params, "targetMethodScope"));
		profile.setTargetMethodType(value(params, "targetMethodType"));
		profile.setRelationMethodScope(value(params, "relationMethodScope"));
		profile.setLang(value(params, "lang"));
		profile.setOptionClass(value(params, "optionClass"));
		profile.setGenerClass(value(params, "generClass"));
		// Only text equal to "true" in any letter case enables download; a missing value gives
		// false.
		profile.setDownload(Boolean.parseBoolean(value(params, "isDownload")));
		profile.setTemplates(value(params, "templates"));
		profile.setId(appContext.getId() + "/" + profile.getTitle());
		// An existing profile with the same ID is removed and the new one appended, so a
		// re-registered generator moves to the end of the list.
		for (int i = 0; i < _list.size(); i++) {
			if (_list.get(i).getId().equals(profile.getId())) {
				_list.remove(i);
				break;
			}
		}
		_list.add(profile);
		SDK.getLogAPI().consoleInfo("[报告生成器]" + appContext.getName() + "->" + profile.getTitle() + "注册成功");
		return profile;
	}

	private static String value(Map<String, Object> params, String key) {
		Object v = params.get(key);
		// Missing keys become empty strings, so profile fields are never null and the contains
		// checks in getProfileName cannot fail on them.
		return v == null ? "" : v.toString();
	}

	public static synchronized OutputAppProfile getProfile(String profileId) {
		for (OutputAppProfile p : _list) {
			if (p.getId().equals(profileId)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * 应用已启动的报告生成器
	 */
	public static synchronized List<OutputAppProfile> getList() {
		List<OutputAppProfile> list = new ArrayList<OutputAppProfile>();
		for (OutputAppProfile p : _list) {
			// Unlike getProfile, listing skips generators whose app is not active.
			if (SDK.getAppAPI().isActive(p.getAppContext().getId())) {
				list.add(p);
			}
		}
		return list;
	}

	/**
	 * 标题或分组名含name的报告生成器id，name为空时为全部
	 */
	public static synchronized List<String> getProfileName(String name) {
		List<String> ids = new ArrayList<String>();
		for (OutputAppProfile p : _list) {
			// Matching is a case-sensitive substring search on title or group name.
			if (UtilString.isEmpty(name) || p.getTitle().contains(name) || p.getGroupName().contains(name)) {
				ids.add(p.getId());
			}
		}
		return ids;
	}
}
