/*
 * Builds one Word process manual for each selected repository file and returns the generation log.
 * execute parses the wizard JSON and finds the template folder, then passes both to genarateWord.
 * genarateWord works out a unique document name for each target id and asks getData for the
 * template data map, which OutputWordUtil.createDoc2 merges into the XML template. getData
 * collects activity rows, attachments (copied into a "_file" folder beside the document), KPI,
 * risk and control tables, terms, related processes, version history and the header template.
 * userContext is set by execute and read later by getData, so execute must run first.
 */
package com.evvalio.apps.coe.pal.output.pr.report1;

import com.evvalio.apps.coe.pal.output.pr.util.PrReportComment;
import com.evvalio.apps.coe.pal.output.pr.util.ReportRepositoryCompare;
import com.evvalio.apps.coe.pal.pal.output.extend.GenerLogExd;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.output.util.OutputExcelUtil;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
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
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSQuotaException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds per-run state in instance fields (userContext and log), which every method below reads or
 * writes while one execute call runs.
 */
public class Report1Gener {

	public static boolean isRunning = false;

	public static final Object _lock = new Object();
	/**
	 * Set from the dispatcher request at the start of execute. getData reads it when filtering
	 * attachments under high security and when building storage contexts for attachment copies.
	 */
	private UserContext userContext = null;
	
	/**
	 * Collects progress messages during generation. execute returns them to the caller under the
	 * "logs" key of the response.
	 */
	GenerLogExd log = new GenerLogExd();
	/**
	 * A WordprocessingML fragment that closes the current text element, run and paragraph, then
	 * opens a new paragraph and run with fixed body formatting at size 21 half-points. Replacing
	 * "\n" with it turns each line of a value into its own paragraph. This only yields well-formed
	 * XML when the value lands inside an open w:t element of the template.
	 */
	private final String WRAPSTRING = "</w:t></w:r></w:p><w:p><w:pPr><w:keepNext w:val=\"off\"/><w:keepLines w:val=\"off\"/><w:pageBreakBefore w:val=\"off\"/><w:widowControl/><w:kinsoku/><w:wordWrap/><w:overflowPunct/><w:topLinePunct w:val=\"off\"/><w:autoSpaceDE/><w:autoSpaceDN/><w:adjustRightInd/><w:snapToGrid/><w:spacing w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:left=\"0\" w:right=\"0\" w:right-chars=\"0\" w:first-line=\"0\" w:first-line-chars=\"0\"/><w:jc w:val=\"both\"/><w:textAlignment w:val=\"auto\"/><w:outlineLvl w:val=\"9\"/><w:rPr><w:rFonts w:ascii=\"宋体\" w:h-ansi=\"宋体\" w:fareast=\"宋体\" w:cs=\"宋体\" w:hint=\"fareast\"/><w:color w:val=\"auto\"/><w:sz w:val=\"21\"/><w:sz-cs w:val=\"21\"/><w:lang w:val=\"EN-US\"/></w:rPr></w:pPr><w:r><w:rPr><w:rFonts w:ascii=\"宋体\" w:h-ansi=\"宋体\" w:fareast=\"宋体\" w:cs=\"宋体\" w:hint=\"fareast\"/><w:color w:val=\"auto\"/><w:sz w:val=\"21\"/><w:sz-cs w:val=\"21\"/><w:lang w:val=\"EN-US\"/></w:rPr><w:t>";
	/**
	 * Same paragraph-splitting fragment for table cells, using the TABLEITEM paragraph style. The
	 * term and organization tables use it instead of WRAPSTRING.
	 */
	private final String WRAPSTRING_TABLE = "</w:t></w:r></w:p><w:p wsp:rsidR=\"00D07F86\" wsp:rsidRDefault=\"00D07F86\"><w:pPr><w:pStyle w:val=\"TABLEITEM\"/><w:rPr><w:sz w:val=\"21\"/><w:sz-cs w:val=\"21\"/><w:lang w:val=\"EN-US\"/></w:rPr></w:pPr><w:r><w:rPr><w:rFonts w:hint=\"fareast\"/><w:sz w:val=\"21\"/><w:sz-cs w:val=\"21\"/><w:lang w:val=\"EN-US\"/></w:rPr><w:t>";
	/**
	 * Centered paragraph fragment used for the company name. getReportTempleteInfo replaces the
	 * ${CNAMEFONTSIZE} placeholder with twice the configured font size before substituting it for
	 * each "&&&&&" marker.
	 */
	private final String WRAPSTRING_COMPANY = "</w:t></w:r></w:p><w:p wsp:rsidR=\"00AC2941\" wsp:rsidRDefault=\"00AC2941\"><w:pPr><w:jc w:val=\"center\"/></w:pPr><w:r><w:rPr><w:rFonts w:ascii=\"黑体\" w:fareast=\"黑体\" w:h-ansi=\"黑体\" w:cs=\"黑体\"/><wx:font wx:val=\"黑体\"/><w:color w:val=\"000000\"/><w:sz w:val=\"${CNAMEFONTSIZE}\"/><w:lang w:val=\"ZH-CN\"/></w:rPr><w:t>";


	/**
	 * Entry point for one output task. It records the caller's context, parses the wizard settings
	 * and resolves the template directory of the output app profile. genarateWord then writes
	 * every .doc file into the DC folder, and xml2Word converts that folder once all files exist.
	 * It returns an OK response carrying the log lines.
	 */
	@SuppressWarnings("unchecked")
	public ResponseObject execute(OutputTaskModel model, String wizardJsonData, DCContext dcContext) {
		// Must come before genarateWord, because getData and the attachment copy steps read this
		// field.
		userContext = DispatcherRequest.getUserContext();

		String teamId = model.getTeamId();
		String wsId = model.getWsId();

		log.info("execute ready...");
		log.info("-------------------");
		log.info("TeamId=" + teamId);
		log.info("wsId=" + wsId);

		// The wizard keys read later are targetFileId, reportNameIsItName and orderNuberFirst.
		JSONObject jsonObj = JSONObject.parseObject(wizardJsonData);

		log.info("dcPath=" + dcContext.getPath());

		// 产生后期的临时文件路径,目录
		OutputAppProfile appModel = OutputAppManager.getProfile(model.getProfileId());
		// The template file named on the next line is looked up inside this app's own context
		// directory.
		String tempPath = appModel.getAppContext().getPath();// 模版路径
		String tempName = "步骤横表-流程手册4.xml";

		log.info("begin...");
		log.info("-------------------");
		// Document paths are built as docPath plus the name, with no separator inserted, so this
		// DC path is expected to end with one.
		genarateWord(tempPath, tempName, dcContext.getPath(), jsonObj);
		// Runs once after the loop, so it converts every document generated for all target ids.
		OutputWordUtil.xml2Word(log,dcContext.getPath());
		log.info("end");
		return ResponseObject.newOkResponse().put("logs", log.logs());
	}

