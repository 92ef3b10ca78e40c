// Stand-in for the platform: reads a file of a file repository.
package com.evvalio.bpms.server.fs.file;

import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCStoreUtil;

import java.io.IOException;
import java.io.InputStream;

public class ReadDCFile {
    private static final ReadDCFile INSTANCE = new ReadDCFile();

    public static ReadDCFile getInstance() {
        return INSTANCE;
    }

    public InputStream read(DCContext context) throws IOException {
        return DCStoreUtil.read(context);
    }
}
