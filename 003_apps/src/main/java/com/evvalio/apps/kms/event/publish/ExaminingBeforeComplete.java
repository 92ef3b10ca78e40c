/*
 * Handles completion of the publish approval step. On "同意" it marks the application approved and
 * deletes its pending entries from APP_ACT_KMS_PUBLISH and PublishCache. It then publishes the
 * listed cards through CardService, acting as the applicant, with the form's dimension, schema
 * metadata, tags and memo. On "不同意" it marks the application rejected and rewrites the pending
 * entries' examine info to a "不同意" status, keeping the entries. Other actions change nothing, and
 * it returns true unless an exception escapes.
 */
package com.evvalio.apps.kms.event.publish;

import com.evvalio.apps.kms.cache.PublishCache;
import com.evvalio.apps.kms.model.PublishModel;
import com.evvalio.apps.kms.service.CardService;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListenerInterface;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

/**
 * 审批表单提交事件
 *
 */
public class ExaminingBeforeComplete extends InterruptListener implements InterruptListenerInterface {

    @Override
    public boolean execute(ProcessExecutionContext pec) throws Exception {
        String processInstId = pec.getProcessInstance().getId();

        // 判断是否是 同意
        if (SDK.getTaskAPI().isChoiceActionMenu(pec.getTaskInstance(), "同意")) {
            String sql = "UPDATE BO_ACT_KMS_PUBLISH SET STATUS = '同意' WHERE BINDID = ?";
            DBSql.update(sql, processInstId);

            // 节点数据业务对象
            BO bo = SDK.getBOAPI().query("BO_ACT_KMS_PUBLISH").detailByBindId(processInstId);

            // 删除临时发布表中的数据
            String tempPublishSql = "DELETE FROM APP_ACT_KMS_PUBLISH WHERE EXAMINEINFO LIKE ?";
            // Pending entries are matched by EXAMINEINFO text that contains the process instance
            // id. The cache loop below uses the same contains test, so both stores drop the same
            // entries.
            DBSql.update(tempPublishSql,  "%" + processInstId + "%");

            // 删除缓存中审批信息
            Iterator<PublishModel> publishIterator =  PublishCache.getCache().iterator();
            while (publishIterator.hasNext()) {
                PublishModel publishModel = publishIterator.next();
                if (publishModel.getExamineInfo() != null && publishModel.getExamineInfo().contains(processInstId)) {
                    PublishCache.getCache().remove(publishModel.getId());
                }
            }

            // 解析要发布的卡片
            JSONArray publishCardJA = JSONArray.parseArray(bo.getString("CARDIDS"));
            // 解析发布维度
            JSONArray publishDimensionJA = new JSONArray();
            // The single DIMENSIONID value is wrapped in a one-element array to fit publishCard's
            // array parameter.
            publishDimensionJA.add(bo.getString("DIMENSIONID"));

            JSONObject schemaMetaDataJO = JSONObject.parseObject(bo.getString("SCHEMAMETADATA"));
            // 标签
            String tags =  bo.getString("TAGS");
            // 发布备注
            String publishMemo =  bo.getString("PUBLISHMEMO");

            CardService cardService = new CardService();

            // 发布审批通过的信息
            JSONObject examineInfoJO3 = new JSONObject();
            examineInfoJO3.put("processInstId", processInstId);
            examineInfoJO3.put("status", "同意");

            // 进行发布
            cardService.publishCard(UserContext.fromUID(bo.getString("APPLYUSER")),
                    publishCardJA,
                    publishDimensionJA,
                    schemaMetaDataJO,
                    tags,
                    publishMemo,
                    examineInfoJO3.toString());

        } else if (SDK.getTaskAPI().isChoiceActionMenu(pec.getTaskInstance(), "不同意")) {
            // 判断是否是 不同意
            String sql = "UPDATE BO_ACT_KMS_PUBLISH SET STATUS = '不同意' WHERE BINDID = ?";
            DBSql.update(sql, pec.getProcessInstance().getId());

            JSONObject examineInfoJO3 = new JSONObject();
            examineInfoJO3.put("processInstId", processInstId);
            examineInfoJO3.put("status", "不同意");


            // 修改临时发布表中的审批信息
            // 更新审批信息
            String tempPublishSql = "UPDATE APP_ACT_KMS_PUBLISH SET EXAMINEINFO =? WHERE EXAMINEINFO LIKE ?";
            // In the rejection branch the pending entries are kept and only their examine info
            // changes. They are matched by the same substring test, and the cache is updated the
            // same way below.
            DBSql.update(tempPublishSql, examineInfoJO3.toString(), "%" + processInstId + "%");

            // 缓存中修改临时发布表的审批信息
            Iterator<PublishModel> publishIterator =  PublishCache.getCache().iterator();
            while (publishIterator.hasNext()) {
                PublishModel publishModel = publishIterator.next();
                if (publishModel.getExamineInfo() != null && publishModel.getExamineInfo().contains(processInstId)) {
                    // 设置新的审批信息
                    publishModel.setExamineInfo(examineInfoJO3.toString());

                    PublishCache.getCache().put(publishModel.getId(), publishModel);
                }
            }
        }
        return true;
    }
}
