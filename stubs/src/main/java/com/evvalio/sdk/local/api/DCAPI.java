// Stand-in for the platform: writes a file into a file repository through the repository's processor
// (uploadReady, then uploadSuccess), as an upload from the browser would.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DCAPI {
    public boolean write(InputStream data, DCContext dc) throws Exception {
        String cls = dc.getDCProfile() == null ? null : dc.getDCProfile().getProcessorClass();
        FileProcessorListener processor = cls == null ? new AbstFileProcessor()
                : (FileProcessorListener) Class.forName(cls).getDeclaredConstructor().newInstance();
        Map<String, Object> param = new HashMap<>();
        param.put("DCContext", dc);
        param.put("data", data);
        boolean ok = processor.uploadReady(param);
        if (ok) {
            processor.uploadSuccess(param);
        }
        return ok;
    }
}
