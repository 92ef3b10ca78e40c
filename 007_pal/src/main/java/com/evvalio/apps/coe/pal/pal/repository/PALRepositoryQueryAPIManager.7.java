package com.evvalio.apps.coe.pal.pal.repository;

import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.adapter.CoeDesginerAdapter;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BPMNModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.web.CoeDesignerWeb;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.bpmn.modeler.util.BPMNFileUtil;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PALRepositoryQueryAPIManager {

	public String getPublishPortalHtml(UserContext uc,String uuid,String taskId,boolean checkPublish,boolean upVisit){
		/*------增加文件夹的安全策略start-------*/
		if(HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()){
			CoeProcessLevelWeb web = new CoeProcessLevelWeb(uc);
			ResponseObject responseObject = web.checkFilePemission(uuid);
			if(responseObject.isErr()){
				return AlertWindow.getWarningMessagePage("打开失败", responseObject.getMsg());
			}
		}
		/*------增加文件夹的安全策略end-------*/
		PALRepositoryModel model = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		if(model == null){
			throw new AWSException("该流程未找到，打开失败");
		}
		
		if("default".equals(model.getMethodId())){
			throw new AWSException("文件夹类型不支持打开");
		}
		
		if(checkPublish){
			if(!model.isPublish()){
				throw new AWSException("该流程当前状态为未发布状态，不允许打开");
			}
		}
		
		if(UtilString.isEmpty(taskId)){
			taskId = this.getProcessReportTaskId(model);
		}

		CoeDesignerWeb web = new CoeDesignerWeb(uc);
		if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG",false)){
			CoEOpLogAPI.auditOkOp(uc, "PAL模型管理", "access", "访问模型");
		}
		return web.getPortalDesignerHtml(uuid, upVisit, taskId);
	}
	
	public String getProcessReportTaskId(PALRepositoryModel model){
		if(model == null){
			return null;
		}
		
		if(model.isPublish() || model.isStop()){
			PublishListHistory pl = new PublishListHistory();
			String taskId = pl.getLastPublishTaskIdByModelId(model.getId());
			return taskId;
		}
		return null;
	}

	public String openDesignerRepositoryViewer(String uid,String uuid, String processDefId) {
		if(UtilString.isEmpty(uid)){
			uid = "admin";
		}
		if(UtilString.isEmpty(uuid)){
			throw new AWSException("参数uuid不能为空");
		}
		PALRepositoryModel model = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		if(model == null) {
			throw new AWSException("流程不存在uuid="+uuid);
		}
		PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
		if(methodModel != null && !methodModel.isFolder()) {
			if(HighSecurity.isON()) {
				String secAdmin = HighSecurity.getSecModel().getSysAdmin();
				String[] arr = secAdmin.split(" ");
				uid = arr[0];
			}
			SSOUtil sso = new SSOUtil();
			String sid = sso.registerClientSessionNoPassword(uid, "cn", "127.0.0.1", "pc");
			UserContext me = UserContext.fromSessionId(sid);
			CoeDesignerWeb designerWeb = new CoeDesignerWeb(me);
			return designerWeb.getDesignerHtml(uuid, 0, null, true, "", "", "", "1","");
		}else {
			throw new AWSException("未知类型或文件夹类型文件不支持打开uuid="+uuid);
		}
	}
	
	public int updatePALRepositoryById(String uuid, String setStr) {
		PALRepositoryModel model = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		if(model == null) {
			return -1;
		}
		 String sql="UPDATE APP_ACT_COE_PAL_REPOSITORY set ";
	     sql+=setStr;
		 sql+="   where ID='"+uuid+"'";
		
		return CoeProcessLevelDaoFacotory.createCoeProcessLevel().updatePALRepository(uuid, sql);
	}
	
	public String getProcessImageThumbnail(String uuid){
		PALRepositoryModel cplm = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(cplm.getMethodId());
		if(methodModel == null || methodModel.isFolder()){
			return "../apps/com.evvalio.apps.coe.pal/img/method/default_folder.png";
		}
		String photo="../apps/com.evvalio.apps.coe.pal/img/method/default.png";	
		// 获取流程定义ID
		String processDefId = queryBpmsProcessDefIdByPalId(uuid, true);
		if (UtilString.isEmpty(processDefId)) {
			String path = cplm.getFilePath();
			if(!UtilString.isEmpty(path)){
				// 如果生成的缩略图文件存在，则读取缩略图文件的字节码，并进行Base64编码
				UtilFile utilFile = new UtilFile(path + "/" + cplm.getId() + ".small.png");
				if (utilFile.exists()) {
					byte[] base64Bytes = Base64.encode(utilFile.readBytes());
					photo="data:image/png;base64,"+ new String(base64Bytes,StandardCharsets.UTF_8);
				}
			}			
		} else {
			photo= "data:image/png;base64,"+BPMNIO.getBPMNImageThumbnail(
					((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(),
							 processDefId);
		}
		return photo;
	}
	
	public String getProcessImg(String uuid){
		PALRepositoryModel cplm = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(cplm.getMethodId());
		if(methodModel == null || methodModel.isFolder()){
			return "../apps/com.evvalio.apps.coe.pal/img/method/default_folder.png";
		}
		String photo="../apps/com.evvalio.apps.coe.pal/img/method/default.png";	
		// 获取流程定义ID
		String processDefId = queryBpmsProcessDefIdByPalId(uuid, true);
		if (UtilString.isEmpty(processDefId)) {
			// 检查图片是否已生成
			getInstance().checkImage(cplm.getId(), true, false);

			String path = cplm.getFilePath();
			if(!UtilString.isEmpty(path)){
				// 如果生成的图片文件存在，则读取图片文件的字节码，并进行Base64编码
				UtilFile utilFile = new UtilFile(path + "/" + cplm.getId() + ".png");
				if (utilFile.exists()) {
					byte[] base64Bytes = Base64.encode(utilFile.readBytes());
					photo="data:image/png;base64,"+ new String(base64Bytes,StandardCharsets.UTF_8);
				}
			}			
		} else {
			photo= "data:image/png;base64,"+BPMNIO.getBPMNImage(
					((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(),
							 processDefId);
		}
		return photo;
	}
	
	public String getProcessImgPath(String uuid){
		PALRepositoryModel cplm = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(cplm.getMethodId());
		if(methodModel == null || methodModel.isFolder()){
			return "../apps/com.evvalio.apps.coe.pal/img/method/default_folder.png";
		}
		String imageFilePath="";
		// 获取流程定义ID
		String processDefId = queryBpmsProcessDefIdByPalId(uuid, true);
		if (UtilString.isEmpty(processDefId)) {
			// 检查图片是否已生成
			getInstance().checkImage(cplm.getId(), true, false);

			String path = cplm.getFilePath();
			imageFilePath = path + "/"+ cplm.getId() + ".png";
		} else {
			 BPMNIO.getBPMNImage(((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(), processDefId);
			 imageFilePath = BPMNFileUtil.getBPMNFileRealpath(((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(), processDefId)+
					 		processDefId+".png";	 
		}
		return imageFilePath;
	}
	
	public String getProcessDefinition(UserContext uc,String uuid) {
		String define = "";
		// 获取流程定义ID
		String processDefId = queryBpmsProcessDefIdByPalId(uuid, true);
		PALRepositoryModel plModel = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
		 if (UtilString.isEmpty(processDefId)) {
			 //没有enigne则找PAL的
			 if("process.bpmn2".equals(plModel.getMethodId())) {
				 BPMNModel model = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid, 0);
				 if(model == null) {
					 define = CoeDesignerUtil.getTemplateOfDefine(uuid);
				 }else {
					 define = model.getDefinition();
				 }
			 }else {
				 BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(uuid,0);
				 if(model == null) {
					 model = CoeDesignerUtil.createModel(uuid, 0);
					 define = model.getDefinition();
				 }else {
					 define = model.getDefinition();
				 }
			 }
		} else {
			if (uc == null) {
				uc = UserContext.fromUID("admin");
			}
			CoeDesginerAdapter coeAdapter = new CoeDesginerAdapter(uc);
			define = coeAdapter.readDefinition(
					((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(),
							processDefId).toString();
		}
		
		if("process.bpmn2".equals(plModel.getMethodId())) {
			JSONObject definition = JSONObject.parseObject(define);
			
			//填充自定义属性
			JSONObject localAttribute = definition.containsKey("localAttribute") ? definition.getJSONObject("localAttribute"):new JSONObject();
			if(localAttribute.isEmpty()) {
				localAttribute = new JSONObject();
			}
			if(localAttribute.isEmpty()) {
				PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(plModel.getMethodId());
				List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
				
				Map<String,Map<String,Object>> attributeMap = new HashMap<String,Map<String,Object>>();
				if(attributes != null) {
					for (PALMethodAttributeModel AttributeModel : attributes) {
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("id", AttributeModel.getKey());
						map.put("name", AttributeModel.getTitle());
						map.put("key", AttributeModel.getKey());
						map.put("value",AttributeModel.getValue());
						map.put("type", AttributeModel.getType());
						map.put("ref",AttributeModel.getRef());
						map.put("readonly", AttributeModel.getReadonly());
						map.put("groupPath",AttributeModel.getGroupPath());
						map.put("scope", AttributeModel.getScope());
						attributeMap.put(AttributeModel.getKey(), map);
					}
				}
								
	    		//更新自定义属性
				List<PALRepositoryShapeAttributeModel> shapeAttributeList = PALRepositoryShapeAttributeCache.getAttributeListByMethod(plModel.getWsId(), plModel.getMethodId());
				if(shapeAttributeList !=null && shapeAttributeList.size() > 0 ) {
					for (PALRepositoryShapeAttributeModel shapeAttributeModel : shapeAttributeList) {
						String shapeName = shapeAttributeModel.getShapeName();
						String attrId = shapeAttributeModel.getAttrId();
						if(localAttribute.containsKey(shapeName)) {
							 JSONArray array  = localAttribute.getJSONArray(shapeName);
							 Map<String,Object> map = attributeMap.get(attrId);
							 if(map != null) {
								 JSONObject obj = JSONObject.parseObject(JSON.toJSONString(map));

								 array.add(obj);
								 localAttribute.put(shapeName, array);
							 }
						}else {
							JSONArray array = new JSONArray();
							Map<String,Object> map = attributeMap.get(attrId);
							 if(map != null) {
								 JSONObject obj = JSONObject.parseObject(JSON.toJSONString(map));
								 array.add(obj);
								 localAttribute.put(shapeName, array);
							 }
						}
					}
				}
			}
			definition.put("localAttribute", localAttribute);
			definition  = CoeDesignerShapeAPIManager.getInstance().updateShapeDataAttributes(definition, localAttribute);
			define = definition.toString();
		}
		return define;
	}
	
	public List<PALRepositoryModel> queryPalRepositoryModelsByPalId(String uuid){
		return CoeProcessLevelUtil.queryPalRepositoryModelsByPalId(uuid);
	}
	
	public PALRepositoryModel queryPalRepositoryModelByPalId(String uuid){
		return CoeProcessLevelUtil.queryPalRepositoryModelByPalId(uuid);
	}
	
	public String correlateResourceCheck(String uuid) {
		return CoeProcessLevelUtil.correlateResourceCheck(uuid);
	}
	
	public JSONArray getCoePalNoDistributionJSON() {
		return getCoePalNoDistributionJSONByVersionId(null);
	}
	
	public JSONArray getCoePalNoDistributionJSONByVersionId(String versionId) {
		return CoeProcessLevelUtil.getCoePalNoDistributionJSONByVersionId(versionId);
	}
	
	public int coePalNoDistributionInsert(JSONObject object) {
		return CoeProcessLevelUtil.coePalNoDistributionInsert(object);
	}
	
	public String queryBpmsProcessDefIdByPalId(String uuid,boolean checkBpmsExist) {
		return CoeProcessLevelUtil.queryBpmsProcessDefIdByPalId(uuid,checkBpmsExist);
	}
	
	public boolean isCorrelateBpms(String uuid,boolean checkBpmsExist) {
		return CoeProcessLevelUtil.isCorrelateBpms(uuid,checkBpmsExist);
	}
	
	public String queryPlIdByPlAwsId(String plAwsId) {
		CoeProcessLevelCorrelateModel model = CoeProcessLevelUtil.queryCorrelateModelyPlAwsId(plAwsId);
		if(model != null) {
			return model.getPlId();
		}
		return null;
	}
	
	//查询流程打开权限，关联的流程中只要有一个显示关联即返回false
	public boolean BpmUpdateGroup(List<String> processVerIds) {
		//前提条件是PAL可以管理此对象
		if(CoeProcessLevelUtil.isPalManage()) {
			if(processVerIds == null || processVerIds.size() == 0) {
				return true;
			}
			for (String verId : processVerIds) {
				List<CoeProcessLevelCorrelateModel> list = CoeProcessLevelUtil.queryCorrelateModelsyPlAwsId(verId);
				if(list == null){
					continue;
				}
				for (CoeProcessLevelCorrelateModel model : list) {
					if(model.isCorrelate() && model.getCorrelateType() == 1 && "show".equals(model.getExt1())) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	//查询显示关联的bpm流程
	public List<String> getShowBpmProcessList(String processVerId) {
		if(CoeProcessLevelUtil.isPalManage()) {
			if(UtilString.isEmpty(processVerId)) {
				return null;
			}
			List<CoeProcessLevelCorrelateModel> list = CoeProcessLevelUtil.queryCorrelateModelsyPlAwsId(processVerId);
			if(list == null || list.size() == 0) {
				return null;
			}
			List<String> result = new ArrayList<>();
			for (CoeProcessLevelCorrelateModel model : list) {
				if(model.isCorrelate() && model.getCorrelateType() == 1 && "show".equals(model.getExt1())) {
					result.add(model.getPlAwsId());
				}
			}
			return result;
		}
		return null;
	}
	
	//true 结构不允许编辑
	public boolean isLockStructure(String processDefId) {
		String plId = queryPlIdByPlAwsId(processDefId);
		if(UtilString.isEmpty(plId)) {
			return false;
		}
		CoeProcessLevelCorrelateModel model = (CoeProcessLevelCorrelateModel)CoeProcessLevelCorrelateCache.getCache().get(plId);
		if(model == null) {
			return false;
		}
		
		if(!CoeProcessLevelUtil.isBpmProcessEdit()) {
			return model.isCorrelate();
		}
		return false;
	}
	
	public boolean isShowBpmProcess(String processDefId) {
		if(!CoeProcessLevelUtil.isPalManage()) {
			return true;
		}
		String plId = queryPlIdByPlAwsId(processDefId);
		if(UtilString.isEmpty(plId)) {
			return true;
		}
		CoeProcessLevelCorrelateModel model = (CoeProcessLevelCorrelateModel)CoeProcessLevelCorrelateCache.getCache().get(plId);
		if(model == null) {
			return true;
		}
		return model.isCorrelate() && model.getCorrelateType() == 1 && "show".equals(model.getExt1());
	}
	
	private static class Inner{
		private static final PALRepositoryQueryAPIManager instance = new PALRepositoryQueryAPIManager();
	}
	
	private class ComparatorLevel implements Comparator<PALRepositoryModelImpl>{

		@Override
		public int compare(PALRepositoryModelImpl o1, PALRepositoryModelImpl o2) {
			Integer level1 = o1.getLevel();
			Integer level2 = o2.getLevel();
			int result = level1.compareTo(level2);
			o2.setParentId(o1.getId());
			o1.setPublish(true);
			return result;
		}
		
	}
	private class Comparator1 implements Comparator<PALRepositoryModel>{

		@Override
		public int compare(PALRepositoryModel o1,PALRepositoryModel o2) {
			Integer level1 = o1.getLevel();
			Integer level2 = o2.getLevel();
			int result = level1.compareTo(level2);
			if(result == 0){
				Integer index1 = o1.getOrderIndex();
				Integer index2 = o2.getOrderIndex();
				result = index1.compareTo(index2);
			}
			return result;
		}
		
	}
	
	public static JSONArray getPalRepositoryMoreAttrConfig(String wsId,String methodId,String type,String shapeName){
		return CoeProcessLevelUtil.getPalRepositoryMoreAttrConfig(wsId, methodId,type,shapeName);
	}
	
}
