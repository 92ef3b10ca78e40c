/*
 * Converts a docx into text shapes on a diagram element map. readLines flattens the document into
 * one line per non-empty paragraph or table row. rewritContent then, in mode 0, removes the
 * anchor's existing children. It stacks one shape per line, each 50 units below the last, and
 * gives each new shape a z-index above every existing one. The element map passed in is changed in
 * place and also returned.
 */
package com.evvalio.apps.coe.pal.datamigration.util.readword;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 将Word(docx)逐行读取为图形：每个非空段落、每个表格行为一个文本形状，依次排在定位形状（制度形状）下方，
 * 形状的parent为定位形状；无定位形状时从画布左上角开始排列
 */
public class WordUtilXWPF {

    /**
     * Each line moves the next shape down by SHAPE_H + SHAPE_GAP, that is 50 units.
     */
    private static final int SHAPE_W = 600;
    private static final int SHAPE_H = 40;
    private static final int SHAPE_GAP = 10;

    /**
     * @param elements 图的元素
     * @param file Word(docx)内容
     * @param name 文件名称（记入日志）
     * @param firstNode 定位形状，可为null或空对象
     * @param plid 模型ID（记入日志）
     * @param mode 0：先移除定位形状下已有的内容形状再写入；1：追加写入
     * @return 写入后的元素
     */
    public JSONObject rewritContent(UserContext uc, JSONObject elements, InputStream file, String name, JSONObject firstNode, String plid, int mode) {
        // A null map is replaced, so the return value is never null.
        if (elements == null) {
            elements = new JSONObject();
        }
        // With no file, the map is returned without change, and no existing children are removed.
        if (file == null) {
            return elements;
        }
        List<String> lines = readLines(file);
        // A read failure is checked before any removal, so the model keeps its old content.
        if (lines == null) {
            SDK.getLogAPI().consoleInfo("[Word导入]文件[" + name + "]读取失败，模型[" + plid + "]未修改");
            return elements;
        }
        // A firstNode with no id acts like no anchor: nothing is removed and the shapes get an
        // empty parent.
        String anchorId = firstNode == null ? null : firstNode.getString("id");
        JSONObject anchorProps = firstNode == null ? null : firstNode.getJSONObject("props");
        // Only mode 0 removes anything, and any other value appends. The removal goes through the
        // iterator so that the map can change during the loop.
        if (mode == 0 && anchorId != null) {
            for (Iterator<String> it = elements.keySet().iterator(); it.hasNext(); ) {
                JSONObject shape = elements.getJSONObject(it.next());
                // Removes only direct children of the anchor. Grandchildren and the anchor itself
                // remain.
                if (shape != null && anchorId.equals(shape.getString("parent"))) {
                    it.remove();
                }
            }
        }
        // For example, an anchor at x=200, y=100, h=60 puts the first shape at (200, 170) and the
        // next at (200, 220). With no props, shapes start at (100, 100).
        int x = anchorProps == null ? 100 : anchorProps.getIntValue("x");
        int y = anchorProps == null ? 100 : anchorProps.getIntValue("y") + anchorProps.getIntValue("h") + SHAPE_GAP;
        // New shapes stack above all existing ones. For example, if the highest z-index is 7, the
        // new shapes get 8, 9, and so on.
        int zindex = maxZIndex(elements) + 1;
        for (String line : lines) {
            JSONObject shape = new JSONObject();
            String id = UUIDGener.getObjectId();
            shape.put("id", id);
            shape.put("name", "text");
            shape.put("title", "文本");
            shape.put("category", "basic");
            shape.put("text", line);
            // An empty string, not null, marks a shape without an anchor.
            shape.put("parent", anchorId == null ? "" : anchorId);
            JSONObject props = new JSONObject();
            props.put("x", x);
            props.put("y", y);
            props.put("w", SHAPE_W);
            props.put("h", SHAPE_H);
            props.put("zindex", zindex++);
            props.put("angle", 0);
            shape.put("props", props);
            shape.put("dataAttributes", new ArrayList<>());
            elements.put(id, shape);
            y += SHAPE_H + SHAPE_GAP;
        }
        SDK.getLogAPI().consoleInfo("[Word导入]文件[" + name + "]写入模型[" + plid + "]形状" + lines.size() + "个");
        return elements;
    }

    /**
     * 同rewritContent，Word内容从文件仓库读取
     */
    public JSONObject rewritContent2(UserContext uc, JSONObject elements, DCContext dc, String name, JSONObject firstNode, String plid, int mode,
                                     String groupValue, String fileValue, String fileName) {
        // Reads the stored file through the DC API and passes the stream on with the same anchor,
        // mode and log values. The other parameters do not change the result.
        return rewritContent(uc, elements, SDK.getDCAPI().read(dc), name, firstNode, plid, mode);
    }

    /** 文档中依次的非空段落文本，表格每行的单元格文本以空格连接 */
    private List<String> readLines(InputStream file) {
        // A null result means the read failed. An empty list means the document had no text, which
        // still logs zero shapes written.
        List<String> lines = new ArrayList<>();
        try (XWPFDocument doc = new XWPFDocument(file)) {
            for (IBodyElement element : doc.getBodyElements()) {
                if (element instanceof XWPFParagraph) {
                    String text = ((XWPFParagraph) element).getText().trim();
                    if (!text.isEmpty()) {
                        lines.add(text);
                    }
                } else if (element instanceof XWPFTable) {
                    for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
                        List<String> cells = new ArrayList<>();
                        for (XWPFTableCell cell : row.getTableCells()) {
                            cells.add(cell.getText().trim());
                        }
                        // Cells are trimmed and then joined with single spaces, so empty cells
                        // leave double spaces. For example, "a", "", "b" becomes "a  b".
                        String text = String.join(" ", cells).trim();
                        if (!text.isEmpty()) {
                            lines.add(text);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return lines;
    }

    /**
     * Shapes without props or without a z-index count as 0, so an empty map makes new shapes start
     * at 1.
     */
    private int maxZIndex(JSONObject elements) {
        int max = 0;
        for (String key : elements.keySet()) {
            JSONObject shape = elements.getJSONObject(key);
            JSONObject props = shape == null ? null : shape.getJSONObject("props");
            if (props != null && props.getIntValue("zindex") > max) {
                max = props.getIntValue("zindex");
            }
        }
        return max;
    }
}
