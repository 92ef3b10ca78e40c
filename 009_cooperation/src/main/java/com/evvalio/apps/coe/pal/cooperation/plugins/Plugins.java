/*
 * Tells the platform which plugins this app provides when it is loaded. These are two ASLP
 * services, registerApp backed by RegisterApp and listApps backed by ListApps, plus a file
 * processor under the upgrade-log name from Constant. A fourth entry is an app extension for the
 * recycle bin that points at this app's own registerApp service with a parameter map.
 */
package com.evvalio.apps.coe.pal.cooperation.plugins;

import com.evvalio.apps.coe.pal.cooperation.aslp.ListApps;
import com.evvalio.apps.coe.pal.cooperation.aslp.RegisterApp;
import com.evvalio.apps.coe.pal.cooperation.constant.Constant;
import com.evvalio.apps.coe.pal.cooperation.dc.FileProcessor;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组件插件：注册AWS用于实现APP的各种插件
 */
public class Plugins implements PluginListener {

	@Override
	public List<AWSPluginProfile> register(AppContext app) {

		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();

		// -----------------------------------------------------------------------------
		/**
		 * 1）定义一个plugin. aslp模式
		 */
		list.add(new ASLPPluginProfile("registerApp", RegisterApp.class.getName(), "开发者注册流程团队扩展App", null));

		// Its description says it lists registered extension apps, but ListApps returns only those
		// whose app is active.
		list.add(new ASLPPluginProfile("listApps", ListApps.class.getName(), "列出已注册的流程团队扩展App", null));

		// -----------------------------------------------------------------------------
		/**
		 * 2）DC文件处理插件
		 */
		list.add(new DCPluginProfile(Constant.TEAMWORK_UPGRADE_LOG, FileProcessor.class.getName(), "[流程团队][小组/权限数据]自动更新到[PAL小组]", false, false));

		// The keys match the arguments of CooperationAppManager.register: title, id, desc and
		// deletedClass.
		Map<String, Object> params = new HashMap<>();
		params.put("title","回收站");
		params.put("id", "recycle");
		params.put("desc", "浏览和编辑流程回收站内容");
		// An empty class name means nothing is signalled for this entry when a team is deleted,
		// because signalTeamDeleted skips profiles whose trimmed deletedClass is empty.
		params.put("deletedClass", "");
		// The target is an ASLP address naming this app's id and the registerApp service, which
		// RegisterApp is registered under above.
		list.add(new AppExtensionProfile(
				"PAL小组->回收站",
				"aslp://com.evvalio.apps.coe.pal.cooperation/registerApp",
				params
		));

		return list;
	}
}
