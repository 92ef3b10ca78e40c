/*
 * Deletes a stream comment when the session user may do so. Call loads the comment and its stream
 * item, and allows deletion for a team manager or for the comment's creator. After the delete it
 * returns the stream item as JSON under "streamOld".
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkStreamCache;
import com.evvalio.apps.network.cache.NetworkStreamCommentCache;
import com.evvalio.apps.network.model.NetworkStreamCommentModel;
import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteStreamComment implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeleteStreamComment.class);

    /**
     * 删除动态信息评论接口
     */
    @Meta(parameter = {
            "name: 'commentId', required: true, desc: '评论信息ID'",
    })

    public ResponseObject call(Map<String, Object> params) {
        if (params == null) {
            return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
        }
        String sid = params.get("sid").toString();
        UserContext ctx = UserContext.fromSessionId(sid);
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            String commentId = (String) params.get("commentId");
            // An unknown comment id ends the call with an error before any permission check.
            NetworkStreamCommentModel comment = NetworkStreamCommentCache.getModel(commentId);
            if (comment == null) {
                ro.err("信息未找到");
                return ro;
            }
            NetworkStreamModel stream = NetworkStreamCache.getModel(comment.getStreamId());
            // Deletion is allowed for a team manager of the stream's team, or for the user who
            // wrote the comment; anyone else gets an error and nothing is removed.
            boolean isTeamManager = NetworkDataUtil.isTeamManager(stream.getId(), ctx.getUID());
            if (isTeamManager || ctx.getUID().equals(comment.getCreateUserId())) {
                NetworkStreamCommentCache.removeById(commentId);
            } else {
                ro.err("无操作权限");
                return ro;
            }
            // The stream is serialized after the removal, so the returned JSON reflects the
            // comment being gone.
            ro.put("streamOld", NetworkDataUtil.stream2JSONOfOriginal(stream, ctx));
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro.err(e.getMessage());
        }

        return ro;
    }
}
