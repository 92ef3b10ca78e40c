/*
 * A single-value index that maps "wsId-methodId-attrId" to one attribute model.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.bpms.commons.cache.SingleValueIndex;

/**
 * PALRepositoryAttributeCache索引4
 * 
 * wsId, MethodId and AttrId build index
 */
public class PALRepositoryAttributeCacheIndex4 extends SingleValueIndex<String, PALRepositoryAttributeModel> {
	
	@Override
	public String key(PALRepositoryAttributeModel t) {
		// For "w1", "m1" and "a1" this gives "w1-m1-a1".
		return t.getWsId() + "-" + t.getMethodId() + "-" + t.getAttrId();
	}
}
