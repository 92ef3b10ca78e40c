/*
 * Static helpers that list PAL modeling methods, read their attribute fields and gather repository
 * models for a batch create and search flow. Method listings fetch methods by category from
 * PALMethodManager, build a map from installed app id to runtime state, and drop a method only
 * when its "com.evvalio.apps.coe.method."+id app is in a listed non-running state; display labels
 * come from I18nRes under "com.evvalio.apps.coe.pal". Attribute helpers ask
 * PALRepositoryAPIManager for the valid attribute models of a workspace and method. Repository
 * helpers read PALRepositoryCache to collect models under a category, keep the highest version per
 * versionId or only the in-use ones, and turn models into RepositoryInfoModel records with a
 * resolved parent. No state is held between calls, so each call re-reads the managers and caches
 * and calls can come in any order.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process;

import com.evvalio.apps.coe.pal.batch.web.create.process.model.RepositoryInfoModel;
import com.evvalio.apps.coe.pal.pal.method.PALMethodManager;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods; nothing is cached on the class, so repeated calls redo every manager
 * and cache lookup.
 */
public class ProcessUtil {
    /**
     * Takes the localized label for the category key and appends the literal "清单". A category
     * whose resource value is absent still gets the suffix on whatever findValue returns.
     */
    public static String getModelListName(String methodCategory){
        return I18nRes.findValue("com.evvalio.apps.coe.pal",methodCategory)+"清单";
    }
    /**
     * Returns display labels rather than ids: the literal "文件夹" first, then the visible methods of
     * the "process", "control" and "data" categories, in that group order.
     */
    @Deprecated
    public static List<String> getProcessCategory(){
        List<String> list = new ArrayList<>();
        list.add("文件夹");
        List<PALMethodModel> methodModels = PALMethodManager.getInstance().getPALMethodModelListByMethod("process");
        // The installed-app list is read once and reused by all three groups below.
        List<AppContext> listApps = AppsAPIManager.getInstance().getInstalledApps();
        int size = listApps.size();
        // Maps app id to runtime state. If two apps share an id, the later entry in the list wins.
        Map<String,String> map1 = new HashMap<>();
        for(int i = 0;i<size;i++){
            map1.put(listApps.get(i).getId(),listApps.get(i).getRuntimeState());
        }
        int methodSize = methodModels.size();
        for (int i = 0;i<methodSize;i++){
            PALMethodModel palMethodModel = methodModels.get(i);
            String appId = palMethodModel.getId();
            // Apps are matched by the prefix "com.evvalio.apps.coe.method." plus the method id.
            // Methods with no such installed app are kept. The same filter repeats below for the
            // control and data groups, each with its own copy of the state map.
            if(map1.containsKey("com.evvalio.apps.coe.method."+appId)){
                String methodId = map1.get("com.evvalio.apps.coe.method."+appId);
                // Any state string in this list skips the method. Any other state string, or no
                // matching installed app, lets it through to the label step.
                if(methodId.equals("STOPPED") || methodId.equals("FAILED") ||
                        methodId.equals("READY") || methodId.equals("STARTING") ||
                        methodId.equals("STOPPING") || methodId.equals("UNINSTALLED") ||
                        methodId.equals("UNINSTALLING") || methodId.equals("FAILED")){
                    continue;
                }

            }
            // Only the translated label is stored, so two methods with the same translation both
            // appear as equal strings in the list.
            list.add(I18nRes.findValue("com.evvalio.apps.coe.pal",palMethodModel.getId()));
        }
        // Control methods are appended after all process labels, under the same app-state rule.
        List<PALMethodModel> methodControlModels = PALMethodManager.getInstance().getPALMethodModelListByMethod("control");
        Map<String,String> map_2 = new HashMap<>();
        for(int i = 0;i<size;i++){
            map_2.put(listApps.get(i).getId(),listApps.get(i).getRuntimeState());
        }
        int methodSize_1 = methodControlModels.size();
        for (int i = 0;i<methodSize_1;i++){
            PALMethodModel palMethodModel = methodControlModels.get(i);
            String appId = palMethodModel.getId();
            if(map_2.containsKey("com.evvalio.apps.coe.method."+appId)){
                String methodId = map_2.get("com.evvalio.apps.coe.method."+appId);
                if(methodId.equals("STOPPED") || methodId.equals("FAILED") ||
                        methodId.equals("READY") || methodId.equals("STARTING") ||
                        methodId.equals("STOPPING") || methodId.equals("UNINSTALLED") ||
                        methodId.equals("UNINSTALLING") || methodId.equals("FAILED")){
                    continue;
                }

            }
            list.add(I18nRes.findValue("com.evvalio.apps.coe.pal",palMethodModel.getId()));
        }
        // Data methods come last, so the list order is folder, process, control, data.
        List<PALMethodModel> methodDataModels = PALMethodManager.getInstance().getPALMethodModelListByMethod("data");
        Map<String,String> map_3 = new HashMap<>();
        for(int i = 0;i<size;i++){
            map_3.put(listApps.get(i).getId(),listApps.get(i).getRuntimeState());
        }
        int methodSize_2 = methodDataModels.size();
        for (int i = 0;i<methodSize_2;i++){
            PALMethodModel palMethodModel = methodDataModels.get(i);
            String appId = palMethodModel.getId();
            if(map_3.containsKey("com.evvalio.apps.coe.method."+appId)){
                String methodId = map_3.get("com.evvalio.apps.coe.method."+appId);
                if(methodId.equals("STOPPED") || methodId.equals("FAILED") ||
                        methodId.equals("READY") || methodId.equals("STARTING") ||
                        methodId.equals("STOPPING") || methodId.equals("UNINSTALLED") ||
                        methodId.equals("UNINSTALLING") || methodId.equals("FAILED")){
                    continue;
                }

            }
            list.add(I18nRes.findValue("com.evvalio.apps.coe.pal",palMethodModel.getId()));
        }

        return list;
    }

