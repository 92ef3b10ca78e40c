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

    /** the first row that matches the WHERE condition, or null */
    public T queryBy(String where, Object[] args) {
        List<T> list = DBSql.query("SELECT * FROM " + entityName() + " WHERE " + where, rowMapper(), args);
        return list.isEmpty() ? null : list.get(0);
    }

    /** the row of the primary key, or null */
    public T queryById(Object id) {
        return queryBy(pkFieldName() + "=?", new Object[] { id });
    }

    public static class Query<T> {
        private final DaoObject<T> dao;

        Query(DaoObject<T> dao) {
            this.dao = dao;
        }

        public List<T> list() {
            return DBSql.query("SELECT * FROM " + dao.entityName(), dao.rowMapper());
        }
    }
}
