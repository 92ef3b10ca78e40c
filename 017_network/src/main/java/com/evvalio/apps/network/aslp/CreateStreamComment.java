/*
 * Handles a request to post a comment on a stream item for the session user, wrapping the result
 * in a ResponseObject. Call reads the session id, decodes the comment text and fills unset source
 * fields with empty strings. Unset IP address and device type fields come from the session
 * context. It then passes everything to NetworkWeb.saveNetworkStreamComment and returns that
 * call's response. Any exception after the session lookup becomes an error on the returned
 * response.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.web.NetworkWeb;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.net.URLDecoder;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateStreamComment implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateStreamComment.class);

    /**
     * 发布动态信息评论接口
     */
    @Meta(parameter = {
            "name: 'streamId', required: true, desc: '动态信息ID'",
            "name: 'teamId', required: false, desc: '小组ID'",
            "name: 'commentId', required: false, desc: '评论信息ID'",
            "name: 'commentContent', required: true, desc: '评论内容'",
            "name: 'commentType', required: true, desc: '评论类型'",
            "name: 'sourceAppId', required: false, desc:'信息流来自，如com.evvalio.apps.coe.pal'",
            "name: 'sourceType', required: false, desc:'信息流来源，如CoE.PAL.Designer、CoE.BPA'",
            "name: 'sourceId', required: false, desc:'来源ID，如流程图Id'",
            "name: 'ipAddress', required: false, desc:'IP地址'",
            "name: 'deviceType', required: false, desc:'设备名称'"
    })

    public ResponseObject call(Map<String, Object> params) {
        // A null map is rejected up front, since every later step reads from it.
        if (params == null) {
            return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
        }
        // The sid is read outside the try block, so a missing sid raises out of call rather than
        // becoming an error response.
        String sid = params.get("sid").toString();
        UserContext ctx = UserContext.fromSessionId(sid);
        ResponseObject result = ResponseObject.newOkResponse();
        try {
            String streamId = (String) params.get("streamId");
            String teamId = (String) params.get("teamId");
            String commentId = (String) params.get("commentId");
            String commentContent = (String) params.get("commentContent");
            // A missing commentContent makes decode throw, which the catch turns into an error
            // response.
            commentContent = URLDecoder.decode(commentContent, "UTF-8"); // 对评论内容进行URL解码
            String commentType = params.get("commentType").toString();
            // 扩展属性
            String sourceAppId = params.get("sourceAppId") == null ? "" : params.get("sourceAppId").toString();
            String sourceType = params.get("sourceType") == null ? "" : params.get("sourceType").toString();
            String sourceId = params.get("sourceId") == null ? "" : params.get("sourceId").toString();
            // IP address and device type fall back to the session's client values rather than to
            // empty strings.
            String ipAddress = params.get("ipAddress") == null ? ctx.getClientIP() : params.get("ipAddress").toString();
            String deviceType = params.get("deviceType") == null ? ctx.getDeviceType() : params.get("deviceType").toString();
            NetworkWeb web = new NetworkWeb(ctx);
            // Types "1" and "2" replace the decoded text with a fixed like or favourite label, so
            // the client's content is ignored for them.
            if (commentType.equals("1")) {
                commentContent = "点赞";
            } else if (commentType.equals("2")) {
                commentContent = "收藏";
            }
            // The web layer's response replaces the ok response created before the try block.
            result = web.saveNetworkStreamComment(streamId, commentId, commentContent, commentType, teamId, sourceAppId, sourceType, sourceId, ipAddress, deviceType, true, "0");
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            // Errors are written onto the ok response created earlier, so the caller gets the
            // exception message.
            result.err(e.getMessage());
        }

        return result;
    }
}
