/*
 * When the approval task is created, this marks the publish application as "审批中". It also rewrites
 * the examine info of the application's pending publish entries to a JSON object holding this
 * process id and the status "审批中". The rewrite is applied both in APP_ACT_KMS_PUBLISH and in
 * PublishCache, so the two hold the same value.
 */
package com.evvalio.apps.kms.event.publish;

import com.evvalio.apps.kms.cache.PublishCache;
import com.evvalio.apps.kms.model.PublishModel;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.util.DBSql;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

/**
 * 审批表单创建后事件
 *
 */
public class ExaminingAfterCreate extends ExecuteListener {

    @Override
    public void execute(ProcessExecutionContext pec) throws Exception {
        // 流程实例id
        String processInstId = pec.getProcessInstance().getId();

        // 审批中
        String sql = "UPDATE BO_ACT_KMS_PUBLISH SET STATUS = '审批中' WHERE BINDID = ?";
        DBSql.update(sql, processInstId);

        JSONObject examineInfoJO1 = new JSONObject();
        examineInfoJO1.put("processInstId", processInstId);
        examineInfoJO1.put("status", "申请中");

        JSONObject examineInfoJO2 = new JSONObject();
        examineInfoJO2.put("processInstId", processInstId);
        examineInfoJO2.put("status", "审批中");


        // 修改临时发布表中的审批信息
        // 更新审批信息
        String tempPublishSql = "UPDATE APP_ACT_KMS_PUBLISH SET EXAMINEINFO =? WHERE EXAMINEINFO LIKE ?";
        // Entries are found by substring: any EXAMINEINFO text containing the process instance id
        // matches. The cache loop below applies the same test with contains.
        DBSql.update(tempPublishSql, examineInfoJO2.toString(), "%" + processInstId + "%");

        // 缓存中修改临时发布表的审批信息
        Iterator<PublishModel> publishIterator =  PublishCache.getCache().iterator();
        while (publishIterator.hasNext()) {
            PublishModel publishModel = publishIterator.next();
            if (publishModel.getExamineInfo() != null && publishModel.getExamineInfo().contains(processInstId)) {
                // 设置新的审批信息
                publishModel.setExamineInfo(examineInfoJO2.toString());

                // Putting the model back under its id stores the changed examine info in the
                // cache.
                PublishCache.getCache().put(publishModel.getId(), publishModel);
            }
        }
    }
}
