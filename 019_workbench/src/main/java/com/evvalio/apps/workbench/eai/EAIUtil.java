/*
 * Finds the URL that the workbench DAO maps to a single task. The task is wrapped in a one-element
 * list and passed to getEAITaskBehaviorMap, whose result is keyed first by application name, then
 * by task id, and the "url" value is read from it. With no user context, a password-less session
 * is first opened for the task's target user, using the request IP and the portal default
 * language. A missing application or task entry gives an empty string.
 */
package com.evvalio.apps.workbench.eai;

import com.evvalio.apps.workbench.dao.Workbench;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.EAITaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class EAIUtil {
 
  public static String getEAIUrl(TaskInstance taskInst, UserContext userContext,String deviceType) {

    List<TaskInstance> list = new ArrayList<TaskInstance>();
    list.add(taskInst);
    Workbench dao = new Workbench();
    EAITaskInstance eaiTaskInstance = taskInst.toEAITask();
    if (userContext == null) {
        String targetUID = eaiTaskInstance.getTargetUid();
        SSOUtil sso = new SSOUtil();
        String sid = sso.registerClientSessionNoPassword(targetUID, AWSPortalConf.getDefaultLanguage(),
        		DispatcherRequest.getContext().getIp(), deviceType);
        userContext = UserContext.fromSessionId(sid);
    }
    // 查询EAI的行为与待办的对应关系
    Map<String, Map<String, Map<String, String>>> eai = dao.getEAITaskBehaviorMap(userContext,list);

	Map<String, Map<String, String>> app = eai.get(eaiTaskInstance.getApplicationName()); 
				
	if (app != null) {										
		Map<String, String> map =app.get(taskInst.getId()); 
				if (map != null) {
			          return map.get("url");
			      } 
	}
	return "";
    }

}
