/*
 * Keys method schema models by "methodId-wsId-lang", for example "m1-ws1-en"; PALMethodSchemaCache
 * builds its lookup keys in this same field order.
 */
package com.evvalio.apps.coe.pal.pal.method.cache.index;

import com.evvalio.apps.coe.pal.pal.method.model.PALMethodSchemaModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * key:流程ID+工作空间ID+语言
 */
public class PALMethodSchemaCacheIndex3 extends ListValueIndex<String, PALMethodSchemaModel> {
    @Override
    public String key(PALMethodSchemaModel model) {
        return model.getMethodId() + "-" + model.getWsId() + "-" + model.getLang();
    }
}
