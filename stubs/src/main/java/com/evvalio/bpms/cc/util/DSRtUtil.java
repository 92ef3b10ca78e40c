// Stand-in for the platform: the run-time of a data service. A call names the data service (a model of
// SYS_CC_MODEL whose properties hold the designer's nodes; the second node is the connector's node with
// its optype, sql, connector, schemas and lines) and the payload; the message carries the model in the
// header "dsModel".
package com.evvalio.bpms.cc.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.ds.schema.OutputPage;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.exception.CCException;
import com.evvalio.messaging.Message;
import com.evvalio.messaging.util.MessagingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSRtUtil {
    /**
     * the message of an ASLP call: the parameter "message" is a Message, or the JSON text
     * {"dsId":"..","payload":{"parameters":{..},"page":{"index":1,"size":10}}} of an HTTP call
     */
    public static Message<?> getMessage(Map<String, Object> params) {
        Object m = params.get("message");
        if (m instanceof Message) {
            return (Message<?>) m;
        }
        JSONObject json = JSON.parseObject(String.valueOf(m));
        CCModel ds = CCDataServiceUtil.getDataServiceModel(json.getString("dsId"));
        if (ds == null) {
            throw new CCException("数据服务[" + json.getString("dsId") + "]不存在");
        }
        Message<Object> message = MessagingUtil.create(toJava(json.get("payload")));
        message.setHeader("dsModel", ds);
        return message;
    }

    /** JSON objects and arrays as HashMap and ArrayList, as a Java caller passes them */
    private static Object toJava(Object v) {
        if (v instanceof JSONObject) {
            Map<String, Object> m = new HashMap<>();
            ((JSONObject) v).forEach((k, x) -> m.put(k, toJava(x)));
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            ((JSONArray) v).forEach(x -> l.add(toJava(x)));
            return l;
        }
        return v;
    }

    public static CCModel getDsModel(Message<?> message) {
        return (CCModel) message.getHeader("dsModel");
    }

    /** the connector that the data service's node names */
    public static CCModel getConnector(Message<?> message) {
        CCModel connector = CCCache.getInstance().getModel(getDSNode(getDsModel(message)).getString("connector"));
        if (connector == null) {
            throw new CCException("数据服务的连接器不存在");
        }
        return connector;
    }

    /** the connector's node of the data service (the second of its nodes), or null */
    public static JSONObject getDSNode(CCModel ds) {
        if (ds == null || ds.getProperties() == null) {
            return null;
        }
        JSONArray nodes = JSON.parseObject(ds.getProperties(), Feature.OrderedField).getJSONArray("nodes");
        return nodes == null || nodes.size() < 2 ? null : nodes.getJSONObject(1);
    }

    /** the data service's output schema: the connector's result, the page (for a collection) and the timings */
    public static String commonSchema(JSONObject schema, boolean collection) {
        JSONObject s = new JSONObject(true);
        s.putAll(schema);
        if (collection) {
            s.put("page", JSON.parseObject("{\"type\":\"object\",\"properties\":{\"total\":{\"type\":\"integer\"}}}"));
        }
        s.put("sla", JSON.parseObject("{\"type\":\"object\",\"properties\":{\"inTimes\":{\"type\":\"integer\"},"
                + "\"outTimes\":{\"type\":\"integer\"},\"totalTimes\":{\"type\":\"integer\"}}}", Feature.OrderedField));
        return s.toJSONString();
    }

    public static String getConnectorDriverType(String connectorId) {
        return BOUtil.getDruidDbType(connectorId);
    }
}
