/*
 * Exposes a process service task that sends a system notification through the platform
 * Notification API. sendMessage converts the sender and recipients to user ids and expands
 * at-expressions against the injected process execution context when one is present. It then
 * defaults the level and reports the outcome as a string code.
 */
package com.evvalio.apps.notification.service;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.servicetask.HelperService;
import com.evvalio.bpms.bpmn.engine.servicetask.MappingField;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import javax.annotation.Resource;

public class NotificationService extends HelperService {
    @Resource
    private ProcessExecutionContext pec;

    public NotificationService() {
        super();
        this.setDescription("基于Notification API的系统消息发送服务");
    }


    /**
     * Exceptions thrown while sending become "-1". Exceptions from the user id lookup or the
     * at-expression steps, which run before the try, still propagate.
     */
    @MappingField(title = "通知状态", desc = "成功返回0，失败返回-1")
    public String sendMessage(@MappingField(title = "发送人账户", desc = "合法的AWS登录账户")
                                      String sender,
                              @MappingField(title = "接收人账户", desc = "一个或多个合法的AWS登录账户（多个使用空格隔开）", notNull = true)
                                      String to,
                              @MappingField(title = "消息内容", desc = "最长2000字符，不支持HTML语法", notNull = true)
                                      String content,
                              @MappingField(title = "消息类型", desc = "支持info/error/warning三种类型，默认为info")
                                      String level) {

        String ok = "0";
        String err = "-1";

        if (!UtilString.isEmpty(sender)) {
            // Account lists go through getUserIds first and then through getAt, so at-expressions
            // are evaluated on the already converted value.
            sender = this.getAt(SDK.getORGAPI().getUserIds(sender));
        }

        if (!UtilString.isEmpty(to)) {
            to = this.getAt(SDK.getORGAPI().getUserIds(to));
        }

        // An empty or null level falls back to "info" before sending.
        if (UtilString.isEmpty(level)) level = "info";

        try {
            boolean bl = SDK.getNotificationAPI().sendMessage(sender, to, this.getAt(content), level);
            return (bl ? ok : err);
        } catch (Throwable e) {
            return err;
        }
    }

    /**
     * 简单对接当前流程内支持的At标签
     */
    private String getAt(String at) {
        // Without an execution context the text is returned unchanged.
        return pec == null ? at : pec.execAtScript(at);
    }
}
