/*
 * Reads and writes the portal common-process list: rows of workspace id, process version id and
 * sort number. Methods that take several workspaces or ids build an IN clause of ? marks with
 * marks(), after splitQuoted breaks quoted lists into values, so values are bound as parameters.
 * Bulk writes go through batchWrite, which runs the delete and insert in one transaction and
 * reports the outcome as a boolean instead of throwing.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.dao;

import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishCommonModel;
import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 门户常用流程（APP_ACT_COE_PAL_PUBLISH_COM）的数据访问对象
 */
public final class PublishCommonDao extends DaoObject<PublishCommonModel> {

	@Override
	public int insert(PublishCommonModel model) throws AWSDataAccessException {
		// An empty id gets a fresh UUID set on the model itself, so the caller can read the
		// generated id after insert.
		if (UtilString.isEmpty(model.getId())) {
			model.setId(UUIDGener.getUUID());
		}
		return DBSql.update("INSERT INTO " + entityName() + "(ID,WSID,PLVERSIONID,SORT)VALUES(?,?,?,?)",
				model.getId(), model.getWsId(), model.getPlversionId(), model.getSort());
	}

	@Override
	public int update(PublishCommonModel model) throws AWSDataAccessException {
		return DBSql.update("UPDATE " + entityName() + " SET WSID=?,PLVERSIONID=?,SORT=? WHERE ID=?",
				model.getWsId(), model.getPlversionId(), model.getSort(), model.getId());
	}

	/**
	 * 工作空间集合下的常用流程，按排序号
	 */
	public JSONArray getCommonDataByPagination(List<String> wsIds) {
		JSONArray result = new JSONArray();
		// Returns an empty array at once for null or empty input, since "IN ()" is not valid SQL.
		if (wsIds == null || wsIds.isEmpty()) {
			return result;
		}
		// PLNAME comes from a correlated subquery with MAX. It gives one name even if several
		// repository rows share the version id, and null when none does.
		StringBuilder sql = new StringBuilder("SELECT c.ID,c.WSID,c.PLVERSIONID,c.SORT,(SELECT MAX(r.PLNAME) FROM APP_ACT_COE_PAL_REPOSITORY r WHERE r.PLVERSIONID=c.PLVERSIONID) PLNAME FROM ")
				.append(entityName()).append(" c WHERE c.WSID IN (").append(marks(wsIds.size())).append(") ORDER BY c.SORT");
		// The callback walks the result set itself with rs.next(), adding each row to result.
		DBSql.query(sql.toString(), rs -> {
			while (rs.next()) {
				JSONObject obj = new JSONObject();
				obj.put("id", rs.getString("ID"));
				obj.put("wsId", rs.getString("WSID"));
				// Keys here are versionId and name, while getCommonDataByWsIds uses plversionId.
				obj.put("versionId", rs.getString("PLVERSIONID"));
				obj.put("name", rs.getString("PLNAME"));
				obj.put("sort", rs.getInt("SORT"));
				result.add(obj);
			}
		}, wsIds.toArray());
		return result;
	}

	/**
	 * 工作空间集合（'a','b'）下某分类的常用流程：[0]为按排序号的ID列表，[1]为ID对应的数据（wsId、plversionId、sort）
	 */
	public Object[] getCommonDataByWsIds(String wsIds, String category) {
		List<String> ids = new ArrayList<String>();
		JSONObject datas = new JSONObject();
		// For example, "'ws1','ws2'" becomes [ws1, ws2] and two ? marks. A category, when given,
		// is added last so it binds to the final ?.
		List<Object> params = new ArrayList<Object>(splitQuoted(wsIds));
		if (!params.isEmpty()) {
			String sql = "SELECT c.* FROM " + entityName() + " c WHERE c.WSID IN (" + marks(params.size()) + ")";
			if (!UtilString.isEmpty(category)) {
				// EXISTS keeps rows whose version has a repository row in that category, and
				// several matching rows do not duplicate the result.
				sql += " AND EXISTS (SELECT 1 FROM APP_ACT_COE_PAL_REPOSITORY r WHERE r.PLVERSIONID=c.PLVERSIONID AND r.PLCATEGORY=?)";
				params.add(category);
			}
			for (PublishCommonModel model : DBSql.query(sql + " ORDER BY c.SORT", rowMapper(), params.toArray())) {
				JSONObject data = new JSONObject();
				data.put("id", model.getId());
				data.put("wsId", model.getWsId());
				data.put("plversionId", model.getPlversionId());
				data.put("sort", model.getSort());
				ids.add(model.getId());
				// ids keeps the sort order while datas gives lookup by id; a repeated id would
				// appear twice in ids but only once in datas.
				datas.put(model.getId(), data);
			}
		}
		// Empty input still returns an empty list and an empty object, not null.
		return new Object[] { ids, datas };
	}

	public List<PublishCommonModel> getCommonDataByWsId(String wsId) {
		return DBSql.query("SELECT * FROM " + entityName() + " WHERE WSID=? ORDER BY SORT", rowMapper(), wsId);
	}

	public List<PublishCommonModel> getAllInstance() {
		return DBSql.query("SELECT * FROM " + entityName() + " ORDER BY SORT", rowMapper());
	}

