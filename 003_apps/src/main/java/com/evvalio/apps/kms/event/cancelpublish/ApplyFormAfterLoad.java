/*
 * After the application form loads, this runs the shared KMS form setup. It then copies the card
 * id from the form's business object into the tag map read from the context, under CARDID.
 */
package com.evvalio.apps.kms.event.cancelpublish;

import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;

import java.util.Map;

/**
 * 申请表单加载完成后事件
 *
 */
public class ApplyFormAfterLoad extends ExecuteListener {

    @SuppressWarnings("unchecked")
    @Override
    public void execute(ProcessExecutionContext pec) throws Exception {
        KMSUtil.commonFormAfterLoad(pec);
        KMSUtil.browseFormAfterLoad(pec);

        // $TAGS is the tag map this listener fills. $BODATA is the form's loaded business object,
        // which is read here without a null check.
        Map<String, Object> macroLibraries = (Map<String, Object>)pec.getParameterOfMap("$TAGS");
        BO bo = (BO)pec.getParameter("$BODATA");
        String cardId = bo.getString("CARDID");

        // 保存数据
        macroLibraries.put("CARDID", cardId);
    }
}
