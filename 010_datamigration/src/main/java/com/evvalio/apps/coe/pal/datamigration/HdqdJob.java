/*
 * Scheduled job that rebuilds process manifest records for the EPC and flowchart models of one
 * fixed workspace, acting as the admin user. For each such model it loads the designer definition
 * and turns each qualifying shape into a BO through setShapeAttr. Each row carries the model's
 * L1–L4 architecture property values and selected shape attributes. It then deletes the manifest
 * rows stored for that model under any bind id and creates the new rows under a fresh process
 * instance. Models with no definition or no qualifying shapes are skipped and keep their old rows.
 */
package com.evvalio.apps.coe.pal.datamigration;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class HdqdJob implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		UserContext userContext=UserContext.fromUID("admin");
                List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId("7d3ca852-a0bd-42e6-80b1-3dcea6f55083");
                for (PALRepositoryModel palRepositoryModel : palRepositoryModels) {
        			String publishFileId= palRepositoryModel.getId();
        			String fileName= palRepositoryModel.getName();
        			String file_type =palRepositoryModel.getMethodId();
                        System.out.println("file_type>>>>>>>>"+file_type);
	    			// Only method ids exactly equal to process.epc or process.flowchart go on to
	    			// be processed.
	    			if(
					     !file_type.equals("process.epc")
					  && !file_type.equals("process.flowchart")
	    			  ) {
	    				continue;
	    			}
	                BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(publishFileId, 0);
	                if(defineModel==null) {
	                    continue;
	                }
	    			String definition = defineModel.getDefinition().trim();
	    			
	    			// The definition text must parse as JSON with an "elements" object, and each
	    			// of its values is treated as one shape.
	    			JSONObject definitionJo = JSONObject.parseObject(definition);
	    			JSONObject elements = (JSONObject) definitionJo.get("elements");
	    			ArrayList<BO> bos = new ArrayList<BO>();          
	    			ResponseObject newOkResponse = ResponseObject.newOkResponse();
                    // Rows are sorted by PROPERTYID, so L1 to L4 come out in order, and
                    // setShapeAttr numbers them by position. If one is missing, later values shift
                    // up: with only L1 and L3 stored, L3's value lands in column L2.
                    List<RowMap> processLevel = DBSql.getMaps("select PROPERTYID,PROPERTYVALUE from APP_ACT_COE_PAL_PROP where PROPERTYID in ('Process_Architecture_L1','Process_Architecture_L2','Process_Architecture_L3','Process_Architecture_L4') AND PLID=? ORDER BY PROPERTYID", publishFileId);
	    			elements.forEach((k,v)->{
                  
	    				setShapeAttr(bos,publishFileId, (JSONObject) v,fileName,processLevel);
	    			});  
	    			// A skipped model creates no process instance, and its existing manifest rows
	    			// stay as they are.
	    			if(bos.size()==0) {
	    				continue;
	    			};
	                // One new process instance is created per model that yields rows, and that
	                // model's BOs are bound to it.
	                ProcessInstance processInst = SDK.getProcessAPI().createBOProcessInstance("obj_f188537a313e4c6a9bb44eb65f2a0ecd", 
	                		userContext.getUID(), "流程清单");
	    			//先检查是否有数据
					List<RowMap> maps = DBSql.getMaps("select distinct BINDID from BO_ACT_PAL_PROCESS_MANIFEST where MODELID = ?", publishFileId);
					// Old rows for this model are removed by bind id before the new set is
					// created, so a rerun replaces rows rather than adding to them. The create
					// call is the same in both branches.
					if (maps != null) {
						for(RowMap rowMap : maps) {
							SDK.getBOAPI().removeByBindId("BO_ACT_PAL_PROCESS_MANIFEST", rowMap.getString("BINDID"));
						} 
						SDK.getBOAPI().create("BO_ACT_PAL_PROCESS_MANIFEST", bos, processInst,userContext);
					}else {
						SDK.getBOAPI().create("BO_ACT_PAL_PROCESS_MANIFEST", bos, processInst,userContext);
					}
	    			
	    			
                }

    }
    
    
    
	/**
	 * Adds one BO to bos for a shape that has a category and whose title is not the start/end
	 * title, and ignores every other shape. A shape with a category must also have a title,
	 * because its title is compared directly.
	 */
	private void setShapeAttr(ArrayList<BO> bos,String publishFileId, JSONObject shape,String fileName,List<RowMap> processLevel) {
		if (shape.containsKey("category") 
				&& !shape.getString("title").equals("开始/结束"))
		{
			BO bo = new BO();		
			bo.set("MODELNAME", fileName);
			bo.set("MODELID", publishFileId);
			bo.set("MODELTYPE",shape.getString("category"));
			bo.set("SHAPETYPE", shape.getString("title"));
			bo.set("SHAPENAME", shape.getString("text"));
			
			
			
			// Column L(i+1) takes the value of row i, so with four rows the values fill L1 to L4.
			for (int i = 0; i < processLevel.size(); i++) {
				bo.set("L"+(i+1), processLevel.get(i).getString("PROPERTYVALUE"));
            }
			
			if (shape.containsKey("dataAttributes")) {
				JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
				if(dataAttributes.size()>0) {
					// Only the last entry of dataAttributes is read, and earlier entries are
					// ignored.
					JSONObject attributesJson = dataAttributes.getJSONObject(dataAttributes.size()-1);
					if( attributesJson.containsKey("attributesJsonArray")) {
						JSONArray attributesJsonArray = attributesJson.getJSONArray("attributesJsonArray");
						// Entries that are null, print as "null" or are empty objects are skipped.
						// Every remaining entry must carry a "key", since each key is compared
						// directly against the names below.
						attributesJsonArray.stream().filter(a -> a!=null && 
								!"null".equals(a.toString()) && ((JSONObject) a).size() > 0).forEach(a->{
									JSONObject shapeAttr = (JSONObject) a;
									if (shapeAttr.get("key").equals("activity_number")) {
										bo.set("SHAPENUMBER", shapeAttr.getString("value"));
									}
									if (shapeAttr.get("key").equals("output")) {
										bo.set("EXTOUTPUT", shapeAttr.getString("value"));
									}
									if (shapeAttr.get("key").equals("input")) {
										bo.set("EXTINPUT", shapeAttr.getString("value"));
									}
									if (shapeAttr.get("key").equals("activity_description")) {
										bo.set("EXTDESC", shapeAttr.getString("value"));
									}
									if (shapeAttr.get("key").equals("post")) {
										String post = "";
										// For post, role and information_systems, the entry's
										// value is not used. The names come from relation rows for
										// this file, shape and attribute, each followed by a
										// comma, so related shapes A and B give "A,B," and no rows
										// give "".
										List<RowMap> relationRows = DBSql.getMaps("select * from APP_ACT_COE_PAL_SHAPE_RLAT where FILEID = ? and attrid = 'post' and SHAPEID = ?", publishFileId, shape.getString("id"));
										for (RowMap rowmaps : relationRows) {
											post = post+rowmaps.getString("RELATIONSHAPETEXT")+",";
										}
										bo.set("POST_NAME", post);
									}
									if (shapeAttr.get("key").equals("role")) {
										String role = "";
										List<RowMap> relationRows = DBSql.getMaps("select * from APP_ACT_COE_PAL_SHAPE_RLAT where FILEID = ? and attrid = 'role' and SHAPEID = ?", publishFileId, shape.getString("id"));
										for (RowMap rowmaps : relationRows) {
											role = role+rowmaps.getString("RELATIONSHAPETEXT")+",";
										}
										bo.set("ROLE_NAME", role);
									}
									
									if (shapeAttr.get("key").equals("information_systems")) {
										String role = "";
										List<RowMap> relationRows = DBSql.getMaps("select * from APP_ACT_COE_PAL_SHAPE_RLAT where FILEID = ? and attrid = 'information_systems' and SHAPEID = ?", publishFileId, shape.getString("id"));
										for (RowMap rowmaps : relationRows) {
											role = role+rowmaps.getString("RELATIONSHAPETEXT")+",";
										}
										bo.set("IT_SYSTEM", role);
									}
								});
					}
				}
				
			}
			bos.add(bo);
		}
	}
	
}
