/*
 * Wraps a data-service model (CCModel) and reads its DS node, fetched anew through DSRtUtil on
 * each call, whose JSON holds keys such as optype, sql, connector, inSchema, outSchema, inLines
 * and outLines. Instance methods turn those sections into field maps and line mappings, and need
 * an instance built by one of the create factories. Static helpers validate SQL with Druid's
 * parser and SchemaStatVisitor. filterInParameters and filterOutParameters merge a new metadata
 * tree into an old one and push each added or deleted field into a JSON schema string through
 * filterInSchema or filterOutSchema. jsonToJava converts one raw input value in place to the Java
 * type named by a field's javaTypeComment.
 */
package com.evvalio.apps.cc.rds;

import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.model.CCOutPutField;
import com.evvalio.bpms.cc.util.CCDataServiceUtil;
import com.evvalio.bpms.cc.util.DSRtUtil;
import com.evvalio.bpms.commons.database.JQueryParser;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.CCException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.lang.reflect.Constructor;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.util.Assert;

/**
 *  关于关系引擎，执行DS的一些操作
 */
public class RdsDsUtil {

    /**
     * Shared formatters used only by the fallback conversions in jsonToJava: a date-only pattern
     * for the Date cases, a time-only pattern for Time and a combined date-time pattern for
     * Timestamp. Input that does not fit the pattern makes the parse throw.
     */
    public static DateTimeFormatter TIME_YY_MM_DD  = DateTimeFormatter.ofPattern(("yyyy-MM-dd"));
    public static DateTimeFormatter TIME_HH_MM_SS = DateTimeFormatter.ofPattern(("HH:mm:ss"));
    public static DateTimeFormatter TIME_YY_MM_DD_HH_MM__SS = DateTimeFormatter.ofPattern(("yyyy-MM-dd HH:mm:ss"));

    /**
     * Condition operators that checkSql reports as unsupported. The comparison is an exact,
     * case-sensitive equals against the operator string Druid reports for each condition.
     */
    private  static  List<String> notSupportFunction = Arrays.asList(
            "exists",
            "on"
    );

    /**
     * 实例方法
     * @param dsId
     * @return
     */
    public static RdsDsUtil create(String dsId){
        // Resolves the model by id through CCDataServiceUtil; the result is stored as-is, so every
        // later instance call depends on what that lookup returned.
        return  new RdsDsUtil(CCDataServiceUtil.getDataServiceModel(dsId));
    }

    /**
     * 实例方法
     * @param ds
     * @return
     */
    public static RdsDsUtil create(CCModel ds){
        return new RdsDsUtil(ds);
    }

    /**
     * 带input dataservice参数即可
     */
    private CCModel ds;
    /**
     * 构造函数
     * @param rdsDS
     */
    private RdsDsUtil(CCModel rdsDS){
      // The model is the only state an instance holds; nothing is cached, so each getter re-reads
      // the DS node from it.
      this.ds = rdsDS;
    }

    /**
     * 获取cc model
     * @return
     */
    public CCModel getDs() {
        return this.ds;
    }


    /**
     * 获取当前的类型
     * @return
     */
    public String getType(){
        // Unlike getSql and getConnectorId, this call does not check the DS node for null before
        // reading optype.
        return DSRtUtil.getDSNode(this.ds).getString("optype");
    }

    /**
     * 拿到SQL语句
     * @return
     */
    public String getSql(){
        // A missing DS node gives null rather than an exception, so callers must handle a null SQL
        // string.
        com.alibaba.fastjson.JSONObject dsNode = DSRtUtil.getDSNode(this.ds);
        if (dsNode != null){
            return dsNode.getString("sql");
        }
         return null;
    }

    /**
     * 获取ConnectorId
     * @return
     */
    public String getConnectorId(){
        com.alibaba.fastjson.JSONObject dsNode = DSRtUtil.getDSNode(this.ds);
        if (dsNode != null){
            return dsNode.getString("connector");
        }
        return null;
    }

    /**
     * 返回是否是返回集合
     * @return
     */
    public boolean collection(){
        // Delegates the collection decision for this DS node to RDSUtil.collection.
        return  RDSUtil.collection(DSRtUtil.getDSNode(this.ds));
    }

    /**
     * 返回源生数据
     * @return
     */
    public Map<String, CCOutPutField> getOriginalSchemaResultField(){
        // Only the exact, upper-case optype "SELECT" reads the row-item schema
        // (outSchema.result.properties.rows.items.properties). Every other optype reads
        // outSchema.result.properties directly. Either getter returns null when a level is
        // missing.
        String type = getType();
        String result = type.equals("SELECT")? getOriginalSchemaBySelect():getOriginalSchemaByDDL();
        HashMap<String, CCOutPutField> ccOutPutFieldMap = new HashMap<>();
        // A null or empty parse result yields null rather than an empty map, so callers must test
        // for null.
        java.util.Map<Object, Object> hashMap = JSON.parseObject(result, HashMap.class);
        if (MapUtils.isEmpty(hashMap)){
            return null;
        }
        /*
         *  遍历返回
         */
       hashMap.forEach((key,value) -> {
           // Each schema value is serialized and re-read as a CCOutPutField. Unlike
           // getInViewField, the field's name is not set from the map key here.
           CCOutPutField valueParam = JSON.parseObject(JSONObject.toJSONString(value), CCOutPutField.class);
           ccOutPutFieldMap.put(key.toString(),valueParam);
       });
        return ccOutPutFieldMap;
    }

    /**
     *  获取输入字段
     * @return
     *  inline value pattern :  parameters.
     */
    public Map<String, CCOutPutField> getInViewField(){
       // Reads inOriginalSchema.parameters.properties. A missing level returns null, which the
       // emptiness check below turns into a null result.
       JSONObject result = getOriginalSchemaByDDLByInSchema();
        HashMap<String, CCOutPutField> ccOutPutFieldMap = new HashMap<>();
        if (MapUtils.isEmpty(result)){
            return  null;
        }
        result.forEach((key,value)->{
            CCOutPutField ccOutPutField = JSONObject.parseObject(value.toString(), CCOutPutField.class);
            // The property key becomes the field's name, so callers can look fields up by the same
            // key they were stored under.
            ccOutPutField.setName(key);
            ccOutPutFieldMap.put(key,ccOutPutField);
        });
       return ccOutPutFieldMap;
    }

    /**
     * 通过SELECT方式获取输出
     * @return
     */
    private String getOriginalSchemaBySelect() {
        // Any missing level in the path throws a NullPointerException. That exception is caught
        // here, logged and turned into a null result.
        try {
            return  DSRtUtil.getDSNode(this.ds).getJSONObject("outSchema").getJSONObject("result").
                    getJSONObject("properties").getJSONObject("rows").
                    getJSONObject("items").getString("properties");
        }catch (Exception e){
            e.printStackTrace();
            SDK.getLogAPI().consoleErr("尝试获取输出的原始属性出现错误 异常为"+ e);
        }
        return null;
    }

    /**
     * 通过 新增DELETE方式的获取
     * @return
     */
    private String getOriginalSchemaByDDL(){
        try {
            // Non-SELECT shape: the properties sit directly under result, with no rows/items
            // wrapper.
            return DSRtUtil.getDSNode(this.ds).getJSONObject("outSchema").getJSONObject("result").getString("properties");
        }catch (Exception e){
            e.printStackTrace();
            SDK.getLogAPI().consoleErr("DDL，尝试获取输出的原始属性出现错误 异常为"+ e);
        }
        return null;
    }

