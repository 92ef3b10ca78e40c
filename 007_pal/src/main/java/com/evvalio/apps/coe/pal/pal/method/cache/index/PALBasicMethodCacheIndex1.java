/*
 * Derives the key "methodId-wsId" from a basic method model, for example "m1-ws1";
 * PALBasicMethodCache builds the same string to look up and remove.
 */
package com.evvalio.apps.coe.pal.pal.method.cache.index;

import com.evvalio.apps.coe.pal.pal.method.model.PALBasicMethodModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * key:基础流程ID+工作空间ID
 */
public class PALBasicMethodCacheIndex1 extends ListValueIndex<String, PALBasicMethodModel> {
    @Override
    public String key(PALBasicMethodModel t) {
        return t.getMethodId() + "-" + t.getWsId();
    }
}
