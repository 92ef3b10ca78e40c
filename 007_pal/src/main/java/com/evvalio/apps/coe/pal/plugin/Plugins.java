/*
 * Builds the plugin list the platform receives when this app registers. Each entry pairs a cache,
 * file-center directory, formula, add-on or remotely callable service with the class that
 * implements it. register creates a fresh list on every call, so repeated calls never share or
 * accumulate entries. Along the way it restarts the background timer held in CoEConstant.timer1,
 * which calls the CoeListenCacheManager singleton about once a minute. Implementing classes are
 * referenced through class literals or getName(), so renaming or moving one of them fails at
 * compile time rather than leaving a stale string.
 */
package com.evvalio.apps.coe.pal.plugin;

import com.evvalio.apps.coe.pal.aslp.DiagramAPI.QueryFileElements;
import com.evvalio.apps.coe.pal.aslp.DiagramAPI.QueryRelationInfoByRelationShapeId;
import com.evvalio.apps.coe.pal.aslp.DiagramAPI.QueryRelationInfoByShapeId;
import com.evvalio.apps.coe.pal.aslp.DiagramAPI.QueryShapeList;
import com.evvalio.apps.coe.pal.aslp.MethodAPI.QueryMethodById;
import com.evvalio.apps.coe.pal.aslp.MethodAPI.QueryMethodListByMethod;
import com.evvalio.apps.coe.pal.aslp.OpenRepositoryPortalHtml;
import com.evvalio.apps.coe.pal.aslp.PermAPI.HavingPALMethodPermissionByTeam;
import com.evvalio.apps.coe.pal.aslp.PermAPI.HavingPALRepositoryPermissionByTeam;
import com.evvalio.apps.coe.pal.aslp.PermAPI.HavingReadPALRepositoryPermissionByGroupCode;
import com.evvalio.apps.coe.pal.aslp.PermAPI.HavingReadPALRepositoryPermissionByGroupCodeList;
import com.evvalio.apps.coe.pal.aslp.PermAPI.HavingReadPALRepositoryPermissionByRoleId;
import com.evvalio.apps.coe.pal.aslp.PermAPI.HavingReadPALRepositoryPermissionByUserId;
import com.evvalio.apps.coe.pal.aslp.PermAPI.QueryTeamMemberAction;
import com.evvalio.apps.coe.pal.aslp.PermAPI.QueryTeamMemberActions;
import com.evvalio.apps.coe.pal.aslp.PermAPI.RemoveAllPerms;
import com.evvalio.apps.coe.pal.aslp.PermAPI.RemovePermsByTeam;
import com.evvalio.apps.coe.pal.aslp.PublishAPI.PublishPALRepository;
import com.evvalio.apps.coe.pal.aslp.QueryBpmGroupNameIsModify;
import com.evvalio.apps.coe.pal.aslp.QueryBpmProcessIsLockStructure;
import com.evvalio.apps.coe.pal.aslp.QueryBpmProcessIsShow;
import com.evvalio.apps.coe.pal.aslp.QueryIsActiveWorkSpace;
import com.evvalio.apps.coe.pal.aslp.QueryNotAssingedRepositoryList;
import com.evvalio.apps.coe.pal.aslp.QueryRepositoryByAwsId;
import com.evvalio.apps.coe.pal.aslp.QueryRepositoryById;
import com.evvalio.apps.coe.pal.aslp.QueryRepositoryImage;
import com.evvalio.apps.coe.pal.aslp.QueryRepositoryListByVersionid;
import com.evvalio.apps.coe.pal.aslp.QueryShowBpmProcesseList;
import com.evvalio.apps.coe.pal.aslp.QueryWorkspaceById;
import com.evvalio.apps.coe.pal.aslp.QueryWorkspaceList;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryAllPALRepositoryModelsByPid;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryAllPublishedPALRepositoryModelsByPid;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryAllUsedPALRepositoryModelsByPid;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryPALRepositoryModelsByName;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryPALRepositoryModelsByPid;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryPALRepositoryModelsByTeamId;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryPALRepositoryModelsByTeamIdAndMethodId;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryPALRepositoryModelsByWsId;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryPALRepositoryModelsByWsIdAndMethodId;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryPublishedPALRepositoryModelsByPid;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryPublishedPALRepositoryModelsByWsId;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryRepositoryList;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryUsedPALRepositoryModelsByPid;
import com.evvalio.apps.coe.pal.aslp.RepositoryAPI.QueryUsedPALRepositoryModelsByWsId;
import com.evvalio.apps.coe.pal.aslp.SaveAssignRepository;
import com.evvalio.apps.coe.pal.constant.CoEConstant;
import com.evvalio.apps.coe.pal.cooperation.cache.CooperationCache;
import com.evvalio.apps.coe.pal.pal.expression.GetDWConditionExpression;
import com.evvalio.apps.coe.pal.pal.home.aslp.RegisterExtendsApp;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishHistoryCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupPermCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupRoleCache;
import com.evvalio.apps.coe.pal.pal.method.aslp.RegisterMethodApp;
import com.evvalio.apps.coe.pal.pal.method.cache.PALBasicMethodCache;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodSchemaCache;
import com.evvalio.apps.coe.pal.log.progressbar.cache.ProgressBarCache;
import com.evvalio.apps.coe.pal.pal.output.aslp.RegisterOutputApp;
import com.evvalio.apps.coe.pal.pal.repository.addons.RepositoryDiagramExistMark;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryRemoveCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeConfigCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.CoeDesignerImageCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.CoeDesignerShapeCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.PALDesignerFileCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.PALDesignerFileDragModelCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.realtime.manage.CoeListenCacheManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.manager.DesignerShapeCopyCache;
import com.evvalio.apps.coe.pal.pal.repository.upfile.CoeFileProcessor;
import com.evvalio.apps.coe.pal.pal.repository.upfile.cache.PALUpfileCache;
import com.evvalio.apps.coe.pal.teamwork.cache.TeamMemberPermCache;
import com.evvalio.apps.coe.pal.teamwork.cache.TeamPermCache;
import com.evvalio.apps.coe.pal.yili.log.batch.cache.BatchCache;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Cache.LogRealTimeCountCache;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AddOnsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds no instance state: the timer lives in CoEConstant and the listener comes from a singleton,
 * so every instance of this class acts on the same timer.
 */
