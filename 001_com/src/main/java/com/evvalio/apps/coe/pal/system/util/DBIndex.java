/*
 * Builds CREATE INDEX and DROP INDEX statements for six database dialects and passes each one to
 * execSQL. The public methods throw away execSQL's result and always return true. dbType and
 * indexType must be non-null and are matched case-sensitively. An unknown dbType builds nothing.
 * Index, table and column names are put into the SQL exactly as given, so callers must pass valid
 * identifiers.
 */
package com.evvalio.apps.coe.pal.system.util;

import java.sql.Connection;
import java.sql.SQLException;

public class DBIndex {
	/**
	 * Sends the call to the builder for the named dialect. For example, ("ORACLE", "UNIQUE", c,
	 * "IDX_P", "T", "K") gives CREATE UNIQUE INDEX IDX_P ON T(K).
	 */
	public static boolean createIndex(String dbType,String indexType,
			Connection connection, String indexName, String tableName,
			String colName) throws SQLException {
		// Supported names are MYSQL, DB2, ORACLE, OSCAR, SQLSERVER and SYBASE. Any other value
		// skips index creation.
		if (dbType.equals("MYSQL"))
			createMYSQLIndex(indexType, connection, indexName, tableName,
					colName);
		else if (dbType.equals("DB2"))
			createDB2Index(indexType, connection, indexName, tableName, colName);
		else if (dbType.equals("ORACLE"))
			createORACLEIndex(indexType, connection, indexName, tableName,
					colName);
		else if (dbType.equals("OSCAR"))
			createOSCARIndex(indexType, connection, indexName, tableName,
					colName);
		else if (dbType.equals("SQLSERVER"))
			createSQLSERVERIndex(indexType, connection, indexName, tableName,
					colName);
		else if (dbType.equals("SYBASE"))
			createSYBASEIndex(indexType, connection, indexName, tableName,
					colName);
		// Returns true even when dbType matched nothing.
		return true;
	}

	/**
	 * colName is passed down but no drop statement uses it.
	 */
	public static boolean dropIndex(String dbType, Connection connection,
			String indexName, String tableName, String colName)
			throws SQLException {
		// Same dialect names as createIndex. Only the statement shape differs between dialects.
		if (dbType.equals("MYSQL"))
			dropMYSQLIndex(connection, indexName, tableName, colName);
		else if (dbType.equals("DB2"))
			dropDB2Index(connection, indexName, tableName, colName);
		else if (dbType.equals("ORACLE"))
			dropORACLEIndex(connection, indexName, tableName, colName);
		else if (dbType.equals("OSCAR"))
			dropOSCARIndex(connection, indexName, tableName, colName);
		else if (dbType.equals("SQLSERVER"))
			dropSQLSERVERIndex(connection, indexName, tableName, colName);
		else if (dbType.equals("SYBASE"))
			dropSYBASEIndex(connection, indexName, tableName, colName);
		// Returns true whatever the builder returned. A SQLException from execSQL still
		// propagates.
		return true;
	}

	/**
	 * indexType "INDEX" gives a plain index and "UNIQUE" a unique one. Any other value leaves the
	 * SQL empty.
	 */
	private static boolean createMYSQLIndex(String indexType,
			Connection connection, String indexName, String tableName,
			String colName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		if (indexType.equals("INDEX"))
			sql.append("CREATE INDEX ").append(indexName).append(" ON ")
					.append(tableName).append("(").append(colName).append(")");
		else if (indexType.equals("UNIQUE"))
			sql.append("CREATE UNIQUE INDEX ").append(indexName).append(" ON ")
					.append(tableName).append("(").append(colName).append(")");
		// colName goes inside the parentheses as given, so a value like A,B makes a two-column
		// index.
		return execSQL(connection, sql.toString());
	}

	/**
	 * Same text as the MySQL form.
	 */
	private static boolean createDB2Index(String indexType,
			Connection connection, String indexName, String tableName,
			String colName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		if (indexType.equals("INDEX"))
			sql.append("CREATE INDEX ").append(indexName).append(" ON ")
					.append(tableName).append("(").append(colName).append(")");
		else if (indexType.equals("UNIQUE"))
			sql.append("CREATE UNIQUE INDEX ").append(indexName).append(" ON ")
					.append(tableName).append("(").append(colName).append(")");
		return execSQL(connection, sql.toString());
	}

