/*
 * Runs one relational data-service request against a configured database connector and returns the
 * shaped output. call resolves the DS model's application context, keeps it for the thread, and
 * hands the message to exec. exec validates the payload, fills and evaluates system default
 * parameters, converts them to Java types, then runs either a paged select or an
 * update/insert/delete through the connector's RDS API. Select rows are cut down to the output
 * keys wired in the model, optionally cleaned per column by a loaded class or an at-expression,
 * and trimmed to one row for non-collection outputs. Both branches pass a result map with an sla
 * block through the model's output script and then fill in timing figures.
 */
package com.evvalio.apps.cc.rds;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.cc.ds.schema.OutputPage;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.model.CCOutPutField;
import com.evvalio.bpms.cc.util.DSRtUtil;
import com.evvalio.bpms.commons.database.ColumnMapRowMapper;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.pagination.SQLPagination;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.CCException;
import com.evvalio.messaging.Message;
import com.evvalio.messaging.MessageContext;
import com.evvalio.messaging.util.CodeExecutor;
import com.evvalio.messaging.util.MessagingUtil;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.cc.RDSAPI;
import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.parser.CountSqlParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

// @formatter:off
public class DSEngineASLP implements ASLP {
    //缓存已实例化的数据清洗 JavaBean，键为 字段名 + 类名
    private ConcurrentHashMap<String, Object> concurrentHashMap = new ConcurrentHashMap<>();
    /**
     * Last application context resolved by call. executeJavaBean falls back to it only when the
     * thread-local holder below is empty.
     */
    AppContext dsModelAppContext;
    /**
     * Holds the context for the duration of one call on the current thread. It is removed in
     * call's finally block so a pooled thread does not keep a stale context.
     */
    private final ThreadLocal<AppContext> callAppContext = new ThreadLocal<>();
    @Meta(parameter = "name:'message',desc:'Data Service请求消息'")
    public ResponseObject call(Map<String, Object> params) {
        // Starts as an OK response. Any exception from the context lookup or from exec is passed
        // to err on this same object instead of propagating, so callers must check the response.
        ResponseObject responseObject = ResponseObject.newOkResponse();
        // Message extraction and the appId lookup on the next lines run before the try, so
        // failures there propagate out of call instead of becoming an error response.
        Message<?> message = DSRtUtil.getMessage(params);
        //获取DS模型所属应用的appContext，用于加载数据清洗类
        String appId = ((CCModel) message.getHeader("dsModel")).getAppId();
        try {
            // The context is kept for the calling thread so that executeJavaBean can load
            // cleaning classes through the DS model's own application class loader. It is
            // set on every call before exec runs.
            AppContext appContext = SDK.getAppAPI().getAppContext(appId);
            // The instance field is overwritten on every call; executeJavaBean prefers the
            // thread-local set on the next line.
            dsModelAppContext = appContext;
            callAppContext.set(appContext);

            responseObject.setData(exec(message));
        } catch (Exception e) {
            // A SQL failure in the select branch does not reach here: exec returns a JSON object
            // with code err instead, which arrives as normal response data.
            responseObject.err(e);
            e.printStackTrace();
        } finally {
            // Runs whether exec returned or threw.
            callAppContext.remove();
        }
        return responseObject;
    }

    /**
     * Only overwrites timing keys that the output script already put into an sla map of its
     * returned object; missing keys are not added and a non-map result is left alone. Example: the
     * script returns {sla:{inTimes:5,outTimes:0}}, so outTimes is replaced and totalTimes stays
     * absent.
     */
    private void setMetric(Object ret, long outTimes, long totalTimes) {
        if (ret instanceof Map) {
            Map retMap = (Map) ret;
            if (retMap.containsKey("sla")) {
                Map slaMap = (Map) retMap.get("sla");
                if (slaMap != null) {
                    if (slaMap.containsKey("outTimes"))
                        slaMap.put("outTimes", outTimes);
                    if (slaMap.containsKey("totalTimes"))
                        slaMap.put("totalTimes", totalTimes);
                }
            }
        }
    }

