/*
 * Keys method schema models by "methodId-lang", for example "m1-en", as a single-value index; the
 * key leaves out the workspace id.
 */
package com.evvalio.apps.coe.pal.pal.method.cache.index;

import com.evvalio.apps.coe.pal.pal.method.model.PALMethodSchemaModel;
import com.evvalio.bpms.commons.cache.SingleValueIndex;

/**
 * key:流程ID+语言
 */
public class PALMethodSchemaCacheIndex2 extends SingleValueIndex<String, PALMethodSchemaModel> {
    @Override
    public String key(PALMethodSchemaModel palMethodSchemaModel) {
        return palMethodSchemaModel.getMethodId() + "-" + palMethodSchemaModel.getLang();
    }
}
