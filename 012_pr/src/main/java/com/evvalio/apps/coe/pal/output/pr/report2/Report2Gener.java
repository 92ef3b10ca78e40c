/*
 * Builds step-card Word documents for one or more process repository files and returns the
 * collected log lines. execute takes a shared lock, reads the wizard JSON and the template
 * location, and calls genarateWord; it then converts the generated XML files in the output folder
 * to Word. genarateWord gives each repository a unique file name and asks getData for the map of
 * values the template fills in. getData gathers metrics, step nodes, attachments, risks, controls,
 * KPIs, terms, roles, related files and version history. The setTableValueOf helpers turn shape
 * relations into numbered rows, and they share one per-document relationFileMap, so each related
 * file's shapes are loaded only once.
 */
package com.evvalio.apps.coe.pal.output.pr.report2;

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
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 生成步骤卡表
 */
public class Report2Gener {

	/**
	 * 生成步骤卡表输出线程是否共用标识
	 */
	public static boolean isRunning = false;
	/**
	 * 生成步骤卡表输出线程是否共用锁
	 */
	public static final Object _lock = new Object();

	/**
	 * Set at the start of each execute call from the current dispatcher request. getData reads it
	 * later for the attachment security filter and for building DCContext objects, so getData
	 * depends on execute having run first.
	 */
	private UserContext userContext = null;

	/**
	 * Collects the progress messages written during a run; execute returns them to the caller
	 * under the "logs" key.
	 */
	GenerLogExd log = new GenerLogExd();

	/**
	 * Put in place of "\n" inside text values. It closes the current text run and paragraph and
	 * opens a new paragraph and run with fixed formatting, so each line of a multi-line value
	 * becomes its own paragraph. This only yields valid markup when the value sits inside a text
	 * element of a run of a paragraph in the template.
	 */
	private final String WRAPSTRING = "</w:t></w:r></w:p><w:p><w:pPr><w:keepNext w:val=\"off\"/><w:keepLines w:val=\"off\"/><w:pageBreakBefore w:val=\"off\"/><w:widowControl/><w:kinsoku/><w:wordWrap/><w:overflowPunct/><w:topLinePunct w:val=\"off\"/><w:autoSpaceDE/><w:autoSpaceDN/><w:adjustRightInd/><w:snapToGrid/><w:spacing w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:left=\"0\" w:right=\"0\" w:right-chars=\"0\" w:first-line=\"0\" w:first-line-chars=\"0\"/><w:jc w:val=\"both\"/><w:textAlignment w:val=\"auto\"/><w:outlineLvl w:val=\"9\"/><w:rPr><w:rFonts w:ascii=\"\u5b8b\u4f53\" w:h-ansi=\"\u5b8b\u4f53\" w:fareast=\"\u5b8b\u4f53\" w:cs=\"\u5b8b\u4f53\" w:hint=\"fareast\"/><w:color w:val=\"auto\"/><w:sz w:val=\"21\"/><w:sz-cs w:val=\"21\"/><w:lang w:val=\"EN-US\"/></w:rPr></w:pPr><w:r><w:rPr><w:rFonts w:ascii=\"\u5b8b\u4f53\" w:h-ansi=\"\u5b8b\u4f53\" w:fareast=\"\u5b8b\u4f53\" w:cs=\"\u5b8b\u4f53\" w:hint=\"fareast\"/><w:color w:val=\"auto\"/><w:sz w:val=\"21\"/><w:sz-cs w:val=\"21\"/><w:lang w:val=\"EN-US\"/></w:rPr><w:t>";

	/**
	 * Returns an OK response that carries the log, after writing one document per valid repository
	 * id into the folder of dcContext. Exceptions are not caught here; the finally block still
	 * clears isRunning.
	 */
	public ResponseObject execute(OutputTaskModel model, String wizardJsonData, DCContext dcContext) {
		try {
			// The lock is static, so only one step-card generation runs at a time across all
			// instances, and userContext cannot be swapped while another run is still using it.
			synchronized (_lock) {
				isRunning = true;
				// Must be set before genarateWord runs, because getData reads this field when it
				// filters and copies attachments.
				userContext = DispatcherRequest.getUserContext();

				String teamId = model.getTeamId(); // 团队Id
				String wsId = model.getWsId(); // 任务Id
				log.info("execute ready...");
				log.info("-------------------");
				log.info("TeamId=" + teamId);
				log.info("wsId=" + wsId);

				// The wizard JSON supplies the keys targetFileId, reportNameIsItName and
				// orderNuberFirst, which are read further down.
				JSONObject jsonObj = JSONObject.parseObject(wizardJsonData);
				log.info("dcPath=" + dcContext.getPath());
				/** 通过应用profileId获取实例 */
				OutputAppProfile appModel = OutputAppManager.getProfile(model.getProfileId());
				/** 通过实例获得获取AppContext */
				String tempPath = appModel.getAppContext().getPath();// 模板路径
				/** 模板文件名 */
				String tempName = "步骤竖表-流程手册4.xml";

				log.info("begin...");
				log.info("-------------------");

				// docPath is joined to file names by plain string concatenation in genarateWord,
				// so the path returned by dcContext is expected to end with a separator.
				genarateWord(tempPath, tempName, dcContext.getPath(), jsonObj);

				// Must come after genarateWord, because the conversion works on the XML files that
				// genarateWord has just written to the same folder.
				OutputWordUtil.xml2Word(log, dcContext.getPath());

				log.info("end");
			}
		} finally {
			// Runs after the synchronized block has ended, whether the run finished normally or
			// threw.
			isRunning = false;
		}

		return ResponseObject.newOkResponse().put("logs", log.logs());
	}

