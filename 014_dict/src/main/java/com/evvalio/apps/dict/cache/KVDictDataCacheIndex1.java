/*
 * Groups dictionary items by their dictKey so that KVDictDataCache can list one dictionary's
 * items.
 */
package com.evvalio.apps.dict.cache;

import com.evvalio.apps.dict.model.KVDictDataModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class KVDictDataCacheIndex1 extends ListValueIndex<String, KVDictDataModel> {

	@Override
	public String key(KVDictDataModel m) {
		return m.getDictKey();
	}

}