    /**
     * Applies the same app-state filter to the "process" category only, but returns raw method ids
     * instead of labels and adds no folder entry. An empty method list yields an empty result.
     */
    public static List<String> getProcessCategoryCategoryMehtodList(){
        List<String> list = new ArrayList<>();
        List<PALMethodModel> methodModels = PALMethodManager.getInstance().getPALMethodModelListByMethod("process");
        List<AppContext> listApps = AppsAPIManager.getInstance().getInstalledApps();
        int size = listApps.size();
        Map<String, String> map1 = new HashMap<>();
        for (int i = 0; i < size; i++) {
            map1.put(listApps.get(i).getId(), listApps.get(i).getRuntimeState());
        }
        int methodSize = methodModels.size();
        for (int i = 0; i < methodSize; i++) {
            PALMethodModel palMethodModel = methodModels.get(i);
            String appId = palMethodModel.getId();
            if (map1.containsKey("com.evvalio.apps.coe.method." + appId)) {
                String methodId = map1.get("com.evvalio.apps.coe.method." + appId);
                if (methodId.equals("STOPPED") || methodId.equals("FAILED") ||
                        methodId.equals("READY") || methodId.equals("STARTING") ||
                        methodId.equals("STOPPING") || methodId.equals("UNINSTALLED") ||
                        methodId.equals("UNINSTALLING") || methodId.equals("FAILED")) {
                    continue;
                }

            }
            list.add(palMethodModel.getId());
        }

        return list;
    }

