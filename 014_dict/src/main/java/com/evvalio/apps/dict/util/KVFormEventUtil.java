/*
 * Runs the listener classes that a dictionary's metadata registers under eventSet. The dictionary
 * model is found by the context's process instance id, and its metadata is parsed through
 * KVDictMetaUtil.fromStrValue. The class name stored under the event name is then handed to
 * ExecuteHandler or InterruptHandler. Both methods cast the context to TaskBehaviorContext, so
 * callers must pass one.
 */
package com.evvalio.apps.dict.util;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.event.impl.ExecuteHandler;
import com.evvalio.bpms.bpmn.engine.event.impl.InterruptHandler;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.BPMNError;
import com.alibaba.fastjson.JSONObject;

public class KVFormEventUtil {

	/**
	 * 执行字典元数据eventSet中配置的事件
	 * 
	 * @param ctx
	 * @param eventName
	 *            事件名称
	 */
	public static void executeExecuteLisEvent(ProcessExecutionContext ctx, String eventName) throws AWSException, BPMNError{

		KVDictModel model = KVDictCache.getModelByBindId(ctx.getProcessInstance().getId());
		if (model != null) {
			String dictMeta = model.getDictMeta();
			JSONObject meataJo = KVDictMetaUtil
					.fromStrValue(dictMeta);

			JSONObject eventMeta = meataJo.getJSONObject("eventSet");

			if (eventMeta != null && eventMeta.size() > 0) {
				for (String tempEventName : eventMeta.keySet()) {
					// The class name is read by eventName on every pass, but the handler fires
					// only on the pass whose key equals eventName, so it runs at most once. A
					// missing or empty entry runs nothing.
					String eventClass = UtilJson.optString(eventMeta, eventName);
					if (!eventClass.equals("")) {
						if (tempEventName.equals(eventName)) {

							ExecuteHandler.create(eventName).handlerEvent(
									(TaskBehaviorContext) ctx, eventClass);
						}
					}
				}
			}
		}
	}

	public static void executeInterruptLisEvent(ProcessExecutionContext ctx, String eventName) throws Exception{

		KVDictModel model = KVDictCache.getModelByBindId(ctx.getProcessInstance().getId());
		if (model != null) {
			String dictMeta = model.getDictMeta();
			JSONObject meataJo = KVDictMetaUtil
					.fromStrValue(dictMeta);

			JSONObject eventMeta = meataJo.getJSONObject("eventSet");

			if (eventMeta != null && eventMeta.size() > 0) {
				for (String tempEventName : eventMeta.keySet()) {
					// Same lookup as executeExecuteLisEvent, except that emptiness is tested with
					// UtilString.isNotEmpty.
					String eventClass = eventMeta.getString(eventName);
					
					if (UtilString.isNotEmpty(eventClass)) {
						if (tempEventName.equals(eventName)) {

							InterruptHandler.create(eventName)
									.handlerEvent((TaskBehaviorContext) ctx,
											eventClass);
						}
					}
				}
			}
		}
	}

}
