package com.evvalio.apps.coe.pal.pal.repository.dao;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeCopyModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapePasteModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;
import com.alibaba.fastjson.JSONArray;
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

public class PALRepository extends DaoObject<PALRepositoryModel>{
	
	private class PALRespositoryModelMapper implements RowMapper<PALRepositoryModel> {

		@Override
		public PALRepositoryModel mapRow(ResultSet rs, int arg1) throws SQLException {
			return record2Model(rs);
		}
	};

	/**
	 * 获取流程层级执行类型为：1的数据库总数量
	 * 
	 * @return
	 */
	public int getCoeProcessLevelExecTypeCount(String wsId) {
		String sql = "select count(*) coun from APP_ACT_COE_PAL_REPOSITORY"
				+ " where PLEXECTYPE='1' and WSID=:WSID";
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("WSID", wsId);
		return DBSql.getInt(sql, "coun", paraMap);
	}
	
	/**
	 * 获取各类数据库的数量
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getCoeProcessLevelSystemNameCount(String wsId) {
		String sql = "select pn.SYSTEMNAME n,count(*) c  from "
				+ "APP_ACT_COE_PAL_REPOSITORY  p,APP_ACT_COE_PAL_SYSTEMNAME"
				+ " pn where p.PLSYSTEMNAME=pn.id and p.wsid=? GROUP BY pn.SYSTEMNAME order by c desc";
		return DBSql.query(sql, new RowMapper<Map<String, Object>>() {
			@Override
			public Map<String, Object> mapRow(ResultSet rs, int arg1) throws SQLException {
				Map<String, Object> mapValue = new HashMap<String, Object>();
				mapValue.put("count", rs.getInt("c"));
				mapValue.put("name", rs.getString("n"));
				return mapValue;
			}
		}, new Object[]{wsId});
	}
	
	/**
	 * 通过sql获取集合
	 * 
	 * @param sql
	 *            sql
	 * @return
	 */
	public List getCoeProcessLevelBySql(String sql) {
		return DBSql.query(sql, new PALRespositoryModelMapper());
	}
	
	public int getHistoryMaxVersion(String uuid){
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", uuid);
		int historyMaxVersion = DBSql.getInt("SELECT HISTORYMAXVERSION FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID =:ID", "HISTORYMAXVERSION", paraMap);
		return historyMaxVersion;
	}
	
	public int saveHistoryMaxVersion(String uuid, int ver){
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", uuid);
		paraMap.put("HISTORYMAXVERSION", ver);
		return DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set HISTORYMAXVERSION =:HISTORYMAXVERSION where ID =:ID", paraMap);
	}
	
	/**通过版本号的UUID获取流程层级
	 * 
	 * @param verUuid
	 * @return
	 */
	public List<PALRepositoryModel> getListProcessLevelByVersionUuid(String verUuid) {
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLVERSIONID =?"
				+ " order by plver asc";
		return DBSql.query(sql, new PALRespositoryModelMapper(), new Object[]{verUuid});
	}
	
	public int getMaxVersionNum(String versionUuid) {
		String sql = "select max(PLVER) as c from "
				+ " APP_ACT_COE_PAL_REPOSITORY where PLVERSIONID=:PLVERSIONID";
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("PLVERSIONID", versionUuid);
		return DBSql.getInt(sql, "c", paraMap);
	}
	
	public double getMaxVersionNum(String versionUuid, double versionNo) {
		String sql = "select max(PLVER) as c from "
				+ " APP_ACT_COE_PAL_REPOSITORY where PLVERSIONID=? and "
				+ "PLVER >=? and "
				+ "PLVER < ?";
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		ResultSet rs = null;
		try {
			prest = conn.prepareStatement(sql);
			prest.setString(1, versionUuid);
			prest.setDouble(2, versionNo);
			// Upper bound is the next whole number after versionNo, so only PLVER values sharing
			// its integer part count; for 2.3 the range is [2.3, 3).
			prest.setDouble(3, VersionUtil.getIntNum(versionNo) + 1);
			rs = prest.executeQuery();
			if (rs.next()) {
				// MAX over no rows yields SQL NULL, which getDouble reads as 0, so "no matching
				// version" and "version 0" both come back as 0.
				return rs.getDouble("c");
			}
			return 0;
		} catch (SQLException e) {
			// A SQL error is printed and reported as 0, the same value as an empty result; callers
			// cannot tell the two apart.
			e.printStackTrace();
			return 0;
		} finally {
			// Runs on every path, including the early returns, so the connection opened above is
			// always handed back.
			DBSql.close(conn, prest, rs);
		}
	}
	
