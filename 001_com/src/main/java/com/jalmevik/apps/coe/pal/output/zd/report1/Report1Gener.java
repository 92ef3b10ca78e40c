/*
 * Builds one Word document per selected process model from the wizard's JSON settings. execute
 * reads the wizard data and the template folder from the output app profile. genarateWord then
 * walks the comma-separated model ids, derives a unique file name for each model from the
 * report-name pattern, and asks getData for a JSON data map that OutputWordUtil.createDoc2 merges
 * into the XML template. getData builds step rows, copies attachments into a sibling folder and
 * fills the risk, control, KPI, file and history tables. userContext is set in execute and read by
 * getData, so execute must run first.
 */
package com.jalmevik.apps.coe.pal.output.zd.report1;

import com.evvalio.apps.coe.pal.pal.output.extend.GenerLogExd;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.output.util.OutputExcelUtil;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.apps.coe.pal.output.bd.util.PrReportComment;
import com.evvalio.apps.coe.pal.output.pr.util.ReportRepositoryCompare;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 制度-手册
 */
public class Report1Gener {
	public static boolean isRunning=false;
	public static final Object _lock = new Object();
	/**
	 * Set at the start of execute and read by getData for the attachment security filter and the
	 * storage contexts; it stays null until execute has run.
	 */
	private UserContext userContext = null;
	/**
	 * One log per generator instance; execute returns its lines under "logs".
	 */
	GenerLogExd log = new GenerLogExd();
	/**
	 * @param model 输出任务模型
	 * @param wizardJsonData 用户最终向导配置的参数，Json格式数据
	 * @param dcContext 本插件的数据存储目标，可以通过getPath()获得可以写入文件的文件夹路径
	 */
	public ResponseObject execute(OutputTaskModel model, String wizardJsonData, DCContext dcContext) {
		userContext = DispatcherRequest.getUserContext();
		String teamId = model.getTeamId();
		String wsId = model.getWsId();
		log.info("execute ready...");
		log.info("-------------------");
		log.info("TeamId="+teamId);
		log.info("wsId="+wsId);

		// Keys read later are targetFileId, reportNameIsItName and orderNuberFirst.
		JSONObject jsonObj = JSONObject.parseObject(wizardJsonData);
		log.info("dcPath="+dcContext.getPath());
		OutputAppProfile appModel =  OutputAppManager.getProfile(model.getProfileId());
		// The template comes from the output app's own folder, while the documents go to the
		// folder of dcContext.
		String tempPath  =appModel.getAppContext().getPath();
		String tempName = "制度-手册(修改中).xml";
		log.info("begin...");
		log.info("-------------------");

		// genarateWord joins docPath to each file name by plain string concatenation, so the path
		// must end with a separator for the documents to land inside that folder.
		genarateWord(tempPath,tempName,dcContext.getPath(),jsonObj);

		log.info("end");
		return ResponseObject.newOkResponse().put("logs",log.logs());
	}

