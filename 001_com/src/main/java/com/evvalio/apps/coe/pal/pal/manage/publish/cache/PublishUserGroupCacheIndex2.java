/*
 * List index that groups user-group models by workspace id and category joined with an underscore,
 * matching the key that getCacheByCategoryId builds.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.cache;

import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * PublishUserGroupModel的KEY索引
 */
public class PublishUserGroupCacheIndex2 extends ListValueIndex<String, PublishUserGroupModel> {
	
	@Override
	public String key(PublishUserGroupModel model) {
		return model.getWsId() + "_" + model.getCategory();
	}

}
