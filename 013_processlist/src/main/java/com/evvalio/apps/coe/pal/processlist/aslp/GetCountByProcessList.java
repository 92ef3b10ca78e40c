/*
 * Handles an ASLP call that checks the session id, then counts the enabled process-library files
 * created by one user, in three groups plus a total. call builds a type/status filter and an empty
 * custom filter as JSON strings for each group and passes them to getProcessListHeader. That
 * method assembles table column descriptions from the default columns, the active method
 * attributes and the workspace's saved column configuration. It then returns the size of the list
 * from getFilteredPalRepositoryList, which gathers repository models per category from the cache
 * and drops each model that fails any enabled creator, keyword, level, type, status,
 * team-permission, architecture-property or issuing-department check. No state is kept between
 * calls; all lookups go through platform caches and the SDK.
 */
package com.evvalio.apps.coe.pal.processlist.aslp;

import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.processlist.cache.ProcessListConfigCache;
import com.evvalio.apps.coe.pal.processlist.model.ProcessListConfigModel;
import com.evvalio.apps.coe.pal.publisher.extend.CreateOutputReportJob;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Returns published-file counts of the files that createUser created, split into process, policy
 * and form files, plus their sum.
 */
public class GetCountByProcessList implements ASLP {
   
    /**
     * Both parameters are read from params as strings. An sid that checkSession rejects returns an
     * error response at once, and nothing is counted.
     */
    @Meta(parameter = { "name: 'sid', required: true, desc: 'sid'","name: 'createUser', required: true, desc: '创建人'" })
    public ResponseObject call(Map<String, Object> params) {
        // Created before validation so that every path returns a ResponseObject; the counts are
        // put on this same object.
        ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
        String sid = (String) params.get("sid");
        // createUser is passed through unchanged; getFilteredPalRepositoryList applies the creator
        // check only when UtilString.isNotEmpty accepts the value.
        String createUser = (String) params.get("createUser");
        //验证sid
        if(!SDK.getPortalAPI().checkSession(sid)){
            ro = ResponseObject.newErrResponse("sid无效");
            return ro;
        }
        // The UserContext is used only by the team permission lookup, which runs only when a team
        // id is given.
        UserContext _uc = UserContext.fromSessionId(sid);
        //获取政策文件
        JSONObject jsonObject_control = new JSONObject(new LinkedHashMap<>());
        List<String> jsonArray_control = new LinkedList<>();
        List<String> jsonArray_control_STATUS = new LinkedList<>();
        // Types must be full method ids such as control.policy. The filter compares them with
        // model.getMethodId() and uses the part before the first dot, here control, as the cache
        // category.
        jsonArray_control.add("control.policy");
        // With only publish listed, the status check drops stopped models and models that are
        // neither published nor stopped.
        jsonArray_control_STATUS.add("publish");
        jsonObject_control.put("type", jsonArray_control);
        jsonObject_control.put("status", jsonArray_control_STATUS);
        // All four custom filter arrays must be present, even when empty, because
        // getFilteredPalRepositoryList reads their sizes directly.
        JSONObject jsonObject_custom_control = new JSONObject(new LinkedHashMap<>());
        jsonObject_custom_control.put("frameworkSearchInput1Arr",new LinkedList<>());
        jsonObject_custom_control.put("frameworkSearchInput2Arr",new LinkedList<>());
        jsonObject_custom_control.put("frameworkSearchInput3Arr",new LinkedList<>());
        jsonObject_custom_control.put("issuingDepartmentArr",new LinkedList<>());
        // All three counts use the same workspace, no team (so no permission filtering), no
        // keyword, levels 1 to 4 and the creator. Only the type list differs between them.
        int control_policy_size = getProcessListHeader("7d3ca852-a0bd-42e6-80b1-3dcea6f55083","","","1,2,3,4",jsonObject_control.toString(),jsonObject_custom_control.toString(),createUser,_uc);
        //获取报表文件
        JSONObject jsonObject_form = new JSONObject(new LinkedHashMap<>());
        List<String> jsonArray_form = new LinkedList<>();
        List<String> jsonArray_form_STATUS = new LinkedList<>();
        // data.form gives the cache category data for the repository lookup.
        jsonArray_form.add("data.form");
        jsonArray_form_STATUS.add("publish");
        jsonObject_form.put("type", jsonArray_form);
        jsonObject_form.put("status", jsonArray_form_STATUS);
        JSONObject jsonObject_custom_form = new JSONObject(new LinkedHashMap<>());
        jsonObject_custom_form.put("frameworkSearchInput1Arr",new LinkedList<>());
        jsonObject_custom_form.put("frameworkSearchInput2Arr",new LinkedList<>());
        jsonObject_custom_form.put("frameworkSearchInput3Arr",new LinkedList<>());
        jsonObject_custom_form.put("issuingDepartmentArr",new LinkedList<>());
        int data_form_size = getProcessListHeader("7d3ca852-a0bd-42e6-80b1-3dcea6f55083","","","1,2,3,4",jsonObject_form.toString(),jsonObject_custom_form.toString(),createUser,_uc);
        //获取流程文件
        JSONObject jsonObject_process = new JSONObject(new LinkedHashMap<>());
        List<String> list_process = new LinkedList<>();
        List<String> list_process_status = new LinkedList<>();
        // The three process types share the category process, so the filter's category set ends up
        // with a single entry and the cache is read once for this count.
        list_process.add("process.epc");
        list_process.add("process.flowchart");
        list_process.add("process.bpmn2");
        list_process_status.add("publish");
        jsonObject_process.put("type", list_process);
        jsonObject_process.put("status", list_process_status);
        JSONObject jsonObject_custom_process = new JSONObject(new LinkedHashMap<>());
        jsonObject_custom_process.put("frameworkSearchInput1Arr",new LinkedList<>());
        jsonObject_custom_process.put("frameworkSearchInput2Arr",new LinkedList<>());
        jsonObject_custom_process.put("frameworkSearchInput3Arr",new LinkedList<>());
        jsonObject_custom_process.put("issuingDepartmentArr",new LinkedList<>());
        int process_size = getProcessListHeader("7d3ca852-a0bd-42e6-80b1-3dcea6f55083","","","1,2,3,4",jsonObject_process.toString(),jsonObject_custom_process.toString(),createUser,_uc);
        //文件总数
        int size_tolal = process_size + control_policy_size +data_form_size;
        // fileTotal is the plain sum; for example 5 process, 2 policy and 1 form files give 8.
        ro.put("fileTotal", size_tolal);
        ro.put("processFile", process_size);
        ro.put("policyFile", control_policy_size);
        ro.put("formFile", data_form_size);
        return ro;
    }

