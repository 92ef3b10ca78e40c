package com.evvalio.apps.coe.pal.datamigration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.bpms.util.UUIDGener;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.sql;
import static com.evvalio.host.HostTestSupport.start;
import static com.evvalio.host.HostTestSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PAL data migration, through the host as the browser calls it. */
class DataMigrationJobsTest {
    static final String APP = "com.evvalio.apps.coe.pal.datamigration";

    /** an import into a disabled workspace stops; its log row and log file say why, and the log query shows them */
    @Test
    void versionNumberImportIntoADisabledWorkspaceStopsAndLogsWhy() {
        if ("0".equals(sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_WORKSPACE WHERE ID='ws-dm-off'"))) {
            update("INSERT INTO APP_ACT_COE_PAL_WORKSPACE (ID, WSNAME, WSSTATE) VALUES ('ws-dm-off', '停用资产库', 1)");
        }
        JSONObject ro = JSON.parseObject(cmd(APP + "_version_no_import", "wsId", "ws-dm-off", "groupValue", "upfile",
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

    /** a process whose model holds one shape s1 (the shape that the rich text belongs to) */
    static String processWithShape() {
        start();
        String id = UUIDGener.getUUID();
        update("INSERT INTO APP_ACT_COE_PAL_REPOSITORY (ID, WSID, PLNAME, PLPARENTID, PLCATEGORY, PLMETHODID, PLVERSIONID, CREATEUSER, CREATEDATE, MODIFYUSER, MODIFYDATE) "
                + "VALUES (?, ?, '制度', 'process', 'process', 'process.epc', ?, 'admin', CURRENT_TIMESTAMP, 'admin', CURRENT_TIMESTAMP)",
                id, UUIDGener.getUUID(), UUIDGener.getUUID());
        PALRepositoryCache.getCache().reload();
        BaseModel model = CoeDesignerUtil.createModel(id, 0);
        JSONObject definition = JSON.parseObject(model.getDefinition());
        definition.getJSONObject("elements").put("s1", new JSONObject().fluentPut("id", "s1").fluentPut("name", "regulation").fluentPut("text", "制度")
                .fluentPut("props", new JSONObject().fluentPut("x", 100).fluentPut("y", 100).fluentPut("w", 100).fluentPut("h", 70).fluentPut("zindex", 1)));
        model.setDefinition(definition.toString());
        CoeDesignerAPIManager.getInstance().storeDefinition(model);
        return id;
    }

    static List<String> textsUnder(String id, String shapeId) {
        JSONObject elements = JSON.parseObject(CoeDesignerAPIManager.getInstance().getDefinition(id, 0).getDefinition()).getJSONObject("elements");
        List<String> texts = new ArrayList<>();
        for (String key : elements.keySet()) {
            if (shapeId.equals(elements.getJSONObject(key).getString("parent"))) {
                texts.add(elements.getJSONObject(key).getString("text"));
            }
        }
        Collections.sort(texts);
        return texts;
    }

    /** the rich text of a shape is kept, and its paragraphs become the shape's content shapes; a new text replaces them */
    @Test
    void richTextOfAShapeBecomesItsContentShapes() {
        String id = processWithShape();
        assertTrue(cmd("com.evvalio.apps.coe.pal.saveRichtext", "content", "<p>第一条 总则</p><p><b>第二条</b> 范围</p>", "pluuid", id, "shapId", "s1")
                .contains("\"result\":\"ok\""));
        assertEquals(Arrays.asList("第一条 总则", "第二条 范围"), textsUnder(id, "s1"));
        assertTrue(cmd("com.evvalio.apps.coe.pal.getRichtext", "pluuid", id, "shapId", "s1").contains("<p>第一条 总则</p>"));

        cmd("com.evvalio.apps.coe.pal.saveRichtext", "content", "<p>第三条 附则</p>", "pluuid", id, "shapId", "s1");
        assertEquals(Arrays.asList("第三条 附则"), textsUnder(id, "s1"));
    }
}
