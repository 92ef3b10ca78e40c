/*
 * Serves the mobile worklist of a workbench app: homePage renders an HTML shell, appHomeResource
 * returns the app's tiles, workListTask returns paged task lists, and setCommonProcessMobile
 * toggles a user's common processes. Tiles come from getResourceUri, which either rebuilds a
 * stored group configuration or, when none is stored, assembles default groups through getSubData,
 * getDataDw and getDataDashBoard. Every tile passes through returnProcessJson, returnDwJson or
 * returnDashboardJson, which fill in display fields and URLs and return null to hide the tile when
 * a permission check fails. While default groups are built, one isExist map is passed through
 * every builder so that each process family, data window and dashboard is placed once. Two
 * instance fields are read when the object is built: the user's common processes and the flag that
 * turns on process permission checks.
 */
package com.evvalio.apps.workbench.web.mobile;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.apps.workbench.model.ConditionModel;
import com.evvalio.apps.workbench.profile.UserProfileUtils;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.client.worklist.dao.WorkList;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.util.PermUtil;
import com.evvalio.bpms.dashboard.design.cache.DashboardCache;
import com.evvalio.bpms.dashboard.design.model.DashboardModel;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.util.DataWindowUtil;
import com.evvalio.bpms.dw.exec.component.DataWindow;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSEnv;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.PortalAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jodd.util.StringUtil;

/**
 * Extends ActionWeb, so getContext() supplies the caller's UserContext, which is used throughout
 * for session ids, the UID and permission checks.
 */
public class MobileWorkListWeb extends ActionWeb{

	/**
	 * A single WorkList per handler instance; both getBoxData overloads run their searches through
	 * it.
	 */
	private WorkList workList=new WorkList();
	/**
	 * In both constructors, the field initializers below run right after the superclass
	 * constructor and before the constructor body.
	 */
	public MobileWorkListWeb() {}

	//读取当前用户通用流程
	JSONArray usersCommonProcess=UserProfileUtils.getCommonProcessByUser(this.getContext());
	//是否判断流程启动权限
	boolean mobileWorkListProcessPermFlag = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.workbench","mobileWorkListProcessPermFlag", true);

	public MobileWorkListWeb(UserContext ctx){
		super(ctx);
	}

	@SuppressWarnings("static-access")
	public String homePage(RequestParams params){
		// A missing appId becomes an empty string, and the app lookup below then decides whether
		// the page can be built.
		String appId = (UtilString.isEmpty(params.get("appId"))) ? "" : params.get("appId").toString();
		Map<String, Object> result = new HashMap<String, Object>();
		UserContext me = this.getContext();
		result.put("sid", me.getSessionId());
		result.put("uid", me.getUID());
		AppContext actx = SDK.getAppAPI().getAppContext(appId);
		// With no AppContext, the alert page is returned and none of the model entries already
		// added are used.
		if (actx == null) {
			return AlertWindow.getPage(
					"提示",
					I18nRes.findValue(super.getContext().getLanguage(), "应用不存在")+"!",
					"../commons/js/jquery/themes/default/ui/images/messagePage/error.png");
		}
		result.put("appId", appId);
		result.put("appName", actx.getNameI18N());
		result.put("deviceType", me.getDeviceType());
		
		//判断是否是易经云打开的
		boolean isYijingCloud = AWSEnv.isYijingCloud();
		result.put("isYijingCloud", isYijingCloud);
		//是否显示版本选择
		boolean showSelectVersionFlag = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.workbench","showSelectVersionFlag", true);
		result.put("showSelectVersionFlag", showSelectVersionFlag);
		boolean hasNoNavPerm=false;
		//易经云版，手机菜单权限控制
		if (isYijingCloud) {
			List<String>navLsit = getAllNamMenu(this.getContext());
			if(navLsit.size()==0){
				hasNoNavPerm = true;
			}
		}
		result.put("hasNoNavPerm", hasNoNavPerm);

		// The template check order matters: the "dingtalk" apps filter wins first, then LARK,
		// AWSMOBILEPORTAL, ALIBABA or DINGTALK, and finally WXWORK or MICROMESSENGER. Upper-casing
		// makes the matching case-insensitive; for example, an agent containing "wxwork/4" becomes
		// "WXWORK/4" and gets the wechat template. A null user agent skips every check, including
		// the filter check, and falls through to the h5 template.
		String userAgent = DispatcherRequest.getContext().getUserAgent();
		if (userAgent != null) {
			userAgent = userAgent.toUpperCase();

			if ("dingtalk".equals(AppPlatformConfig.getAppsFilter())) {
				return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.mobile.worklist.dingtalk.html", result);
			}else if (userAgent.contains("LARK")) {
				return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.mobile.worklist.feishu.html", result);
			}else if (userAgent.contains("AWSMOBILEPORTAL")) {
				return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.mobile.worklist.byod.html", result);
			} else if (userAgent.contains("ALIBABA") || userAgent.contains("DINGTALK")) {
				return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.mobile.worklist.dingtalk.html", result);
			} else if (userAgent.contains("WXWORK") || userAgent.contains("MICROMESSENGER")) {
				return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.mobile.worklist.wechat.html", result);
			}
		}
		// Default template, used when no token matches or when there is no user agent.
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.mobile.worklist.h5.html", result);
	}

