/*
 * An index that groups attribute models by workspace id, so one workspace maps to a list of its
 * models.
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * PALRepositoryAttributeCache索引1
 */
public class PALRepositoryAttributeCacheIndex1 extends ListValueIndex<String, PALRepositoryAttributeModel> {
	
	@Override
	public String key(PALRepositoryAttributeModel t) {
		return t.getWsId();
	}
}