    /**
     * Builds one extendAttr column for each attribute key across the methods of the category whose
     * app is installed and active, taking only attributes whose use flag is set.
     */
    private List<JSONObject> getExtendAttrTableColumn(String wsId, String category) {
        List<PALMethodModel> methodList = PALMethodCache.getPALMethodModelListByMethod(category);
        
        List<JSONObject> result = new ArrayList<JSONObject>();
        
        Set<String> ids = new HashSet<String>();
        
        for (int i = 0; i < methodList.size(); i++) {
            
            PALMethodModel model = methodList.get(i);
            
            if (!(SDK.getAppAPI().isInstalled(model.getApp())&& SDK.getAppAPI().isActive(model.getApp()))) {
                //应用不存在或被禁用，则视为无效
                continue;
            }
            
            // Attributes come from the repository manager per workspace and method id, so a
            // workspace can see a different set from another.
            List<PALMethodAttributeModel> attrList = PALRepositoryAPIManager.getInstance().getValidAttributeModels(wsId, model.getId(), true);
            
            for (PALMethodAttributeModel attr : attrList) {
                
                String id = attr.getKey();
                
                // The ids set dedupes keys across methods, so the first method in cache order
                // decides a key's title. An attribute with use off does not claim its key, so a
                // later method's enabled attribute with the same key can still add it.
                if (attr.getUse() && !ids.contains(id)) {
                    ids.add(id);
                    
                    // The title serves as both label and name, and the key as both prop and id, so
                    // lookups by id match the attribute key.
                    String name = attr.getNewTitle();

                    String label = name;
                    String prop  = id;
                    
                    // Widths are strings and are the same 150 for every extension column.
                    String  width = "150";
                    String  minWidth = "150";
                    
                    String columnType = "extendAttr";
                    boolean showOverflow = false;
                    
                    JSONObject object1 = getJsonObject(prop, id, label, name, width, minWidth, showOverflow, columnType, "default");
                    
                    result.add(object1);
                }
            }
        }
        return result;
    }
    
