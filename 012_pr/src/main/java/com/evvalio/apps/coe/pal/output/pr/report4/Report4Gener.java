/*
 * Builds one Word report for each process file picked in a wizard. It gathers each file's fields
 * into label data and hands that data to a document generator app over ASLP. execute parses the
 * wizard JSON under a class-wide lock and calls genarateWord. For each id in targetFileId,
 * genarateWord collects header strings (hierarchy names, numbers and owners, version, description,
 * attributes), an activity table, the diagram image and a version table. Each file gets a distinct
 * output name, attachments located through getDCContext are passed as paths, and the messages
 * gathered in log are returned in the response.
 */
package com.evvalio.apps.coe.pal.output.pr.report4;

import com.evvalio.apps.coe.pal.pal.output.extend.GenerLogExd;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.output.util.OutputExcelUtil;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Report4Gener {
	/**
	 * Set true while execute holds the lock and cleared in the finally block, so it reads false
	 * again even if generation throws.
	 */
	public static boolean isRunning = false;
	
	/**
	 * Static, so the synchronized block in execute lets only one generation run at a time across
	 * all instances of this class.
	 */
	public static final Object _lock = new Object();
	/**
	 * Collects messages from execute and genarateWord; its logs() come back to the caller under
	 * the "logs" key.
	 */
	GenerLogExd log = new GenerLogExd();
	/**
	 * 主入口
	 * @param model
	 * @param wizardJsonData
	 * @param dcContext
	 * @return
	 */
	public ResponseObject execute(OutputTaskModel model,String wizardJsonData,DCContext dcContext){
		// The finally also covers waiting for the lock and leaving it, so isRunning is cleared
		// whatever happens inside.
		try{
			
		//虽然是后台任务,但依旧存在并发问题.  同时只能执行一个后台任务. 
		synchronized (_lock) {
			isRunning = true;
			//0:获得基本参数
			String teamId = model.getTeamId();
			String wsId   = model.getWsId();
			log.info("execute ready...");
			log.info("-------------------");
			log.info("TeamId="+teamId);
			log.info("wsId="+wsId);
			
			//1:获得向导信息
			JSONObject jsonObj = JSONObject.parseObject(wizardJsonData);
			log.info("dcPath="+dcContext.getPath());
			
			// Fixed template id passed as tempId to the generator, so every report built here uses
			// the same template.
			String tempId = "6a2435a5-9da1-45e5-8060-84a683041844";
			log.info("begin...");
			log.info("-------------------");
			//2:根据label生成word
			this.genarateWord(tempId,dcContext, jsonObj);
			log.info("end");
		}
		}finally{
			isRunning = false;
		}
		// Reached only when genarateWord returns normally; an exception propagates after the
		// finally has run.
		return ResponseObject.newOkResponse().put("logs", this.log.logs());
	}
	
	/**
	 * 根据label生成word
	 * @param tempId
	 * @param dcContext
	 * @param wizardJsonData
	 */
	private void genarateWord(String tempId,DCContext dcContext,JSONObject wizardJsonData){
		/**
		 *1:获取流程文件 ID
		 *2:查询该流程文件下的所有活动
		 *3:根据label 生成word文件 
		 *    ---组装labelData
		 *    ---设置命名
		 */
		
		String[] repositoryIds = wizardJsonData.getString("targetFileId").split(",");
		// A name pattern that may hold labels; it is resolved separately for each file further
		// down.
		String reportName = wizardJsonData.getString("reportNameIsItName");
 //存储已生成文件名,重名则在名称后添加序号
		Map<String,Integer> indexMap = new HashMap<String,Integer>();
		// Ids come from a comma split of targetFileId, so "a,,b" yields an empty entry that is
		// skipped; ids missing from the repository cache are skipped too.
		for(String repositoryId:repositoryIds){
			
			if(repositoryId==null || "".equals(repositoryId)){
				continue;
			}
			//获取流程文件
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId);
			if(model==null){
				continue;
			}
			
		//查询负责人与部门的关联关系	
			DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
			// All relations of this file. relationValue maps each relation shape id to its text,
			// so owner fields and attribute values stored as ids can be shown as names. With
			// duplicate ids the last relation wins.
			List<DesignerShapeRelationModel> relationModels = dao.query(model.getId(), null, null, null, null);
			Map<String,String> relationValue = new HashMap<String,String>(); 
			if(relationModels!=null && relationModels.size()>0){
				for(DesignerShapeRelationModel relationModel:relationModels){
					relationValue.put(relationModel.getRelationShapeId(), relationModel.getRelationShapeText());
				}
			}
			
		//组装labelData数据
			JSONArray dataParams = new JSONArray();
		//组装基本配置信息
			JSONObject labelData1 = new JSONObject();
			labelData1.put("type", "string");
			JSONObject stringData = new JSONObject();
			int level = model.getLevel();
			//2级文件指文件下面的一级目录，以下同理
	        if(level>2){
	        	// Only files deeper than level 2 fill the hierarchy slots. For example, level 4
	        	// becomes slot 2 for the file itself, then the loop below writes the parent to
	        	// slot 1 and stops. Files at level 1 or 2 leave every slot to the blank-filling
	        	// loop.
	        	level = level-2;
	        	// The file's own slot uses the same keys as the parent slots: PLNAMEL, PLNOL and PLRPL.
	        	stringData.put("PLNAMEL"+level, model.getName());
				stringData.put("PLNOL"+level, model.getNo());
				  //负责人如果有存关联关系的id，则取关联关系的名称
				String plrp = model.getOwnerUser();
				
				// A non-empty owner becomes its relation text, or an empty string if it is not a
				// known relation id; an empty owner is kept as it is.
				if(!UtilString.isEmpty(plrp)){
					plrp = relationValue.containsKey(plrp) ? relationValue.get(plrp) : "";
				}
				stringData.put("PLRPL"+level, plrp);	
				
	        	PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(model.getParentId());
	        	
	        	// Walks up the parent chain through the cache until slot 1 is written or a parent
	        	// is missing, so a break in the chain leaves the higher slots blank.
	        	while(level>1 && parentModel!=null){
	        		level-- ;
	        		stringData.put("PLNAMEL"+level, parentModel.getName());
	        		stringData.put("PLNOL"+level, parentModel.getNo());
	        	  //父级负责人如果有存关联关系的id，则取关联关系的名称
	        		String parentPlrp = parentModel.getOwnerUser();
	        		if(!UtilString.isEmpty(parentPlrp)){
	        			parentPlrp = relationValue.containsKey(parentPlrp) ? relationValue.get(parentPlrp) : "";
					}
	        		stringData.put("PLRPL"+level, parentPlrp);
	        		parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(parentModel.getParentId());
	        	}
	        }
	        //未设置的层级字段补空值
			for(int i=0;i<=4;i++){
				// After this loop, slots 0 to 4 exist for all three keys; slots already written
				// above are not touched.
				if(!stringData.containsKey("PLNAMEL"+i)){
					stringData.put("PLNAMEL"+i, "");
				}
				if(!stringData.containsKey("PLNOL"+i)){
					stringData.put("PLNOL"+i, "");
				}
				if(!stringData.containsKey("PLRPL"+i)){
					stringData.put("PLRPL"+i, "");
				}
			}
	        
			stringData.put("VERSION",model.getVersion());
			stringData.put("PLDESC",model.getDesc());
			
			//负责部门  负责人如果有存关联关系的id，则取关联关系的名称
			String plrd = model.getOwnerDept();
			// Same mapping as for the owner: a known relation id becomes its text, and an unknown
			// non-empty value becomes empty.
			if(!UtilString.isEmpty(plrd)){
				plrd = relationValue.containsKey(plrd) ? relationValue.get(plrd) : "";
			}
			stringData.put("PLRD", plrd);
			//负责人  负责人如果有存关联关系的id，则取关联关系的名称
			String plrp = model.getOwnerUser();
			if(!UtilString.isEmpty(plrp)){
				plrp = relationValue.containsKey(plrp) ? relationValue.get(plrp) : "";
			}
			stringData.put("PLRP", plrp);
			
			stringData.put("PLINPUT",model.getInput());
			stringData.put("PLOUTPUT",model.getOutput());
			//文件属性
			String json = CoePropertyUtil.getPropertyValue(model.getId()+"_attr");
			JSONObject extendAttr = new JSONObject();
			if(json!=null && !"".equals(json) && !"null".equals(json)){
				JSONArray jsonArray = JSONArray.parseArray(json);
	    		for(int i=0;i<jsonArray.size();i++){
	    			JSONObject object = jsonArray.getJSONObject(i);
	    			// extendAttr keeps the raw values for resolving labels in the report name,
	    			// while stringData gets a display string under the upper-cased id.
	    			extendAttr.put(object.getString("id"), object.get("value"));
	    			String attributeValue = object.containsKey("value") ? object.get("value").toString():"";   
	    			// A value starting with "{" is a relation object, and only its
	    			// relationShapeText is shown.
	    			if(attributeValue.startsWith("{") ){
	    				  attributeValue = JSONObject.parseObject(attributeValue).getString("relationShapeText");
	    			}
	    			stringData.put(object.getString("id").toUpperCase(), attributeValue);
	    		}
			}
          //查询自定义属性
			List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(model.getId());
			if(repositoryPropertyList!=null && repositoryPropertyList.size()>0){
				for(PALRepositoryPropertyModel repositoryPropertyModel:repositoryPropertyList){
					// Custom properties follow the same rules and, being written later, replace a
					// file attribute that has the same id.
					extendAttr.put(repositoryPropertyModel.getPropertyId(),repositoryPropertyModel.getPropertyValue());
					String attributeValue = repositoryPropertyModel.getPropertyValue() ;   
	    			if(attributeValue.startsWith("{") ){
	    				  attributeValue = JSONObject.parseObject(attributeValue).getString("relationShapeText");
	    			}
	    			stringData.put(repositoryPropertyModel.getPropertyId().toUpperCase(), attributeValue);
				}
			}
			
	//----------------------------//
			//生成word的命名 
			
			List<String> reportNameLabels = OutputExcelUtil.string2label(reportName);
			String reportNameValue = reportName;
			if(reportNameLabels.size()>0){
				reportNameValue = OutputExcelUtil.label2value(model, extendAttr, null, reportName);
			}
			//去除Windows文件名非法字符 ? " / \ < > * | :
			reportNameValue = reportNameValue.replaceAll("[?\"/\\\\<>*\\|:]", "");
			//Windows 255 个字符
			if(reportNameValue.length() > 255){
				reportNameValue = reportNameValue.substring(0, 255);
			}
			
			String fileName = "";
			//判断该名称是否存在
			if(indexMap.containsKey(reportNameValue) ){
				int index = indexMap.get(reportNameValue);
				index++;
				log.info("得到word名称为:"+reportNameValue + "("+index+")");
				fileName = reportNameValue + "("+index+")";
				indexMap.put(reportNameValue, index);
			}else{
				log.info("得到word名称为:"+reportNameValue);
				fileName = reportNameValue ;
				indexMap.put(reportNameValue, 1);
			}
			
	//----------------------------//
			labelData1.put("data", stringData);
			dataParams.add(labelData1);
			
	//组装流程定义信息
	
			List<Map<String, Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson(repositoryId);
			// When the shape list is null, no activity table is added and the label list holds
			// only the string, image and version parts.
			if(repositoryFileElements!=null){
				JSONObject labelData2 = new JSONObject();
				labelData2.put("type", "table");
				JSONArray tableData = new JSONArray();
				
				//流程文件元素补全number后按number排序
				for(Map<String, Object> shape:repositoryFileElements){
					// A shape without a top-level number takes it from the attributesJsonArray
					// entry whose id is number, so a number set as an attribute still counts for
					// sorting and for the table.
					if(!shape.containsKey("number")){
						JSONObject dataAttributes = (JSONObject)shape.get("attributes");
						if(dataAttributes != null && dataAttributes.containsKey("attributesJsonArray")){
							JSONArray privateAttributes = dataAttributes.getJSONArray("attributesJsonArray");
							for(int index=0;index<privateAttributes.size();index++){
								JSONObject privateAttribute = privateAttributes.getJSONObject(index);
								if(privateAttribute.containsKey("id") && privateAttribute.getString("id").equals("number")){
									shape.put("number", privateAttribute.getString("value"));
								}
							}
						}
					}
				}
				
				// Sorting runs after the fill-in so that shapes whose number came from an
				// attribute take part in the order.
				OutputWordUtil.orderByNumber(repositoryFileElements);
				
				for(Map<String, Object> shape:repositoryFileElements){
                    String number = shape.containsKey("number") ? shape.get("number").toString() : "";
                    //如果无number，则不作为活动处理
    				if(UtilString.isEmpty(number)){
    					continue;
    				}
    				JSONObject object = new JSONObject();
					object.put("T-NUMBER", number);
					object.put("T-NAME", shape.get("text").toString());
					JSONObject dataAttributes = (JSONObject)shape.get("attributes");
					
					if(dataAttributes != null && dataAttributes.containsKey("attributesJsonArray")){
					    //添加描述信息(自带属性)
					    object.put("T-DESC",dataAttributes.getString("shapeDesc"));
					    JSONArray privateAttributes = dataAttributes.getJSONArray("attributesJsonArray");
					    for(int index=0;index<privateAttributes.size();index++){
					      JSONObject privateAttribute = privateAttributes.getJSONObject(index);
					    //自定义属性
					      if(privateAttribute.containsKey("value")){
					        String value = privateAttribute.getString("value");
					          // A list value such as "[id1,id2]" loses its brackets, and each id
					          // known to relationValue becomes its text while other ids stay as
					          // they are. The result is "Text1,id2" once the trailing comma is
					          // cut.
					          if(value.startsWith("[")){
					            value = value.replace("[", "").replace("]", "");
					            String[] values = value.split(",");
					            StringBuilder stmp = new StringBuilder();
					            for(String tmp:values){
					              if(relationValue.containsKey(tmp)){
					                stmp.append(relationValue.get(tmp)).append(",");
					              }else{
					                stmp.append(tmp).append(",");
					              }
					            }
					            value = stmp.toString();
					            if(value.endsWith(",")){
					              value = value.substring(0, value.length()-1);
					            }
					          }
					          // Each attribute that has a value becomes a column keyed by "T-"
					          // plus its upper-cased id.
					          object.put("T-"+privateAttribute.getString("id").toUpperCase(),value);
					      }
					    }
					}
					tableData.add(object);
				}
				labelData2.put("data",tableData);
				dataParams.add(labelData2);
			}
			
			JSONObject labelData3 = new JSONObject();
			labelData3.put("type", "image");
			JSONObject image = new JSONObject();
			// The diagram image is looked for at the file's path followed by its id and ".png".
			image.put("PL_DIAGRAM", model.getFilePath()+model.getId()+".png");
			labelData3.put("data", image);
			dataParams.add(labelData3);
			
			//流程文件版本表
			PALRepository repository= new PALRepository();
			// Every repository entry that shares this file's version id yields one row, holding
			// T-VERSION plus T- columns from that version's attributes.
			List<PALRepositoryModel> versionList = repository.getAllRepositoryByVersionId(model.getVersionId());
				JSONObject labelData4 = new JSONObject();
				labelData4.put("type", "table");
				JSONArray tableData4 = new JSONArray();
				for(PALRepositoryModel versionModel:versionList){
					JSONObject labelData4Object = new JSONObject();
					String attrjson = CoePropertyUtil.getPropertyValue(versionModel.getId()+"_attr");
					labelData4Object.put("T-VERSION",versionModel.getVersion());
					if(!UtilString.isEmpty(attrjson)){
						JSONArray jsonArray = JSONArray.parseArray(attrjson);
			    		for(int i=0;i<jsonArray.size();i++){
			    			JSONObject object = jsonArray.getJSONObject(i);
			    			extendAttr.put(object.getString("id"), object.get("value"));
			    			String attributeValue = object.containsKey("value") ? object.get("value").toString():"";   
			    			if(attributeValue.startsWith("{") ){
			    				  attributeValue = JSONObject.parseObject(attributeValue).getString("relationShapeText");
			    			}
			    			// Relation objects are reduced to their relationShapeText here as
			    			// well, matching the header attributes.
			    			labelData4Object.put("T-"+object.getString("id").toUpperCase(), attributeValue);
			    		}
					}
					tableData4.add(labelData4Object);
				}
				labelData4.put("data",tableData4);
				dataParams.add(labelData4);
			
			// Target of the generator call. params carry the session, the storage location for the
			// output, the file name, the template id and the label data.
			String aslp = "aslp://com.evvalio.apps.addons.docgenerator/documentGenerate";
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("sid",dcContext.getSession().getSessionId());
			params.put("gtype", "word");
			params.put("repositoryName", dcContext.getRepositoryName());
			params.put("groupValue", dcContext.getGroupValue());
			params.put("fileValue", dcContext.getFileValue());
			params.put("fileName", fileName);
			params.put("tempId", tempId);
			params.put("labelData", dataParams);
			
			//应用附件参数
			StringBuilder upfileString = new StringBuilder();
			//查询应用配置附件
			List<UpfileModel> upfiles = new UpFileDao().searchByRepositoryId(model.getId(),"f");
			if(upfiles!=null && upfiles.size()>0){
				for(UpfileModel upfile:upfiles){
    				DCContext dcContextFile = getDCContext(UserContext.fromSessionId(dcContext.getSession().getSessionId()),upfile);
    				if(dcContextFile != null){
    					upfileString.append(dcContextFile.getPath()+upfile.getFileName()).append(",");
    				}
    			}
			}
			
			if(upfileString.length() > 0 ){
				String upfilesData = upfileString.toString();
				if(upfilesData.endsWith(",")){
					upfilesData = upfilesData.substring(0,upfilesData.length()-1);
				}
				params.put("upfiles", upfilesData);
			}
			
			AppAPI appAPI = SDK.getAppAPI();
			// One call per file, made while execute still holds the lock and run in the context of
			// this output app.
			SDK.getAppAPI().callASLP(appAPI.getAppContext("com.evvalio.apps.coe.pal.output.pr"), aslp, params);
			
		}
	}
	
	  /**
	   * Returns null when the COE_Upfile profile is missing. A type "f" attachment is located
	   * under the "file" group by the process id; any other type uses the process id and shape id
	   * as group and file values.
	   */
	  private DCContext getDCContext(UserContext context, UpfileModel model){
			
			DCContext dcContext = null;
		    DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
			if (dcProfile != null) {
				if("f".equals(model.getType())){
					dcContext = new DCContext(context, dcProfile, "com.evvalio.apps.coe.pal", "file", model.getPl_uuid(), model.getFileName());
				}else{
					dcContext = new DCContext(context, dcProfile,"com.evvalio.apps.coe.pal", model.getPl_uuid(), model.getShape_uuid(), model.getFileName());
				}
			}
			return dcContext;
		}
}
