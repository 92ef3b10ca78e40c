package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.repository.util.Number2ChineseNumUtil;
import com.evvalio.apps.coe.pal.system.util.StringUtil;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * DAO for the PAL repository table: SQL builders, child lookups,
 * list and report queries.
 */
public class PALRepository extends DaoObject<PALRepositoryModel> {

	public String getSqlByConditions(String conditions,List<String> args)
	{
		StringBuffer sql=new StringBuffer();
		if(!conditions.equals("")){
			JSONObject json=JSONObject.parseObject(conditions);
			String name=validateJson(json.getString("name")).toLowerCase();
			String plRd=validateJson(json.getString("plRd"));
			String plRp=validateJson(json.getString("plRp"));
			String plColor=validateJson(json.getString("plColor"));
			int plM=json.getInteger("plM");
			int execType=json.getInteger("execType");
			String plevel=validateJson(json.getString("plLevel"));
			String plNodeId=validateJson(json.getString("plNodeId"));
			String wsId=validateJson(json.getString("wsId"));
			String dutyDept=validateJson(json.getString("dutyDept"));
			String dutyPerson=validateJson(json.getString("dutyPerson"));
			String namelike = "";
			if(!name.equals("")){
				if ( StringUtil.containSpecialChar(name) ) {
					namelike= "?"+(AWSServerConf.isMySQL() ?" ESCAPE '\\\\'":" ESCAPE '\\'");
					args.add("%" + escapeLike(name) + "%");
				} else {
					namelike = "?";
					args.add("%" + name + "%");
				}
				sql.append(" AND LOWER(").append("PLNAME").append(") like "+namelike);
			}
			
			if(!plRd.equals("")){
				//工作场所-关系信息
				sql.append(" AND PLRD IN (SELECT DISTINCT(RELATIONSHAPEID) FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE RELATIONSHAPETEXT LIKE ? AND ATTRID = 'plRD')");
				args.add("%" + plRd + "%");
				
			}
			if(!plRp.equals("")){
				//工作场所-责任人信息
				sql.append(" AND PLRP IN (SELECT DISTINCT(RELATIONSHAPEID) FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE RELATIONSHAPETEXT LIKE ? AND ATTRID = 'plRP')");
				args.add("%" + plRp + "%");
			}
			
			if(!plColor.equals("") && !plColor.equals("-1")){
				sql.append(" AND  ").append("PLCOLOR").append(" = ?");
				args.add(plColor);
			}
			if(plM!=-1){
				if(AWSServerConf.isPostgreSQL()){
					sql.append(" AND  ").append("PM").append(" = '").append(plM).append("'");
				}else{
					sql.append(" AND  ").append("PM").append(" = ").append(plM);
				}
			}
			if(execType!=-1){
				sql.append(" AND  ").append("PLEXECTYPE").append(" = ").append(execType);
			}
			if(!plevel.equals("-1") && !plevel.equals("")){
				int level=Integer.parseInt(plevel);
				sql.append(" AND  ").append("PLISBOTTOMLEVEL").append(" = ").append(level);
			}
			if(!plNodeId.equals("") && !wsId.equals("")){
				List<PALRepositoryModel> list=new ArrayList<PALRepositoryModel>(); 
				PALRepositoryQueryAPIManager.getInstance().getAllUsedPalRepositoryModelsByPid(wsId, plNodeId,list);
				StringBuffer oldIds = new StringBuffer();
				oldIds.append(",?");
				args.add(plNodeId);
				for(PALRepositoryModel model:list){
					oldIds.append(",?");
					args.add(model.getId());
				}
				String ids=oldIds.toString();
				ids=ids.substring(ids.indexOf(",")+1);
				sql.append(" AND  ").append("ID").append(" in (").append(ids).append(")");
			}
			if(!UtilString.isEmpty(dutyDept)){
				sql.append(" AND ").append("PLDUTYDEPT").append(" = ? ");
				args.add(dutyDept);
			}
			if(!UtilString.isEmpty(dutyPerson)){
				sql.append(" AND ").append("PLDUTYPERSON").append(" = ? ");
				args.add(dutyPerson);
			}
		}
		return sql.toString();
	}

