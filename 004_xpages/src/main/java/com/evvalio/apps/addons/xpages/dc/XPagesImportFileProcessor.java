/*
 * Validates an uploaded xpages template before import and serves stored template files for
 * download. uploadReady reads the whole upload as UTF-8 text and rejects empty bodies. It then
 * checks that six required keys are present and rejects the file if any cached template already
 * has its id or its name, reporting each failure through the DCContext message. On acceptance it
 * attaches the template info built by returnTemplateInfo, with contentWindow Base64-encoded.
 * downloadContent maps the context's file value to a template file and opens it.
 */
package com.evvalio.apps.addons.xpages.dc;

import com.evvalio.apps.addons.xpages.cache.XPagesTemplateCache;
import com.evvalio.apps.addons.xpages.model.XPagesTemplateModel;
import com.evvalio.apps.addons.xpages.util.XPagesDataUtils;
import com.evvalio.apps.addons.xpages.util.XPagesFileUtils;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class XPagesImportFileProcessor extends AbstFileProcessor {

    @Override
    public boolean uploadReady(Map<String, Object> param) {
        DCContext context = (DCContext) param.get("DCContext");
        InputStream in = (InputStream) param.get("data");
        // The stream is drained fully into memory first, so the whole template must fit in memory.
        // Read failures become an AWSException.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            UtilIO.copy(in, bos);
        } catch (Exception e) {
            throw new AWSException("读取大文本字段发生错误", e);
        }
        String content = "";
        try {
            content = new String(bos.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //默认utf8编码打开，如果异常，不传参数
            e.printStackTrace();
            content = new String(bos.toByteArray());
        }
        //判断模板是否为空
        if (UtilString.isEmpty(content)) {
            context.setDCMessage("error", "导入有误，空模板不允许导入");
            return false;
        } else if (content.equals("{}")) {
            context.setDCMessage("error", "导入有误，空模板不允许导入");
            return false;
        } else {
            // Keys are checked in a fixed order and only the first missing one is reported. A body
            // that is not JSON makes the parser throw instead of returning false.
            JSONObject obj = JSONObject.parseObject(content);
            if (obj.get("id") == null) {
                context.setDCMessage("error", "导入有误，模板中不含有\"id\" ");
                return false;
            }
            if (obj.get("categoryName") == null) {
                context.setDCMessage("error", "导入有误，模板中不含有\"categoryName\" ");
                return false;
            }
            if (obj.get("name") == null) {
                context.setDCMessage("error", "导入有误，模板中不含有\"name\" ");
                return false;
            }
            if (obj.get("createUser") == null) {
                context.setDCMessage("error", "导入有误，模板中不含有\"createUser\" ");
                return false;
            }
            if (obj.get("createTime") == null) {
                context.setDCMessage("error", "导入有误，模板中不含\"createTime\" ");
                return false;
            }
            if (obj.get("contentWindow") == null) {
                context.setDCMessage("error", "导入有误，模板中不含有\"contentWindow\" ");
                return false;
            }
            String id = obj.get("id").toString();
            String name = obj.get("name").toString();
            //判断模板是否已存在
            List<XPagesTemplateModel> listT = XPagesTemplateCache.loadAllTemplate();
            //判断模板id是否存在
            boolean existFlagForId = false;
            // Id is checked before name, so a file that clashes on both reports only the id clash.
            for (XPagesTemplateModel each : listT) {
                if (each != null && each.getId().equals(id)) {
                    existFlagForId = true;
                    break;
                }
            }
            if (existFlagForId) {
                //模板已存在
                context.setDCMessage("error", "模板" + name + "[" + id + "]已存在，无法导入");
                return false;
            }
            //判断模板名称是否存在
            boolean existFlag = false;
            for (XPagesTemplateModel each : listT) {
                if (each != null && each.getName().equals(name)) {
                    existFlag = true;
                    break;
                }
            }
            if (existFlag) {
                //模板已存在
                context.setDCMessage("error", "模板[" + name + "]已存在，无法导入");
                return false;
            } else {
                context.setDCMessage("ok", "");
                // Only this accepted path sets an ok message and attaches templateInfo, which
                // callers read from the DC message.
                JSONObject json = returnTemplateInfo(content);
                context.getDCMessage().addAttr("templateInfo", json);
                return true;
            }
        }
    }

    /**
     * Builds the result from the template model, then replaces contentWindow with the Base64 of
     * its JSON-array text in UTF-8. For example, a contentWindow of [] becomes the two bytes '['
     * and ']', which encode to "W10=". Empty content yields an empty object.
     */
    public JSONObject returnTemplateInfo(String content) {
        if (!UtilString.isEmpty(content)) {
            XPagesTemplateModel tModel = XPagesFileUtils.getXPagesTemplateModel(content);
            JSONObject json = XPagesDataUtils.template2JSON(tModel);
            JSONObject contentObj = JSONObject.parseObject(content);
            String cwStrs = UtilJson.optString(contentObj, "contentWindow");
            // Parsing and re-serializing normalizes the array's text before it is encoded.
            JSONArray cwArr = JSONArray.parseArray(cwStrs);
            String info = cwArr.toString();
            try {
                info = new String(Base64.encode(info.getBytes("utf-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            json.put("contentWindow", info);
            return json;
        }
        return new JSONObject();
    }

    @Override
    public void uploadSuccess(Map<String, Object> param) {
    }

    @Override
    public InputStream downloadContent(Map<String, Object> param) throws Exception {
        DCContext context = (DCContext) param.get("DCContext");
        String templateId = context.getFileValue();
        File file = XPagesFileUtils.getFileByTemplate(templateId);
        // Returns null rather than throwing when no file exists for the template. Otherwise the
        // caller gets an open stream and must close it.
        if (file.exists()) {
            return new FileInputStream(file);
        } else {
            return null;
        }
    }
}
