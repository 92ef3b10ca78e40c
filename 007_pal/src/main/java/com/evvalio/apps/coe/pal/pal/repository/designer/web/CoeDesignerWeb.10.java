package com.evvalio.apps.coe.pal.pal.repository.designer.web;
import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeGroupModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelNoCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.io.file.helper.CoeFile;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessRecycleWeb;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.designer.ProcessBPMNDesignerWeb;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CoeDesignerWeb extends ActionWeb {
    private final UserContext _uc;

    //新建PAL（模型）新草稿或新版本
    public String createPalDesignerNewVersion(String wsId, String teamId, String id, boolean isLargeIteration) {
        ResponseObject ro = null;
        //判断该模型是否已关联bpms，如果已关联，那么直接调定义复制逻辑，然后返回新草稿
        boolean isCorrelateBpms = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(id, true);
        if (isCorrelateBpms) {//数据库版本关联
            //查询已关联的BPMS流程定义
            String processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(id, true);
            ProcessDefinition processDefinition = ProcessDefCache.getInstance().get(processDefId);
            ResponseObject.newOkResponse();
            ProcessBPMNDesignerWeb web = new ProcessBPMNDesignerWeb(_uc);
            String appId = processDefinition.getAppId();
            String operateType = "newversion|" + processDefinition.getVersionId() + "|" + processDefinition.getVersionNo();
            //获得流程定义
            JSONObject defineRo = JSONObject.parseObject(web.getDefine(appId, processDefId, operateType, 0));
            if (!"ok".equals(defineRo.getString("result"))) {//获取定义失败
                return ResponseObject.newWarnResponse("创建失败，" + defineRo.getString("msg")).toString();
            }
            JSONObject defData = defineRo.getJSONObject("data");
            JSONObject define = defData;
            //保存复制的流程定义
            JSONObject savePalNewVerRo = JSONObject.parseObject(definitionOfBpmnSave(id, 0, appId, processDefId, operateType, define.toString(), ""));
            if (!"ok".equals(savePalNewVerRo.getString("result"))) {//保存失败
                return ResponseObject.newWarnResponse("创建失败，" + savePalNewVerRo.getString("msg")).toString();
            }
            JSONObject defData2 = savePalNewVerRo.getJSONObject("data");
            String newDefId = defData2.getString("processDefId");
            //根据AWS的uuid，即流程定义的id，查询PAL模型的id，即plId
            JSONObject plIdRo = JSONObject.parseObject(getPLIdByAWSId(newDefId));
            if (!"ok".equals(plIdRo.getString("result"))) {//查询PLId失败
                return ResponseObject.newWarnResponse("创建失败，" + plIdRo.getString("msg")).toString();
            }

            String plId = plIdRo.getJSONObject("data").getString("plId");

            ro = ResponseObject.newOkResponse("创建成功");
            ro.put("uuid", plId);
            if (com.evvalio.sdk.local.SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                CoEOpLogAPI.auditOkOp((UserContext) this._uc, "PAL模型管理", "create", "新建模型新版本");
            }
            return ro.toString();
        }

        double tempVer = 0;
        String srcPath = "";
        String targetPath = "";
        PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        PALRepositoryModelImpl lastplModel = (PALRepositoryModelImpl) coeProcessLevel.getInstance(id);
        String oldUUID = lastplModel.getId();
        lastplModel.setId(UUIDGener.getUUID());
        String newUUID = lastplModel.getId();
        //获取当前模型的最大版本号，根据是否是大迭代来计算最大版本号
        if (isLargeIteration) {
            tempVer = coeProcessLevel.getMaxVersionNum(lastplModel.getVersionId());
        } else {
            tempVer = coeProcessLevel.getMaxVersionNum(lastplModel.getVersionId(), lastplModel.getVersion());
        }
        lastplModel.setHistoryMaxVersion("0"); //创建新版本后，最大使用版本号初始化为0
        lastplModel.setVersion(VersionUtil.increaseVersionNo(tempVer, isLargeIteration));
        lastplModel.setUse(false); //创建新版本后，“正在使用”初始化为false
        srcPath = lastplModel.getFilePath();
        if (!"".equals(srcPath) && srcPath != null) {
            targetPath = srcPath.replace(id, lastplModel.getId());
        }
        lastplModel.setFilePath(targetPath);
        lastplModel.setPublish(false); //发布状态为否
        lastplModel.setStop(false);
        lastplModel.setApproval(false);//创建新版本是当前版本未审批，所以审批状态修改为默认未审批
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        UserContext userContext = super.getContext();
        String uid = userContext.getUID();
        lastplModel.setCreateUser(uid);
        lastplModel.setCreateDate(nowTime);
        lastplModel.setModifyUser(uid);
        lastplModel.setModifyDate(nowTime);
        lastplModel.setSecurityLevel(-1);
        int store = 0;
        try {
            store = CoeProcessLevelDaoFacotory.createCoeProcessLevel().insert(lastplModel);
        } catch (Exception e) {
            e.printStackTrace();
            ro = ResponseObject.newWarnResponse("创建失败，" + e.getMessage());
            return ro.toString();
        }
        if (store == 1) {
            CoeFile fileUtil = new CoeFile();
            fileUtil.copyDefaultVersion(srcPath, id, targetPath, lastplModel.getId());
            Map<String, String> mapNewUUID = createShapeIdRelation((PALRepositoryModel) PALRepositoryCache.getCache().get(oldUUID), false);
            // 2.获取原有自定义属性
            String property = CoePropertyUtil.getPropertyValue(oldUUID + "_attr");
            // 3.为新的模型设置自定义属性
            if (!UtilString.isEmpty(property)) {
                CoePropertyUtil.createProperty(newUUID + "_attr", property);
            }
            // 4.将原模型的属性复制到新版本模型
            CoeProcessLevelUtil.copyRepositoryProperty((PALRepositoryModel) PALRepositoryCache.getCache().get(oldUUID), (PALRepositoryModel) PALRepositoryCache.getCache().get(newUUID), mapNewUUID, _uc);
            ro = ResponseObject.newOkResponse("创建成功");
            ro.put("uuid", lastplModel.getId());
            if (com.evvalio.sdk.local.SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                CoEOpLogAPI.auditOkOp((UserContext) this._uc, "PAL模型管理", "create", "新建模型新版本");
            }
        } else {
            ro = ResponseObject.newWarnResponse("创建失败");
        }

        return ro.toString();
    }

    //删除pal（模型）版本
    //逻辑删除，插入回收站
    public String deletePalDesignerVersion(String wsId, String teamId, String id) {
        PALRepositoryModel plModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(id);

        List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
        list.add(plModel);

        //插入回收站
        CoeProcessRecycleWeb recycleWeb = new CoeProcessRecycleWeb(_uc);
        boolean insertFlag = recycleWeb.saveRecycleProcesses(plModel, list);
        //调用接口删除对应的pal模型
        ResponseObject ro;
        if (insertFlag) {
            CoeProcessLevelDaoFacotory.createCoeProcessLevel().deletePalRepositoryVersion(id);

            CoeProcessLevelNoCache.getInstance().reloadInBackground(plModel.getWsId());
            ro = ResponseObject.newOkResponse();
            ro.msg("已放入回收站");
            if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                CoEOpLogAPI.auditOkOp((UserContext) this._uc, "PAL模型管理", "delete", "删除模型文件版本");
            }
        } else {
            ro = ResponseObject.newErrResponse();
            ro.msg("删除失败");
        }
        return ro.toString();
    }

    //修改pal（模型）版本：更新模型的“正在使用”属性
    public String changePalDesignerVersionUse(String wsId, String teamId, String id) {
        int answer = 0;
        PALRepository repository = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        PALRepositoryModel lastPlModel = repository.getInstance(id);
        // 处理其他版本
        //根据versionId更新该模型的各个版本的使用状态为0
        answer = repository.updateStateOfVersionUuid(lastPlModel.getVersionId());
        //更新模型的“正在使用”状态为1
        answer = repository.updateUseStateOfVersionUuid(lastPlModel.getId());
        CoeProcessLevelNoCache.getInstance().reloadInBackground(lastPlModel.getWsId());
        if (answer > 0) {
            ResponseObject ro = ResponseObject.newOkResponse();
            ro.put("id", id);
            return ro.toString();
        } else {
            return ResponseObject.newErrResponse("使用版本更新失败").toString();
        }
    }

    public String getMoreAttritbute(UserContext me, String type, String wsId, String uuid, String processDefId, String shapeName, String category, String defaultCategory) {
        if (UtilString.isEmpty(category)) {
            throw new AWSException("获取更多特性失败，category不允许为空");
        }
        category = category.replace("_", ".");
        if (category.equalsIgnoreCase("bpmn")) {
            category = "process.bpmn2";
        }
        if (shapeName.indexOf("_custom") > -1) {
            shapeName = shapeName.substring(0, shapeName.indexOf("_"));
        }
        String tmpMethodId = "";
        if (StringUtils.isNotEmpty(uuid)) {
            PALRepositoryModel tmpModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
            tmpMethodId = tmpModel.getMethodId();
        }
        List<String> methodList = PALMethodCache.getPALMethodList();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Set<String> setGroup = new HashSet<String>();
        Set<String> setAttributes = new HashSet<String>();
        for (String methodTemp : methodList) {//方法枚举
            List<PALMethodModel> methodIdList = PALMethodCache.getPALMethodModelListByMethod(methodTemp);
            //方法
            for (PALMethodModel methodObj : methodIdList) {
                if (category.equals(methodObj.getId()) || (category.equals("lane") && tmpMethodId.equals(methodObj.getId()))) {
                    String methodId = methodObj.getId();
                    PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(methodId);
                    List<PALMethodAttributeGroupModel> group = palMethodModel.getGroup();
                    Map<String, PALMethodAttributeGroupModel> groupMap = new HashMap<String, PALMethodAttributeGroupModel>();
                    int count = 0;
                    if (group != null) {
                        //分组
                        for (PALMethodAttributeGroupModel groupModel : group) {
                            groupMap.put(groupModel.getName(), groupModel);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("id", groupModel.getName());
                            map.put("name", groupModel.getDesc());
                            map.put("open", false);
                            map.put("iconFont", "&#59208");
                            String parentName = groupModel.getParentName();
                            if (parentName == null || "".equals(parentName.trim())) {
                            } else {
                                map.put("pid", parentName);
                            }
                            if (count == 0) {
                                map.put("open", true);
                            }
                            count++;
                            setGroup.add(groupModel.getName());
                            list.add(map);
                        }
                    }
                    CoeDesignerShapeAPIManager manager = CoeDesignerShapeAPIManager.getInstance();
                    List<PALMethodAttributeModel> attrLists = manager.getAllValidShapeAttributeModels(wsId, methodId);
                    if (attrLists != null) {
                        //属性
                        for (PALMethodAttributeModel attributeModel : attrLists) {
                            String title = attributeModel.getNewTitle();//属性【标题】可更改
                            String groupPath = attributeModel.getGroupPath();
                            PALMethodAttributeGroupModel gm = groupMap.get(groupPath);
                            Map<String, Object> map = new HashMap<String, Object>();
                            String scope = attributeModel.getScope();
                            if (scope.contains(shapeName)) {
                                map.put("id", attributeModel.getKey());
                                map.put("name", title);
                                map.put("iconFont", "&#59101");
                                map.put("pid", gm.getName());
                                map.put("key", attributeModel.getKey());
                                map.put("value", attributeModel.getValue());
                                map.put("type", attributeModel.getType());
                                map.put("ref", attributeModel.getRef());
                                map.put("readonly", attributeModel.getReadonly());
                                map.put("groupPath", attributeModel.getGroupPath());
                                map.put("scope", attributeModel.getScope());
                                setAttributes.add(gm.getName());
                                list.add(map);
                                continue;
                            }
                            if ("*".equals(scope) || scope.contains("*")) {
                                map.put("id", attributeModel.getKey());
                                map.put("name", title);
                                map.put("iconFont", "&#59101");
                                map.put("pid", gm.getName());
                                map.put("key", attributeModel.getKey());
                                map.put("value", attributeModel.getValue());
                                map.put("type", attributeModel.getType());
                                map.put("ref", attributeModel.getRef());
                                map.put("readonly", attributeModel.getReadonly());
                                map.put("groupPath", attributeModel.getGroupPath());
                                map.put("scope", attributeModel.getScope());
                                setAttributes.add(gm.getName());
                                list.add(map);
                            }
                        }
                    }
                }
            }
        }
        setGroup.removeAll(setAttributes);
        List<Map<String, Object>> list1 = new ArrayList<Map<String, Object>>();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (!setGroup.contains(list.get(i).get("id"))) {
                list1.add(list.get(i));
            }
        }

        //泳道获取属性时，如果需要强制补充一些默认的属性，则需要进行配置
        if (category.equals("lane")) {
            String[] attrScopes = com.evvalio.sdk.local.SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "LANE_FORCE_REFRESH_SHAPE_ATTR_SCOPE").split(",");
            if (attrScopes != null && attrScopes.length > 0 && list1 != null && list1.size() > 0) {

                List<Map<String, Object>> list2 = Lists.newArrayList();
                List<Map<String, Object>> list3 = Lists.newArrayList();
                Set<String> pids = Sets.newHashSet();

                for (Map<String, Object> map : list1) {
                    String object = (String) map.get("key");
                    if (object != null) {
                        for (String key : attrScopes) {
                            if (object.equals(key)) {
                                pids.add((String) map.get("pid"));
                                list3.add(map);
                            }
                        }
                    }
                }

                if (pids != null && pids.size() > 0) {
                    for (String pid : pids) {
                        for (Map<String, Object> map : list1) {
                            if (map.get("id").equals(pid)) {
                                list2.add(map);
                            }
                        }
                    }
                }
                list2.addAll(list3);
                list1 = list2;
            }
        }

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        JSONArray jsonarray = JSONArray.parseArray(JSON.toJSONString(list1));
        macroLibraries.put("sid", _uc.getSessionId());
        macroLibraries.put("data", jsonarray);
        //区分属性点开编辑还是从过程设计器直接点编辑，然后获取属性
        macroLibraries.put("attrType", "1");//属性点开，编辑
        String template = "pal.pl.repository.designer.more.attribute.htm";
        List<String> selectIds = Lists.newArrayList();
        if (type.equals("shapeConfigSelect")) {
            template = "pal.pl.manage.shape.config.more.attribute.htm";
            //如果有默认的类型，按默认的方法类型查找已经导入的属性
            if (StringUtils.isEmpty(defaultCategory)) {
                defaultCategory = category;
            }
            List<PALRepositoryShapeAttributeModel> shapeAttributeList = PALRepositoryShapeAttributeCache.getAttributeListByShapeName(wsId, defaultCategory, shapeName);
            if (shapeAttributeList.size() > 0) {
                for (PALRepositoryShapeAttributeModel model : shapeAttributeList) {
                    selectIds.add(model.getAttrId());
                }
            }
            macroLibraries.put("selectIds", JSONArray.parseArray(JSON.toJSONString(selectIds)));
        }
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal",
                template,
                macroLibraries);
    }

}
