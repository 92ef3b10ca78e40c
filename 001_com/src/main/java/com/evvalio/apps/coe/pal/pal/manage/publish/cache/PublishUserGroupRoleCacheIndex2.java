/*
 * List index that groups role-mapping models by group id, so one group can hold many role
 * mappings, and getByGroupId queries it.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.cache;

import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupRoleModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * PublishUserGroupRoleModel的KEY索引
 * @see groupId
 */
public class PublishUserGroupRoleCacheIndex2 extends ListValueIndex<String, PublishUserGroupRoleModel> {
	
	@Override
	public String key(PublishUserGroupRoleModel model) {
		return model.getGroupId();
	}

}
