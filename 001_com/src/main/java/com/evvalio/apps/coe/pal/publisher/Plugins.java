/*
 * Registers the process-publishing app's extensions when the platform calls register with the app
 * context. register builds one list of plugin profiles in a fixed sequence: entries into other
 * apps, a desktop skin, a home-page custom action, xpages portal widgets whose content mostly
 * comes from PublisherConf, a notification entry, HTTP-callable ASLP services that push publish
 * results outward, and @formula functions that pick participants. The class keeps no state, so
 * each call builds its list from scratch.
 */
package com.evvalio.apps.coe.pal.publisher;

import com.evvalio.apps.coe.pal.publisher.alsp.SendKMSAslp;
import com.evvalio.apps.coe.pal.publisher.alsp.SendOAAslp;
import com.evvalio.apps.coe.pal.publisher.alsp.SendOAReadAslp;
import com.evvalio.apps.coe.pal.publisher.alsp.UpdateDepViewAslp;
import com.evvalio.apps.coe.pal.publisher.at.ConfigurationSendMessageAt;
import com.evvalio.apps.coe.pal.publisher.at.FindProcessAndProofreaderAt;
import com.evvalio.apps.coe.pal.publisher.at.GetPALFilePublisherAt;
import com.evvalio.apps.coe.pal.publisher.at.GetPublisherAdminAt;
import com.evvalio.apps.coe.pal.publisher.at.SendPublisherMessageAt;
import com.evvalio.apps.coe.pal.publisher.client.web.ProcessPublishClientWeb;
import com.evvalio.apps.coe.pal.publisher.client.web.ProcessPublishWeb;
import com.evvalio.apps.coe.pal.publisher.conf.PublisherConf;
import com.evvalio.apps.coe.pal.publisher.event.PublishAppCustomAction;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppCustomActionPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.apps.resource.plugin.profile.SkinsPluginProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugins implements PluginListener {

	@Override
	public List<AWSPluginProfile> register(AppContext appContext) {
		// Profiles are appended in the order of the add calls below, and this list is the whole
		// return value.
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		// 跨应用关联入口
		Map<String, Object> par = new HashMap<String, Object>();
		par.put("title", "流程发布");
		par.put("icon", "");
		par.put("desc", "流程发布");
		// The class is registered by its name string, so renaming or moving ProcessPublishWeb
		// changes the value handed over here.
		par.put("mainClass", ProcessPublishWeb.class.getName());
		par.put("deletedClass", "");
		list.add(new AppExtensionProfile("PAL流程资产库->流程发布", "aslp://com.evvalio.apps.coe.pal/registerExtendsApp", par));

		// 小组中发布流程
		par = new HashMap<String, Object>();
		par.put("title", "流程发布");
		par.put("desc", "发布流程到流程管理门户");
		// Unlike the first entry, this one names a class in deletedClass and sets neither
		// mainClass nor icon.
		par.put("deletedClass", ReciveTeamDeleted.class.getName());
		list.add(new AppExtensionProfile("PAL小组->流程发布", "aslp://com.evvalio.apps.coe.pal.cooperation/registerApp", par));

		// 桌面，应用栏目发布
		list.add(new SkinsPluginProfile(ProcessPublishClientWeb.class.getName(), false));
		// 扩展HOME页自定义中的action
		list.add(new AppCustomActionPluginProfile(PublishAppCustomAction.class.getName()));

		// 常用流程
		par = new HashMap<String, Object>();
		// Widgets registered below share one address, com.evvalio.apps.addons.xpages/registerApp,
		// and are told apart by systemName and by a urlIdentifier following the pattern
		// com.evvalio.apps.publisher_xpages_<name>_msg.
		par.put("systemName", "常用流程");
		par.put("type", "2");
		par.put("urlIdentifier", "com.evvalio.apps.publisher_xpages_common_msg");
		// Widget content is looked up from PublisherConf by a key, here "common"; later widgets
		// use "frequency", "systemMap", "processMap" and so on, so a new widget also needs its own
		// key for getXpagesContent.
		par.put("xpagesContent", PublisherConf.getXpagesContent("common"));
		list.add(new AppExtensionProfile("流程发布-常用流程", "aslp://com.evvalio.apps.addons.xpages/registerApp", par));
		// 高频流程
		par = new HashMap<String, Object>();
		par.put("systemName", "高频流程");
		par.put("type", "2");
		par.put("urlIdentifier", "com.evvalio.apps.publisher_xpages_frequency_msg");
		par.put("xpagesContent", PublisherConf.getXpagesContent("frequency"));
		list.add(new AppExtensionProfile("流程发布-高频流程", "aslp://com.evvalio.apps.addons.xpages/registerApp", par));
		// 系统地图
		par = new HashMap<String, Object>();
		par.put("systemName", "系统地图");
		par.put("type", "2");
		par.put("urlIdentifier", "com.evvalio.apps.publisher_xpages_system_msg");
		par.put("xpagesContent", PublisherConf.getXpagesContent("systemMap"));
		list.add(new AppExtensionProfile("流程发布-系统地图", "aslp://com.evvalio.apps.addons.xpages/registerApp", par));
		// 流程地图
		par = new HashMap<String, Object>();
		par.put("systemName", "流程地图");
		par.put("type", "2");
		par.put("urlIdentifier", "com.evvalio.apps.publisher_xpages_processmap_msg");
		par.put("xpagesContent", PublisherConf.getXpagesContent("processMap"));
		list.add(new AppExtensionProfile("流程发布-流程地图", "aslp://com.evvalio.apps.addons.xpages/registerApp", par));
		// 发布动态
		par = new HashMap<String, Object>();
		par.put("systemName", "发布动态");
		par.put("type", "2");
		par.put("urlIdentifier", "com.evvalio.apps.publisher_xpages_notification_msg");
		par.put("xpagesContent", PublisherConf.getXpagesContent("notification"));
		list.add(new AppExtensionProfile("流程发布-发布动态", "aslp://com.evvalio.apps.addons.xpages/registerApp", par));
		// 数据地图
		par = new HashMap<String, Object>();
		par.put("systemName", "数据地图");
		par.put("type", "2");
		par.put("urlIdentifier", "com.evvalio.apps.publisher_xpages_data_msg");
		par.put("xpagesContent", PublisherConf.getXpagesContent("dataMap"));
		list.add(new AppExtensionProfile("流程发布-数据地图", "aslp://com.evvalio.apps.addons.xpages/registerApp", par));
		// 组织地图
		par = new HashMap<String, Object>();
		par.put("systemName", "组织地图");
		par.put("type", "2");
		par.put("urlIdentifier", "com.evvalio.apps.publisher_xpages_org_msg");
		par.put("xpagesContent", PublisherConf.getXpagesContent("orgMap"));
		list.add(new AppExtensionProfile("流程发布-组织地图", "aslp://com.evvalio.apps.addons.xpages/registerApp", par));
		// 控制地图
		par = new HashMap<String, Object>();
		par.put("systemName", "控制地图");
		par.put("type", "2");
		par.put("urlIdentifier", "com.evvalio.apps.publisher_xpages_control_msg");
		par.put("xpagesContent", PublisherConf.getXpagesContent("controlMap"));
		list.add(new AppExtensionProfile("流程发布-控制地图", "aslp://com.evvalio.apps.addons.xpages/registerApp", par));
		// 轮播图
		par = new HashMap<String, Object>();
		par.put("systemName", "轮播图");
		// Among the registered widgets, the banner is the only one with type "1", and its content
		// is a fixed ./w command URL rather than a PublisherConf lookup; the @sid token in it is
		// passed on as literal text.
		par.put("type", "1");
		par.put("urlIdentifier", "com.evvalio.apps.publisher_xpages_banner_msg");
		par.put("xpagesContent", "./w?sid=@sid&cmd=com.evvalio.apps.publisher_xpages_banner_msg");
		list.add(new AppExtensionProfile("流程发布-轮播图", "aslp://com.evvalio.apps.addons.xpages/registerApp", par));
		// 我参与的（未注册）
		par = new HashMap<String, Object>();
		par.put("systemName", "我参与的");
		par.put("type", "2");
		par.put("urlIdentifier", "com.evvalio.apps.publisher_xpages_participant_msg");
		par.put("xpagesContent", PublisherConf.getXpagesContent("participant"));
		// 我负责的（未注册）
		par = new HashMap<String, Object>();
		par.put("systemName", "我负责的");
		par.put("type", "2");
		par.put("urlIdentifier", "com.evvalio.apps.publisher_xpages_responsible_msg");
		par.put("xpagesContent", PublisherConf.getXpagesContent("responsible"));
		// 岗位职责（未注册）
		par = new HashMap<String, Object>();
		par.put("systemName", "岗位职责");
		par.put("type", "2");
		par.put("urlIdentifier", "com.evvalio.apps.publisher_xpages_postresponsibility_msg");
		par.put("xpagesContent", PublisherConf.getXpagesContent("postresponsibility"));
		// RCAI矩阵（未注册）
		par = new HashMap<String, Object>();
		par.put("systemName", "RCAI矩阵");
		par.put("type", "2");
		par.put("urlIdentifier", "com.evvalio.apps.publisher_xpages_rcaimatrix_msg");
		par.put("xpagesContent", PublisherConf.getXpagesContent("rcaimatrix"));

		// 流程发布->催办通知
		par = new HashMap<String, Object>();
		// This entry carries only systemName and icon, and goes to the notification app's
		// registerApp rather than the xpages one.
		par.put("systemName", "流程发布->催办通知");
		par.put("icon", "");
		list.add(new AppExtensionProfile("流程发布->通知", "aslp://com.evvalio.apps.notification/registerApp", par));

		// 发布后推送OA、KMS及发布部门的接口
		list.add(new ASLPPluginProfile("SendKMS", SendKMSAslp.class.getName(), "发布文件推送KMS的接收人", new HttpASLP(HttpASLP.AUTH_AWS_SID)));
		list.add(new ASLPPluginProfile("SendOA", SendOAAslp.class.getName(), "推送OA", new HttpASLP(HttpASLP.AUTH_AWS_SID)));
		list.add(new ASLPPluginProfile("SendOARead", SendOAReadAslp.class.getName(), "推送OA待阅", new HttpASLP(HttpASLP.AUTH_AWS_SID)));
		list.add(new ASLPPluginProfile("UpdateDepView", UpdateDepViewAslp.class.getName(), "发布结果更新资产库的发布部门", new HttpASLP(HttpASLP.AUTH_AWS_SID)));
		// 发布流程的参与者公式
		list.add(new AtFormulaPluginProfile("流程发布", "@configurationSendMessage(*depName)", ConfigurationSendMessageAt.class.getName(), "征询意见发送人", "按部门名称取征询意见的发送人"));
		list.add(new AtFormulaPluginProfile("流程发布", "@findProcessAndProofreader(*orgdepart)", FindProcessAndProofreaderAt.class.getName(), "部门校对人", "按部门名称取流程经理配置的部门校对人"));
		list.add(new AtFormulaPluginProfile("流程发布", "@getPALFilePublisher(*fileIds)", GetPALFilePublisherAt.class.getName(), "文件发布人", "各文件发布明细的创建人"));
		list.add(new AtFormulaPluginProfile("流程发布", "@getPublisherAdmin(*publishDept,*userType)", GetPublisherAdminAt.class.getName(), "发布部门管理员", "部门及下级部门的部门校对人（1）或流程经理"));
		list.add(new AtFormulaPluginProfile("流程发布", "@sendPublisherMessage(*depName)", SendPublisherMessageAt.class.getName(), "发布通知发送人", "按部门名称取发布通知的发送人"));

		// A new ArrayList is built on every call, so two calls never share one list.
		return list;
	}

}
