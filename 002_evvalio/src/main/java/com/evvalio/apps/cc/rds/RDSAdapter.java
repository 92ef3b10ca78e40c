/*
 * Web actions for jdbc connectors: each handler reads the connector id from the request parameter
 * "connector", looks it up in the CC cache and answers with an HTML page or a JSON ResponseObject
 * string. All handlers but homePage go through the private connector helper, which rejects unknown
 * or non-jdbc connectors by throwing CCException. Connection settings are JSON text held on the
 * connector model. refreshSQL validates the SQL before building schemas, so schema generation only
 * sees SQL the checker accepted. The nested RDSField bean describes one input schema field.
 */
package com.evvalio.apps.cc.rds;

import com.evvalio.apps.cc.rds.constant.RdsConst;
import com.evvalio.bpms.bo.design.util.BOUtil;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.CCException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.Map;

/**
 * 关系型数据库（jdbc）连接器：连接器首页、连接信息、表、字段和 SQL 刷新（校验 SQL，生成输入、输出 schema）
 */
public class RDSAdapter extends ActionWeb {

    public RDSAdapter(UserContext me) {
        super(me);
    }

    /**
     * 连接器首页
     */
    public String homePage(RequestParams params) {
        // homePage does not use the connector helper, so an unknown id still renders the page,
        // with an empty name and null driver, url and user.
        String connectorId = params.get("connector", "");
        CCModel connector = CCCache.getInstance().getModel(connectorId);
        // An empty JSONObject stands in for a missing connector, so the getString calls below
        // return null instead of failing.
        JSONObject conn = connector == null ? new JSONObject() : JSON.parseObject(connector.getProperties());
        Map<String, Object> macros = new HashMap<>();
        macros.put("sid", getContext().getSessionId());
        macros.put("connector", connectorId);
        macros.put("name", connector == null ? "" : connector.getName());
        // Only driver, url and user are passed to the template; no other connection property
        // reaches the page.
        macros.put("driver", conn.getString("driver"));
        macros.put("url", conn.getString("url"));
        macros.put("user", conn.getString("user"));
        return HtmlPageTemplate.merge(RdsConst.APP_RDS, "rds.home.htm", macros);
    }

    /**
     * 连接信息：驱动、地址、用户和数据库类型（不含密码）
     */
    public String getRdsInfo(RequestParams params) {
        CCModel connector = connector(params);
        // Only driver, url and user are copied from the parsed properties into the response; the
        // other stored properties are left out.
        JSONObject conn = JSON.parseObject(connector.getProperties());
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("id", connector.getId());
        ro.put("name", connector.getName());
        ro.put("driver", conn.getString("driver"));
        ro.put("url", conn.getString("url"));
        ro.put("user", conn.getString("user"));
        // supply comes from the connector's RDS API, not from the stored properties, so it
        // reflects what that API reports for this connector id.
        ro.put("supply", SDK.getCCAPI().getRDSAPI(connector.getId()).getSupply().getName());
        return ro.toString();
    }

    /**
     * 数据源的表，查询时含视图
     */
    public String getRdsTables(RequestParams params) {
        CCModel connector = connector(params);
        ResponseObject ro = ResponseObject.newOkResponse();
        // The operation type defaults to RdsConst.OP_SELECT when the request has none;
        // RDSUtil.queryTables decides what is listed for each type.
        ro.put("tables", RDSUtil.queryTables(connector.getId(), params.get(RdsConst.OPTYPE, RdsConst.OP_SELECT)));
        return ro.toString();
    }

