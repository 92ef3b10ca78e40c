/*
 * Turns process-engine task events into notifications: an internal workbench message sent
 * asynchronously through the notification app, and pushes to chat channels. The channels are
 * chosen either by a node's notifyConfig templates or by a default fan-out over every channel.
 * call filters each event by event name, activity type, claim status, process group and workbench
 * app properties, then hands off to sendMessage for the internal message and to the channel
 * wrappers or sendMessageToWeixinAndDingding for pushes. Recipients are the task target plus
 * delegate users from getDelegateTaskUsers, joined with "|" for channels and with spaces for the
 * internal message. Properties are read afresh on each event, apart from NOTIFY_SYSTEM.
 */
package com.evvalio.apps.workbench.notification;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.workbench.eai.EAIUtil;
import com.evvalio.apps.workbench.util.JSONUtil;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.event.impl.ExecuteHandler;
import com.evvalio.bpms.bpmn.engine.listener.ProcessPubicListener;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.EAITaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.workbench.WorkbenchNotificationExtendInterface;
import com.evvalio.bpms.commons.notification.NotificationHelper;
import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.model.DelegationScopeModel;
import com.evvalio.bpms.form.engine.FormEngineHelper;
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
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

/**
 * Overrides the call hook of ProcessPubicListener and keeps no mutable fields, so every decision
 * comes from the event arguments and the current app properties.
 */
public class UserTaskNotification extends ProcessPubicListener {
	/**
	 * Display name of the workbench app, resolved once at class load and sent as systemName with
	 * every internal message.
	 */
	public static final String NOTIFY_SYSTEM =SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench").getName();
	
	/**
	 * Returns early, in this order, for a null task, a suppressed first task, an EAI task when
	 * notification-new-task is "true", and a missing process context. For user tasks it then runs
	 * the optional extension hook on any event. Only for TASK_CREATE or TASK_DELEGATE does it go
	 * on to the claim, process-group and mobile filters and the sends.
	 */
	@Override
	public void call(String eventName, TaskInstance taskInst, ProcessExecutionContext ctx) {
		if (taskInst == null) return;
		// notification-new-task-at-first defaults to true. When it is false, TASK_CREATE is
		// dropped for a task whose process instance has no parent process id and whose parent task
		// id equals the constant compared on the next lines.
		boolean first = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.workbench", "notification-new-task-at-first",true);
		if (!first && "TASK_CREATE".equals(eventName) && ctx != null && ctx.getProcessInstance() != null) {
			if (UtilString.isEmpty(ctx.getProcessInstance().getParentProcessInstId()) && "00000000-0000-0000-0000-000000000000".equals(taskInst.getParentTaskInstId())) {
				return;
			}  
		}
		// With notification-new-task "true", EAI tasks stop here on every event, and only
		// TASK_CREATE with owner different from target sends: the internal message and the default
		// channel fan-out, with no delegates. With the property off, EAI tasks continue below but
		// fail the userTask checks, so nothing is sent.
		if (SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "notification-new-task").equalsIgnoreCase("true") && taskInst.getActivityType().equals("EAI")) {
			if (eventName.equals("TASK_CREATE") && !taskInst.getOwner().equals(taskInst.getTarget())) {
				sendMessage(taskInst, true,null,ctx);  	
				sendMessageToWeixinAndDingding(taskInst, ctx, null);
			}
			return;
		}
		
