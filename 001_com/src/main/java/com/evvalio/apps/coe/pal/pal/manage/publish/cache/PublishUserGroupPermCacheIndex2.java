/*
 * List index that groups permission models under the group id plus the fixed segment 1, the key
 * that getPALListOfGroup rebuilds to list a group's entries.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.cache;

import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupPermModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * PublishUserGroupPermModel的KEY索引 
 */
public class PublishUserGroupPermCacheIndex2 extends ListValueIndex<String, PublishUserGroupPermModel> {
	
	@Override
	public String key(PublishUserGroupPermModel model) {
		return model.getGroupId() + "_" + 1;
	}

}
