// Stand-in for the platform: one record of a BO table, its columns by upper-case name.
package com.evvalio.bpms.bo.engine;

import java.math.BigDecimal;
import java.util.HashMap;

public class BO extends HashMap<String, Object> {

    /** a text given as a StringBuilder or StringBuffer is kept as its text */
    public BO set(String name, Object value) {
        put(name.toUpperCase(), value instanceof CharSequence ? value.toString() : value);
        return this;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    /** the value converted to the type (String, Integer, Long, Double) */
    @SuppressWarnings("unchecked")
    public <T> T get(String name, Class<T> type) {
        Object v = get(name);
        if (v == null || type.isInstance(v)) {
            return (T) v;
        }
        String s = v.toString().trim();
        if (type == String.class) {
            return (T) s;
        }
        if (type == Integer.class) {
            return (T) Integer.valueOf(new BigDecimal(s).intValue());
        }
        if (type == Long.class) {
            return (T) Long.valueOf(new BigDecimal(s).longValue());
        }
        if (type == Double.class) {
            return (T) Double.valueOf(s);
        }
        return type.cast(v);
    }

    public String getId() {
        return getString("ID");
    }

    public BO setId(String id) {
        return set("ID", id);
    }

    public String getBindId() {
        return getString("BINDID");
    }

    public BO setBindId(String bindId) {
        return set("BINDID", bindId);
    }

    public String getProcessDefId() {
        return getString("PROCESSDEFID");
    }

    public BO setProcessDefId(String processDefId) {
        return set("PROCESSDEFID", processDefId);
    }

    public String getCreateUser() {
        return getString("CREATEUSER");
    }

    /** sets every field of the map */
    public BO setAll(java.util.Map<String, Object> values) {
        values.forEach(this::set);
        return this;
    }
}