	/**
	 * 最大排序号，wsId为空时取全部
	 */
	public int getMaxSort(String wsId) {
		if (UtilString.isEmpty(wsId)) {
			return DBSql.getInt("SELECT MAX(SORT) FROM " + entityName());
		}
		return DBSql.getInt("SELECT MAX(SORT) FROM " + entityName() + " WHERE WSID=?", wsId);
	}

	/**
	 * 用list替换工作空间的常用流程
	 */
	public boolean batchInsert(String wsId, List<PublishCommonModel> list) {
		// Deletes the workspace's rows and inserts the list in one transaction, so a failure rolls
		// back and the old rows remain.
		return batchWrite("DELETE FROM " + entityName() + " WHERE WSID=?", new Object[] { wsId }, list, false);
	}

	/**
	 * 写入list，isUpdate时先删除同一工作空间同一流程版本的旧记录
	 */
	public boolean batchInsert(List<PublishCommonModel> list, boolean isUpdate) {
		// Runs no workspace-wide delete. With isUpdate, each model first removes rows with the
		// same workspace and version id, so adding it again replaces rather than duplicates.
		return batchWrite(null, null, list, isUpdate);
	}

	private boolean batchWrite(String deleteSql, Object[] deleteArgs, final List<PublishCommonModel> list, boolean isUpdate) {
		Connection conn = null;
		try {
			conn = DBSql.open();
			// With auto-commit off, the deletes and the insert form one unit, committed at the end
			// or rolled back on any exception.
			conn.setAutoCommit(false);
			if (deleteSql != null) {
				DBSql.update(conn, deleteSql, deleteArgs);
			}
			if (isUpdate) {
				for (PublishCommonModel model : list) {
					DBSql.update(conn, "DELETE FROM " + entityName() + " WHERE WSID=? AND PLVERSIONID=?", model.getWsId(), model.getPlversionId());
				}
			}
			// An empty list skips the batch, so batchInsert(wsId, emptyList) only clears that
			// workspace.
			if (!list.isEmpty()) {
				DBSql.batch(conn, "INSERT INTO " + entityName() + "(ID,WSID,PLVERSIONID,SORT) VALUES (?,?,?,?)", new BatchPreparedStatementSetter() {
					@Override
					public void setValues(PreparedStatement pst, int index) throws SQLException {
						PublishCommonModel model = list.get(index);
						// Missing ids are filled in on the caller's models while they are bound,
						// as insert does.
						if (UtilString.isEmpty(model.getId())) {
							model.setId(UUIDGener.getUUID());
						}
						pst.setString(1, model.getId());
						pst.setString(2, model.getWsId());
						pst.setString(3, model.getPlversionId());
						pst.setInt(4, model.getSort());
					}

					@Override
					public int getBatchSize() {
						return list.size();
					}
				});
			}
			conn.commit();
			return true;
		} catch (Exception e) {
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (Exception ee) {
			}
			e.printStackTrace();
			return false;
		} finally {
			// Closes the connection on every path, including after a successful commit.
			DBSql.close(conn);
		}
	}

	/**
	 * 按ID列表（'a','b'）删除
	 */
	public int deleteByIds(String ids) {
		// Uses the same quoted format as getCommonDataByWsIds; empty input returns 0 without
		// running a query.
		List<String> list = splitQuoted(ids);
		if (list.isEmpty()) {
			return 0;
		}
		return DBSql.update("DELETE FROM " + entityName() + " WHERE ID IN (" + marks(list.size()) + ")", list.toArray());
	}

	/**
	 * Joins n placeholders with commas: 3 gives "?,?,?" and 0 gives "". That is why callers check
	 * for an empty list first.
	 */
	static String marks(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	/**
	 * 'a','b''c' 形式的列表拆为值
	 */
	static List<String> splitQuoted(String list) {
		List<String> values = new ArrayList<String>();
		if (UtilString.isEmpty(list)) {
			return values;
		}
		// For example, " 'a', 'b''c' ,x" gives a, b'c and x. Each piece is trimmed, surrounding
		// quotes are removed, doubled quotes become single, and unquoted pieces are kept as they
		// are.
		for (String v : list.split(",")) {
			v = v.trim();
			// The length check keeps a lone ' from counting as both the opening and the closing
			// quote.
			if (v.startsWith("'") && v.endsWith("'") && v.length() >= 2) {
				v = v.substring(1, v.length() - 1).replace("''", "'");
			}
			// Drops empty pieces, such as those from ",," or from a quoted ''.
			if (!v.isEmpty()) {
				values.add(v);
			}
		}
		return values;
	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_PUBLISH_COM";
	}

	@Override
	public RowMapper<PublishCommonModel> rowMapper() {
		return new Mapper();
	}

	/**
	 * rowMapper() creates a new instance on every call; each one reads the four columns by name.
	 */
	private class Mapper implements RowMapper<PublishCommonModel> {
		public PublishCommonModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			PublishCommonModel model = new PublishCommonModel();
			model.setId(rset.getString("ID"));
			model.setWsId(rset.getString("WSID"));
			model.setPlversionId(rset.getString("PLVERSIONID"));
			model.setSort(rset.getInt("SORT"));
			return model;
		}
	}
}
