// Stand-in for the platform: SQL with named parameters (:name). Outside quoted text, each :name is a
// parameter: getQuotedSql writes it as the text ':name' (so a SQL parser reads it as a value), and
// buildStatement prepares it as ? with the value of that name.
package com.evvalio.bpms.commons.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JQueryParser {
    private final String sql;
    /** the parameter names in order of appearance, repeats included */
    private final List<String> names = new ArrayList<>();
    /** start and end of each :name in the SQL */
    private final List<int[]> spans = new ArrayList<>();

    public JQueryParser(String sql) {
        this.sql = sql;
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == ':' && (i == 0 || sql.charAt(i - 1) != ':') && i + 1 < sql.length()
                    && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
                int end = i + 1;
                while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
                    end++;
                }
                names.add(sql.substring(i + 1, end));
                spans.add(new int[]{i, end});
                i = end - 1;
            }
        }
    }

    public JQueryParser(String sql, Map<String, Object> paraMap) {
        this(sql);
    }

    /** the distinct parameter names in order of appearance */
    public List<String> getParaNames() {
        List<String> l = new ArrayList<>();
        for (String n : names) {
            if (!l.contains(n)) {
                l.add(n);
            }
        }
        return l;
    }

    public String getQuotedSql() {
        return replace(true);
    }

    public PreparedStatement buildStatement(Connection conn, Map<String, Object> paraMap) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(replace(false));
        for (int i = 0; i < names.size(); i++) {
            ps.setObject(i + 1, paraMap == null ? null : paraMap.get(names.get(i)));
        }
        return ps;
    }

    private String replace(boolean quote) {
        StringBuilder sb = new StringBuilder();
        int last = 0;
        for (int[] s : spans) {
            sb.append(sql, last, s[0]).append(quote ? "'" + sql.substring(s[0], s[1]) + "'" : "?");
            last = s[1];
        }
        return sb.append(sql.substring(last)).toString();
    }
}
