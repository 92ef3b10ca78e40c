/*
 * Batch-publishes the files named in BO_EU_PAL_PLFB, and holds two maintenance routines for
 * publish rows and framework placement. execute runs CARA1 only. CARA1 starts a process instance
 * and creates a publish header. For each listed name that resolves to an in-use model in a fixed
 * workspace, it marks older N-table rows for that file '待删除' and asks for an output report. It
 * then stores one batch row per file, holding the report task id. CARA2 deletes the rows marked
 * '待删除' for batch-published files, plus their publish-list entries; CARA3 reparents files and
 * rewrites their architecture-level properties.
 */
package com.evvalio.apps.coe.pal.publisher.extend;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CreateOutputReportJob implements IJob {
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		 String args=SDK.getJobAPI().getJobParameter(jobExecutionContext);
		 CARA1();
	}



	/*将文件从错误架构移动到正确架构*/
	public void CARA3(){
		System.err.println("开始移动文件=======>");
		String sql = "SELECT * FROM BO_EU_PAL_FRAMEWORK_TOOL where RESULT IS NULL OR RESULT  not like '%成功%'";
		List<RowMap> maps = DBSql.getMaps(sql);
		for(RowMap rowMap:maps){
			String plName =rowMap.getString("PALNAME");
			String error =rowMap.getString("ERRORFRAMEWORK");
			String right =rowMap.getString("CORRECTFRAMEWORK");
			System.err.println("错误架构名=======>"+error);
			System.err.println("正确架构名=======>"+right);
			String sqlerror = "SELECT ID FROM App_Act_Coe_Pal_Repository WHERE PLNAME =?";
			String maperrorId=DBSql.getString(sqlerror, new Object[]{error});
			String sqlright = "SELECT ID FROM App_Act_Coe_Pal_Repository WHERE PLNAME =?";
			String maprightId = DBSql.getString(sqlright, new Object[]{right});
			 
				String sqlS = "SELECT ID,PLPARENTID FROM App_Act_Coe_Pal_Repository WHERE PLNAME =?";
				// An unknown file name gives no row; that row is skipped.
				RowMap map = DBSql.getMap(sqlS, new Object[]{plName});
				if(map == null){
					continue;
				}
				String uuid = map.getString("ID");
				String prId = map.getString("PLPARENTID");
				String sqlT ="SELECT PLNAME FROM App_Act_Coe_Pal_Repository WHERE ID =?";
				String prName = DBSql.getString(sqlT, new Object[]{prId});
				String prCurrent = DBSql.getString(sqlT, new Object[]{prId});
				String current = right.substring(right.lastIndexOf(".")+2);
				System.err.println("当前文件架构名=======>"+prName);
				// The file is moved only if its current parent has the name given as the wrong
				// framework and the correct framework exists; otherwise the row is marked as a mismatch.
				if(error.equals(prName) && UtilString.isNotEmpty(maprightId)){
					String update = "UPDATE App_Act_Coe_Pal_Repository SET PLPARENTID = ? WHERE ID =?";
					// Reparents the file by pointing PLPARENTID at the correct framework's id; the
					// level properties below are then derived from that new position.
					int updateNum = DBSql.update(update, new Object[]{maprightId, uuid});
					/*更新文件的架构层级属性*/
					PALRepositoryPropertyDao propertyDao =new PALRepositoryPropertyDao();
					// Keeps the text after the last dot minus one more character, then trims:
					// "1.2.3 Sales" has its last dot at 3, so substring(5) gives " Sales" and then
					// "Sales"; with no dot, lastIndexOf is -1 and only the first character is
					// dropped.
					String name1 = right.substring(right.lastIndexOf(".")+2).trim();
					propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L3",name1);

					// Walks one level up from the correct framework; that parent's name becomes
					// level 2 and, if it has a parent too, the grandparent's name becomes level 1.
					String sql2 = "SELECT PLPARENTID FROM App_Act_Coe_Pal_Repository WHERE ID =?";
					String prd2 = DBSql.getString(sql2, new Object[]{maprightId});
					String sqlp2 ="SELECT PLNAME,ID FROM App_Act_Coe_Pal_Repository WHERE ID =?";
					RowMap map2 = DBSql.getMap(sqlp2, new Object[]{prd2});
					if(map2!=null){
						String uuid2=map2.getString("ID");
						String plName2=map2.getString("PLNAME");
						String name2 = plName2.substring(plName2.lastIndexOf(".")+2).trim();
						propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L2",name2);

						String sql1 = "SELECT PLPARENTID FROM App_Act_Coe_Pal_Repository WHERE ID =?";
						String prd1 = DBSql.getString(sql1, new Object[]{uuid2});
						String sqlp1 ="SELECT PLNAME,ID FROM App_Act_Coe_Pal_Repository WHERE ID =?";
						RowMap map1 = DBSql.getMap(sqlp1, new Object[]{prd1});
						if(map1!=null){
							String uuid1=map1.getString("ID");
							String plName1=map1.getString("PLNAME");
							String name3 = plName1.substring(plName1.lastIndexOf(".")+2).trim();
							propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L1",name3);
						}else{
							// The correct framework sits only two levels deep, so the names shift
							// up: its parent becomes L1, the framework itself L2, and L3 is set to
							// "/", overwriting the L2 written just above.
							propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L3","/");
							propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L1",name2);
							propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L2",name1);


						}

					}else{
						// The correct framework has no parent, so it is the top level: L1 takes
						// its name and L2 and L3 become "/".
						propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L2","/");
						propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L3","/");
						propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L1",name1);
					}


					

					String result = "文件从【"+error+"】移动到【"+right+"】成功！";
					// Matches on PALNAME, so every tool row with that file name gets the success
					// text and the file id in PAID.
					String updateSql = "UPDATE BO_EU_PAL_FRAMEWORK_TOOL SET RESULT = ?,PAID = ? WHERE PALNAME = ?";
					DBSql.update(updateSql, new Object[]{result, uuid, plName});
				}else{
					String updateSql = "UPDATE BO_EU_PAL_FRAMEWORK_TOOL SET RESULT ='文件移动失败，架构不匹配！' WHERE PALNAME = ?";
					DBSql.update(updateSql, new Object[]{plName});
	
				}
		}
	}
	
	/**
	 * Returns the leading run of digits: for "12ab" the index follows each digit and stops at 'a'
	 * (2), giving "12"; for "123" the last digit sets index to 3, giving the whole string; "ab"
	 * and "" both give "".
	 */
	public static String getQuantity(String regular) {
		int index=0;
		for(int i=0;i<regular.length();i++) {
				char ch=regular.charAt(i);
				if(!Character.isDigit(ch)) {
					index=i;
					break;
				} else if(i==regular.length()-1) {
					index=i+1;
				} else {
					index=i;
				}
			}
	
		return regular.substring(0, index);

	}

	/**
	 * For each file id in a '批量发布' row, if a '待删除' row exists for it, those rows are deleted, and
	 * publish-list entries are deleted by the file's PLVERSIONID, not by the file id.
	 */
	public void CARA2(){
		String sql1 ="SELECT PUBLISHFILEID FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHDESC = '批量发布'";
		List<RowMap> maps = DBSql.getMaps(sql1);
		for(RowMap rowMap : maps){
			String uuid = rowMap.getString("PUBLISHFILEID");
			String sql2 = "SELECT PUBLISHFILEID FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHFILEID = ? AND PUBLISHDESC ='待删除'";
			String uuid2 = DBSql.getString(sql2, new Object[]{uuid});
			if(UtilString.isNotEmpty(uuid2)){
				String sql ="DELETE FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHFILEID = ? AND PUBLISHDESC ='待删除'";
				int update = DBSql.update(sql, new Object[]{uuid});
				System.out.println("删除N表=======>"+update);
				String sqls ="SELECT PLVERSIONID FROM App_Act_Coe_Pal_Repository WHERE ID = ?";
				String versionId = DBSql.getString(sqls, new Object[]{uuid});
	
				String sqlt = "DELETE FROM app_act_coe_pal_publish_list WHERE PALREPOSITORYID = ? ";
				int update2 = DBSql.update(sqlt, new Object[]{versionId});
				System.out.println("删除List表=======>"+update2);
	
			}
		}
	}
	
	public void  CARA1(){
		int updateNum=0;
		int createNum=0;
		String wsId="7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
		UserContext userContext = UserContext.fromUID("admin");
		//创建批量发布流程
		ProcessInstance createProcessInstance = SDK.getProcessAPI().createProcessInstance("obj_7cb02971312c47febd508bdffa122614", "admin", "批量发布文件-");
		// get(0) requires the started process to have at least one active task; otherwise it
		// throws before any publish data is written.
		com.evvalio.sdk.local.api.ProcessExecuteQuery start = SDK.getProcessAPI().start(createProcessInstance);
		TaskInstance taskInst = start.fetchActiveTasks().get(0);
	
		 String sql = "SELECT PLNAME FROM BO_EU_PAL_PLFB ";
		
		BO  bo  = new BO();
		bo.set("OPTIONTYPE","流程制度发布");
		bo.set("PROCESS_TITLE","文件发布_批量发布");
		// The header BO is bound to the same process instance as the per-file rows created at the
		// end.
		SDK.getBOAPI().create("BO_ACT_COE_PUBLISH", bo, createProcessInstance, userContext);
		ArrayList<BO> boList = new ArrayList<>();
		 BO bo2 = null;
		 List<RowMap> maps = DBSql.getMaps(sql);
		 System.err.println("批量发布文件数量为："+maps.size());
		 for(RowMap rowMap : maps){
			 String plname=rowMap.getString("PLNAME");
			 if(UtilString.isNotEmpty(plname)){
				 // Each name triggers a full scan of the workspace's models, and only a model that
				 // is in use is accepted.
				 PALRepositoryModel repositoryByName = getRepositoryByName(wsId, plname);
					if(repositoryByName!=null){
						  bo2 = new BO();
					  String uuid = repositoryByName.getId();

					 bo2.set("PUBLISTHTYPE","N");
					 bo2.set("PUBLISHFILENAME",plname);
					 bo2.set("PUBLISHDESC","批量发布");
					 bo2.set("PUBLISHFILEID",uuid);
					 PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
					 // Runs before the new batch row exists, because that row is only created
					 // after the loop, so only earlier rows for this file get the '待删除' mark that
					 // CARA2 acts on.
					 String sqly ="UPDATE BO_ACT_COE_PUBLISH_N SET PUBLISHDESC ='待删除' WHERE PUBLISHFILEID = ?";
					DBSql.update(sqly, new Object[]{uuid});
					 String taskId="N";
					 try {
						 System.err.println("批量转换模型名称=========>"+rowMap.getString("PLNAME"));
						  // Any exception here, including one from a null cached model, is caught
						  // and recorded as task id "N", while a non-ok answer yields "".
						  taskId = createOutputReport(model, wsId, "admin", "", uuid);
						 System.err.println("批量转换模型名称=========>"+rowMap.getString("PLNAME")+"===>"+taskId);
					} catch (Exception e) {
						taskId="N";
					}
				    	 bo2.set("TASKID",taskId);
					 boList.add(bo2);
				 }
			 }
		 }
		 // All batch rows are written in a single call after the loop, so an exception escaping
		 // the loop leaves none of them stored.
		 SDK.getBOAPI().create("BO_ACT_COE_PUBLISH_N", boList, createProcessInstance, userContext);


	}

	/**
	 * Returns the report task id when the matching API answers result "ok", else ""; methods other
	 * than process.*, data.form and control.policy return "" too.
	 */
	private String createOutputReport(PALRepositoryModel model,String wsId,String userId,String teamId, String uuid){
		String taskId = "";
		// Process method ids match by substring, while the other two must equal the id exactly;
		// the API answer is parsed as JSON and data.taskId is taken only when result is "ok".
		if(model.getMethodId().contains("process.")){
			taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportPr(wsId,userId,teamId, uuid);
			JSONObject object = JSONObject.parseObject(taskId);
			 if("ok".equals(object.getString("result"))){
				 taskId = object.getJSONObject("data").getString("taskId");
			 }else{
				 taskId = "";
			 }
		}else if("data.form".equals(model.getMethodId())){
			taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportBd(wsId,userId,teamId, uuid);
			JSONObject object = JSONObject.parseObject(taskId);
			if("ok".equals(object.getString("result"))){
				taskId = object.getJSONObject("data").getString("taskId");
			}else{
				taskId = "";
			}
		}else if("control.policy".equals(model.getMethodId())){
			taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportZd(wsId,userId,teamId, uuid);
			JSONObject object = JSONObject.parseObject(taskId);
			if("ok".equals(object.getString("result"))){
				taskId = object.getJSONObject("data").getString("taskId");
			}else{
				taskId = "";
			}
		}
		return taskId;
	}

	/**
	 * Returns the first model in the workspace whose name equals repositoryName exactly and that
	 * is in use, or null when none matches.
	 */
	public static PALRepositoryModel getRepositoryByName(String wsId,final String repositoryName){
		List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId(wsId);
		for(PALRepositoryModel palRepositoryModel:palRepositoryModels){
			if(palRepositoryModel.getName().equals(repositoryName) && palRepositoryModel.isUse()){
				return palRepositoryModel;
			}
		}
		return  null;
	}
}
