// Stand-in for the platform: the base of a file repository's processor. By default an upload is
// written as it comes (DCAPI.write) and a download reads the file.
package com.evvalio.bpms.server.fs;

import com.evvalio.bpms.server.fs.dc.DCStoreUtil;

import java.io.InputStream;
import java.util.Map;

public class AbstFileProcessor implements FileProcessorListener {
    /** an upload: param "DCContext" and "data" (the file's stream); false refuses it */
    public boolean uploadReady(Map<String, Object> param) throws Exception {
        DCContext context = (DCContext) param.get("DCContext");
        DCStoreUtil.write(context, (InputStream) param.get("data"));
        context.setDCMessage("ok", "");
        return true;
    }

    /** after an upload was kept: param "DCContext" */
    public void uploadSuccess(Map<String, Object> param) {
    }

    /** the content of a download (param "DCContext"), or null when there is no file */
    public InputStream downloadContent(Map<String, Object> param) throws Exception {
        return DCStoreUtil.read((DCContext) param.get("DCContext"));
    }

    public void downloadComplete(Map<String, Object> param) {
    }
}
