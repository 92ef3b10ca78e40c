/*
 * Searches active navigation functions whose name contains the query, ignoring case, and returns
 * them as a JSON array string ordered by system and then by directory. fastGet first indexes the
 * matches into two multimaps: system id to directory ids, and directory id to functions. It then
 * walks the systems in the cache's sort order, skipping systems and directories that are inactive
 * or not permitted, and emits each permitted function once. loadAppsList is the public entry and
 * simply delegates to fastGet.
 */
package com.evvalio.apps.workbench.util;

import com.evvalio.bpms.commons.portal.navigation.cache.NavigationDirectoryCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationSystemCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.server.UserContext;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取应用的工具类
 */
public class GetAppsListForESUtil {

	private static String fastGet(UserContext me, String q) {
		Iterator<NavigationFunctionModel> it = NavigationFunctionCache.getCache().iterator();

		Multimap<String, String> systemDir = ArrayListMultimap.create();
		Multimap<String, NavigationFunctionModel> dirFunModel = ArrayListMultimap.create();
		
		// Only the function cache is scanned. Systems and directories are reached through each
		// match's directory, so a match whose directory is not cached is dropped.
		while (it.hasNext()) {
			NavigationFunctionModel funModel = it.next();
			if (!funModel.isActivity()) { continue; }
			
			// StringUtils.containsIgnoreCase is false when either argument is null, so a null
			// query matches nothing, while an empty query matches every function with a non-null
			// name.
			if (StringUtils.containsIgnoreCase(funModel.getFunctionName(),q)) {
				NavigationDirectoryModel dm = (NavigationDirectoryModel) NavigationDirectoryCache.getModel(funModel.getDirectoryId());
				if (null != dm) {
					// A directory id is stored once per matching function, so the same id can
					// appear several times under one system.
					systemDir.put(dm.getSystemId(), dm.getId());
					dirFunModel.put(dm.getId(), funModel);
				}
			}
		}
		
		List<NavigationSystemModel> syss = new ArrayList<NavigationSystemModel>();
		for (String s:systemDir.keySet()) {
			NavigationSystemModel m = NavigationSystemCache.getModel(s);
			if (null != m) {
				syss.add(m);
			}
		}
		// Systems sort by the cache's order comparator, while directories and functions below sort
		// ascending by orderIndex, for example 1, 3, 7.
		Collections.sort(syss, NavigationSystemCache.SORT_ORDERINDEX);
		Set<String> add = new HashSet<String>();
		JSONArray result = new JSONArray();
		for (NavigationSystemModel systemModel:syss) {
			// One fixed system id is always left out of the results.
			if (systemModel.getId().equalsIgnoreCase("obj_ed721d4f4b5e468caa6fb5e0438c9918")) { continue; }
			if (!systemModel.isActivity()) { continue; }
			if(!PermAPIManager.getInstance().havingModelPermission(me.getUID(), systemModel.getId())) { continue; }
			
			Collection<String> dirc = systemDir.get(systemModel.getId());
			if (null != dirc) {
				List<NavigationDirectoryModel> dirs = new ArrayList<NavigationDirectoryModel>();
				for (String x : dirc) {
					NavigationDirectoryModel dirModel = NavigationDirectoryCache.getModel(x);
					if (dirModel != null) {
						if (!dirModel.isActivity()) {
							continue;
						}

						if (!PermAPIManager.getInstance().havingModelPermission(me.getUID(), dirModel.getId())) {
							continue;
						}
						dirs.add(dirModel);
					}
				}
				// The comparator returns 0 when either side is null. With the list built above it
				// only ever compares non-null directories.
				Collections.sort(dirs, (o1, o2) -> {
					if((null != o1) && (null != o2)) {
						return Integer.compare(o1.getOrderIndex(), o2.getOrderIndex());
					}
					return 0;
				});
				
				
				for (NavigationDirectoryModel dir:dirs) {
					
					// The functions are copied into a new list before sorting, so the multimap's
					// own view is not reordered.
					List<NavigationFunctionModel> funs = new ArrayList<NavigationFunctionModel>(dirFunModel.get(dir.getId()));
					Collections.sort(funs, (o1, o2) -> {
						if((null != o1) && (null != o2)) {
							return Integer.compare(o1.getOrderIndex(), o2.getOrderIndex());
						}
						return 0;
					});
					
					for (NavigationFunctionModel model: funs) {
						// Each function needs its own permission on top of the permissions already
						// checked for its system and directory.
						if (!PermAPIManager.getInstance().havingModelPermission(me.getUID(), model.getId())) {
							continue;
						}
						
						JSONObject funJson = new JSONObject();
						String icon = model.getIcon64();
						String url = model.getLinkUrl();
						String target = model.getLinkTarget();
						String appid = model.getAppId();
						
						funJson.put("id", model.getId());
						funJson.put("name", model.getFunctionName());
						funJson.put("icon", icon);
						funJson.put("url", url);
						funJson.put("target", target);
						funJson.put("appid", appid);
						// The add set keeps only the first occurrence of each function id. Without
						// it, a directory id stored several times in the index would emit the same
						// functions again.
						if (!add.contains(model.getId())) {
							add.add(model.getId());
							result.add(funJson);
						}
					}
				}
			}
		}

		return result.toString();
	}
	/**
	 * Returns "[]" when nothing matches or nothing is permitted.
	 */
	@SuppressWarnings("unchecked")
	public static String loadAppsList(UserContext me,String q) {

		return fastGet(me, q);
	}
}
