/*
 * Builds, in one call to register, the list of plugin profiles the workbench app hands to the
 * platform. The list holds ASLP services, two global process event listeners, the home page
 * add-on, app extension points aimed at registerApp ASLPs of the notification, search and xpages
 * apps, @formula expressions, an access-control entry, two caches and a custom action. The method
 * keeps no state: each call makes a new list and new parameter maps. Its only outside read is the
 * xpageType app property, which decides how the 常用分类 extension point is filled in.
 */
package com.evvalio.apps.workbench;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AddOnsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppCustomActionPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.apps.resource.plugin.profile.ProcessPublicEventPluginProfile;
import com.evvalio.apps.workbench.aslp.AddCommonProcessASLP;
import com.evvalio.apps.workbench.aslp.BatchUpdateCommonProcessASLP;
import com.evvalio.apps.workbench.aslp.CommonProcessListByUserIdASLP;
import com.evvalio.apps.workbench.aslp.DelegateCreateASLP;
import com.evvalio.apps.workbench.aslp.DelegateDeleteASLP;
import com.evvalio.apps.workbench.aslp.DelegateListASLP;
import com.evvalio.apps.workbench.aslp.DelegateUpdateASLP;
import com.evvalio.apps.workbench.aslp.EaiTodoTaskASLP;
import com.evvalio.apps.workbench.aslp.FormAdHocTaskASLP;
import com.evvalio.apps.workbench.aslp.FormButtonsASLP;
import com.evvalio.apps.workbench.aslp.FormCCTaskASLP;
import com.evvalio.apps.workbench.aslp.FormCounterSignASLP;
import com.evvalio.apps.workbench.aslp.FormDelegateTaskASLP;
import com.evvalio.apps.workbench.aslp.FormDepartmentReadASLP;
import com.evvalio.apps.workbench.aslp.FormHistoryOpinionASLP;
import com.evvalio.apps.workbench.aslp.FormTransactionTaskASLP;
import com.evvalio.apps.workbench.aslp.GetEaiTaskURLASLP;
import com.evvalio.apps.workbench.aslp.GetGuessDataASLP;
import com.evvalio.apps.workbench.aslp.HistoryTaskNumExpression;
import com.evvalio.apps.workbench.aslp.ListDraftTaskASLP;
import com.evvalio.apps.workbench.aslp.ListHistoryTaskASLP;
import com.evvalio.apps.workbench.aslp.ListNoticeTaskASLP;
import com.evvalio.apps.workbench.aslp.ListTodoTaskASLP;
import com.evvalio.apps.workbench.aslp.ListTrackTaskASLP;
import com.evvalio.apps.workbench.aslp.ListUnreadNoticeTaskASLP;
import com.evvalio.apps.workbench.aslp.MobileAllProcessListByUserASLP;
import com.evvalio.apps.workbench.aslp.MobileExtensionASLP;
import com.evvalio.apps.workbench.aslp.MobileStartProcessListASLP;
import com.evvalio.apps.workbench.aslp.MyCreateTaskNumExpression;
import com.evvalio.apps.workbench.aslp.ProcessOperateASLP;
import com.evvalio.apps.workbench.aslp.RegisterEAIBehavior;
import com.evvalio.apps.workbench.aslp.RemoveCommonProcessASLP;
import com.evvalio.apps.workbench.aslp.StartMobileProcessASLP;
import com.evvalio.apps.workbench.aslp.TodoTaskCountByUserASLP;
import com.evvalio.apps.workbench.aslp.TodoTaskNumExpress;
import com.evvalio.apps.workbench.aslp.TypeTaskCountByUserASLP;
import com.evvalio.apps.workbench.aslp.UnreadNoticeNumExpress;
import com.evvalio.apps.workbench.aslp.UnreadTaskCountByUserASLP;
import com.evvalio.apps.workbench.aslp.UnreadTodoTaskCountByUserASLP;
import com.evvalio.apps.workbench.aslp.UserTaskCommentASLP;
import com.evvalio.apps.workbench.aslp.UserTaskCommentSaveASLP;
import com.evvalio.apps.workbench.cache.CommonAppCache;
import com.evvalio.apps.workbench.cache.WorkbenchProcessCache;
import com.evvalio.apps.workbench.event.WorkbenchAppCustomAction;
import com.evvalio.apps.workbench.fullsearch.UserTaskFullSearch;
import com.evvalio.apps.workbench.notification.UserTaskNotification;
import com.evvalio.apps.workbench.notification.UserTaskNotificationFormatter;
import com.evvalio.apps.workbench.util.WorkbenchConfUtil;
import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 插件注册器
 */
