/*
 * List index that groups user-group models by workspace id alone, and getCacheByWsId queries it to
 * fetch the groups of one workspace.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.cache;

import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * PublishUserGroupModel的KEY索引
 */
public class PublishUserGroupCacheIndex3 extends ListValueIndex<String, PublishUserGroupModel> {
	
	@Override
	public String key(PublishUserGroupModel model) {
		return model.getWsId();
	}

}
