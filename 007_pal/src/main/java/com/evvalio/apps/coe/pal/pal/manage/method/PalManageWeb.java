/*
 * Serves the modelling-management screens: each public method takes request values, reads method
 * definitions from PALMethodCache and per-workspace settings from repository caches and DAOs, and
 * returns a ResponseObject JSON string or a merged HTML page. Shape lists come from a method's
 * schema script: the argument of each Schema.addShape(...) call is cut out by regex, and its name
 * and title are sliced from that text. Attribute definitions live in the cached PALMethodModel and
 * in a diagram.attribute.custom.xml file under the app path, and edits change both. Per-workspace
 * file and shape attribute selections are compared with the stored rows, written back, then
 * applied to each repository model of that method.
 */
package com.evvalio.apps.coe.pal.pal.manage.method;

import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.manage.util.PalManageUtil;
import com.evvalio.apps.coe.pal.pal.method.PALMethodManager;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeGroupModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodLinkerModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeConfigCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryAttributeDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryShapeAttributeDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryShapeConfigDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeConfigModel;
import com.evvalio.apps.coe.pal.system.util.XMLUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Holds no shared state apart from the user context; each method reads caches and DAOs itself.
 * getContext() from ActionWeb supplies the session id that is merged into the dialog templates.
 */
public class PalManageWeb extends ActionWeb {

    /**
     * Kept alongside the copy handed to ActionWeb. It is the actor for CoEOpLogAPI audit entries
     * and is passed to updateShapeAttribute. set_uc replaces only this field, not the context the
     * superclass was built with.
     */
    private UserContext _uc;

    public UserContext get_uc() {
        return _uc;
    }

    public void set_uc(UserContext _uc) {
        this._uc = _uc;
    }

    public PalManageWeb(UserContext _uc) {
        super(_uc);
        this._uc = _uc;
    }

    /**
     * Returns the text between each "Schema.addShape(" and the nearest ");" after it, in source
     * order and ignoring case. Example: 'Schema.addShape({name:"a"});Schema.addShape({name:"b"});'
     * gives the two entries '{name:"a"}' and '{name:"b"}'. Because the match is non-greedy, an
     * argument that itself contains ");" is cut at that point. Because the pattern has no DOTALL
     * flag, a call whose argument spans a line break is not matched.
     */
    private List<String> getSchemaToJson(String schema) {
        List<String> list = new ArrayList<>();
        String par = "Schema.addShape\\((.*?)\\);";
        Pattern pattern = Pattern.compile(par, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(schema);
        while (matcher.find()) {
            list.add(matcher.group(1));
        }
        return list;
    }

    /**
     * Turns every bare Math.PI*0.5 expression into an empty quoted string, so a value written as
     * that expression is read as a quoted value by the name/title slicing. Callers apply it when
     * the method id contains "epc" or "org".
     */
    private String replaceTextEPC(String schema) {
        return schema.replace("Math.PI*0.5", "\"\"");
    }

    /**
     * Applied when the method id contains "bpmn2". It replaces identifiers that the schema uses as
     * variable references with quoted literals. Each label variable ending in Text becomes a fixed
     * quoted label, and each colour variable becomes an empty quoted string, so the name/title
     * slicing finds quoted values. String.replace is literal and case-sensitive, and the calls run
     * in the order written. For example, replacing startEventText first leaves timerStartEventText
     * untouched, because that name has a capital S.
     */
    private String replaceText(String schema) {
        return schema.replace("startEventText", "\"\u5f00\u59cb\u4e8b\u4ef6\"")
                .replace("verticalPoolText", "\"\u6cf3\u6c60\"")
                .replace("userTaskText", "\"\u4eba\u5de5\u4efb\u52a1\"")
                .replace("exclusiveGatewayText", "\"\u6392\u4ed6\u7f51\u5173\"")
                .replace("horizontalPoolText", "\"\u6cf3\u6c60\"")
                .replace("timerStartEventText", "\"\u65f6\u95f4\u5f00\u59cb\u4e8b\u4ef6\"")
                .replace("signalStartEventText", "\"\u4fe1\u53f7\u5f00\u59cb\u4e8b\u4ef6\"")
                .replace("horizontalLaneText", "\"\u6cf3\u9053\"")
                .replace("timerIntermediateCatchEventText", "\"\u6355\u83b7\u65f6\u95f4\u4e8b\u4ef6\"")
                .replace("messageBoundaryInterrputingEventText", "\"\u8fb9\u754c\u6d88\u606f\u4e8b\u4ef6\"")
                .replace("endEventText", "\"\u7ed3\u675f\u4e8b\u4ef6\"")
                .replace("callActivityCallingProcessText", "\"\u8c03\u7528\u5b50\u6d41\u7a0b\"")
                .replace("transactionText", "\"\u4e8b\u52a1\u5757\"")
                .replace("groupText", "\"\u7ec4\"")
                .replace("textAnnotationText", "\"\u6ce8\u91ca\"")
                .replace("messageStartEventText", "\"\u6d88\u606f\u5f00\u59cb\u4e8b\u4ef6\"")
                .replace("messageIntermediateCatchEventText", "\"\u6355\u83b7\u6d88\u606f\u4e8b\u4ef6\"")
                .replace("signalIntermediateCatchEventText", "\"\u6355\u83b7\u4fe1\u53f7\u4e8b\u4ef6\"")
                .replace("messageIntermediateThrowingEventText", "\"\u629b\u51fa\u6d88\u606f\u4e8b\u4ef6\"")
                .replace("signalIntermediateThrowingEventText", "\"\u629b\u51fa\u4fe1\u53f7\u4e8b\u4ef6\"")
                .replace("signalBoundaryInterrputingEventText", "\"\u8fb9\u754c\u4fe1\u53f7\u4e8b\u4ef6\"")
                .replace("compensationBoundaryInterrputingEventText", "\"\u8fb9\u754c\u8865\u507f\u4e8b\u4ef6\"")
                .replace("errorBoundaryInterrputingEventText", "\"\u8fb9\u754c\u9519\u8bef\u4e8b\u4ef6\"")
                .replace("terminateEndEventText", "\"\u7ec8\u6b62\u4e8b\u4ef6\"")
                .replace("messageEndEventText", "\"\u6d88\u606f\u7ed3\u675f\u4e8b\u4ef6\"")
                .replace("signalEndEventText", "\"\u4fe1\u53f7\u7ed3\u675f\u4e8b\u4ef6\"")
                .replace("errorEndEventText", "\"\u9519\u8bef\u7ed3\u675f\u4e8b\u4ef6\"")
                .replace("serviceTaskText", "\"\u670d\u52a1\u4efb\u52a1\"")
                .replace("manualTaskText", "\"\u624b\u5de5\u4efb\u52a1\"")
                .replace("receiveTaskText", "\"\u63a5\u6536\u4efb\u52a1\"")
                .replace("sendTaskText", "\"\u53d1\u9001\u4efb\u52a1\"")
                .replace("scriptTaskText", "\"\u811a\u672c\u4efb\u52a1\"")
                .replace("businessRuleTaskText", "\"\u4e1a\u52a1\u89c4\u5219\u4efb\u52a1\"")
                .replace("inclusiveGatewayText", "\"\u5305\u5bb9\u7f51\u5173\"")
                .replace("complexGatewayText", "\"\u590d\u6742\u7f51\u5173\"")
                .replace("eventBasedGatewayText", "\"\u4e8b\u4ef6\u7f51\u5173\"")
                .replace("parallelGatewayText", "\"\u5e76\u884c\u7f51\u5173\"")
                .replace("verticalLaneText", "\"\u6cf3\u9053\"")
                .replace("userTaskLineColor", "\"\"")
                .replace("userTaskFillStyleBeginColor", "\"\"")
                .replace("userTaskFillStyleBndColor", "\"\"")
                .replace("userTaskContentColor", "\"\"")
                .replace("servicesTaskLineColor", "\"\"")
                .replace("servicesTaskFillStyleBeginColor", "\"\"")
                .replace("servicesTaskFillStyleBndColor", "\"\"")
                .replace("servicesTaskContentColor", "\"\"")
                .replace("taskLineColor", "\"\"")
                .replace("taskFillStyleBeginColor", "\"\"")
                .replace("taskFillStyleBndColor", "\"\"")
                .replace("taskContentColor", "\"\"")
                .replace("gatewayLineColor", "\"\"")
                .replace("gatewayFillStyleBeginColor", "\"\"")
                .replace("gatewayFillStyleBndColor", "\"\"")
                .replace("gatewayContentColor", "\"\"")
                .replace("endEventLineColor", "\"\"")
                .replace("endEventFillStyleBeginColor", "\"\"")
                .replace("endEventFillStyleBndColor", "\"\"")
                .replace("endEventContentColor", "\"\"")
                .replace("startEventFillStyleBndColor", "\"\"")
                .replace("startEventContentColor", "\"\"")
                .replace("startEventLineColor", "\"\"")
                .replace("startEventFillStyleBeginColor", "\"\"")
                .replace("boundaryEventLineColor", "\"\"")
                .replace("boundaryEventFillStyleBeginColor", "\"\"")
                .replace("boundaryEventFillStyleBndColor", "\"\"")
                .replace("boundaryEventContentColor", "\"\"")
                .replace("intermediateCatchEventLineColor", "\"\"")
                .replace("intermediateCatchEventFillStyleBeginColor", "\"\"")
                .replace("intermediateCatchEventFillStyleBndColor", "\"\"")
                .replace("intermediateCatchEventContentColor", "\"\"")
                .replace("intermediateCatchEventLineColor", "\"\"")
                .replace("intermediateCatchEventFillStyleBndColor", "\"\"")
                .replace("intermediateCatchEventContentColor", "\"\"")
                .replace("intermediateThrowingEventLineColor", "\"\"")
                .replace("intermediateThrowingEventFillStyleBeginColor", "\"\"")
                .replace("intermediateThrowingEventFillStyleBndColor", "\"\"")
                .replace("intermediateThrowingEventContentColor", "\"\"")
                .replace("intermediateCatchEventFillStyleBeginColor", "\"\"");
    }

    /**
     * Builds every option list used by the attribute editor of one method in a single response.
     * The lists are attribute types, relation scopes, relation types, awsorg scopes, the method's
     * attribute groups and its shapes. The four PalManageUtil maps are each turned into an array
     * of {label: map value, value: map key} that keeps the map's iteration order.
     */
    public String getCoePalPlManageMainAttrMessage(String methodId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        PALMethodModel model = PALMethodCache.getPALMethodModelById(methodId);
        List<PALMethodAttributeGroupModel> group = model.getGroup();
        JSONArray typeOpts = new JSONArray();
        // The explicit cast requires PalManageUtil to return a LinkedHashMap here; any other Map
        // type throws ClassCastException before a response is built. The same holds for the next
        // three casts.
        LinkedHashMap<String, String> map = (LinkedHashMap<String, String>) PalManageUtil.getMethodAttrTypeMap();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            JSONObject type = new JSONObject();
            type.put("label", entry.getValue());
            type.put("value", entry.getKey());
            typeOpts.add(type);
        }
        ro.put("typeOpts", typeOpts);

        JSONArray relationScopeOpts = new JSONArray();
        LinkedHashMap<String, String> categoryAndMehtodMap = (LinkedHashMap<String, String>) PalManageUtil
                .getMethodAttrRelationMethodGategoryAndMethodMap();
        for (Map.Entry<String, String> entry : categoryAndMehtodMap.entrySet()) {
            JSONObject type = new JSONObject();
            type.put("label", entry.getValue());
            type.put("value", entry.getKey());
            relationScopeOpts.add(type);
        }
        ro.put("relationMethodScopeOpts", relationScopeOpts);

        JSONArray relationTypeOpts = new JSONArray();
        LinkedHashMap<String, String> relationTypeMap = (LinkedHashMap<String, String>) PalManageUtil
                .getMethodAttrRelationTypeMap();
        for (Map.Entry<String, String> entry : relationTypeMap.entrySet()) {
            JSONObject type = new JSONObject();
            type.put("label", entry.getValue());
            type.put("value", entry.getKey());
            relationTypeOpts.add(type);
        }
        ro.put("relationTypeOpts", relationTypeOpts);

        JSONArray awsorgScopeOpts = new JSONArray();
        LinkedHashMap<String, String> awsorgScopeMap = (LinkedHashMap<String, String>) PalManageUtil
                .getMethodAttrAwsorgTypeMap();
        for (Map.Entry<String, String> entry : awsorgScopeMap.entrySet()) {
            JSONObject type = new JSONObject();
            type.put("label", entry.getValue());
            type.put("value", entry.getKey());
            awsorgScopeOpts.add(type);
        }
        ro.put("awsorgScopeOpts", awsorgScopeOpts);

        JSONArray groupOpts = new JSONArray();
        // Groups use their description as the visible label and their name as the value. The name
        // is the string that attributes refer to through groupPath.
        for (PALMethodAttributeGroupModel groupModel : group) {
            JSONObject obj = new JSONObject();
            obj.put("label", groupModel.getDesc());
            obj.put("value", groupModel.getName());
            groupOpts.add(obj);
        }
        ro.put("groupOpts", groupOpts);

        // The standard schema and the custom schema fill one HashMap. If a shape name occurs in
        // both, the title from the custom schema wins because it is added second. The resulting
        // options come out in hash order, not schema order.
        JSONArray shapeOpts = new JSONArray();
        Map<String, String> shapes = Maps.newHashMap();
        String schema = model.getSchema();
        String customSchema = model.getCustomSchema();
        getShapesBySchema(methodId, schema, shapes);
        getShapesBySchema(methodId, customSchema, shapes);
        for (Map.Entry<String, String> entry : shapes.entrySet()) {
            JSONObject obj = new JSONObject();
            obj.put("label", entry.getValue());
            obj.put("value", entry.getKey());
            shapeOpts.add(obj);
        }
        ro.put("shapeOpts", shapeOpts);
        return ro.toString();
    }


