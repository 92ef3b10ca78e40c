package com.evvalio.apps.network;

import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.network.aslp.ApplyJoinTeam;
import com.evvalio.apps.network.aslp.CreateNetwork;
import com.evvalio.apps.network.aslp.CreateStream;
import com.evvalio.apps.network.aslp.CreateStreamComment;
import com.evvalio.apps.network.aslp.CreateTeamAndMember;
import com.evvalio.apps.network.aslp.DeleteStream;
import com.evvalio.apps.network.aslp.DeleteStreamComment;
import com.evvalio.apps.network.aslp.DissolveTeam;
import com.evvalio.apps.network.aslp.ExitTeam;
import com.evvalio.apps.network.aslp.InviteMember;
import com.evvalio.apps.network.aslp.IsAnonymousByStreamId;
import com.evvalio.apps.network.aslp.IsTeamManager;
import com.evvalio.apps.network.aslp.PauseTeam;
import com.evvalio.apps.network.aslp.PraiseBadges;
import com.evvalio.apps.network.aslp.QueryAllNetwork;
import com.evvalio.apps.network.aslp.QueryFilePreviewUrl;
import com.evvalio.apps.network.aslp.QueryMyFavoriteStream;
import com.evvalio.apps.network.aslp.QueryMyTopics;
import com.evvalio.apps.network.aslp.QueryNetworks;
import com.evvalio.apps.network.aslp.QueryReplys;
import com.evvalio.apps.network.aslp.QueryStream;
import com.evvalio.apps.network.aslp.QueryStreamAtMe;
import com.evvalio.apps.network.aslp.QueryStreamBySource;
import com.evvalio.apps.network.aslp.QueryStreamBySourceId;
import com.evvalio.apps.network.aslp.QueryStreamComments;
import com.evvalio.apps.network.aslp.QueryStreamOfMyPraise;
import com.evvalio.apps.network.aslp.QueryStreamOfNotice;
import com.evvalio.apps.network.aslp.QueryStreamOfPraise;
import com.evvalio.apps.network.aslp.QueryStreamOfTopic;
import com.evvalio.apps.network.aslp.QueryStreams;
import com.evvalio.apps.network.aslp.QueryTeamDetail;
import com.evvalio.apps.network.aslp.QueryTeamMember;
import com.evvalio.apps.network.aslp.QueryTeamMemberByTeamId;
import com.evvalio.apps.network.aslp.QueryTeams;
import com.evvalio.apps.network.aslp.QueryTeamsByAppId;
import com.evvalio.apps.network.aslp.QueryTeamsByNetwork;
import com.evvalio.apps.network.aslp.QueryTopics;
import com.evvalio.apps.network.aslp.QueryUserStreams;
import com.evvalio.apps.network.aslp.RegisterApp;
import com.evvalio.apps.network.aslp.RemoveTeamMember;
import com.evvalio.apps.network.aslp.ReplyStream;
import com.evvalio.apps.network.aslp.ResumeTeam;
import com.evvalio.apps.network.aslp.SaveTeam;
import com.evvalio.apps.network.aslp.SearchAtSomeoneOfNetwork;
import com.evvalio.apps.network.aslp.SearchNetwork;
import com.evvalio.apps.network.aslp.SearchTopicsOfNetwork;
import com.evvalio.apps.network.cache.NetworkAppAccessCache;
import com.evvalio.apps.network.cache.NetworkAppListCache;
import com.evvalio.apps.network.cache.NetworkAppToolBarCache;
import com.evvalio.apps.network.cache.NetworkCache;
import com.evvalio.apps.network.cache.NetworkStreamCache;
import com.evvalio.apps.network.cache.NetworkStreamCommentCache;
import com.evvalio.apps.network.cache.NetworkTeamCache;
import com.evvalio.apps.network.cache.NetworkTeamMemberCache;
import com.evvalio.apps.network.cache.NetworkTopicCache;
import com.evvalio.apps.network.dc.DynamicFileProcessor;
import com.evvalio.apps.network.dc.PictureProcessor;
import com.evvalio.apps.network.favorite.FavoriteViewWeb;
import com.evvalio.apps.network.notification.NetworkDynamicFormatter;
import com.evvalio.apps.network.notification.NetworkDynamicSimpleFormatter;
import com.evvalio.apps.network.notification.NetworkTeamMemberFormatter;
import com.evvalio.apps.network.notification.NetworkTeamVoteFormatter;
import com.evvalio.apps.network.profile.DynamicProfile;
import com.evvalio.apps.network.ui.FormUIComponentStream2Impl;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.FormUIPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;
import com.evvalio.bpms.ui.adv.stream.FormUIComponentStreamImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plugin listener whose only job is to describe, not run, the app's services. Handlers are
 * referred to by fully qualified class name strings, so renaming or moving a handler class is
 * picked up here automatically through getName().
 */