    /**
     * Builds a label-to-id map, seeded with "文件夹" mapped to "default", then fills it from the
     * process, control and data groups in that order.
     */
    @Deprecated
    public static Map<String,String> getProcessCategoryMethod(){
        Map<String,String> result = new HashMap<>();
        result.put("文件夹","default");
        List<PALMethodModel> methodModels = PALMethodManager.getInstance().getPALMethodModelListByMethod("process");
        List<AppContext> listApps = AppsAPIManager.getInstance().getInstalledApps();
        int size = listApps.size();
        Map<String,String> map1 = new HashMap<>();
        for(int i = 0;i<size;i++){
            map1.put(listApps.get(i).getId(),listApps.get(i).getRuntimeState());
        }
        int methodSize = methodModels.size();
        for (int i = 0;i<methodSize;i++){
            PALMethodModel palMethodModel = methodModels.get(i);
            String appId = palMethodModel.getId();
            if(map1.containsKey("com.evvalio.apps.coe.method."+appId)){
                String methodId = map1.get("com.evvalio.apps.coe.method."+appId);
                if(methodId.equals("STOPPED") || methodId.equals("FAILED") ||
                        methodId.equals("READY") || methodId.equals("STARTING") ||
                        methodId.equals("STOPPING") || methodId.equals("UNINSTALLED") ||
                        methodId.equals("UNINSTALLING") || methodId.equals("FAILED")){
                    continue;
                }

            }
            // Keys are translated labels, so a later method whose label equals an earlier one
            // replaces it. Because data runs last, a data method wins a clash with a process
            // method.
            result.put(I18nRes.findValue("com.evvalio.apps.coe.pal",palMethodModel.getId()),palMethodModel.getId());
        }
        List<PALMethodModel> methodControlModels = PALMethodManager.getInstance().getPALMethodModelListByMethod("control");
        Map<String,String> map_2 = new HashMap<>();
        for(int i = 0;i<size;i++){
            map_2.put(listApps.get(i).getId(),listApps.get(i).getRuntimeState());
        }
        int methodSize_1 = methodControlModels.size();
        for (int i = 0;i<methodSize_1;i++){
            PALMethodModel palMethodModel = methodControlModels.get(i);
            String appId = palMethodModel.getId();
            if(map_2.containsKey("com.evvalio.apps.coe.method."+appId)){
                String methodId = map_2.get("com.evvalio.apps.coe.method."+appId);
                if(methodId.equals("STOPPED") || methodId.equals("FAILED") ||
                        methodId.equals("READY") || methodId.equals("STARTING") ||
                        methodId.equals("STOPPING") || methodId.equals("UNINSTALLED") ||
                        methodId.equals("UNINSTALLING") || methodId.equals("FAILED")){
                    continue;
                }

            }
            result.put(I18nRes.findValue("com.evvalio.apps.coe.pal",palMethodModel.getId()),palMethodModel.getId());
        }
        List<PALMethodModel> methodDataModels = PALMethodManager.getInstance().getPALMethodModelListByMethod("data");
        Map<String,String> map_3 = new HashMap<>();
        for(int i = 0;i<size;i++){
            map_3.put(listApps.get(i).getId(),listApps.get(i).getRuntimeState());
        }
        int methodSize_2 = methodDataModels.size();
        for (int i = 0;i<methodSize_2;i++){
            PALMethodModel palMethodModel = methodDataModels.get(i);
            String appId = palMethodModel.getId();
            if(map_3.containsKey("com.evvalio.apps.coe.method."+appId)){
                String methodId = map_3.get("com.evvalio.apps.coe.method."+appId);
                if(methodId.equals("STOPPED") || methodId.equals("FAILED") ||
                        methodId.equals("READY") || methodId.equals("STARTING") ||
                        methodId.equals("STOPPING") || methodId.equals("UNINSTALLED") ||
                        methodId.equals("UNINSTALLING") || methodId.equals("FAILED")){
                    continue;
                }

            }
            result.put(I18nRes.findValue("com.evvalio.apps.coe.pal",palMethodModel.getId()),palMethodModel.getId());
        }

        return result;
    }