	//获取当前流程是否为当前用户通用流程
	public boolean chargeCommonProcess(JSONArray usersCommonProcess,String procesDefId){
		// Scans the array in order and stops at the first entry whose processDefId equals
		// procesDefId; a null or empty array gives false.
		boolean flag = false;
		if(usersCommonProcess!=null && usersCommonProcess.size()>0){
			for(int g=0;g<usersCommonProcess.size();g++){
				JSONObject process=usersCommonProcess.getJSONObject(g);
				String id=UtilJson.optString(process, "processDefId");
				if(id.equals(procesDefId)){
					flag = true;
					break;
				}
			}
		}
		return flag;
	}
	public JSONObject getResourceUri(String appId){
		
		// Returns an empty object both when the app is unknown and when the app has no mobile
		// profile of resource type "common". appHomeResource turns that empty object into a list
		// view with no groups.
		JSONObject resultObj = new JSONObject();
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		if(appContext == null){
			return new JSONObject();
		}
		String sid=getContext().getSessionId();
		if(SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isHideSession", false))
		{
			sid = "ck";
		}
		//判断是否登记,自定义app列表还是管理员后台应用
		if(appContext != null && appContext.getMobileAppProfile() !=null && appContext.getMobileAppProfile().getResourceType().equals("common")){
			String resourceURI =  appContext.getMobileAppProfile().getResourceURI();
			
			// An empty stored configuration, or one that is literally "{}", falls back to default
			// groups built from the app's categories, always shown as "box".
			if(UtilString.isEmpty(resourceURI) || resourceURI.equals("{}")){
				//为空时，读取默认
				JSONArray defaultGroups = getDefaultResourceURIForWorkList(appId);
				resultObj.put("showtype", "box");
				resultObj.put("groups", defaultGroups);
			} else {
				// A stored configuration is rebuilt item by item. Process, data window and
				// dashboard items are replaced by their returnXxxJson output, h5url items are
				// handled inline, and items with any other type are dropped. A null from a builder
				// means the user lacks permission, so that item is left out.
				JSONObject obj = JSONObject.parseObject(resourceURI);
				String resourceURIStr = obj.get("groups").toString();
				JSONArray groups = JSONArray.parseArray(resourceURIStr);
				if(groups!=null && groups.size()>0) {
					for(int g=0;g<groups.size();g++){
						JSONObject group=groups.getJSONObject(g);
						if(group!=null) {
							JSONArray data = group.getJSONArray("data");
							//兼容按 children 序列化的数据
							if(data==null) {
								data = group.getJSONArray("children");
							}
							JSONArray resultData =new JSONArray();
							if(data!=null && data.size()>0) {
								for(int d=0;d<data.size();d++){
									JSONObject json = data.getJSONObject(d);
									String id = json.getString("id");
									String type = json.getString("type");
									
									if(type.equals("process")) {
										json = returnProcessJson(json, id, appId);
										if(json != null) {
											resultData.add(json);
										}
									} else if(type.equals("dw")){
										json = returnDwJson(json, id);
										if(json != null) {
											resultData.add(json);
										}
									} else if(type.equals("dashboard")){
										json = returnDashboardJson(json, id);
										if(json != null) {
											resultData.add(json);
										}
									}
									//手动添加的url链接
									else if(type.equals("h5url")){
										String h5url = json.getString("h5url");
										// The permission check applies only when the flag is on
										// and the URL is registered as a navigation function; an
										// unregistered URL is kept without any check.
										if(mobileWorkListProcessPermFlag) {
											//判断是否有视图模块权限
											NavigationFunctionModel model = NavigationFunctionCache.getModelByURL(h5url);
											if(model != null) {
												if(!PermAPIManager.getInstance().havingModelPermission(this.getContext().getUID(), model.getId())) {
													continue;
												}
											}
										}
										String text  = json.getString("text");
										String iconFontCode = json.getString("iconFontCode");
										String iconFontColor = json.getString("iconFontColor");
										json.put("name", text);
										if(UtilString.isEmpty(iconFontCode)){
											iconFontCode = "&#58900;";
										}
										json.put("icon", iconFontCode);
										if(UtilString.isEmpty(iconFontColor)){
											iconFontColor = "#f2f2f2";
										}
										// A bare command such as "cmd=X&a=1" becomes
										// "./w?sid=@sid&cmd=X&a=1". This prefix has to be added
										// before the @-script step below, so that the @sid it
										// introduces gets resolved.
										if(h5url.startsWith("cmd=")){
											h5url = "./w?sid=@sid&"+h5url;
										}

										// URLs containing "@" are passed through the rule engine's
										// at-script evaluation with the current context, which
										// resolves placeholders such as @sid.
										if(h5url != null && h5url.contains("@")) {
											h5url = SDK.getRuleAPI().executeAtScript(h5url, this.getContext());
										}
										// Relative "./w" URLs are made absolute: "./w?cmd=X"
										// becomes the mobile URL followed by "/r/./w?cmd=X".
										if(h5url.startsWith("./w")){
											h5url = SDK.getConfAPI().getMobileUrl()+"/r/"+h5url;
										}
										json.put("color", iconFontColor);
										json.put("url", h5url);
										json.put("typeName", "链接");
										resultData.add(json);
									}
								}
							}
							// The group's original item list is swapped for the filtered one, so
							// groups that only had "children" now also carry a "data" key.
							group.remove("data");
							group.put("data", resultData);
						}
					}
				}
				// The stored showtype is passed through unchanged, unlike the default path, which
				// forces "box".
				resultObj.put("showtype", obj.get("showtype"));
				JSONArray newGroup = new JSONArray();
				//过滤掉没有数据的分组
				if(groups!=null && groups.size()>0) {
					for(int g=0;g<groups.size();g++){
						JSONObject group=groups.getJSONObject(g);
						if(group.getJSONArray("data").size() > 0) {
							newGroup.add(group);
						}
					}
				}
				
				resultObj.put("groups", newGroup);
			}
		} 
		return resultObj;
	}
	
	
	/**
	 * Sorts in place by versionStatus, highest first; statuses [0, 1, -1] become [1, 0, -1], so
	 * published versions come before design versions, which come before closed ones.
	 */
	public void sortByVersionStatusDesc(List<ProcessDefinition> list) {
		
		Collections.sort(list,new Comparator<ProcessDefinition>() {
			@Override
			public int compare(ProcessDefinition p1, ProcessDefinition p2) {
				return p2.getVersionStatus() - p1.getVersionStatus();
			}
		});
	}
	/**
	 * Sorts in place by versionStatus, lowest first; [1, -1, 0] becomes [-1, 0, 1], so design
	 * versions come before published ones.
	 */
	public void sortByVersionStatusASC(List<ProcessDefinition> list) {
		
		Collections.sort(list,new Comparator<ProcessDefinition>() {
			@Override
			public int compare(ProcessDefinition p1, ProcessDefinition p2) {
				return p1.getVersionStatus() - p2.getVersionStatus();
			}
		});
	}
		/**
		 * 读取分组下的子节点列表
		 * @param appId 应用id
		 * @param categorys 分类名称
		 * @param groups 已有分组
		 * @param groupParamName 分组名称的字段名
		 * @param isExist 已经显示的id
		 * @return 分组列表
		 */
		public JSONArray getSubData(String appId,String[] categorys,JSONArray groups,String groupParamName, Map<String, String> isExist){
			
			// Each category becomes one group. The groups array passed in is mutated, and the same
			// array is returned. A group is appended only when it has at least one child.
			for (String category : categorys) {
				JSONObject group = new JSONObject();
				group.put(groupParamName, category);
				JSONArray children = new JSONArray();

				//判断类型参数处理
				//----流程类型处理
				List<ProcessDefinition> processList = ProcessDefCache.getInstance().getListOfCategory(appId, category);
				for (ProcessDefinition processDef : processList) {
					if (isModelStart(processDef) && !isExist.containsKey(processDef.getVersionId())) {
						//获取所有版本
						List<ProcessDefinition> pVersionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, processDef.getVersionId());
						//版本可用情况降序排序
						sortByVersionStatusDesc(pVersionList);
						//获取版本ID
						String id = processDef.getId();
						// The versionId is marked before returnProcessJson runs its permission
						// check, so a process denied here is not tried again under a later
						// category or builder.
						isExist.put(processDef.getVersionId(), processDef.getVersionId());
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("id", id);
						jsonObject.put("type", "process");
						
						jsonObject = returnProcessJson(jsonObject, id, appId);
						if(jsonObject != null) {
							children.add(jsonObject);
						}
					}
				}
				//数据窗口 列表列表 视图和条件
				List<DWModel> dwModels = DWCache.getInstance().getListByAppAndCategoryName(appId, category);
				if(dwModels!=null && dwModels.size()>0) {
					for (DWModel dwModel : dwModels) {
						DataWindow awsDwView = DWCache.getInstance().getAwsDwView(this.getContext(), dwModel.getAppId(),dwModel.getProcessGroupId());
						if(awsDwView != null && awsDwView.getDefaultView() != null) {
							JSONObject modeConfig = DataWindowUtil.getModeConfig(awsDwView.getDefaultView().getDataParams());
							if(modeConfig != null) {
								String url = "./w?sid=@sid&cmd=CLIENT_DW_PORTAL&processGroupId="+dwModel.getProcessGroupId()+"&appId="+dwModel.getAppId();
								NavigationFunctionModel model = NavigationFunctionCache.getModelByURL(url);
								if(model!=null && !isExist.containsKey(model.getId())){
									isExist.put(model.getId(), model.getId());
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("id", model.getId());
									jsonObject.put("type", "dw");
									
									jsonObject = returnDwJson(jsonObject, model.getId());
									if(jsonObject != null) {
										children.add(jsonObject);
									}
								}
							}
						}
					}
				}
				//仪表盘 列表列表 视图和条件
				List<DashboardModel> dashboardModels = DashboardCache.getInstance().getListByCategoryName(appId, category);
				if(dashboardModels!=null && dashboardModels.size()>0) {
					for (DashboardModel dashboardModel : dashboardModels) {
						String categoryName = dashboardModel.getCategoryName();
						if(dashboardModel != null) {
								String url = "./w?sid=@sid&cmd=CLIENT_DASHBOARD_EXEC_HOME&dashboardId="+dashboardModel.getDashboardId()+"&appId="+dashboardModel.getAppId();
								NavigationFunctionModel model = NavigationFunctionCache.getModelByURL(url);
								if(model!=null && !isExist.containsKey(model.getId())){
									isExist.put(model.getId(), model.getId());
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("id", model.getId());
									jsonObject.put("type", "dashboard");
									
									jsonObject = returnDashboardJson(jsonObject, model.getId());
									if(jsonObject != null) {
										children.add(jsonObject);
									}
								}
							}
						}
				}
				
				// The group holds a reference to children, so sorting children afterward also
				// reorders the group's data.
				group.put("data", children);
				//根据名称来排序一下
				sortSubData(children);
				
				if(children!=null && children.size()>0) {
					groups.add(group);
				}
			}
			return groups;
		}
		