	private void genarateWord(String tempPath,String tempName,String docPath,JSONObject wizardJsonData) {
		// An empty entry such as the middle one in "a,,b" is skipped by the check below.
		String[] repositoryIds = wizardJsonData.getString("targetFileId").split(",");
		String reportName = wizardJsonData.getString("reportNameIsItName");
		Map<String,Integer> indexMap = new HashMap<>();
		for(String repositoryId:repositoryIds){
			if(repositoryId==null||"".equals(repositoryId)){
				continue;
			}
			//通过PalId查询出模型
			PALRepositoryModel model = PALRepositoryQueryAPIManager.getInstance().queryPalRepositoryModelByPalId(repositoryId);

			// Ids with no matching model are skipped and produce no document.
			if(model!=null){
				//获取扩展属性
				String json = CoePropertyUtil.getPropertyValue(model.getId()+"_attr");
				JSONObject extendAttr = new JSONObject();
				// A null or empty value, or the literal text "null", means the model has no
				// extended attributes.
				if(json==null||"".equals(json)||"null".equals(json)){
				}else{
					JSONArray jsonArray = JSONArray.parseArray(json);
					for (int i =0;i<jsonArray.size();i++){
						JSONObject object = jsonArray.getJSONObject(i);
						extendAttr.put(object.getString("id"),object.get("value"));
					}

				}
				//获取PAL Properties
				List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(model.getId());
				if(repositoryPropertyList!=null&&repositoryPropertyList.size()>0){
					for(PALRepositoryPropertyModel repositoryPropertyModel:repositoryPropertyList){
						extendAttr.put(repositoryPropertyModel.getPropertyId(),repositoryPropertyModel.getPropertyValue());
					}
				}
				// If the pattern contains labels, they are resolved against the model and its
				// attributes; otherwise the pattern text itself becomes the name.
				List<String> reportNameLabels = OutputExcelUtil.string2label(reportName);
				String reportNameValue = reportName;
				if(reportNameLabels.size()>0){
					reportNameValue = OutputExcelUtil.label2value(model,extendAttr,null,reportName);
				}

				// Removes the characters ? " / \ < > * | : so that the name can be used as a file
				// name, e.g. "A/B:C?" becomes "ABC".
				reportNameValue = reportNameValue.replaceAll("[?\"/\\\\<>*\\|:]","");
				// Names longer than 255 characters are cut to their first 255.
				if(reportNameValue.length()>255){
					reportNameValue = reportNameValue.substring(0,255);
				}
				String docName = "";
				String fileName = "";
				// Repeated names get a counter: the first "Plan" is stored with 1, the next
				// becomes "Plan(2)", then "Plan(3)". The counter is keyed by the base name.
				if(indexMap.containsKey(reportNameValue)){
					int index = indexMap.get(reportNameValue);
					index++;
					fileName = reportNameValue+"("+index+")";
					log.info("得到word名称为:"+fileName);
					docName = docPath+fileName+".doc";
					indexMap.put(reportNameValue, index);
				}else{
					fileName = reportNameValue;
					log.info("得到word名称为:"+fileName);
					docName = docPath+fileName+".doc";
					indexMap.put(fileName, 1);
				}
				// fileName is passed without the ".doc" extension because getData derives the
				// attachment folder and link paths from it.
				JSONObject dataMap = getData(repositoryId, wizardJsonData,docPath,fileName);
				// getData returns null only when the model can no longer be found, and then no
				// document is written.
				if (dataMap != null) {
					OutputWordUtil.createDoc2(dataMap, tempPath, tempName, docName);
				}
			}
		}
	}

