/*
 * Stores and reads the per-model detail rows of publish records in APP_ACT_COE_PAL_PUBLISH_LIST.
 * Each row links one publish header in APP_ACT_COE_PAL_PUBLISH (through PID) to one repository
 * model (through PALREPOSITORYID). Rows are written one at a time with named parameters, or in a
 * single JDBC batch transaction. The read queries join the header table for PUBLISHDATE, USERID
 * and WSID, and the repository table for version, name and publish-state filters. Results go
 * through row mappers into models or JSON objects, and most lists sort newest first.
 */
package com.evvalio.apps.coe.pal.pal.manage.publish.dao;

import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishListHistoryModel;
import com.evvalio.apps.coe.pal.system.util.StringUtil;
import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 发布历史、版本表
 *
 */

public final class PublishListHistory extends DaoObject<PublishListHistoryModel> {

	@Override
	public int insert(PublishListHistoryModel model) throws AWSDataAccessException {
		// An ID is generated only when the caller left it empty, so a preset ID is kept. The model
		// is changed in place, so the caller can read the new ID afterwards.
		if (UtilString.isEmpty(model.getId())){
			model.setId(UUIDGener.getUUID());
		}
		String sql = "INSERT INTO " + entityName() + "(ID,PID,PALREPOSITORYID,ACTIONTYPE,PUBLISHDESC,TASKID)"
				+ "VALUES(:ID,:PID,:PALREPOSITORYID,:ACTIONTYPE,:PUBLISHDESC,:TASKID)";
		// The map keys must match the :NAME placeholders above. PUBLISHDATE is not written here;
		// readers take it from the joined publish header.
		Map<String,Object> paraMap = new HashMap<String,Object>();
		paraMap.put("ID", model.getId());
		paraMap.put("PID", model.getpId());
		paraMap.put("PALREPOSITORYID", model.getPalRepositoryId());
		paraMap.put("ACTIONTYPE", model.getActionType());
		paraMap.put("PUBLISHDESC", model.getPublishDesc());
		paraMap.put("TASKID", model.getTaskId());
		return DBSql.update(sql, paraMap);
	}
	
	/**
	 * A null or empty list returns before any connection is opened, so nothing is written.
	 */
	public void batchInsert(List<PublishListHistoryModel> list) throws AWSDataAccessException {
		if (list == null || list.size() <= 0)
			return;
		
		List<PublishListHistoryModel> finalList = list;
		// IDs are filled in before the batch starts, because the statement setter below binds
		// model.getId() for every row.
		for (PublishListHistoryModel model : finalList) {
			if (UtilString.isEmpty(model.getId())){
				model.setId(UUIDGener.getUUID());
			}
		}
		
		Connection conn = null;
		try {
			conn = DBSql.open();
			if (conn != null) {
				// Auto-commit is turned off so the whole batch either commits together below or is
				// rolled back in the catch block.
				conn.setAutoCommit(false);
				StringBuilder sql = new StringBuilder();
				sql.append("INSERT INTO ").append(entityName()).append("(ID,PID,PALREPOSITORYID,ACTIONTYPE,PUBLISHDESC,TASKID)")
				.append(" values (?,?,?,?,?,?)");
				// The setter is asked for indexes 0 to getBatchSize()-1, which is
				// finalList.size(). Its six bind positions follow the column order of the INSERT.
				DBSql.batch(conn, sql.toString(), new BatchPreparedStatementSetter() {
					@Override
					public void setValues(PreparedStatement pst, int index) throws SQLException {
						PublishListHistoryModel model = finalList.get(index);
						pst.setString(1, model.getId());
						pst.setString(2, model.getpId());
						pst.setString(3, model.getPalRepositoryId());
						pst.setString(4, model.getActionType());
						pst.setString(5, model.getPublishDesc());
						pst.setString(6, model.getTaskId());
					}
					@Override
					public int getBatchSize() {
						return finalList.size();
					}
				});
				// Commit runs only after DBSql.batch returns without an SQLException.
				conn.commit();
			}
		} catch (SQLException e) {
			// Any failure during rollback is swallowed, so the caller still receives the original
			// SQLException wrapped in AWSDataAccessException.
			try {
				if (conn != null)
					conn.rollback();
			} catch (Exception ee) {
			}
			throw new AWSDataAccessException(e);
		} finally {
			// Runs on both success and failure, so the connection opened above is always handed
			// back.
			DBSql.close(conn);
		}
	}
	
