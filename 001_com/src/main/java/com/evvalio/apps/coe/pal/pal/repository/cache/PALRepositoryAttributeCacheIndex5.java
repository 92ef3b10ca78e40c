/*
 * An index that groups attribute models by method and attribute id across all workspaces, keyed as
 * "methodId-attrId".
 */
package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * PALRepositoryAttributeCache索引5
 * 
 * MethodId and AttrId build index
 */
public class PALRepositoryAttributeCacheIndex5 extends ListValueIndex<String, PALRepositoryAttributeModel> {
	
	@Override
	public String key(PALRepositoryAttributeModel t) {
		// For methodId "m1" and attrId "a1" this gives "m1-a1".
		return t.getMethodId() + "-" + t.getAttrId();
	}
}
