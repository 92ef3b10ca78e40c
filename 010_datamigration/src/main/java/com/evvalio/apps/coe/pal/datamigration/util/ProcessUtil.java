/*
 * Builds the lookup tables that data migration uses to match process-method ids, localized method
 * names, method attributes and repository items. The method-list helpers share one pattern: read
 * the method models for a category, map each installed app id to its runtime state, and keep a
 * method unless its app com.evvalio.apps.coe.method.<id> is installed in a state such as STOPPED
 * or READY. The repository helpers walk the workspace cache, often keep only the highest version
 * in each version group, and join in ARIS property rows read through PALRepositoryPropertyDao.
 * Every call builds fresh maps, lists or JSON objects; nothing is kept between calls.
 */
package com.evvalio.apps.coe.pal.datamigration.util;

import com.evvalio.apps.coe.pal.pal.method.PALMethodManager;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class ProcessUtil {

    /**
     * Returns method id → localized name for the category, or name → id when reverse is true. For
     * "process" it also adds the "default" entry labelled 文件夹. After filtering, it appends
     * control.policy and data.form if their models exist, whatever their app state.
     */
    public static JSONObject getCategoryMethods(String category, boolean reverse) {
        JSONObject result = new JSONObject();
        if ("process".equals(category)) {
            result.put("default", "文件夹");
        }

        List<PALMethodModel> methodModels = PALMethodManager.getInstance().getPALMethodModelListByMethod(category);

        // The id → runtime-state map built here is the only input the filter below reads besides
        // the method id.
        List<AppContext> listApps = AppsAPIManager.getInstance().getInstalledApps();
        int size = listApps.size();
        Map<String, String> appStateMap = new HashMap<>();

        for (int i = 0; i < size; ++i) {
            appStateMap.put(listApps.get(i).getId(), listApps.get(i).getRuntimeState());
        }

        int methodSize = methodModels.size();

        for (int i = 0; i < methodSize; ++i) {
            PALMethodModel palMehotdModel = methodModels.get(i);
            // The method id is also the suffix of its app id, so method X is checked against app
            // com.evvalio.apps.coe.method.X. Because && binds tighter than ||, the state checks
            // run only when that key exists, so get() never returns a missing entry. A method is
            // kept when its app is absent or its state is none of STOPPED, FAILED, READY,
            // STARTING, STOPPING, UNINSTALLED or UNINSTALLING. For category "control",
            // control.policy is dropped even then.
            String appId = palMehotdModel.getId();
            // skip methods whose app is installed but not running
            if ((!appStateMap.containsKey("com.evvalio.apps.coe.method." + appId) || !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STOPPED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("FAILED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("READY") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STARTING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STOPPING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("UNINSTALLED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("UNINSTALLING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("FAILED")) && (!"control".equals(category) || !"control.policy".equals(methodModels.get(i).getId()))) {
                // The display name comes from the pal app's i18n resources, keyed by method id.
                result.put(palMehotdModel.getId(), I18nRes.findValue("com.evvalio.apps.coe.pal", palMehotdModel.getId()));
            }
        }

        // These two ids bypass the app-state filter, so for "process" they appear whenever the
        // method manager knows them. If the same id was already added above, it is overwritten
        // with the same value.
        if ("process".equals(category)) {
            PALMethodModel palMethodModel = PALMethodManager.getInstance().getPALMethodModelById("control.policy");

            if (palMethodModel != null) {
                result.put(palMethodModel.getId(), I18nRes.findValue("com.evvalio.apps.coe.pal", palMethodModel.getId()));
            }

            palMethodModel = PALMethodManager.getInstance().getPALMethodModelById("data.form");
            if (palMethodModel != null) {
                result.put(palMethodModel.getId(), I18nRes.findValue("com.evvalio.apps.coe.pal", palMethodModel.getId()));
            }
        }

        // Keys and values are swapped, so if two method ids share one localized name, only one
        // survives in the reversed object: the one whose key the loop visits last.
        if (reverse) {
            JSONObject reverseResult = new JSONObject();

            for (String key : result.keySet()) {
                reverseResult.put(result.getString(key), key);
            }

            return reverseResult;
        } else {
            return result;
        }
    }

    /**
     * Returns the localized names of the process methods that pass the same app-state filter, with
     * 文件夹 always first. Unlike getCategoryMethods("process", ...), it adds no control.policy or
     * data.form entries.
     */
    public static List<String> getProcessCategory() {
        List<String> list = new ArrayList<>();
        list.add("文件夹");
        List<PALMethodModel> methodModels = PALMethodManager.getInstance().getPALMethodModelListByMethod("process");
        List<AppContext> listApps = AppsAPIManager.getInstance().getInstalledApps();
        int size = listApps.size();
        Map<String, String> appStateMap = new HashMap<>();

        for (int i = 0; i < size; ++i) {
            appStateMap.put(listApps.get(i).getId(), listApps.get(i).getRuntimeState());
        }

        int methodSize = methodModels.size();

        for (int i = 0; i < methodSize; ++i) {
            PALMethodModel palMehotdModel = methodModels.get(i);
            String appId = palMehotdModel.getId();
            if (!appStateMap.containsKey("com.evvalio.apps.coe.method." + appId) || !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STOPPED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("FAILED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("READY") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STARTING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STOPPING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("UNINSTALLED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("UNINSTALLING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("FAILED")) {
                list.add(I18nRes.findValue("com.evvalio.apps.coe.pal", methodModels.get(i).getId()));
            }
        }

        return list;
    }

    /**
     * Applies the same filter as getProcessCategory but returns raw method ids, with no folder
     * entry.
     */
    public static List<String> getProcessCategoryCategoryMehtodList() {
        List<String> list = new ArrayList<>();
        List<PALMethodModel> methodModels = PALMethodManager.getInstance().getPALMethodModelListByMethod("process");
        List<AppContext> listApps = AppsAPIManager.getInstance().getInstalledApps();
        int size = listApps.size();
        Map<String, String> appStateMap = new HashMap<>();

        for (int i = 0; i < size; ++i) {
            appStateMap.put(listApps.get(i).getId(), listApps.get(i).getRuntimeState());
        }

        int methodSize = methodModels.size();

        for (int i = 0; i < methodSize; ++i) {
            PALMethodModel palMehotdModel = methodModels.get(i);
            String appId = palMehotdModel.getId();
            if (!appStateMap.containsKey("com.evvalio.apps.coe.method." + appId) || !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STOPPED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("FAILED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("READY") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STARTING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STOPPING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("UNINSTALLED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("UNINSTALLING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("FAILED")) {
                list.add(methodModels.get(i).getId());
            }
        }

        return list;
    }

    /**
     * Builds a name → id map of the filtered process methods, seeded with 文件夹 → default. Because
     * the keys are localized names, two methods with the same name leave only the later one in the
     * HashMap.
     */
    public static Map<String, String> getProcessCategoryMethod() {
        Map<String, String> result = new HashMap<>();
        result.put("文件夹", "default");
        List<PALMethodModel> methodModels = PALMethodManager.getInstance().getPALMethodModelListByMethod("process");
        List<AppContext> listApps = AppsAPIManager.getInstance().getInstalledApps();
        int size = listApps.size();
        Map<String, String> appStateMap = new HashMap<>();

        for (int i = 0; i < size; ++i) {
            appStateMap.put(listApps.get(i).getId(), listApps.get(i).getRuntimeState());
        }

        int methodSize = methodModels.size();

        for (int i = 0; i < methodSize; ++i) {
            PALMethodModel palMehotdModel = methodModels.get(i);
            String appId = palMehotdModel.getId();
            if (!appStateMap.containsKey("com.evvalio.apps.coe.method." + appId) || !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STOPPED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("FAILED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("READY") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STARTING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STOPPING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("UNINSTALLED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("UNINSTALLING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("FAILED")) {
                result.put(I18nRes.findValue("com.evvalio.apps.coe.pal", palMehotdModel.getId()), palMehotdModel.getId());
            }
        }

        return result;
    }

    /**
     * Builds an id → localized name map of the filtered process methods, seeded with default →
     * 文件夹. It matches getCategoryMethods("process", false) except that control.policy and
     * data.form are not appended.
     */
    public static JSONObject getProcessMethods() {
        JSONObject result = new JSONObject();
        result.put("default", "文件夹");
        List<PALMethodModel> methodModels = PALMethodManager.getInstance().getPALMethodModelListByMethod("process");
        List<AppContext> listApps = AppsAPIManager.getInstance().getInstalledApps();
        int size = listApps.size();
        Map<String, String> appStateMap = new HashMap<>();

        for (int i = 0; i < size; ++i) {
            appStateMap.put(listApps.get(i).getId(), listApps.get(i).getRuntimeState());
        }

        int methodSize = methodModels.size();

        for (int i = 0; i < methodSize; ++i) {
            PALMethodModel palMehotdModel = methodModels.get(i);
            String appId = palMehotdModel.getId();
            if (!appStateMap.containsKey("com.evvalio.apps.coe.method." + appId) || !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STOPPED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("FAILED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("READY") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STARTING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("STOPPING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("UNINSTALLED") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("UNINSTALLING") && !appStateMap.get("com.evvalio.apps.coe.method." + appId).equals("FAILED")) {
                result.put(palMehotdModel.getId(), I18nRes.findValue("com.evvalio.apps.coe.pal", palMehotdModel.getId()));
            }
        }

        return result;
    }

    /**
     * Collects the titles of the valid attributes of every process method into one set, so a title
     * shared by several methods appears once. Methods come straight from PALMethodCache and skip
     * the app-state filter used above.
     */
    public static Set<String> getProcessMethodAttrNames(String wsId) {
        Set<String> result = new HashSet<>();
        List<PALMethodModel> methodIdList = PALMethodCache.getPALMethodModelListByMethod("process");

        for (PALMethodModel methodModel : methodIdList) {
            List<PALMethodAttributeModel> attributeModelList = PALRepositoryAPIManager.getInstance().getValidAttributeModels(wsId, methodModel.getId());

            for (PALMethodAttributeModel attributeModel : attributeModelList) {
                result.add(attributeModel.getNewTitle());
            }
        }

        return result;
    }

    /**
     * For one method in the workspace, maps each valid attribute's title to its id, title, type,
     * ref and groupPath. Attributes that share a title collapse to the last one listed, and no
     * value is included.
     */
    public static JSONObject getProcessMethodAttr(String wsId, String methodId) {
        JSONObject result = new JSONObject();
        List<PALMethodAttributeModel> attributeModelList = PALRepositoryAPIManager.getInstance().getValidAttributeModels(wsId, methodId);

        for (PALMethodAttributeModel attributeModel : attributeModelList) {
            JSONObject obj = new JSONObject();
            obj.put("id", attributeModel.getKey());
            obj.put("title", attributeModel.getNewTitle());
            obj.put("type", attributeModel.getType());
            obj.put("ref", attributeModel.getRef());
            obj.put("groupPath", attributeModel.getGroupPath());
            result.put(attributeModel.getNewTitle(), obj);
        }

        return result;
    }

    /**
     * Returns the fields of the attribute whose key equals attrId, this time including its value.
     * An unknown attrId gives an empty object; if several attributes share the key, the loop does
     * not stop, so the last one's fields remain.
     */
    public static JSONObject getProcessMethodAttr(String wsId, String methodId, String attrId) {
        JSONObject result = new JSONObject();
        List<PALMethodAttributeModel> attributeModelList = PALRepositoryAPIManager.getInstance().getValidAttributeModels(wsId, methodId);

        for (PALMethodAttributeModel attributeModel : attributeModelList) {
            if (attributeModel.getKey().equals(attrId)) {
                result.put("id", attributeModel.getKey());
                result.put("title", attributeModel.getNewTitle());
                result.put("type", attributeModel.getType());
                result.put("ref", attributeModel.getRef());
                result.put("value", attributeModel.getValue());
                result.put("groupPath", attributeModel.getGroupPath());
            }
        }

        return result;
    }

    /**
     * A model counts as a view once it is published, in approval or stopped; any one of these
     * flags is enough.
     */
    public static boolean isView(PALRepositoryModel model) {
        return model.isPublish() || model.isApproval() || model.isStop();
    }

    /**
     * Loads and parses the stored definition JSON for the model. The result is true only when it
     * has an "elements" object with no entries; a definition without "elements" counts as not
     * blank.
     */
    public static boolean isBlank(UserContext uc, PALRepositoryModel model) {
        String define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(uc, model.getId());
        JSONObject definitionJson = JSONObject.parseObject(define);
        return definitionJson.containsKey("elements") && definitionJson.getJSONObject("elements").size() == 0;
    }

    /**
     * Joins the name of each node in the level path with a backslash, in the order
     * CoeProcessLevelUtil returns them. For example, nodes A, B and C give "A\B\C", and an empty
     * path gives "".
     */
    public static String getRepositoryPath(String id) {
        JSONArray pathArr = CoeProcessLevelUtil.getRepositoryPath(id);
        List<String> list = new ArrayList<>();

        for (int i = 0; i < pathArr.size(); ++i) {
            list.add(pathArr.getJSONObject(i).getString("name"));
        }

        return StringUtils.join(list, "\\");
    }

    /**
     * Builds id → ARIS path for each in-use process.epc model in the workspace: the ARIS property
     * value alone, or followed by "\" and the ARIS_process_name value. Unlike the name map below,
     * every version of a model is considered, not only the latest.
     */
    public static Map<String, String> getPalRepositoryArisPathMap(String wsId) {
        Map<String, String> propValMap = new HashMap<>();
        Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
        List<PALRepositoryModel> list = new ArrayList<>();

        while (iterator.hasNext()) {
            PALRepositoryModel model = iterator.next();
            if ("process.epc".equals(model.getMethodId()) && model.isUse()) {
                list.add(model);
            }
        }

        // The workspace's property rows are queried twice and filtered in memory, once for ARIS
        // rows and once for ARIS_process_name rows. Both maps are keyed on the row's plId, which
        // is matched against the repository model id below.
        PALRepositoryPropertyDao dao = new PALRepositoryPropertyDao();
        List<PALRepositoryPropertyModel> propertyModels = dao.queryByWsId(wsId);
        propertyModels = propertyModels.stream().filter((item) -> {
            return "ARIS".equals(item.getPropertyId());
        }).collect(Collectors.toList());
        List<PALRepositoryPropertyModel> arisNameModels = dao.queryByWsId(wsId);
        arisNameModels = arisNameModels.stream().filter((item) -> {
            return "ARIS_process_name".equals(item.getPropertyId());
        }).collect(Collectors.toList());
        Map<String, String> arisPathMap = new HashMap<>();

        // If one plId has several ARIS rows, the last one in query order wins; the same holds for
        // the name rows.
        for (PALRepositoryPropertyModel prop : propertyModels) {
            arisPathMap.put(prop.getPlId(), StrUtil.removeAllBlack(prop.getPropertyValue()));
        }

        Map<String, String> arisNameMap = new HashMap<>();

        for (PALRepositoryPropertyModel prop : arisNameModels) {
            arisNameMap.put(prop.getPlId(), StrUtil.removeAllBlack(prop.getPropertyValue()));
        }

        for (PALRepositoryModel model : list) {
            // A model missing either property is skipped entirely, even if the other property is
            // set.
            if (arisPathMap.containsKey(model.getId()) && arisNameMap.containsKey(model.getId())) {
                List<String> pathList = new ArrayList<>();
                // An empty ARIS path also skips the model, while an empty name leaves just the
                // path. Example: path X and name Y give "X\Y"; path X with an empty name gives
                // "X".
                if (UtilString.isEmpty(arisPathMap.get(model.getId()))) {
                    continue;
                }

                pathList.add(arisPathMap.get(model.getId()));
                if (UtilString.isNotEmpty(arisNameMap.get(model.getId()))) {
                    pathList.add(arisNameMap.get(model.getId()));
                }

                propValMap.put(model.getId(), StringUtils.join(pathList, "\\"));
            }
        }

        return propValMap;
    }

    /**
     * Maps id → ARIS_process_name for the newest version of each process.epc model, whether in use
     * or not. Models without the property, or with an empty value, are left out.
     */
    public static Map<String, String> getPalRepositoryArisNameMap(String wsId) {
        Map<String, String> propValMap = new HashMap<>();
        Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
        List<PALRepositoryModel> list = new ArrayList<>();

        while (iterator.hasNext()) {
            PALRepositoryModel model = iterator.next();
            if ("process.epc".equals(model.getMethodId())) {
                list.add(model);
            }
        }

        List<PALRepositoryModel> recentVerList = new ArrayList<>();
        Map<String, PALRepositoryModel> modelMap = new HashMap<>();

        // keep only the latest version of each version group
        for (PALRepositoryModel model : list) {
            // The first model seen for a versionId is replaced only by one with a strictly higher
            // version, so on a tie the earlier model stays. Example: versions 1, 3 and 2 in one
            // group leave the model with version 3.
            if (!modelMap.containsKey(model.getVersionId())) {
                modelMap.put(model.getVersionId(), model);
            } else if (modelMap.get(model.getVersionId()).getVersion() < model.getVersion()) {
                modelMap.put(model.getVersionId(), model);
            }
        }

        for (Map.Entry<String, PALRepositoryModel> entry : modelMap.entrySet()) {
            recentVerList.add(entry.getValue());
        }

        // Only the newest versions go on, so the ids of older versions never appear in the result,
        // even if they carry ARIS_process_name.
        list = recentVerList;
        PALRepositoryPropertyDao dao = new PALRepositoryPropertyDao();
        List<PALRepositoryPropertyModel> arisNameModels = dao.queryByWsId(wsId);
        arisNameModels = arisNameModels.stream().filter((item) -> {
            return "ARIS_process_name".equals(item.getPropertyId());
        }).collect(Collectors.toList());
        Map<String, String> arisNameMap = new HashMap<>();

        for (PALRepositoryPropertyModel prop : arisNameModels) {
            arisNameMap.put(prop.getPlId(), StrUtil.removeAllBlack(prop.getPropertyValue()));
        }

        for (PALRepositoryModel model : list) {
            if (arisNameMap.containsKey(model.getId())) {
                List<String> pathList = new ArrayList<>();
                if (UtilString.isNotEmpty(arisNameMap.get(model.getId()))) {
                    propValMap.put(model.getId(), arisNameMap.get(model.getId()));
                }
            }
        }

        return propValMap;
    }

    /**
     * Maps id → display name for the newest version of each model in the workspace with the given
     * method id, using the same version rule as above.
     */
    public static Map<String, String> getPalRepositoryNameMap(String wsId, String methodId) {
        Map<String, String> propValMap = new HashMap<>();
        Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
        List<PALRepositoryModel> list = new ArrayList<>();

        while (iterator.hasNext()) {
            PALRepositoryModel model = iterator.next();
            if (model.getMethodId().equals(methodId)) {
                list.add(model);
            }
        }

        List<PALRepositoryModel> recentVerList = new ArrayList<>();
        Map<String, PALRepositoryModel> modelMap = new HashMap<>();

        // keep only the latest version of each version group
        for (PALRepositoryModel model : list) {
            if (!modelMap.containsKey(model.getVersionId())) {
                modelMap.put(model.getVersionId(), model);
            } else if (modelMap.get(model.getVersionId()).getVersion() < model.getVersion()) {
                modelMap.put(model.getVersionId(), model);
            }
        }

        for (Map.Entry<String, PALRepositoryModel> entry : modelMap.entrySet()) {
            recentVerList.add(entry.getValue());
        }

        list = recentVerList;

        for (PALRepositoryModel model : list) {
            propValMap.put(model.getId(), model.getName());
        }

        return propValMap;
    }

    /**
     * Returns the newest version of each model in the workspace with the given method id, in
     * HashMap iteration order. An empty or null methodId returns an empty list, because the cache
     * is walked only when methodId is non-empty.
     */
    public static List<PALRepositoryModel> getLatestVerPalRepositoryListByMethodId(String wsId, String methodId) {
        Map<String, String> propValMap = new HashMap<>();
        Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
        List<PALRepositoryModel> list = new ArrayList<>();
        if (UtilString.isNotEmpty(methodId)) {
            while (iterator.hasNext()) {
                PALRepositoryModel model = iterator.next();
                if (UtilString.isNotEmpty(methodId)) {
                    if (methodId.equals(model.getMethodId())) {
                        list.add(model);
                    }
                } else {
                    list.add(model);
                }
            }
        }

        List<PALRepositoryModel> recentVerList = new ArrayList<>();
        Map<String, PALRepositoryModel> modelMap = new HashMap<>();

        // keep only the latest version of each version group
        for (PALRepositoryModel model : list) {
            // Same selection as above: only a strictly higher version replaces the kept model, so
            // ties keep the first one seen.
            if (!modelMap.containsKey(model.getVersionId())) {
                modelMap.put(model.getVersionId(), model);
            } else if (modelMap.get(model.getVersionId()).getVersion() < model.getVersion()) {
                modelMap.put(model.getVersionId(), model);
            }
        }

        for (Map.Entry<String, PALRepositoryModel> entry : modelMap.entrySet()) {
            recentVerList.add(entry.getValue());
        }

        list = recentVerList;
        return list;
    }

}
