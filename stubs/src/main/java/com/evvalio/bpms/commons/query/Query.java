// Stand-in for the platform: a query of the engine's rows (tasks, history tasks, process instances) built
// from conditions; each condition is a SQL fragment with its value as a parameter, run through JDBC.
package com.evvalio.bpms.commons.query;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Query<Q extends Query<Q, T>, T> {
    private final String table;
    private final RowMapper<T> mapper;
    private final List<String> where = new ArrayList<>();
    private final List<Object> args = new ArrayList<>();
    private final List<String> orders = new ArrayList<>();
    private Connection conn;

    protected Query(String table, RowMapper<T> mapper) {
        this.table = table;
        this.mapper = mapper;
    }

    @SuppressWarnings("unchecked")
    protected Q self() {
        return (Q) this;
    }

    /** "FIELD =" with a value, or a whole SQL condition when the value is null */
    public Q addQuery(String condition, Object value) {
        if (value == null) {
            where.add(condition);
        } else {
            where.add(condition + " ?");
            args.add(value instanceof Date && !(value instanceof java.sql.Timestamp) ? new java.sql.Timestamp(((Date) value).getTime()) : value);
        }
        return self();
    }

    protected Q in(String field, List<String> values, boolean not) {
        if (values == null || values.isEmpty()) {
            return not ? self() : addQuery("1=0", null);
        }
        where.add(field + (not ? " NOT IN (" : " IN (") + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")");
        args.addAll(values);
        return self();
    }

    public Q connection(Connection conn) {
        this.conn = conn;
        return self();
    }

    public Q titleLike(String title) {
        return addQuery("TITLE LIKE", title);
    }

    public Q processGroupId(String id) {
        return addQuery("PROCESSGROUPID =", id);
    }

    public Q processGroupIds(List<String> ids) {
        return in("PROCESSGROUPID", ids, false);
    }

    public Q noneProcessGroupIds(List<String> ids) {
        return in("PROCESSGROUPID", ids, true);
    }

    public Q lessThanSecurityLevel(int level) {
        return addQuery("SECURITYLEVEL <=", level);
    }

    public Q IOBD(String v) {
        return addQuery("IOBD =", v);
    }

    public Q IOR(String v) {
        return addQuery("IOR =", v);
    }

    public Q IOS(String v) {
        return addQuery("IOS =", v);
    }

    public Q IOC(String v) {
        return addQuery("IOC =", v);
    }

    /** history archives: one table here, so nothing to narrow */
    public Q partition(String[] partitions) {
        return self();
    }

    public Q orderBy(String field) {
        orders.add(field);
        return self();
    }

    public Q asc() {
        return direction(" ASC");
    }

    public Q desc() {
        return direction(" DESC");
    }

    private Q direction(String dir) {
        if (!orders.isEmpty()) {
            int last = orders.size() - 1;
            orders.set(last, orders.get(last) + dir);
        }
        return self();
    }

    /** conditions that a query adds when it runs (after the others) */
    protected void finish(List<String> where, List<Object> args) {
    }

    private Object[] run(StringBuilder sql, String select) {
        List<String> w = new ArrayList<>(where);
        List<Object> a = new ArrayList<>(args);
        finish(w, a);
        sql.append("SELECT ").append(select).append(" FROM ").append(table);
        if (!w.isEmpty()) {
            sql.append(" WHERE (").append(String.join(") AND (", w)).append(")");
        }
        return a.toArray();
    }

    public long count() {
        StringBuilder sql = new StringBuilder();
        Object[] a = run(sql, "COUNT(*)");
        return conn == null ? DBSql.getLong(sql.toString(), a) : Long.parseLong(DBSql.getString(conn, sql.toString(), a));
    }

    public List<T> list() {
        return listPage(0, -1);
    }

    public List<T> listPage(int start, int limit) {
        StringBuilder sql = new StringBuilder();
        Object[] a = run(sql, "*");
        sql.append(orders.isEmpty() ? "" : " ORDER BY " + String.join(",", orders))
                .append(limit >= 0 ? " LIMIT " + limit + " OFFSET " + Math.max(start, 0) : "");
        return conn == null ? DBSql.query(sql.toString(), mapper, a) : DBSql.query(conn, sql.toString(), mapper, a);
    }

    public T detail() {
        List<T> l = listPage(0, 1);
        return l.isEmpty() ? null : l.get(0);
    }
}
