/*
 * Filters a process framework tree, given either as JSON items or as repository models, by creator
 * or modifier, issuing department and method id. First, any folder (method id process.framework or
 * default) with no non-folder entry anywhere below it in PALRepositoryCache is dropped. Each
 * remaining item becomes a Node and is kept if it is an org-category or itsystem.normal item,
 * matches the conditions itself, or has a descendant that matches. Other folders are therefore
 * kept only through their descendants. Department ids are first widened with all their
 * sub-departments through the ORG API.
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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * 搜索流程框架树Util
 *
 */
public class PALFrameworkFilterUtil {


    /**
     * A flat view of one tree item holding only the fields the filter reads, so JSON and model
     * input share the same checks.
     */
    static class Node {
        private String wsId;
        private String id;
        private String versionId;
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
     * 转换
     *
     * @param model
     * @return
     */
    public static Node transform(PALRepositoryModel model) {
        // The parent id is taken from getNewParentId and the category from the method category.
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
     * 转换
     *
     * @param model
     * @return
     */
    public static Node transform(JSONObject model) {
        // JSON items may use either naming: currId, plCategory and plMethodId win when present,
        // otherwise id, category and methodId are read. For example, {currId: c1, id: i1} gives
        // the id c1.
        return new Node(
                model.getString("wsId"),
                model.containsKey("currId") ? model.getString("currId") : model.getString("id"),
                model.getString("versionId"),
                model.getString("pid"),
                model.getString("name"),
                model.containsKey("plCategory") ? model.getString("plCategory") : model.getString("category"),
                model.containsKey("plMethodId") ? model.getString("plMethodId") : model.getString("methodId"),
                model.getString("createUser"),
                model.getString("modifyUser")
        );
    }

    /**
     * 过滤主函数
     *
     * @param dataArray
     * @param createUserList
     * @param orgIdList
     * @param methodIdList
     * @return
     */
    public static JSONArray filter(JSONArray dataArray, JSONArray createUserList, JSONArray orgIdList, JSONArray methodIdList) {

        // Department ids are widened once, so every node's check shares the same set. Empty
        // folders are pruned before matching, so they never reach the id set.
        Set<String> orgIds = getOrgIds(orgIdList);
        dataArray = filterEmpty(dataArray);

        // The first pass collects the ids of items to keep; org-category and itsystem.normal items
        // are kept without checking any condition.
        Set<String> setOfId = dataArray.stream()
                .map(model -> transform((JSONObject) model))
                .filter(node -> {
                    if ("org".equals(node.getCategory()) || "itsystem.normal".equals(node.getMethodId())) {
                        return true;
                    }
                    return filter(node, createUserList, orgIds, methodIdList);
                })
                .map(PALFrameworkFilterUtil.Node::getId)
                .collect(Collectors.toSet());

        // The second pass maps the kept ids back to the original JSON objects, using the same
        // currId-or-id rule as transform. This keeps input order and every field, and items that
        // share a kept id are all returned.
        return dataArray.stream()
                .map(obj -> (JSONObject) obj)
                .filter(obj -> setOfId.stream().anyMatch(id -> Objects.equals(id,
                        obj.containsKey("currId") ? obj.getString("currId") : obj.getString("id"))))
                .collect(Collectors.toCollection(JSONArray::new));

    }

    /**
     * 过滤主函数
     *
     * @param list
     * @param createUserList
     * @param orgIdList
     * @param methodIdList
     * @return
     */
    public static List<PALRepositoryModel> filter(List<PALRepositoryModel> list, JSONArray createUserList, JSONArray orgIdList, JSONArray methodIdList) {

        Set<String> orgIds = getOrgIds(orgIdList);
        list = filterEmpty(list);

        Set<String> setOfId = list.stream()
                .map(model -> transform(model))
                .filter(node -> {
                    if ("org".equals(node.getCategory()) || "itsystem.normal".equals(node.getMethodId())) {
                        return true;
                    }
                    return filter(node, createUserList, orgIds, methodIdList);
                })
                .map(PALFrameworkFilterUtil.Node::getId)
                .collect(Collectors.toSet());

        // Same second pass for models: the models whose id reached the set are kept, in input
        // order.
        return list.stream()
                .filter(node -> setOfId.stream().anyMatch(id -> id.equals(node.getId())))
                .collect(Collectors.toList());

    }

    /**
     * 搜索过滤
     *
     * @param node
     * @param createUserList
     * @param orgIdList
     * @param methodIdList
     * @return true:则父节点或自身节点可以保留
     */
    public static boolean filter(Node node, JSONArray createUserList, Set<String> orgIdList, JSONArray methodIdList) {

        // 筛选条件
        boolean exist = false;
        // Folders are never matched on their own fields; any other node that satisfies the
        // conditions returns true at once.
        if (!("process.framework".equals(node.getMethodId()) || "default".equals(node.getMethodId()))) {
            exist = predicateCondition(node, createUserList, orgIdList, methodIdList);
            if (exist) {
                return exist;
            }
        }

        // 查询子项
        Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByPid(node.getWsId(), node.getVersionId());
        while (iterator.hasNext()) {
            Node childNode = transform(iterator.next());
            exist = filter(childNode, createUserList, orgIdList, methodIdList);
            if (exist) {
                return exist;
            }
        }

        return false;
    }

    /**
     * filter的过滤条件核心，断言
     *
     * @param node
     * @param createUserList
     * @param orgIdList
     * @param methodIdList
     * @return
     */
    public static boolean predicateCondition(Node node, JSONArray createUserList, Set<String> orgIdList, JSONArray methodIdList) {

        // createuser
        boolean createUserCondition = false;
        // Each of the three conditions passes when its list is empty, so when all lists are empty
        // every non-folder node matches.
        if (CollectionUtils.isEmpty(createUserList)) {
            createUserCondition = true;
        } else {
            // A creator filter matches either the node's creator or its last modifier.
            createUserCondition = createUserList.contains(node.getCreateUser()) || createUserList.contains(node.getModifyUser());
        }

        // 发布部门
        boolean publishDeptCondition = false;
        if (CollectionUtils.isEmpty(orgIdList)) {
            publishDeptCondition = true;
        } else {
            // Reads the node's Issuing_department relations, parses each relation text as JSON and
            // looks up its id in the widened department set, stopping at the first hit. A node
            // with no such relation fails whenever departments were given.
            List<DesignerShapeRelationModel> relationModels = DesignerShapeRelationCache.getByFileId(node.getId(), "Issuing_department");
            if (CollectionUtils.isNotEmpty(relationModels)) {
                for (DesignerShapeRelationModel relationModel : relationModels) {
                    JSONObject relationObj = JSONObject.parseObject(relationModel.getRelationShapeText());
                    String deptId = relationObj.getString("id");
                    publishDeptCondition = orgIdList.contains(deptId);
                    if (publishDeptCondition) {
                        break;
                    }
                }
            }
        }

        // 方法类型
        boolean methodIdCondition = false;
        if (CollectionUtils.isEmpty(methodIdList)) {
            methodIdCondition = true;
        } else {
            methodIdCondition = methodIdList.contains(node.getMethodId());
        }

        // All three conditions must hold for the node to match.
        return createUserCondition && publishDeptCondition && methodIdCondition;
    }

    /**
     * 获取部门以及子部门
     *
     * @param orgIdList
     * @return
     */
    private static Set<String> getOrgIds(JSONArray orgIdList) {

        // A set is used, so departments reached from overlapping parents are counted once.
        Set<String> tempOrgList = new HashSet<>();

        orgIdList.stream().forEach(parentOrgId -> {
            // Each given id is added itself; its sub-departments are fetched here only to decide
            // whether to recurse, and findSubDepartmentIds fetches them again.
            List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments((String) parentOrgId);
            tempOrgList.add((String) parentOrgId);
            if (subDepartments.size() > 0) {
                findSubDepartmentIds((String) parentOrgId, tempOrgList);
            }
        });

        return tempOrgList;
    }

    /**
     * 获取子节点
     *
     * @param parentOrgId
     * @param orgIds
     */
    private static void findSubDepartmentIds(String parentOrgId, Set<String> orgIds) {
        // Recursively adds every department below parentOrgId, depth first. For example, with A
        // above B above C, the call for A adds B and C, and getOrgIds adds A itself.
        List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(parentOrgId);
        if (subDepartments.size() == 0) {
            return;
        }
        for (DepartmentModel department : subDepartments) {
            orgIds.add(department.getId());
            findSubDepartmentIds(department.getId(), orgIds);
        }
    }

    /**
     * 过滤掉空项
     *
     * @param dataArray
     * @return
     */
    private static JSONArray filterEmpty(JSONArray dataArray) {

        // This JSON variant reads only plCategory and plMethodId, without the category and
        // methodId fallback that transform uses, so items carrying only methodId are not pruned
        // here.
        return dataArray.stream()
                .map(o -> (JSONObject) o)
                .filter(obj -> {
                    boolean flag = true;
                    // Only folders that are neither org-category nor itsystem.normal items are
                    // checked; every other item passes.
                    if (!"org".equals(obj.getString("plCategory"))
                            && !"itsystem.normal".equals(obj.getString("plMethodId"))
                            && ("process.framework".equals(obj.getString("plMethodId"))
                            || "default".equals(obj.getString("plMethodId")))) {
                        flag = filterEmptyMoldel(obj.getString("wsId"), obj.getString("versionId"));
                    }
                    return flag;
                })
                .collect(Collectors.toCollection(JSONArray::new));
    }

    /**
     * 过滤掉空项
     *
     * @param list
     * @return
     */
    private static List<PALRepositoryModel> filterEmpty(List<PALRepositoryModel> list) {
        return list.stream()
                .filter(model -> {
                    boolean flag = true;
                    if (!"org".equals(model.getMethodCategory())
                            && !"itsystem.normal".equals(model.getMethodId())
                            && ("process.framework".equals(model.getMethodId())
                            || "default".equals(model.getMethodId()))) {
                        flag = filterEmptyMoldel(model.getWsId(), model.getVersionId());
                    }
                    return flag;
                })
                .collect(Collectors.toList());
    }

    /**
     * 过滤掉空项
     *
     * @param wsId
     * @param pid
     * @return true:则父节点或自身节点可以保留
     */
    private static boolean filterEmptyMoldel(String wsId, String pid) {
        // Returns true as soon as any descendant, at any depth, is not a folder, and walks nested
        // folders recursively. A folder with no children, or one holding only folders all the way
        // down, gives false.
        boolean flag = false;
        // 遍历
        Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByPid(wsId, pid);
        while (iterator.hasNext()) {
            PALRepositoryModel currentModel = iterator.next();
            if (!("process.framework".equals(currentModel.getMethodId())
                    || "default".equals(currentModel.getMethodId()))) {
                // 非文件夹
                flag = true;
            } else {
                // 文件夹
                flag = filterEmptyMoldel(wsId, currentModel.getVersionId());
            }

            // 跳出循环
            if (flag) {
                break;
            }
        }

        return flag;
    }
}
