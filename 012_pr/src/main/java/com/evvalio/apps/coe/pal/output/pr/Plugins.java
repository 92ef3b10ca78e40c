/*
 * Declares what the report app registers at startup: two file repositories, both served by
 * OutputDCFileProcessor, and two report types for the PAL output center. Each report type is a
 * settings map handed to the registerOutputApp address. The map names the wizard option class and
 * the generator class the output center uses to build that report.
 */
package com.evvalio.apps.coe.pal.output.pr;

import com.evvalio.apps.coe.pal.output.pr.dc.OutputDCFileProcessor;
import com.evvalio.apps.coe.pal.output.pr.report1.Report1Gener;
import com.evvalio.apps.coe.pal.output.pr.report1.Report1WizardOption;
import com.evvalio.apps.coe.pal.output.pr.report2.Report2Gener;
import com.evvalio.apps.coe.pal.output.pr.report2.Report2WizardOption;
import com.evvalio.apps.coe.pal.output.pr.util.PrReportComment;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugins implements PluginListener{

	@Override
	public List<AWSPluginProfile> register(AppContext arg0) {
		List<AWSPluginProfile> list=new ArrayList<AWSPluginProfile>();
		// The repository name "output" must match the one OutputDCFileProcessor passes to DCUtil
		// and DCProfileManager, or download and preview lookups would not find the generated
		// files.
		list.add(new DCPluginProfile("output",OutputDCFileProcessor.class.getName(),"存放生成的报告文件",false,false));
		list.add(new DCPluginProfile("tmp",OutputDCFileProcessor.class.getName(),"存放下载的zip临时文件",false));
		
		Map<String, Object> map1=new HashMap<String, Object>();
		map1.put("groupName", "流程手册");
		map1.put("title", "步骤横表");
		map1.put("targetMethodScope", PrReportComment.TARGET_METHOD_SCOPE);
		map1.put("targetMethodType", "");
		map1.put("relationMethodScope","-");
		map1.put("lang", "cn");
		map1.put("optionClass", Report1WizardOption.class.getName());
		map1.put("generClass", Report1Gener.class.getName());
		map1.put("isDownload", true);
		JSONArray ar1=new JSONArray();
		ar1.add("步骤横表-流程手册.doc");
		ar1.add("步骤横表-流程手册.xml");
		// The template list is stored as JSON array text holding the .doc and .xml template names,
		// not as the array object itself.
		map1.put("templates", ar1.toString());
		list.add(new AppExtensionProfile("PAL报告->步骤横表", "aslp://com.evvalio.apps.coe.pal/registerOutputApp", map1));
		
		// The second report differs from the first only in its title, option and generator classes
		// and template names. ReportPrController regenerates on download only for tasks whose name
		// equals the first report's title.
		Map<String, Object> map2=new HashMap<String, Object>();
		map2.put("groupName", "流程手册");
		map2.put("title", "步骤竖表");
		map2.put("targetMethodScope", PrReportComment.TARGET_METHOD_SCOPE);
		map2.put("targetMethodType", "");
		map2.put("relationMethodScope","-");
		map2.put("lang", "cn");
		map2.put("optionClass", Report2WizardOption.class.getName());
		map2.put("generClass", Report2Gener.class.getName());
		map2.put("isDownload", true);
		JSONArray ar2=new JSONArray();
		ar2.add("步骤竖表-流程手册.doc");
		ar2.add("步骤竖表-流程手册.xml");
		map2.put("templates", ar2.toString());
		list.add(new AppExtensionProfile("PAL报告->步骤竖表", "aslp://com.evvalio.apps.coe.pal/registerOutputApp", map2));
		
		return list;
	}

}