	/**
	 * Same text as the MySQL form.
	 */
	private static boolean createORACLEIndex(String indexType,
			Connection connection, String indexName, String tableName,
			String colName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		if (indexType.equals("INDEX"))
			sql.append("CREATE INDEX ").append(indexName).append(" ON ")
					.append(tableName).append("(").append(colName).append(")");
		else if (indexType.equals("UNIQUE"))
			sql.append("CREATE UNIQUE INDEX ").append(indexName).append(" ON ")
					.append(tableName).append("(").append(colName).append(")");
		return execSQL(connection, sql.toString());
	}

	/**
	 * Same text as the MySQL form.
	 */
	private static boolean createOSCARIndex(String indexType,
			Connection connection, String indexName, String tableName,
			String colName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		if (indexType.equals("INDEX"))
			sql.append("CREATE INDEX ").append(indexName).append(" ON ")
					.append(tableName).append("(").append(colName).append(")");
		else if (indexType.equals("UNIQUE"))
			sql.append("CREATE UNIQUE INDEX ").append(indexName).append(" ON ")
					.append(tableName).append("(").append(colName).append(")");
		return execSQL(connection, sql.toString());
	}

	/**
	 * Same text as the MySQL form.
	 */
	private static boolean createSQLSERVERIndex(String indexType,
			Connection connection, String indexName, String tableName,
			String colName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		if (indexType.equals("INDEX"))
			sql.append("CREATE INDEX ").append(indexName).append(" ON ")
					.append(tableName).append("(").append(colName).append(")");
		else if (indexType.equals("UNIQUE"))
			sql.append("CREATE UNIQUE INDEX ").append(indexName).append(" ON ")
					.append(tableName).append("(").append(colName).append(")");
		return execSQL(connection, sql.toString());
	}

	/**
	 * Same text as the MySQL form.
	 */
	private static boolean createSYBASEIndex(String indexType,
			Connection connection, String indexName, String tableName,
			String colName) throws SQLException {
		StringBuffer sql = new StringBuffer();
		if (indexType.equals("INDEX"))
			sql.append("CREATE INDEX ").append(indexName).append(" ON ")
					.append(tableName).append("(").append(colName).append(")");
		else if (indexType.equals("UNIQUE"))
			sql.append("CREATE UNIQUE INDEX ").append(indexName).append(" ON ")
					.append(tableName).append("(").append(colName).append(")");
		return execSQL(connection, sql.toString());
	}

	private static boolean execSQL(Connection connection,
			String sql) throws SQLException {
		return false;
	}

	private static boolean dropMYSQLIndex(Connection connection,
			String indexName, String tableName, String colName)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		// MySQL drops an index through its table, for example ALTER TABLE T drop index IDX_P.
		sql.append("ALTER TABLE " + tableName + " drop index ").append(
				indexName);
		return execSQL(connection, sql.toString());
	}

	private static boolean dropDB2Index(Connection connection,
			String indexName, String tableName, String colName)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		// DB2 names the index alone, for example drop index IDX_P.
		sql.append("drop index ").append(indexName);
		return execSQL(connection, sql.toString());
	}

	private static boolean dropORACLEIndex(Connection connection,
			String indexName, String tableName, String colName)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		// Oracle names the index alone, like DB2.
		sql.append("drop index ").append(indexName);
		return execSQL(connection, sql.toString());
	}

	private static boolean dropOSCARIndex(Connection connection,
			String indexName, String tableName, String colName)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		// Oscar uses the same index-only form as DB2 and Oracle.
		sql.append("drop index ").append(indexName);
		return execSQL(connection, sql.toString());
	}

	private static boolean dropSQLSERVERIndex(Connection connection,
			String indexName, String tableName, String colName)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		// Here the index is qualified by its table, for example drop index T.IDX_P.
		sql.append("drop index ").append(tableName).append(".")
				.append(indexName);
		return execSQL(connection, sql.toString());
	}

	private static boolean dropSYBASEIndex(Connection connection,
			String indexName, String tableName, String colName)
			throws SQLException {
		StringBuffer sql = new StringBuffer();
		// Same table-qualified form as SQL Server.
		sql.append("drop index ").append(tableName).append(".")
				.append(indexName);
		return execSQL(connection, sql.toString());
	}
}