    /**
     * 获取以方法为单位的集合  方法ID-方法名称，reverse为true时为 方法名称-方法ID
     */
    public static JSONObject getCategoryMethods(String category,boolean reverse){
        // Builds an id-to-label object for one category. Only "process" gets the "default" folder
        // entry here; any other category starts empty.
        JSONObject result = new JSONObject();
        if("process".equals(category))result.put("default","文件夹");
        List<PALMethodModel> methodModels = PALMethodManager.getInstance().getPALMethodModelListByMethod(category);
        List<AppContext> listApps = AppsAPIManager.getInstance().getInstalledApps();
        int size = listApps.size();
        Map<String,String> map1 = new HashMap<>();
        for(int i = 0;i<size;i++){
            map1.put(listApps.get(i).getId(),listApps.get(i).getRuntimeState());
        }
        int methodSize = methodModels.size();
        for (int i = 0;i<methodSize;i++){
            PALMethodModel palMethodModel = methodModels.get(i);
            String appId = palMethodModel.getId();
            // A method is hidden only when its app "com.evvalio.apps.coe.method."+id is
            // installed and in one of the listed non-running states. A method whose app is not
            // installed at all is still listed.
            if(map1.containsKey("com.evvalio.apps.coe.method."+appId)){
                String methodId = map1.get("com.evvalio.apps.coe.method."+appId);
                if(methodId.equals("STOPPED") || methodId.equals("FAILED") ||
                        methodId.equals("READY") || methodId.equals("STARTING") ||
                        methodId.equals("STOPPING") || methodId.equals("UNINSTALLED") ||
                        methodId.equals("UNINSTALLING") || methodId.equals("FAILED")){
                    continue;
                }
            }
            result.put(palMethodModel.getId(),I18nRes.findValue("com.evvalio.apps.coe.pal",palMethodModel.getId()));
        }
        // For "process" the control.policy and data.form methods are added as well, when the
        // manager finds them. They bypass the app-state filter, so they appear even if their apps
        // are stopped.
        if("process".equals(category)){
            PALMethodModel palMethodModel = PALMethodManager.getInstance().getPALMethodModelById("control.policy");
            if(palMethodModel != null) {
                result.put(palMethodModel.getId(), I18nRes.findValue("com.evvalio.apps.coe.pal", palMethodModel.getId()));
            }
            palMethodModel = PALMethodManager.getInstance().getPALMethodModelById("data.form");
            if(palMethodModel != null) {
                result.put(palMethodModel.getId(), I18nRes.findValue("com.evvalio.apps.coe.pal", palMethodModel.getId()));
            }
        }
        // Reversal swaps each pair to label-to-id. Methods sharing a label collapse to one key,
        // and the last key iterated from result decides the id kept.
        if(reverse){
            JSONObject reverseResult = new JSONObject();
            for(String key : result.keySet()){
                reverseResult.put(result.getString(key),key);
            }
            return reverseResult;
        }
        return result;
    }

    /**
     * Gives the same entries as getCategoryMethods("process", false), minus the extra
     * control.policy and data.form entries.
     */
    @Deprecated
    public static JSONObject getProcessMethods(){
        JSONObject result = new JSONObject();
        result.put("default","文件夹");
        List<PALMethodModel> methodModels = PALMethodManager.getInstance().getPALMethodModelListByMethod("process");
        List<AppContext> listApps = AppsAPIManager.getInstance().getInstalledApps();
        int size = listApps.size();
        Map<String,String> map1 = new HashMap<>();
        for(int i = 0;i<size;i++){
            map1.put(listApps.get(i).getId(),listApps.get(i).getRuntimeState());
        }
        int methodSize = methodModels.size();
        for (int i = 0;i<methodSize;i++){
            PALMethodModel palMethodModel = methodModels.get(i);
            String appId = palMethodModel.getId();
            if(map1.containsKey("com.evvalio.apps.coe.method."+appId)){
                String methodId = map1.get("com.evvalio.apps.coe.method."+appId);
                if(methodId.equals("STOPPED") || methodId.equals("FAILED") ||
                        methodId.equals("READY") || methodId.equals("STARTING") ||
                        methodId.equals("STOPPING") || methodId.equals("UNINSTALLED") ||
                        methodId.equals("UNINSTALLING") || methodId.equals("FAILED")){
                    continue;
                }
            }
            result.put(palMethodModel.getId(),I18nRes.findValue("com.evvalio.apps.coe.pal",palMethodModel.getId()));
        }
        return result;
    }

