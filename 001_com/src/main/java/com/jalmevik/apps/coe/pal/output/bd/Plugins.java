/*
 * Registers this app's plugins with the platform. Two file-store profiles are backed by
 * OutputDCFileProcessor: "output" for generated reports and "tmp" for temporary zips. One
 * extension registers the "表单-手册" report type with the PAL output app through an ASLP endpoint.
 */
package com.jalmevik.apps.coe.pal.output.bd;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.alibaba.fastjson.JSONArray;
import com.jalmevik.apps.coe.pal.output.bd.report1.Report1Gener;
import com.jalmevik.apps.coe.pal.output.bd.report1.Report1WizardOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 类功能说明：生成文档/报告扩展注册入口，返回的AWSPluginProfile数组
 * 
 */


public class Plugins implements PluginListener {

	
	public List<AWSPluginProfile> register(AppContext context) {
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		// 注册文档处理器,存放生成的报告文件
		list.add(new DCPluginProfile("output",OutputDCFileProcessor.class.getName(),"存放生成的报告文件",false,false));
		// 注册文档处理器,存放下载的zip临时文件
		list.add(new DCPluginProfile("tmp",OutputDCFileProcessor.class.getName(),"存放下载的zip临时文件",false));
		// 注册APP扩展点
		Map<String, Object> params1= new HashMap<String, Object>();
		params1.put("groupName","表达的手册");
		params1.put("title", "表单-手册");
		params1.put("targetMethodScope", "data.form");
		params1.put("targetMethodType", "");
		params1.put("relationMethodScope", "-");
		params1.put("lang", "cn");
		// The wizard option class and the generator class are passed by fully qualified name.
		params1.put("optionClass", Report1WizardOption.class.getName());
		params1.put("generClass", Report1Gener.class.getName());
		params1.put("isDownload", true);
		
		JSONArray array3 = new JSONArray();
		array3.add("表单-手册.doc");
		array3.add("表单-手册.xml");
		// The template file names are stored as a JSON array string, not as a list object.
		params1.put("templates", array3.toString());
		// 输出报告
		list.add(new AppExtensionProfile("PAL报告->表单-手册",
				"aslp://com.evvalio.apps.coe.pal/registerOutputApp",params1));
		return list;
	}

}
