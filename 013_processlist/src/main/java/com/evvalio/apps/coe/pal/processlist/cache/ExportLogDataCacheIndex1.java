/*
 * Index key for export records, made by joining workspace id and user id with an underscore, so
 * records sharing both fall under one list.
 */
package com.evvalio.apps.coe.pal.processlist.cache;

import com.evvalio.apps.coe.pal.processlist.model.ProcessListExportModel;
import com.evvalio.bpms.commons.cache.ListValueIndex;

public class ExportLogDataCacheIndex1 extends ListValueIndex<String, ProcessListExportModel> {

    @Override
    public String key(ProcessListExportModel exportModel) {
        return exportModel.getWsId() + "_" + exportModel.getUserId();
    }
}