    /**
     * 获取流程库列表表头信息，返回过滤后的文件数量
     */
    public int getProcessListHeader(String wsId, String teamId, String searchInput, String levelValue, String tableFilter, String customFilter, String createUser, UserContext _uc){

        // The category is fixed to process here, so the column data always comes from process
        // methods, while the filter's categories come from the types in tableFilter.
        String category="process";
        ResponseObject ro = ResponseObject.newOkResponse();
        
        LinkedHashMap<String, JSONObject> defaultTableColumnMap = getDefaultFixedTableColumn(category);
        
        List<JSONObject> list = getExtendAttrTableColumn(wsId, category);
        
        // Saved column config is looked up per workspace. A missing model, missing columns or an
        // empty list all fall back to the default columns as the checked set, with every extension
        // column unchecked.
        ProcessListConfigModel configModel = (ProcessListConfigModel) ProcessListConfigCache.getCache().get(wsId);
        
        //已选列表数据
        if (configModel == null || configModel.getCustomColumns() == null || configModel.getCustomColumns().isEmpty()) {
            //通过 默认的属性数据 和 扩展属性数据生成展示数据
            
            JSONArray customTableCheckedData = new JSONArray();
            
            for (Map.Entry<String, JSONObject> entry : defaultTableColumnMap.entrySet()) {
                customTableCheckedData.add(entry.getValue());
            }
            
            //已选列表数据
            ro.put("customTableCheckedData", customTableCheckedData);
            //未选列表数据
            ro.put("customTableUncheckedData", list);

        }else{
            
            JSONArray customColumns = configModel.getCustomColumns();
            
            //已选列表数据
            JSONArray customTableCheckedData = new JSONArray();
           //已选择 的 属性数据Map
            Set<String> checkedSet = new HashSet<String>();
            //扩展属性数据Map(未使用的数据)
            LinkedHashMap<String, JSONObject> extendAttrMap = new LinkedHashMap<String, JSONObject>(16, 0.75f, true);
            
            for (JSONObject obj : list) {
                // Keyed by attribute key, so a saved extendAttr column is kept only if an
                // installed, active method still offers that attribute.
                extendAttrMap.put(obj.getString("id"), obj);
            }
            //根据自定义属性配置customColumns，生成 已选列表数据
            for (int i=0; i<customColumns.size(); i++) {
                 JSONObject obj = customColumns.getJSONObject(i);
                
                 String columnType = obj.getString("columnType");
                 String id = obj.getString("id");
                 
                 // A saved extendAttr column whose attribute is no longer offered goes into
                 // neither list, since it is not added here and is not in list either.
                 if ("extendAttr".equals(columnType)) {
                     //如果是扩展属性，则需要进行检查其是否有效
                     
                     if (extendAttrMap.containsKey(id)) {
                         customTableCheckedData.add(obj);
                         checkedSet.add(id);
                     }
                     
                 }else{
                     //默认的非扩展属性数据，直接加到列表中
                     
                     if (defaultTableColumnMap.containsKey(id)) {
                         // For a default column, the current definition replaces the saved copy,
                         // so present filters and widths are used. Ids that are not among the
                         // defaults keep the saved object.
                         customTableCheckedData.add(defaultTableColumnMap.get(id));
                     }else{
                         customTableCheckedData.add(obj);
                     }
                     
                     // Default and unknown ids are both marked checked, so neither shows up again
                     // in the unchecked list.
                     checkedSet.add(id);
                 }
            }
            
            JSONArray customTableUncheckedData = new JSONArray();
            //将 未选择的 默认的非扩展属性数据 加入到 未选列表数据中
            for (Map.Entry<String, JSONObject> entry : defaultTableColumnMap.entrySet()) {
                
                // Example: with saved columns name and status, the unchecked list receives
                // no_serialNumber, no_default and type in that order, then any extension columns
                // that were not chosen.
                if (!checkedSet.contains(entry.getKey())) {
                    customTableUncheckedData.add(entry.getValue());
                }
            }
            
            //将 未选择的 扩展属性数据 加入到 未选列表数据中
            for (JSONObject obj : list) {
                String id = obj.getString("id");
               
                if (!checkedSet.contains(id)) {
                    customTableUncheckedData.add(obj);
                }
            }
            
            //已选列表数据
            ro.put("customTableCheckedData", customTableCheckedData);
            //未选列表数据
            ro.put("customTableUncheckedData", customTableUncheckedData);
        }
        
        //获取过滤后的数据
        
        List<PALRepositoryModel> palList = getFilteredPalRepositoryList(wsId, teamId, category, searchInput, levelValue, tableFilter, customFilter, createUser, _uc);
        // The result is only the number of models that pass every filter in
        // getFilteredPalRepositoryList.
        return  palList.size();
        
    }
    
