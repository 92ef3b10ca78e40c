/*
 * Registers this app's plugins with the platform. Two file-storage profiles, "output" for
 * generated reports and "tmp" for temporary zip downloads, are handled by OutputDCFileProcessor.
 * One app extension registers the policy-manual report type with the PAL output app through an
 * ASLP call. The report is registered with its wizard option class, its generator class and its
 * two template files, and the generated files can be downloaded.
 */
package com.jalmevik.apps.coe.pal.output.zd;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.alibaba.fastjson.JSONArray;
import com.jalmevik.apps.coe.pal.output.zd.report1.Report1Gener;
import com.jalmevik.apps.coe.pal.output.zd.report1.Report1WizardOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugins implements PluginListener {

    @Override
    public List<AWSPluginProfile> register(AppContext ctx) {

        List<AWSPluginProfile> list = new ArrayList<>();
        //注册DC文件处理器
        list.add(new DCPluginProfile("output", OutputDCFileProcessor.class.getName(), "存放生成的报告文件", false,false));
        list.add(new DCPluginProfile("tmp", OutputDCFileProcessor.class.getName(), "存放下载的zip临时文件",  false));

        Map<String, Object> params1 = new HashMap<>();
        params1.put("groupName", "制度手册");
        params1.put("title", "制度-手册");
        // The report applies to models of the "control.policy" method.
        params1.put("targetMethodScope", "control.policy");
        params1.put("targetMethodType", "");
        params1.put("relationMethodScope", "-");
        params1.put("lang", "cn");
        params1.put("optionClass", Report1WizardOption.class.getName() );
        params1.put("generClass", Report1Gener.class.getName());
        params1.put("isDownload", true);
        JSONArray array3 = new JSONArray();
        array3.add("制度-手册.doc");
        array3.add("制度-手册.xml");
        // The template names are passed as the JSON text of an array, not as an array object.
        params1.put("templates", array3.toString());
        list.add(new AppExtensionProfile("PAL报告->制度-手册", "aslp://com.evvalio.apps.coe.pal/registerOutputApp", params1));
        
        return list;
    }
}
