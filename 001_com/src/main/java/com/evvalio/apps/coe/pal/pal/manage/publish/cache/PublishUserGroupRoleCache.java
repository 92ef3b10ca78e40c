/*
 * Caches models that map user groups to roles, keyed by id, with two list indexes so mappings can
 * be fetched by role id or by group id. load copies every row of the PublishUserGroupRole query
 * into the cache. The static helpers reach the registered instance through getCache.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.cache;

import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishUserGroupRole;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupRoleModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.sdk.local.SDK;

import java.util.Iterator;
import java.util.List;

public final class PublishUserGroupRoleCache extends Cache<String, PublishUserGroupRoleModel> {

	public PublishUserGroupRoleCache(CachePluginProfile cpp) {
		super(cpp);
		// Both indexes key on a single raw id, so the lookups below pass the id unchanged.
		registeIndex(PublishUserGroupRoleCacheIndex1.class, new PublishUserGroupRoleCacheIndex1());
		registeIndex(PublishUserGroupRoleCacheIndex2.class, new PublishUserGroupRoleCacheIndex2());
	}
	
	public static void putModel(PublishUserGroupRoleModel model) {
		getCache().put(model.getId(), model);
	}
	
	public static PublishUserGroupRoleModel getModel(String id) {
		return getCache().get(id);
	}
	
	public static void removeById (String id) {
		getCache().remove(id);
	}
	
	public static Iterator<PublishUserGroupRoleModel> getByRoleId(String roleId) {
		// Iterates the mappings that PublishUserGroupRoleCacheIndex1 files under this role id.
		return getCache().getByIndex(PublishUserGroupRoleCacheIndex1.class, roleId);
	}
	
	public static Iterator<PublishUserGroupRoleModel> getByGroupId(String groupId) {
		return getCache().getByIndex(PublishUserGroupRoleCacheIndex2.class, groupId);
	}
	
	@Override
	public void load() {
		load(this);
	}

	@Override
	protected void load(Cache<String, PublishUserGroupRoleModel> cache) {

		// A null query result stores nothing and logs a count of 0.
		List<PublishUserGroupRoleModel> _list = new PublishUserGroupRole().query().list();
		if (_list != null) {
			for (PublishUserGroupRoleModel m : _list) {
				cache.put(m.getId(), m, false);
			}
		}
		// Logs the count, prefixed with the localized name of the com.evvalio.apps.coe.pal app.
		ConsolePrinter.info("["+SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N()+"]Cache加载CoE流程发布门户的用户小组角色映射对象 ["+(_list == null ? 0 : _list.size())+"个]");
	}

	public static PublishUserGroupRoleCache getCache() {
		return (PublishUserGroupRoleCache) CacheManager.getCache(PublishUserGroupRoleCache.class);
	}
}
