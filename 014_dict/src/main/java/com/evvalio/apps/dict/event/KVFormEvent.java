/*
 * Runs before a dictionary form loads and turns the dictionary's settings and the user's rights
 * into display policies on the process context. execute first works out manager rights and handle
 * rights. It then branches on the $BONAME parameter: the main table form or a single item form.
 * Both branches call setMeta, which applies the column, title, hide, read-only and not-null rules
 * stored in the dictionary's meta JSON, before tree-specific and system-record protections are
 * added. Users with neither right who did not create the process instance get the whole form
 * read-only.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.apps.dict.util.KVDictItemUtil;
import com.evvalio.apps.dict.util.KVDictMetaUtil;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.security.ac.model.DictFormACCM;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据字典表单加载事件。
 * 第一步：控制主子表的字段显示隐藏
 * 第二步：权限控制编辑
 */
public class KVFormEvent extends ExecuteListener {

	@Override
	public String getDescription() {
		return "表单加载前事件。控制主子表的字段显示隐藏，权限控制是否可编辑";
	}

	@Override
	public void execute(ProcessExecutionContext ctx) throws Exception {
		UserContext ui = ctx.getUserContext();
		String processInstanceId = ctx.getProcessInstance().getId();
		// Level 0 on the dictionary form resource counts as manager rights, and system
		// administrators and system masters are treated as managers too.
		boolean haveManagerSec = SDK.getPermAPI().havingACPermission(ui.getUID(), DictFormACCM.resourceType, processInstanceId, 0) || SDK.getPermAPI().isSystemAdministrator(ui.getUID()) || GradeSecurityUtil.isSystemMaster(ui.getUID());
		// Level 1 is handle rights. In the main branch it makes every main field read-only, while
		// in the item branch it keeps the item form editable.
		boolean haveHandleSec = SDK.getPermAPI().havingACPermission(ui.getUID(), DictFormACCM.resourceType, processInstanceId, 1);
		String boName = ctx.getParameterOfString("$BONAME");
		// The dictionary is looked up with the process instance id as its bind id; it may be null,
		// so each later use guards against that.
		KVDictModel kvDictModel = KVDictCache.getModelByBindId(processInstanceId);
		if (kvDictModel != null) {
			String dictModelAppId = kvDictModel.getAppId();
			// Developers or managers of the app the dictionary belongs to are raised to manager
			// rights on top of the checks above.
			if (AMCAPIManager.isDevelopApp(dictModelAppId, ui.getUID()) ||
					AMCAPIManager.isManagementApp(dictModelAppId, ui.getUID())) {
				haveManagerSec = true;
			}
		}

		// Exact, case-sensitive match for the main table; the item branch below matches
		// case-insensitively.
		if(boName.equals("BO_ACT_DICT_KV_MAIN")){
			setMeta(ctx, kvDictModel, boName);

			// 隐藏明细的字典编号字段
			ctx.addGridHiddenPolicy("BO_ACT_DICT_KV_ITEM", "DICTKEY");
			// With no cached model this check is skipped, so ISTREE stays editable.
			if(kvDictModel != null && KVDictItemUtil.isHaveItemData(kvDictModel.getDictKey())){
				// 如果已经录入过数据，则不允许调整字典的树结构
				ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_MAIN", "ISTREE");
			}
			// A null model falls into the flat case, hiding PNO and ISLEAF in the item grid.
			if(kvDictModel != null && kvDictModel.isTree()){
				// 树结构隐藏排序字段
				ctx.addGridHiddenPolicy("BO_ACT_DICT_KV_ITEM", "ORDERINDEX");
			} else {
				// 非树结构隐藏父节点字段、叶子节点字段
				ctx.addGridHiddenPolicy("BO_ACT_DICT_KV_ITEM", "PNO");
				ctx.addGridHiddenPolicy("BO_ACT_DICT_KV_ITEM", "ISLEAF");
			}

			// Managers keep an editable form, except for the listed fields on a system dictionary;
			// the handle and creator checks below apply only to non-managers.
			if(haveManagerSec) {
				if(kvDictModel != null && kvDictModel.isSystem()){
					//保护系统字段：备注、字典名称、字典编号、字典类别、应用、树结构不可编辑
					ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_MAIN", "MEMO");
					ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_MAIN", "DICTNAME");
					ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_MAIN", "DICTKEY");
					ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_MAIN", "DICTCATEGORY");
					ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_MAIN", "APPID");
					ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_MAIN", "ISTREE");
				}
			}else{
				if(haveHandleSec){
					//将表单设置为只读
					List<BOItemModel> list = BOCache.getInstance().getBOItemList(BOCache.getInstance().getModelByEntityName("BO_ACT_DICT_KV_MAIN"));
					for (int i = 0; i < list.size(); i++) {
						ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_MAIN", list.get(i).getName());
					}
				}else{
					// A non-manager without handle rights who created the instance keeps full
					// editing.
					if(!ctx.getProcessInstance().getCreateUser().equals(ui.getUID())){//实例的创建人才能编辑
						ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_MAIN");
					}
				}
			}

		} else if(boName.equalsIgnoreCase("BO_ACT_DICT_KV_ITEM")){
			String boId = ctx.getParameterOfString("$BOID").toString();
			// Loads the item row opened by $BOID so its ISSYS flag can be read; a null result
			// skips the system protection below.
			BO _bo = SDK.getBOAPI().query("BO_ACT_DICT_KV_ITEM").detailById(boId);

			// In item mode setMeta adds form policies rather than grid policies, plus read-only,
			// not-null and custom component rules.
			setMeta(ctx, kvDictModel, boName);

			// 隐藏明细的字典编号字段
			ctx.addFormHiddenPolicy("BO_ACT_DICT_KV_ITEM", "DICTKEY");
			// Unlike the grid, the tree item form keeps ISLEAF visible but read-only.
			if(kvDictModel != null && kvDictModel.isTree()){
				// 树结构隐藏排序字段
				ctx.addFormHiddenPolicy("BO_ACT_DICT_KV_ITEM", "ORDERINDEX");
				// 树结构设置叶子节点字段为只读
				ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_ITEM", "ISLEAF");
			} else {
				// 非树结构隐藏父节点字段、叶子节点字段
				ctx.addFormHiddenPolicy("BO_ACT_DICT_KV_ITEM", "PNO");
				ctx.addFormHiddenPolicy("BO_ACT_DICT_KV_ITEM", "ISLEAF");
			}
			if(_bo != null){
				int isSys = _bo.get("ISSYS", Integer.class);
				// Only ISSYS equal to 1 marks a system item; any other value leaves these fields
				// to the rules above.
				if(isSys==1){
					//保护系统字段：字典项编号、各语言名称、是否最末级、是否树结构不可编辑
					ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_ITEM", "ITEMNO");
					ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_ITEM", "CNNAME");
					ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_ITEM", "ENNAME");
					ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_ITEM", "BIG5NAME");
					ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_ITEM", "ISLEAF");
					ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_ITEM", "ISTREE");
					if (!Quota.isI18n()) { // 非多语言版本，则隐藏英文、繁体名称字段
						ctx.addFormHiddenPolicy("BO_ACT_DICT_KV_ITEM", "ENNAME");
						ctx.addFormHiddenPolicy("BO_ACT_DICT_KV_ITEM", "BIG5NAME");
					}
				}
			}
			// Same creator fallback as the main branch, but here users with handle rights keep the
			// item form editable.
			if(!haveManagerSec && !haveHandleSec){
				if(!ctx.getProcessInstance().getCreateUser().equals(ui.getUID())){//实例的创建人才能编辑
					ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_ITEM");
				}
			}
		}
	}

