/*
 * Keeps each user's frequently used process definitions in one cache, keyed by user id and process
 * definition id joined with "|". load reads every user profile whose key is commonProcess, parses
 * its JSON array of processDefId entries, and resolves each entry against ProcessDefCache for its
 * localized name. It then stores the result through putModel. The per-user readers scan every
 * cached entry through loadCommonProcess and filter by user id, so their cost grows with the whole
 * cache, not with one user's entries. Single lookups and removals rebuild the same composite key.
 */
package com.evvalio.apps.workbench.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.workbench.profile.model.CommonProcessModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.userprofile.dao.UserProfile;
import com.evvalio.bpms.commons.userprofile.model.UserProfileModel;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 对于常用流程使用缓存进行处理，后台重启后缓存在启动时进行加载并集中进行存储
 *
 */
public class CommonProcessCache extends Cache<String, CommonProcessModel> {
	public CommonProcessCache(final CachePluginProfile configuration) {
		super(configuration);
	}
	
	public static void putModel(CommonProcessModel model) {
		getCache().put(getKey(model), model, false);
	}
	
	private static String getKey(CommonProcessModel model) {
		return getKey(model.getUserId(), model.getProcessDefId());
	}
	
	private static String getKey(String userId, String processDefId) {
		// Example: user "u1" and process "p9" give the key "u1|p9". putModel, getModel and
		// removeByUserKey all build keys this way, which is how they find the same entry.
		return userId + "|" + processDefId;
	}
	
	public static void removeByUserKey(String userId,String processDefId) {
		getCache().remove(getKey(userId, processDefId));
	}
	
	public static CommonProcessModel getModel(String userId,String processDefId) {
		return getCache().get(getKey(userId, processDefId));
	}
	
	/**
	 * The result is keyed by processDefId, which is unique per user because it is part of the
	 * cache key. A null userId throws NullPointerException, because equals is called on it.
	 */
	public static Map<String,CommonProcessModel> getCommonProcessMap(String userId) {
		List<CommonProcessModel> list = loadCommonProcess();
		Map<String,CommonProcessModel> map = new HashMap<String,CommonProcessModel>();
		if(list != null && list.size()>0) {
			for (CommonProcessModel model : list) {
				if(model != null && userId.equals(model.getUserId())) {
					map.put(model.getProcessDefId(), model);
				}
			}
		}
		return map;
	}
	
	/**
	 * Same filter as getCommonProcessMap, but returned as a list in the cache iterator's order. A
	 * user with no entries gets an empty list, not null.
	 */
	public static List<CommonProcessModel> getCommonProcessListByUser(String userId) {
		List<CommonProcessModel> resutList = new ArrayList<CommonProcessModel>();
		List<CommonProcessModel> list = loadCommonProcess();
		if(list != null && list.size()>0) {
			for (CommonProcessModel model : list) {
				if(model != null && userId.equals(model.getUserId())) {
					resutList.add(model);
				}
			}
		}
		return resutList;
	}
	
	public static List<CommonProcessModel> loadCommonProcess() {
		Iterator<CommonProcessModel> iter = getCache().iterator();
		return CommonProcessCache.iteratorToList(iter);
	}
	
	@Override
	public void load() {
		// The prompt is extended after the loop with the number of profiles read.
		String prompt = "Cache加载用户配置数据实例";
		List<UserProfileModel> userProfiles = new UserProfile().getList();
		if(userProfiles != null) {
	    	for (UserProfileModel model : userProfiles) {
				if(model != null && model.getProfileKey().equals("commonProcess")) {
					// profile value: JSON array of {"processDefId": ...}
					String profileValue = model.getProfileValue();
					if(!UtilString.isEmpty(profileValue)) {
						// A malformed JSON value skips this profile; the remaining profiles still load.
						JSONArray profileArr;
						try {
							// Example of an accepted value: [{"processDefId":"p9"}] yields one
							// entry for this profile's user.
							profileArr = JSONArray.parseArray(profileValue);
						} catch (RuntimeException e) {
							continue;
						}
						if(profileArr.size() > 0) {
							for (int i=0;i<profileArr.size();i++) {
								JSONObject json = profileArr.getJSONObject(i);
								String processDefId = json.getString("processDefId");
								CommonProcessModel commonProcessModel = new CommonProcessModel();
								// user
								commonProcessModel.setUserId(model.getUserId());
								// process
								commonProcessModel.setProcessDefId(processDefId);
								// A processDefId that is not in ProcessDefCache gives a null
								// definition; that entry is skipped.
								ProcessDefinition definition =ProcessDefCache.getInstance().getModel(processDefId);
								// Only definitions found in ProcessDefCache are stored, so the
								// process definition cache must already be loaded for entries to
								// appear here.
								if(definition == null) {
									continue;
								}
								commonProcessModel.setProcessVersionName(definition.getNameI18N());
								// put
								putModel(commonProcessModel);
							}
						}
					}
				}
	    	}
		}
		
    	// The count is every profile read, not only commonProcess ones or stored entries. For
    	// example, 5 profiles with 2 of them commonProcess still log "[5个]".
    	prompt += " [" + (userProfiles == null ? 0 : userProfiles.size()) + "个][成功]";
    	ConsolePrinter.info(prompt);
    	ConsolePrinter.info("[流程中心]常用流程Cache加载缓存 [成功]");
	}
	
	public static CommonProcessCache getCache() {
		return (CommonProcessCache) CacheManager.getCache(CommonProcessCache.class);
	}
}
