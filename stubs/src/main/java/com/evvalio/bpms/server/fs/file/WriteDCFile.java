// Stand-in for the platform: writes a file of a file repository (DC) to disk.
package com.evvalio.bpms.server.fs.file;

import com.evvalio.bpms.server.fs.DCContext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class WriteDCFile {
    private static final WriteDCFile INSTANCE = new WriteDCFile();

    public static WriteDCFile getInstance() {
        return INSTANCE;
    }

    /** writes the stream into the repository as an upload: its processor's upload events run (DCAPI.write) */
    public boolean write(InputStream in, DCContext dc) {
        return com.evvalio.sdk.local.SDK.getDCAPI().write(in, dc);
    }
}