		// The remaining steps read the process instance for the extension hook, the process group
		// and the sub-process test, so a missing context ends the event.
		if(ctx == null || ctx.getProcessInstance() == null){
			return;
		}else{ 	
			boolean isNotify = true;//默认为true
			// Delegates are resolved once, before filtering, so the internal message and the
			// channel pushes share one recipient list; later code accepts null as well as an empty
			// list.
			List<String> delegateTaskUser = getDelegateTaskUsers(null,taskInst);	
			if (isNotify && taskInst.getActivityType().equals("userTask")){
				// notification-extend-event has the form appId:className. The class is fetched as
				// a bean from that app and executed for every user-task event, whatever its name,
				// before the built-in notifications.
				String extendEventStr = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "notification-extend-event");//根据指定APP事件处理消息通知
				if (!UtilString.isEmpty(extendEventStr)) {
					String[] arr = extendEventStr.split(":");
					String appId = arr[0];
					String className = arr[1];
					if( !UtilString.isEmpty(appId) && !UtilString.isEmpty(className)) {
						AppContext appContext = null;
						appContext = SDK.getAppAPI().getAppContext(appId);
						if (appContext == null) {
							AppsLogger.warn(SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench"), "参数配置notification-extend-event中，指定的AppId不存在");
						} else {
							WorkbenchNotificationExtendInterface eventObj = null;
							ExecuteHandler handler = new ExecuteHandler();
							handler.setEventName("WorkbenchColumnExtendEvent");
							// A null bean is ignored and a bean of the wrong type is only logged,
							// so a misconfigured hook does not block the notifications that
							// follow.
							Object o = handler.getBeans(className, appContext);
							if (o != null) {
								if (!(o instanceof WorkbenchNotificationExtendInterface)) {
									AppsLogger.warn(SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench"), "参数配置notification-extend-event类构造器匹配错误，必须实现WorkbenchNotificationExtendInterface接口");
								} else {
									eventObj = (WorkbenchNotificationExtendInterface) o;
									if(ctx != null) {
										eventObj.execute(ctx.getProcessInstance(), taskInst);
									}								
								}
							}
						}
					}
				}
			} 
				
			// Only creation and delegation of user tasks are notified; for other events the
			// extension hook above was the only action.
			if ( (eventName.equals("TASK_CREATE") || eventName.equals("TASK_DELEGATE")) && isNotify && taskInst.getActivityType().equals("userTask") ) {
				// Tasks that TaskAPIManager reports as claim tasks get no notification on either
				// event.
				if(TaskAPIManager.getInstance().isClaimTask(taskInst)){
					return;
				}
				String processGroupId = ctx.getProcessInstance().getProcessGroupId();
				boolean isNotify2 = false;
				// special-filter-type chooses the process-group rule. Empty or "0" notifies every
				// group; "1" notifies only groups listed in the comma-separated
				// special-processGroupId; "2" notifies every group except those. A non-empty type
				// with an empty list notifies, and any other type with a list does not. For
				// example, type "1" with list "g1,g2" and group g3 gives no notification.
				String specialFilterType = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "special-filter-type");
				String specialFilterProcessGroupIds =SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "special-processGroupId");
				if(UtilString.isEmpty(specialFilterType) || specialFilterType.equals("0")) {
					isNotify2 = true;
				}else if (UtilString.isNotEmpty(specialFilterProcessGroupIds)) {
					List<String> processGroupIds = new UtilString(specialFilterProcessGroupIds).split(",");
					if(specialFilterType.equals("1")) {
						if(processGroupIds.contains(processGroupId)) {
							isNotify2 = true;
						}
					}else if (specialFilterType.equals("2")) {
						if(!processGroupIds.contains(processGroupId)) {
							isNotify2 = true;
						}
					}
				}else {
					isNotify2 = true;
				}
				
				// Both the internal message and the pushes still need notification-new-task,
				// compared case-insensitively to "true".
				if (SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "notification-new-task").equalsIgnoreCase("true") && isNotify2) {
					String mobile_start_processnodeids = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "mobile_start_processnodeids");
					String mobile_notstart_processnodeids = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "mobile_notstart_processnodeids");
					String mobile_notstart_processids = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "show-pc-only");
					// If mobile_start_processnodeids is set, it acts as an allow-list: the task's
					// activity definition id must occur in its text, and the two deny settings are
					// not consulted. Otherwise toMobile is cleared when the activity id occurs in
					// mobile_notstart_processnodeids or the process definition id occurs in
					// show-pc-only.
					boolean toMobile = true;
					if (!UtilString.isEmpty(mobile_start_processnodeids)) {
						if (!mobile_start_processnodeids.contains(taskInst.getActivityDefId())) {
							toMobile = false;
						}
					} else {
						if (!UtilString.isEmpty(mobile_notstart_processnodeids) && mobile_notstart_processnodeids.contains(taskInst.getActivityDefId())) {
							toMobile = false;
						}
						
						if(!UtilString.isEmpty(mobile_notstart_processids) && mobile_notstart_processids.contains(taskInst.getProcessDefId())){
							toMobile = false;
						}
					}
					
					// The internal message goes out before the mobile checks; sendMessage replaces
					// the toMobile passed here with the result of isToMobile.
					sendMessage(taskInst, toMobile,delegateTaskUser, ctx); 	
					// The node definition supplies emailNotifyType and the notifyConfig templates
					// read below.
					UserTaskModel userTaskModel = UserTaskDefUtil.getModel(taskInst.getProcessDefId(), taskInst.getActivityDefId());
					if(toMobile){
						// The user and department filter of isToMobile can still stop the pushes
						// after the internal message has already been sent.
						if(!isToMobile(taskInst)){
							return;
						}
						// Channel recipients are joined with "|": target u1 with delegates [d1,
						// d2] gives "u1|d1|d2", and with no delegates just "u1". Unlike
						// sendMessageToWeixinAndDingding, this path keeps the target even when
						// owner and target are the same user.
						String join = delegateTaskUser != null ? StringUtil.join(delegateTaskUser.toArray(), "|").trim() : "";
						String target = taskInst.getTarget() + ((delegateTaskUser != null && delegateTaskUser.size() > 0) ? "|" + join : "");
						
						if(UtilString.isNotEmpty(target)){
							String processDefId = taskInst.getProcessDefId();
							String processDefIds = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "show-pc-only");
							boolean isSend = true; 	
							// show-pc-only is split on commas for an exact match here, and a match
							// clears isSend for the template-driven sends of that process.
							if (!UtilString.isEmpty(processDefIds)) {
								String[] defIds = processDefIds.split(",");
								if (Arrays.asList(defIds).contains(processDefId)) { //流程配置的仅pc端显示
									isSend = false;
								}
							}	
							//特定流程的节点不用发企业微信、钉钉、飞书消息，通知类任务除外
							if(isSend && !UtilString.isEmpty(mobile_notstart_processnodeids)) {
								// An exact node id match in mobile_notstart_processnodeids clears
								// isSend unless the task state is 9.
								String[] arr = mobile_notstart_processnodeids.split(","); 
								String nodeId = taskInst.getActivityDefId();
								if (Arrays.asList(arr).contains(nodeId)) { 
									if(taskInst.getState() != 9 ){
										isSend = false;
									}									
								}
							}
						 
							// Tasks in any state but 2 use the taskReceived templates; state 2
							// uses the taskCC templates and a different message text.
							if (taskInst.getState() != 2) {
								/**
								 * 发送消息定义：
								 * notifyConfig
								 * 		| taskReceived 任务到达
								 * 				|notifyType  dingTalk 钉钉  enterpriseWechat 企业微信   feishu 飞书
								 * 		| taskCC 抄送任务
								 * 				|notifyType dingTalk 钉钉  enterpriseWechat 企业微信   feishu 飞书
								 */
								//发送企业微信、钉钉消息
								int emailNotifyType = userTaskModel.getEmailNotifyType();
								// For emailNotifyType 2 or 3, each taskReceived entry sends on the
								// channel named by its notifyType: "dingTalk", "enterpriseWechat"
								// or "feishu". Unknown types are skipped, and two entries with the
								// same type send twice. With no usable configuration, or no
								// taskReceived key, the default fan-out runs instead.
								if (emailNotifyType == 2 || emailNotifyType == 3){
									String notifyConfig = "";	
									// getMethod throws NoSuchMethodException when the loaded
									// UserTaskModel lacks getNotifyConfig. The catch then leaves
									// notifyConfig empty, which selects the default fan-out.
									try {
										//部分版本的UserTaskModel没有getNotifyConfig
										UserTaskModel.class.getMethod("getNotifyConfig");
										notifyConfig = userTaskModel.getNotifyConfig();
									} catch(Exception e) {							
									}
												
									// An empty string or the literal "[]" means no configuration;
									// anything else is parsed as a JSON object keyed by
									// taskReceived and taskCC.
									if(UtilString.isNotEmpty(notifyConfig) && !notifyConfig.equals("[]")){
										JSONObject notifyConfigJson = JSONObject.parseObject(notifyConfig);
										if(notifyConfigJson.containsKey("taskReceived")){
											JSONArray taskReceivedArr = notifyConfigJson.getJSONArray("taskReceived");
											for(int m = 0; m<  taskReceivedArr.size();m++) {
												JSONObject template =  taskReceivedArr.getJSONObject(m);
												// The sender's name comes from UserCache here, and
												// state 9 only changes the wording. The title is
												// looked up again for each entry through getTitle.
												String content = "您有一个新的待办任务，来自【"+UserCache.getModel(taskInst.getOwner()).getUserName()+"】";		
												if (taskInst.getState() == 9 ){
													content = "您有一个新的通知类任务，来自【"+UserCache.getModel(taskInst.getOwner()).getUserName()+"】";
												}
												if("dingTalk".equals( template.getString("notifyType"))){						
													if(isSend)sendDingtalkMsg(ctx,taskInst, target, getTitle(taskInst),content);
												}else if("enterpriseWechat".equals( template.getString("notifyType"))){
													if(isSend)sendWechatMsg(ctx,taskInst, target, getTitle(taskInst),content);											
												}else if("feishu".equals( template.getString("notifyType"))){	
													if(isSend)sendFeishuMessage(ctx,taskInst,target,getTitle(taskInst),content);
												}
											}										
										}else{
											if(toMobile)sendMessageToWeixinAndDingding(taskInst, ctx, delegateTaskUser);
										}
									}else{
										if(toMobile)sendMessageToWeixinAndDingding(taskInst, ctx, delegateTaskUser);
									}
								}else{
									// For other emailNotifyType values, templates are never sent.
									// The default fan-out runs only when taskReceived is absent or
									// exactly "[]", so a configured taskReceived list sends
									// nothing to channels on this path.
									if(toMobile){
										String notifyConfig = "";		
										try {
											//部分版本的UserTaskModel没有getNotifyConfig
											UserTaskModel.class.getMethod("getNotifyConfig");
											notifyConfig = userTaskModel.getNotifyConfig();
										} catch(Exception e) {							
										}
										
										if(UtilString.isNotEmpty(notifyConfig) && !notifyConfig.equals("[]")){
											JSONObject notifyConfigJson = JSONObject.parseObject(notifyConfig);
											//未配置任务到达的通知模板时按默认方式发送
											if(!notifyConfigJson.containsKey("taskReceived") || "[]".equals(notifyConfigJson.getString("taskReceived"))){
												sendMessageToWeixinAndDingding(taskInst, ctx, delegateTaskUser);
											}
										}else{
											sendMessageToWeixinAndDingding(taskInst, ctx, delegateTaskUser);
										}
									}
								}
							}else if (taskInst.getState() == 2){//抄送任务
								String notifyConfig = "";
								try {
									//部分版本的UserTaskModel没有getNotifyConfig
									UserTaskModel.class.getMethod("getNotifyConfig");
									notifyConfig = userTaskModel.getNotifyConfig();
								} catch(Exception e) {							
								}
								
								if(UtilString.isNotEmpty(notifyConfig) && !notifyConfig.equals("[]")){
									JSONObject notifyConfigJson = JSONObject.parseObject(notifyConfig);
									if(notifyConfigJson.containsKey("taskCC")){
										JSONArray taskCCArr = notifyConfigJson.getJSONArray("taskCC");
										for(int m = 0; m<  taskCCArr.size();m++) {
											JSONObject template =  taskCCArr.getJSONObject(m);
											if("dingTalk".equals( template.getString("notifyType"))){					
												if(isSend)sendDingtalkMsg(ctx,taskInst, target, getTitle(taskInst),"您有一个新的待阅任务，来自【"+ SDK.getORGAPI().getUserNames(taskInst.getOwner())+ "】");
											}else if("enterpriseWechat".equals( template.getString("notifyType"))){
												if(isSend)sendWechatMsg(ctx,taskInst, target, getTitle(taskInst),"您有一个新的待阅任务，来自【" + SDK.getORGAPI().getUserNames(taskInst.getOwner())+ "】");									
											}else if("feishu".equals( template.getString("notifyType"))){ 
												if(isSend)sendFeishuMessage(ctx,taskInst, target, getTitle(taskInst),"您有一个新的待阅任务，来自【" + SDK.getORGAPI().getUserNames(taskInst.getOwner())+ "】");
											}			
										}										
									}else{
										if(toMobile)sendMessageToWeixinAndDingding(taskInst, ctx, delegateTaskUser);
									}		
								}else{
									if(toMobile)sendMessageToWeixinAndDingding(taskInst, ctx, delegateTaskUser);
								}								
							}				
						}					
					}			
				}
			}
		}
		
	}

	/**
	 * Passes the process instance id, or null when ctx or its instance is missing, together with
	 * the task and message to NotificationHelper; sendDingtalkMsg and sendFeishuMessage do the
	 * same for their channels.
	 */
	private void sendWechatMsg(ProcessExecutionContext ctx, TaskInstance ti, String target,String title,String description) {
		NotificationHelper.sendWechatMsg(ctx != null && ctx.getProcessInstance() != null ? ctx.getProcessInstance().getId() : null, ti, target, title, description);
	}

	private void sendDingtalkMsg(ProcessExecutionContext ctx,TaskInstance ti, String target,String title,String content) {
		NotificationHelper.sendDingtalkMsg(ctx != null && ctx.getProcessInstance() != null ? ctx.getProcessInstance().getId() : null, ti, target, title, content);
	}
	
	/**
	 * Default push to every channel. It repeats the isToMobile, show-pc-only and node deny checks
	 * itself, and drops the task target when owner equals target in a process that is not a
	 * sub-process. For example, owner = target = u1 with delegate d1 sends only to "d1", and with
	 * no delegates nothing is sent.
	 */
	private void sendMessageToWeixinAndDingding(TaskInstance taskInst, ProcessExecutionContext ctx,List<String> delegateTaskUser) {
		if(!isToMobile(taskInst)){
			return;
		}
		String join = delegateTaskUser != null ? StringUtil.join(delegateTaskUser.toArray(), "|").trim() : "";
		String target = taskInst.getTarget() + ((delegateTaskUser != null && delegateTaskUser.size() > 0) ? "|" + join : "");		
		// When owner and target are equal the process instance is read, so ctx must be non-null in
		// that case.
		boolean targetNotice = (!taskInst.getOwner().equals(taskInst.getTarget())) || (taskInst.getOwner().equals(taskInst.getTarget()) && ctx.getProcessInstance().isSubProcess());
		if(!targetNotice){
			target = join;
		}
		if(UtilString.isNotEmpty(target)){
			String processDefId = taskInst.getProcessDefId();
			String processDefIds = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "show-pc-only");
			String mobile_notstart_processnodeids = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "mobile_notstart_processnodeids");
			boolean isSend = true;       
			if (!UtilString.isEmpty(processDefIds)) {
				String[] defIds = processDefIds.split(",");
				if (Arrays.asList(defIds).contains(processDefId)) { //流程配置的仅pc端显示
					isSend = false;
				}
			}
			//特定流程的节点不用发企业微信、钉钉、飞书消息，通知类任务除外
		     if(isSend && !UtilString.isEmpty(mobile_notstart_processnodeids)) {
				String[] arr = mobile_notstart_processnodeids.split(","); 
				String nodeId = taskInst.getActivityDefId();
				if (Arrays.asList(arr).contains(nodeId)) { 
					if(taskInst.getState() != 9 ){
						isSend = false;
					}									
				}
			}
			// The channel texts differ: the wechat text names no sender, the dingtalk text takes
			// the owner's name from UserCache, and the feishu and sendYijingMessage texts take it
			// from the ORG API.
			if(isSend){
				sendWechatMsg(ctx, taskInst,target,getTitle(taskInst),"您有一个新的待办任务, 请尽快处理");
				sendDingtalkMsg(ctx, taskInst,target,getTitle(taskInst),"您有一个新的待办任务，来自【"+UserCache.getModel( taskInst.getOwner()).getUserName() +"】");	
				sendFeishuMessage(ctx,taskInst,target,getTitle(taskInst),"您有一个新的待办任务，来自【"+SDK.getORGAPI().getUserNames(taskInst.getOwner())+"】");				
				sendYijingMessage(ctx, taskInst,target,getTitle(taskInst),"您有一个新的待办任务，来自【" + SDK.getORGAPI().getUserNames(taskInst.getOwner()) + "】");
			}						
		}
	}

	private void sendFeishuMessage(ProcessExecutionContext ctx, TaskInstance taskInst, String target, String title,String content) {
		NotificationHelper.sendFeishuMessage(ctx != null && ctx.getProcessInstance() != null ? ctx.getProcessInstance().getId(): null, taskInst, target, title, content); 
	}

	/**
	 * Acts only while the com.evvalio.apps.dingding.yijing app is active. It builds a JSON card
	 * with a head, a body, and mobile and PC links that wrap the task's open URL. The card is
	 * posted asynchronously through that app's sendNotification ASLP service, with the chosen
	 * company's ext5 as corpId.
	 */
	private void sendYijingMessage(ProcessExecutionContext ctx, TaskInstance taskInst, String target, String title,String content) {
		if (SDK.getAppAPI().isActive("com.evvalio.apps.dingding.yijing")) { 		 
		    List<CompanyModel> companys = SDK.getORGAPI().getCompanys();
            CompanyModel companyModel =null;
            // When several companies have an ext5 starting with "ding", the last one wins; with
            // none, nothing is sent.
            for(CompanyModel company:companys) {
                if(company.getExt5() != null && company.getExt5().startsWith("ding")) {//此处是钉钉通道
                	companyModel = company;
                }
            }
            if (companyModel == null) {
                return;
            }
            String aslp = "aslp://com.evvalio.apps.dingding.yijing/sendNotification"; 
			Map<String, Object> params = new HashMap<>();
			// With no user context bound, the session id stays empty in the generated link.
			UserContext userContext = DispatcherRequest.getUserContext();
			String sid = "";
			if (userContext != null) {
				sid = userContext.getSessionId();
			}
			String url = "";
			// With a context, the link is the workbench open-task URL for the process and task;
			// without one, an EAI task uses its mobile EAI URL.
			if(ctx != null){
				url = JSONUtil.getOpenTaskUrl(true, sid, ctx != null && ctx.getProcessInstance() != null ? ctx.getProcessInstance().getId() : null, taskInst.getId(), taskInst.getState()); 
			}else if (taskInst.isEAITask()) {
				url = EAIUtil.getEAIUrl(taskInst, null, "mobile");
			} 
			// Only the part from the first "cmd" onward is kept and URL-encoded into the redirect
			// parameter, e.g. "prefix?sid=&cmd=open&id=7" becomes "cmd=open&id=7".
			url = url.substring(url.indexOf("cmd"));
			
			JSONObject oa = new JSONObject();
			try {
				// UTF-8 is a charset every Java runtime must support, so the catch exists only
				// because URLEncoder.encode declares the checked exception.
				oa.put("message_url", "https://dingtalk.yijingcloud.com/dingtalk/rd?redirectUrl=" + URLEncoder.encode(url , "UTF-8")+ "&corpId=" + companyModel.getExt5());
				oa.put("pc_message_url", "https://dingtalk.yijingcloud.com/dingtalk/rd?redirectUrl=" + URLEncoder.encode(url , "UTF-8")+ "&corpId=" + companyModel.getExt5());
			} catch (UnsupportedEncodingException e) { 
				e.printStackTrace(System.err);
			}				
			JSONObject head = new JSONObject();
			head.put("bgcolor", "FFBE29");
		    head.put("text", "流程中心");		    
			oa.put("head", head);

			JSONObject body = new JSONObject();
			body.put("title", title);  
			body.put("content", content);
			oa.put("body", body);			
			params.put("msgContent", oa.toString()); 
			params.put("corpId", companyModel.getExt5());
			
			// Targets arrive "|"-joined and are sent comma-separated to this service, so "u1|d1"
			// becomes "u1,d1".
			target = target.replaceAll("\\|", ",");
			params.put("userid_list",target);
			SDK.getAppAPI().asynCallASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench") , aslp,params); 
		}		 		
	}
		
	
	
	/**
	 * Sends the internal workbench message. Recipients are space-separated, e.g. target u1 with
	 * delegates [d1, d2] gives "u1 d1 d2". The owner-equals-target rule of
	 * sendMessageToWeixinAndDingding can reduce them to the delegates or to nothing. Sending also
	 * needs the notification app context, and notification-new-task read as a boolean with default
	 * true.
	 */
	private void sendMessage(TaskInstance taskInst, boolean toMobile,List<String> delegateTaskUser, ProcessExecutionContext ctx) { 
		String join = delegateTaskUser != null ? StringUtil.join(delegateTaskUser.toArray(), " ").trim() : "";
		String target = taskInst.getTarget() + ((delegateTaskUser != null && delegateTaskUser.size() > 0) ? " " + join : "");
		boolean targetNotice = (!taskInst.getOwner().equals(taskInst.getTarget())) || (taskInst.getOwner().equals(taskInst.getTarget()) && ctx.getProcessInstance().isSubProcess());
		if(!targetNotice){
			target = join;
		}
	 	if(UtilString.isNotEmpty(target)){ 	
	 		 AppContext notificationApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.notification");
			 if(notificationApp != null && SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.workbench", "notification-new-task",true)){
				 AppContext sourceApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench");
				 String aslp = "aslp://com.evvalio.apps.notification/sendMessage";
				 Map<String , Object> params = new HashMap<String , Object>();
				 try {	 
					 // The caller's toMobile is replaced by the user and department filter result
					 // before it goes into the parameters.
					 toMobile = isToMobile(taskInst);
					 params.put("toMobile", toMobile);
					 params.put("sender", taskInst.getOwner());
					 params.put("targetIds", target);
					 params.put("sourceId", taskInst.getId());
					 // content is a JSON string holding the title, the task instance id and the
					 // process instance id. The call is asynchronous, and exceptions while
					 // preparing it are only printed.
					 JSONObject json = new JSONObject();
					 json.put("title", getTitle(taskInst));
					 json.put("taskInstId", taskInst.getId());
					 json.put("processInstId", taskInst.getProcessInstId());
					 params.put("content",json.toString());
					 params.put("level","info");
					 params.put("systemName", NOTIFY_SYSTEM);
					 SDK.getAppAPI().asynCallASLP(sourceApp, aslp, params);
				 }catch(Exception e){
					 e.printStackTrace();
				 }
			 }
	 	}
	}

	/**
	 * Decides from the comma-separated mobileNotificationFilter whether mobile pushes may reach
	 * the task's recipient. Each id is tried as a user first, and an open user matching the
	 * recipient uid blocks. An id that is not an open user is tried as a department, and a match
	 * with the recipient's department blocks. For example, "u7,dep3" blocks tasks for u7 and tasks
	 * whose recipient department is dep3. Delegates are not checked.
	 */
	private boolean isToMobile(TaskInstance taskInst) {
		boolean toMobile = true;
		String taskTargetUid = taskInst.getTarget();
		String taskDeptId = taskInst.getTargetDepartmentId();
		// For EAI tasks, the recipient comes from the EAI view and the department from that user's
		// cache entry; an unknown user keeps the task's own target department.
		if(taskInst.getActivityType().equals("EAI")){
			EAITaskInstance eaiTaskInstance = taskInst.toEAITask();
			taskTargetUid = eaiTaskInstance.getTargetUid();
			UserModel model = UserCache.getModel(taskTargetUid);
			if(model != null){
				taskDeptId = model.getDepartmentId();
			}
		}
		String mobileNotificationFilter = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "mobileNotificationFilter");
		if (UtilString.isNotEmpty(mobileNotificationFilter)) {
			List<String> split = new UtilString(mobileNotificationFilter).split(",");
			for(String s : split){
				UserModel model = UserCache.getModel(s); 	
				if(model != null && !model.isClosed()){
					if(model.getUID().equals(taskTargetUid)){
						toMobile = false;
						break;
					}
				}else{
					DepartmentModel dept = DepartmentCache.getModel(s);
					if(dept != null && dept.getId().equals(taskDeptId)){
						toMobile = false;
						break;
					}
				}
			}
		}
		return toMobile;
	}

	/**
	 * taskTitle-isHasTaskname is parsed by Boolean.parseBoolean, so only a case-insensitive "true"
	 * selects the task title. Otherwise the process instance title is used, falling back to the
	 * task title when the instance is not found. Each call may query the process instance again.
	 */
	private String getTitle(TaskInstance taskInstance) {
		boolean titleHasTaskname = Boolean.parseBoolean(SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "taskTitle-isHasTaskname"));
		if (titleHasTaskname) {
			return taskInstance.getTitle();
		} else {
			ProcessInstance processInstance2 = SDK.getProcessQueryAPI().detailById(taskInstance.getProcessInstId());
			if(processInstance2 != null){
				return processInstance2.getTitle();
			}else{
				return taskInstance.getTitle();
			}
		}
	}
	
	/**
	 * Uses FormEngineHelper.getDelegateTaskUser when a reflective probe finds it. Any exception,
	 * whether from the probe or from that call, falls back to the local getDelegateTaskUser.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getDelegateTaskUsers(UserContext uc, TaskInstance taskInst) {
		List<String> info = null;
		try {
			FormEngineHelper.class.getMethod("getDelegateTaskUser", UserContext.class,TaskInstance.class);
			info = FormEngineHelper.getInstance().getDelegateTaskUser(uc, taskInst);
		}catch(Exception e) {
			info = getDelegateTaskUser(uc, taskInst);
		}
		return info;
	} 
	
	/**
	 * Lists delegate users who should also receive a task addressed to the task target. A
	 * delegation counts when its applicant is the target, its delegate is someone else, and the
	 * task begin time lies within its inclusive window. The applicant identity clause must also
	 * hold, and checkDelegateUserIdentity must accept the delegate. Its scope type must match: "0"
	 * any task, "1" process version, "2" owner department, "3" activity. Other scope types add no
	 * one, duplicates are skipped, and order follows the delegation list.
	 */
	@Deprecated  
	public List<String> getDelegateTaskUser(UserContext uc, TaskInstance taskInst){
		List<String> users=new ArrayList<String>(); //被代理人list
		// Only delegations applied for by the target are fetched; with none, the result is an
		// empty list, never null.
		List<DelegationModel> delegations=SDK.getDelegationAPI().getListByApplicantUser(taskInst.getTarget());
		if(delegations==null || delegations.isEmpty()){
			return users;
		}			
		String target = taskInst.getTarget();
		String processDefId=taskInst.getProcessDefVerId(); //指定processDefId
		String ownerDeptId = taskInst.getOwnerDepartmentId();
		Timestamp beginTime= taskInst.getBeginTime();
		String targetRoleId=taskInst.getTargetRoleId();
		String activityDefId=taskInst.getActivityDefId();
		String targetCompanyId = taskInst.getTargetCompanyId();
		String targetDeptId= taskInst.getTargetDepartmentId();
		
		for(DelegationModel delegationModel:delegations){
			if(delegationModel.getDelegateUser().equals(taskInst.getTarget())){
				continue;
			}
			if(delegationModel.getScopeType().equals("0")){		
				String key=delegationModel.getDelegateUser();			
				// The identity clause passes when any of applicant department, company or role is
				// empty, or when all three equal the task target's. For example, an applicant with
				// company c1, role r1 and department d1 matches only tasks whose target is c1, r1
				// and d1.
				if(delegationModel.getApplicantUser().equals(target)  //判断申请人
						&& beginTime.getTime()>= delegationModel.getBeginTime().getTime() //判断在有效时间内
						&& beginTime.getTime()<=delegationModel.getEndTime().getTime()
						&&((UtilString.isEmpty(delegationModel.getApplicantDeptId()) || (UtilString.isEmpty(delegationModel.getApplicantCompanyId())) || (UtilString.isEmpty(delegationModel.getApplicantRoleId())))
								 || (targetCompanyId.equals(delegationModel.getApplicantCompanyId())) && (targetRoleId.equals(delegationModel.getApplicantRoleId()) && (targetDeptId.equals(delegationModel.getApplicantDeptId()))) //判断节点的处理人身份
										 )
						&&  checkDelegateUserIdentity(delegationModel.getDelegateUser(),delegationModel.getDelegateCompanyId(),delegationModel.getDelegateDeptId(),delegationModel.getDelegateRoleId())		//判断被代理人的身份	 
						&& (!users.contains(key))){ //避免重复选人
						users.add(key);                 //判断申请人范围
				}					
				continue;
			}else{
				// Scope "1": some scope resource id must equal the task's process definition
				// version id.
				if(delegationModel.getScopeType().equals("1")){
					String key=delegationModel.getDelegateUser();	
					List<DelegationScopeModel> scopeList= delegationModel.getScope();	
					boolean findProcessDefId=false;
					for(DelegationScopeModel delegationScopeModel:scopeList){
						String itemKey=delegationScopeModel.getResourceId();
						if(itemKey.equals(processDefId)){
							findProcessDefId=true;
							break;
						}
					}
					
					if(delegationModel.getApplicantUser().equals(target) 
							&& findProcessDefId
							&& beginTime.getTime()>= delegationModel.getBeginTime().getTime() 
							&& beginTime.getTime()<=delegationModel.getEndTime().getTime()
							&&((UtilString.isEmpty(delegationModel.getApplicantDeptId()) || (UtilString.isEmpty(delegationModel.getApplicantCompanyId())) || (UtilString.isEmpty(delegationModel.getApplicantRoleId())))
									 || (targetCompanyId.equals(delegationModel.getApplicantCompanyId())) && (targetRoleId.equals(delegationModel.getApplicantRoleId()) && (targetDeptId.equals(delegationModel.getApplicantDeptId()))) //判断节点的处理人身份
											 )
					            &&  checkDelegateUserIdentity(delegationModel.getDelegateUser(),delegationModel.getDelegateCompanyId(),delegationModel.getDelegateDeptId(),delegationModel.getDelegateRoleId())		//判断被代理人的身份	 
					            && (!users.contains(key))){ //避免重复选人
						users.add(key);                       //判断申请人范围
					}	
				
					continue;   
				}
				// Scope "2": some scope resource id must equal the task owner's department id.
				if(delegationModel.getScopeType().equals("2")){
					String key=delegationModel.getDelegateUser();	
					List<DelegationScopeModel> scopeList= delegationModel.getScope();	
					List<DepartmentModel> deptList=new  ArrayList<DepartmentModel>();
					boolean findDeptId=false;
					for(DelegationScopeModel delegationScopeModel:scopeList){
						DepartmentModel deptModel=DepartmentCache.getModel(delegationScopeModel.getResourceId());
						String itemKey=delegationScopeModel.getResourceId();
						if(itemKey.equals(ownerDeptId)){
							findDeptId=true;
						}
					}
					
					if(delegationModel.getApplicantUser().equals(target) 
							&& findDeptId
					        && beginTime.getTime()>= delegationModel.getBeginTime().getTime() 
							&& beginTime.getTime()<=delegationModel.getEndTime().getTime()
							&&((UtilString.isEmpty(delegationModel.getApplicantDeptId()) || (UtilString.isEmpty(delegationModel.getApplicantCompanyId())) || (UtilString.isEmpty(delegationModel.getApplicantRoleId())))
									 || (targetCompanyId.equals(delegationModel.getApplicantCompanyId())) && (targetRoleId.equals(delegationModel.getApplicantRoleId()) && (targetDeptId.equals(delegationModel.getApplicantDeptId()))) //判断节点的处理人身份
											 )
					              &&  checkDelegateUserIdentity(delegationModel.getDelegateUser(),delegationModel.getDelegateCompanyId(),delegationModel.getDelegateDeptId(),delegationModel.getDelegateRoleId())		//判断被代理人的身份	 
					 		      && (!users.contains(key)) ){
						users.add(key);
					}	
					
					continue;
				}
				// Scope "3": resource ids without "|" are skipped, and the second "|"-separated
				// segment must equal the task's activity definition id, e.g. "p1|a2" matches
				// activity a2.
				if(delegationModel.getScopeType().equals("3")){
					String key=delegationModel.getDelegateUser();	
					List<DelegationScopeModel> scopeList= delegationModel.getScope();	
					boolean findTaskDefId=false;
					for(DelegationScopeModel delegationScopeModel:scopeList){
						String itemKey=delegationScopeModel.getResourceId();
						String[] parts=new String[2];
						if(itemKey.contains("|")){
						 parts=itemKey.split("\\|");							
						}else{
							continue;
						}
						if(parts[1].equals(activityDefId)){
							findTaskDefId= true;
							break;
						}
					}
					
					if(delegationModel.getApplicantUser().equals(target) 
							&& findTaskDefId
							&& beginTime.getTime()>= delegationModel.getBeginTime().getTime() 
							&& beginTime.getTime()<=delegationModel.getEndTime().getTime()
							&&((UtilString.isEmpty(delegationModel.getApplicantDeptId()) || (UtilString.isEmpty(delegationModel.getApplicantCompanyId())) || (UtilString.isEmpty(delegationModel.getApplicantRoleId())))
									 || (targetCompanyId.equals(delegationModel.getApplicantCompanyId())) && (targetRoleId.equals(delegationModel.getApplicantRoleId()) && (targetDeptId.equals(delegationModel.getApplicantDeptId()))) //判断节点的处理人身份
											 )
				            &&  checkDelegateUserIdentity(delegationModel.getDelegateUser(),delegationModel.getDelegateCompanyId(),delegationModel.getDelegateDeptId(),delegationModel.getDelegateRoleId())		//判断被代理人的身份	 
		 		           && (!users.contains(key)) 	){ //判断申请人范围
						users.add(key);
					}	
				}  
			}  
		}
		return users;  
	}
 
	/**
	 * Checks that the delegate holds the identity named by the delegation. All three ids empty
	 * accepts anyone, and an unknown user is rejected. If the user's primary department and role
	 * both match, the result rests only on the department's company matching, with no fallback.
	 * Otherwise a secondary mapping from UserMapCache must match department, company and role.
	 */
	private static boolean checkDelegateUserIdentity(String delegateUser, String delegateCompanyId, String delegateDeptId,String delegateRoleId) {
		if (UtilString.isEmpty(delegateCompanyId) && UtilString.isEmpty(delegateDeptId) && UtilString.isEmpty(delegateRoleId)) {
			return true;
		}
		UserModel model = UserCache.getModel(delegateUser);
		if (model == null) {  
			return false;
		}
		if ((model.getDepartmentId().equals(delegateDeptId)) && (model.getRoleId().equals(delegateRoleId))) {   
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
		// A mapping counts only if its department, company and role all resolve in the caches and
		// equal the three requested ids; the first match ends the loop.
		List<UserMapModel> mapList = UserMapCache.getMapListOfUser(delegateUser);
		boolean flag = false; 
		for (int i = 0; i < mapList.size(); i++) {
			UserMapModel mapModel = mapList.get(new Integer(i));
			if (mapModel != null) {
				DepartmentModel mapDept = DepartmentCache.getModel(mapModel.getDepartmentId());
				if (mapDept != null) {
					CompanyModel mapCompany = CompanyCache.getModel(mapDept.getCompanyId());
					if (mapCompany != null) {
						RoleModel rolemod = RoleCache.getModel(mapModel.getRoleId());
						if (rolemod != null) {  
							if ((mapDept.getId().equals(delegateDeptId)) && (mapCompany.getId().equals(delegateCompanyId)) && (rolemod.getId().equals(delegateRoleId))) {
								flag = true;
								break;
							}
						}
					}
				}
			}
		}
		return flag;
	}	
	
}
