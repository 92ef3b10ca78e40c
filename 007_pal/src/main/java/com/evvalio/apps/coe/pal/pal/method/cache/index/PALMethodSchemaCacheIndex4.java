/*
 * Groups method schema models by workspace id, the key PALMethodSchemaCache passes when removing a
 * workspace's schemas.
 */
package com.evvalio.apps.coe.pal.pal.method.cache.index;

import com.evvalio.apps.coe.pal.pal.method.model.PALMethodSchemaModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

/**
 * key:工作空间ID
 */
public class PALMethodSchemaCacheIndex4 extends ListValueIndex<String, PALMethodSchemaModel> {
    @Override
    public String key(PALMethodSchemaModel palMethodSchemaModel) {
        return palMethodSchemaModel.getWsId();
    }
}
