package com.evvalio.apps.coe.pal.pal.repository.designer.web;
import com.evvalio.apps.coe.pal.pal.comment.dao.PALComment;
import com.evvalio.apps.coe.pal.pal.comment.model.PALCommentModel;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.util.BPMNFileUtil;
import com.evvalio.bpms.commons.cache.checkout.CheckoutCache;
import com.evvalio.bpms.commons.cache.checkout.model.CheckoutModel;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoeDesignerWeb extends ActionWeb {

	private final UserContext _uc;

	public String savePALComment(String comment, String wsId, String teamId, String repositoryId, String pId, String openAppType) {
		PALComment dao = new PALComment();
		PALRepositoryModel repositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId);
		String streamId = "";
		// post the comment to the team stream when the network app is active
		if (teamId != null && !"".equals(teamId)) {
			AppAPI appAPI = SDK.getAppAPI();
			if (appAPI.isActive("com.evvalio.apps.network")) {
				String aslp = "";
				Map<String, Object> params = new HashMap<>();
				params.put("sid", _uc.getSessionId());
				params.put("sourceAppId", "com.evvalio.apps.coe.teamwork");
				if (pId != null && !"".equals(pId)) {
					aslp = "aslp://com.evvalio.apps.network/replyStream";
					PALCommentModel palCommentModel = (PALCommentModel) dao.queryById(pId);
					params.put("message", comment);
					params.put("streamId", palCommentModel.getStreamId());
					ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.teamwork"), aslp, params);
					if (responseObject != null) {
						streamId = responseObject.get("streamCommentId") == null ? "" : responseObject.get("streamCommentId").toString();
					}
				} else if (openAppType != null && !"".equals(openAppType) && !"0".equals(openAppType)) {
					aslp = "aslp://com.evvalio.apps.network/createStream";
					params.put("message", "\u5728\u6d41\u7a0b " + repositoryModel.getName() + " \u4e2d\u7559\u8a00 " + comment);
					params.put("teamId", teamId);
					ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.teamwork"), aslp, params);
					if (responseObject != null) {
						streamId = responseObject.get("streamId") == null ? "" : responseObject.get("streamId").toString();
					}
				}
			}
		}

		PALCommentModel model = new PALCommentModel();
		model.setId(UUIDGener.getUUID());
		model.setPId(pId == null ? "" : pId);
		model.setStreamId(streamId);
		if (wsId == null || "".equals(wsId)) {
			wsId = ((PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId)).getWsId();
		}
		model.setWsId(wsId);
		model.setTargetType(0);
		model.setTargetId(repositoryId);
		model.setTeamId(teamId == null ? "" : teamId);
		model.setUserId(_uc.getUID());
		model.setUserComment(comment);
		model.setCommentDate(new Timestamp(System.currentTimeMillis()));
		if (openAppType != null && !"".equals(openAppType)) {
			model.setInfoType(1);
		} else {
			model.setInfoType(0);
		}

		int n = dao.insert(model);

		JSONObject object = new JSONObject();
		object.put("id", model.getId());
		object.put("userId", model.getUserId());
		object.put("userName", _uc.getUserName());
		object.put("departmentName", _uc.getDepartmentModel().getName());
		object.put("userPhoto", SDK.getPortalAPI().getUserPhoto(_uc, _uc.getUID()));
		object.put("userComment", comment);
		object.put("commentDate", model.getCommentDate());
		object.put("replyNum", 0);

		ResponseObject ro = ResponseObject.newOkResponse(object.toString());
		if (n != 1) {
			ro = ResponseObject.newErrResponse();
		}

		return ro.toString();
	}

	/**
	 * 保存自定义属性
	 */
    public String saveCOEPALPLCustomSchema(String schema, String methodId, String category){
    	ResponseObject ro = null;
    	String filePath = null;
    	
    	String methodDir = null;
    	if (methodId.equals("process.epc")) {
    		methodDir = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.method.process.epc").getPath() + "method/";
    	} else if (methodId.equals("process.flowchart")) {
    		methodDir = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.method.process.flowchart").getPath() + "method/";
    	}else {
    		methodDir = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.pal").getPath() + "method/";
    	}
    	filePath = methodDir + methodId + "/" + "diagram.schema.custom.tpl";
    	if (!isInsideFolder(methodDir, filePath)) {
    		ro = ResponseObject.newErrResponse();
    		return ro.toString();
    	}
    	UtilFile file = new UtilFile(filePath);
    	if (!file.exists()) {
    		try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				ro = ResponseObject.newErrResponse();
				return ro.toString();
			}
    	}
    	
    	String oldSchemaString = file.readStrUTF8();
    	if(oldSchemaString == null){
    		oldSchemaString = "";
    	}
    	
    	StringBuilder oldSchema = new StringBuilder(oldSchemaString);
    	
    	JSONObject schemaJson = JSONObject.parseObject(schema);
    	String name = schemaJson.getString("name");
    	
    	if(oldSchemaString.indexOf("\"name\":\""+name+"\"")>-1){
    		//修改
    		oldSchemaString = oldSchemaString.replaceAll("\n\r", "");
    		String[] schemas = oldSchemaString.split("Schema.addShape");
    		String[] newSchemas = schemas;
    		for(int i = 0;i<schemas.length;i++){
    			String o = schemas[i];
    			if(o.indexOf("\"name\":\""+name+"\"")>-1){
    				newSchemas[i]="";
    			}
    		}
    		
    		oldSchema = new StringBuilder();
    		for(int i = 0;i<newSchemas.length;i++){
    			if(!"".equals(newSchemas[i])){
    				oldSchema.append("Schema.addShape").append(newSchemas[i]).append("\n\r");
    			}
    		}
    	}
    	
    	schema = schema.replaceAll("\\\\t\\\\n","\t\n").replaceAll("\\\\","");
    	schema = "Schema.addShape("+schema+");\n\r";
    	
    	oldSchema.append(schema);
    	file.write(oldSchema.toString().getBytes(StandardCharsets.UTF_8));

		PALMethodModel palMethodModel = (PALMethodModel) PALMethodCache.getPALMethodModelMap().get(methodId);
		palMethodModel.setCustomSchema(oldSchema.toString());
		PALMethodCache.getPALMethodModelMap().put(methodId, palMethodModel);

    	
    	ro = ResponseObject.newOkResponse(oldSchema.toString());
    	return ro.toString();
    }
    /**
     * 删除自定义属性
     */
    public String removeCOEPALPLCustomSchema(String schemaName,String methodId){
        ResponseObject ro = null;
        String filePath = null;
        
        String methodDir = null;
        if (methodId.equals("process.epc")) {
    		methodDir = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.method.process.epc").getPath() + "method/";
    	} else if (methodId.equals("process.flowchart")) {
    		methodDir = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.method.process.flowchart").getPath() + "method/";
    	}else {
    		methodDir = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.pal").getPath() + "method/";
    	}
        filePath = methodDir + methodId + "/" + "diagram.schema.custom.tpl";
        if (!isInsideFolder(methodDir, filePath)) {
        	ro = ResponseObject.newErrResponse();
        	return ro.toString();
        }
        
        UtilFile file = new UtilFile(filePath);
        if(!file.exists()){
        	ro = ResponseObject.newErrResponse("0");
        	return ro.toString();
        }
        String oldSchemaString = file.readStrUTF8();
    	if(oldSchemaString == null){
    		oldSchemaString = "";
    	}
    	
    	if(oldSchemaString.indexOf("\"name\":\""+schemaName+"\"")>-1){
    		//修改
    		oldSchemaString = oldSchemaString.replaceAll("\n\r", "");
    		String[] schemas = oldSchemaString.split("Schema.addShape");
    		String[] newSchemas = schemas;
    		for(int i = 0;i<schemas.length;i++){
    			String o = schemas[i];
    			if(o.indexOf("\"name\":\""+schemaName+"\"")>-1){
    				newSchemas[i]="";
    			}
    		}
    		
    		StringBuilder oldSchema = new StringBuilder();
    		for(int i = 0;i<newSchemas.length;i++){
    			if(!"".equals(newSchemas[i])){
    				oldSchema.append("Schema.addShape").append(newSchemas[i]).append("\n\r");
    			}
    		}
    		
    		file.write(oldSchema.toString().getBytes(StandardCharsets.UTF_8));

			PALMethodModel palMethodModel = (PALMethodModel) PALMethodCache.getPALMethodModelMap().get(methodId);
			palMethodModel.setCustomSchema(oldSchema.toString());
			PALMethodCache.getPALMethodModelMap().put(methodId, palMethodModel);

    		ro = ResponseObject.newOkResponse();
    		
    	}else{
    		ro = ResponseObject.newErrResponse("1");
    	}
        
        
        return ro.toString();
    }
    
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public String getAttributeSelectOptions(String category){
    	if(category == null || "".equals(category)){
    		ResponseObject ro = ResponseObject.newErrResponse();
        	return ro.toString();
    	}
    	category=category.replace("_", ".");
    	if(category.equalsIgnoreCase("bpmn")){
    		category = "process.bpmn2";
    	}
    	JSONObject result = new JSONObject();
    	
    	List<PALMethodModel> methodModelList = PALMethodCache.getPALMethodModelListByMethod(category.substring(0, category.indexOf(".")));

    		for(PALMethodModel methodModel:methodModelList){
    			if(methodModel.getId().equals(category)){
    				List<PALMethodAttributeModel> attributeModels = methodModel.getAttributes();
    				for(PALMethodAttributeModel attributeModel:attributeModels){
    					if("select".equals(attributeModel.getType())||"select_m".equals(attributeModel.getType())){
    						
    						result.put(attributeModel.getKey(),attributeModel.getRef());
    					}
    				}
    			}
    		}
    	
    	

		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("data", result);
		return ro.toString();
    }

	public String getCheckoutInfo(String uuid) {
		ResponseObject ro = ResponseObject.newOkResponse();
		CheckoutModel model = getCurrentCheckoutInfo(uuid);
		String uid = model == null ? "" : model.getUser();
		ro.put("currentUserId", uid);
		if (!UtilString.isEmpty(uid)) {
			ro.put("currentUserName", SDK.getORGAPI().getUserNames(uid));
		} else {
			ro.put("currentUserName", "");
		}
		if (!UtilString.isEmpty(uid) && !this._uc.getUID().equals(uid)) {
			ro.put("isLocked", true);
		} else {
			ro.put("isLocked", false);
		}
		PALRepository dao = new PALRepository();
		PALRepositoryModel palmodel = dao.getInstance(uuid);
		if (palmodel != null) {
			String lockUser = palmodel.getLockUser();
			if (!UtilString.isEmpty(lockUser) && !lockUser.equals(this._uc.getUID())) {
				ro.put("isLocked", true);
			}
		}
		return ro.toString();
	}

	protected void setCurrentCheckoutRight(String uuid, String uid) {
		CheckoutModel checkoutModel = this.getCurrentCheckoutInfo(uuid);
		if (checkoutModel == null) {
			checkoutModel = new CheckoutModel();
			checkoutModel.setAppId("com.evvalio.apps.coe.pal");
		}
		checkoutModel.setUser(this._uc.getUID());
		checkoutModel.setIp(this._uc.getSessionIp());
		checkoutModel.setTime(new Timestamp(System.currentTimeMillis()));
		CheckoutCache.getCache().put("com.evvalio.apps.coe.pal_designer_" + uuid, checkoutModel);
	}

	protected CheckoutModel getCurrentCheckoutInfo(String uuid) {
		return CheckoutCache.getValue("com.evvalio.apps.coe.pal_designer_" + uuid);
	}

	public String setCheckoutRight(String uuid) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String lockUser = ((PALRepositoryModel) PALRepositoryCache.getCache().get(uuid)).getLockUser();

		if ((UtilString.isEmpty(lockUser)) || (this._uc.getUID().equals(lockUser))) {
			setCurrentCheckoutRight(uuid, this._uc.getUID());
		}
		return ro.toString();
	}

	public String releaseCheckoutRight(String uuid) {
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepositoryModel process = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		if (process != null) {
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(process.getWsId(),
					process.getVersionId());
			for (PALRepositoryModel p : list) {
				CheckoutModel model = getCurrentCheckoutInfo(p.getId());
				if ((model != null) && (model.getUser().equals(this._uc.getUID()))) {
					CheckoutCache.removeValue("com.evvalio.apps.coe.pal_designer_" + p.getId());
				}
			}
		}
		return ro.toString();
	}

	public String updateShapeTextOrDeleteShape(String uuid, String shapeId, String shapeText, int type) {
		ResponseObject ro = ResponseObject.newOkResponse();
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();

		if (type == 1) {
			dao.updateByShapeId(uuid, shapeId, shapeText);
			dao.updateByRelationShapeId(uuid, shapeId, shapeText);
		} else if (type == 2) {
			String[] shapeIds = shapeId.split(",");
			for (String id : shapeIds) {
				if (!UtilString.isEmpty(id)) {
					dao.deleteByShapeId(uuid, id);
				}
			}
		}
		return ro.toString();
	}

	public String getRelationShapDeptName(String deptIds) {
		ResponseObject ro = ResponseObject.newOkResponse();
		if (UtilString.isEmpty(deptIds)) {
			ro.put("deptObjs", new JSONObject());
			return ro.toString();
		}
		JSONObject obj = new JSONObject();
		String[] deptIdArray = deptIds.split(" ");
		int len = deptIdArray.length;
		for (int i = 0; i < len; i++) {
			String deptId = deptIdArray[i];
			DepartmentModel deptModel = SDK.getORGAPI().getDepartmentById(deptId);
			obj.put(deptId, JSONObject.parseObject(JSON.toJSONString(deptModel)));
		}
		ro.put("deptObjs", obj);
		return ro.toString();
	}

	public String getPLIdByAWSId(final String newDefId) {
		ResponseObject ro = ResponseObject.newOkResponse();

		// wait every 200 ms, at most 50 times, until the small process image exists
		long timer = new Date().getTime();
		int count = 0;
		while (true) {
			if (new Date().getTime() > timer) {
				timer = timer + 200;
				count ++;
				if (count <= 50) {
					ProcessDefinition definition = ProcessDefCache.getInstance().get(newDefId);
					String imageFilePath = BPMNFileUtil.getBPMNFileRealpath(definition.getAppId(), newDefId) + newDefId + "_small.png";
					UtilFile utilFile = new UtilFile(imageFilePath);
					if (utilFile.readBytes() == null) {
						continue;
					}
				}
			}else {
				continue;
			}
			String plid = PALRepositoryQueryAPIManager.getInstance().queryPlIdByPlAwsId(newDefId);
			ro.put("plId", plid);
			break;
		}
		return ro.toString();
	}

	public String getShapeSameTexts(String uuid, String shapeId, String shapeText) {
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		String wsId = model.getWsId();
		Set<String> ids = new HashSet<>();
		List<PALRepositoryModel> list = PALRepositoryQueryAPIManager.getInstance().getRepositoryModelByWsid(wsId);
		for (PALRepositoryModel m : list) {
			if ((!"default".equals(m.getMethodId())) && (m.getFilePath() != null) && (!"".equals(m.getFilePath()))) {
				List<Map<String, Object>> list2 = CoeDesignerUtil.getShapeMessageJson2(m.getId());
				if ((list2 != null) && (list2.size() != 0)) {
					for (Map<String, Object> map : list2) {
						if (map == null) {
							continue;
						}
						if ("lane".equals(map.get("category")))
							continue;
						if (("process.flowchart".equals(map.get("category"))) && ("terminator".equals(map.get("type")))) {
							continue;
						}
						if (("process.bpmn2".equals(map.get("category"))) && ("startEvent".equals(map.get("type")))) {
							continue;
						}
						if (("process.bpmn2".equals(map.get("category"))) && ("endEvent".equals(map.get("type")))) {
							continue;
						}

						if (shapeText == null || "".equals(shapeText)) {
							continue;
						}

						if (shapeText.equals(map.get("text"))) {
							ids.add((String) map.get("pid"));
						}
					}
				}
			}
		}
		if (ids.size() > 0) {
			StringBuilder sb = new StringBuilder();
			List<PALRepositoryModel> pList = new ArrayList<>();
			for (String id : ids) {
				pList.add((PALRepositoryModel) PALRepositoryCache.getCache().get(id));
			}
			sb.append("<li>");
			for (PALRepositoryModel pModel : pList) {
				sb.append("<ul>" + pModel.getName() + " V" + pModel.getVersion() + ".0</ul>");
			}
			sb.append("</li>");
			ro.put("result", sb.toString());
		}
		return ro.toString();
	}
	
	public String manageFactorJudgeCorrelateBpms(String processDefId) {
		boolean checkCorrelate = false;
		PALRepositoryQueryAPIManager queryManager = PALRepositoryQueryAPIManager.getInstance();
		String plid = queryManager.queryPlIdByPlAwsId(processDefId);
		if(!UtilString.isEmpty(plid)) {//来自于流程库
			PALRepository palRepository = new PALRepository();
			PALRepositoryModel plModel = palRepository.getInstance(plid);
			if(plModel!=null) {
				checkCorrelate = true;
			}
		}
		if(checkCorrelate) { 
			ResponseObject ro = ResponseObject.newOkResponse("BPM和PAL有关联关系,["+processDefId+"]关联["+plid+"]");
            return ro.toString();
		}else {
			ResponseObject ro = ResponseObject.newErrResponse("BPM和PAL不存在关联关系");
            return ro.toString();
		}
	}
	
}
