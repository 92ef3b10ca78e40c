package com.evvalio.apps.workbench.dao;

import com.evvalio.apps.AppsConst;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.workbench.eai.EAIBehaviorProfileManager;
import com.evvalio.apps.workbench.model.ConditionModel;
import com.evvalio.apps.workbench.model.TaskoptionModel;
import com.evvalio.apps.workbench.model.WorkbenchConfModel;
import com.evvalio.apps.workbench.notification.DelegationNotification;
import com.evvalio.apps.workbench.profile.UserProfileUtils;
import com.evvalio.apps.workbench.util.DelegationJsonProcessor;
import com.evvalio.apps.workbench.util.JSONUtil;
import com.evvalio.apps.workbench.util.JsonToMap;
import com.evvalio.apps.workbench.util.TaskJsonPropPreFilter;
import com.evvalio.apps.workbench.util.TaskJsonValueFilter;
import com.evvalio.apps.workbench.util.TasklistCompareUtil;
import com.evvalio.apps.workbench.util.WorkbenchColumnUtil;
import com.evvalio.apps.workbench.util.WorkbenchConfUtil;
import com.evvalio.apps.workbench.web.WorkbenchWeb;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.EAITaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.worklist.dao.WorkList;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.query.Query;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.model.DelegationScopeModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.RequestContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.HistoryTaskQueryAPI;
import com.evvalio.sdk.local.api.ProcessQueryAPI;
import com.evvalio.sdk.local.api.TaskQueryAPI;
import com.evvalio.sdk.local.api.cc.RDSAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Workbench {
	static {
		TypeUtils.compatibleWithJavaBean = true;
	}
	public static final String GROUPBY_STATE = "stateGroup";// JSON对象 分组字段
	public static final String GROUPBY_PROCESS_INST_NAME = "processInstNameGroup";// 流程名称
	public static final String GROUPBY_IOC = "iocGroup";
	public static final String GROUPBY_IOR = "iorGroup";
	public static final String GROUPBY_IOS = "iosGroup";
	public static final String GROUPBY_IOBD = "iobdGroup";
	public static final String GROUPBY_PRIORITY = "priorityGroup";
	public static final String GROUPBY_CREATE_USER_DEPT = "createUserDeptGroup";// 流程发起部门
	public static final String GROUPBY_CREATE_USER = "createUserGroup";// 流程发起人
	public static final String GROUPBY_TYPE = "typeGroup";// 待办中有用
	
	/**
	 * 获取移动端可发起的流程列表
	 * 
	 * @param sid
	 * @return
	 */
	public JSONArray getMobileStartList(String sid,String startType) {
		/**可发起流程列表*/
		List<List<ProcessDefinition>> processDefList = UserProfileUtils.getProcessDefList();
		{
			return UserProfileUtils.getProcessDefListShow(sid,  startType,processDefList);
		}
	}
	public ResponseObject getListData(String listType, String sid, String title, String owner, Date begin, Date end,
			int start, int limit) {
		return getListData(listType, sid, title, owner, begin, end, start, limit, null);
	}

	/**
	 * 待办列表查询
	 * 
	 * @param listType
	 * @param sid
	 * @param title
	 * @param owner
	 * @param begin
	 * @param end
	 * @param start
	 * @param limit
	 * @return
	 */
	public ResponseObject getListData(String listType, String sid, String title, String owner, Date begin, Date end,
			int start, int limit, Map<String, ConditionModel> conditionMap) {
		UserContext me = UserContext.fromSessionId(sid);
		ResponseObject responseObject = ResponseObject.newOkResponse();

		WorkbenchConfUtil confUtil = new WorkbenchConfUtil();
		WorkbenchConfModel confModel = confUtil.getWorkbenchConf();

		String group = "noGroup";// 默认不分组

		String list = getTaskData(me, confModel, start, limit, listType, group, title, owner, begin, end, "", "", "",
				"", conditionMap);
		JSONArray array = JSON.parseArray(list);
		// 解析查询总数
		int size = array.size() - 1;
		Map<String, String> dataMap = JsonToMap.jsonToMap(array.get(size).toString());
		int sumData = Integer.valueOf(dataMap.get("sumData").toString());
		boolean isEnd = start + limit >= sumData;

		JSONArray listArray = new JSONArray();  //待办任务主列表最后返回的大JSON
		Map<String, ProcessInstance> processInstances = new HashMap<String, ProcessInstance>();
		for (int i = 0; i < size; i++) {
			JSONArray taskArray = array.getJSONArray(i);   //取出一条数据的构成部分，源数据是[[],{},{}]
			 
			Map<String, String> map = JsonToMap.jsonToMap(taskArray.get(0).toString());  //一维的基本数据，转成map
			JSONObject obj = (JSONObject) taskArray.get(1);
			JSONObject data = obj.getJSONObject("data");

				// 处理扩展列数据
				JSONObject extendObj = taskArray.getJSONObject(2);   //取下标2的部分至extendObj
				Map<String, Object> extendColumnMap = new HashMap<String, Object>(); //收集模拟filed的数组
				if (extendObj.containsKey("data")) {
					JSONObject extendColumn = extendObj.getJSONObject("data"); //取出data至extendColumn
					if (extendColumn != null) {
						for (String key : extendColumn.keySet()) {  //遍历全部的key
							if(UtilString.isEmpty(key))continue;
							JSONObject extendColumnModel = extendColumn.getJSONObject(key); //取出扩展列对象，包含name与value
							extendColumnMap.put(extendColumnModel.getString("name"), extendColumnModel.getString("value"));
						}
					}
				}

				map.put("isDraftRemove", String.valueOf(data.getBooleanValue("isDraftRemove")));

				if (listType.equals("history")) {// 已办事项没有读取
					map.put("state", "2");
				}
				JSONObject object = null;
				if (listType.equals("track")) {
					JSONObject json = taskArray.getJSONObject(1);
					object = JSON.parseObject(JSON.toJSONString(map));
					object.putAll(json.getJSONObject("data"));
					object.put("begintime", map.get("createTime"));

					String processInstId = UtilJson.optString(object, "id");  //流程实例id
					String taskInstId = UtilJson.optString(object, "taskId");
					ProcessInstance processInst = ProcessAPIManager.getInstance().getInstance(processInstId);
					if(processInst!=null)
					{
						object.put("processTitle", processInst.getTitle()); // 流程标题
					}
					String url = "";
					String sid2 = sid;
					if (SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isHideSession", false)) {
						sid2 = "ck";
					}
					

					if (!UtilString.isEmpty(taskInstId)) {
						url = SDK.getFormAPI().getFormURL(AWSPortalConf.getMobileUrl(), sid2,
								UtilJson.optString(object, "id"), taskInstId, 2, "", "", "");
						object.put("url", url);

					} else if (UtilString.isNotEmpty(processInstId)) {
						
						if(processInst!=null)
						{
							ProcessDefinition pd=ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
							if(pd!=null && pd.getEngineType()==0)
							{
								taskInstId=processInst.getStartTaskInstId();//可视化模型依赖于任务模型，用户无权限，关联不了业务数据，必须指定原生的任务实例id;
								url = SDK.getFormAPI().getFormURL(AWSPortalConf.getMobileUrl(), sid2,
										processInstId, taskInstId, 2, "", "", "");
							}
						}
						
					}
					object.put("url", url);
					
					
				} else {
					object = JSONUtil.getJSONObject(sid, map, me);
					if(data.containsKey("eai"))
					{
						JSONObject eai=null;
						try{
							eai=data.getJSONObject("eai");
						}catch(Exception e)
						{
							
						}
						
						object.put("url", eai!=null?UtilJson.optString(eai, "url"):"");
					}
					
					
					if (listType.equals("history") || listType.equals("notice")) {
						object.put("isRead", true);
					}
					if (listType.equals("history")) {
						object.put("endTime", map.get("endTime"));
					}
					object.put("begintime", map.get("beginTime"));
					String taskOwner = object.getString("owner");  //当前任务owner
					if (!UtilString.isEmpty(taskOwner)) {
						String[] ownerParts = taskOwner.split("\\|");
						if (ownerParts.length > 0) {
							taskOwner = ownerParts[0];
							object.put("ownerName", ownerParts[1]);
						}
					}

					String processInstId = object.getString("processInstId");

					ProcessInstance processInstance = null;
					if (processInstances.containsKey(processInstId)) {
						processInstance = processInstances.get(processInstId);
					} else {
						processInstance = ProcessAPIManager.getInstance().getInstance(processInstId);
						processInstances.put(processInstId, processInstance);
					}
					object.put("processTitle", processInstance != null ? processInstance.getTitle() : ""); // 流程标题

					String taskInsTitle = map.get("title");
					String taskTitle = taskInsTitle;
					if (taskInsTitle.startsWith("(") && taskInsTitle.contains(")")) {
						taskTitle = taskInsTitle.substring(taskInsTitle.indexOf("(") + 1, taskInsTitle.indexOf(")")); // 任务名称
						taskInsTitle = taskInsTitle.substring(taskInsTitle.indexOf(")") + 1, taskInsTitle.length()); // 任务说明
					}
					object.put("taskTitle", taskTitle); // 任务名称
 
					object.put("taskInsTitle", taskInsTitle); // 任务说明
 
					String configString = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
							"taskTitle-isHasTaskname");// 是否开启横向拼接任务名称与任务说明
					boolean titleHasTaskname = Boolean.parseBoolean(configString);
					if (!titleHasTaskname) {
						object.put("title", taskInsTitle); // 任务说明
					}

					if (taskTitle.equals("协同")) {
						object.put("communicationType", 1);
					} else if (taskTitle.equals("加签")) {
						object.put("communicationType", 2);
					} else if (taskTitle.equals("阅办")) {
						object.put("communicationType", 3);
					} else if (taskTitle.equals("会签")) {
						object.put("communicationType", 4);
					}
					String iconUrl = SDK.getPortalAPI().getUserPhoto(me, taskOwner);
					iconUrl = iconUrl.substring(1, iconUrl.length());
					if (iconUrl.startsWith("/df")) {
						iconUrl = SDK.getConfAPI().getMobileUrl() + "/r" + iconUrl;
					} else if (iconUrl.startsWith("./")) {
						iconUrl = iconUrl.substring(1, iconUrl.length());  //去点斜线
						iconUrl = SDK.getConfAPI().getMobileUrl() + iconUrl + "?time=" + System.currentTimeMillis();
					}
					String showLeftIcon = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "showLeftIcon");
					if (!UtilString.isEmpty(showLeftIcon) && showLeftIcon.equals("true")) {
						object.put("iconUrl", iconUrl);
					}
					if (map.containsKey("remindTimes")) {
						object.put("remindTimes", Integer.valueOf(map.get("remindTimes").toString()));
					}
					if (map.containsKey("delayTimes")) {
						object.put("delayTimes", Long.valueOf(map.get("delayTimes").toString()));
					}
					// 流程发起信息
					object.put("processRemindTimes", data.getIntValue("processRemindTimes"));
					object.put("processCreateUser", UtilJson.optString(data, "processCreateUser"));
					object.put("processExpireTime", data.getLongValue("processExpireTime"));
					object.put("isSubProcess", data.getBooleanValue("isSubProcess"));
					object.put("isAsync", String.valueOf(data.getBooleanValue("isAsync")));
					object.put("isDraftRemove", String.valueOf(data.getBooleanValue("isDraftRemove")));
					object.put("isBatchComplete", String.valueOf(data.getBooleanValue("isBatchComplete")));
				}

				object.putAll(extendColumnMap);  //收集所有自定义字段

			{
				String titleExpress = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "titleExpress");
				if (!UtilString.isEmpty(titleExpress)) {
					String titleNew = getSubTitle(object, titleExpress);
					object.put("title", titleNew);
				}
			}

			{
				String subTitleExpress = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
						"subTitleExpress");
				if (!UtilString.isEmpty(subTitleExpress)) {
					String subTitle = getSubTitle(object, subTitleExpress);
					object.put("subTitle", subTitle);
				}
			}
			listArray.add(object);
		}

		return responseObject.put("isEnd", isEnd).put("taskList", listArray);
	}

	/**
	 * 将表达式 如：@taskTitle(@taskInsTitle@processTitle)，替换为对应的字段值，<br>
	 * 此处只支持 给定字段名 如：@taskTitle(显示字段@processTitle附加信息) <br>
	 * 则输出值：@processTitle的值 <br>
	 * 字符串尾的|会被去掉
	 * 
	 * @param object
	 * @param subTitleExpress
	 * @return
	 */
	private String getSubTitle(JSONObject object, String subTitleExpress) {

		List<String> keys = new ArrayList<String>();
		Pattern pattern = Pattern.compile("@\\w+[\\s]?");
		Matcher matcher = pattern.matcher(subTitleExpress);

		while (matcher.find()) {
			keys.add(matcher.group().replace("@", "").trim()); // 将表达式中的字段放入key List中
		}

		String subTitles = Matcher.quoteReplacement(subTitleExpress);
		for (String key : keys) {
			if (object.containsKey(key)) { // 如果待办数据包含此key值
				String value = object.getString(key);
				subTitles = subTitles.replaceFirst("@" + key, value);
			}
		}

		if (subTitles.trim().endsWith("|")) {
			subTitles = subTitles.trim().substring(0, subTitles.trim().length() - 1);
		}

		return subTitles;
	}

	/**
	 * 待办Web分组查询
	 * 
	 * @param confModel
	 * @param boxName
	 * @param groupName
	 * @param start
	 * @param limit
	 * @return
	 */
	public String getTaskData(UserContext me, WorkbenchConfModel confModel, int start, int limit, String boxName,
			String groupName, String title, String owner, Date begin, Date end, String iobd, String ior, String ios,
			String ioc) {
		return getTaskData(me, confModel, start, limit, boxName, groupName, title, owner, begin, end, iobd, ior, ios,
				ioc, null);
	}

	public String getTaskData(UserContext me, WorkbenchConfModel confModel, int start, int limit, String boxName,
			String groupName, String title, String owner, Date begin, Date end, String iobd, String ior, String ios,
			String ioc, Map<String, ConditionModel> customCondition) {
		return getTaskData(me, confModel, start, limit, boxName, groupName, title, owner, begin, end, iobd, ior, ios,
				ioc, customCondition, null);
	}

	/**
	 * 扩展参数 <br>
	 * menuID : 指定特定菜单的入口ID，程序会根据此值来获取对应ID的待办数量或任务数量
	 * 
	 * @param confModel
	 * @param boxName
	 * @param groupName
	 * @param start
	 * @param limit
	 * @param title
	 * @param owner
	 * @param begin
	 * @param end
	 * @param iobd
	 * @param ior
	 * @param ios
	 * @param ioc
	 * @param customCondition
	 * @param extendParams
	 * @return
	 */
	public String getTaskData(UserContext me, WorkbenchConfModel confModel, int start, int limit, String boxName,
			String groupName, String title, String owner, Date begin, Date end, String iobd, String ior, String ios,
			String ioc, Map<String, ConditionModel> customCondition, Map<String, Object> extendParams) {
		// 指定的扩展菜单ID，用于统计该菜单的数量
		String menuID = extendParams != null && extendParams.containsKey("menuID")
				? (String) extendParams.get("menuID")
				: null;
		/** 按数据库类型转义标题中的通配符 start */
		String dbSupply = AWSServerConf.getDatabaseProvider();
		if (dbSupply.toLowerCase().equals("oracle")) {
			title = title.replace("%", "/%");
		} else if (dbSupply.toLowerCase().equals("sqlserver")) {
			title = title.replace("[", "[[]");
			title = title.replace("%", "[%]");
			title = title.replace("^", "[^]");
			title = title.replace("_", "[_]");
		} else if (dbSupply.toLowerCase().equals("mysql")) {
			title = title.replace("%", "[\\%]");
		} else if (dbSupply.toLowerCase().equals("db2")) {
		}
		/** 按数据库类型转义标题中的通配符 end */

		String bubbleCountingMethod = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
				"bubbleCountingMethod"); // 气泡计数方式0"未阅读"，1"全部待办"

		List allList = null;
		JSONObject jo = new JSONObject();
		long sumData = 0; // 总数量
		long noReadTaskCount = 0; // 未读任务数量
		long noReadNoticeCount = 0; // 未读通知数量
		JSONObject extendsMenuCounts=new JSONObject(); //多重待办数量表
		int repeativeTaskCount = 0; // 相同待办任务统计数量（用于已办事项）

		String[] owners = owner.split(",");
		List<String> ownerList = Arrays.asList(owners);
		WorkbenchColumnUtil columnUtil = new WorkbenchColumnUtil();

		/** 获取控制项以控制显示条目 start **/
		boolean showClaim = true; // 显示转办待领任务,默认显示
		String claimString = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "todo-CLAIM-show");
		try {
			showClaim = Boolean.valueOf(claimString);
		} catch (Exception e) {
		}
		boolean bubbleClickCounting = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.workbench",
				"bubbleClickCounting", false);

		String mobile_start_processnodeids = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
				"mobile_start_processnodeids"); // 手机版可发起的节点ID
		String mobile_notstart_processnodeids = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
				"mobile_notstart_processnodeids"); // 手机版不允许处理的事项ID
		String show_pc_only = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "show-pc-only"); // 只允许PC版显示的流程事项ID

		String configString = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
				"taskTitle-isHasTaskname");// 是否开启横向拼接任务名称与任务说明
		boolean titleHasTaskname = Boolean.parseBoolean(configString);

		boolean moreStyle=SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.workbench", "showMoreStyle", false); //是否采用新样式（所有的都在一个列表中）

		String notMobileProcessIds = "";
		if (!UtilString.isEmpty(show_pc_only)) {
			String[] pcArr = show_pc_only.split(",");
			for (String id : pcArr) {
				if (UtilString.isEmpty(notMobileProcessIds)) {
					notMobileProcessIds = "'" + id + "'";
				} else {
					notMobileProcessIds += ",'" + id + "'";
				}
			}
		}
		/** 获取控制项以控制显示条目 end **/

		if (boxName.equals("todo")) { // 待办任务

			TaskQueryAPI taskQuery = SDK.getTaskQueryAPI().target(me.getUID()).userTaskOfWorking();

			String specialFilterType = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
					"special-filter-type");
			String specialFilterProcessGroupIds = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
					"special-processGroupId");
			if (!UtilString.isNotEmpty(specialFilterProcessGroupIds) || UtilString.isEmpty(specialFilterType)
					|| specialFilterType.equals("0")) {

			} else if (specialFilterType.equals("1")) {
				List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
				if (processGroupIds != null && !processGroupIds.isEmpty()) {
					taskQuery.processGroupIds(processGroupIds);
				}
			} else if (specialFilterType.equals("2")) {
				List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
				if (processGroupIds != null && !processGroupIds.isEmpty()) {
					taskQuery.noneProcessGroupIds(processGroupIds);
				}
			}
			
			if(HighSecurity.isON())
			{
				UserModel userModel=me.getUserModel();
				taskQuery.lessThanSecurityLevel(userModel.getSecurityLevel());
			}
			taskQuery = "".equals(title) ? taskQuery : taskQuery.titleLike("%" + title + "%");
			taskQuery = "".equals(owner) ? taskQuery : taskQuery.owner(ownerList);
			taskQuery = "".equals(iobd) ? taskQuery : taskQuery.IOBD(iobd);
			taskQuery = "".equals(ior) ? taskQuery : taskQuery.IOR(ior);
			taskQuery = "".equals(ios) ? taskQuery : taskQuery.IOS(ios);
			taskQuery = "".equals(ioc) ? taskQuery : taskQuery.IOC(ioc);

			taskQuery = end == null ? taskQuery : taskQuery.beginAfter(end); // 起始时间后
			taskQuery = begin == null ? taskQuery : taskQuery.beginBefore(begin); // 结束时间前

			if (!SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isAutoDeleteNoBoDataProcessInst", true)) {
				taskQuery.addQuery("ISTRASH =", 0); // 忽略流程回收站
			}

			commonCustomConditionQuery(taskQuery, customCondition); // 高级查询过滤

			injectQuery(taskQuery, boxName, begin, end);

			if (me.isMobileClient()) { // MOBILE 排除不允许处理的节点ID和PC Only的流程ID
				if (!UtilString.isEmpty(mobile_notstart_processnodeids)) {
					String[] arr = mobile_notstart_processnodeids.split(",");
					String inStr = "";
					for (String id : arr) {
						if (UtilString.isEmpty(inStr)) {
							inStr = "'" + id + "'";
						} else {
							inStr += ",'" + id + "'";
						}
					}
					taskQuery.addQuery(" ACTIVITYDEFID NOT IN (" + inStr + ") ", null);
				}

				if (!UtilString.isEmpty(notMobileProcessIds)) {
					taskQuery.addQuery(" PROCESSDEFVERID NOT IN (" + notMobileProcessIds + ") ", null);
				}
			}

			boolean isShowDraftTab = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.workbench",
					"isShowDraftTab", false);
			if (isShowDraftTab) {
				taskQuery.addQuery("ISDRAFT =", 0);
			}

			if (showClaim) {
				taskQuery = taskQuery.supportClaimTask(me.getUID()); // 转办待领的任务
			}

			boolean showSuspended = true; // 显示挂起的任务
			String suspendedString = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "todo-SUSPEND-show");
			try {
				showSuspended = Boolean.valueOf(suspendedString);
			} catch (Exception e) {
			}
			if (!showSuspended) {
				taskQuery.addQuery("CONTROLSTATE != 'suspend'", null);
			}
			taskQuery = taskQuery.supportDelegateTask();

			String orderConfig = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "orderConfig");
			if (!UtilString.isEmpty(orderConfig)) {
				String[] orders = orderConfig.split(",");
				for (String order : orders) {
					String[] orderSplits = order.split("\\|");

					if (orderSplits.length == 2 && orderSplits[0].trim().length() > 0
							&& orderSplits[1].trim().length() > 0) {
						if (orderSplits[1].trim().equals("asc")) {
							taskQuery = taskQuery.orderBy(orderSplits[0].trim()).asc();
						} else if (orderSplits[1].trim().equals("desc")) {
							taskQuery = taskQuery.orderBy(orderSplits[0].trim()).desc();
						}
					}
				}
			} else {
				taskQuery = taskQuery.orderByBeginTime().desc();
			}

			List taskList = taskQuery.listPage(start, limit);

			Map<String, Map<String, Map<String, String>>> eaiTaskBehaviors = getEAITaskBehaviorMap(me, taskList);
			taskList = sortListByGroupName(boxName, groupName, taskList); //排序

			allList = new ArrayList();

			String extColumn = getExtColumn(confModel, boxName);
			Connection conn = null; //扩展字段需要
			Map<String, ProcessDefinition> processDefinitions = new HashMap<String, ProcessDefinition>();
			int taskListSize = taskList.size();
			try {
				conn = DBSql.open();
				for (int i = 0; i < taskListSize; i++) {
					ResponseObject columnRes = ResponseObject.newOkResponse();
					ResponseObject response = ResponseObject.newOkResponse();
					TaskInstance taskInstance = (TaskInstance) taskList.get(i);

					String targetName = taskInstance.getTarget();
					{
						ProcessInstance processInstance = SDK.getProcessQueryAPI()
								.detailById(taskInstance.getProcessInstId());
						String processDefId = taskInstance.getProcessDefId();

						ProcessDefinition processDef = null;
						if (!UtilString.isEmpty(processDefId)) {
							if (processDefinitions.containsKey(processDefId)) {
								processDef = processDefinitions.get(processDefId);
							} else {
								processDef = ProcessDefCache.getInstance().getModel(processDefId);
								processDefinitions.put(processDefId, processDef);
							}
						}

						UserTaskModel userTaskModel = null;
						if ("userTask".equals(taskInstance.getActivityType())) {
							ActivityModel activityModel = ProcessDefUtil.getActivityModel(processDefId,
									taskInstance.getActivityDefId());
							if (activityModel instanceof UserTaskModel) {
								userTaskModel = (UserTaskModel) activityModel;
							}
						}
						targetName = SDK.getORGAPI().getUserNames(taskInstance.getTarget());
						String delegateUserName = getDelegateUserNames(taskInstance.getDelegateUser());
						response.put("targetName", targetName).put("delegateUserName", delegateUserName);

						if (taskInstance.isEAITask()) { // EAI任务
							Map<String, Map<String, String>> eaiTaskBehavior = eaiTaskBehaviors
									.get(taskInstance.getExt1());
							if (eaiTaskBehavior == null) {
								response.put("eai", "");
							} else {
								response.put("eai", eaiTaskBehavior.get(taskInstance.getId()));
							}
							//扩展字段
							if (extColumn != null) {
								columnRes = columnUtil.getColumnModelsResponse(conn, me, extColumn, null, taskInstance);
							}
						} else { // 正常任务

							if (processInstance != null) {
								response.put("processRemindTimes", processInstance.getRemindTimes());
								response.put("processCreateUser", processInstance.getCreateUser());
								response.put("processExpireTime", processInstance.getExecuteExpireTime());
								response.put("isSubProcess", processInstance.isSubProcess());
								response.put("isAsync", processInstance.isAsync());
							}

							boolean isBatchComplete = userTaskModel == null ? false : userTaskModel.isBatchComplete();
							if (taskInstance.getState() == 11
									|| taskInstance.getState() == 2) {
								isBatchComplete = false; // 这两种状态的任务不允许批量处理
							}
							
							//扩展字段
							if (extColumn != null) {
								columnRes = columnUtil.getColumnModelsResponse(conn, me, extColumn, processInstance, taskInstance);
							}

							boolean isDraftRemove = processDef != null && processDef.isDraftRemove()
									&& canRemove(processInstance, taskInstance);
							response.put("isDraftRemove", processDef == null ? false : isDraftRemove)
									.put("isBatchComplete", isBatchComplete);

						}

						String departmentName = "";
						try {
							departmentName = SDK.getORGAPI().getDepartmentById(taskInstance.getOwnerDepartmentId())
									.getName();
						} catch (Exception e) {
							departmentName = "部门不存在";
						}

						response.put("ownerDepartment", departmentName);
						response.put("currentTimeMillis", System.currentTimeMillis());

						// 获取标题
						response.put("newTitle", "");
						response.put("taskOpenType", processDef != null ? processDef.getTaskOpenType() : "");
						if (!titleHasTaskname) {
							//当控制项只显示任务说明Title部分时
							ProcessInstance processInstance2 = SDK.getProcessQueryAPI()
									.detailById(taskInstance.getProcessInstId());
							if (processInstance2 != null) {
								response.put("newTitle", processInstance2.getTitle());
							}
						}
					}
					Object[] taskObject = { taskInstance, JSONObject.parse(response.toString()),
							JSONObject.parse(columnRes.toString()) };
					allList.add(taskObject);
				}

			} catch (Exception e) { // 数据异常，向上抛出
				throw new AWSException(e);
			} finally {
				DBSql.close(conn);
			}

			sumData = execQuery(taskQuery, new Callback<Long>() {
				@Override
				public Long doInConn(Query api, Connection c) {
					return api.connection(c).count();
				}
			});
			
			
			if ("0".equals(bubbleCountingMethod)) { // 未阅读
				noReadTaskCount = execQuery(taskQuery, new Callback<Long>() {
					@Override
					public Long doInConn(Query api, Connection c) {
						return ((TaskQueryAPI) api).connection(c).read(false).count();
					}
				});
			} else { // 全部待办
				noReadTaskCount = sumData;
			}
			
			if(bubbleClickCounting)
			{
				noReadNoticeCount=-1;
				if(UtilString.isNotEmpty(menuID))
				{
					extendsMenuCounts.put(menuID, noReadTaskCount);
					noReadTaskCount=-1;
				}
			}
			else
			{
				noReadNoticeCount = getNoreadNoticeCount(me);
				extendsMenuCounts=getExtendMenuCount(me, menuID);
				if(UtilString.isNotEmpty(menuID))
				{
					extendsMenuCounts.put(menuID, noReadTaskCount);
					
					if ("0".equals(bubbleCountingMethod)) { // 未阅读
						noReadTaskCount = getNoreadTaskCount(me);
					} else { // 全部待办
						noReadTaskCount = getTodoTaskCount(me);
					}
				}
			}
			

		} else if (boxName.equals("draft")) { // 草稿箱

			TaskQueryAPI taskQuery = SDK.getTaskQueryAPI().target(me.getUID()).userTaskOfWorking();
			taskQuery = "".equals(title) ? taskQuery : taskQuery.titleLike("%" + title + "%");
			taskQuery = "".equals(owner) ? taskQuery : taskQuery.owner(ownerList);
			taskQuery = "".equals(iobd) ? taskQuery : taskQuery.IOBD(iobd);
			taskQuery = "".equals(ior) ? taskQuery : taskQuery.IOR(ior);
			taskQuery = "".equals(ios) ? taskQuery : taskQuery.IOS(ios);
			taskQuery = "".equals(ioc) ? taskQuery : taskQuery.IOC(ioc);
			taskQuery = begin == null ? taskQuery : taskQuery.beginBefore(begin);
			taskQuery = end == null ? taskQuery : taskQuery.beginAfter(end);
			commonCustomConditionQuery(taskQuery, customCondition); // 高级查询过滤

			injectQuery(taskQuery, boxName, begin, end);

			taskQuery.addQuery("ISDRAFT =", 1);
			if(HighSecurity.isON())
			{
				UserModel userModel=me.getUserModel();
				taskQuery.lessThanSecurityLevel(userModel.getSecurityLevel());
			}
			if (showClaim) {
				taskQuery = taskQuery.supportClaimTask(me.getUID()); // 转办待领的任务
			}

			if (me.isMobileClient() && !UtilString.isEmpty(mobile_start_processnodeids)) { // MOBILE
																							// 只保留可发起的节点ID
				String[] arr = mobile_start_processnodeids.split(",");
				String inStr = "";
				for (String id : arr) {
					if (UtilString.isEmpty(inStr)) {
						inStr = "'" + id + "'";
					} else {
						inStr += ",'" + id + "'";
					}
				}
				taskQuery.addQuery("ACTIVITYDEFID IN(" + inStr + ")", null);
			}

			taskQuery = taskQuery.supportDelegateTask();

			List taskList = taskQuery.listPage(start, limit);

			Map<String, Map<String, Map<String, String>>> eaiTaskBehaviors = getEAITaskBehaviorMap(me, taskList);
			taskList = sortListByGroupName(boxName, groupName, taskList);

			allList = new ArrayList();

			String extColumn = getExtColumn(confModel, boxName);
			Connection conn = null;
			Map<String, ProcessDefinition> processDefinitions = new HashMap<String, ProcessDefinition>();
			int taskListSize = taskList.size();
			try {
				conn = DBSql.open();
				for (int i = 0; i < taskListSize; i++) {
					ResponseObject columnRes = ResponseObject.newOkResponse();
					ResponseObject response = ResponseObject.newOkResponse();
					TaskInstance taskInstance = (TaskInstance) taskList.get(i);

					ProcessInstance processInstance = SDK.getProcessQueryAPI()
							.detailById(taskInstance.getProcessInstId());
					String processDefId = taskInstance.getProcessDefId();
					ProcessDefinition processDef = null;

					if (processDefinitions.containsKey(processDefId)) {
						processDef = processDefinitions.get(processDefId);
					} else {
						processDef = ProcessDefCache.getInstance().getModel(processDefId);
						processDefinitions.put(processDefId, processDef);
					}

					UserTaskModel userTaskModel = null;
					if ("userTask".equals(taskInstance.getActivityType())) {
						userTaskModel = UserTaskDefUtil.getModel(processDefId, taskInstance.getActivityDefId());
					}
					String targetName = SDK.getORGAPI().getUserNames(taskInstance.getTarget());
					String delegateUserName = getDelegateUserNames(taskInstance.getDelegateUser());

					response.put("targetName", targetName).put("delegateUserName", delegateUserName);

					if (!taskInstance.isEAITask()) { // 非EAI任务
						// 获取是否显示批量处理按钮
						boolean isBatchComplete = userTaskModel == null ? false : userTaskModel.isBatchComplete();
						// 扩展字段
						if (extColumn != null) {
							columnRes = columnUtil.getColumnModelsResponse(conn, me, extColumn, processInstance,
									taskInstance);
						}

						boolean isDraftRemove = processDef != null && processDef.isDraftRemove()
								&& canRemove(processInstance, taskInstance);
						response.put("isDraftRemove", processDef == null ? false : isDraftRemove)
								.put("isBatchComplete", isBatchComplete);

						response.put("taskOpenType", processDef != null ? processDef.getTaskOpenType() : "");

					} else { // EAI任务
						Map<String, Map<String, String>> eaiTaskBehavior = eaiTaskBehaviors.get(taskInstance.getExt1());
						if (eaiTaskBehavior == null) {
							response.put("eai", "");
						} else {
							response.put("eai", eaiTaskBehavior.get(taskInstance.getId()));
						}

						// 扩展字段
						if (extColumn != null) {
							columnRes = columnUtil.getColumnModelsResponse(conn, me, extColumn, null, taskInstance);
						}
					}
					response.put("currentTimeMillis", System.currentTimeMillis());
					response.put("ownerDepartment", getOwnerDepartmentName(taskInstance.getOwner()));
					Object[] taskObject = { taskInstance, JSONObject.parse(response.toString()),
							JSONObject.parse(columnRes.toString()) };
					allList.add(taskObject);
				}

			} catch (Exception e) { // 数据异常，向上抛出
				throw new AWSException(e);
			} finally {
				DBSql.close(conn);
			}

			sumData = execQuery(taskQuery, new Callback<Long>() {
				@Override
				public Long doInConn(Query api, Connection c) {
					return api.connection(c).count();
				}
			});
			
			
			
			if ("0".equals(bubbleCountingMethod)) { // 未阅读
				noReadTaskCount = execQuery(taskQuery, new Callback<Long>() {

					@Override
					public Long doInConn(Query api, Connection c) {
						return ((TaskQueryAPI) api).connection(c).read(false).count();
					}
				});
			} else { // 全部待办
				noReadTaskCount = sumData;
			}
			
			
			noReadNoticeCount = getNoreadNoticeCount(me);

		} else if (boxName.equals("history")) { // 已处理的任务
			if(moreStyle)
			{
				groupName="noGroup";
			}
			
			String[] partition = WorkList.getSADArchive();
			HistoryTaskQueryAPI historyTaskQuery = SDK.getHistoryTaskQueryAPI().userTaskOfWorking();
			historyTaskQuery.partition(partition);
			if(HighSecurity.isON())
			{
				UserModel userModel=me.getUserModel();
				historyTaskQuery.lessThanSecurityLevel(userModel.getSecurityLevel());
			}
			// 默认情况控制状态为 "complete"
			String controlStateFilter = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
					"controlStateFilter");
			if (UtilString.isEmpty(controlStateFilter) || controlStateFilter.equals("0")) {
				historyTaskQuery.controlState("complete");
			}

			String showDelegateTask = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
					"isShowDelegateHistoryTask");
			if (!UtilString.isEmpty(showDelegateTask) && showDelegateTask.equalsIgnoreCase("true")) {
				historyTaskQuery.addQuery(" (TARGET = '" + me.getUID() + "' OR DELEGATEUSER = '" + me.getUID() + "')",
						null);
			} else {
				boolean forceQueryDelegate = false;
				RequestContext dc = DispatcherRequest.getContext();
				if (dc != null) {
					forceQueryDelegate = JSONObject.toJSONString(dc.getExchange().getParameters()).contains("delegate"); // 请求参数中是否包含"delegate"关键字
				}
				if (forceQueryDelegate) {
					historyTaskQuery.addQuery("DELEGATEUSER =", me.getUID());
				} else {
					historyTaskQuery.target(me.getUID());
				}
			}

			String specialFilterType = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
					"special-filter-type");
			String specialFilterProcessGroupIds = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
					"special-processGroupId");
			if (!UtilString.isNotEmpty(specialFilterProcessGroupIds) || UtilString.isEmpty(specialFilterType)
					|| specialFilterType.equals("0")) {

			} else if (specialFilterType.equals("1")) {
				List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
				if (processGroupIds != null && !processGroupIds.isEmpty()) {
					historyTaskQuery.processGroupIds(processGroupIds);
				}
			} else if (specialFilterType.equals("2")) {
				List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
				if (processGroupIds != null && !processGroupIds.isEmpty()) {
					historyTaskQuery.noneProcessGroupIds(processGroupIds);
				}
			}

			historyTaskQuery = "".equals(iobd) ? historyTaskQuery : historyTaskQuery.IOBD(iobd);
			historyTaskQuery = "".equals(ior) ? historyTaskQuery : historyTaskQuery.IOR(ior);
			historyTaskQuery = "".equals(ios) ? historyTaskQuery : historyTaskQuery.IOS(ios);
			historyTaskQuery = "".equals(ioc) ? historyTaskQuery : historyTaskQuery.IOC(ioc);
			historyTaskQuery = "".equals(title) ? historyTaskQuery : historyTaskQuery.titleLike("%" + title + "%");
			historyTaskQuery = "".endsWith(owner) ? historyTaskQuery : historyTaskQuery.owner(ownerList);
			historyTaskQuery = begin == null ? historyTaskQuery : historyTaskQuery.beginBefore(begin);
			historyTaskQuery = end == null ? historyTaskQuery : historyTaskQuery.beginAfter(end);
			commonCustomConditionQuery(historyTaskQuery, customCondition); // 高级查询过滤

			injectQuery(historyTaskQuery, boxName, begin, end);

			if (!UtilString.isEmpty(notMobileProcessIds) && me.isMobileClient()) {
				historyTaskQuery.addQuery("PROCESSDEFVERID NOT IN(" + notMobileProcessIds + ") ", null);
			}

			historyTaskQuery = historyTaskQuery.orderBy("ENDTIME").desc();

			List taskList = execQuery(historyTaskQuery, new Callback<List>() {
				@Override
				public List doInConn(Query api, Connection c) {
					return api.connection(c).listPage(start, limit);
				}
			});

			// 设置任务类型为请求来源，解析EAI请求中参数时使用
			me.getExtParams().put("boxName", "history");

			Map<String, Map<String, Map<String, String>>> eaiTaskBehaviors = getEAITaskBehaviorMap(me, taskList);
			taskList = sortListByGroupName(boxName, groupName, taskList);

			allList = new ArrayList();
			Map<String, ProcessDefinition> processDefinitions = new HashMap<String, ProcessDefinition>();
			String extColumn = getExtColumn(confModel, boxName);
			int taskListSize = taskList.size();
			try {
				Map<String, Timestamp> repeativeTaskMap = new HashMap<String, Timestamp>();
				for (int i = 0; i < taskListSize; i++) {
					ResponseObject columnRes = ResponseObject.newOkResponse();
					ResponseObject response = ResponseObject.newOkResponse();
					HistoryTaskInstance taskInstance = (HistoryTaskInstance) taskList.get(i);

					String isHideRepetitiveHistoryTaskOfTask = SDK.getAppAPI().getProperty(
							"com.evvalio.apps.workbench", "isHideRepetitiveHistoryTask");
					if (!UtilString.isEmpty(isHideRepetitiveHistoryTaskOfTask)
							&& isHideRepetitiveHistoryTaskOfTask.equals("true")) {
						String key = taskInstance.getProcessInstId() + "#" + taskInstance.getActivityDefId() + "#"
								+ taskInstance.getTarget();
						if (repeativeTaskMap.containsKey(key)) {
							if (repeativeTaskMap.get(key).compareTo(taskInstance.getBeginTime()) < 0) {
								repeativeTaskMap.put(key, taskInstance.getBeginTime());
							}
							repeativeTaskCount++;
							continue;
						} else {
							repeativeTaskMap.put(key, taskInstance.getBeginTime());
						}

					} else {
						String isHideRepetitiveHistoryTaskOfProcess = SDK.getAppAPI().getProperty(
								"com.evvalio.apps.workbench", "isHideRepetitiveHistoryTaskOfProcess");
						if (!UtilString.isEmpty(isHideRepetitiveHistoryTaskOfProcess)
								&& isHideRepetitiveHistoryTaskOfProcess.equals("true")) {
							String key = taskInstance.getProcessInstId();
							if (repeativeTaskMap.containsKey(key)) {
								if (repeativeTaskMap.get(key).compareTo(taskInstance.getBeginTime()) < 0) {
									repeativeTaskMap.put(key, taskInstance.getBeginTime());
								}
								repeativeTaskCount++;
								continue;
							} else {
								repeativeTaskMap.put(key, taskInstance.getBeginTime());
							}
						}

					}

					ProcessInstance processInstance = SDK.getProcessQueryAPI()
							.detailById(taskInstance.getProcessInstId());
					String processDefId = taskInstance.getProcessDefId();
					ProcessDefinition processDef = null;
					if (!UtilString.isEmpty(processDefId)) {
						if (processDefinitions.containsKey(processDefId)) {
							processDef = processDefinitions.get(processDefId);
						} else {
							processDef = ProcessDefCache.getInstance().getModel(processDefId);
							if (processDef != null) {
								processDefinitions.put(processDefId, processDef);
							}
						}
					}

					String targetName = SDK.getORGAPI().getUserNames(taskInstance.getTarget());
					String delegateUserName = getDelegateUserNames(taskInstance.getDelegateUser());

					if (!taskInstance.isEAITask()) { // 非EAI任务
						if (extColumn != null) {
							columnRes = execQuery(historyTaskQuery, new Callback<ResponseObject>() {

								@Override
								public ResponseObject doInConn(Query api, Connection c) {
									return columnUtil.getColumnModelsResponse(c, me, extColumn, processInstance,
											taskInstance);
								}
							});
						}
					} else { // EAI任务
						Map<String, Map<String, String>> eaiTaskBehavior = eaiTaskBehaviors.get(taskInstance.getExt1());
						if (eaiTaskBehavior == null) {
							response.put("eai", "");
						} else {
							response.put("eai", eaiTaskBehavior.get(taskInstance.getId()));
						}

						// 扩展字段
						if (extColumn != null) {
							columnRes = execQuery(historyTaskQuery, new Callback<ResponseObject>() {

								@Override
								public ResponseObject doInConn(Query api, Connection c) {
									return columnUtil.getColumnModelsResponse(c, me, extColumn, null, taskInstance);
								}
							});
						}
					}
					response.put("isTrack", !(processDef != null && processDef.getTrackDiagramType().equals("-1")));
					response.put("targetName", targetName).put("delegateUserName", delegateUserName)
							.put("isCancelTask", processDef != null && processDef.isCancelTask() && taskInstance.isUndo()
									? true
									: false);
					response.put("ownerDepartment", getOwnerDepartmentName(taskInstance.getOwner()));
					response.put("newTitle", "");
					response.put("taskOpenType", processDef != null ? processDef.getTaskOpenType() : "");

					if (!titleHasTaskname) {
						ProcessInstance processInstance2 = SDK.getProcessQueryAPI()
								.detailById(taskInstance.getProcessInstId());
						if (processInstance2 != null) {
							response.put("newTitle", processInstance2.getTitle());
						}
					}

					Object[] taskObject = { taskInstance, JSONObject.parse(response.toString()),
							JSONObject.parse(columnRes.toString()) };
					allList.add(taskObject);
				}

			} catch (Exception e) { // 数据异常，向上抛出
				throw new AWSException(e);
			}
			if (!moreStyle) {
				sumData = execQuery(historyTaskQuery, new Callback<Long>() {
					@Override
					public Long doInConn(Query api, Connection c) {
						return api.connection(c).count();
					}
				});
			}

		} else if (boxName.equals("track")) { // 自己发起的流程

			String flag = SDK.getConfAPI().getServerProperty("sms");
			boolean isHaveSms = Boolean.valueOf(flag);
			String smsClass = SDK.getConfAPI().getServerProperty("sms.adapter");

			if (isHaveSms && (smsClass != null && !"".equals(smsClass))) {
				jo.put("isHaveSMS", true);
			} else {
				jo.put("isHaveSMS", false); // 未配置短信接口
			}

			ProcessQueryAPI processQuery = SDK.getProcessQueryAPI().createBy(me.getUID()).process();
			String[] partition = WorkList.getSADArchive();
			processQuery.partition(partition);
			if(HighSecurity.isON())
			{
				UserModel userModel=me.getUserModel();
				processQuery.lessThanSecurityLevel(userModel.getSecurityLevel());
			}
			
			String specialFilterType = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
					"special-filter-type");
			String specialFilterProcessGroupIds = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
					"special-processGroupId");
			if (!UtilString.isNotEmpty(specialFilterProcessGroupIds) || UtilString.isEmpty(specialFilterType)
					|| specialFilterType.equals("0")) {

			} else if (specialFilterType.equals("1")) {
				List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
				if (processGroupIds != null && !processGroupIds.isEmpty()) {
					processQuery.processGroupIds(processGroupIds);
				}
			} else if (specialFilterType.equals("2")) {
				List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
				if (processGroupIds != null && !processGroupIds.isEmpty()) {
					processQuery.noneProcessGroupIds(processGroupIds);
				}
			}

			processQuery = "".equals(title) ? processQuery : processQuery.titleLike("%" + title + "%"); // 标题
			processQuery = begin == null ? processQuery : processQuery.createdBefore(begin); // 创建时间前
			processQuery = end == null ? processQuery : processQuery.createdAfter(end); // 创建时间后

			processQuery = "".equals(iobd) ? processQuery : processQuery.IOBD(iobd);
			processQuery = "".equals(ior) ? processQuery : processQuery.IOR(ior);
			processQuery = "".equals(ios) ? processQuery : processQuery.IOS(ios);
			processQuery = "".equals(ioc) ? processQuery : processQuery.IOC(ioc);

			commonCustomConditionQuery(processQuery, customCondition);

			injectQuery(processQuery, boxName, begin, end);

			if (!SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isAutoDeleteNoBoDataProcessInst", true)) {
				processQuery.addQuery("ISTRASH =", 0); // 忽略流程回收站
			}
			processQuery = processQuery.orderBy("CREATETIME").desc();

			List<ProcessInstance> processList = execQuery(processQuery,
					new Callback<List<ProcessInstance>>() {

						@Override
						public List<ProcessInstance> doInConn(Query api, Connection c) {
							return api.connection(c).listPage(start, limit);
						}
					});

			processList = sortListByGroupName(boxName, groupName, processList);

			allList = new ArrayList();

			Connection conn = null;
			String extColumn = getExtColumn(confModel, boxName);

			int taskListSize = processList.size();
			try {
				conn = DBSql.open();
				for (int i = 0; i < taskListSize; i++) {
					ResponseObject columnRes = ResponseObject.newOkResponse();
					ResponseObject response = ResponseObject.newOkResponse();
					ProcessInstance processInstance = processList.get(i);
					String firstTaskIdOfProcess = "";

					boolean cancelFlag = false;
					ProcessDefinition processDef = ProcessDefCache.getInstance()
							.getModel(processInstance.getProcessDefId());
					if (processDef != null && processDef.isCancelProcess() && !processInstance.isEnd()) {
						cancelFlag = true;
					}

					if (processDef != null) {
						response.put("isTrack", !processDef.getTrackDiagramType().equals("-1"));
						response.put("taskOpenType", processDef != null ? processDef.getTaskOpenType() : "");

					}

					if (extColumn != null) {
						columnRes = columnUtil.getColumnModelsResponse(conn, me, extColumn, processInstance, null);
					}
					response.put("isCancelProcess", cancelFlag).put("taskId", firstTaskIdOfProcess)
							.put("shortProcess", isShortProcess(processInstance));

					Object[] taskObject = { processInstance, JSONObject.parse(response.toString()),
							JSONObject.parse(columnRes.toString()) };
					allList.add(taskObject);
				}

			} catch (Exception e) { // 数据异常，向上抛出
				throw new AWSException(e);
			} finally {
				DBSql.close(conn);
			}

			sumData = execQuery(processQuery, new Callback<Long>() {
				@Override
				public Long doInConn(Query api, Connection c) {
					return api.connection(c).count();
				}
			});

		} else if (boxName.equals("unreadNotice")) { // 未阅读通知任务
			TaskQueryAPI taskQuery = SDK.getTaskQueryAPI().target(me.getUID()).userTaskOfNotification().read(false);

			String specialFilterType = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
					"special-filter-type");
			String specialFilterProcessGroupIds = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
					"special-processGroupId");
			if (!UtilString.isNotEmpty(specialFilterProcessGroupIds) || UtilString.isEmpty(specialFilterType)
					|| specialFilterType.equals("0")) {

			} else if (specialFilterType.equals("1")) {
				List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
				if (processGroupIds != null && !processGroupIds.isEmpty()) {
					taskQuery.processGroupIds(processGroupIds);
				}
			} else if (specialFilterType.equals("2")) {
				List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
				if (processGroupIds != null && !processGroupIds.isEmpty()) {
					taskQuery.noneProcessGroupIds(processGroupIds);
				}
			}
			taskQuery = "".equals(title) ? taskQuery : taskQuery.titleLike("%" + title + "%");
			taskQuery = "".endsWith(owner) ? taskQuery : taskQuery.owner(owner);
			taskQuery = begin == null ? taskQuery : taskQuery.beginBefore(begin); // 起始时间前
			taskQuery = end == null ? taskQuery : taskQuery.beginAfter(end);// 结束时间后

			taskQuery = "".equals(iobd) ? taskQuery : taskQuery.IOBD(iobd);
			taskQuery = "".equals(ior) ? taskQuery : taskQuery.IOR(ior);
			taskQuery = "".equals(ios) ? taskQuery : taskQuery.IOS(ios);
			taskQuery = "".equals(ioc) ? taskQuery : taskQuery.IOC(ioc);

			commonCustomConditionQuery(taskQuery, customCondition); // 高级查询过滤

			injectQuery(taskQuery, boxName, begin, end);

			taskQuery = taskQuery.supportDelegateTask();
			taskQuery = taskQuery.orderByBeginTime().desc();
			List<TaskInstance> taskList = taskQuery.listPage(start, limit);

			Map<String, Map<String, Map<String, String>>> eaiTaskBehaviors = getEAITaskBehaviorMap(me, taskList);
			taskList = sortListByGroupName(boxName, groupName, taskList);

			allList = new ArrayList();

			Connection conn = null;

			String extColumn = getExtColumn(confModel, boxName);
			Map<String, ProcessInstance> processInstances = new HashMap<String, ProcessInstance>();
			Map<String, ProcessDefinition> processDefinitions = new HashMap<String, ProcessDefinition>();
			int taskListSize = taskList.size();
			try {
				conn = DBSql.open();
				for (int i = 0; i < taskListSize; i++) { // 遍历任务集合，将任务实体、流程实体、扩展列实体作为Object保存到集合中
					ResponseObject columnRes = ResponseObject.newOkResponse();
					TaskInstance taskInstance = taskList.get(i);

					ResponseObject response = ResponseObject.newOkResponse();

					ProcessInstance processInstance = null;
					String processInstId = taskInstance.getProcessInstId();
					if (processInstances.containsKey(taskInstance.getProcessInstId())) {
						processInstance = processInstances.get(processInstId);
					} else {
						processInstance = SDK.getProcessQueryAPI().detailById(taskInstance.getProcessInstId());
						processInstances.put(taskInstance.getProcessInstId(), processInstance);
					}
					String processDefId = taskInstance.getProcessDefId();
					ProcessDefinition processDef = null;
					if (!UtilString.isEmpty(processDefId)) {
						if (processDefinitions.containsKey(processDefId)) {
							processDef = processDefinitions.get(processDefId);
						} else {
							processDef = ProcessDefCache.getInstance().getModel(processDefId);
							if (processDef != null) {
								processDefinitions.put(processDefId, processDef);
							}
						}
					}
					String targetName = SDK.getORGAPI().getUserNames(taskInstance.getTarget());
					String delegateUserName = getDelegateUserNames(taskInstance.getDelegateUser());
					response.put("targetName", targetName).put("delegateUserName", delegateUserName);

					if (!taskInstance.isEAITask()) { // 非EAI任务
						if (extColumn != null) {
							columnRes = columnUtil.getColumnModelsResponse(conn, me, extColumn, processInstance, taskInstance);
						}
					} else { // EAI任务
						Map<String, Map<String, String>> eaiTaskBehavior = eaiTaskBehaviors.get(taskInstance.getExt1());
						if (eaiTaskBehavior == null) {
							response.put("eai", "");
						} else {
							response.put("eai", eaiTaskBehavior.get(taskInstance.getId()));
						}

						// 扩展字段
						if (extColumn != null) {
							columnRes = columnUtil.getColumnModelsResponse(conn, me, extColumn, null, taskInstance);
						}
					}
					response.put("ownerDepartment", getOwnerDepartmentName(taskInstance.getOwner()));
					response.put("taskOpenType", processDef != null ? processDef.getTaskOpenType() : "");

					Object[] taskObject = { taskInstance, JSONObject.parse(response.toString()),
							JSONObject.parse(columnRes.toString()) };

					allList.add(taskObject);
				}

			} catch (Exception e) { // 数据异常，向上抛出
				throw new AWSException(e);
			} finally {
				DBSql.close(conn);
			}

			sumData = taskQuery.count();
			noReadNoticeCount = sumData;
			
			// 指定具体扩展菜单时写入该菜单的数量
			if (UtilString.isNotEmpty(menuID)) {
				noReadNoticeCount = -1;
				extendsMenuCounts.put(menuID, noReadNoticeCount);
			}
			
		} else if (boxName.equals("notice")) { // 通知任务
			HistoryTaskQueryAPI taskHistoryQuery = SDK.getHistoryTaskQueryAPI().target(me.getUID())
					.userTaskOfNotification();
			String[] partition = WorkList.getSADArchive();
			taskHistoryQuery.partition(partition);
			
			String specialFilterType = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
					"special-filter-type");
			String specialFilterProcessGroupIds = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
					"special-processGroupId");
			if (!UtilString.isNotEmpty(specialFilterProcessGroupIds) || UtilString.isEmpty(specialFilterType)
					|| specialFilterType.equals("0")) {

			} else if (specialFilterType.equals("1")) {
				List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
				if (processGroupIds != null && !processGroupIds.isEmpty()) {
					taskHistoryQuery.processGroupIds(processGroupIds);
				}
			} else if (specialFilterType.equals("2")) {
				List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
				if (processGroupIds != null && !processGroupIds.isEmpty()) {
					taskHistoryQuery.noneProcessGroupIds(processGroupIds);
				}
			}

			taskHistoryQuery = "".equals(title) ? taskHistoryQuery : taskHistoryQuery.titleLike("%" + title + "%");
			taskHistoryQuery = "".endsWith(owner) ? taskHistoryQuery : taskHistoryQuery.owner(owner);
			taskHistoryQuery = begin == null ? taskHistoryQuery : taskHistoryQuery.beginBefore(begin); // 起始时间前
			taskHistoryQuery = end == null ? taskHistoryQuery : taskHistoryQuery.beginAfter(end);// 结束时间后

			taskHistoryQuery = "".equals(iobd) ? taskHistoryQuery : taskHistoryQuery.IOBD(iobd);
			taskHistoryQuery = "".equals(ior) ? taskHistoryQuery : taskHistoryQuery.IOR(ior);
			taskHistoryQuery = "".equals(ios) ? taskHistoryQuery : taskHistoryQuery.IOS(ios);
			taskHistoryQuery = "".equals(ioc) ? taskHistoryQuery : taskHistoryQuery.IOC(ioc);

			commonCustomConditionQuery(taskHistoryQuery, customCondition); // 高级查询过滤

			injectQuery(taskHistoryQuery, boxName, begin, end);

			taskHistoryQuery = taskHistoryQuery.orderByBeginTime().desc();
			List taskList = taskHistoryQuery.listPage(start, limit);

			Map<String, Map<String, Map<String, String>>> eaiTaskBehaviors = getEAITaskBehaviorMap(me, taskList);
			taskList = sortListByGroupName(boxName, groupName, taskList);

			allList = new ArrayList();

			Connection conn = null;

			Map<String, ProcessInstance> processInstances = new HashMap<String, ProcessInstance>();
			Map<String, ProcessDefinition> processDefinitions = new HashMap<String, ProcessDefinition>();

			String extColumn = getExtColumn(confModel, boxName);
			int taskListSize = taskList.size();
			try {
				conn = DBSql.open();
				for (int i = 0; i < taskListSize; i++) {
					ResponseObject columnRes = ResponseObject.newOkResponse();
					ResponseObject response = ResponseObject.newOkResponse();
					TaskInstance taskInstance = (TaskInstance) taskList.get(i);

					ProcessInstance processInstance = null;
					String processInstId = taskInstance.getProcessInstId();
					if (processInstances.containsKey(taskInstance.getProcessInstId())) {
						processInstance = processInstances.get(processInstId);
					} else {
						processInstance = SDK.getProcessQueryAPI().detailById(taskInstance.getProcessInstId());
						processInstances.put(taskInstance.getProcessInstId(), processInstance);
					}

					String processDefId = taskInstance.getProcessDefId();
					ProcessDefinition processDef = null;
					if (!UtilString.isEmpty(processDefId)) {
						if (processDefinitions.containsKey(processDefId)) {
							processDef = processDefinitions.get(processDefId);
						} else {
							processDef = ProcessDefCache.getInstance().getModel(processDefId);
							if (processDef != null) {
								processDefinitions.put(processDefId, processDef);
							}
						}
					}

					String targetName = SDK.getORGAPI().getUserNames(taskInstance.getTarget());
					String delegateUserName = getDelegateUserNames(taskInstance.getDelegateUser());
					response.put("targetName", targetName).put("delegateUserName", delegateUserName);

					if (!taskInstance.isEAITask()) { // 非EAI任务
						if (extColumn != null) {
							columnRes = columnUtil.getColumnModelsResponse(conn, me, extColumn, processInstance, taskInstance);
						}
					} else {
						Map<String, Map<String, String>> eaiTaskBehavior = eaiTaskBehaviors.get(taskInstance.getExt1());
						if (eaiTaskBehavior == null) {
							response.put("eai", "");
						} else {
							response.put("eai", eaiTaskBehavior.get(taskInstance.getId()));
						}

						// 扩展字段
						if (extColumn != null) {
							columnRes = columnUtil.getColumnModelsResponse(conn, me, extColumn, null, taskInstance);
						}
					}
					response.put("ownerDepartment", getOwnerDepartmentName(taskInstance.getOwner()));
					response.put("taskOpenType", processDef != null ? processDef.getTaskOpenType() : "");

					Object[] taskObject = { taskInstance, JSONObject.parse(response.toString()),
							JSONObject.parse(columnRes.toString()) };
					allList.add(taskObject);
				}

			} catch (Exception e) { // 数据异常，向上抛出
				throw new AWSException(e);
			} finally {
				DBSql.close(conn);
			}

			sumData = taskHistoryQuery.count();

		} else if (boxName.equals("委托设置")) { // 委托设置
			/**************** 获取委托数据 ****************/
			allList = SDK.getDelegationAPI().getListByApplicantUser(me.getUID());
			sumData = allList.size();
		}

		jo.put("sumData", sumData);
		jo.put("noReadTaskCount", noReadTaskCount);
		jo.put("noReadNoticeCount", noReadNoticeCount);
		jo.put("extendsMenuCounts",extendsMenuCounts); //扩展待办类面板数量
		jo.put("moreStyle", moreStyle);
		jo.put("user", me.getUID());
		jo.put("repeativeTaskCount", repeativeTaskCount);
		jo.put("trackOpenStyle", SDK.getAppAPI().getProperty("_bpm.portal", "trackOpenStyle"));
		jo.put("repeativeTaskCountText", I18nRes.findValue("com.evvalio.apps.workbench", me.getLanguage(),
				"numRowFilteredI18N", "" + repeativeTaskCount));

		SerializeFilter[] filter = new SerializeFilter[] { new TaskJsonValueFilter(), 
				new TaskJsonPropPreFilter() };
		String jsonArrayStr = JSONArray.toJSONString(allList, filter, new SerializerFeature[0]);
		JSONArray jsonArray = JSONArray.parseArray(jsonArrayStr);
		jsonArray.add(jo);
		return jsonArray.toJSONString();
	}

	/**
	 * 获取委托用户的姓名
	 * 
	 * @param delegateUser
	 *            委托用户
	 * @return 用户名称
	 */
	private String getDelegateUserNames(String delegateUser) {
		if (delegateUser.startsWith("##")) {
			return "";
		}
		return SDK.getORGAPI().getUserNames(delegateUser);
	}

	/**
	 * 验证被委托人的身份
	 * 
	 * @param target
	 *            被委托用户
	 * @param delegateCompanyId
	 *            被委托公司ID
	 * @param delegateDeptId
	 *            被委托部门ID
	 * @param delegateRoleId
	 *            被委托角色ID
	 * @return 是否身份依然存在
	 */
	public boolean checkDelegateUserIdentity(String target, String delegateCompanyId, String delegateDeptId,
			String delegateRoleId) {
		if (UtilString.isEmpty(delegateCompanyId) && UtilString.isEmpty(delegateDeptId)
				&& UtilString.isEmpty(delegateRoleId)) {
			/**
			 * 未指定身份时不做校验
			 **/
			return true;
		}
		UserModel model = UserCache.getModel(target);
		if (model == null) {
			return false;
		}
		if (model.getDepartmentId().equals(delegateDeptId) && model.getRoleId().equals(delegateRoleId)) {
			DepartmentModel dept = DepartmentCache.getModel(model.getDepartmentId());
			if (dept == null) {
				return false;
			}
			CompanyModel company = CompanyCache.getModel(dept.getCompanyId());
			if (company == null) {
				return false;
			}
			if (company.getId().equals(delegateCompanyId)) {
				return true;
			}

			return false;
		}
		/**
		 * 主身份与所选的不一致，开始判断兼职身份 <br>
		 * 1、角色一致 2、部门ID一致 3、公司ID 一致
		 **/
		List mapList = UserMapCache.getMapListOfUser(target);
		boolean flag = false;
		for (int i = 0; i < mapList.size(); i++) {
			UserMapModel mapModel = (UserMapModel) mapList.get(new Integer(i));
			if (mapModel == null) {
				continue;
			}
			DepartmentModel mapDept = DepartmentCache.getModel(mapModel.getDepartmentId());
			if (mapDept == null) {
				continue;
			}
			CompanyModel mapCompany = CompanyCache.getModel(mapDept.getCompanyId());
			if (mapCompany == null) {
				continue;
			}
			RoleModel rolemod = RoleCache.getModel(mapModel.getRoleId());
			if (rolemod == null) {
				continue;
			}
			if (mapDept.getId().equals(delegateDeptId) && mapCompany.getId().equals(delegateCompanyId)
					&& rolemod.getId().equals(delegateRoleId)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 公共条件过滤
	 * 
	 * @param commonQuery
	 * @param customCondition
	 *            自定义条件
	 */
	public static Query commonCustomConditionQuery(Query commonQuery, Map<String, ConditionModel> customCondition) {
		if (!UtilString.isEmpty(customCondition)) {
			boolean isOracle = AWSServerConf.isOracle();
			for (String keyword : customCondition.keySet()) { // 当compare出现<>、not in时需要构造数据库NULL值判定分支
				ConditionModel model = customCondition.get(keyword);
				String compare = model.getCompare();
				boolean notInOrNotEqualIsNeedNull = isOracle
						&& (compare.toLowerCase().matches("not\\sin") || compare.indexOf("<>") > -1);
				if ("date".equals(model.getType())) {
					commonQuery.addQuery(model.getFieldName() + " " + model.getCompare(),
							UtilDate.parseTsFromDateTime(model.getValue()));
				} else {
					if (model.getFieldName().equals("PROCESSGROUPID")) { // 根据流程分组过滤
						if (commonQuery instanceof TaskQueryAPI) {
							TaskQueryAPI query = (TaskQueryAPI) commonQuery;
							String val = model.getValue();
							if (val.contains(",")) { // Multiple Groups
								List<String> ids = new UtilString(val).split(",");
								query.processGroupIds(ids);
							} else {
								query.processGroupId(val);
							}
						}
						if (commonQuery instanceof HistoryTaskQueryAPI) {
							HistoryTaskQueryAPI query = (HistoryTaskQueryAPI) commonQuery;
							String val = model.getValue();
							if (val.contains(",")) { // Multiple Groups
								List<String> ids = new UtilString(val).split(",");
								query.processGroupIds(ids);
							} else {
								query.processGroupId(val);
							}
						}
					} else {
						if (notInOrNotEqualIsNeedNull) { // 因为ORACLE数据NULL值判定的特殊性，缺省的查询判定需要特殊处理
							if (compare.indexOf("in") > -1) {
								commonQuery.addQuery("(" + model.getFieldName() + " " + model.getCompare() + "('"
										+ model.getValue().replace("'", "''").replaceAll(",", "','") + "')  OR "
										+ model.getFieldName() + " IS NULL )", null);
							} else {
								commonQuery.addQuery("(" + model.getFieldName() + " " + model.getCompare() + " '"
										+ model.getValue().replace("'", "''") + "' OR " + model.getFieldName()
										+ " IS NULL )", null);

							}
							continue;
						}

						if ("%".equals(compare)) {
							commonQuery.addQuery(model.getFieldName() + " like ", "%" + model.getValue() + "%");
						} else if (compare.indexOf("in") > -1) {
							commonQuery.addQuery(model.getFieldName() + " " + model.getCompare() + "('"
									+ model.getValue().replace("'", "''").replaceAll(",", "','") + "')", null);
						} else {
							commonQuery.addQuery(model.getFieldName() + " " + model.getCompare(), model.getValue());
						}
					}
				}
			}
		}
		return commonQuery;
	}

	/**
	 * 按照标签类型注入WorkList中保存的查询条件
	 * 
	 * @param query
	 * @param boxType
	 *            待办/已办/通知
	 * @param begin
	 * @param end
	 */
	private void injectQuery(Query query, String boxType, Date begin, Date end) {
		Constructor constructor = null;
		Class[] parameterTypes = new Class[] {};
		Object workListInstance = null;

		try {
			constructor = ClassReflect.getConstructor("com.evvalio.bpms.client.worklist.dao.WorkList",
					parameterTypes);

			if (constructor != null) {
				Object[] paras = new Object[] {};
				workListInstance = constructor.newInstance(paras);
			}

			try { // 优先调用带起止时间参数的injectQuery，失败时回退到不带时间参数的版本
				if (constructor != null && workListInstance != null) {
					Method injectQuery = WorkList.class.getMethod("injectQuery", String.class, Query.class, String.class,
							Date.class, Date.class);
					injectQuery.invoke(workListInstance, "com.evvalio.apps.workbench", query, boxType, begin, end);
				}
			} catch (Exception e) {
				try {
					if (constructor != null && workListInstance != null) {
						Method injectQuery = WorkList.class.getMethod("injectQuery", String.class, Query.class, String.class);
						injectQuery.invoke(workListInstance, "com.evvalio.apps.workbench", query, boxType);
					}

				} catch (Exception e1) {
				}
			}

		} catch (Exception e) {
		}

	}

	/**
	 * 清理任务
	 * 
	 * @param me
	 * @param ids
	 * @param begin
	 * @param end
	 * @return
	 */
	public String removeTask(UserContext me, String ids, String title, String owner, Date begin, Date end) {
		ResponseObject response = ResponseObject.newOkResponse();
		int cnt = 0;
		List<String> list = new UtilString(ids.trim()).split(" ");
		List<Map<String, String>> notDeleteTaskList = new ArrayList<Map<String, String>>(); // 未删除任务

		Connection conn = null;
		try {
			conn = DBSql.open();
			for (String taskInstId : list) {
				TaskInstance taskInst = SDK.getTaskAPI().getInstanceById(taskInstId);
				if (taskInst != null) {
					String processInstId = taskInst.getProcessInstId();

					String parentProcessInstId = DBSql.getString("select PARENTPROCESSINSTID from WFC_PROCESS where ID='"
							+ processInstId + "'", "PARENTPROCESSINSTID");
					if (!UtilString.isEmpty(parentProcessInstId)) { // 如果该任务是子流程任务，将跳过
						Map<String, String> notDeleteTaskMap = new HashMap<String, String>();
						notDeleteTaskMap.put("taskTitle", taskInst.getTitle());
						notDeleteTaskMap.put("reason", "该任务是子流程任务，不允许删除");
						notDeleteTaskList.add(notDeleteTaskMap);

						continue;
					}

					if (SDK.getTaskAPI().deleteTask(taskInstId, me.getUID())) { // 删除任务成功后，判断删除流程实例还是终止流程
						long count = SDK.getHistoryTaskQueryAPI().processInstId(processInstId)
								.parentTaskInstId("00000000-0000-0000-0000-000000000000").count();// 流程实例中首层历史任务数

						if (count == 1) { // 仅有一个首层历史任务时删除流程实例
							ProcessRuntimeDaoFactory.createTaskInstance().removeTaskByProcessInstance(conn, processInstId);
							SDK.getProcessAPI().deleteById(processInstId, me.getUID());
						} else {
							SDK.getProcessAPI().terminateById(taskInst.getProcessInstId(), me.getUID());
						}

						cnt++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBSql.close(conn);
		}

		if (!notDeleteTaskList.isEmpty()) {
			StringBuilder warnMsg = new StringBuilder();
			for (Map<String, String> notDeleteTaskMap : notDeleteTaskList) {
				warnMsg.append("任务( <span style=\"color:red;\">").append(notDeleteTaskMap.get("taskTitle"))
						.append("</span> )未删除成功，原因：").append(notDeleteTaskMap.get("reason")).append("<br><br>");
			}

			response = ResponseObject.newWarnResponse();

			String wardMsgStr = warnMsg.substring(0, warnMsg.lastIndexOf("<br><br>"));
			if (notDeleteTaskList.size() == list.size()) {
				response.put("refresh", false); // 全部任务都未删除成功（或全部为子流程任务）
			} else {
				response.put("refresh", true); // 部分任务删除成功，刷新待办列表
				wardMsgStr += "<br><br>" + "其余任务删除成功";
			}
			response.msg(wardMsgStr);
		} else if (cnt == list.size()) {
			response.msg("删除成功");
		}

		response.put("noread", getNoreadTaskCount(me));
		response.put("noreadNotice", getNoreadNoticeCount(me));
		response.put("noreadNotice", getNoreadNoticeCount(me));
		response.put("extendsMenuCounts",getExtendMenuCount(me,null));
		response.put("total", getTaskTotalCount(me, title, owner, begin, end));

		return response.toString();
	}

	/**
	 * 删除EAI任务
	 * 
	 * @param me
	 * @param taskInstId
	 * @return
	 */
	public String deleteEAITask(UserContext me, String taskInstId

	) {
		ResponseObject response = ResponseObject.newOkResponse();
		SDK.getTaskAPI().completeEAITask(taskInstId);
		return response.toString();
	}

	/**
	 * EAI任务标记已阅读
	 * 
	 * @param me
	 * @param taskInstId
	 * @return
	 */
	public String tagReadEAITask(UserContext me, String taskInstId

	) {
		ResponseObject response = ResponseObject.newOkResponse();
		TaskInstance taskInstance = SDK.getTaskAPI().getTaskInstance(taskInstId);
		if (taskInstance != null && !taskInstance.isHistoryTask()) {

			SDK.getTaskAPI().completeEAITask(taskInstId);
		}

		return response.toString();
	}

	/**
	 * 获取委托任务列表
	 * 
	 * @param me
	 * @param start
	 * @param limit
	 * @return
	 */
	public String getDelegationList(UserContext me, int start, int limit) {
		JSONObject jo = new JSONObject();

		TasklistCompareUtil compareUtile = new TasklistCompareUtil();
		List<DelegationModel> list = SDK.getDelegationAPI().getListByApplicantUser(me.getUID());
		compareUtile.sortByDelegationCreateTimeDesc(list);
		List<DelegationModel> pageList = new ArrayList();
		int length = list.size();
		int end = (limit + start > length) ? length : (limit + start - 1);
		for (int i = start - 1; i < end; i++) {
			pageList.add(list.get(i));
		}

		jo.put("sumData", length);
		jo.put("noReadTaskCount", 0);
		jo.put("noReadNoticeCount", 0);

		SerializeFilter[] filter = new SerializeFilter[] { new DelegationJsonProcessor() };
		String jsonArrayStr = JSONArray.toJSONString(pageList, filter, new SerializerFeature[0]);
		JSONArray ja = JSON.parseArray(jsonArrayStr);
		ja.add(jo);
		return ja.toString();
	}

	/**
	 * 获取委托对象
	 * 
	 * @param delegationId
	 * @return
	 */
	public DelegationModel getDelegationById(String delegationId) {

		return SDK.getDelegationAPI().getModel(delegationId);
	}

	/**
	 * 获取委托对象JSON
	 * 
	 * @param delegationId
	 * @return
	 */
	public String getDelegationJsonById(String delegationId) {
		DelegationModel model = getDelegationById(delegationId);
		SerializeFilter[] filter = new SerializeFilter[] { new DelegationJsonProcessor() };
		JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(model, filter, new SerializerFeature[0]));

		// 组织身份展示信息
		String applicantuserIdentityText = "";
		String delegateuserIdentityText = "";
		if (jsonObject.containsKey("applicantCompanyId")) {
			String applicantCompanyId = jsonObject.getString("applicantCompanyId");
			String applicantDeptId = jsonObject.getString("applicantDeptId");
			String delegateCompanyId = jsonObject.getString("delegateCompanyId");
			String delegateDeptId = jsonObject.getString("delegateDeptId");
			String delegateRoleId = jsonObject.getString("delegateRoleId");
			String delegateUserId = model.getDelegateUser();
			if (delegateUserId.indexOf("<") > -1) {
				delegateUserId = delegateUserId.substring(0, delegateUserId.indexOf("<")); // 只取"<"之前的用户部分
			}
			UserModel delegateUser = UserCache.getModel(delegateUserId);

			CompanyModel dcompany = CompanyCache.getModel(delegateCompanyId);
			DepartmentModel ddept = DepartmentCache.getModel(delegateDeptId);
			RoleModel drole = RoleCache.getModel(delegateRoleId);

			if (dcompany == null || ddept == null || drole == null) { // 三个控制项中任意一项不存在，直接显示身份无效
				delegateuserIdentityText = "身份无效";
			} else {
				// 判断组织是否有效
				List mapList = UserMapCache.getMapListOfUser(delegateUserId);
				DepartmentModel delegateDept = DepartmentCache.getModel(delegateUser.getDepartmentId());
				CompanyModel delegateCompany = null;
				if (delegateDept != null) {
					delegateCompany = CompanyCache.getModel(delegateDept.getCompanyId());
				}
				boolean active = false;
				if (delegateCompany != null && (delegateCompanyId.equals(delegateCompany.getId()))
						&& (delegateDeptId.equals(delegateUser.getDepartmentId()))
						&& (delegateRoleId.equals(delegateUser.getRoleId()))) {
					active = true;
				} else {
					for (int i = 0; i < mapList.size(); i++) {
						UserMapModel mapModel = (UserMapModel) mapList.get(new Integer(i));
						if (mapModel == null) {
							continue;
						}
						DepartmentModel dept = DepartmentCache.getModel(mapModel.getDepartmentId());
						if (dept == null) {
							continue;
						}
						CompanyModel companyModel = CompanyCache.getModel(dept.getCompanyId());
						if (companyModel == null) {
							continue;
						}
						if ((companyModel.getId().equals(delegateCompanyId)) && (delegateDeptId.equals(dept.getId()))
								&& (mapModel.getRoleId().equals(delegateRoleId))) {
							active = true;
							break;
						}
					}
				}
				if (active) {
					delegateuserIdentityText = dcompany.getNameI18N() + "//" + ddept.getNameI18N() + "("
							+ drole.toName() + ")";
				} else {
					delegateuserIdentityText = "身份无效";
				}
			}

			if (applicantCompanyId != null) {
				CompanyModel acompany = CompanyCache.getModel(applicantCompanyId);
				if (acompany != null) {
					applicantuserIdentityText = acompany.getNameI18N();
				}
			}
			if (applicantDeptId != null) {
				DepartmentModel adept = DepartmentCache.getModel(applicantDeptId);
				if (adept != null) {
					applicantuserIdentityText += ("//" + adept.getNameI18N());
				}
			}

		}
		jsonObject.put("applicantuserIdentityText", applicantuserIdentityText);
		jsonObject.put("delegateuserIdentityText", delegateuserIdentityText);

		JSONArray ja = new JSONArray();
		ja.add(jsonObject);

		return ja.toString();
	}

	/**
	 * 修改任务委托
	 * 
	 * @param me
	 * @param delegationId
	 * @param userIds
	 * @param endTime
	 * @return
	 */
	public String updateDelegation(UserContext me, String delegationId, String userIds, Date endTime,
			String applicantuserIdentity, String delegateuserIdentity) {

		ResponseObject response = ResponseObject.newOkResponse();

		String applicantCompanyId = "";
		String applicantDeptId = "";
		String applicantRoleId = "";
		String delegateCompanyId = "";
		String delegateDeptId = "";
		String delegateRoleId = "";
		if (!UtilString.isEmpty(delegateuserIdentity)) {
			String[] deleArr = delegateuserIdentity.split("\\|");
			if (deleArr.length == 3) {
				delegateCompanyId = deleArr[0];
				delegateDeptId = deleArr[1];
				delegateRoleId = deleArr[2];
			}
		}
		if (!UtilString.isEmpty(applicantuserIdentity)) {
			String[] appArr = applicantuserIdentity.split("\\|");
			if (appArr.length == 3) {
				applicantCompanyId = appArr[0];
				applicantDeptId = appArr[1];
				applicantRoleId = appArr[2];
			}
		}

		DelegationModel delegationModel = SDK.getDelegationAPI().getModel(delegationId);
		String applicantUser = delegationModel.getApplicantUser();
		String delegateUser = delegationModel.getDelegateUser();
		String scopeType = delegationModel.getScopeType();
		Date beginTime = delegationModel.getBeginTime();
		
		SDK.getDelegationAPI().changeEndtime(delegationId, endTime);
		
		SDK.getDelegationAPI().changeDelegateUser(delegationId, userIds, applicantCompanyId, applicantDeptId,
				applicantRoleId, delegateCompanyId, delegateDeptId, delegateRoleId);

		String auditOp = "修改";

		JSONObject auditInfoJson = new JSONObject();
		auditInfoJson.put("applicantUser", applicantUser); // 委托人
		auditInfoJson.put("delegateUser", delegateUser); // 老代理人
		auditInfoJson.put("scopeType", scopeType); // 委托范围
		auditInfoJson.put("effectiveDate", beginTime); // 生效日期
		auditInfoJson.put("invalidDate", endTime); // 失效日期

		auditInfoJson.put("applicantIdentity", applicantuserIdentity);
		auditInfoJson.put("operate", auditOp); // 当前操作行为
		auditInfoJson.put("status", " ");
		auditInfoJson.put("operateDate", System.currentTimeMillis());

		String auditInfo = auditInfoJson.toJSONString();
		SDK.getLogAPI().audit("SYSTEM", "delegate_change_log", me.getUID(), auditOp, delegationModel.getId(), auditInfo,
				me.getClientIP(), Level.INFO);

		DelegationModel model = SDK.getDelegationAPI().getModel(delegationId);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String content = me.getUserName() + "修改了任务委托，您将可以在" + sf.format(model.getBeginTime()) + "——" + sf.format(endTime) + "期间接收"
				+ me.getUserName() + "未办理的任务，方便任务及时办理";
		DelegationNotification.notification(me, userIds, content);

		response.msg("修改成功");
		return response.toString();
	}

	/**
	 * 设置委托
	 * 
	 * @param me
	 * @param delegateuser
	 * @param delegateReason
	 * @param scopetype
	 * @param scopeArray
	 * @param beginTime
	 * @param endTime
	 * @return
	 */
	public String saveDelegation(UserContext me, String applicantuser, String delegateuser, String delegateReason,
			String scopetype, JSONArray scopeArray, Date beginTime, Date endTime, String applicantuserIdentity,
			String delegateuserIdentity) {

		ResponseObject response = ResponseObject.newOkResponse();

		List<DelegationScopeModel> scope = new ArrayList();
		for (int i = 0; i < scopeArray.size(); i++) {
			JSONObject obj = scopeArray.getJSONObject(i);
			DelegationScopeModel scopeModel = new DelegationScopeModel();
			scopeModel.setId(UUIDGener.getUUID());
			scopeModel.setResourceType(scopetype);
			scopeModel.setResourceId(UtilJson.optString(obj, "value"));
			scope.add(scopeModel);
		}

		DelegationModel delegationModel = new DelegationModel();
		delegationModel.setApplicantUser(applicantuser); // 申请人
		delegationModel.setDelegateUser(delegateuser); // 代理人
		delegationModel.setDelegateReason(delegateReason); // 委托原因
		delegationModel.setScope(scope);
		delegationModel.setScopeType(scopetype);
		delegationModel.setBeginTime(new Timestamp(beginTime.getTime()));
		delegationModel.setEndTime(new Timestamp(endTime.getTime()));
		delegationModel.setCreateTime(new Timestamp(new Date().getTime()));
		if (!UtilString.isEmpty(applicantuserIdentity)) {
			String[] applicantuserIdList = applicantuserIdentity.split("\\|");
			if (applicantuserIdList.length == 3) {
				delegationModel.setApplicantCompanyId(applicantuserIdList[0]); // 申请人
																				// 公司ID
				delegationModel.setApplicantDeptId(applicantuserIdList[1]); // 申请人 部门ID
				delegationModel.setApplicantRoleId(applicantuserIdList[2]); // 申请人 角色ID
			}

		}
		if (!UtilString.isEmpty(delegateuserIdentity)) {
			String[] delegateuserIdentityList = delegateuserIdentity.split("\\|");
			if (delegateuserIdentityList.length == 3) {
				delegationModel.setDelegateCompanyId(delegateuserIdentityList[0]); // 被委托人
																					// 公司ID
				delegationModel.setDelegateDeptId(delegateuserIdentityList[1]); // 被委托人
																				// 部门ID
				delegationModel.setDelegateRoleId(delegateuserIdentityList[2]); // 被委托人
																				// 角色ID
			}
		}

		String delegateuserIds = SDK.getORGAPI().getUserIds(delegateuser);
		if (delegateuserIds.length() == 0 || SDK.getORGAPI().validateUsers(delegateuserIds).length() > 0) { // 判断用户合法性
			response.err();
			response.msg("存在不合法的用户地址");
			return response.toString();
		} else {
			SDK.getDelegationAPI().create(delegationModel);

			String auditOp = "新建";

			JSONObject auditInfoJson = new JSONObject();
			auditInfoJson.put("applicantUser", applicantuser);
			auditInfoJson.put("applicantIdentity", applicantuserIdentity);
			auditInfoJson.put("delegateUser", delegateuser);
			auditInfoJson.put("scopeType", scopetype);
			auditInfoJson.put("effectiveDate", beginTime);
			auditInfoJson.put("invalidDate", endTime);

			auditInfoJson.put("operate", "新建"); // 当前操作行为
			auditInfoJson.put("status", " ");
			auditInfoJson.put("operateDate", System.currentTimeMillis());

			String auditInfo = auditInfoJson.toJSONString();
			SDK.getLogAPI().audit("SYSTEM", "delegate_change_log", me.getUID(), auditOp, delegationModel.getId(),
					auditInfo, me.getClientIP(), Level.INFO);

			String applicantuserName = UserCache.getModel(applicantuser).getUserName();
			String content = applicantuserName + "设置了任务委托，您将可以在" + UtilDate.datetimeFormat(beginTime) + "——"
					+ UtilDate.datetimeFormat(endTime) + "期间接收" + applicantuserName + "未办理的任务，方便任务及时办理";
			DelegationNotification.notification(me, delegateuserIds, content);

			response.msg("保存成功");
			return response.toString();
		}
	}

	/**
	 * 删除委托
	 * 
	 * @param me
	 * @param ids
	 * @return
	 */
	public String removeDelegation(UserContext me, String ids) {
		ResponseObject response = ResponseObject.newOkResponse();

		List<String> list = new UtilString(ids.trim()).split(" ");

		for (String id : list) {
			DelegationModel model = SDK.getDelegationAPI().getModel(id);
			String auditOp = "删除";

			JSONObject auditInfoJson = new JSONObject();
			auditInfoJson.put("applicantUser", model.getApplicantUser());
			auditInfoJson.put("delegateUser", model.getDelegateUser());
			auditInfoJson.put("scopeType", model.getScopeType());
			auditInfoJson.put("effectiveDate", model.getBeginTime());
			auditInfoJson.put("invalidDate", model.getEndTime());

			auditInfoJson.put("applicantIdentity", model.getApplicantCompanyId() + "|" + model.getApplicantDeptId() + "|"
					+ model.getApplicantRoleId());
			auditInfoJson.put("operate", "删除"); // 当前操作行为
			auditInfoJson.put("status", " ");
			auditInfoJson.put("operateDate", System.currentTimeMillis());

			String auditInfo = auditInfoJson.toJSONString();
			SDK.getLogAPI().audit("SYSTEM", "delegate_change_log", me.getUID(), auditOp, model.getId(), auditInfo,
					me.getClientIP(), Level.INFO);

			SDK.getDelegationAPI().remove(id);

			String content = me.getUserName() + "刪除了任务委托，您将不会接收其任务";
			DelegationNotification.notification(me, model.getDelegateUser(), content);

		}
		response.msg("删除成功");
		return response.toString();
	}

	/**
	 * EAI获取EAI任务的行为
	 * 
	 * @param taskList
	 * @return
	 */
	public Map<String, Map<String, Map<String, String>>> getEAITaskBehaviorMap(UserContext me,
			List<TaskInstance> taskList) {
		Map<String, List<EAITaskInstance>> eaiTaskInstanceMap = new HashMap<String, List<EAITaskInstance>>(); // [应用名称,eai任务集合]
		Map<String, Map<String, Map<String, String>>> eaiBehaviors = new HashMap<String, Map<String, Map<String, String>>>(); // [应用名称,任务操作项]
		Set<String> applicationNameSet = new HashSet<String>();
		for (TaskInstance task : taskList) {
			if (task.isEAITask()) {
				String applicationName = task.getExt1();
				applicationNameSet.add(applicationName);

				if (!eaiTaskInstanceMap.containsKey(applicationName)) {
					eaiTaskInstanceMap.put(applicationName, new ArrayList<EAITaskInstance>());
				}

				eaiTaskInstanceMap.get(applicationName).add(task.toEAITask());
			}
		}

		// 获取EAI任务的行为
		for (Iterator<String> iterator = applicationNameSet.iterator(); iterator.hasNext();) {
			String applicationName = iterator.next();
			List<EAITaskInstance> eaiTaskInstances = eaiTaskInstanceMap.get(applicationName);
			Map<String, Map<String, String>> eaiBehavior = EAIBehaviorProfileManager.callBehaviorClass(me,
					applicationName, eaiTaskInstances); // [任务名称,任务操作项]
			eaiBehaviors.put(applicationName, eaiBehavior);
		}

		return eaiBehaviors;
	}

	/**
	 * 获取任务操作
	 * 
	 * @param me
	 * @param task
	 * @return
	 */
	public Map<String, Map<String, String>> getEAITaskBehaviorByTaskInstId(UserContext me, TaskInstance task) {
		List<EAITaskInstance> taskList = new ArrayList<EAITaskInstance>();
		taskList.add(task.toEAITask());

		String applicationName = task.getExt1();

		// 获取EAI任务的行为
		return EAIBehaviorProfileManager.callBehaviorClass(me, applicationName,
				taskList);
	}

	/**
	 * 获得每个扩展待办菜单的未读或者待办任务数量，统一用统计数量<br>
	 * 输出信息{"menuID1":20,"menuID2":15}
	 * @param me
	 * @param unInclude 不需要统计的菜单ID，多个用逗号分隔
	 * @return
	 */
	public JSONObject getExtendMenuCount(UserContext me,String unInclude)
	{
		Map<String,Map<String, Object>> allCondition = new WorkbenchWeb().getExtensionAllCondition(me);
		JSONObject counts=new JSONObject();
		String bubbleCountingMethod = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
				"bubbleCountingMethod"); // 气泡计数方式0"未阅读"，1"全部待办"
		for(Map.Entry<String,Map<String, Object>> entrySet:allCondition.entrySet())
		{
			if(UtilString.isNotEmpty(unInclude) && (unInclude+",").indexOf(entrySet.getKey()+",")>-1)continue;
			Map<String, Object> node=entrySet.getValue();
			Long c=0l;
			if("todo".equals(node.get("extendType")))
			{
				if ("0".equals(bubbleCountingMethod)) { // 未阅读
					c=getNoreadTaskCount(me,(Map<String, ConditionModel>)node.get("condition"));
				} else { // 全部待办
					c=getTodoTaskCount(me,(Map<String, ConditionModel>)node.get("condition"));
				}
			}
			else if("notice".equals(node.get("extendType")))
			{
				c=getNoreadNoticeCount(me,(Map<String, ConditionModel>)node.get("condition"));
			}
			counts.put(entrySet.getKey(), c);
		}
		return counts;
	}
	/**
	 * 获取气泡代办未读任务数量
	 * 
	 * @param me
	 * @return
	 */
	public Long getNoreadTaskCount(UserContext me) {
		return getNoreadTaskCount(me, new WorkbenchWeb().getExtensionPanelCondition(null, "todo", me));
	}

	/**
	 * 获取所有待办任务数量数量
	 * 
	 * @param me
	 * @return
	 */
	public Long getTodoTaskCount(UserContext me) {
		return getTodoTaskCount(me, new WorkbenchWeb().getExtensionPanelCondition(null, "todo", me));
	}

	/**
	 * 获取所有待办任务数量数量
	 * 
	 * @param me
	 * @param customCondition
	 * @return
	 */
	public Long getTodoTaskCount(UserContext me, Map<String, ConditionModel> customCondition) {
		boolean showClaim = true; // 获取转办待领任务
		String claimString = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "todo-CLAIM-show");
		try {
			showClaim = Boolean.valueOf(claimString);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		TaskQueryAPI taskQueryAPI = SDK.getTaskQueryAPI().target(me.getUID()).userTaskOfWorking()
				.supportDelegateTask();

		if (!SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isAutoDeleteNoBoDataProcessInst", true)) {
			taskQueryAPI.addQuery("ISTRASH =", 0); // 忽略流程回收站
		}

		String mobile_notstart_processnodeids = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
				"mobile_notstart_processnodeids"); // 手机版不允许处理的事项ID
		String show_pc_only = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "show-pc-only"); // 只允许PC版显示的流程事项ID

		String notMobileProcessIds = "";
		if (!UtilString.isEmpty(show_pc_only)) {
			String[] pcArr = show_pc_only.split(",");
			for (String id : pcArr) {
				if (UtilString.isEmpty(notMobileProcessIds)) {
					notMobileProcessIds = "'" + id + "'";
				} else {
					notMobileProcessIds += ",'" + id + "'";
				}
			}
		}

		String specialFilterType = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
				"special-filter-type");
		String specialFilterProcessGroupIds = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
				"special-processGroupId");
		if (!UtilString.isNotEmpty(specialFilterProcessGroupIds) || UtilString.isEmpty(specialFilterType)
				|| specialFilterType.equals("0")) {

		} else if (specialFilterType.equals("1")) {
			List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
			if (processGroupIds != null && !processGroupIds.isEmpty()) {
				taskQueryAPI.processGroupIds(processGroupIds);
			}
		} else if (specialFilterType.equals("2")) {
			List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
			if (processGroupIds != null && !processGroupIds.isEmpty()) {
				taskQueryAPI.noneProcessGroupIds(processGroupIds);
			}
		}

		if (me.isMobileClient()) { // MOBILE 排除不允许处理的节点ID和PC Only的流程ID
			if (!UtilString.isEmpty(mobile_notstart_processnodeids)) {
				String[] arr = mobile_notstart_processnodeids.split(",");
				String inStr = "";
				for (String id : arr) {
					if (UtilString.isEmpty(inStr)) {
						inStr = "'" + id + "'";
					} else {
						inStr += ",'" + id + "'";
					}
				}
				taskQueryAPI.addQuery(" ACTIVITYDEFID NOT IN (" + inStr + ") ", null);
			}

			if (!UtilString.isEmpty(notMobileProcessIds)) {
				taskQueryAPI.addQuery(" PROCESSDEFVERID NOT IN (" + notMobileProcessIds + ") ", null);
			}
		}

		commonCustomConditionQuery(taskQueryAPI, customCondition); // 高级查询过滤

		if (showClaim) {
			taskQueryAPI = taskQueryAPI.supportClaimTask(me.getUID()); // 转办待领的任务
		}

		return execQuery(taskQueryAPI, new Callback<Long>() {
			@Override
			public Long doInConn(Query api, Connection c) {
				return api.connection(c).count();
			}
		});
	}

	/**
	 * 获取未读的待办任务数量
	 * 
	 * @param me
	 * @param customCondition
	 * @return
	 */
	public Long getNoreadTaskCount(UserContext me, Map<String, ConditionModel> customCondition) {
		boolean showClaim = true; // 获取转办待领任务
		String claimString = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "todo-CLAIM-show");
		try {
			showClaim = Boolean.valueOf(claimString);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		TaskQueryAPI taskQueryAPI = SDK.getTaskQueryAPI().target(me.getUID()).userTaskOfWorking()
				.supportDelegateTask().read(false);

		if (!SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isAutoDeleteNoBoDataProcessInst", true)) {
			taskQueryAPI.addQuery("ISTRASH =", 0); // 忽略流程回收站
		}

		String specialFilterType = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
				"special-filter-type");
		String specialFilterProcessGroupIds = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
				"special-processGroupId");
		if (!UtilString.isNotEmpty(specialFilterProcessGroupIds) || UtilString.isEmpty(specialFilterType)
				|| specialFilterType.equals("0")) {

		} else if (specialFilterType.equals("1")) {
			List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
			if (processGroupIds != null && !processGroupIds.isEmpty()) {
				taskQueryAPI.processGroupIds(processGroupIds);
			}
		} else if (specialFilterType.equals("2")) {
			List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
			if (processGroupIds != null && !processGroupIds.isEmpty()) {
				taskQueryAPI.noneProcessGroupIds(processGroupIds);
			}
		}

		commonCustomConditionQuery(taskQueryAPI, customCondition); // 高级查询过滤

		if (showClaim) {
			taskQueryAPI = taskQueryAPI.supportClaimTask(me.getUID()); // 转办待领的任务
		}

		
		return execQuery(taskQueryAPI, new Callback<Long>() {
			@Override
			public Long doInConn(Query api, Connection c) {
				return api.connection(c).count();
			}

		});
	}

	public Long getNoreadNoticeCount(UserContext me, Map<String, ConditionModel> customCondition) {
		TaskQueryAPI taskQueryAPI = SDK.getTaskQueryAPI().target(me.getUID()).userTaskOfNotification().read(false)
				.supportDelegateTask();
		String specialFilterType = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
				"special-filter-type");
		String specialFilterProcessGroupIds = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench",
				"special-processGroupId");
		if (!UtilString.isNotEmpty(specialFilterProcessGroupIds) || UtilString.isEmpty(specialFilterType)
				|| specialFilterType.equals("0")) {

		} else if (specialFilterType.equals("1")) {
			List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
			if (processGroupIds != null && !processGroupIds.isEmpty()) {
				taskQueryAPI.processGroupIds(processGroupIds);
			}
		} else if (specialFilterType.equals("2")) {
			List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
			if (processGroupIds != null && !processGroupIds.isEmpty()) {
				taskQueryAPI.noneProcessGroupIds(processGroupIds);
			}
		}

		commonCustomConditionQuery(taskQueryAPI, customCondition); // 高级查询过滤

		return execQuery(taskQueryAPI, new Callback<Long>() {

			@Override
			public Long doInConn(Query api, Connection conn) {
				return api.connection(conn).count();
			}

		});
	}

	private <T> T execQuery(Query q, Callback<T> cb) {
		RDSAPI rdsAPI = null;
		Connection c = null;

		String id = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "query.CC.RDS"); // 从应用参数获取RDS配置
		if (!UtilString.isEmpty(id)) {

			rdsAPI = SDK.getCCAPI().getRDSAPI(id);
			c = rdsAPI.open();
		} else {
			c = DBSql.open();
		}
		try {
			return cb.doInConn(q, c);
		} finally {
			if (rdsAPI != null) {
				rdsAPI.close(c);
			} else {
				DBSql.close(c);
			}

		}
	}

	/**
	 * 获取未阅读通知任务数量
	 * 
	 * @param me
	 * @return
	 */
	public Long getNoreadNoticeCount(UserContext me) {
		return getNoreadNoticeCount(me, new WorkbenchWeb().getExtensionPanelCondition(null, "notice", me));
	}

	/**
	 * 待办任务总数
	 * 
	 * @param me
	 * @param title
	 * @param owner
	 * @param begin
	 * @param end
	 * @return
	 */
	public Long getTaskTotalCount(UserContext me, String title, String owner, Date begin, Date end) {
		boolean showClaim = true; // 获取转办待领任务
		String claimString = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "todo-CLAIM-show");
		try {
			showClaim = Boolean.valueOf(claimString);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		TaskQueryAPI task = SDK.getTaskQueryAPI().target(me.getUID()).userTaskOfWorking();
		task = "".endsWith(title) ? task : task.titleLike("%" + title + "%");
		task = "".endsWith(owner) ? task : task.owner(owner);
		task = begin == null ? task : task.beginAfter(end).beginBefore(begin);

		if (showClaim) {
			task = task.supportClaimTask(me.getUID());
		}

		task = task.supportDelegateTask();

		return task.count();
	}

	/**
	 * 撤回任务
	 * 
	 * @param me
	 * @param taskInstId
	 * @param undoReason
	 * @return
	 * @throws AWSAPIException
	 */
	public TaskInstance undoTask(UserContext me, String taskInstId, String undoReason) throws AWSAPIException {
		TaskInstance taskInstance = null;

		taskInstance = SDK.getTaskAPI().undoTask(taskInstId, me.getUID(), undoReason);
		return taskInstance;
	}

	/**
	 * 催办
	 * 
	 * @param me
	 * @param processInstId
	 *            流程实例ID
	 * @param type
	 *            提醒类型
	 * @return
	 */
	public ResponseObject remindersTask(UserContext me, String processInstId, String type) {
		ResponseObject ro = ResponseObject
				.newOkResponse(I18nRes.findValue("com.evvalio.apps.workbench", "催办成功"));
		if ("email".equals(type)) {
			SDK.getProcessAPI().remindMailById(me.getUID(), processInstId);
		} else if ("sms".equals(type)) {

		}
		return ro;
	}

	/**
	 * 撤销流程
	 * 
	 * @param me
	 * @param processInstId
	 *            流程实例ID
	 * @param revocationReason
	 *            撤销原因
	 * @return
	 */
	public boolean revocationProcess(UserContext me, String processInstId, String revocationReason) {
		TaskInstance taskInstance = null;
		taskInstance = SDK.getProcessAPI().restartById(processInstId, revocationReason); // 重置流程

		if (taskInstance != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 分组排序
	 * 
	 * @param boxName
	 * @param groupName
	 * @param list
	 */
	public List sortListByGroupName(String boxName, String groupName, List list) {
		TasklistCompareUtil compareUtile = new TasklistCompareUtil();
		if (boxName.equals("todo") || boxName.equals("unreadNotice") || boxName.equals("notice")) {
			if (Workbench.GROUPBY_TYPE.equals(groupName)) {
				compareUtile.sortByTaskTypeAsc(list);
			} else if (Workbench.GROUPBY_CREATE_USER.equals(groupName)) {
				compareUtile.sortByTaskOwnerAsc(list);
			} else if (Workbench.GROUPBY_CREATE_USER_DEPT.equals(groupName)) {
				compareUtile.sortByTaskOwnerDeptAsc(list);
			} else if (Workbench.GROUPBY_PRIORITY.equals(groupName)) {
				compareUtile.sortByTaskPriorityDesc(list);
			} else if (Workbench.GROUPBY_IOBD.equals(groupName)) {
				compareUtile.sortByTaskIOBDAsc(list);
			} else if (Workbench.GROUPBY_IOS.equals(groupName)) {
				compareUtile.sortByTaskIOSAsc(list);
			} else if (Workbench.GROUPBY_IOR.equals(groupName)) {
				compareUtile.sortByTaskIORAsc(list);
			} else if (Workbench.GROUPBY_IOC.equals(groupName)) {
				compareUtile.sortByTaskIOCAsc(list);
			}
		} else if (boxName.equals("history")) {
			if (Workbench.GROUPBY_TYPE.equals(groupName)) {
				compareUtile.sortByHistoryTaskTypeAsc(list);
			} else if (Workbench.GROUPBY_CREATE_USER.equals(groupName)) {
				compareUtile.sortByHistoryTaskOwnerAsc(list);
			} else if (Workbench.GROUPBY_CREATE_USER_DEPT.equals(groupName)) {
				compareUtile.sortByHistoryTaskOwnerDeptAsc(list);
			} else if (Workbench.GROUPBY_PRIORITY.equals(groupName)) {
				compareUtile.sortByHistoryTaskPriorityAsc(list);
			} else if (Workbench.GROUPBY_PROCESS_INST_NAME.equals(groupName)) {
				compareUtile.sortByHistoryTaskTitleAsc(list);
			} else if (Workbench.GROUPBY_IOBD.equals(groupName)) {
				compareUtile.sortByHistoryIOBDDesc(list);
			} else if (Workbench.GROUPBY_IOS.equals(groupName)) {
				compareUtile.sortByHistoryIOSDesc(list);
			} else if (Workbench.GROUPBY_IOR.equals(groupName)) {
				compareUtile.sortByHistoryIORDesc(list);
			} else if (Workbench.GROUPBY_IOC.equals(groupName)) {
				compareUtile.sortByHistoryIOCDesc(list);
			}
		} else if (boxName.equals("track")) {
			if (Workbench.GROUPBY_TYPE.equals(groupName)) {
				compareUtile.sortByProcessTaskTypeAsc(list);
			} else if (Workbench.GROUPBY_STATE.equals(groupName)) {
				compareUtile.sortByProcessTaskStateAsc(list);
			} else if (Workbench.GROUPBY_IOBD.equals(groupName)) {
				compareUtile.sortByProcessIOBDDesc(list);
			} else if (Workbench.GROUPBY_IOS.equals(groupName)) {
				compareUtile.sortByProcessIOSDesc(list);
			} else if (Workbench.GROUPBY_IOR.equals(groupName)) {
				compareUtile.sortByProcessIORDesc(list);
			} else if (Workbench.GROUPBY_IOC.equals(groupName)) {
				compareUtile.sortByProcessIOCDesc(list);
			}
		}
		return list;
	}

	/**
	 * 获取box扩展配置列
	 * 
	 * @param confModel
	 * @param boxName
	 * @return 扩展列模型名称
	 */
	public String getExtColumn(WorkbenchConfModel confModel, String boxName) {
		if (confModel != null) {
			Map<Integer, Object> map = confModel.getOptionModels();
			for (Integer key : map.keySet()) {
				Object v = map.get(key);
				if (v instanceof TaskoptionModel) {
					TaskoptionModel model = (TaskoptionModel) v;
					if (model.getType().equals(boxName)) {
						return model.getExtColumn();
					}
				}
			}
		}

		return null;
	}

	/**
	 * 判断是否可以撤销
	 * 
	 * @param processInstance
	 * @param cancelTaskList
	 *            不允许撤销的节点ID
	 * @return
	 */
	public boolean canCancel(ProcessInstance processInstance, List<String> cancelTaskList) {
		boolean cancelFlag = true; // 是否可以取消流程
		List<HistoryTaskInstance> models = SDK.getHistoryTaskQueryAPI().processInstId(processInstance.getId()).list(); // 查找此流程历史任务实例
		for (HistoryTaskInstance hisTaskInstance : models) {
			ActivityModel activityModel = ProcessDefUtil.getActivityModel(hisTaskInstance.getProcessDefId(),
					hisTaskInstance.getActivityDefId());
			for (String cancelTask : cancelTaskList) {
				if (activityModel != null && activityModel.getId().equals(cancelTask)) {
					cancelFlag = false;
				}
			}
		}

		return cancelFlag;
	}

	/**
	 * 判断能否删除任务
	 * 
	 * @param processInstance
	 * @param taskInstance
	 * @return
	 */
	public boolean canRemove(ProcessInstance processInstance, TaskInstance taskInstance) {
		if (UtilString.isEmpty(processInstance)) {
			return false;
		}
		if (processInstance.getStartActivityId().equals(taskInstance.getActivityDefId())) {
			return true;
		}
		return WorkList.canRemove(taskInstance);
	}

	/**
	 * 获取责任人所在部门
	 *
	 * @param owner
	 *            责任人
	 * @return
	 */
	private String getOwnerDepartmentName(String owner) {
		UserModel userModel = UserCache.getModel(owner);
		String ownerDepartmentId = "";
		if (userModel != null) {
			ownerDepartmentId = userModel.getDepartmentId();
			DepartmentModel model = DepartmentCache.getModel(ownerDepartmentId);
			if (model != null) {
				return model.getName();
			}

		}

		return "";
	}

	/**
	 * 委托设置-获取所有可委托的流程
	 * 
	 * @param me
	 * @param onlyOneVersion
	 *            为true时仅返回每个流程的第一个版本
	 * @return
	 */
	public String getDelegationProcessData(UserContext me, boolean onlyOneVersion, String type) {
		ResponseObject responseObject = ResponseObject.newOkResponse();
		Iterator<ProcessDefinition> it = ProcessDefCache.getInstance()
				.iteratorSorted(new Comparator<ProcessDefinition>() {
					@Override
					public int compare(ProcessDefinition p1, ProcessDefinition p2) {
						int i = 0;
						AppContext a1 = AppsAPIManager.getInstance().getAppContext(p1.getAppId());
						AppContext a2 = AppsAPIManager.getInstance().getAppContext(p2.getAppId());
						Collator myCollator = Collator.getInstance(Locale.CHINA);
						i = myCollator.compare(a1.getName(), a2.getName());
						if (i == 0) {
							i = myCollator.compare(p1.getProcessGroupName(), p2.getProcessGroupName());
							if (i == 0) {
								i = myCollator.compare(p1.getName(), p2.getName());
								if (i == 0) {
									// 版本号由小到大排序
									Integer no1 = new Integer(p1.getVersionNo());
									Integer no2 = new Integer(p2.getVersionNo());
									i = no1.compareTo(no2);
								}
							}

						}
						return i;
					}
				});

		List<Map<String, Object>> li = new ArrayList<Map<String, Object>>();
		while (it.hasNext()) {
			ProcessDefinition p = it.next();
			if (SDK.getPlatformAPI().isSaaSModel()) {
				String appId = p.getAppId();
				if (!AMCAPIManager.isManagementApp(appId, me.getUID())
						&& !AMCAPIManager.isDevelopApp(appId, me.getUID())) {
					continue;
				}
			}
			if (p.getEngineType() == 1) {
				continue;
			}
			if (onlyOneVersion && p.getVersionNo() > 1) {
				continue;
			}
			if (!onlyOneVersion && p.getVersionStatus() == -1) {
				continue;
			}
			AppContext app = SDK.getAppAPI().getAppContext(p.getAppId());
			Map<String, Object> map = new HashMap<String, Object>();
			String processName = onlyOneVersion ? I18nRes.findValue(p.getAppId(), p.getName())
					: ProcessDefVersionUtil.getProcessNameOfVersion(me.getLanguage(), p);
			if (onlyOneVersion) {
				// 版本状态为-1或0时，取同一流程中版本状态为1或0的版本名称
				if (p.getVersionStatus() == -1
						|| p.getVersionStatus() == 0) {
					List<ProcessDefinition> pVersionList = ProcessDefCache.getInstance()
							.getListOfProcessVersion(p.getAppId(), p.getVersionId());
					Collections.sort(pVersionList, new Comparator<ProcessDefinition>() { // 按流程版本的版本状态排序，状态最高的排在最前面
								@Override
								public int compare(ProcessDefinition p1, ProcessDefinition p2) {
									return p2.getVersionStatus() - p1.getVersionStatus();
								}
							});
					for (ProcessDefinition p1 : pVersionList) {
						if (p1.getVersionStatus() == 1) {
							processName = p1.getNameI18N();
							break;
						}
						if (p1.getVersionStatus() == 0) {
							processName = p1.getNameI18N();
							break;
						}
					}
				}

			}

			map.put("name", processName);
			map.put("processGroupId", p.getProcessGroupId());
			map.put("processGroupName", I18nRes.findValue(p.getAppId(), p.getProcessGroupName()));
			map.put("processDefId", p.getId());
			map.put("appIcon", app.getIcon64Url(me));
			map.put("appIconFontCode", app.getIconFontCode());
			map.put("appIconFontColor", app.getIconFontColor());
			map.put("appName", I18nRes.findValue(AppsConst.APPS_ROOT, app.getName()));
			map.put("appId", app.getId());
			JSONArray taskList = new JSONArray();
			if ("all".equals(type)) {
				List<ActivityModel> taskModelList = p.getTaskList();
				Collections.sort(taskModelList, new Comparator<ActivityModel>() {
					@Override
					public int compare(ActivityModel o1, ActivityModel o2) {
						return o1.getNo() - o2.getNo();
					}

				});
				for (ActivityModel activityModel : taskModelList) {
					if (activityModel instanceof UserTaskModel) {
						JSONObject task = new JSONObject();
						task.put("taskDefId", activityModel.getId());
						task.put("taskDefName", activityModel.getNo() + "." + activityModel.getName());
						taskList.add(task);
					}
				}
			}
			map.put("taskList", taskList);
			li.add(map);
		}
		return responseObject.put("list", li).toString();
	}

	/**
	 * 获取所有可委托的流程
	 * 
	 * @param me
	 * @return
	 */
	public String getDelegationProcessData(UserContext me, String type) {
		return getDelegationProcessData(me, true, type);
	}

	/**
	 * 是否是短流程
	 * 
	 * @param processInst
	 * @return
	 */
	private boolean isShortProcess(ProcessInstance processInst) {
		ProcessDefinition processDefModel = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
		if (processDefModel != null) {
			List<ActivityModel> activityModels = processDefModel.getTaskList();
			for (ActivityModel activityModel : activityModels) {
				if (activityModel instanceof UserTaskModel) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	private interface Callback<T> {
		public T doInConn(Query q, Connection c);
	}

}
