package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.system.util.StringUtil;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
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

	/**
	 * 基于权限返回知识资产列表（按发布访问次数排序，分页）
	 * 
	 * @param wsIds
	 * @param roleId
	 * @param name
	 * @param start
	 * @param pageLimit
	 * @param category
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryFrequencyListByPublishRolePagination(String wsIds,String roleId, String name,int start,int pageLimit,String category) {
		String dbSupply = AWSServerConf.getDatabaseProvider();
		String sql = "select distinct(pal.ID) palId,fre.COUNT, pal.*";
		if(dbSupply.toLowerCase().equals("sqlserver")){
			sql = "select fre.COUNT, pal.*";
		}
		List<Object> params = new ArrayList<>();
		sql += " from APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE r, APP_ACT_COE_PAL_REPOSITORY pal ,"
				+ "	APP_ACT_COE_PAL_PUBLISH_FREQ fre  where r.ROLEID = ? and r.GROUPID = p.GROUPID and p.RESOURCEID = pal.PLVERSIONID and pal.ISPUBLISH = 1 and fre.WSID = pal.WSID and fre.PLVERSIONID = pal.PLVERSIONID ";
		params.add(roleId);
		if (!UtilString.isEmpty(wsIds)) {
			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(category)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(category);
		}
		sql += " and pal.PLMETHODID != 'default' ";
		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "'%" + name + "%'";
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by fre.COUNT DESC, pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";
		try {
			sql = SQLPagination.getPaginitionSQL(sql, start, pageLimit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}
	
	/**
	 * 基于权限返回知识资产列表（按发布访问次数排序）
	 * 
	 * @param wsIds
	 * @param roleId
	 * @param name
	 * @param category
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryFrequencyListByPublishRole(String wsIds,String roleId, String name,String category) {
		String dbSupply = AWSServerConf.getDatabaseProvider();
		String sql = "select distinct(pal.ID) palId,fre.COUNT, pal.*";
		if(dbSupply.toLowerCase().equals("sqlserver")){
			sql = "select fre.COUNT, pal.*";
		}
		List<Object> params = new ArrayList<>();
		sql += " from APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE r, APP_ACT_COE_PAL_REPOSITORY pal ,"
				+ "	APP_ACT_COE_PAL_PUBLISH_FREQ fre  where r.ROLEID = ? and r.GROUPID = p.GROUPID and p.RESOURCEID = pal.PLVERSIONID and pal.ISPUBLISH = 1 and fre.WSID = pal.WSID and fre.PLVERSIONID = pal.PLVERSIONID ";
		params.add(roleId);
		if (!UtilString.isEmpty(wsIds)) {
			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(category)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(category);
		}
		sql += " and pal.PLMETHODID != 'default' ";
		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "'%" + name + "%'";
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by fre.COUNT DESC, pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());	
	}
	
	/**
	 * 基于权限返回知识资产列表
	 * 
	 * @param roleId
	 * @param wsId
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryListByPublishRole(String roleId, String wsId) {
		return getRepositoryListByPublishRole(roleId, wsId, null);
	}

	/**
	 * 基于权限返回知识资产列表
	 * 
	 * @param roleId
	 * @param wsIds
	 * @param category
	 * @param deptId
	 * @param methodFilter
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryListByPublishRole(String roleId, String wsIds,
			String category, String deptId, String methodFilter) {
		List<Object> params = new ArrayList<>();
		String sql = "select distinct(pal.ID), pal.* from APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE r, APP_ACT_COE_PAL_REPOSITORY pal "
				+ "where r.ROLEID = ? and r.GROUPID = p.GROUPID and p.RESOURCEID = pal.PLVERSIONID and pal.ISPUBLISH = 1";
		params.add(roleId);
		if (wsIds != null && !"".equals(wsIds)) {
			sql += " and pal.WSID in (" + wsIds + ")";
		}
		if (!UtilString.isEmpty(category)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(category);
		}
		if (!UtilString.isEmpty(deptId)) {
			sql += " and pal.PLDUTYDEPT = ?";
			params.add(deptId);
		}
		if (!UtilString.isEmpty(methodFilter)) {
			sql += " and pal.PLMETHODID <> ?";
			params.add(methodFilter);
		}
		sql += " order by pal.PLLEVEL, pal.PLORDERINDEX ";

		List<PALRepositoryModel> list = DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
		return list;
	}
	
	/**
	 * 基于权限返回知识资产列表
	 * 
	 * @param roleId
	 * @param wsId
	 * @param name
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryListByPublishRole(String roleId, String wsId, String name) {
		List<Object> params = new ArrayList<>();
		String sql = "select distinct(pal.ID), pal.* from APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE r, APP_ACT_COE_PAL_REPOSITORY pal "
				+ "where r.ROLEID = ? and r.GROUPID = p.GROUPID and p.RESOURCEID = pal.PLVERSIONID and pal.ISPUBLISH = 1";
		params.add(roleId);
		if (wsId != null && !"".equals(wsId)) {
			sql += " and pal.WSID = ?";
			params.add(wsId);
		}
		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "'%" + name + "%'";
			}
			sql += " and pal.PLNAME like " + namelike;
		}
		sql += " order by pal.PLLEVEL, pal.PLORDERINDEX ";
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}
	
	/**
	 * 基于权限返回知识资产主版本ID列表
	 * 
	 * @param roleId
	 * @param wsIds
	 * @param category
	 * @return
	 */
	public Set<String> getRepositoryVersionIdListByPublishRole(String roleId, String wsIds, String category) {
		List<Object> params = new ArrayList<>();
		String sql = "select distinct(pal.ID), pal.* from APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE r, APP_ACT_COE_PAL_REPOSITORY pal "
				+ "where r.ROLEID = ? and r.GROUPID = p.GROUPID and p.RESOURCEID = pal.PLVERSIONID and pal.ISPUBLISH = 1";
		params.add(roleId);
		if (wsIds != null && !"".equals(wsIds)) {
			sql += " and pal.WSID in (" + wsIds + ")";
		}
		if (!UtilString.isEmpty(category)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(category);
		}
		sql += " order by pal.PLLEVEL, pal.PLORDERINDEX ";
		Set<String> idSet = new HashSet<String>();
		List<PALRepositoryModel> list = DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
		if (list != null && list.size() > 0) {
			for (PALRepositoryModel model : list) {
				idSet.add(model.getVersionId());
			}
		}

		return idSet;
	}
	
	/**
	 * 根据角色信息查询知识资产，并对其进行排序
	 * @param roleId
	 * @param wsIds
	 * @param category
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryListByPublishRoleAndCategory(String roleId, String wsIds, String category) {
		List<Object> params = new ArrayList<>();
		String sql = "select distinct(pal.ID), pal.* from APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE r, APP_ACT_COE_PAL_REPOSITORY pal "
				+ "where r.ROLEID = ? and r.GROUPID = p.GROUPID and p.RESOURCEID = pal.PLVERSIONID and pal.ISPUBLISH = 1";
		params.add(roleId);
		if (!UtilString.isEmpty(wsIds)) {
			sql += " and pal.WSID in(" + wsIds + ")";
		}
		if (!UtilString.isEmpty(category)) {
			sql += " and pal.PLCATEGORY = ?";
			params.add(category);
		}
		sql += " order by pal.PUBLISHDATE DESC, pal.PLLEVEL, pal.PLORDERINDEX ";
		return DBSql.query(sql, new PALRespositoryModelMapper(), params.toArray());
	}
	
	
	/**
	 * PAL Repository核查权限维度id
	 * 
	 * @param roleId
	 * @return
	 */
	public Set<String> getPalVersionIdByroleId(String roleId){
		String sql = "SELECT DISTINCT up.RESOURCEID FROM APP_ACT_COE_PAL_USERGRP_PERM up, APP_ACT_COE_PAL_USERGRP_ROLE ur WHERE up.GROUPID=ur.GROUPID AND ur.ROLEID=?";
		List<String> list = DBSql.query(sql, new RowMapper<String>(){

			@Override
			public String mapRow(ResultSet r, int arg1) throws SQLException {
				return r.getString(1);
			}
			
		}, roleId);
		
		if(list!=null&&list.size()>0){
			return new HashSet<String>(list);
		}else{
			return new HashSet<String>();
		}
	}
	
	/**
	 * 根据主版ID查询相关的版本信息
	 * 
	 * @param versionId
	 * @return
	 */
	public List<PALRepositoryModel> getRepositoryByVersionId(String versionId) {
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLVERSIONID = ? and ISUSE = 1";
		return DBSql.query(sql, new PALRespositoryModelMapper(), versionId);
	}

	/**
	 * 根据主版ID查询全部相关的版本信息
	 * 
	 * @param versionId
	 * @return
	 */
	public List<PALRepositoryModel> getAllRepositoryByVersionId(String versionId) {
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLVERSIONID = ? ORDER BY PLVER";
		return DBSql.query(sql, new PALRespositoryModelMapper(), versionId);
	}

	public List<PALRepositoryModel> getNotPublishedRepositoryList(String wsId) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT");
		sb.append(" r1.* ");
		sb.append(" FROM");
		sb.append(" APP_ACT_COE_PAL_REPOSITORY r1");
		sb.append(" WHERE");
		sb.append(" r1.PLVERSIONID NOT IN (");
		sb.append(" SELECT");
		sb.append(" r2.PLVERSIONID");
		sb.append(" FROM");
		sb.append(" APP_ACT_COE_PAL_REPOSITORY r2");
		sb.append(" WHERE");
		sb.append(" r2.WSID = ?");
		sb.append(" AND r2.ISPUBLISH = 1");
		sb.append(" )");
		sb.append(" AND r1.WSID = ?");

		sb.append(" AND r1.ISUSE = 1");

		sb.append(" ORDER BY");
		sb.append(" r1.PLLEVEL ASC,");
		sb.append(" r1.PLORDERINDEX ASC ");

		return DBSql.query(sb.toString(), new PALRespositoryModelMapper(), wsId, wsId);
	}

	public List<PALRepositoryModel> getPublishedRepositoryVersionList(String wsId) {
		String sql = "select r1.* from APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 "
				+ "where r1.PLVERSIONID = r2.PLVERSIONID and r1.ID <> r2.ID and r1.ISPUBLISH = 0 and r2.ISPUBLISH = 1 and r1.WSID = ?";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId);
	}
	
	/**
	 * 根据repositoryId 获取已经存在的旧版本
	 * 
	 * @param repositoryId
	 * @return
	 */
	public List<PALRepositoryModel> getPublishedRepositoryVersionListByRid(String repositoryId){
		String sql = "SELECT r1.* FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 WHERE r1.PLVERSIONID = r2.PLVERSIONID AND r2.ID=? AND r1.ID<>r2.ID AND r1.ISPUBLISH=0";
		return DBSql.query(sql, new PALRespositoryModelMapper(),repositoryId);
	}
	
	public List<PALRepositoryModel> getPublishedRepositoryList(String wsId) {
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where ISPUBLISH = 1 and WSID = ?"
				+ " order by PLLEVEL asc, PLORDERINDEX asc";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId);
	}

	/**
	 * 根据pid 获取子流程
	 * 
	 * @param pid
	 * @param wsId
	 * @return
	 */
	public List<PALRepositoryModel> getPalRepositoryModelsByPid(String pid,String wsId) {
		String sql = "";
		if(pid.length()<36){//区分不同维度的流程id
			sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLPARENTID=? AND WSID=? ORDER BY PLORDERINDEX";
			return DBSql.query(sql, new PALRespositoryModelMapper(), pid,wsId);
		}else{
			sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLPARENTID IN (SELECT r1.id FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 WHERE r1.PLVERSIONID = r2.PLVERSIONID AND r2.id=?) ORDER BY PLORDERINDEX";
			return DBSql.query(sql, new PALRespositoryModelMapper(), pid);
		}
	}
	
	/**
	 * 根据pid 获取已启用的子流程（包含父流程的各个版本下的子流程）
	 * 
	 * @param pid
	 * @return
	 */
	public List<PALRepositoryModel> getUsedPalRepositoryModelsByPid(String pid){
		String sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLPARENTID IN (SELECT r1.id FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 WHERE r1.PLVERSIONID = r2.PLVERSIONID AND r2.id=?) AND ISUSE='1' ORDER BY PLORDERINDEX";
		return DBSql.query(sql, new PALRespositoryModelMapper(), pid);
	}
	
	/**
	 * 
	 * @param palRepositoryId
	 * @description	点击查看详情会增加相应流程的浏览次数
	 */
	public int updateViewCount(String palRepositoryId){
		PALRepositoryModelImpl model = (PALRepositoryModelImpl)PALRepositoryCache.getCache().get(palRepositoryId);
		long viewCount = model.getViewCount();
		viewCount++;
		model.setViewCount(viewCount);
		String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET VIEWCOUNT=? WHERE ID = ?";
		int r =  DBSql.update(sql, viewCount,palRepositoryId);
		if(r>0){
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return r;
		
	}
	
	/**
	 * 
	 * @param ids, filter, order, name
	 * @description　根据视图内容获取符合要求的流程id
	 */
	public List<String> searchRepositoryByPublisherPortal(String ids,String filter,String order,String name){
		String[] idstrs = ids.split(",");
		StringBuilder idsb = new StringBuilder();
		for(int i=0;i<idstrs.length;i++){
			idsb.append("'").append(idstrs[i]).append("',");
		}
		String idsString = idsb.toString();
		idsString = idsString.substring(0, idsString.lastIndexOf(","));
		// 构造查询流程id的sql
		StringBuilder sql = new StringBuilder(
				"SELECT r.id, p.PUBLISHDATE, r.PLRD, r.PLRP, r.plorderindex FROM APP_ACT_COE_PAL_REPOSITORY r, APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl");
		sql.append(" WHERE r.id = pl.palrepositoryid AND pl.pid = p.id  AND r.id IN (").append(idsString).append(")");
		
		Object[] param = new Object[]{"",""};
		if(filter!=null&&!"".equals(filter)){
			JSONObject filterJson = JSONObject.parseObject(filter);
			Iterator it = filterJson.keySet().iterator();
			while(it.hasNext()){
				String key = (String) it.next();
				String value = filterJson.getString(key);
				if(!key.equals("publishdate")){
					String[] valueStrs = value.split(",");
					StringBuilder valuesb = new StringBuilder();
					for(int i=0;i<valueStrs.length;i++){
						valuesb.append("'").append(valueStrs[i]).append("',");
					}
					String valueString = valuesb.toString();
					valueString = valueString.substring(0, valueString.lastIndexOf(","));
					sql.append(" AND "+key+" in (").append(valueString).append(")");
				}else{
					// 发布时间：从当前时间往前推 N 年/月/日
					String beginTime = "";
					String endTime = "";
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Timestamp currentTime = new Timestamp(System.currentTimeMillis());
					beginTime = formatter.format(currentTime);
					int num = Integer.parseInt(value.substring(0, value.indexOf("-")));
					Calendar cal = new GregorianCalendar(); 
					cal.setTime(currentTime);
					if(value.contains("year")){
						int year = cal.get(Calendar.YEAR);
						year-=num;
						cal.set(Calendar.YEAR, year);
					}else if(value.contains("month")){
						int month = cal.get(Calendar.MONTH);
						month-=num;
						cal.set(Calendar.MONTH, month);
					}else if(value.contains("day")){
						int day = cal.get(Calendar.DATE);
						day-=num;
						cal.set(Calendar.DATE, day);
					}
					Date myDate = cal.getTime();
					endTime = formatter.format(myDate);
					sql.append(" AND "+key+" BETWEEN ? AND ?");
					param[0] = endTime;
					param[1] = beginTime;
				}
			}
		}
		if (name != null && !"".equals(name)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%" + StringUtil.replaceSqlStr(name, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = "'%" + name.toLowerCase() + "%'";
			}
			sql.append(" AND lower(r.plname) LIKE " + namelike.toLowerCase());
		}
		if(order!=null&&!"".equals(order)){
			sql.append(" ORDER BY " + order);
		}else{
			sql.append(" ORDER BY plorderindex");
		}
		
		List<String> list;
		if(param[0].equals("")){
			list = DBSql.query(sql.toString(), new RowMapper<String>(){
				@Override
				public String mapRow(ResultSet rs, int arg1) throws SQLException {
					return rs.getString(1);
				}
			});
		}else{
			list = DBSql.query(sql.toString(), new RowMapper<String>(){
				@Override
				public String mapRow(ResultSet rs, int arg1) throws SQLException {
					return rs.getString(1);
				}
			},param);
		}
		Set set = new HashSet();
		List newList = new ArrayList();
		for (Iterator iter = list.iterator(); iter.hasNext();) {
			Object element = iter.next();
			if (set.add(element)) //如果首次添加取值
				newList.add(element);
		}
		list.clear();
		list.addAll(newList);
		return list;
	}
	
	/**
	 * 获取数据库中plrd去重的值
	 * 
	 * @param roleId
	 * @return
	 */
	public List<Map<String,String>> searchRepositoryPlrdByPublisherPortal(String roleId){
		String sql = "SELECT DISTINCT(PLRD), sr.RELATIONSHAPETEXT FROM APP_ACT_COE_PAL_REPOSITORY r, APP_ACT_COE_PAL_USERGRP_PERM p, APP_ACT_COE_PAL_USERGRP_ROLE role, APP_ACT_COE_PAL_SHAPE_RLAT sr WHERE r.plrd <> '' AND r.plrd IS NOT NULL AND p.GROUPID = role.GROUPID AND p.RESOURCEID = r.id AND r.PLRD=sr.RELATIONSHAPEID AND role.roleid=?";
		return DBSql.query(sql, new RowMapper<Map<String,String>>(){

			@Override
			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String,String> map = new HashMap<>();
				map.put("id", rs.getString(1));
				map.put("name", rs.getString(2));
				return map;
			}
		}, roleId);
	}
}
