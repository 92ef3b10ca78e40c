/*
 * After a dictionary's process is removed, deletes the navigation entry that points at the
 * dictionary's redirect link, then drops the dictionary from the cache.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.web.DesignNavigationWeb;

/**
 * 字典表单删除监听
 *
 */
public class KVProcessAfterRemoveEvent extends ExecuteListener {
	@Override
	public void execute(ProcessExecutionContext ctx) throws Exception {
		String processInstanceId = ctx.getProcessInstance().getId();
		// The model must be read before the cache entry is removed below; when it is missing, only
		// the cache removal runs.
		KVDictModel oldModel = KVDictCache.getModelByBindId(processInstanceId);
		/**
		 * 删除导航栏
		 */
		if (oldModel != null) {
			String linkUrl = "./w?sid=@sid&cmd=com.evvalio.apps.dict_redirect_url" + "&dictKey=" + oldModel.getDictKey();
			// The navigation function id is looked up from the exact redirect link for this
			// dictionary key and prefixed with f_.
			String navId = "f_" + NavigationFunctionCache.getNavigationId(linkUrl);
			DesignNavigationWeb website = new DesignNavigationWeb(ctx.getUserContext());
			website.deleteNavigationObject(navId);
		}
		/**
		 * 清除缓存
		 */
		KVDictCache.removeByBindId(processInstanceId);
	}
}
