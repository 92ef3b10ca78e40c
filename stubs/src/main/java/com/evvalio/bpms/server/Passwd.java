// Stand-in for the platform: the password digest (MD5 of the MD5 of the text).
package com.evvalio.bpms.server;

import com.evvalio.bpms.util.MD5;

public class Passwd {
    public String deepMD5(String text) {
        MD5 md5 = new MD5();
        return md5.toDigest(md5.toDigest(text));
    }
}
