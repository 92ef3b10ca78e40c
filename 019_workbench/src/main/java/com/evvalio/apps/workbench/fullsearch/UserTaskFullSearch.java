package com.evvalio.apps.workbench.fullsearch;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ProcessPubicListener;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.util.ThreadMgr;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

public class UserTaskFullSearch extends ProcessPubicListener{

	@Override
	public void call(final String eventName, final TaskInstance taskInst, final ProcessExecutionContext ctx) {
		if(taskInst == null){
			return;
		}		
		AppsAPIManager manager = AppsAPIManager.getInstance();
		boolean flag = manager.isActive("com.evvalio.apps.addons.es");
		if(!flag){
			return;
		}
		ThreadMgr.execute(new Runnable(){

			@Override
			public void run() {
				if(eventName.equals("TASK_CREATE")
						&& taskInst.getActivityType().equals("userTask")){					
					FullSearchTool tool = new FullSearchTool();
					try {
						tool.createTaskMessageIndex(ctx.getUserContext(), taskInst);
					} catch (Exception e) {
						e.printStackTrace();
						AppAPI appAPI = SDK.getAppAPI();
						AppsLogger.err(appAPI.getAppContext("com.evvalio.apps.workbench"), "全文检索入库发生错误"+e.getMessage());
					}
				}
				else 
				if(eventName.equals("TASK_DELETE")
						&& taskInst.getActivityType().equals("userTask")){					
					try {
						FullSearchTool tool = new FullSearchTool();
						tool.deleteTaskMessageIndex(ctx.getUserContext(), taskInst.getId());
					} catch (Exception e) {
						e.printStackTrace();
						AppAPI appAPI = SDK.getAppAPI();
						AppsLogger.err(appAPI.getAppContext("com.evvalio.apps.workbench"), "全文检索删除发生错误"+e.getMessage());
					}
				}
			}		
		});
	}

}
