// Stand-in for the platform: the kind of database the server runs on; the host runs H2 in MySQL mode.
package com.evvalio.bpms.server.conf.server;

public class AWSServerConf {
    public static boolean isMySQL() {
        return true;
    }

    public static boolean isSQLServer() {
        return false;
    }

    public static boolean isPostgreSQL() {
        return false;
    }

    public static boolean isDM() {
        return false;
    }

    public static boolean isDB2() {
        return false;
    }

    /** the provider name that picks a DAO adapter package: mysql */
    public static String getDatabaseProvider() {
        return "mysql";
    }

    /** seconds after which an unused session counts as gone */
    public static long getMainServerConnectionTimeout() {
        return 1800;
    }

    public static boolean isPaaSCloud() {
        return false;
    }

    public static boolean isOracle() {
        return false;
    }

    /** the idle time (seconds) after which a session ends (host.session.idle, default 1800) */
    public static long getMainServerSessionIdleTime() {
        return Long.parseLong(com.evvalio.host.Host.setting("host.session.idle", "1800"));
    }

    /** the database connection settings of the host (host.db.url; H2 in MySQL mode) */
    public static String getDatabaseUrl() {
        return com.evvalio.host.Host.dbUrl();
    }

    public static String getDatabaseDriver() {
        return "org.h2.Driver";
    }

    public static String getDatabaseUsername() {
        return com.evvalio.host.Host.setting("host.db.user", "sa");
    }

    public static String getDatabasePassword() {
        return com.evvalio.host.Host.setting("host.db.password", "");
    }

    /** a server setting: dc.path is the file repositories' folder (with a trailing separator) */
    public static String getProperty(String key) {
        if ("dc.path".equals(key)) {
            return com.evvalio.bpms.server.fs.dc.DCUtil.getPath();
        }
        return com.evvalio.host.Host.setting("host." + key, "");
    }

    /** the platform's version */
    public static String getVersion() {
        return "6.0.GA";
    }
}
