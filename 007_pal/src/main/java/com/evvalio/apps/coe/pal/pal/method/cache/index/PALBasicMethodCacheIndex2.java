/*
 * Groups basic method models under their workspace id, the key PALBasicMethodCache uses to list or
 * remove a workspace's models.
 */
package com.evvalio.apps.coe.pal.pal.method.cache.index;

import com.evvalio.apps.coe.pal.pal.method.model.PALBasicMethodModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * key:工作空间ID
 */
public class PALBasicMethodCacheIndex2 extends ListValueIndex<String, PALBasicMethodModel> {
    @Override
    public String key(PALBasicMethodModel t) {
        return t.getWsId();
    }
}
