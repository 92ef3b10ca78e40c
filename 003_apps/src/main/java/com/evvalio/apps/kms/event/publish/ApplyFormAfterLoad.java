/*
 * After the publish application form loads, this runs the shared KMS form setup. It then builds a
 * cardInfoJA tag that lists each card chosen for batch publishing, with the card's name from
 * CardCache. Nothing is put when the form record is null, and an empty string is put when CARDIDS
 * is empty.
 */
package com.evvalio.apps.kms.event.publish;

import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 申请表单加载完成后事件
 *
 */
public class ApplyFormAfterLoad extends ExecuteListener {

    @Override
    public void execute(ProcessExecutionContext pec) throws Exception {
        KMSUtil.commonFormAfterLoad(pec);
        KMSUtil.browseFormAfterLoad(pec);

        Map<String, Object> macroLibraries = pec.getParameterOfMap("$TAGS");
        BO bo = (BO)pec.getParameter("$BODATA");
        if (bo !=null) {
            // 批量发布的卡片id
            String cardIds = bo.getString("CARDIDS");
            if (UtilString.isNotEmpty(cardIds)) {

                // CARDIDS holds a JSON array of card id strings. Each id becomes an object such as
                // {"cardId":"c1","cardName":...}, kept in the array's order.
                List<String> cardIdList =  JSONArray.parseArray(cardIds, String.class);
                JSONArray cardInfoJA = new JSONArray();
                for (String cardId : cardIdList) {
                    JSONObject cardInfoJO = new JSONObject();
                    cardInfoJO.put("cardId", cardId);
                    CardModel cardModel = CardCache.getCache().get(cardId);

                    // A card missing from the cache still gets an entry, named "知识不存在", so the
                    // list keeps one row per id.
                    cardInfoJO.put("cardName", cardModel == null ? "知识不存在" : cardModel.getCardName());
                    cardInfoJA.add(cardInfoJO);
                }

                macroLibraries.put("cardInfoJA", cardInfoJA.toString());
            } else {
                macroLibraries.put("cardInfoJA", "");
            }
        }
    }
}
