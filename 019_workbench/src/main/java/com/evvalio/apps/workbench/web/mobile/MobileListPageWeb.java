/*
 * Builds the HTML for the mobile and H5 workbench pages: task lists for each list type, flat and
 * grouped start-process lists (plus a PC variant), the H5 home page with navigation tiles, app
 * tiles and banners, the delegation list and the batch-approval page. Each public page method
 * reads request values, gathers rows through Workbench, SDK APIs and the process-definition cache,
 * turns each row into an HTML fragment through a private builder, and passes the fragments in a
 * map to HtmlPageTemplate.merge with a named template. The PC and mobile grouped start pages share
 * commonGetGroupRule, which places startable processes into groups read from an app property. The
 * only instance state is the workbench configuration loaded in the constructor, whose page size is
 * sent to the templates as "limit".
 */
package com.evvalio.apps.workbench.web.mobile;

import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.apps.workbench.model.ConditionModel;
import com.evvalio.apps.workbench.model.WorkbenchConfModel;
import com.evvalio.apps.workbench.util.WorkbenchConfUtil;
import com.evvalio.apps.workbench.web.WorkbenchWeb;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.form.engine.FormEngineHelper;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.TaskQueryAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Inherits getContext() from ActionWeb; the row builders and start-list methods use it for the
 * current user's photo, UID and language, so an instance must run inside a request context.
 */
public class MobileListPageWeb extends ActionWeb {
	private WorkbenchConfUtil confUtil;
	private WorkbenchConfModel confModel;
	/**
	 * Page size from the workbench configuration. The list methods declare their own local limit
	 * from the request, which shadows this field, so queries use the request value while the
	 * template always gets confModel.getPage().
	 */
	private int limit;

	/**
	 * Loads the configuration once per instance, so every page built by one instance sees the same
	 * page size.
	 */
	public MobileListPageWeb() {
		confUtil = new WorkbenchConfUtil();
		confModel= confUtil.getWorkbenchConf();
		limit =  confModel.getPage();
	}

	/**
	 * Renders the classic mobile task list. The params map must hold listType, start and limit;
	 * start and limit go through Integer.valueOf, so they must be decimal text. Title, owner,
	 * begin, end and displayNav are optional. The rows come from getListData as a plain HTML
	 * fragment, and the template receives that fragment with paging, navigation and title values.
	 */
	public String getList(Map<String, Object> params) {
		ResponseObject.newOkResponse();
		// 任务列表（待办、草稿、已办、待阅、已阅、我发起的）
		String listType = params.get("listType").toString();
		String sid = (String) params.get("sid");
		UserContext.fromSessionId(sid);
		int start = Integer.valueOf(params.get("start").toString());
		int limit = Integer.valueOf(params.get("limit").toString());
		String title   =params.get("title") ==null?""  :params.get("title").toString();
		String owner   =params.get("owner") ==null?""  :params.get("owner").toString();
		// A missing or empty begin gives no lower bound. Otherwise the date-only text gets "
		// 00:00:00" appended so the filter starts at the beginning of that day. The empty-string
		// test also passes for null, and the null test that follows stops toString being called on
		// a missing value.
		Date beginTime = !"".equals(params.get("begin")) && params.get("begin") != null ? UtilDate.parseDatetime(params.get("begin").toString() + " 00:00:00") : null;
		String dateEnd = params.get("end") ==null?""  :params.get("end").toString();
		// The replace call returns dateEnd with " 23:59:59" appended, so the whole end day falls
		// inside the range. A missing end becomes "" and then null, meaning no upper bound.
		Date endTime = "".equals(dateEnd) ? null : UtilDate.parseDatetime(dateEnd.replace(dateEnd, dateEnd + " 23:59:59"));
		// Navigation is shown only when displayNav is absent or exactly "show". Any other value
		// sets displayNav false and adds the inline style that hides the bar.
		String displayNav = params.get("displayNav")==null ? "show" : params.get("displayNav").toString();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// isAjax is false here, so getListData returns only the concatenated list items and not a
		// JSON response.
		macroLibraries.put("list", getListData(listType, sid, title, owner, beginTime, endTime, start, limit, false));
		macroLibraries.put("limit", confModel.getPage());
		macroLibraries.put("listType", listType);
		macroLibraries.put("sid", sid);
		macroLibraries.put("displayNav", displayNav.equals("show"));
		macroLibraries.put("displayNavStyle", displayNav.equals("show")?"":"display:none;");
		String pageTitle = I18nRes.findValue("com.evvalio.apps.workbench","我的待办");
		if ("draft".equals(listType)) {
		    pageTitle = I18nRes.findValue("com.evvalio.apps.workbench","草稿箱");
		} else if ("history".equals(listType)) {
		    pageTitle = I18nRes.findValue("com.evvalio.apps.workbench","我的已办"); 
		} else if ("track".equals(listType)) {
		    pageTitle = I18nRes.findValue("com.evvalio.apps.workbench","我发起的"); 
		} else if ("unreadNotice".equals(listType)) {
		    pageTitle = I18nRes.findValue("com.evvalio.apps.workbench","待阅任务");
		} else if ("notice".equals(listType)) {
		    pageTitle = I18nRes.findValue("com.evvalio.apps.workbench","已阅任务");
		}
		macroLibraries.put("pageTitle", pageTitle);
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.mobile.list.htm",macroLibraries);
	}
	/**
	 * h5列表页面
	 * @param params
	 * @return
	 */
	public String getMobileH5List(Map<String, Object> params) {
		// H5 variant of getList. On top of the same parameters it reads PCmenuID and turns it into
		// extension-panel conditions for this user and list type. Those conditions are passed into
		// the row query, and the ID is sent back to the template. The result is merged with the H5
		// list template.
		ResponseObject.newOkResponse();
		// 任务列表（待办、草稿、已办、待阅、已阅、我发起的）
		String listType = params.get("listType").toString();
		String sid = (String) params.get("sid");
		UserContext me = UserContext.fromSessionId(sid);
		int start = Integer.valueOf(params.get("start").toString());
		int limit = Integer.valueOf(params.get("limit").toString());
		String PCmenuID= params.get("PCmenuID") ==null ?"":params.get("PCmenuID").toString();
		String title  = params.get("title") ==null?""  :params.get("title").toString();
		String owner  = params.get("owner") ==null?""  :params.get("owner").toString();
		Date beginTime = !"".equals(params.get("begin")) && params.get("begin") != null ? UtilDate.parseDatetime(params.get("begin").toString() + " 00:00:00") : null;
		String dateEnd = params.get("end") ==null?""  :params.get("end").toString();
		Date endTime = "".equals(dateEnd) ? null : UtilDate.parseDatetime(dateEnd.replace(dateEnd, dateEnd + " 23:59:59"));
		String displayNav = params.get("displayNav")==null ? "show" : params.get("displayNav").toString();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		
		// 扩展面板条件处理
		Map<String,ConditionModel> customCondition = getExtensionPanelCondition(PCmenuID, listType,me);
		String h5ListDataStr = getH5ListData(listType, sid, title, owner, beginTime, endTime, start, limit, false,customCondition);
		// An empty fragment means no row was rendered, because each row builder always emits at
		// least a list item. That is reported to the template as isNullData.
		if(UtilString.isEmpty(h5ListDataStr)){
			macroLibraries.put("isNullData", true);
		}else{
			macroLibraries.put("isNullData", false);
		}
		macroLibraries.put("list", h5ListDataStr);
		macroLibraries.put("limit", confModel.getPage());
		macroLibraries.put("listType", listType);
		macroLibraries.put("sid", sid);
		macroLibraries.put("displayNav", displayNav.equals("show"));
		macroLibraries.put("displayNavStyle", displayNav.equals("show")?"":"display:none;");
		String pageTitle = I18nRes.findValue("com.evvalio.apps.workbench","我的待办");
		if ("draft".equals(listType)) {
		    pageTitle = I18nRes.findValue("com.evvalio.apps.workbench","草稿箱");
		} else if ("history".equals(listType)) {
		    pageTitle = I18nRes.findValue("com.evvalio.apps.workbench","我的已办");
		} else if ("track".equals(listType)) {
		    pageTitle = I18nRes.findValue("com.evvalio.apps.workbench","我发起的"); 
		} else if ("unreadNotice".equals(listType)) {
		    pageTitle = I18nRes.findValue("com.evvalio.apps.workbench","待阅任务");
		} else if ("notice".equals(listType)) {
		    pageTitle = I18nRes.findValue("com.evvalio.apps.workbench","已阅任务");
		}
		macroLibraries.put("pageTitle", pageTitle);
		macroLibraries.put("PCmenuID", PCmenuID);
		
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.mobile.h5.list.htm",macroLibraries);
	}

