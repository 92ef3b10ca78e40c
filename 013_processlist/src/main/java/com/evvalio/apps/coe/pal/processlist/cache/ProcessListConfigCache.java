/*
 * Holds the process list configuration for each workspace, stored as one JSON object in the text
 * of a config element in the app's manifest.xml, with one top-level entry per workspace. load
 * parses that JSON and caches one model per workspace under its wsId. update reads the same JSON,
 * replaces the entry for the given workspace, rewrites the manifest file and then replaces the
 * cache entry. getConfigJson and updateMmanifest open the same manifest path and parse it with
 * external entities and external DTD loading turned off.
 */
package com.evvalio.apps.coe.pal.processlist.cache;

import static com.evvalio.apps.coe.pal.processlist.constant.ProcessListConstant.PROCESSLIST;

import com.evvalio.apps.coe.pal.processlist.model.ProcessListConfigModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ProcessListConfigCache extends Cache<String, ProcessListConfigModel> {

    public ProcessListConfigCache(CachePluginProfile configuration) {
        super(configuration);
    }

    @Override
    protected void load() {
        String json = getConfigJson();

        // getConfigJson gives null when the manifest or its config element is missing or the read
        // fails. In that case nothing is cached and only the count of 0 is logged.
        if (!UtilString.isEmpty(json)) {
            JSONObject configObj = JSONObject.parseObject(json);
            for (Map.Entry<String, Object> entry : configObj.entrySet()) {
                // Each value must itself be a JSON object. The outer key is not read: the cache
                // key comes from the value's wsId field.
                JSONObject obj = (JSONObject) entry.getValue();
                ProcessListConfigModel model = new ProcessListConfigModel();
                model.setWsId(obj.getString("wsId"));
                model.setCustomColumns(obj.getJSONArray("customColumns"));
                model.setCreateUser(obj.getString("createUser"));
                model.setCreateDate((java.sql.Timestamp) obj.getTimestamp("createDate"));
                getCache().put(model.getWsId(), model);
            }
        }

        ConsolePrinter.info("[" + SDK.getAppAPI().getAppContext(PROCESSLIST).getNameI18N() + "]Cache加载流程清单配置对象 [" + getCache().size() + "个]");
    }

    //更新配置数据
    public void update(ProcessListConfigModel config) {
        // The current JSON is re-read so that entries for other workspaces are kept; only the key
        // for config.getWsId() is replaced.
        String json = getConfigJson();
        JSONObject configObj = new JSONObject();
        configObj.put("wsId", config.getWsId());
        configObj.put("customColumns", config.getCustomColumns());
        configObj.put("createUser", config.getCreateUser());
        // The createDate written to the file is the time of this call, formatted as text, not
        // config.getCreateDate(). The cached model keeps its own value.
        configObj.put("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        JSONObject obj = new JSONObject();

        // If there is no existing config, the object starts empty and the file ends up holding
        // only this workspace.
        if (!UtilString.isEmpty(json)) {
            obj = JSONObject.parseObject(json);
        }

        // For example, existing {"a":{...}} with wsId "b" becomes {"a":{...},"b":{...}}, while
        // wsId "a" would replace the entry for "a".
        obj.put(config.getWsId(), configObj);
        updateMmanifest(obj);
        // Any earlier entry for this workspace is dropped, and the passed model object itself is
        // cached.
        getCache().remove(config.getWsId());
        getCache().put(config.getWsId(), config);
    }


    /**
     * 读取应用配置信息
     *
     * @return 配置JSON字符串
     */
    private String getConfigJson() {
        // The path is relative, so it resolves against the process working directory.
        String manifestXml = "../apps/install/" + PROCESSLIST + "/manifest.xml";
        String config = "config";
        File manifestFile = new File(manifestXml);

        if (manifestFile.exists()) {
            try {
                // 读取XML，不解析外部实体
                SAXReader reader = new SAXReader();
                // These features stop the reader from expanding external general or parameter
                // entities and from loading an external DTD.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document doc = reader.read(manifestFile);
                // 获取根结点
                Element root = doc.getRootElement();
                // 准备从根节点开始查找
                Element configEle = root.element(config);

                // root.element only looks at direct children of the root that are named config.
                if (configEle == null) {
                    return null;
                } else {
                    // The element text is returned unparsed; callers parse it as JSON.
                    config = configEle.getText();
                    return config;
                }
            } catch (Exception e) {
                e.printStackTrace();
                SDK.getLogAPI().consoleErr("读取应用配置[" + manifestXml + "]失败");
            }

        }
        // Reached when the file does not exist or when reading threw an exception.
        return null;
    }


    /**
     * 更新应用配置
     *
     * @param obj JSONObject
     */
    private void updateMmanifest(JSONObject obj) {
        String manifestXml = "../apps/install/" + PROCESSLIST + "/manifest.xml";
        String config = "config";
        File manifestFile = new File(manifestXml);
        if (manifestFile.exists()) {
            try {
                // 读取XML，不解析外部实体
                SAXReader reader = new SAXReader();
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document doc = reader.read(manifestFile);
                // 获取根结点
                Element root = doc.getRootElement();
                root.add(new Namespace("processlist", "http://www.w3.org/2001/XMLSchema"));
                // 准备从根节点开始查找
                Element configEle = root.element(config);
                // A processlist:config element is added only when the root has no direct config
                // child.
                if (configEle == null) {
                    configEle = root.addElement("processlist:config");
                }
                // The whole serialized object replaces the element text; nothing is merged here,
                // so obj must already hold every workspace's entry.
                configEle.setText(obj.toString());
                // 创建输出的方式
                try {
                    // Opening the FileOutputStream truncates the manifest before the in-memory
                    // document is written back in full.
                    XMLWriter writer = new XMLWriter(new FileOutputStream(manifestFile));
                    writer.write(doc);
                    writer.close();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
                SDK.getLogAPI().consoleErr("读取应用配置[" + manifestXml + "]失败");
            }

        }
    }


    //静态方法，获取缓存
    public static ProcessListConfigCache getCache() {
        // Returns the instance registered with CacheManager for this class. load and update read
        // and write entries through it.
        return (ProcessListConfigCache) CacheManager.getCache(ProcessListConfigCache.class);
    }
}
