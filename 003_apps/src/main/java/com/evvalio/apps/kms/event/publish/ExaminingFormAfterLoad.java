/*
 * When the approval form loads, this runs the shared KMS form setup. It then puts into the tag map
 * a cardInfoJA JSON string that lists each card id from CARDIDS with its cached name.
 */
package com.evvalio.apps.kms.event.publish;

import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 审批加载完成后事件
 *
 */
public class ExaminingFormAfterLoad extends ExecuteListener {

    @Override
    public void execute(ProcessExecutionContext pec) throws Exception {
        // 通用表单加载完成后事着
        KMSUtil.commonFormAfterLoad(pec);
        KMSUtil.browseFormAfterLoad(pec);

        Map<String, Object> macroLibraries = (Map<String, Object>)pec.getParameterOfMap("$TAGS");

        // BO数据
        BO bo = (BO)pec.getParameter("$BODATA");
        // 卡片ID
        String cardIds = bo.getString("CARDIDS");

        // For CARDIDS ["c1","c2"] this yields
        // [{"cardId":"c1","cardName":...},{"cardId":"c2","cardName":...}] in the same order. A
        // card absent from CardCache gets the name "知识不存在". The record and CARDIDS are read here
        // without a null or empty check.
        List<String> cardIdList = JSONArray.parseArray(cardIds, String.class);
        JSONArray cardInfoJA = new JSONArray();
        for (String cardId : cardIdList) {
            JSONObject cardInfoJO = new JSONObject();
            cardInfoJO.put("cardId", cardId);
            CardModel cardModel = CardCache.getCache().get(cardId);

            cardInfoJO.put("cardName", cardModel == null ? "知识不存在" : cardModel.getCardName());
            cardInfoJA.add(cardInfoJO);
        }

        macroLibraries.put("cardInfoJA", cardInfoJA.toString());
    }
}
