/*
 * Rewrites the HTML tag fragments in the $TAGS map after a dictionary form loads. For a new item
 * record (no stored BO under boId) in a dictionary known to KVDictCache, it prefills ITEMNO. Tree
 * dictionaries get the next code, derived from the code rule and the highest existing item, plus a
 * parent-code selector locked to the derived parent. Flat dictionaries get an empty field with an
 * icon that fills in a UUID. For an existing main record, it sets DICT_ARROR_Display to show or
 * hide an element based on the user's rights or ownership.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.cache.KVDictDataCache;
import com.evvalio.apps.dict.dao.DictDao;
import com.evvalio.apps.dict.model.KVDictDataModel;
import com.evvalio.apps.dict.util.KVDictItemUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.commons.security.ac.model.DictFormACCM;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;

import java.util.List;
import java.util.Map;

public class KVFormAfterLoadEvent extends ExecuteListener {

	@Override
	public void execute(ProcessExecutionContext ctx) throws Exception {
		String boName = ctx.getParameterOfString("$BONAME");
		String boId = ctx.getParameterOfString("$BOID");
		String processInstanceId = ctx.getProcessInstance().getId();
		BO boData = SDK.getBOAPI().get(boName, boId);
		
		// boData is null only when no record exists yet for boId, so this branch handles a fresh
		// item form in a dictionary found in the cache.
		if(boName.equalsIgnoreCase("BO_ACT_DICT_KV_ITEM") && boData == null && KVDictCache.getModelByBindId(processInstanceId) != null){
			Map<String,Object> tags = ctx.getParameterOfMap("$TAGS");
			String str = tags.get("Evvalio").toString();
			String tempValue = "";
			
			// Without an ITEMNO tag nothing is rewritten, not even the Evvalio tag.
			if(tags.get("ITEMNO") == null){
				return;
			}
			
			//判断是否是树结构
			if(KVDictCache.getModelByBindId(processInstanceId).isTree()){
				String codeRule = KVDictItemUtil.getCodeRule(processInstanceId);
				// The rows are sorted by ITEMNO descending, then CREATEDATE, so list.get(0) is the
				// item with the greatest code and becomes the base for the next code.
				String sql = "select * from " + DictDao.KVDictDataEntityName_ITEM + " where BINDID='" + processInstanceId + "' order by ITEMNO DESC,CREATEDATE DESC";
				List<KVDictDataModel> list = DBSql.query(sql,KVDictDataCache.getCache().newMapper());
				String value = "";
				if(list != null && !list.isEmpty()){
					KVDictDataModel model = list.get(0);
					String preNO = model.getNo();
					// If the greatest code fits some level of the code rule, the next code is
					// derived from it. Otherwise numbering restarts at the rule's first default
					// code.
					if(preNO.matches(KVDictItemUtil.getCodeRuleRegexForAllLevel(codeRule))){
						String no = tags.get("ITEMNO").toString();
						/**
						 * 获取下一条编码规则
						 * */
						value = KVDictItemUtil.getNextDefaultValueCodeRule(codeRule,preNO);
						tempValue = value;	
						
						// The two replacements handle a value attribute in double or single
						// quotes, and both write it back in double quotes.
						no = no.replaceAll("value=\".*?\"", "value=\"" + value + "\"");
						no = no.replaceAll("value='.*?'", "value=\"" + value + "\"");
						tags.put("ITEMNO", no);
						
						// When the base code is at the rule's last level, the ISLEAF checkbox is
						// preset to value 1 and checked. The form-data JSON inside the Evvalio tag
						// is also switched from ISLEAF 0 to 1.
						if(KVDictItemUtil.isLastLevel(codeRule,preNO)){
							String isLeaf = tags.get("ISLEAF").toString();
							isLeaf = isLeaf.replaceAll("value=\".*?\"", "value=\"1\" checked");
							isLeaf = isLeaf.replaceAll("value='.*?'", "value=\"1\" checked");
							tags.put("ISLEAF", isLeaf);
							
							str = str.replaceAll("ISLEAF\":\"0\"}</textarea>", "ISLEAF\":\"1\"}</textarea>");
						}
					}else{
						String no = tags.get("ITEMNO").toString();
						/**
						 * 获取第一条编码规则
						 * */
						value = KVDictItemUtil.getDefaultValueCodeRule(codeRule);
						tempValue = value;
						no = no.replaceAll("value=\".*?\"", "value=\"" + value + "\"");
						no = no.replaceAll("value='.*?'", "value=\"" + value + "\"");
						tags.put("ITEMNO", no);
					}
				}else{				
					String no = tags.get("ITEMNO").toString();
					value = KVDictItemUtil.getDefaultValueCodeRule(codeRule);
					tempValue = value;
					no = no.replaceAll("value=\".*?\"", "value=\"" + value + "\"");
					no = no.replaceAll("value='.*?'", "value=\"" + value + "\"");
					tags.put("ITEMNO", no);
				}
				
				// The parent code is derived from the new code. The select2 initialiser for PNO in
				// the Evvalio script is rewritten to preselect it, disable the control and load
				// options from this instance's items ordered by ITEMNO.
				String pNO = KVDictItemUtil.getPNO(processInstanceId,codeRule,tempValue);
				str = str.replaceAll("(UIInit.initUIComponentSelect2\\(\"PNO\".*?)(\"data\":\\{\"sql\":\".*?\")", "$1\"selectVal\":\"" + pNO + "\",\"disable\":true,\"data\":\\{\"sql\":\"select * from " + DictDao.KVDictDataEntityName_ITEM + " where BINDID='" +  processInstanceId + "' order by ITEMNO\"");
			}else{
				String no = tags.get("ITEMNO").toString();
				// For a flat dictionary the value is cleared. The help icon's click handler
				// carries a UUID generated at render time and writes it into #ITEMNO.
				no = no.replaceAll("value=\".*?\"", "value=\"\"");
				no = no.replaceAll("value='.*?'", "value=\"\"");
				no = "<div>"+no+"<img src=\"../apps/_bpm.platform/img/model/help.gif\" border=\"0\" onclick=\"$('#ITEMNO').val('"+UUIDGener.getUUID()+"');return false;\" style=\"cursor:pointer;float: right;margin-right:5px;position:relative;top: -21px\" title=\"提供一个UUID串\"></div>";
				tags.put("ITEMNO", no);
			}
		
			// Sets ITEMNO in the editgrid data JSON to tempValue, which stays empty for flat
			// dictionaries.
			str = str.replaceAll("\"FORM_EDITGRID_DATA_ATTR_COLUMN\":\\{\"isCreate\":false\\},\"ITEMNO\":\".*?\"", "\"FORM_EDITGRID_DATA_ATTR_COLUMN\":\\{\"isCreate\":false\\},\"ITEMNO\":\""+tempValue+"\"");
			tags.put("Evvalio", str);
		}
		
		if(boName.equalsIgnoreCase("BO_ACT_DICT_KV_MAIN") && boData != null && KVDictCache.getModelByBindId(processInstanceId) != null){
			Map<String,Object> tags = ctx.getParameterOfMap("$TAGS");
			// Manager rights mean access-control permission on this process instance under the
			// dictionary form resource type, or being a system administrator.
			boolean haveManagerSec = SDK.getPermAPI().havingACPermission(ctx.getUserContext().getUID(),DictFormACCM.resourceType,processInstanceId, 0) || SDK.getPermAPI().isSystemAdministrator(ctx.getUserContext().getUID());
			
			// Without manager rights, only the record's creator sees the element; everyone else
			// gets display:none.
			if(!haveManagerSec){
				if(boData.getCreateUser().equals(ctx.getUserContext().getUID())){
					tags.put("DICT_ARROR_Display", "");
				}else{
					tags.put("DICT_ARROR_Display", "display:none;");
				}
			}else{
				tags.put("DICT_ARROR_Display", "");
			}
		}
		
	}

}
