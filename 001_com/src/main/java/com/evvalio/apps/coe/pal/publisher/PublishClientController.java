/*
 * Maps each named request action to a handler that builds a new ProcessPublishClientWeb from the
 * caller's UserContext, calls one of its methods, and returns the String that method produces as
 * the response. The controller declares no fields, so handlers share no state and need no call
 * order: each request gets its own web object, and all data access and rendering happen inside it.
 * Most handlers pass their request parameters through unchanged. A few adjust them first: three
 * management pages default an empty category, five query handlers add fixed string literals, one
 * passes null, and one picks between two methods by level.
 */
package com.evvalio.apps.coe.pal.publisher;

import com.evvalio.apps.coe.pal.publisher.client.web.ProcessPublishClientWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.UtilString;

/**
 * Because there are no fields, nothing from one request is visible to another. Any shared or
 * cached data would have to live in ProcessPublishClientWeb or beyond it.
 */
@Controller
public class PublishClientController {
		
    /**
     * 首页
     *
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_home")
    public String publishClientHome(UserContext me) {
    	// The web object is built from the context and also receives the same context as an
    	// argument to getHomePage, so both paths carry the same user.
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
        return web.getHomePage(me);
    }
    
    /**
     * 管理首页
     *
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_manage_home")
    public String getManageHome(UserContext me ,String wsId,String categorys) {
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
        // When UtilString.isEmpty reports categorys empty, the value falls back to "process", so
        // getManageHome never receives an empty category. For example, categorys="" reaches
        // getManageHome(wsId, "process"), while categorys="org" passes through as "org".
        if(UtilString.isEmpty(categorys)){
        	categorys = "process";
        }
        // Only categorys gets a default. wsId goes to the web layer exactly as received, and the
        // user context is reached only through the constructor.
        return web.getManageHome(wsId,categorys);
    }
    /**
     * 用户搜索首页
     *
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_manage_search_home")
    public String getManageSearchHome(UserContext me,String wsId,String categorys) {
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	 // Same "process" default as the management home page. If that default changes, change it
    	 // in all three management handlers so the pages stay consistent.
    	 if(UtilString.isEmpty(categorys)){
         	categorys = "process";
         }
        // Unlike the home page, this call does not pass the context explicitly. The web object
        // already holds it from construction.
        return web.getManageSearchHome(wsId,categorys);
    }
    /**
     * 使用条件首页
     *
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_manage_search_condition_home")
    public String getManageSearchHomeCondition(UserContext me,String wsId,String categorys) {
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	 // Third copy of the "process" fallback for an empty categorys value.
    	 if(UtilString.isEmpty(categorys)){
         	categorys = "process";
         }
        return web.getManageSearchHomeCondition(wsId,categorys);
    }
    
    
    
    /**
     * 常用流程展示
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.publisher_xpages_common_msg")
    public String commonProcessQuery(UserContext me,String count){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	
    	// count stays a String here and is not parsed. Any conversion, limit or handling of a
    	// missing value is left to commonProcessQuery.
    	return web.commonProcessQuery(me, count);
    }
    
    /**
     * 高频流程展示
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.publisher_xpages_frequency_msg")
    public String frequencyProcessQuery(UserContext me,String count){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);    	
    	// Same shape as the common-process query: context and raw count are forwarded unchanged.
    	return web.frequencyProcessQuery(me, count);
    }
    
    /**
     * 系统数据
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.publisher_xpages_system_msg")
    public String systemDataQuery(UserContext me,String count){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	
    	// queryDataBycategory receives the raw count followed by two fixed literals, "itsystem"
    	// and "systemmap". The same method serves the organisation, data and control queries, and
    	// only this literal pair tells those four handlers apart.
    	return web.queryDataBycategory(me,count, "itsystem", "systemmap");
    }
    
    /**
     * 组织数据
     * @param me
     * @param count
     * @return 
     */
    @Mapping("com.evvalio.apps.publisher_xpages_org_msg")
    public String orgDataQuery(UserContext me,String count){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	
    	// Pairs "org" with "orgmap". Apart from these literals, this handler is identical to the
    	// other category queries.
    	return web.queryDataBycategory(me,count, "org", "orgmap");
    }
    
    /**
     * 数据类数据
     * @param me
     * @param count
     * @return
     */
    @Mapping("com.evvalio.apps.publisher_xpages_data_msg")
    public String dataDataQuery(UserContext me,String count){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	
    	// Uses "data" with "systemmap", the same second literal as the system query. Only the
    	// first literal separates the two requests.
    	return web.queryDataBycategory(me,count, "data", "systemmap");
    	
    }

