/*
 * Groups method schema models by method id; PALMethodSchemaCache lists a method's schemas through
 * this key and removes them one by one.
 */
package com.evvalio.apps.coe.pal.pal.method.cache.index;

import com.evvalio.apps.coe.pal.pal.method.model.PALMethodSchemaModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * key:流程ID
 */
public class PALMethodSchemaCacheIndex1 extends ListValueIndex<String, PALMethodSchemaModel> {
    @Override
    public String key(PALMethodSchemaModel palMethodSchemaModel) {
        return palMethodSchemaModel.getMethodId();
    }
}
