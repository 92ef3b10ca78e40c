/*
 * Resolves an "appId:className" registration string to a bean from that app and, if the bean
 * implements WorkbenchColumnInterface, asks it for extra workbench column definitions for the
 * given user, connection, process and task. getColumnModelsResponse calls getWorkbenchColumnModels
 * and puts each returned column into an ok response, keyed by the column's name. The three column
 * string fields start as empty strings and only private setters can change them.
 */
package com.evvalio.apps.workbench.util;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.event.impl.ValueHandler;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.workbench.WorkbenchColumnInterface;
import com.evvalio.bpms.client.workbench.WorkbenchColumnModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.util.List;

public class WorkbenchColumnUtil {
	private String columnTh;
	private String columnCol;
	private String columnIndex;
	
	public WorkbenchColumnUtil(){
		columnTh = "";
		columnCol = "";
		columnIndex = "";
	}
	/**
	 * 返回对应的扩展列列表，若配置错误，返回null
	 * @param classNameStr 格式为 appId:类名
	 */
	public List<WorkbenchColumnModel> getWorkbenchColumnModels(Connection conn,UserContext uc,String classNameStr,ProcessInstance processInstance,TaskInstance taskInstance){
		List<WorkbenchColumnModel> list = null;
		if(!UtilString.isEmpty(classNameStr) ){
			// Only the first colon splits the string, so "a.b:com.x.Col" gives appId "a.b" and
			// className "com.x.Col", and any later colons stay in the class name.
			if(classNameStr.indexOf(":")!=-1){
				String appId = classNameStr.substring(0,classNameStr.indexOf(":"));
				String className = classNameStr.substring(classNameStr.indexOf(":")+1, classNameStr.length());
				
				AppContext appContext = null;
				appContext = SDK.getAppAPI().getAppContext(appId);
				// An unknown app id is logged under the workbench app's own context and yields
				// null, the same result as any other configuration error.
				if(appContext==null){
					AppsLogger.warn(SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench"),"参数配置中，指定的AppId不存在");					
					return null;
				}
				WorkbenchColumnInterface  eventObj = null;
				// The handler resolves className inside the target app's context under the event
				// name; a null bean leaves the list null without a warning.
				ValueHandler handler = new ValueHandler();
				handler.setEventName("WorkbenchColumnExtendEvent");
				Object o = handler.getBeans(className, appContext);
				if(o!=null){
					if(o instanceof WorkbenchColumnInterface){
						eventObj = (WorkbenchColumnInterface) o;
						// The implementation's list is returned as it is, so it may itself be null
						// or empty.
						list = eventObj.getColumnDefinitionList(uc,conn,processInstance,taskInstance);
					}else{
						AppsLogger.warn(appContext, "类构造器匹配错误，必须实现WorkbenchColumnInterface接口");
					}
				}
			}else{
				AppsLogger.warn(SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench"),"工作台扩展列事件类注册格式不正确，注册类："+classNameStr);
			}
		}
		return list;
	}
	public ResponseObject getColumnModelsResponse(Connection conn,UserContext uc,String className,ProcessInstance processInstance,TaskInstance taskInstance){
		ResponseObject response = ResponseObject.newOkResponse("extendColumn");
		// A null result from a bad configuration still produces an ok response, just without any
		// column entries.
		List<WorkbenchColumnModel> models = getWorkbenchColumnModels(conn,uc,className,processInstance,taskInstance);
		if(models!=null){
			for(WorkbenchColumnModel model:models){
				response.put(model.getName(),model);
			}
		}
		return response;
	}
	public String getColumnTh() {
		return columnTh;
	}
	public String getColumnCol() {
		return columnCol;
	}
	public String getColumnIndex() {
		return columnIndex;
	}
	private void setColumnTh(String columnTh) {
		this.columnTh = columnTh;
	}
	private void setColumnCol(String columnCol) {
		this.columnCol = columnCol;
	}
	private void setColumnIndex(String columnIndex) {
		this.columnIndex = columnIndex;
	}
	
	
}
