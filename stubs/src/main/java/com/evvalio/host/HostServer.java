// Host stand-in: the HTTP server on 127.0.0.1. /r/w?cmd=... runs a command, /r/aslp?aslp=... an ASLP
// that has an HttpASLP, /r/df downloads a file of a file repository, /r/addon?appId=... opens an add-on,
// /r/at?script=... evaluates an @formula script for the session's user, /r/uf uploads a file (the request
// body) into a file repository through its processor, /r/skin?appId=... the portal home page of an app's skin,
// /r/form?processInstId=..&taskInstId=.. a task's form page (also /r/w?cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN), and with
// action=save the form save: the posted fields (the main BO's field names) go into the instance's form record,
// /r/job?job=<class>&param=.. runs an app's job now, /r/dw?appId=..&dwId=.. opens an app's data window; /r/oa and
// /r/ehsq are the OA and EHSQ stand-ins (HostOA, HostEHSQ).
package com.evvalio.host;

import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AddOnsPluginProfile;
import com.evvalio.bpms.commons.addons.AddOnsInterface;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.sdk.local.SDK;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class HostServer {
    private final HttpServer server;

    HostServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/r/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // the outside services' stand-ins (OA, EHSQ) take their callers' requests, as those servers would
            if (path.endsWith("/oa") || path.endsWith("/ehsq")) {
                byte[] body = ex.getRequestBody().readAllBytes();
                send(ex, 200, path.endsWith("/oa") ? HostOA.answer(body) : HostEHSQ.answer(body));
                return;
            }
            Map<String, String> params = params(ex);
            if (path.endsWith("/login")) {
                login(ex, params);
                return;
            }
            UserContext me;
            try {
                me = UserContext.fromSessionId(params.get("sid"));
            } catch (RuntimeException e) {
                Method m = params.get("cmd") == null ? null : HostRegistry.COMMANDS.get(params.get("cmd"));
                // only the command itself (/r/w) answers without a session, where it is mapped with session = false
                if (!path.endsWith("/w") || m == null || m.getAnnotation(com.evvalio.bpms.server.bind.annotation.Mapping.class).session()) {
                    send(ex, 401, ResponseObject.newErrResponse(e.getMessage()).toString());
                    return;
                }
                me = null;
            }
            DispatcherRequest.setUserContext(me);
            DispatcherRequest.setContext(new com.evvalio.bpms.server.RequestContext(params, ex.getRemoteAddress().getAddress().getHostAddress()));
            if (path.endsWith("/df")) {
                download(ex, me, params);
            } else if (path.endsWith("/uf")) {
                upload(ex, me, params);
            } else if (path.endsWith("/aslp")) {
                aslp(ex, me, params);
            } else if (path.endsWith("/form") || "CLIENT_BPM_FORM_MAIN_PAGE_OPEN".equals(params.get("cmd"))) {
                send(ex, 200, "save".equals(params.get("action"))
                        ? ResponseObject.newOkResponse().put("boId", com.evvalio.bpms.form.engine.FormEngine.saveTaskForm(me,
                                params.get("processInstId"), params.get("taskInstId"), params)).toString()
                        : i18n(null, me, SDK.getFormAPI().getFormMainPage(me, params.get("processInstId"), params.get("taskInstId"),
                                params.get("openState") == null ? 1 : Integer.parseInt(params.get("openState")))));
            } else if (path.endsWith("/job")) {
                // runs an app's job now with its job parameter, as the platform's scheduler console does
                HostRegistry.runJob(params.get("job"), params.get("param"));
                send(ex, 200, ResponseObject.newOkResponse().put("job", params.get("job")).toString());
            } else if (path.endsWith("/dw")) {
                send(ex, 200, new com.evvalio.bpms.dw.exec.web.SysDWPortalWeb(me, "", params.get("appId")).getPortalWeb("", params.get("dwId"), "", "1", ""));
            } else if (path.endsWith("/at")) {
                send(ex, 200, SDK.getRuleAPI().executeAtScript(params.get("script"), me));
            } else if (path.endsWith("/skin")) {
                // the portal's home page of an app's skin for the signed-in user
                com.evvalio.apps.resource.plugin.profile.SkinsPluginProfile p = HostRegistry.SKINS.get(params.get("appId"));
                if (p == null) {
                    send(ex, 404, ResponseObject.newErrResponse("皮肤不存在").toString());
                } else {
                    send(ex, 200, i18n(params.get("appId"), me, ((com.evvalio.bpms.commons.portal.skins.PortalSkinsInterface) Class.forName(p.getClassName())
                            .getDeclaredConstructor().newInstance()).getHomePage(me)));
                }
            } else if (path.endsWith("/addon")) {
                AddOnsPluginProfile p = HostRegistry.ADDONS.get(params.get("appId"));
                if (p == null) {
                    send(ex, 404, ResponseObject.newErrResponse("扩展不存在").toString());
                } else {
                    send(ex, 200, i18n(params.get("appId"), me, ((AddOnsInterface) Class.forName(p.getClassName()).getDeclaredConstructor().newInstance()).mainPage(me)));
                }
            } else {
                command(ex, me, params);
            }
        } catch (Throwable t) {
            Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
            cause.printStackTrace();
            send(ex, 500, ResponseObject.newErrResponse(String.valueOf(cause.getMessage())).toString());
        } finally {
            DispatcherRequest.setUserContext(null);
            ex.close();
        }
    }

    private void command(HttpExchange ex, UserContext me, Map<String, String> params) throws Exception {
        Method m = HostRegistry.COMMANDS.get(params.get("cmd"));
        if (m == null) {
            send(ex, 404, ResponseObject.newErrResponse("命令不存在:" + params.get("cmd")).toString());
            return;
        }
        Parameter[] ps = m.getParameters();
        Object[] args = new Object[ps.length];
        for (int i = 0; i < ps.length; i++) {
            Class<?> t = ps[i].getType();
            String v = params.get(ps[i].getName());
            if (v == null && ps[i].isAnnotationPresent(com.evvalio.bpms.server.bind.annotation.Param.class)) {
                v = ps[i].getAnnotation(com.evvalio.bpms.server.bind.annotation.Param.class).defaultValue();
            }
            if (t == UserContext.class) {
                args[i] = me;
            } else if (t == RequestParams.class) {
                args[i] = new RequestParams(params);
            } else if (t == int.class || t == Integer.class) {
                args[i] = v == null || v.isEmpty() ? (t == int.class ? 0 : null) : Integer.valueOf(v);
            } else if (t == long.class || t == Long.class) {
                args[i] = v == null || v.isEmpty() ? (t == long.class ? 0L : null) : Long.valueOf(v);
            } else if (t == boolean.class || t == Boolean.class) {
                args[i] = v == null ? (t == boolean.class ? false : null) : Boolean.valueOf(v);
            } else {
                args[i] = v;
            }
        }
        Object r = m.invoke(m.getDeclaringClass().getDeclaredConstructor().newInstance(), args);
        com.evvalio.apps.resource.AppContext app = HostRegistry.getAppOfCommand(params.get("cmd"));
        send(ex, 200, r == null ? "" : i18n(app == null ? null : app.getId(), me, r.toString()));
    }

    private void aslp(HttpExchange ex, UserContext me, Map<String, String> params) throws IOException {
        ASLPPluginProfile p = HostRegistry.getASLP(String.valueOf(params.get("aslp")));
        if (p == null || p.getHttpASLP() == null) {
            send(ex, 403, ResponseObject.newErrResponse("ASLP不可通过HTTP访问:" + params.get("aslp")).toString());
            return;
        }
        Map<String, Object> args = new HashMap<>(params);
        args.remove("aslp");
        // params={...}: the parameters with their JSON types (numbers, booleans, arrays as fastjson's JSONArray and objects
        // as a HashMap, whose text is the JSON again), as an app's callASLP passes them
        if (params.get("params") != null) {
            args.remove("params");
            com.alibaba.fastjson.JSON.parseObject(params.get("params")).forEach((k, v) -> args.put(k, v instanceof Map ? new HashMap<Object, Object>((Map<?, ?>) v) {
                @Override
                public String toString() {
                    return com.alibaba.fastjson.JSON.toJSONString(this);
                }
            } : v));
        }
        args.put("caller", p.getAppContext());
        send(ex, 200, i18n(p.getAppContext().getId(), me, HostRegistry.callASLP(params.get("aslp"), args).toString()));
    }

    /** the platform replaces the <I18N#key> tags of what it serves by their text in the user's language */
    private static String i18n(String appId, UserContext me, String body) {
        return com.evvalio.bpms.commons.htmlframework.ReplaceKey.replaceI18NTag(appId, me == null ? "cn" : me.getLanguage(), body, "<I18N#");
    }

    /** the sign-in stand-in: opens a session for an active user of the org and answers its id */
    private void login(HttpExchange ex, Map<String, String> params) throws IOException {
        String uid = params.get("userid");
        if (uid == null || com.evvalio.bpms.util.DBSql.getInt("SELECT COUNT(*) FROM ORGUSER WHERE USERID=? AND (CLOSED IS NULL OR CLOSED=0)", uid) == 0) {
            send(ex, 403, ResponseObject.newErrResponse("用户不存在或已注销:" + uid).toString());
            return;
        }
        send(ex, 200, ResponseObject.newOkResponse().put("sid", Host.openSession(uid)).toString());
    }

    private void download(HttpExchange ex, UserContext me, Map<String, String> params) throws Exception {
        DCContext dc = new DCContext(me, DCProfileManager.getDCProfile(params.get("appId"), params.get("repositoryName")),
                params.get("appId"), params.get("groupValue"), params.get("fileValue"), params.get("fileName"));
        if (dc.getFileName() == null || dc.getFileName().contains("..")) {
            send(ex, 404, ResponseObject.newErrResponse("文件不存在").toString());
            return;
        }
        InputStream content = processor(dc).downloadContent(processorParams(dc, null));
        if (content != null) {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, 0);
            try (InputStream in = content; OutputStream out = ex.getResponseBody()) {
                in.transferTo(out);
            }
            return;
        }
        File f = new File(dc.getFilePath());
        if (!f.isFile()) {
            send(ex, 404, ResponseObject.newErrResponse("文件不存在").toString());
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    /** an upload: the request body is the file; the repository's processor may refuse it (uploadReady), else stores it, and answers its DCMessage */
    private void upload(HttpExchange ex, UserContext me, Map<String, String> params) throws Exception {
        DCContext dc = new DCContext(me, DCProfileManager.getDCProfile(params.get("appId"), params.get("repositoryName")),
                params.get("appId"), params.get("groupValue"), params.get("fileValue"), params.get("fileName"));
        String name = dc.getFileName();
        if (dc.getDCProfile() == null || name == null || name.contains("/") || name.contains("\\") || name.contains("..")) {
            send(ex, 404, ResponseObject.newErrResponse("文件库不存在或文件名不对").toString());
            return;
        }
        byte[] data = ex.getRequestBody().readAllBytes();
        dc.getExtParams().put("attr.fileLength", data.length);
        boolean ok = SDK.getDCAPI().write(new ByteArrayInputStream(data), dc);
        ResponseObject ro = ok ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse(dc.getDCMessage() == null ? "" : dc.getDCMessage().getMsg());
        ro.put("url", dc.getDownloadURL());
        if (dc.getDCMessage() != null) {
            dc.getDCMessage().getAttrs().forEach(ro::put);
        }
        send(ex, 200, ro.toString());
    }

    private static FileProcessorListener processor(DCContext dc) throws Exception {
        return (FileProcessorListener) Class.forName(dc.getDCProfile().getProcessorClass()).getDeclaredConstructor().newInstance();
    }

    private static Map<String, Object> processorParams(DCContext dc, InputStream data) {
        Map<String, Object> p = new HashMap<>();
        p.put("DCContext", dc);
        p.put("data", data);
        return p;
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        if (!ex.getRequestURI().getPath().endsWith("/uf")) {
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String type = body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/html";
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