    /**
     * 按照 inSchema获取
     * @return
     */
    private JSONObject getOriginalSchemaByDDLByInSchema(){
        JSONObject inputLeftFields = null;
        try {
            inputLeftFields = DSRtUtil.getDSNode(this.ds).getJSONObject("inOriginalSchema").getJSONObject("parameters").getJSONObject("properties");
            return inputLeftFields;
        }catch (Exception e){
            e.printStackTrace();
            SDK.getLogAPI().consoleErr("尝试获取输入的原始属性出现错误 异常为"+ e);
        }
        return null;
    }

    /**
     *
     * @return
     *  parameters.
     */
    public JSONObject getInSchema(){
          // There is no null handling here, so a missing inSchema, parameters or properties level
          // throws to the caller. getRDSInSchemaViewField wraps that exception in a CCException.
          return DSRtUtil.getDSNode(this.ds).getJSONObject("inSchema").getJSONObject("parameters").getJSONObject("properties");
    }

    /**
     * 获取RDS 的输入参数
     *
     * @return
     */
    public RDSAdapter.RDSField getRDSInSchemaViewField(String targetField) {
        try {
            JSONObject inSchema = getInSchema();
            if (inSchema == null){
                return  null;
            }
            HashMap<String, RDSAdapter.RDSField> treeLeftField = new HashMap<>();
            // Every inSchema property becomes an RDSField whose id and name are the property key.
            // A field without originalKey aborts the whole lookup: the CCException is caught below
            // and rethrown as a match failure for targetField.
            inSchema.forEach((key,value)->{
                RDSAdapter.RDSField rdsField = JSONObject.parseObject(value.toString(), RDSAdapter.RDSField.class);
                rdsField.setId(key);
                rdsField.setName(key);
                if (UtilString.isEmpty(rdsField.getOriginalKey())){
                    throw new CCException("当前字段"+rdsField.getId()+" original key is null ");
                }
                treeLeftField.put(key,rdsField);
            });
            /**
             * 根据上游内部字段匹配 parameters.id 或者 id id只有顶层字段且名称/id 重复情况下可用
             */
            List<RDSAdapter.RDSField> collect = treeLeftField.values().stream().
                    filter(param -> (UtilString.isNotEmpty(param.getOriginalKey()) && param.getOriginalKey().equalsIgnoreCase(targetField))
                            ||
                    param.getId().equalsIgnoreCase(targetField)
                    ||
                    (UtilString.isNotEmpty(param.getTitle()) && param.getTitle().equalsIgnoreCase(targetField))).collect(Collectors.toList());
            // A field matches when targetField equals its originalKey, its id or its title,
            // ignoring case. For example, "NAME" matches a field whose originalKey is "name". The
            // candidates come from a HashMap, so when several fields match, which one is returned
            // first does not follow the schema order.
            if (CollectionUtils.isEmpty(collect)){
                return null;
            }
          return  collect.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CCException("引擎执行，输入参数匹配失败："+targetField);
        }
    }

    /**
     * 获取表名
     * @param sql
     * @param ccRDSId
     * @return
     */
    public static String getTablesName(String sql,String ccRDSId) {
        // These precondition assertions sit outside the try block, so an empty argument escapes as
        // a plain IllegalArgumentException instead of a CCException.
        Assert.hasText(sql,"SQL为空");
        Assert.hasText(ccRDSId,"ccRDSId不能为空");
        try {
            // BOUtil maps the connector id to a Druid database type name, which selects the SQL
            // dialect for parsing.
            return getTable(sql,BOUtil.getDruidDbType(ccRDSId));
        }catch (IllegalArgumentException | CCException ae){
            ae.printStackTrace();
            // Assertion failures from getTable, such as the multi-table check, and CCExceptions
            // are rewrapped with only their message text. Any other error is wrapped together with
            // the SQL.
            throw new CCException("获取表明失败："+ ExceptionUtils.getMessage(ae));
        }catch (Exception e){
            throw new CCException("尝试获取表名失败，获取sql： "+sql, e);
        }
    }

    /**
     * 获取表
     * @param sql
     * @param dbType
     * @return
     */
    public static String getTable(String sql,String dbType){
        // More than one statement in the text is rejected, so exactly one table-bearing statement
        // is analysed.
        List<SQLStatement> stmtList = SQLUtils.parseStatements(sql,dbType);
        if (stmtList.size() > 1){
            throw  new CCException("构造SQLStatement错误返回多个实例 ");
        }
        // The schema visitor collects the tables, columns and conditions of the statement for the
        // checks below.
        SchemaStatVisitor statVisitor = SQLUtils.createSchemaStatVisitor(com.alibaba.druid.DbType.of(dbType));
        stmtList.get(0).accept(statVisitor);
        java.util.Map<TableStat.Name, TableStat> tables = statVisitor.getTables();
        if (MapUtils.isEmpty(tables)){
            throw new CCException("通过SQL获取表名失败构造visitor返回table为空");
        }
        // Exactly one table is accepted: zero tables is a CCException above, two or more fail this
        // assertion.
        Assert.isTrue(tables.size() <= 1,"不支持多表查询");
        // Each table may be selected at most once. A statement that selects from the same table
        // twice fails here even though only one table name appears.
        Assert.isTrue(tables.values().stream().allMatch(param->param.getSelectCount() <= 1),"出现重复的表名");
        // By now the map holds a single entry, so the first name in the list is the only table.
        return   tables.keySet().stream().map(TableStat.Name::getName).collect(Collectors.toList()).get(0);
    }

