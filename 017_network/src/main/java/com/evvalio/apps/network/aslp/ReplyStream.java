/*
 * Adds a reply to an information stream. It builds a comment model from the message and the
 * session, stores it with NetworkStreamCommentCache.putModel, notifies the stream's creator, and
 * returns the new comment's ID as "streamCommentId". The comment is stored before the stream is
 * loaded, so a failure in the notification steps leaves the comment saved while the response
 * carries an error.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkStreamCache;
import com.evvalio.apps.network.cache.NetworkStreamCommentCache;
import com.evvalio.apps.network.model.NetworkStreamCommentModel;
import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.notification.NetworkNotification;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplyStream implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReplyStream.class);

    @Meta(parameter = {"name: 'message', required: true, desc: '消息内容'",
            "name: 'streamId', required: true, desc:'消息流ID'"})
    @Override
    public ResponseObject call(Map<String, Object> params) {
        if (params == null) {
            return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            // The caller AppContext supplies the device type. If it is absent, getName throws
            // before anything is stored.
            AppContext app = (AppContext) params.get("caller");
            String sid = params.get("sid").toString();
            String message = params.get("message").toString();
            String streamId = params.get("streamId").toString();
            UserContext ctx = UserContext.fromSessionId(sid);
            ORGAPI orgApi = SDK.getORGAPI();
            // 保存信息内容
            NetworkStreamCommentModel model = new NetworkStreamCommentModel();
            // A fresh UUID is used on each call, so two identical replies become two separate
            // comments.
            model.setId(UUIDGener.getUUID());
            model.setStreamId(streamId);
            model.setCommentId("");
            model.setCommentContent(message);
            model.setCommentType("3");
            model.setAttached("0");
            model.setIpAddress(ctx.getClientIP());
            model.setDeviceType(app.getName());
            model.setCreateUserId(ctx.getUID());
            model.setCreateUserName(ctx.getUserName());
            model.setCreateTime(new Timestamp(System.currentTimeMillis()));
            NetworkStreamCommentCache.putModel(model);
            //添加通知信息
            NetworkNotification networkNotification = new NetworkNotification();
            NetworkStreamModel stream = NetworkStreamCache.getModel(streamId);
            // The stream content is a JSON string whose "content" field is quoted after the reply.
            // For example, alias "A", message "ok" and content "hi" give "A回复了你的动态：ok //hi".
            JSONObject json = JSONObject.parseObject(stream.getStreamContent());
            JSONObject contentJson = new JSONObject();
            contentJson.put("streamId", streamId);
            contentJson.put("streamCommentId", model.getId());
            contentJson.put("data", orgApi.getUserAliasNames(ctx.getUID()) + "回复了你的动态：" + message +
                    " //" + json.getString("content"));
            //消息发通知给自己，就不通知了
            if(!stream.getCreateUserId().equals(ctx.getUID())) {
				networkNotification.dynamicNotification(ctx.getUID(), stream.getCreateUserId(), contentJson, "info",
	            model.getId());
            }  
            //返回评论ID
            ro.put("streamCommentId", model.getId());
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro.err(e.getMessage());
        }
        return ro;
    }
}