    /**
     * 控制数据
     * @param me
     * @param count
     * @return
     */
    @Mapping("com.evvalio.apps.publisher_xpages_control_msg")
    public String controlDataQuery(UserContext me,String count){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	
    	// Pairs "control" with "controlmap".
    	return web.queryDataBycategory(me,count, "control", "controlmap");
    	
    }

    /**
     * 首页通知
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.publisher_xpages_notification_msg")
    public String notificationDataQuery(UserContext me,String count){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	
    	// Argument order differs from queryDataBycategory. A fixed "0" comes second and count
    	// third, so swapping them would change what the call receives.
    	return web.queryNotificationData(me,"0",count);
    }
    
    /**
     * coe发布流程map 种工作空间 和 部门数据查询
     *
     * @return
     */
    @Mapping("com.evvalio.apps.publisher_xpages_processmap_ws_org_query")
    public String processmapWsAndOrgDataQuery(UserContext me){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	
    	// Takes only the user context. Any workspace or organisation filtering must come from the
    	// user inside the web layer.
    	return web.processmapWsAndOrgDataQuery(me);
    	
    }
    
    /**
     * coe发布流程map内容查询
     *
     * @return
     */
    @Mapping("com.evvalio.apps.publisher_xpages_processmap_msg")
    public String processmapDataQuery(UserContext me,String wsId,String orgId){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);    	
    	// wsId and orgId pass through unchecked. An absent parameter reaches queryProcessmapData
    	// as whatever value the binding supplies.
    	return web.queryProcessmapData(me, wsId, orgId);
    }
    
    /**
     * 首页头部banner信息展现
     *
     * @return
     */
    @Mapping("com.evvalio.apps.publisher_xpages_banner_msg")
    public String bannerDataQuery(UserContext me){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	// Banner content depends only on the current user.
    	return web.queryBannerData(me);
    }
    
    /**
     * 根据UUID加载指定数据
     *
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_page")
    public String openPage(UserContext userContext, String uuid, String taskId) {
		ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
		// uuid selects the item to load, and taskId is forwarded beside it. Neither is validated
		// here, so openPage alone decides what an unknown uuid produces.
		return web.openPage(userContext, uuid, taskId);
	}
    /**
     * 搜索页面
     *
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_search_page")
    public String search(UserContext userContext,String text,String type, String templateId, String wsId) {
		ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
		// Parameters are forwarded in declaration order: text, type, templateId, wsId. Reordering
		// either list would silently mix up the values.
		return web.search(userContext,text, type, templateId,wsId);
	}
    /**
     * 搜索到的数据列表数据，分页
     *
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_search_data")
    public String searchData(UserContext userContext,String searchText,String searchType, String searchWsId, int start ,int pageLimit) {
		ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
		// start and pageLimit are primitive ints, so they cannot be null here. All paging
		// arithmetic happens in searchData; for example, start 20 with pageLimit 10 is handed over
		// unchanged.
		return web.searchData(userContext,searchText,searchType, searchWsId,start,pageLimit);
	}
    
    /**
     * 
    
     * @Description 打开流程发布库
    
     * @param userContext
     * @param wsId 
     * @param orgId
     * @param type
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_processmap_page")
    public String openProcessMapPage(UserContext userContext, String wsId, String orgId, String type) {
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
        // type is forwarded with wsId and orgId. Choosing between workspace-based and
        // organisation-based display happens in openProcessMapPage, not here.
        return web.openProcessMapPage(userContext, wsId, orgId,type);
    }
    
    
    /**
     * 
    
     * @Description 打开流程发布库
    
     * @param userContext
     * @param wsId 
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_ws_page")
    public String openProcessMapWsPage(UserContext userContext, String wsId) {
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
        // Workspace variant of the process-map page, which needs only wsId.
        return web.openProcessMapWsPage(userContext, wsId);
    }
    
    /**
     * 
    
     * @Description 打开组织流程地图页面
    
     * @param userContext
     * @param orgId
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_org_page")
    public String openProcessMapOrgPage(UserContext userContext, String orgId) {
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
    	// Organisation variant, keyed by orgId alone.
    	return web.openProcessMapOrgPage(userContext, orgId);
    	}   
     
    /**
     * 
    
     * @Description 展开树
    
     * @param userContext
     * @param id
     * @param wsId
     * @return
     */    
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_processmap_ws_expand")
    public String expendProcessMapWsData(UserContext userContext, String id, String wsId) {
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
    	// id names the tree node whose children are requested, within workspace wsId. Each
    	// expansion is a separate request with its own web object.
    	return web.expendProcessMapWsData(userContext, id, wsId);
    	}   
    
    /**
     * 
    
     * @Description 校验节点能否打开
    
     * @param userContext
     * @param id
     * @param wsId
     * @return
     */    
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_processmap_ws_check_open")
    public String openProcessMapWsDataCheck(UserContext userContext, String id, String wsId) {
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
    	// Shares the id and wsId parameters of the expand handler. The result of the open check is
    	// whatever string openProcessMapWsDataCheck builds.
    	return web.openProcessMapWsDataCheck(userContext, id, wsId);
    	}   
    
    /**
     * 
    
     * @Description 展开树
    
     * @param userContext
     * @param id
     * @param orgId
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_processmap_org_expand")
    public String expendProcessMapOrgData(UserContext userContext, String id,String orgId){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
    	// Organisation-tree counterpart of the workspace expansion, keyed by node id and orgId.
    	return web.expendProcessMapOrgData(userContext,id,orgId);
    }   
    
    /**
     * 
    
     * @Description 打开部门对话框
    
     * @param userContext
     * @param deptId
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_processmap_org_dept_dialog_page")
    public String openProcessMapOrgDeptDialog(UserContext userContext,String deptId){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
    	// deptId is the only request input for the department dialog.
    	return web.openProcessMapOrgDeptDialog(userContext,deptId);
    }
    
    
    /**
     * 
    
     * @Description 首页中间区 中部标签页下内容查询
    
     * @param userContext
     * @param wsId
     * @param type
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_search_data_json")
    public String queryPublishRepositoryDataJson(UserContext userContext, String wsId ,String type ) {
		ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
		// The third argument is always null here, so queryPublishRepositoryDataJson must accept a
		// missing value in that position. Only wsId and type come from the request.
		return web.queryPublishRepositoryDataJson(userContext,wsId , null ,type);
	}
    
    /**
     * 
    
     * @Description 查询有权限的工作空间数据
    
     * @param userContext
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_ws_data_json")
    public String queryPermWorkspaceDataJson(UserContext userContext ) {
		ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
		// Workspace permissions are worked out from the user context alone.
		return web.queryPermWorkspaceDataJson(userContext);
	}
    
    /**
     *
    
     * @Description 取出动态相关数据
    
     * @param userContext
     * @param wsId
     * @param type
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_dynamic_history_data_json")
    public String queryDynamicHistoryDataJson(UserContext userContext, String wsId  , String type) {
		ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
		// The same (context, wsId, type) triple also feeds the "more" variant below. The two
		// handlers differ only in the web method they call.
		return web.queryDynamicHistoryDataJson(userContext, wsId,type);
	}
    /**
     * 
     *
    
     * @Description 取出更多动态相关数据
    
     * @param userContext
     * @param wsId
     * @param type
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_dynamic_history_more_data_json")
    public String queryDynamicHistoryMoreDataJson(UserContext userContext, String wsId  , String type) {
		ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
		// Paired with the initial history query. Whatever distinguishes this batch of data is
		// decided inside queryDynamicHistoryMoreDataJson.
		return web.queryDynamicHistoryMoreDataJson(userContext, wsId, type);
	}

    /**
     * 
    
     * @Description 展示流程层级的数据，流式展示
    
     * @param userContext
     * @param type
     * @param wsId
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_process_by_type_data_json")
    public String queryPublishRepositoryDataJsonByType(UserContext userContext, String type ,String wsId) {
		ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
		// Parameter order here is type before wsId, the reverse of several neighbouring handlers,
		// and it is kept in the delegated call.
		return web.queryPublishRepositoryDataJsonByType(userContext, type,wsId );
	}
    /**
     * 
    
     * @Description 提取出aws的一级部门
    
     * @param userContext
     * @param wsId
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_aws_department_data_json")
    public String queryAwsDepartmentDataJson(UserContext userContext, String wsId) {
		ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
		// Department extraction is scoped by wsId only.
		return web.queryAwsDepartmentDataJson(userContext, wsId);
	}
    
    /**
     * 
    
     * @Description 提取出次级部门下的流程
    
     * @param userContext
     * @param wsId
     * @param departmentId
     * @return json data
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_process_by_department_data_json")
    public String queryPublishedProcessAndSubDepartment(UserContext userContext, String wsId, String departmentId) {
		ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
		// departmentId picks the department whose processes and sub-departments are returned,
		// within wsId.
		return web.queryPublishedProcessAndSubDepartment(userContext, wsId, departmentId);
	}
    
    
    /**
     * 
    
     * @Description 根据父节点的id 查询
    
     * @param userContext
     * @param uuid
     * @param type
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_process_by_parent_data_json")
    public String  queryPublishProcessByParent(UserContext userContext, String uuid , String type) {
		ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
		// uuid identifies the parent node, and type is passed along for the web layer to
		// interpret.
		return web.queryPublishProcessByParent(userContext, uuid ,type);
	}
    
    /**
     * 
    
     * @Description 打开流程点submit 导航到具体的流程
    
     * @param userContext
     * @param uuid
     * @param type
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_process_open")
    public String  openPublishRepository(UserContext userContext, String uuid , String type) {
		ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
		// Same parameters as the parent query, but this call opens the item instead of listing its
		// children.
		return web.openPublishRepository(userContext, uuid ,type);
	}
    
    /**
     * 
    
     * @Description 查询次级节点方法，level为2时查二级，否则查三级
    
     * @param userContext
     * @param wsId
     * @param level
     * @param type
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_second_level_data_json")
    public String  querySecendLevelRepositoryDataJson(UserContext userContext, String wsId , String level ,String type  ) {
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
    	// Both branches assign rtnStr, so the initial empty string is never what gets returned.
    	String rtnStr = "";
    	// "2".equals(level) is null-safe. A null level, or any value other than exactly "2" such
    	// as "3", "02" or " 2", takes the third-level branch.
    	if("2".equals(level)){
    		rtnStr =web.querySecondLevelRepositoryDataJson(userContext,wsId,type);
    	}else{
    		rtnStr =web.queryThirdLevelRepositoryDataJson(userContext,wsId,type);
    	}
    	
		// Returns whichever query result the level check selected.
		return rtnStr;
	}
    
    /**
     * 
    
     * @Description 提取出当前用户加入的团队信息
    
     * @param userContext
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_user_joined_team_data_json")
    public String  queryJoinedTeamByUserId(UserContext userContext  ) {
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
    	// Membership is looked up only for the user in the context, with no other request input.
    	return web.queryJoinedTeamByUserId(userContext);

	}
    
    /**
     * 
    
     * @Description 用户没有加入的团队
    
     * @param userContext
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_user_not_join_team_data_json")
    public String  queryNotJoinTeamByUserId(UserContext userContext  ) {
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
    	// Complement of the joined-team query, likewise driven only by the user context.
    	return web.queryNotJoinTeamByUserId(userContext);
	}
    
    /**
     * 
    
     * @Description 提取产品map结构中二级层级
    
     * @param userContext
     * @param wsId
     * @param deptId
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_processmap_org_dept_data")
    public String  openProcessMapOrgDeptData(UserContext userContext, String wsId ,String deptId  ) {
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
    	// wsId and deptId are both forwarded. Which level of the structure is returned is decided
    	// in openProcessMapOrgDeptData.
    	return web.openProcessMapOrgDeptData(userContext,wsId,deptId);
	}
    
    /**
     * 
    
     * @Description banner 轮播
    
     * @param userContext
     * @param wsId
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal.publisher_client_sso_banner_carousel")
    public String  bannerCarouselData(UserContext userContext, String wsId  ) {
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(userContext);
    	return web.bannerCarouselData(userContext);
	}
    
    
    /**
     * 首页参与流程
     * @param me
     * @param count
     * @return 
     */
    @Mapping("com.evvalio.apps.publisher_xpages_participant_msg")
    public String participantDataQuery(UserContext me,String count){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	// The participant, responsible, post-responsibility and RCAI handlers all forward (me,
    	// count) unchanged. Each returns whatever its own web method builds for the current user.
    	return web.participantDataQuery(me, count);
    	
    }
    /**
     * 首页负责流程
     * @param me
     * @param count
     * @return 
     */
    @Mapping("com.evvalio.apps.publisher_xpages_responsible_msg")
    public String responsibleDataQuery(UserContext me,String count){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	// Same pass-through of the raw count string as the participant query.
    	return web.responsibleDataQuery(me, count);
    	
    }
    /**
     * 首页岗位职责
     * @param me
     * @param count
     * @return 
     */
    @Mapping("com.evvalio.apps.publisher_xpages_postresponsibility_msg")
    public String postresponsibilityDataQuery(UserContext me,String count){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	// Count is forwarded as received and never parsed here.
    	return web.postresponsibilityDataQuery(me, count);
    	
    }
    /**
     * 首页RCAI矩阵
     * @param me
     * @param count
     * @return 
     */
    @Mapping("com.evvalio.apps.publisher_xpages_rcaimatrix_msg")
    public String rcaimatrixDataQuery(UserContext me,String count){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	// Last of the four per-user home-page lists, with identical argument handling.
    	return web.rcaimatrixDataQuery(me, count);
    	
    }
    
    /**
     * 首页工作空间和组织查询条件信息
     * @param me
     * @return 
     */
    @Mapping("com.evvalio.apps.publisher_workspace_and_org_msg")
    public String getCoeWorkSpaceAndOrgInfo(UserContext me){
    	ProcessPublishClientWeb web = new ProcessPublishClientWeb(me);
    	// getCoeWorkSpaceAndOrgInfo takes no arguments, so the user context reaches it only
    	// through the constructor of the web object.
    	return web.getCoeWorkSpaceAndOrgInfo();
    	
    }
}