	/**
	 * 把该版本ID下所有流程架构的使用状态改为未使用，并刷新缓存
	 * @param versionUuid
	 * @return
	 */
	public int updateStateOfVersionUuid(String versionUuid) {
		int answer = 0;
		String sql = "update APP_ACT_COE_PAL_REPOSITORY set ISUSE= 0 where PLVERSIONID=:PLVERSIONID";
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("PLVERSIONID", versionUuid);
		answer = DBSql.update(sql, paraMap);
		
		String searchSql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLVERSIONID = ?";
		List<PALRepositoryModel> list = DBSql.query(searchSql, new PALRespositoryModelMapper(), new Object[]{versionUuid});
		// Re-reading the rows after the update keeps the cache in step with the ISUSE=0 values
		// just written.
		if(list != null && list.size() > 0){
			for(PALRepositoryModel model : list){
				PALRepositoryCache.getCache().put(model.getId(), model);
			}
		}
		return answer;
	}
	
	/**
	 * 把指定的流程架构改为使用状态，并更新缓存
	 * @param uuid
	 * @return
	 */
	public int updateUseStateOfVersionUuid(String uuid) {
		int answer = 0;
		String sql = "update APP_ACT_COE_PAL_REPOSITORY set ISUSE= 1 where ID=:ID";
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", uuid);
		answer = DBSql.update(sql, paraMap);
		if(answer>0){
			// Assumes the id is already in the cache as a PALRepositoryModelImpl; it is read only
			// when the update touched a row.
			PALRepositoryModelImpl model = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(uuid);
			model.setUse(true);
			PALRepositoryCache.getCache().put(model.getId(), model);
		}
		return answer;
	}
	
	/**
	 * 根据流程架构ID获取当前正在被使用的流程架构
	 * @param uuid
	 * @return
	 */
	public PALRepositoryModel getUsingPlUuid(String uuid) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT r1.* FROM ").append("APP_ACT_COE_PAL_REPOSITORY").append(" r1");
		sb.append(", ").append("APP_ACT_COE_PAL_REPOSITORY").append(" r2");
		sb.append(", ").append("APP_ACT_COE_PAL_WORKSPACE").append(" w");
		sb.append(" WHERE r2.ID = ?");
		sb.append(" AND r1.").append("PLVERSIONID");
		sb.append(" = r2.").append("PLVERSIONID");
		sb.append(" AND r1.").append("WSID");
		sb.append(" = w.").append("ID");
		sb.append(" AND w.").append("ISUSE");
		sb.append(" = 1");
		sb.append(" AND r1.").append("ISUSE");
		sb.append(" = 1");
		
