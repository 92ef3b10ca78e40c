/*
 * Button handler that refreshes or drops a dictionary's cached data according to its ISCACHE flag.
 * It loads the main record bound to the current process instance and returns an error response if
 * none is saved. If ISCACHE is "1", it reloads the cache and reports the number of entries. Any
 * other value removes the cached entries, so readers go to the database.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.cache.KVDictDataCache;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListener;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.sdk.local.SDK;

/**
 * 刷新或清除缓存事件
 * */
public class KVFormCacheButtonEvent extends ValueListener implements ValueListenerInterface {
	private final String BONAME = "BO_ACT_DICT_KV_MAIN";
	@Override
	public String execute(ProcessExecutionContext ctx)throws Exception {
		String processInstId = ctx.getProcessInstance().getId();
		BO bo = SDK.getBOAPI().query(BONAME,true).detailByBindId(processInstId);
		if(bo == null){
			return ResponseObject.newErrResponse("表单数据未保存").toString();
		}else{
			String dictKey = bo.getString("DICTKEY");
			Boolean isCache = bo.getString("ISCACHE").equals("1");
			if (isCache) {
				int c = KVDictDataCache.refreshByDict(dictKey);
				return ResponseObject.newOkResponse("缓存已刷新[" + c + "个]").toString();
			} else {
				KVDictDataCache.removeByDict(dictKey);
				return ResponseObject.newWarnResponse("缓存已清除，应用场景将每次从数据库中直读").toString();
			}
		}
	}
}
