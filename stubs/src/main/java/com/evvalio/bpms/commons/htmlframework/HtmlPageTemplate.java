// Stand-in for the platform: reads <appId>/template/page/<name> from the classpath and fills its <#key> macros.
package com.evvalio.bpms.commons.htmlframework;

import com.evvalio.exception.AWSObjectNotFindException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HtmlPageTemplate {
    public static String merge(String appId, String name, Map<String, ?> macros) {
        String path = appId + "/template/page/" + name;
        try (InputStream in = HtmlPageTemplate.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new AWSObjectNotFindException("模板不存在:" + path);
            }
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (macros != null) {
                for (Map.Entry<String, ?> e : macros.entrySet()) {
                    page = page.replace("<#" + e.getKey() + ">", e.getValue() == null ? "" : e.getValue().toString());
                }
            }
            return page;
        } catch (IOException e) {
            throw new AWSObjectNotFindException(path);
        }
    }
}
