/*
 * Lists every place the current process's dictionary is referenced across installed apps and
 * renders the list into the usage template. For each app, category names from its BO and DW models
 * are gathered and sorted. Within each category, BO item component settings are scanned first,
 * then DW data views. A data view matches through its grid columns, report group columns, chart
 * data settings or search conditions, and each match adds one table row via getInfo. Settings that
 * fail to parse or lack keys are skipped by empty catch blocks rather than stopping the scan.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ValueListener;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.dw.design.cache.DWCache;
import com.evvalio.bpms.dw.design.model.DWModel;
import com.evvalio.bpms.dw.design.model.awsdw.DataViewModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.SearcherModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.datagrid.ColumnModel;
import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 使用情况
 */
public class KVUsageEvent extends ValueListener implements ValueListenerInterface {

	@Override
	public String getDescription() {
		return "字典的具体使用情况";
	}

	@Override
	public String getProvider() {
		return null;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String execute(ProcessExecutionContext cxt) throws Exception {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		String processInstId = cxt.getProcessInstance().getId();
		KVDictModel model = KVDictCache.getModelByBindId(processInstId);
		// Without a cached model for this process instance, a warning response is returned instead
		// of the page.
		if(model == null){
			ResponseObject ro = ResponseObject.newOkResponse();
			return ro.warn("无法找到字典模型").toString();
		}
		StringBuilder sb = new StringBuilder();
		String empty = "";
		String dictKey = model.getDictKey();
		List<AppContext> apps = AppsAPIManager.getInstance().getInstalledApps();
		for(AppContext app : apps){
			String appId = app.getId();
			String appName = app.getName();
			// Categories come from both BOs and DWs, so a category holding only DW models is still
			// visited.
			Collection<String> cs = getCategorysByApp(appId);
			for(String c : cs){
				List<BOModel> boList = BOCache.getInstance().getListByCategoryName(appId, c);//获得这个应用该分类下的BO
				for (BOModel boModel : boList) {
					List<BOItemModel> boItemList = boModel.getBoItems();
					for(BOItemModel boItem : boItemList){
						// A BO item counts only when its component setting is JSON with dataType
						// dictKey and the same dictKey; a parse failure skips only that item.
						try{
							String setting = boItem.getComponentSetting();
							if(UtilString.isEmpty(setting)){
								continue;
							}
							JSONObject json = JSONObject.parseObject(setting);
							if(!"dictKey".equals(json.getString("dataType"))){
								continue;
							}
							if(!dictKey.equals(json.getString("dictKey"))){
								continue;
							}
							sb.append(getInfo(appName, "存储模型", boModel.getTitle() + "<br>" + boModel.getName(), boItem.getTitle() + "&nbsp;(" + boItem.getName() + ")"));
						}catch (Exception e) {}
						
					}
				}
				
				// All DWs of the app are fetched again for each category and filtered by category
				// name, so each DW is scanned under its own category.
				Map<String, DWModel> dws = DWCache.getInstance().getListByApp(appId);
				for(DWModel dw:dws.values()){
					if(dw != null && dw.getCategoryName().equals(c)){
						List<DataViewModel> dvList = dw.getDataView();
						for (DataViewModel dv : dvList) {
							List<ColumnModel> columnList = dv.getDatagrid().getColumn();
							if(columnList.size()!=0){
								for (ColumnModel columnModel : columnList) {
									String rule = columnModel.getShowrule();
									if(UtilString.isEmpty(rule)){
										continue;
									}
									// A grid column matches when its show rule JSON has a keydict
									// equal to this dictionary's key.
									JSONObject json = JSONObject.parseObject(rule);
									if(!json.containsKey("keydict")){
										continue;
									}
									if(!json.getString("keydict").equals(dictKey)){
										continue;
									}
									// Prefers the table alias over the table name: with alias t
									// and field NAME the row shows t.NAME, and with neither it
									// shows just NAME.
									String tableName = UtilString.isEmpty(columnModel.getColTableAlias())?columnModel.getColTable():columnModel.getColTableAlias();
									if(!UtilString.isEmpty(tableName)){
										tableName += ".";
									}
									sb.append(getInfo(appName, "DW模型", dw.getTitle().getLabel() + "&nbsp;(" + dv.getLabel() + ")", columnModel.getLabel() + "&nbsp;(" + tableName + columnModel.getField() + ")"));
								}
							}
							// Only DW type 2 gets report checks: report type 2 is checked through
							// its group columns, type 3 through its chart data settings.
							if(dw.getDwType() == 2){
								//报表
								if(dv.getDwReportType() == 2){
									// Report settings are stored escaped, so they are unescaped
									// before parsing; a missing sourceConfig, groupColumn or
									// keydict throws and ends this view's report scan, keeping
									// rows already added.
									JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(dv.getReportSetting()));
									if(set != null){
										try{
											JSONObject sourceConfig = set.getJSONObject("sourceConfig");
											JSONArray groupColumn = sourceConfig.getJSONArray("groupColumn");
											for(int j=0;j<groupColumn.size();j++){
												JSONObject column = groupColumn.getJSONObject(j);
												if(!column.containsKey("COLUMN_SHOWRULE")){
													continue;
												}
												JSONObject rule = column.getJSONObject("COLUMN_SHOWRULE");
												if(!rule.getString("keydict").equals(dictKey)){
													continue;
												}
												sb.append(getInfo(appName, "报表模型", dw.getTitle().getLabel() + "&nbsp;(" + dv.getLabel() + ")", column.getString("title") + "&nbsp;(" + column.getString("field") + ")"));
											}
										}catch (Exception e) {}
									}
								//图表
								}else if(dv.getDwReportType() == 3){
									JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(dv.getChartSetting()));
									try{
										JSONArray dataSetting = set.getJSONObject("chartDataSet").getJSONArray("dataSetting");
										for(int j=0;j<dataSetting.size();j++){
											JSONObject item = dataSetting.getJSONObject(j);
											JSONObject rule = item.getJSONObject("showRule");
											// Each showRule key names a property of the data item
											// holding the displayed column; getColumnName turns
											// that column into title (field) from the report's
											// group columns when found, otherwise the raw value is
											// shown.
											for(Map.Entry<String, Object> entry : rule.entrySet()){
												String showColumn = item.getString(entry.getKey());
												String columnName = getColumnName(dv,showColumn);
												if(!UtilString.isEmpty(columnName)){
													showColumn = columnName;
												}
												JSONObject value = (JSONObject)entry.getValue();
												if(!value.getString("keydict").equals(dictKey)){
													continue;
												}
												sb.append(getInfo(appName, "图表模型", dw.getTitle().getLabel(), showColumn));
											}
											
										}
									}catch (Exception e) {}
								}
							}
							
							// Search conditions are checked for every view, not only reports; a
							// condition whose uiref cannot be read ends the condition scan for
							// this view.
							try{
								SearcherModel searcher = dv.getSearcher();
								List<LikeconditionModel> conditions = searcher.getLikecondition();
								for (LikeconditionModel condition : conditions) {
									JSONObject json = JSONObject.parseObject(condition.getUiref());
									if(!json.containsKey("keydict")){
										continue;
									}
									if(!json.getString("keydict").equals(dictKey)){
										continue;
									}
									sb.append(getInfo(appName, "查询条件", dw.getTitle().getLabel() + "&nbsp;(" + dv.getLabel() + ")", condition.getLabel() + "&nbsp;(" + condition.getField() + ")"));
								}
							}catch (Exception e) {}
						}
						
						
					}
				}
			}
		}
		// When nothing matched, the empty macro carries a placeholder message; otherwise it stays
		// empty and the rows fill infoList.
		if(sb.length() == 0){
			empty = "<div class='apps-no-record'><p style='line-height:normal;padding-top:80px;'>暂无使用场景</p></div>";
		}
		macroLibraries.put("infoList", sb.toString());
		macroLibraries.put("empty", empty);
		return HtmlPageTemplate.merge("com.evvalio.apps.dict", "com.evvalio.apps.dict.usage.htm", macroLibraries);
	}
	
	/**
	 * Finds the group column with the same field in the view's report setting and returns its
	 * title (field) label, or an empty string when there is no sourceConfig, no match or any parse
	 * error.
	 */
	private String getColumnName(DataViewModel dv, String showColumn){
		try{
			JSONObject set = JSONObject.parseObject(JavascriptEscape.unescape(dv.getReportSetting()));
			JSONObject sourceconfig = set.getJSONObject("sourceConfig");
			if(sourceconfig == null){
				return "";
			}
			JSONArray groupColumn = sourceconfig.getJSONArray("groupColumn");
			for(int i=0;i<groupColumn.size();i++){
				JSONObject json = groupColumn.getJSONObject(i);
				if(json.getString("field").equals(showColumn)){
					return json.getString("title") + "&nbsp;(" + showColumn + ")";
				}
			}
		}catch (Exception e) {}
		return "";
	}
	
	/**
	 * Builds one table row of app, usage type, model and field; arguments are inserted as given,
	 * so callers can join parts with &nbsp; and <br>.
	 */
	private String getInfo(String app, String type, String model, String field) {
		StringBuilder sb = new StringBuilder();
		sb.append("<tr>");
		sb.append("<td>").append(app).append("</td>");
		sb.append("<td>").append(type).append("</td>");
		sb.append("<td>").append(model).append("</td>");
		sb.append("<td>").append(field).append("</td>");
		sb.append("</tr>");
		return sb.toString();
	}

	/**
	 * Unites the category names of the app's BO and DW models, removes duplicates through the set
	 * and sorts them with a Chinese-locale collator, which sets the scan order.
	 */
	private Collection<String> getCategorysByApp(String appId) {
		Set<String> categories = new HashSet<String>();
		Map<String, BOModel> bos = BOCache.getInstance().getListByApp(appId);
		for(BOModel model:bos.values()){
			categories.add(model.getCategoryName());
		}
		Map<String, DWModel> dws = DWCache.getInstance().getListByApp(appId);
		for(DWModel model:dws.values()){
			categories.add(model.getCategoryName());
		}
		ArrayList<String> categoryList = new ArrayList<String>(categories);
		Collections.sort(categoryList, Collator.getInstance(Locale.CHINA));
		return categoryList;
	}
}
