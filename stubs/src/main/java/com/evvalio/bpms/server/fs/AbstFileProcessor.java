// Stand-in for the platform: the base of a file repository's processor. By default an upload is
// written as it comes and a download reads the file (DCAPI).
package com.evvalio.bpms.server.fs;

import com.evvalio.sdk.local.SDK;

import java.io.InputStream;
import java.util.Map;

public class AbstFileProcessor implements FileProcessorListener {
    public boolean uploadReady(Map<String, Object> param) throws Exception {
        return SDK.getDCAPI().write((InputStream) param.get("data"), (DCContext) param.get("DCContext"));
    }

    public void uploadSuccess(Map<String, Object> param) {
    }

    public InputStream downloadContent(Map<String, Object> param) throws Exception {
        return SDK.getDCAPI().read((DCContext) param.get("DCContext"));
    }

    public void downloadComplete(Map<String, Object> param) {
    }
}