    /**
     * 获取平台某（多）种模型或者方法适用的属性字段名称
     * @param methodCategory  对应模型 关键字或者方法id
     */
    public static Set<String> getProcessMethodAttrNames(String wsId,String methodCategory){
        // Gathers attribute titles across every method the cache returns for methodCategory. The
        // set merges equal titles from different methods, so the result can be smaller than the
        // total attribute count. An empty method list gives an empty set.
        Set<String> result = new HashSet<>();
        List<PALMethodModel> methodIdList = PALMethodCache.getPALMethodModelListByMethod(methodCategory);
        for(PALMethodModel methodModel :methodIdList){
            // Valid attributes are resolved per workspace, so the same method can yield different
            // titles in different wsId values.
            List<PALMethodAttributeModel> attributeModelList = PALRepositoryAPIManager.getInstance().getValidAttributeModels(wsId,methodModel.getId());
            for(PALMethodAttributeModel attributeModel : attributeModelList){
                result.add(attributeModel.getNewTitle());
            }
        }
        return result;
    }

    /**
     *  获取流程某个方法适用的属性字段
     */
    public static JSONObject getProcessMethodAttr(String wsId,String methodId){
        // Keyed by each attribute's new title, with an object of id, title, type, ref and
        // groupPath as the value. No "value" field is included; the three-argument overload adds
        // it.
        JSONObject result = new JSONObject();
        List<PALMethodAttributeModel> attributeModelList = PALRepositoryAPIManager.getInstance().getValidAttributeModels(wsId,methodId);
        for(PALMethodAttributeModel attributeModel : attributeModelList){
            JSONObject obj = new JSONObject();
            obj.put("id",attributeModel.getKey());
            obj.put("title",attributeModel.getNewTitle());
            obj.put("type",attributeModel.getType());
            obj.put("ref",attributeModel.getRef());
            obj.put("groupPath",attributeModel.getGroupPath());
            // Two attributes with the same title leave only the later one in the result.
            result.put(attributeModel.getNewTitle(),obj);
        }
        return result;
    }

    /**
     *  获取流程某个方法适用的属性字段的详细信息，只有获取到了字段id，才可知道值
     */
    public static JSONObject getProcessMethodAttr(String wsId,String methodId,String attrId){
        // Scans every valid attribute of the method for the key attrId. With no match an empty
        // object is returned; with several matches the last one's fields overwrite the earlier
        // ones.
        JSONObject result = new JSONObject();
        List<PALMethodAttributeModel> attributeModelList = PALRepositoryAPIManager.getInstance().getValidAttributeModels(wsId,methodId);
        for(PALMethodAttributeModel attributeModel : attributeModelList){
            if(attributeModel.getKey().equals(attrId)){
                result.put("id",attributeModel.getKey());
                result.put("title",attributeModel.getNewTitle());
                result.put("type",attributeModel.getType());
                result.put("ref",attributeModel.getRef());
                // Only this overload includes the attribute's value, which is why a caller must
                // first learn the field id from the listing variant.
                result.put("value",attributeModel.getValue());
                result.put("groupPath",attributeModel.getGroupPath());
            }
        }
        return result;
    }

    /**
     * 判断模型是否是浏览的
     */
    public static boolean isView(PALRepositoryModel model){
        // A model counts as view-only when any one of its publish, approval or stop flags is set.
        return model.isPublish() || model.isApproval() || model.isStop();
    }

    /**
     * 判断模型是否空白
     */
    public static boolean isBlank(UserContext uc,PALRepositoryModel model){
        // Blank means the stored definition JSON has an "elements" key holding an empty object. A
        // definition with no "elements" key at all returns false, not true.
        String define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(uc,model.getId());
        JSONObject definition = JSONObject.parseObject(define);
        return definition.containsKey("elements") && definition.getJSONObject("elements").size() == 0;
    }

    public static String removeAllBlack(String str){
        return str == null?"":str.replaceAll("\\u00A0+","").replace(" ","");
    }