    /**
     * 检查sql 是否正确 补充SQL 字段是否重名且 和SQL 字段的解析
     * @param sql
     * @param sqlType
     * @return
     */
    public static String checkSql(String sql, String connectorDriverType, String sqlType,String connectorId) {
        // Validation problems come back as a message string, with "校验成功" meaning success. Parse
        // failures and an unresolvable connector are thrown instead, as AWSException or
        // CCException.
        if (UtilString.isEmpty(sql)) {
            return "SQL为空";
        }
        String endSqlCheck = sql.trim();
        // Both the ASCII semicolon and the full-width "；" are rejected at the end of the trimmed
        // text. For example, "select a from t;" returns the semicolon message.
        if (endSqlCheck.substring(endSqlCheck.length() - 1).equalsIgnoreCase(";") || endSqlCheck.substring(endSqlCheck.length() - 1).equalsIgnoreCase("；")){
            return "SQL不允许以;结尾";
        }
        // The variable and column repetition check runs first. Any result other than "success" is
        // returned unchanged as the user-facing message.
        String checkSqlRepeatingVariableColumn = checkSqlRepeatingVariableColumn(sql,connectorDriverType,sqlType);
        if (!checkSqlRepeatingVariableColumn.equalsIgnoreCase("success")){
            return  checkSqlRepeatingVariableColumn;
        }
        List<SQLStatement> stmtList = null;
        String notSupport = null;
        try {
            // A parse failure is thrown, not returned, so the caller sees an AWSException carrying
            // the parser message.
            stmtList = SQLUtils.parseStatements(sql, connectorDriverType);
        }catch (Exception e){
            e.printStackTrace();
            SDK.getLogAPI().consoleErr("通过SQL构造AST未能识别SQL");
            throw new AWSException("SQL语法解析遇到错误："+ExceptionUtils.getMessage(e));
        }
        try {
            // getTable is called only for its checks and its result is discarded. Its assertion
            // and CCException failures are reported to the user as the single-table message.
            getTable(sql, connectorDriverType);
        }catch (IllegalArgumentException | CCException ae){
            ae.printStackTrace();
            SDK.getLogAPI().consoleErr("SQL解析存在错误："+ExceptionUtils.getMessage(ae));
            return  "SQL只支持单表操作";
        }catch (Exception e){
            e.printStackTrace();
            SDK.getLogAPI().consoleErr("表明解析时，执行SQL语法解析遇到错误");
            throw new AWSException("SQL 语法解析遇到错误：原因："+ExceptionUtils.getMessage(e));
        }
        SQLStatement stmt = stmtList.get(0);
        SchemaStatVisitor statVisitor = SQLUtils.createSchemaStatVisitor(com.alibaba.druid.DbType.of(connectorDriverType));
        stmt.accept(statVisitor);
            // DELETE skips the column, star and operator checks. Note that this comparison is
            // exact and case-sensitive, while checkSqlRepeatingVariableColumn compares sqlType
            // ignoring case.
            if (sqlType.equals("DELETE")){
                return  "校验成功";
            }
           // No collected columns makes this assertion throw an IllegalArgumentException out of
           // checkSql, instead of returning a message.
           Assert.isTrue(CollectionUtils.isNotEmpty(statVisitor.getColumns()),"请检查SQL 是否存在 * ");
            // Only columns outside the WHERE clause are checked for "*", so a select list
            // containing a star returns the star message.
            List<TableStat.Column> collect = statVisitor.getColumns().stream().filter(param -> !param.isWhere()).collect(Collectors.toList());
             if (CollectionUtils.isEmpty(statVisitor.getColumns())){
                return "字段列表不支持*";
            }
            if (collect.stream().anyMatch(fieldParam -> fieldParam.getName().contains("*"))){
                return  "字段列表不支持*";
            }
            // Every unsupported operator found is appended to the message with a full-width comma.
            // For example, conditions with "exists" and then "on" produce "exists，on".
            List<TableStat.Condition> conditions = statVisitor.getConditions();
            if (!CollectionUtils.isEmpty(conditions)){
            for (TableStat.Condition condition : conditions) {
                String operator = condition.getOperator();
               if (notSupportFunction.stream().anyMatch(param->param.equals(operator))){
                   notSupport = UtilString.isEmpty(notSupport)? operator : notSupport+"，"+operator;
               }
            }
            }
            /**
             * 补充 connectorId 数据库字段解析 否则关闭自动识别字段功能
             */
           try {
                // The resolved type is discarded; the call only proves that the connector's
                // database type can be determined, and a failure aborts with a CCException.
                BOUtil.getDruidDbType(connectorId);
            } catch (Exception e) {
                e.printStackTrace();
               throw new CCException("数据库无法连接，已关闭自动识别字段功能");
            }
        return  UtilString.isEmpty(notSupport)?"校验成功":"SQL 不支持列表 ："+notSupport;
    }

    /**
     * 检查未定义，重复参数
     * @param sql
     * @param sqlType
     * @return
     */
    private static String checkSqlRepeatingVariableColumn(String sql, String connectorDriverType, String sqlType) {
        // The SQL returned by JQueryParser.getQuotedSql is what the repetition checks parse. The
        // select, delete and update checks also receive the raw SQL. A sqlType matching none of
        // the branches runs no check and yields "success".
        JQueryParser jp = new JQueryParser(sql);
        String executeSql = jp.getQuotedSql();
        try {
            /**
             * select , DELETE
             *   */
            if (sqlType.equalsIgnoreCase("select") || sqlType.equalsIgnoreCase("delete")) {
                new SQLParseRepeatCheckUtils().checkSqlParseFieldSelect(executeSql, connectorDriverType, sql);
            }
            if (sqlType.equalsIgnoreCase("update")) {
                new SQLParseRepeatCheckUtils().checkSqlParseFieldUpdate(executeSql, connectorDriverType, sql);
            }
            if (sqlType.equalsIgnoreCase("insert")) {
                new SQLParseRepeatCheckUtils().checkSqlParseFieldInsert(executeSql, connectorDriverType);
            }
        } catch (IllegalArgumentException ie){
            ie.printStackTrace();
           // ExceptionUtils.getMessage prefixes the message with the short class name. Stripping
           // "IllegalArgumentException:" turns "IllegalArgumentException: x" into " x", leaving
           // the leading space.
           String message = ExceptionUtils.getMessage(ie);
            if (message.contains("IllegalArgumentException")){
               return message.replace("IllegalArgumentException:","");
            }
            return message;
        }
        catch (CCException io){
            io.printStackTrace();
            // The same prefix stripping for CCException, so the returned text starts with the
            // checker's own message.
            String message = ExceptionUtils.getMessage(io);
            if (message.contains("CCException")){
                return message.replace("CCException:","");
            }
            return message;
        }
        catch (Exception e) {
            e.printStackTrace();
            return "SQL解析出错："+ExceptionUtils.getMessage(e);
        }
        return "success";
    }

    /**
     * 通用查询 筛选 page
     * @param inputArr
     */
    @SuppressWarnings("rawtypes")
    public static void filterInputParamsByPage(JSONArray inputArr) {
        // The iterator's remove is used so that entries can be dropped while walking the array.
        // Every element whose id is "page" is removed in place from the caller's array.
        if (inputArr != null && inputArr.size() > 0) {
            Iterator o=inputArr.iterator();
            while (o.hasNext()) {
                JSONObject jo = (JSONObject) o.next();
                if(jo.getString("id").equals("page")){
                    o.remove();
                }
            }
        }
    }

    /**
     * 整合输入参数
     * @param inTree
     * @return
     */
    public static String getInputDsTreeData(JSONArray inTree) {
        // Builds a new array holding the same element objects and serializes it. The caller's
        // array is left unchanged.
        com.alibaba.fastjson.JSONArray inputLeftFields = new com.alibaba.fastjson.JSONArray();
        inputLeftFields.addAll(inTree);
        return inputLeftFields.toJSONString();
    }
    /**
     * 整合输出参数
     * @param outTree
     * @return
     */
    public static String getOutputDsTreeData(JSONArray outTree) {
        com.alibaba.fastjson.JSONArray outputRightFields = new com.alibaba.fastjson.JSONArray();
        outputRightFields.addAll(outTree);
        return outputRightFields.toJSONString();
    }

