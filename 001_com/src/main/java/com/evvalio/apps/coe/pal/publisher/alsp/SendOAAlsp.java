/*
 * Takes processId, taskId and sid, resolves the process instance and task instance through the
 * SDK, opens a connection and hands all four to ProcessEndAfterEvent_new.ProcessData. Any
 * exception during the lookups or the processing is printed and becomes an error response carrying
 * its message. Otherwise the initial warning response is returned unchanged.
 */
package com.evvalio.apps.coe.pal.publisher.alsp;

import com.evvalio.apps.coe.pal.publisher.pubEvent.ProcessEndAfterEvent_new;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.util.Map;

/**
 * 接口
 */
public class SendOAAlsp implements ASLP {

    @Meta(parameter = {"name:'processId',required:true,desc:'流程ID'", "name:'taskId',required:true,desc:'任务ID'", "name:'sid',required:true,desc:'用户会话ID'"})
    @Override
    public ResponseObject call(Map<String, Object> inputValues) {
        ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
        try {
            //获取参数
            String processId = String.valueOf(inputValues.get("processId"));//流程id
            String taskId = String.valueOf(inputValues.get("taskId"));//任务id
            String sid = String.valueOf(inputValues.get("sid"));//会话id
            ProcessEndAfterEvent_new processEndAfterEventNew = new ProcessEndAfterEvent_new();
            // If either lookup throws, control reaches the catch before DBSql.open runs, so no
            // connection is opened on that path.
            ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processId);
            TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(taskId);
            // This connection is opened inside the try, after both lookups, and no finally block
            // closes it in this method. Ownership passes to ProcessData.
            Connection conn = DBSql.open();
            processEndAfterEventNew.ProcessData(instanceById,taskInstance,conn,sid);
        } catch (Exception e) {
            e.printStackTrace();
            ro = ResponseObject.newErrResponse(e.getMessage());
        }
        return ro;
    }
}
