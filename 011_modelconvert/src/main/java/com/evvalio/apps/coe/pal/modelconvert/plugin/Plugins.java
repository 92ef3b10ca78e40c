/*
 * Registers two ASLP services with the platform when the app loads, one for a single model
 * conversion and one for a batch conversion. Each service is backed by a class given by its fully
 * qualified name.
 */
package com.evvalio.apps.coe.pal.modelconvert.plugin;

import com.evvalio.apps.coe.pal.modelconvert.aslp.TransferModelConvert;
import com.evvalio.apps.coe.pal.modelconvert.aslp.TransferModelConvertBatch;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;

import java.util.ArrayList;
import java.util.List;

/**
 * 模型转换插件：注册PAL调用的转换服务(单个、批量)
 */
public class Plugins implements PluginListener {

	@Override
	public List<AWSPluginProfile> register(AppContext app) {
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		// Both entries use HttpASLP.AUTH_AWS_SID for HTTP access. The class name comes from the
		// class literal through getName(), so renaming the class keeps this registration in step.
		list.add(new ASLPPluginProfile("modelConvert", TransferModelConvert.class.getName(), "模型转换",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("modelConvertBatch", TransferModelConvertBatch.class.getName(), "批量模型转换",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		return list;
	}
}
