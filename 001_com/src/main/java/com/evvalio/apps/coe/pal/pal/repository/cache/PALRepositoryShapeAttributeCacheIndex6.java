/*
 * Keys each shape attribute by method and attribute id only, e.g. "m1-a1", so the list spans every
 * workspace holding that pair.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class PALRepositoryShapeAttributeCacheIndex6 extends ListValueIndex<String,PALRepositoryShapeAttributeModel> {


	@Override
	public String key(PALRepositoryShapeAttributeModel t) {
		return t.getMethodId()+"-"+t.getAttrId();
	}

}
