/*
 * For each repository id listed in the wizard data, builds a report file name by resolving a name
 * pattern against that repository's extended attributes, and adds a counter when names repeat. It
 * then renders one Word document per repository from an XML template into the output directory.
 * execute serializes all runs on a static lock and flags isRunning. genarateWord loops over the
 * ids and names the files. getData builds the template data: header fields plus one row per
 * process-step shape. Log messages are gathered in log and returned in the response.
 */
package com.evvalio.apps.coe.pal.output.pr.report3;

import com.evvalio.apps.coe.pal.output.pr.util.PrReportComment;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.output.extend.GenerLogExd;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.output.util.OutputExcelUtil;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.fs.DCContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Report3Gener{

	/**
	 * Instance field, so each generator collects only its own messages; execute returns them under
	 * "logs".
	 */
	GenerLogExd log = new GenerLogExd();

	/**
	 * Static, so the flag is shared by every instance; execute sets it on entry and clears it in
	 * the finally block, even when generation throws.
	 */
	public static boolean isRunning = false;
	public static final Object _lock = new Object();
	
	/**
	 * 生成器业务处理方法
	 */
	public ResponseObject execute(
			OutputTaskModel model, 			//生成器任务信息
			String wizardJsonData,			//生成器向导配置数据
			DCContext dcContext				//输出目录，直接把文件放到这个路径下即可
			){
		// The try sits outside the synchronized block so the finally resets isRunning on every
		// exit path.
		try{
		synchronized (_lock) {
			isRunning = true;
			//retrieve info
			String teamId = model.getTeamId();
			String wsId = model.getWsId();
			log.info("execute ready...");
			log.info("-------------------");
			log.info("TeamId="+teamId);
			log.info("wsId="+wsId);
			
			
			//prepare word option
			JSONObject jsonObj = JSONObject.parseObject(wizardJsonData);
			
			
			//get the word template path from the app context
			log.info("dcPath=" + dcContext.getPath());
			// The Word template is read from the output app's own context directory, found by the
			// task's profile id.
			OutputAppProfile appModel = OutputAppManager.getProfile(model.getProfileId());
			String tempPath = appModel.getAppContext().getPath();
			String tempName = "单步骤单表-流程手册.xml";
			
			log.info("begin...");
			log.info("-------------------");
			// genarateWord appends file names straight onto this path, with no separator added.
			genarateWord(tempPath,tempName, dcContext.getPath(), jsonObj);

			log.info("end");
		}
		}finally{
			isRunning = false;
		}
		return ResponseObject.newOkResponse().put("logs", log.logs());
	}
	
	private void genarateWord(String tempPath, String tempName, String docPath, JSONObject wizardJsonData){
		
		// Ids are comma separated; blank entries such as the middle of "a,,b" are skipped by the
		// check below.
		String[] repositoryIds = wizardJsonData.getString("targetFileId").split(",");
		
		String reportName = wizardJsonData.getString("reportNameIsItName");
		
		//同名重复计数器
		Map<String,Integer> indexMap =  new HashMap<String,Integer>();
		
		for(String repositoryId:repositoryIds){
			if(repositoryId!=null&&!"".equals(repositoryId)){
				
				//读取文件扩展属性，用于解析报告名称
				PALRepositoryModel model = (PALRepositoryModel)PALRepositoryCache.getCache().get(repositoryId);
				if (model!=null){
					// Extended attributes are stored as a JSON array of {id, value} objects and
					// are flattened into an id-to-value map. Repository properties are put in
					// afterwards, so they win on a duplicate id.
					String json = CoePropertyUtil.getPropertyValue(model.getId()+"_attr");
					JSONObject extendAttr = new JSONObject();
					if(json!=null && !"".equals(json) && !"null".equals(json)){
						JSONArray jsonArray = JSONArray.parseArray(json);
						for(int i=0;i<jsonArray.size();i++){
							JSONObject object = jsonArray.getJSONObject(i);
							extendAttr.put(object.getString("id"), object.get("value"));
						}
					}
					List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(model.getId());
					if(repositoryPropertyList!=null&&repositoryPropertyList.size()>0){
						for(PALRepositoryPropertyModel repositoryPropertyModel:repositoryPropertyList){
							extendAttr.put(repositoryPropertyModel.getPropertyId(), repositoryPropertyModel.getPropertyValue());
						}
					}
					
					// Label resolution runs only when the pattern contains labels; otherwise the
					// pattern itself is the name.
					List<String> reportNameLabels= OutputExcelUtil.string2label(reportName);
					String reportNameValue = reportName;
					if (reportNameLabels.size()>0) {
						//根据所输入的word名称属性填入具体的词条值<<xxx>>
						reportNameValue = OutputExcelUtil.label2value(model,extendAttr, null, reportName);
					}
					//去除文件名中的特殊字符和问号
					reportNameValue = reportNameValue.replaceAll( "[?\"/\\\\<>*\\|:]","");
					//截取文件名length 255
					if(reportNameValue.length()>255){
						// The 255-character limit applies to the base name; any "(n)" suffix and
						// ".doc" are added after it.
						reportNameValue = reportNameValue.substring(0,255);
					}
					String docName = "";
					//重名文件名处理
					if(indexMap.containsKey(reportNameValue)){
						// Example: three repositories resolving to "Sales" produce "Sales.doc"
						// (stores 1), then "Sales(2).doc" and "Sales(3).doc". Numbering of repeats
						// therefore starts at 2.
						int index = indexMap.get(reportNameValue);
						index++;
						log.info("得到word名称为:"+reportNameValue+"("+index+")");
						docName = docPath+reportNameValue+"("+index+")"+".doc";
						indexMap.put(reportNameValue, index);
					}else{
						log.info("得到word名称为:"+reportNameValue);
						docName = docPath+reportNameValue+".doc";
						indexMap.put(reportNameValue, 1);
					}
					
					
					// getData looks the repository up again and returns null only if it is
					// missing; in that case no document is written.
					JSONObject dataMap = getData(repositoryId,wizardJsonData);
					if(dataMap!=null){
						OutputWordUtil.createDoc(dataMap, tempPath, tempName, docName);
					}
				}
			}
		}
	}
	
	private JSONObject getData(String repositoryId,JSONObject wizardJsonData){
		JSONObject dataMap = new JSONObject();
		// Fills the report's header fields into dataMap before the step table is added.
		PrReportComment prReportComment = new PrReportComment();
		//任务的基本信息
		PALRepositoryModel repositoryModel = (PALRepositoryModel)PALRepositoryCache.getCache().get(repositoryId);
		if(repositoryModel == null){
			return null;
		}
		prReportComment.getCommentContent(dataMap, repositoryModel);
     	//步骤表
    	JSONArray repositoryShapeTable = new JSONArray();
    	
    	//所有元素
    	List<Map<String,Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson(repositoryId);
    	//按序号排序处理
    	if(wizardJsonData.getBoolean("orderNuberFirst")){
    		// Sorting happens before serial numbers are assigned, so the numbers follow the sorted
    		// order.
    		OutputWordUtil.orderByNumber(repositoryFileElements);
    	}
    	if(repositoryFileElements!=null){
    		// Counts only the shapes that are kept, starting at 1.
    		int index = 1;
    		for(Map<String,Object> shape:repositoryFileElements){
    			//如果没有danger或者kpi属性，那么生成空表格
    			boolean containDangerAttribute = false;
    			boolean containKPIAttribute = false;
    			// Shapes whose type is not a process step are skipped and do not use up a serial
    			// number.
    			if(prReportComment.PROCESS_STEP.indexOf((String) shape.get("type")) ==-1){
            		continue;
            	}
    			JSONObject _tr = new JSONObject();    		
    			// Defaults are set first so that the attribute values written below overwrite
    			// them.
    			OutputWordUtil.setShapeDefaultValue(repositoryId,_tr);
    			_tr.put("serial_number", index);
    			// Newlines are removed from the repository name. In the shape name, each newline
    			// becomes an empty Word XML paragraph, so line breaks survive in the document.
    			_tr.put("repository_name", repositoryModel.getName().replace("\n", ""));
    			//shape_name单独处理
    			_tr.put("shape_name", shape.get("text").toString().replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
    			
    			//所要展示的属性
    			JSONObject dataAttributes = (JSONObject) shape.get("attributes");
        		if(dataAttributes!=null){//shape有属性时
        			//shape_desc单独处理
    				_tr.put("shape_desc", dataAttributes.get("shapeDesc"));  
    				// When a shape has attributes, attributesJsonArray is expected to be present.
    				JSONArray dataAttributesJsonArray = dataAttributes.getJSONArray("attributesJsonArray");
    				// The same relation map is passed to setShapeValue and setTrValue to resolve
    				// role and object references.
    				Map<String,String> shapeModelMap = OutputWordUtil.getShapeRelationMap((String) shape.get("id"));//角色和applicationobject的相互定义
    				for(int i=0;i<dataAttributesJsonArray.size();i++){//shape的属性
			    		JSONObject  dataAttribute = dataAttributesJsonArray.getJSONObject(i);
			    		// Entries without a "value" key are ignored entirely.
			    		if(dataAttribute.containsKey("value")){
			    			OutputWordUtil.setShapeValue( _tr, dataAttribute,shapeModelMap);
				    		
			    			String attributeValue = dataAttribute.getString("value");
			    			String attributeKey = dataAttribute.getString("key");
			    			// An empty value has already gone through setShapeValue, but it builds
			    			// no danger, KPI or organization entry.
			    			if("".equals(attributeValue)){ 
							}else if ("danger".equals(attributeKey)) {
								containDangerAttribute = true;
								// The template expects a list holding one row object whose
								// danger_table is the list of rows split from the value.
								JSONArray danger = new JSONArray();
			    				JSONObject danger_tr = new JSONObject();
			    				JSONArray dangerTable = new JSONArray();
			    				OutputWordUtil.setTableValue(dangerTable, attributeValue);//分行处理
			    				danger_tr.put("danger_table", dangerTable);
			    				danger.add(danger_tr);
			    				_tr.put("danger_table", danger);
							}else if ("kpi".equals(attributeKey)) {
								// Same nesting as danger, under the key KPI_table.
								containKPIAttribute = true;
								JSONArray kpi = new JSONArray();
			    				JSONObject kpi_tr = new JSONObject();
			    				JSONArray kpiTable = new JSONArray();
			    				OutputWordUtil.setTableValue(kpiTable, attributeValue);//分行处理
			    				kpi_tr.put("KPI_table", kpiTable);
			    				kpi.add(kpi_tr);
			    				_tr.put("KPI_table", kpi);
							}else if("organization".equals(dataAttribute.getString("groupPath"))){
			    				// Organization-group attributes are written as shape_<key> through
			    				// the relation map.
			    				OutputWordUtil.setTrValue(_tr, attributeValue, "shape_"+attributeKey,shapeModelMap);
			    			}
			    			
			    		}
			    	}
    			}
    			// Both table keys always exist on a row, as empty arrays when absent, so the
    			// template's list loops have something to iterate.
    			if(!containDangerAttribute){
    				_tr.put("danger_table", new JSONArray());
				}
    			if(!containKPIAttribute){
    				_tr.put("KPI_table", new JSONArray());
				}
				repositoryShapeTable.add(_tr);
    			index++;
    		}
    	}	
		
		// All step rows go under one key; with no matching shapes this is an empty array.
		dataMap.put("repository_shape_table", repositoryShapeTable);
		return dataMap;
	}
	
	private JSONArray getEmptyTable(String methodId){
		JSONArray table = new JSONArray();
		JSONObject _tr = new JSONObject();
		PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(methodId);
		_tr.put("shape_name", "");
		_tr.put("shape_number", "");
		List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
		if(attributes!=null){
			//添加表格属性
			for(PALMethodAttributeModel attribute:attributes){
				String scope = attribute.getScope();
				if("%".equals(scope)){
					//本部分属性位于组织属性，需另行填写
				}else{
					_tr.put("shape_"+attribute.getKey(), "");
				}
			}
		}
		table.add(_tr);
		return table;
	}
}
