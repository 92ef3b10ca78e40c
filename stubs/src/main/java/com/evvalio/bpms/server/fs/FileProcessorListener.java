// Stand-in for the platform: the events of a file repository's processor.
package com.evvalio.bpms.server.fs;

import java.io.InputStream;
import java.util.Map;

public interface FileProcessorListener {
    boolean uploadReady(Map<String, Object> param) throws Exception;

    void uploadSuccess(Map<String, Object> param);

    InputStream downloadContent(Map<String, Object> param) throws Exception;

    void downloadComplete(Map<String, Object> param);
}
