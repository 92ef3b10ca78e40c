/*
 * Keys shape configurations by workspace, method and shape id, e.g. "ws1-m1-s1", matching
 * getShapeConfigListByShapeId's lookup key.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeConfigModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class PALRepositoryShapeConfigCacheIndex1 extends ListValueIndex<String,PALRepositoryShapeConfigModel> {


	@Override
	public String key(PALRepositoryShapeConfigModel t) {
		return t.getWsId()+"-"+t.getMethodId()+"-"+t.getShapeId();
	}

}
