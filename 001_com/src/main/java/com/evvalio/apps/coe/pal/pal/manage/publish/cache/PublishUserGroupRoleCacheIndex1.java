/*
 * List index that groups role-mapping models by role id, so one role can map to many user groups,
 * and getByRoleId queries it.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.cache;

import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupRoleModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * PublishUserGroupRoleModel的KEY索引
 * @see roleId
 */
public class PublishUserGroupRoleCacheIndex1 extends ListValueIndex<String, PublishUserGroupRoleModel> {
	
	@Override
	public String key(PublishUserGroupRoleModel model) {
		return model.getRoleId();
	}

}
