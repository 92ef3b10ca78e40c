/*
 * Packs a stored file into a Base64 string and sends it, together with the session id, file name
 * and size, to another app through an ASLP call, returning that app's response; a second method
 * asks the favorites app to remove an entry by id. Each method first looks up the target app's
 * context and goes on only if it exists and is active. Exceptions thrown by the remote call become
 * an error on the returned response. An IOException while reading the file is rethrown unchecked
 * instead.
 */
package com.evvalio.apps.network.mydriver;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.file.ReadDCFile;
import com.evvalio.bpms.util.Base64;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MydriverTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(MydriverTool.class);

    /**
     * 存储
     */
    public ResponseObject storage(String sid, String fileActName, DCContext dcCtx, int fileSize) {
        // Starts as OK; later it is replaced by the remote call's response, so this instance is
        // returned directly only on the null-stream path or when the remote call throws.
        ResponseObject ro = ResponseObject.newOkResponse();

        AppAPI appAPI = SDK.getAppAPI();
        AppContext networkApp = appAPI.getAppContext("com.evvalio.apps.mydriver");
        // A missing or inactive target app returns an error before the file is opened, so no
        // stream is read in that case.
        if (networkApp == null || !SDK.getAppAPI().isActive(networkApp.getId())) {
            return ResponseObject.newErrResponse().msg(I18nRes.findValue("com.evvalio.apps.network", "未安装企业网盘"));
        }

        String fileData = "";
        // Try-with-resources closes the stream on every exit from this block, including the early
        // return when the reader yields null.
        try (InputStream is = ReadDCFile.getInstance().read(dcCtx)) {

            if (is == null) {
                LOGGER.error("network is1 is null");
                ro.err("InputStream is null");
                return ro;
            }

            ByteArrayOutputStream swapStream = new ByteArrayOutputStream();

            byte[] buff = new byte[1024]; // buff用于存放循环读取的临时数据

            int rc = 0;

            // Copies up to 1024 bytes per read until read returns -1 at end of stream; for example
            // a 2500-byte file may arrive as 1024, 1024 and 452 bytes.
            while ((rc = is.read(buff, 0, 1024)) > 0) {

                swapStream.write(buff, 0, rc);

            }

            byte[] bytedata = swapStream.toByteArray();

            // Base64 output is 4 characters per 3 input bytes, rounded up, so a 2500-byte file
            // becomes 3336 characters, and both forms are held in memory at once.
            fileData = new String(Base64.encode(bytedata));
            LOGGER.error("network fileData:" + fileData);
            LOGGER.error("network fileData:" + fileData.length());

        } catch (IOException e) {
            LOGGER.error("network 01" + e.getMessage(), e);
            // Read failures leave as an unchecked exception, not as an error response like
            // failures of the remote call further down.
            throw new RuntimeException(e);
        }


        String aslp = "aslp://com.evvalio.apps.mydriver/createMyDriverFileByData";

        Map<String, Object> params = new HashMap<>();
        try {
            params.put("sid", sid);
            params.put("fileName", fileActName);
            // fileSize is forwarded exactly as the caller gave it; it is not taken from the number
            // of bytes read.
            params.put("fileSize", fileSize);
            params.put("data", fileData);

            LOGGER.error("network params sid" + (sid == null ? "null" : "***"));
            LOGGER.error("network params fileName" + fileActName);
            LOGGER.error("network params fileSize" + fileSize);
            LOGGER.error("network callASLP" + aslp);

            // The remote app's response replaces ro entirely, so the caller sees its status,
            // message and data unchanged.
            ro = appAPI.callASLP(networkApp, aslp, params);
            LOGGER.error("network after call" + ro.toDataString());
            if (ro.isErr()) {
                // Remote error messages are also written against the target app through
                // AppsLogger.
                AppsLogger.err(networkApp, ro.getMsg());
                LOGGER.error("network:" + ro.getMsg());
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // If callASLP throws, ro is still the OK instance created at the top, and it is
            // switched to an error carrying the exception message.
            ro.err(e.getMessage());
        }
        LOGGER.error("network：" + ro.toDataString());
        return ro;
    }

    /**
     * 取消收藏
     */
    public ResponseObject unfavorite(String commentId) {
        ResponseObject ro = ResponseObject.newOkResponse();

        AppAPI appAPI = SDK.getAppAPI();
        AppContext favoriteApp = appAPI.getAppContext("com.evvalio.apps.favorite");
        AppContext networkApp = appAPI.getAppContext("com.evvalio.apps.network");
        if (favoriteApp == null || !SDK.getAppAPI().isActive(favoriteApp.getId())) {
            // An absent or inactive favorites app ends here with the untouched OK response, so the
            // caller gets success with no call made.
            return ro;
        }

        String aslp = "aslp://com.evvalio.apps.favorite/unfavorite";

        Map<String, Object> params = new HashMap<>();
        try {
            params.put("id", commentId);

            // The call is made with the network app's context as caller, while the address names
            // the favorites app's unfavorite endpoint.
            ro = appAPI.callASLP(networkApp, aslp, params);

            if (ro.isErr()) {
                AppsLogger.err(networkApp, ro.getMsg());
            }
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro.err(e.getMessage());
        }
        return ro;
    }

}
