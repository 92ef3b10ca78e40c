// Stand-in for the platform: reads and writes a file of a file repository (the DC context's file on disk under the data folder).
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.server.fs.DCContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DCAPI {

    /** the file's content, or null when the repository has no such file */
    public InputStream read(DCContext dc) {
        File f = new File(dc.getFilePath());
        try {
            return f.isFile() ? new FileInputStream(f) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public boolean write(InputStream data, DCContext dc) {
        File f = new File(dc.getFilePath());
        f.getParentFile().mkdirs();
        try {
            Files.copy(data, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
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
