/*
 * Registers one extension profile that adds the modeling method process.subprocess to the PAL
 * repository, with a title, a description, an empty icon and an empty deletedClass.
 */
package com.evvalio.apps.coe.method.process.subprocess;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 端到端总图建模方法：向流程资产库注册建模方法process.subprocess
 */
public class Plugins implements PluginListener {

	@Override
	public List<AWSPluginProfile> register(AppContext appContext) {
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("title", "端到端总图建模方法");
		params.put("icon", "");
		params.put("desc", "端到端总图建模方法");
		params.put("methodId", "process.subprocess");
		params.put("deletedClass", "");
		// The profile points at the PAL app's registerMethodApp ASLP address and carries the
		// params map. The first argument is the label shown for the extension.
		list.add(new AppExtensionProfile("PAL流程资产库->端到端总图建模方法", "aslp://com.evvalio.apps.coe.pal/registerMethodApp", params));
		return list;
	}
}
