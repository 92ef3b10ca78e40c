package com.evvalio.apps.coe.pal.pal.repository.designer.web;

import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelCorrelateDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.adapter.CoeDesginerAdapter;
import com.evvalio.apps.coe.pal.pal.repository.designer.io.file.helper.CoeFile;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BPMNModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.manager.DesignerRelationShapeCacheManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.apps.coe.pal.util.JsonUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.ProcessBPMNDesignerWeb;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.bpmn.modeler.util.BPMNErrorUtil;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.BPMNDefException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoeDesignerWeb extends ActionWeb {

    private final UserContext _uc;
    public String designerMessage(String type,String uuid, int ver, String messages,String teamId,String lockUser) {
        int check =JsonUtil.checkJsonArray(messages);
        String imgPath="";
        if(check<0){
            return "-1";
        }
        BaseModel definModel = null;
        if(type.equals("bpmn")){
            definModel = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid, 0);
        }else{
            definModel = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
        }

        if(definModel == null) {
            if (type.equals("bpmn")) {
                definModel = CoeDesignerUtil.createBPMNModel(uuid, ver);
            } else {
                definModel = CoeDesignerUtil.createModel(uuid, ver);
            }
            //首次创建时保存一份历史
                definModel.setCreateHistory(true);
                definModel.setUpdateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        }else{
            definModel.setCreateHistory(false);
        }
        BaseModel baseModel = definModel;

        CoeDesignerUtil.resetBaseModelOfMsgAction(baseModel, messages);
        //更新文件
        if(type.equals("bpmn")){
            CoeDesignerAPIManager.getInstance().storeDefinitionOfBpmn((BPMNModel) baseModel);
        }else{
            CoeDesignerAPIManager.getInstance().storeDefinition(baseModel);
        }

        Timestamp modifyDate = new Timestamp(System.currentTimeMillis());
        PALRepositoryModelImpl repositoryModel  = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(uuid);
        Timestamp lastModifyDate = repositoryModel.getModifyDate();
        repositoryModel.setModifyDate(modifyDate);
        repositoryModel.setModifyUser(_uc.getUID());
        PALRepository repositoryDao = new PALRepository();
        repositoryModel.setLockUser(lockUser);
        repositoryDao.update(repositoryModel);

        //更新时间超过3天的需要动态信息
        if(teamId!=null && !"".equals(teamId) && (modifyDate.getTime() - lastModifyDate.getTime() > 3*24*60*60*1000) ){


            AppAPI appAPI = SDK.getAppAPI();
            if(appAPI.isActive("com.evvalio.apps.network"))
            {
                String aslp = "";
                Map<String,Object> params = new HashMap<String,Object>();
                params.put("sid",_uc.getSessionId());
                params.put("sourceAppId","com.evvalio.apps.coe.teamwork");
                aslp = "aslp://com.evvalio.apps.network/createStream";
                SimpleDateFormat m_format =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                params.put("message",_uc.getUserName()+"在 "+m_format.format(modifyDate)+" 修改了流程 "+repositoryModel.getName());
                params.put("teamId",teamId);
                appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.coe.teamwork"), aslp, params);
            }
        }

        return imgPath;
    }


    /**
     * 创建CoE关联的新版本流程（业务关联）
     * @param uuid
     * @param processDefId
     * @param correlateType 为1时版本号取同版本下最大版本号加一
     * @return
     */
    public String createNewCorrelateProcessVersion(String uuid,String processDefId,int correlateType){
        ResponseObject ro = ResponseObject.newOkResponse();
        PALRepositoryModelImpl lastplModel = (PALRepositoryModelImpl) CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
        //新版流程映射关系表
        String newUUID = UUIDGener.getUUID();
        ProcessDefinition processDef = (ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId);
        CoeProcessLevelCorrelateModel cModel = new CoeProcessLevelCorrelateModel();
		cModel.setWsId(lastplModel.getWsId());
		cModel.setPlId(newUUID);
        cModel.setPlVersionId(lastplModel.getVersionId());
		cModel.setPlAwsId(processDef.getId());
		cModel.setPlAwsVersionid(processDef.getVersionId());
		cModel.setCorrelateType(correlateType);
		cModel.setCorrelate(true);
		if(!CoeProcessLevelUtil.isPalManage() && correlateType ==1 ){
            cModel.setExt1("hidden");
        }

		try {
			new CoeProcessLevelCorrelateDao().insert(cModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
        String srcPath="";
        String targetPath="";
        String oldUUID =lastplModel.getId();

        lastplModel.setId(newUUID);
        //需要找到最大的版本号
        if(correlateType == 1) {
            List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(lastplModel.getVersionId());
            double maxVer = 0;
            for (PALRepositoryModel model : list) {
                maxVer = model.getVersion() > maxVer ? model.getVersion() : maxVer;
            }
            lastplModel.setVersion(maxVer + 1);
        }else{
            lastplModel.setVersion(processDef.getVersionNo());
        }
        lastplModel.setHistoryMaxVersion(""+processDef.getHistoryMaxVersion());
        lastplModel.setUse(false);
        srcPath = lastplModel.getFilePath();
        if(!"".equals(srcPath) && srcPath!=null){
            targetPath = srcPath.replace(uuid, lastplModel.getId());

        }
        lastplModel.setFilePath(targetPath);
        lastplModel.setPublish(false);
        lastplModel.setStop(false);
        lastplModel.setApproval(false);
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        String uid = _uc.getUID();
        lastplModel.setCreateUser(uid);
        lastplModel.setCreateDate(nowTime);
        lastplModel.setModifyUser(uid);
        lastplModel.setModifyDate(nowTime);
        int store=0;
        try {
            store = CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(lastplModel);
        }catch (Exception e){
            e.printStackTrace();
            ro = ResponseObject.newWarnResponse("创建失败，"+e.getMessage());
            return ro.toString();
        }
        if(store==1){
            CoeFile fileUtil = new CoeFile();
            fileUtil.copyDefaultVersion(srcPath,uuid ,targetPath, lastplModel.getId());

            Map<String,String>  mapNewUUID = new HashMap<>();
            String define="";
            CoeDesginerAdapter coeAdapter = new CoeDesginerAdapter(_uc);
            //从流程定义中获取带属性的形状id
            define = coeAdapter.readDefinition(((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getAppId(), processDefId).toString();
            JSONObject definition = JSONObject.parseObject(define);
            JSONObject elements = definition.getJSONObject("elements");
            Iterator<String> ite = elements.keySet().iterator();
            while (ite.hasNext()) {
                String key = ite.next();
                JSONObject shape = elements.getJSONObject(key);
                String name = shape.getString("name");
                if("linker".equals(name)){
                    continue;
                }
                Object dataAttributes = shape.get("dataAttributes");
                if(dataAttributes!=null){
                    String oldIdT = shape.getString("id");
                    mapNewUUID.put(oldIdT, oldIdT);
                }
            }

            String property =CoePropertyUtil.getPropertyValue(oldUUID+"_attr");
            if(!UtilString.isEmpty(property)){
                CoePropertyUtil.createProperty(newUUID+"_attr",property);
            }

            CoeProcessLevelUtil.copyRepositoryProperty( (PALRepositoryModel)PALRepositoryCache.getCache().get(oldUUID), (PALRepositoryModel)PALRepositoryCache.getCache().get(newUUID),mapNewUUID,_uc);
            ro = ResponseObject.newOkResponse("创建成功");
            JSONObject obj = new JSONObject();
            ro.put("newObj", obj);
            ro.put("uuid", lastplModel.getId());
        }else{
            ro = ResponseObject.newWarnResponse("创建失败");
        }
        return ro.toString();
    }

    public String definitionOfBpmnSave(String uuid,int ver,String appId, String processDefId, String op, String define, String drawMessage) {

        ResponseObject responseObject = ResponseObject.newOkResponse().msg("");
        String rs = "";
        /**
         * define 进行校验
         */
        String validateResult = "";
        validateResult = bpmnValidate(appId, processDefId, define);

        JSONObject validate = JSONObject.parseObject(validateResult);
        String status = validate.getJSONObject("data").getString("result");

        if (!"success".equals(status)) {
            return validateResult;
        }


        if (!UtilString.isEmpty(processDefId)) {
            CoeDesginerAdapter coeAdapter = new CoeDesginerAdapter(_uc);
            try {
                //新建版本取同一个版本下最大版本号
                if(op.contains("newversion")){
                    String [] array= op.split("\\|");
                    String versionId = array[1];
                    List<ProcessDefinition> list = ProcessDefCache.getInstance().getListOfProcessVersion(appId, versionId);
                    int processVer=0;
                    for(ProcessDefinition definition:list){
                        if(definition.getVersionNo()>processVer){
                            processVer= definition.getVersionNo();
                        }
                    }
                    op = "newversion|"+versionId+"|"+processVer;
                }
                rs = coeAdapter.storeDefinition(appId,processDefId, op, define,drawMessage);
                JSONObject rsJson = JSONObject.parseObject(rs);
                //保存成功同步流程
                if("success".equals(rsJson.getString("result")) && op.contains("newversion")) {
                    CoeProcessLevelCorrelateModel cModel = (CoeProcessLevelCorrelateModel) CoeProcessLevelCorrelateCache.getCache().get(uuid);
                    if(cModel!=null && cModel.isCorrelate()) {
                        createNewCorrelateProcessVersion(uuid,rsJson.getString("processDefId"),cModel.getCorrelateType());
                    }
                }
                responseObject.setData(rsJson);
            } catch (BPMNDefException e) {
                e.printStackTrace();
                responseObject.err();
                responseObject.setData(JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(e)));
                return responseObject.toString();
            }
            return responseObject.toString();
        } else {
            return validateResult;
        }
    }

    /**
     * 收到的是bpmn文件标准格式的数据，需要对格式进行校验
     * 用户根据错误信息进行修改，要返回给设计器一个校验结果的json字符串
     *
     * @param appId
     * @param processDefId
     * @param define
     * @return
     */
    public String bpmnValidate(String appId, String processDefId, String define) {
        ResponseObject responseObject = ResponseObject.newOkResponse().msg("您的文件校验成功");
        String result = "";
        try {
            result = BPMNIO.validateBPMNFile(getContext(), appId, processDefId, define);
            responseObject.setData(JSONObject.parseObject(result));
            return responseObject.toString();
        } catch (BPMNDefException e) {
            e.printStackTrace();
            responseObject.err("您的文件校验失败，请查看右侧校验信息列表");
            //对 e 进行解析，拿到标准的json字符串
            responseObject.setData(JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(e)));
            return responseObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            responseObject.err("您的文件校验失败，请查看右侧校验信息列表");
            //对 e 进行解析，拿到标准的json字符串
            responseObject.setData(JSONObject.parseObject(BPMNErrorUtil.getErrorJSON(e)));
            return responseObject.toString();
        }
    }
    //pal 返回历史版本
    public JSONArray getHistoryDataJson(String uuid) {
        JSONArray historyJson = new JSONArray();
        PALRepositoryModel plModel = null;
        plModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
        if(!"".equals(plModel.getFilePath())){
            CoeFile jsonUtil = new CoeFile();
            historyJson = jsonUtil.getHistoryJsonData(plModel.getFilePath());
        }
        return historyJson;
    }
    //查询历史
    public String historyVersions(String type, String appId, String uuid, String processDefId) {
        if ("bpmn".equals(type)) {
        }
        if (!"".equals(processDefId)) {
            CoeDesginerAdapter coeAdapter = new CoeDesginerAdapter(_uc);
            return coeAdapter.readDesignerHistory(appId, processDefId);
        }else{
            JSONObject json = new JSONObject();
            JSONArray versions = getHistoryDataJson(uuid);
            JSONObject users = new JSONObject();
            UserModel model = UserCache.getModel(getContext().getUID());
            users.put(getContext().getUID(), model.getUserName());
            json.put("users", users);
            json.put("versions", versions);
            ResponseObject ro = ResponseObject.newOkResponse();
            ro.setData(json);
            return ro.toString();
        }
    }
    //获取版本数据
    public String getDefine(String type,String appId, String uuid, String processDefId, int ver) {
        String define="{}";
        BaseModel model = null;
        if (!"".equals(processDefId)) {
            CoeDesginerAdapter coeAdapter = new CoeDesginerAdapter(_uc);
            define = coeAdapter.readDefinition(appId, processDefId, ver);
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.setData(JSONObject.parseObject(define));
            return responseObject.toString();
        }else{
            if("bpmn".equals(type)){
                model = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid, ver);
            }else{
                model =CoeDesignerAPIManager.getInstance().getDefinition(uuid, ver);
            }
            if(model!=null){
                define = model.getDefinition();
            }
            ResponseObject responseObject = ResponseObject.newOkResponse();
            responseObject.setData(JSONObject.parseObject(define));
            return responseObject.toString();
        }
    }
    //恢复历史版本
    public String restoreHistoryVersion(String type,String appId, String uuid, String processDefId, int ver) {
        ProcessBPMNDesignerWeb processBPMNDesignerWeb = new ProcessBPMNDesignerWeb(getContext());
        String versionId = ((ProcessDefinition) ProcessDefCache.getInstance().getModel(processDefId)).getVersionId();
        String operateType = "restoreversion|"+versionId+"|"+ver;
        return processBPMNDesignerWeb.restoreVersion(appId,processDefId, operateType);
    }
    
    
    /*****************流程联动规则******************/

    /**
     * 创建旧shapeid，新shapeid 映射关系
     * @param oldModel
     * @param createNewShapeId
     * @return
     */
    private Map<String,String> createShapeIdRelation(PALRepositoryModel oldModel,boolean createNewShapeId){
        Map<String,String> map = new HashMap<>();
        String define="";
        BPMNModel bpmnDefineModel = null;
        BaseModel baseDefineModel = null;
        if(oldModel.getMethodId().equals("process.bpmn2")) {
            bpmnDefineModel = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(oldModel.getId(), 0);

            if (bpmnDefineModel == null) {
                bpmnDefineModel = CoeDesignerUtil.createBPMNModel(oldModel.getId(), 0);
            }
            define = bpmnDefineModel.getDefinition();
        }else{
            baseDefineModel = CoeDesignerAPIManager.getInstance().getDefinition(oldModel.getId(), 0);
            if (baseDefineModel == null) {
                baseDefineModel = CoeDesignerUtil.createModel(oldModel.getId(), 0);
            }
            define = baseDefineModel.getDefinition();
        }

        JSONObject definition = JSONObject.parseObject(define);

        JSONObject elements = definition.getJSONObject("elements");
        Iterator<String> ite = elements.keySet().iterator();
        while(ite.hasNext()){
            String key = ite.next();
            JSONObject shape = elements.getJSONObject(key);
            String name = shape.getString("name");
            if("linker".equals(name)){
                continue;
            }
            Object dataAttributes = shape.get("dataAttributes");
            if(dataAttributes!=null){
                //旧id
                String oldId = shape.getString("id");
                if(createNewShapeId){
                  //新shapeId
                  String id = UUIDGener.getObjectId();
                  map.put(oldId,id);
                }else{
                    map.put(oldId,oldId);
                }
            }
        }
        return map;
    }


    /**
     * 读取流程文件中的shape，替换为新的shapeid并更新shape记录
     * @return 旧shapeid与新shapeid的映射
     */
    private Map<String,String> updateCPShapes(String olduuid,String uuId,String define){
        PALRepositoryModel levelModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuId);
        String filePath = levelModel.getFilePath();
        filePath = filePath + File.separator + levelModel.getId();
        UtilFile utilFile = new UtilFile(filePath);
        String messageJson = utilFile.readStrUTF8();
        if(!UtilString.isEmpty(define)){
            messageJson = define;
        }
        if(messageJson==null || "".equals(messageJson)){
            return new HashMap<>();
        }
        List<JSONObject> list = new ArrayList<>();
        //复制旧的shapeid
        Map<String,String> mapNewUUIDS = new HashMap<>();

        messageJson = ShapeUtil.fileJsonToObject(messageJson,list,mapNewUUIDS);
        if(mapNewUUIDS != null){
            for(Map.Entry<String,String> mapNewUUID:mapNewUUIDS.entrySet()){
                messageJson = messageJson.replace(mapNewUUID.getKey(),mapNewUUID.getValue());
            }
        }

        if((list.size()>0) && updateShapes(list,uuId)){
            utilFile.write(messageJson.getBytes(StandardCharsets.UTF_8));
        }
        //更新映射关系shape表
        //获取关系表
        DesignerRelationShapeCacheManager cache= DesignerRelationShapeCacheManager.getInstance();
        Map<String, Set<JSONObject>> shapeMap = cache.getEventMap();
        messageJson = ShapeUtil.shapeJsonToObject(messageJson,shapeMap,uuId);


        return mapNewUUIDS;
    }


}
