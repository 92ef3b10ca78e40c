/*
 * Returns two DCPluginProfile entries, for uploaded import spreadsheets (BatchConst.TMP) and for
 * batch create and replace logs (BatchConst.LOGS). Both are served by FileProcessor.
 */
package com.evvalio.apps.coe.pal.batch.plugin;

import com.evvalio.apps.coe.pal.batch.constant.BatchConst;
import com.evvalio.apps.coe.pal.batch.dc.FileProcessor;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * 批处理插件：注册批量导入上传文件（tmp）和导入日志（logs）的文件仓库
 */
public class Plugins implements PluginListener {

	@Override
	public List<AWSPluginProfile> register(AppContext app) {
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		list.add(new DCPluginProfile(BatchConst.TMP, FileProcessor.class.getName(), "存放批量导入上传的Excel文件", false, false));
		list.add(new DCPluginProfile(BatchConst.LOGS, FileProcessor.class.getName(), "存放批量创建、替换的日志", false, false));
		return list;
	}
}