    /**
     * 判断当前input参数，前端右树同数据进行比较后，
     * 1：新树newMeta不存在的，但是原来已经连线的数据，直接保留
     * 2：若原来的不存在，父节点也都没有，则直接删除这个参数，inSchema中把它过滤掉
     * 3：若原来的不存在，新树中存在
     * 4：已经存在，将数据进行更新
     *
     * @param newMeta
     * @param oldMeta
     * @param inSchema
     * @return
     */
    @SuppressWarnings("rawtypes")
    public static JSONObject filterInParameters(JSONArray newMeta, JSONArray oldMeta, String inSchema) {
        // The returned object carries "allNewArr", the merged tree, and "newSchema", the rewritten
        // inSchema string. Elements of oldMeta and newMeta are modified in place by the "opt" and
        // metadata writes below.
        JSONObject data=new JSONObject();
        JSONArray result = new JSONArray();
        JSONArray newParameters = new JSONArray();
        JSONArray oldParameters = new JSONArray();
        // Takes the children of the top-level node whose id is "parameters". If several such nodes
        // exist, the last one wins; if there is none, the list stays empty and nothing is merged
        // from that side.
        for (int i = 0; i < newMeta.size(); i++) {
            if (newMeta.getJSONObject(i).getString("id").equals("parameters")) {
                newParameters = newMeta.getJSONObject(i).getJSONArray("children");
            }
        }
        for (int i = 0; i < oldMeta.size(); i++) {
            if (oldMeta.getJSONObject(i).getString("id").equals("parameters")) {
                oldParameters = oldMeta.getJSONObject(i).getJSONArray("children");
            }
        }
        /**
         * 新老key
         * 处理id和 数据库内定义的ID
         */
        Map<String, JSONObject> newMap = new HashMap<>();
        // Keys new parameters by their id exactly as given; a later duplicate id replaces an
        // earlier one.
        for(int i=0;i<newParameters.size();i++){
            newMap.put(newParameters.getJSONObject(i).getString("id"), newParameters.getJSONObject(i));
        }
        Map<String, JSONObject> oldMap = new HashMap<>();
        // Old parameters are indexed by id and also by originalKey, with "parameters." prefixed
        // when missing. For example, originalKey "age" is stored as "parameters.age", so a new
        // node with id "parameters.age" counts as already present in the add loop below.
        for(int i=0;i<oldParameters.size();i++){
            oldMap.put(oldParameters.getJSONObject(i).getString("id"), oldParameters.getJSONObject(i));
            String originalKey = oldParameters.getJSONObject(i).getString("originalKey");
            if (UtilString.isNotEmpty(originalKey)){
                if (!originalKey.contains("parameters")){
                    originalKey = "parameters."+originalKey;
                }
                oldMap.put(originalKey, oldParameters.getJSONObject(i));
            }
        }
        /***
         * 前端存在的，不管后端存不存在，直接加进去
         * 前端不存在，后端原来存在的，直接过滤掉相关联的节点。
         */
        for(int i=0;i<oldParameters.size();i++){
            // An old parameter whose id is still in the new tree is kept. Its type metadata is
            // refreshed from the new node before it goes into the result.
            JSONObject oldParam=oldParameters.getJSONObject(i);
            if(newMap.containsKey(oldParam.getString("id"))){
                JSONObject newMapAll = newMap.get(oldParam.getString("id"));
                String javaType = newMapAll.getString("javaType");
                String sqlType = newMapAll.getString("sqlType");
                String dataType = newMapAll.getString("dataType");
                String javaTypeComment = newMapAll.getString("javaTypeComment");
                String originalKey = newMapAll.getString("originalKey");
                // A non-empty new value replaces the old metadata. When the new value is empty,
                // the old value is kept.
                oldParam.put("javaTypeComment",UtilString.isNotEmpty(javaTypeComment)? javaTypeComment : oldParam.getString("javaTypeComment"));
                oldParam.put("javaType",UtilString.isNotEmpty(javaType)? javaType : oldParam.getString("javaType"));
                oldParam.put("sqlType",UtilString.isNotEmpty(sqlType)? sqlType : oldParam.getString("sqlType"));
                oldParam.put("dataType",UtilString.isNotEmpty(dataType)? dataType : oldParam.getString("dataType"));
                oldParam.put("originalKey",UtilString.isEmpty(originalKey)? newMapAll.getString("originalKey") : oldParam.getString("originalKey"));
                // isWhere is copied only when the new node supplies a non-empty value; that string
                // is stored as a Boolean.
                if (UtilString.isNotEmpty(newMapAll.getString("isWhere"))){
                    oldParam.put("isWhere",Boolean.valueOf(newMapAll.getString("isWhere")));
                }
                result.add(oldParam);
            }else if(oldParam!=null && oldParam.containsKey("mode")){
                String mode = oldParam.getString("mode");
                if("isAdd".equals(mode)){
                    result.add(oldParam);
                }else if("isUpdate".equals(mode)){
                    if(oldParam.containsKey("originalKey")){
                        String originalKey = oldParam.getString("originalKey");
                        if (!originalKey.contains("parameters")){
                            originalKey = "parameters."+originalKey;
                        }
                        if(newMap.containsKey(originalKey)){
                            result.add(oldParam);
                        }else{
                            // The "opt" value and the node's "text" property are what
                            // filterInSchema reads to decide which schema property to remove.
                            oldParam.put("opt","delete");
                            inSchema = filterInSchema(oldParam.toJSONString(),inSchema);
                        }
                    }
                }else{
                    oldParam.put("opt","delete");
                    inSchema = filterInSchema(oldParam.toJSONString(),inSchema);
                }
            }else{
                oldParam.put("opt","delete");
                inSchema = filterInSchema(oldParam.toJSONString(),inSchema);
            }
        }
        /**
         * 前端存在的后台
         * 若不存在，新增进去
         */
        for(int i=0;i<newParameters.size();i++){
            JSONObject newParam=newParameters.getJSONObject(i);
            // A new parameter absent from oldMap under both id and prefixed originalKey is
            // appended. The "add" marker is set on the same object afterwards, so it also shows in
            // the result array. filterInSchema then adds a property named by the node's text.
            if(!oldMap.containsKey(newParam.getString("id"))) {
                result.add(newParam);
                newParam.put("opt","add");
                inSchema = filterInSchema(newParam.toJSONString(),inSchema);
            }
        }

        JSONArray allNewParamsArr = new JSONArray();
        // The JSON round trip gives a deep copy of newMeta, so replacing its parameters children
        // leaves newMeta itself untouched.
        allNewParamsArr=JSONArray.parseArray(JSONArray.toJSONString(newMeta));

        for(int i=0;i<allNewParamsArr.size();i++){
            if(allNewParamsArr.getJSONObject(i).getString("id").equals("parameters")){
                allNewParamsArr.getJSONObject(i).put("children",result);
            }
        }
        // An empty param makes filterInSchema walk every parameters property. It passes each type
        // through parse2ParamType and fills a missing originalKey with the property key.
        inSchema=filterInSchema("",inSchema);
        // The ordering pass and the schema sync both take their field order from newMeta, so the
        // tree and the schema end up in the same order.
        orderAllNewParam(newMeta, allNewParamsArr);
        String changeInSchema = executeParamSaveCC(newMeta, inSchema);
        data.put("allNewArr",allNewParamsArr);
        data.put("newSchema",changeInSchema);
        return data;
    }

