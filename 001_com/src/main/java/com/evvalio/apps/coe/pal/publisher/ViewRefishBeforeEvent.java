/*
 * Before the data window loads, rebuilds the BO_ACT_PAL_PROCESS_MANIFEST rows for every EPC and
 * flowchart model in one fixed workspace. For each model it parses the stored designer definition
 * JSON and reads the Process_Architecture_L1–L4 properties. It turns each categorised shape,
 * except the start/end shape, into a BO through setShapeAttr, which appends to a list owned by the
 * caller. If any BOs result, the model's old manifest rows are removed by bind id. The new rows
 * are then created under a freshly started BO process instance. Always returns true.
 */
package com.evvalio.apps.coe.pal.publisher;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.event.DataWindowBeforeLoadEventInterface;
import com.evvalio.bpms.dw.exec.component.DataView;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有数据窗口在加载数据之前都会先跳转进这个事件，事件里可以根据自己的业务需求动态改变数据窗口加载的数据HTML。
 * 
 */
public class ViewRefishBeforeEvent implements DataWindowBeforeLoadEventInterface {
	@Override
	public boolean excute(UserContext userContext, DataView dataView) {
		//遍历所有流程
		List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId("7d3ca852-a0bd-42e6-80b1-3dcea6f55083"); //workspaceId
		
		for (PALRepositoryModel palRepositoryModel : palRepositoryModels) {
			String publishFileId = palRepositoryModel.getId();
			String fileName = palRepositoryModel.getName();
			String fileType = palRepositoryModel.getMethodId();
			System.out.println("file_type>>>>>>>>" + fileType);
			// Only process.epc and process.flowchart models are handled; every other type is
			// logged and skipped.
			if (fileType.equals("process.epc") || fileType.equals("process.flowchart")) {
				// Reads definition version 0, and a model with no definition is skipped.
				BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(publishFileId, 0);
				if (defineModel == null) {
					// 模型定义为空的情况下不进行初始化
					continue;
				}
				String definition = defineModel.getDefinition().trim();
				JSONObject definitionJo = JSONObject.parseObject(definition);
				// Each value in elements is cast to a shape JSONObject in the forEach below.
				JSONObject elements = (JSONObject) definitionJo.get("elements");
				ArrayList<BO> bos = new ArrayList<>();
				ResponseObject.newOkResponse();
				// Sorting by PROPERTYID keeps the levels in L1..L4 order, because setShapeAttr
				// writes row i into column L(i+1). With only L1 and L3 present, for example, the
				// L3 value lands in column L2.
				List<RowMap> processLevel = DBSql.getMaps
						("select PROPERTYID,PROPERTYVALUE from APP_ACT_COE_PAL_PROP where PROPERTYID in ('Process_Architecture_L1','Process_Architecture_L2','Process_Architecture_L3','Process_Architecture_L4') AND PLID=? ORDER BY PROPERTYID", new Object[]{publishFileId});
				elements.forEach((key, value) -> setShapeAttr(bos, publishFileId, (JSONObject) value, fileName, processLevel));
				// The old manifest rows are removed only after this check, so a model with no
				// qualifying shapes keeps its previous rows.
				if(bos.size()==0){ //为0 没有流程图清单
					continue;
				}
				
				// One new process instance is started per model with shapes, and all of that
				// model's BOs are bound to it.
				ProcessInstance processInst = SDK.getProcessAPI().createBOProcessInstance("obj_f188537a313e4c6a9bb44eb65f2a0ecd", userContext.getUID(), "流程清单");		
				// Earlier rows are found through MODELID, then removed one distinct BINDID at a
				// time before the new set is created.
				List<RowMap> maps = DBSql.getMaps("select distinct BINDID from BO_ACT_PAL_PROCESS_MANIFEST where MODELID = ?", new Object[] {publishFileId});
				if(maps!=null) {
					for(RowMap rowMap : maps) {
						SDK.getBOAPI().removeByBindId("BO_ACT_PAL_PROCESS_MANIFEST", rowMap.getString("BINDID"));
					}
					SDK.getBOAPI().create("BO_ACT_PAL_PROCESS_MANIFEST", bos, processInst, userContext);
				}else{
					SDK.getBOAPI().create("BO_ACT_PAL_PROCESS_MANIFEST", bos, processInst, userContext);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Builds at most one BO for a shape: it needs a category key and a title other than the
	 * start/end title, and the shape's title is read without a null check.
	 */
	private void setShapeAttr(ArrayList<BO> bos,String publishFileId,JSONObject shape,String fileName, List<RowMap> processLevel) { //元素 name 文件级别
		if(shape.containsKey("category") && !shape.getString("title").equals("开始/结束")) {
			BO bo = new BO();
			bo.set("MODELNAME",fileName);
			bo.set("MODELID",publishFileId);
			bo.set("MODELTYPE", shape.getString("category"));
			bo.set("SHAPETYPE", shape.getString("title"));
			bo.set("SHAPENAME",shape.getString("text"));
			// L1..Ln follow the order of processLevel, with one column per property row found.
			for(int i = 0;i<processLevel.size();i++){
				bo.set("L"+(i+1),processLevel.get(i).getString("PROPERTYVALUE"));
			}
			if(shape.containsKey("dataAttributes")) {
				JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
				if(dataAttributes.size()>0) {
					// Only the last entry of dataAttributes is read, and earlier entries are
					// ignored.
					JSONObject attributesJson = dataAttributes.getJSONObject(dataAttributes.size()-1);
					if(attributesJson.containsKey("attributesJsonArray")) {
						JSONArray attributesJsonArray = attributesJson.getJSONArray("attributesJsonArray");
						attributesJsonArray
								.stream()
								.filter(attr -> {
									// Null entries, entries that print as "null" and empty objects
									// are filtered out before key matching.
									return attr != null && !"null".equals(attr.toString()) && ((JSONObject) attr).size() > 0;
								})
								.forEach(attr -> {
									JSONObject shapeAttr = (JSONObject) attr;
									// Each key is checked separately, so if two entries share a
									// key the later value overwrites the earlier one.
									if(shapeAttr.get("key").equals("activity_number")) {
										bo.set("SHAPENUMBER",shapeAttr.getString("value"));
									}
									if(shapeAttr.get("key").equals("output")) {
										bo.set("EXTOUTPUT",shapeAttr.getString("value"));
									}
									if(shapeAttr.get("key").equals("input")) {
										bo.set("EXTINPUT",shapeAttr.getString("value"));
									}
									if(shapeAttr.get("key").equals("activity_description")) {
										bo.set("EXTDESC",shapeAttr.getString("value"));
									}
									if(shapeAttr.get("key").equals("post")) {
										String post = "";
										// For post, role and information_systems the attribute
										// value is not used. The names come from shape-relation
										// rows for this file and shape id, each followed by a
										// comma, so rows A and B give "A,B,".
										List<RowMap> maps = DBSql.getMaps("select * from APP_ACT_COE_PAL_SHAPE_RLAT where FILEID = ? and attrid = 'post' and SHAPEID = ?", new Object[] {publishFileId, shape.getString("id")});
										for(RowMap map : maps) {
											post+=map.getString("RELATIONSHAPETEXT")+",";
										}
										bo.set("POST_NAME", post);
									}
									if(shapeAttr.get("key").equals("role")) {
										String role = "";
										List<RowMap> maps = DBSql.getMaps("select * from APP_ACT_COE_PAL_SHAPE_RLAT where FILEID = ? and attrid = 'role' and SHAPEID = ?", new Object[] {publishFileId, shape.getString("id")});
										for(RowMap map : maps) {
											role+=map.getString("RELATIONSHAPETEXT")+",";
										}
										bo.set("ROLE_NAME", role);
										 
									}
									if(shapeAttr.get("key").equals("information_systems")) {
										String role = "";
										List<RowMap> maps = DBSql.getMaps("select * from APP_ACT_COE_PAL_SHAPE_RLAT where FILEID = ? and attrid = 'information_systems' and SHAPEID = ?", new Object[] {publishFileId, shape.getString("id")});
										for(RowMap map : maps) {
											role+=map.getString("RELATIONSHAPETEXT")+",";
										}
										bo.set("IT_SYSTEM", role);
									}
								});
					}
				}
			}
			// The BO is added even when no attribute matched, leaving only the model, shape and
			// level columns set.
			bos.add(bo);
		}
	}
}
