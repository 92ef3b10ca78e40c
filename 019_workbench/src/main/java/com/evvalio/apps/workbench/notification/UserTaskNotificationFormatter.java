package com.evvalio.apps.workbench.notification;

import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.apps.workbench.eai.EAIUtil;
import com.evvalio.apps.workbench.model.WorkbenchUIConst;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.core.helper.FormSummaryHelper;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.notification.NotificationMessageFormatter;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserTaskNotificationFormatter implements
		NotificationMessageFormatter {
	
	private static String sep = " \r\n";

	public ResponseObject parser(UserContext user, String content) {		
		final String appId = "com.evvalio.apps.workbench";
		String language = "cn";
		if(user!=null)
			language=user.getLanguage();
		JSONObject json = JSON.parseObject(content);
		String title = json.getString("title");
		String taskInstId = json.getString("taskInstId");
		ResponseObject ro = ResponseObject.newOkResponse();
		
		// 获取任务实例
		TaskInstance task = SDK.getTaskAPI().getInstanceById(taskInstId);
		
		Map<String,Object> summary = FormSummaryHelper.getSummary(task);
		if(summary!=null&&summary.size()>0){
			StringBuilder markdown = new StringBuilder();
			markdown.append(title).append(sep);
			Iterator<Map.Entry<String,Object>> iter = summary.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String,Object> entry  = iter.next();
				markdown.append(entry.getKey()).append(":  ").append(entry.getValue()).append(sep);				
			}
			markdown.delete(markdown.length()-sep.length(), markdown.length());
						
			ro.put("content", markdown.toString());	
		}
		else{			
			ro.put("content",title);	
		}
		List<Map<String, String>> buttons = new ArrayList<Map<String, String>>();
		
		String openTarget = SDK.getAppAPI().getProperty(appId, "openTarget");
		String taskOpenType ="";
		if(task!=null && !task.isEAITask()){
			ProcessDefinition model = ProcessDefCache.getInstance().getModel(task.getProcessDefId());
			if(model!=null)
				taskOpenType = model.getTaskOpenType();
		}
		if(task != null){
			Map<String,String> button = new  HashMap<String,String>();
			String actionUrl ="";
			if( taskOpenType.equals("_blank") ||							
					openTarget.equals("window")){
				button.put("target", "_blank");
			}
			else{
				button.put("target", "mainFrame");	
			}
			if(task.isEAITask()){
				if(task.isHistoryTask()){
					button.put("name", I18nRes.findValue(appId,language,"执行完毕，查看"));
				}else{
					button.put("name", I18nRes.findValue(appId,language,"打开"));
				}
				Workbench workbench = new Workbench();
				Map<String,Map<String,String>> eaiTaskBehaviorByTaskInstId = workbench.getEAITaskBehaviorByTaskInstId(user,task);
				Map<String,String> map = eaiTaskBehaviorByTaskInstId.get(task.getId());
				actionUrl = map.get("url");
				actionUrl = actionUrl.replaceAll("sid=null", "sid="+ user.getSessionId());
				button.put("action", actionUrl);
				button.put("color", "white");
				button.put("functionId", SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench").getId());
				button.put("functionName",I18nRes.findValue(appId,language,"我的工作台"));
			}
			else{		
				if(task.isHistoryTask()){
					button.put("name", I18nRes.findValue(appId,language,"执行完毕，查看"));	
					actionUrl = "./w?sid=" + (user!=null?user.getSessionId():null) 
						+ "&cmd=com.evvalio.apps.workbench_main_page&taskInstId=" + taskInstId +"&boxName="+ WorkbenchUIConst.TAB_TASK_HISTORY;
					if(task.getState()==2||task.getState()==9){
						actionUrl = "./w?sid=" + (user!=null?user.getSessionId():null) 
							+ "&cmd=com.evvalio.apps.workbench_main_page&taskInstId=" + taskInstId;
					}	
					if(user!=null && user.isMobileClient()){
						actionUrl = SDK.getFormAPI().getFormURL(SDK.getConfAPI().getMobileUrl(),
								user.getSessionId(), task.getProcessInstId(), taskInstId, 2, null, null, null);
						if(task.isEAITask()){							
							actionUrl = EAIUtil.getEAIUrl(task, user,"mobile");							
						}
						String appName = "流程中心";							
						button.put("actionError",I18nRes.findValue(appId,language,"请安装"+appName+"应用"));	
						button.put("target", "mainFrame");
					}	
					button.put("action",actionUrl);
					button.put("color", "red");
					button.put("functionId", SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench").getId());
					button.put("functionName",I18nRes.findValue(appId,language,"我的工作台"));
				}else{
					button.put("name", I18nRes.findValue(appId,language,"打开"));	
					actionUrl = "./w?sid=" + (user!=null?user.getSessionId():null) 
						+ "&cmd=com.evvalio.apps.workbench_main_page&taskInstId=" + taskInstId;
					if(task.getState()==9||task.getState()==2){
						actionUrl = "./w?sid=" + (user!=null?user.getSessionId():null) 
							+ "&cmd=com.evvalio.apps.workbench_main_page&taskInstId=" + taskInstId;
					}
					if(user!=null && user.isMobileClient()){
						actionUrl = SDK.getFormAPI().getFormURL(SDK.getConfAPI().getMobileUrl(),
								user.getSessionId(), task.getProcessInstId(), taskInstId, task.getState(), null, null, null);
						if(task.isEAITask()){
							actionUrl = EAIUtil.getEAIUrl(task, user,"mobile");
						}
						DispatcherRequest.getContext().getUserAgent();
						String appName = "流程中心";							
						button.put("actionError",I18nRes.findValue(appId,language,"请安装"+appName+"应用"));	
						button.put("target", "mainFrame");
					}					
				}
				button.put("action",actionUrl);
				button.put("color", "white");
				button.put("functionId", SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench").getId());
				button.put("functionName",I18nRes.findValue(appId,language,"我的工作台"));
				
			}
			buttons.add(button);
			ro.put("buttons",buttons );
		}
		
		
		return ro;
	}
	
	
	
}