    /**
     * 参数排序
     * @param newParam
     * @param allNewParamsArr
     */
    private static void  orderAllNewParam(JSONArray newParam,JSONArray allNewParamsArr){
        // Indexes the merged children by originalKey, falling back to id, with "parameters."
        // removed. Collectors.toMap throws an IllegalStateException when two children reduce to
        // the same key.
        List<JSONObject> children = allNewParamsArr.stream().map(param -> JSONObject.parseObject(param.toString(), Feature.OrderedField)).
                filter(param -> param.get("id").equals("parameters") && UtilString.isNotEmpty(param.getString("children"))).
                collect(Collectors.toList());
        if (CollectionUtils.isEmpty(children)){
            return;
        }
        Map<String, JSONObject> collect = JSONObject.parseArray(JSONObject.parseObject(children.get(0).toString()).getString("children")).
                stream().map(param -> JSONObject.parseObject(param.toString())).collect(Collectors.toMap(key -> {
            if (UtilString.isNotEmpty(key.getString("originalKey"))) {
                return key.getString("originalKey").contains("parameters.") ? key.getString("originalKey").replace("parameters.", "") : key.getString("originalKey");
            }
            return key.getString("id").contains("parameters.") ? key.getString("id").replace("parameters.", "") : key.getString("id");
        }, value -> value));
        if (UtilString.isEmpty(newParam) || CollectionUtils.isEmpty(allNewParamsArr)) {
            return;
        }
        Optional<List<Object>> collectOptional = Optional.ofNullable(newParam.stream().
                filter(param -> JSONObject.parseObject(param.toString()).getString("id").equals("parameters")).
                collect(Collectors.toList())).
                map(param -> param.stream().filter(param1 -> CollectionUtils.isNotEmpty(JSONObject.parseObject(param1.toString()).getJSONArray("children"))).
                        collect(Collectors.toList()));
        if (!collectOptional.isPresent()){
            return;
        }
        List<Object> collectParam = collectOptional.get();
        if (CollectionUtils.isEmpty(collectParam)) {
            return;
        }
        // Field order comes from newMeta's parameters children. Each id, stripped of
        // "parameters.", must exist in the merged index, or a CCException is thrown. For example,
        // newMeta children [b, a] over merged fields {a, b} give children [b, a]. Merged fields
        // not listed in newMeta are left out of the rebuilt list.
        List<RDSAdapter.RDSField> orderGetParam = JSONObject.parseObject(collectParam.get(0).toString(), Feature.OrderedField).getJSONArray("children").stream().
                map(param -> JSONObject.parseObject(param.toString(), RDSAdapter.RDSField.class)).
                collect(Collectors.toList());
        JSONArray orderAllNewParamsArr = new JSONArray();
        for (int i = 0; i < orderGetParam.size(); i++) {
            RDSAdapter.RDSField rdsField = orderGetParam.get(i);
            String key = rdsField.getId().contains("parameters.") ? rdsField.getId().replace("parameters.", "") : rdsField.getId();
            if (!collect.containsKey(key)) {
                SDK.getLogAPI().consoleErr("新旧字段匹配失败，当前匹配失败旧字段为" + key);
                throw new CCException("新旧字段匹配失败，字段为" + key);
            }
            orderAllNewParamsArr.add(collect.get(key));
        }
        // The parsed copies used above are detached, so the reordered list is written back into
        // allNewParamsArr's own parameters node.
        for (Object allParam : allNewParamsArr) {
            JSONObject param = (JSONObject) allParam;
            if (param.getString("id").equals("parameters")) {
                param.put("children", orderAllNewParamsArr);
            }
        }
        return;
    }

    /**
     * 将配置和系统同步
     * @param newParam
     * @param  inSchema
     * @return
     */
    private static String executeParamSaveCC(JSONArray newParam, String inSchema) {
        // An empty schema or a newMeta without non-empty parameters children is returned
        // unchanged, before any parsing of inSchema.
        try {
            if (UtilString.isEmpty(inSchema)) {
                return inSchema;
            }
            if (CollectionUtils.isEmpty(newParam)){
                return inSchema;
            }
            List<Object> parametersAll = newParam.stream().filter(param->JSONObject.parseObject(param.toString()).getString("id").equals("parameters")).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(parametersAll)){
                return  inSchema;
            }
            List<Object> children = parametersAll.stream().filter(param -> CollectionUtils.isNotEmpty(JSONObject.parseObject(param.toString()).getJSONArray("children"))).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(children)){
                return inSchema;
            }
            List<RDSAdapter.RDSField> orderGetParam = JSONObject.parseObject(children.get(0).toString(), Feature.OrderedField).
                    getJSONArray("children").stream().
                    map(param -> JSONObject.parseObject(param.toString(), RDSAdapter.RDSField.class)).
                    collect(Collectors.toList());

            // The same field list as orderGetParam, keyed by originalKey or id with "parameters."
            // removed, for metadata lookup. Duplicate keys make toMap throw, which the outer catch
            // wraps in a CCException.
            Map<String, RDSAdapter.RDSField> parameters = JSONObject.parseObject(children.get(0).toString(),Feature.OrderedField).
                    getJSONArray("children").stream().map(param -> JSONObject.parseObject(param.toString(), RDSAdapter.RDSField.class)).
                    collect(Collectors.toList()).stream().collect(Collectors.toMap(key -> {
                        if (UtilString.isNotEmpty(key.getOriginalKey())){
                            return  key.getOriginalKey().contains("parameters.")?key.getOriginalKey().replace("parameters.",""):key.getOriginalKey();
                        }
                        return key.getId().contains("parameters.")?key.getId().replace("parameters.",""):key.getId();
                                             },  value -> value));
            Assert.isTrue(MapUtils.isNotEmpty(parameters),"确保遗留配置不丢失新增参数重新添加失败！");
            // A schema without parameters.properties is returned as-is. A missing parameters
            // object throws instead, and the outer catch turns that into a CCException.
            Optional<JSONObject> inSchemaExistsParam = Optional.ofNullable(JSONObject.parseObject(inSchema,Feature.OrderedField).
                    getJSONObject("parameters").getJSONObject("properties"));
            if (!inSchemaExistsParam.isPresent()){
                return  inSchema;
            }
            JSONObject metaParam = inSchemaExistsParam.get();
            JSONObject param = new JSONObject();
            // Each property is stored under its key and, when it is a JSONObject with an
            // originalKey, also under that originalKey. For example, property "p1" with
            // originalKey "age" appears under both "p1" and "age" as the same object, so the loop
            // below reaches it twice.
            metaParam.forEach((key,value)->{
                if (value instanceof JSONObject){
                    param.put(UtilString.isNotEmpty(((JSONObject) value).getString("originalKey"))? ((JSONObject) value).getString("originalKey") : key,value);
                }
                param.put(key,value);
            });

