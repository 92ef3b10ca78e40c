// Stand-in for the platform: the stored BPMN definition of a process definition. The designer JSON is kept
// in <processDefId>.json (current) and <processDefId>_<n>.json (history n) in BPMNFileUtil's folder.
package com.evvalio.bpms.bpmn.modeler.io.helper;

import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.util.BPMNFileUtil;
import com.evvalio.exception.BPMNDefException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class BPMNFile {
    private final String appId;
    private final String processDefId;

    private BPMNFile(String appId, String processDefId) {
        this.appId = appId;
        this.processDefId = processDefId;
    }

    public static BPMNFile getInstance(String appId, String processDefId) {
        return new BPMNFile(appId, processDefId);
    }

    public File getFile(int ver, String postfix) {
        String name = processDefId + (ver == 0 ? "" : "_" + ver) + postfix;
        return new File(BPMNFileUtil.getBPMNFileRealpath(appId, processDefId), name);
    }

    /** the definition of version ver (0 the current one); op is the designer's operation and is not needed here */
    public Definitions parseBPMN(String op, int ver) throws BPMNDefException {
        File file = getFile(ver, ".json");
        if (!file.isFile()) {
            throw new BPMNDefException("流程定义文件不存在:" + file.getName());
        }
        try {
            return new Definitions(JSONObject.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            throw new BPMNDefException("流程定义文件无法读取:" + e.getMessage());
        }
    }

    public void write(int ver, String postfix, String content) throws BPMNDefException {
        File file = getFile(ver, postfix);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new BPMNDefException("流程定义文件无法写入:" + e.getMessage());
        }
    }
}
