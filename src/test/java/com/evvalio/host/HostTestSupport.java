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
    /**
     * One host per test JVM. It is started lazily and shared by every test class.
     */
    private static Host host;

    private HostTestSupport() {
    }

    /**
     * Synchronized so that two test threads cannot start two hosts. host is set only after a start
     * succeeds, so a failed start is tried again on the next call.
     */
    public static synchronized Host start() {
        if (host == null) {
            Properties p = new Properties();
            // Port 0 lets the system pick a free port; the requests read the real one back through
            // getPort.
            p.setProperty("host.port", "0");
            try {
                java.nio.file.Path data = java.nio.file.Files.createTempDirectory("host-test");
                p.setProperty("host.data", data.toString());
                // In-memory H2 in MySQL mode. NON_KEYWORDS lets VALUE, KEY and USER be used as
                // names, and DB_CLOSE_DELAY=-1 keeps the database alive for the whole JVM when no
                // connection is open.
                p.setProperty("host.db.url", "jdbc:h2:mem:test;MODE=MySQL;NON_KEYWORDS=VALUE,KEY,USER;DB_CLOSE_DELAY=-1");
                host = Host.start(p);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /**
     * Every request built by query runs in this admin session.
     */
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

    /** calls an ASLP over HTTP in a session with its parameters as one JSON object: /r/aslp?sid=..&aslp=..&params={...} */
    public static String aslpTyped(String sid, String aslpUrl, String paramsJson) {
        return post("/r/aslp", "sid=" + enc(sid) + "&aslp=" + enc(aslpUrl) + "&params=" + enc(paramsJson));
    }

    /** a session of an active org user, opened through the sign-in stand-in /r/login */
    public static String login(String uid) {
        return com.alibaba.fastjson.JSON.parseObject(get("/r/login?userid=" + enc(uid))).getJSONObject("data").getString("sid");
    }

    /** GET of a path and query under the host, e.g. a download URL */
    public static String get(String pathAndQuery) {
        return request(pathAndQuery, null);
    }

    public static String sql(String sql, Object... args) {
        // Starts the host first, so that its database exists before DBSql is used.
        start();
        return DBSql.getString(sql, args);
    }

    public static int update(String sql, Object... args) {
        start();
        return DBSql.update(sql, args);
    }

    /** two hosts started one after the other on one new data folder; each step runs against its host's output (URL, session, log) */
    public static void twoStarts(java.util.function.Consumer<StringBuilder> first, java.util.function.Consumer<StringBuilder> second) throws Exception {
        java.nio.file.Path data = java.nio.file.Files.createTempDirectory("host-other");
        // Both steps share one data folder, so the second host sees what the first one left there.
        for (java.util.function.Consumer<StringBuilder> step : java.util.List.of(first, second)) {
            StringBuilder out = new StringBuilder();
            Process p = startOther(data, out);
            try {
                step.accept(out);
            } finally {
                // The first host is stopped and waited for before the second one starts on the
                // same folder.
                p.destroy();
                p.waitFor();
            }
        }
    }

    /** another host in its own JVM on a data folder, started as a user starts it (HostMain); out gets what it prints up to its session */
    public static Process startOther(java.nio.file.Path data, StringBuilder out) throws IOException {
        // Uses the same java and class path as the test JVM. stderr is merged into stdout, so one
        // reader sees all of the output.
        Process p = new ProcessBuilder(java.nio.file.Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Dhost.port=0", "-Dhost.data=" + data, HostMain.class.getName()).redirectErrorStream(true).start();
        java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the "admin session:" line, which is not copied into out. If the host exits
        // first, readLine gives null and the loop ends.
        for (String line = r.readLine(); line != null && !line.startsWith("admin session:"); line = r.readLine()) {
            out.append(line).append('\n');
        }
        // Keeps reading the rest of the output, so the child cannot stall on a full pipe.
        Thread drain = new Thread(() -> {
            try {
                r.transferTo(java.io.Writer.nullWriter());
            } catch (IOException e) {
                // the host stopped
            }
        });
        // A daemon thread, so it never keeps the test JVM alive.
        drain.setDaemon(true);
        drain.start();
        return p;
    }

    /** a POST to the other host in the session that it printed: its URL line is in out */
    public static String other(StringBuilder out, String path, String body) {
        // Takes the port and session from the URL line that the other host printed.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("URL: http://127.0.0.1:(\\d+)/r/w\\?sid=([^&]+)").matcher(out);
        if (!m.find()) {
            throw new IllegalStateException(out.toString());
        }
        return requestUrl("http://127.0.0.1:" + m.group(1) + path, "sid=" + m.group(2) + "&" + body);
    }

    private static String query(String key, String value, String... nameValuePairs) {
        StringBuilder q = new StringBuilder("sid=").append(enc(sid())).append('&').append(key).append('=').append(enc(value));
        // i + 1 < length drops a trailing name that has no value.
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            q.append('&').append(enc(nameValuePairs[i])).append('=').append(enc(nameValuePairs[i + 1]));
        }
        return q.toString();
    }

    private static String post(String path, String body) {
        return request(path, body);
    }

    private static String request(String pathAndQuery, String body) {
        return requestUrl("http://127.0.0.1:" + start().getPort() + pathAndQuery, body);
    }

    private static String requestUrl(String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // For status 400 and up, the error stream is read, so error replies still return their
            // body. A missing stream gives "".
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        // A null value is sent as an empty one.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