            Set<Map.Entry<String, Object>> entries = param.entrySet();
            // Every entry, resolved to its prefix-free originalKey, must match a field from
            // newMeta, or the assertion fails. Empty metadata on the schema entry is filled from
            // that field, while a non-empty isWhere on the field always overrides.
            for (Map.Entry<String, Object> paramEntry : entries) {
                String key = paramEntry.getKey();
                JSONObject value =(JSONObject) paramEntry.getValue();
                if (null != value){
                    key = UtilString.isNotEmpty(value.getString("originalKey"))? value.getString("originalKey") : key;
                }
                key = key.contains("parameters.")? key.replace("parameters.","") : key;
                Assert.isTrue(parameters.containsKey(key),"确保历史属性不会丢失执行字段失败当前字段为：+"+key+"不存在于源参数中");
                RDSAdapter.RDSField rdsField = parameters.get(key);
                value.put("javaTypeComment",UtilString.isEmpty(value.getString("javaTypeComment"))?rdsField.getJavaTypeComment() : value.getString("javaTypeComment") );
                value.put("javaType",UtilString.isEmpty(value.getString("javaType"))?rdsField.getJavaType() : value.getString("javaType") );
                value.put("dataType",UtilString.isEmpty(value.getString("dataType"))?rdsField.getDataType() : value.getString("dataType") );
                value.put("sqlType",UtilString.isEmpty(value.getString("sqlType"))?rdsField.getSqlType() : value.getString("sqlType") );
                value.put("originalKey",UtilString.isEmpty(value.getString("originalKey"))?rdsField.getOriginalKey() : value.getString("originalKey") );
                if (UtilString.isNotEmpty(rdsField.getIsWhere())){
                    value.put("isWhere",Boolean.valueOf(rdsField.getIsWhere()));
                }
            }
            // The properties object is rebuilt in newMeta's field order, keyed by prefix-free id.
            // Any newMeta field with no schema entry aborts the sync, and schema entries not named
            // in newMeta are dropped.
            LinkedHashMap<Object, Object> orderParam = new LinkedHashMap<>();
            for (int i=0;i<orderGetParam.size();i++){
                RDSAdapter.RDSField rdsField = orderGetParam.get(i);
                String key = rdsField.getId().contains("parameters.")? rdsField.getId().replace("parameters.","") : rdsField.getId();
                if(!param.containsKey(key)){
                    SDK.getLogAPI().consoleErr("新旧字段匹配失败");
                    throw new CCException("字段匹配失败，失败字段"+key);
                }
                orderParam.put(key,param.get(key));
            }
            JSONObject inSchemaJson = JSONObject.parseObject(inSchema);
            // The LinkedHashMap keeps the field order when it replaces the properties object in
            // the reparsed schema.
            inSchemaJson.getJSONObject("parameters").put("properties",orderParam);
            return  inSchemaJson.toString();
        }catch (Exception e){
            e.printStackTrace();
            // Every failure in this method, including the assertions, leaves as a CCException
            // wrapping the cause.
            throw new CCException(e);
        }
    }

    /**
     * 过滤输出参数
     * @param newMeta
     * @param oldMeta
     * @param outSchema
     * @return
     */
    @SuppressWarnings("rawtypes")
    public static JSONObject filterOutParameters(JSONArray newMeta, JSONArray oldMeta, String outSchema) {
        // Works like filterInParameters, but on the children of the result → result.rows nodes.
        // Ids are lowercased in both maps, so matching ignores case, and kept old fields are not
        // refreshed from the new tree.
        JSONObject data=new JSONObject(true);
        JSONArray result = new JSONArray();
        JSONArray newParameters = new JSONArray();
        JSONArray oldParameters = new JSONArray();

        for (int i = 0; i < newMeta.size(); i++) {
            if (newMeta.getJSONObject(i).getString("id").equals("result")) {
                JSONArray resultRows = newMeta.getJSONObject(i).getJSONArray("children");
                for (int r = 0; r < resultRows.size(); r++) {
                    if (resultRows.getJSONObject(r).getString("id").equals("result.rows")) {
                        newParameters = resultRows.getJSONObject(r).getJSONArray("children");
                    }
                }
            }
        }


        for (int i = 0; i < oldMeta.size(); i++) {
            if (oldMeta.getJSONObject(i).getString("id").equals("result")) {
                JSONArray resultRows = oldMeta.getJSONObject(i).getJSONArray("children");
                for (int r = 0; r < resultRows.size(); r++) {
                    if (resultRows.getJSONObject(r).getString("id").equals("result.rows")) {
                        oldParameters = resultRows.getJSONObject(r).getJSONArray("children");
                    }
                }
            }
        }

        Map<String, JSONObject> newMap = new LinkedHashMap<>();

        for(int i=0;i<newParameters.size();i++){
            newMap.put(newParameters.getJSONObject(i).getString("id").toLowerCase(), newParameters.getJSONObject(i));
        }
        Map<String, JSONObject> oldMap = new LinkedHashMap<>();
        for(int i=0;i<oldParameters.size();i++){
            oldMap.put(oldParameters.getJSONObject(i).getString("id").toLowerCase(), oldParameters.getJSONObject(i));
            String originalKey = oldParameters.getJSONObject(i).getString("originalKey");
            if (UtilString.isNotEmpty(originalKey)){
                // originalKeys without "result" get the "result.rows." prefix. For example,
                // "Amount" is stored as "result.rows.amount" after lowercasing.
                if (!originalKey.contains("result")){
                    originalKey = "result.rows."+originalKey;
                }
                oldMap.put(originalKey.toLowerCase(), oldParameters.getJSONObject(i));
            }
        }
        for(int i=0;i<oldParameters.size();i++){
            JSONObject oldParam=oldParameters.getJSONObject(i);
            	if(newMap.containsKey(oldParam.getString("id").toLowerCase())){
                    result.add(oldParam);
                }else if(oldParam!=null && oldParam.containsKey("mode")){
                     String mode = oldParam.getString("mode");
                    if("isAdd".equals(mode)){
                        result.add(oldParam);
                    }else if("isUpdate".equals(mode)){
                    if(oldParam.containsKey("originalKey")){
                        String originalKey = oldParam.getString("originalKey");
                        if (UtilString.isNotEmpty(originalKey)){
                            if (!originalKey.contains("result")){
                                originalKey = "result.rows."+originalKey;
                            }
                        }
                        // The isUpdate survival test uses the same prefix rule and lowercasing as
                        // the oldMap index above.
                        if(newMap.containsKey(originalKey.toLowerCase())){
                            result.add(oldParam);
                        }else{
                            oldParam.put("opt","delete");
                            outSchema = filterOutSchema(oldParam.toJSONString(),outSchema);
                        }
                    }
                }else{
                    oldParam.put("opt","delete");
                    outSchema = filterOutSchema(oldParam.toJSONString(),outSchema);
                }
            }else{
                oldParam.put("opt","delete");
                outSchema = filterOutSchema(oldParam.toJSONString(),outSchema);
            }
        }
        /**
         * 前端存在的后台
         * 若不存在新增
         */
        for(int i=0;i<newParameters.size();i++){
            JSONObject newParam=newParameters.getJSONObject(i);
            // The schema property added for a new field is named by its text and typed through
            // parse2ParamType, as done in filterOutSchema.
            if(!oldMap.containsKey(newParam.getString("id").toLowerCase())){
                result.add(newParam);
                newParam.put("opt","add");
                outSchema = filterOutSchema(newParam.toJSONString(),outSchema);
            }
        }

        JSONArray allNewParamsArr = new JSONArray();
        // The tree copied as the base is oldMeta unless UtilString.isEmpty reports it empty, in
        // which case newMeta is copied. filterInParameters always copies newMeta.
        allNewParamsArr=JSONArray.parseArray(JSONArray.toJSONString(UtilString.isEmpty(oldMeta)?newMeta:oldMeta));
        for(int i=0;i<allNewParamsArr.size();i++){
            if(allNewParamsArr.getJSONObject(i).getString("id").equals("result")){
                JSONArray resultRows = allNewParamsArr.getJSONObject(i).getJSONArray("children");
                for (int r = 0; r < resultRows.size(); r++) {
                    if (resultRows.getJSONObject(r).getString("id").equals("result.rows")) {
                        resultRows.getJSONObject(r).put("children",result);
                    }
                }
            }
        }
        // A final pass with an empty param passes every row-item property type through
        // parse2ParamType. No ordering or metadata sync follows for output fields.
        outSchema = filterOutSchema("",outSchema);
        data.put("allNewArr",allNewParamsArr);
        data.put("newSchema",outSchema);
        return data;
       }
    
 	 /**
 	  * param is a serialized tree node whose "text" names the schema property and whose "opt" may
 	  * be "delete". A schema that parses to null yields "". Top-level values are cast to
 	  * JSONObject and only those typed "object" are processed.
 	  */
 	 public static String filterInSchema(String param,String inSchema) {
 		 	JSONObject oldjo = JSONObject.parseObject(inSchema,Feature.OrderedField);
 	        if (oldjo == null) {
 	            return "";
 	        }
 	        JSONObject paramJson = JSON.parseObject(param);
 	        String paramId = "";
 	        String opt = "";
 	        if (paramJson != null) {
 	            paramId = paramJson.getString("text");
 	            opt=paramJson.getString("opt");
 	        } 
 	       Set<java.util.Map.Entry<String, Object>> oldEntrys = oldjo.entrySet();
 	        for (java.util.Map.Entry<String, Object> e : oldEntrys) {
 	        	String key = e.getKey();
 		        JSONObject detail =(JSONObject)e.getValue();
 		        String type = detail.getString("type");
 		        if("object".equals(type)){
 		        	if(detail.containsKey("properties")){
 		        		 JSONObject props =detail.getJSONObject("properties");
 		        		 if(key.equals("parameters")){
 		        			 if (UtilString.isNotEmpty(paramId)) {
 		        				// A property already present is removed on delete and otherwise
 		        				// left as it is. An absent property is added: the whole param
 		        				// object when it has a type, with originalKey defaulting to the
 		        				// text; otherwise a bare {"type":"string"}.
 		        				if(props.containsKey(paramId)){
 		        					if("delete".equals(opt)){
 		 				                props.remove(paramId);
 		 				            }
 		        					continue;
 		        				}else{
 		        					JSONObject v=new JSONObject();
                                    if(paramJson!=null && paramJson.containsKey("type")){
                                        v = paramJson;
                                        v.put("originalKey",UtilString.isEmpty(v.getString("originalKey")) ? paramId :v.getString("originalKey") );
                                    }else{
                                        v.put("type", "string");
                                    }
                  				   props.put(paramId, v);
 		        				 }
 		        			 }else{
 		        				 // With no param, every property gets its type passed through
 		        				 // parse2ParamType and a missing originalKey filled with its own
 		        				 // key.
 		        				 for (java.util.Map.Entry<String, Object> p : props.entrySet()) {
									 String keyFiled = p.getKey();
 		 					        JSONObject val = (JSONObject) p.getValue();
 		 					        if(val!=null && val.containsKey("type")){
 		 					          String type1 = val.getString("type");
 		 					          val.put("type", parse2ParamType(type1));
                                        val.put("originalKey",UtilString.isEmpty(val.getString("originalKey")) ? keyFiled :val.getString("originalKey") );
 		 					        }
 		        				 }
 		        			 }
 		        		 }
 		        	}else{
 		        		// Any object-typed entry without properties gets a new properties object
 		        		// holding the param as a string field. This is not limited to the
 		        		// "parameters" key.
 		        		if(UtilString.isNotEmpty(paramId)){
 		        			 JSONObject props1 =new JSONObject();
 		        			 JSONObject v=new JSONObject();
 		        			 v.put("type", "string");
 		        			 props1.put(paramId, v);
 		        			 detail.put("properties", props1);
 		        		 }
 		        	}
 		        }
 	        }
       // OrderedField parsing keeps the schema's key order in the serialized output.
       inSchema = oldjo.toString();
       return inSchema;
 	}
    
	 /**
	  * Schema properties are reached at the path object → properties → an array-typed entry →
	  * items of type object → properties, the shape read by getOriginalSchemaBySelect. Any other
	  * entry is skipped, and a non-object value fails the JSONObject cast.
	  */
	 public static String filterOutSchema(String param,String outSchema) {
	    	JSONObject jsonObject = JSONObject.parseObject(outSchema,Feature.OrderedField);
	        if (jsonObject == null) {
	            return "";
	        }
	        JSONObject paramJson = JSON.parseObject(param,Feature.OrderedField);
	        String paramId = "";
	        String opt = "";
	        if (paramJson != null) {
	            paramId = paramJson.getString("text");
	            opt=paramJson.getString("opt");
	        }
	        for (java.util.Map.Entry<String, Object> e : jsonObject.entrySet()) {
	        	String key = e.getKey();
                JSONObject detail =(JSONObject)e.getValue();
		        String type = detail.getString("type");
                if("object".equals(type)){
                    if(detail.containsKey("properties")){
                    JSONObject props =detail.getJSONObject("properties");
                    for (java.util.Map.Entry<String, Object> e1 : props.entrySet()) {
                    	JSONObject detail1 =(JSONObject)e1.getValue();
                    	type = detail1.getString("type");
                    	if("array".equals(type)){
                    		JSONObject items= detail1.getJSONObject("items");
                    		type = items.getString("type");
                    		if("object".equals(type)){
                    			JSONObject props2 = items.getJSONObject("properties");
                    			// Delete removes an existing property. An absent one is added as
                    			// {"type": ...}, using parse2ParamType of the param's type or
                    			// "string". Unlike filterInSchema, the rest of the param is not
                    			// stored. This happens inside every object-item array property of
                    			// the schema.
                    			if (UtilString.isNotEmpty(paramId)) {
                    				if(props2.containsKey(paramId)){
                    					if("delete".equals(opt)){
                    						props2.remove(paramId);
                    					}
                    					continue;
                    				}
                    				JSONObject v=new JSONObject(true);
                                   if(paramJson!=null && paramJson.containsKey("type")){
                                         v.put("type", parse2ParamType(paramJson.getString("type")));
                                    }else{
                                        v.put("type", "string");
                                    }
                    				props2.put(paramId, v);
                    			 }else{
                    				for (java.util.Map.Entry<String, Object> p : props2.entrySet()) {
                    					 JSONObject val = (JSONObject) p.getValue();
                    					 if(val!=null && val.containsKey("type")){
                    					   String type1 = val.getString("type");
                    					   val.put("type", parse2ParamType(type1));
                    					 }
                    				 }
                    			 }
                    		}
                    	}
                    }
                  }
                }
	        }
		   outSchema = jsonObject.toString();
	 	   return outSchema;
	  }

    /**
     *  解析 参数  备用 通用 串
     * @param type
     * @return
     */
	public static String parse2ParamType(String type) {
			// Returns its argument unchanged, so every type passed through it keeps its original
			// value.
			return type;
	}

    /**
     * 通过输入连线获取输入字段
     * @return
     */
    public Set<String> getInline(){
        try {
                 // Keeps only inLines keys containing "parameters." and strips that text. For
                 // example, "parameters.age" becomes "age". Any failure, including a missing
                 // inLines object, returns null.
                 Set<String> inLines = DSRtUtil.getDSNode(this.ds).getJSONObject("inLines").keySet();
                 return inLines.stream().filter(param->param.contains("parameters.")).map(param -> param.replace("parameters.", "")).collect(Collectors.toSet());
        }catch (Exception e){
                e.printStackTrace();
              return null;
        }
    }

    /**
     * 获取输出line
     *  人为自己定义的参数  并且去 result.rows.xx
     * @return
     */
    public JSONObject getOutLine(){
        // A null or empty outLines object gives null, not an empty map.
        JSONObject outLineField = DSRtUtil.getDSNode(this.ds).getJSONObject("outLines");
        if(MapUtils.isEmpty(outLineField)){
            return  null;
        }
        JSONObject resultParam = new JSONObject(true);
        outLineField.forEach((key,value)->{
            // Keys and values lose "result.rows." first. For example, "result.rows.amount" →
            // "result.rows.total" becomes "amount" → "total". The second check then sees the
            // stripped key, so only keys such as "result.code" reach it. Keys without "result."
            // are dropped.
            if (key.contains("result.rows.")) {
                key = key.contains("result.rows.") ? key.replace("result.rows.", "") : key;
                value = value.toString().contains("result.rows.") ? value.toString().replace("result.rows.", "") : value;
                resultParam.put(key, value.toString());
            }
            if (key.contains("result.")) {
                key = key.contains("result.") ? key.replace("result.", "") : key;
                value = value.toString().contains("result.") ? value.toString().replace("result.", "") : value;
                resultParam.put(key, value.toString());
            }
        });
        return resultParam;
    }

    /**
     * 获取 outLines字段 配置解析
     * 注意仅限于不带result 纯净值如header code 这类
     * @param key
     * @return
     */
    public CCOutPutField getViewField(Map<String, CCOutPutField> outPutFieldMap, String key) {
        // Looks up the outLines entry whose stripped key equals key exactly. Its value names the
        // user field, which must exist in outPutFieldMap, or an assertion fails. A missing map,
        // missing outLines or no entry for key gives null.
        Assert.hasText(key,"key is null not match");
        if(MapUtils.isEmpty(outPutFieldMap)){
            return null;
        }
        JSONObject outLine = getOutLine();
        if (MapUtils.isEmpty(outLine)){
            return null;
        }
        List<String> collect = outLine.keySet().stream().filter(param -> param.equals(key)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)){
            return  null;
        }
        Assert.isTrue(collect.size() == 1,"数据清洗失败，获取连线字段获取到多个 当前失败 key" + key);
        String userField = outLine.getString(collect.get(0));
        Assert.hasText(userField,"数据清洗，匹配失败。");
        CCOutPutField ccOutPutField = outPutFieldMap.get(userField);
        Assert.notNull(ccOutPutField,"用户连线的 字段未能在树种匹配到！用户字段为："+userField);
        return ccOutPutField;
    }

    /**
     * 判定给定字段是否都存在输入连线
     * @param defId
     * checkField: userField
     */
    public void checkFieldWhetherConnect(String defId,Map<String,String> testFieldParam){
        // The line check uses a fresh instance built from defId, not this instance's model. A null
        // or empty inline set, for example when getInline failed, is reported as not connected.
        Set<String> inline = create(defId).getInline();
        if (org.apache.commons.collections.CollectionUtils.isEmpty(inline)){
            throw  new CCException("输入参数未能连线");
        }
        Map<String, String> inLineField = inline.stream().collect(Collectors.toMap(key -> key, value -> value));
        // Every key of testFieldParam must be among the inline field names. For example, keys {a,
        // b} with inline {a} fail the assertion with "b" in the message.
        String noMatchField = testFieldParam.keySet().stream().filter(param -> !inLineField.containsKey(param)).collect(Collectors.joining(","));
        Assert.isTrue(UtilString.isEmpty(noMatchField),"以下字段未能连线:"+noMatchField);
    }
    /**
     *
     * @param targetField
     * @param rdsField
     * @param resultMap
     * @param flag
     */
    public void jsonToJava(String targetField, RDSAdapter.RDSField rdsField, Map<String,Object> resultMap, boolean flag) {
        // Converts resultMap's value for targetField in place. A "fromSys" field with flag true is
        // set to null, and a missing or null value is left untouched.
        Object valueParam = resultMap.get(targetField);
        //来自于系统
        if(UtilString.isNotEmpty(rdsField.getSource()) && rdsField.getSource().equals("fromSys") && flag){
            resultMap.put(targetField,null);
            return;
        }
        if (valueParam == null){
            return;
        }
        String value = valueParam.toString();
        String javaTypeComment = rdsField.getJavaTypeComment();
        rdsField.getJavaType();
        Assert.notNull(rdsField,  " 左树源字段为空！");
        Assert.notNull(javaTypeComment,"获取 javaTypeComment is null 当前字段："+targetField);
        Assert.notNull(javaTypeComment,"获取 javaType is null 当前字段："+targetField);
        Assert.notNull(rdsField.getDataType(), "  当前字段 data type is null  字段为  "+targetField);
        Object changeValue = value;
        /**
         * 实例化一个对象给当前字段进行转换，如果失败再手动进行强制转换！
         */
        try {
            // The first attempt calls a one-String constructor of the named class with the
            // original value object. For example, "java.lang.Integer" with "42" gives 42. A
            // non-String value, such as Integer 42 for "java.lang.Long", fails there and reaches
            // the fallback, which gives Long.valueOf("42").
            Class classz = Class.forName(javaTypeComment);
            Constructor constructor = classz.getConstructor(String.class);
            changeValue = constructor.newInstance(valueParam);
            resultMap.put(targetField, changeValue);
            return;
        }catch (Exception e){
            e.printStackTrace();
            SDK.getLogAPI().consoleInfo("尝试类型转换失败！当前 rds field ："+ JSONObject.toJSONString(rdsField));
            // The java.sql Date, Timestamp and Time classes have no String constructor, so they
            // always end up in this switch. Parse errors here, such as NumberFormatException or
            // DateTimeParseException, propagate out of the catch block.
            switch (javaTypeComment){
                case "java.lang.String":
                    changeValue = String.valueOf(value);
                    break;
                case "java.lang.Byte":
                    changeValue = Byte.valueOf(value);
                    break;
                case "java.lang.Short" :
                    changeValue = Short.valueOf(value);
                    break;
                case  "java.lang.Long":
                    changeValue = Long.valueOf(value);
                    break;
                case  "java.lang.Float":
                    changeValue = Float.valueOf(value);
                    break;
                case  "java.lang.Double":
                    changeValue = Double.valueOf(value);
                    break;
                case "java.lang.Boolean":
                    changeValue = Boolean.valueOf(value);
                    break;
                case "java.lang.Integer":
                    changeValue = Integer.valueOf(value);
                    break;
                case "java.util.Date" :
                    // Date here is java.sql.Date, so "java.util.Date" also yields a java.sql.Date
                    // at midnight of the parsed day in the system default zone.
                    changeValue =  new Date(Date.from(LocalDate.parse(value,TIME_YY_MM_DD).atStartOfDay(ZoneId.systemDefault()).toInstant()).getTime());
                    break;
                case "java.sql.Date":
                    changeValue = new Date(Date.from(LocalDate.parse(value,TIME_YY_MM_DD).atStartOfDay(ZoneId.systemDefault()).toInstant()).getTime());
                    break;
                case "java.sql.Timestamp" :
                    // Requires the full date-time pattern; a value with the date part only fails
                    // to parse.
                    changeValue = Timestamp.valueOf(LocalDateTime.parse(value,TIME_YY_MM_DD_HH_MM__SS));
                    break;
                case "java.sql.Time":
                    changeValue = new Time(Time.valueOf(LocalTime.parse(value,TIME_HH_MM_SS)).getTime());
                    break;
                // Types outside this list cannot be converted and abort with a CCException.
                default :
                    throw  new CCException("类型转换失败源字段类型和请求输入的参数不匹配");
            }
            resultMap.put(targetField,changeValue);
            return;
        }

    }

}