    /**
     * 表的字段
     */
    public String getTableFields(RequestParams params) {
        CCModel connector = connector(params);
        String tableName = params.get("tableName", "");
        // A missing tableName parameter defaults to "", so both an absent and an empty name get
        // this error before any field lookup.
        if (tableName.isEmpty()) {
            return ResponseObject.newErrResponse("表名不能为空").toString();
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("fields", RDSUtil.listAllFields(connector.getId(), tableName));
        return ro.toString();
    }

    /**
     * 刷新 SQL：校验 SQL，按 SQL 和数据库字段生成输入、输出 schema
     */
    public String refreshSQL(RequestParams params) {
        CCModel connector = connector(params);
        String sql = params.get(RdsConst.SQL, "");
        String optype = params.get(RdsConst.OPTYPE, "");
        // checkSql returns a message instead of throwing; only the exact text 校验成功 counts as
        // success, and any other message is sent back as the error.
        String check = RdsDsUtil.checkSql(sql, BOUtil.getDruidDbType(connector.getId()), optype, connector.getId());
        if (!"校验成功".equals(check)) {
            return ResponseObject.newErrResponse(check).toString();
        }
        // new JSONObject(true) keeps insertion order, so sql, optype, connector and collection
        // stay in this order in the node.
        JSONObject dsNode = new JSONObject(true);
        dsNode.put(RdsConst.SQL, sql);
        dsNode.put(RdsConst.OPTYPE, optype);
        dsNode.put("connector", connector.getId());
        // collection defaults to true when absent; any value other than "true", ignoring case,
        // becomes false.
        dsNode.put(RdsConst.COLLECTION, Boolean.valueOf(params.get(RdsConst.COLLECTION, "true")));
        String dsId = params.get("dsId", "");
        // Both schema generators get the same dsNode and the same dsId, which defaults to "" when
        // the request has none.
        String inSchema = RDSUtil.genInputSchema(dsId, sql, dsNode);
        String outSchema = RDSUtil.genOutputSchema(dsId, sql, dsNode);
        ResponseObject ro = ResponseObject.newOkResponse();
        // tableName is read from dsNode after the generators run; since it is not put there above,
        // it is null unless a generator stores it.
        ro.put("tableName", dsNode.getString("tableName"));
        // Feature.OrderedField keeps property order when the generated schema text is parsed, so
        // clients see fields in the order they were generated.
        ro.put("inSchema", JSON.parseObject(inSchema, Feature.OrderedField));
        ro.put("outSchema", JSON.parseObject(outSchema, Feature.OrderedField));
        return ro.toString();
    }

    private CCModel connector(RequestParams params) {
        String connectorId = params.get("connector", "");
        CCModel connector = CCCache.getInstance().getModel(connectorId);
        // A missing connector and one whose type is not "jdbc" raise the same CCException, so the
        // handlers above can use the model without a null check.
        if (connector == null || !"jdbc".equals(connector.getType())) {
            throw new CCException("连接器[" + connectorId + "]不存在");
        }
        return connector;
    }

    /**
     * 数据服务树中的字段（输入 schema 的属性）
     */
    public static class RDSField {
        /**
         * id, name, text and title are independent strings; this class derives none of them from
         * another.
         */
        private String id;
        private String name;
        private String text;
        private String title;
        private String originalKey;
        private String source;
        private String defaultVal;
        /**
         * required and isWhere hold flags as strings rather than booleans and start as null.
         */
        private String required;
        private String dataType;
        /**
         * javaType, javaTypeComment and sqlType are stored side by side, and this class does no
         * conversion between them.
         */
        private String javaType;
        private String javaTypeComment;
        private String sqlType;
        private String isWhere;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getOriginalKey() {
            return originalKey;
        }

        public void setOriginalKey(String originalKey) {
            this.originalKey = originalKey;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getDefaultVal() {
            return defaultVal;
        }

        public void setDefaultVal(String defaultVal) {
            this.defaultVal = defaultVal;
        }

        public String getRequired() {
            return required;
        }

        public void setRequired(String required) {
            this.required = required;
        }

        public String getDataType() {
            return dataType;
        }

        public void setDataType(String dataType) {
            this.dataType = dataType;
        }

        public String getJavaType() {
            return javaType;
        }

        public void setJavaType(String javaType) {
            this.javaType = javaType;
        }

        public String getJavaTypeComment() {
            return javaTypeComment;
        }

        public void setJavaTypeComment(String javaTypeComment) {
            this.javaTypeComment = javaTypeComment;
        }

        public String getSqlType() {
            return sqlType;
        }

        public void setSqlType(String sqlType) {
            this.sqlType = sqlType;
        }

        public String getIsWhere() {
            return isWhere;
        }

        public void setIsWhere(String isWhere) {
            this.isWhere = isWhere;
        }
    }
}
