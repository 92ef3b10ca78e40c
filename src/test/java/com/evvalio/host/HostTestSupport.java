package com.evvalio.host;

import com.evvalio.bpms.util.DBSql;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Starts one host per test JVM (in-memory database, free port) and talks to it over HTTP as the browser does. */
public final class HostTestSupport {
    private static Host host;

    private HostTestSupport() {
    }

    public static synchronized Host start() {
        if (host == null) {
            Properties p = new Properties();
            p.setProperty("host.port", "0");
            try {
                java.nio.file.Path data = java.nio.file.Files.createTempDirectory("host-test");
                p.setProperty("host.data", data.toString());
                p.setProperty("host.db.url", "jdbc:h2:mem:test;MODE=MySQL;NON_KEYWORDS=VALUE,KEY,USER;DB_CLOSE_DELAY=-1");
                host = Host.start(p);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    public static String sid() {
        return start().getAdminSessionId();
    }

    /** runs a command as the admin: /r/w?sid=..&cmd=..&name=value... */
    public static String cmd(String cmd, String... nameValuePairs) {
        return post("/r/w", query("cmd", cmd, nameValuePairs));
    }

    /** calls an ASLP over HTTP as the admin: /r/aslp?sid=..&aslp=..&name=value... */
    public static String aslp(String aslpUrl, String... nameValuePairs) {
        return post("/r/aslp", query("aslp", aslpUrl, nameValuePairs));
    }

    /** GET of a path and query under the host, e.g. a download URL */
    public static String get(String pathAndQuery) {
        return request(pathAndQuery, null);
    }

    public static String sql(String sql, Object... args) {
        start();
        return DBSql.getString(sql, args);
    }

    public static int update(String sql, Object... args) {
        start();
        return DBSql.update(sql, args);
    }

    private static String query(String key, String value, String... nameValuePairs) {
        StringBuilder q = new StringBuilder("sid=").append(enc(sid())).append('&').append(key).append('=').append(enc(value));
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            q.append('&').append(enc(nameValuePairs[i])).append('=').append(enc(nameValuePairs[i + 1]));
        }
        return q.toString();
    }

    private static String post(String path, String body) {
        return request(path, body);
    }

    private static String request(String pathAndQuery, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + start().getPort() + pathAndQuery).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