    /**
     * Seeds the sla block with the input preparation time in milliseconds; outTimes and totalTimes
     * only appear if setMetric finds them in the script output.
     */
    private JSONObject getSLA(long inTimes) {
        JSONObject sla = new JSONObject();
        sla.put("inTimes", inTimes);
        return sla;
    }


    /**
     * The steps run in a fixed order: validation, then parameter evaluation and conversion, then
     * SQL, because the SQL binds the evaluated parameters map. The model's type picks the branch,
     * select or update/insert/delete; any other type throws UnsupportedOperationException.
     */
    @SuppressWarnings({"unchecked", "rawtypes", "unused"})
    public Object exec(Message<?> message) throws ScriptException {
        //<editor-fold desc="message print">
        SDK.getLogAPI().consoleInfo("接收到用户给到的 message 参数为【" + JSONObject.toJSONString(message) + "】");
        //</editor-fold>

        long startTime = System.currentTimeMillis();
        // util wraps the DS model and supplies the SQL, its type, the input and output field views
        // and whether output rows form a collection.
        CCModel ds = DSRtUtil.getDsModel(message);
        RdsDsUtil util = RdsDsUtil.create(ds);

        CCModel connector = DSRtUtil.getConnector(message);
        // The connector id selects the RDS API instance used for the query, the count and updates.
        RDSAPI rds = SDK.getCCAPI().getRDSAPI(connector.getId());

        //<editor-fold desc="获取当前节点方支持的执行方式">
        String type = util.getType();
        //</editor-fold>

        //<editor-fold desc="获取当前SQL方法">
        String sql = util.getSql();
        //</editor-fold>

        // 获取当前输出属性列表
        Map<String, CCOutPutField> outPutFieldMap = util.getOriginalSchemaResultField();
        // 获取当前输入属性列表
        Map<String, CCOutPutField> inPutFieldMap = util.getInViewField();
        //<editor-fold desc="校验参数">

        checkInputParameter(message, util);
        // The cast cannot fail here: checkInputParameter has already thrown for any payload that
        // is not a HashMap.
        if (message.getPayload() != null) {
            // 参数类型判别
            typeCheck(util, (HashMap<String, Object>) message.getPayload());
        }
        //</editor-fold>

        //<editor-fold desc="获取当前连接器方法">
        JSONObject p = new JSONObject();
        p.put("connector", connector.getId());

        JSONObject dsNode = DSRtUtil.getDSNode(util.getDs());
        p.put("tableName", dsNode.getJSONObject("fieldsForm").getString("tableName"));

        //</editor-fold>

        //<editor-fold desc="SQL执行准备">
        JSONObject json = CodeExecutor.execInputJson(message);
        // inTimes covers everything from entry up to this point, which is validation and the input
        // JSON build, and comes before the parameter formulas run.
        long parsedTime = System.currentTimeMillis();
        JSONObject sla = getSLA(parsedTime - startTime);
        //<editor-fold desc="参数执行">
        JSONObject parameters = json.getJSONObject("parameters");
        //公式执行
        parametersExecuteFormula(parameters, inPutFieldMap, util);
        //</editor-fold>
        //</editor-fold>

        //<editor-fold desc="数据查询">
        if ("select".equalsIgnoreCase(type)) {
            // The page index defaults to 1 and is reported as pageIndex even when no paging was
            // requested.
            int index = 1;
            JSONObject paging = json.getJSONObject("page");
            // Paging applies only when the request has a non-empty page object and the model
            // output is a collection. The SQL is rewritten for the dialect named by the
            // connector's supply. Example: page {index:2,size:20} gives that dialect's query for
            // the second page of 20 rows.
            if (MapUtils.isNotEmpty(paging) && util.collection()) {// 处理分页列表
                index = paging.getInteger("index");
                int size = paging.getInteger("size");
                sql = SQLPagination.getPaginitionSQL(rds.getSupply().getName(), sql, index, size);
            }
            //<editor-fold desc="分页相关数据">
            int pageSize = Integer.parseInt(SDK.getAppAPI().getProperty("com.evvalio.apps.cc.connector.rds", "size"));
            rds.setMaxRows(pageSize);//设置最大查询大小，避免OOM

            Map<String, Object> r = new HashMap<>();
            List<Map<String, Object>> data = null;
            List<Map<String, Object>> datas = new ArrayList<>();
            try {
                // A query failure is returned directly as {code, msg}, skipping the output script,
                // the page data and the sla block.
                data = rds.query(sql, parameters, new ColumnMapRowMapper());
            } catch (Exception e) {
                e.printStackTrace();
                JSONObject result = new JSONObject();
                result.put("code", "err");
                result.put("msg", "SQL执行出错：" + e.getMessage());
                return result;
            }
            //获取原始Ds树脚本输出对应的KEY 例如  UUID ， ATTR1 等
            Set<String> scriptOutPutKey = getScriptOutPutKey(ds, type);
            //当前连接节点属性
            String connProp = connector.getProperties();
            // Rows are only kept when the connector has properties, the query returned rows and at
            // least one output key is wired. Otherwise datas stays empty and rowCount is 0.
            if (UtilString.isNotEmpty(connProp) && CollectionUtils.isNotEmpty(data) && CollectionUtils.isNotEmpty(scriptOutPutKey)) {
                for (int i = 0; i < data.size(); i++) {
                    //使用 LinkedHashMap 保持列的顺序
                    LinkedHashMap<String, Object> resultMap = new LinkedHashMap<>();
                    Map<String, Object> map = data.get(i);
                    //只保留能匹配到脚本输出KEY的列，并使用匹配到的KEY
                    ListIterator<Map.Entry<String, Object>> iterator = new ArrayList<>(map.entrySet()).listIterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> entry = iterator.next();
                        String key = entry.getKey();
                        String newKey = key;
                        // A column is kept under the model's spelling of its key when it matches
                        // ignoring case. Example: column USER_NAME with wired key user_name is
                        // stored as user_name; a column with no wired key is dropped.
                        newKey = selectOutPutParamKeyProc(newKey, scriptOutPutKey);
                        if (UtilString.isNotEmpty(newKey)) {
                            resultMap.put(newKey, map.get(key));
                        }
                    }
                    //<editor-fold desc="增加动态处理逻辑-数据清洗-JAVABEAN">
                    if (!MapUtils.isEmpty(outPutFieldMap) && MapUtils.isNotEmpty(resultMap)) {
                        // dataCleaning only puts keys that are already in resultMap, so the
                        // LinkedHashMap's structure does not change while forEach walks it. The
                        // raw row map is passed too, so cleaners can read columns that were not
                        // kept.
                        resultMap.forEach((key, value) -> dataCleaning(outPutFieldMap, resultMap, key, map, util));
                    }
                    //</editor-fold>
                    if (MapUtils.isNotEmpty(resultMap)) {
                        // Rows with no matching column are left out rather than added as empty
                        // maps.
                        datas.add(resultMap);
                    }
                }
            }

            //判断源是否为数组是则出参为数组，否则为 List 第一个元素
            datas = whetherReturnMultipleRows(datas, util);
            // queryTime marks the end of fetching and row shaping; outTimes is measured from here
            // through the output script.
            long queryTime = System.currentTimeMillis();
            //<editor-fold desc="执行成功放回数据">
            JSONObject result = new JSONObject();
            result.put("rowCount", datas.size());
            result.put("rows", datas);
            //<editor-fold desc="3.添加支持分页">
            OutputPage page = new OutputPage();
            result.put("pageIndex", index);
            // For collections, pageCount is the total row count from a count query over the
            // unpaged model SQL, not a number of pages. Otherwise it is the number of rows
            // returned, which is 0 or 1.
            int pageCount = 1;
            if (util.collection()) {
                CountSqlParser countSqlParser = new CountSqlParser();
                String smartCountSql = countSqlParser.getSmartCountSql(util.getSql());
                // Bound with the same evaluated parameters as the data query, so the count matches
                // its filter.
                pageCount = (Integer) rds.execute(conn -> DBSql.getInt(conn, smartCountSql, parameters));
            } else {
                pageCount = CollectionUtils.isEmpty(datas) ? 0 : datas.size();
            }

            page.setTotal(pageCount);
            result.put("pageCount", pageCount);
            // page carries only the total; its other fields are not set here.
            r.put("page", page);
            //</editor-fold>
            r.put("result", result);
            //</editor-fold>
            r.put("sla", sla);

            // The model's output script receives {page, result, sla}, and its return value becomes
            // the call's data.
            Object ret = CodeExecutor.getExecutor(ds).execOutput(MessagingUtil.create(r));

            long endTime = System.currentTimeMillis();
            setMetric(ret, endTime - queryTime, endTime - startTime);
            return ret;
        }
        //</editor-fold>

