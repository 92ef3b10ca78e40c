/*
 * Reports whether a stream item is anonymous by asking NetworkDataUtil.isAnonymousByStreamId and
 * returning the flag under "isAnonymous". Any exception is turned into an error response.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 检查动态信息是否设置为匿名
 */
public class IsAnonymousByStreamId implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(IsAnonymousByStreamId.class);

    /**
     * 检查动态信息是否设置为匿名
     */
    @Meta(parameter = {
            "name: 'streamId', required: true, desc:'信息流ID'",
    })

    public ResponseObject call(Map<String, Object> params) {
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            // A null params map throws here and is turned into an error response by the catch.
            String streamId = (String) params.get("streamId");
            boolean isAnonymous = NetworkDataUtil.isAnonymousByStreamId(streamId);
            ro.put("isAnonymous", isAnonymous);
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            // A fresh error response replaces the ok one, so a failed call never carries an
            // isAnonymous value.
            ro = ResponseObject.newErrResponse();
            ro.err(e.getMessage());
        }
        return ro;
    }
}
