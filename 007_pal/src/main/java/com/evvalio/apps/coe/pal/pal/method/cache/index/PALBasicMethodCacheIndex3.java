/*
 * Groups basic method models under their bare method id, so one key covers that method in every
 * workspace; used when removing by id.
 */
package com.evvalio.apps.coe.pal.pal.method.cache.index;

import com.evvalio.apps.coe.pal.pal.method.model.PALBasicMethodModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * key:基础流程ID
 */
public class PALBasicMethodCacheIndex3 extends ListValueIndex<String, PALBasicMethodModel> {
    @Override
    public String key(PALBasicMethodModel t) {
        return t.getMethodId();
    }

}