	@Override
	public int delete(Object id) throws AWSDataAccessException {
		return super.delete(id);
	}
	
	/**
	 * Removes every detail row of one publish header; if no row has that PID, nothing is deleted.
	 */
	public void deleteByPid(String pid) throws AWSDataAccessException {
		DBSql.update("DELETE FROM "+ entityName() + " WHERE PID=? ", new Object[]{pid});
	}

	@Override
	public int update(PublishListHistoryModel model) throws AWSDataAccessException {
		return -1;
	}

	/**
	 * The table name used by insert, batchInsert, deleteByPid and the inherited delete.
	 */
	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_PUBLISH_LIST";
	}
	
	@Override
	public RowMapper<PublishListHistoryModel> rowMapper() {
		return new Mapper();
	}
	
	/**
	 * Reads PUBLISHDATE, which this table does not store, so every query that uses rowMapper()
	 * selects p.PUBLISHDATE from the joined header table.
	 */
	private class Mapper implements RowMapper<PublishListHistoryModel> {
		
		@Override
		public PublishListHistoryModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			PublishListHistoryModel model = new PublishListHistoryModel();
			try{
				model.setId(rset.getString("ID"));
				model.setpId(rset.getString("PID"));
				model.setPublishDesc(rset.getString("PUBLISHDESC"));
				model.setPalRepositoryId(rset.getString("PALREPOSITORYID"));
				model.setActionType(rset.getString("ACTIONTYPE"));
				model.setPublishDate(rset.getTimestamp("PUBLISHDATE"));
				model.setTaskId(rset.getString("TASKID"));
			}catch(Exception e){
				e.printStackTrace();
			}
			return model;
		}
	}
	
	/**
	 * Maps the same columns as Mapper; getRepositoryListByResourceId uses it with a select of pl.*
	 * plus p.PUBLISHDATE.
	 */
	private class Mapper1 implements RowMapper<PublishListHistoryModel> {

		@Override
		public PublishListHistoryModel mapRow(ResultSet rset, int rowNum) throws SQLException {
			PublishListHistoryModel model = new PublishListHistoryModel();
			try{
				model.setId(rset.getString("ID"));
				model.setpId(rset.getString("PID"));
				model.setPublishDesc(rset.getString("PUBLISHDESC"));
				model.setPalRepositoryId(rset.getString("PALREPOSITORYID"));
				model.setActionType(rset.getString("ACTIONTYPE"));
				model.setPublishDate(rset.getTimestamp("PUBLISHDATE"));
				model.setTaskId(rset.getString("TASKID"));
			}catch(Exception e){
				e.printStackTrace();
			}
			return model;
		}
	}
	/**
	 * 
	 * @param repositoryId 我的流程任务中，已经选择的基础流程id
	 */
	public List<PublishListHistoryModel> getRepositoryListByResourceId(String repositoryId, String wsId) {
		// r1 is the given repository and r2 is every repository sharing its PLVERSIONID inside
		// wsId. The result is therefore the publish history of all versions of that model in the
		// workspace, newest first.
		String sql = "select pl.*, p.PUBLISHDATE from APP_ACT_COE_PAL_PUBLISH_LIST pl, APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 "
				+ "where r1.PLVERSIONID = r2.PLVERSIONID and r2.ID = pl.PALREPOSITORYID and p.ID = pl.PID and r1.ID = ? and r2.WSID = ?"
						+ " order by p.PUBLISHDATE desc";
		// Any exception is printed and the method returns null, so a caller has to tell null
		// (failure) apart from an empty list (no history).
		try{
			return DBSql.query(sql, new Mapper1(), new Object[]{repositoryId, wsId});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public List<PublishListHistoryModel> getPublishListHistoryByRole(String roleId, String type) {
		// Passing -1 for start and limit makes the paged overload skip pagination.
		return getPublishListHistoryByRole(roleId, -1, -1, type);
	}
	
	/**
	 * 根据用户拥有的角色获取用户所有发布记录
	 * @param roleId
	 * @param type
	 * @return
	 */
	public List<PublishListHistoryModel> getPublishListHistoryByRole(String roleId, int start, int limit, String type) {
		// The subquery collects the distinct RESOURCEIDs granted to any group that holds the role.
		// These are matched against the repository's PLVERSIONID, so every version of a permitted
		// model is included.
		String sql = "SELECT pl.ID, pl.PID, pl.PALREPOSITORYID, pl.ACTIONTYPE, pl.PUBLISHDESC, p.PUBLISHDATE, pl.TASKID "
				+ "	FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl, ( "
				+ "	SELECT DISTINCT up.RESOURCEID FROM APP_ACT_COE_PAL_USERGRP_PERM up, APP_ACT_COE_PAL_USERGRP_ROLE ur "
				+ "	WHERE up.GROUPID=ur.GROUPID "
				+ "	AND ur.ROLEID=? "
				+ ") perm, APP_ACT_COE_PAL_REPOSITORY r " + " WHERE p.ID = pl.PID "
				+ " AND perm.RESOURCEID=r.PLVERSIONID "
				+ " AND r.ID=pl.PALREPOSITORYID ";
		List<Object> params = new ArrayList<Object>();
		params.add(roleId);

		// A null or empty type adds no ACTIONTYPE filter, so records of all action types are
		// returned.
		if (type != null && !"".equals(type)) {
			sql += " AND pl.ACTIONTYPE = ? ";
			params.add(type);
		}
		sql += "ORDER BY p.PUBLISHDATE DESC ";
		List<PublishListHistoryModel> list = null;

		// Here start is a page index: start=2, limit=10 gives a first row number of 2*10+1=21 and
		// up to 10 rows.
		if (start != -1) {
			list = DBSql.query(SQLPagination.getPaginitionSQL(sql, start * limit + 1, limit), rowMapper(), params.toArray());
		} else {
			list = DBSql.query(sql, rowMapper(), params.toArray());
		}

		return list;
	}
	
	/**
	 * 获取用户所有发布记录
	 * @return
	 */
	public List<PublishListHistoryModel> getPublishListHistory() {
		String sql = "SELECT pl.ID, pl.PID, pl.PALREPOSITORYID, pl.ACTIONTYPE, pl.PUBLISHDESC, p.PUBLISHDATE, pl.TASKID "
				+ "	FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl "
				+ "WHERE p.ID = pl.PID ";

		sql += " ORDER BY p.PUBLISHDATE DESC ";
		List<PublishListHistoryModel> list = null;

		list = DBSql.query(sql, rowMapper());
		
		return list;
	}
	/**
	 * 根据用户拥有的角色获取用户所有发布记录
	 */
	public List<JSONObject> getPublishListHistoryByRole(String roleId, int start, int limit, String type ,String wsIds,String name ) {
		// The same role-permission join as the overload above, but it also selects p.USERID, which
		// JsonMapper requires.
		String sql = "SELECT pl.ID, pl.PID, pl.PALREPOSITORYID, pl.ACTIONTYPE, pl.PUBLISHDESC, p.PUBLISHDATE, pl.TASKID, p.USERID "
				+ "	FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl, ( "
				+ "	SELECT DISTINCT up.RESOURCEID FROM APP_ACT_COE_PAL_USERGRP_PERM up, APP_ACT_COE_PAL_USERGRP_ROLE ur "
				+ "	WHERE up.GROUPID=ur.GROUPID "
				+ "	AND ur.ROLEID=? "
				+ ") perm, APP_ACT_COE_PAL_REPOSITORY r " + " WHERE p.ID = pl.PID "
				+ " AND perm.RESOURCEID=r.PLVERSIONID "
				+ " AND r.ID=pl.PALREPOSITORYID ";
		List<Object> params = new ArrayList<Object>();
		params.add(roleId);

		if (type != null && !"".equals(type)) {
			sql += " AND pl.ACTIONTYPE = ? ";
			params.add(type);
		}
		// wsIds is a comma-separated list, and each entry becomes its own bound parameter in the
		// IN clause.
		if(!UtilString.isEmpty(wsIds))
			sql += " AND p.WSID IN ("+wsIdPlaceholders(wsIds, params)+") " ;
		if (name != null && !"".equals(name)) {
			String namelike = "";
			// When StringUtil reports special characters, the pattern goes through replaceSqlStr
			// and is written into the SQL with an ESCAPE clause. MySQL gets '\\\\' in Java, which
			// is a doubled backslash in SQL, because MySQL string literals treat backslash as an
			// escape.
			if(StringUtil.containSpecialChar(name)){
				namelike = "'%"+StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL())+"%'"+(AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");//从而修改那个%
			}else{
				// Plain names are bound as a parameter wrapped for substring matching, for example
				// "Order" becomes "%Order%".
				namelike = "?";
				params.add("%"+name+"%");
			}
			sql += " and r.PLNAME like "+namelike;
		}
		sql += " ORDER BY p.PUBLISHDATE DESC ";
		List<JSONObject> result = null;

		// Here start is a row offset rather than a page index: start=20, limit=10 gives a first
		// row number of 21.
		if (start != -1) {
			result = DBSql.query(SQLPagination.getPaginitionSQL(sql, start + 1, limit), new JsonMapper(), params.toArray());
		} else {
			result = DBSql.query(sql, new JsonMapper(), params.toArray());
		}

		return result;
	}
	
	/**
	 *  获取所有发布记录(不进行分页)
	 */
	public List<JSONObject> getPublishListHistoryByRole( String roleId, String type ,String wsIds,String name ) {
		// There is no permission subquery here, so the only filters are type, workspaces and name,
		// and all matches come back unpaged.
		String sql = "SELECT pl.ID, pl.PID, pl.PALREPOSITORYID, pl.ACTIONTYPE, pl.PUBLISHDESC, p.PUBLISHDATE, pl.TASKID, p.USERID "
				+ "	FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl, APP_ACT_COE_PAL_REPOSITORY r " + " WHERE p.ID = pl.PID "
				+ " AND r.ID=pl.PALREPOSITORYID ";
		List<Object> params = new ArrayList<Object>();

		if (type != null && !"".equals(type)) {
			sql += " AND pl.ACTIONTYPE = ? ";
			params.add(type);
		}
		if(!UtilString.isEmpty(wsIds))
			sql += " AND p.WSID IN ("+wsIdPlaceholders(wsIds, params)+") " ;
		if (name != null && !"".equals(name)) {
			String namelike = "";
			if(StringUtil.containSpecialChar(name)){
				namelike = "'%"+StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL())+"%'"+(AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");//从而修改那个%
			}else{
				namelike = "?";
				params.add("%"+name+"%");
			}
			sql += " and r.PLNAME like "+namelike;
		}
		sql += " ORDER BY p.PUBLISHDATE DESC ";
		List<JSONObject> result = null;
		
		result = DBSql.query(sql, new JsonMapper(), params.toArray());
		
		
		return result;
	}
	
	/**
	 * Builds one "?" per comma-separated entry and appends each cleaned value to params in the
	 * same order. It must therefore run at the point in the SQL where these placeholders appear.
	 * For example, "'ws1', 'O''Neil'" yields "?,?" with params ws1 and O'Neil.
	 */
	private String wsIdPlaceholders(String wsIds, List<Object> params) {
		StringBuilder placeholders = new StringBuilder();
		// String.split drops trailing empty pieces, so "a," gives one placeholder; an inner empty
		// entry like "a,,b" still gives three, the middle bound to "".
		for (String wsId : wsIds.split(",")) {
			String value = wsId.trim();
			// The length check keeps a lone "'" from being stripped. Quote stripping removes only
			// one surrounding pair, and doubled quotes inside become single quotes.
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1).replace("''", "'");
			}
			if (placeholders.length() > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
			params.add(value);
		}
		return placeholders.toString();
	}
	
	/**
	 * Builds the JSON shape used by the role and workspace listings. It reads USERID, so it only
	 * works with queries that select p.USERID; PID is not included.
	 */
	private class JsonMapper implements RowMapper<JSONObject> {
		
		@Override
		public JSONObject mapRow(ResultSet rset, int rowNum) {
			JSONObject object = new JSONObject();
			try{
				object.put("id", rset.getString("ID"));
				object.put("repositoryId", rset.getString("PALREPOSITORYID"));
				object.put("actionType", rset.getString("ACTIONTYPE"));
				object.put("publishDesc", rset.getString("PUBLISHDESC"));
				object.put("publishDate", rset.getTimestamp("PUBLISHDATE"));
				object.put("userId", rset.getString("USERID"));
				object.put("taskId", rset.getString("TASKID"));
			}catch(Exception e){
				e.printStackTrace();
			}
			return object;
		}
	
	}
	
	public List<PublishListHistoryModel> getPublishListHistory(String type) {
		// Passing -1 for start and limit makes the paged overload return every matching row.
		return getPublishListHistory(-1, -1, type);
	}
	
	/**
	 * 获取所有发布记录
	 * @param type
	 * @return
	 */
	public List<PublishListHistoryModel> getPublishListHistory(int start, int limit, String type) {
		// There is no permission filter. The inner join with the repository table leaves out any
		// detail row whose PALREPOSITORYID has no repository row.
		String sql = "SELECT pl.ID, pl.PID, pl.PALREPOSITORYID, pl.ACTIONTYPE, pl.PUBLISHDESC, p.PUBLISHDATE, pl.TASKID "
				+ "	FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl,APP_ACT_COE_PAL_REPOSITORY r " + " WHERE p.ID = pl.PID "
				+ " AND r.ID=pl.PALREPOSITORYID ";
		List<Object> params = new ArrayList<Object>();

		if (type != null && !"".equals(type)) {
			sql += " AND pl.ACTIONTYPE = ? ";
			params.add(type);
		}
		sql += " ORDER BY p.PUBLISHDATE DESC ";
		List<PublishListHistoryModel> list = null;

		if (start != -1) {
			list = DBSql.query(SQLPagination.getPaginitionSQL(sql, start * limit + 1, limit), rowMapper(), params.toArray());
		} else {
			list = DBSql.query(sql, rowMapper(), params.toArray());
		}

		return list;
	}
	
	/**
	 * 获取所有发布记录（公共流程过滤）
	 * @param type
	 * @return
	 */
	public List<PublishListHistoryModel> getPublishCommonList(String type) {
		return getPublishCommonList(-1, -1, type);
	}
	
	public List<PublishListHistoryModel> getPublishCommonList(int start, int limit, String type) {
		// Keeps only records whose model version has a row in APP_ACT_COE_PAL_PUBLISH_COM. The
		// ISPUBLISH=1 condition is appended later, just before the ORDER BY.
		String sql = "SELECT pl.ID, pl.PID, pl.PALREPOSITORYID, pl.ACTIONTYPE, pl.PUBLISHDESC, p.PUBLISHDATE, pl.TASKID "
				+ "	FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl,APP_ACT_COE_PAL_PUBLISH_COM c,APP_ACT_COE_PAL_REPOSITORY r  WHERE p.ID = pl.PID  AND r.ID=pl.PALREPOSITORYID  "
				+ " AND c.PLVERSIONID = r.PLVERSIONID";
		List<Object> params = new ArrayList<Object>();

		if (type != null && !"".equals(type)) {
			sql += " AND pl.ACTIONTYPE = ? ";
			params.add(type);
		}

		sql += " AND r.ISPUBLISH=1 ORDER BY p.PUBLISHDATE DESC ";
		List<PublishListHistoryModel> list = null;

		if (start != -1) {
			list = DBSql.query(SQLPagination.getPaginitionSQL(sql, start * limit + 1, limit), rowMapper(), params.toArray());
		} else {
			list = DBSql.query(sql, rowMapper(), params.toArray());
		}

		return list;
	}
	
	/**
	 * 获取所有发布记录（按发布次数排序）
	 * @param type
	 * @return
	 */
	public List<PublishListHistoryModel> getPublishFrequencyList(String type) {
		return getPublishFrequencyList(-1, -1, type);
	}
	
	public List<PublishListHistoryModel> getPublishFrequencyList(int start, int limit, String type) {
		// Joins the frequency table by PLVERSIONID and sorts by f.COUNT descending, so the most
		// often counted model versions come first instead of the newest dates.
		String sql = "SELECT pl.ID, pl.PID, pl.PALREPOSITORYID, pl.ACTIONTYPE, pl.PUBLISHDESC, p.PUBLISHDATE, pl.TASKID "
				+ "	FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl,APP_ACT_COE_PAL_PUBLISH_FREQ f,APP_ACT_COE_PAL_REPOSITORY r  WHERE p.ID = pl.PID  AND r.ID=pl.PALREPOSITORYID  "
				+ " AND f.PLVERSIONID = r.PLVERSIONID";
		List<Object> params = new ArrayList<Object>();

		if (type != null && !"".equals(type)) {
			sql += " AND pl.ACTIONTYPE = ? ";
			params.add(type);
		}
		
		sql += " AND r.ISPUBLISH=1 ORDER BY f.COUNT DESC ";
		List<PublishListHistoryModel> list = null;

		if (start != -1) {
			list = DBSql.query(SQLPagination.getPaginitionSQL(sql, start * limit + 1, limit), rowMapper(), params.toArray());
		} else {
			list = DBSql.query(sql, rowMapper(), params.toArray());
		}

		return list;
	}
	
	/**
	 * 获取所有发布记录（去除未发布的公共和个人流程）
	 * @param type
	 * @return
	 */
	public List<PublishListHistoryModel> getPublishList(String type) {
		return getPublishList(-1, -1, type);
	}
	
	/**
	 * 获取所有发布记录（去除未发布的公共和个人流程）
	 * @param type
	 * @return
	 */
	public List<PublishListHistoryModel> getPublishList(int start, int limit, String type) {
		// The same query as getPublishListHistory(start, limit, type), narrowed to repositories
		// with ISPUBLISH=1.
		String sql = "SELECT pl.ID, pl.PID, pl.PALREPOSITORYID, pl.ACTIONTYPE, pl.PUBLISHDESC, p.PUBLISHDATE, pl.TASKID "
				+ "	FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl,APP_ACT_COE_PAL_REPOSITORY r " + " WHERE p.ID = pl.PID "
				+ " AND r.ID=pl.PALREPOSITORYID ";
		List<Object> params = new ArrayList<Object>();

		if (type != null && !"".equals(type)) {
			sql += " AND pl.ACTIONTYPE = ? ";
			params.add(type);
		}
		sql += "AND r.ISPUBLISH=1 ORDER BY p.PUBLISHDATE DESC ";
		List<PublishListHistoryModel> list = null;

		if (start != -1) {
			list = DBSql.query(SQLPagination.getPaginitionSQL(sql, start * limit + 1, limit), rowMapper(), params.toArray());
		} else {
			list = DBSql.query(sql, rowMapper(), params.toArray());
		}

		return list;
	}
	
	//根据模型id 获取最新的发布记录
	public JSONObject getLastPublishByModelId(String repositoryId) {
		// Sorting by publish date descending puts the newest publish of this model first. The
		// mapped object carries userId, desc, date and taskId.
		String sql = "SELECT p.USERID, pl.PUBLISHDESC, p.PUBLISHDATE, pl.TASKID FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl WHERE pl.pid = p.id AND pl.palrepositoryid = ? ORDER BY publishdate DESC";
		return DBSql.getObject(sql, new RowMapper<JSONObject>() {
			JSONObject object = new JSONObject();
			@Override
			public JSONObject mapRow(ResultSet rs, int rowNum) throws SQLException {
				object.put("userId", rs.getString("USERID"));
				object.put("desc", rs.getString("PUBLISHDESC"));
				object.put("date", rs.getTimestamp("PUBLISHDATE"));
				object.put("taskId", rs.getString("TASKID"));
				return object;
			}
			
		}, new Object[]{repositoryId});
	}
	
	public String getLastPublishDateByModelId(String repositoryId) {
		// Returns PUBLISHDATE read as a string by column index 1, from the same newest-first
		// ordering.
		String sql = "SELECT publishdate FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl WHERE pl.pid = p.id AND pl.palrepositoryid = ? ORDER BY publishdate DESC";
		return DBSql.getObject(sql, new RowMapper<String>() {
			@Override
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString(1);
			}
		}, new Object[]{repositoryId});
	}
	
	public JSONObject getLastPublishDataByModelId(String repositoryId) {
		// Returns only the action type (key "type") and timestamp (key "date") of the newest
		// publish of the model.
		String sql = "SELECT pl.ACTIONTYPE, p.PUBLISHDATE FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl WHERE pl.pid = p.id AND pl.palrepositoryid = ? ORDER BY publishdate DESC";
		return DBSql.getObject(sql, new RowMapper<JSONObject>() {

			@Override
			public JSONObject mapRow(ResultSet rs, int rowNum) throws SQLException {
				JSONObject object = new JSONObject();
				object.put("type", rs.getString("ACTIONTYPE"));
				object.put("date", rs.getTimestamp("PUBLISHDATE"));
				return object;
			}
			
		}, new Object[]{repositoryId});
	}
	
	public String getLastPublishTaskIdByModelId(String repositoryId) {
		// Returns the TASKID of the newest publish of the model, using the same newest-first
		// ordering.
		String sql = "SELECT pl.TASKID FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl WHERE pl.pid = p.id AND pl.palrepositoryid = ? ORDER BY publishdate DESC";
		return DBSql.getObject(sql, new RowMapper<String>() {
			@Override
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString(1);
			}
		}, new Object[]{repositoryId});
	}
	
	
	/**
	 * 获取所有特定类型、特定空间下的流程repositoryId信息
	 * @param type
	 * @param wsId
	 * @return
	 */
	public Set<String> getPublishDataByActiontype(String type, String wsId) {
		// Matches on the exact action type and the header's workspace; there is no join with the
		// repository table.
		String sql = "SELECT pl.palrepositoryid FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl WHERE pl.pid = p.id AND pl.actiontype = ? AND p.wsid = ?";
		List<String> list = DBSql.query(sql, new RowMapper<String>() {
			@Override
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString("palrepositoryid");
			}
		}, new Object[]{type, wsId});
		// The set collapses repositories published more than once. When no rows match, an empty
		// set is returned rather than null.
		Set<String> set = new HashSet<String>();
		if(list != null && list.size() > 0){
			for (String item : list) {
				set.add(item);
			}
		}
		return set;
	}
}
