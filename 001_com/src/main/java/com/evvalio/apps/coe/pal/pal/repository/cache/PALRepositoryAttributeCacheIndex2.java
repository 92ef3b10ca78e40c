/*
 * An index that groups attribute models by workspace and method id, keyed as "wsId-methodId".
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * PALRepositoryAttributeCache索引2
 * 
 * wsId and MethodId build index
 */
public class PALRepositoryAttributeCacheIndex2 extends ListValueIndex<String, PALRepositoryAttributeModel> {
	
	@Override
	public String key(PALRepositoryAttributeModel t) {
		// For wsId "w1" and methodId "m1" this gives "w1-m1".
		return t.getWsId() + "-" + t.getMethodId();
	}
}
