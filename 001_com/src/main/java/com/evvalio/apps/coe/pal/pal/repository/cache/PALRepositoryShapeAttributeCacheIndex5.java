/*
 * Keys each shape attribute by workspace, method and attribute id joined with hyphens, e.g.
 * "ws1-m1-a1", so models sharing all three share a list.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class PALRepositoryShapeAttributeCacheIndex5 extends ListValueIndex<String,PALRepositoryShapeAttributeModel> {


	@Override
	public String key(PALRepositoryShapeAttributeModel t) {
		return t.getWsId()+"-"+t.getMethodId()+"-"+t.getAttrId();
	}

}
