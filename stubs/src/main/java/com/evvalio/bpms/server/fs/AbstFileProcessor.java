// Stand-in for the platform: the base of a file repository's processor.
package com.evvalio.bpms.server.fs;

import java.io.InputStream;
import java.util.Map;

public class AbstFileProcessor {
    /** before an upload is kept: param "DCContext" and "data" (the file's stream); false refuses it */
    public boolean uploadReady(Map<String, Object> param) {
        return true;
    }

    /** after an upload was kept: param "DCContext" */
    public void uploadSuccess(Map<String, Object> param) {
    }

    /** the content of a download (param "DCContext"), or null for the repository's file on disk */
    public InputStream downloadContent(Map<String, Object> param) throws Exception {
        return null;
    }
}