    /**
     * PALRepositoryModel 对象转化成搜索用的RepositoryInfoModel
     */
    public static List<RepositoryInfoModel> palRepository2RepositoryInfoList(List<PALRepositoryModel> list,String category){
        // Produces one RepositoryInfoModel per input model, in input order, each flagged as a PAL
        // model and given empty path id and name lists. Names are stripped of spaces through
        // removeAllBlack.
        List<RepositoryInfoModel> result = new ArrayList<>();
        for(PALRepositoryModel model : list){
            RepositoryInfoModel infoModel = new RepositoryInfoModel();
            infoModel.setId(model.getId());
            infoModel.setName(removeAllBlack(model.getName()));
            infoModel.setPalModel(true);
            infoModel.setMethodId(model.getMethodId());
            infoModel.setMethodName(I18nRes.findValue("com.evvalio.apps.coe.pal", model.getMethodId()));
            // When no parent repository model resolves, the category itself stands in as the
            // parent: its key becomes the parent id and its localized label the parent name.
            PALRepositoryModel parentModel = getParentRepositoryModel(model.getParentId());
            if(parentModel == null){
                infoModel.setParentId(category);
                infoModel.setParentName(I18nRes.findValue("com.evvalio.apps.coe.pal", category));
            }else{
                infoModel.setParentId(parentModel.getId());
                infoModel.setParentName(removeAllBlack(parentModel.getName()));
            }
            infoModel.setPathId(new ArrayList<>());
            infoModel.setPathName(new ArrayList<>());
            result.add(infoModel);
        }
        return result;
    }

    private static PALRepositoryModel getParentRepositoryModel(String parentId){
        // Any parent id shorter than 36 characters is treated as having no repository parent. For
        // example, a category key such as "process" returns null at once, without touching the
        // cache.
        if(parentId.length() < 36){
            return null;
        }
        // The id is first looked up as a model id. If that misses, it is tried as a versionId and
        // the first model of that version group is taken.
        PALRepositoryModel parentModel = PALRepositoryCache.getCache().get(parentId);
        if(parentModel == null){
            List<PALRepositoryModel> verList = PALRepositoryCache.getByVersionId(parentId);
            if(verList.size() > 0){
                parentModel = verList.get(0);
            }
        }
        if(parentModel != null){
            // All versions sharing the found model's versionId are sorted ascending by version
            // number, and the first one is returned. For versions 3, 1 and 2 the order becomes 1,
            // 2, 3, and version 1 is returned, which may differ from the model found above.
            List<PALRepositoryModel> verList = PALRepositoryCache.getByVersionId(parentModel.getVersionId());
            verList.sort(( PALRepositoryModel p1,PALRepositoryModel p2)->(p1.getVersion() - p2.getVersion() >= 0?1:-1));
            return verList.get(0);
        }
        return null;
    }

    /**
     * 获取所有父级为category的版本最新的模型
     */
    public static List<PALRepositoryModel> getRecentRepositoryList(String wsId,String category){
        // The cache call fills list with the models it finds under category for the workspace; the
        // ids set is handed to the same call.
        List<PALRepositoryModel> list = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        PALRepositoryCache.getAllChildrenModelsByPid(wsId,category,list,ids);
        List<PALRepositoryModel> recentVerList = new ArrayList<>();
        Map<String,PALRepositoryModel> modelMap = new HashMap<>();
        // Keeps one model per versionId: the one with the higher version number. A model with an
        // equal version does not replace the stored one. For example, versions 1, 3 and 2 in that
        // order leave version 3.
        for(PALRepositoryModel model : list){
            if(!modelMap.containsKey(model.getVersionId())){
                modelMap.put(model.getVersionId(),model);
            }else{
                if(modelMap.get(model.getVersionId()).getVersion() < model.getVersion()){
                    modelMap.put(model.getVersionId(),model);
                }
            }
        }
        // The output follows HashMap iteration order, not the order the cache returned.
        for(Map.Entry<String,PALRepositoryModel> entry : modelMap.entrySet()){
            recentVerList.add(entry.getValue());
        }
        return recentVerList;
    }


    /**
     * 获取所有父级为category的使用中版本的模型
     */
    public static List<PALRepositoryModel> getInuseRepositoryList(String wsId,String category){
        List<PALRepositoryModel> list = new ArrayList<>();
        PALRepositoryCache.getAllChildrenModelsByPid(wsId,category,list,new HashSet<>());
        // Filters the collected models in place, dropping each one whose isUse() is false. The
        // result can therefore be empty even when the category has models.
        list.removeIf(model -> !model.isUse());
        return list;
    }

}
