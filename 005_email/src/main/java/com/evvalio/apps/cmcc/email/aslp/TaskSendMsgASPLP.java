/*
 * ASLP entry point that looks up a task instance by id and resolves its target user through
 * UserCache. It sends that user a to-do notice by email and by SMS, each only when the matching
 * contact field is non-empty. A missing task or user gives an error response; otherwise the OK
 * response says which channels were tried.
 */
package com.evvalio.apps.cmcc.email.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

/**
 * 针对任务发送邮件、短信接口
 */
public class TaskSendMsgASPLP implements ASLP {

    @Meta(parameter = {"name:'taskInstId',required:true,desc:'任务实例ID'"})
    public ResponseObject call(Map<String, Object> params) {
        String taskInstId = (String) params.get("taskInstId");
        // An empty id skips the lookup and falls into the same error as an unknown id.
        TaskInstance task = UtilString.isEmpty(taskInstId) ? null : SDK.getTaskAPI().getInstanceById(taskInstId);
        if (task == null) {
            return ResponseObject.newErrResponse("任务实例不存在");
        }
        // 任务办理人
        UserModel user = UserCache.getModel(task.getTarget());
        if (user == null) {
            return ResponseObject.newErrResponse("任务办理人不存在");
        }
        String content = "您有一个新的待办任务：" + task.getTitle();
        boolean mail = !UtilString.isEmpty(user.getEmail());
        if (mail) {
            // Email goes out asynchronously with the task title as subject; the first and third
            // arguments are passed empty.
            SDK.getNotificationAPI().sendEMailAsync("", user.getEmail(), "", task.getTitle(), content);
        }
        boolean sms = !UtilString.isEmpty(user.getMobile());
        if (sms) {
            SDK.getNotificationAPI().sendSMS(user.getMobile(), content);
        }
        // mail and sms only record whether a send was attempted, not whether it was delivered.
        return ResponseObject.newOkResponse().put("mail", mail).put("sms", sms);
    }
}
