/*
 * Opens a connection, reads processId, taskId and sid, and resolves the matching process instance
 * and task instance through the SDK, then closes the connection in finally. Apart from a console
 * line, its result is only the response. That response is the initial warning, or an error
 * carrying the message if a lookup throws.
 */
package com.evvalio.apps.coe.pal.publisher.alsp;

import com.evvalio.apps.coe.pal.publisher.pubEvent.ProcessEndAfterEvent;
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
public class SendOAAslp implements ASLP {

    @Meta(parameter = {"name:'processId',required:true,desc:'流程ID'", "name:'taskId',required:true,desc:'任务ID'", "name:'sid',required:true,desc:'用户会话ID'"})
    @Override
    public ResponseObject call(Map<String, Object> inputValues) {
        ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
        // The connection is opened before the try so that the finally block can close it whichever
        // way the lookups end.
        Connection conn = DBSql.open();
        try {
            System.out.println("SendOAAslp==========");
            //获取参数
            String processId = String.valueOf(inputValues.get("processId"));//流程id
            String taskId = String.valueOf(inputValues.get("taskId"));//任务id
            String sid = String.valueOf(inputValues.get("sid"));//会话id

            ProcessEndAfterEvent processEndAfterEventNew = new ProcessEndAfterEvent();
            // A failing lookup is printed and reported as an error response rather than thrown to
            // the caller.
            ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processId);
            TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(taskId);
        } catch (Exception e) {
            e.printStackTrace();
            ro = ResponseObject.newErrResponse(e.getMessage());
        } finally {
            DBSql.close(conn);
        }
        return ro;
    }
}