    /**
     * Only the process category gets columns; any other category returns an empty map.
     */
    private LinkedHashMap<String, JSONObject> getDefaultFixedTableColumn(String category) {
    
        String columnType = "default";
        
        // The true argument makes the map access-ordered, so a get moves that entry to the end and
        // later iteration follows last access rather than insertion; containsKey does not change
        // the order.
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<String, JSONObject>(16, 0.75f, true);
        if ("process".equals(category)) {
            
            // Arguments run prop, id, label, name, width, minWidth, showOverflow, columnType,
            // dataType; prop and id are equal for every default column, and the map key is that
            // same id.
            map.put("no_serialNumber", getJsonObject("no_serialNumber", "no_serialNumber", "序号", "序号", "78", "78", false, columnType, "default"));
            map.put("no_default", getJsonObject("no_default", "no_default", "编号", "编号", "100", "100", false, columnType, "default"));
            map.put("name", getJsonObject("name", "name", "流程名称", "流程名称", "250", "250", false, columnType, "name"));
            
            JSONObject typeObj = getJsonObject("type", "type", "类型", "类型", "150", "150", false, columnType, "selectType");
            // The type column's filter options are built from the installed and active process
            // methods.
            typeObj.put("filters",getProcessCategoryFilters(category));
            map.put("type", typeObj);
            
            JSONObject statusObj = getJsonObject("status", "status", "状态", "状态", "150", "150", false, columnType, "selectStatus");
            statusObj.put("filters",getProcessStatusFilters());
            
            map.put("status", statusObj);
        }
        
        return map;
    }
    /**
     * The options come out in the order published, stopped, in design, whatever order the objects
     * are built in.
     */
    private JSONArray getProcessStatusFilters() {
    
        JSONArray processStatusArr = new JSONArray();
        
        JSONObject object3 = new JSONObject();
        object3.put("text", "设计中");
        object3.put("value", "designer");
        
        JSONObject object1 = new JSONObject();
        object1.put("text", "已发布");
        object1.put("value", "publish");
        
        JSONObject object2 = new JSONObject();
        object2.put("text", "已停用");
        object2.put("value", "stop");
        
        processStatusArr.add(object1);
        processStatusArr.add(object2);
        processStatusArr.add(object3);
        return processStatusArr;
        
    }

