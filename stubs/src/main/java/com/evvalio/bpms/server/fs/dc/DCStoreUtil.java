// Stand-in for the platform: reads and writes a file of a file repository on disk.
package com.evvalio.bpms.server.fs.dc;

import com.evvalio.bpms.server.fs.DCContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DCStoreUtil {
    public static void write(DCContext context, InputStream data) throws IOException {
        File f = new File(context.getFilePath());
        f.getParentFile().mkdirs();
        Files.copy(data, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static InputStream read(DCContext context) throws IOException {
        File f = new File(context.getFilePath());
        return f.isFile() ? new FileInputStream(f) : null;
    }
}
