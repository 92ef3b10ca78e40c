// Stand-in for the platform: reads a file of a file repository (the DC context's file on disk under the data
// folder) and writes one through the repository's processor (uploadReady, then uploadSuccess), as an upload
// from the browser would.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.bpms.server.fs.dc.DCStoreUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DCAPI {

    /** the file's content, or null when the repository has no such file */
    public InputStream read(DCContext dc) {
        try {
            return DCStoreUtil.read(dc);
        } catch (IOException e) {
            return null;
        }
    }

    /** false when the processor refuses the file or it cannot be written */
    public boolean write(InputStream data, DCContext dc) {
        try {
            String cls = dc.getDCProfile() == null ? null : dc.getDCProfile().getProcessorClass();
            FileProcessorListener processor = cls == null ? new AbstFileProcessor()
                    : (FileProcessorListener) Class.forName(cls).getDeclaredConstructor().newInstance();
            Map<String, Object> param = new HashMap<>();
            param.put("DCContext", dc);
            param.put("data", data);
            boolean ok = processor.uploadReady(param);
            if (ok) {
                // the platform keeps the file once the processor is ready for it (a processor may not write it itself)
                if (!new java.io.File(dc.getFilePath()).exists()) {
                    com.evvalio.bpms.server.fs.dc.DCStoreUtil.write(dc, data);
                }
                if (dc.getDCMessage() == null) {
                    dc.setDCMessage("ok", "");
                }
                processor.uploadSuccess(param);
            }
            return ok;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            return false;
        }
    }

    public com.evvalio.apps.resource.plugin.profile.DCPluginProfile getDCProfile(String appId, String repositoryName) {
        return com.evvalio.bpms.server.fs.dc.DCProfileManager.getDCProfile(appId, repositoryName);
    }

    public void copyDCFile(com.evvalio.bpms.server.fs.DCContext source, com.evvalio.bpms.server.fs.DCContext target) {
        com.evvalio.bpms.server.fs.dc.DCUtil.copyDCFile(source, target);
    }
}
