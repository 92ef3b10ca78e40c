/*
 * Indexes attachment records by their pl_uuid, so the attachment cache can list every record of
 * one pl_uuid.
 */
package com.evvalio.apps.coe.pal.pal.repository.upfile.cache;

import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class PALUpfileCacheIndex1 extends ListValueIndex<String, UpfileModel> {

    @Override
    public String key(UpfileModel upfileModel) {
        return upfileModel.getPl_uuid();
    }

}
