/*
 * Reads process-repository data for a publishing client through DBSql. Most public methods build
 * one SQL statement and map each result row either to a small map with id and name keys, plus a
 * year-month-day publishDate where publish records are joined, or to a PALRepositoryModel through
 * the inner mapper. Comma-separated ID lists are spliced straight into IN clauses, while
 * workspace, category and method filters are bound as parameters whose list order must follow the
 * placeholders. The methods share no state and can be called in any order.
 */
package com.evvalio.apps.coe.pal.publisher.client.dao;

import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.system.util.StringUtil;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PublisherClientDao {
	
	/**
	 * Returns id and name of each process-category repository file linked by a shape relation to
	 * any of the given files, newest MODIFYDATE first. The id argument is spliced into IN as
	 * written, so it must already be a comma-separated list of SQL values; unlike
	 * getFileIdsByRelation, there is no early return for an empty list.
	 */
	public List<Map<String,String>> getFileIdsByRelationFileId(String id) {
		// DISTINCT applies to the whole selected row, not just FILEID; MODIFYDATE is selected only
		// so rows can be ordered by it and is not copied into the map.
		String sql="SELECT DISTINCT(r.FILEID), pal.PLNAME, MODIFYDATE FROM APP_ACT_COE_PAL_SHAPE_RLAT r, APP_ACT_COE_PAL_REPOSITORY pal WHERE r.RELATIONFILEID in ("+id+") AND r.FILEID = pal.ID AND pal.PLCATEGORY='process' ORDER BY MODIFYDATE DESC";
		return DBSql.query(sql, new RowMapper<Map<String, String>>() {
			@Override
			public Map<String, String> mapRow(ResultSet rs, int i)
					throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", rs.getString(1));
				map.put("name", rs.getString(2));
				return map;
			}
		});
	}
	
	/**
	 * Same lookup as getFileIdsByRelationFileId, but only relation rows whose SHAPEID is an empty
	 * string count.
	 */
	public List<Map<String,String>> getFileIdsByRelationFileId1(String id) {
		String sql="SELECT DISTINCT(r.FILEID), pal.PLNAME, MODIFYDATE FROM APP_ACT_COE_PAL_SHAPE_RLAT r, APP_ACT_COE_PAL_REPOSITORY pal WHERE r.RELATIONFILEID in ("+id+") AND r.FILEID = pal.ID AND r.SHAPEID='' AND pal.PLCATEGORY='process' ORDER BY MODIFYDATE DESC";
		return DBSql.query(sql, new RowMapper<Map<String, String>>() {
			@Override
			public Map<String, String> mapRow(ResultSet rs, int i)
					throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", rs.getString(1));
				map.put("name", rs.getString(2));
				return map;
			}
		});
	}
	
	/**
	 * Maps each of three fixed repository names to its ID within workspace wsId, looking only at
	 * rows with method control.policy; names with no row are simply absent from the result.
	 */
	public Map<String, String> getControlPolicyId(String wsId) {
		Map<String, String> resultMap = new HashMap<String, String>();
		
		String sql="SELECT ID, PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME IN (?,?,?) AND WSID=? AND PLMETHODID='control.policy'";
		List<Map<String, String>> listMap = DBSql.query(sql, new RowMapper<Map<String, String>>() {

			@Override
			public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				// Each row becomes a one-entry map keyed by name so the loop below can merge them.
				map.put(rs.getString(2), rs.getString(1));
				return map;
			}
		}, new Object[]{"管理标准","技术标准","工作标准",wsId});
		// Merging flattens the rows into one map; if two rows share a name, the later one
		// overwrites, and since the query has no ORDER BY, which ID survives is not fixed.
		for(Map<String, String> map:listMap) {
			Set<String> set=map.keySet();
			for(String key:set) {
				resultMap.put(key, map.get(key));
			}
		}
		return resultMap;
	}
	
	/**
	 * Lists published files (ISPUBLISH=1) linked to any of relationFileIds, each with its most
	 * recent publish date among publish records of action type N, newest first; a null or empty
	 * list returns an empty list without querying.
	 */
	public List<Map<String,String>> getFileIdsByRelation(String relationFileIds) {
		if(relationFileIds==null||"".equals(relationFileIds))return new ArrayList<Map<String,String>>();
		// The subquery groups by FILEID and takes MAX(PUBLISHDATE), so a file published three
		// times yields one row carrying its latest date; the outer join then adds the name.
		String sql=new StringBuilder()
				.append("SELECT pal.ID, pal.PLNAME, p.PUBLISHDATE ")
				.append("FROM APP_ACT_COE_PAL_REPOSITORY pal, (")
				.append(" SELECT r.FILEID, MAX(p.PUBLISHDATE) PUBLISHDATE ")
				.append("FROM APP_ACT_COE_PAL_SHAPE_RLAT r, APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl ")
				.append("WHERE r.FILEID = pl.PALREPOSITORYID ")
				.append("AND r.RELATIONFILEID IN (").append(relationFileIds).append(") ")
				.append("AND p.ID=pl.PID AND pl.ACTIONTYPE='N'")   //已发布列表
				.append(" GROUP BY r.FILEID) p")
				.append(" WHERE pal.ID = p.FILEID and pal.ISPUBLISH=1")
				.append(" ORDER BY p.PUBLISHDATE DESC")
				.toString();
		
		return DBSql.query(sql, new RowMapper<Map<String, String>>() {
			@Override
			public Map<String, String> mapRow(ResultSet rs, int i)
					throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				// A null ID makes this row map to null instead of a map.
				if(rs.getString(1)==null) return null;
				map.put("id", rs.getString(1));
				map.put("name", rs.getString(2));
				Timestamp publishDate = rs.getTimestamp(3);
				// SimpleDateFormat is not thread-safe, so a new one is made per row; the pattern
				// drops the time of day, so two publishes on the same day print the same string.
				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				map.put("publishDate", sdf.format(publishDate));
				return map;
			}
		});
	}
	
	/**
	 * Same as getFileIdsByRelation, restricted to relation rows whose SHAPEID is an empty string.
	 */
	public List<Map<String,String>> getFileIdsByRelation1(String relationFileIds) {
		if(relationFileIds==null||"".equals(relationFileIds))return new ArrayList<Map<String,String>>();
		String sql=new StringBuilder()
				.append("SELECT pal.ID, pal.PLNAME, p.PUBLISHDATE ")
				.append("FROM APP_ACT_COE_PAL_REPOSITORY pal, (")
				.append(" SELECT r.FILEID, MAX(p.PUBLISHDATE) PUBLISHDATE ")
				.append("FROM APP_ACT_COE_PAL_SHAPE_RLAT r, APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl ")
				.append("WHERE r.FILEID = pl.PALREPOSITORYID ")
				.append("AND r.RELATIONFILEID IN (").append(relationFileIds).append(") ")
				.append("AND r.SHAPEID='' AND p.ID=pl.PID AND pl.ACTIONTYPE='N'")   //已发布列表
				.append(" GROUP BY r.FILEID) p")
				.append(" WHERE pal.ID = p.FILEID and pal.ISPUBLISH=1")
				.append(" ORDER BY p.PUBLISHDATE DESC")
				.toString();
		return DBSql.query(sql, new RowMapper<Map<String, String>>() {
			@Override
			public Map<String, String> mapRow(ResultSet rs, int i)
					throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				if(rs.getString(1)==null) return null;
				map.put("id", rs.getString(1));
				map.put("name", rs.getString(2));
				Timestamp publishDate = rs.getTimestamp(3);
				DateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd");
				map.put("publishDate", sdf.format(publishDate));
				return map;
			}
		});
	}
	
	/**
	 * Works in the other direction: among relations from fileIds to relationFileIds, it returns
	 * the related files on the RELATIONFILEID side that are published, with their latest type-N
	 * publish date. Both lists must be non-empty, or an empty list comes back without a query.
	 */
	public List<Map<String,String>> getRelationFileIds(String fileIds,String relationFileIds) {
		if((fileIds==null||"".equals(fileIds))||(relationFileIds==null||"".equals(relationFileIds)))return new ArrayList<Map<String,String>>();
		String sql=new StringBuilder()
				.append("SELECT pal.ID, pal.PLNAME, p.PUBLISHDATE ")
				.append("from APP_ACT_COE_PAL_REPOSITORY pal, (")
				.append(" SELECT r.RELATIONFILEID, MAX(p.PUBLISHDATE) PUBLISHDATE ")
				.append("FROM APP_ACT_COE_PAL_SHAPE_RLAT r, APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl ")
				.append("WHERE r.RELATIONFILEID = pl.PALREPOSITORYID ")
				.append("AND r.FILEID IN (").append(fileIds).append(") ")
				.append("AND r.RELATIONFILEID IN (").append(relationFileIds).append(") ")
				.append("AND p.ID=pl.PID AND pl.ACTIONTYPE='N'")   //已发布列表
				.append(" GROUP BY r.RELATIONFILEID) p")
				.append(" WHERE pal.ID=p.RELATIONFILEID and pal.ISPUBLISH=1")
				.append(" ORDER BY p.PUBLISHDATE DESC")
				.toString();
		return DBSql.query(sql, new RowMapper<Map<String, String>>() {
			@Override
			public Map<String, String> mapRow(ResultSet rs, int i)
					throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				if(rs.getString(1)==null) return null;
				map.put("id", rs.getString(1));
				map.put("name", rs.getString(2));
				Timestamp publishDate = rs.getTimestamp(3);
				DateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd");
				map.put("publishDate", sdf.format(publishDate));
				return map;
			}
		});
				
	}
	
	/**
	 * Returns repository entries whose IDs are in ids, in workspace wsId and the given category,
	 * excluding method default, each with its latest publish date; unlike the relation queries, it
	 * counts publish records of every action type.
	 */
	public List<Map<String,String>> getPublishListData(String ids,String category,String wsId,String methodId){
		if(ids==null||"".equals(ids))return new ArrayList<Map<String,String>>();
		
		List<Object> params = new ArrayList<Object>();
		String sql=new StringBuilder()
				.append("SELECT r.ID, r.PLNAME, p.PUBLISHDATE ")
				.append("from APP_ACT_COE_PAL_REPOSITORY r, (")
				.append(" SELECT pl.PALREPOSITORYID, MAX(p.PUBLISHDATE) publishdate ")
				.append(" FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl ")
				.append("WHERE ")
				.append("p.ID=pl.PID ")
				.append("AND pl.PALREPOSITORYID IN (")
				.append(ids)
				.append(")")
				.append(" GROUP BY pl.PALREPOSITORYID ) p")
				.append(" WHERE r.ID = p.PALREPOSITORYID AND r.PLCATEGORY=?")
				.append(" AND r.PLMETHODID <> 'default' AND r.WSID=?")
				.toString();
				// Parameters are added in placeholder order: category, wsId, then the optional
				// methodId.
				params.add(category);
				params.add(wsId);
				// The method filter is appended before ORDER BY because ORDER BY must end the
				// statement.
				if(methodId!=null&&!"".equals(methodId)){
				sql+=" AND r.PLMETHODID=?";
				params.add(methodId);
				}
				sql+=" ORDER BY p.PUBLISHDATE DESC";
				
		return DBSql.query(sql, new RowMapper<Map<String, String>>() {
			@Override
			public Map<String, String> mapRow(ResultSet rs, int i)
					throws SQLException {
				Map<String, String> map = new HashMap<String, String>();
				if(rs.getString(1)==null) return null;
				map.put("id", rs.getString(1));
				map.put("name", rs.getString(2));
				Timestamp publishDate = rs.getTimestamp(3);
				DateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd");
				map.put("publishDate", sdf.format(publishDate));
				return map;
			}
		}, params.toArray());
				
	}
	
	/**
	 * 根据名称 模糊查询编辑器对象
	 * */
	 public List<PALRepositoryModel> getCoeProcessLevelByNamen(String name, String wsId,String methodId){

		 	// Fuzzy-matches PLNAME in workspace wsId among unpublished entries (ISPUBLISH '0'),
		 	// optionally by method, ordered by PLORDERINDEX. A name with special characters is
		 	// escaped and written into the SQL as a literal with an ESCAPE clause; otherwise it is
		 	// bound as %name%, so abc matches any name containing abc.
		 	String namelike = "";
		 	String nameParam = null;
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%"
						+ StringUtil.replaceSqlStr(name,
								AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'"
								: " ESCAPE '\\'");
			} else {
				namelike = "?";
				nameParam = "%" + name + "%";
			}
			List<Object> params = new ArrayList<Object>();
			// wsId goes first and the name pattern second to match WSID=? then LIKE ?; when the
			// name is inlined, only wsId precedes the method parameter.
			params.add(wsId);
			if (nameParam != null) {
				params.add(nameParam);
			}
			StringBuilder sql = new StringBuilder(new StringBuilder().append("select * from ").append(
							"APP_ACT_COE_PAL_REPOSITORY").append(" where ").append("WSID")
					.append("=? and ").append(
							"PLNAME").append(" like ").append(namelike)
					.append(" and ISPUBLISH = '0'").toString());
			if(methodId!=null&&!"".equals(methodId)){
				sql.append(" and PLMETHODID = ? ");
				params.add(methodId);
			}
			sql.append(" ORDER BY  PLORDERINDEX ASC");
			return DBSql.query(sql.toString(), new PALRespositoryModelMapper(), params.toArray());
	 }
	 
	 /**
	  * 根据名称模糊查询已发布对象，同名匹配不超过1条时返回null
	  * */
	 public List<PALRepositoryModel> getCoeProcessLevelByNamec(String name, String wsId,String methodId){

		 	// Same name matching as getCoeProcessLevelByNamen, but over published entries, and
		 	// only once the count below shows more than one match.
		 	String namelike = "";
		 	String nameParam = null;
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%"
						+ StringUtil.replaceSqlStr(name,
								AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'"
								: " ESCAPE '\\'");
			} else {
				namelike = "?";
				nameParam = "%" + name + "%";
			}
			List<Object> params = new ArrayList<Object>();
			params.add(wsId);
			if (nameParam != null) {
				params.add(nameParam);
			}
			// Copied before methodId is added, since the count query has only the WSID and name
			// placeholders.
			List<Object> countParams = new ArrayList<Object>(params);
			StringBuilder sql = new StringBuilder(new StringBuilder().append("select * from ").append(
							"APP_ACT_COE_PAL_REPOSITORY").append(" where ").append("WSID")
					.append("=? and ").append(
							"PLNAME").append(" like ").append(namelike)
					.append(" and ISPUBLISH = '1'").toString());
			
			// The count covers every entry in the workspace whose name matches, regardless of
			// ISPUBLISH or method, so it can differ from the number of rows the main query
			// returns.
			String sqlcount = new StringBuilder().append("select count(*) from ").append(
			"APP_ACT_COE_PAL_REPOSITORY").append(" where ").append("WSID")
			.append("=? and ").append(
					"PLNAME").append(" like ").append(namelike)
			.append("").toString();
			
			if(methodId!=null&&!"".equals(methodId)){
				sql.append(" and PLMETHODID = ? ");
				params.add(methodId);
			}
			sql.append(" ORDER BY  PLORDERINDEX ASC");
			
			sqlcount+=" ORDER BY  PLORDERINDEX ASC";
			String num = DBSql.getString(sqlcount, countParams.toArray());
			// DBSql.getString returns the count as text, parsed here; a count of 1 returns null,
			// while a count of 2 runs the main query even if fewer than two of those matches are
			// published.
			int number = Integer.parseInt(num);
			List<PALRepositoryModel> data = null;
			if(number<=1){
				return data;
			}else{
				return DBSql.query(sql.toString(), new PALRespositoryModelMapper(), params.toArray());
			}
	 }
	 
	 
	 /**
	    * 根据名称 模糊查询编辑器对象
	    * */
	   public List<PALRepositoryModel> getCoeProcessLevelByNameAndCategorys(String name, String wsId,String category){

		   	// Same name matching over entries that are both in use (ISUSE '1') and published,
		   	// optionally narrowed to one PLCATEGORY instead of a method.
		   	String namelike = "";
		   	String nameParam = null;
			if (StringUtil.containSpecialChar(name)) {
				namelike = "'%"
						+ StringUtil.replaceSqlStr(name,
								AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'"
								: " ESCAPE '\\'");
			} else {
				namelike = "?";
				nameParam = "%" + name + "%";
			}
			List<Object> params = new ArrayList<Object>();
			params.add(wsId);
			if (nameParam != null) {
				params.add(nameParam);
			}
			StringBuilder sql = new StringBuilder(new StringBuilder().append("select * from ").append(
			"APP_ACT_COE_PAL_REPOSITORY").append(" where ").append("WSID")
			.append("=? and ").append(
					"PLNAME").append(" like ").append(namelike)
			.append(" and ").append(
					"ISUSE").append("='1' and ISPUBLISH = '1'").toString());
			if(category!=null&&!"".equals(category)){
				sql.append(" and PLCATEGORY = ? ");
				params.add(category);
			}
			sql.append(" ORDER BY  PLORDERINDEX ASC");
			return DBSql.query(sql.toString(), new PALRespositoryModelMapper(), params.toArray());
	   }
	 
	//结果行转换为PALRepositoryModel
	private class PALRespositoryModelMapper implements RowMapper<PALRepositoryModel> {
		/**
		 * One PALRepository per mapper; each query creates its own mapper, so only the rows of one
		 * query share it.
		 */
		PALRepository pal = new PALRepository();

		public PALRepositoryModel mapRow(ResultSet rs, int rowNum)throws SQLException {
			// The queries using this mapper select every column, which record2Model reads from the
			// current row.
			return pal.record2Model(rs);
		}
	}
	
	
	
	/**
	 * Returns the distinct resource IDs granted to any team in which userId is a member with
	 * MEMBERSTATUS '1'; a user in two teams holding the same resource gets it once.
	 */
	public List<String> getTeamUserPerms(String userId){
		StringBuilder sql=new StringBuilder()
		.append(" select distinct perm.RESOURCEID")
		.append(" from ")
		.append(" APP_ACT_NETWORK_TEAM_MEMBER tm ")
		.append(", APP_ACT_COE_TEAM_PERM perm ")
		.append("where tm.TEAMID=perm.TEAMID ")
		.append("and tm.MEMBERSTATUS='1' and tm.USERID=? ");
		
		
		
		List<String> resourceIdList= DBSql.query(sql.toString(), new RowMapper<String>(){
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {				
				return rs.getString(1);
			}
		},new Object[]{userId});
		// A null result from DBSql.query becomes an empty list, so callers can iterate without a
		// null check.
		if(resourceIdList==null){
			resourceIdList=new ArrayList<String>();
		}
		return resourceIdList;
	}
	
	

}
