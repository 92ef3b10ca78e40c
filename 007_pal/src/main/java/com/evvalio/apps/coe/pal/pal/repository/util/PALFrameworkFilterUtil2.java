/*
 * Narrows a list of repository entries to those that relate to chosen issuing departments and
 * method ids; the entries arrive either as JSON objects or as PALRepositoryModel instances. The
 * requested department ids are first widened with every descendant department from the org API.
 * Framework entries with no non-framework model anywhere below them are then dropped. Each
 * remaining entry is kept when it is an org or itsystem.normal entry, when it matches both
 * conditions itself, or when any descendant in PALRepositoryCache does, found depth-first through
 * parent version ids. Both list overloads convert entries to the shared Node form, so JSON and
 * model inputs are judged the same way and come back in input order.
 */
package com.evvalio.apps.coe.pal.pal.repository.util;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class PALFrameworkFilterUtil2 {


    /**
     * Flattened, read-only view of one repository entry holding just the fields the filters read,
     * so the JSON and model paths can share one recursive check.
     */
    static class Node{

        private String wsId;
        private String id;
        private String versionId;
        /**
         * Parent id as supplied by the source; the recursion never reads it, since children are
         * looked up by this node's versionId instead.
         */
        private String pid;
        private String name;
        private String category;
        private String methodId;
        private String createUser;
        private String modifyUser;

        public Node(String wsId, String id, String versionId, String pid, String name, String category, String methodId, String createUser, String modifyUser) {
            this.wsId = wsId;
            this.id = id;
            this.versionId = versionId;
            this.pid = pid;
            this.name = name;
            this.category = category;
            this.methodId = methodId;
            this.createUser = createUser;
            this.modifyUser = modifyUser;
        }

        public String getWsId() {
            return wsId;
        }

        public String getId() {
            return id;
        }

        public String getVersionId() {
            return versionId;
        }

        public String getPid() {
            return pid;
        }

        public String getName() {
            return name;
        }

        public String getCategory() {
            return category;
        }

        public String getMethodId() {
            return methodId;
        }

        public String getCreateUser() {
            return createUser;
        }

        public String getModifyUser() {
            return modifyUser;
        }
    }

    /**
     * Builds a Node from a cached model; the parent id comes from getNewParentId and the category
     * from getMethodCategory.
     */
    public static Node transform(PALRepositoryModel model){

        return new Node(
                model.getWsId(),
                model.getId(),
                model.getVersionId(),
                model.getNewParentId(),
                model.getName(),
                model.getMethodCategory(),
                model.getMethodId(),
                model.getCreateUser(),
                model.getModifyUser()
        );
    }


    /**
     * Builds a Node from a tree JSON object, preferring currId over id, plCategory over category
     * and plMethodId over methodId; the choice depends on key presence, so a present key holding
     * null wins over the fallback key.
     */
    public static Node transform(JSONObject model){

        return new Node(
                model.getString("wsId"),
                model.containsKey("currId") ? model.getString("currId") : model.getString("id") ,
                model.getString("versionId"),
                model.getString("pid"),
                model.getString("name"),
                model.containsKey("plCategory") ? model.getString("plCategory") : model.getString("category") ,
                model.containsKey("plMethodId") ? model.getString("plMethodId") : model.getString("methodId"),
                model.getString("createUser"),
                model.getString("modifyUser")
        );
    }


    /**
     * Returns a new JSONArray of the input objects whose id passed the checks; an empty orgIdList
     * or methodIdList means that condition is not applied.
     */
    public static JSONArray filter(JSONArray dataArray, JSONArray orgIdList, JSONArray methodIdList){

        // 通过orgId查询部门及其全部子部门，用于匹配Issuing_department
        Set<String> orgIds = getOrgIds(orgIdList);

        // 过滤掉没有子模型对象的框架
        dataArray = filterEmpty(dataArray);

        Set<String> setOfId = dataArray.stream()
                .map(model -> {
                    return transform((JSONObject) model);
                })
                .filter(node -> {

                    // Entries in the org category or with method itsystem.normal bypass the
                    // department and method checks and are always kept.
                    if(!("org".equals(node.getCategory()) || "itsystem.normal".equals(node.getMethodId()))){

                        return filter(node, orgIds, methodIdList);
                    }
                    return true;
                })
                .map(Node::getId)
                .collect(Collectors.toSet());


        // The second pass keeps the original JSON objects rather than Nodes, matching each by the
        // same currId-or-id key, so input order is preserved and every object sharing a passing id
        // is kept.
        return dataArray.stream()
                .map(obj -> (JSONObject)obj)
                .filter(obj -> {
                    return  setOfId.stream()
                            .anyMatch(id -> id.equals(obj.containsKey("currId") ? obj.getString("currId") : obj.getString("id")) );
                })
                .collect(Collectors.toCollection(JSONArray::new));
    }


    /**
     * Same two-pass filter as the JSON overload, for models read from the repository cache; ids
     * are compared with getId.
     */
    public static List<PALRepositoryModel> filter(List<PALRepositoryModel> list, JSONArray orgIdList, JSONArray methodIdList){

        // 通过orgId查询部门及其全部子部门，用于匹配Issuing_department
        Set<String> orgIds = getOrgIds(orgIdList);

        // 过滤掉没有子模型对象的框架
        list = filterEmpty(list);

        Set<String> setOfId = list.stream()
                .map(model -> {

                    return transform(model);
                })
                .filter(node -> {

                    if(!("org".equals(node.getCategory()) || "itsystem.normal".equals(node.getMethodId()))){
                        return filter(node, orgIds, methodIdList);
                    }
                    return true;

                })
                .map(Node::getId)
                .collect(Collectors.toSet());

        // Keeps the surviving models in input order, in a new list.
        return list.stream()
                .filter(model -> setOfId.stream()
                        .anyMatch(id -> id.equals(model.getId())))
                .collect(Collectors.toList());

    }

    /**
     * 完全递归匹配
     **/
    public static boolean filter(Node node, Set<String> orgIdList, JSONArray methodIdList){

        // Framework nodes (process.framework or default) never match on their own and can only
        // pass through a descendant; any other node is tested first and, if it fails, its children
        // are still searched. Returns true on the first match and false once the subtree is
        // exhausted.
        boolean exist = false;

        if(!("process.framework".equals(node.getMethodId()) || "default".equals(node.getMethodId()))){

            exist = predicateCondition(node, orgIdList, methodIdList);
            if(exist){
                return exist;
            }
        }

        // Children are cached under the parent's versionId, so that value is passed as the pid
        // key.
        Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByPid(node.getWsId(), node.getVersionId());
        while(iterator.hasNext()){

            Node childNode = PALFrameworkFilterUtil2.transform(iterator.next());

            exist = filter(childNode, orgIdList, methodIdList);
            if(exist){
                return exist;
            }
        }
        return false;
    }

    /**
     * 判断下发机构和模型种类
     * true -> 成立
     * false -> 不成立
     **/
    public static boolean predicateCondition(Node node, Set<String> orgIdList, JSONArray methodIdList){

        // 是否包含部门
        // <org>存在空值,所以不能一概而论, 空值就代表不具备过滤条件，所以直接为true
        boolean publishDeptCondition = false;
        // An empty department set means no department restriction, so this half of the test holds.
        if(CollectionUtils.isEmpty(orgIdList)){
            publishDeptCondition = true;
        }else{

            // The entry's Issuing_department shape relations hold the departments it is issued by;
            // with none, the department condition stays false.
            List<DesignerShapeRelationModel> relationModels = DesignerShapeRelationCache.getByFileId(node.getId(), "Issuing_department");
            if(CollectionUtils.isNotEmpty(relationModels)){
                // 形状的数组
                for (DesignerShapeRelationModel relationModel : relationModels) {

                    // Each relation's shape text is a JSON object whose id is a department id; the
                    // loop stops at the first one found in the expanded set.
                    JSONObject relationObj = JSONObject.parseObject(relationModel.getRelationShapeText());
                    String deptId = relationObj.getString("id");
                    // 这里是true则中断
                    publishDeptCondition = orgIdList.contains(deptId);
                    if(publishDeptCondition){
                        break;
                    }
                }
            }
        }


        // 是否包含模型种类
        boolean methodIdCondition = false;
        // Method ids follow the same rule: an empty list means unrestricted, otherwise the node's
        // method id must be listed.
        if(CollectionUtils.isEmpty(methodIdList)){
            methodIdCondition = true;
        }else{

            methodIdCondition = methodIdList.contains(node.getMethodId());
        }

        // Both conditions must hold; for example orgs {A} with an empty method list passes a node
        // issued by A whatever its method.
        return publishDeptCondition && methodIdCondition;
    }


    /**
     * Expands each requested department id into itself plus all its descendants, e.g. [A], where A
     * has child B and B has child C, yields {A, B, C}; the set drops duplicates when requested
     * departments overlap.
     */
    private static Set<String> getOrgIds( JSONArray orgIdList){

        Set<String> tempOrgList = new HashSet<>();

        orgIdList.stream().forEach(parentOrgId -> {

            List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments((String)parentOrgId);
            tempOrgList.add((String)parentOrgId);
            if(subDepartments.size() > 0){

                findSubDepartmentIds((String)parentOrgId, tempOrgList);
            }
        });
        return tempOrgList;
    }
    /**
     * Depth-first walk of the department tree below parentOrgId that adds each sub-department id
     * before descending into it and stops at departments with no children.
     */
    private static void findSubDepartmentIds(String parentOrgId, Set<String> orgIds) {
        List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(parentOrgId);
        if(subDepartments.size() == 0){
            return;
        }
        for (DepartmentModel department : subDepartments) {

            orgIds.add(department.getId());
            findSubDepartmentIds(department.getId(), orgIds);
        }
    }

    /**
     * 过滤空模型对象
     **/
    private static JSONArray filterEmpty(JSONArray dataArray) {

        // Keeps every object except a process.framework or default entry, judged by plMethodId,
        // that has no non-framework model below it; org and itsystem.normal entries are exempt
        // from the check.
        return dataArray.stream()
                .map(o -> (JSONObject) o)
                .filter(obj -> {

                    boolean flag = true;
                    if(!"org".equals(obj.getString("plCategory")) && !"itsystem.normal".equals(obj.getString("plMethodId"))){

                        if("process.framework".equals(obj.getString("plMethodId")) || "default".equals(obj.getString("plMethodId"))){

                            // 以versionId作为pid查询子模型
                            flag = filterEmptyMoldel(obj.getString("wsId"), obj.getString("versionId"));
                        }
                    }
                    return flag;
                }).collect(Collectors.toCollection(JSONArray::new));
    }

    /**
     * Model-list counterpart of the JSON emptiness filter, reading getMethodCategory and
     * getMethodId instead of JSON keys.
     */
    private static List<PALRepositoryModel> filterEmpty(List<PALRepositoryModel> list){

        return list.stream()

                .filter(model -> {

                    boolean flag = true;
                    if(!"org".equals(model.getMethodCategory()) && !"itsystem.normal".equals(model.getMethodId())){

                        if("process.framework".equals(model.getMethodId()) || "default".equals(model.getMethodId())){

                            flag = filterEmptyMoldel(model.getWsId(), model.getVersionId());
                        }
                    }
                    return flag;
                })
                .collect(Collectors.toList());
    }


    /**
     * 递归查询流程框架模型对象
     **/
    private static boolean filterEmptyMoldel(String wsId, String pid){

        // Returns true as soon as any non-framework model is found below pid, descending through
        // nested framework entries; a pid with no children, or with only empty frameworks below
        // it, yields false.
        boolean flag = false;
        Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByPid(wsId, pid);

        while(iterator.hasNext()){

            PALRepositoryModel currentModel = iterator.next();
            if("process.framework".equals(currentModel.getMethodId()) || "default".equals(currentModel.getMethodId())){

                flag = filterEmptyMoldel(wsId, currentModel.getVersionId());
            }else{

                flag = true;
            }

            if(flag){
                break;
            }

        }
        return flag;
    }


}
