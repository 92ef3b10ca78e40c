/*
 * Table and column names for export records, used by ProcessListExportDao to build its SQL.
 * ALL_FIELD_JOIN joins all nine columns with commas in declaration order, for inserts and plain
 * selects.
 */
package com.evvalio.apps.coe.pal.processlist.constant.db;

public interface ProcessListExportDbConst {

    /**表名*/
    String TABLE_NAME = "APP_ACT_COE_PAL_PRL_EXPORT";
    /**流水id*/
    String ID = "ID";
    /** 工作空间wsId */
    String WSID = "WSID";
    /**导出状态0-导出中 1-导出完成 2-发生错误*/
    String STATUE = "STATUS";
    /**导出进度*/
    String PROGRESS = "PROGRESS";
    /**导出错误信息*/
    String ERRINFO = "ERRINFO";
    /**用户id*/
    String USERID = "USERID";
    /**导出文件名*/
    String FILENAME = "FILENAME";
    /**生成时间*/
    String CREATETIME = "CREATETIME";
    /**更新时间*/
    String UPDATETIME = "UPDATETIME";

    /**用以Insert或普通查询的单表全字段联接*/
    String ALL_FIELD_JOIN = ID + "," + WSID +
            "," + STATUE +
            "," + PROGRESS +
            "," + ERRINFO +
            "," + USERID +
            "," + FILENAME +
            "," + CREATETIME +
            "," + UPDATETIME;
}
