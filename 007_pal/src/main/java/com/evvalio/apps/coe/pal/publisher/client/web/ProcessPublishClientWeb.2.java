package com.evvalio.apps.coe.pal.publisher.client.web;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.publisher.client.dao.PublisherClientDao;
import com.evvalio.apps.coe.pal.publisher.conf.PublisherConf;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.skins.AbstPortalSkins;
import com.evvalio.bpms.commons.portal.skins.PortalSkinsInterface;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProcessPublishClientWeb extends AbstPortalSkins implements PortalSkinsInterface {

    private UserContext _uc;

    /**
     * 根据条件查询发布的流程
     *
     * @param modelIds
     * @param filter
     * @param order
     * @param name
     */
    private JSONArray search(String modelIds, String filter, String order, String name) {
        PALRepository dao = new PALRepository();
        List<String> models = dao.searchRepositoryByPublisherPortal(modelIds, filter, order, name);
        List<JSONObject> jsonList = new ArrayList<>();
        for (String id : models) {
            PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
            if (model == null)
                continue;

            boolean isActive = false;//获取 model 的 APP 状名，是否激活，或停用

            if (model != null && !("default".equals(model.getMethodId()))) {
                if (PALMethodCache.getPALMethodModelById(model.getMethodId()) == null) {
                    isActive = false;
                } else {
                    String methodId = PALMethodCache.getPALMethodModelById(model.getMethodId()).getApp().getId();
                    isActive = SDK.getAppAPI().isActive(methodId);
                }
            }
            //取得流程定Id
            String processDefId = "";
            String appId = "";
            if (model != null) {
                appId = CoeProcessLevelUtil.getAppId(model.getId());
                processDefId = CoeProcessLevelUtil.getProcessDefIdByVer(appId, model.getId(), (int) model.getVersion());
            }

            String p = model.getFilePath();
            String imagePath = "../apps/com.evvalio.apps.coe.pal/img/method/default.png";
            if (!(processDefId.equals(""))) {
                //取 BPM 中定义的相关流程图作为缩略图
                imagePath = "data:image/png;base64," + BPMNIO.getBPMNImageThumbnail(CoeProcessLevelUtil.getAppId(model.getId()), processDefId);
            } else if (!("".equals(p))) {
                UtilFile utilFile = new UtilFile(p + "/" + model.getId() + ".small.png");
                if (utilFile.exists()) {
                    byte[] base64Bytes = Base64.encode(utilFile.readBytes());
                    imagePath = "data:image/png;base64," + new String(base64Bytes);
                }
            }

            if ("default".equals(model.getMethodId())) {
                imagePath = "../apps/com.evvalio.apps.coe.pal.publisher/img/default_folder.png";
            }

            JSONObject object = new JSONObject();
            object.put("id", model.getId());
            object.put("name", model.getName());
            object.put("imgPath", imagePath);
            object.put("processDefId", processDefId);
            object.put("methodId", model.getMethodId());

            String relationType = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "RELATION_TYPE");
            object.put("plrd", "");
            object.put("plrp", "");
            if ("address".equals(relationType)) {
                String dutyDept = model.getDutyDept();
                if (!UtilString.isEmpty(dutyDept) && SDK.getORGAPI().getDepartmentById(dutyDept) != null) {
                    dutyDept = SDK.getORGAPI().getDepartmentById(dutyDept).getName();
                    object.put("plrd", dutyDept);
                }

                String dutyPerson = model.getDutyUser();
                if (!UtilString.isEmpty(dutyPerson)) {
                    object.put("plrp", SDK.getORGAPI().getUserAliasNames(dutyPerson));
                }
            } else {
                String plrdId = model.getOwnerDept();
                if (plrdId != null && !"".equals(plrdId)) {
                    List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(id, "", "plRD");
                    if (list != null && list.size() > 0) {
                        object.put("plrd", list.get(0).getRelationShapeText());
                    } else
                        object.put("plrd", "");
                }

                String plrpId = model.getOwnerUser();
                if (plrpId != null && !"".equals(plrpId)) {
                    List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(id, "", "plRP");
                    if (list != null && list.size() > 0) {
                        object.put("plrp", list.get(0).getRelationShapeText());
                    } else
                        object.put("plrp", "");
                }
            }

            object.put("version", model.getVersion());
            object.put("isActive", isActive);
            if (model.isPublish()) {
                PublishListHistory historyDao = new PublishListHistory();
                String lastPublishDate = historyDao.getLastPublishDateByModelId(model.getId());
                if (lastPublishDate != null && !"".equals(lastPublishDate)) {
                    lastPublishDate = lastPublishDate.substring(0, 10);
                }
                object.put("publishDate", lastPublishDate == null ? "" : lastPublishDate);
            } else {
                object.put("publishDate", "");
            }


            jsonList.add(object);
        }

        if (order != null && order.contains("plrd")) {
            Collections.sort(jsonList, new ComparatorPlrdChinese());
        }
        if (order != null && order.contains("plrp")) {
            Collections.sort(jsonList, new ComparatorPlrpChinese());
        }

        return JSONArray.parseArray(JSON.toJSONString(jsonList));
    }

    private class ComparatorPlrdChinese implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject model1, JSONObject model2) {
            String plrd1 = model1.getString("plrd");
            String plrd2 = model2.getString("plrd");

            return Collator.getInstance(Locale.CHINESE).compare(plrd1, plrd2);
        }
    }

    private class ComparatorPlrpChinese implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject model1, JSONObject model2) {
            String plrp1 = model1.getString("plrp");
            String plrp2 = model2.getString("plrp");

            return Collator.getInstance(Locale.CHINESE).compare(plrp1, plrp2);
        }
    }

    /**
     * 发布历史页面获取更多历史数据
     *
     * @param start
     * @param type
     */
    public String getPublishList(String start, String type) {
        ProcessPublishWeb web = new ProcessPublishWeb(this._uc);
        JSONArray list = web.getMorePublishHistory(start, "50", type);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("results", list);
        return ro.toString();
    }

    /**
     * 获取设置页面数据
     */
    public String getSettingData() {
        boolean isComment = PublisherConf.isComment();
        boolean isViewHistory = PublisherConf.isViewHistory();
        boolean isViewAttribute = PublisherConf.isViewAttribute();
        boolean isPrint = PublisherConf.isPrint();

        String fotter = PublisherConf.getFotter();
        fotter = fotter == null ? "" : fotter;
        String title = PublisherConf.getTitle();

        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("isComment", isComment + "");
        ro.put("isViewHistory", isViewHistory + "");
        ro.put("isViewAttribute", isViewAttribute + "");
        ro.put("isPrint", isPrint + "");
        ro.put("fotter", fotter);
        ro.put("title", title);

        return ro.toString();
    }

    /**
     * 设置页面设置
     */
    public String setting(String title, String fotter, String isComment, String isPrint, String isViewAttribute, String isViewHistory) {
        PublisherConf.setTitle(title);
        PublisherConf.setFotter(fotter);
        PublisherConf.setComment(isComment);
        PublisherConf.setPrint(isPrint);
        PublisherConf.setViewAttribute(isViewAttribute);
        PublisherConf.setViewHistory(isViewHistory);

        ResponseObject ro = ResponseObject.newOkResponse();
        return ro.toString();
    }

    /**
     * 获取各生效工作区的组织树数据
     */
    public String getOrgWsTreeData() {
        ResponseObject ro = ResponseObject.newOkResponse();
        List<CoeWorkSpaceModel> wsList = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getInstanceAll();
        JSONArray wsTree = new JSONArray();
        if (wsList != null && wsList.size() > 0) {
            int i = 0;
            for (CoeWorkSpaceModel ws : wsList) {
                //只处理已生效的工作区
                boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(ws.getUUId());
                if (isActive) {
                    JSONObject wsJson = new JSONObject();
                    String wsId = ws.getUUId();
                    wsJson.put("id", wsId);
                    wsJson.put("name", ws.getWsName());
                    if (i == 0) {
                        wsJson.put("open", true);//默认打开第一个工作空间
                    } else {
                        wsJson.put("open", false);
                    }

                    wsJson.put("ws", true);
                    wsJson.put("wsId", wsId);
                    wsJson.put("wsName", ws.getWsName());
                    //根据指定 Portal 为指定版本图标显示
                    if (PublisherConf.PUBLISH_PORTAL_VERSION.equals("v1")) {
                        wsJson.put("icon", "../apps/com.evvalio.apps.coe.pal.publisher/img/tree-folder.png");
                    } else {
                        wsJson.put("icon", "../apps/com.evvalio.apps.coe.pal.publisher/img/tree-folder1.png");
                    }
                    wsTree.add(wsJson);
                    i++;
                    JSONArray jsonArray = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeData(_uc, wsId, "org", "isUsed");

                    for (int j = 0; j < jsonArray.size(); j++) {
                        JSONObject object = jsonArray.getJSONObject(j);
                        if (object.getString("id").equals("org")) {
                            object.put("id", wsId + "_org");
                            object.put("pid", wsId);
                            object.put("icon", "../apps/com.evvalio.apps.coe.pal.publisher/img/tree-folder1.png");
                        } else {
                            if (object.getString("pid").equals("org")) {
                                object.put("pid", wsId + "_org");
                            }
                            if ("true".equals(object.getString("isParent"))) {
                                object.put("icon", "../apps/com.evvalio.apps.coe.pal.publisher/img/tree-folder1.png");
                            } else {
                                object.put("icon", "");
                            }
                        }
                        wsTree.add(object);
                    }
                }

            }
        }

        ro.put("wsTreeData", wsTree);
        return ro.toString();
    }

    /**
     * 去往组织和流程相关的页面。
     */
    public String toOrgRelationPage() {
        Map<String, Object> macroLibraries = new HashMap<>();
        macroLibraries.put("sid", this._uc.getSessionId());
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.org.html", macroLibraries);
    }

    /**
     * 去往组织和模型相关的页面。
     */
    public String toOrgRelationModelPage() {
        Map<String, Object> macroLibraries = new HashMap<>();
        macroLibraries.put("sid", this._uc.getSessionId());
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.org.main.html", macroLibraries);
    }

    /**
     * 获取组织关联模型的数据
     *
     * @param orgModelId
     * @param modelIds
     */
    public String getOrgRelativeModel(String orgModelId, String modelIds) {
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("data", getOrgRelationModelList(orgModelId, modelIds));
        return ro.toString();
    }

    private JSONObject getOrgRelationModelList(String orgModelId, String modelIds) {
        JSONObject data = new JSONObject();
        if (orgModelId != null && !("".equals(orgModelId))) {
            PALRepositoryModel orgModel = PALRepositoryCache.getCache().get(orgModelId);
            if (orgModel != null) {
                String wsId = orgModel.getWsId();
                List<PALRepositoryModel> orgList = new ArrayList<>();
                PALRepositoryQueryAPIManager.getInstance().getAllUsedPalRepositoryModelsByPid(wsId, orgModelId, orgList);
                StringBuilder sbOrgIds = new StringBuilder("'" + orgModelId.replace("'", "''") + "'");
                if (orgList != null && orgList.size() > 0) {
                    for (PALRepositoryModel model : orgList) {
                        sbOrgIds.append(",'").append(model.getId().replace("'", "''")).append("'");
                    }
                }

                PublisherClientDao publisherDao = new PublisherClientDao();
                List<Map<String, String>> processIdList = publisherDao.getFileIdsByRelationFileId1(sbOrgIds.toString());
                List<Map<String, String>> processList = publisherDao.getFileIdsByRelation1(sbOrgIds.toString());
                String processIds = "";
                if (processIdList != null && processIdList.size() > 0) {
                    StringBuilder sbProcessIds = new StringBuilder();
                    for (Map<String, String> processMap : processIdList) {
                        String processId = processMap.get("id").toString();
                        sbProcessIds.append("'").append(processId).append("',");
                    }
                    processIds = sbProcessIds.substring(0, sbProcessIds.lastIndexOf(","));
                }
                data.put("processIds", processIds);

                List<Map<String, String>> processOrgList = new ArrayList<>();
                if (processList != null) {
                    for (Map<String, String> map : processList) {
                        if (modelIds.contains(map.get("id").toString())) {
                            processOrgList.add(map);
                        }
                    }
                }
                data.put("processList", processOrgList);

                Map<String, String> controlPolicyIds = publisherDao.getControlPolicyId(wsId);

                if (controlPolicyIds.containsKey("\u7ba1\u7406\u6807\u51c6")) {
                    String managementStandardId = controlPolicyIds.get("\u7ba1\u7406\u6807\u51c6");
                    String publishedManagementStandardIds = getRelationPublishedControlIds(wsId, managementStandardId, "control.policy");
                    List<Map<String, String>> managementList = publisherDao.getRelationFileIds(processIds, publishedManagementStandardIds);

                    List<Map<String, String>> managementRoleList = new ArrayList<>();
                    if (managementList != null && managementList.size() > 0) {
                        for (Map<String, String> managementMap : managementList) {
                            String id = managementMap.get("id").toString();
                            PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
                            if (modelIds.contains(model.getVersionId())) {
                                managementRoleList.add(managementMap);
                            }
                        }
                    }
                    data.put("managementList", managementRoleList);
                } else {
                    data.put("managementList", new ArrayList<>());
                }

                if (controlPolicyIds.containsKey("\u6280\u672f\u6807\u51c6")) {
                    String technicalStandardId = controlPolicyIds.get("\u6280\u672f\u6807\u51c6");
                    String publishedTechnicalStandardIds = getRelationPublishedControlIds(wsId, technicalStandardId, "control.policy");
                    List<Map<String, String>> technicalList = publisherDao.getRelationFileIds(processIds, publishedTechnicalStandardIds);

                    List<Map<String, String>> technicalRoleList = new ArrayList<>();
                    if (technicalList != null && technicalList.size() > 0) {
                        for (Map<String, String> managementMap : technicalList) {
                            String id = managementMap.get("id").toString();
                            PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
                            if (modelIds.contains(model.getVersionId())) {
                                technicalRoleList.add(managementMap);
                            }
                        }
                    }

                    data.put("technicalList", technicalRoleList);
                } else {
                    data.put("technicalList", new ArrayList<>());
                }

                if (controlPolicyIds.containsKey("\u5de5\u4f5c\u6807\u51c6")) {
                    String workStandardId = controlPolicyIds.get("\u5de5\u4f5c\u6807\u51c6");
                    String publishedWorkStandardIds = getRelationPublishedControlIds(wsId, workStandardId, "control.policy");
                    List<Map<String, String>> workList = publisherDao.getRelationFileIds(processIds, publishedWorkStandardIds);


                    List<Map<String, String>> workRoleList = new ArrayList<>();
                    if (workList != null && workList.size() > 0) {
                        for (Map<String, String> managementMap : workList) {
                            String id = managementMap.get("id").toString();
                            PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
                            if (modelIds.contains(model.getVersionId())) {
                                workRoleList.add(managementMap);
                            }
                        }
                    }

                    data.put("workList", workRoleList);
                } else {
                    data.put("workList", new ArrayList<>());
                }
            }
            return data;
        }

        PublisherClientDao publisherDao = new PublisherClientDao();
        String[] modelIdArray = modelIds.split(",");
        StringBuilder sb = new StringBuilder();
        if (modelIdArray.length > 0) {
            for (String modelId : modelIdArray) {
                if (!("").equals(modelId))
                    sb.append("'" + modelId.replace("'", "''") + "',");
            }
        }

        if (sb.length() > 0) {
            String wsId = "";
            if (modelIdArray[0].length() > 36) {
                wsId = modelIdArray[0].substring(modelIdArray[0].indexOf("_") + 1);
            } else if (modelIdArray[0].length() == 36) {
                if (PALRepositoryCache.getCache().get(modelIdArray[0]) != null) {
                    wsId = PALRepositoryCache.getCache().get(modelIdArray[0]).getWsId();
                }
            } else {
                return data;
            }

            String sqlIds = sb.substring(0, sb.lastIndexOf(","));
            List<Map<String, String>> processList = publisherDao.getPublishListData(sqlIds, "process", wsId, null);
            data.put("processList", processList);

            Map<String, String> controlPolicyIds = publisherDao.getControlPolicyId(wsId);

            if (controlPolicyIds.containsKey("\u7ba1\u7406\u6807\u51c6")) {

                List<Map<String, String>> managementRoleList = new ArrayList<>();
                List<Map<String, String>> technicalRoleList = new ArrayList<>();
                List<Map<String, String>> workRoleList = new ArrayList<>();

                String managementStandardId = "", technicalStandardId = "", workStandardId = "";
                String publishedManagementStandardIds = "", publishedTechnicalStandardIds = "", publishedWorkStandardIds = "";

                if (controlPolicyIds.containsKey("\u7ba1\u7406\u6807\u51c6")) {
                    String managementStandard = "\u7ba1\u7406\u6807\u51c6";
                    managementStandardId = controlPolicyIds.get(managementStandard);
                    publishedManagementStandardIds = getRelationPublishedControlIds(wsId, managementStandardId, "control.policy");
                }
                if (controlPolicyIds.containsKey("\u6280\u672f\u6807\u51c6")) {
                    String technicalStandard = "\u6280\u672f\u6807\u51c6";
                    technicalStandardId = controlPolicyIds.get(technicalStandard);
                    publishedTechnicalStandardIds = getRelationPublishedControlIds(wsId, technicalStandardId, "control.policy");
                }
                if (controlPolicyIds.containsKey("\u5de5\u4f5c\u6807\u51c6")) {
                    String workStandard = "\u5de5\u4f5c\u6807\u51c6";
                    workStandardId = controlPolicyIds.get(workStandard);
                    publishedWorkStandardIds = getRelationPublishedControlIds(wsId, workStandardId, "control.policy");
                }

                List<Map<String, String>> list = publisherDao.getPublishListData(sqlIds, "control", wsId, "control.policy");

                if (list != null && list.size() > 0) {
                    for (Map<String, String> map : list) {
                        String id = map.get("id").toString();
                        if (publishedManagementStandardIds.contains(id)) {
                            managementRoleList.add(map);
                        } else if (publishedTechnicalStandardIds.contains(id)) {
                            technicalRoleList.add(map);
                        } else if (publishedWorkStandardIds.contains(id)) {
                            workRoleList.add(map);
                        }
                    }
                }

                data.put("managementList", managementRoleList);
                data.put("technicalList", technicalRoleList);
                data.put("workList", workRoleList);

            } else {
                data.put("managementList", new ArrayList<>());
                data.put("technicalList", new ArrayList<>());
                data.put("workList", new ArrayList<>());
            }
        }


        return data;
    }


}
