// Stand-in for the platform: stream helpers (copying).
package com.evvalio.bpms.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UtilIO {
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}
