package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.CoeDesignerShapeCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.io.file.helper.CoeFile;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.teamwork.dao.TeamPerm;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PALRepository extends DaoObject<PALRepositoryModel> {
	
	
	private class PALRespositoryModelMapper implements RowMapper<PALRepositoryModel> {
		
		@Override
		public PALRepositoryModel mapRow(ResultSet rs, int arg1) throws SQLException {
			return record2Model(rs);
		}
	}
	

	//查找CoE过程库根据业务编号（分类编号）(即CoE本体)
	public List<PALRepositoryModel> getCoEProcessModelByNum (String plno,String wsId,String methodId,String plCategory){
		Map<String, Object> param = new HashMap<String,Object>();
		// Only enabled rows (ISUSE='1') are returned, ordered by PLORDERINDEX. Empty method or
		// category arguments add no filter.
		StringBuilder sql = new StringBuilder("select * from APP_ACT_COE_PAL_REPOSITORY where PLNO=:PLNO and ISUSE='1' ");
		param.put("PLNO", plno);
		if(!UtilString.isEmpty(wsId)){
			sql.append(" and WSID=:WSID");
			param.put("WSID", wsId);
		}else{
			// Without an explicit workspace, the DEFAULT_WSID app property is read and put in the
			// parameter map, but no WSID clause is appended to the SQL.
			String defaultWsId=SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
			if(!UtilString.isEmpty(defaultWsId)){
				param.put("WSID", defaultWsId);
			}
		}
		if(!UtilString.isEmpty(methodId)){
			sql.append(" and PLMETHODID = :METHODID ");
			param.put("METHODID", methodId);
		}
		if(!UtilString.isEmpty(plCategory)){
			sql.append(" and PLCATEGORY = :PLCATEGORY ");
			param.put("PLCATEGORY", plCategory);
		}
		sql.append(" ORDER BY PLORDERINDEX ASC");
		return (List<PALRepositoryModel>) DBSql.query(sql.toString(), param, new PALRespositoryModelMapper());

	}
	
	/**查找CoE过程库根据业务负责部门ID
	 * 
	 * @param deptId
	 * @param wsId
	 * @param methodId
	 * @param plCategory
	 * @return
	 */
	public List<PALRepositoryModel> getCoEProcessModelByDutyDept(String deptId, String wsId, String methodId, String plCategory) {
		Map<String, Object> param = new HashMap<String,Object>();
		StringBuilder sql = new StringBuilder("select * from APP_ACT_COE_PAL_REPOSITORY where PLDUTYDEPT=:DEPTID and ISUSE='1' ");
		param.put("DEPTID", deptId);
		if(!UtilString.isEmpty(wsId)){
			sql.append(" and WSID=:WSID");
			param.put("WSID", wsId);
		}else{
			// This method reads the property "defaultWsId", a different key from the one
			// getCoEProcessModelByNum reads.
			String defaultWsId=SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "defaultWsId");
			if(!UtilString.isEmpty(defaultWsId)){
				param.put("WSID", defaultWsId);
			}
		}
		if(!UtilString.isEmpty(methodId)){
			sql.append(" and PLMETHODID = :METHODID ");
			param.put("METHODID", methodId);
		}
		if(!UtilString.isEmpty(plCategory)){
			sql.append(" and PLCATEGORY = :PLCATEGORY ");
			param.put("PLCATEGORY", plCategory);
		}
		sql.append(" ORDER BY PLORDERINDEX ASC");
		return (List<PALRepositoryModel>) DBSql.query(sql.toString(), param, new PALRespositoryModelMapper());
	}
	
	
 
	
	//根据 上传（或编辑）id 获取CoE过程库
	public List<PALRepositoryModel> getCoeProcessLevelByRid(String rid) {
		// This lookup includes disabled rows. getCoeUseProcessLevelByRid is the variant restricted
		// to ISUSE='1'.
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where  PLRID=?";
		return (List<PALRepositoryModel>) DBSql.query(sql, new PALRespositoryModelMapper(), rid);
	}
	
	/**
	 * 获取已启用的CoE过程库根据 上传（或编辑）id
	 * @param rid
	 * @return
	 */
	public List<PALRepositoryModel> getCoeUseProcessLevelByRid(String rid) {
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where  PLRID=? AND ISUSE='1'";
		return (List<PALRepositoryModel>) DBSql.query(sql, new PALRespositoryModelMapper(), rid);
	}
	
	/**
	 * 根据AWS关联的流程ID查找
	 * @param awsProcessId
	 * @return
	 */
	public List<PALRepositoryModel> getCoeProcessLevelByAWSProcessId(String awsProcessId){
		String sql="SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLAWSPID=? ";		
		return (List<PALRepositoryModel>) DBSql.query(sql, new PALRespositoryModelMapper(), awsProcessId);
	}
	
	/**
	 * 通过工作区ID删除数据库中和关工作区的所有数据
	 * @param wsId
	 * @return
	 */
	public boolean deleteReleationDataByWsId(String wsId){
		boolean flag=true;
		Connection conn = DBSql.open();
		try {
			// All deletes share one connection with auto-commit off, so a failure can roll back
			// every table together. Nothing commits explicitly inside the try block.
			conn.setAutoCommit(false);
			Object[] params={wsId};
			// Child tables are cleared through subqueries on APP_ACT_COE_PAL_REPOSITORY rows of
			// this workspace. This method never deletes the repository rows themselves.
			String deleteShapeCopySql="DELETE FROM APP_ACT_COE_PAL_SHAPE_COPY WHERE PALREPOSITORYID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteShapeCopySql, params);
			String deleteShapePasteSql="DELETE FROM APP_ACT_COE_PAL_SHAPE_PASTE WHERE PALREPOSITORYID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteShapePasteSql, params);
			String deleteShapeRelationSql="DELETE FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteShapeRelationSql, params);
			String deleteUpfileSql="DELETE FROM APP_ACT_COE_PAL_UPFILE WHERE PALREPOSITORYID IN (SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteUpfileSql, params);
			String deleteRepositoryPropertySql="DELETE FROM APP_ACT_COE_PAL_PROP WHERE PLID IN (SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)";
			DBSql.update(conn, deleteRepositoryPropertySql, params);
			String deleteFileAttrSql="DELETE FROM APP_ACT_COE_PAL_ATTR WHERE WSID=?";
			DBSql.update(conn, deleteFileAttrSql, params);
			String deleteShapeAttrSql="DELETE FROM APP_ACT_COE_PAL_SHAPE_ATTR WHERE WSID=?";
			DBSql.update(conn, deleteShapeAttrSql, params);
			
			// Property rows are keyed by the repository ID plus "_attr", or by PLRID with the
			// prefixes "mark_", "link_", "link_app_" and "use_". For ID "a1", the key removed is
			// "a1_attr". The same workspace ID is bound once per subquery, so five times.
			String deletePropertySql="DELETE FROM APP_ACT_COE_PROP WHERE PROPERTYKEY IN (SELECT CONCAT(id, '_attr') "
					+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?) OR PROPERTYKEY IN (SELECT CONCAT('mark_', PLRID) "
					+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT CONCAT('link_', PLRID) "
					+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT CONCAT('link_app_', PLRID) "
					+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT CONCAT('use_', PLRID) "
					+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?) ";
			// SQL Server joins strings with "+" instead of CONCAT, so the same statement is
			// rebuilt in that dialect. It must keep the five placeholders in the same order.
			if(AWSServerConf.getDatabaseProvider().equals("sqlserver")){
				deletePropertySql="DELETE FROM APP_ACT_COE_PROP WHERE PROPERTYKEY IN (SELECT id+'_attr' "
						+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT 'mark_'+PLRID "
						+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT 'link_'+PLRID "
						+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT 'link_app_'+PLRID "
						+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?)  OR PROPERTYKEY IN (SELECT 'use_'+PLRID "
						+ "AS id FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=?) ";
			}
			DBSql.update(conn, deletePropertySql, new Object[]{wsId,wsId,wsId,wsId,wsId});
			
			//删除移除数据表
			String deleteRepositoryRemoveSql="DELETE FROM APP_ACT_COE_PAL_REPO_R WHERE WSID=?";
			DBSql.update(conn, deleteRepositoryRemoveSql, params);		
			String deleteRepositoryRemoveInfoSql="DELETE FROM APP_ACT_COE_PAL_REPO_R_INFO WHERE WSID=?";
			DBSql.update(conn, deleteRepositoryRemoveInfoSql, params);
			
			String deleteCorrelateSql="DELETE FROM APP_ACT_COE_PAL_CORRELATE WHERE WSID=?";
			DBSql.update(conn, deleteCorrelateSql, params);
			String deleteSpecialAttrSql="DELETE FROM APP_ACT_COE_PAL_SPCL_PROP WHERE WSID=?";
			DBSql.update(conn, deleteSpecialAttrSql, params);
			
			String deleteBackupSql="DELETE FROM APP_ACT_COE_PAL_BACKUP WHERE WSID=?";
			DBSql.update(conn, deleteBackupSql, params);
			
		} catch (SQLException e) {
			// Any SQL failure makes the method return false after the rollback attempt.
			e.printStackTrace();
			flag=false;
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
				flag=false;
			}
		}finally{
			// 恢复自动提交时会提交未回滚的删除
			try {
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
				flag=false;
			}
			DBSql.close(conn);
		}
		return flag;
	}
	
	
	public Map<String,Object> removeTreeNodes(String uuid, String wsId) {
		StringBuffer ids = new StringBuffer();
		// Builds a comma-separated list of every descendant ID, each followed by a comma, then
		// appends the root last. For a root "r" with children "a" and "b", the result is "a,b,r".
		ids.append(getChildNodes(uuid,wsId,ids.toString()));
		ids.append(uuid);
		// File paths are read before the rows are deleted, because the rows are gone afterwards.
		List<String> list = findFilePath(ids.toString());
		boolean f = removeProcessLevel(ids.toString());
		Map<String,Object> map = new HashMap<>();
		if(f) {
			// A list with a comma means several nodes. Each one gets its caches evicted and, when
			// the teamwork app is installed, its team permissions deleted.
			if(ids.indexOf(",")>0) {
				String[] strs = ids.toString().split(",");
				for (String str : strs) {
					PALRepositoryCache.getCache().remove(str);
					CoeDesignerShapeCache.getCache().remove(str);
					boolean isInstalled=AppsAPIManager.getInstance().isInstalled("com.evvalio.apps.coe.teamwork");
					if(isInstalled){
						TeamPerm teamPerm=new TeamPerm();
						teamPerm.deleteByResourceId(str);
					}
				}
			}else {
				PALRepositoryCache.getCache().remove(ids.toString());
				CoeDesignerShapeCache.getCache().remove(ids.toString());
				
				boolean isInstalled=AppsAPIManager.getInstance().isInstalled("com.evvalio.apps.coe.teamwork");
				if(isInstalled){
					TeamPerm teamPerm=new TeamPerm();
					teamPerm.deleteByResourceId(ids.toString());
				}
			}
			
			map.put("list", list);
			map.put("result", "1");
		}else {
			map.put("result", "-1");
		}
		return map;
	}
	
	
	/**
	 * Deletes a list of IDs that the caller has already collected. The uuid and wsId arguments are
	 * not used here, and this overload clears no caches.
	 */
	public Map<String,Object> removeTreeNodes(String ids,String uuid, String wsId) {
		List<String> filePathList = findFilePath(ids.toString());
		boolean f = removeProcessLevel(ids.toString());
		Map<String,Object> map = new HashMap<>();
		if(f) {
			map.put("list", filePathList);
			map.put("result", "1");
		}else {
			map.put("result", "-1");
		}
		return map;
	}
	
	/**
	 * Builds one "?" per ID so each ID is bound as a parameter. For "a,b,c" this gives "in
	 * (?,?,?)".
	 */
	private List<String> findFilePath(String ids) {
		List<String> list = null;
		if(ids.indexOf(",")>0) {
			String[] strs = ids.split(",");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < strs.length; i++) {
				sb.append("?").append(",");
			}
			String s = sb.toString();
			s = s.substring(0, s.lastIndexOf(","));
			String sql = "select FILEPATH from APP_ACT_COE_PAL_REPOSITORY where ID in ("+s+")";
			list = DBSql.query(sql, new RowMapper<String>() {
				@Override
				public String mapRow(ResultSet rs, int arg1) throws SQLException {
				     return rs.getString(1);
				}
			}, (Object[]) strs);
		}else {
			String sql = "select FILEPATH from APP_ACT_COE_PAL_REPOSITORY where ID in (?)";
			list = DBSql.query(sql, new RowMapper<String>() {
				@Override
				public String mapRow(ResultSet rs, int arg1) throws SQLException {
				     return rs.getString(1);
				}
			}, ids);
		}
		return list;
	}

	/**
	 * Depth-first walk. Only nodes whose isBottomLevel() is 0 are expanded, and the str argument
	 * is not read. A pid with no model yields an empty string.
	 */
	public String getChildNodes(String pid, String wsId,String str){
		StringBuffer result = new StringBuffer();
		
		PALRepositoryModel model = getInstance(pid);
		if(model!=null){
			if(model.isBottomLevel()==0){
				List<PALRepositoryModel> childrenNodes = getCoeProcessLevelAllByPid(pid,wsId);
				for (PALRepositoryModel coeProcessLevelModel : childrenNodes) {
					result.append(coeProcessLevelModel.getId()).append(",");
					result.append(getChildNodes(coeProcessLevelModel.getId(),wsId,result.toString()));
				}
				
			}
		}
		return result.toString();
	}
	
	public boolean removeProcessLevel(String ids) {
		boolean completeSuccess = false;
		StringBuffer delFiles = new StringBuffer();
		// An empty ID string skips all work and returns false.
		if (!ids.equals("")) {
			UtilString ustr = new UtilString(ids);
			List<String> v = ustr.split(",");
			Connection conn = DBSql.open();
			PreparedStatement ps = null;
			ResultSet rset = null;
			try {
				conn.setAutoCommit(false);
				String sql = "DELETE FROM APP_ACT_COE_PAL_REPOSITORY where ID=?";
				ps = conn.prepareStatement(sql);
				for (int i = 0; i < v.size(); i++) {
					String id = v.get(i);
					ps.setString(1, id);
					ps.addBatch();
					// Cache entries are evicted while the batch is built, before the delete runs.
					// This is why the rollback branch has to reload the cache.
					PALRepositoryCache.getCache().remove(id);
				}
				int[] results = ps.executeBatch();
				for (int i = 0; i < results.length; i++) {
					// completeSuccess becomes true as soon as one batch entry reports a row count
					// or SUCCESS_NO_INFO. Only when no entry does is the whole batch rolled back
					// and the cache reloaded.
					if ((results[i] >= 0) || (results[i] == Statement.SUCCESS_NO_INFO)) {
						completeSuccess = true;
					}
				}
				if (completeSuccess) {
					conn.commit();
				} else {
					conn.rollback();
					PALRepositoryCache.getCache().reload();
				}
			} catch (SQLException e) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			} finally {
				DBSql.close(conn, ps, rset);
			}
			// Files are removed only after the commit, so a rollback never leaves rows pointing at
			// deleted files.
			if (completeSuccess) {
				UtilString utilS = new UtilString(delFiles.toString());
				List<String> split = utilS.split(",");
				for (String pathname : split) {
					CoeFile coeFile = new CoeFile();
					coeFile.removeFileOfPath(pathname);
				}
			}
		}
		return completeSuccess;
	}
	
	public String deletePalRepositoryVersion(String id){
		// The model must be in the cache. Its version ID selects the in-use version (ISUSE=1), and
		// the first match is used.
		PALRepositoryModel model=(PALRepositoryModel) PALRepositoryCache.getCache().get(id);
		String selectSql="SELECT id FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLVERSIONID=? AND ISUSE=1";
		String usedId=null;
		List<String> usedIds=DBSql.query(selectSql, new RowMapper<String>() {
			
			@Override
			public String mapRow(ResultSet rs, int arg1) throws SQLException {
			     return rs.getString(1);
			}
		}, model.getVersionId());
		if(usedIds!=null&&usedIds.size()>0){
			usedId=usedIds.get(0);
		}
		
		//如果找到使用的版本（说明删除的版本是未使用的版本）
		if(usedId!=null&&!usedId.equals(id)){
			String updateSql="UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLPARENTID=? WHERE PLPARENTID=?";
			int r=DBSql.update(updateSql, usedId,id);
			if(r>0){
				//将放在缓存中pid为曾经删除的未使用版本的模型也转移到使用版本上面
				Iterator<PALRepositoryModel> list=PALRepositoryCache.getByPid(model.getWsId(), id);
				PALRepositoryModelImpl childModel;
				while(list.hasNext()){
					childModel = (PALRepositoryModelImpl) list.next();
					childModel.setParentId(usedId);
					PALRepositoryCache.getCache().put(childModel.getId(), childModel);
				}
			}
		}
		
		
		String delSql="delete from APP_ACT_COE_PAL_REPOSITORY where id=?";
		int result=DBSql.update(delSql, id);
		
		if(result>0){
			PALRepositoryCache.getCache().remove(id);
		}
		// Returns the number of deleted rows as text. "0" means no row with this ID existed.
		return result+"";
	}
	
	/**
	 * Sets each child's level to its parent's level plus 1, then recurses so that deeper levels
	 * follow. A single failed update makes the result "-1", but the walk still continues.
	 */
	public String getChildNodesAndUpdateLevel(PALRepositoryModel model) {
		StringBuffer error = new StringBuffer();
		if (model.isBottomLevel() == 0) {
			List<PALRepositoryModel> childrenNodes = getCoeProcessLevelByPid(model.getId(), model.getWsId());
			for (PALRepositoryModel coeProcessLevelModel : childrenNodes) {
				((PALRepositoryModelImpl) coeProcessLevelModel).setLevel(model.getLevel()+1);
				try {
					update(coeProcessLevelModel);
					error.append("1");
				}catch (Exception e) {
					error.append("-1");
					e.printStackTrace();
				}
				getChildNodesAndUpdateLevel(coeProcessLevelModel);
			}

		}
		if(error.toString().indexOf("-1")>-1) {
			return "-1";
		}else {
			return "1";
		}
	}
	
	// 收集CoE过程库
	public List<PALRepositoryModel> getCoeProcessLevelModelRecodes(int start, int limit, String wsId,String conditions) {
		return getCoeProcessLevelModelRecodes(start, limit, "PLLEVEL", true, false, wsId,conditions);
	}

	public int getSumRecodes(String wsId,String cond) {
		
		List<String> args=new ArrayList<String>();
		// 工作区ID作为第一个参数，须在条件参数之前加入
		args.add(wsId);
		
		// The count uses the same workspace and condition filter as the list query, but it applies
		// no ISUSE or PLCATEGORY filter.
		String sql = "select count(*) as c from  APP_ACT_COE_PAL_REPOSITORY WHERE " + " WSID=? " + getSqlByConditions(cond,args);
		
		int countData = DBSql.getInt(sql,args.toArray());
		return countData;
	}
	
	
	public List<PALRepositoryModel> getCoeProcessLevelModelRecodes(int start, int limit, String sortFiled, boolean isUp,
			boolean isPaging, String wsId,String conditions) {
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		String upOrDown = "ASC";
		try {
		if (isUp == false) {
			upOrDown = "DESC";
		}

		List<String> args=new ArrayList<String>();
		
		String sql = getSql(sortFiled, wsId, conditions, upOrDown, args);
		
		if (isPaging) {
			// Paging is applied only when isPaging is true. The three-argument overload passes
			// false, so it returns every matching row.
			sql = SQLPagination.getPaginitionSQL(sql, start, limit);
		}
		list = (List<PALRepositoryModel>) DBSql.query(sql, new PALRespositoryModelMapper(),args.toArray());
		
		}catch(Exception sqle) {
			sqle.printStackTrace();
		}
		List<PALRepositoryModel> newList = CoeProcessLevelUtil.getListByProcessLevelPlNo(list);
		return newList;
	}

	public String getSql(String sortFiled, String wsId, String conditions, String upOrDown,List<String> args) {
		// 工作区ID作为第一个参数，须在条件参数之前加入
		args.add(wsId);
		String sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE "  + "WSID=? "
				+ getSqlByConditions(conditions,args)+" and "+"ISUSE"+"=1 and "+"PLCATEGORY"+"='process'  ORDER BY " + sortFiled + " " + upOrDown
				+" , "+ "PLORDERINDEX"+ " ASC";
		return sql;
	}
	
	/**
	 * Maps null to "" and returns any other value unchanged.
	 */
	private String validateJson(String name){
		if(name==null){
			name="";
		}
		return name;
	}
	
}