    private JSONArray getProcessCategoryFilters(String category) {
        
        JSONArray categoryArr = new JSONArray();
        
        Set<String> ids = new HashSet<String>();
        
        // For process a default option comes first, and a method whose id is default is then
        // skipped, so that value appears only once.
        if ("process".equals(category)) {
            ids.add("default");
            
            JSONObject object = new JSONObject();
            object.put("text", I18nRes.findValue("com.evvalio.apps.coe.pal","default"));

            object.put("value", "default");
            
            categoryArr.add(object);
        }
        
        // Methods are always read from process, whatever category is passed.
        List<PALMethodModel> methodList = PALMethodCache.getPALMethodModelListByMethod("process");
        
        for (int i = 0; i < methodList.size(); i++) {
            
            PALMethodModel model = methodList.get(i);
            
            if (ids.contains(model.getId())) {
                continue;
            }
            
            if (!(SDK.getAppAPI().isInstalled(model.getApp())&& SDK.getAppAPI().isActive(model.getApp()))) {
                //应用不存在或被禁用，则视为无效
                continue;
            }
            JSONObject object = new JSONObject();
            // Labels are i18n lookups in the com.evvalio.apps.coe.pal resource, keyed by method
            // id.
            object.put("text", I18nRes.findValue("com.evvalio.apps.coe.pal",model.getId()));
           
            object.put("value", model.getId());
            
            categoryArr.add(object);
        }
        return categoryArr;
    }
    /**
     * Builds a column description with nine keys, storing each argument as given, with width and
     * minWidth kept as strings.
     */
    private JSONObject getJsonObject(String prop, String id, String label, String name, String width, String minWidth, boolean showOverflow, String columnType, String dataType) {
        JSONObject result = new JSONObject();
        
        result.put("prop", prop);
        result.put("id", id);
        result.put("label", label);
        result.put("name", name);
        result.put("width", width);
        result.put("minWidth", minWidth);
        result.put("showOverflow", showOverflow);
        result.put("columnType", columnType);
        result.put("dataType", dataType);

        return result;
    }
    
