/*
 * An index that groups attribute models by workspace and attribute id, keyed as "wsId-attrId".
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * PALRepositoryAttributeCache索引3
 * 
 * wsId and AttrId build index
 */
public class PALRepositoryAttributeCacheIndex3 extends ListValueIndex<String, PALRepositoryAttributeModel> {
	
	@Override
	public String key(PALRepositoryAttributeModel t) {
		// For wsId "w1" and attrId "a1" this gives "w1-a1".
		return t.getWsId() + "-" + t.getAttrId();
	}
}
