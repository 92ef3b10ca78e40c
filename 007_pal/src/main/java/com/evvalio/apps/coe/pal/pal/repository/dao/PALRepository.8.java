package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.system.util.StringUtil;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data-access object for APP_ACT_COE_PAL_REPOSITORY and the tables keyed to its rows. Most queries
 * bind values instead of splicing them into the SQL text.
 */
public class PALRepository extends DaoObject<PALRepositoryModel> {

	private class PALRespositoryModelMapper implements RowMapper<PALRepositoryModel> {
		@Override
		public PALRepositoryModel mapRow(ResultSet rs, int rowNum) throws SQLException {
			return record2Model(rs);
		}
	}

	/**
	 * Splits a comma-separated list into values. Each item is trimmed, and an item wrapped in
	 * single quotes loses the quotes and has doubled quotes collapsed. For example, "'a', 'b''c',
	 * d" becomes [a, b'c, d]. An empty string still yields one empty value, so callers get one
	 * placeholder bound to "".
	 */
	private static List<String> splitInValues(String values) {
		List<String> result = new ArrayList<>();
		for (String item : values.split(",")) {
			String value = item.trim();
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1).replace("''", "'");
			}
			result.add(value);
		}
		return result;
	}

	/**
	 * Appends one "?" per value from splitInValues and adds that value to params in the same
	 * order. Because params is positional, call this exactly where its placeholders fall in the
	 * SQL text. "'x','y'" returns "?,?" and adds x and y.
	 */
	private static String inPlaceholders(String values, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		for (String value : splitInValues(values)) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("?");
			params.add(value);
		}
		return sb.toString();
	}
	
	/**
	 * Returns distinct PLRP ids with their relation-shape text for repositories whose user-group
	 * permission belongs to the given role. Rows with an empty or null PLRP are excluded.
	 */
	public List<Map<String,String>> searchRepositoryPlrpByPublisherPortal(final String roleId) {
		String sql = "SELECT DISTINCT(PLRP), sr.RELATIONSHAPETEXT "
				+ "FROM APP_ACT_COE_PAL_REPOSITORY r, APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE role, APP_ACT_COE_PAL_SHAPE_RLAT sr "
				+ "WHERE r.plrp <> '' AND r.plrp IS NOT NULL "
				+ "AND p.GROUPID = role.GROUPID AND p.RESOURCEID = r.id AND r.PLRP=sr.RELATIONSHAPEID "
				+ "AND role.roleid = ?";
		
		return DBSql.query(sql,  new RowMapper<Map<String,String>>() {

			@Override
			public Map<String,String> mapRow(ResultSet rs, int rowNum) throws SQLException {
				Map<String,String> map = new HashMap<String,String>();
				map.put("id", rs.getString(1));
				map.put("name", rs.getString(2));
				return map;
			}
		}, new Object[] { roleId });
	}
	
	/**
	 * Deletes every repository row in a workspace along with its dependent rows. Child tables are
	 * cleared first, and the repository table last, because most child deletes find their targets
	 * through subqueries on APP_ACT_COE_PAL_REPOSITORY. Returns false if any step throws
	 * SQLException, after attempting a rollback.
	 */
	public boolean deleteRepositorysByWsId(String wsId) {
		boolean flag = true;
		Connection conn = DBSql.open();
		try {
			conn.setAutoCommit(false);
			
			Object[] params = { wsId };
			
			/**
			 * 删除APP_ACT_COE_PAL_SHAPE_COPY
			 */
			String deleteShapeCopySql = "DELETE FROM APP_ACT_COE_PAL_SHAPE_COPY WHERE PALREPOSITORYID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteShapeCopySql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_SHAPE_PASTE
			 */
			String deleteShapePasteSql = "DELETE FROM APP_ACT_COE_PAL_SHAPE_PASTE WHERE PALREPOSITORYID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteShapePasteSql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_SHAPE_RLAT
			 */
			String deleteShapeRelationSql = "DELETE FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteShapeRelationSql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_UPFILE
			 */
			String deleteUpfileSql = "DELETE FROM APP_ACT_COE_PAL_UPFILE WHERE PALREPOSITORYID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteUpfileSql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_PROP
			 */
			String deleteRepositoryPropertySql = "DELETE FROM APP_ACT_COE_PAL_PROP WHERE PLID IN (SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteRepositoryPropertySql, params);
			
			/**
			 * 删除APP_ACT_COE_PROP
			 */
			String deletePropertySql = "DELETE FROM APP_ACT_COE_PROP WHERE PROPERTYKEY IN (SELECT CONCAT(id, '_attr') AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?) "
					                   + "OR PROPERTYKEY IN (SELECT CONCAT('mark_', PLRID) AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
					                   + "OR PROPERTYKEY IN (SELECT CONCAT('link_', PLRID) AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
					                   + "OR PROPERTYKEY IN (SELECT CONCAT('link_app_', PLRID) AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
					                   + "OR PROPERTYKEY IN (SELECT CONCAT('use_', PLRID) AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?) ";
			// SQL Server concatenates strings with + rather than CONCAT. Both variants have five
			// placeholders, so wsId is bound five times.
			if (AWSServerConf.getDatabaseProvider().equals("sqlserver")) {
				deletePropertySql = "DELETE FROM APP_ACT_COE_PROP WHERE PROPERTYKEY IN (SELECT id+'_attr' AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
		                 + "OR PROPERTYKEY IN (SELECT 'mark_'+PLRID AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
		                 + "OR PROPERTYKEY IN (SELECT 'link_'+PLRID AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
		                 + "OR PROPERTYKEY IN (SELECT 'link_app_'+PLRID AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  "
		                 + "OR PROPERTYKEY IN (SELECT 'use_'+PLRID AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?) ";
			}
			DBSql.update(conn, deletePropertySql, new Object[] {wsId, wsId, wsId, wsId, wsId});
			
			/**
			 * 删除APP_ACT_COE_PAL_CORRELATE
			 */
			String deleteCorrelateSql = "DELETE FROM APP_ACT_COE_PAL_CORRELATE WHERE WSID=?";
			DBSql.update(conn, deleteCorrelateSql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_SPCL_PROP
			 */
			String specialPropertySql = "DELETE FROM APP_ACT_COE_PAL_SPCL_PROP WHERE WSID=?";
			DBSql.update(conn, specialPropertySql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_REPOSITORY
			 */
			String deleteRepositorySql = "DELETE FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?";
			DBSql.update(conn, deleteRepositorySql, params);
			
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				flag = false;
			}
		} finally {
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
				flag = false;
			}
			DBSql.close(conn);
		}
		return flag;
	}
	
	/**
	 * Deletes file attributes, shape attributes and shape configuration for a workspace under one
	 * connection with auto-commit off. Returns false on any SQLException.
	 */
	public boolean deleteFileShapeAttrByWsId(String wsId) {
		boolean flag = true;
		Connection conn = DBSql.open();
		try {
			conn.setAutoCommit(false);
			
			Object[] params = { wsId };
			
			/**
			 * 删除APP_ACT_COE_PAL_ATTR
			 */
			String deleteFileAttrSql = "DELETE FROM APP_ACT_COE_PAL_ATTR WHERE WSID=?";
			DBSql.update(conn, deleteFileAttrSql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_SHAPE_ATTR
			 */
			String deleteShapeAttrSql = "DELETE FROM APP_ACT_COE_PAL_SHAPE_ATTR WHERE WSID=?";
			DBSql.update(conn, deleteShapeAttrSql, params);
			
			/**
			 * 删除APP_ACT_COE_PAL_SHAPE_CONFIG
			 */
			String deleteShapeConfigSql = "DELETE FROM APP_ACT_COE_PAL_SHAPE_CONFIG WHERE WSID=?";
			DBSql.update(conn, deleteShapeConfigSql, params);
			
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				flag = false;
			}
		} finally {
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
				flag = false;
			}
			DBSql.close(conn);
		}
		return flag;
	}
	
	/**
	 * Deletes only the repository rows of a workspace. Rows in the dependent tables are left in
	 * place.
	 */
	public boolean deleteRepositorysModelByWsId(String wsId) {
		boolean flag = true;
		Connection conn = DBSql.open();
		try {
			conn.setAutoCommit(false);
		
			Object[] params = { wsId };
			String deleteRepositorySql = "DELETE FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?";
			DBSql.update(conn, deleteRepositorySql, params);
			
		} catch (SQLException e) {
			e.printStackTrace();
			flag = false;
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				flag = false;
			}
		} finally {
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
				flag = false;
			}
			DBSql.close(conn);
		}
		return flag;
	}
	
	/**
	 * Finds relation rows linking a model in the workspace to a model whose method is in
	 * relationMethodId, in either direction of the relation. versionType must be non-null.
	 * Parameters are added in placeholder order: wsId twice, then relation method ids, then the
	 * name pattern, then model method ids.
	 */
	public List<Map<String, String>> searchModelsByRelation(String name, String wsId, String modelMethodId, final String relationMethodId, String versionType) {
		List<Object> params = new ArrayList<>();
		params.add(wsId);
		params.add(wsId);
		// The two wsId entries already in params must stay ahead of the relation method ids that
		// inPlaceholders appends here.
		StringBuilder sql = new StringBuilder("SELECT pal1.ID AS modelId, pal2.ID AS relationId, r.FILEID, r.RELATIONFILEID, r.SHAPEID, r.RELATIONSHAPEID, r.SHAPETEXT, r.RELATIONSHAPETEXT "
				+ "FROM APP_ACT_COE_PAL_REPOSITORY pal1, APP_ACT_COE_PAL_REPOSITORY pal2, APP_ACT_COE_PAL_SHAPE_RLAT r")
				.append(" WHERE pal1.WSID=? AND pal2.WSID=? AND pal2.PLMETHODID IN ("+inPlaceholders(relationMethodId, params)+") AND (pal1.ID = r.FILEID AND pal2.ID=r.RELATIONFILEID OR pal1.ID = r.RELATIONFILEID AND pal2.ID=r.FILEID)");
		
		if (name != null && !"".equals(name)) {
			String namelike = "";
			name = name.toLowerCase();
			// Names containing special characters are escaped and matched with an explicit ESCAPE
			// clause. MySQL reads a backslash inside a string literal as an escape, so the Java
			// text "\\\\" becomes '\\' in SQL, which MySQL reads as a single backslash.
			if (StringUtil.containSpecialChar(name)) {							
				namelike = "?" + (AWSServerConf.isMySQL()? "ESCAPE '\\\\'":" ESCAPE '\\'");
				params.add("%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			
			sql.append(" AND LOWER(pal1.PLNAME) LIKE ").append(namelike);
		}
		
		// Any versionType other than "isuse" in any letter case filters on ISPUBLISH instead.
		if ("isuse".equals(versionType.toLowerCase())) {
			sql.append(" AND pal1.ISUSE=1 AND pal2.ISUSE=1 ");
		} else {
			sql.append(" AND pal1.ISPUBLISH=1 AND pal2.ISPUBLISH=1");
		}
		
		if (modelMethodId != null && !"".equals(modelMethodId)) {
			sql.append(" AND pal1.PLMETHODID IN ("+inPlaceholders(modelMethodId, params)+")");
		}
		
		return DBSql.query(sql.toString(), new RowMapper<Map<String, String>>() {
			@Override
			public Map<String, String> mapRow(ResultSet rs, int rowNum) throws SQLException {
				Map<String,String> result = new HashMap<>();
				result.put("modelId", rs.getString(1));
				result.put("relationModelId", rs.getString(2));
				result.put("fileId", rs.getString(3));
				result.put("relationFileId", rs.getString(4));
				result.put("shapeId", rs.getString(5));
				result.put("relationShapeId", rs.getString(6));
				result.put("shapeText", rs.getString(7));
				result.put("relationShapeText", rs.getString(8));
				return result;
			}
		}, params.toArray());
	}
	
	/**
	 * Lists repository models in a workspace, optionally filtered by a case-insensitive name
	 * substring and by method ids. versionType must be non-null.
	 */
	public List<PALRepositoryModel> searchModelsByRelation(String name, String wsId, String modelMethodId, String versionType) {
		List<Object> params = new ArrayList<>();
		params.add(wsId);
		StringBuilder sql = new StringBuilder("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY pal WHERE WSID = ?");
		
		if (name != null && !"".equals(name)) {
			String namelike = "";
			name = name.toLowerCase();
			if (StringUtil.containSpecialChar(name)) {							
				namelike = "?" + (AWSServerConf.isMySQL()? "ESCAPE '\\\\'":" ESCAPE '\\'");
				params.add("%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			
			sql.append(" AND LOWER(PLNAME) LIKE ").append(namelike);
		}
		
		if ("isuse".equals(versionType.toLowerCase())) {
			sql.append(" AND ISUSE=1");
		} else {
			sql.append(" AND ISPUBLISH=1");
		}
		
		if (modelMethodId != null && !"".equals(modelMethodId)) {
			sql.append(" AND PLMETHODID IN ("+inPlaceholders(modelMethodId, params)+")");
		}
		
		return DBSql.query(sql.toString(), new PALRespositoryModelMapper(), params.toArray());
	}
	
	/**
	 * 获取某组织下面的模型
	 */
	public List<PALRepositoryModel> getRootPALRepositoryModelsByDeptId(String deptIds, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {
		// Named parameters are used here, so the order in which they are added does not matter.
		// Keys are fixed width; for example, index 7 becomes DEPTID00007.
		Map<String,Object> params = new HashMap<>();
		StringBuilder deptSb = new StringBuilder(" AND PLDUTYDEPT in (");
		List<String> deptIdList = splitInValues(deptIds);
		for (int i = 0; i < deptIdList.size(); i++) {
			if (i > 0) {
				deptSb.append(",");
			}
			String key = String.format("DEPTID%05d", i);
			deptSb.append(":").append(key);
			params.put(key, deptIdList.get(i));
		}
		deptSb.append(")");
		String deptSql = deptSb.toString();
		
		String wsIdSql = "";
		// When no workspace is given, the app property DEFAULT_WSID is used. If that is also
		// empty, the query is not limited to any workspace.
		if (UtilString.isEmpty(wsId)) {
		  String defaultWsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
		  if (!UtilString.isEmpty(defaultWsId)) {
			 wsId = defaultWsId;
		  }
		}
		if (!UtilString.isEmpty(wsId)) {
			wsIdSql = " AND WSID = :WSID";
			params.put("WSID", wsId);	
		}
		
		String methodIdSql = "";
		if (!UtilString.isEmpty(methodId)) {
			methodIdSql = " AND PLMETHODID = :METHODID";
			params.put("METHODID", methodId);	
		}

		String categorySql = "";
		if (!UtilString.isEmpty(category)) {
			categorySql = " AND PLCATEGORY = :CATEGORY";
			params.put("CATEGORY", category);	
		}

		String useSql = "";
		if (isUsed) {
			useSql = " AND ISUSE=1";
		}
		
		String publishSql = "";
		if (isPublish) {
			publishSql = " AND ISPUBLISH=1";
		} 
			
		// Results are ordered by level, then by order index within a level.
		String sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY pal WHERE 1=1 "+useSql+publishSql + wsIdSql +deptSql+ methodIdSql + categorySql +" ORDER BY PLLEVEL, PLORDERINDEX";
		
		return  DBSql.query(sql, params, new PALRespositoryModelMapper());
	}
	
	/**
	 * 获取某组织下面的所有模型
	 */
	public List<PALRepositoryModel> getAllPALRepositoryModelsByDeptId(String deptIds, String wsId, String methodId, String category,boolean isUsed, boolean isPublish) {
		Map<String,Object> params = new HashMap<>();
		String deptSql = "";
		StringBuffer sb = new StringBuffer();
		List<String> listStr = splitInValues(deptIds);
		int len = listStr.size();
		// 部门ID过多时拆分为多个IN子句，整体用括号包住以免OR影响其他条件
		for (int i = 0; i < len; i++) {
			if(i == 0) {
				sb.append(" AND (PLDUTYDEPT IN (");
			}
			String key = String.format("DEPTID%05d", i);
			sb.append(":").append(key);
			params.put(key, listStr.get(i));
			// No split happens after the last id, so the final group is never left empty.
			if (i >= 900 && i < len-1 ) {
				if(i % 900 == 0){
					sb.append(") OR PLDUTYDEPT IN (");
				} else {
					sb.append(",");
				}
			} else if (i < len-1) {
				sb.append(",");
			}
			if (i == len-1) {
				sb.append("))");
			}
		}
		deptSql = sb.toString();
		
		String wsIdSql = "";
		if (UtilString.isEmpty(wsId)) {
		  String defaultWsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
		  if (!UtilString.isEmpty(defaultWsId)) {
			 wsId = defaultWsId;
		  }
		}
		if (!UtilString.isEmpty(wsId)) {
			wsIdSql = " AND WSID = :WSID";
			params.put("WSID", wsId);	
		}
		
		String methodIdSql = "";
		if (!UtilString.isEmpty(methodId)) {
			methodIdSql = " AND PLMETHODID = :METHODID";
			params.put("METHODID", methodId);	
		}
		
		String categorySql = "";
		if (!UtilString.isEmpty(category)) {
			categorySql = " AND PLCATEGORY = :CATEGORY";
			params.put("CATEGORY", category);	
		}
		
		String useSql = "";
		if (isUsed) {
			useSql = " AND ISUSE=1";
		} 
		
		String publishSql = "";
		if (isPublish) {
			publishSql = " AND ISPUBLISH=1";
		} 
			
		String sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY pal WHERE 1=1"+useSql+publishSql + wsIdSql +deptSql+ methodIdSql + categorySql +" ORDER BY PLLEVEL,PLORDERINDEX";
		return  DBSql.query(sql, params, new PALRespositoryModelMapper());
	}
}