	private JSONObject getData(String repositoryId, JSONObject wizardJsonData,String docPath,String fileName){
		JSONObject dataMap = new JSONObject();
		// A fixed heading text for the organisation section of the template.
		dataMap.put("organizationType", "涉及部门及岗位\\角色");
		// When this app property is true, the four RACI attributes are also copied under shorter
		// keys; the default is false.
		boolean raciRelationType = SDK.getAppAPI().getPropertyBooleanValue("com.jalmevik.user.apps.coe.pal.output.zd", "DETY_POSITION_ROLE_RELATION_TYPE", false);
		Set<String> relationFileId = new HashSet<String>();
		// Shared by the risk, control and KPI lookups of this one document, so each related file's
		// shapes are loaded only once.
		Map<String, Map<String,Object>> relationFileMap = new HashMap<String, Map<String,Object>>();

		PrReportComment prReportComment = new PrReportComment();

		PALRepositoryModel repositoryModel = PALRepositoryQueryAPIManager.getInstance().queryPalRepositoryModelByPalId(repositoryId);
		if(repositoryModel == null){
			return null;
		}

		// Comment content is put into dataMap first; the table keys put at the end of this method
		// would overwrite any entry with the same key.
		prReportComment.getCommentContent(dataMap, repositoryModel);
		JSONArray repositoryShapeTable = new JSONArray();
		JSONArray fileTable = new JSONArray();
		//风险表
		JSONArray dangerTable = new JSONArray();
		//控制表
		JSONArray regulateTable = new JSONArray();
		//KPI绩效表
		JSONArray KPITable = new JSONArray();
		Set<String> dangerSet = new HashSet<String>();
		Set<String> regulateSet = new HashSet<String>();
		Set<String> kpiSet = new HashSet<String>();
		List<Map<String, Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson4(repositoryId);

		// Reorders the step shapes by their number before rows are built, so serial numbers follow
		// that order.
		if(wizardJsonData.getBoolean("orderNuberFirst")){
			OutputWordUtil.orderByNumber(repositoryFileElements);		// shape排序
		}


		UpFileDao upFileDao = new UpFileDao();
		StringBuffer sqlWhere = new StringBuffer();
		// Attachments are matched by the model's internal id, not by the PAL id passed in.
		sqlWhere.append(" and PALREPOSITORYID ='").append(repositoryModel.getId()).append("'");
		List<UpfileModel> search = upFileDao.search(sqlWhere.toString());
		File file = null;
		// With high security on, the attachment list is filtered for the current user before
		// anything is copied or listed.
		if(HighSecurityUtil.isON()) {
			PALRepositoryQueryAPIManager.getInstance().upFileSecurityFilter(userContext,search);
		}
		// Attachments go into a folder named after the document, e.g. "Plan(2)" gives
		// "Plan(2)_file". fileName is rebound here, so the links built below carry the suffix.
		if(search!=null&&search.size()>0){
			fileName = fileName+"_file";
			file=new File(docPath,fileName);
			if(!file.exists()){//如果文件不存在
				log.info("创建附件");
				file.mkdir();//创建文件夹
			}
		}

		if(repositoryFileElements!=null){
			// index numbers the step rows. dangerIndex and regulateIndex are carried across all
			// steps, so the risk and control tables are each numbered 1..n over the whole
			// document.
			int index = 1;
			int dangerIndex = 1;
			int regulateIndex = 1;
			for(Map<String, Object> shape : repositoryFileElements){
				// Shapes whose type is not found in PrReportComment.PROCESS_STEP produce no row.
				if(PrReportComment.PROCESS_STEP.indexOf((String)shape.get("type"))==-1){
					continue;
				}
				JSONObject _tr = new JSONObject();
				// Defaults are set first so that the explicit fields below override them.
				OutputWordUtil.setShapeDefaultValue2(repositoryId,_tr);
				_tr.put("serial_number", index);
				_tr.put("repository_name", OutputWordUtil.specialCharTransfer(repositoryModel.getName().replace("\n", "")));
				// Each newline in the step name becomes an empty Word XML paragraph, so multi-line
				// text shows as separate paragraphs in the template.
				_tr.put("shape_name", OutputWordUtil.specialCharTransfer(shape.get("text").toString()).replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));

				JSONArray shapeFileTable = new JSONArray();
				if(search!= null && search.size()>0){
					for(UpfileModel upfileModel:search){
						// Type "f" marks file-level attachments, which are listed after the step
						// loop; the others belong to a shape and are matched by shape_uuid.
						if("f".equals(upfileModel.getType())){
							continue;
						}
						if (shape.get("id").equals(upfileModel.getShape_uuid())) {
							DCContext dcContext = null;
							DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
							if (dcProfile != null) {
								dcContext = new DCContext(userContext, dcProfile, "com.evvalio.apps.coe.pal", upfileModel.getPl_uuid(), upfileModel.getShape_uuid(), upfileModel.getFileName());
							}
							// The stored file is copied into the attachment folder. A failed copy
							// is only printed, and its row is still added below.
							File sourceFile=new UtilFile(dcContext.getFilePath());
							File targetFile=new UtilFile(file.toString()+File.separator+dcContext.getFileName());
							try {
								UtilFile.copyFile(sourceFile, targetFile);
							} catch (Exception e) {
								System.out.println(e);
								e.printStackTrace();
							}
							JSONObject object = new JSONObject();
							object.put("shape_file_name",upfileModel.getFileName());
							// The link is relative, from the document's folder into its attachment
							// folder.
							String link = fileName+File.separator+upfileModel.getFileName();
							object.put("shape_file_link",link);
							shapeFileTable.add(object);
						}
					}
				}
				// A step without attachments gets one empty row, so the template's attachment
				// table always has a row to render.
				if(shapeFileTable.size()==0){
					JSONObject object = new JSONObject();
					object.put("shape_file_name","");
					object.put("shape_file_link","");
					shapeFileTable.add(object);
				}
				_tr.put("shape_File_Table", shapeFileTable);
				// Each attribute becomes a field named "shape_" plus its key, e.g. key "input"
				// gives "shape_input".
				JSONArray dataAttributes = (JSONArray)shape.get("attributes");
				if(!dataAttributes.isEmpty()){
					for(int i = 0 ; i < dataAttributes.size() ; i++){
						JSONObject obj = dataAttributes.getJSONObject(i);
						String attrId = obj.getString("key");
						String attrValue = OutputWordUtil.specialCharTransfer(obj.getString("value"));
						_tr.put("shape_"+attrId, attrValue.replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
						// With the RACI flag on, bpm_duty_r, bpm_approval_a, bpm_counselor_c and
						// bpm_notify_i are also stored as shape_duty_r, shape_approval_a,
						// shape_counselor_c and shape_notify_i.
						if(raciRelationType){
							if("bpm_duty_r".equals(attrId)){
								_tr.put("shape_duty_r", attrValue.replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
							}
							if("bpm_approval_a".equals(attrId)){
								_tr.put("shape_approval_a", attrValue.replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
							}
							if("bpm_counselor_c".equals(attrId)){
								_tr.put("shape_counselor_c", attrValue.replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
							}
							if("bpm_notify_i".equals(attrId)){
								_tr.put("shape_notify_i", attrValue.replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));

							}
						}
						// Danger and regulate attributes trigger the relation lookup. The returned
						// counter carries numbering on to the next step, and the name passed in
						// has already been transformed.
						if("danger".equals(attrId)){
							dangerIndex = setTableValueOfControlAndRisk(attrId, repositoryId, shape.get("id").toString(), dangerTable, dangerIndex, _tr.getString("shape_name"),  relationFileMap);
							dangerSet.clear();
						}else if("regulate".equals(attrId)){
							regulateIndex = setTableValueOfControlAndRisk(attrId, repositoryId, shape.get("id").toString(), regulateTable, regulateIndex, _tr.getString("shape_name"), relationFileMap);
							regulateSet.clear();
						}
					}
				}
				repositoryShapeTable.add(_tr);
				index++;
			}
		}
		// KPI relations are looked up once per model after the steps. Their numbering restarts at
		// 1, and the returned counter is not used.
		setTableValueOfKPI("kpi", repositoryId, KPITable, relationFileMap);
		if(search!=null&&search.size()>0){
			int index = 1;
			// File-level attachments are listed with a running number, e.g. "1.Spec.pdf",
			// "2.Form.doc".
			for(UpfileModel upfileModel:search){
				if(!"f".equals(upfileModel.getType())){
					continue;
				}
				DCContext dcContext = null;
				DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
				if (dcProfile != null) {
					// Unlike step attachments, file-level ones are addressed with the "file" group
					// instead of a shape id.
					dcContext = new DCContext(userContext, dcProfile, "com.evvalio.apps.coe.pal", "file",upfileModel.getPl_uuid(), upfileModel.getFileName());
				}
				File sourceFile=new UtilFile(dcContext.getFilePath());
				File targetFile=new UtilFile(file.toString()+File.separator+dcContext.getFileName());
				try {
					UtilFile.copyFile(sourceFile, targetFile);
				} catch (Exception e) {
					System.out.println(e);
					e.printStackTrace();
				}
				JSONObject object = new JSONObject();
				object.put("file_name",index+"."+upfileModel.getFileName());
				String link = fileName+File.separator+upfileModel.getFileName();
				object.put("link",link);
				fileTable.add(object);
				index++;
			}
		}


		// These keys must match the table names used in the XML template.
		dataMap.put("repository_shape_table", repositoryShapeTable);
		dataMap.put("file_table", fileTable);
		dataMap.put("danger_table", dangerTable);
		dataMap.put("regulate_table", regulateTable);
		dataMap.put("KPI_table", KPITable);
		ReportRepositoryCompare compare = new ReportRepositoryCompare();
		// The revision history comes from comparing this model's versions.
		JSONArray historyVersionModify = compare.getModifyVersionHistory(repositoryId);
		dataMap.put("history_table", historyVersionModify);
		return dataMap;
	}

	/**
	 * 构建word中的表格数据
	 * @param attrId 关联的属性id
	 * @param fileId 当前的文件id
	 * @param shapeId 当前的shapeid
	 * @param table : 存放属性的关联文件 的 属性数据的jsonArray
	 * @param index 表格的序号
	 * @param processShapeName 当前流程步骤的名称
	 * @param relationFileMap : 存放关联文件的元素数据 {relationFileId : { relationShapeId : {} }}
	 * @return 下一个表格序号
	 */
	public int setTableValueOfControlAndRisk(String attrId, String fileId, String shapeId, JSONArray table, int index, String processShapeName, Map<String, Map<String, Object>> relationFileMap){
		JSONArray result = new JSONArray();
		String relationFileId , relationShapeId;
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		// Loads the relations of this one shape for the given attribute; the other filters are
		// left null.
		List<DesignerShapeRelationModel> list = dao.query(fileId, shapeId, attrId, null, null);

		for(DesignerShapeRelationModel model : list){
			relationFileId = model.getRelationFileId();
			// In the first pass, each related file's shapes are cached by shape id. Files missing
			// from the repository cache are never cached, so the second pass drops their
			// relations.
			if(!relationFileMap.containsKey(relationFileId)){
				if(PALRepositoryCache.getCache().get(relationFileId)==null){
					//关联的文件已不存在，跳过
					continue;
				}
				Map<String, Object> shapes = new HashMap<String, Object>();
				List<Map<String, Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				for(Map<String, Object> shape : fileElements){
					String tempShapeId = shape.get("id").toString();
					shapes.put(tempShapeId, shape);
				}
				relationFileMap.put(relationFileId, shapes);
			}
		} 
		Set<String> relationShapeIdSet = new HashSet<String>();
		String filterShapeName = "";
		// Only these two attribute ids set a type filter: danger keeps risk shapes and regulate
		// keeps control shapes.
		if("danger".equals(attrId)){
			filterShapeName = "risk";
		}else if("regulate".equals(attrId)){
			filterShapeName = "control";
		}
		for(DesignerShapeRelationModel model : list){
			relationFileId = model.getRelationFileId();
			relationShapeId = model.getRelationShapeId();
			if(!relationFileMap.containsKey(relationFileId)){
				continue;
			}
			Map<String, Object> elements = relationFileMap.get(relationFileId);
			if(elements == null || !elements.containsKey(relationShapeId)){
				continue;
			}
			Map<String, Object> shape = (Map<String, Object>) elements.get(relationShapeId);
			// Duplicates are removed only within one call, so a risk linked from two steps appears
			// once under each step.
			if(relationShapeIdSet.contains(shape.get("id").toString()))continue;
			if(!(filterShapeName.equals(shape.get("type")))){
				continue;
			}
			relationShapeIdSet.add(shape.get("id").toString());
			result.add(shape);
		}
		// Rows are numbered from the incoming index; e.g. index 3 with two shapes gives rows 3 and
		// 4 and returns 5.
		for(int i = 0 ; i < result.size() ; i++){
			Map<String, Object> shape = result.getJSONObject(i);
			
			JSONObject _tr = new JSONObject();
			// Defaults are keyed by the related shape's uuid rather than by the process file id.
			OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(), _tr);

			String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());
			
			_tr.put("related_shape_name", processShapeName);
			_tr.put("shape_name", name.replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
			_tr.put("serial_number", index);
			JSONArray dataAttributes = (JSONArray)shape.get("attributes");

			// In these rows, newlines in attribute values become spaces, unlike the step rows,
			// which get paragraph breaks.
			for(int j = 0 ; j < dataAttributes.size() ; j++){
				_tr.put("shape_"+dataAttributes.getJSONObject(j).getString("key"), 
						OutputWordUtil.specialCharTransfer(dataAttributes.getJSONObject(j).getString("value")).replace("\n", " "));
				}
			table.add(_tr);
			index++;
		}
		return index;
	}


	/**
	 * 构建word中的表格数据
	 * @param attrId 关联的属性id
	 * @param fileId 当前的文件id
	 * @param table : 存放属性的关联文件 的 属性数据的jsonArray
	 * @param relationFileMap : 存放关联文件的元素数据 {relationFileId : { relationShapeId : {} }}
	 * @return 下一个表格序号
	 */
	public int setTableValueOfKPI(String attrId, String fileId, JSONArray table, Map<String, Map<String, Object>> relationFileMap){
		// KPI rows always start at 1, whatever numbering other tables use.
		int index = 1;
		JSONArray result = new JSONArray();
		String relationFileId, relationShapeId;
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		// A null shape id fetches the KPI relations of every shape in the file.
		List<DesignerShapeRelationModel> list = dao.query(fileId, null, attrId, null, null);

		for(DesignerShapeRelationModel model : list){
			relationFileId = model.getRelationFileId();
			// As in the risk and control lookup, a related file is cached only if it is still in
			// the repository cache; KPI relations are file-level, so their shape id is empty.
			if(!relationFileMap.containsKey(relationFileId) && PALRepositoryCache.getCache().get(relationFileId) != null){
				Map<String, Object> shapes = new HashMap<String, Object>();
				List<Map<String, Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				for(Map<String, Object> shape : fileElements){
					String tempShapeId = shape.get("id").toString();
					shapes.put(tempShapeId, shape);
				}
				relationFileMap.put(relationFileId, shapes);
			}
		} 
		Set<String> relationShapeIdSet = new HashSet<String>();
		for(DesignerShapeRelationModel model : list){
			relationFileId = model.getRelationFileId();
			relationShapeId = model.getRelationShapeId();
			// Relations to files that were not cached, or to shapes no longer in those files, are
			// skipped.
			if(!relationFileMap.containsKey(relationFileId)){
				continue;
			}
			Map<String, Object> elements = relationFileMap.get(relationFileId);
			if(elements == null || !elements.containsKey(relationShapeId)){
				continue;
			}
			Map<String, Object> shape = (Map<String, Object>) elements.get(relationShapeId);
			// There is no type filter here, so every distinct related shape becomes a KPI row.
			if(relationShapeIdSet.contains(shape.get("id").toString()))continue;
			relationShapeIdSet.add(shape.get("id").toString());
			result.add(shape);
		}
		for(int i = 0 ; i < result.size() ; i++){
			Map<String, Object> shape = result.getJSONObject(i);
			
			JSONObject _tr = new JSONObject();
			// Same row layout as the risk and control tables, but without related_shape_name,
			// since these rows are not tied to one step.
			OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(), _tr);

			String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());
			
			_tr.put("shape_name", name.replace("\n", "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
			_tr.put("serial_number", index);
			JSONArray dataAttributes = (JSONArray)shape.get("attributes");

			// Every attribute of the KPI shape is copied as "shape_" plus its key, with newlines
			// flattened to spaces.
			for(int j = 0 ; j < dataAttributes.size() ; j++){
				_tr.put("shape_"+dataAttributes.getJSONObject(j).getString("key"), 
						OutputWordUtil.specialCharTransfer(dataAttributes.getJSONObject(j).getString("value")).replace("\n", " "));
				}
			table.add(_tr);
			index++;
		}
		return index;
	}
}
