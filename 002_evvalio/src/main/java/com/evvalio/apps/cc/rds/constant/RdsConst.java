/*
 * Constants for a database connector app: its app ID, the operation values select, update, insert,
 * updateOrInsert and delete, and the map keys for the chosen operation, SQL text, field-mapping
 * collection, prepared-statement parameters, non-select result and paging.
 */
package com.evvalio.apps.cc.rds.constant;

import com.evvalio.bpms.cc.constant.DSConst;

/**
 * Extending DSConst makes its constants reachable through RdsConst as well.
 */
public interface RdsConst extends DSConst {
    /**
     *  应用ID
     */
    String APP_RDS = "com.evvalio.apps.cc.connector.rds";
    /**
     * 操作选择  查询
     */
    String OP_SELECT = "select";
    /**
     * 操作选择  更新操作
     */
    String OP_UPDATE = "update";
    /**
     * 操作选择  插入操作
     */
    String OP_INSERT = "insert";
    /**
     * 操作选择 先更新后插入
     */
    String OP_UPDATEORINSERT = "updateOrInsert";
    /**
     * 操作选择  删除操作
     */
    String OP_DELETE = "delete";
    /**
     * 操作选择
     */
    String OPTYPE = "optype";
    /**
     * sql内容
     */
    String SQL = "sql";
    /**
     * 左树的字段映射配置集合
     */
    String COLLECTION = "collection";
    /**
     * sql预编译方式参数
     */
    String Parameters = "parameters";
    /**
     *结果字段，非Select，其他操作输出结果
     */
    String Result = "result";
    /**
     * 分页总页数
     */
    String PAGE_COUNT = "pageCount";
    /**
     * 页码查询
     */
    String PAGE_INDEX = "pageIndex";
    /**
     * 每页的数量
     */
    String ROW_COUNT = "rowCount";

}
