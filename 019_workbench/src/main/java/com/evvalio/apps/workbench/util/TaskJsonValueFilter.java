/*
 * Rewrites task property values as fastjson serializes them, so each property reaches the JSON
 * already formatted and translated. process picks a branch by value type first and property name
 * second, and a value that matches no branch passes through unchanged. A group-id-to-name map is
 * built from the process definition cache on first use and kept for the life of the filter
 * instance. The static findValues loads an app's i18n resources on demand and returns one key's
 * per-language map, which the private lookups build on.
 */
package com.evvalio.apps.workbench.util;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.portal.navigation.util.NavigationUtil;
import com.evvalio.bpms.server.AWSServer;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 替换带有[]多语系标签的符合字段
 *
 *
 */
public class TaskJsonValueFilter implements ValueFilter {
    /**
     * Null until first needed; once built it is never refreshed, so groups first seen later come
     * out as their raw id.
     */
    private Map<String, String> pgid2name = null;

    /**
     * When several definitions share a group id, the last one visited wins; a definition whose
     * name lookup throws is printed and skipped.
     */
    private void initGroupIdToName() {
        if (pgid2name == null) {
            pgid2name = new HashMap<String, String>();
            Iterator<ProcessDefinition> iterator = ((ProcessDefCache) ProcessDefCache.getInstance()).iterator();
            while (iterator.hasNext()) {
                ProcessDefinition pd = iterator.next();
                try {
                    pgid2name.put(pd.getProcessGroupId(), pd.getProcessGroupNameI18N());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String getNameByGroupId(Object object, String groupId) {
        initGroupIdToName();
        String name = pgid2name.get(groupId);

        return (name == null) ? groupId : name;
    }

    /**
     * fastjson calls this for each property of each serialized bean and passes the bean as object;
     * the returned value replaces the property's value in the output.
     */
    @Override
    public Object process(Object object, String propertyName, Object propertyValue) {
        if (propertyValue == null) {
            return "";
        }
        // Type is tested before names, so any Timestamp property becomes 'formatted|alias', or an
        // empty string if formatting throws.
        if (propertyValue instanceof Timestamp) {
            try {
                Timestamp timeStamp = (Timestamp) propertyValue;
                String timeString = UtilDate.datetimeFormat(timeStamp);
                String aliasDate = UtilDate.getAliasDate(timeStamp);
                return timeString + "|" + aliasDate;
            } catch (Exception e) {
                return "";
            }
        }
        if ("owner".equals(propertyName)) {

            String owner = SDK.getORGAPI().getUserNames(propertyValue.toString());
            // An empty name lookup falls back to the id, so owner u1 with no name yields u1|u1.
            owner = owner.length() > 0 ? owner : propertyValue.toString();
            return propertyValue.toString() + "|" + owner;
        } else if ("delegateUser".equals(propertyName)) {
            String val = propertyValue.toString();
            if (val.startsWith("##")) {
                return "";
            } else {
                return propertyValue.toString();
            }
        } else if ("title".equals(propertyName) || "newTitle".equals(propertyName)) {
            // Only '<' is escaped, so 'Pay <A>' becomes 'Pay &lt;A>'; the activity-name pass below
            // needs a TaskInstance bean, since processDefId stays null otherwise.
            String title = propertyValue.toString().replaceAll("<", "&lt;");
            String processDefId = null;
            if (object instanceof TaskInstance) {
                TaskInstance taskInst = (TaskInstance) object;
                processDefId = taskInst.getProcessDefId();
            }
            return findValueByProcessTitle(I18nRes.getUserLanguage(), title, processDefId);
        } else if ("IOBD".equals(propertyName) || "IOR".equals(propertyName) || "IOS".equals(propertyName) || "IOC".equals(propertyName)) {
            return I18nRes.findValue("com.evvalio.apps.addons.iox", propertyValue.toString());
        } else if ("processGroupId".equals(propertyName)) {
            return getNameByGroupId(object, propertyValue.toString());
        } else
            return propertyValue;
    }

    /**
     * Replacements run in turn over the whole title: each comma-separated key from the _bpm.portal
     * property processTitleI18NKeys is swapped for its text in lang, then each parenthesized
     * activity name is swapped for its localized name.
     */
    private static String findValueByProcessTitle(String lang, String title, String processDefId) {
        List<String> keys = new ArrayList<>();
        String processTitleKeys = SDK.getAppAPI().getProperty("_bpm.portal", "processTitleI18NKeys");
        if (UtilString.isNotEmpty(processTitleKeys)) {
            keys = new UtilString(processTitleKeys).split(",");
            for (String key : keys) {
                String sI18n = I18nRes.findValue("_bpm.portal", lang, key);
                title = title.replace(key, sI18n);
            }
        }

        if (UtilString.isNotEmpty(processDefId)) {

            ProcessDefinition model = ProcessDefCache.getInstance().getModel(processDefId);

            if (model != null) {
                for (ActivityModel activityModel : model.getTasks().values()) {
                    String value = activityModel.getNameI18N();
                    // Example: activity Approve localized as Review turns 'Leave (Approve)' into
                    // 'Leave (Review)'; a bare Approve outside parentheses stays as it is.
                    title = title.replace("(" + activityModel.getName() + ")", "(" + value + ")");
                }
            }
        }
        // The caller already escaped '<', so this pass only catches a '<' brought in by the
        // localized texts.
        title = title.replaceAll("<", "&lt;");
        return title;
    }

    /**
     * 获取key对应的Map<language, value>
     *
     * @param appId
     * @param key
     * @return
     */
    public static Map findValues(String appId, String key) {
        // Resources load only when none are counted for the app, the server's service is ready and
        // the app is ACTIVE; otherwise the lookup reads whatever is already loaded.
        String v = "";
        if (I18nRes.getResourceCountByApp(appId) == 0) {
            AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
            if (appContext != null) {
                if (AWSServer.getInstance().isServiceReady() && appContext.getRuntimeState().equals("ACTIVE")) {
                    I18nRes.loadInstancesByApp(appContext);
                }
            }
        }
        return (Map) I18nRes.getResourceMapByApp(appId).get(key);
    }

    private Map<String, String> findValues(String appId, String metaType, String id) {
        String key = metaType + id;
        Map<String, String> bundleMaps = findValues(appId, key);
        // The JSON round trip copies the bundle into a String-to-String map with each value in
        // string form; a null parse result is passed on as null.
        JSONObject values = JSONObject.parseObject(JSON.toJSONString(bundleMaps));
        if (values == null) {
            return null;
        } else {
            Map<String, String> map = new HashMap<String, String>();
            for (String s : values.keySet()) {
                map.put(s, values.getString(s));
            }
            return map;
        }
    }

    private String findValue(String appId, String metaType, String id, String lang, String originalVal) {
        Map<String, String> res = findValues(appId, metaType, id);
        // A language present with empty text falls back to the app lookup of the original value; a
        // missing language uses NavigationUtil for NAV_NAME_ keys and the app lookup otherwise.
        if (res != null && res.containsKey(lang)) {
            String s = res.get(lang);
            if (UtilString.isEmpty(s)) {
                return I18nRes.findValue(appId, originalVal);
            } else {
                return s;
            }
        } else {
            if (metaType.equals("NAV_NAME_")) {
                return NavigationUtil.getLangName(lang, originalVal);
            }
            return I18nRes.findValue(appId, originalVal);
        }
    }
}
