package com.evvalio.apps.coe.pal.pal.repository.designer.web;

import com.evvalio.apps.coe.pal.pal.comment.dao.PALComment;
import com.evvalio.apps.coe.pal.pal.comment.model.PALCommentModel;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.method.util.PALMethodUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryRemoveCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeConfigCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BPMNModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.Img2Pdf;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeConfigModel;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUserDaoFactory;
import com.evvalio.apps.coe.pal.team.user.model.CoeUserModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bpmn.modeler.util.draw.ChartGraphics;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoeDesignerWeb extends ActionWeb{
    private final UserContext _uc;

    /**
     * 流程图PDF下载
     * @param ids
     * @return
     */
    public String downloadProcessPdf(String ids) {
        if (UtilString.isEmpty(ids)) {
            throw new AWSException("参数不能为空");
        }
        Set<String> removeIds = new HashSet<String>();
        List<PALRepositoryModel> list = new ArrayList<>();
        String[] idArr = ids.split(",");
        for (String id : idArr) {
            if (UtilString.isEmpty(id)) {
                continue;
            }
            PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
            PALRepositoryModel removeModel = (PALRepositoryModel) PALRepositoryRemoveCache.getCache().get(id);
            if (plModel == null && removeModel == null) {
                SDK.getLogAPI().consoleInfo("[流程图片PDF下载]未找到流程文件,id:" + id);
                continue;
            }
            if (plModel == null) {
                plModel = removeModel;
                removeIds.add(plModel.getId());
            }
            list.add(plModel);
        }

        int index = 1;
        String appId = "com.evvalio.apps.coe.pal";
        String repositoryName = "tmp";
        String groupValue = "processImgs";
        String fileValue = UUIDGener.getUUID();
        Map<String, String> titleMap = new HashMap<>();
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile(appId, repositoryName);
        DCContext dc = new DCContext(_uc, dcProfile, appId, groupValue, fileValue);
        UtilFile fileDir  = new UtilFile(dc.getPath());
        fileDir.mkdirs();
        String title = "default";
        for (PALRepositoryModel model : list) {
            BPMNModel bpmnDefineModel = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(model.getId(), 0);
            if (bpmnDefineModel == null) {
                bpmnDefineModel = CoeDesignerUtil.createBPMNModel(model.getId(), 0);
                bpmnDefineModel.setCreateHistory(false);
            }
            ChartGraphics brush = new ChartGraphics();
            byte[] desginerImg = null;
            try {
                desginerImg = brush.draw(bpmnDefineModel.getDefinition(), null, null);
                if (desginerImg.length > 0) {
                    UtilFile uf = new UtilFile(fileDir + File.separator + (index + ".png"));
                    uf.write(desginerImg);
                    title = model.getName() + "_V" + model.getVersion();
                    SDK.getLogAPI().consoleInfo("【流程PDF下载】创建流程图片【成功】【" + title + "】【uuid="+model.getId()+"】");
                    titleMap.put(index + ".png", title);
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                SDK.getLogAPI().consoleInfo("【流程PDF下载】创建流程图片【失败】【"+ model.getName() +"】【uuid="+model.getId()+"】");
            }
        }

        // PDF生成
        String pdfFileValue = "pdf";
        DCContext pdfDc =  new DCContext(_uc, dcProfile, appId, groupValue, pdfFileValue);
        UtilFile pdfDir = new UtilFile(pdfDc.getPath());
        if (!pdfDir.exists()) {
            pdfDir.mkdirs();
        }
        String pdfSuffix = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String pdfName =  title + ".pdf";

        File pdfFile = new File(pdfDir.getPath() + File.separator + pdfName);
        Img2Pdf.createPdf(titleMap, pdfFile, fileDir, _uc.getUserName(), pdfName, "流程图", _uc.getUserName());
        SDK.getLogAPI().consoleInfo("创建流程图PDF,图片文件夹名称【"+fileValue+"】,PDF名称【" + pdfName + "】");
        UtilFile.removeFile(fileDir);

        DCContext pdfContext = new DCContext(_uc, dcProfile, appId, groupValue, pdfFileValue, pdfName);
        pdfContext.setSession(_uc);
        return pdfContext.getDownloadURL() + "&isInline=false";
    }

    /**
     * 锁定或解锁流程
     * @param uuid
     * @param optype
     * @return
     */
    public String lockOrUnlockProcess(String uuid, String optype){
        ResponseObject rs = ResponseObject.newOkResponse();
        PALRepository dao = new PALRepository();
        PALRepositoryModel model = dao.getInstance(uuid);
        if (model != null) {
            String lockuser = model.getLockUser();
            if(UtilString.isEmpty(lockuser) || lockuser.equals(this.getContext().getUID())) {
                lockuser = "";
                if("lockpro".equals(optype)){
                    lockuser = this.getContext().getUID();
                }
                try {
                    dao.updateLockUser(uuid, lockuser, _uc.getUID());
                    rs.ok();
                } catch (Exception e) {
                    rs.msg("锁定失败");
                }
            }else{
                rs.err();
            }
        }
        return rs.toString();
    }


    /**
     * 检查流程是否锁定
     * @param uuid
     * @return
     */
    public String checkProcessLockState(String uuid){
        ResponseObject rs = ResponseObject.newOkResponse();
        if(!UtilString.isEmpty(uuid) && uuid.contains("obj_")){
            rs.put("lockUser", "");
            rs.put("canSave",true);
        } else {
            boolean canSave = true;

            PALRepository dao = new PALRepository();
            PALRepositoryModel model = dao.getInstance(uuid);

            String lockUser = "";

            if (model != null) {
                lockUser = model.getLockUser();
                UserModel user = SDK.getORGAPI().getUser(lockUser);
                if (UtilString.isNotEmpty(lockUser) && user != null && !user.isClosed() && !_uc.getUID().equals(lockUser)) {
                    canSave = false;
                    lockUser = user.getUserName();
                }
                rs.put("lockUser", lockUser);
                rs.put("canSave", canSave);
            } else {
                rs = ResponseObject.newErrResponse("文件已被删除");
            }
        }
        return rs.toString();
    }


    public String getShape(String uuid,String methodId,String categories,String wsId){
        String shapes = getSchema(uuid, methodId,categories);
        Map<String,String> map = Maps.newHashMap();
        map.put("shapes",shapes);
        List<String> cateList = PALMethodUtil.distinct(categories);
        int len = 0;
        StringBuffer methodIds = new StringBuffer();
        for(String cate : cateList){
            List<PALRepositoryShapeConfigModel> shapeConfigs = PALRepositoryShapeConfigCache.getShapeConfigListByMethodId(wsId,cate);
            JSONObject object = new JSONObject();
            for(PALRepositoryShapeConfigModel model : shapeConfigs){
                if(object.containsKey(model.getShapeId())){
                    JSONArray array = object.getJSONArray(model.getShapeId());
                    array.add(JSON.parseObject(model.getAttribute()));
                }else{
                    JSONArray configArray = new JSONArray();
                    configArray.add(JSON.parseObject(model.getAttribute()));
                    object.put(model.getShapeId(),configArray);
                }
            }
            map.put(cate,JSON.toJSONString(object));
            len++;
            if(len == cateList.size()){
                methodIds.append(cate);
                break;
            }
            methodIds.append(cate).append(",");
        }
        PALMethodUtil.saveCustom(methodId,uuid,methodIds.toString());
        return JSON.toJSONString(map);
    }


    /**
     * 获取流程图所需的形状定义
     * @param uuid
     * @param methodId 方法论ID
     * @return
     */
    public String getSchema(String uuid,String methodId,String categories){
        StringBuffer shapes = new StringBuffer();
        List<String> cateList = PALMethodUtil.distinct(categories);
        CoeUserModel userModel = (CoeUserModel) CoeUserDaoFactory.createUser().getInstanceByUserId(_uc.getUID());
        boolean isAdmin = userModel != null && userModel.getIsAdmin() == 1;
        PALMethodModel mModel = PALMethodCache.getPALMethodModelById(methodId);
        AppAPI appApi = SDK.getAppAPI();
        String isCustomDefine = appApi.getProperty("com.evvalio.apps.coe.pal", "CUSTOM_DEFINE_SCHEMA");

        if(mModel != null){
            String schema = mModel.getSchema();
            if("0".equals(isCustomDefine)){
                shapes.append(schema).append("\r\n");
            }else{
                shapes.append(schema).append("\r\n");
                if (mModel.getCustomSchema() != null) {
                    shapes.append(mModel.getCustomSchema()).append("\r\n");
                }
            }
        }

        for(String cate : cateList){
            if("basic".equals(cate)){
                shapes.append(PALMethodCache.getBasicTpl()).append("\r\n");
                continue;
            }

            PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(cate);
            if(methodModel == null){
                continue;
            }

            String schema = methodModel.getSchema();
            if("0".equals(isCustomDefine)){
                shapes.append(methodModel.getSchema()).append("\r\n");
            }else{
                if(isAdmin){
                    shapes.append(methodModel.getSchema()).append("\r\n");
                }else{
                    shapes.append(schema.substring(0,schema.indexOf("Schema.addShape"))).append("\r\n");
                }
                if (methodModel.getCustomSchema() != null) {
                    shapes.append(methodModel.getCustomSchema()).append("\r\n");
                }
            }
        }
        return shapes.toString();
    }



    /**
     * 获取流程层级结构左侧树的链接
     * @param wsid 由页面传递过来的值
     * @return
     */
    public String getDesignerLinkTree(String wsid,String teamId,String palId){
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        JSONArray expendIds = new JSONArray();

        if(teamId != null && !"".equals(teamId)){
            macroLibraries.put("treeData",PALRepositoryQueryAPIManager.getInstance().getPermPalRepositoryTreeData(_uc,wsid,teamId,"isUsed"));
        }else{
            macroLibraries.put("treeData",PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeRootData(_uc,wsid,"","isUsed"));

            PALRepository dao = new PALRepository();

            if(palId != null && !"".equals(palId)){
                List<PALRepositoryModel> parentModels = new ArrayList<>();
                PALRepositoryModel pModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
                while(pModel != null){
                    if(pModel.getParentId().length() == 36){
                        parentModels.add(pModel);
                        List<PALRepositoryModel> pModels = dao.getRepositoryByVersionId(pModel.getParentId());
                        pModel = (pModels != null && pModels.size()>0)?pModels.get(0):null;
                        if(pModel != null){
                            expendIds.add(0,pModel.getId());
                        }
                    }else{
                        expendIds.add(0,pModel.getParentId());
                        pModel = null;
                    }
                }
            }
        }

        macroLibraries.put("expendIds",expendIds);
        macroLibraries.put("sid",_uc.getSessionId());
        macroLibraries.put("wsid",wsid);

        macroLibraries.put("teamId",teamId);
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal","pal.pl.repository.designer.link.tree.htm",macroLibraries);
    }

    /**
     * 右侧测边栏流程层级按关键字查询功能
     * @param seachName
     * @return
     */
    public String getDesignerLinkTreeSearchByName(String seachName,String wsid){
        PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        List<PALRepositoryModel> coeProcessLevels = coeProcessLevel.getCoeProcessLevelByName(seachName, wsid, null);
        int length = coeProcessLevels.size();
        JSONArray jsonArr = new JSONArray();
        for (int i = 0; i < length; i++) {
            PALRepositoryModel model = coeProcessLevels.get(i);
            JSONObject json = new JSONObject();
            json.put("id", model.getId());
            jsonArr.add(json);
        }
        ResponseObject resp = null;
        JSONObject data = new JSONObject();
        data.put("jsonArr", jsonArr);
        resp = ResponseObject.newOkResponse();
        resp.setData(data);
        return resp.toString();
    }

    /**
     * 评论查询
     * @param repositoryId
     * @return
     */
    public String getPALCommentList(String repositoryId,String openAppType){
        JSONArray result = new JSONArray();
        PALComment dao = new PALComment();
        List<PALCommentModel> list = dao.getCommentList(repositoryId, "-1",openAppType);
        if (list != null) {
            for (PALCommentModel model : list) {
                JSONObject object = new JSONObject();
                UserModel userModel = (UserModel) UserCache.getCache().get(model.getUserId());
                object.put("id",model.getId());
                object.put("userId",userModel.getUID());
                object.put("userName",userModel.getUserName());
                object.put("userPhoto",SDK.getPortalAPI().getUserPhoto(_uc,userModel.getUID()));
                object.put("departmentName",((DepartmentModel) DepartmentCache.getCache().get(userModel.getDepartmentId())).getName());
                object.put("userComment",model.getUserComment());
                object.put("commentDate",model.getCommentDate());

                List<PALCommentModel> replyList = dao.getCommentList(repositoryId, model.getId(),null);
                if (replyList != null) {
                    JSONArray replyArray = new JSONArray();
                    for (PALCommentModel replyModel : replyList) {
                        JSONObject replyObject = new JSONObject();
                        replyObject.put("userId",replyModel.getUserId());
                        UserModel replyUserModel = (UserModel) UserCache.getCache().get(replyModel.getUserId());
                        replyObject.put("userName",replyUserModel.getUserName());
                        replyObject.put("userPhoto",SDK.getPortalAPI().getUserPhoto(_uc,replyUserModel.getUID()));

                        replyObject.put("userComment",replyModel.getUserComment());
                        replyObject.put("commentDate",replyModel.getCommentDate());

                        replyArray.add(replyObject);
                    }

                    object.put("replyNum",replyArray.size());
                    object.put("replyArray",replyArray);
                }else {
                    object.put("replyNum",0);
                }

                result.add(object);
            }
        }
        ResponseObject ro = ResponseObject.newOkResponse(result.toString());
        return ro.toString();
    }
}