public class Plugins implements PluginListener {

	/**
	 * 插件注册事件，可实现自定义资源文件的开发注册和系统组件对象的注册
	 */
	@Override
	public List<AWSPluginProfile> register(AppContext context) {

		// The list is created fresh on every call and only appended to, so the order of the add
		// calls below is the order the caller receives the profiles in.
		List<AWSPluginProfile> plugins = new ArrayList<AWSPluginProfile>();

		// This is the only ASLP profile in the method given null instead of an HttpASLP; every
		// other ASLP profile below gets an HttpASLP built with "AWS_SID".
		plugins.add(new ASLPPluginProfile("registerEAIBehavior", RegisterEAIBehavior.class.getName(), "开发者注册EAI任务的行为实现", null));

		/*----------工作台构架插件--------------*/

		// 事件监听插件
		plugins.add(new ProcessPublicEventPluginProfile(UserTaskNotification.class.getName(), "监听全局流程事件，实现新任务到达提醒"));
		// Both listeners are described as listening to global process events; they differ only in
		// the class that handles them, one for new-task reminders and one for full-text indexing.
		plugins.add(new ProcessPublicEventPluginProfile(UserTaskFullSearch.class.getName(), "监听全局流程事件，实现全文检索入库"));

		plugins.add(new ASLPPluginProfile("TodoTask", ListTodoTaskASLP.class.getName(), "工作台待办任务列表", new HttpASLP("AWS_SID")));
		plugins.add(new ASLPPluginProfile("HistoryTaskASLP", ListHistoryTaskASLP.class.getName(), "工作台已办任务列表", new HttpASLP(
				"AWS_SID")));
		plugins.add(new ASLPPluginProfile("NoticeTaskASLP", ListNoticeTaskASLP.class.getName(), "工作台通知查询任务列表", new HttpASLP(
				"AWS_SID")));
		plugins.add(new ASLPPluginProfile("UnreadNoticeTaskASLP", ListUnreadNoticeTaskASLP.class.getName(), "工作台未读通知任务列表",
				new HttpASLP("AWS_SID")));
		plugins.add(new ASLPPluginProfile("DraftTaskAslp", ListDraftTaskASLP.class.getName(), "工作台草稿任务列表", new HttpASLP("AWS_SID")));
		plugins.add(new ASLPPluginProfile("TrackTaskASLP", ListTrackTaskASLP.class.getName(), "工作台发起任务列表", new HttpASLP("AWS_SID")));
		plugins.add(new ASLPPluginProfile("UserTaskCommentASLP", UserTaskCommentASLP.class.getName(), "人工任务节点审核菜单列表", new HttpASLP(
				"AWS_SID")));

		plugins.add(new ASLPPluginProfile("FormHistoryOpinionASLP", FormHistoryOpinionASLP.class.getName(), "表单审批记录列表", new HttpASLP(
				"AWS_SID")));

		// The description states the reply contract of this service: isSave is true on success and
		// false on failure.
		plugins.add(new ASLPPluginProfile("UserTaskCommentSaveASLP", UserTaskCommentSaveASLP.class.getName(),
				"保存审核菜单，返回的信息中，isSave：true-成功；false-失败", new HttpASLP("AWS_SID")));

		// Mobile extensions
		plugins.add(new ASLPPluginProfile("MobileProcessListASLP", MobileStartProcessListASLP.class.getName(), "手机可启动的运行状态流程列表",
				new HttpASLP("AWS_SID")));
		plugins.add(new ASLPPluginProfile("StartMobileProcessASLP", StartMobileProcessASLP.class.getName(), "手机可启动的运行状态流程列表",
				new HttpASLP("AWS_SID")));

		// mobile expand API
		plugins.add(new ASLPPluginProfile("MobileExtensionASLP", MobileExtensionASLP.class.getName(), "手机端扩展按钮", new HttpASLP("AWS_SID")));

		// EAI task url API
		plugins.add(new ASLPPluginProfile("GetEaiTaskURLASLP", GetEaiTaskURLASLP.class.getName(), "获取EAI任务的url", new HttpASLP("AWS_SID")));

		// ProcessOperateASLP and FormButtonsASLP are the general process and form APIs; the form
		// actions that follow (ad hoc, CC, delegation, department read, countersign, special
		// handling) each get their own ASLP.
		plugins.add(new ASLPPluginProfile("ProcessOperateASLP", ProcessOperateASLP.class.getName(), "流程操作API", new HttpASLP("AWS_SID")));

		plugins.add(new ASLPPluginProfile("FormButtonsASLP", FormButtonsASLP.class.getName(), "表单相关的API", new HttpASLP("AWS_SID")));
		// 沟通
		plugins.add(new ASLPPluginProfile("FormAdHocTaskASLP", FormAdHocTaskASLP.class.getName(), "沟通", new HttpASLP("AWS_SID")));
		// 传阅
		plugins.add(new ASLPPluginProfile("FormCCTaskASLP", FormCCTaskASLP.class.getName(), "传阅", new HttpASLP("AWS_SID")));
		// 委托
		plugins.add(new ASLPPluginProfile("FormDelegateTaskASLP", FormDelegateTaskASLP.class.getName(), "委托", new HttpASLP("AWS_SID")));
		// 部门阅办
		plugins.add(new ASLPPluginProfile("FormDepartmentReadASLP", FormDepartmentReadASLP.class.getName(), "部门阅办", new HttpASLP("AWS_SID")));
		// 会签
		plugins.add(new ASLPPluginProfile("FormCounterSignASLP", FormCounterSignASLP.class.getName(), "会签ASLP", new HttpASLP("AWS_SID")));
		// 特事特办
		plugins.add(new ASLPPluginProfile("FormTransactionTaskASLP", FormTransactionTaskASLP.class.getName(), "特事特办ASLP", new HttpASLP(
				"AWS_SID")));

		// 委托管理,查询列表
		plugins.add(new ASLPPluginProfile("DelegateListASLP", DelegateListASLP.class.getName(), "委托列表", new HttpASLP("AWS_SID")));
		// 委托管理,创建
		plugins.add(new ASLPPluginProfile("DelegateCreateASLP", DelegateCreateASLP.class.getName(), "创建委托", new HttpASLP("AWS_SID")));
		// 委托管理,修改,仅能修改代理人和结束时间
		plugins.add(new ASLPPluginProfile("DelegateUpdateASLP", DelegateUpdateASLP.class.getName(), "修改委托,仅能修改代理人和结束时间",
				new HttpASLP("AWS_SID")));
		// 委托管理,删除
		plugins.add(new ASLPPluginProfile("DelegateDeleteASLP", DelegateDeleteASLP.class.getName(), "删除委托", new HttpASLP("AWS_SID")));
		// 添加常用流程
		plugins.add(new ASLPPluginProfile("AddCommonProcessASLP", AddCommonProcessASLP.class.getName(), "添加常用流程", new HttpASLP("AWS_SID")));
		// Adding, batch updating, listing and removing common processes are separate ASLPs;
		// changing a first argument changes the name callers must use to reach that service.
		plugins.add(new ASLPPluginProfile("BatchUpdateCommonProcessASLP", BatchUpdateCommonProcessASLP.class.getName(), "批量修改常用流程",
				new HttpASLP("AWS_SID")));
		plugins.add(new ASLPPluginProfile("MobileAllProcessListByUserASLP", MobileAllProcessListByUserASLP.class.getName(), "全部流程列表",
				new HttpASLP("AWS_SID")));
		plugins.add(new ASLPPluginProfile("CommonProcessListByUserIdASLP", CommonProcessListByUserIdASLP.class.getName(), "常用流程列表",
				new HttpASLP("AWS_SID")));
		plugins.add(new ASLPPluginProfile("RemoveCommonProcessASLP", RemoveCommonProcessASLP.class.getName(), "移除常用流程",
				new HttpASLP("AWS_SID")));

		// 获取待办任务数量
		plugins.add(new ASLPPluginProfile("TodoTaskCountByUserASLP", TodoTaskCountByUserASLP.class.getName(), "待办任务数量", new HttpASLP(
				"AWS_SID")));

		// 获取未读待办任务数量
		plugins.add(new ASLPPluginProfile("UnreadTodoTaskCountByUserASLP", UnreadTodoTaskCountByUserASLP.class.getName(), "未读待办任务数量",
				new HttpASLP("AWS_SID")));

		// 获取待阅任务数量
		plugins.add(new ASLPPluginProfile("UnreadTaskCountByUserASLP", UnreadTaskCountByUserASLP.class.getName(), "待阅任务数量",
				new HttpASLP("AWS_SID")));
		// 猜一猜流程数据列表
		plugins.add(new ASLPPluginProfile("GetGuessDataASLP", GetGuessDataASLP.class.getName(), "猜一猜流程数据列表", new HttpASLP("AWS_SID")));

		// 工作台主页AddOn
		plugins.add(new AddOnsPluginProfile(WorkbenchAddOn.class.getName()));

		// 通用查询任务数量
		plugins.add(new ASLPPluginProfile("TypeTaskCountByUserASLP", TypeTaskCountByUserASLP.class.getName(), "查询任务数量", new HttpASLP(
				"AWS_SID")));

		/* 应用扩展点 */

		/* 应用扩展点 -> 消息通知附加能力扩展点注册：通知中心->我的工作台 */
		Map<String, Object> params1 = new HashMap<String, Object>();
		// systemName is taken from UserTaskNotification.NOTIFY_SYSTEM rather than written out, so
		// this entry follows whatever value that class holds.
		params1.put("systemName", UserTaskNotification.NOTIFY_SYSTEM);
		params1.put("icon", "");
		// The formatter is passed as a class name string, not an instance, so only the name
		// travels in the parameter map.
		params1.put("formatter", UserTaskNotificationFormatter.class.getName());

		// Both notification extension points target the same registerApp ASLP of the notification
		// app and differ only in their maps; the 委托设置 map has no formatter entry.
		plugins.add(new AppExtensionProfile("通知中心->我的工作台", "aslp://com.evvalio.apps.notification/registerApp", params1));

		/* 应用扩展点 -> 消息通知附加能力扩展点注册：通知中心->委托设置 */
		Map<String, Object> params2 = new HashMap<String, Object>();
		params2.put("systemName", "委托设置");
		params2.put("icon", "");

		plugins.add(new AppExtensionProfile("通知中心->委托设置", "aslp://com.evvalio.apps.notification/registerApp", params2));

		// Although placed among the extension points, this is an ordinary ASLP profile like those
		// above, with the same "AWS_SID" HttpASLP.
		plugins.add(new ASLPPluginProfile("EaiTodoTaskASLP", EaiTodoTaskASLP.class.getName(), "获取EAI任务ASLP", new HttpASLP("AWS_SID")));

		/* 应用扩展点 -> 全文检索扩展点注册：流程 */
		Map<String, Object> params3 = new HashMap<String, Object>();
		params3.put("name", "流程");
		// $sid and $q are literal text in the URL string; nothing in this method substitutes them.
		params3.put("url", "./w?cmd=com.evvalio.apps.workbench_es_search&sid=$sid&q=$q");
		params3.put("placeholder", "请输入要查询的内容...");
		// orderIndex 5 here against 7 for the 应用 search entry gives the two search entries
		// distinct positions.
		params3.put("orderIndex", 5);

		// Process search and app search both register with the same es registerApp ASLP; name,
		// url, placeholder and orderIndex are what set them apart.
		plugins.add(new AppExtensionProfile("流程", "aslp://com.evvalio.apps.addons.es/registerApp", params3));
		// @公式注册 流程中心
		plugins.add(new AtFormulaPluginProfile("流程中心", "@getTodoTaskNum(@uid)", TodoTaskNumExpress.class.getName(), "获取待办任务总数",
				"如果未安装或停用返回false"));
		plugins.add(new AtFormulaPluginProfile("流程中心", "@getUnreadNoticeNum(@uid)", UnreadNoticeNumExpress.class.getName(),
				"获取待办任务总数", "如果未安装或停用返回false"));
		// All four @formulas take @uid, share the 流程中心 group and carry the same note that they
		// return false when the app is not installed or is stopped.
		plugins.add(new AtFormulaPluginProfile("流程中心", "@getHistoryTaskNum(@uid)", HistoryTaskNumExpression.class.getName(), "获取已办任务总数",
				"如果未安装或停用返回false"));
		plugins.add(new AtFormulaPluginProfile("流程中心", "@getMyCreateTaskNum(@uid)", MyCreateTaskNumExpression.class.getName(),
				"获取本人发布的任务的总数", "如果未安装或停用返回false"));

		// 常用分类
		Map<String, Object> xpages = new HashMap<String, Object>();
		xpages.put("systemName", "常用分类");
		// urlIdentifier names the workbench_xpages command, the same command the type 1 content
		// URL below calls.
		xpages.put("urlIdentifier", "com.evvalio.apps.workbench_xpages");
		// The property is read while the list is built, so the content choice below is fixed into
		// the map carried by this profile.
		String xpageType = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "xpageType");
		// Only the exact string "1" selects type 1; any other value, e.g. "2" or "0", falls to
		// type 2.
		if (xpageType.equals("1")) {
			xpages.put("type", "1");
			// Type 1 hands over a URL for the content; note it uses the @sid placeholder, while
			// the search URLs above use $sid, and each is kept as written.
			xpages.put("xpagesContent", "./w?sid=@sid&cmd=com.evvalio.apps.workbench_xpages");
		} else {
			xpages.put("type", "2");
			// Type 2 puts the content returned by WorkbenchConfUtil.getXpagesContent() straight
			// into the map instead of a URL.
			xpages.put("xpagesContent", WorkbenchConfUtil.getXpagesContent());
		}

