/*
 * Reads modeling-method definitions and per-workspace attribute configurations from caches, merges
 * them into attribute lists, and writes repository property rows through PALRepositoryPropertyDao.
 * A single shared instance is reached through getInstance. getValidAttributeModels does the
 * merging, and the key query and the "use" filters build on its result. updateRepositoryProperty
 * finds a repository in the cache and inserts property rows only for configured attributes that
 * have none yet, building a default JSON value for relation-type attributes.
 */
package com.evvalio.apps.coe.pal.pal.repository;

import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PALRepositoryAPIManager {

    /**
     * Holder class: the instance is built when Inner is first initialized, on the first
     * getInstance call, and JVM class initialization runs once, so every caller gets the same
     * object.
     */
    private static class Inner {
        private static final PALRepositoryAPIManager instance = new PALRepositoryAPIManager();
    }

    public static PALRepositoryAPIManager getInstance() {
        return Inner.instance;
    }

    private PALRepositoryAPIManager() {

    }

    /**
     * Replaces the property rows of plId with rows built from the JSON array, one per entry, each
     * with a new UUID and an order index equal to its position. An entry whose id already has a
     * cached property keeps the cached value instead of the incoming one. A null or empty array
     * returns null before the DAO is called.
     */
    @Deprecated
    public int[] updatePropertysByPLId(String plId, JSONArray propertys) throws SQLException {
        PALRepositoryPropertyDao dao = new PALRepositoryPropertyDao();
        if (null == propertys || propertys.size() == 0) {
            return null;
        }
        List<PALRepositoryPropertyModel> propertyList = new ArrayList<>();
        for (int i = 0; i < propertys.size(); i++) {
            JSONObject property = propertys.getJSONObject(i);
            String propertyId = property.getString("id");
            PALRepositoryPropertyModel propertyModel = PALRepositoryPropertyCache.getPropertyByPropertyId(plId, propertyId);
            if (propertyModel != null) {
                // Writes into the caller's JSON object, so the passed array is modified as well.
                property.put("value", propertyModel.getPropertyValue());
            }
            PALRepositoryPropertyModel model = new PALRepositoryPropertyModel(UUIDGener.getUUID(), plId, property, i);
            propertyList.add(model);
        }
        return dao.updatePropertysByPLId(plId, propertyList);
    }

    public int deletePropertysByPLId(String plId, String propertyId) {
        PALRepositoryPropertyDao dao = new PALRepositoryPropertyDao();
        return dao.deletePropertysByPLId(null, plId, propertyId);
    }

    public List<PALMethodAttributeModel> getValidAttributeModels(String wsId, String methodId) {
        return getValidAttributeModels(wsId, methodId, false);
    }

    /**
     * Keeps the valid method attributes whose scope contains "%", then overlays the workspace
     * configuration, matched by attrId against the attribute key. A matched attribute takes the
     * configured name as its new title, the configured order index as its sort, and use = true
     * unless isDelete is "1". An unmatched attribute keeps its title, with sort "0" and use false.
     */
    public List<PALMethodAttributeModel> getValidAttributeModels(String wsId, String methodId, boolean sort) {
        List<PALMethodAttributeModel> result = new ArrayList<>();
        //通过methodId 判断出返回哪些字段，以及返回的顺序

        PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(methodId);//缓存
        if (palMethodModel != null) {
            List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
            if (attributes != null) {
                for (PALMethodAttributeModel attributeModel : attributes) {
                    if (!attributeModel.getIsValid()) {
                        continue;
                    }
                    String scope = attributeModel.getScope();
                    if ("%".equals(scope) || scope.contains("%")) {
                        result.add(attributeModel.clone());
                    }
                }
            }
            if (result.size() > 0) {
                List<PALRepositoryAttributeModel> fileAttrList = PALRepositoryAttributeCache.getAttributeByMethodId(wsId, methodId);
                // If two configurations share an attrId, the later one in the list replaces the
                // earlier in the map.
                Map<String, PALRepositoryAttributeModel> map = new HashMap<>();
                for (PALRepositoryAttributeModel model : fileAttrList) {
                    map.put(model.getAttrId(), model);
                }
                for (PALMethodAttributeModel model : result) {
                    model.setNewTitle(model.getTitle());
                    model.setUse(false);
                    model.setSort("0");
                    if (map.containsKey(model.getKey())) {
                        model.setNewTitle(map.get(model.getKey()).getAttrName());
                        model.setSort(map.get(model.getKey()).getOrderIndex() + "");
                        model.setUse(!("1".equals(map.get(model.getKey()).getIsDelete())));
                    }
                }
                // Sorting happens when the caller passes true or when the app property
                // ATTRIBUTESORT is true; it defaults to false.
                boolean isSort = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "ATTRIBUTESORT", false);
                if (sort || (!sort && isSort)) {
                    // Attributes with a non-zero sort come first in ascending order, and those
                    // with an empty or zero sort follow. List.sort is stable, so the latter keep
                    // their relative order. Example: sorts 3, 0, 1 become 1, 3, 0.
                    result.sort((o1, o2) -> {
                        if ((UtilString.isEmpty(o1.getSort()) || Integer.parseInt(o1.getSort()) == 0) && (UtilString.isEmpty(o2.getSort()) || Integer.parseInt(o2.getSort()) == 0)) {
                            return 0;
                        } else if (!UtilString.isEmpty(o1.getSort()) && Integer.parseInt(o1.getSort()) != 0) {
                            if (UtilString.isEmpty(o2.getSort()) || Integer.parseInt(o2.getSort()) == 0) {
                                return -1;
                            }
                            // Two non-zero sorts are ordered by the difference of their parsed
                            // integers.
                            return Integer.parseInt(o1.getSort()) - Integer.parseInt(o2.getSort());
                        } else {
                            return 1;
                        }
                    });
                }

            }
        }

        return result;
    }

    /**
     * The valid attributes, of every method, whose key or ref is the given key (case ignored).
     */
    public List<PALMethodAttributeModel> queryValidAttributeModelsByKey(String wsId, String key) {
        List<PALMethodAttributeModel> result = new ArrayList<>();
        // Calls getValidAttributeModels once for each cached method, so each match carries that
        // method's workspace overlay and may be sorted within its method.
        for (PALMethodModel palMethodModel : PALMethodCache.getPALMethodModelMap().values()) {
            for (PALMethodAttributeModel attributeModel : getValidAttributeModels(wsId, palMethodModel.getId())) {
                if (key.equalsIgnoreCase(attributeModel.getKey()) || key.equalsIgnoreCase(attributeModel.getRef())) {
                    result.add(attributeModel);
                }
            }
        }
        return result;
    }

    /**
     * Keeps only attributes with use set, meaning they have a workspace configuration that is not
     * marked deleted. The order is the one getValidAttributeModels produces with sort false, so
     * only ATTRIBUTESORT can reorder it.
     */
    public List<PALMethodAttributeModel> getValidAndUseAttributeModels(String wsId, String methodId) {

        List<PALMethodAttributeModel> list = new ArrayList<>();

        List<PALMethodAttributeModel> validList = getValidAttributeModels(wsId, methodId);

        for (PALMethodAttributeModel model : validList) {

            if (model.getUse()) {
                list.add(model);
            }

        }

        return list;
    }

    /**
     * Same filter as above, but the caller's sort flag is passed through.
     */
    public List<PALMethodAttributeModel> getValidAndUseAttributeModels(String wsId, String methodId, boolean sort) {
        List<PALMethodAttributeModel> list = new ArrayList<>();
        List<PALMethodAttributeModel> validList = getValidAttributeModels(wsId, methodId, sort);
        for (PALMethodAttributeModel model : validList) {
            if (model.getUse()) {
                list.add(model);
            }
        }
        return list;
    }

    /**
     * 更新repository属性信息
     *
     * @param plId repository ID
     */
    public void updateRepositoryProperty(String plId) {
        // Returns without writing when the repository is not cached or its method has no attribute
        // configurations in this workspace.
        PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(plId);
        if (model == null) {
            return;
        }
        String wsId = model.getWsId();
        String methodId = model.getMethodId();
        List<PALRepositoryAttributeModel> attrConfigs = PALRepositoryAttributeCache.getAttributeByMethodId(wsId, methodId);
        if (attrConfigs == null || attrConfigs.size() <= 0) {
            return;
        }
        updateRepositoryProperty(model.getId(), methodId, attrConfigs);
    }

    /**
     * 更新repository属性信息
     *
     * @param id          repository ID
     * @param methodId    建模方法ID
     * @param attrConfigs 属性配置列表
     */
    public void updateRepositoryProperty(String id, String methodId, List<PALRepositoryAttributeModel> attrConfigs) {
        // For each configured attribute with no stored row for this repository, builds a new row
        // with a fresh UUID, order index 0 and the configured value. Rows that already exist are
        // left untouched. All new rows go to the DAO in one batchInsert at the end.
        PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
        if (model == null) {
            return;
        }
        PALRepositoryPropertyDao repositoryPropertyDao = new PALRepositoryPropertyDao();
        List<PALRepositoryPropertyModel> newList = new ArrayList<>();
        for (PALRepositoryAttributeModel attrModel : attrConfigs) {
            // 获取已存在的属性信息，已存在则跳过
            String attrId = attrModel.getAttrId();
            // Issues one DAO query per configured attribute to check for an existing row.
            List<PALRepositoryPropertyModel> list = repositoryPropertyDao.getPropertysByPlid(model.getId(), attrId);
            if (list == null || list.size() == 0) {
                PALRepositoryPropertyModel newModel = new PALRepositoryPropertyModel();
                newModel.setId(UUIDGener.getUUID());
                newModel.setPlId(id);
                newModel.setPropertyName(attrModel.getAttrName());
                newModel.setPropertyId(attrModel.getAttrId());
                newModel.setOrderIndex(0);
                String value = attrModel.getAttrValue();
                if ("relation".equals(attrModel.getType())) {
                    JSONObject valObj;
                    try {
                        // Malformed JSON is caught and handled like a missing value, so it falls
                        // through to the default template below.
                        valObj = JSONObject.parseObject(value);
                    } catch (JSONException e) {
                        valObj = null;
                    }
                    // 如果当前关联值不存在，需要按方法属性生成默认的
                    if (valObj == null) {
                        // The default value comes from the method attribute whose key equals the
                        // attrId. If several match, the last one wins.
                        PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(methodId);
                        List<PALMethodAttributeModel> attributeModels = methodModel.getAttributes();
                        Map<String, String> attrMap = new HashMap<>();
                        for (PALMethodAttributeModel methodAttrModel : attributeModels) {
                            if (attrModel.getAttrId().equals(methodAttrModel.getKey())) {
                                // "itsystem_normal" must be replaced before "itsystem", because
                                // "itsystem" is a prefix of it. Example: attrId "risk" with
                                // groupPath "risk_grp" gives attrId "risk" and groupPath
                                // "risk_grp"; the reverse order would corrupt the groupPath
                                // placeholder.
                                String demoStr = "{\"relationShapeId\":\"\",\"shapeId\":\"\",\"attrId\":\"itsystem\",\"shapeText\":\"\",\"relationFileId\":\"\",\"relationShapeText\":\"\",\"groupPath\":\"itsystem_normal\",\"fileId\":\"\"}";
                                demoStr = demoStr.replace("itsystem_normal", methodAttrModel.getGroupPath()).replace("itsystem", attrId);
                                valObj = JSONObject.parseObject(demoStr);
                            }
                        }
                    }
                    if (valObj != null) {
                        // fileId is always set to this repository's id, overwriting any stored
                        // fileId.
                        valObj.put("fileId", id);
                        value = valObj.toString();
                    } else {
                        // No JSON value could be produced, so no row is created for this
                        // attribute.
                        continue;
                    }

                }
                newModel.setPropertyValue(value);
                newList.add(newModel);
            }
        }
        if (newList.size() > 0) {
            // Nothing is written when every configured attribute already has a row.
            repositoryPropertyDao.batchInsert(newList);
        }
    }

}
