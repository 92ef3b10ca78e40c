/*
 * When the applicant completes the publish application with "作废", this marks the application
 * voided. It also removes the pending publish entries the application created, both from
 * APP_ACT_KMS_PUBLISH and from PublishCache. Their ids come from the PUBLISHIDS field, a JSON
 * array of strings.
 */
package com.evvalio.apps.kms.event.publish;

import com.evvalio.apps.kms.cache.PublishCache;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListenerInterface;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请表单提交事件
 * 发布知识表单中曾中途中断流程，在中断的过程中删除该发布下的数据
 */
public class ApplyBeforeComplete extends InterruptListener implements InterruptListenerInterface {

    @Override
    public boolean execute(ProcessExecutionContext pec) throws Exception {
        // 判断是否是作废
        if (SDK.getTaskAPI().isChoiceActionMenu(pec.getTaskInstance(), "作废")) {
            // 流程实例id
            String processInstId = pec.getProcessInstance().getId();
            // 作废流程提交成功后，将作废状态改成作废
            String sqlBO = "UPDATE BO_ACT_KMS_PUBLISH SET STATUS = '作废' WHERE BINDID = ?";
            DBSql.update(sqlBO, processInstId);

            // 获取节点数据
            BO bo = SDK.getBOAPI().query("BO_ACT_KMS_PUBLISH").detailByBindId(processInstId);

            // 发布id列表
            String publishIds  = bo.getString("PUBLISHIDS");
            // For example, PUBLISHIDS ["a","b"] gives the list [a, b], which produces a statement
            // with two placeholders below.
            List<String> publishIdList =  JSONArray.parseArray(publishIds, String.class);

            // 删除临时发布表中的数据
            String sql = "DELETE FROM APP_ACT_KMS_PUBLISH WHERE ID IN (" ;
            List<String> params = new ArrayList<>();
            for (String publishId : publishIdList) {
                sql = sql + "?,";
                params.add(publishId);
            }
            // 没有发布id时不执行删除，避免生成无效的 IN 语句
            if (!params.isEmpty()) {
                // Trimming the trailing comma closes the list: for two ids the text ends "IN (?,?"
                // before ")" is added. params supplies the ids in the same order as the
                // placeholders.
                sql = sql.substring(0, sql.length()-1);
                sql = sql + ")";
                DBSql.update(sql, params.toArray());
            }

            // 删除发布缓存内对应的数据
            for (String publishId  : publishIdList) {
                // Each id is also removed from the cache, separately from the database delete, so
                // the stored entries and the cached entries for these ids are both cleared.
                PublishCache.getCache().remove(publishId);
            }
        }
        return true;
    }
}