	/**
	 * Writes one document per repository id in targetFileId. The name map gives duplicate names a
	 * counter, so no document overwrites another with the same name. For example, if three
	 * repositories all resolve to "Sales", the files are "Sales", "Sales(2)" and "Sales(3)": the
	 * first stores 1, and each later hit increments that value and stores it back.
	 */
	private void genarateWord(String tempPath, String tempName, String docPath, JSONObject wizardJsonData) {
		// Ids are separated by commas. An empty id between two commas, as in "a,,b", is skipped by
		// the check below.
		String[] repositoryIds = wizardJsonData.getString("targetFileId").split(",");// 获取前端传过来的所有流程
		String reportName = wizardJsonData.getString("reportNameIsItName");
		Map<String, Integer> indexMap = new HashMap<>();
		for (String repositoryId : repositoryIds) {
			if (repositoryId == null || "".equals(repositoryId)) {
				continue;
			}
			// An id that is not in the repository cache produces no document and does not touch
			// the name counter.
			PALRepositoryModel model = PALRepositoryCache.getCache().get(repositoryId);
			if (model == null) {
				continue;
			}
			// Builds extendAttr from two sources: first the "<id>_attr" property, a JSON array of
			// {id, value} objects, and then the repository properties. Both write under the same
			// keys, so on a clash the repository property value wins. A stored text of "null"
			// counts as no value.
			String json = CoePropertyUtil.getPropertyValue(model.getId() + "_attr");
			JSONObject extendAttr = new JSONObject();
			if (json != null && !"".equals(json) && !"null".equals(json)) {
				JSONArray jsonArray = JSONArray.parseArray(json);
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					extendAttr.put(object.getString("id"), object.get("value"));
				}
			}
			List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache
					.getPropertyByPlId(model.getId());
			if (repositoryPropertyList != null && repositoryPropertyList.size() > 0) {
				for (PALRepositoryPropertyModel repositoryPropertyModel : repositoryPropertyList) {
					extendAttr.put(repositoryPropertyModel.getPropertyId(), repositoryPropertyModel.getPropertyValue());
				}
			}

			// reportName is an expression. When it contains labels, they are resolved against the
			// model and extendAttr. Otherwise the literal text is used for every repository, and
			// each one after the first gets a numbered suffix.
			List<String> reportNameLabels = OutputExcelUtil.string2label(reportName);
			String reportNameValue = reportName;
			if (reportNameLabels.size() > 0) {
				reportNameValue = OutputExcelUtil.label2value(model, extendAttr, null, reportName);
			}
			// 根据用户所填写的表达式过滤文件名不能包含的字符：
			// / \ : * ? " < > |
			reportNameValue = reportNameValue.replaceAll("[?\"/\\\\<>*\\|:]", "");
			if (reportNameValue.length() > 255) {
				reportNameValue = reportNameValue.substring(0, 255);
			}
			String docName = "";
			String fileName = "";
			// The counter is keyed on the cleaned name without a suffix, so every repeat of that
			// name increases the same entry.
			if (indexMap.containsKey(reportNameValue)) {
				int index = indexMap.get(reportNameValue);
				index++;
				fileName = reportNameValue + "(" + index + ")";
				log.info("得到word名称为:" + fileName);
				docName = docPath + fileName + ".doc";
				indexMap.put(reportNameValue, index);
			} else {
				fileName = reportNameValue;
				log.info("得到word名称为:" + fileName);
				docName = docPath + fileName + ".doc";
				indexMap.put(fileName, 1);

			}

			// getData gets the file name without its extension and uses it as the stem of the
			// attachment folder name.
			JSONObject dataMap = getData(repositoryId, wizardJsonData, docPath, fileName);
			// A null result means the repository model could not be loaded. No document is
			// written, but the name counter has already been advanced.
			if (dataMap != null) {
				OutputWordUtil.createDoc(dataMap, tempPath, tempName, docName);
			}

		}
	}

	/**
	 * Returns the map the template reads, or null when the repository model cannot be found.
	 * Values placed inside the XML go through specialCharTransfer, and multi-line node and term
	 * text is split with WRAPSTRING. fileName is reassigned locally to the attachment folder name,
	 * and the attachment links use it.
	 */
	private JSONObject getData(String repositoryId, JSONObject wizardJsonData, String docPath, String fileName) {
		JSONObject dataMap = new JSONObject();
		// When this app property is true, the four RACI attributes of each node are also copied
		// under the shorter keys shape_duty_r, shape_approval_a, shape_counselor_c and
		// shape_notify_i.
		boolean raciRelationType = SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal.output.pr",
				"DETY_POSITION_ROLE_RELATION_TYPE", false);// RACI关联岗位或岗位角色类型

		Set<String> departSet = new HashSet<String>();
		// Filled on demand by setTableValueOfControlAndRisk and setTableValueOfKPI and shared by
		// all their calls for this document. Each related file's shape list is therefore loaded
		// once, however many nodes link to it.
		Map<String, Map<String, Object>> relationFileMap = new HashMap<>();// key - 关联文件id
																			// value - 元素id到元素的映射
		PrReportComment commentE = new PrReportComment();
		PALRepositoryModel repositoryModel = PALRepositoryQueryAPIManager.getInstance()
				.queryPalRepositoryModelByPalId(repositoryId);
		// 查询过程指标list
		JSONArray process_kpi_list = new JSONArray();
		// Each metrics relation adds one row to pl_process_kpi_list, even when the target shape is
		// not found; in that case the row stays empty. metrics_count, set further down, therefore
		// equals the number of rows in that list.
		List<DesignerShapeRelationModel> metrics = DesignerShapeRelationCache.getListByAttrId(repositoryModel.getId(),
				"", "Process_performance_metrics");
		if (metrics.size() != 0) {
			for (DesignerShapeRelationModel relation : metrics) {
				JSONObject processObj = new JSONObject();
				// 被指向的流程图id
				String relationFileId = relation.getRelationFileId();
				// 元素id
				String relationShapeId = relation.getRelationShapeId();
				// 获取被指向文件所有元素
				List<Map<String, Object>> relations = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				// Scans every shape of the target file for the related shape id. Its attributes
				// are turned back into text and parsed again as a JSON array of key/value objects.
				for (Map<String, Object> entry : relations) {
					String id = (String) entry.get("id");
					if (id != null && id.equals(relationShapeId)) {
						Object attributes = entry.get("attributes");
						String resultJson = attributes.toString();
						JSONArray object = JSONArray.parseArray(resultJson);
						for (int i = 0; i < object.size(); i++) {
							String key = object.getJSONObject(i).getString("key");
							
							// Only these eight attribute keys are copied, each stored under its
							// name with a "pl_" prefix; any other key is ignored.
							if(key.equals("Name_process_performance_indicator")) {
								String value = OutputWordUtil.specialCharTransfer(object.getJSONObject(i).getString("value"));
								processObj.put("pl_Name_process_performance_indicator", value);
							}else if(key.equals("set_the_purpose")) {
								String value = OutputWordUtil.specialCharTransfer(object.getJSONObject(i).getString("value"));
								processObj.put("pl_set_the_purpose", value);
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
				process_kpi_list.add(processObj);
			}
		}
		// Always stored, so the template gets an empty list when there are no metrics.
		dataMap.put("pl_process_kpi_list",process_kpi_list);
		
        // A fixed heading text. The escaped backslash in the literal puts one backslash into the
        // value.
        dataMap.put("organizationType", "涉及部门及岗位\\角色");

		// Returning null tells genarateWord not to write a document for this repository.
		if (repositoryModel == null) {
			return null;
		}
		// The code below reads pl_T_supplementary_articles and pl_goal from dataMap and calls
		// split on them directly. No earlier step in this method sets those keys, so they must
		// come from this call and must not be null.
		commentE.getCommentContent(dataMap, repositoryModel);

		JSONArray repositoryShapeTable = new JSONArray();// 节点列表
		JSONArray fileTable = new JSONArray();// 附件列表
		JSONArray dangerTable = new JSONArray();// 风险列表
		JSONArray regulateTable = new JSONArray();// 控制列表
		JSONArray KPITable = new JSONArray();// KPI列表
		Set<String> dangerSet = new HashSet<String>();// 用于去重
		Set<String> regulateSet = new HashSet<String>();// 用于去重
		Set<String> kpiSet = new HashSet<String>();
		// Serial number for node rows. It only counts shapes that pass the node-type test below.
		int index = 1;

		// These are the shapes of the repository itself, and they become the rows of the step
		// table.
		List<Map<String, Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson4(repositoryId);
		// When the flag is set, shapes are put in order by their number before the loop, so serial
		// numbers follow that order instead of the stored order.
		if (wizardJsonData.getBoolean("orderNuberFirst")) {
			OutputWordUtil.orderByNumber(repositoryFileElements);
		}

		UpFileDao upFileDao = new UpFileDao();
		StringBuffer sqlWhere = new StringBuffer();
		sqlWhere.append(" and PALREPOSITORYID ='").append(repositoryModel.getId()).append("'");
		// Holds both file-level attachments (type "f") and attachments tied to a single shape,
		// which are told apart in the two loops below.
		List<UpfileModel> lst = upFileDao.search(sqlWhere.toString());
		File file = null;
		// 流程附件安全性过滤
		if (HighSecurityUtil.isON()) {
			// With high security on, the list is narrowed for the current user before anything is
			// copied or listed.
			PALRepositoryQueryAPIManager.getInstance().upFileSecurityFilter(userContext, lst);
		}
		// The "<fileName>_file" folder is created under docPath only when at least one attachment
		// remains. From here on fileName names that folder, and the links are built relative to
		// docPath.
		if (lst != null && lst.size() > 0) {
			fileName = fileName + "_file";
			file = new File(docPath, fileName);
			if (!file.exists()) {
				log.info("创建附件");
				file.mkdir();
			}
		}

		// One counter numbers both file-level and shape-level attachments in fileTable. For
		// example, two file-level files followed by one shape file are listed as "1.", "2." and
		// "3.".
		int fileIndex = 1;
		if (lst != null && lst.size() > 0) {
			for (UpfileModel upfileModel : lst) {
				// This loop handles only file-level attachments; shape-level ones are handled
				// inside the node loop.
				if (!"f".equals(upfileModel.getType())) {
					continue;
				}
				DCContext dcContext = null;
				DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");
				if (dcProfile != null) {
					// File-level attachments are looked up under the "file" group and the
					// repository uuid. The shape-level lookup further down uses the shape uuid
					// instead.
					dcContext = new DCContext(userContext, dcProfile, "com.evvalio.apps.coe.pal", "file",
							upfileModel.getPl_uuid(), upfileModel.getFileName());
				}

				File sourceFile = new UtilFile(dcContext.getFilePath());
				File targetFile = new UtilFile(file.toString() + File.separator + dcContext.getFileName());

				// A failed copy is only printed. The attachment row is still added, so the
				// document can link to a file that is not in the folder.
				try {
					UtilFile.copyFile(sourceFile, targetFile);
				} catch (Exception e) {
					System.out.println(e);
					e.printStackTrace();
				}
				JSONObject object = new JSONObject();
				// The listed name carries its number, for example "3.report.pdf". The link is the
				// folder name, a separator and the stored file name.
				object.put("file_name", fileIndex + "." + upfileModel.getFileName());
				String link = fileName + File.separator + upfileModel.getFileName();
				object.put("link", link);
				fileTable.add(object);
				fileIndex++;
			}
		}
		if (repositoryFileElements != null) {
			int dangerIndex = 1;
			int regulateIndex = 1;
			for (Map<String, Object> shape : repositoryFileElements) {
				// This is a substring test on the comma-joined list, so a shape is kept when its
				// type occurs anywhere in that text. All other shapes are left out of the step
				// table.
				if ("method_approval_node,method_service_node,method_approval_node3,method_service_node4"
						.indexOf((String) shape.get("type")) == -1) {
					continue;
				}
				JSONObject _tr = new JSONObject();
				// 节点基本信息
				OutputWordUtil.setShapeDefaultValue2(repositoryId, _tr);
				_tr.put("serial_number", index);// 序号
				_tr.put("repository_name",
						OutputWordUtil.specialCharTransfer(repositoryModel.getName().replace("\n", "")));// 所属流程名称
				// The name, with WRAPSTRING already in place of newlines, is also passed to the
				// risk and control rows as their related node name.
				_tr.put("shape_name",
						OutputWordUtil.specialCharTransfer(shape.get("text").toString())
								.replace("\n", WRAPSTRING));// 节点名称

				JSONArray shapeFileTable = new JSONArray();
				if (lst != null && lst.size() > 0) {
					// Picks the shape-level attachments whose shape uuid equals this node's id.
					// They are copied into the same folder and added to fileTable, numbered on
					// from the file-level ones.
					for (UpfileModel upfileModel : lst) {
						if ("f".equals(upfileModel.getType())) {
							continue;
						}
						if (!shape.get("id").equals(upfileModel.getShape_uuid())) {
							continue;
						}
						DCContext dcContext = null;
						DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal",
								"COE_Upfile");
						if (dcProfile != null) {
							// Here the shape uuid, not "file", is the group part of the lookup for
							// the stored file.
							dcContext = new DCContext(userContext, dcProfile, "com.evvalio.apps.coe.pal",
									upfileModel.getPl_uuid(), upfileModel.getShape_uuid(), upfileModel.getFileName());
						}

						File sourceFile = new UtilFile(dcContext.getFilePath());
						File targetFile = new UtilFile(file.toString() + File.separator + dcContext.getFileName());

						try {
							UtilFile.copyFile(sourceFile, targetFile);
						} catch (Exception e) {
							System.out.println(e);
							e.printStackTrace();
						}
						JSONObject object = new JSONObject();
						object.put("file_name", fileIndex + "." + upfileModel.getFileName());
						String link = fileName + File.separator + upfileModel.getFileName();
						object.put("link", link);
						fileTable.add(object);
						fileIndex++;
					}
				}

				// When the table has no entries, one row with an empty name and link is added, so
				// the template still renders a single row.
				if (shapeFileTable.size() == 0) {
					JSONObject object = new JSONObject();
					object.put("shape_file_name", "");
					object.put("shape_file_link", "");
					shapeFileTable.add(object);
				}
				_tr.put("shape_File_Table", shapeFileTable);
				// The shape's attributes must be a JSON array of objects, each with a key and a
				// value.
				JSONArray dataAttributes = (JSONArray) shape.get("attributes");
				if (!dataAttributes.isEmpty()) {
					for (int i = 0; i < dataAttributes.size(); i++) {
						JSONObject obj = dataAttributes.getJSONObject(i);
						// 属性key
						String attrId = obj.getString("key");
						String attrValue = OutputWordUtil.specialCharTransfer(obj.getString("value"));
						// 自定义属性
						_tr.put("shape_" + attrId, attrValue.replace("\n", WRAPSTRING));
						// For example, the key bpm_duty_r with the value "Manager" sets both
						// shape_bpm_duty_r and shape_duty_r to "Manager".
						if (raciRelationType) {
							if ("bpm_duty_r".equals(attrId)) {
								_tr.put("shape_duty_r", attrValue.replace("\n", WRAPSTRING));
							}
							if ("bpm_approval_a".equals(attrId)) {
								_tr.put("shape_approval_a",
										attrValue.replace("\n", WRAPSTRING));
							}
							if ("bpm_counselor_c".equals(attrId)) {
								_tr.put("shape_counselor_c",
										attrValue.replace("\n", WRAPSTRING));
							}
							if ("bpm_notify_i".equals(attrId)) {
								_tr.put("shape_notify_i", attrValue.replace("\n", WRAPSTRING));
							}
						}

						// The risk and control counters are passed in and the updated values come
						// back, so numbering runs on across nodes. If node A links two risks (1
						// and 2), node B's first risk becomes 3.
						if ("danger".equals(attrId)) {
							dangerIndex = setTableValueOfControlAndRisk(attrId, repositoryId,
									shape.get("id").toString(), dangerTable, dangerIndex,
									_tr.getString("shape_name"), relationFileMap);
							dangerSet.clear();
						} else if ("regulate".equals(attrId)) {
							regulateIndex = setTableValueOfControlAndRisk(attrId, repositoryId,
									shape.get("id").toString(), regulateTable, regulateIndex,
									_tr.getString("shape_name"), relationFileMap);
							regulateSet.clear();
						}

					}
				}

				repositoryShapeTable.add(_tr);

				// Only increases for kept node shapes, so serial numbers have no gaps.
				index++;
			}
		}

		// KPI
		setTableValueOfKPI("kpi", repositoryId, KPITable, relationFileMap);
		// 术语
		JSONArray termTable = new JSONArray();
		// The term property is a JSON object whose "table" array holds the rows. The row whose id
		// is "table_head" is the header and is skipped. The same layout is read for the
		// organizational roles below.
		PALRepositoryPropertyModel term = PALRepositoryPropertyCache.getPropertyByPropertyId(repositoryModel.getId(),
				"term");
		if (term != null) {
			String termVal = term.getPropertyValue();
			JSONObject termObj = JSONObject.parseObject(termVal);
			if (termObj != null && !termObj.isEmpty()) {
				JSONArray tableArr = termObj.getJSONArray("table");
				if (tableArr != null && !tableArr.isEmpty()) {
					for (Object obj : tableArr) {
						JSONObject obj2 = (JSONObject) obj;
						if (!"table_head".equals(obj2.getString("id"))) {
							String name = obj2.getString("name");
							String desc = obj2.getString("desc");
							JSONObject tmp = new JSONObject();
							tmp.put("name",
									OutputWordUtil.specialCharTransfer(name).replace("\n", WRAPSTRING));
							tmp.put("desc",
									OutputWordUtil.specialCharTransfer(desc).replace("\n", WRAPSTRING));
							termTable.add(tmp);
						}
					}
				}
			}
		}
		// 岗位名称
		JSONArray organizationTable = new JSONArray();
		PALRepositoryPropertyModel Organizational = PALRepositoryPropertyCache
				.getPropertyByPropertyId(repositoryModel.getId(), "Organizational_role");
		if (Organizational != null) {
			String OrganizationalVal = Organizational.getPropertyValue();
			JSONObject OrganizationalObj = JSONObject.parseObject(OrganizationalVal);
			if (OrganizationalObj != null && !OrganizationalObj.isEmpty()) {
				JSONArray tableArr = OrganizationalObj.getJSONArray("table");
				if (tableArr != null && !tableArr.isEmpty()) {
					for (Object obj : tableArr) {
						JSONObject obj2 = (JSONObject) obj;
						if (!"table_head".equals(obj2.getString("id"))) {
							String name = obj2.getString("name");
							String desc = obj2.getString("desc");
							JSONObject tmp = new JSONObject();
							tmp.put("name",
									OutputWordUtil.specialCharTransfer(name).replace("\n", WRAPSTRING));
							tmp.put("desc",
									OutputWordUtil.specialCharTransfer(desc).replace("\n", WRAPSTRING));
							organizationTable.add(tmp);
						}
					}
				}
			}
		}
		// 相关文件list
		JSONArray supportfiles = new JSONArray();
		// Each related file that is still in the cache adds a row. Its number is stored under
		// "desc" and starts at 1. Files missing from the cache are skipped and do not use up a
		// number.
		List<DesignerShapeRelationModel> relationList = DesignerShapeRelationCache
				.getListByAttrId(repositoryModel.getId(), "", "support_files");
		int index3 = 0;
		for (DesignerShapeRelationModel relation : relationList) {
			// 被指向的流程图id
			String relationFileId = relation.getRelationFileId();
			// 被指向的流程名称
			PALRepositoryModel model = PALRepositoryCache.getCache().get(relationFileId);
			if (model != null) {
				index3++;
				String name = model.getName();
				JSONObject tmp = new JSONObject();
				tmp.put("name", name);
				tmp.put("desc", index3);
				supportfiles.add(tmp);
			}
		}

		// R_relevant_flies
		JSONArray relevant_flies = new JSONArray();
		List<DesignerShapeRelationModel> relationList2 = DesignerShapeRelationCache
				.getListByAttrId(repositoryModel.getId(), "", "R_relevant_flies");
		int count = 0;
		for (DesignerShapeRelationModel relation : relationList2) {
			// 被指向的流程图id
			String relationFileId = relation.getRelationFileId();
			// 被指向的流程名称
			PALRepositoryModel model = PALRepositoryCache.getCache().get(relationFileId);
			if (model != null) {
				count++;
				String name = model.getName();
				JSONObject tmp = new JSONObject();
				tmp.put("name", name);
				tmp.put("desc", count);
				relevant_flies.add(tmp);
			}
		}
		
		// 版本历史记录list
		dataMap.put("version_history_table", getVersionHistoryTable(repositoryModel));

		// Splits the text into lines and drops the empty ones. For example, "a\n\nb" becomes ["a",
		// "b"]. The goal text below is handled the same way.
		List<String> T_supplementary_articles_table = new ArrayList<>();
		String tmp[] = dataMap.getString("pl_T_supplementary_articles").split("\n");
		for (int i = 0; i < tmp.length; i++) {
			if (UtilString.isNotEmpty(tmp[i])) {
				T_supplementary_articles_table.add(tmp[i]);
			}
		}
		dataMap.put("T_supplementary_articles_table", T_supplementary_articles_table);
		List<String> goal_table = new ArrayList<>();
		String goalLines[] = dataMap.getString("pl_goal").split("\n");
		for (int i = 0; i < goalLines.length; i++) {
			if (UtilString.isNotEmpty(goalLines[i])) {
				goal_table.add(goalLines[i]);
			}
		}
		dataMap.put("goal_table", goal_table);


		/** 其他 */
		// 术语
		dataMap.put("term_table", termTable);
		dataMap.put("term_table_count", termTable.size());
		// 岗位名称
		dataMap.put("organization_table", organizationTable);
		dataMap.put("organization_table_count", organizationTable.size());
		// 相关文件
		dataMap.put("supports_table", supportfiles);
		dataMap.put("supports_table_count", supportfiles.size());

		// Counts the relations, which matches the row count of pl_process_kpi_list, because each
		// relation added one row.
		dataMap.put("metrics_count", metrics.size());

		dataMap.put("repository_shape_table", repositoryShapeTable);
		dataMap.put("TABLE_REPOSITORY_SHAPE_COUNT", repositoryShapeTable.size());
		dataMap.put("file_table", fileTable);
		dataMap.put("file_table_count", fileTable.size());
		dataMap.put("danger_table", dangerTable);
		dataMap.put("regulate_table", regulateTable);
		dataMap.put("KPI_table", KPITable);
		
		// history_table, the revision record, is produced separately from the
		// version_history_table built by getVersionHistoryTable.
		ReportRepositoryCompare compare = new ReportRepositoryCompare();
		// 版本修订记录
		JSONArray historyVersionModify = compare.getModifyVersionHistory(repositoryId);
		dataMap.put("history_table", historyVersionModify);

		return dataMap;
	}

	/**
	 * 设置关联的风险或KPI值
	 * 
	 * @param attrId           属性id
	 * @param fileId           文件id
	 * @param shapeId          元素id
	 * @param table            存放数据的list
	 * @param index            序号
	 * @param processShapeName 元素名称，过程节点
	 * @param relationFileMap  关联文件的数据map,用一次后缓存
	 * @return 序号
	 */
	public int setTableValueOfRiskAndKPI(String attrId, String fileId, String shapeId, JSONArray table, int index,
			String processShapeName, Map<String, Map<String, Object>> relationFileMap) {
		// 所有关联的信息节点
		JSONArray result = new JSONArray();
		// Loads the relations stored for this one shape under attrId. A first pass fills
		// relationFileMap with every related file that is in the repository cache, mapping shape
		// id to shape. A second pass picks the related shapes from that map.
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		List<DesignerShapeRelationModel> list = dao.query(fileId, shapeId, attrId, null, null);

		// 关联了哪些文件
		for (DesignerShapeRelationModel model : list) {
			String relationFileId = model.getRelationFileId();
			// 缓存没有这个文件的信息
			if (!relationFileMap.containsKey(relationFileId)) {
				if (PALRepositoryCache.getCache().get(relationFileId) == null) {
					continue;
				}
				Map<String, Object> shapes = new HashMap<String, Object>();
				// 获取关联文件中的所有元素
				List<Map<String, Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				// 遍历关联文件中的所有元素
				for (Map<String, Object> shape : fileElements) {
					String tempShapeId = shape.get("id").toString();
					// 缓存所有的元素信息
					shapes.put(tempShapeId, shape);
				}
				// 将数据放在缓存
				relationFileMap.put(relationFileId, shapes);
			}
		}

		Set<String> relationShapeIdSet = new HashSet<>();
		String filterShapeName = "";
		// Maps the attribute to the shape type it should return: "danger" to "risk" and "kpi" to
		// "kpi".
		if ("danger".equals(attrId)) {
			filterShapeName = "risk";
		} else if ("kpi".equals(attrId)) {
			filterShapeName = "kpi";
		}

		// 遍历关联关系
		for (DesignerShapeRelationModel model : list) {
			// 关联的文件id
			String relationFileId = model.getRelationFileId();

			String relationShapeId = model.getRelationShapeId();
			if (relationFileMap.containsKey(relationFileId)) {
				Map<String, Object> elements = relationFileMap.get(relationFileId);
				if (elements != null && elements.containsKey(relationShapeId)) {
					Map<String, Object> shape = (Map<String, Object>) elements.get(relationShapeId);
					// 去重并按元素类型过滤
					if (!relationShapeIdSet.contains(shape.get("id").toString())
							&& filterShapeName.equals(shape.get("type"))) {
						// Duplicates are removed within this one call, keeping the first
						// occurrence, so the order of the rows follows the order of the relations.
						relationShapeIdSet.add(shape.get("id").toString());
						result.add(shape);
					}

				}
			}
		}
		// 填数据
		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> shape = result.getJSONObject(i);
			JSONObject _tr = new JSONObject();
			// Defaults are seeded from the related shape's uuid before the name, number and
			// attributes are written over them.
			OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(), _tr);
			// 节点名称
			String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());
			_tr.put("related_shape_name", processShapeName);// 关联节点名称
			_tr.put("shape_name", name.replace("\n", WRAPSTRING));// 节点名称
			// Numbering starts at the index passed in, and the method returns the next free
			// number. Starting at 3 with two rows gives rows 3 and 4 and returns 5.
			_tr.put("serial_number", index);// 序号
			// 遍历所有的属性找到关联的节点属性
			JSONArray dataAttributes = (JSONArray) shape.get("attributes");
			for (int j = 0; j < dataAttributes.size(); j++) {
				_tr.put("shape_" + dataAttributes.getJSONObject(j).getString("key"),
						OutputWordUtil.specialCharTransfer(dataAttributes.getJSONObject(j).getString("value"))
								.replace("\n", " "));// 属性
			}
			table.add(_tr);
			index++;
		}
		return index;
	}

	/**
	 * Sorts the relations stored under attrId by the type found in each relation's shape text
	 * JSON. Department and user names go to orgList, and position and role names go to roleList.
	 * Other types are ignored, and nothing happens when attrId is not in the map.
	 */
	private void raciRelationAwsOrg(Map<String, List<DesignerShapeRelationModel>> map, String attrId,
			List<String> orgList, List<String> roleList) {
		if (map.containsKey(attrId)) {
			for (DesignerShapeRelationModel model : map.get(attrId)) {
				JSONObject orgObj = JSONObject.parseObject(model.getRelationShapeText());
				String orgType = orgObj.getString("type");
				String orgName = orgObj.getString("name");
				if ("department".equals(orgType) || "user".equals(orgType)) {
					orgList.add(orgName);
				} else if ("position".equals(orgType) || "role".equals(orgType)) {
					roleList.add(orgName);
				}
			}
		}
	}

	/**
	 * Looks up each related shape in its target file and sorts it by its own type: organization
	 * goes to orgList, position and role go to roleList. The names are escaped and newlines
	 * replaced with WRAPSTRING. The target file's shapes are loaded again for every relation.
	 */
	private void raciRelationPalOrg(Map<String, List<DesignerShapeRelationModel>> map, String attrId,
			List<String> orgList, List<String> roleList) {
		if (map.containsKey(attrId)) {
			for (DesignerShapeRelationModel model : map.get(attrId)) {
				// 被指向的流程图id
				String relationFileId = model.getRelationFileId();
				// 元素id
				String relationShapeId = model.getRelationShapeId();
				// 获取被指向文件所有元素
				List<Map<String, Object>> relationFileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				if (relationFileElements != null) {
					for (Map<String, Object> element : relationFileElements) {
						String id = (String) element.get("id");
						if (id.equals(relationShapeId)) {
							String type = element.get("type").toString();
							if ("organization".equals(type)) {
								orgList.add(OutputWordUtil.specialCharTransfer(element.get("text").toString()).replace("\n", WRAPSTRING));
							} else if ("position".equals(type) || "role".equals(type)) {
								roleList.add(OutputWordUtil.specialCharTransfer(element.get("text").toString()).replace("\n", WRAPSTRING));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 设置关联的KPI值
	 * 
	 * @param attrId          属性id
	 * @param fileId          文件id
	 * @param table           存放数据的list
	 * @param relationFileMap 关联文件的数据map,用一次后缓存
	 * @return 序号
	 */
	public int setTableValueOfKPI(String attrId, String fileId, JSONArray table,
			Map<String, Map<String, Object>> relationFileMap) {
		// Numbering starts at 1 on every call instead of coming from the caller. Unlike the risk
		// and control method, this one passes no shape id to the query and applies no type filter,
		// and its rows carry no related node name.
		int index = 1;
		// 所有关联的信息节点
		JSONArray result = new JSONArray();
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		List<DesignerShapeRelationModel> list = dao.query(fileId, null, attrId, null, null);

		// 关联了哪些文件
		for (DesignerShapeRelationModel model : list) {
			String relationFileId = model.getRelationFileId();
			// 缓存没有这个文件的信息
			if (!relationFileMap.containsKey(relationFileId)) {
				// A file that is no longer in the repository cache is skipped; a relation made
				// from the file itself has an empty shape id and is cached too.
				if (PALRepositoryCache.getCache().get(relationFileId) == null) {
					continue;
				}
				Map<String, Object> shapes = new HashMap<String, Object>();
				// 获取关联文件中的所有元素
				List<Map<String, Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				// 遍历关联文件中的所有元素
				for (Map<String, Object> shape : fileElements) {
					String tempShapeId = shape.get("id").toString();
					// 缓存所有的元素信息
					shapes.put(tempShapeId, shape);
				}
				// 将数据放在缓存
				relationFileMap.put(relationFileId, shapes);
			}
		}

		Set<String> relationShapeIdSet = new HashSet<>();

		// 遍历关联关系
		for (DesignerShapeRelationModel model : list) {
			// 关联的文件id
			String relationFileId = model.getRelationFileId();

			String relationShapeId = model.getRelationShapeId();
			if (relationFileMap.containsKey(relationFileId)) {
				Map<String, Object> elements = relationFileMap.get(relationFileId);
				if (elements != null && elements.containsKey(relationShapeId)) {
					Map<String, Object> shape = (Map<String, Object>) elements.get(relationShapeId);
					// 去重
					if (!relationShapeIdSet.contains(shape.get("id").toString())) {
						relationShapeIdSet.add(shape.get("id").toString());
						result.add(shape);
					}
				}
			}
		}
		// 填数据
		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> shape = result.getJSONObject(i);
			JSONObject _tr = new JSONObject();
			OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(), _tr);
			// 节点名称
			String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());
			_tr.put("shape_name", name.replace("\n", WRAPSTRING));// 节点名称
			_tr.put("serial_number", index);// 序号
			// 遍历所有的属性找到关联的节点属性
			JSONArray dataAttributes = (JSONArray) shape.get("attributes");
			for (int j = 0; j < dataAttributes.size(); j++) {
				_tr.put("shape_" + dataAttributes.getJSONObject(j).getString("key"),
						OutputWordUtil.specialCharTransfer(dataAttributes.getJSONObject(j).getString("value"))
								.replace("\n", " "));// 属性
			}
			table.add(_tr);
			index++;
		}
		return index;
	}

	/**
	 * 设置关联的风险或控制值
	 * 
	 * @param attrId           属性id
	 * @param fileId           文件id
	 * @param shapeId          元素id
	 * @param table            存放数据的list
	 * @param index            序号
	 * @param processShapeName 元素名称，过程节点
	 * @param relationFileMap  关联文件的数据map,用一次后缓存
	 * @return 序号
	 */
	public int setTableValueOfControlAndRisk(String attrId, String fileId, String shapeId, JSONArray table, int index,
			String processShapeName, Map<String, Map<String, Object>> relationFileMap) {
		// 所有关联的信息节点
		JSONArray result = new JSONArray();
		// Called once for each node that has a "danger" or "regulate" attribute. The duplicate
		// check only covers one call, so a risk linked from two nodes appears twice, with separate
		// numbers and related node names.
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		List<DesignerShapeRelationModel> list = dao.query(fileId, shapeId, attrId, null, null);

		// 关联了哪些文件
		for (DesignerShapeRelationModel model : list) {
			String relationFileId = model.getRelationFileId();
			// 缓存没有这个文件的信息
			if (!relationFileMap.containsKey(relationFileId)) {
				if (PALRepositoryCache.getCache().get(relationFileId) == null) {
					continue;
				}
				Map<String, Object> shapes = new HashMap<String, Object>();
				// 获取关联文件中的所有元素
				List<Map<String, Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				// 遍历关联文件中的所有元素
				for (Map<String, Object> shape : fileElements) {
					String tempShapeId = shape.get("id").toString();
					// 缓存所有的元素信息
					shapes.put(tempShapeId, shape);
				}
				// 将数据放在缓存
				relationFileMap.put(relationFileId, shapes);
			}
		}

		Set<String> relationShapeIdSet = new HashSet<>();
		String filterShapeName = "";
		// Maps "danger" to shapes of type "risk" and "regulate" to shapes of type "control".
		// Related shapes of any other type are skipped.
		if ("danger".equals(attrId)) {
			filterShapeName = "risk";
		} else if ("regulate".equals(attrId)) {
			filterShapeName = "control";
		}

		// 遍历关联关系
		for (DesignerShapeRelationModel model : list) {
			// 关联的文件id
			String relationFileId = model.getRelationFileId();

			String relationShapeId = model.getRelationShapeId();
			if (relationFileMap.containsKey(relationFileId)) {
				Map<String, Object> elements = relationFileMap.get(relationFileId);
				if (elements != null && elements.containsKey(relationShapeId)) {
					Map<String, Object> shape = (Map<String, Object>) elements.get(relationShapeId);
					// 去重并按元素类型过滤
					if (!relationShapeIdSet.contains(shape.get("id").toString())
							&& filterShapeName.equals(shape.get("type"))) {
						relationShapeIdSet.add(shape.get("id").toString());
						result.add(shape);
					}

				}
			}
		}
		// 填数据
		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> shape = result.getJSONObject(i);
			JSONObject _tr = new JSONObject();
			// Defaults are seeded from the related shape's uuid. The rows also record
			// processShapeName so the template can show which step the risk or control belongs to.
			OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(), _tr);
			// 节点名称
			String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());
			_tr.put("related_shape_name", processShapeName);// 关联节点名称
			_tr.put("shape_name", name.replace("\n", WRAPSTRING));// 节点名称
			_tr.put("serial_number", index);// 序号
			// 遍历所有的属性找到关联的节点属性
			JSONArray dataAttributes = (JSONArray) shape.get("attributes");
			for (int j = 0; j < dataAttributes.size(); j++) {
				_tr.put("shape_" + dataAttributes.getJSONObject(j).getString("key"),
						OutputWordUtil.specialCharTransfer(dataAttributes.getJSONObject(j).getString("value"))
								.replace("\n", " "));// 属性
			}
			table.add(_tr);
			index++;
		}
		// The returned number is the next free serial number, and getData passes it into the next
		// node's call.
		return index;
	}
	
	
	/**
	 * Builds one row for each repository version that shares this model's version id, sorted by
	 * ascending version number. Each row holds eight attribute texts, and an attribute that is
	 * missing gives an empty string.
	 */
	private JSONArray getVersionHistoryTable(PALRepositoryModel repositoryModel) {
		JSONArray versionHistoryTable = new JSONArray();
		List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(repositoryModel.getVersionId());
		list.sort((m1,m2)->m1.getVersion()-m2.getVersion()>0?1:-1);
		for(PALRepositoryModel model : list) {
			JSONObject obj = new JSONObject();
			// The result maps attribute ids to JSON objects, and the value is read from their
			// "text" field.
			Map<String, JSONObject> map = PALRepositoryQueryAPIManager.getInstance().queryRepositoryAttributeById(model.getId());
			
			String attr = "P_versions";
			String val = "";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr)?map.get(attr).getString("text"):"").replace("\n", WRAPSTRING);
			obj.put(attr, val);
			
			attr = "Issuing_department";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr)?map.get(attr).getString("text"):"").replace("\n", WRAPSTRING);
			obj.put(attr, val);
			
			attr = "Drafted_and_revised_by";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr)?map.get(attr).getString("text"):"").replace("\n", WRAPSTRING);
			obj.put(attr, val);
			
			attr = "Drafted_and_revised_date";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr)?map.get(attr).getString("text"):"").replace("\n", WRAPSTRING);
			if(UtilString.isNotEmpty(val)) {
				try {
					// Rewrites the date as year, "年", month, "月", day and "日". parseInt drops a
					// leading zero from the month, so "05" becomes 5, while the day keeps its
					// formatted text. If parsing fails, the original text is kept.
					Timestamp timestamp = UtilDate.parseTsFromDateTime(val);
					val = UtilDate.yearFormat(timestamp)+"年"+Integer.parseInt(UtilDate.monthFormat(timestamp))+"月"+UtilDate.dayFormat(timestamp)+"日";
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			obj.put(attr, val);
			
			attr = "auditor";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr)?map.get(attr).getString("text"):"").replace("\n", WRAPSTRING);
			obj.put(attr, val);

			attr = "reviewer";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr)?map.get(attr).getString("text"):"").replace("\n", WRAPSTRING);
			obj.put(attr, val);

			attr = "approver";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr)?map.get(attr).getString("text"):"").replace("\n", WRAPSTRING);
			obj.put(attr, val);

			attr = "Contents_and_reasons_for_revision";
			val = OutputWordUtil.specialCharTransfer(map.containsKey(attr)?map.get(attr).getString("text"):"").replace("\n", WRAPSTRING);
			obj.put(attr, val);
			
			versionHistoryTable.add(obj);
		}
		return versionHistoryTable;
	}
	
}
