/*
 * Holds process-wide static caches of modeling method models keyed by method id, plus a lazily
 * read default template. The other methods derive method-category lists from the key set of that
 * map. A key such as "process.epc" has the category "process", the part before the first dot. The
 * list methods can sort the categories into a fixed preferred order and filter them by the team
 * permissions of a user. Results of the plain list methods are also stored in the temp map under
 * their key, which overwrites any earlier entry.
 */
package com.evvalio.apps.coe.pal.pal.method.cache;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PALMethodCache {
    // 按方法ID存储的建模方法模型
    private static Map<String, PALMethodModel> pmppMap = new LinkedHashMap<String, PALMethodModel>();

    /**
     * 返回默认模板
     */
    public static String getBasicTpl() {
        // The file is read only on the first call, from the pal app path plus "method/basic.tpl".
        // Later calls return the stored string without reading the file again.
        if (basicTpl == null) {
            String path = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.pal").getPath()
                    + "method/";
            UtilFile utilF = new UtilFile(path + "basic" + ".tpl");
            basicTpl = utilF.readStrUTF8();
        }
        return basicTpl;
    }

    private static String basicTpl;

    // 缓存按键整理出的列表
    private static Map<String, List> temp = new LinkedHashMap<String, List>();

    public static Map<String, PALMethodModel> getPALMethodModelMap() {
        return pmppMap;
    }

    public static PALMethodModel getPALMethodModelById(String methodId) {
        return pmppMap.get(methodId);
    }

    /**
     * This is a plain prefix test, so "process" matches "process.epc" and also any key that starts
     * with "processX". Results follow the insertion order of pmppMap. The list is stored in temp
     * under the method argument before it is returned.
     */
    public static List<PALMethodModel> getPALMethodModelListByMethod(String method) {
        List<PALMethodModel> list = new ArrayList<PALMethodModel>();
        Iterator<String> iterator = pmppMap.keySet().iterator();
        while (iterator.hasNext()) {
            String k = iterator.next();
            if (k.startsWith(method)) {
                list.add(pmppMap.get(k));
            }
        }
        temp.put(method, list);
        return temp.get(method);
    }

    public static List<String> getPALMethodList() {
        String key = "PALMethodModelList";
        List<String> list = new ArrayList<String>();
        Map<String,String> map = new HashMap<String,String>();
        Iterator<String> iterator = pmppMap.keySet().iterator();
        while (iterator.hasNext()) {
            String k = iterator.next();
            // Each key must contain a dot. indexOf returns -1 for a key without one, and
            // substring(0, -1) then throws StringIndexOutOfBoundsException. The keys "process.epc"
            // and "process.flowchart" both give the single category "process".
            String tempKey = k.substring(0, k.indexOf("."));
            if (map.get(tempKey) == null) {
                map.put(tempKey,"");
            }
        }
        // The categories come from a HashMap key set, so the order of the returned list is
        // unspecified.
        iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        temp.put(key, list);
        return temp.get(key);
    }

    public static List<String> getPALMethodList(boolean sort) {
        List<String> list = getPALMethodList();
        if(!sort){
            return list;
        }
        List<String> result = new ArrayList<String>();
        // The five known categories come first in this fixed order, and the rest keep their
        // unsorted order. For example, [data, custom, process] becomes [process, data, custom].
        final String[] methodArray = new String[]{"process", "org", "data", "itsystem", "control"};
        for (String method :methodArray) {
            if(list.contains(method)){
                result.add(method);
            }
        }
        for (String str : list) {
            if(!result.contains(str)){
                result.add(str);
            }
        }
        return result;
    }

    public static List<String> getPalMehtodList(String teamId, String userId, boolean sort) {
        List<String> methodList = getPALMethodList(sort);
        // With an empty teamId, the full list is returned unfiltered. Otherwise only categories
        // that appear on at least one repository version the user may access in the team are kept,
        // and each version's category is taken from its first cached model.
        if (UtilString.isNotEmpty(teamId)) {
            List<String> permMethodList = new ArrayList<>();
            List<String> versionIds = CoeCooperationAPIManager.getInstance().queryCooperationRoleDataPermByTeamUser(teamId, userId);
            for (String verId : versionIds) {
                List<PALRepositoryModel> verModels = PALRepositoryCache.getByVersionId(verId);
                if (verModels != null && verModels.size() > 0 && !permMethodList.contains(verModels.get(0).getMethodCategory())) {
                    permMethodList.add(verModels.get(0).getMethodCategory());
                }
            }
            List<String> tempList = new ArrayList<>();
            for (String methodId : methodList) {
                if (permMethodList.contains(methodId)) {
                    tempList.add(methodId);
                }
            }
            methodList = tempList;
        }
        return methodList;
    }

    public static List<String> getPalMehtodList(String teamId, String userId,boolean isUse, boolean isPublish, boolean sort) {
        List<String> methodList = getPALMethodList(sort);
        if (UtilString.isNotEmpty(teamId)) {
            List<String> permMethodList = new ArrayList<>();
            List<String> versionIds = CoeCooperationAPIManager.getInstance().queryCooperationRoleDataPermByTeamUser(teamId, userId);
            for (String verId : versionIds) {
                List<PALRepositoryModel> verModels = PALRepositoryCache.getByVersionId(verId);
                if (verModels != null && verModels.size() > 0 && !permMethodList.contains(verModels.get(0).getMethodCategory())) {
                    for (PALRepositoryModel m : verModels) {
                        // Unlike the three-argument variant, a version counts only when one of its
                        // models is in use with isUse set, or published with isPublish set. When
                        // both flags are false, every category is filtered out for a non-empty
                        // teamId.
                        if(isUse && m.isUse() || isPublish && m.isPublish()){
                            permMethodList.add(verModels.get(0).getMethodCategory());
                        }
                    }
                }
            }
            List<String> tempList = new ArrayList<>();
            for (String methodId : methodList) {
                if (permMethodList.contains(methodId)) {
                    tempList.add(methodId);
                }
            }
            methodList = tempList;
        }
        return methodList;
    }
}
