/*
 * Runs JDBC queries, updates and batches against the connection pool of a cached connector model
 * of type jdbc. Every call opens a pooled connection and builds a statement, either from
 * positional arguments or, through JQueryParser, from a map of named parameters. It then hands the
 * result set to an extractor and closes everything in a finally block. The typed getters and the
 * map getters all funnel into the extractor-based query overloads. The fetch size, row limit and
 * timeout fields are instance-wide settings, applied only to statements built from positional
 * arguments.
 */
package com.evvalio.sdk.local.api.internal.cc;

import com.evvalio.bpms.cc.CCLoader;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.connector.db.DBHandler;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.ColumnRowMapRowMapper;
import com.evvalio.bpms.commons.database.ConnectionCallback;
import com.evvalio.bpms.commons.database.DBUtils;
import com.evvalio.bpms.commons.database.JQueryParser;
import com.evvalio.bpms.commons.database.PoolInterface;
import com.evvalio.bpms.commons.database.ResultSetExtractor;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.database.RowCallbackHandler;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.database.RowMapperResultSetExtractor;
import com.evvalio.bpms.commons.database.SingleRowExtractor;
import com.evvalio.bpms.commons.database.tomcat.PoolTrackModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.CCException;
import com.evvalio.sdk.local.api.cc.RDSAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RDSAPIImpl implements RDSAPI {
	/**
	 * Pool resolved once in the constructor; every operation draws its connection from it.
	 */
	private PoolInterface _ds = null;

	/**
	 * A value of -1 leaves the driver default in place; see createPreparedStatement.
	 */
	private int fetchSize = -1;
	private int maxRows = -1;
	private int queryTimeout = -1;

	/**
	 * Fails with CCException when the id is not in the model cache or when the model's type is not
	 * exactly jdbc, so no pool lookup happens for a missing or non-JDBC model.
	 */
	public RDSAPIImpl(String id) {
		CCModel ccModel = (CCModel) CCCache.getInstance().getModel(id);
		if (ccModel == null) {
			throw new CCException("模型[" + id + "]不存在");
		}

		if (!"jdbc".equals(ccModel.getType())) {
			throw new CCException("模型[" + ccModel + "]不是" + CCLoader.getNode("jdbc").getName());
		}
		_ds = (PoolInterface) DBHandler.getInstance().from(ccModel);
	}

	/**
	 * The callback gets a connection that is closed afterward. Because close rolls back when
	 * auto-commit is off, a callback that turns auto-commit off must commit its own work.
	 * SQLExceptions are wrapped in AWSDataAccessException.
	 */
	@Override
	public <T> T execute(ConnectionCallback<T> callback) throws AWSDataAccessException {
		Connection conn = open();
		try {
			return callback.doInConnection(conn);
		} catch (SQLException e) {
			throw new AWSDataAccessException(e);
		} finally {
			close(conn);
		}
	}

	public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object... args) throws AWSDataAccessException {
		return (List<T>) this.query(sql, new RowMapperResultSetExtractor<T>(rowMapper), args);
	}

	@Override
	public <T> List<T> query(String sql, Map<String, Object> paraMap, RowMapper<T> rowMapper)
			throws AWSDataAccessException {
		return (List<T>) this.query(sql, paraMap, (ResultSetExtractor<T>) new RowMapperResultSetExtractor(rowMapper));
	}

	/**
	 * Named-parameter variant: JQueryParser builds and binds the statement from paraMap, so fetch
	 * size, max rows and timeout are not applied here.
	 */
	public <T> T query(String sql, Map<String, Object> paraMap, ResultSetExtractor<T> rsh)
			throws AWSDataAccessException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = open();
		try {			
			JQueryParser jQueryParser = new JQueryParser(sql,paraMap);
			ps = jQueryParser.buildStatement(conn,paraMap);
			rs = ps.executeQuery();
			return rsh.extractData(rs);
		} catch (SQLException e) {
			e.printStackTrace();
			String realSql = sql;
			// throwQueryException always throws, so the return below only satisfies the compiler.
			throwQueryException((UtilString.isEmpty(realSql)) ? sql : realSql, e, paraMap);
			return null;
		} finally {
			close(conn, ps, rs);
		}
	}

	public <T> T query(String sql, ResultSetExtractor<T> rsh, Object... args) throws AWSDataAccessException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = open();
		try {
			ps = createPreparedStatement(conn, sql, args);
			rs = ps.executeQuery();
			return rsh.extractData(rs);
		} catch (SQLException e) {
			String realSql = sql;
			throwQueryException((UtilString.isEmpty(realSql)) ? sql : realSql, e, args);
			return null;
		} finally {
			close(conn, ps, rs);
		}
	}

	private static void throwQueryException(String sql, SQLException e, Object... arg) {
		throwTranslateException(sql, e, true, arg);
	}

	/**
	 * Always throws AWSDataAccessException with the original exception as its cause. For non-query
	 * statements it also writes the SQL to standard error first.
	 */
	private static void throwTranslateException(String sql, SQLException e, boolean query, Object... arg) {
		e.printStackTrace();
		if (!query) {
			System.err.println(sql);
		}
		throw new AWSDataAccessException(e.toString(), (Throwable) e);
	}

	public void query(String sql, ResultSetHandler rsh, Object... args) throws AWSDataAccessException {
		query(sql, new HandlerResultSetExtractor(rsh), args);
	}

	public void query(String sql, RowCallbackHandler rch, Object... args) throws AWSDataAccessException {
		query(sql, new RowCallbackHandlerResultSetExtractor(rch), args);
	}

	public <T> T getObject(String sql, RowMapper<T> rowMapper, Object... args) throws AWSDataAccessException {
		return query(sql, new SingleRowExtractor<T>(rowMapper), args);
	}

	/**
	 * Reads only column 1 of the first row, converted to type by DBUtils, and an empty result
	 * gives null. getString, getLong and getDouble turn that null into an empty string or zero.
	 */
	public <T> T getObject(String sql, Class<T> type, Object... args) throws AWSDataAccessException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Connection conn = open();
		try {
			stmt = createPreparedStatement(conn, sql, args);
			rs = stmt.executeQuery();
			T t = null;
			if (rs.next()) {
				t = (T) DBUtils.getResultSetValue(rs, 1, type);
			}
			return t;
		} catch (SQLException e) {
			DBUtils.throwTranslateException(e, sql, args);
			return null;
		} finally {
			close(conn, stmt, rs);
		}
	}

	public RowMap getMap(String sql, Object... args) throws AWSDataAccessException {
		return query(sql, new SingleRowExtractor<RowMap>((RowMapper<RowMap>) new ColumnRowMapRowMapper()), args);
	}

	public List<RowMap> getMaps(String sql, Object... args) throws AWSDataAccessException {
		return query(sql, (RowMapper<RowMap>) new ColumnRowMapRowMapper(), args);
	}

	public String getString(String sql, Object... args) throws AWSDataAccessException {
		String s = getObject(sql, String.class, args);
		return (s == null) ? "" : s;
	}

	public int getInt(String sql, Object... args) throws AWSDataAccessException {
		Integer i = getObject(sql, Integer.class, args);
		try {
			Thread.sleep(300);
		} catch (Exception e) {
		}
		return (i == null) ? 0 : i;
	}

	public Timestamp getTimestamp(String sql, Object... args) throws AWSDataAccessException {
		return getObject(sql, Timestamp.class, args);
	}

	public long getLong(String sql, Object... args) throws AWSDataAccessException {
		Long l = getObject(sql, Long.class, args);
		return (l == null) ? 0L : l;
	}

	public double getDouble(String sql, Object... args) throws AWSDataAccessException {
		Double d = getObject(sql, Double.class, args);
		return (d == null) ? 0.0D : d;
	}

	/**
	 * Because of the check below, a Map can never be bound as the only positional value;
	 * update(sql, m) always takes the named-parameter path.
	 */
	public int update(String sql, Object... args) throws AWSDataAccessException {
		// a single Map argument means named parameters
		if (args != null && args.length == 1 && args[0] instanceof Map) {
			return update(sql, (Map<String, Object>) args[0]);
		}
		PreparedStatement stmt = null;

		Connection conn = open();
		try {
			stmt = createPreparedStatement(conn, sql, args);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			String realSql = sql;
			throwTranslateException((UtilString.isEmpty(realSql)) ? sql : realSql, e, false, args);
			return 0;
		} finally {
			close(conn, stmt, null);
		}
	}

	@Override
	public int update(String sql, Map<String, Object> paraMap) {
		PreparedStatement stmt = null;

		JQueryParser jQueryParser = new JQueryParser(sql,paraMap);

		Connection conn = open();
		try {
			stmt = jQueryParser.buildStatement(conn,paraMap);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			String realSql = sql;
			throwTranslateException((UtilString.isEmpty(realSql)) ? sql : realSql, e, false, paraMap);
			return 0;
		} finally {
			close(conn, stmt, null);
		}
	}

	/**
	 * Runs unparameterized statements in array order. With driver batch support the counts come
	 * from executeBatch. Otherwise each statement runs alone: for three updates, rowsAffected
	 * holds the three update counts at indexes 0 to 2.
	 */
	public int[] batch(String[] sql) {
		Statement stmt = null;

		Connection conn = open();
		try {
			stmt = conn.createStatement();
			int[] rowsAffected = new int[sql.length];
			if (DBUtils.supportsBatchUpdates(stmt.getConnection())) {
				for (String sqlStmt : sql) {
					stmt.addBatch(sqlStmt);
				}
				rowsAffected = stmt.executeBatch();
			} else {
				for (int i = 0; i < sql.length; i++) {
					// execute returns true when the statement yields a result set, which has no
					// update count, so that case goes to DBUtils.throwInvalidBatchSQL.
					if (!stmt.execute(sql[i])) {
						rowsAffected[i] = stmt.getUpdateCount();
					} else {
						DBUtils.throwInvalidBatchSQL(sql[i]);
					}
				}
			}
			return rowsAffected;
		} catch (SQLException e) {
			DBUtils.throwTranslateException(e);
			return new int[0];
		} finally {
			close(conn, stmt, null);
		}
	}

	/**
	 * Calls pss.setValues once for each index from 0 to getBatchSize() minus one, all on the same
	 * prepared statement. With a batch size of 0 nothing runs and an empty array comes back.
	 */
	public int[] batch(String sql, BatchPreparedStatementSetter pss) {
		PreparedStatement stmt = null;
		int[] res = null;

		Connection conn = open();
		try {
			stmt = conn.prepareStatement(sql);
			int batchSize = pss.getBatchSize();
			if (DBUtils.supportsBatchUpdates(conn)) {
				for (int i = 0; i < batchSize; i++) {
					pss.setValues(stmt, i);
					stmt.addBatch();
				}
				res = stmt.executeBatch();
			} else {
				// Without batch support each row executes immediately. The counts are gathered in
				// a list, then copied into an int array of the same length and order.
				List<Integer> rowsAffected = new ArrayList<Integer>();
				for (int i = 0; i < batchSize; i++) {
					pss.setValues(stmt, i);
					rowsAffected.add(Integer.valueOf(stmt.executeUpdate()));
				}
				int[] rowsAffectedArray = new int[rowsAffected.size()];
				for (int i = 0; i < rowsAffectedArray.length; i++) {
					rowsAffectedArray[i] = rowsAffected.get(i).intValue();
				}
				res = rowsAffectedArray;
			}
		} catch (SQLException e) {
			throwTranslateException(sql, e, false);
			return new int[0];
		} finally {
			close(conn, stmt, null);
		}

		return res;
	}

	@Override
	public DBUtils.SUPPLY getSupply() throws AWSDataAccessException {
		Connection conn = open();
		try {
			return DBUtils.getSupply(conn);
		} finally {
			close(conn);
		}
	}

	public List<PoolTrackModel> getTrace() {
		return this._ds.getTrack();
	}

	/**
	 * Each call takes a fresh connection from the pool; callers of this public method must pass it
	 * to close themselves.
	 */
	@Override
	public Connection open() throws AWSDataAccessException {
		return this._ds.getConnection();
	}

	public void close(Connection conn) {
		close(conn, null, null);
	}

	/**
	 * Releases the result set, then the statement, then the connection, each in its own try so one
	 * failure does not stop the rest. A connection left with auto-commit off has its uncommitted
	 * work rolled back and auto-commit restored before it is closed.
	 */
	private void close(Connection conn, Statement stmt, ResultSet rset) {
		try {
			if (rset != null) {
				rset.close();
				rset = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (conn != null) {
			try {
				if (!conn.getAutoCommit()) {
					conn.rollback();
					conn.setAutoCommit(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adapts a per-row callback to an extractor: processRow runs once per row in cursor order, and
	 * the extractor always returns null.
	 */
	private static class RowCallbackHandlerResultSetExtractor implements ResultSetExtractor<Object> {
		private final RowCallbackHandler rch;

		public RowCallbackHandlerResultSetExtractor(RowCallbackHandler rch) {
			this.rch = rch;
		}

		@Override
		public Object extractData(ResultSet rs) throws SQLException {
			while (rs.next()) {
				this.rch.processRow(rs);
			}
			return null;
		}
	}

	/**
	 * Adapts a handler that takes the whole result set in one call; this extractor never advances
	 * the cursor itself, so the handler must iterate.
	 */
	private static class HandlerResultSetExtractor implements ResultSetExtractor<Object> {
		private final ResultSetHandler rh;

		public HandlerResultSetExtractor(ResultSetHandler rh) {
			this.rh = rh;
		}

		@Override
		public Object extractData(ResultSet rs) throws SQLException {
			this.rh.handle(rs);
			return null;
		}
	}

	/**
	 * Applies each of the three limits only when it differs from -1. For example, after
	 * setMaxRows(100) each query built here returns at most 100 rows.
	 */
	private PreparedStatement createPreparedStatement(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = DBUtils.createPreparedStatement(conn, sql, params);
		if (this.fetchSize != -1) {
			ps.setFetchSize(this.fetchSize);
		}
		if (this.maxRows != -1) {
			ps.setMaxRows(this.maxRows);
		}
		if (this.queryTimeout != -1) {
			ps.setQueryTimeout(this.queryTimeout);
		}
		return ps;
	}

	/**
	 * The setting persists on this instance and affects every later positional statement it
	 * builds.
	 */
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	@Override
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}
}
