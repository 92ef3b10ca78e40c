package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeFileRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.system.util.StringUtil;
import com.evvalio.apps.coe.pal.teamwork.dao.TeamPerm;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PALRepository extends DaoObject<PALRepositoryModel> {

	private class PALRespositoryModelMapper implements RowMapper<PALRepositoryModel> {
		public PALRepositoryModel mapRow(ResultSet rs, int arg1) throws SQLException {
			return record2Model(rs);
		}
	}

	public void createShapeRelationFileModel(List<DesignerShapeFileRelationModel> listF) {

		for (DesignerShapeFileRelationModel fileModel : listF) {
			String sql = "select count(*) as number from APP_ACT_COE_PAL_SHAPE_FILE where ID='" + fileModel.getUuid()
					+ "'";
			int i = DBSql.getInt(sql, "number");
			if (i == 0) {

				StringBuilder sql1 = new StringBuilder();
				sql1.append("insert into ").append("APP_ACT_COE_PAL_SHAPE_FILE").append(" (")
						.append("ID").append(",").append("PALREPOSITORYID")
						.append(") values('");
				sql1.append(fileModel.getUuid()).append("','").append(fileModel.getFileUUID()).append("')");
				DBSql.update(sql1.toString());
			}

		}

	}

	@Override
	public String entityName() {
		return "APP_ACT_COE_PAL_REPOSITORY";
	}

	public RowMapper<PALRepositoryModel> rowMapper() {
		return new PALRespositoryModelMapper();
	}

	public void respositoryDesignerRelationShapeRelevanceRemove(String uuid) {

		String sql = "select SHAPEGROUPID,SHAPERELATIONID,SHAPEID  from  APP_ACT_COE_PAL_SHAPE_RLAT  where ID=?";

		Map<String, String> map = (Map) DBSql.getObject(sql, new RowMapper<Map<String, String>>() {

			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				map.put("groupId", rs.getString("SHAPEGROUPID"));
				map.put("relationId", rs.getString("SHAPERELATIONID"));
				map.put("shapeId", rs.getString("SHAPEID"));
				return map;
			}

		}, uuid);

		if (map == null || map.get("groupId") == null || "".equals(map.get("groupId"))) {
			sql = "delete from  APP_ACT_COE_PAL_SHAPE_RLAT  where ID='" + uuid + "'";
		} else {
			sql = "delete from  APP_ACT_COE_PAL_SHAPE_RLAT  where SHAPEGROUPID='" + map.get("groupId")
					+ "' and SHAPERELATIONID='" + map.get("relationId") + "'";
		}
		DBSql.update(sql);

		if (map != null) {
			sql = "delete from  APP_ACT_COE_PAL_SHAPE_RLAT  where SHAPERELATIONID='" + map.get("shapeId")
					+ "' and SHAPEID='" + map.get("relationId") + "'";
			DBSql.update(sql);
		}
	}

	public List<String> getRelationShapesByFileId(String uuId) {

		String sql = "select ID from APP_ACT_COE_PAL_SHAPE_FILE where PALREPOSITORYID=?";

		return DBSql.query(sql, new RowMapper<String>() {

			public String mapRow(ResultSet rs, int arg1) throws SQLException {
				return rs.getString("ID");
			}
		}, uuId);

	}

	public void updateRelationShapeGroupId(String shapeGroupId) {
		String sql = "select * from APP_ACT_COE_PAL_SHAPE_COPY where SHAPEGROUPTID=?";
		List<String> list = DBSql.query(sql, new RowMapper<String>() {

			public String mapRow(ResultSet rs, int arg1) throws SQLException {

				return rs.getString("ID");
			}

		}, shapeGroupId);

		if (list != null && list.size() > 0) {
			String shapeId = list.get(0);
			sql = "update APP_ACT_COE_PAL_SHAPE_RLAT set SHAPEGROUPID='" + shapeGroupId + "' where SHAPEID='" + shapeId
					+ "'";
			DBSql.update(sql);
		}
	}

	public List<Map<String, String>> getRelationShapes() {
		String sql = "select * from APP_ACT_COE_PAL_SHAPE_COPY where isDelete='N'";
		List<Map<String, String>> list = null;

		list = DBSql.query(sql, new RowMapper<Map<String, String>>() {

			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, String> result = new HashMap<String, String>();
				result.put("id", rs.getString("ID"));
				result.put("shapeGroupiId", rs.getString("SHAPEGROUPTID"));
				result.put("shapeName", rs.getString("SHAPENAME"));
				result.put("shapeCategoryName", rs.getString("SHAPECATEGORYNAME"));
				result.put("palRepositoryId", rs.getString("PALREPOSITORYID"));
				result.put("isDelete", rs.getString("ISDELETE"));
				result.put("shapeType", rs.getString("SHAPETYPE"));
				return result;
			}

		});

		return list;
	}

	public boolean getAccessHome(String wsuuid, String uid) {
		boolean hasRole = false;
		String sql = "select WSADMIN, WSDM from APP_ACT_COE_PAL_WORKSPACE  where ID =?";

		Map<String, String> map = (Map) DBSql.getObject(sql, new RowMapper<Map<String, String>>() {

			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				map.put("WSADMIN", rs.getString("WSADMIN"));
				map.put("WSDM", rs.getString("WSDM"));
				return map;
			}
		}, wsuuid);
		if (map.get("WSADMIN") != null && map.get("WSADMIN").contains(uid)) {
			return true;
		}
		if (map.get("WSDM") != null && map.get("WSDM").contains(uid)) {
			return true;
		}

		if ("admin".equals(uid)) {
			return true;
		}

		return hasRole;

	}

	public List<String> getRelationValue(String id) {
		List<String> list = new ArrayList<String>();
		String sql = "select distinct RELATIONSHAPETEXT ,RELATIONSHAPEID from APP_ACT_COE_PAL_SHAPE_RLAT where RELATIONSHAPEID in ("
				+ id + ")";
		List<Map<String, String>> listMap = DBSql.query(sql, new RowMapper<Map<String, String>>() {

			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				map.put(rs.getString(2), rs.getString(1));
				return map;
			}
		});
		for (Map<String, String> map : listMap) {
			Set<String> set = map.keySet();
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {
				String center = iterator.next();
				list.add(map.get(center));
			}
		}
		return list;
	}

	public Map<String, String> getRelationValueToMap(String id) {
		Map<String, String> resultMap = new HashMap<String, String>();
		String sql = "select distinct RELATIONSHAPETEXT ,RELATIONSHAPEID, RELATIONFILEID from APP_ACT_COE_PAL_SHAPE_RLAT where RELATIONSHAPEID in ("
				+ id + ")";
		List<Map<String, String>> listMap = DBSql.query(sql, new RowMapper<Map<String, String>>() {

			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				map.put(rs.getString(2), rs.getString(1));
				map.put(rs.getString(2) + "_fileId", rs.getString(3));
				return map;
			}
		});
		for (Map<String, String> map : listMap) {
			Set<String> set = map.keySet();
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {
				String center = iterator.next();
				resultMap.put(center, map.get(center));
			}
		}
		return resultMap;
	}

	public Map<String, String> getRelationFileIdsToMap(String id) {
		Map<String, String> resultMap = new HashMap<String, String>();
		String sql = "select distinct RELATIONFILEID ,RELATIONSHAPEID from APP_ACT_COE_PAL_SHAPE_RLAT where RELATIONSHAPEID in ("
				+ id + ")";
		List<Map<String, String>> listMap = DBSql.query(sql, new RowMapper<Map<String, String>>() {

			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				map.put(rs.getString(2), rs.getString(1));
				return map;
			}
		});
		for (Map<String, String> map : listMap) {
			Set<String> set = map.keySet();
			Iterator<String> iterator = set.iterator();
			while (iterator.hasNext()) {
				String center = iterator.next();
				resultMap.put(center, map.get(center));
			}
		}
		return resultMap;
	}

	public List<PALRepositoryModel> getRepositoryListByTeamId(String wsId, String teamId, String name) {

		String namelike = "";
		String nameParam = null;
		if (StringUtil.containSpecialChar(name)) {
			namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
					+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
		} else {
			namelike = "?";
			nameParam = "%" + name + "%";
		}

		TeamPerm teamPeam = new TeamPerm();
		String sql = new StringBuilder().append("select r.* from ").append("APP_ACT_COE_PAL_REPOSITORY").append(" r, ")
				.append(teamPeam.entityName()).append(" p ").append(" where r.").append("PLVERSIONID")
				.append(" = p.").append("RESOURCEID").append(" and p.").append("TEAMID")
				.append(" = ?").append(" and p.").append("PERMTYPE").append(" = '")
				.append("1").append("' ").append(" and r.").append("WSID").append("=?")
				.append(" and ").append(" r.").append("PLNAME").append(" like ").append(namelike)
				.append(" and ").append(" r.").append("ISUSE").append("='").append("1").append("' ")
				.append("ORDER BY  ").append("PLORDERINDEX").append(" ASC").toString();

		if (nameParam != null) {
			return DBSql.query(sql, new PALRespositoryModelMapper(), teamId, wsId, nameParam);
		}
		return DBSql.query(sql, new PALRespositoryModelMapper(), teamId, wsId);
	}

	public List<Map<String, String>> getWorkSpaceListByPublishRole(String roleId, boolean isPublish) {
		StringBuilder sql = new StringBuilder(
				"select distinct(wc.ID), wc.WSNAME from APP_ACT_COE_PAL_USERGRP_PERM p, ").append("APP_ACT_COE_PAL_USERGRP_ROLE r, ").append("APP_ACT_COE_PAL_REPOSITORY pal, ").append("APP_ACT_COE_PAL_WORKSPACE wc where ").append("r.").append("ROLEID").append(" = ?").append(" and ").append("r.").append("GROUPID").append(" = p.").append("GROUPID").append(" and ").append("p.").append("RESOURCEID").append(" = pal.").append("PLVERSIONID").append(" and ").append("wc.ID = pal.").append("WSID");
		if (isPublish) {
			sql.append(" and ").append("pal.").append("ISPUBLISH").append(" = 1");
		}
		return DBSql.query(sql.toString(), new RowMapper<Map<String, String>>() {
			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map result = new HashMap();
				result.put("wsId", rs.getString(1));
				result.put("wsName", rs.getString(2));
				return result;
			}
		}, roleId);
	}

	public List<Map<String, String>> getWorkSpaceListByPublishRole(String roleId, boolean isPublish, boolean sort) {
		StringBuilder sql = new StringBuilder(
				"select distinct(wc.ID), wc.WSNAME,WSORDERINDEX  from APP_ACT_COE_PAL_USERGRP_PERM p, ").append("APP_ACT_COE_PAL_USERGRP_ROLE r, ").append("APP_ACT_COE_PAL_REPOSITORY pal, ").append("APP_ACT_COE_PAL_WORKSPACE wc where ").append("r.").append("ROLEID").append(" = ?").append(" and ").append("r.").append("GROUPID").append(" = p.").append("GROUPID").append(" and ").append("p.").append("RESOURCEID").append(" = pal.").append("PLVERSIONID").append(" and ").append("wc.ID = pal.").append("WSID");
		if (isPublish) {
			sql.append(" and ").append("pal.").append("ISPUBLISH").append(" = 1");
		}
		if (sort) {
			sql.append(" order by ").append("WSORDERINDEX").append(" ASC");
		}
		return DBSql.query(sql.toString(), new RowMapper<Map<String, String>>() {
			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map result = new HashMap();
				result.put("wsId", rs.getString(1));
				result.put("wsName", rs.getString(2));
				return result;
			}
		}, roleId);
	}

	public List<PALRepositoryModel> getRepositoryListByPublishRolePagination(String wsIds, String roleId, String name,
			int start, int pageLimit, String plCategoryuuid) {
		String dbSupply = AWSServerConf.getDatabaseProvider();
		List<Object> params = new ArrayList<Object>();

		String sql = "select distinct(pal.ID) plId, pal.*";
		if (dbSupply.toLowerCase().equals("sqlserver")) {
			sql = "select pal.*";
		}
		sql = sql + " from " + "APP_ACT_COE_PAL_USERGRP_PERM p, " + "APP_ACT_COE_PAL_USERGRP_ROLE r, "
				+ "APP_ACT_COE_PAL_REPOSITORY pal where " + "r.ROLEID = ?"
				+ " and " + "r.GROUPID = p.GROUPID" + " and " + "p."
				+ "RESOURCEID = pal.PLVERSIONID" + " and " + "pal."
				+ "ISPUBLISH = 1";
		params.add(roleId);

		if (!UtilString.isEmpty(wsIds)) {

			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(plCategoryuuid)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(plCategoryuuid);
		}

		sql += " and pal.PLMETHODID != 'default' ";

		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";

		try {
			sql = SQLPagination.getPaginitionSQL(sql, start, pageLimit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}

	public List<PALRepositoryModel> getRepositoryListByPublishRole(String wsIds, String roleId, String name,
			String plCategoryuuid, boolean isPublish, boolean isUse) {
		String dbSupply = AWSServerConf.getDatabaseProvider();
		List<Object> params = new ArrayList<Object>();

		String sql = "select distinct(pal.ID) plId, pal.*";
		if (dbSupply.toLowerCase().equals("sqlserver")) {
			sql = "select pal.*";
		}
		sql = sql + " from " + "APP_ACT_COE_PAL_USERGRP_PERM p, " + "APP_ACT_COE_PAL_USERGRP_ROLE r, "
				+ "APP_ACT_COE_PAL_REPOSITORY pal where " + "r.ROLEID = ?"
				+ " and " + "r.GROUPID = p.GROUPID" + " and " + "p."
				+ "RESOURCEID = pal.PLVERSIONID" + " and ";
		params.add(roleId);
		if (isPublish) {
			sql += " pal.ISPUBLISH = 1";
		}
		if (isUse) {
			sql += " pal.ISUSE = 1";
		}

		if (!UtilString.isEmpty(wsIds)) {
			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(plCategoryuuid)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(plCategoryuuid);
		}

		sql += " and pal.PLMETHODID != 'default' ";

		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";

		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}

	public List<PALRepositoryModel> getRepositoryListByPublishRole(String wsIds, String roleId, String name,
			String plCategoryuuid) {
		String dbSupply = AWSServerConf.getDatabaseProvider();
		List<Object> params = new ArrayList<Object>();

		String sql = "select distinct(pal.ID) plId, pal.*";
		if (dbSupply.toLowerCase().equals("sqlserver")) {
			sql = "select pal.*";
		}
		sql = sql + " from " + "APP_ACT_COE_PAL_USERGRP_PERM p, " + "APP_ACT_COE_PAL_USERGRP_ROLE r, "
				+ "APP_ACT_COE_PAL_REPOSITORY pal where " + "r.ROLEID = ?"
				+ " and " + "r.GROUPID = p.GROUPID" + " and " + "p."
				+ "RESOURCEID = pal.PLVERSIONID" + " and " + "pal."
				+ "ISPUBLISH = 1";
		params.add(roleId);

		if (!UtilString.isEmpty(wsIds)) {
			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(plCategoryuuid)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(plCategoryuuid);
		}

		sql += " and pal.PLMETHODID != 'default' ";

		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}

	public List<PALRepositoryModel> getRepositoryCommonListByPublishRolePagination(String wsIds, String roleId,
			String name, int start, int pageLimit, String plCategoryuuid) {
		String dbSupply = AWSServerConf.getDatabaseProvider();
		List<Object> params = new ArrayList<Object>();

		String sql = "select distinct(pal.ID) plId,comm.SORT, pal.*";
		if (dbSupply.toLowerCase().equals("sqlserver")) {
			sql = "select comm.SORT,pal.*";
		}
		sql = sql + " from " + "APP_ACT_COE_PAL_USERGRP_PERM p, " + "APP_ACT_COE_PAL_USERGRP_ROLE r, "
				+ "APP_ACT_COE_PAL_REPOSITORY pal ," + "	APP_ACT_COE_PAL_PUBLISH_COM comm " + " where " + "r."
				+ "ROLEID = ?" + " and " + "r.GROUPID = p."
				+ "GROUPID" + " and " + "p.RESOURCEID = pal."
				+ "PLVERSIONID" + " and " + "pal.ISPUBLISH = 1 and " + "comm."
				+ "WSID" + " = " + "pal.WSID" + " and " + "comm."
				+ "PLVERSIONID" + " = " + "pal.PLVERSIONID" + " ";
		params.add(roleId);

		if (!UtilString.isEmpty(wsIds)) {

			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(plCategoryuuid)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(plCategoryuuid);
		}

		sql += " and pal.PLMETHODID != 'default' ";

		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by comm.SORT, pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";

		try {
			sql = SQLPagination.getPaginitionSQL(sql, start, pageLimit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}

	public List<PALRepositoryModel> getRepositoryCommonListByPublishRole(String wsIds, String roleId, String name,
			String plCategoryuuid) {
		String dbSupply = AWSServerConf.getDatabaseProvider();
		List<Object> params = new ArrayList<Object>();

		String sql = "select distinct(pal.ID) plId,comm.SORT, pal.*";
		if (dbSupply.toLowerCase().equals("sqlserver")) {
			sql = "select comm.SORT,pal.*";
		}
		sql = sql + " from " + "APP_ACT_COE_PAL_USERGRP_PERM p, " + "APP_ACT_COE_PAL_USERGRP_ROLE r, "
				+ "APP_ACT_COE_PAL_REPOSITORY pal ," + "	APP_ACT_COE_PAL_PUBLISH_COM comm " + " where " + "r."
				+ "ROLEID = ?" + " and " + "r.GROUPID = p."
				+ "GROUPID" + " and " + "p.RESOURCEID = pal."
				+ "PLVERSIONID" + " and " + "pal.ISPUBLISH = 1 and " + "comm."
				+ "WSID" + " = " + "pal.WSID" + " and " + "comm."
				+ "PLVERSIONID" + " = " + "pal.PLVERSIONID" + " ";
		params.add(roleId);

		if (!UtilString.isEmpty(wsIds)) {

			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(plCategoryuuid)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(plCategoryuuid);
		}

		sql += " and pal.PLMETHODID != 'default' ";

		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "?";
				params.add("%" + name + "%");
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by comm.SORT, pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}
}
