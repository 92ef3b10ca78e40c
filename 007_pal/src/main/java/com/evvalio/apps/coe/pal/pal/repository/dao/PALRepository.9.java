package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.system.util.StringUtil;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PALRepository extends DaoObject<PALRepositoryModel> {

	/**
	 * 根据条件查询流程
	 * 
	 * @param wsId
	 *            工作区Id
	 * @param plName
	 *            流程名称
	 * @param plNo
	 *            流程编号
	 * @param pid
	 *            父流程Id
	 * @param bottomLevel
	 *            是否底层级
	 * @param plInput
	 *            输入对象
	 * @param plOutput
	 *            输出对象
	 * @param execType
	 *            执行类型
	 * @param methodId
	 *            建模方法ID
	 * @param isUsed
	 *            设计成果是否启用
	 * @param dutyDept
	 *            责任部门
	 * @param dutyPerson
	 *            责任人
	 * @param plLevel
	 *            流程层级
	 * @param paramMap
	 *            自定义检索项
	 * @param order
	 *            排序
	 */
	public List<PALRepositoryModel> searchRepositoryList(String wsId, String plName, String plNo, String pid,
			int bottomLevel, String plDesc, String plRd, String plRp, String pm, String plInput, String plOutput,
			int execType, String color, String category, String methodId, boolean isUsed, boolean isPublish,
			String dutyDept, String dutyPerson, int plLevel, JSONArray paramMap, String order) {
		StringBuilder sql = new StringBuilder("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE 1=1");
		Map<String, Object> params = new HashMap<String, Object>();

		if (!UtilString.isEmpty(wsId)) {
			sql.append(" AND WSID=:WSID");
			params.put("WSID", wsId);
		}
		if (!UtilString.isEmpty(plName)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(plName)) {
				namelike = "'%" + StringUtil.replaceSqlStr(plName, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = ":PLNAME";
				params.put("PLNAME", "%" + plName + "%");
			}
			sql.append(" AND PLNAME like ").append(namelike);
		}
		if (!UtilString.isEmpty(plNo)) {
			sql.append(" AND PLNO=:PLNO");
			params.put("PLNO", plNo);
		}
		if (!UtilString.isEmpty(pid)) {
			sql.append(" AND PLPARENTID=:PID");
			params.put("PID", pid);
		}
		if (bottomLevel != -1) {
			sql.append(" AND PLISBOTTOMLEVEL=:BOTTOMLEVEL");
			params.put("BOTTOMLEVEL", bottomLevel);
		}
		if (!UtilString.isEmpty(plDesc)) { // 注意这个参数为流程描述
			sql.append(" AND PLDESC LIKE :PLDESC"); // 注意这个参数为流程描述
			params.put("PLDESC", "%" + plDesc + "%"); // 注意这个参数为流程描述
		}
		if (!UtilString.isEmpty(plRd)) {
			sql.append(" AND PLRD=:PLRD");
			params.put("PLRD", plRd);
		}
		if (!UtilString.isEmpty(plRp)) {
			sql.append(" AND PLRP=:PLRP");
			params.put("PLRP", plRp);
		}
		if (!UtilString.isEmpty(pm)) {
			sql.append(" AND PM=:PM");
			params.put("PM", pm);
		}
		if (!UtilString.isEmpty(plInput)) {
			sql.append(" AND PLINPUT LIKE :PLINPUT");
			params.put("PLINPUT", "%" + plInput + "%");
		}
		if (!UtilString.isEmpty(plOutput)) {
			sql.append(" AND PLOUTPUT LIKE :PLOUTPUT");
			params.put("PLOUTPUT", "%" + plOutput + "%");
		}
		if (execType != -1) {
			sql.append(" AND PLEXECTYPE=:PLEXECTYPE");
			params.put("PLEXECTYPE", execType);
		}
		if (!UtilString.isEmpty(color)) {
			sql.append(" AND PLCOLOR=:PLCOLOR");
			params.put("PLCOLOR", color);
		}
		if (!UtilString.isEmpty(category)) {
			sql.append(" AND PLCATEGORY=:PLCATEGORY");
			params.put("PLCATEGORY", category);
		}
		if (!UtilString.isEmpty(methodId)) {
			sql.append(" AND PLMETHODID=:PLMETHODID");
			params.put("PLMETHODID", methodId);
		}
		if (isUsed) {
			sql.append(" AND ISUSE=1");
		}
		if (isPublish) {
			sql.append(" AND ISPUBLISH=1");
		}

		if (!UtilString.isEmpty(dutyDept)) {
			sql.append(" AND PLDUTYDEPT=:PLDUTYDEPT");
			params.put("PLDUTYDEPT", dutyDept);
		}
		if (!UtilString.isEmpty(dutyPerson)) {
			sql.append(" AND PLDUTYPERSON=:PLDUTYPERSON");
			params.put("PLDUTYPERSON", dutyPerson);
		}
		if (plLevel != -1) {
			sql.append(" AND PLLEVEL=:PLLEVEL");
			params.put("PLLEVEL", plLevel);
		}
		if (paramMap != null && paramMap.size() > 0) {
			boolean flag = false;
			StringBuilder tables = new StringBuilder();
			StringBuilder wheres = new StringBuilder();
			for (int i = 0; i < paramMap.size(); i++) {
				JSONObject param = paramMap.getJSONObject(i);
				if (flag) {
					tables.append(" , ");
					wheres.append(" AND ");
				} else {
					flag = true;
					wheres.append(" WHERE ");
				}
				tables.append(" APP_ACT_COE_PAL_PROP p" + i);
				String key = param.getString("key");
				String value = param.getString("value");
				wheres.append("p" + i + ".PROPERTYID=:PROPKEY" + i + " AND p" + i + ".PROPERTYVALUE" + value);
				params.put("PROPKEY" + i, key);
			}
			sql.append(" AND ID IN (SELECT p0.PLID FROM ").append(tables).append(wheres).append(" )");
		}
		if (!UtilString.isEmpty(order)) {
			sql.append(" ORDER BY ").append(order);
		}
		return DBSql.query(sql.toString(), params, new PALRespositoryModelMapper());
	}

	/**
	 * 为流程树提供使用的接口
	 * 
	 * @param palName
	 *            ，允许为 NULL
	 */
	public List<PALRepositoryModel> searchRepositoryListForProcessTree(String wsId, String methodId, String category,
			boolean isUse, boolean isPublish, String deptIds, String palName) {
		StringBuilder sql = new StringBuilder("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE 1=1");
		Map<String, Object> paraMap = new HashMap<String, Object>(); // 用于 SQL 中的 变量使用

		// wsId，如果其为空则查询 平台配置中的 默认工作区
		if (UtilString.isEmpty(wsId)) {
			String defaultWsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
			if (!UtilString.isEmpty(defaultWsId)) {
				wsId = defaultWsId;
			}
		}
		if (!UtilString.isEmpty(wsId)) {
			sql.append(" AND WSID = :WSID");
			paraMap.put("WSID", wsId);
		}
		if (!UtilString.isEmpty(methodId)) {
			sql.append(" AND PLMETHODID = :METHODID ");
			paraMap.put("METHODID", methodId);
		}
		if (!UtilString.isEmpty(category)) {
			sql.append(" AND PLCATEGORY = :CATEGORY ");
			paraMap.put("CATEGORY", category);
		}
		if (isUse) {
			sql.append(" AND ISUSE=1 ");
		}
		if (isPublish) {
			sql.append(" AND ISPUBLISH=1 ");
		}
		if (!UtilString.isEmpty(deptIds)) {
			sql.append(" AND PLDUTYDEPT IN (").append(deptIds).append(")");
		}
		if (!UtilString.isEmpty(palName)) {
			sql.append(" AND PLNAME LIKE :PALNAME  ");
			paraMap.put("PALNAME", "%" + palName + "%");
		}
		sql.append(" ORDER BY PLLEVEL,PLORDERINDEX ");

		return DBSql.query(sql.toString(), paraMap, new PALRespositoryModelMapper());
	}

	/**
	 * 指定某个部门，查询该部门相关指定层级的信息（只包含被指定层级的信息，以便于统计使用）
	 * 
	 * @param deptId
	 *            指定部门，允许传入多个部门以英文逗号分隔 ","
	 * @param wsId
	 *            工作区，允许为NULL或"" ，系统中配置的默认工作区将被作为查询条件
	 * @param methodId
	 *            设计方法，允许为 NULL 或 ""
	 * @param category
	 *            允许为 NULL 或""，系统将根据 category 的值决定是否需要追加该查询条件
	 * @param isUsed
	 *            true: 只包括启用的流程
	 * @param isPublish
	 *            true: 只包括已发布的流程
	 * @param level
	 *            ，层级
	 */
	public List<PALRepositoryModel> getSpecityLevelByDeptId(String deptId, String wsId, String methodId, String category,
			boolean isUsed, boolean isPublish, int level) {
		Map<String, Object> paraMap = new HashMap<String, Object>(); // 用于 SQL 中的 变量使用
		String deptSql = "";

		// 此方法可解决多个或单个 deptId 过长的情况
		StringBuffer sb = new StringBuffer();
		String[] listStr = deptId.split(",");
		int len = listStr.length;
		for (int i = 0; i < len; i++) {
			if (i == 0) {
				sb.append(" AND PLDUTYDEPT IN (");
			}
			sb.append(listStr[i]);
			if (i >= 900 && i < len - 1) {
				if (i % 900 == 0) {
					sb.append(") OR PLDUTYDEPT IN (");
				} else {
					sb.append(",");
				}
			} else {
				if (i < len - 1) {
					sb.append(",");
				}
			}
			if (i == len - 1) {
				sb.append(")");
			}
		}
		deptSql = sb.toString();

		String wsIdSql = "";
		// wsId，如果其为空则查询 平台配置中的 默认工作区
		if (UtilString.isEmpty(wsId)) {
			String defaultWsId = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "DEFAULT_WSID");
			if (!UtilString.isEmpty(defaultWsId)) {
				wsId = defaultWsId;
			}
		}
		if (!UtilString.isEmpty(wsId)) {
			wsIdSql = " AND WSID = :WSID";
			paraMap.put("WSID", wsId);
		}

		String methodIdSql = "";
		if (!UtilString.isEmpty(methodId)) {
			methodIdSql = " AND PLMETHODID = :METHODID";
			paraMap.put("METHODID", methodId);
		}
		String categorySql = "";
		if (!UtilString.isEmpty(category)) {
			categorySql = " AND PLCATEGORY = :CATEGORY";
			paraMap.put("CATEGORY", category);
		}

		String useSql = "";
		if (isUsed) {
			useSql = " AND ISUSE=1";
		}

		String publishSql = "";
		if (isPublish) {
			publishSql = " AND ISPUBLISH=1";
		}

		String levelSql = "";
		if (level > 0) {
			levelSql = " AND PLLEVEL = :PLLEVEL";
			paraMap.put("PLLEVEL", level);
		}

		String sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY pal WHERE 1=1 " + useSql + publishSql + wsIdSql + deptSql
				+ methodIdSql + categorySql + levelSql + " ORDER BY PLLEVEL ASC";
		return DBSql.query(sql, paraMap, new PALRespositoryModelMapper());
	}

	/**
	 * 根据条件模糊搜索流程
	 */
	public List<PALRepositoryModel> searchByBlur(String wsId, String plName, String plNo, String pid, int bottomLevel,
			String plDesc, String plRd, String plRp, String pm, String plInput, String plOutput, int execType,
			String color, String category, String methodId, boolean isUsed, boolean isPublish, String dutyDept,
			String dutyPerson, int plLevel, JSONArray paramMap, String order) {

		StringBuilder sql = new StringBuilder("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE 1=1");
		Map<String, Object> params = new HashMap<String, Object>();

		if (!UtilString.isEmpty(wsId)) {
			sql.append(" AND WSID=:WSID");
			params.put("WSID", wsId);
		}

		sql.append(" AND (");

		if (!UtilString.isEmpty(plName)) {
			String namelike = "";
			if (StringUtil.containSpecialChar(plName)) {
				namelike = "'%" + StringUtil.replaceSqlStr(plName, AWSServerConf.isMySQL()) + "%'"
						+ (AWSServerConf.isMySQL() ? "ESCAPE '\\\\'" : " ESCAPE '\\'");
			} else {
				namelike = ":PLNAME";
				params.put("PLNAME", "%" + plName + "%");
			}
			sql.append(" PLNAME like ").append(namelike);
		}

		if (!UtilString.isEmpty(plNo)) {
			sql.append(" OR PLNO LIKE :PLNO");
			params.put("PLNO", "%" + plNo + "%");
		}
		if (!UtilString.isEmpty(plDesc)) { // 注意这个参数为流程描述
			sql.append(" OR PLDESC LIKE :PLDESC"); // 注意这个参数为流程描述
			params.put("PLDESC", "%" + plDesc + "%"); // 注意这个参数为流程描述
		}
		if (!UtilString.isEmpty(pm)) {

			if (pm.equals("规划")) {
				pm = "0";
			} else if (pm.equals("梳理")) {
				pm = "1";
			} else if (pm.equals("设计")) {
				pm = "2";
			} else if (pm.equals("实施")) {
				pm = "3";
			} else if (pm.equals("测试")) {
				pm = "4";
			} else if (pm.equals("运行")) {
				pm = "5";
			} else if (pm.equals("暂停")) {
				pm = "6";
			}

			sql.append(" OR PM=:PM");
			params.put("PM", pm);
		}
		if (!UtilString.isEmpty(plInput)) {
			sql.append(" OR PLINPUT LIKE :PLINPUT");
			params.put("PLINPUT", "%" + plInput + "%");
		}
		if (!UtilString.isEmpty(plOutput)) {
			sql.append(" OR PLOUTPUT LIKE :PLOUTPUT");
			params.put("PLOUTPUT", "%" + plOutput + "%");
		}
		if (execType != -1) {
			sql.append(" AND PLEXECTYPE=:PLEXECTYPE");
			params.put("PLEXECTYPE", execType);
		}
		if (!UtilString.isEmpty(color)) {
			sql.append(" AND PLCOLOR=:PLCOLOR");
			params.put("PLCOLOR", color);
		}
		if (!UtilString.isEmpty(category)) {
			sql.append(" OR PLCATEGORY=:PLCATEGORY");
			params.put("PLCATEGORY", category);
		}
		
		if (!UtilString.isEmpty(methodId)) {
			
			if (methodId.indexOf("价值链图") > -1) {
				methodId = "process.evc";
			}
			else if(methodId.indexOf("流程图") > -1){
				methodId = "process.flowchart";
			}
			else if(methodId.indexOf("事件驱动的过程链图") > -1){
				methodId = "process.epc";
			}
			else if(methodId.indexOf("BPMN流程图") > -1){
				methodId = "process.bpmn2";
			}
			sql.append(" OR PLMETHODID=:PLMETHODID");
			params.put("PLMETHODID", methodId);
		}

		sql.append(" )");

		if (isUsed) {
			sql.append(" AND ISUSE=1");
		}
		if (isPublish) {
			sql.append(" AND ISPUBLISH=1");
		}
		if (!UtilString.isEmpty(dutyDept)) {
			sql.append(" AND PLDUTYDEPT=:PLDUTYDEPT");
			params.put("PLDUTYDEPT", dutyDept);
		}
		if (!UtilString.isEmpty(dutyPerson)) {
			sql.append(" AND PLDUTYPERSON=:PLDUTYPERSON");
			params.put("PLDUTYPERSON", dutyPerson);
		}
		if (plLevel != -1) {
			sql.append(" AND PLLEVEL=:PLLEVEL");
			params.put("PLLEVEL", plLevel);
		}
		if (paramMap != null && paramMap.size() > 0) {
			boolean flag = false;
			StringBuilder tables = new StringBuilder();
			StringBuilder wheres = new StringBuilder();
			for (int i = 0; i < paramMap.size(); i++) {
				JSONObject param = paramMap.getJSONObject(i);
				if (flag) {
					tables.append(" , ");
					wheres.append(" AND ");
				} else {
					flag = true;
					wheres.append(" WHERE ");
				}
				tables.append(" APP_ACT_COE_PAL_PROP p" + i);
				String key = param.getString("key");
				String value = param.getString("value");
				wheres.append("p" + i + ".PROPERTYID=:PROPKEY" + i + " AND p" + i + ".PROPERTYVALUE" + value);
				params.put("PROPKEY" + i, key);
			}
			sql.append(" AND ID IN (SELECT p0.PLID FROM ").append(tables).append(wheres).append(" )");
		}
		if (!UtilString.isEmpty(order)) {
			sql.append(" ORDER BY ").append(order);
		}
		return DBSql.query(sql.toString(), params, new PALRespositoryModelMapper());
	}

	/**
	 * 按层级查询流程
	 * 
	 * @param wsId
	 *            ：工作区ID，允许为 null 或 ""
	 * @param level
	 *            ：层级，大于 0 时追加该查询条件
	 * @param methodId
	 *            ：设计方法，允许为 null 或 ""，即为空的情况下不追加该 SQL 要求，即查询全部设计方法
	 * @param category
	 *            ：允许为 null 或 ""，即为空的情况下不追加该 SQL 要求，即查询全部类别
	 * @param isUsed
	 *            ： true 查询启用的流程
	 * @param isPublish
	 *            ： true 查询已发布的
	 */
	public List<PALRepositoryModel> getDoorPALRepositoryModels(String wsId, int level, String methodId, String category,
			boolean isUsed, boolean isPublish) {
		Map<String, Object> params = new HashMap<String, Object>();

		String wsIdSql = "";
		// wsId，如果其为空则查询 平台配置中的 默认工作区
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

		String levelSql = "";
		if (level > 0) {
			levelSql = " AND PLLEVEL = :LEVEL ";
			params.put("LEVEL", level);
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

		String sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY pal WHERE 1=1 " + useSql + publishSql + wsIdSql
				+ methodIdSql + categorySql + levelSql + " ORDER BY PLLEVEL, PLORDERINDEX";
		return DBSql.query(sql, params, new PALRespositoryModelMapper());
	}

	/**
	 * 批量更新流程文件路径
	 * 
	 * @param map
	 *            存放键值对，Key为ID，VALUE为新的文件路径
	 */
	public boolean updateFilePath(Map<String, String> map) {
		boolean completeSuccess = false;// 任一记录修改成功即为true，否则为false
		if (!map.isEmpty()) {
			Connection conn = DBSql.open();
			PreparedStatement ps = null;
			ResultSet rset = null;
			try {
				conn.setAutoCommit(false);
				String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set FILEPATH=? " + "  where ID=?";
				ps = conn.prepareStatement(sql);

				for (Map.Entry<String, String> entry : map.entrySet()) {
					ps.setString(1, entry.getValue());// 流程文件路径
					ps.setString(2, entry.getKey());// 流程ID
					ps.addBatch();
				}
				int[] results = ps.executeBatch();
				for (int i = 0; i < results.length; i++) {
					if (results[i] >= 0 || results[i] == -2) {
						completeSuccess = true;
					}
				}
				if (completeSuccess) {
					conn.commit();
				} else {
					conn.rollback();
					PALRepositoryCache.getCache().reload(true);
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
		}

		return completeSuccess;

	}

	/**
	 * 更新 EXT 属性
	 * 
	 * @param uuid
	 */
	public int updateRepositoryExt(String uuid, String ext1, String ext2, String ext3, String ext4) {

		PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(uuid);

		String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set EXT1=?,EXT2=?,EXT3=?,EXT4=? WHERE ID=?";
		Object[] args = new Object[] { ext1 == null ? "" : ext1, ext2 == null ? "" : ext2, ext3 == null ? "" : ext3,
				ext4 == null ? "" : ext4, uuid };

		int r = DBSql.update(sql, args);
		if (r > 0) {
			plModel.setExt1(ext1 == null ? "" : ext1);
			plModel.setExt2(ext2 == null ? "" : ext2);
			plModel.setExt3(ext3 == null ? "" : ext3);
			plModel.setExt4(ext4 == null ? "" : ext4);
			PALRepositoryCache.getCache().put(uuid, plModel);
		}

		return r;
	}

	/**
	 * 更新 createUser、modifyUser、createDate、modifyDate
	 * 
	 * @param uuid
	 * @param createUser：如果为空则沿用原来不更新
	 * @param modifyUser：如果为空则沿用原来不更新
	 * @param createDate：如果为空则沿用原来不更新
	 * @param modifyDate：如果为空则沿用原来不更新
	 */
	public int updateRepositoryUserAndDate(String uuid, String createUser, String modifyUser, Timestamp createDate,
			Timestamp modifyDate) {
		PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(uuid);

		String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set CREATEUSER=?,MODIFYUSER=?,CREATEDATE=?,MODIFYDATE=? WHERE ID=?";

		if (UtilString.isEmpty(createUser)) {
			createUser = plModel.getCreateUser();
		}
		if (UtilString.isEmpty(modifyUser)) {
			modifyUser = plModel.getModifyUser();
		}
		if (createDate == null) {
			createDate = plModel.getCreateDate();
		}
		if (modifyDate == null) {
			modifyDate = plModel.getModifyDate();
		}

		Object[] args = new Object[] { createUser, modifyUser, createDate, modifyDate, uuid };

		int r = DBSql.update(sql, args);
		if (r > 0) {
			plModel.setCreateUser(createUser);
			plModel.setModifyUser(modifyUser);
			plModel.setCreateDate(createDate);
			plModel.setModifyDate(modifyDate);

			PALRepositoryCache.getCache().put(uuid, plModel);
		}

		return r;
	}

	private class PALRespositoryModelMapper implements RowMapper<PALRepositoryModel> {

		@Override
		public PALRepositoryModel mapRow(ResultSet rs, int arg1) throws SQLException {
			return PALRepository.this.record2Model(rs);
		}

	}

}
