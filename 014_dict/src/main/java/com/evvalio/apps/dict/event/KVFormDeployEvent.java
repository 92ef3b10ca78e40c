/*
 * Builds the URL that opens the platform's navigation deploy dialog for a dictionary. It reads the
 * cached model for the current process instance and forms the menu link from linkURL plus the
 * dictionary key. That link is URL-encoded into the dialog URL with the session id and, as
 * function name, the dictionary name. The URL is returned in an OK response.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListener;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.net.URLEncoder;

public class KVFormDeployEvent extends ValueListener implements ValueListenerInterface {

	/**
	 * Shared link prefix. KVFormAfterSaveEvent uses it to find and rewrite the menu link when a
	 * dictionary key changes, and the same URL form is used to locate the entry on removal.
	 */
	public static String linkURL = "./w?sid=@sid&cmd=com.evvalio.apps.dict_redirect_url&dictKey=";
	
	@Override
	public String execute(ProcessExecutionContext ctx) throws Exception {
		UserContext ui = ctx.getUserContext();
        ProcessInstance processInstance = ctx.getProcessInstance();
        KVDictModel kvDictModel = KVDictCache.getModelByBindId(processInstance.getId());
        
        String linkUrl = linkURL + kvDictModel.getDictKey();
        
        String url = "./w?sid="
	                + ui.getSessionId()
	                + "&cmd=CLIENT_COMMON_NAVIGATION_DESIGN_DEPLOY_OPEN&url="
	                + URLEncoder.encode(linkUrl)
	                + "&functionName="
	                + kvDictModel.getDictName();
        
        ResponseObject ro = ResponseObject.newOkResponse();
	    ro.put("url", url);
		return ro.toString();
	}

}
