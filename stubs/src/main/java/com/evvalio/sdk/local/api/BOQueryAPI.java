// Stand-in for the platform: a query on the records of a BO table (real SQL, values as parameters).
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSIllegalArgumentException;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BOQueryAPI<T> {
    private final String boName;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();
    private Connection conn;
    private final StringBuilder order = new StringBuilder();

    public BOQueryAPI(String boName) {
        if (boName == null || !boName.matches("\\w+")) {
            throw new AWSIllegalArgumentException("BO名称不正确:" + boName);
        }
        this.boName = boName;
    }

    /** a condition such as addQuery("DICTKEY=", value) */
    public BOQueryAPI<T> addQuery(String condition, Object value) {
        if (value == null && !condition.matches("\\s*\\w+\\s*(=|<>|!=|>|<|>=|<=|\\s(?i:like))\\s*")) {
            // a whole condition that the calling code writes out, with no value
            where.append(" AND ").append(condition);
            return this;
        }
        if (!condition.matches("\\s*\\w+\\s*(=|<>|!=|>|<|>=|<=|\\s(?i:like))\\s*")) {
            throw new AWSIllegalArgumentException("查询条件不正确:" + condition);
        }
        where.append(" AND ").append(condition).append(" ?");
        args.add(value);
        return this;
    }

    /** the records of the process instance */
    public BOQueryAPI<T> bindId(String bindId) {
        return addQuery("BINDID=", bindId);
    }

    /** runs the query on the caller's connection (its transaction) */
    public BOQueryAPI<T> connection(Connection conn) {
        this.conn = conn;
        return this;
    }

    /** orders by the field (ascending unless desc() follows) */
    public BOQueryAPI<T> orderBy(String field) {
        if (!field.matches("\\w+")) {
            throw new AWSIllegalArgumentException("排序字段不正确:" + field);
        }
        order.append(order.length() == 0 ? " ORDER BY " : ",").append(field);
        return this;
    }

    public BOQueryAPI<T> orderByCreated() {
        return orderBy("CREATEDATE");
    }

    public BOQueryAPI<T> desc() {
        order.append(" DESC");
        return this;
    }

    public List<BO> list() {
        String sql = "SELECT * FROM " + boName + " WHERE 1=1" + where + order;
        Object[] a = args.toArray();
        return conn == null ? DBSql.query(sql, BOQueryAPI::toBO, a) : DBSql.query(conn, sql, BOQueryAPI::toBO, a);
    }

    public BO detail() {
        List<BO> l = list();
        return l.isEmpty() ? null : l.get(0);
    }

    public BO detailById(String id) {
        return addQuery("ID=", id).detail();
    }

    public BO detailByBindId(String bindId) {
        return addQuery("BINDID=", bindId).detail();
    }

    /** the record of the result set's current row */
    public static BO toBO(ResultSet rs, int rowNum) throws SQLException {
        BO bo = new BO();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Object v = rs.getObject(i);
            bo.set(md.getColumnLabel(i), v instanceof Clob ? rs.getString(i) : v);
        }
        return bo;
    }

    public BOQueryAPI<T> asc() {
        return this;
    }

    /** the records of process instances that have not ended (WFC_PROCESS.PROCESSSTATE 0) */
    public BOQueryAPI<T> unfinished() {
        where.append(" AND BINDID IN (SELECT ID FROM WFC_PROCESS WHERE PROCESSSTATE=0)");
        return this;
    }

    /** the records of process instances that have ended */
    public BOQueryAPI<T> finished() {
        where.append(" AND BINDID IN (SELECT ID FROM WFC_PROCESS WHERE PROCESSSTATE=1)");
        return this;
    }

    public long count() {
        String sql = "SELECT COUNT(*) FROM " + boName + " WHERE 1=1" + where;
        List<Long> l = conn == null ? DBSql.query(sql, (rs, n) -> rs.getLong(1), args.toArray()) : DBSql.query(conn, sql, (rs, n) -> rs.getLong(1), args.toArray());
        return l.get(0);
    }

    /** rowCount records from firstRow (0-based) */
    public List<BO> listPage(int firstRow, int rowCount) {
        String sql = "SELECT * FROM " + boName + " WHERE 1=1" + where + order + " LIMIT " + rowCount + " OFFSET " + firstRow;
        Object[] a = args.toArray();
        return conn == null ? DBSql.query(sql, BOQueryAPI::toBO, a) : DBSql.query(conn, sql, BOQueryAPI::toBO, a);
    }

    /** a field of the process instance's record, or null */
    public Object detailByBindId(String bindId, String fieldName) {
        BO bo = detailByBindId(bindId);
        return bo == null ? null : bo.get(fieldName);
    }
}
