/*
 * Validates and completes a dictionary item before it is saved. For tree dictionaries it sets
 * ISLEAF from the code's level. It throws BPMNError 104 when an existing item names its own stored
 * code as parent, 101 when the code breaks the code rule, and 102 when a non-first-level code has
 * no parent. Every item code must also pass the 103 character check. The formBeforeSave hooks then
 * run.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.apps.dict.util.KVDictItemUtil;
import com.evvalio.apps.dict.util.KVFormEventUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;

import java.sql.Connection;

public class KVFormBeforeSaveEvent extends InterruptListener {

	@SuppressWarnings("rawtypes")
	@Override
	public boolean execute(ProcessExecutionContext ctx) throws Exception {
		String processInstanceId = ctx.getProcessInstance().getId();
		String boName = ctx.getParameterOfString("$BONAME");
		BO formData = (BO)ctx.getParameter("$FORMDATA");
		Connection conn = (Connection) ctx.getParameter("$CONNECTION");
		
		KVDictModel model = KVDictCache.getModelByBindId(processInstanceId);
		
		if(boName.equalsIgnoreCase("BO_ACT_DICT_KV_ITEM") && model != null){
			// Stored version of the record, read through the event's connection; null for a new
			// item.
			BO oldBO = ((BOQueryAPI)SDK.getBOAPI().query(boName).connection(conn)).detailById(formData.getId());
			String itemNO = formData.get("ITEMNO").toString();
			//判断是否是树结构
			if(model.isTree()){
				String codeRule = KVDictItemUtil.getCodeRule(processInstanceId);
				
				if(KVDictItemUtil.isLastLevel(codeRule,itemNO)){
					formData.set("ISLEAF", 1);
				}else{
					formData.set("ISLEAF", 0);
				}
				
				if(oldBO != null){
					if(oldBO.get("ITEMNO").equals(formData.get("PNO"))){
						throw new BPMNError("104","不能为修改的代码创建子节点");
					}
				}
				
				if(!itemNO.matches(KVDictItemUtil.getCodeRuleRegexForAllLevel(codeRule))){
					throw new BPMNError("101","代码不符合编码规则:" + KVDictItemUtil.getCodeRule(processInstanceId));
				}
				
				if(!KVDictItemUtil.isFirstLevel(codeRule,itemNO)){
					if(formData.get("PNO").toString().equals("")){
						throw new BPMNError("102","不允许越级创建节点，请先创建上级节点");
					}
				}
			}
			
			// Codes must start with a letter or digit and may then contain letters, digits and
			// hyphens. For example, A1-02 passes, while A1_02 and -A1 fail.
			if(!itemNO.matches("[0-9A-Za-z]+(-|[0-9A-Za-z])*")){
				throw new BPMNError("103","代码不允许出现除-外的任何符号");
			}
		}
		
		
		KVFormEventUtil.executeInterruptLisEvent(ctx,"formBeforeSave");
		return true;
	}

}
