/*
 * Routes two history queries to ModelConvertWeb: a list of history records for a workspace and
 * team, and the detail rows of one history record.
 */
package com.evvalio.apps.coe.pal.modelconvert;

import com.evvalio.apps.coe.pal.modelconvert.web.ModelConvertWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class ModelConvertController {

    @Mapping("com.evvalio.apps.coe.pal.model_convert_history_record_list")
    public String getHistoryRecordInfo(UserContext uc, String wsId, String teamId) {
        // A new ModelConvertWeb is built for each request around the caller's UserContext, and its
        // String result goes back to the client unchanged.
        ModelConvertWeb modelConvertWeb = new ModelConvertWeb(uc);
        return modelConvertWeb.getHistoryRecordInfo(wsId, teamId);
    }

    @Mapping("com.evvalio.apps.coe.pal.model_convert_history_record_detail_list")
    public String getHistoryRecordDetailInfo(UserContext uc, String historyId) {
        ModelConvertWeb modelConvertWeb = new ModelConvertWeb(uc);
        return modelConvertWeb.getHistoryRecordDetailInfo(historyId);
    }
}
