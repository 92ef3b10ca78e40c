// Stand-in for the platform: Base64 of UTF-8 text.
package com.evvalio.bpms.bpmn.modeler.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util {
    /** the UTF-8 text of a Base64 value; null stays null */
    public static String base64Decoder(String value) {
        return value == null ? null : new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
