// Stand-in for the platform: a file with its text read as UTF-8.
package com.evvalio.bpms.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UtilFile extends File {
    public UtilFile(String path) {
        super(path);
    }

    public String readStrUTF8() {
        try {
            return new String(Files.readAllBytes(toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
