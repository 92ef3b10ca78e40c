// Stand-in for the platform: one row of a query, its columns by name in the order of the query (names looked up without regard to case).
package com.evvalio.bpms.commons.database;

import java.sql.Timestamp;
import java.util.LinkedHashMap;

public class RowMap extends LinkedHashMap<String, Object> {

    @Override
    public Object get(Object key) {
        if (key != null && !containsKey(key)) {
            for (String k : keySet()) {
                if (k.equalsIgnoreCase(key.toString())) {
                    return super.get(k);
                }
            }
        }
        return super.get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? "" : v.toString();
    }

    public int getInt(String key) {
        Object v = get(key);
        return v == null || v.toString().isEmpty() ? 0 : v instanceof Number ? ((Number) v).intValue() : (int) Double.parseDouble(v.toString());
    }

    public long getLong(String key) {
        Object v = get(key);
        return v == null || v.toString().isEmpty() ? 0 : v instanceof Number ? ((Number) v).longValue() : (long) Double.parseDouble(v.toString());
    }

    public double getDouble(String key) {
        Object v = get(key);
        return v == null || v.toString().isEmpty() ? 0 : v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Timestamp getTimestamp(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof Timestamp ? (Timestamp) v : v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime()) : Timestamp.valueOf(v.toString());
    }
}
