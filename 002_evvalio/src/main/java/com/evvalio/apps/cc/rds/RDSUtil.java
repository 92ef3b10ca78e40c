/*
 * Derives JSON input and output schemas for a relational-database data service node, and maps the
 * SQL's named parameters and select columns onto real table columns. genInputSchema resolves the
 * table name against the connector's table list and writes it into the node as tableName. It then
 * infers a schema from placeholder parameter values and swaps each parameter property for column
 * metadata. That metadata is found by name, or through the WHERE/HAVING, INSERT VALUES or UPDATE
 * SET position the parameter occupies. genOutputSchema builds a one-row sample from the select
 * list for selects, or a fixed rowCount result for DML, and enriches it the same way. Column
 * metadata comes from columnsMap, which opens a connection on each call and reads the node's
 * connector and tableName, so the node must carry tableName before either schema step uses it.
 */
package com.evvalio.apps.cc.rds;

import com.evvalio.apps.cc.rds.schema.Page;
import com.evvalio.apps.cc.rds.schema.RDSQueryResult;
import com.evvalio.apps.cc.rds.schema.SchemaInferrer;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.cc.util.CCDataServiceUtil;
import com.evvalio.bpms.cc.util.DSRtUtil;
import com.evvalio.bpms.commons.database.JQueryParser;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.CCException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.parser.SQLParserUtils;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.alibaba.druid.sql.parser.Token;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.springframework.util.Assert;

public class RDSUtil {
    /**
     * Resolves the table named in the SQL to the spelling the database reports. An exact match is
     * tried first, then a case-insensitive one; if neither hits, the SQL's own spelling is
     * returned after logging. With several case-insensitive hits the last one in the list wins,
     * because the loop does not stop. Example: the SQL names orders and the database lists ORDERS,
     * so the exact pass finds nothing and the second pass returns ORDERS.
     */
    public static String getTableNameByConnectorId(String sql, String connectorId, String optionType) {
        // 获取原始表名
        String originTableName = RdsDsUtil.getTablesName(sql, connectorId);
        // Views are included only when optype is select; queryTables returns null for an empty
        // connector id, which skips both loops.
        List<Map<String, Object>> tableList = RDSUtil.queryTables(connectorId, optionType);
        // 表格名称
        String matchTableName = null;
        if (null != tableList && tableList.size() > 0) {
            // 区分大小写匹配表名称
            for (int i = 0; i < tableList.size(); i++) {
                Map<String, Object> map = tableList.get(i);
                if (originTableName.equals(map.get("tableName").toString())) {
                    matchTableName = map.get("tableName").toString();
                }
            }
            if (UtilString.isNotEmpty(matchTableName)) {
                return matchTableName;
            }
            // 不区分大小写匹配表名称
            for (int i = 0; i < tableList.size(); i++) {
                Map<String, Object> map = tableList.get(i);
                if (originTableName.equalsIgnoreCase(map.get("tableName").toString())) {
                    matchTableName = map.get("tableName").toString();
                }
            }
        }
        try {
            // hasText throws IllegalArgumentException for null or blank text, and the catch turns
            // that into the fallback to the name parsed from the SQL.
            Assert.hasText(matchTableName, "表名匹配失败，未能从数据库中获取到该表名");
        } catch (Exception e) {
            SDK.getLogAPI().consoleErr("表名匹配失败，未能从数据库中获取到该表名");
            matchTableName = originTableName;
        }
        return matchTableName;
    }

    /**
     * Returns the parameter names JQueryParser finds in the SQL; they become the keys of the input
     * schema's parameters object.
     */
    public static List<String> getNamedParameters(String sql) {
        JQueryParser jp = new JQueryParser(sql);
        return jp.getParaNames();
    }

    /**
     * An empty SQL argument makes genInputSchema fall back to the SQL stored on the data service.
     */
    public static String getInputSchema(String dsId) {
        return genInputSchema(dsId, "", null);
    }

    /**
     * Builds the input schema: a non-empty tmp overrides the stored SQL, and dsNode supplies
     * optype and connector and receives the resolved table name. Returns null when the resolved
     * table name is empty, otherwise the serialized schema from setInParametersType.
     */
    public static String genInputSchema(String dsId, String tmp, JSONObject dsNode) {
        RdsDsUtil util = RdsDsUtil.create(dsId);
        if (UtilString.isEmpty(tmp))
            tmp = util.getSql();

        String type = "";
        String connectorId = "";
        String tableName = "";
        if (null != dsNode) {
            type = dsNode.getString("optype");
            connectorId = dsNode.getString("connector");
        }

        tableName = getTableNameByConnectorId(tmp, connectorId, type);
        // columnsMap later reads tableName back out of this node's JSON, so this write must come
        // before setInParametersType.
        dsNode.put("tableName", tableName);
        List<String> cols = getNamedParameters(tmp);

        JSONObject schema = new JSONObject(true);
        // Only selects get a page section, inferred from a default Page instance.
        if ("select".equalsIgnoreCase(type)) {
            Page p = new Page();
            JSONObject pageSchema = JSON.parseObject(SchemaInferrer.gen(JSON.toJSONString(p)), Feature.OrderedField);
            schema.put("page", pageSchema);
        }
        JSONObject parameters = new JSONObject(true);
        for (String col : cols) {
            // The value is only a string placeholder; the keys are what matter, because
            // setInParametersType replaces every property with column metadata.
            parameters.put(col, "abc");
        }

        schema.put("parameters", JSON.parseObject(SchemaInferrer.gen(parameters.toString()), Feature.OrderedField));
        String schemaString = null;
        if (UtilString.isNotEmpty(tableName)) {// 获取到对应的输入字段
            // The schema object is passed on so its parameters.properties can be rewritten before
            // serialization.
            schemaString = setInParametersType(dsNode, schema, type);
        }
        return schemaString;
    }

