package com.evvalio.apps.coe.pal.pal.repository;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;

public class PALRepositoryQueryAPIManager {

    /**
     * 判断文档是否未打标
     */
    public boolean checkFileSecurity(PALRepositoryModel model) {
        // A file needs a mark only when its method is known, is not a folder method and its
        // security level is -1; an unknown method id counts as marked.
        PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
        return null != methodModel && !methodModel.isFolder() && model.getSecurityLevel() == -1;
    }

    /**
     * Returns null rather than 0 when the high-security mode or the file-security switch is off,
     * so callers can tell "feature off" apart from "nothing to mark".
     */
    public Integer getUnMarkFileNum(UserContext me, String wsId, String teamId) {
        if (HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) {
            int num = 0;
            // 查询当前版本
            Set<String> versionIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId, teamId, me.getUID(), null, null);
            // 当前有效文档
            List<PALRepositoryModel> repositoryList = this.getInuseRepositoryList(versionIds, wsId, teamId);
            for (PALRepositoryModel model : repositoryList) {
                boolean flag = PALRepositoryQueryAPIManager.getInstance().checkFileSecurity(model);
                if (flag) {
                    num++;
                }
            }
            return num;
        }
        return null;
    }

    public ResponseObject checkOutputSecurityPermission(UserContext me, OutputTaskModel model) {
        ResponseObject.newOkResponse();

        OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
        DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
        DCContext dcContext = new DCContext(null, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), model.getId(), "config.txt");
        UtilFile file = new UtilFile(dcContext.getPath() + "/config.txt");
        String s = file.readStrUTF8();
        JSONObject jsonObject = JSON.parseObject(s);
        // If the target id holds a comma, only the part after the first comma is checked.
        String targetFileId = String.valueOf(jsonObject.get("targetFileId"));
        targetFileId = targetFileId.contains(",") ? targetFileId.substring(targetFileId.indexOf(",") + 1) : targetFileId;

        CoeProcessLevelWeb web = new CoeProcessLevelWeb(me);
        // The result of the file permission check decides whether the output task is allowed for
        // this user.
        ResponseObject result = web.checkFilePemission(targetFileId);
        return result;
    }

    /**
     * 查询输出任务路径
     */
    public String queryReportFilePath(UserContext uc, String taskId) {
        String dirPath = "";
        // An empty task id, an unknown task or an unknown output profile all give an empty path,
        // never null.
        if (UtilString.isEmpty(taskId)) {
            return dirPath;
        }
        // 查询输出任务
        OutputTask taskDao = new OutputTask();
        OutputTaskModel taskModel = taskDao.getTaskReportById(taskId);
        if (taskModel != null) {
            String profileId = taskModel.getProfileId();
            // 查询任务所在应用参数
            OutputAppProfile profile = OutputAppManager.getProfile(profileId);
            if (profile != null) {
                String appId = profile.getAppContext().getId();
                DCPluginProfile dcProfile = DCProfileManager.getDCProfile(appId, "output");
                // The path is the output data folder of this task, under the task's workspace and
                // id.
                DCContext dcContext = new DCContext(uc, dcProfile, appId, taskModel.getWsId(), taskModel.getId());
                dirPath = dcContext.getPath();
            }
        }
        return dirPath;
    }


    /**
     * Builds the file-level custom attribute values of one repository file, keyed by attribute
     * key. Each entry has ref, type, attrId, attrTitle, a display "text" and a "value" array of
     * linked items. The uuid must be present in the repository cache.
     */
    public Map<String, JSONObject> queryRepositoryAttributeById(String uuid) {
        Map<String, JSONObject> result = new HashMap<>();
        PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
        // 获取自定义属性
        List<PALMethodAttributeModel> methodAttrModels = PALRepositoryAPIManager.getInstance().getValidAndUseAttributeModels(plModel.getWsId(), plModel.getMethodId());
        if (methodAttrModels != null && methodAttrModels.size() > 0) {
            Map<String, PALMethodAttributeModel> attributeModelMap = new HashMap<>();
            Map<String, Integer> sortAttrMap = new HashMap<>();
            if (methodAttrModels != null) {
                int sort = 0;
                for (PALMethodAttributeModel attr : methodAttrModels) {
                    attributeModelMap.put(attr.getKey(), attr);
                    String key = attr.getKey();
                    sort++;
                    // Sort positions start at 1 and follow list order; if a key appears twice, the
                    // later position wins.
                    sortAttrMap.put(key, sort);
                }
            }

            List<PALRepositoryPropertyModel> propertys = PALRepositoryPropertyCache.getPropertyByPlId(plModel.getId());
            for (PALRepositoryPropertyModel property : propertys) {
                String id = property.getPropertyId();
                // Only properties whose id matches an attribute from the method that is also
                // marked in use make it into the result; the result map is keyed by attribute key,
                // so a later property with the same id replaces an earlier one.
                if (attributeModelMap.containsKey(id) && attributeModelMap.get(id).getUse()) {
                    PALMethodAttributeModel attributeModel = attributeModelMap.get(id);
                    JSONObject attrObj = new JSONObject();
                    attrObj.put("ref", attributeModel.getRef());
                    attrObj.put("type", attributeModel.getType());
                    attrObj.put("attrId", attributeModel.getKey());
                    attrObj.put("attrTitle", attributeModel.getNewTitle());
                    attrObj.put("text", "");
                    attrObj.put("value", new JSONArray());

                    String inputValue = property.getPropertyValue();
                    if ("relation".equals(attributeModel.getType())) {
                        List<String> inputValueList = new ArrayList<>();
                        List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(plModel.getId(), "", attributeModel.getKey());
                        if (list != null && list.size() > 0) {
                            // 去重
                            Set<String> tempStrs = new HashSet<>();
                            List<DesignerShapeRelationModel> tempList = new ArrayList<>();
                            for (int i = 0; i < list.size(); i++) {
                                DesignerShapeRelationModel model = list.get(i);
                                // The dedupe key joins the five ids with no separator, so two
                                // different id tuples that join to the same string count as one
                                // relation.
                                String str = model.getFileId() + model.getShapeId() + model.getAttrId() + model.getRelationFileId() + model.getRelationShapeId();
                                if (!tempStrs.contains(str)) {
                                    tempList.add(model);
                                    tempStrs.add(str);
                                }
                            }
                            list = tempList;
                            for (int i = 0; i < list.size(); i++) {
                                DesignerShapeRelationModel model = list.get(i);
                                // The ref JSON is parsed again for each relation; without a "type"
                                // key the relation is treated as a shape link.
                                JSONObject refObj = JSONObject.parseObject(attributeModel.getRef());
                                String relationTyp = "shape";
                                if (refObj.containsKey("type")) {
                                    relationTyp = refObj.getString("type");
                                }
                                if ("file".equals(relationTyp)) {
                                    // A relation file id shorter than 36 characters (the length of
                                    // a UUID string) is skipped, so it adds no name and no value
                                    // entry.
                                    if (model.getRelationFileId().length() >= 36) {
                                        List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(plModel.getWsId(), model.getRelationFileId());
                                        // A version id can map to several repository rows; only
                                        // the first one in use is shown, and a version with none
                                        // in use adds nothing.
                                        for (PALRepositoryModel model2 : list2) {
                                            if (model2.isUse()) {
                                                inputValueList.add(model2.getName());
                                                JSONObject tmp = new JSONObject();
                                                tmp.put("fileId", model2.getId());
                                                tmp.put("name", model2.getName());
                                                tmp.put("isFile", true);
                                                attrObj.getJSONArray("value").add(tmp);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    inputValueList.add(model.getRelationShapeText());
                                    JSONObject tmp = new JSONObject();
                                    tmp.put("fileId", model.getRelationFileId());
                                    tmp.put("shapeId", model.getRelationShapeId());
                                    tmp.put("name", model.getRelationShapeText());
                                    tmp.put("isFile", false);
                                    attrObj.getJSONArray("value").add(tmp);
                                }
                            }
                        }
                        // A relation attribute's text is rebuilt from the relation cache, and the
                        // stored property value is dropped, even when no relations exist (the text
                        // is then empty).
                        inputValue = StringUtils.join(inputValueList, ",");
                    }
                    if ("awsorg".equals(attributeModel.getType())) {
                        List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(plModel.getId(), "", attributeModel.getKey());
                        List<String> deptValList = new ArrayList<>();
                        List<String> positionValList = new ArrayList<>();
                        List<String> roleValList = new ArrayList<>();
                        List<String> userValList = new ArrayList<>();
                        if (list != null && list.size() > 0) {
                            Set<String> filter = new HashSet<>();
                            // Sorting by relation id makes the first row for a given organisation
                            // id win the filter below, so the output order and the kept JSON entry
                            // do not depend on cache order.
                            list.sort((m1, m2) -> m1.getId().compareTo(m2.getId()));
                            for (DesignerShapeRelationModel model : list) {
                                // Only relation rows whose file id and shape id both equal this
                                // fixed id are read as organisation entries; any other row under
                                // an "awsorg" attribute is skipped here, unlike the shape-level
                                // method, which reads every row.
                                if ("00000000-0000-0000-0000-000000000000".equals(model.getRelationFileId()) && "00000000-0000-0000-0000-000000000000".equals(model.getRelationShapeId())) {
                                    JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
                                    boolean flag = false;
                                    if ("department".equals(object.getString("type"))) {
                                        DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
                                        // One filter set is shared by all four kinds, so an id
                                        // already taken by any kind is dropped, and a duplicate
                                        // row adds neither a name nor a JSON entry.
                                        if (dept != null && !filter.contains(dept.getId())) {
                                            deptValList.add(dept.getName());
                                            filter.add(dept.getId());
                                            flag = true;
                                        }
                                    }
                                    if ("position".equals(object.getString("type"))) {
                                        RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
                                        if (role != null && !filter.contains(role.getId())) {
                                            positionValList.add(role.getName());
                                            filter.add(role.getId());
                                            flag = true;
                                        }
                                    }
                                    if ("user".equals(object.getString("type"))) {
                                        UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
                                        if (user != null && !filter.contains(user.getUID())) {
                                            userValList.add(user.getUserName());
                                            filter.add(user.getUID());
                                            flag = true;
                                        }
                                    }
                                    if ("role".equals(object.getString("type"))) {
                                        RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
                                        if (role != null && !filter.contains(role.getId())) {
                                            roleValList.add(role.getName());
                                            filter.add(role.getId());
                                            flag = true;
                                        }
                                    }
                                    // The raw JSON is added to "value" only when a name was added,
                                    // so "text" and "value" stay in step; unknown types and ids
                                    // that no longer resolve are left out of both.
                                    if (flag) {
                                        attrObj.getJSONArray("value").add(object);
                                    }
                                }
                            }
                        }
                        // The text groups names by kind, not by row order: departments, then
                        // positions, then roles, then users. For example, user "Li" and dept
                        // "Sales" give "Sales,Li".
                        deptValList.addAll(positionValList);
                        deptValList.addAll(roleValList);
                        deptValList.addAll(userValList);
                        inputValue = StringUtils.join(deptValList, ",");
                    }
                    // Quotes are turned into XML entities so the text can sit inside a quoted
                    // attribute or a JSON string in markup; other characters are left as they are.
                    inputValue = inputValue.replaceAll("'", "&apos;");
                    inputValue = inputValue.replaceAll("\"", "&quot;");
                    attrObj.put("text", inputValue);
                    result.put(attributeModel.getKey(), attrObj);
                }
            }
        }
        return result;
    }

    /**
     * Builds the shape-level attribute values of one shape in a repository file. Every valid
     * attribute of the shape's method gets an entry, even when the shape holds no data for it (its
     * text is then empty). Multi-value text is joined with the separator, which is "," when empty.
     */
    public Map<String, JSONObject> queryRepositoryShapeAttributeById(String uuid, String shapeId, JSONObject shapeObject, String separator) {
        separator = UtilString.isEmpty(separator) ? "," : separator;
        Map<String, JSONObject> result = new HashMap<>();
        PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
        String methodId = model.getMethodId();
        String wsId = model.getWsId();

        JSONObject dataAttributes = ShapeUtil.getCustom(shapeObject.getJSONArray("dataAttributes"));
        JSONArray attributesJsonArray = dataAttributes.containsKey("attributesJsonArray") ? dataAttributes.getJSONArray("attributesJsonArray") : new JSONArray();
        Map<String, JSONObject> attrDataMap = new HashMap<>();
        for (Object obj : attributesJsonArray) {
            if (obj == null) {
                continue;
            }
            JSONObject jsonObj = (JSONObject) obj;
            // Only attribute data with a non-empty groupPath and type is read; entries missing
            // either are treated as absent.
            if (jsonObj.containsKey("groupPath") && !UtilString.isEmpty(jsonObj.getString("groupPath")) && jsonObj.containsKey("type") && !UtilString.isEmpty(jsonObj.getString("type"))) {
                attrDataMap.put(jsonObj.getString("key"), jsonObj);
            }
        }

        // 获取自定义属性
        List<PALMethodAttributeModel> methodAttrModels = CoeDesignerShapeAPIManager.getInstance().getValidAndUseAttributeModels(wsId, methodId, shapeObject.getString("name"), methodId);
        for (PALMethodAttributeModel attributeModel : methodAttrModels) {
            JSONObject attrObj = new JSONObject();
            attrObj.put("ref", attributeModel.getRef());
            attrObj.put("type", attributeModel.getType());
            attrObj.put("attrId", attributeModel.getKey());
            attrObj.put("attrTitle", attributeModel.getNewTitle());
            attrObj.put("text", "");
            attrObj.put("value", new JSONArray());
            String key = attributeModel.getKey();
            String attrValue = "";
            if (attrDataMap.containsKey(key)) {
                JSONObject jsonObj = attrDataMap.get(key);
                String type = attributeModel.getType();
                if ("string".equals(type)) {
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                } else if ("number".equals(type)) {
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                } else if ("textarea".equals(type)) {
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                } else if ("boolean".equals(type)) {
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                } else if ("select".equals(type)) {
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                } else if ("select_m".equals(type)) {
                    // The stored multi-select value is always split on ",", whatever separator the
                    // caller passed, and empty parts are dropped. For example, "a,,b" with
                    // separator ";" gives "a;b".
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                    String[] values = attrValue.split(",");
                    List<String> valueList = new ArrayList<>();
                    for (int i = 0; i < values.length; i++) {
                        if (UtilString.isEmpty(values[i])) {
                            continue;
                        }
                        valueList.add(values[i]);
                    }
                    attrValue = StringUtils.join(valueList, separator);
                } else if ("relation".equals(type)) {
                    List<String> inputValues = new ArrayList<>();
                    JSONObject refObj = JSONObject.parseObject(attributeModel.getRef());
                    String relationType = "shape";
                    if (refObj.containsKey("type")) {
                        relationType = refObj.getString("type");
                    }
                    List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(uuid, shapeId, key);
                    if (list != null && list.size() > 0) {
                        // 去重
                        Set<String> tempStrs = new HashSet<>();
                        List<DesignerShapeRelationModel> tempList = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            DesignerShapeRelationModel relationModel = list.get(i);
                            String str = relationModel.getFileId() + relationModel.getShapeId() + relationModel.getAttrId() + relationModel.getRelationFileId() + relationModel.getRelationShapeId();
                            if (!tempStrs.contains(str)) {
                                tempList.add(relationModel);
                                tempStrs.add(str);
                            }
                        }
                        list = tempList;
                        for (int i = 0; i < list.size(); i++) {
                            DesignerShapeRelationModel relationModel = list.get(i);
                            if ("file".equals(relationType)) {
                                // The shape id is used as the version id when set, and the file id
                                // otherwise; a relation with neither is skipped.
                                String versionId = UtilString.isEmpty(relationModel.getRelationShapeId()) ? relationModel.getRelationFileId() : relationModel.getRelationShapeId();
                                if (UtilString.isEmpty(versionId)) {
                                    continue;
                                }
                                List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(wsId, versionId);
                                for (PALRepositoryModel model2 : list2) {
                                    if (!model2.isUse()) {
                                        continue;
                                    }
                                    inputValues.add(model2.getName());
                                    JSONObject tmp = new JSONObject();
                                    tmp.put("fileId", model2.getId());
                                    tmp.put("name", model2.getName());
                                    tmp.put("isFile", true);
                                    attrObj.getJSONArray("value").add(tmp);
                                    break;
                                }
                            } else {
                                inputValues.add(relationModel.getRelationShapeText());
                                JSONObject tmp = new JSONObject();
                                tmp.put("fileId", relationModel.getRelationFileId());
                                tmp.put("shapeId", relationModel.getRelationShapeId());
                                tmp.put("name", relationModel.getRelationShapeText());
                                tmp.put("isFile", false);
                                attrObj.getJSONArray("value").add(tmp);
                            }
                        }
                    }
                    attrValue = StringUtils.join(inputValues, separator);
                } else if ("awsorg".equals(type)) {
                    List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(uuid, shapeId, key);
                    List<String> awsOrgResultList = new ArrayList<>();
                    List<String> deptValueList = new ArrayList<>();
                    List<String> positionValueList = new ArrayList<>();
                    List<String> userValueList = new ArrayList<>();
                    List<String> roleValueList = new ArrayList<>();
                    if (list != null && list.size() > 0) {
                        // Shape-level org entries are not deduplicated, so a repeated relation row
                        // repeats its name and its JSON entry.
                        for (DesignerShapeRelationModel relationModel : list) {
                            JSONObject object = JSONObject.parseObject(relationModel.getRelationShapeText());
                            String orgType = object.getString("type");
                            String keyId = object.getString("id");
                            boolean flag = false;
                            if ("department".equals(orgType)) {
                                DepartmentModel deptModel = SDK.getORGAPI().getDepartmentById(keyId);
                                if (deptModel != null) {
                                    deptValueList.add(deptModel.getName());
                                    flag = true;
                                }
                            }
                            if ("position".equals(orgType)) {
                                RoleModel roleModel = SDK.getORGAPI().getRoleById(keyId);
                                if (roleModel != null) {
                                    positionValueList.add(roleModel.getName());
                                    flag = true;
                                }
                            }
                            if ("user".equals(orgType)) {
                                UserModel userModel = SDK.getORGAPI().getUser(keyId);
                                if (userModel != null) {
                                    userValueList.add(userModel.getUserName());
                                    flag = true;
                                }
                            }
                            if ("role".equals(orgType)) {
                                RoleModel roleModel = SDK.getORGAPI().getRoleById(keyId);
                                if (roleModel != null) {
                                    roleValueList.add(roleModel.getName());
                                    flag = true;
                                }
                            }
                            if (flag) {
                                attrObj.getJSONArray("value").add(object);
                            }
                        }
                    }
                    // Grouped by kind as at file level: departments, positions, roles, users.
                    awsOrgResultList.addAll(deptValueList);
                    awsOrgResultList.addAll(positionValueList);
                    awsOrgResultList.addAll(roleValueList);
                    awsOrgResultList.addAll(userValueList);
                    attrValue = StringUtils.join(awsOrgResultList, separator);
                } else {
                    attrValue = jsonObj.containsKey("value") ? jsonObj.getString("value") : "";
                }
            }
            attrValue = attrValue.replaceAll("'", "&apos;");
            attrValue = attrValue.replaceAll("\"", "&quot;");
            attrObj.put("text", attrValue);
            result.put(attributeModel.getKey(), attrObj);
        }
        return result;
    }

}
