// Stand-in for the platform: base DAO of one table (entityName, primary key ID); runs real SQL through DBSql.
package com.evvalio.bpms.commons.mvc.dao;

import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DaoObject<T> {

    public abstract int insert(T model);

    public abstract int update(T model);

    public abstract String entityName();

    public abstract RowMapper<T> rowMapper();

    public String pkFieldName() {
        return "ID";
    }

    public int delete(Object id) {
        return DBSql.update("DELETE FROM " + entityName() + " WHERE " + pkFieldName() + "=?", id);
    }

    /** UPDATE the row of the id, setting each column of the map */
    public int update(Object id, Map<String, Object> fields) {
        StringBuilder sql = new StringBuilder("UPDATE " + entityName() + " SET ");
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            sql.append(args.isEmpty() ? "" : ",").append(e.getKey()).append("=?");
            args.add(e.getValue());
        }
        sql.append(" WHERE ").append(pkFieldName()).append("=?");
        args.add(id);
        return DBSql.update(sql.toString(), args.toArray());
    }

    /** creates the record of the model (as insert does) */
    public int create(T model) throws java.sql.SQLException {
        return insert(model);
    }

    /** the model of the result set's current row */
    public T record2Model(java.sql.ResultSet rs) throws java.sql.SQLException {
        return rowMapper().mapRow(rs, 0);
    }

    /** a query on the table's rows: list() runs it */
    public Query<T> query() {
        return new Query<>(this);
    }

    /** a query on the rows that match the WHERE condition (with ? parameters) */
    public IDaoQuery<T> query(String where, Object[] args) {
        return query(null, where, args);
    }

    /** as above, on the caller's connection */
    public IDaoQuery<T> query(java.sql.Connection conn, String where, Object[] args) {
        Query<T> q = new Query<>(this);
        q.where = where;
        q.args = args == null ? new Object[0] : args;
        q.conn = conn;
        return q;
    }

    /** deletes on the caller's connection (its transaction) */
    public int delete(java.sql.Connection conn, String id) {
        return DBSql.update(conn, "DELETE FROM " + entityName() + " WHERE " + pkFieldName() + "=?", id);
    }

    /** UPDATE on the caller's connection */
    public int update(java.sql.Connection conn, Object id, Map<String, Object> fields) {
        StringBuilder sql = new StringBuilder("UPDATE " + entityName() + " SET ");
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            sql.append(args.isEmpty() ? "" : ",").append(e.getKey()).append("=?");
            args.add(e.getValue());
        }
        sql.append(" WHERE ").append(pkFieldName()).append("=?");
        args.add(id);
        return DBSql.update(conn, sql.toString(), args.toArray());
    }

    /** the first row that matches the WHERE condition, or null */
    public T queryBy(String where, Object[] args) {
        List<T> list = DBSql.query("SELECT * FROM " + entityName() + " WHERE " + where, rowMapper(), args);
        return list.isEmpty() ? null : list.get(0);
    }

    /** the row of the primary key, or null */
    public T queryById(Object id) {
        return queryBy(pkFieldName() + "=?", new Object[] { id });
    }

    public static class Query<T> implements IDaoQuery<T> {
        private final DaoObject<T> dao;
        private String where = "1=1";
        private Object[] args = new Object[0];
        private java.sql.Connection conn;
        private String order = "";

        Query(DaoObject<T> dao) {
            this.dao = dao;
        }

        public List<T> list() {
            String sql = "SELECT * FROM " + dao.entityName() + " WHERE " + where + order;
            return conn == null ? DBSql.query(sql, dao.rowMapper(), args) : DBSql.query(conn, sql, dao.rowMapper(), args);
        }

        /** orders by the field (ascending unless desc() follows) */
        public IDaoQuery<T> orderBy(String field) {
            if (!field.matches("\\w+")) {
                throw new IllegalArgumentException("排序字段不正确:" + field);
            }
            order += (order.isEmpty() ? " ORDER BY " : ",") + field;
            return this;
        }

        public IDaoQuery<T> asc() {
            return this;
        }

        public IDaoQuery<T> desc() {
            order += " DESC";
            return this;
        }

        /** rowCount rows from firstRow (0-based) */
        public List<T> list(int firstRow, int rowCount) {
            String sql = "SELECT * FROM " + dao.entityName() + " WHERE " + where + order + " LIMIT " + rowCount + " OFFSET " + firstRow;
            return conn == null ? DBSql.query(sql, dao.rowMapper(), args) : DBSql.query(conn, sql, dao.rowMapper(), args);
        }
    }
}