	private static String escapeLike(String value) {
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
	
	
	/**
	* 函数功能说明:获取流程级别表最大级别参数
	* @return
	 */
	public int getMaxLevel(){
		String sql = "select max(PLLEVEL) as c from  APP_ACT_COE_PAL_REPOSITORY";
		int maxLevel = DBSql.getInt(sql, "c");
		return maxLevel;
	}
	
	/**
	* 函数功能说明:获取指定工作场所的流程级别表最大级别参数
	* @return
	 */
	public int getMaxLevel(String wsId){
		String sql = "select max(PLLEVEL) as c from  " +
				"APP_ACT_COE_PAL_REPOSITORY where WSID = :wsId";
		Map<String,Object> paraMap = new HashMap<String, Object>();
		paraMap.put("wsId", wsId);
		int maxLevel = DBSql.getInt(sql, "c", paraMap);
		return maxLevel;
	}
	
	/**
	* 函数功能说明:获取指定工作场所的流程级别表最大级别参数
	* @return
	 */
	public int getManLevelByWsId(String wsId){
		String sql = "SELECT MAX(PLLEVEL) AS c FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID = :wsId ";
		Map<String,Object> paraMap = new HashMap<String, Object>();
		paraMap.put("wsId", wsId);
		return DBSql.getInt(sql, "c", paraMap);
	}
	
	public int getChildrenIndex(String id){
		PALRepositoryModel model = getInstance(id);
		String pid = model.getParentId();
		List<PALRepositoryModel> list = getCoeProcessLevelByPid(pid, model.getWsId());
		for(int i = 0 ; i< list.size(); i++){
			PALRepositoryModel m = list.get(i);
			if(Objects.equals(m.getId(), model.getId())){
				return i;
			}
		}
		return 0;
	}
	public PALRepositoryModel getChildrenModelByIndex(String id, int idx){
		PALRepositoryModel model = getInstance(id);
		String pid = model.getParentId();
		List<PALRepositoryModel> list = getCoeProcessLevelByPid(pid, model.getWsId());
		for(int i = 0 ; i< list.size(); i++){
			if(i == idx){
				PALRepositoryModel m = list.get(i);
				return m;
			}
		}
		return null;
	}
	
	/**
	 * 获取同级流程(或者其子流程)中排序索引最大值
	 * @param palId
	 * @return
	 */
	public int getChildrenMaxOrderIndex(String palId){
		String sql = "SELECT MAX(PLORDERINDEX) AS orderIndex FROM APP_ACT_COE_PAL_REPOSITORY " +
				"WHERE PLPARENTID IN " +
                "(SELECT r1.id FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 " +
				"WHERE r1.PLVERSIONID = r2.PLVERSIONID AND r2.id=:palId)"
				+" OR PLPARENTID = :parentId";
		Map<String,Object> paraMap = new HashMap<String, Object>();
		paraMap.put("palId", palId);
		paraMap.put("parentId", palId);
		int maxOrderIndex = DBSql.getInt(sql,"orderIndex", paraMap);
		return maxOrderIndex;
	}
	
	public int getChildrenMaxOrderIndexByPidAndWsId(String palId,String wsId){
		String sql = "SELECT MAX(PLORDERINDEX) AS orderIndex FROM APP_ACT_COE_PAL_REPOSITORY " +
				"WHERE (PLPARENTID IN "+
                "(SELECT r1.id FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 " +
				"WHERE r1.PLVERSIONID = r2.PLVERSIONID AND r2.id=:palId)"
				+" OR PLPARENTID = :parentId)"+
				" AND wsid=:wsId";
		Map<String,Object> paraMap = new HashMap<String, Object>();
		paraMap.put("palId", palId);
		paraMap.put("parentId", palId);
		paraMap.put("wsId", wsId);
		int maxOrderIndex = DBSql.getInt(sql,"orderIndex", paraMap);
		return maxOrderIndex;
	}
	private class PALRespositoryModelMapper implements RowMapper<PALRepositoryModel> {
		@Override
		public PALRepositoryModel mapRow(ResultSet rs, int rowNum) throws SQLException {			
			return record2Model(rs);
		}
	}
	
	/**
	* 函数功能说明:获取流程级别列表
	* @param wsId 工作场所ID
	* @return List<PALRepositoryModel>
	 */
	public List<PALRepositoryModel> getModels(String wsId) {
		List<String> list = PALMethodCache.getPALMethodList();
		String[] cates = new String[list.size()];
		list.toArray(cates);
		return getModels(wsId, cates, false);
	}
	
	public List<PALRepositoryModel> getModelsOfPorcess(String wsId) {
		String[] array = new String[1];
		array[0] = "process";
		return getModels(wsId, array, false);
	}
	/**
	* 函数功能说明:获取流程级别列表
	* @param wsId 工作场所ID
	* @return List<PALRepositoryModel>
	 */
	public List<PALRepositoryModel> getModels(String wsId, String[] categories, boolean isUse) {
		StringBuffer sql = new StringBuffer();
		StringBuffer tempCate = new StringBuffer();
		sql.append("SELECT *"+" FROM ")
		.append("APP_ACT_COE_PAL_REPOSITORY").append(" WHERE ").append("WSID").append("= ?");
		sql.append(tempCate.toString());
		if(isUse){
			sql.append(" and  ").append("ISUSE").append("=1 ");
		}
		sql.append("  ORDER BY ").append("PLORDERINDEX").append(" ASC");		
		return DBSql.query(sql.toString(), new PALRespositoryModelMapper(), wsId);
	}

	/**
	* 函数功能说明:获取某工作场所下流程级别列表
	* @param wsId 工作场所ID
	* @param pid 父级ID
	* @return List<PALRepositoryModel>
	 */
	public List<PALRepositoryModel> getModels(String wsId, String pid) {
		String sql = "SELECT *"+" FROM APP_ACT_COE_PAL_REPOSITORY WHERE "+" WSID= ? AND "
				+" PLPARENTID=?" +
					"   ORDER BY PLORDERINDEX ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId, pid);
	}
	
	/**
	* 函数功能说明:按条件获取流程级别列表
	* @param sort 排序字段类型
	* @return List<PALRepositoryModel>
	 */
	public List<PALRepositoryModel> getModels(String wsId,String sort,int level,String pid) {
		String sql = "";
		if (pid.length() < 36) {
			sql = "SELECT *"+" FROM APP_ACT_COE_PAL_REPOSITORY WHERE "+" WSID= ? AND "
					+"PLLEVEL" + "= " + level
					+" AND PLPARENTID=?"
					+ "  ORDER BY "+sort+", PLORDERINDEX ASC";
		} else {
			sql = "SELECT *"+" FROM APP_ACT_COE_PAL_REPOSITORY WHERE "+" WSID= ?"
					+ " AND PLPARENTID IN (" 
					+" SELECT r1.ID FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 WHERE r2.ID = ? AND r1.PLVERSIONID = r2.PLVERSIONID)"
					+ " ORDER BY "+sort+", PLORDERINDEX ASC";
		}
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId, pid);		
	}

