/*
 * Builds one Word report per selected process repository file from the wizard's JSON settings,
 * copying each file's attachments into a folder beside the report. execute sets the user context
 * and template location, and genarateWord walks the comma-separated repository ids, resolves a
 * file-safe unique report name, and asks getData for the fill data. getData assembles the
 * placeholder map from the file's process-step shapes, attachments, related risk, control and KPI
 * shapes, comments and version history; OutputWordUtil.createDoc2 then writes it into the
 * template. The userContext field set by execute is read later by getData, so execute must run
 * first, and the log field collects messages returned to the caller.
 */
package com.jalmevik.apps.coe.pal.output.bd.report1;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程手册（修订版）
 * 
 */

public class Report1Gener { 
	//开关
	public static boolean isRunning = false;
		public static final Object _lock = new Object();
	/**
	 * 用户的上下文
	 */
	private UserContext userContext = null;
	/**
	 * 日志
	 */
	GenerLogExd log = new GenerLogExd();
	/**
	 * 生成单个word文档
	 * @param model
	 * @param wizardJsonData
	 * @param dcContext
	 * @return
	 */
	public ResponseObject execute(OutputTaskModel model,String wizardJsonData,DCContext dcContext)
	{
		// 获取上下文
		userContext = DispatcherRequest.getUserContext();
		// 额外条件设置
		String teamId = model.getTeamId();
		String wsId = model.getWsId();
		
		log.info("execute ready...");
		log.info("-------------------");
		log.info("TeamId="+teamId);
		log.info("wsId="+wsId);
		// The wizard JSON is parsed once here; genarateWord and getData later read targetFileId,
		// reportNameIsItName and orderNuberFirst from this object.
		JSONObject jsonObj =  JSONObject.parseObject(wizardJsonData);
		log.info("dcPath="+dcContext.getPath());
		//应用profile
		OutputAppProfile appModel  = OutputAppManager.getProfile(model.getProfileId());
		// Templates are read from the output app's own context directory, and this fixed template
		// name is what createDoc2 fills for every report.
		String tempPath = appModel.getAppContext().getPath();
		String tempName = "表单-手册(修订版).xml";
		log.info("begin...");
		log.info("-------------------");
		// Report and attachment paths are built by appending names straight onto this DC path, so
		// it must already end with a path separator for the files to land inside it.
		genarateWord(tempPath, tempName, dcContext.getPath(), jsonObj);
		log.info("end");
		// The response carries only the accumulated log lines; the generated documents are left on
		// disk under the DC path.
		return ResponseObject.newOkResponse().put("logs", this.log.logs());
			    
	}
	/**
	 * 生成word文档
	 * @param tempPath
	 * @param tempName
	 * @param docPath
	 * @param wizardJsonData
	 */
	private void genarateWord(String tempPath,String tempName,String docPath,JSONObject wizardJsonData)
	{
		// 获取流程资源库id
		String repositoryIds = wizardJsonData.getString("targetFileId");
		// Ids arrive comma-separated; an input such as "a,,b" yields an empty entry, which the
		// loop skips.
		String[] arrRepositoryIds = repositoryIds.split(",");
		// 获取报表命名
		String reportName = wizardJsonData.getString("reportNameIsItName");
		
		// Counts how many reports so far use each cleaned name, so that later reports with the
		// same name get a numeric suffix.
		Map<String, Integer> indexMap = new HashMap<String, Integer>();
		for(String repositoryId : arrRepositoryIds)
		{
			if(repositoryId == null || "".equals(repositoryId))
			{
				continue;
			}
			// Ids that resolve to no repository model are skipped without a log entry, so they
			// simply produce no document.
			PALRepositoryModel model = PALRepositoryQueryAPIManager.getInstance().queryPalRepositoryModelByPalId(repositoryId);
			if(model==null)
			{
				continue;
			}
			// 获取流程资源库扩展属性 
			String json = CoePropertyUtil.getPropertyValue(model.getId()+"_attr");
			JSONObject extendAttr = new JSONObject();
			if (json != null && !"".equals(json) && !"null".equals(json)) 
			{
				JSONArray jsonArray = JSONArray.parseArray(json);
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					extendAttr.put(object.getString("id"), object.get("value"));
				}
			}
			// 获取流程资源库属性
			List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(model.getId());
			if (repositoryPropertyList!=null && repositoryPropertyList.size()>0) 
			{
				for (PALRepositoryPropertyModel repositoryPropertyModel: repositoryPropertyList) 
				{
					// Repository properties are put after the extended attributes, so for a shared
					// id the property value overwrites the extended attribute value.
					extendAttr.put(repositoryPropertyModel.getPropertyId(), repositoryPropertyModel.getPropertyValue());
				}
			}
			
			// If the configured name contains labels, label2value substitutes them using the model
			// and merged attributes; otherwise the name text is used unchanged for every report.
			List<String> reportNameLabels = OutputExcelUtil.string2label(reportName);
			String reportNameValue = reportName;
			// 如果报表名称中含有标签，则取标签值
			if(reportNameLabels.size() > 0)
			{
				reportNameValue = OutputExcelUtil.label2value(model, extendAttr, null, reportName);
			}
			// 过滤特殊字符
			reportNameValue = reportNameValue.replaceAll("[\\?\"/\\\\<>*\\|:]", "");
			
			// Names are capped at 255 characters before the ".doc" extension and any "(n)" suffix
			// are added.
			if(reportNameValue.length() > 255)
				reportNameValue = reportNameValue.substring(0, 255);
			String docName = "";
			String fileName = "";
			// 如果生成多个文档时出现同名，则在该文件名后加序列号
			if(indexMap.containsKey(reportNameValue))
			{
				int index = indexMap.get(reportNameValue);
				index += 1;
				
				fileName = reportNameValue+"("+index+")";	
				log.info("得到word名称为:"+fileName);
				
				docName = docPath +fileName+".doc";									
				indexMap.put(reportNameValue, index);
			}else
			{
				fileName = reportNameValue;
				log.info("得到word名称为:"+fileName);
				docName = docPath +fileName+".doc";
				indexMap.put(fileName, 1);
			}
			
			// fileName is passed without extension because getData derives the attachment folder
			// name and the relative links from it.
			JSONObject dataMap= getData(repositoryId,wizardJsonData,docPath,fileName);
			// getData returns null only when the repository model cannot be found, and then no
			// document is written for this id.
			if(dataMap != null)
			{
				OutputWordUtil.createDoc2(dataMap, tempPath, tempName, docName);
			}
		}		
	}
	/**
	 * 获取单个流程资源库所有元素信息
	 * @param repositoryId
	 * @param wizardJsonData
	 * @param docPath
	 * @param fileName
	 * @return
	 */
	private JSONObject getData(String repositoryId,JSONObject wizardJsonData,String docPath,String fileName)
	{
		// Collects every value the template needs for one repository file; the keys put into
		// dataMap, including the nested table arrays, match the template placeholders.
		JSONObject dataMap = new JSONObject();

		//添加责任人类型
		dataMap.put("organizationType", "涉及部门及岗位\\角色");
		
		// 读取扩展属性中是否有维护方式
		boolean raciRelationType = SDK.getAppAPI().getPropertyBooleanValue("com.jalmevik.user.apps.coe.pal.output.bd", "DETY_POSITION_ROLE_RELATION_TYPE", false);
		Set<String> loadDataFileSet = new HashSet<String>();
		// 已添加过的流程元素关联其他文件的数据
		// 结构是：如danger<relationFileId,<shapeUuid,shapeJson>>
		Map<String, Map<String, Object>> relationFileMap = new HashMap<String, Map<String, Object>>();
		// Fills the comment-related placeholders directly into dataMap before any table is built.
		PrReportComment prReportComment = new PrReportComment();
		// 获取资源库文件model
		PALRepositoryModel repositoryModel = PALRepositoryQueryAPIManager.getInstance().queryPalRepositoryModelByPalId(repositoryId);
		if(repositoryModel == null)
			return null;
		// 1. 填充评论内容   
		prReportComment.getCommentContent(dataMap,repositoryModel);	
		
		JSONArray repositoryShapeTable = new JSONArray();		//流程元素
		JSONArray fileTable = new JSONArray();					//附件
		JSONArray dangerTable = new JSONArray();				//风险
		JSONArray regulateTable = new JSONArray();				//控制
		JSONArray KPITable = new JSONArray();					//KPI指标
		Set<String> dangerSet = new HashSet<String>();
		Set<String> regulateSet = new HashSet<String>();
		Set<String> kpiSet = new HashSet<String>();
		// Each shape map carries at least type, text, id and attributes, all read below; shapes
		// are listed in diagram order unless the wizard asks for ordering by number.
		List<Map<String,Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson4(repositoryId);//得到所有元素形状信息
		// 页面勾选时按编号排列形状
		if(wizardJsonData.getBoolean("orderNuberFirst")) 
				OutputWordUtil.orderByNumber(repositoryFileElements);
		
		UpFileDao upFileDao = new UpFileDao();
		StringBuffer sqlWhere = new StringBuffer();
		// Selects every upload recorded for this repository file; entries of type "f" are
		// file-level attachments and the others belong to a single shape.
		sqlWhere.append(" and PALREPOSITORYID ='").append(repositoryModel.getId()).append("'");
		List<UpfileModel> search = upFileDao.search(sqlWhere.toString());
		//过滤
		if(HighSecurityUtil.isON()){
			// With high security on, the upload list is passed to the security filter together
			// with the user context set by execute; the filter's return value is not used.
			PALRepositoryQueryAPIManager.getInstance().upFileSecurityFilter(userContext, search);
		}
		File file=null;
		if(search!=null && search.size()>0) {
			// Reassigning fileName makes it the attachment folder name, so all links below are
			// relative to docPath; report "X" uses folder "X_file" and links such as
			// "X_file/a.pdf".
			fileName = fileName + "_file";
			file = new File(docPath,fileName);
			//判断附件文件夹路径是否存在
			if(!file.exists()) {
				//创建文件夹
				log.info("创建附件");
				// mkdir creates only this last directory, so docPath itself must already exist.
				file.mkdir();
			}
		}
		Map<String, Object> shapeMessage = null;
		if(repositoryFileElements!=null){
			// index numbers only the process-step rows, while dangerIndex and regulateIndex run
			// across all steps so the risk and control tables are numbered continuously.
			int index = 1;
			int dangerIndex = 1,regulateIndex = 1;
			Iterator<Map<String,Object>> it = repositoryFileElements.iterator();
			while(it.hasNext()){
				shapeMessage = it.next();
				// Shapes whose type is not found in PROCESS_STEP are left out of every table,
				// including the risk and control lookups.
				if(PrReportComment.PROCESS_STEP.indexOf((String)shapeMessage.get("type"))==-1)
					continue;
				JSONObject _tr = new JSONObject();
				// Default placeholder values are set first so that the explicit puts below
				// override them; newlines in the shape name are turned into a WordprocessingML
				// paragraph element so multi-line text renders as separate paragraphs.
				OutputWordUtil.setShapeDefaultValue2(repositoryId,_tr);
				// 形状序号 将在word表中添加对应添加标签：@@serial_number@@
				_tr.put("serial_number", index);
				
				// 流程名称   将在word表中添加对应添加标签：@@repository_name@@
				_tr.put("repository_name",OutputWordUtil.specialCharTransfer(repositoryModel.getName().replace("\n","")));
				// 活动名称 将在word表中添加对应添加标签：@@shape_name@@
				_tr.put("shape_name", OutputWordUtil.specialCharTransfer(shapeMessage.get("text").toString()).replace("\n","<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
				//查询此元素是否有链接
				JSONArray shapeFileTable = new JSONArray();
				if(search!=null && search.size()>0) {
					for(UpfileModel upfileModel:search) {
						// An upload belongs to this step when it is not file-level and its shape
						// uuid equals the shape id; each one is copied into the attachment folder
						// and listed in the step's own nested table.
						if(!"f".equals(upfileModel.getType()) && shapeMessage.get("id").equals(upfileModel.getShape_uuid())) {
							DCContext dcContext = null;
							// The upload storage profile is looked up again for every matching
							// upload, and its context resolves the stored file path from
							// repository uuid, shape uuid and file name.
							DCPluginProfile dcProfile =  DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
							if(dcProfile != null) 
								dcContext = new DCContext(userContext, dcProfile, "com.evvalio.apps.coe.pal",upfileModel.getPl_uuid(), upfileModel.getShape_uuid(),upfileModel.getFileName());
							
							File sourceFile = new UtilFile(dcContext.getFilePath());
							File targetFile = new UtilFile(file.toString()+File.separator+dcContext.getFileName());
							// A failed copy is only printed; the row and link are still added, so
							// the report may link to a file that was not copied.
							try {
								UtilFile.copyFile(sourceFile, targetFile);
							} catch (Exception e) {
								 System.out.println(e);
								 e.printStackTrace();
							}
							JSONObject object = new JSONObject();
							object.put("shape_file_name", upfileModel.getFileName());
							// The link is relative to docPath, so it resolves when the report and
							// its attachment folder sit side by side.
							String link =  fileName + File.separator + upfileModel.getFileName();
							object.put("shape_file_link", link);
							shapeFileTable.add(object);
						}
					
					}
				}
				// Steps without attachments get one empty row so the template's nested attachment
				// table always has a row to render.
				if(shapeFileTable.size() == 0) {
					JSONObject object = new JSONObject();
					object.put("shape_file_name", "");
					object.put("shape_file_link", "");
					shapeFileTable.add(object);
				}
				_tr.put("shape_File_Table", shapeFileTable);
				// 获取元素属性
				JSONArray dataAttributes = (JSONArray) shapeMessage.get("attributes");

				// The attributes entry is assumed to be a non-null JSON array for every
				// process-step shape.
				if(!dataAttributes.isEmpty())
				{
					for(int i =0;i<dataAttributes.size();i++)
					{
						JSONObject obj = dataAttributes.getJSONObject(i);						
						String attrId = obj.getString("key");	
						// Every attribute becomes a placeholder named "shape_" plus its key, for
						// example key "danger" gives "shape_danger".
						String attrValue = OutputWordUtil.specialCharTransfer(obj.getString("value"));
						// 将在word表中添加对应添加标签：@@shape_+attrId@@
						_tr.put("shape_"+attrId, attrValue.replace("\n","<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));

						// 属性为责任人及角色类型时
		                if(raciRelationType) 
		                {
		                	// With the setting on, "bpm_duty_r" is also written to "shape_duty_r"
		                	// next to "shape_bpm_duty_r", and the approval, counselor and notify
		                	// attributes are mirrored the same way.
		                	if("bpm_duty_r".equals(attrId))
		                		_tr.put("shape_duty_r", attrValue.replace("\n","<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
		                	if("bpm_approval_a".equals(attrId))
		                		_tr.put("shape_approval_a", attrValue.replace("\n","<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
		                	if("bpm_counselor_c".equals(attrId))
		                		_tr.put("shape_counselor_c", attrValue.replace("\n","<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
		                	if("bpm_notify_i".equals(attrId))
		                		_tr.put("shape_notify_i", attrValue.replace("\n","<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
		                }
						// 属性中的风险点
						if("danger".equals(attrId))
						{
							// The returned value is the next free serial, so if step 1 links two
							// risks numbered 1 and 2, the first risk of step 2 is numbered 3.
							dangerIndex = setTableValueOfControlAndRisk(attrId, repositoryId, shapeMessage.get("id").toString(),dangerTable, dangerIndex,_tr.getString("shape_name"),relationFileMap);	
							dangerSet.clear();
						}else if("regulate".equals(attrId))
						{   // 属性中的控制点
							// Same lookup as for risks, but keyed on "regulate" and restricted to
							// shapes of type "control", with its own running serial.
							regulateIndex = setTableValueOfControlAndRisk(attrId, repositoryId, shapeMessage.get("id").toString(), regulateTable, regulateIndex,_tr.getString("shape_name"),relationFileMap);
							regulateSet.clear();
						} 
					}					
				}
				// 将元素信息添加进元素table中
				repositoryShapeTable.add(_tr);
				// Incremented only for steps kept above, so serial numbers have no gaps from
				// skipped shapes.
				index++;
			}
		}
		// KPI relations are stored on the file rather than on a shape, and the map filled by the
		// risk and control lookups is reused so files already loaded are not read again.
		setTableValueOfKPI("kpi", repositoryId, KPITable, relationFileMap);	
		
		if(search!=null && search.size()>0) {
			// File-level attachments get their own numbering, prefixed to the displayed name, for
			// example "1.a.pdf", "2.b.doc".
			int index = 1;
			for(UpfileModel upfileModel:search) {
				if(!"f".equals(upfileModel.getType()))
					continue;
				DCContext dcContext = null;
				DCPluginProfile dcProfile =  DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
				if(dcProfile != null) 
					dcContext = new DCContext(userContext, dcProfile, "com.evvalio.apps.coe.pal","file",upfileModel.getPl_uuid(), upfileModel.getFileName());
				
				File sourceFile = new UtilFile(dcContext.getFilePath());
				File targetFile = new UtilFile(file.toString()+File.separator+dcContext.getFileName());
				try {
					UtilFile.copyFile(sourceFile, targetFile);
				} catch (Exception e) {
					 System.out.println(e);
					 e.printStackTrace();
				}
				JSONObject object = new JSONObject();
				object.put("file_name", index+"."+upfileModel.getFileName());
				String link =  fileName + File.separator + upfileModel.getFileName();
				object.put("link", link);
				fileTable.add(object);
				index++;
			}
		}
		// 流程元素表
		dataMap.put("repository_shape_table", repositoryShapeTable);
		// 附件表
		dataMap.put("file_table", fileTable);
		// 风险点表
		dataMap.put("danger_table", dangerTable);
		// 控制点表
		dataMap.put("regulate_table", regulateTable);
		// KPI指标表
		dataMap.put("KPI_table", KPITable);
		// 历史修改表
		ReportRepositoryCompare compare = new ReportRepositoryCompare();
		// The version history rows come from ReportRepositoryCompare and are placed into the
		// template's history table unchanged.
		JSONArray historyVersionModify = compare.getModifyVersionHistory(repositoryId);
		dataMap.put("history_table", historyVersionModify);
		return dataMap;
	}
	/**
	 * 风险点、控制点信息放入table中
	 * @param attrId
	 * @param fileId
	 * @param shapeId
	 * @param table
	 * @param index index为序号下标,在word表中添加对应添加标签：@@serial_number@@
	 * @param processShapeName
	 * @param relationFileMap
	 */
	public int setTableValueOfControlAndRisk(String attrId, String fileId,String shapeId,JSONArray table,int index,String processShapeName,Map<String, Map<String, Object>> relationFileMap){
		///先将关联文件的形状载入relationFileMap，再按关联的形状ID取形状。
		///形状数据数据
		JSONArray result=new JSONArray();

		///这里有可能会出现同一个元素，同一个属性关联两个文件却在同一个元素，同时选择中，那么需要过滤 两个以上相同数据，
		///因此要生成数据 Map<文件ID,要用的Shapeid列表>   Map<文件ID,Map<属性,属性内容>>

		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		// Fetches the relations that this shape's attribute has to shapes in other repository
		// files.
		List<DesignerShapeRelationModel> list = dao.query(fileId, shapeId, attrId, null, null);
		for(DesignerShapeRelationModel model:list)
		{
			String relationFileId = model.getRelationFileId();
			// A related file is loaded only if it is not in relationFileMap yet and is still in
			// the repository cache; relations pointing to files outside the cache produce no rows.
			if(!relationFileMap.containsKey(relationFileId)&&PALRepositoryCache.getCache().get(relationFileId)!=null)
			{
				Map<String,Object> shapes = new HashMap<String,Object>();
				List<Map<String,Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				for(Map<String,Object> shape:fileElements)
				{
					String tempShapeId = shape.get("id").toString();
					shapes.put(tempShapeId, shape);
				}
				relationFileMap.put(relationFileId, shapes);
			}
		}
		Set<String> relationShapeIdSet=new HashSet<String>();
		String filterShapeName = "";
		// danger maps to shape type "risk" and regulate to "control"; any other attrId leaves the
		// filter empty, so only shapes whose type is the empty string would match.
		if("danger".equals(attrId)){
			filterShapeName = "risk";
		}else if("regulate".equals(attrId)){
			filterShapeName = "control";
		}
		for(DesignerShapeRelationModel model:list)
		{
			String relationFileId = model.getRelationFileId();
			String relationShapeId = model.getRelationShapeId();
			if(relationFileMap.containsKey(relationFileId))
			{
				Map<String,Object> elements=relationFileMap.get(relationFileId);
				if(elements!=null && elements.containsKey(relationShapeId))
				{
					Map<String,Object> shape = (Map) elements.get(relationShapeId);
					// The id set is local to this call, so a shape linked twice from the same step
					// appears once, while a risk linked from two different steps appears under
					// each of them.
					if(!relationShapeIdSet.contains(shape.get("id").toString())&&filterShapeName.equals(shape.get("type")))
					{
						relationShapeIdSet.add(shape.get("id").toString());
						result.add(shape);
					}
				}
			}
		}
		
		for(int i=0;i<result.size();i++){
			Map<String,Object> shape = (Map<String, Object>)result.getJSONObject(i);
			JSONObject _tr = new JSONObject();
			// Defaults are filled from the related shape's uuid before the name, serial and
			// attributes overwrite or add keys.
			OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(),_tr);
			String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());
			//此风险或控制点 关联的模块名称，将在word表中添加对应添加标签：@@related_shape_name@@
			_tr.put("related_shape_name",processShapeName);
			// 风险点名称，将在word表中添加对应添加标签：@@shape_name@@
			_tr.put("shape_name",name.replace("\n","<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
			// 风险点序号,将在word表中添加对应添加标签：@@serial_number@@
			_tr.put("serial_number", index);
			
			JSONArray dataAttributes = (JSONArray) shape.get("attributes");				
			for(int j =0;j<dataAttributes.size();j++){
				// 属性名称将在word表中添加对应添加标签：@@shape_+对应属性id@@
				_tr.put("shape_"+dataAttributes.getJSONObject(j).getString("key"), OutputWordUtil.specialCharTransfer(dataAttributes.getJSONObject(j).getString("value")).replace("\n"," "));
			}
			table.add(_tr);
			index++;
		}

		// Returns the serial for the next row: called with index 3 and two matching shapes, it
		// writes rows 3 and 4 and returns 5.
		return index;
	}
	/**
	 * KPI指标信息放入table中
	 * @param attrId
	 * @param fileId
	 * @param table
	 * @param relationFileMap
	 * @return index为序号下标,在word表中添加对应添加标签：@@serial_number@@
	 */
	public int setTableValueOfKPI(String attrId, String fileId ,JSONArray table,Map<String, Map<String, Object>> relationFileMap){
		// KPI numbering starts at 1 on every call, since there is exactly one KPI table per
		// report.
		int index = 1;
		///先将关联文件的形状载入relationFileMap，再按关联的形状ID取形状。
		///形状数据数据
		JSONArray result=new JSONArray();
		///KPI指标属于文件属性，所以shape为空
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		// A null shape id selects the relations attached to the file itself instead of to a shape.
		List<DesignerShapeRelationModel> list = dao.query(fileId, null, attrId, null, null);
		for(DesignerShapeRelationModel model:list)
		{
			String relationFileId = model.getRelationFileId();
			// Like the risk and control lookup, a file is loaded only if it is still in the
			// repository cache; KPI relations are file-level, so their shapeId is empty.
			if(!relationFileMap.containsKey(relationFileId)&&PALRepositoryCache.getCache().get(relationFileId)!=null)
			{
				Map<String,Object> shapes = new HashMap<String,Object>();
				List<Map<String,Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				for(Map<String,Object> shape:fileElements)
				{
					String tempShapeId = shape.get("id").toString();
					shapes.put(tempShapeId, shape);
				}
				relationFileMap.put(relationFileId, shapes);
			}
		}
		Set<String> relationShapeIdSet=new HashSet<String>();
		for(DesignerShapeRelationModel model:list)
		{
			String relationFileId = model.getRelationFileId();
			String relationShapeId = model.getRelationShapeId();
			if(relationFileMap.containsKey(relationFileId))
			{
				Map<String,Object> elements=relationFileMap.get(relationFileId);
				if(elements!=null && elements.containsKey(relationShapeId))
				{
					Map<String,Object> shape = (Map) elements.get(relationShapeId);
					// Unlike the risk and control lookup, no type filter applies, so every related
					// shape found in a loaded file becomes a KPI row.
					if(!relationShapeIdSet.contains(shape.get("id").toString())){
						relationShapeIdSet.add(shape.get("id").toString());
						result.add(shape);
					}
				}
			}
		}
		for(int i=0;i<result.size();i++){
			Map<String,Object> shape = (Map<String, Object>)result.getJSONObject(i);
			JSONObject _tr = new JSONObject();
			OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(),_tr);
			String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());
			// KPI指标名称,将在word表中添加对应添加标签：@@shape_name@@
			_tr.put("shape_name",name.replace("\n","<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
			// KPI指标序号,将在word表中添加对应添加标签：@@serial_number@@
			_tr.put("serial_number", index);
			
			JSONArray dataAttributes = (JSONArray) shape.get("attributes");	
			for(int j =0;j<dataAttributes.size();j++){
				// 属性名称将在word表中添加对应添加标签：@@shape_+对应属性id@@
				_tr.put("shape_"+dataAttributes.getJSONObject(j).getString("key"), OutputWordUtil.specialCharTransfer(dataAttributes.getJSONObject(j).getString("value")).replace("\n"," "));
			}
			table.add(_tr);
			index++;
		}
		// Returns one more than the number of rows added, for example 4 after three KPI rows.
		return index;
	}
}
