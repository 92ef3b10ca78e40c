/*
 * Registers the epc modeling method with the PAL process asset library. When the plugin listener
 * is called, it returns one extension profile that points at the library's method-registration
 * command.
 */
package com.evvalio.apps.coe.method.process.epc;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugins implements PluginListener {

	@Override
	public List<AWSPluginProfile> register(AppContext appContext) {
		List<AWSPluginProfile> list=new ArrayList<AWSPluginProfile>();
		
		Map<String,Object> params1=new HashMap<String,Object>();
		params1.put("title", "epc建模方法");
		params1.put("icon", "");
		params1.put("desc", "epc建模方法");
		params1.put("methodId", "process.epc");
		params1.put("deletedClass", "");
		// Only methodId differs from the display values. icon and deletedClass are sent as empty
		// strings rather than left out.
		list.add(new AppExtensionProfile("PAL流程资产库->epc建模方法", "aslp://com.evvalio.apps.coe.pal/registerMethodApp", params1));
		
		return list;
	}

}