	/**
	* 函数功能说明:按条件获取流程级别列表
	* @param conditions 查询条件组 
	* @return List<PALRepositoryModel>
	 */
	public List<PALRepositoryModel> getArrayModels(String wsId,String conditions) {
		List<String> args= new ArrayList<String>();
		String sql = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getSql("PLLEVEL",wsId, conditions, "ASC",args);
		return DBSql.query(sql, new PALRespositoryModelMapper(),args.toArray());			
	}
	/**
	* 函数功能说明:按条件导出所有流程级别列表
	* @param conditions 查询条件组 
	* @return Map<Integer, List>
	 */
	public Map<Integer, List> getALLModels(String wsId, String conditions) {

		Map<Integer, List> map = new HashMap<Integer, List>();
		String sql = "";
		List<String> args= new ArrayList<String>();
		sql = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getSql("PLLEVEL",wsId, conditions, "ASC",args);
		int i = 0;
		List<PALRepositoryModel> models = DBSql.query(sql, new PALRespositoryModelMapper(),args.toArray());
		List<PALRepositoryModel> newList = CoeProcessLevelUtil.getListByProcessLevelPlNo(models);
		for (PALRepositoryModel model : newList) {
			List cells = getModelsToList(model, i, wsId);
			map.put(i, cells);
			i++;
		}
		return map;
	}
	
