/*
 * Reads and writes files held by the platform's DC file service. Each dcContextTo method checks
 * the context and file existence, then opens a stream through SDK.getDCAPI(). It hands the stream
 * to the matching inputStreamTo converter and closes it quietly in a finally block, so callers
 * never manage the stream. Read and parse failures are logged and reported as null rather than
 * thrown, and write stores a string as UTF-8.
 */
package com.evvalio.apps.coe.pal.util;

import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.Base64;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoeDcUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(CoeDcUtil.class);

    /**
     * Returns null both when the file is absent and when its content is not a JSON array.
     */
    public static JSONArray dcContextToJa(DCContext dcContext) {
        if (dcContext == null || !dcContext.existFile()) {
            return null;
        }
        InputStream read = SDK.getDCAPI().read(dcContext);
        try {
            return CoeDcUtil.inputStreamToJa(read);
        } finally {
            IOUtils.closeQuietly(read);
        }
    }

    public static JSONObject dcContextToJo(DCContext dcContext) {
        if (dcContext == null || !dcContext.existFile()) {
            return null;
        }
        InputStream read = SDK.getDCAPI().read(dcContext);
        try {
            return CoeDcUtil.inputStreamToJo(read);
        } finally {
            IOUtils.closeQuietly(read);
        }
    }

    /**
     * Unlike the other readers, this one returns an empty string for a missing context or file,
     * while a read failure still yields null.
     */
    public static String dcContextToString(DCContext dcContext) {
        if (dcContext == null || !dcContext.existFile()) {
            return "";
        }
        InputStream read = SDK.getDCAPI().read(dcContext);
        try {
            return CoeDcUtil.inputStreamToString(read);
        } finally {
            IOUtils.closeQuietly(read);
        }
    }

    public static byte[] dcContextToByte(DCContext dcContext) {
        if (dcContext == null || !dcContext.existFile()) {
            return null;
        }
        InputStream read = SDK.getDCAPI().read(dcContext);
        try {
            return CoeDcUtil.inputStreamToByte(read);
        } finally {
            IOUtils.closeQuietly(read);
        }
    }

    /**
     * Encodes the file bytes and always labels them as a PNG data URI, whatever the stored
     * content; a missing file yields null.
     */
    public static String dcContextToBase64(DCContext dcContext) {

        byte[] bytes = CoeDcUtil.dcContextToByte(dcContext);
        if (bytes == null) {
            return null;
        }

        byte[] encode = Base64.encode(bytes);

        return "data:image/png;base64," + new String(encode, StandardCharsets.UTF_8);
    }

    /**
     * Parse failures are logged together with the full text and turned into null.
     */
    public static JSONArray inputStreamToJa(InputStream inputStream) {
        String text = CoeDcUtil.inputStreamToString(inputStream);
        try {
            return JSONArray.parseArray(text);
        } catch (Exception e) {
            LOGGER.error("inputStream[{}]格式不正确，转换JSONArray[失败]", text, e);
        }
        return null;
    }

    public static JSONObject inputStreamToJo(InputStream inputStream) {
        String text = CoeDcUtil.inputStreamToString(inputStream);
        try {
            return JSON.parseObject(text);
        } catch (Exception e) {
            LOGGER.error("inputStream[{}]格式不正确，转换JSONObject[失败]", text, e);
        }
        return null;
    }

    /**
     * Reads the whole stream as UTF-8; the caller owns and closes the stream.
     */
    public static String inputStreamToString(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return null;
    }

    public static byte[] inputStreamToByte(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            return IOUtils.toByteArray(inputStream);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Encodes the text as UTF-8 and returns the DC API's write result; null text or a null context
     * returns false without writing.
     */
    public static boolean write(String define, DCContext dcContext) {
        if (define == null || dcContext == null) {
            return false;
        }
        InputStream inputStream = new ByteArrayInputStream(define.getBytes(StandardCharsets.UTF_8));
        return SDK.getDCAPI().write(inputStream, dcContext);
    }

}
