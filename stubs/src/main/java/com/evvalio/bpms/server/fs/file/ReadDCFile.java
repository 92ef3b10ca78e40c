// Stand-in for the platform: reads a file of a file repository (DC) from disk.
package com.evvalio.bpms.server.fs.file;

import com.evvalio.bpms.server.fs.DCContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ReadDCFile {
    private static final ReadDCFile INSTANCE = new ReadDCFile();

    public static ReadDCFile getInstance() {
        return INSTANCE;
    }

    /** the file's content, or null when it does not exist */
    public InputStream read(DCContext dc) {
        File f = new File(dc.getFilePath());
        try {
            return f.isFile() ? new FileInputStream(f) : null;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** copies the file's content to the stream; false when it does not exist */
    public boolean read(java.io.OutputStream out, DCContext dc) throws java.io.IOException {
        try (InputStream in = read(dc)) {
            if (in == null) {
                return false;
            }
            in.transferTo(out);
            return true;
        }
    }
}