	public List getModelsToList(PALRepositoryModel model, int ii, String wsId) {
		List filedList = new ArrayList();
		String relationType = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "RELATION_TYPE");
		String plNo = CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), wsId);
		int maxLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getMaxLevel(wsId);
		filedList.add(I18nRes.findValue("com.evvalio.apps.coe.pal", model.getMethodId()));
		for (int i = 1; i <= maxLevel; i++) {
			if (i == model.getLevel()) {
				filedList.add((plNo.length() == 1 ? "" : plNo) + " "+I18nRes.findValue("com.evvalio.apps.coe.pal", model.getName())+"|");
			} else {
				filedList.add("");
			}
		}
		filedList.add("");
		String dutyDept = model.getDutyDept();
		String dutyDeptName ="";
		if(!UtilString.isEmpty(dutyDept) && SDK.getORGAPI().getDepartmentById(dutyDept)!=null){
			dutyDeptName =  SDK.getORGAPI().getDepartmentById(dutyDept).getName();
		}
		String dutyPerson = model.getDutyUser();
		String dutyPersonName =UtilString.isEmpty(dutyPerson)?"":SDK.getORGAPI().getUserAliasNames(dutyPerson);
		if("org".equals(relationType)){
			filedList.add(model.getOwnerDept());
			filedList.add(model.getOwnerUser());
		}else if("address".equals(relationType)){
			filedList.add(dutyDeptName);
			filedList.add(dutyPersonName);
		}else{
			filedList.add(model.getOwnerDept());
			filedList.add(model.getOwnerUser());
		}
		filedList.add(CoeProcessLevelUtil.getPlM(model.getMilestone()));
		filedList.add(CoeProcessLevelUtil.getPlExecType(model.getExecType()));
		filedList.add(model.getColor());
		filedList.add(model.getId());
		return filedList;
	}
	
	public List<String> getALLModelsShowFields(String wsId) {
		List<String> filedList = new ArrayList();
		int maxLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getMaxLevel(wsId);
		for (int i = 0; i <= maxLevel; i++) { 
			String level = Number2ChineseNumUtil.convertChineseStr(String.valueOf(i));
			if (i == 0) {
				filedList.add(getTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal", "流程分类")));
			} else {
				filedList.add("\n" + I18nRes.findValue("com.evvalio.apps.coe.pal", level) + getTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal", "级流程")));
			}
		}
		filedList.add("");
		filedList.add(getTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal", "责任部门")));
		filedList.add(getTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal", "责任人")));
		filedList.add(getTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal", "里程碑")));
		filedList.add(getTitleName(I18nRes.findValue("com.evvalio.apps.coe.pal", "执行方式")));
		return filedList;
	}
	
	private static String getTitleName(String title) {
		if(I18nRes.getUserLanguage().equals("en")) return title;
		StringBuffer sb = new StringBuffer();
		String[] split = title.split("");
		for (int i = 0; i < split.length; i++) {
			sb.append(split[i] + "\n");
		}
		return sb.toString();
	}
	
	
	public List<PALRepositoryModel> getGroupModel(String wsId){
		String sql = "SELECT *"+" FROM APP_ACT_COE_PAL_REPOSITORY"+
				" WHERE "+" WSID= ?" +
					"  ORDER BY PLPARENTID, PLLEVEL ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId);
	}
	
	public String getPlPieData(final String type,String wsId,String condition){
		Connection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		List<String> args= new ArrayList<String>();
		String sql =getSqlByType(type, wsId, condition,args);
		final String fieldName=getField(type);
		Map flotDataMap = new HashMap();
		List flotData = new ArrayList();
		flotDataMap.put("flotDataMap", flotData);
		if (!sql.equals("")) {
			flotData = DBSql.query(sql, new RowMapper<Map<String, Object>>() {
					@Override
					public Map<String, Object> mapRow(ResultSet rs, int arg1)
							throws SQLException {
						Map<String, Object> result = new HashMap<String, Object>();		
						String name =getShowName(type, rs, fieldName);		
						result.put("label", name + "," + rs.getInt("coun")+"<I18N#个>");
						result.put("data", rs.getInt("coun"));
						return result;
					}
			},args.toArray());			
		}
		if (flotData.size() == 0) {
			Map flotItem =new HashMap();
			flotItem.put("label", "<I18N#无数据>");
			flotItem.put("data", 1);
			flotData.add(flotItem);	
		}    
		return JSONObject.parseObject(JSON.toJSONString(flotDataMap)).get("flotDataMap").toString();
	}
	
	public Map<String, List<Map<String, Object>>> getProcessReportCount(final String type, String wsId, String condition){
		Connection conn = null;
		Statement stmt = null;
		ResultSet rset = null;
		List<String> args= new ArrayList<String>();
		String sql =getSqlByType(type, wsId, condition,args);
		final String fieldName=getField(type);
		Map<String, List<Map<String, Object>>> flotDataMap = new HashMap<String, List<Map<String, Object>>>();
		List<Map<String, Object>> flotData = new ArrayList<Map<String, Object>>();
		if (!sql.equals("")) {
			flotData = DBSql.query(sql, new RowMapper<Map<String, Object>>() {
					@Override
					public Map<String, Object> mapRow(ResultSet rs, int arg1)
							throws SQLException {
						Map<String, Object> result = new HashMap<String, Object>();		
						String name =getShowName(type, rs, fieldName);		
						result.put("value", rs.getInt("coun"));
						result.put("name", name);
						return result;
					}
			},args.toArray());			
		}
		if (flotData.size() == 0) {
			Map flotItem =new HashMap();
			flotItem.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", "无数据"));
			flotItem.put("data", 1);
			flotData.add(flotItem);	
		}    
		flotDataMap.put("flotDataMap", flotData);
		return flotDataMap;
	}
	
	private String getField(String type){
		String fieldName="";
		if(type.equals("2")){
			fieldName="PM";
		}else if(type.equals("1")){
			fieldName="PLISBOTTOMLEVEL";
		}else if(type.equals("5")){
			fieldName="PLCOLOR";
		}else{
			fieldName="PLEXECTYPE";
		}
		return fieldName;
	}
	
	public String getSqlByType(String type,String wsId,String condition,List<String> args){
		StringBuffer sql=new StringBuffer();
		String fieldName=getField(type);
		if(!fieldName.equals("")){
			sql.append("SELECT ");
		    sql.append("p."+fieldName+",COUNT(p."+fieldName+") AS coun ");
		    sql.append("  FROM  ");
		    sql.append("APP_ACT_COE_PAL_REPOSITORY p");
		    sql.append(" where  p.WSID = ? AND p.ISUSE='1' AND p.PLCATEGORY='process' and PLMETHODID<> 'default' ");
		    args.add(wsId);
		    sql.append(getSqlByConditions(condition, args));
		    sql.append(" GROUP BY p."+fieldName+"");
		}
		return sql.toString();
	}
	
	private String getShowName(String type, ResultSet rset, String fieldName)
			throws SQLException {
		String name = "";
		if (type.equals("2")) {
			name = CoeProcessLevelUtil.getPlM(String.valueOf(rset.getInt(fieldName)));
		} else if (type.equals("1")) {
			name = CoeProcessLevelUtil.getPlIsBottom(rset.getInt(fieldName));
		} else if (type.equals("5")) {
			name = CoeProcessLevelUtil.getPlColor(rset.getString(fieldName) == null ? "" : rset.getString(fieldName));
		} else {
			name = CoeProcessLevelUtil.getPlExecType(rset.getInt(fieldName));
		}
		if(name.trim().equals(""))
		{
			name="<I18N#无系统支撑>";
		}
		return name;
	}
	
	public List<PALRepositoryModel> getCoeProcessLevelByWsId(String wsId){
		String sql="select * from APP_ACT_COE_PAL_REPOSITORY where WSID=? AND ISUSE='1' ORDER BY  PLORDERINDEX ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId);
	}
	
	public List<PALRepositoryModel> getAllCoeProcessLevelByWsId(String wsId){
		String sql="select * from APP_ACT_COE_PAL_REPOSITORY where WSID=? ORDER BY  PLORDERINDEX ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId);
	}
	
	/**
	 * 查询工作场所下已使用的流程
	 * @param wsId
	 * @return
	 */
	public List<PALRepositoryModel> getCoePPLevelByWsId(String wsId){
		String sql="select * from APP_ACT_COE_PAL_REPOSITORY where WSID=? AND ISUSE='1' AND PLCATEGORY='process' ORDER BY  PLORDERINDEX ASC";
		return DBSql.query(sql, new PALRespositoryModelMapper(), wsId);
	}
}
