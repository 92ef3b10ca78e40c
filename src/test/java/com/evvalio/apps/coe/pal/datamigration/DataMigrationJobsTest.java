package com.evvalio.apps.coe.pal.datamigration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PAL data migration, through the host as the browser calls it. */
class DataMigrationJobsTest {
    static final String APP = "com.evvalio.apps.coe.pal.datamigration";

    /** an import into a workspace that does not exist stops; its log row and log file say why, and the log query shows them */
    @Test
    void versionNumberImportIntoAMissingWorkspaceStopsAndLogsWhy() {
        JSONObject ro = JSON.parseObject(cmd(APP + "_version_no_import", "wsId", "ws-none", "groupValue", "upfile",
                "fileValue", "vn-1", "fileName", "版本号.xls"));
        assertEquals("error", ro.getString("result"));
        assertEquals("资产库不存在或已停用", ro.getString("msg"));
        String logId = ro.getJSONObject("data").getString("logId");
        assertEquals("2", sql("SELECT RESULTSTATUS FROM APP_ACT_COE_PAL_DATAM_LOG WHERE ID=?", logId));
        assertEquals("[错误]资产库不存在或已停用，导入停止", sql("SELECT MAININFO FROM APP_ACT_COE_PAL_DATAM_LOG WHERE ID=?", logId));

        JSONObject log = JSON.parseObject(cmd(APP + "_version_no_import_log_query", "logId", logId,
                "path", ro.getJSONObject("data").getString("path"), "timer", "t1")).getJSONObject("data");
        assertTrue(log.getString("content").contains("[错误]资产库不存在或已停用，导入停止"), log.getString("content"));
        assertEquals(2, log.getIntValue("resultStatus"));
    }
}
