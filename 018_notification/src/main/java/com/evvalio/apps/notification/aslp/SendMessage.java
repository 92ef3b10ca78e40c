/*
 * Stores a notification message from a registered app for one or more receivers and returns the
 * new message ids under "ids". It first looks up the profile the app registered under the given
 * system name and rejects the request if there is none. When that profile's configuration is
 * closed, it answers with a warning instead. A space in the target string sends the message to the
 * DAO's batch insert, which returns the ids. Otherwise only the part before the first "|" is kept,
 * the message gets a fresh UUID and it is inserted once.
 */
package com.evvalio.apps.notification.aslp;

import com.evvalio.apps.notification.cache.NotificationCfgCache;
import com.evvalio.apps.notification.dao.NotificationMessageDao;
import com.evvalio.apps.notification.extend.NotificationAppManager;
import com.evvalio.apps.notification.extend.NotificationAppProfile;
import com.evvalio.apps.notification.model.NotificationCfgModel;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UUIDGener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SendMessage implements ASLP {

    @Override
    @Meta(parameter = {"name:'sender',required:false,desc:'发送人登录账户'",
            "name:'targetIds',required:true,desc:'接收人账户，多个用空格隔开'",
            "name:'content',required:true,desc:'消息内容，一个由开发者定义和识别的消息或JSON串，最长2000字符'",
            "name:'level',required:false,desc:'支持info/error/warning三种类型,默认为info'",
            "name:'systemName',required:true,desc:'系统名称，必须与注册申请时的系统名称一致'",
            "name:'sourceId',required:false,desc:'来源ID，例如动态ID'",
            "name:'toMobile',required:false,desc:'是否向移动端设备发送,默认值为true'"})
    public ResponseObject call(Map<String, Object> params) {

        AppContext app = (AppContext) params.get("caller");
        String sender = (String) params.get("sender");
        String targetIds = (String) params.get("targetIds");
        String content = (String) params.get("content");
        String level = (String) params.get("level");
        String systemName = (String) params.get("systemName");
        // Mobile delivery defaults to true; when the key is present its value must be a Boolean,
        // and a present null throws on unboxing.
        boolean toMobile = true;
        if (params.containsKey("toMobile")) {
            toMobile = (Boolean) params.get("toMobile");
        }
        // A missing source id is stored as an empty string rather than null.
        String sourceId = (params.get("sourceId") == null) ? "" : params.get("sourceId").toString();

        // Look up the registered profile.
        NotificationAppProfile profile = NotificationAppManager.getProfile(app.getId(), systemName);
        if (profile == null) return ResponseObject.newErrResponse().err("未找到注册信息");
        // Check the configuration.
        NotificationCfgModel cfg = NotificationCfgCache.getModel(profile.getId());
        // A missing configuration counts as open; only an existing closed one stops the send.
        if (cfg != null && cfg.isClose()) return ResponseObject.newWarnResponse().warn("消息通知服务已暂停");
        // Verify pass, insert a message.
        NotificationMessageModel message = new NotificationMessageModel();
        message.setAppId(app.getId());
        message.setNotifyContent(content);
        message.setNotifyLevel(level);
        message.setOwnerId(sender);
        message.setTargetId(targetIds);
        message.setRegisterId(profile.getId());
        message.setSourceId(sourceId);
        // The space test runs before the "|" test, so "a|x b" goes to the batch insert whole,
        // while "a|x" alone is cut to "a".
        if (message.getTargetId().indexOf(" ") > -1) {
            // Several space-separated targets, insert one message each.
            List<String> ids = new NotificationMessageDao().insertBatch(message, toMobile);
            return ResponseObject.newOkResponse().put("ids", ids);
        } else {
            if (message.getTargetId().contains("|")) {
                // Get the first target.
                message.setTargetId(message.getTargetId().split("\\|")[0]);
            }
            List<String> ids = new ArrayList<String>();
            // The id is set here, before the insert, so the same value can be returned in the
            // response list after the DAO call.
            message.setId(UUIDGener.getUUID());
            new NotificationMessageDao().insert(message, toMobile);
            ids.add(message.getId());
            return ResponseObject.newOkResponse().put("ids", ids);
        }
    }
}
