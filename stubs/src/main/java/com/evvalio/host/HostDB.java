// Host stand-in: the database (H2 in MySQL mode), its URL from the setting host.db.url.
package com.evvalio.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class HostDB {
    private static String url;

    static void init(String jdbcUrl) {
        url = jdbcUrl;
    }

    /** Oracle's TO_CLOB, which the apps' SQL calls: the text itself (an alias of platform/schema.sql) */
    public static String toClob(String text) {
        return text;
    }

    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    /** runs the ;-terminated statements of a schema file on the classpath; false when there is none */
    static boolean runScript(String resource) throws IOException, SQLException {
        try (InputStream in = HostDB.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return false;
            }
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
                for (String sql : script.replaceAll("(?m)^\\s*--.*$", "").split(";\\s*(\\r?\\n|$)")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
            return true;
        }
    }
}
