// Stand-in for the platform: the input and output scripts of a data service. No script engine is here:
// the input is the message's payload as JSON, and the output is the payload as the connector made it.
package com.evvalio.messaging.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.messaging.Message;

public class CodeExecutor {
    private final CCModel ds;

    private CodeExecutor(CCModel ds) {
        this.ds = ds;
    }

    public static CodeExecutor getExecutor(CCModel ds) {
        return new CodeExecutor(ds);
    }

    /** the input of the data service: a copy of the payload as JSON */
    public static JSONObject execInputJson(Message<?> message) {
        JSONObject json = JSON.parseObject(JSON.toJSONString(message.getPayload()), Feature.OrderedField);
        return json == null ? new JSONObject() : json;
    }

    public Object execOutput(Message<?> message) {
        return message.getPayload();
    }
}
