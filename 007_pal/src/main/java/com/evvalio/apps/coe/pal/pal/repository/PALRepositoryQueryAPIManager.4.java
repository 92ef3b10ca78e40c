package com.evvalio.apps.coe.pal.pal.repository;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query helpers that build and filter process-repository lists by department scope, publish state
 * and parent chains.
 */
public class PALRepositoryQueryAPIManager {

    /**
     * Orders models by level, then by order index within a level. Both values are unboxed, so
     * neither may be null on any compared model.
     */
    private class Comparator1 implements Comparator<PALRepositoryModel> {

        @Override
        public int compare(PALRepositoryModel model1, PALRepositoryModel model2) {
            Integer level1 = model1.getLevel();
            Integer level2 = model2.getLevel();
            int result = level1.compareTo(level2);
            if (result == 0) {
                Integer index1 = model1.getOrderIndex();
                Integer index2 = model2.getOrderIndex();
                result = index1.compareTo(index2);
            }
            return result;
        }

    }

    /**
     * Builds tree nodes only for KPI and role files whose EXT2 column holds exactly the string
     * form of [methodId, uuid]. All other files are skipped.
     */
    private JSONArray list2JsonByuuid(UserContext context, List<PALRepositoryModel> list, boolean isUsed, boolean isPublished, String removeIds, String param, String attrId, String uuid) {
        // 返回json对象
        JSONArray jsonArray = new JSONArray();
        for (PALRepositoryModel model : list) {
            // 只处理KPI和角色类型，且EXT2与[方法ID, uuid]匹配的文件
            if (model.getMethodId().equals("control.kpi") || model.getMethodId().equals("org.role")) {
                // List.toString renders this as "[control.kpi, abc]" for uuid "abc", with a comma
                // and a space. EXT2 must match that text exactly for the row to be found.
                List<String> data = new ArrayList();
                data.add(0, model.getMethodId());
                data.add(1, uuid);
                RowMap rowMap = DBSql.getMap("SELECT EXT2 FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=? AND EXT2=?", new Object[] {model.getId(), data.toString()});
                if (rowMap != null) {
                    JSONObject object = new JSONObject();
                    object.put("id", model.getId().trim());
                    object.put("pid", model.getNewParentId().trim());
                    // This is a substring test on the raw removeIds text, so an id that appears
                    // inside a longer listed id also counts as removed.
                    if (removeIds != null && removeIds.contains(model.getId().trim())){
                        object.put("nocheck", true);
                    } else {
                        object.put("nocheck", false);
                    }
                    object.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(),model.getWsId()).trim());
                    object.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", context.getLanguage(), model.getName()).trim());
                    object.put("wsId", model.getWsId());
                    PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
                    if (methodModel != null && !methodModel.isFolder()) {
                        object.put("title", object.get("name") + " " + VersionUtil.getVersionStrV(model.getVersion()).trim());
                    } else {
                        object.put("title", object.get("name"));
                    }
                    // Under high security, files the current user may not open are shown but made
                    // unselectable. Folders stay selectable.
                    if (HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) {
                        ResponseObject responseObject = new CoeProcessLevelWeb(DispatcherRequest.getUserContext()).checkFilePemission(model.getId());
                        //没权限则设置为不可选择
                        if (responseObject.isErr() && methodModel != null && !methodModel.isFolder()) {
                            object.put("nocheck", true);
                        }
                    }
                    object.put("drop", false);
                    object.put("isSystemFile", model.isSystemFile());
                    object.put("plMethodId", model.getMethodId().trim());
                    if (methodModel != null && !methodModel.isFolder()) {
                        object.put("iconFont", "&#59101;");
                    } else {
                        object.put("iconFont", "&#58930;");
                    }
                    List<PALRepositoryModel> children = null;
                    // A node is marked as a parent only when it has children of the same kind:
                    // used children, or published ones when isUsed is false. In the designer only
                    // unpublished used children count.
                    if (isUsed) {
                        children = this.getUsedPalRepositoryModelsByPid(model.getWsId(), model.getId());
                        //设计器中只保留未发布的子流程
                        if (param != null && "designer".equals(param)) {
                            if (children != null && children.size() > 0) {
                                List<PALRepositoryModel> tempChildren = new ArrayList<>();
                                for (PALRepositoryModel model2 : children) {
                                    if (!model2.isPublish()) {
                                        tempChildren.add(model2);
                                    }
                                }
                                children = tempChildren;
                            }
                        }
                    } else if (isPublished) {
                        children = this.getPublishedPalRepositoryModelsByPid(model.getWsId(), model.getId());
                    }
                    if (children == null || children.size() == 0) {
                        object.put("isParent", false);
                        object.put("leaf", true);
                    } else {
                        object.put("isParent", true);
                        object.put("open", false);
                    }
                    object.put("plLevel", model.getLevel());
                    object.put("plOrdexIndex", model.getOrderIndex());
                    object.put("plDiagramUrl", model.getDiagramUrl());
                    object.put("isDrops", model.isSystemFile());
                    object.put("isPublish", model.isPublish());
                    object.put("isStop", model.isStop());
                    object.put("isApproval", model.isApproval());
                    object.put("ext1", model.getExt1());
                    object.put("ext2", model.getExt2());
                    object.put("ext3", model.getExt3());
                    object.put("ext4", model.getExt4());
                    object.put("isUse", model.isUse());
                    object.put("url", "./w?sid=" + context.getSessionId() + "&cmd=com.evvalio.apps.coe.pal_pl_repository_portal_page&ruuid=" + model.getId() + "&type=1" + "&wsid=" + model.getWsId());
                    //方法种类
                    object.put("plCategory", model.getMethodCategory());
                    object.put("versionId", model.getVersionId());
                    object.put("orderIndex", model.getOrderIndex());
                    object.put("isBottomLevel", model.isBottomLevel());

                    String dutyDeptId = model.getDutyDept();
                    object.put("dutyDeptId", dutyDeptId == null ? "" :dutyDeptId);
                    String plDutyDeptName = dutyDeptId;
                    // Falls back to the raw department id as the name when the department can no
                    // longer be found.
                    if (!UtilString.isEmpty(dutyDeptId)) {
                        if(SDK.getORGAPI().getDepartmentById(dutyDeptId)!= null) {
                            plDutyDeptName = SDK.getORGAPI().getDepartmentById(dutyDeptId).getName();
                        }
                    }
                    object.put("dutyDeptName", UtilString.isEmpty(dutyDeptId) ?"" : plDutyDeptName);
                    String plDutyPerson = model.getDutyUser();
                    object.put("dutyPersonId", model.getDutyUser() == null ? "" : model.getDutyUser());
                    object.put("dutyPersionName",UtilString.isEmpty(plDutyPerson) ? "" : SDK.getORGAPI().getUserAliasNames(plDutyPerson));

                    jsonArray.add(object);
                }
            } else {
                continue;
            }
        }
        return jsonArray;
    }

    /*** 此处被添加的节点的father id 要再一次修改 使其在此被搜索出来的list中也是0级以上的*/
    public List<PALRepositoryModel> setNewPid(List<PALRepositoryModel> list) {
        List<PALRepositoryModel> newList = new ArrayList<>();
        Map<String, PALRepositoryModel> versionIdMap = new HashMap<>();
        if (list != null && list.size() > 0) {
            for (PALRepositoryModel model : list) {
                // If several models share a version id, only the last one in the list is kept as
                // the target parent.
                versionIdMap.put(model.getVersionId(), model);
            }
            for (PALRepositoryModel model : list) {
                try {
                    PALRepositoryModelImpl modelImpl = ((PALRepositoryModelImpl) model).clone();
                    String pid = model.getParentId();
                    modelImpl.setNewParentId(pid);
                    if (pid.length() < 36) {
                        newList.add(modelImpl);
                    } else {
                        boolean flag = false;
                        while (!flag) {
                            if (pid.length() < 36) {
                                modelImpl.setNewParentId(pid);
                                flag = true;
                                newList.add(modelImpl);
                            } else {
                                PALRepositoryModel pModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(pid);
                                if (pModel == null) {
                                    // When an ancestor is missing from the cache, the chain cannot
                                    // be resolved and the model is left out of the result.
                                    break;
                                } else {
                                    if (versionIdMap.containsKey(pModel.getVersionId())) {
                                        modelImpl.setNewParentId(versionIdMap.get(pModel.getVersionId()).getId());
                                        newList.add(modelImpl);
                                        flag = true;
                                    } else {
                                        pid = pModel.getParentId();
                                    }
                                }

                            }
                        }
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        return newList;
    }

    public List<PALRepositoryModel> getCoeProcessLevelByName(String name, String wsId, String methodId) {
        PALRepository dao = new PALRepository();
        return dao.getCoeProcessLevelByName(name, wsId, methodId);
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    public List<PALRepositoryModel> sortListByLevel(List<PALRepositoryModel> list) {
        Collections.sort(list, new Comparator1());
        return list;
    }

    /**
     * 过滤部门级别流程
     */
    public List<PALRepositoryModel> getRootPALRepositoryModelsByDeptId(String uid, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {

        String deptIds = this.getDeptIdsInSql(uid);

        List<PALRepositoryModel> list = new PALRepository().getRootPALRepositoryModelsByDeptId(deptIds, wsId, methodId, category, isUsed, isPublish);

        List<PALRepositoryModel> rootList = new ArrayList<>();

        if (list != null && list.size() > 0) {
            Set<String> versionIds = new HashSet<>();
            for (PALRepositoryModel model : list) {
                versionIds.add(model.getVersionId());
            }
            for (PALRepositoryModel model : list) {
                boolean flag = true;
                String pid = model.getParentId();
                while (pid.length() == 36) {
                    if (versionIds.contains(pid)) {
                        flag = false;
                        break;
                    } else {
                        List<PALRepositoryModel> pList = PALRepositoryCache.getByVersionId(model.getWsId(), pid);
                        if (pList == null || pList.size() == 0) {
                            // An ancestor that cannot be found by version id drops the model
                            // rather than making it a root.
                            flag = false;
                            break;
                        } else {
                            pid = pList.get(0).getParentId();
                        }
                    }
                }
                if (flag) {
                    rootList.add(model);
                }
            }
        }
        return rootList;
    }

    /**
     * 过滤部门级别流程
     */
    public List<PALRepositoryModel> getAllPALRepositoryModelsByDeptId(String uid, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {

        String deptIds = this.getDeptIdsInSql(uid);
        List<PALRepositoryModel> rootList = new PALRepository().getAllPALRepositoryModelsByDeptId(deptIds, wsId, methodId, category, isUsed, isPublish);
        return rootList;
    }

    /**
     * 查询条件中的部门范围
     **/
    public String getDeptIdsInSql(String uid) {
        String plDeptLayerS = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "PLDEPT_LAYER");
        int plDeptLayer = Integer.parseInt(plDeptLayerS);
        String deptId = "";
        String deptIds = "";
        DepartmentModel dept = SDK.getORGAPI().getDepartmentByUser(uid);
        //配置属性为"-1"时取用户所在部门
        if ("-1".equals(plDeptLayerS)) {
            deptId = dept.getId();
        } else {
            // A user deeper than the configured layer is lifted to the ancestor at that layer. A
            // user at or above that layer keeps their own department.
            int deptLayer = dept.getLayer();
            if (deptLayer == plDeptLayer) {
                deptId = dept.getId();
            } else if (deptLayer > plDeptLayer) {
                while (deptLayer > plDeptLayer) {
                    String pDeptId = dept.getParentDepartmentId();
                    dept = SDK.getORGAPI().getDepartmentById(pDeptId);
                    // If the climb runs out of parents before reaching the layer, deptId stays
                    // empty and the list starts with ''.
                    if (dept == null)
                        break;
                    deptLayer = dept.getLayer();
                }
                if (deptLayer == plDeptLayer) {
                    deptId = dept.getId();
                }
            } else if (deptLayer < plDeptLayer) {
                deptId = dept.getId();
            }
        }
        List<DepartmentModel> departmentList = new ArrayList<>();
        DepartmentCache.getAllDepartmentList(deptId, departmentList);
        StringBuilder ids = new StringBuilder("'" + deptId + "'");
        for (DepartmentModel model : departmentList) {
            ids.append(",'").append(model.getId()).append("'");
        }
        deptIds = ids.toString();
        return deptIds;
    }

    //按责任部门过滤流程
    public List<PALRepositoryModel> getDutyDeptRepository(String uid, List<PALRepositoryModel> searchList) {
        List<PALRepositoryModel> list = new ArrayList<>();
        String deptIds = this.getDeptIdsInSql(uid);
        if (searchList != null && searchList.size() > 0) {
            for (PALRepositoryModel model : searchList) {
                String dutyDept = model.getDutyDept();
                // indexOf works on the quoted id text, so the match is by substring, not by exact
                // id.
                if (!UtilString.isEmpty(dutyDept) && deptIds.indexOf(dutyDept) > -1) {
                    list.add(model);
                } else if (!UtilString.isEmpty(dutyDept) && deptIds.indexOf(dutyDept) == -1) {
                    continue;
                } else {
                    String pid = model.getParentId();
                    while (pid.length() >= 36) {
                        // Every ancestor on the chain must be in the cache, since parentModel is
                        // used without a null check.
                        PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(pid);
                        if (!UtilString.isEmpty(parentModel.getDutyDept()) && deptIds.indexOf(parentModel.getDutyDept()) > -1) {
                            list.add(model);
                            break;
                        }
                        pid = parentModel.getParentId();
                    }
                }

            }
        }
        return list;
    }


    //过滤所有发布流程
    public String getPublishProcessIsVisibleModelList(UserContext context, String wsId, String pid, String uuid) {
        List<PALRepositoryModel> subPublishList = this.getPublishedPalRepositoryModelsByPid(wsId, pid);
        List<PALRepositoryModel> subUseList = this.getUsedPalRepositoryModelsByPid(wsId, pid);
        List<PALRepositoryModel> list = new ArrayList<>();
        Map<String, PALRepositoryModel> map = new HashMap<>();
        // subPublishList is read without a null check, so the published lookup must return a list.
        for (int i = 0; i < subPublishList.size(); i++) {
            PALRepositoryModel model = subPublishList.get(i);
            map.put(model.getVersionId(), model);
        }

        List<PALRepositoryModel> removeList = new ArrayList<>();
        if (subUseList != null && subUseList.size() > 0) {
            for (int j = subUseList.size() - 1; j >= 0; j--) {
                PALRepositoryModel model = subUseList.get(j);
                if (map.containsKey(model.getVersionId())) {
                    list.add(map.get(model.getVersionId()));
                    removeList.add(model);
                }
            }
            subUseList.removeAll(removeList);

        }
        list.addAll(subUseList);
        Collections.sort(list, new Comparator1());
        JSONArray result = this.list2Json(context, list, true, false);
        return result.toString();
    }

    //返回部门范围内的根流程
    public List<PALRepositoryModel> getRootRepositoryModelListByDept(String uid, String wsId, String methodId, String category, boolean isUse, boolean isPublish) {
        List<PALRepositoryModel> rootUseList = new ArrayList<>();
        PALRepository dao = new PALRepository();
        String deptIds = this.getDeptIdsInSql(uid);
        List<PALRepositoryModel> deptList = dao.searchRepositoryListForProcessTree(wsId, methodId, category, isUse, isPublish, deptIds, null);
        Map<String, PALRepositoryModel> map = new HashMap<>();
        if (deptList != null && deptList.size() > 0) {
            for (PALRepositoryModel model : deptList) {
                map.put(model.getVersionId(), model);
            }
        }
        if (deptList != null && deptList.size() > 0) {
            for (PALRepositoryModel model : deptList) {
                String pid = model.getParentId();
                while (pid.length() >= 36) {
                    if (map.containsKey(pid)) {
                        break;
                    } else {
                        PALRepositoryModel tempModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(pid);
                        if (tempModel == null) {
                            // A parent missing from the cache leaves pid at full length, so the
                            // model is excluded.
                            break;
                        } else {
                            pid = tempModel.getParentId();
                        }
                    }
                }
                if (pid.length() < 36) {
                    rootUseList.add(model);
                }
            }
        }
        return rootUseList;
    }

    //过滤出符合部门的所有发布流程
    public List<PALRepositoryModel> getPublishProcessIsVisibleModelListByDept(String uid, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {
        List<PALRepositoryModel> list = new ArrayList<>();
        List<PALRepositoryModel> rootUseList = this.getRootRepositoryModelListByDept(uid, wsId, methodId, category, isUsed, isPublish);
        List<PALRepositoryModel> removeList = new ArrayList<>();
        if (rootUseList != null && rootUseList.size() > 0) {
            for (int i = rootUseList.size() - 1; i >= 0; i--) {
                PALRepositoryModel model = rootUseList.get(i);
                List<PALRepositoryModel> curModelList = PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId());
                for (int j = 0; j < curModelList.size(); j++) {
                    PALRepositoryModel curModel = curModelList.get(j);
                    if (curModel.isPublish()) {
                        list.add(curModel);
                        removeList.add(model);
                        break;
                    }
                }
            }
            rootUseList.removeAll(removeList);
        }
        list.addAll(rootUseList);
        return list;
    }

    //过滤出符合部门的所有发布流程
    public List<PALRepositoryModel> getAllPublishProcessIsVisibleModelListByDept(String uid, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {
        List<PALRepositoryModel> list = new ArrayList<>();
        List<PALRepositoryModel> allDeptList = this.getAllPALRepositoryModelsByDeptId(uid, wsId, methodId, category, isUsed, isPublish);
        if (allDeptList == null) {
            return list;
        }
        List<PALRepositoryModel> removeList = new ArrayList<>();
        if (allDeptList.size() > 0) {
            for (int i = 0; i < allDeptList.size(); i++) {
                PALRepositoryModel model = allDeptList.get(i);
                List<PALRepositoryModel> curModelList = PALRepositoryCache.getByVersionId(model.getWsId(), model.getVersionId());
                for (int j = 0; j < curModelList.size(); j++) {
                    PALRepositoryModel curModel = curModelList.get(j);
                    if (curModel.isPublish()) {
                        list.add(curModel);
                        removeList.add(model);
                        break;
                    }
                }
            }
            allDeptList.removeAll(removeList);
        }
        list.addAll(allDeptList);
        return list;
    }

    //返回部门范围内所有发布的流程
    public List<PALRepositoryModel> getPublishProcessIsHiddenModelListByDept(String uid, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {
        List<PALRepositoryModel> list = new ArrayList<>();
        List<PALRepositoryModel> publishRootList = this.getRootRepositoryModelListByDept(uid, wsId, methodId, category, isUsed, isPublish);
        if (publishRootList != null && publishRootList.size() > 0) {
            for (PALRepositoryModel rootModel : publishRootList) {
                if (rootModel.isPublish()) {
                    list.add(rootModel);
                }
                List<PALRepositoryModel> childrenList = new ArrayList<>();
                this.getAllPublishedPalRepositoryModelsByPid(rootModel.getWsId(), rootModel.getId(), childrenList);
                list.addAll(childrenList);
            }
        }

        return list;
    }

    public List<PALRepositoryModel> searchPALRepositoryByName(UserContext context, String wsId, String methodId, String category, String processType, boolean isUse, boolean isPublish, String palName) {
        String deptIds = "";
        // The department scope is applied only when processType is "dept". Otherwise an empty
        // scope string is passed on.
        if (!UtilString.isEmpty(processType) && processType.equals("dept")) {
            deptIds = this.getDeptIdsInSql(context.getUID());
        }
        return new PALRepository().searchRepositoryListForProcessTree(wsId, methodId, category, isUse, isPublish, deptIds, palName);

    }

    /**
     * Convenience form that passes null as the last argument of the five-argument overload.
     */
    public JSONArray searchList2Json(UserContext context, List<PALRepositoryModel> list, boolean isUsed, boolean isPublished) {
        return this.searchList2Json(context, list, isUsed, isPublished, null);
    }

}
