package com.evvalio.apps.coe.pal.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.host.Host;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.i18n.I18nRes;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PAL batch import, through the host as the browser calls it. */
class BatchJobsTest {
    static final String APP = "com.evvalio.apps.coe.pal.batch";

    /** an uploaded process list (the upload folder of the batch app's tmp repository) with the given header */
    static void upload(String fileValue, String fileName, String... titles) throws Exception {
        start();
        DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(APP, "tmp"), APP, "upload", fileValue, fileName);
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(dc.getFilePath()))) {
            XSSFRow row = wb.createSheet(I18nRes.findValue("com.evvalio.apps.coe.pal", "process") + "清单").createRow(0);
            for (int i = 0; i < titles.length; i++) {
                row.createCell(i).setCellValue(titles[i]);
            }
            wb.write(out);
        }
    }

    static JSONObject check(String fileValue, String fileName) {
        return JSON.parseObject(cmd(APP + "_create_process_data_check", "wsId", "ws-batch", "teamId", "", "type", "processList",
                "fileValue", fileValue, "fileName", fileName, "methodCategory", "process"));
    }

    /** the process list template opens with the fixed titles that the check of an upload requires */
    @Test
    void processListTemplateStartsWithTheFixedTitles() throws Exception {
        JSONObject ro = JSON.parseObject(cmd(APP + "_create_download_template", "type", "processList", "wsId", "ws-batch",
                "versionIds", "", "methodCategory", "process"));
        assertEquals("ok", ro.getString("result"), ro.toJSONString());
        String sheetName = I18nRes.findValue("com.evvalio.apps.coe.pal", "process") + "清单";
        File dir = new File(Host.dataDir(), "dc/" + APP + "/tmp/template");
        File template;
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            template = files.filter(f -> f.toString().endsWith("清单模板.xlsx")).findFirst().orElseThrow().toFile();
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(template)) {
            XSSFRow titles = wb.getSheet(sheetName).getRow(0);
            assertEquals("名称", titles.getCell(0).getStringCellValue());
            assertEquals("上级名称", titles.getCell(1).getStringCellValue());
            assertEquals("文件类型", titles.getCell(2).getStringCellValue());
        }
    }

    @Test
    void processListWithWrongFixedTitlesIsRefusedNamingThem() throws Exception {
        upload("batch-1", "清单.xlsx", "名称", "上级", "文件类型");
        JSONObject ro = check("batch-1", "清单.xlsx");
        assertEquals("error", ro.getString("result"));
        assertTrue(ro.getString("msg").contains("不符合要求的属性标题范围：上级"), ro.getString("msg"));
    }

    @Test
    void missingUploadIsReported() {
        JSONObject ro = check("batch-none", "清单.xlsx");
        assertEquals("上传文件不存在", ro.getString("msg"));
    }
}
