/*
 * Single-value index that files each user-group model under its workspace id and group code joined
 * by an underscore, the same key that getByCode rebuilds for lookup.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.cache;

import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishUserGroupModel;
import com.evvalio.bpms.commons.cache.SingleValueIndex;

/**
 * PublishUserGroupModel的KEY索引
 * @see wsId_code
 */
public class PublishUserGroupCacheIndex1 extends SingleValueIndex<String, PublishUserGroupModel> {
	
	@Override
	public String key(PublishUserGroupModel model) {
		return model.getWsId() + "_" + model.getGroupCode();
	}

}