	/**
	 * Applies the dictionary's meta settings to the item table: as grid policies when called for
	 * the main form, and as form policies for an item form. With options configured, optionsSet
	 * drives per-column rules. Without them, every item field whose name contains EXT, or ends
	 * with NAME but does not start with the user's upper-cased language code, is hidden in both
	 * form and grid. Example: language en hides CNNAME and BIG5NAME but keeps ENNAME.
	 */
	public void setMeta(ProcessExecutionContext ctx, KVDictModel model, String boName){
		BOModel boModel = BOCache.getInstance().getModelByEntityName(boName);
		JSONObject dictMeta = new JSONObject();
		JSONObject componentSetting = new JSONObject();
		JSONObject optionsMeta = new JSONObject();
		UserContext uc = ctx.getUserContext();

		if(model != null){
			dictMeta = KVDictMetaUtil.fromStrValue(model.getDictMeta());
			componentSetting = KVDictMetaUtil.fromStrValue(model.getComponentSetting());
			// A missing optionsSet leaves optionsMeta null, which routes to the else branch below.
			optionsMeta = dictMeta.getJSONObject("optionsSet");
			List<String> list = KVDictMetaUtil.getMetaList(uc, model.getDictMeta(), model.isTree());
			ctx.addGridColumnPolicy("BO_ACT_DICT_KV_ITEM", list);
		}

		// The model is non-null inside this branch, because optionsMeta stays an empty object when
		// it is null.
		if(optionsMeta != null && optionsMeta.size()>0){
			JSONObject enabledDictMeta = KVDictMetaUtil.getEnabled(model.getDictMeta());
			List<BOItemModel> list = new ArrayList<>();
			for(String key : optionsMeta.keySet()){
				// Keys in optionsSet that are not in the enabled subset are hidden, in the grid
				// for the main form or in the item form otherwise, and get no further rules.
				if(!enabledDictMeta.containsKey(key)){
					if(boName.equals("BO_ACT_DICT_KV_MAIN")){
						ctx.addGridHiddenPolicy("BO_ACT_DICT_KV_ITEM", key);
					} else{
						ctx.addFormHiddenPolicy("BO_ACT_DICT_KV_ITEM", key);
					}
					continue;
				}
				JSONObject columnMeta = optionsMeta.getJSONObject(key);
				// An empty title string keeps the field's default label.
				if(!"".equals(columnMeta.getString("title"))){
					ctx.setFieldTitlePolicy("BO_ACT_DICT_KV_ITEM", key, columnMeta.getString("title"));
				}
				// Read-only, not-null and custom component rules apply only when a single item
				// form is being edited.
				if(boName.equals("BO_ACT_DICT_KV_ITEM")){
					// control is matched by substring, so a value holding both readOnly and
					// notNull sets both policies.
					if(columnMeta.getString("control").contains("readOnly")){
						ctx.addFormReadOnlyPolicy("BO_ACT_DICT_KV_ITEM", key);
					}
					if(columnMeta.getString("control").contains("notNull")){
						ctx.addFormNotNullPolicy("BO_ACT_DICT_KV_ITEM", key);
					}
					BOItemModel oldBoItem = BOCache.getInstance().getBOItemModelByItemName(boModel, key);
					if(componentSetting.containsKey(key)){
						JSONObject item = componentSetting.getJSONObject(key);
						String uiType = item.getString("uiType");
						JSONObject config = item.getJSONObject("config");
						// A component override needs both a uiType and a config; a new field model
						// is built from the cached one, then given the new component id and
						// settings.
						if(!UtilString.isEmpty(uiType) && !UtilString.isEmpty(config)){
							BOItemModel newBoItem = new BOItemModel();
							newBoItem.setModel(oldBoItem);
							newBoItem.setComponentId(uiType);
							newBoItem.setComponentSetting(config.toString());
							list.add(newBoItem);
						}
					}
				}
			}
			if(list.size() > 0){ // 自定义项目组件
				// Overrides are stored under the $CUSTOM_BOITEMMODEL parameter only when at least
				// one was collected.
				ctx.setParameter("$CUSTOM_BOITEMMODEL", list);
			}
		}else{
			// 未配置字段选项时，隐藏扩展字段及非当前语言的名称字段
			List<BOItemModel> boItemModels = BOCache.getInstance().getBOItemList(BOCache.getInstance().getModelByEntityName("BO_ACT_DICT_KV_ITEM"));
			for (BOItemModel boItemModel : boItemModels) {
				String modelName = boItemModel.getName();
				if(modelName.contains("EXT") || (modelName.endsWith("NAME") && !modelName.startsWith(uc.getLanguage().toUpperCase()))){
					ctx.addFormHiddenPolicy("BO_ACT_DICT_KV_ITEM", boItemModel.getName());
					ctx.addGridHiddenPolicy("BO_ACT_DICT_KV_ITEM", boItemModel.getName());
				}
			}
		}
	}
}