		public void sortSubData(JSONArray subData) {
			// Sorts in place by "name" using a Chinese-locale Collator. Only objects with more
			// than two keys are ordered by name; any pair involving a smaller object compares
			// equal. Because Collections.sort is stable, those smaller objects keep their relative
			// order.
			Comparator cp =  Collator.getInstance(java.util.Locale.CHINA);
			if(subData!=null && subData.size()>0) {
				
				Collections.sort(subData, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						JSONObject a=(JSONObject) o1;
						JSONObject b=(JSONObject) o2;
						if(a.size()>2 && b.size()>2) {
							return cp.compare(a.getString("name"),b.getString("name"));	
						} else {
							return 0;
						}
					}
				});
			}
		}
		
		public JSONArray getDefaultResourceURIForWorkList(String appId){
			
			// The process categories come from the process cache for this app and user. After
			// them, all of the app's data windows and then all of its dashboards are merged in by
			// category name. The shared isExist map stops items already placed by getSubData from
			// being added twice.
			JSONArray defaultGroups = new JSONArray();
			String[] categorys = ProcessDefCache.getInstance().getCategorys(appId, this.getContext().getUID());
			//保存已经显示的id
			Map<String, String> isExist = new HashMap<String, String>();
			// With no categories, process groups are skipped, and the result contains only data
			// window and dashboard groups.
			if (categorys == null || categorys.length == 0) {
			} else {
				defaultGroups = getSubData(appId, categorys, defaultGroups, "groupName", isExist);
			}
			defaultGroups = getDataDw(appId, defaultGroups, "groupName", isExist);
			defaultGroups = getDataDashBoard(appId, defaultGroups, "groupName", isExist);
			return defaultGroups;
		}
		
		//数据窗口 列表列表 视图和条件
		public JSONArray getDataDw(String appId,JSONArray groups,String groupParamName,Map<String, String> isExist) {
			// Builds one single-child group per data window of the app. Unlike getSubData, this
			// only needs a default view, not a mode config. When a group of the same name already
			// exists, the child is appended to that group's data instead.
			Map<String, DWModel> map = DWCache.getInstance().getListByApp(appId);
			for (String key : map.keySet()) {
				DWModel dwModel = map.get(key);
				String groupName = dwModel.getCategoryName();
				JSONObject group = new JSONObject();
				group.put(groupParamName, groupName);
				JSONArray children = new JSONArray();
				
				DataWindow awsDwView = DWCache.getInstance().getAwsDwView(this.getContext(), dwModel.getAppId(),dwModel.getProcessGroupId());
				if(awsDwView != null && awsDwView.getDefaultView() != null) {
					String url = "./w?sid=@sid&cmd=CLIENT_DW_PORTAL&processGroupId="+dwModel.getProcessGroupId()+"&appId="+dwModel.getAppId();
					NavigationFunctionModel model = NavigationFunctionCache.getModelByURL(url);
					if(model!=null && !isExist.containsKey(model.getId())){
						isExist.put(model.getId(), model.getId());
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("id", model.getId());
						jsonObject.put("type", "dw");
						
						jsonObject = returnDwJson(jsonObject, model.getId());
						if(jsonObject != null) {
							children.add(jsonObject);
						}
					}
				}
				group.put("data", children);
				//根据名称来排序一下
				sortSubData(children);
				
				//合并分类
				boolean mergeGroup = true;
					
				if(mergeGroup) {
						boolean existFlag = false;
						// Every existing group whose name matches gets the children appended.
						// Appended items go to the end without re-sorting the existing group.
						for(Object oldGroup : groups) {
							JSONObject eachGroupJson = (JSONObject) oldGroup;
							String eachGroupName = UtilJson.optString(eachGroupJson, groupParamName);
							JSONArray oldChildren = eachGroupJson.getJSONArray("data");
							if (eachGroupName.equals(groupName)) {
								existFlag = true;
								oldChildren.addAll(children);
							}
						}
						// A new group is created only if no group with the same name exists and
						// this data window produced a visible child.
						if (!existFlag) {
							if(children!=null && children.size()>0) {
								groups.add(group);
							}
						}
					} else {
						if(children!=null && children.size()>0) {
							groups.add(group);
						}
					}			
			}
			return groups;
		}
		//仪表盘 列表列表 视图和条件
		public JSONArray getDataDashBoard(String appId,JSONArray groups,String groupParamName,Map<String, String> isExist) {
			// Works the same way as getDataDw, but for the app's dashboards: it builds
			// single-child groups by category name and merges them into existing groups of the
			// same name.
			Map<String, DashboardModel> map = DashboardCache.getInstance().getListByApp(appId);
			for (String key : map.keySet()) {
				DashboardModel dashboardModel = map.get(key);
				String groupName = dashboardModel.getCategoryName();
				JSONObject group = new JSONObject();
				group.put(groupParamName, groupName);
				JSONArray children = new JSONArray();
				
				if(dashboardModel != null) {
					String url = "./w?sid=@sid&cmd=CLIENT_DASHBOARD_EXEC_HOME&dashboardId="+dashboardModel.getDashboardId()+"&appId="+dashboardModel.getAppId();
					NavigationFunctionModel model = NavigationFunctionCache.getModelByURL(url);
					if(model!=null && !isExist.containsKey(model.getId())){
						isExist.put(model.getId(), model.getId());
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("id", model.getId());
						jsonObject.put("type", "dashboard");
						
						jsonObject = returnDashboardJson(jsonObject, model.getId());
						if(jsonObject != null) {
							children.add(jsonObject);
						}
					}
				}
				group.put("data", children);
				//根据名称来排序一下
				sortSubData(children);
				
				//合并分类
				boolean mergeGroup = true;
					
				if(mergeGroup) {
						boolean existFlag = false;
						for(Object oldGroup : groups) {
							JSONObject eachGroupJson = (JSONObject) oldGroup;
							String eachGroupName = UtilJson.optString(eachGroupJson, groupParamName);
							JSONArray oldChildren = eachGroupJson.getJSONArray("data");
							if (eachGroupName.equals(groupName)) {
								existFlag = true;
								oldChildren.addAll(children);
							}
						}
						if (!existFlag) {
							if(children!=null && children.size()>0) {
								groups.add(group);
							}
						}
					} else {
						if(children!=null && children.size()>0) {
							groups.add(group);
						}
					}				
			}
			return groups;
		}

		public boolean isModelStart(ProcessDefinition processDefModel) {
			boolean isMobileStart = false;
			// A definition is offered for mobile start only if it is not closed, its versionStatus
			// is not -1 and its engine type is 0.
			if (!processDefModel.isClosed() && processDefModel.getVersionStatus() != -1 && processDefModel.getEngineType() == 0) {
				isMobileStart = true;
		}
			return isMobileStart;
	}

	//获取待办/已办/传阅/通知数据
		public String workListTask(RequestParams params){
			// Parameters default to boxType 2, start 0, limit 20 and a date range from 1970-01-01
			// to 2999-12-31. Box types 2, 3, 4 and 99 are answered directly from the Workbench
			// listing; all other types go through the WorkList search and are post-processed into
			// taskList, count and isEnd.
			ResponseObject result = ResponseObject.newOkResponse();
		try {
				String boxTypeStr=(UtilString.isEmpty(params.get("boxType"))) ? "2" : params.get("boxType").toString();
				String startStr=(UtilString.isEmpty(params.get("start"))) ? "0" : params.get("start").toString();
				String limitStr=(UtilString.isEmpty(params.get("limit"))) ? "20" : params.get("limit").toString();
				String appId = (UtilString.isEmpty(params.get("appId"))) ? "" : params.get("appId").toString();
			String processGroupId=(UtilString.isEmpty(params.get("processGroupId"))) ? "" : params.get("processGroupId").toString();
			String title=(UtilString.isEmpty(params.get("title"))) ? "" : params.get("title").toString();
			String startDate = (UtilString.isEmpty(params.get("startDate"))) ? "1970-01-01" : params.get("startDate").toString();
			String endDate = (UtilString.isEmpty(params.get("endDate"))) ? "2999-12-31" : params.get("endDate").toString();
			
			// Non-numeric start, limit or boxType values throw here; the catch below turns that
			// into an error response.
			int start=Integer.parseInt(startStr);
			int pageLimit=Integer.parseInt(limitStr);
			int boxType=Integer.parseInt(boxTypeStr);
			UserContext me = this.getContext();
			
			Date begin = UtilDate.parse(startDate, "yyyy-MM-dd");
			Date end = UtilDate.parse(endDate, "yyyy-MM-dd");
			
			//通告的处理 -- 3代表待阅,4代表通知
			if(boxType == 3 || boxType == 4 || boxType == 2 || boxType == 99) {
				String typeName = "unreadNotice";
				if(boxType == 4) {
					typeName = "notice";
				} else if(boxType == 2) {
					typeName = "todo";
				} else if(boxType == 99) {
					boxType = 1;
					typeName = "draft";
				}
				return getReadListByWorkBench(me, appId, start, pageLimit, processGroupId, boxType, typeName, title, begin, end).toString();
			} 
			// For boxType 10, taskData stays empty, so the list and count below come out as empty
			// and 0.
			String taskData="";
			if(2==boxType){
				//待办数据
				taskData=getBoxData(me,appId,start, pageLimit, processGroupId, boxType,title,begin,end);
			}else if(5==boxType){
				//已发数据
				taskData=getBoxData(me,appId,start, pageLimit, processGroupId, boxType,title,begin,end);
			}else if(1==boxType){//草稿数据
				taskData=getBoxData(me,appId,start, pageLimit, processGroupId, boxType,title,begin,end);
			}else if(10==boxType){//收藏，不查询数据
			}else{
				taskData=getBoxData(me,appId,start, pageLimit, processGroupId, boxType,title,begin,end);	
			}
			
			int count=0;
			// The search result is an array: each element except the last is a two-element array
			// [task, wrapper whose "data" is a JSON string], and the last element is an object
			// holding the total in sumData. When parsing yields null, length is 0 and count stays
			// 0.
			JSONArray array=JSONArray.parseArray(taskData);
				JSONArray resultArray =new JSONArray();
				int length = array == null ? 0 : array.size();
				for(int i = 0;i<length;i++){
					// For an array of length 3, indexes 0 and 1 are tasks and index 2 supplies the
					// count.
					if(i+1==length){
						JSONObject obj = (JSONObject) array.get(i);
						count=Integer.parseInt(obj.get("sumData").toString());
				} else {
				JSONArray eacharrays = (JSONArray) array.get(i);
					JSONObject eachtask =  (JSONObject) eacharrays.get(0);
					JSONObject tasks = (JSONObject) eacharrays.get(1);
				JSONObject data = JSONObject.parseObject(tasks.get("data").toString());

				String owner =UtilJson.optString(eachtask, "owner");
				String ownerId = "";
				String ownerName ="";
				
				//对于草稿，因为没有owner
				if(1==boxType){
						ownerId = UtilJson.optString(eachtask, "createUser");
						ownerName = UtilJson.optString(eachtask, "createUser");
					if(UserCache.getModel(ownerId)!=null){
							ownerName = UserCache.getModel(ownerId).getUserName();
						}
					}else{
						//owner字段格式为id|名称
						if (owner.contains("|")) {
							ownerId = owner.split("\\|")[0];
							ownerName = owner.split("\\|")[1];
						}
					}
					eachtask.put("ownerName", ownerName);

					// The first character of the photo URL is always dropped. For example,
					// "./df?x" becomes "/df?x" and then the mobile URL plus "/r/df?x".
					// "../img/p.png" becomes "./img/p.png", then "/img/p.png", and finally the
					// mobile URL plus "/img/p.png?time=<millis>", where the timestamp changes the
					// URL on every request.
					String iconUrl = SDK.getPortalAPI().getUserPhoto(me, ownerId);
					iconUrl = iconUrl.substring(1, iconUrl.length());
					if(iconUrl.startsWith("/df")){
						iconUrl = SDK.getConfAPI().getMobileUrl()+"/r"+iconUrl;
					} else if(iconUrl.startsWith("./")) {
						iconUrl = iconUrl.substring(1, iconUrl.length());
						iconUrl = SDK.getConfAPI().getMobileUrl() + iconUrl+"?time="+System.currentTimeMillis();
					}
					//是否显示头象
					String showLeftIcon = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "showLeftIcon");
					// The photo is only attached when the property is exactly the string "true".
					if(!UtilString.isEmpty(showLeftIcon) && showLeftIcon.equals("true")){
						eachtask.put("iconUrl", iconUrl);
					}

					String processInstId=UtilJson.optString(eachtask,"processInstId");
					String taskInstId=UtilJson.optString(eachtask,"id");
					String state=UtilJson.optString(eachtask,"state");
					String sid=getContext().getSessionId();
					if(SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isHideSession", false))
					{
						sid = "ck";
					}
					// Drafts show their creation time as begintime, and beginTime keeps only the
					// first ten characters of it.
					if(1==boxType){
						//草稿时显示创建时间
						eachtask.put("begintime", UtilJson.optString(eachtask,"createTime"));
						eachtask.put("beginTime", UtilJson.optString(eachtask,"begintime").substring(0, 10));
						// A draft with a task id opens its form with state 2. Without a task id,
						// the process instance's start task is used, but only for engine type 0;
						// otherwise the url is "".
						if(!UtilString.isEmpty(taskInstId)){
							String url = SDK.getFormAPI().getFormURL(AWSPortalConf.getMobileUrl(),sid,processInstId, taskInstId, 2, "", "", "");
							eachtask.put("url", url);
						}else{
							String url = "";
							if(UtilString.isNotEmpty(processInstId)){
								ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
								if (processInst != null) {
									ProcessDefinition pd = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
									if (pd != null && pd.getEngineType() == 0) {
										taskInstId=processInst.getStartTaskInstId();
										url = SDK.getFormAPI().getFormURL(AWSPortalConf.getMobileUrl(),sid,processInstId, taskInstId, 2, "", "", "");
							}
						}
				}
							eachtask.put("url", url);
						}

					}else{
						// Tasks whose data contains "eai" take their URL from that object; if
						// reading it as an object fails, the url becomes "". All other tasks open
						// the form using their own state, parsed as an integer.
						if(data.containsKey("eai")){
							JSONObject eai  = null;
							try {
								eai = data.getJSONObject("eai");
							} catch (Exception e) {}
							eachtask.put("url", eai!=null?UtilJson.optString(eai,"url"):"");
						}else{
							String url = SDK.getFormAPI().getFormURL(AWSPortalConf.getMobileUrl(),sid,processInstId, taskInstId, Integer.valueOf(state), "", "", "");								
							eachtask.put("url", url);
						}
						eachtask.put("beginTime", UtilJson.optString(eachtask,"beginTime").substring(0, 10));
					}

					//owner的部门名称
					String ownerDepartment = getOwnerDepartmentName(ownerId);
					eachtask.put("ownerDepartment", ownerDepartment);
					//副标题 - 读取配置的表达式，返回
					String subTitleExpress = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "subTitleExpress");
					//判断输入正确与否
					if(!UtilString.isEmpty(subTitleExpress)){
						String subTitle = getSubTitle(eachtask, subTitleExpress);
						eachtask.put("subTitle", subTitle);
					}
					eachtask.put("newTitle", data.getString("newTitle"));
					resultArray.add(eachtask);
				}

				}
				result.put("taskList", resultArray);
				result.put("count", count);
			//是否到了数据末尾
			if(start + resultArray.size() >= count){
				result.put("isEnd", true);
			} else {
				result.put("isEnd", false);
			}

			} catch (Exception e) {
			e.printStackTrace();
				result.err(SDK.getAppAPI().i18NValue("com.evvalio.apps.workbench", this.getContext(), "数据查询失败")+e.getMessage());
			}
			return result.toString();
		}

	public ResponseObject getReadListByWorkBench(UserContext me,String appId,int start,int limit,String processGroupId,int boxType,String typeName,String title,Date begin,Date end){
		// Builds an optional equality condition on PROCESSGROUPID, keyed by a fresh UUID, and
		// passes typeName, sid, title, the date range, paging and conditions to
		// Workbench.getListData, whose response is returned as is.
		ResponseObject ro = ResponseObject.newOkResponse();
		//查询部分
		//条件对象集
		Map<String,ConditionModel> conditionMap = new HashMap<String,ConditionModel>();
		if(UtilString.isNotEmpty(processGroupId)){
			ConditionModel cm = new ConditionModel();
			cm.setFieldName("PROCESSGROUPID");
			cm.setValue(processGroupId);
			cm.setCompare("=");
			conditionMap.put(UUIDGener.getUUID(), cm);
		}
		String sid=me.getSessionId();
		if(SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isHideSession", false))
		{
			sid = "ck";
		}
		//查询
		ro = new Workbench().getListData(typeName,sid,title,"",begin,end,start,limit, conditionMap);
		return ro;
	}

	//获取owner的部门名称
	private String getOwnerDepartmentName(String owner){

		// Resolves user, then department, through the caches; if either is missing, an empty
		// string is returned.
		UserModel userModel=UserCache.getModel(owner);
		String ownerDepartmentId="";
		if(userModel!=null){
			ownerDepartmentId=userModel.getDepartmentId();
			DepartmentModel model = DepartmentCache.getModel(ownerDepartmentId);
			if (model != null) {
				return model.getName();
			}
		}
		return "";
	}

	//获取副标题需要显示的数据 - 没有数据的返回空
	private String getSubTitle(JSONObject object,String subTitleExpress){
		// Keys are the words that follow "@", with an optional trailing space trimmed off. With
		// "@ownerName|@ownerDepartment|" and values Admin and Sales, the result is "Admin|Sales|",
		// which the step below turns into "Admin|Sales".
		List<String> keys=new ArrayList<>();
		//提取所有表达式
		Pattern pattern =  Pattern.compile("@\\w+[\\s]?");
		Matcher matcher = pattern.matcher(subTitleExpress);
		while (matcher.find()) {
			keys.add(matcher.group().replace("@", "").trim());
		}

		String subTitles=subTitleExpress;
		for (String key : keys) {
			if(object.containsKey(key)){
				String value = object.getString(key);
				//注意区分大小写问题
				subTitles = subTitles.replaceFirst("@"+key, Matcher.quoteReplacement(value));
			}
		}
		// Only one trailing "|" is removed, and the result is trimmed only when it ends with "|".
		if(subTitles.trim().endsWith("|")){
			subTitles = subTitles.trim().substring(0, (subTitles.trim().length()-1));
		}
		return subTitles;
	}

	public String getBoxData(final UserContext me,final String appId,final int start, final int limit, final String processGroupId, final int boxType){
		// An empty processGroupId sets the final isApp argument to true. This overload passes an
		// empty title and null dates, and the result is JSON-encoded by Html.encodeForJSON.
		boolean isApp = false;
		if(StringUtil.isEmpty(processGroupId)){
			isApp = true;
		}
		return Html.encodeForJSON(this.workList.getSearchData(me, appId, start, limit, processGroupId, boxType, "", "", null, null, "", "", "", "", isApp));
	}
	/**
	 * 查询数据
	 */
	public String getBoxData(final UserContext me,final String appId, final int start, final int limit, final String processGroupId,final int boxType,final String title,final Date  begin,final Date end){
		// Same as the overload above, but passes the caller's title and date range to the search;
		// workListTask parses the encoded string it returns.
		boolean isApp = false;
		if(StringUtil.isEmpty(processGroupId)){
			isApp = true;
		}
		return Html.encodeForJSON(this.workList.getSearchData(me, appId, start, limit, processGroupId, boxType, title, "", begin, end, "", "", "", "", isApp));
	}
	//应用首页数据
	public String appHomeResource(RequestParams params){
		// Returns showType, groupList and isShowDraftTab for the app home page. Any exception
		// becomes an error response with the localized failure text.
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			String appId = (UtilString.isEmpty(params.get("appId"))) ? "" : params.get("appId").toString();
			//搜索字段
			String searchValue = (UtilString.isEmpty(params.get("searchValue"))) ? "" : params.get("searchValue").toString();

			//读取应用登记的资源
			JSONObject obj = getResourceUri(appId);

			// An empty object, produced for an unknown app or a non-"common" profile, yields
			// showType "list" and no groups.
			if(!obj.isEmpty()){
				String showType = UtilJson.optString(obj, "showtype");
				result.put("showType", showType);
				//返回栏目
				JSONArray groups = JSONArray.parseArray(UtilJson.optString(obj, "groups"));
				result.put("groupList", groups);
			}else{
				result.put("showType", "list");
				result.put("groupList", new JSONArray());
			}

			//是否显示顶部草稿列表
			String isShowDraftTab = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench","isShowDraftTab");
			// parseBoolean makes a null or any value other than "true" (in any case) false.
			result.put("isShowDraftTab", Boolean.parseBoolean(isShowDraftTab));

		} catch (Exception e) {
			e.printStackTrace();
			result.err(SDK.getAppAPI().i18NValue("com.evvalio.apps.workbench", this.getContext(), "数据查询失败")+e.getMessage());
		}

		return result.toString();
	}


	//添加或移除常用流程
	public String setCommonProcessMobile(RequestParams params){
		// Toggles one process in the user's stored list. If the id is present it is removed;
		// otherwise it is put in front. Stored [A, B] toggling C becomes [C, A, B], and toggling A
		// becomes [B]. An empty processDefId writes nothing and still answers OK.
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			UserContext me=this.getContext();
			String processDefId = (UtilString.isEmpty(params.get("processDefId"))) ? "" : params.get("processDefId").toString();
			JSONArray array=new JSONArray();

			JSONArray result=new JSONArray();
			String oldStr=SDK.getPortalAPI().getUserProfileItem("com.evvalio.apps.workbench", me.getUID(), "commonProcess", "commonProcess");

			if(!UtilString.isEmpty(oldStr)){
				array=JSONArray.parseArray(oldStr);
			}
			if(!UtilString.isEmpty(processDefId)){
				JSONObject json=new JSONObject();
				json.put("processDefId",processDefId);

				boolean isExist=false;
				// The scan stops at the first match, so only one matching entry is removed per
				// call.
				for(int i=0;i<array.size();i++){
					JSONObject j= array.getJSONObject(i);
					String id=j.getString("processDefId");
					if(id.equals(processDefId)){
						isExist=true;
						array.remove(j);
						break;
					}
				}
				if(!isExist){
					result.add(json);
				}
				result.addAll(array);
				SDK.getPortalAPI().setUserProfileItem("com.evvalio.apps.workbench", me.getUID(), "commonProcess", "commonProcess", result.toJSONString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			ro.err(SDK.getAppAPI().i18NValue("com.evvalio.apps.workbench", this.getContext(), "操作失败")+e.getMessage());
		}

		return ro.toString();
	}


	/**
	 * 获取当前流程子版本
	 * @param processDefId 流程定义id
	 * @param appId 应用id
	 */
	public JSONArray getProcessSubVersion(String processDefId,String appId){
		// Lists the selectable versions of the definition's process family. DEV orders them
		// design-first, while PRD, QAS and TEST order them published-first. Closed versions and
		// versions not enabled for mobile start are skipped, and each entry links to the mobile
		// start command for that version.
		String sid=getContext().getSessionId();
		if(SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isHideSession", false))
		{
			sid = "ck";
		}
		ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processDefId);
		List<ProcessDefinition> pVersionList = null;
		if(Quota.isDEV()) {
			pVersionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, processDefinition.getVersionId());
			sortByVersionStatusASC(pVersionList);
		}
		if(Quota.isPRD() || Quota.isQAS() || Quota.isTEST()){
			pVersionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, processDefinition.getVersionId());
			sortByVersionStatusDesc(pVersionList);
		}
		JSONArray subVersionArray = new JSONArray();
		for(ProcessDefinition p:pVersionList){
			String eachProcessDefId = p.getId();
			JSONObject eachVersion = new JSONObject();
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(SDK.getConfAPI().getMobileUrl()).append("/r/w?")
					.append("cmd=com.evvalio.apps.workbench_mobile_process_start&groupId=")
					.append(processDefinition.getProcessGroupId())
					.append("&processDefId=").append(eachProcessDefId).append("&sid=").append(sid);
			eachVersion.put("url", urlBuilder.toString());
			eachVersion.put("groupId", processDefinition.getProcessGroupId());
			eachVersion.put("processDefId", eachProcessDefId);
			// Status 0 is labelled 设计 and 1 is labelled 发布; -1 is labelled 关闭 and then skipped, so
			// closed versions never appear.
			String versionName = "设计";
			if(p.getVersionStatus() == 0){
				versionName = "设计";
			} else if(p.getVersionStatus() == 1){
				versionName = "发布";
			} else if(p.getVersionStatus() == -1){
				versionName = "关闭";
				continue;
			}

			//判断是否需要
			boolean isMobileStart = p.isMobileStart();
			if(!isMobileStart){
				continue;
			}
			// versionNo 3 with status 1 gives the name "V3.0(发布)".
			String eachName = "V"+p.getVersionNo()+".0("+versionName+")";
			eachVersion.put("name", eachName);
			eachVersion.put("text", eachName);
			eachVersion.put("value", urlBuilder.toString());
			subVersionArray.add(eachVersion);
		}
		return subVersionArray;
	}

	public JSONObject returnProcessJson(JSONObject json,String id,String appId) {
		// Returns null to hide the tile when the flag is on, the process's worklist URL is a
		// registered navigation function, and the user lacks permission on it. An unknown
		// definition id instead gets an invalid marker and an empty url, but is still returned.
		String sid=getContext().getSessionId();
		if(SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isHideSession", false))
		{
			sid = "ck";
		}
		ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(id);
		if(processDefinition != null){

			if(mobileWorkListProcessPermFlag) {
				//判断是否有启动流程的权限
				String processUrl = "./w?sid=@sid&cmd=CLIENT_BPM_WORKLIST_MAIN&processGroupId="+processDefinition.getProcessGroupId()+"&boxTitle=";
				NavigationFunctionModel model = NavigationFunctionCache.getModelByURL(processUrl);
				if(model != null) {
					if(!PermAPIManager.getInstance().havingModelPermission(this.getContext().getUID(), model.getId())) {
						return null;
					}
				}
			}
			
			json.put("groupId", processDefinition.getProcessGroupId());
			json.put("name", processDefinition.getNameI18N());
			String color = processDefinition.getIconFontColor();
			if(UtilString.isEmpty(color)){
				color = "#f2f2f2";
			}
			json.put("color", color);
			String icon =processDefinition.getIconFontCode();
			if(UtilString.isEmpty(icon)){
				icon = "&#58900;";
			}
			json.put("icon", icon);

			// The versionId is the fallback start target; the loop below replaces it with the
			// first preferred mobile-start version.
			String processDefId = processDefinition.getVersionId();

			List<ProcessDefinition> pVersionList = null;

			if(Quota.isDEV()) {
				pVersionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, processDefinition.getVersionId());
				sortByVersionStatusASC(pVersionList);
			}
			if(Quota.isPRD() || Quota.isQAS() || Quota.isTEST()){
				pVersionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, processDefinition.getVersionId());
				sortByVersionStatusDesc(pVersionList);
			}
			JSONArray subVersionArray = new JSONArray();
			for(ProcessDefinition p:pVersionList){
				String eachProcessDefId = p.getId();
				JSONObject eachVersion = new JSONObject();
				StringBuilder urlBuilder = new StringBuilder();
				urlBuilder.append(SDK.getConfAPI().getMobileUrl()).append("/r/w?")
						.append("cmd=com.evvalio.apps.workbench_mobile_process_start&groupId=")
						.append(processDefinition.getProcessGroupId())
						.append("&processDefId=").append(eachProcessDefId).append("&sid=").append(sid);
				eachVersion.put("url", urlBuilder.toString());
				eachVersion.put("groupId", processDefinition.getProcessGroupId());
				eachVersion.put("processDefId", eachProcessDefId);
				String versionName = "设计";
				if(p.getVersionStatus() == 0){
					versionName = "设计";
				} else if(p.getVersionStatus() == 1){
					versionName = "发布";
				} else if(p.getVersionStatus() == -1){
					versionName = "关闭";
					continue;
				}

				//判断是否需要
				boolean isMobileStart = p.isMobileStart();
				if(!isMobileStart){
					continue;
				}
				String eachName = "V"+p.getVersionNo()+".0("+versionName+")";
				eachVersion.put("name", eachName);
				eachVersion.put("text", eachName);
				eachVersion.put("value", urlBuilder.toString());
				subVersionArray.add(eachVersion);
			}
			json.put("subVersionArray", subVersionArray);
			//获取有效的流程
			for(ProcessDefinition p:pVersionList){
				//判断是否需要
				boolean isMobileStart = p.isMobileStart();
				if(!isMobileStart){
					continue;
				}
				if(Quota.isPRD() || Quota.isQAS() || Quota.isTEST()){
					//优先取发布的版本
					if(p.getVersionStatus() == 1){
						processDefId = p.getId();
						break;
					} else if(p.getVersionStatus() == 0){
						processDefId = p.getId();
						break;
					}
				} else if(Quota.isDEV()){
					//开发环境优先取设计中的版本
					if(p.getVersionStatus() == 0){
						processDefId = p.getId();
						break;
					} else if(p.getVersionStatus() == 1){
						processDefId = p.getId();
						break;
					}
				}
			}

			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(SDK.getConfAPI().getMobileUrl()).append("/r/w?")
					.append("cmd=com.evvalio.apps.workbench_mobile_process_start&groupId=")
					.append(processDefinition.getProcessGroupId())
					.append("&processDefId=").append(processDefId).append("&sid=").append(sid);
			json.put("url", urlBuilder.toString());
			//判断是否为自定义APP的常用流程
			json.put("isCommon",chargeCommonProcess(usersCommonProcess,id));
			json.put("typeName", "流程");
			boolean hasStartPerm = SDK.getPermAPI().havingStartProcessPermission(this.getContext().getUID(), processDefinition.getVersionId());
			// A tile is startable only if the user may start the process family and at least one
			// version is selectable.
			json.put("hasStartPerm", hasStartPerm && subVersionArray.size()>0);
			return json;
		}

		// Unknown definitions keep their configured text, prefixed with a red [无效] marker. Their
		// configured icon code and color are copied as is, and the empty url makes the tile inert.
		json.put("name", "<font color='red'>[无效]</font>"+UtilJson.optString(json, "text"));
		json.put("color", UtilJson.optString(json, "iconFontColor"));
		json.put("icon", UtilJson.optString(json, "iconFontCode"));
		json.put("url", "");


		return json;
	}


	public JSONObject returnDwJson(JSONObject json, String id) {
		// The id is a navigation function id. The permission check here applies whatever the flag
		// says, and a denied model returns null so the caller drops the tile.
		NavigationFunctionModel model = NavigationFunctionCache.getModel(id);
		if(model != null){

			if(!PermAPIManager.getInstance().havingModelPermission(this.getContext().getUID(), model.getId())) {
				return null;
			}
			json.put("name", model.getFunctionName());
			String color = model.getIconFontColor();
			if(UtilString.isEmpty(color)){
				color = "#f2f2f2";
			}
			json.put("color", color);
			String icon = model.getIconFontCode();
			if(UtilString.isEmpty(icon)){
				icon = "&#58900;";
			}
			json.put("icon", icon);
			String linkURL = model.getLinkUrl();

			// The link is resolved like h5url links: @ placeholders are evaluated first, then
			// "./w" links are made absolute under the mobile URL plus "/r/".
			if(linkURL != null && linkURL.contains("@")) {
				linkURL = SDK.getRuleAPI().executeAtScript(linkURL, this.getContext());
			}
			if(linkURL.startsWith("./w")){
				linkURL = SDK.getConfAPI().getMobileUrl()+"/r/"+linkURL;
			}
			json.put("url", linkURL);
			
			// The command parameters are read from the resolved link. Only CLIENT_DW_PORTAL links
			// get a dwType, taken from the data window's type: 2 is report, 0 is workflow and 1 is
			// list.
			JSONObject urlParams = PermUtil.getUrlParams(linkURL);
			if(urlParams != null) {
				String processGroupId = urlParams.getString("processGroupId");
				String cmd = urlParams.getString("cmd");
				if(!UtilString.isEmpty(cmd) && cmd.equals("CLIENT_DW_PORTAL")) {
					DWModel dw = DWCache.getInstance().getModel(processGroupId);
					if(dw != null){
						if(dw.getDwType()==2){
							json.put("dwType", "report");
							json.put("dwTypeName", "报表");
						}else if(dw.getDwType()==0){
							json.put("dwType", "workflow");
							json.put("dwTypeName", "流程");
						} else if(dw.getDwType()==1){
							json.put("dwType", "dw");
							json.put("dwTypeName", "列表");
						}
					}
				}
			}
			json.put("typeName", "视图");
		} else {
			// An unregistered navigation id gets the same invalid-marker treatment as an unknown
			// process.
			json.put("name", "<font color='red'>[无效]</font>"+UtilJson.optString(json, "text"));
			json.put("color", UtilJson.optString(json, "iconFontColor"));
			json.put("icon", UtilJson.optString(json, "iconFontCode"));
			json.put("url", "");
		}
		return json;
	}
	
	public JSONObject returnDashboardJson(JSONObject json, String id) {
		// Same flow as returnDwJson, with an unconditional permission check and the same link
		// resolution, but every resolved dashboard is labelled with fixed dashboard types.
		NavigationFunctionModel model = NavigationFunctionCache.getModel(id);
		if(model != null){

			if(!PermAPIManager.getInstance().havingModelPermission(this.getContext().getUID(), model.getId())) {
				return null;
			}
			json.put("name", model.getFunctionName());
			String color = model.getIconFontColor();
			if(UtilString.isEmpty(color)){
				color = "#f2f2f2";
			}
			json.put("color", color);
			String icon = model.getIconFontCode();
			if(UtilString.isEmpty(icon)){
				icon = "&#58900;";
			}
			json.put("icon", icon);
			String linkURL = model.getLinkUrl();

			if(linkURL != null && linkURL.contains("@")) {
				linkURL = SDK.getRuleAPI().executeAtScript(linkURL, this.getContext());
			}
			if(linkURL.startsWith("./w")){
				linkURL = SDK.getConfAPI().getMobileUrl()+"/r/"+linkURL;
			}
			json.put("url", linkURL);
			
			//标记为仪表盘
			json.put("dwType", "dashboard");
			json.put("dwTypeName", "仪表盘");
			json.put("typeName", "仪表盘");
		} else {
			json.put("name", "<font color='red'>[无效]</font>"+UtilJson.optString(json, "text"));
			json.put("color", UtilJson.optString(json, "iconFontColor"));
			json.put("icon", UtilJson.optString(json, "iconFontCode"));
			json.put("url", "");
		}
		return json;
	}
	
	
	public List<String> getAllNamMenu(UserContext me) {
		// Walks the user's navigation tree at three levels (subsystem, directory, function) and
		// collects the distinct app ids that are active and have an AppContext. The list is sorted
		// by app name with a Chinese-locale Collator and only the ids are returned. homePage
		// treats an empty result as having no menu permission.
		List<String> appList = new ArrayList<String>();
		PortalAPI portalApi = SDK.getPortalAPI();
		Map<String, String> map = new LinkedHashMap<String, String>();
		// 获取当前用户的所有菜单.
		JSONArray navTrees = portalApi.queryNavTree(me);
		if (navTrees.size() > 0) {
			for (int i = 0; i < navTrees.size(); i++) {
				JSONObject subsystem = navTrees.getJSONObject(i);
				String appId = subsystem.getString("appId");
				// The map's key check keeps each app once, in first-seen order, before sorting.
				if (!UtilString.isEmpty(appId) && !map.containsKey(appId)) {
					if (SDK.getAppAPI().isActive(appId)) {
						AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
						if (appContext != null) {
							map.put(appId, appContext.getName());
						}
					}
				}
				JSONArray directorys = subsystem.getJSONArray("directory");
				for (int j = 0; j < directorys.size(); j++) {
					JSONObject directory = directorys.getJSONObject(j);
					String directoryappId = directory.getString("appId");
					if (!UtilString.isEmpty(directoryappId) && !map.containsKey(directoryappId)) {
						if (SDK.getAppAPI().isActive(directoryappId)) {
							AppContext appContext = AppsAPIManager.getInstance().getAppContext(directoryappId);
							if (appContext != null) {
								map.put(directoryappId, appContext.getName());
							}
						}
					}
					JSONArray functions = directory.getJSONArray("function");
					for (int k = 0; k < functions.size(); k++) {
						JSONObject function = functions.getJSONObject(k);
						String functionappId = function.getString("appId");
						if (!UtilString.isEmpty(functionappId) && !map.containsKey(functionappId)) {
							if (SDK.getAppAPI().isActive(functionappId)) {
								AppContext appContext = AppsAPIManager.getInstance().getAppContext(functionappId);
								if (appContext != null) {
									map.put(functionappId, appContext.getName());
								}
							}
						}
					}
				}
			}
		}
		List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(map.entrySet());
		if (list != null && list.size() > 0) {
			// The sort compares app names, not ids, so two apps with equal names keep their
			// first-seen order because Collections.sort is stable.
			Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
				// 按应用名称排序
				@Override
				public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
					Comparator<Object> com = Collator.getInstance(java.util.Locale.CHINA);
					return com.compare(o1.getValue(), o2.getValue());
				}
			});
		}
		Iterator<Map.Entry<String, String>> iterator = list.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			appList.add(entry.getKey());
		}
		// The resulting id list is written to standard output on every call.
		System.out.println("移动入口访问appList:" + appList.toString());
		return appList;
	}
}