	/**
	 * 根据模版文件和数据文件生成最终的word文件名称
	 * 
	 * @param tempPath
	 * @param tempName
	 * @param docPath
	 */
	@SuppressWarnings("unchecked")
	private void genarateWord(String tempPath, String tempName, String docPath, JSONObject wizardJsonData) {

		// targetFileId is a comma-separated id list, and each id yields at most one document. An
		// input such as "a,,b" splits into "a", "" and "b"; the blank entry is skipped just below.
		String[] repositoryIds = wizardJsonData.getString("targetFileId").split(",");
		String reportName = wizardJsonData.getString("reportNameIsItName");

		// Counts how many documents in this run have already used each report name, so later
		// duplicates get a numeric suffix.
		Map<String,Integer> indexMap = new HashMap();
		for (String repositoryId : repositoryIds) {

			if (repositoryId == null || "".equals(repositoryId)) {
				continue;
			}

			// Ids that are not in the repository cache produce no document.
			PALRepositoryModel repositoryModel1 = PALRepositoryCache.getCache().get(repositoryId);
			if (repositoryModel1 == null) {
				continue;
			}
			
			
			// Files whose method id is process.framework are skipped and get no manual.
			if(repositoryModel1.getMethodId().equals("process.framework")) {
				continue;
			}

			// A second lookup through the query API; its id keys the property reads that follow.
			PALRepositoryModel model = PALRepositoryQueryAPIManager.getInstance().queryPalRepositoryModelByPalId(repositoryId);
			if (model == null) {
				continue;
			}

			// The "<id>_attr" property is expected to hold a JSON array of {id, value} objects,
			// which is flattened into extendAttr keyed by id. Empty values and the literal text
			// "null" are skipped.
			String json = CoePropertyUtil.getPropertyValue(model.getId() + "_attr");
			JSONObject extendAttr = new JSONObject();
			if (json != null && !"".equals(json) && !"null".equals(json)) {
				JSONArray jsonArray = JSONArray.parseArray(json);
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					extendAttr.put(object.getString("id"), object.get("value"));
				}
			}

			// Stored repository properties are written over extendAttr, so a property replaces an
			// extended attribute that has the same id.
			List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(model.getId());

			if (repositoryPropertyList != null && repositoryPropertyList.size() > 0) {
				for (PALRepositoryPropertyModel _m : repositoryPropertyList) {
					// The version label comes from the model version, not from the stored
					// property. The text is the integer part, a dot and the last character: "1.0"
					// becomes "V1.0" and "2.5" becomes "V2.5". A single-character text such as "3"
					// becomes "V3.0".
					if ("P_versions".equals(_m.getPropertyId())) {
						String plvers = model.getVersion() + "";
						String plver = "";
						if (!"".equals(plvers)) {
							if (plvers.length() > 1) {
								plver = plvers.substring(0, plvers.indexOf(".")) + "."
										+ plvers.substring(plvers.length() - 1, plvers.length());
							} else {
								plver = plvers.substring(0, 1) + ".0";
							}
						}
						extendAttr.put(_m.getPropertyId(), "V" + plver);// 版本号根据
																		// 数据库里面属性为准
					} else {
						extendAttr.put(_m.getPropertyId(), _m.getPropertyValue());
					}
				}
			}

			// 转换文档中的文件名称
			// 转化属性值并分析repositoryName
			List<String> reportNameLabels = OutputExcelUtil.string2label(reportName);
			// Defaults to the configured name as typed. If it contains labels, label2value
			// replaces them with values from the model and extendAttr.
			String reportNameValue = reportName;

			if (reportNameLabels.size() > 0) {
				reportNameValue = OutputExcelUtil.label2value(model, extendAttr, null, reportName);
			}

			// Strips the characters ? " / \ < > * | and : so the name can be used as a file name,
			// then caps it at 255 characters.
			reportNameValue = reportNameValue.replaceAll("[?\"/\\\\<>*\\|:]", "");
			if(reportNameValue.length()>255){
				reportNameValue = reportNameValue.substring(0,255);
			}
			
			// 此文件名称还是会出现冲突
			String docName = "";
			String fileName = "";
			// The first "Manual" gives "Manual.doc" and stores count 1. The second raises the
			// count to 2 and gives "Manual(2).doc", and the third gives "Manual(3).doc". Only
			// names generated in this run are counted.
			if (indexMap.containsKey(reportNameValue)) {
				int index = indexMap.get(reportNameValue);
				index ++;
				fileName = reportNameValue + "("+index+")";
				log.info("得到word名称为:" + fileName);
				docName = docPath + fileName + ".doc";

				indexMap.put(reportNameValue, index);
			}else {
				fileName = reportNameValue;
				log.info("得到word名称为:" + fileName);
				docName = docPath + fileName + ".doc";
				// fileName equals reportNameValue in this branch, so the counter is keyed the same
				// way as the lookup above.
				indexMap.put(fileName, 1);
			}
			
			// fileName is passed without the extension so getData can name the attachment folder
			// "<fileName>_file" beside the document. When getData returns null no document is
			// written, but the name counter has already advanced.
			JSONObject dataMap = getData(repositoryId, wizardJsonData, docPath,fileName);//获取数据的map集合，用于模板的填充
			if (dataMap != null) {
				//整合成word文档
				OutputWordUtil.createDoc2(dataMap, tempPath, tempName, docName);
			}
		}
		

	}

	/**
	 * Builds the complete data map for one repository file. Keys are named after the template
	 * placeholders: lists for repeated table rows, plus a matching *_count value for most of those
	 * lists. The KPI, risk and control tables share relationFileMap, so each related file's shapes
	 * are loaded at most once per document.
	 */
	@SuppressWarnings("unused")
	private JSONObject getData(String repositoryId, JSONObject wizardJsonData, String docPath,String fileName) {
		JSONObject dataMap = new JSONObject();
		// Application property flag. When true, the four RACI attributes are also copied to the
		// fixed keys shape_duty_r, shape_approval_a, shape_counselor_c and shape_notify_i.
		boolean raciRelationType = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal.output.pr","DETY_POSITION_ROLE_RELATION_TYPE", false);

		Set<String> postNameSet = new HashSet<>();

		// Cache keyed by related file id; each value maps that file's shape ids to the shape maps.
		// It is filled by setTableValueOfControlAndRisk and setTableValueOfKPI.
		Map<String, Map<String, Object>> relationFileMap = new HashMap<>();
		PrReportComment prReportComment = new PrReportComment();
		PALRepositoryModel repositoryModel = PALRepositoryQueryAPIManager.getInstance().queryPalRepositoryModelByPalId(repositoryId);
		
		
		//流程绩效指标
		JSONArray processKpi = new JSONArray();
		// File-level relations under the Process_performance_metrics attribute. Each relation
		// gives one entry in pl_process_kpi_list, and that entry is empty if the related shape is
		// not found.
		List<DesignerShapeRelationModel> metrics = DesignerShapeRelationCache.getListByAttrId(repositoryModel.getId(), "","Process_performance_metrics");
		if(metrics.size() != 0) {
			for (DesignerShapeRelationModel relation : metrics) {
				JSONObject processObj = new JSONObject();
				String relationFileId = relation.getRelationFileId();//文件id
				String relationShapeId = relation.getRelationShapeId();//绩效指标id
				// Loads every shape of the related file, then scans them in order for the related
				// shape id.
				List<Map<String, Object>> relations = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				for ( Map<String, Object> entry : relations ) {
					String id = (String) entry.get("id");
					if ( id != null &&  id.equals(relationShapeId)) {
						Object attributes = entry.get("attributes");
						// The shape name is written once per attribute in the loop, always with
						// the same value, so it appears as soon as the shape has one or more
						// attributes.
						String name = entry.get("name").toString();
						String resultJson = attributes.toString();
						JSONArray object = JSONArray.parseArray(resultJson);
						for (int i = 0; i < object.size(); i++) {
							String key = object.getJSONObject(i).getString("key");
							if(UtilString.isNotEmpty(name)) {
								processObj.put("pl_Name_process_performance_indicator", OutputWordUtil.specialCharTransfer(name));
							}
							
							// Each recognised attribute key becomes a pl_-prefixed template field,
							// escaped by specialCharTransfer. Keys not listed here are ignored.
							if(key.equals("set_the_purpose")) {
								String value = OutputWordUtil.specialCharTransfer(object.getJSONObject(i).getString("value"));
								processObj.put("pl_set_the_purpose",value);
							}else if(key.equals("Index_definition")) {
								String value = OutputWordUtil.specialCharTransfer(object.getJSONObject(i).getString("value"));
								processObj.put("pl_Index_definition", value);
							}else if(key.equals("computational_formula")) {
								String value = OutputWordUtil.specialCharTransfer(object.getJSONObject(i).getString("value"));
								processObj.put("pl_computational_formula", value);
							}else if(key.equals("data_sources")) {
								String value = OutputWordUtil.specialCharTransfer(object.getJSONObject(i).getString("value"));
								processObj.put("pl_data_sources", value);
							}else if(key.equals("unit_measurement")) {
								String value = OutputWordUtil.specialCharTransfer(object.getJSONObject(i).getString("value"));
								processObj.put("pl_unit_measurement", value);
							}else if(key.equals("statistical_period")) {
								String value = OutputWordUtil.specialCharTransfer(object.getJSONObject(i).getString("value"));
								processObj.put("pl_statistical_period", value);
							}else if(key.equals("explain")) {
								String value = OutputWordUtil.specialCharTransfer(object.getJSONObject(i).getString("value"));
								processObj.put("pl_explain", value);
							}
						}
					}
				}
				// The entry is added even when no matching shape was found, so metrics_count
				// always equals the number of relations.
				processKpi.add(processObj);
			}
		}
		
		dataMap.put("pl_process_kpi_list", processKpi);
		
		// Fixed heading text for the organization column of the template.
		dataMap.put("organizationType", "涉及部门及岗位\\角色");
		if (repositoryModel == null) {
			return null;
		}
		
		// Fills the shared description fields. These include pl_T_supplementary_articles and
		// pl_goal, which are split into paragraphs near the end without ever being set here.
		prReportComment.getCommentContent2(dataMap, repositoryModel);
		// 流程图下面的
		JSONArray repositoryShapeTable = new JSONArray();
		// 角色与岗位/职位映射表_岗位/职位映射表
		JSONArray roleMappingPostTable = new JSONArray();
		// 关键控制点
		JSONArray criticalControlPointTable = new JSONArray();
		// 上下游流程
		JSONArray procedureTable = new JSONArray();
		// 文件列表
		JSONArray fileTable = new JSONArray();

		// 风险管控
		JSONArray dangerTable = new JSONArray();
		JSONArray regulateTable = new JSONArray();
		JSONArray KPITable = new JSONArray();

		Set<String> dangerSet = new HashSet<>();
		Set<String> regulateSet = new HashSet<>();
		Set<String> kpiSet = new HashSet<>();

		// Shapes of this repository's own diagram. Their order decides the serial numbers given to
		// activity rows.
		List<Map<String, Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson4(repositoryId);

		// When the wizard asks for it, the shapes are ordered by number before any row is built,
		// which changes serial_number and table order.
		if (wizardJsonData.getBoolean("orderNuberFirst")) {
			OutputWordUtil.orderByNumber(repositoryFileElements);
		}

		//附件列表解析
		UpFileDao upFileDao = new UpFileDao();
		// Selects the upload records of this repository, ordered by FILENAME. The list feeds both
		// the file-level attachment table and each activity's own attachment table.
		StringBuffer sqlWhere = new StringBuffer();
		sqlWhere.append(" and PALREPOSITORYID ='").append(repositoryModel.getId()).append("'");
		sqlWhere.append(" ORDER BY FILENAME ASC");
		List<UpfileModel> search = upFileDao.search(sqlWhere.toString());
		File file = null;
		// Under high security the list is filtered for the current user before anything is copied
		// or listed.
		if(HighSecurityUtil.isON()){
			PALRepositoryQueryAPIManager.getInstance().upFileSecurityFilter(userContext,search);
		}

		if (search != null && search.size() > 0) {
			fileName = fileName+"_file";
			file = new File(docPath,fileName);
			if(!file.exists()){
				//创建附件夹
				log.info("创建附件");
				file.mkdir();
			}
		}

		int fileIndex = 1;
		//遍历获取附件名开头是否有数字
		ArrayList<String> isNumberAscArray = new ArrayList();
		if (search != null && search.size() > 0) {

			for (UpfileModel upfileModel : search) {
				// Type "f" records are attachments of the whole file. All other records belong to
				// a shape and are handled inside the shape loop below.
				if("f".equals(upfileModel.getType())){//判断附件文件夹

					//附件的处理，根据每个附件的地址，在目标路径可以创建附件文件夹，并且把对着的附件复制到当前目录。
					DCContext dcContext = null;
					// Storage context for a file-level attachment, built from the record's pl_uuid
					// and file name under the "file" group.
					DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal","COE_Upfile");
					if(dcProfile != null){
						dcContext = new DCContext(userContext,dcProfile,"com.evvalio.apps.coe.pal","file",upfileModel.getPl_uuid(), upfileModel.getFileName());
					}

					//附件一条条的复制到目标文件夹中
					File sourceFile = new UtilFile(dcContext.getFilePath());
					// The target is the attachment name inside the document's "_file" folder.
					File targetFile = new UtilFile(file.toString() +File.separator+dcContext.getFileName());
					// The canonical-path check rejects a name that resolves outside the folder,
					// for example through "..". Any copy error is printed and the loop goes on,
					// and the record is still listed in the table.
					try {
						if (!isInsideFolder(file, targetFile)) {
							throw new IOException("Invalid attachment file name: " + dcContext.getFileName());
						}
						UtilFile.copyFile(sourceFile,targetFile);
					} catch (Exception e) {
						System.out.println(e);
						e.printStackTrace();
					}
					//解析附件名称
					JSONObject object = new JSONObject();
					String uploadedFileName = upfileModel.getFileName();
					// Example: "附件12:Form.xlsx" starts with the prefix, has its colon at index 4,
					// and so gives numberStr "12", file_number 12 and "true". "附件A:x" gives "A",
					// which is marked "false". A full-width colon is used only when no ASCII colon
					// is present.
					if(UtilString.isNotEmpty(uploadedFileName) && uploadedFileName.contains("附件") && uploadedFileName.length()>2 && (uploadedFileName.contains(":") || uploadedFileName.contains("："))){
						if (uploadedFileName.indexOf("附件") == 0) {
							// The starting value is always replaced, because the enclosing
							// condition guarantees that one of the two colons is present.
							int colonIndex = 3;
							if (uploadedFileName.contains(":")) {
								colonIndex = uploadedFileName.indexOf(":");
							} else if (uploadedFileName.contains("：")) {
								colonIndex = uploadedFileName.indexOf("：");
							}
							// For "附件:x" this substring is empty. isNumeric returns true for an
							// empty string, so the isNotEmpty check is what marks that name
							// "false".
							String numberStr = uploadedFileName.substring(2, colonIndex);
							if(!isNumeric(numberStr) || !UtilString.isNotEmpty(numberStr)){//是否是数字
								isNumberAscArray.add("false");
							}else{
								isNumberAscArray.add("true");
								int fileNumber = Integer.parseInt(numberStr);
								//是否有附件几几
								object.put("file_number",fileNumber);
							}
						}else{
							//不是以附件开头的
							isNumberAscArray.add("false");
						}
					}else{
						//不包含附件的
						isNumberAscArray.add("false");
					}

					// The link is relative to the document, pointing into the sibling attachment
					// folder.
					object.put("file_name",upfileModel.getFileName());
					String link = fileName+File.separator+upfileModel.getFileName();
					object.put("link",link);
					fileTable.add(object);
					fileIndex ++;
				}
			}

		}

		if (repositoryFileElements != null) {
			int index = 1;
			int dangerIndex = 1;
			int regulateIndex = 1;
			for (Map<String, Object> shape : repositoryFileElements) {
				// Only diagram shapes become activity rows. The test is a substring search in the
				// comma-joined list, so the six listed types pass, as would any type text
				// contained in that list.
				if (!("method_approval_node,method_service_node,method_approval_node3,method_service_node4,decision,sub_process_node".indexOf((String) shape.get("type"))>-1)) {
					continue;
				}
				// One main row per activity. The role mapping row and the critical control point
				// row are filled only in the cases below and are kept only if non-empty.
				JSONObject _tr = new JSONObject();
				JSONObject _roleMappingPostTr = new JSONObject();
				JSONObject _criticalControlPointTr = new JSONObject();
				//默认值设置
				OutputWordUtil.setShapeDefaultValue2(repositoryId,_tr);
				// Counts only shapes that passed the type filter, starting from 1.
				_tr.put("serial_number", index);
				// Newlines are removed from the repository name. In the shape text they become
				// paragraph breaks instead.
				_tr.put("repository_name",OutputWordUtil.specialCharTransfer(repositoryModel.getName().replace("\n", "")));
				_tr.put("shape_name", OutputWordUtil.specialCharTransfer(shape.get("text").toString()).replace("\n",WRAPSTRING));

				//节点附件列表
				JSONArray shapeFileTable = new JSONArray();
				//获取附件信息
				if (search != null && search.size() > 0) {

					// Picks non-"f" records whose shape uuid equals this shape's id. Each record
					// matches at most one shape, so it is copied once.
					for (UpfileModel upfileModel : search) {
						if("f".equals(upfileModel.getType()) || !shape.get("id").equals(upfileModel.getShape_uuid())){//判断附件文件夹

						}else{
							//附件的处理，根据每个附件的地址，在目标路径可以创建附件文件夹，并且把对着的附件复制到当前目录。
							DCContext dcContext = null;
							DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal","COE_Upfile");
							if(dcProfile != null){
								// Shape attachments are addressed by pl_uuid and shape uuid.
								// File-level attachments use "file" and pl_uuid instead.
								dcContext = new DCContext(userContext,dcProfile,"com.evvalio.apps.coe.pal",upfileModel.getPl_uuid(),upfileModel.getShape_uuid(), upfileModel.getFileName());
							}
							//附件一条条的复制到目标文件夹中
							File sourceFile = new UtilFile(dcContext.getFilePath());
							File targetFile = new UtilFile(file.toString() +File.separator+dcContext.getFileName());
							try {
								if (!isInsideFolder(file, targetFile)) {
									throw new IOException("Invalid attachment file name: " + dcContext.getFileName());
								}
								UtilFile.copyFile(sourceFile,targetFile);
							} catch (Exception e) {
								System.out.println(e);
								e.printStackTrace();
							}
							//解析附件名称
							JSONObject object = new JSONObject();
							String uploadedFileName = upfileModel.getFileName();
							if(UtilString.isNotEmpty(uploadedFileName) && uploadedFileName.contains("附件") && uploadedFileName.length()>2 && (uploadedFileName.contains(":") || uploadedFileName.contains("："))){
								if (uploadedFileName.indexOf("附件") == 0) {
									int colonIndex = 3;
									if (uploadedFileName.contains(":")) {
										colonIndex = uploadedFileName.indexOf(":");
									} else if (uploadedFileName.contains("：")) {
										colonIndex = uploadedFileName.indexOf("：");
									}
									String numberStr = uploadedFileName.substring(2, colonIndex);
									// Same number parsing as for file-level attachments. Here the
									// empty check uses "".equals, which has the same effect on the
									// empty case.
									if(!isNumeric(numberStr) || "".equals(numberStr)){//是否是数字
										isNumberAscArray.add("false");
									}else{
										isNumberAscArray.add("true");
										int fileNumber = Integer.parseInt(numberStr);
										//是否有附件几几
										object.put("file_number",fileNumber);
									}
								}else{
									//不是以附件开头的
									isNumberAscArray.add("false");
								}
							}else{
								//不包含附件的
								isNumberAscArray.add("false");
							}

							// Shape attachments go only into this shape's own table, never into
							// fileTable. Their naming still adds an entry to isNumberAscArray, so
							// it still affects how fileTable is sorted.
							object.put("shape_file_name",upfileModel.getFileName());
							String link = fileName+File.separator+upfileModel.getFileName();
							object.put("shape_file_link",link);
							shapeFileTable.add(object);
							fileIndex ++;

						}
					}
				}

				// Re-sorts the file table by name on every shape pass. The sort after the loop
				// decides the final order.
				fileTable.sort(Comparator.comparing(obj -> ((JSONObject) obj).getString("file_name")));

				// A single empty row keeps the template's nested attachment table from having zero
				// rows when the shape has no attachments.
				if(shapeFileTable.size()==0){
					JSONObject object = new JSONObject();
					object.put("shape_file_name","");
					object.put("shape_file_link","");
					shapeFileTable.add(object);
				}
				_tr.put("shape_File_Table",shapeFileTable);

				// The shape's attributes are expected as a JSON array of {key, value} objects.
				JSONArray dataAttributes = (JSONArray) shape.get("attributes");
				if (!dataAttributes.isEmpty()) {

					for (int i = 0; i < dataAttributes.size(); i++) {
						JSONObject obj = dataAttributes.getJSONObject(i);
						String attrId = obj.getString("key");
						// A missing value becomes "", so the escaping and replace calls below
						// always have a string to work on.
						String attrValue = obj.getString("value") == null ? "" : obj.getString("value");
						
						// "<" becomes the word "小于" ("less than"), ">" is dropped, and &, ' and "
						// become XML entities. For example "a<b & c" becomes "a小于b &amp; c".
						// Because & is replaced after <, the inserted text is not escaped a second
						// time.
						if(attrValue.contains("<") || attrValue.contains(">") || attrValue.contains("&") || attrValue.contains("'")|| attrValue.contains("\"")) {
							attrValue = attrValue.replaceAll("<", "小于").replaceAll(">", "").replaceAll("&", "&amp;")
									.replaceAll("'", "&apos;").replaceAll("\"", "&quot;");
						}

						// Every attribute becomes a "shape_<key>" field. The role field may be
						// rewritten below with a "*" prefix.
						_tr.put("shape_" + attrId, attrValue.replace("\n", WRAPSTRING));
						
						if(raciRelationType) {
							if("bpm_duty_r".equals(attrId)) {
								_tr.put("shape_duty_r", attrValue.replace("\n", WRAPSTRING));
							}
							
							if("bpm_approval_a".equals(attrId)) {
								_tr.put("shape_approval_a", attrValue.replace("\n", WRAPSTRING));
							}
							
							
							if("bpm_counselor_c".equals(attrId)) {
								_tr.put("shape_counselor_c", attrValue.replace("\n", WRAPSTRING));
							}
							
							
							if("bpm_notify_i".equals(attrId)) {
								_tr.put("shape_notify_i", attrValue.replace("\n", WRAPSTRING));
							}
						}
						
						
						// Risk and control rows go into tables shared by all activities. The
						// returned index carries numbering across shapes: if the first activity
						// has two risks numbered 1 and 2, the next activity's risks start at 3.
						if ("danger".equals(attrId)) {
							dangerIndex = setTableValueOfControlAndRisk(attrId, repositoryId, shape.get("id").toString(), dangerTable, dangerIndex,
									_tr.getString("shape_name"), relationFileMap);
							dangerSet.clear();
						} else if ("regulate".equals(attrId)) {
							regulateIndex = setTableValueOfControlAndRisk(attrId, repositoryId, shape.get("id").toString(),
									regulateTable, regulateIndex, _tr.getString("shape_name"), relationFileMap);
							regulateSet.clear();
						}

						// Resolves the activity's role to posts. The first role relation gives a
						// role shape in another file, and every "post" relation of that shape is
						// read. The post names are joined with commas, such as "A,B".
						if ("role".equals(attrId)) {
							String shapeId = shape.get("id").toString();
							
							String querySqlRole = " SELECT RELATIONFILEID,RELATIONSHAPEID FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID =? AND SHAPEID = ?  AND ATTRID = ?";
							// getMap returns a single row, so only one role relation is followed
							// even if the shape has several.
							RowMap map = DBSql.getMap(querySqlRole, new Object[] { repositoryId, shapeId, "role" });
							if(null != map) {
								String querySql = " SELECT RELATIONSHAPETEXT FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID =? AND SHAPEID = ?  AND ATTRID = ?";
								List<RowMap> maps = DBSql.getMaps(querySql, new Object[] {map.getString("RELATIONFILEID"),map.getString("RELATIONSHAPEID"), "post" });
								if(! maps.isEmpty()) {
									String postInfo = maps.stream().map(rowMap -> (String)rowMap.get("RELATIONSHAPETEXT"))
									        .collect(Collectors.joining(","));
	
									// The role cell is marked with a leading "*" only when one or
									// more posts were found, which flags that a mapping row exists
									// for it.
									_roleMappingPostTr.put("roleMapping_role", attrValue);
									_roleMappingPostTr.put("roleMapping_post", OutputWordUtil.specialCharTransfer(postInfo));
									_tr.put("shape_" + attrId, "*"+attrValue.replace("\n", WRAPSTRING));
								}
							}
						}
											
						// A critical control point is marked by the value "是" ("yes"). The same
						// shape's attributes are then scanned again from the start, so fields that
						// come before the flag are also captured.
						if ("isCriticalControlPoint".equals(attrId) && "是".equals(attrValue)) {
							// This row uses the shape's "name" entry, while the main row uses
							// "text".
							_criticalControlPointTr.put("shapeName", OutputWordUtil.specialCharTransfer((String) shape.get("name")));
							for (int j = 0; j < dataAttributes.size(); j++) {
								JSONObject json = dataAttributes.getJSONObject(j);
								String jsonAttrId = json.getString("key");
								String jsonAttrValue = json.getString("value");
								
								if ("controlDesc".equals(jsonAttrId)) {
									_criticalControlPointTr.put("controlDesc", OutputWordUtil.specialCharTransfer(jsonAttrValue));
								}
								
								if ("activity_number".equals(jsonAttrId)) {
									_criticalControlPointTr.put("activity_number", OutputWordUtil.specialCharTransfer(jsonAttrValue).replace("\n", WRAPSTRING));
								}
								
								
								if ("mappingRiskDescription".equals(jsonAttrId)) {
									_criticalControlPointTr.put("mappingRiskDescription", OutputWordUtil.specialCharTransfer(jsonAttrValue).replace("\n", WRAPSTRING));
								}
								
								if ("role".equals(jsonAttrId)) {
									_criticalControlPointTr.put("role", OutputWordUtil.specialCharTransfer(jsonAttrValue));
								}
								
								if ("post".equals(jsonAttrId)) {
									_criticalControlPointTr.put("post", OutputWordUtil.specialCharTransfer(jsonAttrValue));
								}
							}
						}
					}
				}

				// Every shape that passes the type filter adds exactly one main row, whatever its
				// attributes.
				repositoryShapeTable.add(_tr);
				
				if (!_roleMappingPostTr.isEmpty()) { roleMappingPostTable.add(_roleMappingPostTr); }
				
				if (!_criticalControlPointTr.isEmpty()) { criticalControlPointTable.add(_criticalControlPointTr); }
				
				index++;
			}
			//角色与岗位/职位映射表_岗位/职位映射表 删除重复的json
			roleMappingPostTable = jsonDeduplication(roleMappingPostTable);
		}

		// Builds KPI rows numbered from 1. The returned next index is not used here.
		setTableValueOfKPI("kpi", repositoryId, KPITable, relationFileMap);


		//术语表
        JSONArray termTable = new JSONArray();
        // The term property holds JSON with a "table" array. The row whose id is "table_head" is
        // the header and is skipped.
        PALRepositoryPropertyModel term = PALRepositoryPropertyCache.getPropertyByPropertyId(repositoryModel.getId(), "term");
        if(term != null) {
        	String termVal = term.getPropertyValue();
        	JSONObject termObj = JSONObject.parseObject(termVal);
        	if(termObj != null && !termObj.isEmpty()) {
        		JSONArray tableArr = termObj.getJSONArray("table");
        		if(tableArr != null && !tableArr.isEmpty()) {
        			for(Object obj:tableArr) {
        				JSONObject obj2 = (JSONObject)obj;
        				if("table_head".equals(obj2.getString("id"))) {
        					continue;
        				}
        				String name = obj2.getString("name");
        				String desc = obj2.getString("desc");
	    				JSONObject tmp = new JSONObject();
	    				tmp.put("name", OutputWordUtil.specialCharTransfer(name).replace("\n", WRAPSTRING_TABLE));
	    				tmp.put("desc", OutputWordUtil.specialCharTransfer(desc).replace("\n", WRAPSTRING_TABLE));
	    				termTable.add(tmp);
        			}
        		}
        	}
        	
        }

        //组织架构表
        JSONArray organizationTable = new JSONArray();
        // Same JSON layout and header rule as the term table, read from the Organizational_role
        // property.
        PALRepositoryPropertyModel Organizational = PALRepositoryPropertyCache.getPropertyByPropertyId(repositoryModel.getId(), "Organizational_role");
        if(Organizational != null) {
        	String OrganizationalVal = Organizational.getPropertyValue();
        	JSONObject OrganizationalObj = JSONObject.parseObject(OrganizationalVal);
        	if(OrganizationalObj != null && !OrganizationalObj.isEmpty()) {
        		JSONArray tableArr = OrganizationalObj.getJSONArray("table");
        		if(tableArr != null && !tableArr.isEmpty()) {
        			for(Object obj:tableArr) {
        				JSONObject obj2 = (JSONObject)obj;
        				if("table_head".equals(obj2.getString("id"))) {
        					continue;
        				}
        				String name = obj2.getString("name");
        				String desc = obj2.getString("desc");
	    				JSONObject tmp = new JSONObject();
	    				tmp.put("name", OutputWordUtil.specialCharTransfer(name).replace("\n", WRAPSTRING_TABLE));
	    				tmp.put("desc", OutputWordUtil.specialCharTransfer(desc).replace("\n", WRAPSTRING_TABLE));
	    				organizationTable.add(tmp);
        			}
        		}
        	}
        	
        }

		//上游流程查询
		JSONArray related_support_files = new JSONArray();
        // Each upstream relation points to a version id. Every model under that id that is in use
        // contributes its name, and all names are joined into one comma-separated upstream row.
        List<DesignerShapeRelationModel> lead_processRelationList = DesignerShapeRelationCache.getListByAttrId(repositoryModel.getId(),
				"", "lead_process");
        JSONObject _process_tr = new JSONObject();
		if (lead_processRelationList.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (DesignerShapeRelationModel relation : lead_processRelationList) {
				String relationFileId = relation.getRelationFileId();

				List<PALRepositoryModel> models = PALRepositoryCache.getByVersionId(relationFileId);
				if (models != null && models.size() > 0) {
					for (PALRepositoryModel oneModel : models) {
						if (oneModel.isUse()) {
     	    				sb.append(oneModel.getName()).append(",");
						}
					}
				}
			 }
			if(sb.length()>0) {
				// Removes the trailing comma left by the append loop.
				sb.deleteCharAt(sb.length()-1);
				_process_tr.put("name",sb.toString());
				_process_tr.put("type","上游流程");
			}
		 }

        List<DesignerShapeRelationModel> rear_processRelationList = DesignerShapeRelationCache.getListByAttrId(repositoryModel.getId(),
				"", "rear_process");

		// The upstream row is added only if it got a name. A fresh object then keeps the
		// downstream row separate.
		if(!_process_tr.isEmpty()) {
			procedureTable.add(_process_tr);
			_process_tr = new JSONObject();
		}
		// The rear-process relations fill a separate row after the lead-process row.
		if (rear_processRelationList.size() > 0) {

			StringBuilder sb = new StringBuilder();
			for (DesignerShapeRelationModel relation : rear_processRelationList) {
				String relationFileId = relation.getRelationFileId();

				List<PALRepositoryModel> models = PALRepositoryCache.getByVersionId(relationFileId);
				if (models != null && models.size() > 0) {
					for (PALRepositoryModel oneModel : models) {
						if (oneModel.isUse()) {
							sb.append(oneModel.getName()).append(",");
						}
					}
				}
			 }
			if(sb.length()>0) {
				sb.deleteCharAt(sb.length()-1);
				_process_tr.put("name",sb.toString());
				_process_tr.put("type","下游流程");
			}
		 }
		if(!_process_tr.isEmpty()) {
			procedureTable.add(_process_tr);
		}

      //引用
		List<DesignerShapeRelationModel>  relationList = DesignerShapeRelationCache.getListByAttrId(repositoryModel.getId(), "","related_support_files");
		// Relations are sorted by shape text before numbering. desc counts relations that have one
		// or more cached versions. All in-use versions of one relation share that number, so one
		// relation with two in-use versions adds two entries with desc 2.
		relationList.sort(Comparator.comparing( DesignerShapeRelationModel::getShapeText));
		int index = 0;
		if(relationList.size()>0) {
			for(DesignerShapeRelationModel relation : relationList) {
				String relationFileId = relation.getRelationFileId();
				List<PALRepositoryModel> models = PALRepositoryCache.getByVersionId(relationFileId);
				if(models != null && models.size()>0){
					//引用
					index ++;
					for(PALRepositoryModel oneModel : models) {
						if(oneModel.isUse()) {
							JSONObject tmp = new JSONObject();
     	    				tmp.put("name",oneModel.getName());
     	    				tmp.put("desc",index);
	     	    			related_support_files.add(tmp);
						}
					}
				}
			}
		}

		//查询Out_relevant_files 相关文件
		JSONArray relevant_flies = new JSONArray();
		// Out_relevant_files holds a plain list split on the ASCII comma, else on the full-width
		// comma, else kept as one entry. Each name gets the marker "【外部】" ("external") and is
		// numbered from 1. Any error is swallowed, leaving the list as it was.
		try {
			int count = 0;
			String sqlOut = "select PROPERTYVALUE from APP_ACT_COE_PAL_PROP where PLID = '" + repositoryModel.getId()
					+ "' and PROPERTYID = 'Out_relevant_files'";
			String outRelatFileJson = DBSql.getString(sqlOut);

			if (UtilString.isNotEmpty(outRelatFileJson)) {
				if (outRelatFileJson.contains(",")) {
					String[] split = outRelatFileJson.split(",");
					for (String str : split) {
						count++;
						JSONObject tmp = new JSONObject();
						tmp.put("name",str+"【外部】");
						tmp.put("desc",count);
						relevant_flies.add(tmp);
					}

				} else if (outRelatFileJson.contains("，")) {
					String[] split = outRelatFileJson.split("，");
					for (String str : split) {
						count++;
						JSONObject tmp = new JSONObject();
						tmp.put("name",str+"【外部】");
						tmp.put("desc",count);
						relevant_flies.add(tmp);
					}

				} else {
					count++;
					JSONObject tmp = new JSONObject();
					tmp.put("name",outRelatFileJson+"【外部】");
					tmp.put("desc",count);
					relevant_flies.add(tmp);
				}
			}
		} catch (Exception e) {
		}
		//版本历史表
		dataMap.put("version_history_table", getVersionHistoryTable(repositoryModel));

		//将补充说明和目标转化成段落数组数据
		List<String> T_supplementary_articles_table = new ArrayList();
		// Each non-empty line of the supplementary text becomes one paragraph entry. The count
		// tells the template how many entries to repeat.
		String[] tmp = dataMap.getString("pl_T_supplementary_articles").split("\n");
		for(int i = 0;i<tmp.length;i++){
			if(UtilString.isNotEmpty(tmp[i])){
				T_supplementary_articles_table.add(tmp[i]);
			}
		}
		dataMap.put("T_supplementary_articles_table",T_supplementary_articles_table);//补充说明表格
		dataMap.put("T_supplementary_articles_count",T_supplementary_articles_table.size());

		List<String> goal_table = new ArrayList();
		String[] goalLines = dataMap.getString("pl_goal").split("\n");
		for(int i = 0;i<goalLines.length;i++){
			if(UtilString.isNotEmpty(goalLines[i])){
				goal_table.add(goalLines[i]);
			}
		}
		dataMap.put("goal_table",goal_table);
		// A goal equal to "无" ("none") still gives a one-entry list, but its count is set to 0 so
		// the template treats the goal section as empty.
		if("无".equals(dataMap.getString("pl_goal"))){
			dataMap.put("goal_table_count",0);
		}else{
			dataMap.put("goal_table_count",goal_table.size());
		}

		dataMap.put("term_table",termTable);//相关术语
		dataMap.put("term_table_count",termTable.size());//相关术语
		dataMap.put("organization_table",organizationTable);//组织架构表
		dataMap.put("organization_table_count",organizationTable.size());//组织架构表
		dataMap.put("related_support_files_table",related_support_files);
		dataMap.put("related_support_files_table_count",related_support_files.size());
		// Counts relations, not found shapes, and so matches the length of pl_process_kpi_list.
		dataMap.put("metrics_count",metrics.size());
		dataMap.put("repository_shape_table", repositoryShapeTable);
		dataMap.put("TABLE_REPOSITORY_SHAPE_COUNT", repositoryShapeTable.size());
		
		dataMap.put("roleMappingPostTable", roleMappingPostTable);
		dataMap.put("roleMappingPostTableCount", roleMappingPostTable.size());
		
		dataMap.put("criticalControlPointTable", criticalControlPointTable);
		dataMap.put("criticalControlPointTableCount", criticalControlPointTable.size());

		dataMap.put("procedureTable", procedureTable);
		dataMap.put("procedureTableCount", procedureTable.size());
		// 获取台头模版信息
		getReportTempleteInfo(dataMap, userContext, repositoryId);

		// Numeric order is used only when every attachment had a number. For names "附件2:b" and
		// "附件10:a" the numeric sort gives 2 then 10, while name order would put "附件10:a" first.
		// With no attachments, contains is false and the numeric sort runs on an empty list.
		boolean contains = isNumberAscArray.contains("false");
		if(contains){//包含false或无，以字符串升序，也就是配置页的先后的顺序
			fileTable.sort(Comparator.comparing(obj -> ((JSONObject) obj).getString("file_name")));
		}else{//都是以 附件1： 或 附件12： 开头的
			try{
				fileTable.sort(Comparator.comparing(obj -> ((JSONObject) obj).getInteger("file_number")));//按附件编号升序排序
			}catch (Exception e){
				// Any failure of the numeric sort is rethrown as AWSQuotaException, with a message
				// asking for names in the "附件1:XXXXXX" form.
				throw new AWSQuotaException("附件格式请以："+"《"+"附件1:XXXXXX"+"》"+"格式命名");
			}
		}
		dataMap.put("file_table", fileTable);
		dataMap.put("file_table_count",fileTable.size());

		dataMap.put("danger_table", dangerTable);
		dataMap.put("regulate_table", regulateTable);

		dataMap.put("KPI_table", KPITable);

		//变更历史表获取
		ReportRepositoryCompare compare = new ReportRepositoryCompare();
		// The change history comes from comparing versions of this repository file.
		if(compare!= null){
			JSONArray historyVersionModify = compare.getModifyVersionHistory(repositoryId);
			dataMap.put("history_table", historyVersionModify);
		}

		return dataMap;
	}


	/**
	 * Returns true when every character is an ASCII digit 0–9 (codes 48–57), checking from the
	 * last character back. "12" gives true and "1a" fails at 'a'. The empty string gives true
	 * because the loop ends at once, and signs such as "-1" give false. A long digit string such
	 * as "99999999999" passes, though the caller's Integer.parseInt would throw
	 * NumberFormatException for it.
	 */
	public static boolean isNumeric(String str) {
		int i = str.length();

		do {
			--i;
			if (i < 0) {
				return true;
			}
		} while (str.charAt(i) >= 48 && str.charAt(i) <= 57);

		return false;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
	 * so a sibling such as "/d/x_file2/a" does not pass as inside "/d/x_file". A target equal to
	 * the folder itself, or any IOException, gives false.
	 */
	private boolean isInsideFolder(File folder, File target) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

    /**
     * 流程描述 版本历史表获取
     * @param repositoryModel
     * @return
     */
	private JSONArray getVersionHistoryTable(PALRepositoryModel repositoryModel) {

		// Lists every version that shares this model's version id, up to and including the current
		// one.
		JSONArray versionHistoryTable = new JSONArray();

		List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(repositoryModel.getVersionId());
		// Sorts by ascending version. The comparator never returns 0, so equal versions keep no
		// defined order.
		list.sort((m1,m2)->(m1.getVersion()-m2.getVersion()>0?1:-1));

		for (PALRepositoryModel model : list) {
			// Versions newer than the one being printed are left out of its history.
			if (model.getVersion() > repositoryModel.getVersion()) {
				continue;
			}
			JSONObject obj = new JSONObject();
			Map<String, JSONObject> map = PALRepositoryQueryAPIManager.getInstance().queryRepositoryAttributeById(model.getId());
			String attr = "P_versions";
			String val = "";
			String plvers  = model.getVersion() + "";
			String plver = "";
			if (!"".equals(plvers)) {
				if (plvers.length() > 1) {
					// Same label rule as genarateWord: "1.0" gives "V1.0" and "2.5" gives "V2.5".
					plver = plvers.substring(0, plvers.indexOf(".")) + "." + plvers.substring(plvers.length() - 1, plvers.length());
				} else {
					plver = plvers.substring(0, 1) + ".0";
				}
			}
			obj.put(attr, "V"+plver);

			attr = "Issuing_department";
			// Each history field takes the attribute's "text", escaped, with newlines turned into
			// paragraph breaks. A missing attribute gives "".
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr) ? map.get(attr).getString("text") : "").replace("\n", WRAPSTRING);
			obj.put(attr, val);

			attr = "Drafted_and_revised_by";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr) ? map.get(attr).getString("text") : "").replace("\n", WRAPSTRING);
			obj.put(attr, val);

			attr = "Drafted_and_revised_date";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr) ? map.get(attr).getString("text") : "").replace("\n", WRAPSTRING);
			if (UtilString.isNotEmpty(val)) {
				try {
					// A parsable date is rewritten as year年month月day日. If parsing fails the
					// escaped text is kept and the error is printed.
					Timestamp timestamp = UtilDate.parseTsFromDateTime(val);
					val = UtilDate.yearFormat(timestamp) + "年" + UtilDate.monthFormat(timestamp) + "月" + UtilDate.dayFormat(timestamp) + "日";
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			obj.put(attr, val);
			attr = "auditor";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr) ? map.get(attr).getString("text") : "").replace("\n", WRAPSTRING);
			obj.put(attr, val);

			attr = "reviewer";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr) ? map.get(attr).getString("text") : "").replace("\n", WRAPSTRING);
			obj.put(attr, val);

			attr = "approver";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr) ? map.get(attr).getString("text") : "").replace("\n", WRAPSTRING);
			obj.put(attr, val);

			attr = "Contents_and_reasons_for_revision";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr) ? map.get(attr).getString("text") : "").replace("\n", WRAPSTRING);
			obj.put(attr, val);
			versionHistoryTable.add(obj);
		}
		return versionHistoryTable;
	}

	/**
	 * Builds the risk ("danger") or control ("regulate") rows linked to one activity and returns
	 * the next free index. Related files are loaded into relationFileMap only if absent and still
	 * in the repository cache, so a missing file gives no rows. Related shapes are kept once per
	 * call and only if their type is "risk" or "control" respectively. A risk linked to two
	 * activities therefore appears twice, with different related_shape_name values.
	 */
	public int setTableValueOfControlAndRisk(String attrId, String fileId, String shapeId, JSONArray table, int index,
			String processShapeName, Map<String, Map<String, Object>> relationFileMap) {
		JSONArray result = new JSONArray();
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		List<DesignerShapeRelationModel> list = dao.query(fileId, shapeId, attrId, null, null);
		for (DesignerShapeRelationModel model : list) {
			String relationFileId = model.getRelationFileId();

			if (!relationFileMap.containsKey(relationFileId) && PALRepositoryCache.getCache().get(relationFileId) != null) {
				Map<String, Object> shapes = new HashMap<>();
				List<Map<String, Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				for (Map<String, Object> shape : fileElements) {
					String tempShapeId = shape.get("id").toString();
					shapes.put(tempShapeId, shape);
				}
				relationFileMap.put(relationFileId, shapes);
			}
		}
		Set<String> relationShapeIdSet = new HashSet<>();
		String filterShapeName = "";
		if ("danger".equals(attrId)) {
			filterShapeName = "risk";
		} else if ("regulate".equals(attrId)) {
			filterShapeName = "control";
		}

		// Iterates the relation list again so the result keeps relation order. The id set drops
		// repeated links to the same shape.
		for (DesignerShapeRelationModel model : list) {
			String relationFileId = model.getRelationFileId();
			String relationShapeId = model.getRelationShapeId();
			if (relationFileMap.containsKey(relationFileId)) {
				Map<String, Object> elements = relationFileMap.get(relationFileId);
				if (elements != null && elements.containsKey(relationShapeId)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> shape = (Map<String, Object>) elements.get(relationShapeId);
					if (!relationShapeIdSet.contains(shape.get("id").toString()) && filterShapeName.equals(shape.get("type"))) {
						relationShapeIdSet.add(shape.get("id").toString());
						result.add(shape);
					}
				}
			}
		}

		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> shape = result.getJSONObject(i);
			JSONObject _tr = new JSONObject();
			//默认值设置
			OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(),_tr);
			String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());

			_tr.put("related_shape_name", processShapeName);
			_tr.put("shape_name", name.replace("\n", WRAPSTRING));
			_tr.put("serial_number", index);
			JSONArray dataAttributes = (JSONArray) shape.get("attributes");
			for (int j = 0; j < dataAttributes.size(); j++) {
				// Row fields are "shape_<key>" for each attribute of the related shape, with
				// newlines flattened to spaces rather than paragraph breaks.
				_tr.put("shape_" + dataAttributes.getJSONObject(j).getString("key"), OutputWordUtil.specialCharTransfer(dataAttributes.getJSONObject(j).getString("value")).replace("\n", " "));
			}
			table.add(_tr);
			index++;
		}

		// Equals the incoming index plus the number of rows added. For example, an index of 3 with
		// two rows returns 5.
		return index;
	}

	/**
	 * Same loading and deduplication as setTableValueOfControlAndRisk, but with no type filter and
	 * with numbering starting at 1. The result is the row count plus one.
	 */
	public int setTableValueOfKPI(String attrId, String fileId, JSONArray table, Map<String, Map<String, Object>> relationFileMap) {
		int index = 1;

		JSONArray result = new JSONArray();
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		List<DesignerShapeRelationModel> list = dao.query(fileId, null, attrId, null, null);
		for (DesignerShapeRelationModel model : list) {
			String relationFileId = model.getRelationFileId();

			// As in the risk and control lookup, a related file is loaded only if it is still in
			// the repository cache; KPI relations are file-level, so their shape id is empty.
			if (!relationFileMap.containsKey(relationFileId) && PALRepositoryCache.getCache().get(relationFileId) != null) {
				Map<String, Object> shapes = new HashMap<>();
				List<Map<String, Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				for (Map<String, Object> shape : fileElements) {
					String tempShapeId = shape.get("id").toString();
					shapes.put(tempShapeId, shape);
				}
				relationFileMap.put(relationFileId, shapes);
			}
		}
		Set<String> relationShapeIdSet = new HashSet<>();

		for (DesignerShapeRelationModel model : list) {
			String relationFileId = model.getRelationFileId();
			String relationShapeId = model.getRelationShapeId();
			if (relationFileMap.containsKey(relationFileId)) {
				Map<String, Object> elements = relationFileMap.get(relationFileId);
				if (elements != null && elements.containsKey(relationShapeId)) {
					@SuppressWarnings("unchecked")
					Map<String, Object> shape = (Map<String, Object>) elements.get(relationShapeId);
					if (!relationShapeIdSet.contains(shape.get("id").toString())) {
						relationShapeIdSet.add(shape.get("id").toString());
						result.add(shape);
					}
				}
			}
		}

		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> shape = result.getJSONObject(i);
			JSONObject _tr = new JSONObject();
			//默认值设置
			OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(),_tr);
			String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());
			_tr.put("shape_name", name.replace("\n", WRAPSTRING));
			_tr.put("serial_number", index);
			JSONArray dataAttributes = (JSONArray) shape.get("attributes");
			for (int j = 0; j < dataAttributes.size(); j++) {
				_tr.put("shape_" + dataAttributes.getJSONObject(j).getString("key"),
						OutputWordUtil.specialCharTransfer(dataAttributes.getJSONObject(j).getString("value")).replace("\n", " "));
			}
			table.add(_tr);
			index++;
		}

		return index;
	}

	/**
	 * 获取台头模版信息
	 *
	 * @param dataMap
	 * @param me
	 * @param palId
	 */
	public void getReportTempleteInfo(JSONObject dataMap, UserContext me, String palId) {
		// The newest mapping row for this process chooses the header template. Without one, the
		// template whose APPLYTYPE is "默认" ("default") is used.
		BO bo = null;
		// 根据流程ID在中间表中查询台头模版id
		BO tplBo = SDK.getBOAPI().query("BO_EU_TPL_PAL_MAPPING").addQuery("PALID=", palId).orderByCreated().desc().detail();
		if (tplBo != null) {
			// 查询台头模版
			bo = SDK.getBOAPI().query("BO_EU_OUTPUT_TEMPLATE").detailById(tplBo.getString("TPLID"));
		} else {
			bo = SDK.getBOAPI().query("BO_EU_OUTPUT_TEMPLATE").addQuery("APPLYTYPE=", "默认").detail();
		}
		String companyName = bo.getString("COMPANYNAME");
		// Turns each "&&&&&" marker in the company name into a centered paragraph break. The size
		// is doubled because w:sz is in half-points, so a configured 16 gives w:sz 32.
		companyName = companyName.replace("&&&&&",WRAPSTRING_COMPANY.replace("${CNAMEFONTSIZE}", String.valueOf(Integer.parseInt(bo.getString("CNAMEFONTSIZE")) * 2)));
		// 公司名
		dataMap.put("COMPANYNAME", companyName);
		// 台头字体大小
		dataMap.put("CNAMEFONTSIZE", changeValueToDouble(bo.getString("CNAMEFONTSIZE")));
		// 表头台头
		dataMap.put("HEADERFONT", bo.getString("HEADERFONT"));
		// 表尾台头
		dataMap.put("FOOTERFONT", bo.getString("FOOTERFONT"));
		// logo图片

		List<FormFile> headerlogo = SDK.getBOAPI().getFiles(bo.getId(), "HEADERLOGO");
		// Only the first HEADERLOGO file is used. Its storage path goes into LOGOURL and its
		// bytes, read in 16 KB chunks, go into HEADERLOGO as Base64.
		if (headerlogo.size()>0) {
			FormFile formFile = headerlogo.get(0);

			DCContext dc = SDK.getBOAPI().getFileDCContext(formFile);
			dataMap.put("LOGOURL", dc.getFilePath());

			InputStream inputStream = SDK.getDCAPI().read(dc);
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int nRead;
				byte[] data = new byte[16384];
				while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, nRead);
				}
				buffer.flush();
				byte[] imageBytes = buffer.toByteArray();
				String imageBase64 = Base64.getEncoder().encodeToString(imageBytes);
				dataMap.put("HEADERLOGO", imageBase64);
			}catch (IOException e){
				e.printStackTrace();
			}finally {
				// The stream is closed whether or not reading failed. Read and close errors are
				// printed and the logo fields may stay unset.
				try {
					if(inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//对JsonArray进行值去重
	public JSONArray jsonDeduplication(JSONArray jsonArray) {
		Map<String, JSONObject> uniqueRolesMap = new LinkedHashMap<>();
		for (Object obj : jsonArray) {
			JSONObject jsonObject = (JSONObject) obj;
			String role = jsonObject.getString("roleMapping_role");
			if (!uniqueRolesMap.containsKey(role)) {
				uniqueRolesMap.put(role, jsonObject);
			}
		}
		JSONArray uniqueJsonArray = new JSONArray();
		int shape_number = 1;
		for (JSONObject jsonObject : uniqueRolesMap.values()) {
			jsonObject.put("shape_number", shape_number);
			uniqueJsonArray.add(jsonObject);
			shape_number++;
		}
		return uniqueJsonArray;
	}

	/**
	 * Parses the text as an int and returns it doubled, so "12" gives 24. Text that is not a
	 * number throws NumberFormatException.
	 */
	public Integer changeValueToDouble(String objVal){
		String s = objVal;
		int i = Integer.parseInt(s);
		i = i*2;
		return i;
	}
}
