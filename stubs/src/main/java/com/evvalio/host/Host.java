// Host stand-in: starts the program as the platform would. It reads every app's manifest.xml,
// creates the tables, calls the app listeners and Plugins.register, registers the profiles,
// finds the @Controller classes, schedules the apps' jobs and serves HTTP on 127.0.0.1.
package com.evvalio.host;

import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.AppContextRequire;
import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AddOnsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CCConnectorPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.FormUIPluginProfile;
import com.evvalio.bpms.cc.CCLoader;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.quartz.Job;

public class Host {
    private static Host current;
    /** runs the apps' jobs (manifest <job interval="seconds" param="job parameter">class</job>) */
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "host-jobs");
        t.setDaemon(true);
        return t;
    });
    private final Properties settings = new Properties();
    private final List<Path> classRoots = new ArrayList<>();
    private final List<AppExtensionProfile> extensions = new ArrayList<>();
    private HostServer server;
    private String adminSessionId;

    /** starts the host; the settings override host.properties and the system properties */
    public static synchronized Host start(Properties overrides) throws Exception {
        Host host = new Host();
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("host.properties")) {
            if (in != null) {
                host.settings.load(in);
            }
        }
        for (String k : System.getProperties().stringPropertyNames()) {
            if (k.startsWith("host.")) {
                host.settings.setProperty(k, System.getProperty(k));
            }
        }
        host.settings.putAll(overrides);
        current = host;
        host.boot();
        return host;
    }

    public static Host get() {
        return current;
    }

    public static String setting(String key, String defaultValue) {
        return current == null ? defaultValue : current.settings.getProperty(key, defaultValue);
    }

    public static File dataDir() {
        return new File(setting("host.data", "data"));
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + (current == null || current.server == null ? setting("host.port", "8088") : current.server.getPort()) + "/r/";
    }

    /** the database's JDBC URL (host.db.url): by default a file database under the data folder, kept open while the host runs */
    public static String dbUrl() {
        return setting("host.db.url",
                "jdbc:h2:file:" + new File(dataDir(), "db").getAbsolutePath() + ";MODE=MySQL;NON_KEYWORDS=VALUE,KEY,USER;DB_CLOSE_DELAY=-1");
    }

    public int getPort() {
        return server.getPort();
    }

    public String getAdminSessionId() {
        return adminSessionId;
    }

    public void stop() {
        server.stop();
    }

    private void boot() throws Exception {
        dataDir().mkdirs();
        HostDB.init(dbUrl());
        HostDB.runScript("platform/schema.sql");
        ensureOrg();
        // the platform's own temp repository (app _bpm.platform), where apps put files to download
        DCPluginProfile platformTmp = new DCPluginProfile("tmp", com.evvalio.bpms.server.fs.AbstFileProcessor.class.getName(), "临时文件", true);
        platformTmp.setAppContext(new AppContext("_bpm.platform", "平台", ""));
        DCProfileManager.register(platformTmp);
        // the platform's full-text search add-on (its index and search ASLPs)
        HostFullSearch.register();
        for (URL root : Collections.list(Host.class.getClassLoader().getResources(""))) {
            if ("file".equals(root.getProtocol())) {
                classRoots.add(Paths.get(root.toURI()));
            }
        }
        List<String> manifests = new ArrayList<>();
        for (Path root : classRoots) {
            File[] dirs = root.toFile().listFiles();
            for (File d : dirs == null ? new File[0] : dirs) {
                if (new File(d, "manifest.xml").isFile() && !manifests.contains(d.getName())) {
                    manifests.add(d.getName());
                }
            }
        }
        Collections.sort(manifests);
        for (String appId : manifests) {
            try {
                loadApp(appId);
            } catch (Exception e) {
                failed(HostRegistry.APPS.getOrDefault(appId, new AppContext(appId, appId, "")), "启动", e);
            }
        }
        for (AppExtensionProfile ext : extensions) {
            try {
                if (HostRegistry.getASLP(ext.getAslp()) != null) {
                    SDK.getAppAPI().callASLP(ext.getAppContext(), ext.getAslp(), ext.getParams());
                }
            } catch (RuntimeException e) {
                failed(ext.getAppContext(), "扩展" + ext.getAslp(), e);
            }
        }
        server = new HostServer(Integer.parseInt(settings.getProperty("host.port", "8088")));
        adminSessionId = openSession("admin");
    }

    /** the sign-in stand-in: a new session of the user (a row of SYS_SESSION); answers its id */
    static String openSession(String uid) {
        String sid = UUIDGener.getUUID();
        DBSql.update("INSERT INTO SYS_SESSION (SESSIONID, USERID) VALUES (?, ?)", sid, uid);
        return sid;
    }

    /** the org has a company, a top department (parent 0, as the apps read a company's top departments), a role and the admin user (a user always has a role) */
    private void ensureOrg() {
        if (DBSql.getInt("SELECT COUNT(*) FROM ORGCOMPANY WHERE ID='c1'") == 0) {
            DBSql.update("INSERT INTO ORGCOMPANY (ID, COMPANYNO, COMPANYNAME) VALUES ('c1', 'c1', '总公司')");
        }
        if (DBSql.getInt("SELECT COUNT(*) FROM ORGDEPARTMENT WHERE ID='d1'") == 0) {
            DBSql.update("INSERT INTO ORGDEPARTMENT (ID, COMPANYID, PARENTDEPARTMENTID, DEPARTMENTNO, DEPARTMENTNAME, LAYER) VALUES ('d1', 'c1', '0', 'd1', '管理部', 1)");
        }
        // the platform gives every user a main role
        if (DBSql.getInt("SELECT COUNT(*) FROM ORGROLE WHERE ID='r1'") == 0) {
            DBSql.update("INSERT INTO ORGROLE (ID, ROLENAME, CATEGORYNAME) VALUES ('r1', '管理员', '通用')");
        }
        if (DBSql.getInt("SELECT COUNT(*) FROM ORGUSER WHERE USERID='admin'") == 0) {
            DBSql.update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, ROLEID, ISADMIN) VALUES (?, 'admin', '管理员', 'd1', 'r1', 1)", UUIDGener.getUUID());
        }
    }

    private void loadApp(String appId) throws Exception {
        Element app;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(appId + "/manifest.xml")) {
            app = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        String version = app.getAttribute("version");
        AppContext ctx = new AppContext(app.getAttribute("id"), app.getAttribute("name"), version);
        for (Element e : children(app, "require")) {
            ctx.getRequires().add(new AppContextRequire(e.getTextContent().trim()));
        }
        for (Element e : children(app, "property")) {
            ctx.getProperties().put(e.getAttribute("name"), e.getTextContent().trim());
        }
        // the settings saved through AppAPI.setProperty, over the manifest's default
        for (com.evvalio.bpms.commons.database.RowMap row : DBSql.getMaps("SELECT NAME, PROPVALUE FROM SYS_APP_PROPERTY WHERE APPID=?", ctx.getId())) {
            ctx.getProperties().put(row.getString("NAME"), row.getString("PROPVALUE"));
        }
        HostRegistry.APPS.put(ctx.getId(), ctx);
        // the platform unpacks each app into its install folder, apps/install/<appId>/
        new File(com.evvalio.apps.AppsConst.APPS_ROOT, "install" + File.separator + ctx.getId()).mkdirs();
        HostDB.runScript(appId + "/schema.sql");
        String installed = DBSql.getString("SELECT VERSION FROM SYS_APP_INSTALLED WHERE APPID=?", ctx.getId());
        if (installed == null) {
            listen(app, "install", ctx);
            DBSql.update("INSERT INTO SYS_APP_INSTALLED (APPID, VERSION) VALUES (?, ?)", ctx.getId(), version);
        } else if (!installed.equals(version)) {
            listen(app, "upgrade", ctx);
            DBSql.update("UPDATE SYS_APP_INSTALLED SET VERSION=? WHERE APPID=?", version, ctx.getId());
        }
        for (Element e : children(app, "plugins")) {
            PluginListener plugins = (PluginListener) Class.forName(e.getTextContent().trim()).getDeclaredConstructor().newInstance();
            for (AWSPluginProfile p : plugins.register(ctx)) {
                p.setAppContext(ctx);
                try {
                    register(p);
                } catch (Exception ex) {
                    // the platform logs an app's failing profile (a cache that does not load ...) and starts the rest
                    failed(ctx, "注册" + (p instanceof CachePluginProfile ? "缓存" + ((CachePluginProfile) p).getCacheClass().getName() : p.getClass().getSimpleName()), ex);
                }
            }
        }
        String pkg = app.hasAttribute("package") ? app.getAttribute("package") : ctx.getId();
        HostRegistry.PACKAGES.put(ctx.getId(), pkg);
        for (Class<?> c : classesOf(pkg)) {
            if (c.isAnnotationPresent(Controller.class)) {
                for (Method m : c.getMethods()) {
                    Mapping mapping = m.getAnnotation(Mapping.class);
                    if (mapping != null) {
                        HostRegistry.COMMANDS.put(mapping.value(), m);
                    }
                }
            }
        }
        for (Element e : children(app, "job")) {
            String cls = e.getTextContent().trim();
            Job job = (Job) Class.forName(cls).getDeclaredConstructor().newInstance();
            HostRegistry.JOBS.put(cls, job);
            HostRegistry.JOB_PARAMS.put(cls, e.getAttribute("param"));
            long interval = Long.parseLong(e.getAttribute("interval"));
            SCHEDULER.scheduleAtFixedRate(() -> {
                try {
                    HostRegistry.runJob(cls);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }, interval, interval, TimeUnit.SECONDS);
        }
        listen(app, "start", ctx);
    }

    private void register(AWSPluginProfile p) throws Exception {
        String appId = p.getAppContext().getId();
        if (p instanceof ASLPPluginProfile) {
            HostRegistry.ASLPS.put(appId + "/" + ((ASLPPluginProfile) p).getId(), (ASLPPluginProfile) p);
        } else if (p instanceof CachePluginProfile) {
            Class<? extends Cache> c = ((CachePluginProfile) p).getCacheClass();
            Cache<?, ?> cache = c.getConstructor(CachePluginProfile.class).newInstance(p);
            CacheManager.register(cache);
            cache.reload();
        } else if (p instanceof DCPluginProfile) {
            DCProfileManager.register((DCPluginProfile) p);
        } else if (p instanceof AtFormulaPluginProfile) {
            HostRegistry.FORMULAS.put(((AtFormulaPluginProfile) p).getName(), (AtFormulaPluginProfile) p);
        } else if (p instanceof AddOnsPluginProfile) {
            HostRegistry.ADDONS.put(appId, (AddOnsPluginProfile) p);
        } else if (p instanceof ACPluginProfile) {
            HostRegistry.AC_TYPES.put(((ACPluginProfile) p).getACCM().getResourceType(), ((ACPluginProfile) p).getACCM());
        } else if (p instanceof FormUIPluginProfile) {
            HostRegistry.FORM_UIS.put(((FormUIPluginProfile) p).getId(), (FormUIPluginProfile) p);
        } else if (p instanceof AppExtensionProfile) {
            extensions.add((AppExtensionProfile) p);
        } else if (p instanceof CCConnectorPluginProfile) {
            CCLoader.register((CCConnectorPluginProfile) p);
        } else if (p instanceof com.evvalio.apps.resource.plugin.profile.ProcessPublicEventPluginProfile) {
            HostRegistry.PROCESS_LISTENERS.add((com.evvalio.apps.resource.plugin.profile.ProcessPublicEventPluginProfile) p);
        } else if (p instanceof com.evvalio.apps.resource.plugin.profile.SkinsPluginProfile) {
            HostRegistry.SKINS.put(appId, (com.evvalio.apps.resource.plugin.profile.SkinsPluginProfile) p);
        }
    }

    private static void listen(Element app, String type, AppContext ctx) throws Exception {
        for (Element e : children(app, "listener")) {
            if (type.equals(e.getAttribute("type"))) {
                try {
                    AppListener l = (AppListener) Class.forName(e.getTextContent().trim()).getDeclaredConstructor().newInstance();
                    if (l.before(ctx)) {
                        l.after(ctx);
                    }
                } catch (Exception ex) {
                    failed(ctx, type + "监听器" + e.getTextContent().trim(), ex);
                }
            }
        }
    }

    /** logs what failed at an app's start with the app's name; the host goes on with the rest */
    private static void failed(AppContext ctx, String what, Throwable e) {
        Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
        com.evvalio.apps.lifecycle.log.AppsLogger.err(ctx, "应用[" + ctx.getName() + "]" + what + "失败: " + cause);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> l = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            l.add((Element) nodes.item(i));
        }
        return l;
    }

    /** the compiled classes of a package and its sub-packages */
    private List<Class<?>> classesOf(String pkg) throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        for (Path root : classRoots) {
            Path dir = root.resolve(pkg.replace('.', File.separatorChar));
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    String name = root.relativize(f).toString();
                    if (name.endsWith(".class") && !name.contains("$")) {
                        classes.add(Class.forName(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'), false, Host.class.getClassLoader()));
                    }
                }
            }
        }
        return classes;
    }
}