public class Plugins implements PluginListener {
	@Override
	public List<AWSPluginProfile> register(AppContext appContext) {
		// ArrayList keeps insertion order, so the registration order below is the order the
		// platform receives.
		List<AWSPluginProfile> profiles = new ArrayList<AWSPluginProfile>();
		// Each ASLP profile takes three things: the public service name callers use, the handler
		// class name, and a human-readable description. All services here pass the same HttpASLP
		// argument pair, so they share one HTTP access setting; a new service copied from these
		// lines gets that setting too.
		profiles.add(new ASLPPluginProfile("registerApp", RegisterApp.class.getName(),
				"开发者注册工作网络扩展App", new HttpASLP("AWS_SID", null)));
		profiles.add(
				new ASLPPluginProfile("queryNetworks", QueryNetworks.class.getName(), "查询工作网络列表", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryAllNetwork", QueryAllNetwork.class.getName(), "查询所有工作网络列表",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryTeams", QueryTeams.class.getName(), "查询某用户在某工作网络下有权限的小组列表",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryTeamsByNetwork", QueryTeamsByNetwork.class.getName(), "查询某工作网络下的所有小组列表",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryTeamDetail", QueryTeamDetail.class.getName(), "查询小组明细信息",
				new HttpASLP("AWS_SID", null)));
		// The public name queryTeamById is bound to the QueryTeamMember handler. Callers address
		// the service by the string, not by the class, so the two can't be renamed independently
		// without breaking callers of the old name.
		profiles.add(new ASLPPluginProfile("queryTeamById", QueryTeamMember.class.getName(), "查询小组信息",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("isTeamManager", IsTeamManager.class.getName(), "判断用户是否是小组管理员",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryTeamsByAppId", QueryTeamsByAppId.class.getName(), "查询使用某个应用的小组列表",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryTeamMemberByTeamId", QueryTeamMemberByTeamId.class.getName(),
				"查询某个小组的成员列表", new HttpASLP("AWS_SID", null)));
		profiles.add(
				new ASLPPluginProfile("saveTeam", SaveTeam.class.getName(), "保存小组信息", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("pauseTeam", PauseTeam.class.getName(), "暂停小组", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("dissolveTeam", DissolveTeam.class.getName(), "解散小组",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("applyJoinTeam", ApplyJoinTeam.class.getName(), "申请加入小组",
				new HttpASLP("AWS_SID", null)));
		profiles.add(
				new ASLPPluginProfile("inviteMember", InviteMember.class.getName(), "邀请成员", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("exitTeam", ExitTeam.class.getName(), "退出小组", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("createStream", CreateStream.class.getName(), "向工作网络创建一条新信息流",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("createStreamComment", CreateStreamComment.class.getName(),
				"向信息流添加一条评论信息", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("deleteStreamComment", DeleteStreamComment.class.getName(),
				"删除动态信息评论内容（评论、转发、收藏、点赞）", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("replyStream", ReplyStream.class.getName(), "回复一条信息流",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryStreams", QueryStreams.class.getName(), "查询信息流列表",
				new HttpASLP("AWS_SID", null)));
		profiles.add(
				new ASLPPluginProfile("queryReplys", QueryReplys.class.getName(), "查询动态的评论列表", new HttpASLP("AWS_SID", null)));
		profiles.add(
				new ASLPPluginProfile("praiseBadges", PraiseBadges.class.getName(), "表扬的图片列表", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryStreamOfNotice", QueryStreamOfNotice.class.getName(), "公告列表",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryStreamOfPraise", QueryStreamOfPraise.class.getName(), "表扬列表",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryStreamOfTopic", QueryStreamOfTopic.class.getName(), "话题动态列表",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryStreamOfMyPraise", QueryStreamOfMyPraise.class.getName(), "被表扬的动态列表",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryUserStreams", QueryUserStreams.class.getName(), "某用户发布的动态列表",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("searchTopicsOfNetwork", SearchTopicsOfNetwork.class.getName(), "搜索话题列表",
				new HttpASLP("AWS_SID", null)));
		profiles.add(
				new ASLPPluginProfile("queryTopics", QueryTopics.class.getName(), "话题榜", new HttpASLP("AWS_SID", null)));
		profiles.add(
				new ASLPPluginProfile("queryMyTopics", QueryMyTopics.class.getName(), "我的话题", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("searchAtSomeoneOfNetwork", SearchAtSomeoneOfNetwork.class.getName(),
				"搜索@用户", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryStreamAtMe", QueryStreamAtMe.class.getName(), "@我的信息流",
				new HttpASLP("AWS_SID", null)));
		profiles.add(
				new ASLPPluginProfile("searchNetwork", SearchNetwork.class.getName(), "搜索工作网络", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryMyFavoriteStream", QueryMyFavoriteStream.class.getName(), "我的收藏",
				new HttpASLP("AWS_SID", null)));
		// Here too the public name queryStreamDetail differs from the handler class QueryStream;
		// only the first argument is what callers see.
		profiles.add(
				new ASLPPluginProfile("queryStreamDetail", QueryStream.class.getName(), "查询信息流详情", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("deleteStream", DeleteStream.class.getName(), "删除信息流",
				new HttpASLP("AWS_SID", null)));
		profiles.add(
				new ASLPPluginProfile("resumeTeam", ResumeTeam.class.getName(), "启用小组", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("removeTeamMember", RemoveTeamMember.class.getName(), "删除小组成员",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("createNetwork", CreateNetwork.class.getName(), "创建同事圈",
				new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("createTeamAndMember", CreateTeamAndMember.class.getName(),
				"同步小组数据和小组的成员数据", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryFilePreviewUrl", QueryFilePreviewUrl.class.getName(),
				"移动端预览文档", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryStreamBySourceId", QueryStreamBySourceId.class.getName(),
				"根据来源ID获取信息流", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryStreamBySource", QueryStreamBySource.class.getName(),
				"根据对象类型获取信息流", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("queryStreamComments", QueryStreamComments.class.getName(),
				"查询工作网络或小组的信息流", new HttpASLP("AWS_SID", null)));
		profiles.add(new ASLPPluginProfile("isAnonymousByStreamId", IsAnonymousByStreamId.class.getName(),
				"检查动态信息是否设置为匿名", new HttpASLP("AWS_SID", null)));
		// @Deprecated
		FormUIPluginProfile uipp = new FormUIPluginProfile("高级组件", "AWSUI.Stream", FormUIComponentStreamImpl.class.getName(),
				"信息流", "", true, true, true, false, false, true, true, true, false).setDeprecated(true);
		// The cast is unchecked, and getClass returns the runtime class of uipp. getDeclaredMethod
		// finds only methods declared directly on that class and not inherited ones. If the
		// runtime class does not declare setIconFont with three String parameters, a
		// NoSuchMethodException goes to the empty catch and the component simply has no icon font.
		Class<FormUIPluginProfile> cc = (Class<FormUIPluginProfile>) uipp.getClass();
		try {
			Method setIconFont = cc.getDeclaredMethod("setIconFont", String.class, String.class, String.class);
			// The three arguments are an icon font family name, a glyph character reference and a
			// hex colour, in the parameter order looked up above.
			setIconFont.invoke(uipp, "awsui-iconfont", "&#xe6f8;", "#0c6e9f");
		} catch (Exception e) {
		}
		// Added whether or not the reflective call succeeded, because the catch lets execution
		// continue to this line.
		profiles.add(uipp);

		// Second stream component, registered under its own key, AWSUI.Stream2, with engine
		// version 2 and without the deprecated flag set on the first. Its boolean flags match the
		// first component's except the seventh, which is false here instead of true.
		uipp = new FormUIPluginProfile("高级", "AWSUI.Stream2", FormUIComponentStream2Impl.class.getName(), "信息流", "", true,
				true, true, false, false, true, false, true, false).setEngineVersion(2);
		// The variable is reused, so the class is looked up again from the new instance instead of
		// relying on the earlier value.
		cc = (Class<FormUIPluginProfile>) uipp.getClass();
		try {
			Method setIconFont = cc.getDeclaredMethod("setIconFont", String.class, String.class, String.class);
			setIconFont.invoke(uipp, "awsui-iconfont", "&#xe6f8;", "#0c6e9f");
			// Shares the try block with setIconFont. If setIconFont can't be found or invoked,
			// control jumps to the catch before this line, so the default-display setting is
			// skipped as well. Splitting them into separate try blocks would let each setting
			// succeed or fail on its own.
			Method setDefaultDisplay = cc.getDeclaredMethod("setDefaultDisplay", boolean.class);
			setDefaultDisplay.invoke(uipp, false);
		} catch (Exception e) {
		}
		// As with the first component, the profile is added even when either reflective call
		// failed.
		profiles.add(uipp);
		// File-processing profile keyed by a name that begins with an exclamation mark and bound
		// to PictureProcessor. Its description marks it as non-temporary file handling for the
		// network logo. Both processors take the same pair of boolean flags, false then true.
		profiles.add(new DCPluginProfile("!network-logo", PictureProcessor.class.getName(), "非临时文件处理，工作网络LOGO",
				false, true));

		// Second processor, bound to DynamicFileProcessor, for attachments on network posts. Its
		// key ends with a hyphen, which differs from the logo key's form.
		profiles.add(new DCPluginProfile("!stream-file-", DynamicFileProcessor.class.getName(), "非临时文件处理，工作网络动态附件处理",
				false, true));

		// The access-control type offers exactly one mode, with numeric value 0; any further mode
		// would be another element of this array.
		ACAccessMode[] networkAccessModesResult = new ACAccessMode[] {
				new ACAccessMode("可访问工作网络", 0), };

		// Registers the access-control type under the key network.myAcTypeManage with the single
		// mode above. The third argument is null and the two flags are false then true.
		profiles.add(new ACPluginProfile("network.myAcTypeManage", "可访问工作网络", null, networkAccessModesResult, false, true));

		// Each cache is registered by its Class object, not by a name string, so the platform gets
		// the type directly. Nine caches are listed, one per line.
		profiles.add(new CachePluginProfile(NetworkCache.class));
		profiles.add(new CachePluginProfile(NetworkTeamCache.class));
		profiles.add(new CachePluginProfile(NetworkTeamMemberCache.class));
		profiles.add(new CachePluginProfile(NetworkStreamCache.class));
		profiles.add(new CachePluginProfile(NetworkStreamCommentCache.class));
		profiles.add(new CachePluginProfile(NetworkTopicCache.class));
		profiles.add(new CachePluginProfile(NetworkAppAccessCache.class));
		profiles.add(new CachePluginProfile(NetworkAppListCache.class));
		profiles.add(new CachePluginProfile(NetworkAppToolBarCache.class));

		{
			// Each extension sits in its own block so the local map name can be reused. Every
			// block builds a new HashMap, so keys from one extension never carry over into the
			// next.
			Map<String, Object> map = new HashMap<String, Object>();
			// This first notification entry sets only systemName and icon, with no formatter key,
			// unlike the four notification entries after it.
			map.put("systemName", "工作网络消息提醒");
			map.put("icon", "");
			// All five notification entries go to the same notification registerApp address and
			// are told apart by the first argument and the map contents.
			profiles.add(new AppExtensionProfile("通知中心->工作网络消息提醒", "aslp://com.evvalio.apps.notification/registerApp",
					map));
		}
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("systemName", "工作网络动态消息提醒");
			map.put("icon", "");
			// The formatter is passed as a class name string, the same way handlers are named
			// above, so the receiving app resolves the class from the name.
			map.put("formatter", NetworkDynamicSimpleFormatter.class.getName());
			profiles.add(new AppExtensionProfile("通知中心->工作网络动态消息提醒", "aslp://com.evvalio.apps.notification/registerApp",
					map));
		}
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("systemName", "工作网络动态提醒");
			map.put("icon", "");
			// Uses NetworkDynamicFormatter, while the entry above uses
			// NetworkDynamicSimpleFormatter; the two entries differ only in label, system name and
			// formatter.
			map.put("formatter", NetworkDynamicFormatter.class.getName());

			profiles.add(new AppExtensionProfile("通知中心->工作网络动态提醒", "aslp://com.evvalio.apps.notification/registerApp",
					map));
		}
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("systemName", "小组通知");
			map.put("icon", "");
			// Team notices are formatted by NetworkTeamMemberFormatter.
			map.put("formatter", NetworkTeamMemberFormatter.class.getName());
			profiles.add(new AppExtensionProfile("通知中心->小组通知", "aslp://com.evvalio.apps.notification/registerApp",
					map));
		}
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("systemName", "投票通知");
			map.put("icon", "");
			// Vote notices get their own formatter, NetworkTeamVoteFormatter, and their own system
			// name.
			map.put("formatter", NetworkTeamVoteFormatter.class.getName());
			profiles.add(new AppExtensionProfile("通知中心->投票通知",
					"aslp://com.evvalio.apps.notification/registerApp", map));
		}
		// 收藏
		{
			// The favorites app takes different map keys from the notification app: categoryName
			// and mainClass instead of systemName and formatter.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("categoryName", "动态");
			map.put("mainClass", FavoriteViewWeb.class.getName());

			// Registered at the favorite app's registerApp address rather than the notification
			// one.
			profiles.add(new AppExtensionProfile("个人收藏->动态", "aslp://com.evvalio.apps.favorite/registerApp", map));
		}
		// 个人主页动态列表
		{
			// The profile app uses a menuName key for the entry's label and, like the favorites
			// entry, names its handling class under mainClass.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("menuName", "动态");
			map.put("mainClass", DynamicProfile.class.getName());
			// Last profile added, so it comes last in the returned list.
			profiles.add(new AppExtensionProfile("个人主页->动态", "aslp://com.evvalio.apps.profile/registerApp", map));
		}

		// Returns every profile built above. Nothing is cached on this listener, so the next call
		// builds a fresh list.
		return profiles;
	}

}
