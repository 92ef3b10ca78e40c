// Stand-in for the platform: a typed SQL NULL to bind as a parameter (DBSql sets it with setNull).
package com.evvalio.bpms.bo.engine;

public class SQLNullValue {
    private final int sqlType;

    private SQLNullValue(int sqlType) {
        this.sqlType = sqlType;
    }

    public static SQLNullValue newInstance(int sqlType) {
        return new SQLNullValue(sqlType);
    }

    public int getSqlType() {
        return sqlType;
    }
}