		// Finds the row marked in use that shares a version id with the given row, limited to
		// workspaces marked in use.
		return (PALRepositoryModel) DBSql.getObject(sb.toString(), new PALRespositoryModelMapper(), new Object[]{uuid});
	}
	/**
	 * 根据版本ID获取正在使用或已发布的流程架构
	 * @param plVersionId
	 * @param type
	 * @return
	 */
	public PALRepositoryModel getUserOrPublishedVersionId(String plVersionId,String type) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ");
		sql.append("APP_ACT_COE_PAL_REPOSITORY");
		sql.append(" WHERE PLVERSIONID=?");
		// Any type other than "used" or "published" adds no state filter, so any row with that
		// version id can match.
		if("used".equals(type)){
			sql.append(" AND ISUSE=1");
		}else if("published".equals(type)){
			sql.append(" AND ISPUBLISH=1");
		}
		return (PALRepositoryModel) DBSql.getObject(sql.toString(), new PALRespositoryModelMapper(),plVersionId);
	}

	/**
	 * 把需要保存到copy表中的图形 保存到数据库
	 * @param list
	 * @return
	 */
	public boolean createShape(List<DesignerShapeCopyModel> list){
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try{
			// Auto-commit is off so the batched inserts land together on commit or are dropped by
			// the rollback below.
			conn.setAutoCommit(false);
			String sql = "insert into APP_ACT_COE_PAL_SHAPE_COPY(ID,SHAPEGROUPTID,SHAPENAME,"+
								"SHAPECATEGORYNAME,PALREPOSITORYID,SHAPETYPE,ISDELETE) VALUES(?,?,?,?,?,?,?)";
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for(int i=0;i<list.size();i++){
				DesignerShapeCopyModel model = list.get(i);
				// Looked up by shape group id, not shape id, and run through DBSql on its own
				// connection, outside the transaction held by conn.
				if(isExistShapeGroup(model.getShapeGroupId())){
					String sql1 = "update APP_ACT_COE_PAL_SHAPE_COPY set SHAPEGROUPTID =:d where " 
							+ "ID =:s ";
					// This update does not join the batch, so a later rollback does not undo it.
					DBSql.update(sql1, model.getShapeGroupId(),model.getShapeId());
				} else {
					// Each shape id is inserted at most once; existing rows are left as they are.
					if (!isExistShape(model.getShapeId())) {
						prest.setString(1, model.getShapeId());
						prest.setString(2, model.getShapeGroupId());
						prest.setString(3, model.getShapeName());
						prest.setString(4, model.getShapecategoryName());
						prest.setString(5, model.getPalRepositoryId());
						prest.setString(6, model.getShapeType());
						prest.setString(7, model.getIsDelete());
						prest.addBatch();
					}
				}
			}
			// An empty batch is still executed and committed, so an empty list returns true.
			prest.executeBatch();
			conn.commit();
			return true;
		}catch(SQLException e){
			try {
				// Undoes only the batched inserts on conn, not the updates made through DBSql
				// above.
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		} finally {
			DBSql.close(conn, prest, null);
		}
		
	}

	public boolean isExistShapeGroup(String shapeId){
		String sql = "select count(ID) from APP_ACT_COE_PAL_SHAPE_COPY where SHAPEGROUPTID=?";
		// Any count above zero means the group already has copy rows.
		return DBSql.getInt(sql, new Object[]{shapeId}) == 0 ? false : true;
	}

	public boolean isExistShape(String shapeId){
		String sql = "select count(ID) from APP_ACT_COE_PAL_SHAPE_COPY where ID=?";
		return DBSql.getInt(sql, new Object[]{shapeId}) == 0 ? false : true;
	}
	/**
	 * 数据库中 判断删除还是保存
	 * @param shapeId
	 * @param model
	 * @return
	 */
	public boolean isDelete(String shapeId , DesignerShapePasteModel model){
		String sql = "select count(ID) as number from APP_ACT_COE_PAL_SHAPE_PASTE where ID=:ID"
				+" and ISPASTE='Y'";
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("ID", shapeId);
		try {
			// A count of zero means no pasted row with this id, and the model is left unchanged.
			if(DBSql.getInt(sql, "number", paraMap) == 0){
				return false;
			}else {
				// The model passed in is changed as a side effect only when a pasted row exists.
				model.setIsPaste("N");
				return true;
			}
		} catch (AWSDataAccessException e) {
			e.printStackTrace();
		}
		// Reached only after a caught exception.
		return false;
	}
	public boolean pasteToDatabse(List<DesignerShapePasteModel> list){
		Connection conn = DBSql.open();
		PreparedStatement prest = null;
		try{
			conn.setAutoCommit(false);
			String sql = "insert into APP_ACT_COE_PAL_SHAPE_PASTE(ID,SHAPEGROUPTID,SHAPENAME,SHAPECATEGORYNAME"
					+",PALREPOSITORYID,SHAPETYPE,ISDELETE) VALUES(?,?,?,?,?,?,?)";
			// No duplicate check is made here, unlike createShape, so an existing id makes the
			// batch fail and the whole list is rolled back.
			prest = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			for(int i=0;i<list.size();i++){
				DesignerShapePasteModel model = list.get(i);
				prest.setString(1,model.getId());
				prest.setString(2, model.getShapeGroupId());
				prest.setString(3,model.getShapeName());
				prest.setString(4,model.getShapecategoryName());
				prest.setString(5,model.getPalRepositoryId());
				prest.setString(6,model.getShapeType());
				prest.setString(7, model.getIsDelete());
				prest.addBatch();
			}
			
			prest.executeBatch();
			conn.commit();
			
			
			return true;
		}catch(SQLException e){
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		} finally {
			DBSql.close(conn, prest, null);
		}
	}
	
	public Set<Map<String, String>> getFileIdsList(String shapeGroupId,String uuid) {
		String sql1 = "select PALREPOSITORYID, ID from APP_ACT_COE_PAL_SHAPE_COPY" + 
				" where SHAPEGROUPTID=?";
		List<Map<String,String>> list1 = new ArrayList<Map<String,String>>();
		try {
			// A failed query leaves list1 as the empty list made above, so the union below still
			// returns the paste results.
			list1 = DBSql.query(sql1, new RowMapper<Map<String,String>>(){

				@Override
				public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
					Map<String,String> map = new HashMap<String,String>();
					map.put("palRepositoryId", rs.getString(1));
					map.put("shapeId", rs.getString(2));
					return map;
				}
				
			}, shapeGroupId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String sql2 = "select PALREPOSITORYID, ID from APP_ACT_COE_PAL_SHAPE_PASTE"
				+ " where SHAPEGROUPTID=?";
		List<Map<String,String>> list2 = new ArrayList<Map<String,String>>();
		try {
			list2 = DBSql.query(sql2, new RowMapper<Map<String,String>>(){

				@Override
				public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
					Map<String,String> map = new HashMap<String,String>();
					map.put("palRepositoryId", rs.getString(1));
					map.put("shapeId", rs.getString(2));
					return map;
				}
				
			}, shapeGroupId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Each row is a new HashMap with the same two keys, so the set drops rows whose repository
		// id and shape id both match, merging copy and paste rows for the same pair.
		Set<Map<String, String>> set = new HashSet<Map<String, String>>();
		if(list1 != null && list1.size() > 0){
			set.addAll(list1);
		}
		if(list2 != null && list2.size() > 0){
			set.addAll(list2);
		}
		
		return set;
	}
	
	public List<DesignerShapeCopyModel> getShapeCopyModelsByRepositoryId(String repositoryId){
		String sql = "SELECT * FROM APP_ACT_COE_PAL_SHAPE_COPY WHERE PALREPOSITORYID=?";
		return DBSql.query(sql, new RowMapper<DesignerShapeCopyModel>(){
			@Override
			public DesignerShapeCopyModel mapRow(ResultSet rs, int arg1) throws SQLException {
				DesignerShapeCopyModel model = new DesignerShapeCopyModel();
				model.setId(rs.getString("ID"));
				model.setShapeGroupId(rs.getString("SHAPEGROUPTID"));
				model.setShapeName(rs.getString("SHAPENAME"));
				model.setShapecategoryName(rs.getString("SHAPECATEGORYNAME"));
				model.setPalRepositoryId(rs.getString("PALREPOSITORYID"));
				model.setIsDelete(rs.getString("ISDELETE"));
				model.setShapeType(rs.getString("SHAPETYPE"));
				return model;
			}
		}, repositoryId);
	}
	
	public List<DesignerShapePasteModel> getShapePasteModelsByRepositoryId(String repositoryId){
		String sql = "SELECT * FROM APP_ACT_COE_PAL_SHAPE_PASTE WHERE PALREPOSITORYID=?";
		return DBSql.query(sql, new RowMapper<DesignerShapePasteModel>(){
			@Override
			public DesignerShapePasteModel mapRow(ResultSet rs, int arg1) throws SQLException {
				DesignerShapePasteModel model = new DesignerShapePasteModel();
				model.setId(rs.getString("ID"));
				model.setShapeGroupId(rs.getString("SHAPEGROUPTID"));
				model.setShapeName(rs.getString("SHAPENAME"));
				model.setShapecategoryName(rs.getString("SHAPECATEGORYNAME"));
				model.setPalRepositoryId(rs.getString("PALREPOSITORYID"));
				model.setIsDelete(rs.getString("ISDELETE"));
				model.setShapeType(rs.getString("SHAPETYPE"));
				return model;
			}
		}, repositoryId);
	}
	
	/**
	 * Rows marked deleted ('N' is the only value kept) are left out. Copy rows come first, then
	 * paste rows, with no de-duplication.
	 */
	public List<Map<String, String>> designerRelationShapeCount(String shapeGroupId,String shapeId,String isCopy){
		List<Map<String,String>> list1 = new ArrayList<Map<String,String>>();
		String sql1 = "SELECT t2.ID,t2.SHAPETYPE, t1.PLNAME,t1.PLVER,t2.PALREPOSITORYID"
				+ " from APP_ACT_COE_PAL_REPOSITORY t1 ,APP_ACT_COE_PAL_SHAPE_COPY t2"
				+ " where t1.ID = t2.PALREPOSITORYID"
				+ " and t2.SHAPEGROUPTID=? and ISDELETE='N'" ;
		
		try {
			list1 = DBSql.query(sql1, new RowMapper<Map<String,String>>(){

				@Override
				public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
					Map map = new HashMap<String,String>();
					map.put("shapeId", rs.getString(1));
					map.put("type", rs.getString(2));
					map.put("fileName", rs.getString(3));
					// PLVER is read as an int here, so a fractional version loses its fraction
					// before it is formatted.
					map.put("ver", VersionUtil.getVersionStrV(rs.getInt(4)));
					map.put("palRepositoryId", rs.getString(5));
					return map;
				}
				
			}, new Object[]{shapeGroupId});
		} catch (AWSDataAccessException e) {
			e.printStackTrace();
		}
		
		List<Map<String,String>> list2 = new ArrayList<Map<String,String>>();
		String sql2 = "SELECT t2.ID,t2.SHAPETYPE, t1.PLNAME,t1.PLVER,t2.PALREPOSITORYID"
				+ " from APP_ACT_COE_PAL_REPOSITORY t1 ,APP_ACT_COE_PAL_SHAPE_PASTE t2"
				+ " where t1.ID = t2.PALREPOSITORYID"
				+ " and t2.SHAPEGROUPTID=? and ISDELETE='N'" ;
		
		try {
			list2 = DBSql.query(sql2, new RowMapper<Map<String,String>>(){

				@Override
				public Map<String, String> mapRow(ResultSet rs, int arg1) throws SQLException {
					Map map = new HashMap<String,String>();
					map.put("shapeId", rs.getString(1));
					map.put("type", rs.getString(2));
					map.put("fileName", rs.getString(3));
					map.put("ver", VersionUtil.getVersionStrV(rs.getInt(4)));
					map.put("palRepositoryId", rs.getString(5));
					return map;
				}
				
			}, new Object[]{shapeGroupId});
		} catch (AWSDataAccessException e) {
			e.printStackTrace();
		}
		List<Map<String,String>> resultList = new ArrayList<Map<String,String>>();
		if (list1 != null) {
			resultList.addAll(list1);
		}
		if (list2 != null) {
			resultList.addAll(list2);
		}
		return resultList;
	}
	
	public void removeShapes(JSONArray jsonArr){
		Connection conn = DBSql.open();
		List<String> list1 = new ArrayList<String>();
		List<String> list2 = new ArrayList<String>();
		// list1 holds shapes whose isCopy is "Y" (copy table) and list2 holds the rest (paste
		// table).
		getShapesMap(jsonArr, list1, list2);
		try {
			conn.setAutoCommit(false);
			// Paste rows are committed inside this call before the copy update runs, so a failure
			// in the copy update cannot roll back the paste update.
			this.removeShapeFromPaste(conn, list2, "Y");
			this.removeShapeFromCopy(conn, list1, "Y");
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			// Closes the connection whether or not an exception occurred.
			DBSql.close(conn);
		}
	}
	
	private void getShapesMap(JSONArray jsonArr, List<String> list1, List<String> list2){
		for(int j=0;j<jsonArr.size(); j++){
			JSONObject jsonObj = jsonArr.getJSONObject(j);
			String shapeId = jsonObj.getString("id");
			JSONArray jsonDataArr = jsonObj.getJSONArray("dataAttributes");
			for(int i=0;i<jsonDataArr.size();i++){
				JSONObject dataJsonObj = jsonDataArr.getJSONObject(i);
				String shapeGroupId = "";
				try{
					// A data attribute without shapeGroupId ends the whole scan, not just this
					// shape, so later shapes in jsonArr are never collected.
					if(!dataJsonObj.containsKey("shapeGroupId")){
						return;
					}
					shapeGroupId = dataJsonObj.getString("shapeGroupId");
				}catch(Exception e){
					e.printStackTrace();
					return;
				}
				String isCopy = dataJsonObj.getString("isCopy");
				// Only the first attribute with both isCopy and shapeGroupId non-empty decides the
				// list; the break stops checking further attributes of the same shape.
				if (null != isCopy && !"".equals(isCopy) && null != shapeGroupId && !"".equals(shapeGroupId)) {
					if ("Y".equals(isCopy)) {
						list1.add(shapeId);
						break;
					} else {
						list2.add(shapeId);
						break;
					}
				}
			}
		}
	}
	
	private void removeShapeFromPaste(Connection conn, List<String> list, String isDelete) throws SQLException{
		// With an empty list no statement is prepared and nothing is committed.
		if(list.size() == 0){
			return;
		}
		PreparedStatement prest = null;
		String sql = "update APP_ACT_COE_PAL_SHAPE_PASTE set ISDELETE =? where ID =?";
		prest = conn.prepareStatement(sql);
		for(int i=0;i<list.size();i++){
			prest.setString(1, isDelete);
			String shapeId = list.get(i);
			prest.setString(2, shapeId);
			prest.addBatch();
		}
		prest.executeBatch();
		// Commits on the caller's connection, making each table update its own transaction.
		conn.commit();
		// Closes only the statement; the connection belongs to the caller.
		DBSql.close(prest, null);
	}
	private void removeShapeFromCopy(Connection conn, List<String> list, String isDelete) throws SQLException{
		if(list.size() == 0){
			return;
		}
		PreparedStatement prest = null;
		String sql = "update APP_ACT_COE_PAL_SHAPE_COPY set ISDELETE =? where ID =? ";
		prest = conn.prepareStatement(sql);
		for(int i=0; i<list.size(); i++){
			prest.setString(1, isDelete);
			String shapeId = list.get(i);
			prest.setString(2, shapeId);
			prest.addBatch();
		}
		prest.executeBatch();
		conn.commit();
		DBSql.close(prest, null);
	}
	
	public void recoverRemoveShapes(JSONArray jsonArr){
		Connection conn = DBSql.open();
		List<String> list1 = new ArrayList<String>();
		List<String> list2 = new ArrayList<String>();
		getShapesMap(jsonArr, list1, list2);
		try {
			conn.setAutoCommit(false);
			// Same flow as removeShapes but sets ISDELETE back to "N".
			this.removeShapeFromPaste(conn, list2, "N");
			this.removeShapeFromCopy(conn, list1, "N");
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			DBSql.close(conn);
		}
	}
	
	/**
	 * 获取工作空间下所有层级
	 * 
	 * @param wsId
	 * @return
	 */
	public List<PALRepositoryModel> getCoeProcessLevelAll(String wsId) {		
		String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where WSID=?  ORDER BY  PLORDERINDEX ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), new Object[]{wsId});
	}
	
	public void updateShapeToDB(List<Map<String, Object>> list, String newShapeGroupId){
		
		for (Map<String, Object> map : list){
			String id = (String) map.get("id");
			JSONObject shape = (JSONObject) map.get("shape");
			// Linker shapes and shapes without data attributes are skipped.
			if(!"linker".equals(shape.getString("name")) && shape.get("dataAttributes") != null){
				JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
				for(int i=0;i<dataAttributes.size();i++){
					JSONObject attr = dataAttributes.getJSONObject(i);
					if(attr.containsKey("relevanceShapes") && attr.getString("shapeGroupId") != null
							&& !"".equals(attr.getString("shapeGroupId")) && attr.getString("isCopy") != null && 
							!"".equals(attr.getString("isCopy"))){
						// The loop stops at the first attribute that has relevance shapes plus a
						// non-empty shapeGroupId and isCopy; nothing is written here.
						break;
					}
				}
			}
			String fileUUID = (String) map.get("fileUUID");
			
		}
	}
}