    /**
     * For each inferred parameter, finds column metadata in this order: the parameter name itself
     * (exact, then case-insensitive), then the column getConditionParam ties it to in the SQL,
     * then a varchar placeholder with a logged error. Parameter order is kept because
     * newProperties is an ordered JSONObject that replaces the old properties wholesale.
     */
    private static String setInParametersType(JSONObject dsNode, JSONObject schema, String type) {
        String sql = dsNode.getString("sql");
        String connector = dsNode.getString("connector");

        if (schema == null) {
            return null;
        }
        // One metadata lookup per call, shared by every parameter below.
        Map<String, JSONObject> map = RDSUtil.columnsMap(dsNode.toJSONString());
        JSONObject parameters = schema.getJSONObject("parameters");
        JSONObject properties = parameters.getJSONObject("properties");
        JSONObject newProperties = new JSONObject(true);
        // With no parameters the schema is returned as inferred, without column metadata.
        if (MapUtils.isEmpty(properties)) {
            return schema.toString();
        }

        // 获取 数据库中字段 当前field id 通过当前 id 去获取数据库的类型
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            String paramId = e.getKey();
            JSONObject js = matchDataBasedField(paramId, map);
            if (null == js) {
                js = matchDataBasedField(paramId, map);
                if (null == js) {
                    // 带入 sql信息进行查询 当前字段
                    String conditionParam = RDSUtil.getConditionParam(sql, connector, paramId, type);
                    if (UtilString.isEmpty(conditionParam)) {
                        throw new CCException("当前字段匹配失败 当前字段为" + paramId + "请检查该字段");
                    }
                    js = matchDataBasedField(conditionParam, map);
                    if (MapUtils.isEmpty(js)) {
                        SDK.getLogAPI().consoleErr("出现无法匹配数据库字段的SQL，当前field id：" + paramId + "，SQL为：" + sql);
                        // The fallback keeps one unmatched parameter from failing the whole
                        // schema; it is typed varchar with dataType Types.VARCHAR.
                        js = defaultDataBaseField(paramId);
                    }
                }
            }
            // Only changes js for update statements; for other types the method returns right
            // after parsing.
            setUpdateOperationType(sql, paramId, js, type, DSRtUtil.getConnectorDriverType(connector));
            // js is a copy from matchDataBasedField or a new default, so the annotations from
            // setUpdateOperationType do not reach the shared metadata map.
            newProperties.put(paramId, js);
        }
        parameters.put("properties", newProperties);
        // Turns off fastjson's circular reference detection, so repeated objects are written out
        // in full rather than as $ref markers.
        return JSONObject.toJSONString(schema, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * Same keys as a columnsMap entry, except that dataType is stored as an int rather than the
     * string columnsMap stores.
     */
    private static JSONObject defaultDataBaseField(String paramId) {
        JSONObject j = new JSONObject();
        j.put("columnName", paramId);
        j.put("type", "varchar");
        j.put("desc", "无法匹配字段");
        j.put("dataType", Types.VARCHAR);
        return j;
    }

    /**
     * For update statements, sets operation=update on the parameter's metadata, plus isWhere
     * telling whether the parameter binds a WHERE/HAVING condition or a SET value. A parameter
     * found in neither place makes Assert.notNull throw IllegalArgumentException, which is not
     * caught here.
     */
    private static void setUpdateOperationType(String sql, String paramId, JSONObject js, String type, String dbType) {
        JQueryParser jp = new JQueryParser(sql);
        String executeSql = jp.getQuotedSql();
        if (!type.equalsIgnoreCase("update")) {
            return;
        }
        // 对 update 类型SQL 进行二次校验 检查 where conditon字段是否存在于 当前的DB Mapping field 中
        String whereCondition = RDSUtil.getWhereCondition(executeSql, dbType, paramId, sql);
        if (UtilString.isNotEmpty(whereCondition)) {
            js.put("operation", "update");
            js.put("isWhere", true);
        } else {
            // where 中未匹配到 再从 set 字段中查找
            String updateSetField = RDSUtil.getUpdateSetField(executeSql, dbType, paramId);
            Assert.notNull(updateSetField, "！匹配失败的字段！:【" + paramId + "】");
            js.put("operation", "update");
            js.put("isWhere", false);
        }
    }

    /**
     * 根据当前的表名称 获取字段名 字段类型 字段描述
     */
    public static Map<String, JSONObject> columnsMap(String dsNodeStr) {
        // Reads the connector id and tableName from the node JSON. The map is keyed by column name
        // exactly as the database reports it. Each value holds columnName, the lowercased type,
        // desc and dataType as a string, plus javaType, javaTypeComment and sqlType when the probe
        // query also returns that column.
        JSONObject dsNode = JSON.parseObject(dsNodeStr);
        String rdsId = "";
        String tableName = "";
        if (null != dsNode) {
            rdsId = dsNode.getString("connector");
            tableName = dsNode.getString("tableName");
        }

        // Opens a new connection on each call; a null connection yields null rather than an empty
        // map.
        Connection conn = SDK.getCCAPI().getRDSAPI(rdsId).open();
        if (conn == null) {
            return null;
        }
        CCModel connector = CCCache.getInstance().getModel(rdsId);
        String connProp = connector.getProperties();
        String schemaPattern = null;
        if (UtilString.isNotEmpty(connProp)) {
            JSONObject connJs = JSON.parseObject(connProp);
            String driver = connJs.getString("driver");
            // Oracle keeps unquoted identifiers in upper case and JDBC metadata patterns match
            // case-sensitively, so both the schema (the connecting user) and the table name are
            // upper-cased.
            if (driver.contains("oracle")) {
                schemaPattern = connJs.getString("user").toUpperCase();
                tableName = tableName.toUpperCase();
            }
        }
        ResultSet rs = null;
        Map<String, JSONObject> map = new HashMap<>();
        try {
            DatabaseMetaData meta = conn.getMetaData();
            // 获取数据库的字段描述信息 JAVA 的字段类型描述信息
            rs = meta.getColumns(null, schemaPattern, tableName, null);

            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                String typeName = rs.getString("TYPE_NAME");
                String remark = rs.getString("REMARKS");
                String dataType = rs.getString("DATA_TYPE");
                JSONObject j = new JSONObject();
                j.put("columnName", columnName);
                j.put("type", typeName.toLowerCase());
                j.put("desc", remark);
                // getString turns the java.sql.Types code into text, e.g. "12" for VARCHAR;
                // readers parse it back with Integer.valueOf.
                j.put("dataType", dataType);
                map.put(columnName, j);
            }

            // 补充Java 字段类型 描述信息及 数据库字段类型描述信息
            PreparedStatement preparedStatement = conn.prepareStatement("select * from " + tableName + " where 1<0");
            ResultSet res = preparedStatement.executeQuery();
            ResultSetMetaData rsmd = res.getMetaData();
            int columnCount = rsmd.getColumnCount();
            for (int i = 1; i <= columnCount; i++) {
                String columnName = rsmd.getColumnName(i);
                String columnClassName = rsmd.getColumnClassName(i);
                String sqlColumnTypeName = rsmd.getColumnTypeName(i);
                // Only columns already reported by getColumns are enriched; a name spelled
                // differently by the two metadata sources is skipped.
                if (map.containsKey(columnName)) {
                    JSONObject jsonObject = map.get(columnName);
                    jsonObject.put("javaTypeComment", columnClassName);
                    // Keeps the simple class name, e.g. java.math.BigDecimal becomes BigDecimal.
                    jsonObject.put("javaType", columnClassName.substring(columnClassName.lastIndexOf(".") + 1));
                    jsonObject.put("sqlType", sqlColumnTypeName);
                    map.put(columnName, jsonObject);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            SDK.getLogAPI().consoleErr("无法链接数据库");
            // Any metadata or query failure is reported as a connection-error CCException.
            throw new CCException("无法链接数据库，请检查配置信息");
        } finally {
            // Closes the connection and the getColumns result set.
            DBSql.close(conn, null, rs);
        }

        return map;
    }

    /**
     * With a null dsNode the type stays empty, so genOutputSchema ends in its
     * UnsupportedOperationException branch.
     */
    public static String getOutputSchema(String dsId) {
        return genOutputSchema(dsId, "", null);
    }

    /**
     * True when the collection flag is absent or true, and false only when it is explicitly false;
     * e.g. {} gives true and {"collection":false} gives false.
     */
    public static boolean collection(JSONObject dsNode) {
        return null == dsNode.getBoolean("collection") || dsNode.getBoolean("collection");
    }

    /**
     * Builds the output schema from the node's optype. Selects get a sample row derived from the
     * select list and typed from column metadata, DML gets a single integer rowCount, and any
     * other type throws UnsupportedOperationException.
     */
    public static String genOutputSchema(String dsId, String tmp, JSONObject dsNode) {
        RdsDsUtil util = RdsDsUtil.create(dsId);
        if (UtilString.isEmpty(tmp))
            tmp = util.getSql();

        // 获取到 数据库 Connector
        CCModel connector = null;
        String parent = null != dsNode ? dsNode.getString("connector") : "";
        if (!UtilString.isEmpty(parent)) {
            // The connector model is needed by the select branch, which reads its id to choose the
            // Druid dialect.
            connector = CCDataServiceUtil.getDataServiceModel(parent);
        }
        String type = "";
        if (null != dsNode) {
            type = dsNode.getString("optype");
        }

        if ("select".equalsIgnoreCase(type)) {
            // 返回的 Schema 是否为数组对象 默认是数组对象
            boolean collection = collection(dsNode);
            String tmpSql = tmp;
            MySqlStatementParser sqlStatementParser = new MySqlStatementParser(tmpSql);
            SQLSelectStatement sqlStatement = (SQLSelectStatement) sqlStatementParser.parseSelect();
            SQLSelect sqlSelect = sqlStatement.getSelect();
            String jdbcType = BOUtil.getDruidDbType(connector.getId());
            tmpSql = parseNestQuerySql(sqlSelect, jdbcType);
            if (tmpSql.contains("WHERE")) {
                tmpSql = tmpSql.substring(0, tmpSql.indexOf("WHERE"));
            }
            // 获取到数据库字段 准备进行匹配 多个的字段 返回样例值 数据库方向 数据库字段 -> 样例字段
            JSONObject sample = new JSONObject(true);
            // 返回表的所有字段及其类型描述信息
            Map<String, JSONObject> dataBaseField = RDSUtil.columnsMap(dsNode.toJSONString());
            // 根据查询列生成样例值 并补充别名字段的类型描述
            RDSUtil.selectFieldProc(tmp, connector, dataBaseField, sample);
            // 最后生成对应的 schema
            RDSQueryResult result = new RDSQueryResult();
            // The sample becomes the only row; jsonSchemaToOutputObject later reads its columns
            // from result.properties.rows.items.properties.
            result.getRows().add(sample);
            // Date values in the sample are serialized as yyyy-MM-dd HH:mm:ss text before
            // inference.
            String s = SchemaInferrer.gen(JSON.toJSONStringWithDateFormat(result, "yyyy-MM-dd HH:mm:ss"));
            JSONObject schema = new JSONObject(true);
            schema.put("result", JSONObject.parseObject(s, Feature.OrderedField));
            // 调用正常的查询匹配 查询字段的描述信息
            if (UtilString.isNotEmpty(dsNode.getString("tableName"))) {
                // Replaces each inferred column schema with its database description, or with null
                // when no column or alias matches.
                jsonSchemaToOutputObject(schema, dataBaseField);
            }
            return commonSchema(schema, collection);
        } else if ("update".equalsIgnoreCase(type) || "insert".equalsIgnoreCase(type)
            || "delete".equalsIgnoreCase(type)) {
            // DML results have a fixed shape; 1 is only a sample value for inference.
            JSONObject jo = new JSONObject();
            jo.put("rowCount", 1);
            String s;
            s = SchemaInferrer.gen(JSON.toJSONString(jo));
            JSONObject schema = new JSONObject();
            // 设置 rowCount 字段元数据类型描述
            if (UtilString.isNotEmpty(s) && JSONObject.parseObject(s).containsKey("properties")
                && MapUtils.isNotEmpty(JSONObject.parseObject(s).getJSONObject("properties"))
                && MapUtils.isNotEmpty(JSONObject.parseObject(s).getJSONObject("properties").getJSONObject("rowCount"))
                ) {
                JSONObject rootProperties = JSONObject.parseObject(s);
                JSONObject rowCount = rootProperties.getJSONObject("properties").getJSONObject("rowCount");
                // Gives rowCount the same metadata keys a database column carries in columnsMap.
                rowCount.put("javaType", "Integer");
                rowCount.put("sqlType", "integer");
                rowCount.put("javaTypeComment", "java.lang.Integer");
                rowCount.put("dataType", Types.INTEGER);
                s = rootProperties.toJSONString();
            }
            schema.put("result", JSONObject.parseObject(s));
            // DML output is never a collection.
            return commonSchema(schema, false);
        } else if ("updateOrInsert".equalsIgnoreCase(type)) {
            // updateOrInsert is recognised but treated the same as an unknown type.
            throw new UnsupportedOperationException();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    private static JSONObject setOutParametersType(String dsNodeStr, JSONObject schema) {
        if (schema != null) {
            Map<String, JSONObject> map = RDSUtil.columnsMap(dsNodeStr);
            JSONObject result = schema.getJSONObject("result");
            JSONObject props = result.getJSONObject("properties");
            for (Map.Entry<String, Object> e1 : props.entrySet()) {
                JSONObject detail1 = (JSONObject) e1.getValue();
                String type = detail1.getString("type");
                if ("array".equals(type)) {
                    JSONObject items = detail1.getJSONObject("items");
                    type = items.getString("type");
                    if ("object".equals(type)) {
                        JSONObject params = items.getJSONObject("properties");
                        for (Map.Entry<String, Object> e : params.entrySet()) {
                            String paramId = e.getKey();
                            JSONObject js = map.get(paramId);
                            params.put(paramId, js);
                        }
                    }
                }
            }
        }
        return schema;
    }

    /**
     * Looks up each property key of the row schema in dataBaseField (exact, then case-insensitive)
     * and stores the copy found, or null. The whole path must exist, or a NullPointerException is
     * thrown.
     */
    private static void jsonSchemaToOutputObject(JSONObject schema, Map<String, JSONObject> dataBaseField) {
        JSONObject jsonObject = schema.getJSONObject("result").getJSONObject("properties").getJSONObject("rows")
            .getJSONObject("items").getJSONObject("properties");
        // Replacing values of existing keys leaves the key set unchanged, so writing during
        // forEach does not disturb the iteration.
        jsonObject.forEach((key, value) -> {
            jsonObject.put(key, matchDataBasedField(key, dataBaseField));
        });
    }

    /**
     * For selects the second argument carries the collection flag; DML passes false.
     */
    private static String commonSchema(JSONObject schema, boolean select) {
        return DSRtUtil.commonSchema(schema, select);
    }

    /**
     * Example: select a from (select a from t where b = 1) x prints the inner select a from t
     * where b = 1 in the given dialect's format. Each level must be a plain query block; a UNION
     * at any level fails the cast.
     */
    private static String parseNestQuerySql(SQLSelect sqlSelect, String jdbcType) {
        // 递归进入最内层的子查询 输出其格式化后的 SQL
        SQLSelectQueryBlock sqlSelectQuery = (SQLSelectQueryBlock) sqlSelect.getQuery();
        SQLTableSource sts = sqlSelectQuery.getFrom();
        if (sts instanceof SQLSubqueryTableSource) {
            SQLSubqueryTableSource sbs = (SQLSubqueryTableSource) sts;
            return parseNestQuerySql(sbs.getSelect(), jdbcType);
        } else {
            StringBuilder out = new StringBuilder();
            SQLASTOutputVisitor sqlastOutputVisitor = SQLUtils.createFormatOutputVisitor(out, null, com.alibaba.druid.DbType.of(jdbcType));
            sqlSelectQuery.accept(sqlastOutputVisitor);
            return out.toString();
        }
    }

    /**
     * Pairs a select item's printed text with its alias. fieldName keeps the alias in the text,
     * e.g. "price AS p" with fieldAsName "p"; fieldAsName is empty or null when the item has no
     * alias.
     */
    private static class TableField {
        private String fieldName;

        private String fieldAsName;

        public TableField(String fieldName, String fieldAsName) {
            this.fieldName = fieldName;
            this.fieldAsName = fieldAsName;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldAsName() {
            return fieldAsName;
        }

        public void setFieldAsName(String fieldAsName) {
            this.fieldAsName = fieldAsName;
        }

        @Override
        public String toString() {
            return "TableField{" + "fieldName='" + fieldName + '\'' + ", fieldAsName='" + fieldAsName + '\'' + '}';
        }
    }

    /**
     * Returns the top-level select items of a single SELECT statement, parsed in the connector's
     * Druid dialect. Any '*' anywhere in the text is rejected, so count(*) is refused as well as
     * select *. SQL that does not start with SELECT, or that holds several statements, gives an
     * empty list.
     */
    public static List<TableField> getSelectFieldColumns(String sql, String ccRDSId) {
        // 该方法获取最前面的 select 查询列
        if (sql.contains("*")) {
            throw new RuntimeException("不支持SELECT *，请指定查询列");
        }
        String jdbcType = BOUtil.getDruidDbType(ccRDSId);
        SQLStatementParser parser = SQLParserUtils.createSQLStatementParser(sql, jdbcType);
        if (!Token.SELECT.equals(parser.getExprParser().getLexer().token()))
            return Collections.emptyList();
        List<SQLStatement> stmtList = parser.parseStatementList();
        if (stmtList.size() > 1)
            return Collections.emptyList();
        List<SQLSelectItem> items = null;
        SQLSelectStatement sstmt = null;
        for (SQLStatement stmt : stmtList) {
            if (stmt instanceof SQLSelectStatement) {
                sstmt = (SQLSelectStatement) stmt;
                SQLSelect sqlselect = sstmt.getSelect();
                // The top query must be a plain query block; only its own select list is read, not
                // the columns of nested subqueries.
                SQLSelectQueryBlock query = (SQLSelectQueryBlock) sqlselect.getQuery();
                items = query.getSelectList();
            }
        }
        if (items != null) {
            List<TableField> columns = Lists.newArrayList();
            for (SQLSelectItem s : items) {
                // 判断同名字段的情况
                String column = UtilString.isEmpty(s.getAlias()) ? s.toString() : s.getAlias();
                if (!columns.contains(column)) {
                    // Stores the full printed item, e.g. "u.name AS n", together with its alias.
                    columns.add(new TableField(s.toString(), s.getAlias()));
                }
            }
            return columns;
        }
        return Collections.emptyList();
    }

    /**
     * Maps a named parameter to the column it is tied to in the statement. The parse runs on
     * JQueryParser's quoted form of the SQL, with the dialect taken from the connector's driver
     * type.
     */
    public static String getConditionParam(String sql, String connectorId, String varConditionField, String sqlType) {
        // 获取到可执行的 SQL
        JQueryParser jp = new JQueryParser(sql);
        String executeSql = jp.getQuotedSql();
        return RDSUtil.matchVarCondition(executeSql, DSRtUtil.getConnectorDriverType(connectorId), varConditionField,
            sqlType,sql);
    }

    /**
     * Tries the WHERE lookup (and, failing that, HAVING) first, then INSERT VALUES for inserts or
     * UPDATE SET otherwise. When nothing matches, the parameter name itself is returned, so
     * callers can still try it as a column name.
     */
    private static String matchVarCondition(String sql, String dbType, String inVarConditionField, String sqlType,String originSql) {
        // 进行 SQL 语句中 where condition check
        String whereCondition = getWhereCondition(sql, dbType, inVarConditionField,originSql);
        if (!UtilString.isEmpty(whereCondition)) {
            return whereCondition;
        }
        if (sqlType.equalsIgnoreCase("insert")) {
            return getInsertValues(sql, dbType, inVarConditionField);
        } else {
            String updateSetField = RDSUtil.getUpdateSetField(sql, dbType, inVarConditionField);
            return UtilString.isEmpty(updateSetField) ? inVarConditionField : updateSetField;
        }
    }

    /**
     * Finds the parameter's position among the VALUES expressions and returns the column at that
     * position. A value written as a ':name' text literal must match exactly, while a variable
     * reference such as :name matches ignoring case. Example: in insert into t (a, b) values (:x,
     * :y), parameter y matches at index 1 and b is returned. With no match, the parameter name is
     * returned.
     */
    private static String getInsertValues(String sql, String dbType, String inVarConditionField) {
        String varConditionField = ":" + inVarConditionField;
        SQLStatementParser insertState = SQLParserUtils.createSQLStatementParser(sql, dbType);
        SQLStatement sqlStatement = insertState.parseInsert();
        if (!(sqlStatement instanceof SQLInsertStatement)) {
            // parseInsert must yield an insert statement; otherwise the CCException names the
            // dialect.
            throw new CCException("当前 SQL type" + dbType + "无法获取 sql insert statement  ");
        }
        SQLInsertStatement sqlInsertStatement = (SQLInsertStatement) sqlStatement;
        Integer index = null;
        for (int i = 0; i < sqlInsertStatement.getValues().getValues().size(); i++) {
            SQLExpr param = sqlInsertStatement.getValues().getValues().get(i);
            if (param instanceof SQLCharExpr) {// text
                if (((SQLCharExpr) param).getText().equals(varConditionField)) {
                    index = i;
                    break;
                }
            } else if (param instanceof SQLVariantRefExpr) {// 变量引用形式
                if (((SQLVariantRefExpr) param).getName().equalsIgnoreCase(varConditionField)) {
                    index = i;
                    break;
                }
            }
        }
        if (null == index)
            return inVarConditionField;
        // The statement needs an explicit column list in the same order as the values, each entry
        // a plain identifier.
        SQLExpr sqlExpr = sqlInsertStatement.getColumns().get(index);
        SQLIdentifierExpr insert = (SQLIdentifierExpr) sqlExpr;
        return insert.getName();
    }

    /**
     * Works only on statements whose first token is UPDATE. SQLGetColumn lists the SET
     * assignments, and the one whose variable name equals :param, ignoring case, yields its
     * column. A non-UPDATE statement and every failure, including the CCException for an empty
     * list and a blank column, are logged and become null.
     */
    private static String getUpdateSetField(String sql, String dbType, String inVarConditionField) {
        try {
            String varConditionField = ":" + inVarConditionField;
            SQLStatementParser sqlStatementParser = SQLParserUtils.createSQLStatementParser(sql, dbType);
            if (sqlStatementParser.getExprParser().getLexer().token().name().equalsIgnoreCase("UPDATE")) {
                SQLUpdateStatement sqlUpdateStatement = sqlStatementParser.parseUpdateStatement();
                SQLGetColumn sqlGetColumn = new SQLGetColumn();
                List<SQLGetColumn.TableVarField> allUpdateSetField =
                    sqlGetColumn.getAllUpdateSetField(sqlUpdateStatement, sql, dbType);
                if (CollectionUtils.isEmpty(allUpdateSetField)) {
                    throw new CCException("获取 update 字段失败");
                }
                for (SQLGetColumn.TableVarField tableVarField : allUpdateSetField) {
                    if (tableVarField.getName().equalsIgnoreCase(varConditionField)) {
                        Assert.hasText(tableVarField.getConditionField(), "update condition filed is null");
                        return tableVarField.getConditionField();// 获取到变量对应的字段
                    }
                }
            }
        } catch (Exception e) {
            SDK.getLogAPI().consoleErr("获取 update set field error 当前匹配字段为：" + inVarConditionField);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the SQL, which must be exactly one statement, and asks SQLGetColumn for the column
     * the parameter is compared with. When that finds nothing and an original SQL is given, the
     * original is parsed and searched through its HAVING clause instead. Any parse or assertion
     * failure is logged at info level and returns null.
     */
    private static String getWhereCondition(String sql, String dbType, String inVarConditionField, String originSql) {
        try {
            List<SQLStatement> stmtList = SQLUtils.parseStatements(sql, dbType);
            Assert.isTrue(CollectionUtils.isNotEmpty(stmtList) && stmtList.size() == 1,
                "SQLUtils.parseStatements ERROR ");
            String whereCondition =
                new SQLGetColumn().getWhereCondition(stmtList.get(0), inVarConditionField, dbType, sql);
            // Returns the result as is when a column was found, or when there is no original SQL
            // to retry with.
            if (null != whereCondition || !UtilString.isNotEmpty(originSql)) {
                return whereCondition;
            }
            // 可能存在 having group by 子句 之中包含对应的 条件字段 param_param 进行匹配
            List<SQLStatement> sqlStatements = SQLUtils.parseStatements(originSql, dbType);
            Assert.isTrue(CollectionUtils.isNotEmpty(sqlStatements) && stmtList.size() == 1,
                "SQLUtils.parseStatements having  ERROR ");
            whereCondition =
                new SQLGetColumn().getHavingFieldByConditionField(sqlStatements.get(0), inVarConditionField, dbType, originSql);
            return whereCondition;
        } catch (Exception e) {
            SDK.getLogAPI().consoleInfo("通过 druid 解析SQL 尝试获取 where condition field 失败 未匹配命中的 变量字段 " + inVarConditionField);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * SELECT may read views, so views are listed only for select; other operations list base
     * tables only.
     */
    public static List<Map<String, Object>> queryTables(String rdsId, String opType) {
        if ("select".equalsIgnoreCase(opType)) {
            return queryTables(rdsId, null, null, null, new String[] {"TABLE", "VIEW"});
        }
        return queryTables(rdsId, null, null, null, new String[] {"TABLE"});
    }

    /**
     * Lists the tables visible through the connector, with their remarks, name and type. An empty
     * connector id returns null. For Oracle drivers the schema pattern is replaced by the
     * upper-cased connecting user, whatever the argument. A failure while reading returns the rows
     * gathered so far instead of throwing.
     */
    public static List<Map<String, Object>> queryTables(String rdsId, String catalog, String schemaPattern,
        String tableNamePattern, String[] types) {
        if (UtilString.isEmpty(rdsId)) {
            return null;
        }
        List<Map<String, Object>> result = new ArrayList<>();
        ResultSet rs = null;
        CCModel connector = CCCache.getInstance().getModel(rdsId);
        String connProp = connector.getProperties();
        if (UtilString.isNotEmpty(connProp)) {
            JSONObject connJs = JSON.parseObject(connProp);
            String driver = connJs.getString("driver");
            if (driver.contains("oracle")) {
                schemaPattern = connJs.getString("user").toUpperCase();
            }
        }

        Connection conn = SDK.getCCAPI().getRDSAPI(rdsId).open();
        try {
            conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            DatabaseMetaData meta = conn.getMetaData();
            rs = meta.getTables(catalog, schemaPattern, tableNamePattern, types);
            while (rs.next()) {
                // JSONObject implements Map, so each row is returned as a plain map of remarks,
                // tableName and type.
                Map<String, Object> t = new JSONObject();
                String remarks = rs.getString("REMARKS");
                String tableName = rs.getString("TABLE_NAME");
                String type = rs.getString("TABLE_TYPE");
                t.put("remarks", remarks);
                t.put("tableName", tableName);
                t.put("type", type);
                result.add(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            // Closes the connection and the metadata result set on every path, including the early
            // return in the catch.
            DBSql.close(conn, null, rs);
        }
        return result;
    }

    public static List<Map<String, Object>> listAllFields(String rdsId, String tableName) {
        // Null catalog and patterns mean no filtering beyond the table name.
        return listAllFields(rdsId, null, null, null, null, tableName);
    }

    /**
     * Lists column rows for tableName: COLUMN_NAME, DATA_TYPE as an int, TYPE_NAME and REMARKS. A
     * connection that cannot be opened raises CCException, and a null connection returns null.
     * Only the Oracle schema is adjusted; the table name is used as given.
     */
    public static List<Map<String, Object>> listAllFields(String rdsId, String catalog, String schemaPattern,
        String tableNamePattern, String[] types, String tableName) {

        Connection conn = null;
        try {
            conn = SDK.getCCAPI().getRDSAPI(rdsId).open();
            if (conn == null) {
                return null;
            }
        } catch (Exception e) {
            throw new CCException("连接器已失效，请检查连接器配置");
        }
        CCModel connector = CCCache.getInstance().getModel(rdsId);
        String connProp = connector.getProperties();
        if (UtilString.isNotEmpty(connProp)) {
            JSONObject connJs = JSON.parseObject(connProp);
            String driver = connJs.getString("driver");
            if (driver.contains("oracle")) {
                schemaPattern = connJs.getString("user").toUpperCase();
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        ResultSet rs = null;
        try {
            DatabaseMetaData meta = conn.getMetaData();
            rs = meta.getColumns(catalog, schemaPattern, tableName, null);
            while (rs.next()) {
                Map<String, Object> t = new JSONObject();
                t.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                t.put("DATA_TYPE", rs.getInt("DATA_TYPE"));
                t.put("TYPE_NAME", rs.getString("TYPE_NAME"));
                t.put("REMARKS", rs.getString("REMARKS"));
                result.add(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returns the partial list on a read failure.
            return result;
        } finally {
            DBSql.close(conn, null, rs);
        }
        return result;
    }

    /**
     * Turns each select item into a sample entry and, for aliases, adds a metadata entry to
     * dataBaseField under the alias. Plain columns must exist in the table, else CCException, and
     * get a typed sample from SQLTypeMap.sample for their dataType. Aliased columns get their type
     * name as the sample, aggregate items get the string "1" with integer metadata, and other
     * aliased expressions get "string".
     */
    private static void selectFieldProc(String sql, CCModel connector, Map<String, JSONObject> dataBaseField,
        JSONObject sample) {
        List<RDSUtil.TableField> selectColumns = RDSUtil.getSelectFieldColumns(sql, connector.getId());
        for (RDSUtil.TableField col : selectColumns) {
            String fieldName = col.getFieldName();
            String fieldAsName = col.getFieldAsName();

            if (UtilString.isEmpty(fieldAsName)) {
                JSONObject currentDataBaseField = RDSUtil.matchDataBasedField(fieldName, dataBaseField);
                if (MapUtils.isEmpty(currentDataBaseField)) {
                    throw new CCException("当前字段：" + fieldName + "不存在于数据库中");
                }
                // dataType is read as text and parsed, which accepts both the string from
                // columnsMap and the int the local builders store.
                sample.put(fieldName, SQLTypeMap.sample(Integer.valueOf(currentDataBaseField.getString("dataType"))));
            } else {
                // The source expression is the text before the last upper-case " AS ". For example,
                // "price AS p" gives "price".
                String originDataBaseField = fieldName.substring(0, fieldName.lastIndexOf(" AS ")).trim();
                // 存在函数字段 COUNT 函数 这些也要判定
                if (!fieldName.toUpperCase().contains("SUM") && !fieldName.toUpperCase().contains("AVG")
                    && !fieldName.toUpperCase().contains("COUNT") && !fieldName.toUpperCase().contains("MAX")
                    && !fieldName.toUpperCase().contains("MIN")) {
                    if (fieldName.contains("AS")) {
                        // Example: with "amount AS a" and amount typed decimal, sample gets a:
                        // "decimal", and a is registered with a copy of amount's metadata, whose
                        // columnName stays amount.
                        JSONObject asField = RDSUtil.matchDataBasedField(originDataBaseField, dataBaseField);
                        if (null != asField) {
                            sample.put(fieldAsName, asField.getString("type"));
                            // 添加到 dataBaseField 中去
                            dataBaseField.put(fieldAsName, asField);
                            continue;
                        }
                    }
                    // 如果 根据 field 未能匹配成功 只能设置为 string 类型 （针对函数类型 不好判断）
                    SDK.getLogAPI()
                        .consoleInfo("====查询返回字段设置类型，该字段包含AS 且该字段，应属于函数字段，无法为其前往数据库寻找对应的字段来设置类型，默认将该字段设置为String ==");
                    SDK.getLogAPI().consoleInfo(
                        "====查询返回字段设置类型，该字段信息：[" + JSON.toJSONString(col) + "]当前SQL 【" + sql + "】数据库字段【"
                            + dataBaseField + "]");
                    // An aliased expression whose source text is not a column name, e.g. a + b AS
                    // c, falls back to a string sample.
                    sample.put(fieldAsName, "string");
                } else {
                    // 当前字段为函数的情况 直接设置为整形
                    JSONObject asField = RDSUtil.genAsIntegerField(fieldAsName);// 生成 as 别名字段 数据库描述
                    // 返回的样例值类型描述
                    sample.put(fieldAsName, "1");
                    dataBaseField.put(fieldAsName, asField);
                }
            }
        }
    }

    /**
     * 先按字段名精确匹配 未命中时进行大小写不敏感的匹配 返回匹配字段描述的副本
     */
    static JSONObject matchDataBasedField(String fieldName, Map<String, JSONObject> dataBaseField) {
        JSONObject currentDataField = dataBaseField.get(fieldName);
        if (null != currentDataField) {
            // Returns a copy, so callers that annotate the result, such as setUpdateOperationType,
            // leave the shared map entry untouched.
            return currentDataField.clone();
        }
        // 进行循环判定 进行 大小写不敏感的 field id 判定
        for (Map.Entry<String, JSONObject> dataBaseFiledMap : dataBaseField.entrySet()) {
            String key = dataBaseFiledMap.getKey();
            if (key.equalsIgnoreCase(fieldName)) {
                return dataBaseFiledMap.getValue().clone();
            }
        }
        // null means no match; each caller chooses its own fallback.
        return null;
    }

    private static String replaceFieldAsFieldName(JSONObject sample, Map<String, JSONObject> dataBaseField,
        Integer repeatedFieldsAs, RDSUtil.TableField col, JSONObject asField) {
        String fieldAsName = col.getFieldAsName();
        try {
            String fieldName = col.getFieldName();
            if (!sample.containsKey(fieldAsName)) {
                return null;
            }
            // 从 fieldRelation 中取出 AS 别名对应的原字段名 存在则组合新的别名 否则抛出异常
            if (null == dataBaseField.get("fieldRelation")) {
                throw new CCException("当前AS字段已重复尝试获取之前保存的字段关系失败");
            }
            JSONObject jsonObject = dataBaseField.get("fieldRelation");
            String origin_filed_name = jsonObject.getString(fieldAsName);
            if (UtilString.isEmpty(jsonObject.getString(fieldAsName))) {
                throw new CCException("当前AS字段已重复根据字段名+[" + fieldAsName + "]+尝试获取之前保存的字段关系失败");
            }
            fieldName = fieldName.contains("AS") ? fieldName.substring(0, fieldName.indexOf("AS")).trim() : fieldName;
            if (!origin_filed_name.equals(fieldName)) {
                repeatedFieldsAs++;
                String filedNewAsName = fieldAsName + "(" + repeatedFieldsAs + ")";
                // 再去解析对应的 sample
                sample.put(filedNewAsName, asField.getString("type"));
                dataBaseField.put(filedNewAsName, asField);
                return filedNewAsName;
            } else {
                SDK.getLogAPI().consoleErr("当前字段名 AS名称 一致，源字段一致，不处理");
            }
        } catch (Exception e) {
            throw new CCException(
                "当前AS字段已重复尝试获取之前保存的字段关系失败[" + JSON.toJSONString(dataBaseField) + "]当前字段【" + JSON.toJSONString(col) + "】");
        }
        return null;
    }

    /**
     * Builds a metadata entry for an aggregate alias with the same keys as a columnsMap entry,
     * typed integer with Types.INTEGER.
     */
    private static JSONObject genAsIntegerField(String fieldAsName) {// 用于 as 字段生成之后对应的表描述 设置用
        JSONObject genAsField = new JSONObject();
        genAsField.put("columnName", fieldAsName);
        genAsField.put("type", "integer");
        genAsField.put("desc", "非数据库字段，该字段为AS 聚合函数生成");
        genAsField.put("dataType", Types.INTEGER);
        return genAsField;
    }

    /**
     * Reads the paging setting from the second element (index 1) of the data service's nodes
     * array. Missing properties, a missing nodes array or fewer than two nodes raise CCException;
     * a node without paging returns null.
     */
    public static String getPageFlag(CCModel ds) {
        try {
            return JSONObject
                .parseObject(
                    JSONObject.parseObject(ds.getProperties()).getJSONArray("nodes").get(1).toString())
                .getString("paging");

        } catch (Exception e) {
            SDK.getLogAPI().consoleErr("检查 DS node 分页标示 paging 是否丢失");
            throw new CCException("获取是否支持分页出错");
        }
    }

}
