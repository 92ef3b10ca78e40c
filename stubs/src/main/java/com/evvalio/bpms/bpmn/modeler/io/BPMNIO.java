// Stand-in for the platform: the BPMN modeler's reading, checking and saving of process definitions. The
// designer JSON is stored through BPMNFile; a saved new definition is added to ProcessDefCache.
package com.evvalio.bpms.bpmn.modeler.io;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.helper.BPMNFile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.BPMNDefException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

public class BPMNIO {

    /**
     * Checks the designer JSON: it must be a JSON object whose "elements" is an object, and each linker's
     * from/to must name an element. Answers {"result":"success"} or {"result":"error","list":[...]}.
     */
    public static String validateBPMNFile(UserContext uc, String appId, String processDefId, String define) throws BPMNDefException {
        JSONObject json;
        try {
            json = JSONObject.parseObject(define);
        } catch (RuntimeException e) {
            throw new BPMNDefException("流程定义不是合法的JSON:" + e.getMessage());
        }
        if (json == null || !(json.get("elements") instanceof JSONObject)) {
            throw new BPMNDefException("流程定义缺少elements");
        }
        JSONObject elements = json.getJSONObject("elements");
        JSONArray list = new JSONArray();
        for (String key : elements.keySet()) {
            JSONObject element = elements.getJSONObject(key);
            if ("linker".equals(element.getString("name"))) {
                for (String end : new String[] { "from", "to" }) {
                    JSONObject point = element.getJSONObject(end);
                    String id = point == null ? null : point.getString("id");
                    if (id != null && !id.isEmpty() && !elements.containsKey(id)) {
                        list.add("连线[" + key + "]的" + end + "图形[" + id + "]不存在");
                    }
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("result", list.isEmpty() ? "success" : "error");
        result.put("list", list);
        return result.toJSONString();
    }

    /**
     * Saves the designer JSON and draw of the definition. An empty id or isNew makes a new definition;
     * op "newversion|versionId|n" makes it version n+1 of that process. Answers {"result":"success","processDefId":...}.
     */
    public static String saveJsonToBPMNFile(UserContext uc, String appId, String processDefId, String op, String definition, boolean isNew, String draw) throws BPMNDefException {
        ProcessDefCache cache = ProcessDefCache.getInstance();
        ProcessDefinition model = cache.get(processDefId);
        if (model == null || isNew) {
            String id = processDefId == null || processDefId.isEmpty() ? UUID.randomUUID().toString() : processDefId;
            String versionId = UUID.randomUUID().toString();
            int versionNo = 1;
            if (op != null && op.startsWith("newversion|")) {
                String[] parts = op.split("\\|");
                versionId = parts[1];
                versionNo = parts.length > 2 ? Integer.parseInt(parts[2]) + 1 : 1;
            }
            JSONObject json = JSONObject.parseObject(definition);
            String name = json == null ? "" : json.getString("title");
            model = new ProcessDefinition(id, appId, name, versionId, versionNo, uc == null ? "" : uc.getUID());
            cache.put(model);
        } else {
            model.touch(uc == null ? "" : uc.getUID());
        }
        BPMNFile file = BPMNFile.getInstance(appId, model.getId());
        file.write(0, ".json", definition);
        // each save is kept as the next history version <id>_<n>, which the designer's history lists and restores
        int history = 1;
        while (file.getFile(history, ".json").isFile()) {
            history++;
        }
        file.write(history, ".json", definition);
        if (draw != null && !draw.isEmpty()) {
            file.write(0, ".draw", draw);
        }
        JSONObject result = new JSONObject();
        result.put("result", "success");
        result.put("processDefId", model.getId());
        return result.toJSONString();
    }

    public static JSONObject getBPMNDesignerJSONObject2(UserContext uc, String appId, String processDefId) {
        try {
            return BPMNFile.getInstance(appId, processDefId).parseBPMN(null, 0).getJson();
        } catch (BPMNDefException e) {
            return new JSONObject();
        }
    }

    /** the definition's picture <id>.png as Base64, or "" when there is none */
    public static String getBPMNImage(String appId, String processDefId) {
        File png = BPMNFile.getInstance(appId, processDefId).getFile(0, ".png");
        if (!png.isFile()) {
            return "";
        }
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(png.toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    /** the picture as a data URL, or "" when there is none */
    public static String getBPMNDiagramUrl(String appId, String processDefId, int type, String sid, int ver) {
        String image = getBPMNImage(appId, processDefId);
        return image.isEmpty() ? "" : "data:image/png;base64," + image;
    }

    /** the small picture <id>_small.png (200 wide) scaled from <id>.png, when that exists */
    public static void generateBPMNImageThumbnail(String appId, String processDefId) {
        BPMNFile file = BPMNFile.getInstance(appId, processDefId);
        try {
            java.awt.image.BufferedImage img = file.getFile(0, ".png").isFile() ? javax.imageio.ImageIO.read(file.getFile(0, ".png")) : null;
            if (img == null) {
                return;
            }
            int w = 200;
            int h = Math.max(1, img.getHeight() * w / Math.max(1, img.getWidth()));
            java.awt.image.BufferedImage small = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = small.createGraphics();
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            javax.imageio.ImageIO.write(small, "png", file.getFile(0, "_small.png"));
        } catch (IOException e) {
            // the thumbnail stays as it was
        }
    }

    /** the definition's small picture <id>_small.png as Base64, or "" when there is none */
    public static String getBPMNImageThumbnail(String appId, String processDefId) {
        File png = BPMNFile.getInstance(appId, processDefId).getFile(0, "_small.png");
        if (!png.isFile()) {
            return "";
        }
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(png.toPath()));
        } catch (IOException e) {
            return "";
        }
    }
}
