// Stand-in for an outside service: the EHSQ system that takes the published files' data (a JSON POST to the integration
// setting EHSQUrl, served by the host at /r/ehsq). The token is the integration's system and a time, AES-encrypted with
// its AES key; each accepted file is a row of HOST_EHSQ_FILE.
package com.evvalio.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HostEHSQ {
    static final String INTEGRATION = "com.jalmevik.user.apps.yili.integration";

    /** {system, token, infos: [file...]}: answers {status, msg} */
    public static String answer(byte[] request) {
        JSONObject in = JSONObject.parseObject(new String(request, StandardCharsets.UTF_8));
        String system = SDK.getAppAPI().getProperty(INTEGRATION, "system");
        String token;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SDK.getAppAPI().getProperty(INTEGRATION, "AES").getBytes(StandardCharsets.UTF_8), "AES"));
            token = new String(cipher.doFinal(Base64.getDecoder().decode(in.getString("token"))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            token = "";
        }
        if (system == null || !system.equals(in.getString("system")) || !token.startsWith(system + "##")) {
            return new JSONObject().fluentPut("status", "false").fluentPut("msg", "token无效").toJSONString();
        }
        JSONArray infos = in.getJSONArray("infos");
        for (int i = 0; infos != null && i < infos.size(); i++) {
            JSONObject f = infos.getJSONObject(i);
            DBSql.update("INSERT INTO HOST_EHSQ_FILE (FILEID, FILENAME, FILECODE, VERSION, SYSTEM, INFO, CREATETIME) VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)",
                    f.getString("fileid"), f.getString("filename"), f.getString("filecode"), f.getString("version"), system, f.toJSONString());
        }
        return new JSONObject().fluentPut("status", "true").fluentPut("msg", "接收" + (infos == null ? 0 : infos.size()) + "个文件").toJSONString();
    }
}
