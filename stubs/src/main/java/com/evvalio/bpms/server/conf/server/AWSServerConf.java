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
}