	/**
	 * 对应类型任务页面列表展示
	 * 
	 * @param listType
	 *            列表类型
	 * @param sid
	 *            Session ID
	 * @param title
	 *            列表标题
	 * @param owner
	 *            任务发起人
	 * @param begin
	 *            开始日期
	 * @param end
	 *            结束日期
	 * @param start
	 *            列表起始页
	 * @param limit
	 *            列表每一页显示条数
	 * @param isAjax
	 *            是否异步加载
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String getListData(String listType, String sid, String title, String owner, Date begin, Date end, int start, int limit, boolean isAjax) {
	    Workbench workbench = new Workbench();
	    ResponseObject responseObject = ResponseObject.newOkResponse();
	    if (listType.equals("history")) {
	        responseObject = workbench.getListData("history", sid, title, owner, begin, end, start, limit);
	    } else if (listType.equals("notice")) {
            responseObject = workbench.getListData("notice", sid, title, owner, begin, end, start, limit);
        } else if (listType.equals("unreadNotice")) {
            responseObject = workbench.getListData("unreadNotice", sid, title, owner, begin, end, start, limit);
        } else if (listType.equals("todo")) {
	        responseObject = workbench.getListData("todo", sid, title, owner, begin, end, start, limit);
	    } else if (listType.equals("draft")) {
            responseObject = workbench.getListData("draft", sid, title, owner, begin, end, start, limit);
        } else if (listType.equals("track")) {
            responseObject = workbench.getListData("track", sid, title, owner, begin, end, start, limit);
        }
	    // Serialising and re-parsing taskList turns each row into a fastjson JSONObject, whatever
	    // object type Workbench stored in the response, so the builders below can read fields by
	    // key.
	    JSONArray taskList = JSON.parseArray(JSON.toJSONString(responseObject.get("taskList")));
	    int size = taskList.size();
		StringBuilder taskDiv = new StringBuilder();
		for (int i = 0; i < size; i++) {
			JSONObject task = taskList.getJSONObject(i);
			// Track rows describe processes the user started and use the process-track builder.
			// Every other type uses the task-row builder.
			if(listType.equals("track")){
				taskDiv.append(getProcessTrackDIVHtml(task));
			}else{
				taskDiv.append(getTaskDIVHtml(task));
			}
		}
		if (isAjax) {
			responseObject.put("taskListHtml", taskDiv.toString());
			return responseObject.toString();
		} else {
			return  taskDiv.toString();
		}
	}
	/**
	 * 对应类型任务页面列表展示
	 * 
	 * @param listType
	 *            列表类型
	 * @param sid
	 *            Session ID
	 * @param title
	 *            列表标题
	 * @param owner
	 *            任务发起人
	 * @param begin
	 *            开始日期
	 * @param end
	 *            结束日期
	 * @param start
	 *            列表起始页
	 * @param limit
	 *            列表每一页显示条数
	 * @param isAjax
	 *            是否异步加载
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String getH5ListData(String listType, String sid, String title, String owner, Date begin, Date end, int start, int limit, boolean isAjax,Map<String,ConditionModel> conditionMap) {
	    // Same dispatch and rendering as getListData, with two differences: it calls the Workbench
	    // overload that also takes the extension-panel condition map, and it renders rows with the
	    // H5 builders, which add process-instance IDs, status labels and batch flags.
	    Workbench workbench = new Workbench();
	    ResponseObject responseObject = ResponseObject.newOkResponse();
	    if (listType.equals("history")) {
	        responseObject = workbench.getListData("history", sid, title, owner, begin, end, start, limit,conditionMap);
	    } else if (listType.equals("notice")) {
            responseObject = workbench.getListData("notice", sid, title, owner, begin, end, start, limit,conditionMap);
        } else if (listType.equals("unreadNotice")) {
            responseObject = workbench.getListData("unreadNotice", sid, title, owner, begin, end, start, limit,conditionMap);
        } else if (listType.equals("todo")) {
	        responseObject = workbench.getListData("todo", sid, title, owner, begin, end, start, limit,conditionMap);
	    } else if (listType.equals("draft")) {
            responseObject = workbench.getListData("draft", sid, title, owner, begin, end, start, limit,conditionMap);
        } else if (listType.equals("track")) {
            responseObject = workbench.getListData("track", sid, title, owner, begin, end, start, limit,conditionMap);
        }
	    JSONArray taskList = JSON.parseArray(JSON.toJSONString(responseObject.get("taskList")));
	    int size = taskList.size();
		StringBuilder taskDiv = new StringBuilder();
		for (int i = 0; i < size; i++) {
			JSONObject task = taskList.getJSONObject(i);
			if(listType.equals("track")){
				taskDiv.append(getH5ProcessTrackDIVHtml(task));
			}else{
				taskDiv.append(getH5TaskDIVHtml(task));
			}
		}
		if (isAjax) {
			responseObject.put("taskListHtml", taskDiv.toString());
			return responseObject.toString();
		} else {
			return  taskDiv.toString();
		}
	}
	
    @SuppressWarnings("unchecked")
    public JSONArray commonGetGroupRule(String sid, String startType) {
        JSONArray groupRule = new JSONArray();
        JSONArray processDefList = new Workbench().getMobileStartList(sid, startType);
        String sortsDatasStr = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "mobile_processCenter_sortRule");
        int size = processDefList == null ? 0 : processDefList.size();
        if (size > 0) {
            // 排序
            Comparator c = Collator.getInstance(Locale.CHINA);
            Collections.sort(processDefList, new Comparator<Object>() {
                public int compare(Object o1, Object o2) {
                    JSONObject a = (JSONObject) o1;
                    JSONObject b = (JSONObject) o2;
                    return c.compare(a.getString("processVersionName"), b.getString("processVersionName"));
                }
            });
            JSONObject sortsDatas = null;
            // The property can hold either an object whose "groups" array is the rule, or the
            // array itself; a leading "{" picks between the two. An object without "groups" yields
            // null, which the next check turns into an empty rule, so every process lands in the
            // extra group.
            if (!UtilString.isEmpty(sortsDatasStr)) {
                if (sortsDatasStr.startsWith("{")) {
                    sortsDatas = JSON.parseObject(sortsDatasStr);
                    groupRule = sortsDatas.getJSONArray("groups");
                } else {
                    groupRule = JSONArray.parseArray(sortsDatasStr);
                }
            }

            if (groupRule == null) {
                groupRule = new JSONArray();
            }

            JSONArray groupOther = new JSONArray();
            boolean hasSort = false;
            int size_k = processDefList.size();
            for (int k = 0; k < size_k; k++) {
                JSONObject processDef = processDefList.getJSONObject(k);
                boolean isSort = false;
                int size_i = groupRule.size();
                for (int i = 0; i < size_i; i++) {
                    boolean hasProcess = false;
                    JSONObject group = groupRule.getJSONObject(i);
                    // Copies groupName into title, so both rule formats expose the same title key
                    // to the page builders. The copy is repeated each time a group is visited,
                    // which leaves the value the same.
                    if(group != null && group.containsKey("groupName")){
                    	group.put("title", group.getString("groupName"));
                    }
                    JSONArray datas = group.getJSONArray("datas");
                    if (datas != null) {
                        int size_j = datas.size();
                        for (int j = 0; j < size_j; j++) {
                            JSONObject data = datas.getJSONObject(j);
                            String pdfId = "";
                            // Entries with a "value" key use the older rule format and take the
                            // version ID from it. All other entries are read through processDefId.
                            if(data.containsKey("value")){//兼容旧版
                                pdfId = UtilJson.optString(data, "value");
                            } else{
                                pdfId = data.getString("processDefId");//现版本规则统一处理
                            }
                            
                            // A match appends the process under the entry's "task" array, creating
                            // the array on first use, and marks the group hasProcess. The two
                            // breaks stop at the first matching entry, so a process named in
                            // several groups appears only in the first one.
                            if(processDef.getString("versionId").equals(pdfId)) {
                                if(data.containsKey("task")){
                                    data.getJSONArray("task").add(processDef);
                                }else{
                                    JSONArray processDefs = new JSONArray();
                                    processDefs.add(processDef);
                                    data.put("task", processDefs);
                                }
                                hasSort = true;
                                isSort = true;
                                hasProcess = true;
                                group.put("hasProcess", hasProcess);
                                break;
                            }
                        }
                    }
                    if (isSort) {
                        break;
                    }
                }
                // An unmatched process gets its own data entry holding a one-element task array
                // and an empty icon. The extra group therefore lists one entry per unmatched
                // process, and the empty icon falls back to the default image when rendered.
                if (!isSort) {
                    processDef.getString("groupId");
                    JSONObject data = new JSONObject();
                    if(data.containsKey("task")){
                        data.getJSONArray("task").add(processDef);
                    }else{
                        JSONArray processDefs = new JSONArray();
                        processDefs.add(processDef);
                        data.put("task", processDefs);
                    }
                    data.put("icon", "");
                    
                    groupOther.add(data);
                }
            }
            // The extra group is titled with the key 其他 when at least one process matched a rule
            // entry, and with the key 全部 when none did. For example, with 10 startable processes
            // of which 3 matched, the extra group holds the other 7 under 其他; with no rule at all,
            // it holds all 10 under 全部. Setting hasProcess makes the page builders render it.
            if (groupOther.size() > 0) {
                JSONObject group = new JSONObject();
                group.put("hasProcess", true);
                group.put("title", hasSort?I18nRes.findValue("com.evvalio.apps.workbench","其他"):I18nRes.findValue("com.evvalio.apps.workbench","全部"));
                group.put("datas", groupOther);
                groupRule.add(group);
            }
        }
        return groupRule;
    }

    /**
     * 返回流程的相关信息列表(流程中心)
     * @param pd 流程定义
     * @return
     */
    private List<ProcessDefinition> getProcessDefListCommon(ProcessDefinition pd){
        boolean isSuperMaster = GradeSecurityUtil.isSuperMaster(getContext().getUID())||GradeSecurityUtil.isSystemMaster(getContext().getUID());
        boolean isDEV = Quota.getEnvType().equals("DEV");
        boolean displayDesignVersionProcess=  SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "displayDesignVersionProcess",true);
        String appId = pd.getAppId();
        List<ProcessDefinition> processVersionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, pd.getVersionId());
        //任务状态和版本进行排序
        Collections.sort(processVersionList,new Comparator<ProcessDefinition>() {
             public int compare(ProcessDefinition o1, ProcessDefinition o2) {
                Collator collator = Collator.getInstance(Locale.CHINA);
                int i = collator.compare(o1.getName(), o2.getName());                
                // With design versions hidden, equal names are ordered by version status:
                // ascending in DEV and descending elsewhere, then by version number from high to
                // low. For example, two versions with the same name and statuses 0 and 1 put
                // status 0 first in DEV and status 1 first elsewhere.
                if(displayDesignVersionProcess==false) {
                    if(i == 0){
                        if(isDEV) {
                            i= o1.getVersionStatus() - o2.getVersionStatus(); //按照顺序排列,设计优先
                        }else {
                            i= o2.getVersionStatus() - o1.getVersionStatus(); //按照逆序排列,运行优先
                        }
                        if(i == 0){
                            i= o2.getVersionNo() - o1.getVersionNo();
                        }
                    }
                }else {
                    // When design versions are displayed, this replaces the name comparison, so
                    // the list is ordered only by version number from high to low.
                    i=Integer.compare(o2.getVersionNo(), o1.getVersionNo()); 
                }
                return i;
             }
        });        
        List<ProcessDefinition> newProcessVersionList = new ArrayList<ProcessDefinition>();
        for(ProcessDefinition processDef : processVersionList){
            //判断版本状态及发起权限
            if((isDEV || displayDesignVersionProcess || processDef.getVersionStatus()==1)
                && (isSuperMaster||SDK.getPermAPI().havingStartProcessPermission(getContext().getUID(), processDef.getVersionId())||ProcessDefUtil.isProcessDefAdminitrator(processDef, getContext().getUID()))){
                //判断是否安装了处理状态模块
                String tplId = processDef.getTplSource();
                // The template-state check runs only when the version has a template source and
                // the add-on app is active. A failed call, or any result other than the string
                // "false", keeps the version.
                if (!UtilString.isEmpty(tplId) && SDK.getAppAPI().isActive("com.evvalio.apps.addons.processdeftpl")) {
                    String aslp = "aslp://com.evvalio.apps.addons.processdeftpl/tplState";
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("processDefId", tplId);
                    ResponseObject responseObject = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.processdeftpl"), aslp, params);
                    if (responseObject.isOk()) {
                        Object state=responseObject.get("result");
                        if ("false".equals(state)) {
                                continue;
                        }
                    }
                }
                if(processDef.getVersionStatus()!=-1)
                            newProcessVersionList.add(processDef);
            }
        }
        return newProcessVersionList;
    }
    
    /**
     * Builds the PC start-process page from the "pc" grouping rule. Only groups marked hasProcess
     * are shown, and within them only processes the cache can resolve by processDefId, which are
     * also the only ones counted in itemNum. With isShowByDialog "true", each process becomes a
     * JSON item in allProcessArr for a dialog. Otherwise each becomes a list item whose click
     * calls createProcessFun. The group headers and list wrappers are emitted in both modes.
     */
    public String getPcStartListPage(String sid, String isShowByDialog) {
        JSONArray groupRule = commonGetGroupRule(sid,"pc");
        boolean isDEV = Quota.getEnvType().equals("DEV");
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        boolean isShowByDialogFlag = false;
        if("true".equals(isShowByDialog)) {//为true时以弹出窗口显示发起流程列表
            isShowByDialogFlag = true;
        }
        StringBuilder taskDiv = new StringBuilder();
        int size = groupRule.size();
        JSONArray allProcessArr = new JSONArray();
        if (size > 0) {
            boolean isFirst=true;
            int size_i = groupRule.size();
            for (int i = 0; i < size_i; i++) {
                JSONObject group = groupRule.getJSONObject(i);
                if (group.getBooleanValue("hasProcess")) {
                    String title = UtilJson.optString(group, "title");
                    // A group whose displayType is "close" starts collapsed: its list gets
                    // display:none and the header shows the open icon in place of the close icon.
                    String displayImg="<img src='../apps/com.evvalio.apps.workbench/img/close_16.png' class='open_list up'>";
                    String displayType=UtilJson.optString(group, "displayType");//是否关闭列表展示
                    String displayStyle="";
                    if("close".equals(displayType)) {
                        displayImg="<img src='../apps/com.evvalio.apps.workbench/img/open_16.png' class='open_list down'>";
                        displayStyle="display:none";
                    }
                    JSONArray datas = group.getJSONArray("datas");
                    StringBuilder itemUlHtm = new StringBuilder();
                    itemUlHtm.append("<ul class=\"mui-table-view mui-table-view-chevron\" style='"+displayStyle+"'>");
                    int itemNum= 0;
                    JSONObject groupObj=new JSONObject();
                    // The dialog data carries the title translated for the current user's
                    // language, while the HTML header below shows the raw title from the rule.
                    groupObj.put("title",I18nRes.findValue("com.evvalio.apps.workbench", this.getContext().getLanguage(),title) );
                    groupObj.put("displayType", displayType);
                    JSONArray itemArr = new JSONArray();
                    int size_j = datas.size();
                    for (int j = 0; j < size_j; j++) {
                        JSONObject data = datas.getJSONObject(j);
                        if(data.containsKey("task")){
                            JSONArray processDefs = data.getJSONArray("task");
                            int size_m = processDefs.size();
                            for (int m = 0; m < size_m; m++) {
                                JSONObject processDefData = processDefs.getJSONObject(m);
                                String icon = UtilJson.optString(data, "icon");
                                // A data entry with no icon falls back to the default process
                                // image. The result is written back onto the entry, so later
                                // processes in the same entry reuse it.
                                icon = UtilString.isEmpty(icon) ? "../commons/img/model/biz/process64_hui.png" : icon;
                                data.put("icon", icon);
                                String groupId = processDefData.getString("groupId");
                                String processDefId = processDefData.getString("processDefId");
                                ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);
                                if (processDef != null) {
                                    itemNum++; 
                                    String nameI18N = processDef.getNameI18N();
                                    String processNameOfVersion = nameI18N;
                                    String versionStatus = "";
                                    // Only DEV labels running versions. Elsewhere, running
                                    // versions get no label and only design versions (status 0)
                                    // are marked. With a label, the name gains a small grey
                                    // suffix; for example version 3 in design reads as the name
                                    // followed by "(v3.0 design-label)". Without a label, the
                                    // plain localized name is used.
                                    if(isDEV){
                                         versionStatus = processDef.getVersionStatus() == 0 ? I18nRes.findValue("_bpm.portal","设计") : I18nRes.findValue("_bpm.portal","运行");
                                    }else {
                                        versionStatus = processDef.getVersionStatus() == 0 ? I18nRes.findValue("_bpm.portal","设计") : "";
                                    }
                                    processNameOfVersion = "".equals(versionStatus) ? processNameOfVersion : nameI18N+ "&nbsp;&nbsp;<span style='display:inline;color:#999;font-size:10px;'>(v"+processDef.getVersionNo()+".0&nbsp;"+versionStatus+")</span>";
                                    if(isShowByDialogFlag) {
                                        JSONObject itemObj=new JSONObject();
                                        itemObj.put("processNameOfVersion", processNameOfVersion);
                                        itemObj.put("groupId", groupId);
                                        itemObj.put("icon", icon);
                                        itemObj.put("processDefId", processDef.getId());
                                        itemObj.put("openTaskType", processDef.getTaskOpenType());
                                        itemObj.put("procName", processDef.getNameI18N()+processDef.getVersionNo());
                                        itemArr.add(itemObj);
                                    }else {
                                        itemUlHtm.append("<li procName='"+nameI18N+processDef.getVersionNo()+"' onclick='createProcessFun(\""+groupId+"\",\""+processDef.getId()+"\",\""+processDef.getTaskOpenType()+"\");return false;' ><span class='procimg' style='background:url("+icon+") no-repeat;'></span><span>").append(processNameOfVersion).append("</span><img src='../commons/img/forward_16.png' class=\"goimg\"></li>");
                                    }
                                }
                            }    
                        }                           
                    }
                    groupObj.put("datas", itemArr);
                    groupObj.put("itemNum", itemNum);
                    // Only the first group actually rendered gets the extra "first" class, because
                    // groups skipped for lacking processes do not clear isFirst.
                    taskDiv.append("<div class=\"groupNode").append(isFirst ? " first" : "").append("\">");
                    taskDiv.append("<div class=\"groupTitle\">").append("<span class='title'><span>"+title+"</span>").append("<span class='sernum' style='display:none;'></span><span class='itemnum'>（"+itemNum+"）</span></span>").append(displayImg).append("</div>");
                    taskDiv.append(itemUlHtm);
                    taskDiv.append("</ul></div>");
                    isFirst=false;
                    allProcessArr.add(groupObj);
                }              
            }
        }
        macroLibraries.put("isShowByDialog", isShowByDialogFlag);
        macroLibraries.put("allProcessArr", allProcessArr);
        macroLibraries.put("taskListHtml", taskDiv.toString());
        macroLibraries.put("sid", sid);
        return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.createprocess.htm",macroLibraries);
    }
    /**
     * 获取发起流程的页面
     * 
     * @param sid
     *            Session Id
     * @return
     */
    public String getMobileStartListPage(String sid,String displayNav) {
        JSONArray taskList = new Workbench().getMobileStartList(sid, "mobile");
        StringBuilder taskDiv = new StringBuilder();
        int size = taskList == null ? 0 : taskList.size();
        for (int i = 0; i < size; i++) {
            JSONObject task = taskList.getJSONObject(i);
            taskDiv.append(getStartTaskDIVHtml(task));
        }
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("taskListHtml", taskDiv.toString());
        macroLibraries.put("sid", sid);
        String pageTitle = I18nRes.findValue("com.evvalio.apps.workbench",I18nRes.findValue("_bpm.portal","发起流程"));
        macroLibraries.put("pageTitle", pageTitle);
        macroLibraries.put("listType", "start");
        macroLibraries.put("displayNav", displayNav.equals("show"));
        macroLibraries.put("displayNavStyle", displayNav.equals("show")?"":"display:none;");
        return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.mobile.startlist.htm",macroLibraries);
    }
    
    /**
     * 获取发起流程分组页面
     * 
     * @param sid
     *            Session Id
     * @return
     */
    public String getMobileStartGroupListPage(String sid,String displayNav) {
        // Mobile counterpart of the PC grouped page. Groups, collapse state, cache lookups and
        // version labels work the same way, but each process is rendered by getStartTaskDIVHtmlV2
        // with a rebuilt start URL. The navigation flags also add displayNavCss for the
        // hidden-navigation layout.
        JSONArray groupRule = commonGetGroupRule(sid,"mobile");
        boolean isDEV = Quota.getEnvType().equals("DEV");
        int size = groupRule.size();
        StringBuilder taskDiv = new StringBuilder();
        if (size > 0) {
            boolean isFirst=true;
            int size_i = groupRule.size();
            for (int i = 0; i < size_i; i++) {
                JSONObject group = groupRule.getJSONObject(i);
                if (group.getBooleanValue("hasProcess")) {
                    String title = UtilJson.optString(group, "title");
                    String displayImg="<img src='../apps/com.evvalio.apps.workbench/img/close_16.png' class='open_list up'>";
                    String displayType=UtilJson.optString(group, "displayType");//是否关闭列表展示
                    String displayStyle="";
                    if("close".equals(displayType)) {
                        displayImg="<img src='../apps/com.evvalio.apps.workbench/img/open_16.png' class='open_list down'>";
                        displayStyle="display:none";
                    }
                    JSONArray datas = group.getJSONArray("datas");
                    StringBuilder itemUlHtm = new StringBuilder();
                    itemUlHtm.append("<ul class=\"mui-table-view mui-table-view-chevron\" style='"+displayStyle+"'>");
                    int itemNum= 0;
                    int size_j = datas.size();
                    for (int j = 0; j < size_j; j++) {
                        JSONObject data = datas.getJSONObject(j);
                        if(data.get("task") != null ){
                            JSONArray processDefs = data.getJSONArray("task");
                            int size_m = processDefs.size();
                            for (int m = 0; m < size_m; m++) {
                                JSONObject processDefData = processDefs.getJSONObject(m);
                                // Copies the entry's icon onto each process so the row builder can
                                // read it from the process object alone.
                                processDefData.put("icon", UtilJson.optString(data, "icon"));
                                String processDefId = processDefData.getString("processDefId");
                                ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processDefId);
                                if (processDef != null) {
                                    itemNum++;
                                    String nameI18N = processDef.getNameI18N();
                                    String processNameOfVersion = nameI18N;
                                    String versionStatus = "";
                                    if(isDEV){
                                        versionStatus = processDef.getVersionStatus() == 0 ? I18nRes.findValue("_bpm.portal","设计") : I18nRes.findValue("_bpm.portal","运行");
                                    }else {
                                        versionStatus = processDef.getVersionStatus() == 0 ? I18nRes.findValue("_bpm.portal","设计") : "";
                                    }
                                    processNameOfVersion = "".equals(versionStatus) ? processNameOfVersion : nameI18N+ "&nbsp;&nbsp;<span style='display:inline;color:#999;font-size:10px;'>(v"+processDef.getVersionNo()+".0&nbsp;"+versionStatus+")</span>";
                                    String oldUrl = processDefData.getString("url");
                                    // Keeps the stored URL up to its "groupId=" parameter and
                                    // replaces the rest with the cached definition's group,
                                    // definition ID and the current session. For example,
                                    // "./w?cmd=c&groupId=g&processDefId=p" becomes
                                    // "./w?cmd=c&groupId=" plus the cached group, then
                                    // "&processDefId=" and "&sid=" with current values. Each
                                    // stored URL must contain "groupId=" for substring to succeed.
                                    String url = oldUrl.substring(0,oldUrl.indexOf("groupId="))+"groupId="+processDef.getProcessGroupId()+"&processDefId="+processDef.getId()+"&sid="+sid;
                                    itemUlHtm.append(getStartTaskDIVHtmlV2(processDefData, processNameOfVersion, url));
                                }
                            }    
                        }                           
                    }
                    
                    taskDiv.append("<div class=\"groupNode ").append(isFirst ? "first" : "").append("\">");
                    taskDiv.append("<div class=\"groupTitle\">").append("<span class='title'><span>"+title+"</span>").append("<span class='sernum' style='display:none;'></span><span class='itemnum'>（"+itemNum+"）</span></span>").append(displayImg).append("</div>");
                    taskDiv.append(itemUlHtm);
                    taskDiv.append("</ul></div>");
                    isFirst=false;
                }              
            }
        }
      
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("taskListHtml", taskDiv.toString());
        macroLibraries.put("sid", sid);
        String pageTitle = I18nRes.findValue("com.evvalio.apps.workbench",I18nRes.findValue("_bpm.portal","发起流程"));
        macroLibraries.put("pageTitle", pageTitle);
        macroLibraries.put("listType", "start");
        macroLibraries.put("displayNav", displayNav.equals("show"));
        macroLibraries.put("displayNavCss", displayNav.equals("show")?"":"changeCssName");
        macroLibraries.put("displayNavStyle", displayNav.equals("show")?"":"display:none;");
        return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.mobile.grouping.startlist.htm",macroLibraries);
    }
    
	/**
	 * Renders one grouped start row: an icon, the display name (which may already contain the
	 * version-label HTML) and the target URL in the body's url attribute. The icon falls back to
	 * the default image when empty, so the padding style on the link is added every time.
	 */
	private String  getStartTaskDIVHtmlV2(JSONObject task,String displayName,String url){
		StringBuilder div = new StringBuilder();
		div.append("<li class='mui-table-view-cell mui-media'>\n");
		String icon = UtilString.isEmpty(UtilJson.optString(task, "icon")) ? "../commons/img/model/biz/process64_hui.png" : UtilJson.optString(task, "icon");
		div.append("<img src=\"").append(icon).append("\" class=\"processIcon\"/>");
		div.append("<a class='mui-navigate-right'  ").append(UtilString.isEmpty(icon)?"":"style=\"padding-left:43px;\"").append(">");
		task.getString("processGroupName");
		task.getString("processVersionName");
		div.append("<div class='mui-media-body' url=\""+url+"\">\n");
		div.append("<p class='mui-ellipsis title readed font15'>");
		div.append(displayName);
		div.append("</p>\n");
		div.append("</div>\n");
		div.append("</a>\n");
		div.append("<span class='rightPoint'></span>\n");
		div.append("</li>\n");
		return div.toString();
	}
	
	

	/**
	 * 单一的一条发起任务的HTML
	 * 
	 * @param task
	 *            任务对应的JSONObject对象
	 * @return
	 */
	private String getStartTaskDIVHtml(JSONObject task) {
		StringBuilder div = new StringBuilder();
		div.append("<li class='mui-table-view-cell mui-media'>\n");
		div.append("<a class='mui-navigate-right'>");
		task.getString("processGroupName");
		String processVersionName = task.getString("processVersionName");
		div.append("<div class='mui-pull-left mui-media-object' >");
		div.append("</div>\n");
		div.append("<div class='mui-media-body' url=\""+task.getString("url")+"\">\n");
		div.append("<p class='mui-ellipsis title readed font15'>");
		div.append(processVersionName);
		div.append("</p>\n");
		div.append("</div>\n");
		div.append("</a>\n");
		div.append("</li>\n");
		return div.toString();
	}
	
	/**
	 * Renders one row of the classic "started by me" list. taskId fills the hidden checkbox value
	 * and the element IDs, and isDelete adds the is-delete class that marks the row deletable. The
	 * time shows only the part after "|" in begintime, and only when there are exactly two parts;
	 * otherwise the span stays empty. The from-text line shows processGroupId.
	 */
	private String getProcessTrackDIVHtml(JSONObject process) {
		String taskInstId = UtilJson.optString(process, "taskId");
		UtilJson.optString(process, "processInstId");

		StringBuilder div = new StringBuilder();
		div.append("<li class='mui-table-view-cell mui-media'>\n");
		div.append("<a class='mui-navigate-right'>");
		String isDelete="";
		if(process.getBooleanValue("isDelete")){
			isDelete="is-delete";
		}
		div.append("<input name='taskids' class='"+isDelete+"' type='checkbox' style='display:none;' value='"+taskInstId+"'>");
		div.append("<div class='task-head-photo' taskInstId='" + taskInstId + "'>");
		div.append("<img style='margin-top:5px;' id='" + taskInstId + "_choose' class='mui-media-object mui-pull-left is-choose "+isDelete+"'  src='../apps/_bpm.portal/img/mobileui/selected-img.png'>\n");
		div.append("</div>");
		div.append("<div class='mui-media-body' url=\""+UtilJson.optString(process, "url")+"\">\n");
		div.append("<span class='mui-ellipsis title font15' >");
		String title = UtilJson.optString(process, "title");
		div.append(getMobileTitle(title));
		div.append("</span>");
		div.append("<span class='time'>");
		String beginTime = UtilJson.optString(process, "begintime");
		String[] timeArr = beginTime.split("\\|");
		if (timeArr.length == 2) {
			String time = timeArr[1];
			div.append(time);
		}
		div.append("</span>\n");
		div.append("<p class='from-text" + " font14'>");
		String processName = UtilJson.optString(process, "processGroupId");
		div.append(processName);
		div.append("</p>\n");
		div.append("</div>\n");
		div.append("</a>\n");
		div.append("</li>\n");
		return div.toString();
	}

	/**
	 * Renders one H5 "started by me" row. processInstId falls back to the row's id when empty. The
	 * creator's photo and names come from the portal and org APIs. The time shows the part after
	 * "|" or, failing that, the whole begintime. The "end" field must be present: "false" adds the
	 * in-approval label, "true" the handled label, and any other value adds none.
	 */
	private String getH5ProcessTrackDIVHtml(JSONObject task) {
		String taskInstId = UtilJson.optString(task, "taskInstId");
		String processInstId = UtilJson.optString(task, "processInstId");
		if(UtilString.isEmpty(processInstId)){
		    processInstId = UtilJson.optString(task, "id");
		}
		StringBuilder div = new StringBuilder();
		div.append("<li class='mui-table-view-cell mui-media'>\n");
		div.append("<a class='mui-navigate'>");
		String isDelete="";
		if(task.getBooleanValue("isDelete")){
			isDelete="is-delete";
		}
		div.append("<input name='taskids' class='"+isDelete+"' type='checkbox' style='display:none;' value='"+taskInstId+"'>");
		div.append("<div class='task-head-photo' taskInstId='" + taskInstId + "'>");
		div.append("<img id='" + taskInstId + "_img' class='mui-media-object mui-pull-left headicon "+isDelete+"' style='margin-top: 5px;'  src='");
		String owner = UtilJson.optString(task, "createUser");
		div.append(SDK.getPortalAPI().getUserPhoto(getContext(), owner));
		div.append("'>\n");
		div.append("<img style='margin-top:5px;' id='" + taskInstId + "_choose' class='mui-media-object mui-pull-left is-choose "+isDelete+"'  src='../apps/_bpm.portal/img/mobileui/selected-img.png'>\n");
		div.append("</div>");
		div.append("<div class='mui-media-body' url=\""+UtilJson.optString(task, "url")+"\" taskInstId=\""+taskInstId+"\"  processInstId=\""+processInstId+"\">\n");
		div.append("<p style=\"white-space: normal;margin-bottom: 5px;\" class='mui-ellipsis title ").append("read").append(" font15'>");
		UtilJson.optString(task, "title");
		div.append(getMobileTitle(task));
		div.append("</p>\n");
		div.append("<span class='from-text font13' >");
		div.append(SDK.getORGAPI().getUserNames(owner));
		
		String createUserLocation = UtilJson.optString(task, "createUserLocation");
		// A creator value of the form uid|location adds "|" and the location after the names, for
		// example "u1|Sales" adds "|Sales". Other shapes add nothing.
		if(owner.indexOf("|")>-1){
			String[] o = owner.split("\\|");
			if(o.length ==2){
				createUserLocation = o[1];
				if(!UtilString.isEmpty(createUserLocation)){
					div.append("|");
					div.append(createUserLocation);
				}
			}
		}
		div.append("</span>");
		div.append("<span class='time font13' style='float:none;'>");
		String beginTime = UtilJson.optString(task, "begintime");
		String[] timeArr = beginTime.split("\\|");
		if (timeArr.length == 2) {
			div.append(timeArr[1]);
		} else {
			div.append(beginTime);
		}
		div.append("</span>\n");
		if(task.get("end").toString().equals("false")){
			div.append("<span class='fr orage'>"+I18nRes.findValue("_bpm.portal","审批中")+"</span>");
		}else if(task.get("end").toString().equals("true")){
			div.append("<span class='fr green'>"+I18nRes.findValue("_bpm.portal","已办理")+"</span>");
		}
		div.append("</div>\n");
		div.append("</a>\n");
		div.append("</li>\n");
		return div.toString();
	}
	


	/**
	 * 单一的一条任务的HTML
	 * 
	 * @param task
	 *            任务对应的JSONObject对象
	 * @return
	 */
	private String getTaskDIVHtml(JSONObject task) {
		String taskInstId = UtilJson.optString(task, "taskInstId");
		UtilJson.optString(task, "processInstId");

		StringBuilder div = new StringBuilder();
		div.append("<li class='mui-table-view-cell mui-media'>\n");
		div.append("<a class='mui-navigate-right'>");
		String isDelete="";
		if(task.getBooleanValue("isDelete")){
			isDelete="is-delete";
		}
		div.append("<input name='taskids' class='"+isDelete+"' type='checkbox' style='display:none;' value='"+taskInstId+"'>");
		div.append("<div class='task-head-photo' taskInstId='" + taskInstId + "'>");
		div.append("<img id='" + taskInstId + "_img' class='mui-media-object mui-pull-left headicon "+isDelete+"'  src='");
		String owner = UtilJson.optString(task, "owner");
		String userName = "";
		if(owner.indexOf("|")>-1){
			String[] o = owner.split("\\|");
			if(o.length ==2){
				owner = o[0];
				userName = o[1];
			}else{
				userName =SDK.getORGAPI().getUserNames(owner);
			}
		}
		div.append(SDK.getPortalAPI().getUserPhoto(getContext(), owner));
		div.append("'>\n");
		
		div.append("<img style='margin-top:5px;' id='" + taskInstId + "_choose' class='mui-media-object mui-pull-left is-choose "+isDelete+"'  src='../apps/_bpm.portal/img/mobileui/selected-img.png'>\n");
		div.append("</div>");
		div.append("<div class='mui-media-body' url=\""+UtilJson.optString(task, "url")+"\">\n");
		div.append("<span class='from-text font14' >");
		div.append(I18nRes.findValue("com.evvalio.apps.workbench","来自"));
		div.append("</span>");
		div.append("<span class='from-username'>");
		div.append(userName);
		div.append("</span>");
		
		div.append("<span class='time'>");
		String beginTime = UtilJson.optString(task, "begintime");
		String[] timeArr = beginTime.split("\\|");
		// Tasks whose begintime ends in "|今天" show only hours and minutes. For example "2020-01-01
		// 09:30:15|今天" splits on the space and cuts at the last colon, giving "09:30". Every other
		// shape shows the separate beginTime field instead.
		if (timeArr.length == 2 && "今天".equals(timeArr[1])) {
			String begin = timeArr[0];
			String[] textArr = begin.split(" ");
			if (textArr.length == 2) {
				if (textArr[1].contains(":")) {
					div.append(textArr[1].substring(0, textArr[1].lastIndexOf(":")));
				} else {
					div.append(UtilJson.optString(task, "beginTime"));
				}
			} else {
				div.append(UtilJson.optString(task, "beginTime"));
			}
		} else {
			div.append(UtilJson.optString(task, "beginTime"));
		}
		div.append("</span>\n");
		div.append("<p style=\"white-space: normal;\" class='mui-ellipsis title " + (task.getBooleanValue("isRead") ? "readed" : "unread") + " font15'>");
		String title = UtilJson.optString(task, "title");
		div.append(getMobileTitle(title));
		div.append("</p>\n");
		div.append("</div>\n");
		div.append("</a>\n");
		div.append("</li>\n");
		return div.toString();
	}
	
	/**
	 * Renders one H5 task row. It differs from the classic row in four ways: the title goes
	 * through the JSON-aware getMobileTitle, subTitle is shown under it, process and task instance
	 * IDs are set on the body, and the checkbox is tagged is-batchComplete when the row allows
	 * batch completion. Only the UID part of a uid|name owner is used for the photo.
	 */
	private String getH5TaskDIVHtml(JSONObject task) {
		String taskInstId = UtilJson.optString(task, "taskInstId");
		String processInstId = UtilJson.optString(task, "processInstId");

		StringBuilder div = new StringBuilder();
		div.append("<li class='mui-table-view-cell mui-media'>\n");
		div.append("<a class='mui-navigate'>");
		String isDelete="";
		String isBatchCompleteStr="";
		if(task.getBooleanValue("isDelete")){
			isDelete="is-delete";
		}
		boolean isBatchComplete=false; 
		String isBatchCompleteTag = UtilJson.optString(task, "isBatchComplete");
		// Boolean.parseBoolean is true only for "true" in any letter case, so an absent, empty or
		// other value leaves batch completion off.
		if(!UtilString.isEmpty(isBatchCompleteTag)) {
			isBatchComplete=Boolean.parseBoolean(isBatchCompleteTag); 
		}
		if(isBatchComplete) {
			isBatchCompleteStr="is-batchComplete";
		}
		div.append("<input name='taskids' class='"+isDelete+" "+isBatchCompleteStr+"' type='checkbox' style='display:none;' value='"+taskInstId+"'>");
		div.append("<div class='task-head-photo' taskInstId='" + taskInstId + "'>");
		div.append("<img id='" + taskInstId + "_img' class='mui-media-object mui-pull-left headicon "+isDelete+"' style='margin-top: 5px;'  src='");
		String owner = UtilJson.optString(task, "owner");
		if(owner.indexOf("|")>-1){
			String[] o = owner.split("\\|");
			if(o.length ==2){
				owner = o[0];
			}
		}
		div.append(SDK.getPortalAPI().getUserPhoto(getContext(), owner));
		div.append("'>\n");
		div.append("<img style='margin-top:5px;' id='" + taskInstId + "_choose' class='mui-media-object mui-pull-left is-choose "+isDelete+"'  src='../apps/_bpm.portal/img/mobileui/selected-img.png'>\n");
		div.append("</div>");
		div.append("<div class='mui-media-body' taskInstId=\""+taskInstId+"\" processInstId=\""+processInstId+"\" url=\""+UtilJson.optString(task, "url")+"\">\n");
		div.append("<p style=\"white-space: normal;margin-bottom:5px;\" class='mui-ellipsis title " + (task.getBooleanValue("isRead") ? "readed" : "unread") + " font15'>");
		UtilJson.optString(task, "title");
		div.append(getMobileTitle(task));
		div.append("</p>\n");
		div.append("<span class='from-text font13' >");
		div.append(UtilJson.optString(task, "subTitle"));
		div.append("</span>");
		div.append("<span class='time font13'>");
		String beginTime = UtilJson.optString(task, "begintime");
		String[] timeArr = beginTime.split("\\|");
		if (timeArr.length == 2 && "今天".equals(timeArr[1])) {
			String begin = timeArr[0];
			String[] textArr = begin.split(" ");
			if (textArr.length == 2) {
				if (textArr[1].contains(":")) {
					div.append(textArr[1].substring(0, textArr[1].lastIndexOf(":")));
				} else {
					div.append(UtilJson.optString(task, "beginTime"));
				}
			} else {
				div.append(UtilJson.optString(task, "beginTime"));
			}
		} else {
			div.append(UtilJson.optString(task, "beginTime"));
		}
		div.append("</span>\n");
		div.append("</div>\n");
		div.append("</a>\n");
		div.append("</li>\n");
		return div.toString();
	}

	/**
	 * Shortens a task title for small screens unless the taskTitle-isHasTaskname property is
	 * "true" (a missing property parses as false). Titles starting with one of the four fixed
	 * parenthesised markers are kept whole. Any other leading "(...)" is dropped up to the first
	 * ")" and the rest is trimmed, so "(Step A) Leave request" becomes "Leave request". A title
	 * without a leading "(" is only trimmed.
	 */
	private String getMobileTitle(String title){
		boolean titleHasTaskname =Boolean.parseBoolean( SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "taskTitle-isHasTaskname"));
		if(titleHasTaskname){
			return title;
		}
		if(title.startsWith("(协同)")||title.startsWith("(加签)")||title.startsWith("(阅办)")||title.startsWith("(会签)") ){
			return title;
		}
		String name = "";
		if(title.startsWith("(") && title.contains(")")){
			title = title.substring(title.indexOf(")") + 1, title.length());
		}
		return  name + title.trim();
	}
	
	/**
	 * Same rules as the String version, except that a non-empty processTitle on the row replaces
	 * the title outright. Only when processTitle is empty is a leading "(...)" prefix stripped.
	 */
	private String getMobileTitle(JSONObject task) {
		String title = UtilJson.optString(task, "title");
		
		boolean titleHasTaskname =Boolean.parseBoolean( SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "taskTitle-isHasTaskname"));
		if(titleHasTaskname){
			return title;
		}
		if(title.startsWith("(协同)")||title.startsWith("(加签)")||title.startsWith("(阅办)")||title.startsWith("(会签)") ){
			return title;
		}
		String name = "";
		if(UtilString.isNotEmpty( UtilJson.optString(task, "processTitle"))){
			title =  UtilJson.optString(task, "processTitle");
		}else if(title.startsWith("(") && title.contains(")")){
			title = title.substring(title.indexOf(")") + 1, title.length());
		}
		return  name + title.trim();
	}
	
	/**
	 * mobile Home 
	 * @return
	 */
	public String getMobileH5Home(UserContext me){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String processNavDatas = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "processNavDatas");
		StringBuilder processNavHtm = new StringBuilder();
		if(!UtilString.isEmpty(processNavDatas)){//自定义
			try {
				JSONArray procDataArr = JSON.parseArray(processNavDatas);
				for(int i=0; i < procDataArr.size();i++){
					JSONObject obj = procDataArr.getJSONObject(i);
					String groupTitle = obj.getString("groupTitle");
					JSONArray datas = obj.getJSONArray("datas");
					//获取权限
					int size = 0;
					// Counts the items the user may see in order to size the box: an item is
					// excluded only when it names a PCmenuID that fails the workbench access
					// check.
					for(int j=0;j<datas.size();j++){
						JSONObject item = datas.getJSONObject(j);
						if( !(UtilString.isNotEmpty(UtilJson.optString(item, "PCmenuID")) && !WorkbenchConfUtil.checkWorkbenchAC(me, UtilJson.optString(item, "PCmenuID")))){
							size++;
						}
					}
					// Tiles are laid out four per row, 100px per row plus 40px for the header. For
					// example, 6 items need 2 rows and a 240px box, and 0 items give 40px.
					int num = size/4 + (size%4>0?1:0);
					int hei = num *100 + 40;
					processNavHtm.append("<div style='height:"+hei+"px' class=\"form-list-box clearfix\"><div class=\"herad\">"+I18nRes.findValue("com.evvalio.apps.workbench", groupTitle)+"</div>");
					processNavHtm.append("<div class=\"content-item\">");
					for(int j=0;j< datas.size();j++){
						JSONObject item = datas.getJSONObject(j);
						if(UtilString.isNotEmpty(UtilJson.optString(item, "PCmenuID")) && !WorkbenchConfUtil.checkWorkbenchAC(me, UtilJson.optString(item, "PCmenuID"))){
							continue;
						}
						if(item.containsKey("users")){
							// When an item lists users, it is shown only if UID + "," occurs in
							// the list + ",". For example, users "a,b" and UID "b" gives "a,b,"
							// which contains "b,".
							if((item.getString("users") + ",").indexOf(me.getUID()+",") ==-1){
								continue;
							}
						}
						
						String numStr = "";
						if(item.containsKey("numAtFormula")){
							String numAtFormula = item.getString("numAtFormula");
							if(!UtilString.isEmpty(numAtFormula)){
								String bccolor = "";
								if(item.containsKey("numBackgroundColor")){
									String numBackgroundColor = item.getString("numBackgroundColor");
									bccolor = "style='background-color:"+numBackgroundColor+"'";
								}
								
								String type = "";
								if(UtilString.isNotEmpty(item.getString("url"))){
								    String[] params = item.getString("url").split("&");
								    for(String p:params){
								        String[] keyVal = p.split("=");
								        if(keyVal.length ==2 && keyVal[0].trim().equals("listType")){
								            type =keyVal[1];
								            break;
								        }
								    }
								}
								
								String pCmenuID = UtilJson.optString(item, "PCmenuID");
								numAtFormula  = numAtFormula.replaceAll("\\)$", ","+type+","+pCmenuID+")");
								String numm = SDK.getRuleAPI().executeAtScript(numAtFormula,me);//获得相应的条数
								// A result of "0" shows no badge. Any other result shows a badge,
								// filled by running the formula a second time.
								if(!"0".equals(numm)){
								    numStr = "<span class=\"mui-badge mui-badge-primary\" "+bccolor+">"+SDK.getRuleAPI().executeAtScript(numAtFormula,me)+"</span>";
								}
							}
						}
						String url = item.getString("url");
						// The "@sid" placeholder is replaced with the current session ID, so a
						// configured URL can open the target page in this session.
						url = url.replace("@sid", me.getSessionId());
						processNavHtm.append("<a href=\"javascript:void(0);\" url=\""+url+"\" onclick=\"gotoPage(this)\">");
						processNavHtm.append("<i class=\"ico\" style='background-image: url("+item.getString("icon")+");'>"+numStr+"</i>");
						processNavHtm.append("<span>").append(I18nRes.findValue("com.evvalio.apps.workbench", item.getString("title"))).append("</span></a>");
					}
					
					processNavHtm.append("</div></div>");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{//默认显示
		    processNavHtm.append("<div style='height:140px' class=\"form-list-box clearfix\"><div class=\"herad\">").append(I18nRes.findValue("com.evvalio.apps.workbench","流程中心")).append("</div>");
		    processNavHtm.append("<div class=\"content-item\">");
		    processNavHtm.append("<a href=\"javascript:void(0);\" url='./w?sid=" + me.getSessionId() + "&cmd=com.evvalio.apps.workbench_mobile_h5_list_page&displayNav=show&listType=todo' onclick=\"gotoPage(this);\"><i class=\"ico ico-tx\"><span class=\"mui-badge mui-badge-primary\">").append(getActiveTaskCount(me)+"</span></i><span>").append(I18nRes.findValue("com.evvalio.apps.workbench",I18nRes.findValue("_bpm.portal","待办任务"))).append("</span></a>");
			processNavHtm.append("<a href=\"javascript:void(0);\" url='./w?sid=" + me.getSessionId() + "&cmd=com.evvalio.apps.workbench_mobile_h5_list_page&displayNav=show&listType=track' onclick=\"gotoPage(this);\"><i class=\"ico ico-yj\"></i><span>").append(I18nRes.findValue("com.evvalio.apps.workbench","我发起的")).append("</span></a>");
			processNavHtm.append("<a href=\"javascript:void(0);\" url='./w?sid=" + me.getSessionId() + "&cmd=com.evvalio.apps.workbench_mobile_h5_list_page&displayNav=show&listType=history' onclick=\"gotoPage(this);\"><i class=\"ico ico-sp\"></i><span>").append(I18nRes.findValue("com.evvalio.apps.workbench","已办任务")).append("</span></a>");
			processNavHtm.append("</div></div>");
		}
		String ifShowH5Apps = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "ifShowH5Apps");
		StringBuilder allH5AppHtm = new StringBuilder();
		if("true".equals(ifShowH5Apps)){
			String aslp = "aslp://_bpm.platform/mobileListWebApp";
			Map params = new HashMap();
			params.put("sid", me.getSessionId());
			// Asks the platform app for the user's mobile apps. A response that is not OK leaves
			// the app section empty.
			ResponseObject ro = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("_bpm.platform"), aslp, params);
			if(ro.isOk()){
			      JSONObject dataObj = ro.toJSONObject().getJSONObject("data");
				  JSONArray appsList = dataObj.getJSONArray("apps");
				  // Apps are grouped by category in a HashMap, so the category boxes follow the
				  // map's iteration order, not the order in the response. Within a category, apps
				  // keep their response order.
				  Map<String, List> map = new HashMap<String, List>();
				  for(int i=0; i<appsList.size(); i++){
				      JSONObject obj = appsList.getJSONObject(i);
				      String category = obj.getString("category");
				      if(!map.containsKey(category)){
				         List<JSONObject>  list = new ArrayList<JSONObject>();
				         list.add(obj);
				         map.put(category, list);
				      } else{
				          List<JSONObject> oldlist = map.get(category);
				          if(oldlist != null){
				              oldlist.add(obj);
				              map.put(category, oldlist);
				          }
				      }
				  }
				  Iterator<String> iter = map.keySet().iterator();
				  while(iter.hasNext()){
				      String key = iter.next();
				      List<JSONObject> list = map.get(key);
				      int num = 0;
				      StringBuilder parentHtm = new StringBuilder();
				      StringBuilder itemHtm = new StringBuilder();
				      Iterator<JSONObject> iter2 = list.iterator();
				      while(iter2.hasNext()){
				          num++;
				          JSONObject obj = iter2.next();
                          String iconUrl = obj.getString("iconUrl");
                          String downloadUrl = obj.getString("downloadUrl");
                          downloadUrl = downloadUrl.replace("@sid", me.getSessionId());
						  itemHtm.append("<a href=\"javascript:void(0);\"><i url='"+downloadUrl+"' class=\"ico\" style='background-image:url("+iconUrl+")'onclick=\"gotoPage(this);\"></i>");
						  itemHtm.append(" <span>").append(obj.getString("name")).append("</span> </a>");
				      }
				      // Same four-per-row sizing as the navigation boxes: 5 apps need 2 rows and a
				      // 240px box.
				      int othernum = num/4 + (num%4>0?1:0);
				      int otherhei = othernum * 100 + 40;
				      parentHtm.append("<div class=\"form-list-box clearfix none-border\" style='height:"+otherhei+"px'><div class=\"herad\">"+key+"</div>");
				      parentHtm.append("\t<div class=\"content-item\">");
				      parentHtm.append(itemHtm).append("</div></div>");
				      allH5AppHtm.append(parentHtm);
				  }
			}
		}
		macroLibraries.put("processNavHtm", processNavHtm.toString());
		macroLibraries.put("allH5AppHtm", allH5AppHtm.toString());
		macroLibraries.put("sid", me.getSessionId());
		String title = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "h5title");
		macroLibraries.put("h5title", I18nRes.findValue("com.evvalio.apps.workbench", title));
		
		//banner
		StringBuilder sliderBuilder = new StringBuilder();
		StringBuilder indicatorBuilder = new StringBuilder();
		String bannerConfig = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "bannerConfig");
		if(!UtilString.isEmpty(bannerConfig)){
		    try{
		        JSONArray jsonArray = JSONArray.parseArray(bannerConfig);
		        // With more than one banner, the last banner is copied in front and the first is
		        // copied after, giving the slider duplicate items at both ends. For example
		        // banners A, B, C become C', A, B, C, A'. One indicator is added per real banner,
		        // and the first is active. A single banner gets no duplicates and no indicators.
		        if(jsonArray.size()>1){
		            JSONObject lastJson = jsonArray.getJSONObject(jsonArray.size()-1);
		            sliderBuilder.append("<div class=\"mui-slider-item mui-slider-item-duplicate\">");
		            sliderBuilder.append("<a href=\"").append(lastJson.getString("bannerLink")).append("\">");
		            sliderBuilder.append("<img src=\"").append(lastJson.getString("bannerUrl")).append("\">");
		            sliderBuilder.append("</a>").append("</div>");
		        }
		        for(int i = 0;i < jsonArray.size() ;i++){
		            JSONObject json = jsonArray.getJSONObject(i);
		            String bannerUrl = json.getString("bannerUrl");
		            String bannerLink = json.getString("bannerLink");
		            sliderBuilder.append("<div class=\"mui-slider-item\">");
		            sliderBuilder.append("<a href=\"").append(bannerLink).append("\">");
		            sliderBuilder.append("<img src=\"").append(bannerUrl).append("\">");
		            sliderBuilder.append("</a>").append("</div>");
		            if(jsonArray.size()>1){
		                if(i == 0){
		                    indicatorBuilder.append("<div class=\"mui-indicator mui-active\"></div>");
		                }else{
		                    indicatorBuilder.append("<div class=\"mui-indicator\"></div>");
		                }
		            }
		        }
                if(jsonArray.size()>1){
                    JSONObject firstJson = jsonArray.getJSONObject(0);
                    sliderBuilder.append("<div class=\"mui-slider-item mui-slider-item-duplicate\">");
                    sliderBuilder.append("<a href=\"").append(firstJson.getString("bannerLink")).append("\">");
                    sliderBuilder.append("<img src=\"").append(firstJson.getString("bannerUrl")).append("\">");
                    sliderBuilder.append("</a>").append("</div>");
                }
		        // Both banner keys are set only when the whole config is parsed and rendered
		        // without error. An exception leaves them out of the template map.
		        macroLibraries.put("banners", sliderBuilder.toString());
		        macroLibraries.put("bannerIndicator", indicatorBuilder.toString());
		    }catch(Exception e){
		        e.printStackTrace(System.err);
		    }
        }
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.mobile.h5.home.htm",macroLibraries);
	}
	
	/**
	 * 获取待办条数
	 * @param me
	 * @return
	 */
	private long getActiveTaskCount(UserContext me){
	    TaskQueryAPI taskQuery = SDK.getTaskQueryAPI().target(me.getUID()).userTaskOfWorking();
        String specialFilterType = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "special-filter-type");
        String specialFilterProcessGroupIds = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "special-processGroupId");
        if (UtilString.isNotEmpty(specialFilterProcessGroupIds) && !UtilString.isEmpty(specialFilterType) && !specialFilterType.equals("0")) {// 过滤对应的流程过滤
            if (specialFilterType.equals("1")) {// 1—指定流程类型，2—不显示指定流程类型
                List<String> processGroupIds = (new UtilString(specialFilterProcessGroupIds)).split(",");
                if (processGroupIds != null && !processGroupIds.isEmpty()) {
                    taskQuery.processGroupIds(processGroupIds);
                }
            } else if (specialFilterType.equals("2")) {
                List<String> processGroupIds = (new UtilString(specialFilterProcessGroupIds)).split(",");
                if (processGroupIds != null && !processGroupIds.isEmpty()) {
                    taskQuery.noneProcessGroupIds(processGroupIds);
                }
            }
        }
        if (HighSecurity.isON()) {//开启安全映射功能，过滤任务
            UserModel userModel = me.getUserModel();
            taskQuery.lessThanSecurityLevel(userModel.getSecurityLevel());
        }
        //手机端设置过滤节点id
        String mobile_notstart_processnodeids = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "mobile_notstart_processnodeids");
        //PC专用流程
        String show_pc_only = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "show-pc-only");
        String notMobileProcessIds = "";
        if (!UtilString.isEmpty(show_pc_only)) {
            // Turns a comma list into a quoted SQL IN list. For example "p1,p2" becomes
            // "'p1','p2'".
            String[] pcArr = show_pc_only.split(",");
            for (String id : pcArr) {
                if (UtilString.isEmpty(notMobileProcessIds)) {
                    notMobileProcessIds = "'" + id + "'";
                } else {
                    notMobileProcessIds += (",'" + id + "'");
                }
            }
        }
        
        boolean isAutoDeleteNoBoDataProcessInst=SDK.getAppAPI().getPropertyBooleanValue("_bpm.portal", "isAutoDeleteNoBoDataProcessInst", true);
        if (isAutoDeleteNoBoDataProcessInst == false) {
            taskQuery.addQuery("ISTRASH =", 0);
        }
        // Node and process exclusions apply only to mobile clients. On other clients these
        // properties are read but do not change the count.
        if (me.isMobileClient()) {
            
            if (!UtilString.isEmpty(mobile_notstart_processnodeids)) {
                String[] arr = mobile_notstart_processnodeids.split(",");
                String inStr = "";
                for (String id : arr) {
                    if (UtilString.isEmpty(inStr)) {
                        inStr = "'" + id + "'";
                    } else {
                        inStr += (",'" + id + "'");
                    }
                }
                taskQuery =(TaskQueryAPI) taskQuery.addQuery(" ACTIVITYDEFID NOT IN (" + inStr + ") ", null);
            }
            if (!UtilString.isEmpty(notMobileProcessIds)) {
                taskQuery =(TaskQueryAPI) taskQuery.addQuery(" PROCESSDEFVERID NOT IN (" + notMobileProcessIds + ") ", null);
            }
        }
        boolean showClaim = true;
        String claimString = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "todo-CLAIM-show");
        try {
            // Boolean.valueOf is true only for "true" in any letter case, so a missing or other
            // value turns claim tasks off. The same holds for suspended tasks below, where false
            // adds the filter that excludes them.
            showClaim = Boolean.valueOf(claimString);
        } catch (Exception e) {
        }
        if (showClaim) {
            taskQuery = taskQuery.supportClaimTask(me.getUID());
        }
        boolean showSuspended = true;
        String suspendedString = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "todo-SUSPEND-show");
        try {
            showSuspended = Boolean.valueOf(suspendedString);
        } catch (Exception e) {
        }
        if (!showSuspended) {
            taskQuery =(TaskQueryAPI) taskQuery.addQuery("CONTROLSTATE != 'suspend'", null);
        }
        taskQuery = taskQuery.supportDelegateTask();
        return taskQuery.count();
}
	
	/**
	 * 授权设置
	 * @return
	 */
	public String getMobileH5Delegation(UserContext me) {
		JSONArray lists = new JSONArray();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		@SuppressWarnings("deprecation")
		List<DelegationModel> delegations = SDK.getDelegationAPI().getListByApplicantUser(me.getUID());
		Collections.sort(delegations, new Comparator<DelegationModel>() {
			public int compare(DelegationModel o1, DelegationModel o2) {
				return o2.getCreateTime().compareTo(o1.getCreateTime());
			}
		});
		if (delegations.size() > 0) {
			for (DelegationModel delegation : delegations) {
				if(delegation!=null){
				JSONObject json = JSON.parseObject(JSON.toJSONString(delegation));
				String applicantUser = delegation.getApplicantUser();
				if(!"".equals(applicantUser)&&null!=applicantUser){
					json.put("applicantUser", SDK.getORGAPI().getUserNames(applicantUser));
				}
				String delegateUser = delegation.getDelegateUser();
				if(!"".equals(delegateUser)&&null!=delegateUser){
					json.put("delegateUser", SDK.getORGAPI().getUserNames(delegateUser));
				}
				json.put("beginTime", UtilDate.datetimeFormat2(delegation.getBeginTime()));
				json.put("endTime", UtilDate.datetimeFormat2(delegation.getEndTime()));
				json.put("beginTimeAlias", UtilDate.getAliasDate(delegation.getBeginTime()));
				json.put("endTimeAlias", UtilDate.getAliasDate(delegation.getEndTime()));
				// A delegation whose end time is already past gets the fixed invalid status. Any
				// other, including one ending at this very millisecond, gets the valid status.
				String isActive = delegation.getEndTime().getTime() < new Date().getTime() ? "无效" : "有效";
				json.put("isActive",isActive);
				lists.add(json);
				}
			}
		}
		macroLibraries.put("applicantUserName", me.getUserName());
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("delegationArray", lists.toString());
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.mobile.h5.delegation.htm", macroLibraries);
	}
	/**
	 * 
	 * @param conds
	 * @param extensionPanelCondition 被赋值的对象
	 */
	private static void buildCustomCondByJSONArray(JSONArray conds,Map<String,ConditionModel> extensionPanelCondition){
		if(conds == null){
			return;
		}
		int size = conds.size();
		for (int i = 0; i < size; i++) {
			JSONObject object = conds.getJSONObject(i);
			
			ConditionModel cm = new ConditionModel();
			cm.setCompare(object.getString("compare"));
			cm.setFieldName(object.getString("fieldName"));
			cm.setType(object.getString("type"));
			cm.setTitle(object.getString("title"));
			cm.setValue(object.getString("value"));
			extensionPanelCondition.put("extend" + i, cm);
		}
	}
	
	/**
	 * 获取扩展面板的查询条件
	 * @param pcMenuID
	 * @return
	 */
	public static Map<String, ConditionModel> getExtensionPanelCondition(String pcMenuID,String type,UserContext me) {
		WorkbenchWeb wbw = new WorkbenchWeb();
		return wbw.getExtensionPanelCondition(pcMenuID,type,me);
	}
	
	/**
	 *  批量处理列表视图
	 *  
	 */
	public String batchCompletePage(UserContext me, RequestParams params) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String taskIds = params.get("taskIds");
		String[] taskIdsArr = taskIds.split(",");
		macroLibraries.put("sid", super.getContext().getSessionId());
		StringBuilder listHtml = new StringBuilder();
		for (int i = 0; i < taskIdsArr.length; i++) {
			boolean isCreate = false;
			String taskId = taskIdsArr[i];
			String securityTip = "";
			TaskInstance taskInstance = ProcessRuntimeDaoFactory.createTaskInstance().getInstanceOfActive(taskId);
			if (taskInstance != null) {
				UserTaskModel stepModel = ProcessDefUtil.getUserTaskModel(taskInstance.getProcessDefId(), taskInstance.getActivityDefId());
				ProcessDefinition processDef = ProcessDefCache.getInstance().get(taskInstance.getProcessDefId());
				if (processDef.isSecurityLayer()) {
					SDK.getProcessAPI().getInstanceById(taskInstance.getProcessInstId());
					me.getUID();
					if (!UtilString.isEmpty(securityTip)) {
						securityTip = I18nRes.findValue("com.evvalio.apps.workbench", "对不起此流程需要级别的安全身份", "[" + securityTip + "]");
					}
				}
				listHtml.append("<div  class='taskDiv' >");
				// 待办标题及摘要
				listHtml.append("<div class=\"batch_title\">" + taskInstance.getTitle());
				listHtml.append(WorkbenchWeb.getBatchSummary(taskInstance, false)).append("</div>");
				TaskCommentTempModel taskCommentTempModel = ProcessRuntimeDaoFactory.createTaskCommentTemp().getInstanceByTask(taskInstance.getId());
				// When no saved comment draft exists for the task, a new model with a fresh UUID
				// is used. isCreate is then true, which is written into the hidden isCommentCreate
				// field.
				if (taskCommentTempModel == null) {
					isCreate = true;
					taskCommentTempModel = new TaskCommentTempModel();
					taskCommentTempModel.setId(UUIDGener.getUUID());
				}
				// 获取审批意见列表
				listHtml.append(getCommentHtmlMobile(me, taskInstance, taskCommentTempModel, stepModel.getId(), false, 0, i, false));

				UserTaskModel usertask = UserTaskDefUtil.getModel(taskInstance.getProcessDefId(), stepModel.getId());
				//审批意见弹窗
				if (usertask.getOpinionOption() != 2) {
					listHtml.append("<div class=\"batch_msg\">");
					// 意见必填时显示必填标记
					if (usertask.getOpinionOption() == 1 || usertask.getOpinionOption() == 5 || usertask.getOpinionOption() == 6) {
						listHtml.append("<span class='required'>");
						listHtml.append("</span>");
					}
					listHtml.append("<div class=\"mui-input-row\" >");
					listHtml.append("<textarea  name='msg' class='mui-input-clear' placeholder='<I18N#审批意见>' style=\"height:120px;width:100%;padding:12px;\" id='msg'></textarea>");
					listHtml.append("</div>");
					listHtml.append("</div>");
				}
				
				
				
				String synchroMsgDis = "block";
				if (usertask.getOpinionOption() == 2) {
					synchroMsgDis = "none";
				}
				listHtml.append("<div class='batch_msg_but' style='display:" + synchroMsgDis + "'>");
				listHtml.append("<button onclick='synchroMsg(this);return false;' type='button' class='mui-btn mui-btn-blue mui-btn-link mui-pull-right'>同步意见留言</button>");
				listHtml.append("</div>");
			// 以下三个input隐藏域，用在批量审批里的填写框中的参数
			// 留言框参数
           listHtml.append("<input type=\"hidden\" id=\"commentId\" name=\"commentId\" value='"+taskCommentTempModel.getId()+"' />");
           listHtml.append("<input type=\"hidden\" id=\"isCommentCreate\" name=\"isCommentCreate\" value='"+isCreate+"' />");
			listHtml.append("<input type=\"hidden\" id=\"commentFiles\" name=\"commentFiles\" value='' />");
			// 待办受理参数
			listHtml.append("<input type=\"hidden\" id=\"processInstId\" name=\"processInstId\" value='" + taskInstance.getProcessInstId() + "' />");
			listHtml.append(" <input type=\"hidden\" id=\"taskInstId\" name=\"taskInstId\" value='" + taskInstance.getId() + "' />");
			listHtml.append("<input type=\"hidden\" id=\"appId\" name=\"appId\" value='" + ProcessDefCache.getInstance().get(taskInstance.getProcessDefId()).getAppId() + "' />");
			listHtml.append("<input type=\"hidden\" id=\"taskState\" name=\"taskState\" value='" + taskInstance.getState() + "' />");
			listHtml.append("</div>");
			}
		}
		macroLibraries.put("formRuntimeParam", FormEngineHelper.getInstance().getFormRuntimeParam());
		macroLibraries.put("listHtml", listHtml);
		macroLibraries.put("isMobile", me.isMobileClient());
		macroLibraries.put("deviceType", me.getDeviceType());
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench_mobile_h5_batch_page" + ".htm", macroLibraries);
	}
	
	/**
	 * Renders the opinion choices of the given step as radio buttons, or an empty string when the
	 * step has no opinions or isHiddenMenu is set. A null draft is replaced by a new one with a
	 * fresh ID. A choice is checked when the draft has no task instance yet and the choice is the
	 * default, or when the draft's saved action name equals it. The radio name carries num, so a
	 * num of -1 gives the plain name commentOption.
	 */
	public String getCommentHtmlMobile(UserContext me, TaskInstance taskInst, TaskCommentTempModel taskCommentTempModel, String activityDefId, boolean isHiddenMenu, int positionOption, int num, boolean isInitTaskOpen) {
		String processDefId = taskInst.getProcessDefId();
		taskInst.getId();
		boolean isCreate = false;
		if (taskCommentTempModel == null) {
			isCreate = true;
			taskCommentTempModel = new TaskCommentTempModel();
			taskCommentTempModel.setId(UUIDGener.getUUID());
		}
		ProcessDefinition processDefinition = ProcessDefCache.getInstance().getModel(processDefId);
		UserTaskModel usertask = UserTaskDefUtil.getModel(processDefId, activityDefId);
		// Wrapping the opinion list in a new ArrayList means the loop below reads a local copy of
		// the list, not the list returned by UserTaskDefUtil.
		List<CommentModel> opinionList = new ArrayList<CommentModel>(UserTaskDefUtil.getOpinionList(processDefId, usertask.getId()));
		StringBuilder commentList = new StringBuilder();
		String numStr = "";
		if (num > -1) {
			numStr = num + "";
		}
		if (opinionList.size() != 0 && !isHiddenMenu) {
			commentList.append("<span class='required' style='margin-left: 15px;'>");
			commentList.append("请选择");
			commentList.append("<div class=\"bact_check_menu\">");
			commentList.append(" <div class=\"mui-card\" style=\"box-shadow:none;\">");
			for (int i = 0; i < opinionList.size(); i++) {
				CommentModel commentModel = opinionList.get(i);
				commentList.append("<div class=\"mui-input-row mui-radio mui-left addradiocls\">");
				commentList.append("<label>" + commentModel.getActionName() + "</label><input ");

				if ((UtilString.isEmpty(taskCommentTempModel.getTaskInstId()) && commentModel.isDefault()) || taskCommentTempModel.getActionName().equals(commentModel.getActionName())) {
					commentList.append(" checked='checked'");
				}
				commentList.append(" name='commentOption" + numStr + "' isValidateForm='" + commentModel.isValidateForm() + "' id='" + commentModel.getId() + "' value='" + commentModel.getActionName() + "' type=\"radio\">");
				commentList.append("</span>");
				commentList.append("</div>");
			}
			commentList.append("</div>");
			commentList.append("</div>");
		}

		return commentList.toString();
	}
}
