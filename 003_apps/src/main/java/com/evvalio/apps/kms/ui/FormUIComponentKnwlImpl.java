/*
 * Renders a form field whose stored value is a JSON array of card ids: a multi-select in edit
 * mode, and a comma-joined list of card names in read-only and grid cells. Every path parses the
 * value with fastjson into id strings and looks each one up in CardCache. Ids with no cached card
 * are dropped silently. Edit mode embeds the resolved id and name pairs as a JavaScript variable
 * named after the item, and getInitScript emits an initKnwlUI call with the same item name.
 * Editable grids instead query every BO row bound to the current process instance and pass per-row
 * maps, keyed by BO id, into HTML templates.
 */
package com.evvalio.apps.kms.ui;

import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormUIComponentKnwlImpl extends AbstractUIComponent {

	public FormUIComponentKnwlImpl(UIContext uiContext) {
		super(uiContext);
	}

	@Override
	public String getCustomUIJoinScript(UIContext context) {
		// The src path is relative, so it resolves against the URL of the page that hosts the
		// form.
		return "<script type='text/javascript' src='../apps/com.evvalio.apps.kms/js/com.evvalio.apps.kms.formuicomponentknwlimpl.js'></script>";
	}

	@Override
	public String getInitScript(UIContext uiContext, boolean readonly) {
		BOItemModel boItemModel = uiContext.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		// Read-only forms get no init call, because getUI then emits a label instead of the select
		// element whose id is the item name.
		if (!readonly) {
			return "initKnwlUI('" + boItemModel.getName() + "')";
		}
		return "";
	}

	@Override
	public String getUI(UIContext uiContext, boolean readonly) {
		StringBuilder html = new StringBuilder();
		BOItemModel boItemModel = uiContext.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		if (!readonly) {
			// Both id and name are the BO item name, so the posted field and the jQuery selector
			// in getValidateScript both use that name.
			html.append("<select componentid ='" + boItemModel.getComponentId() + "' id=\"" + boItemModel.getName()
					+ "\" name=\"" + boItemModel.getName() + "\" class=\"js-data-example-ajax\" style=\"width:100%;\" multiple=\"multiple\">");
			html.append("</select>");
			
			JSONArray valueJA = new JSONArray();
			String value = uiContext.getValue();
			// The value must be a JSON array of strings, for example ["c1","c2"]. If c2 is missing
			// from CardCache, the embedded list holds only {id:"c1",cardName:...}.
			if(!UtilString.isEmpty(value)){
				List<String> knwlIdList = JSONArray.parseArray(value,String.class);
				for(String knwlId:knwlIdList){
					CardModel cardModel = CardCache.getCache().get(knwlId);
					if(cardModel!=null){
						JSONObject valueJO = new JSONObject();
						valueJO.put("id", knwlId);
						valueJO.put("cardName", cardModel.getCardName());
						valueJA.add(valueJO);
					}
				}
			}
			html.append("<script type='text/javascript'>");
			html.append("var " + boItemModel.getName() + "Value ="+(valueJA.isEmpty()?"[]":valueJA.toString().replace("<", "\\u003c"))+";");
			html.append("</script>");

			StringBuilder isNull = new StringBuilder();
			// readonly is always false on this branch, so only isNullable decides. A non-nullable
			// item is wrapped in span.required, which is the exact marker getValidateScript tests
			// before checking for an empty value.
			if (!boItemModel.isNullable() && !readonly) {
				isNull.append("<span class='required'>").append(html.toString()).append("</span>");
				return isNull.toString();
			} else {
				return html.toString();
			}
		}
		// Read-only branch: the names are resolved the same way as in edit mode but joined into
		// plain text.
		String value = uiContext.getValue();
		String showValue = "";
		if(!UtilString.isEmpty(value)){
			List<String> knwlIdList = JSONArray.parseArray(value,String.class);
			for(String knwlId:knwlIdList){
				CardModel cardModel = CardCache.getCache().get(knwlId);
				if(cardModel!=null){
					showValue+=cardModel.getCardName()+",";
				}
			}
		}
		// The loop leaves a trailing comma, so for names Alpha and Beta, "Alpha,Beta," is trimmed
		// to "Alpha,Beta". An empty result stays empty.
		if(showValue.endsWith(",")){
			showValue = showValue.substring(0,showValue.length()-",".length());
		}

		// 隐藏域，保存原始值
		html.append(getHiddenUI(uiContext));
		// The label id is the item name plus "_Readonly". Card names are HTML-escaped before they
		// are placed inside it.
		html.append("<label id='").append(uiContext.getBoItemModel().getName()).append("_Readonly'>");
		html.append(escapeHtml(showValue));
		html.append("</label>");
		return html.toString();
	}

	@Override
	public String getValidateScript(UIContext uiContext, boolean readonly) {
		BOItemModel boItemModel = uiContext.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		StringBuilder js = new StringBuilder();
		js.append("function(){");
		// The generated text has the form function(){...}(); that is, it runs immediately and
		// yields its return value. That value is true or false only when the select sits inside
		// span.required; otherwise the function returns undefined.
		js.append("\t\tvar dom" + boItemModel.getName() + " = $('#" + boItemModel.getName() + "');\n");
		js.append("\t\tvar dom" + boItemModel.getName() + "Parent = $('#" + boItemModel.getName() + "').parent();\n");
		js.append("\t\tvar dom" + boItemModel.getName() + "Label = $('#" + boItemModel.getName() + "Label').text();\n");
		js.append("\t\tif (dom" + boItemModel.getName() + ".parent().is(\"span\") && dom" + boItemModel.getName()
				+ ".parent().hasClass(\"required\")) {\n");
		js.append("\t\t\tif(dom" + boItemModel.getName() + ".val() == null || dom" + boItemModel.getName()
				+ ".val() == ''){\n");
		js.append("\t\t\t\t\n");
		// isBreak is true and the message shows the item title, so a non-nullable item that is
		// left empty stops validation with that title in the message.
		js.append("\t\t\t\tUIValidate.pushInfo({checkNull:true,itemName:'" + boItemModel.getName()
				+ "',tableName:'" + boModel.getName() + "',isBreak:true,msg:'[" + boItemModel.getTitle()
				+ "]不允许为空'});\n");
		js.append("\t\t\t\treturn false;\n");
		js.append("\t\t\t}else{\n");
		js.append("\t\t\t\treturn true\n");
		js.append("\t\t\t}\n");
		js.append("\t\t}\n");
		js.append("}();");
		return js.toString();
	}

	@Override
	public String getGridDisplayHtmlValue(UIContext uiContext, boolean readonly, String eventStart, String eventEnd) {
		BOItemModel boItemModel = uiContext.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		StringBuilder html = new StringBuilder();
		uiContext.getProcessInstance();
		String value = uiContext.getValue();
		String showValue = "";
		if(!UtilString.isEmpty(value)){
			List<String> knwlIdList = JSONArray.parseArray(value,String.class);
			for(String knwlId:knwlIdList){
				CardModel cardModel = CardCache.getCache().get(knwlId);
				if(cardModel!=null){
					showValue+=cardModel.getCardName()+",";
				}
			}
		}
		if(showValue.endsWith(",")){
			showValue = showValue.substring(0,showValue.length()-",".length());
		}

		// A grid cell gets only the escaped, comma-joined names, with no wrapper element.
		html.append(escapeHtml(showValue));
		return html.toString();
	}

	@Override
	public String getEditGridUIEditorFn(UIContext uiContext, boolean readonly) {
		BOItemModel boItemModel = uiContext.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		StringBuilder functionEditor = new StringBuilder("");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("boDefName", boModel.getName());
		params.put("boItemDefName", boItemModel.getName());
		params.put("uiId", boItemModel.getComponentId());
		// uiSetting is passed as a JavaScript expression rather than a string, so the column
		// config is read in the browser when the template runs.
		params.put("uiSetting",
				Html.toJSObj(boModel.getName()+".getColumnConfig('" + boItemModel.getName() + "')"));
		params.put("componentExtendCode", "");
		// The tooltip goes through the rule API's @ script evaluation with this component's
		// context before it reaches the template.
		params.put("tooltip", SDK.getRuleAPI().executeAtScript(boItemModel.getTooltip(),getContext()));
		
		
		ProcessInstance processInstance = uiContext.getProcessInstance();
		// uiContext must carry a process instance, because its id is read directly. All rows of
		// the BO table bound to that instance are loaded, one query per call.
		List<BO> boList = SDK.getBOAPI().query(boModel.getName()).bindId(processInstance.getId()).list();
		JSONObject initKnwlJO = new JSONObject();

		for(BO bo:boList){
			String value = bo.getString(boItemModel.getName());
			JSONArray valueJA = new JSONArray();
			if(!UtilString.isEmpty(value)){
				List<String> knwlIdList = JSONArray.parseArray(value,String.class);
				for(String knwlId:knwlIdList){
					CardModel cardModel = CardCache.getCache().get(knwlId);
					if(cardModel!=null){
						JSONObject valueJO = new JSONObject();
						valueJO.put("id", knwlId);
						valueJO.put("cardName", cardModel.getCardName());
						valueJA.add(valueJO);
					}
				}
			}
			// The result looks like {"row1":[{"id":"c1","cardName":"Alpha"}],"row2":[]}. A row
			// with an empty value still gets an empty array, so the template finds a key for every
			// loaded row.
			initKnwlJO.put(bo.getId(), valueJA);
		}

		// The map is serialized to a JSON string before the merge, so the template receives text
		// rather than an object.
		params.put("initKnwlJO", initKnwlJO.toString());
		functionEditor.append(HtmlPageTemplate.merge("com.evvalio.apps.kms",
				"com.evvalio.apps.kms.ui.editgrid.edit.htm", params));

		return functionEditor.toString();
	}

	@Override
	public String getEditGridUIRenderFn(UIContext uiContext, boolean readonly) {
		BOItemModel boItemModel = uiContext.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		ProcessInstance processInstance = uiContext.getProcessInstance();
		List<BO> boList = SDK.getBOAPI().query(boModel.getName()).bindId(processInstance.getId()).list();

		JSONObject showValueJO = new JSONObject();
		for(BO bo:boList){
			String value = bo.getString(boItemModel.getName());
			String showValue = "";
			if(!UtilString.isEmpty(value)){
				List<String> knwlIdList = JSONArray.parseArray(value,String.class);
				for(String knwlId:knwlIdList){
					CardModel cardModel = CardCache.getCache().get(knwlId);
					if(cardModel!=null){
						showValue+=cardModel.getCardName()+",";
					}
				}
			}
			if(showValue.endsWith(",")){
				showValue = showValue.substring(0,showValue.length()-",".length());
			}
			// Each BO id maps to its joined names, for example {"row1":"Alpha,Beta","row2":""}.
			showValueJO.put(bo.getId(), showValue);
		}

		StringBuilder functionEditor = new StringBuilder("");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("boDefName", boModel.getName());
		params.put("boItemDefName", boItemModel.getName());
		params.put("uiId", boItemModel.getComponentId());
		params.put("uiSetting", Html.toJSObj(boModel.getName()+".getColumnConfig('" + boItemModel.getName() + "')"));
		// Only the render template receives readonly; the editor and edit-cell templates do not.
		params.put("readonly", readonly);
		params.put("showValueJO",showValueJO.toString());
		functionEditor.append(HtmlPageTemplate.merge("com.evvalio.apps.kms",
				"com.evvalio.apps.kms.ui.editgrid.render.htm", params));

		return functionEditor.toString();
	}

	@Override
	public String getEditGridUIGetEditCellDataFn(UIContext uiContext, boolean readonly) {
		BOItemModel boItemModel = uiContext.getBoItemModel();
		BOModel boModel = BOCache.getInstance().getModel(boItemModel.getBoModelId());
		StringBuilder functionEditor = new StringBuilder("");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("boDefName", boModel.getName());
		params.put("boItemDefName", boItemModel.getName());
		params.put("uiId", boItemModel.getComponentId());
		params.put("uiSetting", Html.toJSObj(boModel.getName()+".getColumnConfig('" + boItemModel.getName() + "')"));
		// This template gets no stored values, only the names, the component id and the column
		// config.
		functionEditor.append(HtmlPageTemplate.merge("com.evvalio.apps.kms",
				"com.evvalio.apps.kms.ui.editgrid.geteditcell.htm", params));

		return functionEditor.toString();
	}

	public String getConfigWebPage(UIContext context) {
		return "";
	}

	/**
	 * Escapes the five HTML-special characters, so a name such as a<b becomes a&lt;b; a null input
	 * gives an empty string.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		// The builder starts at the input length and grows as entities such as &amp; lengthen the
		// output.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				// The apostrophe is written as the numeric reference &#39;.
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
