/*
 * Fills the cache with custom groups read from the workbench app's mobile_processCenter_sortRule
 * property. That property is a JSON array of objects with groupId, groupName and icon fields. Each
 * object becomes a WorkbenchGroupModel keyed by its groupId. loadCustomGroupsList returns the
 * cached groups as a list, and putModel and getModel add or read one group.
 */
package com.evvalio.apps.workbench.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.workbench.profile.model.WorkbenchGroupModel;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 植入流程中心的管理员专用缓存
 *
 */
public class WorkbenchGroupCache extends Cache<String, WorkbenchGroupModel> {
	public WorkbenchGroupCache(final CachePluginProfile configuration) {
		super(configuration);
	}

	@Override
	protected void load() {
		List<WorkbenchGroupModel> list = new ArrayList<WorkbenchGroupModel>();
		// read db property
		String datasStr =  SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "mobile_processCenter_sortRule");
		// An empty or missing property leaves the cache empty, and the load still logs success.
		if(!UtilString.isEmpty(datasStr)) {
			// A property value that is not a valid JSON array makes parseArray throw, which ends
			// the load at this point.
			JSONArray datas = JSONArray.parseArray(datasStr);
			if(datas.size() > 0) {
				for (int i=0;i<datas.size();i++) {
					JSONObject jsonObject = datas.getJSONObject(i);
					WorkbenchGroupModel groupModel = new WorkbenchGroupModel();
					groupModel.setCustomGroupId(jsonObject.getString("groupId"));
					groupModel.setCustomGroupName(jsonObject.getString("groupName"));
					groupModel.setIcon(jsonObject.getString("icon"));
					// The groupId is both the key and the model's custom group id, so two elements
					// with the same groupId share one cache key.
					WorkbenchGroupCache.getCache().put(jsonObject.getString("groupId"), groupModel, false);
					list.add(groupModel);
				}
			}
		}
		ConsolePrinter.info("[流程中心]流程Cache加载缓存 [成功]");
	}
	
	/**
	 * Returns the groups held at call time, including any added through putModel after load.
	 */
	public static List<WorkbenchGroupModel> loadCustomGroupsList() {
		Iterator<WorkbenchGroupModel> iter = getCache().iterator();
		return WorkbenchGroupCache.iteratorToList(iter);
	}
	
	public static void putModel(String key,WorkbenchGroupModel value,long timeout) {
		getCache().put(key, value, timeout, false);
	}
	
	public static WorkbenchGroupModel getModel(String id) {
		return getCache().get(id);
	}
	
	public static WorkbenchGroupCache getCache() {
		return (WorkbenchGroupCache) CacheManager.getCache(WorkbenchGroupCache.class);
	}
}
