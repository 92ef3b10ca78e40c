/*
 * Renders the options page for one key-value dictionary. It reads the dictionary's main record
 * bound to the current process instance and parses its DICTMETA and COMPONENTSETTING JSON. It then
 * emits one editable table row per selected column of the item model, using saved settings over
 * the model's own values. A code-rule input is added only for tree dictionaries, and the four form
 * event scripts are passed through before everything is merged into the options template.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.dao.DictDao;
import com.evvalio.apps.dict.util.KVDictItemUtil;
import com.evvalio.apps.dict.util.KVDictMetaUtil;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListener;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the options page of a key-value dictionary form: one table row per configurable column of
 * BO_ACT_DICT_KV_ITEM, plus the code-rule field and the form event scripts, merged into
 * com.evvalio.apps.dict.options.htm.
 */
public class KVFormOptionsButtonEvent extends ValueListener implements ValueListenerInterface {

	/**
	 * Returns the merged page HTML; when no main record is bound to the process instance, the ids
	 * and both settings strings are empty.
	 */
	@Override
	public String execute(ProcessExecutionContext ctx) throws Exception {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();

		UserContext me = ctx.getUserContext();
		String processInstId = ctx.getProcessInstance().getId();
		DictDao dao = new DictDao();
		// Column definitions of the item model; each one is a candidate row, filtered in the loop
		// below.
		List<BOItemModel> dictcolumnNameList = BOCache.getInstance()
				.getBOItemList(BOCache.getInstance().getModelByEntityName("BO_ACT_DICT_KV_ITEM"));

		StringBuilder columnHtml = new StringBuilder("");
		// Counts only rows actually emitted, because skipped columns continue before the
		// increment; it drives the default order index.
		int i = 0;
		BO mainBO = SDK.getBOAPI().query("BO_ACT_DICT_KV_MAIN", true)
				.detailByBindId(ctx.getProcessInstance().getId());
		
		String dictMetaStr = mainBO == null ? "" : mainBO.getString("DICTMETA"); // 配置信息源
		String componentSettingStr = mainBO == null ? "" : mainBO.getString("COMPONENTSETTING"); // 配置信息源
		String boId = mainBO == null ? "" : mainBO.getId();
		String processDefId = mainBO == null ? "" : mainBO.getProcessDefId();

		JSONObject dictMeta = KVDictMetaUtil.fromStrValue(dictMetaStr);
		JSONObject componentSetting = KVDictMetaUtil.fromStrValue(componentSettingStr);
		// Either section may be absent and give null; per-column options and event scripts then
		// fall back to defaults.
		JSONObject optionsMeta = dictMeta.getJSONObject("optionsSet");
		JSONObject eventsMeta = dictMeta.getJSONObject("eventSet");
		for (BOItemModel model : dictcolumnNameList) {
			// A column is kept if its name contains EXT, or ends with NAME without starting with
			// the user's language code in upper case. For language zh, ZHNAME is skipped, ENNAME
			// and EXT1 are kept, and a column such as MEMO is skipped.
			if (!model.getName().contains("EXT")
					&& (!model.getName().endsWith("NAME") || model.getName().startsWith(me.getLanguage().toUpperCase())))
				continue;
			JSONObject columnMeta = optionsMeta == null ? null : optionsMeta.getJSONObject(model.getName());
			String checked = "";
			// Default order index steps by ten per emitted row, so the first three rows get 10, 20
			// and 30.
			String orderIndex = String.valueOf((i + 1) * 10);
			String title = model.getTitle();
			String control = "";
			// Saved options for this column override the defaults; an empty saved orderIndex,
			// title or control keeps the default computed above.
			if (columnMeta != null) {
				checked = columnMeta.getBoolean("enabled") ? "checked" : "";
				orderIndex = "".equals(UtilJson.optString(columnMeta, "orderIndex")) ? orderIndex
						: UtilJson.optString(columnMeta, "orderIndex");
				title = "".equals(columnMeta.getString("title")) ? title : columnMeta.getString("title");
				control = "".equals(columnMeta.getString("control")) ? control : columnMeta.getString("control");
			}

			columnHtml.append("<tr>");
			// The first cell is read-only text; every input and the button after it carry the
			// column name in a row attribute.
			columnHtml.append("<td>").append(model.getTitle() + "<br/>").append(
					"<span style='color:#BBB;' name = 'name'>" + model.getName() + "</span><span style='color:#BBB;'>(最大"
							+ model.getLength() + "字符)</span>")
					.append("</td>");
			columnHtml.append("<td align='center'><input class='awsui-checkbox' type='checkbox' " + checked
					+ " name='" + "enabled" + "' row='" + model.getName() + "'/></td>");
			columnHtml.append("<td align='center' class='enableSet'><input type='text' name='" + "title" + "' row='"
					+ model.getName() + "' value='" + Html.encodeForHTMLAttribute(title) + "' placeholder ='" + Html.encodeForHTMLAttribute(title) + "'/></td>");
			// 添加配置按钮
			String uiType = "";
			String config = "";
			// Component configuration is keyed by column name; a column without an entry gets
			// empty uiType and config attributes on its button.
			if(componentSetting.containsKey(model.getName())) {
				JSONObject item = componentSetting.getJSONObject(model.getName());
				uiType = UtilJson.optString(item, "uiType");
				config = UtilJson.optString(item, "config");
			}
			columnHtml.append("<td align='center' class='enableSet'>");
			// The button hands the current uiType and config, plus the BO model and item ids, to
			// openConfigPage; the values are encoded to fit inside single-quoted attributes.
			columnHtml.append("<button name='configButton' class='button' uiType='" + Html.encodeForHTMLAttribute(uiType) + "' config='" + Html.encodeForHTMLAttribute(config)+ "' row='" + model.getName() + "'");
			columnHtml.append(" boDefId='").append(model.getBoModelId()).append("'");
			columnHtml.append(" boItemId='").append(model.getId()).append("'");
			columnHtml.append(" onclick='openConfigPage(this);return false;'>");
			columnHtml.append("配置</button>");
			columnHtml.append("</td>");
			
			columnHtml.append("<td align='center' class='enableSet'><input type='text' id='control_" + model.getName()
					+ "' name='" + "control" + "' class='awsui-combobox control' row='" + model.getName() + "' value='" + Html.encodeForHTMLAttribute(control) + "'/></td>");
			columnHtml.append("<td align='center' class='enableSet'><input type='text' name='" + "orderIndex"
					+ "' row='" + model.getName() + "' value='" + Html.encodeForHTMLAttribute(orderIndex) + "' placeholder='" + Html.encodeForHTMLAttribute(orderIndex) + "'/></td>");
			columnHtml.append("</tr>");
			i++;
		}
		JSONObject returnJson = new JSONObject();
		returnJson.put("data", dictcolumnNameList);
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("userId", ctx.getUserContext().getUID());

		StringBuffer codeRuleStr = new StringBuffer("");
		// The code-rule section is built only when ISTREE equals "1"; otherwise the codeRule macro
		// is an empty string.
		if (mainBO != null && mainBO.getString("ISTREE").equals("1")) {
			String codeRule = KVDictItemUtil.getCodeRule(processInstId);
			String dictKey = mainBO.get("DICTKEY").toString();
			// Once the dictionary already has item data, the input is rendered readonly so the
			// rule cannot be edited on the page.
			String readOnly = KVDictItemUtil.isHaveItemData(dictKey) ? "readonly" : "";
			// 编码规则 输入
			codeRuleStr.append("<fieldset style=\"margin: 12px 0px;\"><legend>编码规则</legend></fieldset>");
			codeRuleStr.append("<table style=\"table-layout: fixed;\" class=\"awsui-ux\">");
			codeRuleStr.append("<tr>").append("<td><span>编码规则</span></td>");
			codeRuleStr.append("<td colspan=\"3\"><input " + readOnly
					+ " type=\"text\" name=\"codeRule\"" + "id=\"codeRule\" style=\"width: 100%\" value=\"" + Html.encodeForHTMLAttribute(codeRule)
					+ "\" title=\"若子表中有数据则不能修改编码规则<br/>默认为99-99即0101到9999<br/>例如：<br/>9-999=1001到9999<br/>9-9-9=111到999\" /></td>");
			codeRuleStr.append("</tr>").append("</table>");
		}

		macroLibraries.put("codeRule", codeRuleStr.toString());
		macroLibraries.put("columnHtml", columnHtml.toString());
		macroLibraries.put("processInstId", processInstId);
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("boId", boId);
		// All four event macros are always set, to empty strings when eventSet is absent, so the
		// template receives every placeholder.
		if (eventsMeta != null) {
			macroLibraries.put("formAfterSave", UtilJson.optString(eventsMeta, "formAfterSave"));
			macroLibraries.put("formAfterRemove", UtilJson.optString(eventsMeta, "formAfterRemove"));
			macroLibraries.put("formBeforeRemove", UtilJson.optString(eventsMeta, "formBeforeRemove"));
			macroLibraries.put("formBeforeSave", UtilJson.optString(eventsMeta, "formBeforeSave"));
		} else {
			macroLibraries.put("formAfterSave", "");
			macroLibraries.put("formAfterRemove", "");
			macroLibraries.put("formBeforeRemove", "");
			macroLibraries.put("formBeforeSave", "");
		}
		return HtmlPageTemplate.merge("com.evvalio.apps.dict", "com.evvalio.apps.dict.options.htm",
				macroLibraries);
	}

}
