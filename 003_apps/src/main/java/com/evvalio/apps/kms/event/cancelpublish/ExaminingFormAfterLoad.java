/*
 * When the approval form loads, this reads the card id from the form record and runs the shared
 * KMS form setup. It then puts the card id into the tag map under CARDID, as the application
 * form's listener does.
 */
package com.evvalio.apps.kms.event.cancelpublish;

import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;

import java.util.Map;

/**
 * 审批加载完成后事件
 *
 */
public class ExaminingFormAfterLoad extends ExecuteListener {

    @Override
    public void execute(ProcessExecutionContext pec) throws Exception {
        // BO数据
        BO bo = (BO)pec.getParameter("$BODATA");
        // 卡片ID
        String cardId = bo.getString("CARDID");

        Map<String, Object> macroLibraries = (Map<String, Object>)pec.getParameterOfMap("$TAGS");

        // 通用表单加载完成后事着
        KMSUtil.commonFormAfterLoad(pec);
        KMSUtil.browseFormAfterLoad(pec);

        macroLibraries.put("CARDID", cardId);

    }
}
