/*
 * Single-value index that keys each permission model as group id, the fixed segment 1 and resource
 * id joined by underscores, the form that isExistPALResposityoryPerm rebuilds.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.cache;

import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupPermModel;
import com.evvalio.bpms.commons.cache.SingleValueIndex;

/**
 * PublishUserGroupPermModel的KEY索引
 * @see groupId_1_resourceId
 */
public class PublishUserGroupPermCacheIndex1 extends SingleValueIndex<String, PublishUserGroupPermModel> {
	
	@Override
	public String key(PublishUserGroupPermModel model) {
		return model.getGroupId() + "_" + 1 + "_" + model.getResourceId();
	}

}