public class Plugins implements PluginListener
{
	public static boolean installed = false;

	/**
	 * Fills the list in source order. Beyond building the list, its only side effect is the timer
	 * restart in the middle. That restart has already happened if a later profile constructor
	 * throws, so a failed registration can still leave a new timer running.
	 */
	@Override
	public List<AWSPluginProfile> register(AppContext appCtx)
	{
		// A plain ArrayList keeps entries in the order they are added and removes no duplicates,
		// so adding the same cache class twice would produce two profiles.
		List<AWSPluginProfile> list = new ArrayList<>();
		
		//小组权限缓存
		list.add(new CachePluginProfile(TeamPermCache.class));
		// Cache profiles receive the Class object itself; this method never builds a cache
		// instance.
		list.add(new CachePluginProfile(TeamMemberPermCache.class));
		//发布相关缓存
		list.add(new CachePluginProfile(PublishHistoryCache.class));
		// Each add is independent of its neighbours, so removing or reordering one cache entry
		// leaves the others unaffected.
		list.add(new CachePluginProfile(PublishUserGroupCache.class));
		list.add(new CachePluginProfile(PublishUserGroupPermCache.class));
		list.add(new CachePluginProfile(PublishUserGroupRoleCache.class));
		//流程资产库设计器相关缓存
		list.add(new CachePluginProfile(PALDesignerFileCache.class));
		list.add(new CachePluginProfile(PALDesignerFileDragModelCache.class));
		list.add(new CachePluginProfile(PALRepositoryCache.class));
		list.add(new CachePluginProfile(PALRepositoryRemoveCache.class));
		list.add(new CachePluginProfile(CoeDesignerShapeCache.class));
		list.add(new CachePluginProfile(DesignerShapeRelationCache.class));
		list.add(new CachePluginProfile(PALRepositoryPropertyCache.class));
		list.add(new CachePluginProfile(PALRepositoryAttributeCache.class));
		list.add(new CachePluginProfile(PALRepositoryShapeConfigCache.class));
		list.add(new CachePluginProfile(PALRepositoryShapeAttributeCache.class));
		list.add(new CachePluginProfile(PALUpfileCache.class));
		// The two method caches come from the method package but are registered in the same run as
		// the repository and designer caches.
		list.add(new CachePluginProfile(PALBasicMethodCache.class));
		list.add(new CachePluginProfile(PALMethodSchemaCache.class));
		//流程设计器两层关系缓存
		list.add(new CachePluginProfile(CoeProcessLevelCorrelateCache.class));
		list.add(new CachePluginProfile(CoeDesignerImageCache.class));
		//图形复制缓存
		list.add(new CachePluginProfile(DesignerShapeCopyCache.class));
		// Unlike the cache entries, this profile receives a ready instance of COETeamPortletAccm.
		// The class has no import, so it resolves from this package.
		list.add(new ACPluginProfile(new COETeamPortletAccm()));
		// These three caches come from the log packages and go into the same list as the PAL
		// caches.
		list.add(new CachePluginProfile(LogRealTimeCountCache.class));
		list.add(new CachePluginProfile(BatchCache.class));
		list.add(new CachePluginProfile(ProgressBarCache.class));
		
		// The formula signature string lists fieldName and fieldValue, each written with a leading
		// *. The implementing class is named through getName(), so moving GetDWConditionExpression
		// does not silently break the entry.
		list.add(new AtFormulaPluginProfile("PAL应用", "@getDWCondition(*fieldName,*fieldValue)",
				GetDWConditionExpression.class.getName(), "获取DW中的自定义查询条件", "返回DW中自定义的查询条件"));
		
		//实时监听模型是否发生变化
		CoeListenCacheManager task = CoeListenCacheManager.getInstance();
		// The singleton obtained just above is captured by the anonymous task below. Cancelling
		// first stops the timer left by any earlier register call, so re-registering replaces the
		// once-a-minute job instead of adding a second timer that also calls the shared manager.
		// Timer.cancel does not interrupt a run already in progress, so an old run can still
		// overlap the first new one.
		try
		{
			// Calling cancel on a timer that is already cancelled has no further effect.
			CoEConstant.timer1.cancel();
		} catch (IllegalStateException ise)
		{

		}
		// A cancelled Timer accepts no new tasks, so a new one must be created before scheduling.
		// new Timer() runs its tasks on its own non-daemon background thread.
		CoEConstant.timer1 = new Timer();
		// The same CoeListenCacheManager instance from getInstance() is shared by every call. A
		// TimerTask that has already been scheduled once throws IllegalStateException when
		// scheduled again, even on a new Timer, so each call schedules a fresh TimerTask that
		// delegates to it; the catch only keeps registration from failing.
		try
		{
			// Timer.schedule with a period uses fixed-delay timing: each start is measured from
			// the actual start of the previous run, so a slow run pushes later runs back rather
			// than causing catch-up bursts. With a 1000 ms delay and a 60000 ms period, quick runs
			// start about 1 s, 61 s and 121 s after registration.
			CoEConstant.timer1.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Runs on the timer thread, one run at a time, never on the thread that called
					// register. An unchecked exception escaping here ends that thread, and no
					// further runs happen until register builds a new timer.
					task.run();
				}
			}, 1000, 60000);// 延时1秒开始，间隔每分钟
		} catch (IllegalStateException ise)
		{

		}
		//文件中心
		list.add(new DCPluginProfile("workspace", CoeFileProcessor.class.getName(), "存放资产库文件", false, false));
		// Every file-center entry names the same processor class, CoeFileProcessor. Only the
		// directory name, label and trailing flags differ between them.
		list.add(new DCPluginProfile("COE_Upfile", CoeFileProcessor.class.getName(), "存放coe附件", false, false));
		// The tmp entry uses the four-argument constructor and leaves out the final false that the
		// other directories pass, so it gets whatever that constructor sets for the missing value.
		list.add(new DCPluginProfile("tmp", CoeFileProcessor.class.getName(), "存放临时文件", false));
		list.add(new DCPluginProfile("backup", CoeFileProcessor.class.getName(), "存放coe备份文件", false, false));
		list.add(new DCPluginProfile("template", CoeFileProcessor.class.getName(), "存放coe中的模板文件", false, false));
		list.add(new DCPluginProfile("portalTheme", CoeFileProcessor.class.getName(), "存放流程发布门户的logo轮播图等文件", false, false));
		list.add(new DCPluginProfile("defaultAttrUpgrade", CoeFileProcessor.class.getName(), "存放固定属性升级日志", false, false));
		
		//流程资产库注册OutputApp
		list.add(new ASLPPluginProfile("registerOutputApp",
				RegisterOutputApp.class.getName(), "开发者注册报告生成器扩展App",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		//流程资产库注册ExtendsApp
		list.add(new ASLPPluginProfile("registerExtendsApp",
				RegisterExtendsApp.class.getName(), "开发者注册PAL流程资产库扩展应用App",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		//流程资产库注册MethodApp
		list.add(new ASLPPluginProfile("registerMethodApp",
				RegisterMethodApp.class.getName(), "开发者注册PAL流程资产库建模方法App",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		//流程资产库(工作区域)相关接口
		list.add(new ASLPPluginProfile("queryIsActiveWorkSpace", QueryIsActiveWorkSpace.class.getName(), "查询指定流程资产库是否启用中",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		// Every remotely callable entry is built with an identical HttpASLP(HttpASLP.AUTH_AWS_SID,
		// null) argument. The first argument is a plain string literal, so the compiler cannot
		// check it against the strings callers use.
		list.add(new ASLPPluginProfile("queryWorkspaceById", QueryWorkspaceById.class.getName(), "查询指定流程资产库",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryWorkspaceList", QueryWorkspaceList.class.getName(), "查询指定范围内流程资产库列表",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		//流程资产库关键业务接口
		list.add(new ASLPPluginProfile("queryBpmProcessIsLockStructure", QueryBpmProcessIsLockStructure.class.getName(), "是否锁定BPM端流程结构，不允许在BPM端进行流程的编辑设计（但是可以配置属性参数）",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		// Each entry here pairs a camel-case name with the class of the same name. Renaming a
		// class through getName() keeps the handler reference valid but leaves the name string
		// unchanged.
		list.add(new ASLPPluginProfile("queryRepositoryByAwsId", QueryRepositoryByAwsId.class.getName(), "根据BPM端流程查询与PAL有关系的流程",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryRepositoryById", QueryRepositoryById.class.getName(), "根据PAL模型ID查询模型信息",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryBpmGroupNameIsModify", QueryBpmGroupNameIsModify.class.getName(), "判断BPM端流程组名称是否可修改、删除",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryBpmProcessIsShow", QueryBpmProcessIsShow.class.getName(), "查询pal端管控bpm流程时BPM端是否可显示",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryShowBpmProcesseList", QueryShowBpmProcesseList.class.getName(), "查询BPM端可显示的流程",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryNotAssingedRepositoryList", QueryNotAssingedRepositoryList.class.getName(), "获取PAL推送到BPMS但是尚未分配的流程",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("saveAssignRepository", SaveAssignRepository.class.getName(), "对未分配的bpmn流程进行分配保存",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryRepositoryListByVersionid", QueryRepositoryListByVersionid.class.getName(), "根据PAL流程版本id获取流程模型集合",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		// The image and portal-html entries follow the same single-class pattern as the query
		// entries above them.
		list.add(new ASLPPluginProfile("queryRepositoryImage", QueryRepositoryImage.class.getName(), "获取模型图片",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("openRepositoryPortalHtml", OpenRepositoryPortalHtml.class.getName(), "获取流程详情页面html",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		//流程设计相关接口
		list.add(new ASLPPluginProfile("queryShapeList", QueryShapeList.class.getName(), "查询所有的图形的集合，请直接调用SDK.getPALDiagramQueryAPI.list()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		// The descriptions of the diagram, method, permission and repository entries each name an
		// SDK method to call instead. That text is passed only as the description string.
		list.add(new ASLPPluginProfile("queryFileElements", QueryFileElements.class.getName(), "获得流程文件中的节点列表（不包含linker元素），请直接调用SDK.getPALDiagramQueryAPI.getFileElements()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("queryRelationInfoByShapeId", QueryRelationInfoByShapeId.class.getName(), "获得文件中某个图形作为主动关联的关联信息(图形A的属性信息为图形B，则A为主动关联，B为被动关联)，请直接调用SDK.getPALDiagramQueryAPI.getRelationInfoByShapeId()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("queryRelationInfoByRelationShapeId", QueryRelationInfoByRelationShapeId.class.getName(), "获得文件中某个图形作为被动关联的关联信息(图形A的属性信息为图形B，则A为主动关联，B为被动关联)，请直接调用SDK.getPALDiagramQueryAPI.getRelationInfoByRelationShapeId()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		//建模方法相关接口
		list.add(new ASLPPluginProfile("queryMethodById", QueryMethodById.class.getName(), "获取建模方法定义，请直接调用SDK.getPALMethodQueryAPI.getPALMethodModelById()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("queryMethodListByMethod", QueryMethodListByMethod.class.getName(), "获取建模方法定义集合，请直接调用SDK.getPALMethodQueryAPI.getPALMethodModelListByMethod()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		//流程管理员配置的相关关系类接口
		list.add(new ASLPPluginProfile("havingPALMethodPermissionByTeam", HavingPALMethodPermissionByTeam.class.getName(), "该小组是否有访问指定资产库某类建模方法下资源的权限，如是否可以访问组织类文件，请直接调用SDK.getPALPermAPI.havingPALMethodPermissionByTeam()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("havingPALRepositoryPermissionByTeam", HavingPALRepositoryPermissionByTeam.class.getName(), "该小组是否有访问资产库指定文件的访问权限，请直接调用SDK.getPALPermAPI.havingPALRepositoryPermissionByTeam()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("removePermsByTeam", RemovePermsByTeam.class.getName(), "当流程团队小组被删除时，删除小组相关的配置资源和成员权限，请直接调用SDK.getPALPermAPI.removePermsByTeam()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("removeAllPerms", RemoveAllPerms.class.getName(), "卸载流程团队App时，删除所有权限配置，请直接调用SDK.getPALPermAPI.removeAllPerms()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		// These two names begin with an upper-case letter and differ only by the trailing s. Each
		// maps to its own class, so swapping the two strings would send each name to the other's
		// handler.
		list.add(new ASLPPluginProfile("QueryTeamMemberActions", QueryTeamMemberActions.class.getName(), "获得小组全部成员的操作权限集合，请直接调用SDK.getPALPermAPI.getTeamMemberActions()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("QueryTeamMemberAction", QueryTeamMemberAction.class.getName(), "获得小组指定成员操作权限，请直接调用SDK.getPALPermAPI.getTeamMemberAction()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		// The four read-permission entries are registered one after another, each with its own
		// class and name string and the same HttpASLP argument.
		list.add(new ASLPPluginProfile("havingReadPALRepositoryPermissionByGroupCodeList", HavingReadPALRepositoryPermissionByGroupCodeList.class.getName(), "指定的用户组集合是否有浏览某资产库文件的权限。适用于未开启与AWS平台角色集成，通过给定用户组代码确定浏览权限，请直接调用SDK.getPALPermAPI.havingReadPALRepositoryPermissionByGroupCodeList()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("havingReadPALRepositoryPermissionByGroupCode", HavingReadPALRepositoryPermissionByGroupCode.class.getName(), "指定的用户组是否有浏览某资产库文件的权限。适用于未开启与AWS平台角色集成，通过给定用户组代码确定浏览权限，请直接调用SDK.getPALPermAPI.havingReadPALRepositoryPermissionByGroupCode()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("havingReadPALRepositoryPermissionByUserId", HavingReadPALRepositoryPermissionByUserId.class.getName(), "指定的AWS账户是否有浏览某资产库文件的权限。适用于开启与AWS平台角色集成，直接判断AWS某角色是否具备浏览权限，请直接调用SDK.getPALPermAPI.havingReadPALRepositoryPermissionByUserId()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("havingReadPALRepositoryPermissionByRoleId", HavingReadPALRepositoryPermissionByRoleId.class.getName(), "指定的AWS角色是否有浏览某资产库文件的权限。适用于开启与AWS平台角色集成，直接判断AWS某角色是否具备浏览权限，请直接调用SDK.getPALPermAPI.havingReadPALRepositoryPermissionByRoleId()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		//流程资产库发布相关接口
		list.add(new ASLPPluginProfile("publishPALRepository", PublishPALRepository.class.getName(), "发布指定范围内的流程，该API可以被外部流程调用，完成发布动作，请直接调用SDK.getPALPermAPI.publishPALRepository()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		//资产库分类查询API
		list.add(new ASLPPluginProfile("queryRepositoryList", QueryRepositoryList.class.getName(), "查询资产库文件，请直接调用SDK.getPALRepositoryQueryAPI.list()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		//资产库文件查询
		list.add(new ASLPPluginProfile("queryPALRepositoryModelsByTeamId", QueryPALRepositoryModelsByTeamId.class.getName(), "查询小组可访问的资产库文件，请直接调用SDK.getPALRepositoryQueryAPI.getPALRepositoryModelsByTeamId()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		// The team entries come as a plain form and a MethodId-filtered form, and the WsId entries
		// below follow the same split.
		list.add(new ASLPPluginProfile("queryPALRepositoryModelsByTeamIdAndMethodId", QueryPALRepositoryModelsByTeamIdAndMethodId.class.getName(), "获取有权限的资产库文件，请直接调用SDK.getPALRepositoryQueryAPI.getPALRepositoryModelsByTeamIdAndMethodId()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryPALRepositoryModelsByWsId", QueryPALRepositoryModelsByWsId.class.getName(), "获取某个资产库所有文件，请直接调用SDK.getPALRepositoryQueryAPI.getPALRepositoryModelsByWsId()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryPALRepositoryModelsByName", QueryPALRepositoryModelsByName.class.getName(), "根据名称获取资产库文件，请直接调用SDK.getPALRepositoryQueryAPI.getPalRepositoryModelsByName()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));

		// Each Pid query has an All counterpart as a separate class. The descriptions mark the
		// first as limited to the first child level.
		list.add(new ASLPPluginProfile("queryPALRepositoryModelsByPid", QueryPALRepositoryModelsByPid.class.getName(), "获取某个流程的子流程，只获取第一级子流程，请直接调用SDK.getPALRepositoryQueryAPI.getPalRepositoryModelsByPid()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryAllPALRepositoryModelsByPid", QueryAllPALRepositoryModelsByPid.class.getName(), "获取某个流程的所有子流程，请直接调用SDK.getPALRepositoryQueryAPI.getAllPalRepositoryModelsByPid()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryPALRepositoryModelsByWsIdAndMethodId", QueryPALRepositoryModelsByWsIdAndMethodId.class.getName(), "获取流程资产库下的流程，请直接调用SDK.getPALRepositoryQueryAPI.getPalRepositoryModelsByWsIdAndMethodId()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		// The used and published variants repeat the WsId, Pid and All-Pid shapes. Each variant is
		// a distinct class, so changing one does not reach its siblings.
		list.add(new ASLPPluginProfile("queryUsedPALRepositoryModelsByWsId", QueryUsedPALRepositoryModelsByWsId.class.getName(), "获取流程资产库下使用中的流程，请直接调用SDK.getPALRepositoryQueryAPI.getUsedPalRepositoryModelsByWsId()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryUsedPALRepositoryModelsByPid", QueryUsedPALRepositoryModelsByPid.class.getName(), "获取流程资产库下使用中的子流程，只获取第一级正在使用中的子流程，请直接调用SDK.getPALRepositoryQueryAPI.getUsedPalRepositoryModelsByPid()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryAllUsedPALRepositoryModelsByPid", QueryAllUsedPALRepositoryModelsByPid.class.getName(), "获取流程资产库下所有使用中的子流程，请直接调用SDK.getPALRepositoryQueryAPI.getAllUsedPalRepositoryModelsByPid()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryPublishedPALRepositoryModelsByWsId", QueryPublishedPALRepositoryModelsByWsId.class.getName(), "获取流程资产库下已发布的流程，请直接调用SDK.getPALRepositoryQueryAPI.getPublishedPalRepositoryModelsByWsId()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		list.add(new ASLPPluginProfile("queryPublishedPALRepositoryModelsByPid", QueryPublishedPALRepositoryModelsByPid.class.getName(), "获取流程资产库下已发布的子流程，只获取第一级正在使用中的子流程，请直接调用SDK.getPALRepositoryQueryAPI.getPublishedPalRepositoryModelsByPid()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		// This is the last remote entry; everything after it is a cache or an add-on.
		list.add(new ASLPPluginProfile("queryAllPublishedPALRepositoryModelsByPid", QueryAllPublishedPALRepositoryModelsByPid.class.getName(), "获取流程资产库下所有已发布的子流程，请直接调用SDK.getPALRepositoryQueryAPI.getAllPublishedPalRepositoryModelsByPid()方法",
				new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		
		// The add-on entry names RepositoryDiagramExistMark through getName() and passes null as
		// its third argument.
		list.add(new AddOnsPluginProfile(RepositoryDiagramExistMark.class.getName(), "PAL初始化模型图标记", null));
		// The cooperation caches are added after all remote entries, so they are the last items in
		// the returned list.
		list.add(new CachePluginProfile(CooperationCache.class));
		// These three caches are written with fully qualified names because they are not imported.
		// They live in the same package as CooperationCache.
		list.add(new CachePluginProfile(com.evvalio.apps.coe.pal.cooperation.cache.CoeCooperationRoleCache.class));
		list.add(new CachePluginProfile(com.evvalio.apps.coe.pal.cooperation.cache.CoeCooperationRolePermCache.class));
		list.add(new CachePluginProfile(com.evvalio.apps.coe.pal.cooperation.cache.CoeCooperationTeamPermCache.class));
		// The caller receives the filled list. The timer started above keeps running after the
		// return, whatever is done with the list.
		return list;
	}

}
