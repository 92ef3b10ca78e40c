// Stand-in for an outside library that is not served: a plain Base64 decoder (it hands on to java.util.Base64).
package jpack.util;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {
    /** the bytes of the Base64 text; line breaks and blanks are skipped */
    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(s == null ? "" : s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