    /**
     * Adds name-to-title pairs for the shapes in one schema script into the caller's map; it
     * returns without changes when the schema is null or empty. The schema is first normalised by
     * ShapeUtil.replaceBlank. The bpmn2 and epc/org substitutions are then chosen by substrings of
     * methodId, and both apply if the id contains both substrings. Each addShape argument is then
     * sliced rather than parsed as JSON.
     */
    public void getShapesBySchema(String methodId, String schema, Map<String, String> shapes) {
        if (StringUtils.isEmpty(schema)) {
            return;
        }

        String tempSchema = ShapeUtil.replaceBlank(schema);
        if (methodId.contains("bpmn2")) {
            tempSchema = replaceText(tempSchema);
        }

        if (methodId.contains("epc") || methodId.contains("org")) {
            tempSchema = replaceTextEPC(tempSchema);
        }
        List<String> list = getSchemaToJson(tempSchema);

        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            String name;
            // Two key styles are handled. With an unquoted key, s =
            // '{name:"userTask",title:"T",...}' is cut to start at 'name:"'. The name then runs
            // from offset 6 (the length of 'name:"') to the first '",', giving userTask. With a
            // quoted key '"name":"userTask",' the offset is 8, the length of '"name":"'. Either
            // way the value must be followed directly by '",'.
            if (s.contains("name:\"")) {
                s = s.substring(s.indexOf("name:\""));
                name = s.substring(s.indexOf("name:\"") + 6, s.indexOf("\","));
            } else {
                s = s.substring(s.indexOf("\"name\":"));
                name = s.substring(s.indexOf("\"name\":") + 8, s.indexOf("\","));
            }

            // s now starts at the name, so title is searched only after it and must appear later
            // in the argument. Offsets 7 and 9 are the lengths of 'title:"' and '"title":"'. For
            // example, 'title:"T",' yields T.
            String title;
            if (s.contains("title:\"")) {
                s = s.substring(s.indexOf("title:\""));
                title = s.substring(s.indexOf("title:\"") + 7, s.indexOf("\","));
            } else {
                s = s.substring(s.indexOf("\"title\":"));
                title = s.substring(s.indexOf("\"title\":") + 9, s.indexOf("\","));
            }
            // Participant and separator-bar shapes are left out of the map, so they never become
            // options. Any other shape overwrites an earlier entry with the same name.
            if (!"Participant".equals(title) && !"VerticalSeparatorBar".equals(title)
                    && !"verticalSeparatorBar".equals(name)
                    && !"horizontalSeparatorBar".equals(name)) {
                shapes.put(name, title);
            }
        }
    }

    /**
     * Turns an attribute's scope string into readable labels joined by a full-width comma. It
     * parses only the standard schema of the method, not the custom one, and keeps every shape
     * without filtering. In the fallback branches the name is read after 'name:' (offset 5), and
     * the title after 'title:' (offset 6) up to the next plain comma, so an unquoted title value
     * is also accepted. getManageMethodAttrTableData calls this once per attribute row, so the
     * schema is parsed again for each row.
     */
    public String handleAttrScope(String methodId, String scope) {
        PALMethodModel model = PALMethodCache.getPALMethodModelById(methodId);
        Map<String, String> shapes = Maps.newHashMap();
        String schema = model.getSchema();
        String tempSchema = ShapeUtil.replaceBlank(schema);
        if (methodId.contains("bpmn2")) {
            tempSchema = replaceText(tempSchema);
        }

        if (methodId.contains("epc") || methodId.contains("org")) {
            tempSchema = replaceTextEPC(tempSchema);
        }
        List<String> list = getSchemaToJson(tempSchema);
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            String name;
            if (s.contains("name:\"")) {
                s = s.substring(s.indexOf("name:\""));
                name = s.substring(s.indexOf("name:\"") + 6, s.indexOf("\","));
            } else {
                s = s.substring(s.indexOf("name:"));
                name = s.substring(s.indexOf("name:") + 5, s.indexOf("\","));
            }

            String title;
            if (s.contains("title:\"")) {
                s = s.substring(s.indexOf("title:\""));
                title = s.substring(s.indexOf("title:\"") + 7, s.indexOf("\","));
            } else {
                s = s.substring(s.indexOf("title:"));
                title = s.substring(s.indexOf("title:") + 6, s.indexOf(","));
            }

            shapes.put(name, title);
        }
        List<String> scopeStr = Lists.newArrayList();
        // A scope of exactly "%" returns only the fixed file label. Otherwise "%" anywhere in the
        // scope puts the file label first, and "*" adds the all-shapes label and ends there. For
        // example, "%,*" returns the two labels joined.
        if ("%".equals(scope)) {
            return "文件";
        }
        if (scope.contains("%")) {
            scopeStr.add("文件");
        }
        if (scope.contains("*")) {
            scopeStr.add("所有图形");
            return Joiner.on("，").join(scopeStr);
        }
        // Without "*", the scope is read as comma-separated shape names, and each one found among
        // the parsed shapes adds its title, in scope order. Unknown names, including a "%" item,
        // add nothing. Example: scope "%,userTask,foo" with shapes {userTask: "T"} gives the file
        // label, then "T".
        String[] scopeArray = scope.split(",");
        Set<String> keys = shapes.keySet();
        for (int i = 0; i < scopeArray.length; i++) {
            for (String key : keys) {
                if (key.equals(scopeArray[i])) {
                    scopeStr.add(shapes.get(key));
                    break;
                }
            }
        }
        return Joiner.on("，").join(scopeStr);
    }

    /**
     * Returns the display configuration rows of one shape in a workspace and method. The list is
     * sorted in place by ascending orderIndex, so rows come back in the sequence
     * saveCoePalPlManageShapeConfig stored them.
     */
    public String getCoePalPlManageShapeConfigByShapeId(String wsId, String methodId, String shapeId) {
        List<PALRepositoryShapeConfigModel> list = PALRepositoryShapeConfigCache.getShapeConfigListByShapeId(wsId,
                methodId, shapeId);
        list.sort(Comparator.comparing(PALRepositoryShapeConfigModel::getOrderIndex));
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.setData(list);
        return ro.toString();
    }

    /**
     * Replaces the whole configuration of one shape with the entries of a JSON array. Each array
     * element is serialised back to a string as the row's attribute, gets a fresh UUID, and gets
     * orderIndex i+1 from its array position. For example, three elements get 1, 2 and 3.
     */
    public String saveCoePalPlManageShapeConfig(String wsId, String methodId, String shapeId, String dataArray) {
        List<PALRepositoryShapeConfigModel> configLists = Lists.newArrayList();
        JSONArray configArray = JSON.parseArray(dataArray);
        for (int i = 0; i < configArray.size(); i++) {
            JSONObject configObj = configArray.getJSONObject(i);
            String attribute = JSON.toJSONString(configObj);
            PALRepositoryShapeConfigModel model = new PALRepositoryShapeConfigModel();
            model.setId(UUIDGener.getUUID());
            model.setWsId(wsId);
            model.setMethodId(methodId);
            model.setShapeId(shapeId);
            model.setAttribute(attribute);
            model.setOrderIndex(i + 1);
            configLists.add(model);
        }
        PALRepositoryShapeConfigDao dao = new PALRepositoryShapeConfigDao();
        try {
            // The DAO call receives the complete new list for the shape. A SQLException becomes an
            // error response, while other exceptions propagate to the caller. An empty array
            // passes an empty list.
            dao.updateShapeConfigByShapeId(wsId, methodId, shapeId, configLists);
        } catch (SQLException e) {
            return ResponseObject.newErrResponse("保存数据处理异常！").toString();
        }
        return ResponseObject.newOkResponse().toString();
    }

    /**
     * Reports whether three companion apps, identified by their app ids, are active, as three
     * boolean flags on one response.
     */
    public String getPalPlManageApp() {
        ResponseObject ro = ResponseObject.newOkResponse();
        AppAPI appApi = SDK.getAppAPI();
        boolean isPublishActive = appApi.isActive("com.evvalio.apps.coe.pal.publisher");
        ro.put("isPublishActive", isPublishActive);

        boolean isCooperationActive = appApi.isActive("com.evvalio.apps.coe.pal.cooperation");
        ro.put("isCooperationActive", isCooperationActive);

        boolean isMappingmanageActive = appApi.isActive("com.evvalio.apps.coe.pal.mappingmanagement");
        ro.put("isMappingmanageActive", isMappingmanageActive);
        return ro.toString();
    }


    /**
     * Builds one flat array for the method navigation. Each category is added as an entry of type
     * "group", followed directly by its methods, and each method entry uses its own id as its
     * type. Names are looked up through I18nRes in the pal app's resources, keyed by category or
     * method id.
     */
    public String getManageMethodData() {
        ResponseObject ro = ResponseObject.newOkResponse();

        JSONArray result = new JSONArray();
        List<String> palMethodCategoryList = PALMethodCache.getPALMethodList(true);
        for (String category : palMethodCategoryList) {
            JSONObject categoryObj = new JSONObject();
            categoryObj.put("id", category);
            categoryObj.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", category));
            categoryObj.put("type", "group");
            result.add(categoryObj);

            List<PALMethodModel> list = PALMethodCache.getPALMethodModelListByMethod(category);
            for (PALMethodModel model : list) {
                // Methods whose owning app is not active are skipped. Their category entry is
                // still added even if none of its methods remain.
                if (SDK.getAppAPI().isActive(model.getApp())) {
                    JSONObject methodObj = new JSONObject();
                    methodObj.put("id", model.getId());
                    methodObj.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", model.getId()));
                    methodObj.put("type", model.getId());
                    result.add(methodObj);
                }
            }
        }

        ro.setData(result);
        return ro.toString();
    }

    /**
     * Lists the shapes of one method for the shape-definition grid, each with an icon path, a
     * display name, the method's localised name and type, a shape-config flag and a stored
     * description. Name and title slicing follows handleAttrScope, and the Participant and
     * separator-bar exclusions follow getShapesBySchema. Only the standard schema is read.
     */
    public String getManageMethodShapeDefinitionData(String methodId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        PALMethodModel model = PALMethodCache.getPALMethodModelById(methodId);
        String schema = model.getSchema();
        String tempSchema = ShapeUtil.replaceBlank(schema);
        if (methodId.contains("bpmn2")) {
            tempSchema = replaceText(tempSchema);
        }
        if (methodId.contains("epc") || methodId.contains("org")) {
            tempSchema = replaceTextEPC(tempSchema);
        }
        List<String> list = getSchemaToJson(tempSchema);
        // The type label comes from the first dot-separated segment of the method id. For example,
        // "process.bpmn2" looks up the resource key "process". An id without a dot uses the whole
        // id.
        String type = I18nRes.findValue("com.evvalio.apps.coe.pal", methodId.split("\\.")[0]);
        // METHOD_OBJECT_DESC is an app property that holds nested JSON, methodId → shape name →
        // {desc}. saveMethodObjectDesc writes it, and an empty object is used when the property is
        // unset.
        JSONObject methodObjectDesc = SDK.getAppAPI().getPropertyJSONObjectValue("com.evvalio.apps.coe.pal", "METHOD_OBJECT_DESC", new JSONObject());
        JSONArray data = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            String name = "";
            String title = "";
            if (s.contains("name:\"")) {
                s = s.substring(s.indexOf("name:\""));
                name = s.substring(s.indexOf("name:\"") + 6, s.indexOf("\","));
            } else {
                s = s.substring(s.indexOf("name:"));
                name = s.substring(s.indexOf("name:") + 5, s.indexOf("\","));
            }

            if (s.contains("title:\"")) {
                s = s.substring(s.indexOf("title:\""));
                title = s.substring(s.indexOf("title:\"") + 7, s.indexOf("\","));
            } else {
                s = s.substring(s.indexOf("title:"));
                title = s.substring(s.indexOf("title:") + 6, s.indexOf(","));
            }
            // The icon path places the method id and the shape name under the app's image folder,
            // with every "/" removed from the name. For example, method "process.bpmn2" and shape
            // "a/b" give .../method/process.bpmn2/shape/ab.png.
            if (!"Participant".equals(title) && !"VerticalSeparatorBar".equals(title)
                    && !"verticalSeparatorBar".equals(name)
                    && !"horizontalSeparatorBar".equals(name)) {
                //图形图标路径
                String icon = "../apps/com.evvalio.apps.coe.pal/img/method/" + methodId + "/shape/"
                        + name.replace("/", "") + ".png";
                String modelName = I18nRes.findValue("com.evvalio.apps.coe.pal", methodId);
                JSONObject obj = new JSONObject();
                obj.put("icon", icon);
                obj.put("name", title);
                obj.put("id", name);
                obj.put("modelName", modelName);
                obj.put("modelId", methodId);
                obj.put("type", type);

                // Shapes named horizontalSeparator or verticalSeparator are still listed, but with
                // showShapeConfig false, so the grid can hide configuration for them. These names
                // are different from the separator-bar names filtered out above.
                obj.put("showShapeConfig", !name.equals("horizontalSeparator") && !name.equals("verticalSeparator"));
                String desc = "";
                // The description is read only when all three levels of the nested property exist;
                // a missing level leaves it as the empty string.
                if (methodObjectDesc.containsKey(methodId) && methodObjectDesc.getJSONObject(methodId).containsKey(name) && methodObjectDesc.getJSONObject(methodId).getJSONObject(name).containsKey("desc")) {
                    desc = methodObjectDesc.getJSONObject(methodId).getJSONObject(name).getString("desc");
                }
                obj.put("desc", desc);
                data.add(obj);
            }
        }
        ro.put("data", data);
        ro.put("icon", PALMethodManager.getInstance().getPALMethodIconById(methodId));
        return ro.toString();
    }

    /**
     * Lists the valid attributes of one shape in a workspace as {id: key, name: newTitle, sort,
     * isUse}. These are the same fields that saveCoePalPlManageMoreAttrConfig reads back with type
     * "shape". methodId is passed to the manager twice, as its second and fourth arguments.
     */
    public String getManageShapeMoreAttrConfigData(String wsId, String methodId, String shapeName) {
        List<PALMethodAttributeModel> list = CoeDesignerShapeAPIManager.getInstance()
                .getValidAttributeModels(wsId, methodId, shapeName, methodId);

        JSONArray result = new JSONArray();
        for (PALMethodAttributeModel attr : list) {
            JSONObject obj = new JSONObject();
            obj.put("id", attr.getKey());
            obj.put("name", attr.getNewTitle());
            obj.put("sort", attr.getSort());
            obj.put("isUse", attr.getUse());
            result.add(obj);
        }

        ResponseObject ro = ResponseObject.newOkResponse();
        ro.setData(result);
        return ro.toString();
    }

    /**
     * File-level counterpart of getManageShapeMoreAttrConfigData with the same field set. The
     * array is returned under the "moreAttr" key instead of as the response data.
     */
    public String getManageFileMoreAttrConfigData(String wsId, String methodId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        List<PALMethodAttributeModel> list = PALRepositoryAPIManager.getInstance()
                .getValidAttributeModels(wsId, methodId);

        JSONArray moreAttr = new JSONArray();
        for (PALMethodAttributeModel attr : list) {
            JSONObject obj = new JSONObject();
            obj.put("id", attr.getKey());
            obj.put("name", attr.getNewTitle());
            obj.put("sort", attr.getSort());
            obj.put("isUse", attr.getUse());
            moreAttr.add(obj);
        }
        ro.put("moreAttr", moreAttr);
        return ro.toString();
    }

    /**
     * Saves which attributes are in use for the method's files (type "file") or for one shape
     * (type "shape"). Only the entries that attrData marks isUse are kept, so the submitted
     * selection is the complete wanted set. Stored rows are compared with that set to find what to
     * remove and what to add. The result is then written to every repository model of the
     * workspace and method. Any other type value does nothing and still returns ok.
     */
    public String saveCoePalPlManageMoreAttrConfig(String wsId, String methodId, String type, String shapeName,
                                                   String attrData) {
        JSONArray data = JSONArray.parseArray(attrData);
        JSONObject attrObj = new JSONObject();
        for (int i = 0; i < data.size(); i++) {
            JSONObject obj = data.getJSONObject(i);
            // attrObj maps attribute id to its submitted object (carrying name and sort). If an id
            // is submitted twice, the later entry wins.
            if (obj.getBooleanValue("isUse")) {
                attrObj.put(obj.getString("id"), obj);
            }
        }
        if ("file".equals(type)) {
            List<PALRepositoryAttributeModel> list = PALRepositoryAttributeCache.getAttributeByMethodId(wsId,
                    methodId);
            Map<String, PALRepositoryAttributeModel> existAttrMap = new HashMap<String, PALRepositoryAttributeModel>();
            for (PALRepositoryAttributeModel model : list) {
                existAttrMap.put(model.getAttrId(), model);
            }

            // File rows are soft-deleted. Every existing row whose id is not selected is marked
            // isDelete "1", including rows that are already marked.
            Set<String> removeAttrIds = new HashSet<>();
            Set<String> keys = existAttrMap.keySet();
            for (String existAttrId : keys) {
                if (!attrObj.containsKey(existAttrId)) {
                    removeAttrIds.add(existAttrId);
                }
            }
            // An id is added when it has no row at all, or when its row is soft-deleted. Example:
            // stored a (live) and b (isDelete "1"), selection {b, c}. This removes a, restores b
            // by setting it back to "0", and inserts c.
            Set<String> addAttrIds = new HashSet<>();
            Set<String> keys2 = attrObj.keySet();
            for (String newAttrId : keys2) {
                if (!existAttrMap.containsKey(newAttrId)) {
                    addAttrIds.add(newAttrId);
                    continue;
                }

                if ("1".equals(existAttrMap.get(newAttrId).getIsDelete())) {
                    addAttrIds.add(newAttrId);
                }
            }

            // When nothing is to be removed or added, the method returns at once with an ok
            // message, skipping the repository update and the audit log.
            if (removeAttrIds.size() == 0 && addAttrIds.size() == 0) {
                return ResponseObject.newOkResponse("未做任何调整").toString();
            }

            PALRepositoryAttributeDao dao = new PALRepositoryAttributeDao();

            if (removeAttrIds.size() > 0) {
                for (String attrId : removeAttrIds) {
                    dao.updateDeleteStatus(wsId, attrId, methodId, "1");
                }
            }
            if (addAttrIds.size() > 0) {
                PALMethodModel model = PALMethodCache.getPALMethodModelById(methodId);
                List<PALMethodAttributeModel> attributeModels = model.getAttributes();
                Map<String, PALMethodAttributeModel> attributeModelMap = new HashMap<>();
                for (PALMethodAttributeModel methodAttrModel : attributeModels) {
                    attributeModelMap.put(methodAttrModel.getKey(), methodAttrModel);
                }

                for (String attrId : addAttrIds) {
                    if (existAttrMap.containsKey(attrId)) {
                        dao.updateDeleteStatus(wsId, attrId, methodId, "0");
                    } else {
                        // New rows take their default value and type from the method's attribute
                        // definition. The submitted id must therefore exist in the method model,
                        // or attrModel is null here.
                        PALMethodAttributeModel attrModel = attributeModelMap.get(attrId);
                        PALRepositoryAttributeModel newModel = new PALRepositoryAttributeModel();
                        newModel.setId(UUIDGener.getUUID());
                        newModel.setWsId(wsId);
                        // Category is the method id up to its first dot ("process.bpmn2" gives
                        // "process"). This requires a dot in the id; without one, substring throws
                        // StringIndexOutOfBoundsException.
                        newModel.setCategory(methodId.substring(0, methodId.indexOf(".")));
                        newModel.setMethodId(methodId);
                        newModel.setAttrId(attrId);
                        newModel.setAttrName(attrObj.getJSONObject(attrId).getString("name"));
                        String value = attrModel.getValue();
                        // Relation attributes start from a JSON template rather than the
                        // definition's value. "itsystem_normal" is replaced before "itsystem", so
                        // the group placeholder is not partly overwritten. With attrId "x" and
                        // groupPath "g", the result has attrId "x" and groupPath "g".
                        if ("relation".equals(attrModel.getType())) {
                            String demoStr = "{\"relationShapeId\":\"\",\"shapeId\":\"\",\"attrId\":\"itsystem\",\"shapeText\":\"\",\"relationFileId\":\"\",\"relationShapeText\":\"\",\"groupPath\":\"itsystem_normal\",\"fileId\":\"\"}";
                            value = demoStr.replace("itsystem_normal", attrModel.getGroupPath()).replace("itsystem",
                                    attrId);
                        }
                        newModel.setAttrValue(value);
                        newModel.setType(attrModel.getType());
                        newModel.setIsDelete("0");
                        // The submitted sort becomes the stored orderIndex of the new file row.
                        newModel.setOrderIndex(attrObj.getJSONObject(attrId).getInteger("sort"));
                        dao.insert(newModel);
                    }
                }
            }

            // After the DAO writes, the configuration is read again from the attribute cache and
            // applied to each repository model of this workspace and method.
            List<PALRepositoryModel> palList = PALRepositoryQueryAPIManager.getInstance()
                    .getPalRepositoryModelsByWsIdAndMethodId(wsId, methodId);
            if (palList != null && palList.size() > 0) {
                List<PALRepositoryAttributeModel> attrConfigs = PALRepositoryAttributeCache
                        .getAttributeByMethodId(wsId, methodId);
                for (PALRepositoryModel plModel : palList) {
                    PALRepositoryAPIManager.getInstance().updateRepositoryProperty(plModel.getId(), methodId,
                            attrConfigs);
                }
            }

            // An audit entry is written only when the IS_RECORD_OP_LOG app property is true; it
            // defaults to false.
            if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "update", "更新建模管理文件属性配置");
            }

        } else if ("shape".equals(type)) {
            // The shape branch runs only for a non-empty shape name. With an empty name nothing is
            // changed and an ok response is still returned.
            if (UtilString.isNotEmpty(shapeName)) {
                List<PALRepositoryShapeAttributeModel> list = PALRepositoryShapeAttributeCache
                        .getAttributeListByShapeName(wsId, methodId, shapeName);
                Map<String, PALRepositoryShapeAttributeModel> existAttrMap = new HashMap<String, PALRepositoryShapeAttributeModel>();
                for (PALRepositoryShapeAttributeModel model : list) {
                    existAttrMap.put(model.getAttrId(), model);
                }

                // Shape rows are removed by their row id, and removal is a hard delete through
                // deleteShapeAttribute. Unlike file rows, no soft-delete flag is checked, so the
                // only ids added are those with no row at all.
                Set<String> removeIds = new HashSet<>();
                Set<String> keys = existAttrMap.keySet();
                for (String existAttrId : keys) {
                    if (!attrObj.containsKey(existAttrId)) {
                        removeIds.add(existAttrMap.get(existAttrId).getId());
                    }
                }
                Set<String> addAttrIds = new HashSet<>();
                Set<String> keys2 = attrObj.keySet();
                for (String newAttrId : keys2) {
                    if (!existAttrMap.containsKey(newAttrId)) {
                        addAttrIds.add(newAttrId);
                    }
                }

                if (removeIds.size() == 0 && addAttrIds.size() == 0) {
                    return ResponseObject.newOkResponse("未做任何调整").toString();
                }

                PALRepositoryShapeAttributeDao dao = new PALRepositoryShapeAttributeDao();

                if (removeIds.size() > 0) {
                    for (String id : removeIds) {
                        dao.deleteShapeAttribute(id);
                    }
                }
                if (addAttrIds.size() > 0) {
                    PALMethodModel model = PALMethodCache.getPALMethodModelById(methodId);
                    List<PALMethodAttributeModel> attributeModels = model.getAttributes();
                    Map<String, PALMethodAttributeModel> attributeModelMap = new HashMap<>();
                    for (PALMethodAttributeModel methodAttrModel : attributeModels) {
                        attributeModelMap.put(methodAttrModel.getKey(), methodAttrModel);
                    }

                    for (String attrId : addAttrIds) {
                        PALMethodAttributeModel attrModel = attributeModelMap.get(attrId);
                        PALRepositoryShapeAttributeModel newModel = new PALRepositoryShapeAttributeModel();
                        newModel.setId(UUIDGener.getUUID());
                        newModel.setWsId(wsId);
                        newModel.setCategory(methodId.substring(0, methodId.indexOf(".")));
                        newModel.setMethodId(methodId);
                        newModel.setAttrId(attrId);
                        newModel.setAttrName(attrObj.getJSONObject(attrId).getString("name"));
                        newModel.setAttrValue(attrModel.getValue());
                        newModel.setType(attrModel.getType());
                        newModel.setShapeName(shapeName);
                        int sort = attrObj.getJSONObject(attrId).getInteger("sort");
                        // A sort of 0 takes the orderIndex of the first existing row for the same
                        // attribute id in this method. That row may belong to another shape,
                        // including the "all" row written by
                        // updateCoePalPlManageMainFileAndShapeAttr, so the attribute keeps a
                        // shared position. If no such row exists, it stays 0.
                        if (sort == 0) {
                            List<PALRepositoryShapeAttributeModel> otherShapeAttrs = PALRepositoryShapeAttributeCache
                                    .getAttributeModelByAttrId(wsId, methodId, attrId);
                            if (otherShapeAttrs != null && otherShapeAttrs.size() > 0) {
                                sort = otherShapeAttrs.get(0).getOrderIndex();
                            }
                        }
                        newModel.setOrderIndex(sort);
                        dao.insert(newModel);
                    }
                }

                List<PALRepositoryModel> palList = PALRepositoryQueryAPIManager.getInstance()
                        .getPalRepositoryModelsByWsIdAndMethodId(wsId, methodId);
                if (palList != null && palList.size() > 0) {
                    List<PALRepositoryShapeAttributeModel> shapeAttrConfigs = PALRepositoryShapeAttributeCache
                            .getAttributeListByShapeName(wsId, methodId, shapeName);
                    PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(methodId);
                    List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
                    // Every attribute definition of the method is turned into a map keyed by
                    // attribute key, holding the definition fields and an empty desc in place of
                    // null. The map goes, together with the shape's fresh rows, into
                    // updateShapeAttribute for each repository model.
                    Map<String, Map<String, Object>> attributeXmlMap = new HashMap<String, Map<String, Object>>();
                    if (attributes != null) {
                        for (PALMethodAttributeModel attributeModel : attributes) {
                            Map<String, Object> map1 = new HashMap<String, Object>();
                            map1.put("id", attributeModel.getKey());
                            map1.put("name", attributeModel.getTitle());
                            map1.put("key", attributeModel.getKey());
                            map1.put("value", attributeModel.getValue());
                            map1.put("type", attributeModel.getType());
                            map1.put("ref", attributeModel.getRef());
                            map1.put("readonly", attributeModel.getReadonly());
                            map1.put("groupPath", attributeModel.getGroupPath());
                            map1.put("scope", attributeModel.getScope());
                            map1.put("desc", attributeModel.getDesc() == null ? "" : attributeModel.getDesc());
                            map1.put("isRequired", attributeModel.getIsRequired());
                            attributeXmlMap.put(attributeModel.getKey(), map1);
                        }
                    }

                    for (PALRepositoryModel plModel : palList) {
                        CoeDesignerShapeAPIManager.getInstance().updateShapeAttribute(_uc, plModel.getId(),
                                methodId, shapeName, shapeAttrConfigs, attributeXmlMap);
                    }
                }

                if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                    CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "update", "更新建模管理形状属性配置");
                }
            }
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        return ro.toString();
    }


    /**
     * Builds a group tree of the attributes that are valid for one shape and marked in use. Groups
     * follow the method model's order, and attributes are matched to a group by groupPath equal to
     * the group name.
     */
    public String getCoePalPlManageShapeAttrTreeData(String wsId, String methodId, String shapeId) {
        List<PALMethodAttributeModel> list = CoeDesignerShapeAPIManager.getInstance().getValidAttributeModels(wsId, methodId, shapeId, methodId);

        PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(methodId);
        if (methodModel == null) {
            return ResponseObject.newErrResponse("查询失败").toString();
        }

        List<PALMethodAttributeGroupModel> groups = methodModel.getGroup();
        JSONArray result = new JSONArray();


        for (PALMethodAttributeGroupModel group : groups) {
            JSONArray attrArr = new JSONArray();
            for (PALMethodAttributeModel attrModel : list) {
                if (attrModel.getGroupPath().equals(group.getName()) && attrModel.getUse()) {
                    JSONObject attrObj = new JSONObject();
                    attrObj.put("label", attrModel.getNewTitle());
                    attrObj.put("id", attrModel.getKey());
                    attrObj.put("open", false);
                    attrObj.put("iconCode", "&#xe705;");
                    attrObj.put("iconColor", "ff9421");
                    attrArr.add(attrObj);
                }
            }
            // A group is added only when at least one in-use attribute falls into it, so empty
            // groups do not appear.
            if (attrArr.size() > 0) {
                JSONObject groupObj = new JSONObject();
                groupObj.put("label", group.getDesc());
                groupObj.put("id", group.getName());
                groupObj.put("iconCode", "&#58930;");
                groupObj.put("iconColor", "#ff9421");
                groupObj.put("open", true);
                groupObj.put("children", attrArr);
                result.add(groupObj);
            }
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.setData(result);
        return ro.toString();
    }

    /**
     * Returns the method's linker definitions, each as its concept code, the shape ids at the two
     * ends and the outgoing and incoming names. An unknown method id gives an error response.
     */
    public String getManageMethodLinkData(String methodId) {
        PALMethodModel model = PALMethodCache.getPALMethodModelById(methodId);
        if (model == null) {
            return ResponseObject.newErrResponse("查询失败").toString();
        }
        List<PALMethodLinkerModel> links = model.getLinker();
        JSONArray result = new JSONArray();
        for (PALMethodLinkerModel link : links) {
            JSONObject obj = new JSONObject();
            obj.put("code", link.getConceptCode());
            obj.put("fromShapeId", link.getFromShapeId());
            obj.put("toShapeId", link.getToShapeId());
            obj.put("outComingName", link.getOutcomingName());
            obj.put("inComingName", link.getIncomingName());
            result.add(obj);
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.setData(result);
        return ro.toString();
    }

    /**
     * Builds a tree of every attribute defined on the method, grouped as in
     * getManageMethodAttrTreeData's sibling, without any workspace filtering.
     */
    public String getManageMethodAttrTreeData(String wsId, String methodId) {
        PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(methodId);
        if (methodModel == null) {
            return ResponseObject.newErrResponse("查询失败").toString();
        }

        List<PALMethodAttributeModel> list = methodModel.getAttributes();
        List<PALMethodAttributeGroupModel> groups = methodModel.getGroup();
        JSONArray result = new JSONArray();

        // Unlike the shape tree, every group is added even when it has no children. Each child
        // records its group name in pid, and its isUse is fixed to false.
        for (PALMethodAttributeGroupModel group : groups) {
            JSONArray attrArr = new JSONArray();
            for (PALMethodAttributeModel attrModel : list) {
                if (attrModel.getGroupPath().equals(group.getName())) {
                    JSONObject attrObj = new JSONObject();
                    attrObj.put("label", attrModel.getTitle());
                    attrObj.put("id", attrModel.getKey());
                    attrObj.put("type", "attr");
                    attrObj.put("open", false);
                    attrObj.put("iconCode", "&#xe705;");
                    attrObj.put("iconColor", "#8E8E8E");
                    attrObj.put("isUse", false);
                    attrObj.put("pid", group.getName());
                    attrArr.add(attrObj);
                }
            }

            JSONObject groupObj = new JSONObject();
            groupObj.put("label", group.getDesc());
            groupObj.put("id", group.getName());
            groupObj.put("type", "group");
            groupObj.put("iconCode", "&#xe621;");
            groupObj.put("iconColor", "#FFB718");
            groupObj.put("open", true);
            groupObj.put("children", attrArr);
            result.add(groupObj);
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.setData(result);
        return ro.toString();
    }

    /**
     * Returns attribute rows for the definition table. type "all" takes every definition, "file"
     * the valid file attributes, and "shape" the valid shape attributes across all shapes. Any
     * other type leaves the list empty, so the data is an empty array.
     */
    public String getManageMethodAttrTableData(String wsId, String methodId, String type) {
        PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(methodId);
        if (methodModel == null) {
            return ResponseObject.newErrResponse("查询失败").toString();
        }
        List<PALMethodAttributeGroupModel> groups = methodModel.getGroup();
        Map<String, String> groupNameMap = new HashMap<>();
        for (PALMethodAttributeGroupModel group : groups) {
            groupNameMap.put(group.getName(), group.getDesc());
        }
        List<PALMethodAttributeModel> attributes = new ArrayList<>();
        if ("all".equals(type)) {
            attributes = methodModel.getAttributes();
        } else if ("file".equals(type)) {
            attributes = PALRepositoryAPIManager.getInstance().getValidAttributeModels(wsId, methodId, true);
        } else if ("shape".equals(type)) {
            attributes = CoeDesignerShapeAPIManager.getInstance().getAllValidShapeAttributeModels(wsId, methodId);
        }

        JSONArray result = new JSONArray();
        Map<String, String> typeMap = PalManageUtil.getMethodAttrTypeMap();
        for (PALMethodAttributeModel attr : attributes) {
            JSONObject obj = new JSONObject();
            obj.put("id", attr.getKey());
            obj.put("key", attr.getKey());
            obj.put("title", attr.getTitle());
            obj.put("newTitle", attr.getNewTitle());
            obj.put("type", attr.getType());

            // typeName falls back to the raw type code when PalManageUtil's type map has no entry
            // for it.
            obj.put("typeName", typeMap.containsKey(attr.getType()) ? typeMap.get(attr.getType()) : attr.getType());
            String ref = attr.getRef();
            // For relation, awsorg and table attributes, ref holds a JSON object. It is parsed and
            // returned under relationRef, awsorgRef or tableRef, and the plain ref key is left
            // unset. A ref that is not valid JSON makes parseObject throw.
            if ("relation".equals(attr.getType())) {
                JSONObject refObj = JSONObject.parseObject(ref);
                obj.put("relationRef", refObj);
            } else if ("awsorg".equals(attr.getType())) {
                JSONObject refObj = JSONObject.parseObject(ref);
                obj.put("awsorgRef", refObj);
            } else if ("table".equals(attr.getType())) {
                JSONObject refObj = JSONObject.parseObject(ref);
                obj.put("tableRef", refObj);
            } else {
                obj.put("ref", attr.getRef());
            }
            obj.put("refName", PalManageUtil.getMethodAttrRefName(attr));
            obj.put("value", attr.getValue());
            obj.put("readonly", attr.getReadonly());

            // groupPathName is empty when the attribute's group is not defined on the method.
            obj.put("groupPathName",
                    groupNameMap.containsKey(attr.getGroupPath()) ? groupNameMap.get(attr.getGroupPath()) : "");
            obj.put("groupPath", attr.getGroupPath());
            obj.put("scope", attr.getScope());
            // scopeName comes from handleAttrScope. Example: scope "*" shows the all-shapes label.
            obj.put("scopeName", handleAttrScope(methodId, attr.getScope()));

            obj.put("sort", attr.getSort());

            obj.put("isValid", attr.getIsValid());
            obj.put("isUse", attr.getUse());
            obj.put("bpmFileShow", attr.getBpmFileShow());
            obj.put("bpmShapeShow", attr.getBpmShapeShow());
            obj.put("isRequired", attr.getIsRequired());
            obj.put("desc", attr.getDesc() == null ? "" : attr.getDesc());
            result.add(obj);
        }

        ResponseObject ro = ResponseObject.newOkResponse();
        ro.setData(result);
        return ro.toString();
    }

    /**
     * Creates or updates one attribute definition of a method. Every change is written to
     * diagram.attribute.custom.xml and to the cached attribute list of the PALMethodModel, so
     * later calls in this class see it without reloading. The bpmFileShow and bpmShapeShow flags
     * are stored only for the method "process.bpmn2".
     */
    public String saveCoePalPlManageAttr(String methodId, boolean isCreate, String key, String title, String type,
                                         String ref, String value, boolean readonly, String groupPath, boolean isValid, String scope,
                                         boolean bpmFileShow, boolean bpmShapeShow, String desc, boolean isRequired) {
        ResponseObject ro = ResponseObject.newOkResponse();
        PALMethodModel model = PALMethodCache.getPALMethodModelById(methodId);
        List<PALMethodAttributeModel> attributes = model.getAttributes();
        // The request is rejected only when all five of key, title, type, groupPath and scope are
        // empty. If any one of them is present, the request passes.
        if (StringUtils.isEmpty(key) && StringUtils.isEmpty(title) && StringUtils.isEmpty(type)
                && StringUtils.isEmpty(groupPath) && StringUtils.isEmpty(scope)) {
            return ResponseObject.newErrResponse("参数不完整").toString();
        }
        // The custom file sits at <app path>method/<method id>/diagram.attribute.custom.xml, the
        // same path removePalPlManageMethodAttr uses.
        String path = new StringBuilder().append(model.getApp().getPath()).append("method/").append(model.getId())
                .append("/").append("diagram.attribute.custom.xml").toString();
        // In update mode the key must already exist among the cached definitions, or an error
        // naming the key is returned.
        if (!isCreate) {
            boolean flag = false;
            PALMethodAttributeModel updateModel = null;
            for (PALMethodAttributeModel attributeModel : attributes) {
                if (key.equals(attributeModel.getKey())) {
                    flag = true;
                    updateModel = attributeModel.clone();
                    break;
                }
            }
            if (!flag) {
                return ResponseObject.newErrResponse("属性代码[" + key + "]不存在").toString();
            }
            // The custom XML may lack the element even though the definition exists, for example
            // when it comes only from diagram.attribute.xml. In that case a complete element is
            // appended, so the custom file carries the whole edited definition.
            Document document = getCustomXmlAttrDoc(model, path);
            List<Element> elements = document.getRootElement().elements("attribute");
            Element element = null;
            for (Element e : elements) {
                if (e.attributeValue("key").equals(key)) {
                    element = e;
                    break;
                }
            }
            if (element == null) {
                Element e = document.getRootElement().addElement("attribute");
                e.addAttribute("key", key);
                e.addAttribute("title", title);
                e.addAttribute("type", type);
                e.addAttribute("value", value);
                e.addAttribute("desc", desc);
                e.addAttribute("isRequired", isRequired + "");
                e.addAttribute("ref", ref);
                e.addAttribute("readonly", readonly + "");
                e.addAttribute("groupPath", groupPath);
                e.addAttribute("scope", scope);
                e.addAttribute("isValid", isValid + "");
                if ("process.bpmn2".equals(methodId)) {
                    e.addAttribute("bpmFileShow", bpmFileShow + "");
                    e.addAttribute("bpmShapeShow", bpmShapeShow + "");
                }
            } else {
                // title, value, readonly, isValid, scope, groupPath, type and ref must already be
                // present on the element, because setValue is called on them directly. desc,
                // isRequired and the two bpm flags are added when missing.
                element.attribute("title").setValue(title);
                element.attribute("value").setValue(value);
                if (element.attribute("desc") == null) {
                    element.addAttribute("desc", desc);
                } else {
                    element.attribute("desc").setValue(desc);
                }
                if (element.attribute("isRequired") == null) {
                    element.addAttribute("isRequired", isRequired + "");
                } else {
                    element.attribute("isRequired").setValue(isRequired + "");
                }
                element.attribute("readonly").setValue(readonly + "");
                element.attribute("isValid").setValue(isValid + "");
                element.attribute("scope").setValue(scope);
                element.attribute("groupPath").setValue(groupPath);
                element.attribute("type").setValue(type);
                element.attribute("ref").setValue(ref);
                if ("process.bpmn2".equals(methodId)) {
                    if (element.attribute("bpmFileShow") == null) {
                        element.addAttribute("bpmFileShow", bpmFileShow + "");
                    } else {
                        element.attribute("bpmFileShow").setValue(bpmFileShow + "");
                    }
                    if (element.attribute("bpmShapeShow") == null) {
                        element.addAttribute("bpmShapeShow", bpmShapeShow + "");
                    } else {
                        element.attribute("bpmShapeShow").setValue(bpmShapeShow + "");
                    }
                }
            }

            // The cached model is changed before the XML is written. If writeXml throws, the cache
            // already holds the new values while the file does not.
            attributes.forEach(attributeModel -> {
                if (attributeModel.getKey().equals(key)) {
                    attributeModel.setTitle(title);
                    attributeModel.setValue(value);
                    attributeModel.setDesc(desc);
                    attributeModel.setIsRequired(isRequired);
                    attributeModel.setReadonly(readonly);
                    attributeModel.setIsValid(isValid);
                    attributeModel.setScope(scope);
                    attributeModel.setGroupPath(groupPath);
                    attributeModel.setType(type);
                    attributeModel.setRef(ref);
                    if ("process.bpmn2".equals(methodId)) {
                        attributeModel.setBpmFileShow(bpmFileShow);
                        attributeModel.setBpmShapeShow(bpmShapeShow);
                    }
                }
            });
            XMLUtil.writeXml(document, path);
            if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "update", "更新数据特性");
            }
        } else {
            // In create mode a key that already exists among the cached definitions is refused
            // with a duplicate-key error.
            for (PALMethodAttributeModel attributeModel : attributes) {
                if (key.equals(attributeModel.getKey())) {
                    return ResponseObject.newErrResponse("属性代码[" + key + "]重复").toString();
                }
            }

            Document document = getCustomXmlAttrDoc(model, path);
            Element e = document.getRootElement().addElement("attribute");
            e.addAttribute("key", key);
            e.addAttribute("title", title);
            e.addAttribute("type", type);
            e.addAttribute("value", value);
            e.addAttribute("desc", desc);
            e.addAttribute("isRequired", isRequired + "");
            e.addAttribute("ref", ref);
            e.addAttribute("readonly", readonly + "");
            e.addAttribute("groupPath", groupPath);
            e.addAttribute("scope", scope);
            e.addAttribute("isValid", isValid + "");
            if ("process.bpmn2".equals(methodId)) {
                e.addAttribute("bpmFileShow", bpmFileShow + "");
                e.addAttribute("bpmShapeShow", bpmShapeShow + "");
            }

            // The new cached definition gets only the submitted fields and the method's app. Sort,
            // use and title-override fields keep the defaults of PALMethodAttributeModel.
            PALMethodAttributeModel m = new PALMethodAttributeModel();
            m.setApp(model.getApp());
            m.setKey(key);
            m.setTitle(title);
            m.setType(type);
            m.setValue(value);
            m.setIsRequired(isRequired);
            m.setDesc(desc);
            m.setReadonly(readonly);
            m.setGroupPath(groupPath);
            m.setIsValid(isValid);
            m.setRef(ref);
            m.setScope(scope);
            if ("process.bpmn2".equals(methodId)) {
                m.setBpmFileShow(bpmFileShow);
                m.setBpmShapeShow(bpmShapeShow);
            }
            attributes.add(m);
            XMLUtil.writeXml(document, path);
            if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
                CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "create", "新建数据特性");
            }
        }

        return ro.toString();
    }

    /**
     * Returns the parsed custom attribute file, or a new document with root "attributes" and
     * type="customer" when the file does not exist yet. The new document is only written when the
     * caller saves it.
     */
    private Document getCustomXmlAttrDoc(PALMethodModel model, String path) {
        File file = new File(path);
        if (!file.exists()) {
            return XMLUtil.createDocument("attributes", "type", "customer");
        }
        return XMLUtil.readXML(path);
    }

    /**
     * Changes only readonly, isValid and isRequired of an existing attribute. All other fields are
     * taken from the cached definition and written again through saveCoePalPlManageAttr in update
     * mode.
     */
    public String saveCoePalPlManageMainAttrReadonlyValid(String methodId, String key, boolean readonly,
                                                          boolean isValid, boolean isRequired) {
        PALMethodModel model = PALMethodCache.getPALMethodModelById(methodId);
        List<PALMethodAttributeModel> attributes = model.getAttributes();
        PALMethodAttributeModel updateModel = null;
        for (PALMethodAttributeModel attributeModel : attributes) {
            if (key.equals(attributeModel.getKey())) {
                updateModel = attributeModel.clone();
                break;
            }
        }
        // The two-part test means "readonly differs from the stored value". Flipping readonly is
        // refused for relation and awsorg attributes, while isValid and isRequired can still
        // change when readonly stays the same.
        if (updateModel != null && (!readonly && updateModel.getReadonly() || readonly && !updateModel.getReadonly())
                && ("relation".equals(updateModel.getType()) || "awsorg".equals(updateModel.getType()))) {
            return ResponseObject.newWarnResponse("关联类型限定[只读]，不允许修改该项").toString();
        }
        // Null bpm flags are passed as false, and a null desc as "", because the target takes
        // primitives and writes desc into XML.
        if (updateModel != null) {
            return saveCoePalPlManageAttr(methodId, false, key, updateModel.getTitle(), updateModel.getType(),
                    updateModel.getRef(), updateModel.getValue(), readonly, updateModel.getGroupPath(), isValid,
                    updateModel.getScope(), updateModel.getBpmFileShow() == null ? false : updateModel.getBpmFileShow(),
                    updateModel.getBpmShapeShow() == null ? false : updateModel.getBpmShapeShow(),
                    updateModel.getDesc() == null ? "" : updateModel.getDesc(), isRequired);
        }
        return ResponseObject.newErrResponse("更新错误").toString();
    }

    /**
     * Sets one of the two bpm display flags, chosen by type ("bpmFileShow" or "bpmShapeShow"). The
     * other flag keeps its stored value, and null counts as false. Any other type value rewrites
     * both unchanged. saveCoePalPlManageAttr stores these flags only for "process.bpmn2".
     */
    public String saveCoePalPlManageMainAttrBpmShowSave(String methodId, String key, boolean bpmShow, String type) {
        PALMethodModel model = PALMethodCache.getPALMethodModelById(methodId);
        List<PALMethodAttributeModel> attributes = model.getAttributes();
        PALMethodAttributeModel updateModel = null;
        for (PALMethodAttributeModel attributeModel : attributes) {
            if (key.equals(attributeModel.getKey())) {
                updateModel = attributeModel.clone();
                break;
            }
        }
        if (updateModel != null) {
            boolean bpmFileShow = "bpmFileShow".equals(type) ? bpmShow
                    : updateModel.getBpmFileShow() != null && updateModel.getBpmFileShow();
            boolean bpmShapeShow = "bpmShapeShow".equals(type) ? bpmShow
                    : updateModel.getBpmShapeShow() != null && updateModel.getBpmShapeShow();
            return saveCoePalPlManageAttr(methodId, false, key, updateModel.getTitle(), updateModel.getType(),
                    updateModel.getRef(), updateModel.getValue(), updateModel.getReadonly(), updateModel.getGroupPath(),
                    updateModel.getIsValid(), updateModel.getScope(), bpmFileShow, bpmShapeShow,
                    updateModel.getDesc() == null ? "" : updateModel.getDesc(), updateModel.getIsRequired());
        }
        return ResponseObject.newErrResponse("更新错误").toString();
    }

    public String removePalPlManageMethodAttr(String methodId, String attrId) {
        // An empty attribute id throws AWSException instead of returning an error response.
        if (UtilString.isEmpty(attrId)) {
            throw new AWSException("属性代码不允许为空");
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        SDK.getLogAPI().consoleInfo(
                "[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "][开始]删除[" + methodId
                        + "]属性[" + attrId + "]");
        // The two DAO deletes are given only the method id and the attribute id, with no
        // workspace, so rows are removed in every workspace. Each delete's row count is logged.
        int r = 0;

        // 1. 删除「建模节点」→文件属性配置
        r = new PALRepositoryAttributeDao().deleteByMethodIdAndAttrId(methodId, attrId);
        SDK.getLogAPI().consoleInfo(
                "[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "][执行]删除[" + methodId
                        + "]属性[" + attrId + "][文件属性]配置[" + r + "]条");
        // 2. 删除「建模节点」→形状属性配置
        r = new PALRepositoryShapeAttributeDao().deleteByMethodIdAndAttrId(methodId, attrId);
        SDK.getLogAPI().consoleInfo(
                "[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "][执行]删除[" + methodId
                        + "]属性[" + attrId + "][形状属性]配置[" + r + "]条");
        // 3. 更新缓存并删除文件
        boolean isExist = false;
        // The XML files and the cache are touched only when the id is a current definition.
        // Otherwise only the database rows are removed.
        PALMethodModel model = PALMethodCache.getPALMethodModelById(methodId);
        List<PALMethodAttributeModel> attributes = model.getAttributes();
        for (PALMethodAttributeModel attr : attributes) {
            if (attrId.equals(attr.getKey())) {
                isExist = true;
                break;
            }
        }
        if (isExist) {
            // 自定义
            String customPath = new StringBuilder().append(model.getApp().getPath()).append("method/")
                    .append(model.getId()).append("/").append("diagram.attribute.custom.xml").toString();
            File customFile = new File(customPath);
            // The custom file and the factory diagram.attribute.xml are each searched for the
            // first element with this key. The list returned by dom4j's elements(name) is backed
            // by the parent element, so removing from it detaches the node before the document is
            // written. At most one element per file is removed.
            if (customFile.exists()) {
                Document document = XMLUtil.readXML(customPath);
                List<Element> elements = document.getRootElement().elements("attribute");
                for (int i = 0; i < elements.size(); i++) {
                    if (attrId.equals(elements.get(i).attributeValue("key"))) {
                        elements.remove(i);
                        XMLUtil.writeXml(document, customPath);
                        SDK.getLogAPI().consoleInfo("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal")
                                .getNameI18N() + "][执行]删除[" + methodId + "]属性[" + attrId + "][自定义属性XML]配置文件");
                        break;
                    }
                }
            }

            // 出厂预置
            String defaultPath = new StringBuilder().append(model.getApp().getPath()).append("method/")
                    .append(model.getId()).append("/").append("diagram.attribute.xml").toString();
            File defaultFile = new File(defaultPath);
            if (defaultFile.exists()) {
                Document document = XMLUtil.readXML(defaultPath);
                List<Element> elements = document.getRootElement().elements("attribute");
                for (int i = 0; i < elements.size(); i++) {
                    if (attrId.equals(elements.get(i).attributeValue("key"))) {
                        elements.remove(i);
                        XMLUtil.writeXml(document, defaultPath);
                        SDK.getLogAPI().consoleInfo("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal")
                                .getNameI18N() + "][执行]删除[" + methodId + "]属性[" + attrId + "][出厂预置属性XML]配置文件");
                        break;
                    }
                }
            }

            // 4. 更新缓存
            for (int i = 0; i < attributes.size(); i++) {
                // The cache entry is removed last, after both files, so the definition stays
                // visible in the cache until the files are updated.
                if (attrId.equals(attributes.get(i).getKey())) {
                    attributes.remove(i);
                    break;
                }
            }
        }
        SDK.getLogAPI().consoleInfo(
                "[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "][完成]删除[" + methodId
                        + "]属性[" + attrId + "]");
        // The delete is audited only when IS_RECORD_OP_LOG is true. A missing attribute is still
        // logged as a completed deletion.
        if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {
            CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "delete", "删除数据特性");
        }
        return ro.toString();
    }

    /**
     * Sets the display name and order of one attribute for a workspace, at file or shape level,
     * creating a row when none exists. The attribute must be defined on the method.
     * coePalPlManageMainFileAndShapeAttrSortUpdate calls it once per attribute.
     */
    public String updateCoePalPlManageMainFileAndShapeAttr(String wsId, String methodId, String type, String attrId,
                                                           String newTitle, int orderIndex) {
        ResponseObject ro = ResponseObject.newOkResponse();
        PALMethodModel method = PALMethodCache.getPALMethodModelById(methodId);
        List<PALMethodAttributeModel> attributeModels = method.getAttributes();
        PALMethodAttributeModel attrModel = null;
        for (PALMethodAttributeModel attr : attributeModels) {
            if (attr.getKey().equals(attrId)) {
                attrModel = attr;
                break;
            }
        }

        if (attrModel == null) {
            return ResponseObject.newErrResponse("更新失败，属性不存在").toString();
        }
        // A null, empty or whitespace-only new title falls back to the definition's title, so the
        // stored name is never blank.
        String title = !UtilString.isEmpty(newTitle) && !UtilString.isEmpty(newTitle.trim()) ? newTitle
                : attrModel.getTitle();

        if ("file".equals(type)) {
            PALRepositoryAttributeModel fileAttrModel = PALRepositoryAttributeCache.getAttributeByMethodIdAndAttrId(wsId, methodId, attrId);
            // A missing file row is inserted with isDelete "1". It records the name and order
            // without putting the attribute in use. saveCoePalPlManageMoreAttrConfig later counts
            // such a row as one to restore and sets it to "0".
            if (fileAttrModel == null) {
                PALRepositoryAttributeModel newModel = new PALRepositoryAttributeModel();
                newModel.setId(UUIDGener.getUUID());
                newModel.setWsId(wsId);
                newModel.setCategory(methodId.substring(0, methodId.indexOf(".")));
                newModel.setMethodId(methodId);
                newModel.setAttrId(attrId);
                newModel.setAttrName(title);
                String value = attrModel.getValue();
                if ("relation".equals(attrModel.getType())) {
                    String demoStr = "{\"relationShapeId\":\"\",\"shapeId\":\"\",\"attrId\":\"itsystem\",\"shapeText\":\"\",\"relationFileId\":\"\",\"relationShapeText\":\"\",\"groupPath\":\"itsystem_normal\",\"fileId\":\"\"}";
                    value = demoStr.replace("itsystem_normal", attrModel.getGroupPath()).replace("itsystem",
                            attrId);
                }
                newModel.setAttrValue(value);
                newModel.setType(attrModel.getType());
                newModel.setIsDelete("1");
                newModel.setOrderIndex(orderIndex);
                new PALRepositoryAttributeDao().insert(newModel);
            } else {
                new PALRepositoryAttributeDao().updateAttrNameAndOrderIndex(wsId, attrId,
                        methodId, title, orderIndex);
            }
        } else if ("shape".equals(type)) {
            // havingTemp marks a shape row under the placeholder shape name "all", and
            // havingFormal a row under a real shape. They are only tested together, to decide
            // whether any row exists.
            boolean havingTemp = false;
            boolean havingFormal = false;
            List<PALRepositoryShapeAttributeModel> shapeAttrList = PALRepositoryShapeAttributeCache.getAttributeModelByAttrId(wsId, methodId, attrId);

            if (shapeAttrList != null && shapeAttrList.size() > 0) {
                PALRepositoryShapeAttributeDao dao = new PALRepositoryShapeAttributeDao();
                for (PALRepositoryShapeAttributeModel model : shapeAttrList) {
                    if ("all".equals(model.getShapeName())) {
                        havingTemp = true;
                    } else {
                        havingFormal = true;
                    }
                    // The update is keyed by workspace, attribute and method, not by row, so every
                    // shape row of the attribute gets the same name and order. Each loop pass
                    // repeats that same update.
                    dao.updateAttrNameAndOrderIndex(wsId, attrId, methodId, title, orderIndex);
                }
            }

            // With no shape rows at all, one row under shape name "all" is inserted. It carries
            // the name and order until real shapes take the attribute, and its orderIndex is
            // borrowed when a shape is saved with sort 0.
            if (!havingFormal && !havingTemp) {
                PALRepositoryShapeAttributeModel newModel = new PALRepositoryShapeAttributeModel();
                newModel.setId(UUIDGener.getUUID());
                newModel.setWsId(wsId);
                newModel.setCategory(methodId.substring(0, methodId.indexOf(".")));
                newModel.setMethodId(methodId);
                newModel.setAttrId(attrId);
                newModel.setAttrName(title);
                newModel.setAttrValue(attrModel.getValue());
                newModel.setType(attrModel.getType());
                newModel.setShapeName("all");
                newModel.setOrderIndex(orderIndex);
                new PALRepositoryShapeAttributeDao().insert(newModel);
            }
        }
        return ro.toString();
    }

    /**
     * Renumbers attributes in the order of the submitted array, 1 for the first, 2 for the second
     * and so on. Example: [{id:"a"},{id:"b"}] gives a=1 and b=2. Each item is saved through
     * updateCoePalPlManageMainFileAndShapeAttr along with its newTitle.
     */
    public String coePalPlManageMainFileAndShapeAttrSortUpdate(String wsId, String methodId, String type,
                                                               String attrs) {
        ResponseObject ro = ResponseObject.newOkResponse();
        JSONArray attrArr = JSONArray.parseArray(attrs);
        int index = 0;
        boolean isSuccess = true;
        for (int i = 0; i < attrArr.size(); i++) {
            JSONObject attr = attrArr.getJSONObject(i);
            String attrId = attr.getString("id");
            String newTitle = attr.getString("newTitle");
            index = index + 1;
            String ro2 = updateCoePalPlManageMainFileAndShapeAttr(wsId, methodId, type, attrId, newTitle, index);
            JSONObject roObj = JSONObject.parseObject(ro2);
            // A response whose result is not "ok" is logged and the loop continues. Items saved
            // before and after a failure stay saved, and only the overall response reports the
            // failure.
            if (!"ok".equals(roObj.getString("result"))) {
                SDK.getLogAPI().consoleErr("属性[" + newTitle + "][" + attrId + "]更新顺序失败");
                isSuccess = false;
            }
        }
        if (!isSuccess) {
            return ResponseObject.newErrResponse("部分属性更新失败，详情请查看日志").toString();
        }

        return ro.toString();
    }

    /**
     * Renders the shape display-config query dialog from
     * pal.pl.manage.shape.config.query.dialog.html, passing the caller's values plus the session
     * id.
     */
    public String openCoePalPlManageShapeConfigQueryDialog(String wsId, String type, String shapeId, String category,
                                                           String defaultCategory, String commonShapeConfig, String specialShapeConfig, String attributesJsonArray,
                                                           String relationData, String shapeKey) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("sid", super.getContext().getSessionId());
        map.put("wsId", wsId);
        map.put("type", type);
        map.put("shapeId", shapeId);
        map.put("shapeKey", shapeKey);
        map.put("category", category);
        map.put("defaultCategory", defaultCategory);
        // Empty configuration and attribute values become "[]", and empty relation data becomes
        // "{}", so the template always receives valid JSON literals.
        if (StringUtils.isEmpty(commonShapeConfig)) {
            commonShapeConfig = "[]";
        }
        if (StringUtils.isEmpty(specialShapeConfig)) {
            specialShapeConfig = "[]";
        }

        if (StringUtils.isEmpty(attributesJsonArray)) {
            attributesJsonArray = "[]";
        }

        if (StringUtils.isEmpty(relationData)) {
            relationData = "{}";
        }
        map.put("commonShapeConfig", commonShapeConfig);
        map.put("specialShapeConfig", specialShapeConfig);
        map.put("attributesJsonArray", attributesJsonArray);
        map.put("relationData", relationData);
        String template = "pal.pl.manage.shape.config.query.dialog.html";
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", template, map);
    }

    /**
     * Returns the choices for the config update dialog as one JSON object: five horizontal and
     * five vertical positions, three display types, and the icon list from PalManageUtil.
     */
    public String openCoePalPlManageShapeConfigUpdateSelectContent() {
        List<String> horizontals = Lists.newArrayList("mostLeft", "left", "center", "right", "mostRight");
        List<String> verities = Lists.newArrayList("mostTop", "top", "center", "bottom", "mostBottom");
        List<String> showTypes = Lists.newArrayList("text", "attribute", "icon");
        List<String> icons = PalManageUtil.getShapeConfigIconData();
        Map<String, List<String>> map = Maps.newHashMap();
        map.put("horizontals", horizontals);
        map.put("verities", verities);
        map.put("showTypes", showTypes);
        map.put("icons", icons);
        return JSON.toJSONString(map);
    }

    /**
     * Renders the shape display-config update dialog from
     * pal.pl.manage.shape.config.update.dialog.html, passing the edited entry's values and the
     * session id.
     */
    public String openCoePalPlManageShapeConfigUpdateDialog(String wsId, String shapeId, String category,
                                                            String defaultCategory, String horVerArray, String type, String horizontal, String verity, String showType,
                                                            String textContent, String key, String attrName, String isShowAttrName, String iconContent) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("sid", super.getContext().getSessionId());
        map.put("wsId", wsId);
        map.put("shapeId", shapeId);
        map.put("category", category);
        map.put("defaultCategory", defaultCategory);
        map.put("horVerArray", horVerArray);
        map.put("type", type);
        map.put("horizontal", horizontal);
        map.put("verity", verity);
        map.put("showType", showType);
        // Only CR-LF pairs are removed from the text content; a lone \n or \r stays. A null
        // textContent throws NullPointerException.
        map.put("textContent", textContent.replaceAll("\r\n", ""));
        map.put("key", key);
        map.put("attrName", attrName);
        map.put("isShowAttrName", isShowAttrName);
        map.put("iconContent", iconContent);
        String template = "pal.pl.manage.shape.config.update.dialog.html";
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", template, map);
    }

    /**
     * Stores one shape's description in the METHOD_OBJECT_DESC app property that
     * getManageMethodShapeDefinitionData reads. The nested method and shape objects are created
     * when missing, and other entries are left as they are.
     */
    public String saveMethodObjectDesc(String shapeName, String desc, String methodId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        // The description is trimmed, and null is stored as "".
        desc = desc == null ? "" : desc.trim();
        JSONObject methodObjectDesc = SDK.getAppAPI().getPropertyJSONObjectValue("com.evvalio.apps.coe.pal", "METHOD_OBJECT_DESC", new JSONObject());
        if (!methodObjectDesc.containsKey(methodId)) {
            methodObjectDesc.put(methodId, new JSONObject());
        }
        if (!methodObjectDesc.getJSONObject(methodId).containsKey(shapeName)) {
            methodObjectDesc.getJSONObject(methodId).put(shapeName, new JSONObject());
        }
        methodObjectDesc.getJSONObject(methodId).getJSONObject(shapeName).put("desc", desc);
        // The whole property is read, changed in memory and written back as one JSON string,
        // replacing the previous value.
        SDK.getAppAPI().setProperty("com.evvalio.apps.coe.pal", "METHOD_OBJECT_DESC", methodObjectDesc.toString());
        return ro.toString();
    }
}