        //<editor-fold desc="数据修改-Updata">
        else if ("update".equalsIgnoreCase(type) || "insert".equalsIgnoreCase(type) || "delete".equalsIgnoreCase(type)) {
            //<editor-fold desc="执行Updata成功返回数据">
            int updataCount = rds.update(sql, parameters);
            // rowCount is the affected-row count from the update and is the only value offered to
            // cleaning.
            long queryTime = System.currentTimeMillis();
            JSONObject result = new JSONObject();
            result.put("rowCount", updataCount);
            HashMap<String, Object> resultMap = new HashMap<>();
            resultMap.put("rowCount", updataCount);
            //<editor-fold desc="增加动态处理逻辑-数据清洗-JAVABEAN">
            if (!MapUtils.isEmpty(outPutFieldMap)) {
                // resultMap also stands in as the raw row here, so a cleaning class or expression
                // sees only rowCount.
                dataCleaning(outPutFieldMap, resultMap, "rowCount", resultMap, util);
                // Copies the cleaned value back, so a cleaner can replace the count with any
                // object.
                result.put("rowCount", resultMap.get("rowCount"));
            }
            //</editor-fold>

            Map<String, Object> r = new HashMap<>();
            r.put("result", result);
            //</editor-fold>
            r.put("sla", sla);

            Object ret = CodeExecutor.getExecutor(ds).execOutput(MessagingUtil.create(r));

            long endTime = System.currentTimeMillis();
            setMetric(ret, endTime - queryTime, endTime - startTime);
            return ret;
        }
        //</editor-fold>
        else {
            // Thrown without a message; call turns it into an error response.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Enforces the payload shape {parameters: HashMap}, then checks that every required,
     * non-fromSys input field appears as a key in the request parameters. Only presence of the key
     * is checked, so a required key sent with a null value passes.
     */
    private void checkInputParameter(Message<?> message, RdsDsUtil util) {
        Assert.notNull(message, "请求参数为空 ");
        //<editor-fold desc="payload">
        //获取payload
        Object payload = message.getPayload();

        if (!(payload instanceof HashMap)) {
            throw new CCException("当前 payload 为不可解析类型，请参考SDK API使用示例");
        }
        Object payloadParamValue = ((HashMap<String, Object>) payload).get("parameters");

        if (!(payloadParamValue instanceof HashMap)) {
            throw new CCException("当前 payload value 为不可解析类型，请参考SDK API使用示例");
        }
        //</editor-fold>
        //<editor-fold desc="必填项校验">
        //1. 获取应当存在的属性
        JSONObject inLeftField = util.getInSchema();
        // With no input schema only the shape checks apply.
        if (MapUtils.isEmpty(inLeftField)) {
            return;
        }
        HashMap<String, RDSAdapter.RDSField> leftField = new HashMap<>();
        inLeftField.forEach((key, value) -> {
            // Each schema entry is parsed into a field whose id is the schema key and whose text
            // is its title.
            RDSAdapter.RDSField rdsField = JSONObject.parseObject(value.toString(), RDSAdapter.RDSField.class);
            rdsField.setId(key);
            rdsField.setText(rdsField.getTitle());
            leftField.put(key, rdsField);
        });
        // 校验字段的连线关系
        util.checkFieldWhetherConnect(util.getDs().getId(), leftField.keySet().stream().collect(Collectors.toMap(key -> key, value -> value)));
        // 校验左侧中必填的属性是否存在用户的请求中
        List<String> noneMatchRequestField = leftField.values().stream().filter(param -> UtilString.isEmpty(param.getSource()) || !param.getSource().equals("fromSys")).filter(param -> UtilString.isNotEmpty(param.getRequired()) && param.getRequired().equalsIgnoreCase("true")).map(RDSAdapter.RDSField::getId).filter(param -> !((HashMap<String, Object>) payloadParamValue).containsKey(param)).collect(Collectors.toList());
        // fromSys fields are exempt from this check, since their values come from the model
        // default in loadSystemDefaultField and parametersExecuteFormula. Example: required fields
        // a and b with a request holding only a fails with a message listing b.
        Assert.isTrue(UtilString.isEmpty(noneMatchRequestField), "以上参数设置为必填，请求时不能为空:" + noneMatchRequestField);
        //</editor-fold>
    }

    /**
     * Every request parameter key must exist in the input schema view, or the call fails. Each
     * non-null value's runtime class name must equal the configured Java type name exactly, so a
     * java.lang.Long sent for a java.lang.Integer field is rejected with no widening. Null values
     * skip the type comparison, but the field must still exist and have a type configured.
     */
    private void typeCheck(RdsDsUtil util, HashMap<String, Object> payloadParamValue) {
        if (payloadParamValue.get("parameters") == null) {
            return;
        }
        if (!(payloadParamValue.get("parameters") instanceof HashMap)) {
            return;
        }
        HashMap<String, Object> payloadParam = (HashMap<String, Object>) payloadParamValue.get("parameters");

        for (Map.Entry<String, Object> entry : payloadParam.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            RDSAdapter.RDSField rdsInSchemaViewField = util.getRDSInSchemaViewField(key);
            if (rdsInSchemaViewField == null) {
                throw new CCException("当前字段未能在树中匹配到：" + key);
            }
            Assert.notNull(rdsInSchemaViewField.getJavaTypeComment(), "获取字段类型全路径描述，失败当前字段：" + key);
            String javaTypeComment = rdsInSchemaViewField.getJavaTypeComment();
            if (value == null) {
                continue;
            }
            String typeName = value.getClass().getTypeName();
            if (!javaTypeComment.equals(typeName)) {
                throw new CCException("当前字段 " + key + " 类型为" + typeName + " 源字段维护要求类型为 " + javaTypeComment);
            }
        }
    }


    /**
     * Non-collection outputs keep only the first shaped row however many the query returned. An
     * empty list is returned unchanged.
     */
    private List<Map<String, Object>> whetherReturnMultipleRows(List<Map<String, Object>> datas, RdsDsUtil util) {
        if (CollectionUtils.isEmpty(datas)) {
            return datas;
        }
        if (util.collection()) {
            return datas;
        }
        ArrayList<Map<String, Object>> dataParam = new ArrayList<>();
        dataParam.add(datas.get(0));
        return dataParam;
    }

    /**
     * Returns the wired output keys in the order of the result.rows.items properties of
     * outOriginalSchema, spelled as in outLines. Returns null for non-select types or an empty
     * property set, and also when any part of the path or outLines is missing, because the
     * resulting exception is caught and logged.
     */
    private Set<String> getScriptOutPutKey(CCModel ds, String type) {

        try {
            //仅处理 SELECT，其他类型直接返回
            if (!type.equalsIgnoreCase("SELECT")) {
                return null;
            }
            //获取总体输出 result.rows 中的属性列表
            Set<String> scriptOutPutKey = DSRtUtil.getDSNode(ds).getJSONObject("outOriginalSchema")
                    .getJSONObject("result").getJSONObject("properties")
                    .getJSONObject("rows").getJSONObject("items")
                    .getJSONObject("properties").keySet();

            //输出连线中的KEY
            JSONObject lineScriptKeys = DSRtUtil.getDSNode(ds).getJSONObject("outLines");

            if (CollectionUtils.isEmpty(scriptOutPutKey)) {
                return null;
            }
            //只保留能在连线中匹配到的KEY
            LinkedHashSet<String> matchScriptOutPutKey = new LinkedHashSet<>();
            for (String key : scriptOutPutKey) {
                // Properties with no matching line are dropped. A null or empty result leaves exec
                // with no rows.
                String matchKey = matchLines(key, lineScriptKeys);
                if (UtilString.isNotEmpty(matchKey)) {
                    matchScriptOutPutKey.add(matchKey);
                }
            }
            return matchScriptOutPutKey;
        } catch (Exception e) {
            SDK.getLogAPI().consoleErr("获取KEY，失败异常信息为" + e);
            return null;
        }
    }

    /**
     * 在连线KEY中查找与输出属性匹配的KEY，连线KEY去掉 result.rows. 前缀后忽略大小写比较
     *
     * @param oldKey         输出属性KEY
     * @param lineScriptKeys 连线
     * @return 匹配到的连线KEY，匹配不到返回 null
     */
    private String matchLines(String oldKey, JSONObject lineScriptKeys) {

        // The first match in outLines iteration order wins. Example: line key result.rows.UserName
        // loses its prefix and matches property username, returning UserName.
        for (String key : lineScriptKeys.keySet()) {
            String lineKes = (key.contains("result.rows")) ? key.replace("result.rows.", "") : key;
            if (UtilString.isNotEmpty(lineKes) && lineKes.trim().equalsIgnoreCase(oldKey)) {
                return lineKes;
            }
        }
        return null;
    }

    /**
     * Exact and case-insensitive matches are both tested for each entry in turn, so set order
     * decides: an earlier case-insensitive match beats a later exact one.
     */
    private String selectOutPutParamKeyProc(String newKey, Set<String> scriptOutPutKey) {
        try {
            if (CollectionUtils.isEmpty(scriptOutPutKey)) {
                return null;
            }


            for (String scriptKey : scriptOutPutKey) {
                if (scriptKey.equals(newKey)) {
                    return scriptKey;
                } else if (scriptKey.equalsIgnoreCase(newKey)) {
                    return scriptKey;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            SDK.getLogAPI().consoleErr("匹配失败异常为" + e);
            return null;
        }
    }

    /**
     * 执行公式 | 数据更替
     *
     * @param parameters
     * @param inPutFieldMap
     */
    @SuppressWarnings("unchecked cast")
    public void parametersExecuteFormula(JSONObject parameters, Map<String, CCOutPutField> inPutFieldMap, RdsDsUtil rdsDsUtil) {
        //<editor-fold desc="处理输入属性中需要被排除的属性列表">
        loadSystemDefaultField(parameters, rdsDsUtil);
        //</editor-fold>
        //<editor-fold desc="处理公式相关信息">
        if (MapUtils.isEmpty(parameters)) {
            return;
        }
        // Two passes over parameters. The first fills and evaluates values, and the second
        // converts each value with jsonToJava, so conversion sees the values written by the first
        // pass.
        try {
            //<editor-fold desc="表达式执行">
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                // Every key, whether sent by the request or added by loadSystemDefaultField, must
                // exist in the input schema view, or the call fails.
                String key = entry.getKey();
                Object value = entry.getValue();
                //空值置为 null
                if (UtilString.isEmpty(value)) {
                    // Puts only on existing keys, so changing values while iterating the entry set
                    // does not modify the map's structure.
                    parameters.put(key, null);
                }
                RDSAdapter.RDSField inLeftSchemaData = rdsDsUtil.getRDSInSchemaViewField(key);
                if (null == inLeftSchemaData) {
                    throw new CCException("获取左侧输入的字段失败，无法对输入内容执行格式转换|数据更替");
                }
                //来源为系统的字段使用默认值覆盖
                boolean fromSys = UtilString.isNotEmpty(inLeftSchemaData.getSource()) && inLeftSchemaData.getSource().equals("fromSys");
                // A fromSys field always takes the model default, overriding whatever the request
                // sent for it.
                if (fromSys) {
                    value = inLeftSchemaData.getDefaultVal();
                    //覆盖内容
                    parameters.put(key, value);
                }

                //仅对模型中配置的系统默认值执行表达式，请求传入的值按原样使用
                if (!fromSys || null == value || StringUtils.isEmpty(value)) {
                    // Only non-empty fromSys defaults are evaluated as at-scripts; values sent by
                    // the request are never evaluated.
                    continue;
                }
                //<editor-fold desc="表达式执行">
                UserContext userContext = DispatcherRequest.getUserContext();
                // With a user context the script is evaluated for that user; otherwise the
                // context-free overload is used.
                if (userContext != null)
                    parameters.put(key, SDK.getRuleAPI().executeAtScript(value.toString(), userContext));
                else
                    parameters.put(key, SDK.getRuleAPI().executeAtScript(value.toString()));
                //</editor-fold>

            }
            //</editor-fold>
            //<editor-fold desc="数据转换 json to java">
            if (!MapUtils.isEmpty(inPutFieldMap)) {
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    String key = entry.getKey();
                    //<editor-fold desc="模型处理">
                    RDSAdapter.RDSField inLeftSchemaData = rdsDsUtil.getRDSInSchemaViewField(key);
                    if (null == inLeftSchemaData) {
                        throw new CCException("获取左侧输入的字段失败，无法对输入内容执行格式转换|数据更替");
                    }
                    // Conversion writes the result back into parameters under the same key.
                    rdsDsUtil.jsonToJava(key, inLeftSchemaData, parameters, false);
                    //</editor-fold>
                }
            }
            //</editor-fold>
        } catch (CCException | IllegalArgumentException ce) {
            // CCException and IllegalArgumentException, such as Spring Assert failures, are
            // rewrapped without printing. Other exceptions are printed before wrapping.
            throw new CCException(ce);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CCException(e);
        }
        //</editor-fold>
    }

    /**
     * For each inline field not sent under its original key, fromSys fields get their default and
     * fields not marked required get null. The second put runs after the first, so a fromSys field
     * that is not required is left null here, and parametersExecuteFormula then sets the default
     * again. Required non-fromSys fields missing from the request stay absent.
     */
    private void loadSystemDefaultField(JSONObject parameters, RdsDsUtil rdsDsUtil) {
        Set<String> inlineFieldSet = rdsDsUtil.getInline();
        if (CollectionUtils.isEmpty(inlineFieldSet)) {
            return;
        }
        for (String inLineField : inlineFieldSet) {
            //获取当前输入属性
            RDSAdapter.RDSField inLeftSchemaData = rdsDsUtil.getRDSInSchemaViewField(inLineField);
            if (inLeftSchemaData == null) {
                throw new CCException("脚本存在的字段" + inLineField + "从树中却未能获取到");
            }


            if (parameters.containsKey(inLeftSchemaData.getOriginalKey())) {
                continue;
            }
            //来源为系统的字段放入默认值
            if (UtilString.isNotEmpty(inLeftSchemaData.getSource()) && inLeftSchemaData.getSource().equals("fromSys")) {
                parameters.put(inLeftSchemaData.getOriginalKey(), inLeftSchemaData.getDefaultVal());
            }
            //非必填字段置为 null
            if (StringUtils.isEmpty(inLeftSchemaData.getRequired()) || inLeftSchemaData.getRequired().equals("false")) {
                parameters.put(inLeftSchemaData.getOriginalKey(), null);
            }
        }
    }

    /**
     * @param outPutFieldMap
     * @param resultMap
     * @param newKey         面向后端看到的属性
     */
    private void dataCleaning(Map<String, CCOutPutField> outPutFieldMap, Map<String, Object> resultMap, String newKey, Map<String, Object> map, RdsDsUtil util) {
        // Cleaning runs only when the key is in resultMap, the output view has a field for it, and
        // that field has both a default value (a class name or expression) and a dataClear mode.
        // Both executors are called, but each returns unless dataClear is JAVA or at respectively,
        // so one of them or neither acts.
        try {
            if (!resultMap.containsKey(newKey)) {
                return;
            }
            CCOutPutField ccOutPutField = util.getViewField(outPutFieldMap, newKey);

            if (ccOutPutField == null) {
                return;
            }
            Assert.notNull(ccOutPutField, "失败的数据构造，当前列名" + newKey + "无法匹配到其字段所有属性");
            String defaultVal = ccOutPutField.getDefaultVal();// 没有配置则无视
            if (StringUtils.isEmpty(defaultVal)) {
                return;
            }
            if (StringUtils.isEmpty(ccOutPutField.getDataClear())) {
                return;
            }
            //<editor-fold desc="执行JAVABEAN">
            executeJavaBean(defaultVal, resultMap, newKey, map, ccOutPutField);
            //</editor-fold>
            //<editor-fold desc="执行AT表达式">
            executeFormula(defaultVal, resultMap, newKey, map, ccOutPutField);
            //</editor-fold>
        } catch (Exception e) {
            // Any failure, including one thrown by the cleaning class itself, aborts the whole
            // request as a CCException.
            throw new CCException("执行数据清洗失败遇到异常", e);
        }
    }

    /**
     * Matches on originalKey ignoring case and returns the first hit in the map's value order, or
     * null when the map is empty or nothing matches.
     */
    private CCOutPutField getOutPutFieldMap(Map<String, CCOutPutField> outPutFieldMap, String newKey) {
        if (MapUtils.isEmpty(outPutFieldMap)) {
            return null;
        }
        // 按原始KEY忽略大小写匹配
        List<CCOutPutField> collect = outPutFieldMap.values().stream().filter(param -> UtilString.isNotEmpty(param.getOriginalKey()) && param.getOriginalKey().equalsIgnoreCase(newKey)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(collect)) {
            return collect.get(0);
        }
        return null;
    }

    private void executeFormula(String defaultVal, Map<String, Object> resultMap, String newKey, Map<String, Object> map, CCOutPutField ccOutPutField) {
        if (!ccOutPutField.getDataClear().equalsIgnoreCase("at")) {
            return;
        }
        // The expression is first processed with resultMap by executeExpression and then run as an
        // at-script. The stored value is the returned string.
        String value = Execute$ExpressionUtil.executeExpression(resultMap, defaultVal);
        UserContext userContext = DispatcherRequest.getUserContext();
        if (userContext != null)
            value = SDK.getRuleAPI().executeAtScript(value, userContext);
        else
            value = SDK.getRuleAPI().executeAtScript(value);
        resultMap.put(newKey, value);
    }

    /**
     * defaultVal is a fully qualified class name loaded through the DS model app's class loader.
     * The class needs a no-arg constructor and must declare process(Object, MessageContext)
     * itself, since getDeclaredMethod does not find inherited methods. Its return value replaces
     * the column value.
     */
    private void executeJavaBean(String defaultVal, Map<String, Object> resultMap, String newKey, Map<String, Object> map, CCOutPutField ccOutPutField) throws Exception {
        if (!ccOutPutField.getDataClear().equalsIgnoreCase("JAVA")) {
            return;
        }

        Object targetClass;
        // The cache key is the field name joined to the class name, for example amount plus x.Y
        // gives amountx.Y. One instance serves every row and later call, so process must not rely
        // on per-row instance state.
        if (concurrentHashMap.containsKey(newKey + defaultVal)) {
            targetClass = concurrentHashMap.get(newKey + defaultVal);
        } else {
            // 使用DS模型所属应用的类加载器获取类的Class对象
            AppContext appContext = callAppContext.get() != null ? callAppContext.get() : dsModelAppContext;
            // Passing true initializes the class, so static initializers run on first load.
            Class<?> clz = Class.forName(defaultVal, true, appContext.getBindClassLoader());
            // 获取类的实例
            targetClass = clz.newInstance();
        }
        Assert.isTrue(resultMap.containsKey(newKey), "javabean遇到错误未能再 result map 中 获取到该字段value，字段" + newKey);
        // 按 字段名 + 类名 缓存实例
        concurrentHashMap.put(newKey + defaultVal, targetClass);

        // 调用类方法
        Method method = targetClass.getClass().getDeclaredMethod("process", Object.class, MessageContext.class);
        // The MessageContext exposes the raw query row: getProperty returns map.get(name) cast to
        // T without a check, so a wrong type shows up as ClassCastException where the caller uses
        // the value.
        Object result = method.invoke(targetClass, resultMap.get(newKey), new MessageContext() {
            @Override
            public <T> T getProperty(String name, Class<T> type) {
                return (T) map.get(name);
            }
        });
        resultMap.put(newKey, result);
    }
}
