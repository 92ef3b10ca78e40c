// Stand-in for the platform: the answer of a command or ASLP: result (ok/warn/error), msg and data, sent as JSON.
package com.evvalio.bpms.commons.mvc.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResponseObject {
    public static final String SUCCESS = "ok";
    public static final String WARNING = "warning";
    public static final String ERROR = "error";

    private String result;
    private String msg;
    /** a LinkedHashMap as the answer is built, the JSONObject of an answer that parse read */
    private Map<String, Object> data = new LinkedHashMap<>();
    private String errorCode;
    /** a data value that is not a map (a list, a text), sent as the whole data */
    private Object dataValue;

    private ResponseObject(String result, String msg) {
        this.result = result;
        this.msg = msg == null ? "" : msg;
    }

    public static ResponseObject newOkResponse() {
        return new ResponseObject(SUCCESS, "");
    }

    public static ResponseObject newOkResponse(String msg) {
        return new ResponseObject(SUCCESS, msg);
    }

    public static ResponseObject newErrResponse() {
        return new ResponseObject(ERROR, "");
    }

    public static ResponseObject newErrResponse(String msg) {
        return new ResponseObject(ERROR, msg);
    }

    public static ResponseObject newWarnResponse() {
        return new ResponseObject(WARNING, "");
    }

    public static ResponseObject newWarnResponse(String msg) {
        return new ResponseObject(WARNING, msg);
    }

    /** reads the JSON that toString wrote */
    public static ResponseObject parse(String json) {
        JSONObject o = JSON.parseObject(json);
        ResponseObject ro = new ResponseObject(o.getString("result"), o.getString("msg"));
        Object d = o.get("data");
        if (d instanceof JSONObject) {
            ro.data = (JSONObject) d;
        } else {
            ro.dataValue = d;
        }
        return ro;
    }

    public ResponseObject put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public Object get(String key) {
        return data.get(key);
    }

    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    public Map<String, Object> getData() {
        return data;
    }

    /** the data converted to a type (a list answer as a JSONArray) */
    public <T> T getData(Class<T> type) {
        return com.alibaba.fastjson.util.TypeUtils.castToJavaBean(JSON.toJSON(dataValue != null ? dataValue : data), type);
    }

    public ResponseObject ok(String msg) {
        return result(SUCCESS, msg);
    }

    /** marks the answer as an error, keeping its msg */
    public ResponseObject err() {
        this.result = ERROR;
        return this;
    }

    public ResponseObject err(String msg) {
        return result(ERROR, msg);
    }

    public ResponseObject warn(String msg) {
        return result(WARNING, msg);
    }

    public ResponseObject errorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public ResponseObject msg(String msg) {
        this.msg = msg == null ? "" : msg;
        return this;
    }

    private ResponseObject result(String result, String msg) {
        this.result = result;
        return msg(msg);
    }

    public String getResult() {
        return result;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isOk() {
        return SUCCESS.equals(result);
    }

    public boolean isErr() {
        return ERROR.equals(result);
    }

    public boolean isWarn() {
        return WARNING.equals(result);
    }

    public JSONObject toJsonObject() {
        return toJSONObject();
    }

    public JSONObject toJSONObject() {
        JSONObject o = new JSONObject(true);
        o.put("result", result);
        o.put("msg", msg);
        o.put("data", dataValue != null ? dataValue : data);
        if (errorCode != null) {
            o.put("errorCode", errorCode);
        }
        return o;
    }

    /** the data of the answer as JSON */
    public String toDataString() {
        return JSON.toJSONString(dataValue != null ? dataValue : data, SerializerFeature.DisableCircularReferenceDetect);
    }

    @Override
    public String toString() {
        return JSON.toJSONString(toJSONObject(), SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
    }

    /** the data of the answer: the entries of a map; another value (a list, a text) is sent as the whole data */
    public ResponseObject setData(Object value) {
        data.clear();
        dataValue = value instanceof Map ? null : value;
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> data.put(String.valueOf(k), v));
        }
        return this;
    }

    public ResponseObject err(Throwable e) {
        return result(ERROR, e.getMessage());
    }

    public ResponseObject ok() {
        result = SUCCESS;
        return this;
    }

    public ResponseObject warn() {
        result = WARNING;
        return this;
    }
}
