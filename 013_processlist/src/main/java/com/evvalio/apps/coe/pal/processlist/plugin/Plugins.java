/*
 * Registers the process list app's plugins when the platform asks for them: two caches, two
 * extension entries that attach this app to other apps, one remotely callable service, and one
 * file storage area for exported lists. Each profile is built and appended in turn to a fresh
 * list, which is returned.
 */
package com.evvalio.apps.coe.pal.processlist.plugin;

import com.evvalio.apps.coe.pal.processlist.aslp.GetCountByProcessList;
import com.evvalio.apps.coe.pal.processlist.cache.ExportLogDataCache;
import com.evvalio.apps.coe.pal.processlist.cache.ProcessListConfigCache;
import com.evvalio.apps.coe.pal.processlist.util.ProcessListFileProcessor;
import com.evvalio.apps.coe.pal.processlist.web.PALRepositoryListWeb;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugins implements PluginListener {
    public List<AWSPluginProfile> register(AppContext app) {
        List<AWSPluginProfile> list = new ArrayList();
        list.add(new CachePluginProfile(ProcessListConfigCache.class));
        list.add(new CachePluginProfile(ExportLogDataCache.class));

        String clz = PALRepositoryListWeb.class.getName();
        String name = "流程清单";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("title", name);
        params.put("icon", "");
        params.put("desc", name);
        // The list page is passed by class name under mainClass, so the receiving app gets a
        // string rather than the class.
        params.put("mainClass", clz);
        params.put("deletedClass", "");
        // Sent to the registerExtendsApp service of the com.evvalio.apps.coe.pal app with the
        // params above; icon and deletedClass are left empty.
        AppExtensionProfile extendsApp = new AppExtensionProfile(
                "PAL流程资产库->" + name,
                "aslp://com.evvalio.apps.coe.pal/registerExtendsApp",
                params);
        list.add(extendsApp);

        Map<String, Object> cooperationParams = new HashMap<String, Object>();
        cooperationParams.put("title", "流程清单");
        cooperationParams.put("desc", "流程清单");
        // A second, smaller entry carrying only title and desc, sent to the cooperation app's
        // registerApp service.
        AppExtensionProfile cooperationExtendsApp = new AppExtensionProfile(
                "PAL小组->流程清单",
                "aslp://com.evvalio.apps.coe.pal.cooperation/registerApp",
                cooperationParams);
        list.add(cooperationExtendsApp);

        // Exposes GetCountByProcessList as a service under that name, with HTTP access using the
        // AUTH_RSA mode of HttpASLP.
        list.add(new ASLPPluginProfile(
                "GetCountByProcessList",
                GetCountByProcessList.class.getName(),
                "获取流程相关的个数",
                new HttpASLP(HttpASLP.AUTH_RSA, null)));

        // The storage area is named process; ExportAPIManager looks it up by this name when it
        // saves exported files.
        list.add(new DCPluginProfile(
                "process",
                ProcessListFileProcessor.class.getName(),
                "存放导出的流程清单文件",
                false)
        );

        return list;
    }
}