    /**
     * tableFilter must parse as a JSON object. customFilter must hold all four arrays, with
     * entries that carry name for the architecture levels and id for departments.
     */
    private List<PALRepositoryModel> getFilteredPalRepositoryList(String wsId, String teamId, String category, String searchInput, String levelValue, String tableFilter, String customFilter, String createUser, UserContext _uc) {

        JSONObject tableFilterObj = JSONObject.parseObject(tableFilter);
        
        List<String> typeList = new ArrayList<String>();
        
        // A missing type or status key leaves an empty list, which turns that check off.
        if (tableFilterObj.containsKey("type")) {
            typeList = JSONArray.parseArray(tableFilterObj.getString("type"), String.class);
        }
        
        List<String> statusList = new ArrayList<String>();
        
        if (tableFilterObj.containsKey("status")) {
            statusList = JSONArray.parseArray(tableFilterObj.getString("status"), String.class);
        }
       
        //获取自定义属性筛选 -start
        JSONObject customFilterObj = JSONObject.parseObject(customFilter);
        
        JSONArray frameworkSearchInput1Arr = customFilterObj.getJSONArray("frameworkSearchInput1Arr");
        JSONArray frameworkSearchInput2Arr = customFilterObj.getJSONArray("frameworkSearchInput2Arr");
        JSONArray frameworkSearchInput3Arr = customFilterObj.getJSONArray("frameworkSearchInput3Arr");
        JSONArray issuingDepartmentArr = customFilterObj.getJSONArray("issuingDepartmentArr");
       
        Set<String> l1Set = new HashSet<String>();   
        Set<String> l2Set = new HashSet<String>();
        Set<String> l3Set = new HashSet<String>();
        Set<String> deptSet = new HashSet<String>();
        
        for (int i=0; i<frameworkSearchInput1Arr.size(); i++) {
            // Names go through handleCustomFilterName so they can be compared with the stored
            // architecture property values.
            l1Set.add(handleCustomFilterName(frameworkSearchInput1Arr.getJSONObject(i).getString("name")));
        } 
        
        for (int i=0; i<frameworkSearchInput2Arr.size(); i++) {
            l2Set.add(handleCustomFilterName(frameworkSearchInput2Arr.getJSONObject(i).getString("name")));
        } 
        
        for (int i=0; i<frameworkSearchInput3Arr.size(); i++) {
            l3Set.add(handleCustomFilterName(frameworkSearchInput3Arr.getJSONObject(i).getString("name")));
        }
        
        // Each chosen department brings in its whole subtree, so choosing a parent also matches
        // files issued by any department below it.
        for (int i=0; i<issuingDepartmentArr.size(); i++) {
            String deptId = issuingDepartmentArr.getJSONObject(i).getString("id");
            
            deptSet.add(deptId);
            
            List<DepartmentModel> list = new ArrayList<DepartmentModel>();
            getAllSubDepartments(deptId, list);
            
            for (DepartmentModel model : list) {
                deptSet.add(model.getId());
            }
        }
        
        //获取自定义属性筛选 -end
        List<PALRepositoryModel> palList = new ArrayList<PALRepositoryModel>();
        Set<String> ids = new HashSet<String>();
        // Collects every model under the workspace for the categories of the listed types (the
        // category when none is listed); ids is filled by the calls.
        Set<String> categories = new HashSet<String>();
        for (String type : typeList) {
            // For example process.epc and process.bpmn2 both give process, while a type with no
            // dot falls back to the category argument.
            categories.add(type.contains(".") ? type.substring(0, type.indexOf(".")) : category);
        }
        if (categories.isEmpty()) {
            categories.add(category);
        }
        for (String cat : categories) {
            PALRepositoryCache.getAllChildrenModelsByPid(wsId, cat, palList, ids);
        }
        List<PALRepositoryModel> tmpPalList = new ArrayList<PALRepositoryModel>();
        
        Set<String> levelSet = new HashSet<String>();
        // Levels are split on commas and empty pieces dropped, so "1,2,,4" gives 1, 2 and 4. An
        // empty string leaves the set empty, which turns off the level check.
        String[] selectValueArr = levelValue.split(",");
        
        for (int i=0; i< selectValueArr.length; i++) {
            if (!UtilString.isEmpty(selectValueArr[i])) {
                levelSet.add(selectValueArr[i]);
            }
        }
        
        // Permitted version ids are fetched once, before the loop, and only when a team id is
        // given; without one the set is never consulted.
        Set<String> permVerIds = new HashSet<String>();
        
        if (UtilString.isNotEmpty(teamId)) {
            permVerIds = CoeProcessLevelUtil.getPermRepositoryVersionIds(wsId, teamId, _uc.getUID(), null, null); 
        }
        
        // Each failing check continues with the next model, so a model reaches tmpPalList only if
        // it passes every check that is enabled.
        for (PALRepositoryModel model : palList) {
            if (!model.isUse()) { //过滤未启用的数据
                continue;
            }
            
            if (UtilString.isNotEmpty(createUser) && !createUser.equals(model.getCreateUser())) { //根据创建人筛选
                continue;
            }
            
            if (!UtilString.isEmpty(searchInput)) { //根据关键字筛选
                // The keyword match is a case-insensitive substring test on the name; for example
                // epc matches Order EPC.
                if (!(model.getName().toUpperCase().contains(searchInput.toUpperCase()))) {
                    continue;
                }
            }
            
            if (levelSet.size() > 0) { //根据等级筛选
                // The level is turned into a string, so level 2 becomes "2" and can match the
                // split values.
                if (!levelSet.contains(model.getLevel()+"")) {
                    continue;
                }
            }
            
            if (typeList.size() > 0) { //如果有类型筛选条件
                // Types must equal the full method id, not just its category.
                if (!typeList.contains(model.getMethodId())) {
                    continue;
                }
            }
            
            if (statusList.size() > 0) { //如果有状态筛选条件
                // A status filter excludes published or stopped models that are not listed. Models
                // neither published nor stopped are kept only when "designer" is listed.
                if ((model.isPublish() && !statusList.contains("publish"))) {
                    continue;
                }
                
                if ((model.isStop() && !statusList.contains("stop"))) {
                    continue;
                }
                
                if (!statusList.contains("designer") && !model.isStop() && !model.isPublish()) {
                    continue;
                }
            }
            
            if (UtilString.isNotEmpty(teamId)) {
                //如果有指定团队，需要进行权限过滤
                if (!permVerIds.contains(model.getVersionId())) {
                    continue;
                }
            }
            
            //过滤自定义属性筛选 - start
            
            if (l1Set.size() > 0) {
                //流程架构L1
                PALRepositoryPropertyModel l1PropModel = PALRepositoryPropertyCache.getPropertyByPropertyId(model.getId(), "Process_Architecture_L1");
                
                // When an L1 filter is set, a model that lacks the property is dropped as well.
                if (l1PropModel == null || !l1Set.contains(l1PropModel.getPropertyValue())) {
                    continue;
                }
            }
            
            if (l2Set.size() > 0) {
                //流程架构L2
                PALRepositoryPropertyModel l2PropModel = PALRepositoryPropertyCache.getPropertyByPropertyId(model.getId(), "Process_Architecture_L2");
                
                if (l2PropModel == null || !l2Set.contains(l2PropModel.getPropertyValue())) {
                    continue;
                }
            }
            
            if (l3Set.size() > 0) {
                //流程架构L3
                PALRepositoryPropertyModel l3PropModel = PALRepositoryPropertyCache.getPropertyByPropertyId(model.getId(), "Process_Architecture_L3");
                
                if (l3PropModel == null || !l3Set.contains(l3PropModel.getPropertyValue())) {
                    continue;
                }
            }
            
            if (deptSet.size() > 0) {
                //发布部门
                
                List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getByFileId(model.getId(), "Issuing_department");
                
                // When a department filter is set, a file with no issuing-department relations is
                // dropped.
                if (list == null || list.size() == 0) {
                    continue;
                }
                
                boolean flag = false;
                
                for (DesignerShapeRelationModel relation : list) {
                    if (!UtilString.isEmpty(relation.getShapeId())) { //如果是图形中的，不处理
                        continue;
                    }
                    
                    // The relation text is parsed as JSON, and its id is the department id checked
                    // against deptSet.
                    JSONObject obj = JSONObject.parseObject(relation.getRelationShapeText());
                    String id = obj.getString("id");
                            
                    if (deptSet.contains(id)) { //只要有匹配，则直接跳出
                        flag = true;
                        break;
                    }
                }
                
                // flag stays false when no file-level relation matched, so the model is dropped.
                if (!flag) {
                    continue;
                }
                
            }
            
            //过滤自定义属性筛选 - end
            
            tmpPalList.add(model);
        }
        
        return tmpPalList;
        
    }
    
