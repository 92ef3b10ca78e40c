/*
 * Handles web actions for dictionary process forms. It saves dictionary metadata through DictDao,
 * resolves a tree item's parent number with KVDictItemUtil, and opens the form of the process
 * instance bound to a dictionary key. It also renders the field configuration page. Each action
 * returns a string, either ResponseObject JSON or HTML.
 */
package com.evvalio.apps.dict.web;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.dao.DictDao;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.apps.dict.util.KVDictItemUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.exception.AWSAPIException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DictWeb extends ActionWeb {
	
    public DictWeb() {
		
	}

	public DictWeb(UserContext userContext) {
		super(userContext);
	}
	
	public String saveDictMeta(String processInstId, String processDefId, String boId, String dictMeta,
			String componentSetting){
		
		// The response starts as the failure message and switches to success only when the DAO
		// returns true. An AWSAPIException replaces the message with its own text, and other
		// exceptions propagate.
		ResponseObject reponseObject = ResponseObject.newErrResponse(
				"保存失败");
		boolean success = false;
		try {
			success = new DictDao().saveDictMeta(processInstId,
					processDefId, boId, dictMeta,
					componentSetting);
		} catch (AWSAPIException e) {
			reponseObject.err(ExceptionUtil.getMessage(e));
		}

		if (success) {
			reponseObject.ok("保存成功");
			return reponseObject.toString();
		} else {
			return reponseObject.toString();
		}

	}
	/** 
	 * @Methods:getPNO 
	 * @Description:根据字典项编号获取上级字典编号
	 * @param processInstId
	 * @param itemNO
	 * @return String 
	 */
	public String getPNO(String processInstId, String itemNO) {
		
		ResponseObject reponseObject = ResponseObject
				.newOkResponse();

		KVDictModel model = KVDictCache
				.getModelByBindId(processInstId);
		String codeRule = KVDictItemUtil
				.getCodeRule(processInstId);
		String pNO = "";
		// Only tree dictionaries look up a parent. For example, rule 99-99 and itemNO 0102 format
		// to 01-02, giving parent 01; if no item 01 exists under this bind id, the reply becomes
		// an error. First-level items such as 01 keep an ok reply with an empty PNO.
		if (model.isTree()) {

			pNO = KVDictItemUtil.getPNO(
					processInstId, codeRule, itemNO);

			if (!KVDictItemUtil.isFirstLevel(codeRule,
					itemNO)) {
				if ("".equals(pNO)) {
					reponseObject = ResponseObject
							.newErrResponse();
				}
			}

		}
		reponseObject.put("PNO", pNO);

		return reponseObject.toString();
		
	}
	public String redirectUrl(String dictKey){
		
		//获取字典数据对应的流程实例数据
		BOQueryAPI boQuery = SDK.getBOAPI().query("BO_ACT_DICT_KV_MAIN",true)
		.addQuery("DICTKEY=",dictKey);
		List<BO> list = boQuery.list();
		BO boData = null;
		ProcessInstance processInstance = null;
		// Only the first matching row is used, and its bind id names the process instance whose
		// form page is returned. A missing row or a missing instance raises
		// AWSObjectNotFindException.
		if(list!=null&&list.size()>0){
			boData = list.get(0);
			processInstance = SDK.getProcessAPI().getInstanceById(boData.getBindId());
			if(processInstance==null){
				throw new AWSObjectNotFindException("基础字典["+dictKey+"]未找到对应的实例数据");
			}
			return SDK.getFormAPI().getDWFormMainPage(getContext(), processInstance, 1);
		}else{
			throw new AWSObjectNotFindException("基础字典["+dictKey+"]未找到数据");
		}
	}

	public String configPage(UserContext me, String uiId, String boItemId, String appId,String fieldName,
			String boDefId, String config) {
		Map<String, Object> macroLibraries = new LinkedHashMap<String, Object>();
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("uiId", uiId);
		macroLibraries.put("boItemId", boItemId);
		macroLibraries.put("appId", appId);
		macroLibraries.put("fieldName", fieldName);
		macroLibraries.put("boDefId",boDefId);
		// config is encoded for an HTML attribute before the merge, while the other values go into
		// the template unchanged.
		macroLibraries.put("config",Html.encodeForHTMLAttribute(config));
		
		return HtmlPageTemplate.merge(appId,
				"com.evvalio.apps.dict.ui.config.htm", macroLibraries);
	}

}