		plugins.add(new AppExtensionProfile("常用分类", "aslp://com.evvalio.apps.addons.xpages/registerApp", xpages));
		// 应用
		Map<String, Object> params7 = new HashMap<String, Object>();
		params7.put("name", "应用");
		params7.put("url", "./w?cmd=com.evvalio.apps.workbench_es_search_apps&sid=$sid&q=$q");
		params7.put("placeholder", "请输入要查询的内容...");
		params7.put("orderIndex", 7);

		plugins.add(new AppExtensionProfile("应用", "aslp://com.evvalio.apps.addons.es/registerApp", params7));

		// The access-control entry offers a single mode, 自定义菜单权限 with value 0.
		ACAccessMode[] modes = { new ACAccessMode("自定义菜单权限", 0) };
		// The null and the false and true arguments are positional, and their meaning is fixed by
		// the ACPluginProfile constructor, so keep their order when editing.
		plugins.add(new ACPluginProfile("workbench.customMenu", "自定义菜单权限", null, modes, false, true));

		// 注册缓存监听器
		plugins.add(new CachePluginProfile(WorkbenchProcessCache.class));
		// Cache profiles take the Class object itself, whereas most other profiles in this method
		// take the class name as a string.
		plugins.add(new CachePluginProfile(CommonAppCache.class));
		// 注册应用自定义动作
		plugins.add(new AppCustomActionPluginProfile(WorkbenchAppCustomAction.class.getName()));
		// The list is returned exactly as built, with no filtering or sorting.
		return plugins;
	}

}