    /**
     * Strips a leading numbering part: the text up to the last dot, plus as many characters as
     * CreateOutputReportJob.getQuantity returns for the rest, is cut off and the remainder
     * trimmed. If getQuantity("2 Sales") returned "2", then "1.2 Sales" would become "Sales". A
     * name with no dot gives an empty prefix and is only trimmed.
     */
    private String handleCustomFilterName(String name) {
        
        String filterName = "";
        String prefix = name.substring(0, name.lastIndexOf(".") + 1);
        
        if (UtilString.isNotEmpty(prefix)) {
            String end = name.substring(name.lastIndexOf(".") + 1);
            int len = Integer.valueOf(CreateOutputReportJob.getQuantity(end).length());
            filterName = name.substring(prefix.length() + len, name.length());
        }else{
            filterName = name;
        }
        
        return filterName.trim();
    }
    
    /**
     * Walks the department tree depth-first, appending each sub-department before its own
     * children; a null or empty child list ends that branch.
     */
    private void getAllSubDepartments(String deptId, List<DepartmentModel> result) {
       
        List<DepartmentModel> subModels = SDK.getORGAPI().getSubDepartments(deptId);
        
        if (subModels == null || subModels.size() <= 0) {
            return;
        }
        
        for (DepartmentModel model : subModels) {
            result.add(model);
            getAllSubDepartments(model.getId(), result);
        }
    }
  
}
