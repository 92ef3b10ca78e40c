/*
 * Generates one Word document per selected repository file by filling a fixed XML template.
 * execute runs each generation one at a time under a static lock, finds the template directory
 * from the output profile and hands the wizard JSON to genarateWord. genarateWord builds each
 * document name from the wizard's name pattern and the file's attributes, numbers duplicate names,
 * and asks getData for the template data map. getData turns each process-step shape into a table
 * row holding its attributes, its RACI organization and role lists (filled by the two raciRelation
 * helpers), and its related risk and KPI rows (built by setTableValueOfRiskAndKPI). Within one
 * getData call, a shared relationFileMap ensures each risk or KPI file's shapes are loaded at most
 * once.
 */
package com.jalmevik.apps.coe.pal.output.bd.report2;

import com.evvalio.apps.coe.pal.pal.output.extend.GenerLogExd;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.output.util.OutputExcelUtil;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.apps.coe.pal.output.bd.util.PrReportComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 参考模板生成报告
 * 
 */
public class Report2Gener {

	/**
	 * Public and static, so it reflects a run in any instance; it is set while the lock is held
	 * and reset in the finally block.
	 */
	public static boolean isRunning = false;
	/**
	 * Static monitor, so generations started from different instances run one after another, not
	 * at the same time.
	 */
	public static final Object _lock = new Object();
	/**
	 * Collects progress messages; execute returns them under "logs" in its response.
	 */
	GenerLogExd log = new GenerLogExd();// 日志管理类

	/**
	 * Any exception from parsing or generation passes to the caller after finally resets
	 * isRunning; only a normal finish returns the OK response.
	 */
	public ResponseObject execute(OutputTaskModel model, String wizardJsonData, DCContext dcContext) {
		try {
			synchronized (_lock) {
				isRunning = true;

				String teamId = model.getTeamId();
				String wsId = model.getWsId();
				log.info("execute ready...");
				log.info("-------------------");
				log.info("TeamId=" + teamId);
				log.info("wsId=" + wsId);

				// The parsed wizard object is read later for targetFileId, reportNameIsItName and
				// orderNuberFirst.
				JSONObject jsonObj = JSONObject.parseObject(wizardJsonData);
				log.info("dcPath=" + dcContext.getPath());
				OutputAppProfile appModel = OutputAppManager.getProfile(model.getProfileId());
				// The template is looked up in the output app's own context directory, using the
				// fixed template name on the next line.
				String tempPath = appModel.getAppContext().getPath();
				String tempName = "表单-手册.xml";

				log.info("begin...");
				log.info("-------------------");

				// The output directory path is joined directly to the file name later with no
				// separator added, so it has to end with one.
				genarateWord(tempPath, tempName, dcContext.getPath(), jsonObj);
				log.info("end");
			}
		} finally {
			// Runs after the synchronized block has released the lock, and also when generation
			// throws.
			isRunning = false;
		}
		return ResponseObject.newOkResponse().put("logs", log.logs());
	}

	/**
	 * 为每个选中的文件生成word文档
	 * 
	 * @param tempPath 模板路径
	 * @param tempName 模板名称
	 * @param docPath 文档输出路径
	 * @param wizardJsonData 向导参数
	 */
	private void genarateWord(String tempPath, String tempName, String docPath, JSONObject wizardJsonData) {
		// targetFileId is a comma-separated id list; String.split drops trailing empty entries,
		// and the check below skips inner empty ones, e.g. "a,,b" yields "a", "", "b" and only "a"
		// and "b" are processed.
		String[] repositoryIds = wizardJsonData.getString("targetFileId").split(",");
		// Name pattern shared by all files; it may contain labels that are resolved per file
		// below.
		String reportName = wizardJsonData.getString("reportNameIsItName");

		// 用于存放word名称的索引，避免重名覆盖
		Map<String, Integer> indexMap = new HashMap<String, Integer>();
		// indexMap lives for the whole loop, so name numbering spans every file selected in this
		// run.
		for (String repositoryId : repositoryIds) {
			if(repositoryId==null || "".equals(repositoryId)) {
				continue;
			}
			// Ids missing from the repository cache are skipped without a log entry and produce no
			// document.
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId);
			if (model != null) {
				// 通过文件id从缓存中得到扩展属性
				String json = CoePropertyUtil.getPropertyValue(model.getId() + "_attr");
				JSONObject extendAttr = new JSONObject();
				// A null, empty or literal "null" value means the file has no extended attributes.
				if (json != null && !"".equals(json) && !"null".equals(json)) {
					JSONArray jsonArray = JSONArray.parseArray(json);
					for (int i = 0; i < jsonArray.size(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						extendAttr.put(object.getString("id"), object.get("value"));
					}
				}
				// 从缓存中获取所有自定义建模属性
				List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(model.getId());
				if (repositoryPropertyList != null && repositoryPropertyList.size() > 0) {
					for (PALRepositoryPropertyModel repositoryPropertyModel : repositoryPropertyList) {
						extendAttr.put(repositoryPropertyModel.getPropertyId(), repositoryPropertyModel.getPropertyValue());
					}
				}
				
				// When string2label finds labels in the pattern, label2value substitutes this
				// file's values; with no labels the pattern text itself becomes the name.
				List<String> reportNameLabels = OutputExcelUtil.string2label(reportName);
				String reportNameValue = reportName;
				if(reportNameLabels.size()>0) {
					reportNameValue = OutputExcelUtil.label2value(model, extendAttr, null, reportName);
				}
				// 去除文件名中的特殊字符
				reportNameValue = reportNameValue.replaceAll("[?\"/\\\\<>*\\|:]", "");
				// The cap applies before the "(n)" suffix and ".doc" extension are added, so the
				// full name can be longer than 255 characters.
				if (reportNameValue.length() > 255) {
					reportNameValue = reportNameValue.substring(0, 255);
				}
				String docName = "";
				// First use of a name stores 1 and writes "Name.doc"; the second reads 1,
				// increments to 2 and writes "Name(2).doc"; the third writes "Name(3).doc".
				if (indexMap.containsKey(reportNameValue)) {// 表示存在重名的文档
					int index = indexMap.get(reportNameValue);
					index++;
					log.info("得到word名称为:" + reportNameValue + "(" + index + ")");
					docName = docPath + reportNameValue + "(" + index + ").doc";
					indexMap.put(reportNameValue, index);
				} else {
					log.info("得到word名称为:" + reportNameValue);
					docName = docPath + reportNameValue + ".doc";
					indexMap.put(reportNameValue, 1);
				}
				// getData fetches the model from the cache again and returns null if it is gone,
				// in which case no document is written although the name has already been counted.
				JSONObject dataMap = getData(repositoryId, wizardJsonData);
				if (dataMap != null) {
					OutputWordUtil.createDoc(dataMap, tempPath, tempName, docName);
				}
			}
		}
	}

	/**
	 * 获取文档数据信息
	 * 
	 * @param repositoryId
	 * @param wizardJsonData
	 * @return
	 */
	private JSONObject getData(String repositoryId, JSONObject wizardJsonData) {
		// Builds the template data map for one file: file-level fields, one row per process step,
		// and two top-level lists holding the rows that have related risks or KPIs.
		JSONObject dataMap = new JSONObject();
	    // App property, default false: when true the bpm_* RACI attributes are resolved through
	    // raciRelationAwsOrg from relation JSON, otherwise the plain RACI attributes go through
	    // raciRelationPalOrg using shapes from related files.
	    boolean raciRelationType =  SDK.getAppAPI().getPropertyBooleanValue("com.jalmevik.user.apps.coe.pal.output.bd", "DETY_POSITION_ROLE_RELATION_TYPE", false);
		// Default column headings; the first heading changes to include persons once a RACI
		// attribute is seen while the property is on.
		dataMap.put("organizationType1", "涉及部门");
		dataMap.put("organizationType2", "涉及岗位\\角色");
		PrReportComment prReportComment = new PrReportComment();
		// 流程文件
		PALRepositoryModel repositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId);
		if(repositoryModel==null) {
			return null;
		}
		// File-level fields are written into dataMap first, before the shape tables are added.
		prReportComment.getCommentContent(dataMap, repositoryModel);
		// 每个形状一行的内容，不断往里面添加
		JSONArray repositoryShapeTable = new JSONArray();
		JSONArray shapeDangerTable = new JSONArray();
		JSONArray shapeKPITable = new JSONArray();
		// 存放一级风险或KPI的shapeId
		Set<String> dangerSet = new HashSet<>();
		Set<String> kpiSet = new HashSet<>();
		// 存放关联文件的map key:fileId value:Map<shapeId,shape对象> shape对象的格式为：{"id":"test-123456","attributes":[{"key":"test-1","value":"这个隐藏按钮为主键"}],"type":"activity","text":"登记报名"};
		Map<String, Map<String, Object>> relationFileMap = new HashMap<>();

		List<Map<String, Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson4(repositoryId);
		// Optionally reorders the shapes by number, so row serial numbers follow that order.
		if (wizardJsonData.getBoolean("orderNuberFirst")) {
			OutputWordUtil.orderByNumber(repositoryFileElements);
		}
		if (repositoryFileElements != null) {
			// Step rows are numbered from 1, while dangerIndex and kpiIndex keep counting across
			// all shapes, so risk and KPI serials run on through the whole document, not
			// restarting per step.
			int index = 1;
			int dangerIndex = 1;
			int kpiIndex = 1;
			for (Map<String, Object> shape : repositoryFileElements) {
				// Shapes whose type is not found in PROCESS_STEP are skipped and use up no serial
				// number.
				if (PrReportComment.PROCESS_STEP.indexOf((String) shape.get("type")) == -1) {
					continue;
				}
				boolean containDangerAttribute = false;
				boolean containKPIAttribute = false;

				JSONObject _tr = new JSONObject();
				// Defaults are set first so the attribute values written below replace them.
				OutputWordUtil.setShapeDefaultValue2(repositoryId, _tr);

				_tr.put("serial_number", index);
				_tr.put("repository_name", OutputWordUtil.specialCharTransfer(repositoryModel.getName().replace("\n", "")));
				// Each newline is replaced with an empty WordML paragraph element so multi-line
				// text is split into separate lines inside the XML template.
				_tr.put("shape_name", OutputWordUtil.specialCharTransfer(shape.get("text").toString()).replace("\n",
						"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
				JSONArray dataAttributes = (JSONArray) shape.get("attributes");
				// 正负责审询执这些属性需要拼接有点麻烦,放在一个书里面最后再进行拼接
				List<String> dutyROrgList = new ArrayList<>();
				List<String> approvalAOrgAList = new ArrayList<>();
				List<String> counselorCOrgList = new ArrayList<>();
				List<String> notifyIOrgList = new ArrayList<>();
				List<String> dutyRRoleList = new ArrayList<>();
				List<String> approvalARoleAList = new ArrayList<>();
				List<String> counselorCRoleList = new ArrayList<>();
				List<String> notifyIRoleList = new ArrayList<>();
				// Relations of this shape, grouped by attribute id; the RACI helpers read their
				// lists by attribute id.
				Map<String, List<DesignerShapeRelationModel>> map = OutputWordUtil.getShapeRelationAttrMap(repositoryId,shape.get("id").toString());
				// A shape with no attributes keeps only its defaults, name and serial number, and
				// gets no RACI keys or risk and KPI tables.
				if (!dataAttributes.isEmpty()) {
					for(int i=0;i<dataAttributes.size();i++) {
						JSONObject obj = dataAttributes.getJSONObject(i);
						String attrId = obj.getString("key");
						String attrValue = obj.getString("value");
						// Every attribute is exposed to the template as "shape_<key>", whatever
						// its kind.
						_tr.put("shape_" + attrId, OutputWordUtil.specialCharTransfer(attrValue).replace("\n",
								"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
						// RACI names are collected into per-role lists here and joined only after
						// every attribute has been read, because one role can gather several
						// related entries.
						if ("bpm_duty_r,bpm_approval_a,bpm_counselor_c,bpm_notify_i,duty_r,approval_a,counselor_c,notify_i".contains(attrId)) {
							if(raciRelationType) {//人员的raci关系
								dataMap.put("organizationType1", "涉及部门\\人员");
								dataMap.put("organizationType2", "涉及岗位\\角色");
								if ("bpm_duty_r".equals(attrId)) {
									raciRelationAwsOrg(map,"bpm_duty_r",dutyROrgList,dutyRRoleList);
								} else if ("bpm_approval_a".equals(attrId)) {
									raciRelationAwsOrg(map,"bpm_approval_a",approvalAOrgAList,approvalARoleAList);
								} else if ("bpm_counselor_c".equals(attrId)) {
									raciRelationAwsOrg(map,"bpm_counselor_c",counselorCOrgList,counselorCRoleList);
								} else if ("bpm_notify_i".equals(attrId)) {
									raciRelationAwsOrg(map,"bpm_notify_i",notifyIOrgList,notifyIRoleList);
								}
							}else {//岗位\角色的raci关系
								if ("duty_r".equals(attrId)) {
									raciRelationPalOrg(map,"duty_r",dutyROrgList,dutyRRoleList);
								} else if ("approval_a".equals(attrId)) {
									raciRelationPalOrg(map,"approval_a",approvalAOrgAList,approvalARoleAList);
								} else if ("counselor_c".equals(attrId)) {
									raciRelationPalOrg(map,"counselor_c",counselorCOrgList,counselorCRoleList);
								} else if ("notify_i".equals(attrId)) {
									raciRelationPalOrg(map,"notify_i",notifyIOrgList,notifyIRoleList);
								}
							}
						}
						if("danger".equals(attrId)) {
							// 拼接风险
							JSONArray dangerTable = new JSONArray();
							// The method appends rows to this step's own table and returns the
							// next serial number, which carries on to later steps.
							dangerIndex = setTableValueOfRiskAndKPI(attrId, repositoryId, shape.get("id").toString(), dangerTable, dangerIndex, _tr.getString("shape_name"), relationFileMap);
							dangerSet.clear();
							_tr.put("danger_table", dangerTable);
							if (dangerTable.size() > 0) {
								containDangerAttribute = true;
							}
						}else if("kpi".equals(attrId)) {
							// 拼接KPI
							JSONArray kpiTable = new JSONArray();
							kpiIndex = setTableValueOfRiskAndKPI(attrId, repositoryId, shape.get("id").toString(), kpiTable, kpiIndex, _tr.getString("shape_name"), relationFileMap);
							kpiSet.clear();
							_tr.put("KPI_table", kpiTable);
							if (kpiTable.size() > 0) {
								containKPIAttribute = true;
							}
						}
					}
					// Joined with commas; an empty list gives an empty string, so the template key
					// always exists for shapes that have attributes.
					_tr.put("shape_duty_r_org", StringUtils.join(dutyROrgList, ",").replace("\n",
							"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
					_tr.put("shape_approval_a_org", StringUtils.join(approvalAOrgAList, ",").replace("\n",
							"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
					_tr.put("shape_counselor_c_org", StringUtils.join(counselorCOrgList, ",").replace("\n",
							"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
					_tr.put("shape_notify_i_org", StringUtils.join(notifyIOrgList, ",").replace("\n",
							"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
					_tr.put("shape_duty_r_role", StringUtils.join(dutyRRoleList, ",").replace("\n",
							"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
					_tr.put("shape_approval_a_role", StringUtils.join(approvalARoleAList, ",").replace("\n",
							"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
					_tr.put("shape_counselor_c_role", StringUtils.join(counselorCRoleList, ",").replace("\n",
							"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
					_tr.put("shape_notify_i_role", StringUtils.join(notifyIRoleList, ",").replace("\n",
							"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
				}
				// Each step row is added to the main table; a row with related risks or KPIs is
				// also added, as the same object, to the matching top-level list.
				repositoryShapeTable.add(_tr);
				index++;
				if (containDangerAttribute) {
					shapeDangerTable.add(_tr);
				}
				if (containKPIAttribute) {
					shapeKPITable.add(_tr);
				}
			}
		}
		// Keys read by the template: every step row, plus the subsets of rows that have risk or
		// KPI rows.
		dataMap.put("repository_shape_table", repositoryShapeTable);
		dataMap.put("danger_table", shapeDangerTable);
		dataMap.put("KPI_table", shapeKPITable);
		return dataMap;
	}

	/**
	 * 将关联风险或KPI设置到表格中
	 * @param attrId 属性
	 * @param fileId 文件id
	 */
	public int setTableValueOfRiskAndKPI(String attrId, String fileId, String shapeId, JSONArray table, int index, String processShapeName,
			Map<String, Map<String, Object>> relationFileMap) {
		// Works in two passes: first it loads the shapes of each newly related file into
		// relationFileMap, then it picks the distinct related shapes of the wanted type and writes
		// one row per shape into table.
		JSONArray result = new JSONArray();
		// 拿到所有关联的风险或KPI的模型
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		// All relations of this shape for the given attribute, in the order the DAO returns them.
		List<DesignerShapeRelationModel> list = dao.query(fileId, shapeId, attrId, null, null);
		for (DesignerShapeRelationModel model : list) {
			String relationFileId = model.getRelationFileId();
			// Files already loaded for an earlier shape are reused; files missing from the
			// repository cache are never loaded, so their relations are dropped in the second
			// pass.
			if (relationFileMap.containsKey(relationFileId)) {
				continue;
			}
			if (null == PALRepositoryCache.getCache().get(relationFileId)) {
				continue;
			}
			Map<String, Object> shapes = new HashMap<>();
			List<Map<String, Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
			// A related file with no shape list is still stored, with an empty map, so it is not
			// loaded again but none of its relations match.
			for (Map<String, Object> shape : fileElements == null ? new ArrayList<Map<String, Object>>() : fileElements) {
				String tempShapeId = shape.get("id").toString();
				shapes.put(tempShapeId, shape);
			}
			relationFileMap.put(relationFileId, shapes);
		}
		
		Set<String> relationShapeIdSet = new HashSet<>();
		String filterShapeName = "";
		// A relation counts only if the target shape has the matching type: "danger" needs "risk"
		// shapes and "kpi" needs "kpi" shapes.
		if ("danger".equals(attrId)) {
			filterShapeName = "risk";
		} else if ("kpi".equals(attrId)) {
			filterShapeName = "kpi";
		}
		for (DesignerShapeRelationModel model : list) {
			String relationFileId = model.getRelationFileId();
			String relationShapeId = model.getRelationShapeId();
			if (!relationFileMap.containsKey(relationFileId)) {
				continue;
			}
			Map<String, Object> elements = relationFileMap.get(relationFileId);
			if (elements == null || !elements.containsKey(relationShapeId)) {
				continue;
			}
			Map<String, Object> shape = (Map<String, Object>) elements.get(relationShapeId);
			// Removes duplicates by shape id within this call only; one risk linked to two
			// different steps shows up under each of them.
			if (!relationShapeIdSet.contains(shape.get("id").toString()) && filterShapeName.equals(shape.get("type"))) {
				relationShapeIdSet.add(shape.get("id").toString());
				result.add(shape);
			}
		}
		// 已经去除重复根据结果集设置文档
		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> shape = result.getJSONObject(i);
			JSONObject _tr = new JSONObject();
			// Defaults are keyed by the related shape's uuid, where step rows use the repository
			// id.
			OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(), _tr);
			String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());
			_tr.put("related_shape_name", processShapeName);
			_tr.put("shape_name", name.replace("\n",
					"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
			// Serials continue from the caller's counter: two rows starting at 3 are numbered 3
			// and 4, and the method returns 5.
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
	 * 处理涉及部门\人员和岗位\角色
	 * @param map 所有raci关系数据
	 * @param attrId 属性uuid
	 * @param orgList raci关系的部门或人列表
	 * @param roleList raci关系的角色或岗位列表
	 */
	private void raciRelationAwsOrg(Map<String, List<DesignerShapeRelationModel>> map, String attrId,List<String> orgList, List<String> roleList) {
		// Each relation's text is parsed as JSON holding type and name: departments and users go
		// to orgList, positions and roles to roleList, and any other type is ignored; names are
		// added without the escaping used elsewhere.
		if(map.containsKey(attrId)) {
			for(DesignerShapeRelationModel model: map.get(attrId)) {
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
	 * 处理岗位\角色
	 * @param map 所有raci关系数据
	 * @param attrId 属性uuid
	 * @param orgList raci关系的部门或人列表
	 * @param roleList raci关系的角色或岗位列表
	 */
	private void raciRelationPalOrg(Map<String, List<DesignerShapeRelationModel>> map, String attrId,List<String> orgList, List<String> roleList) {
		// For each relation, the related file's shapes are loaded and searched for the related
		// shape id; organization shapes go to orgList, position and role shapes to roleList,
		// escaped and with newlines turned into paragraphs.
		if(map.containsKey(attrId)) {
			for(DesignerShapeRelationModel model: map.get(attrId)) {
				String relationFileId = model.getRelationFileId();
				String relationShapeId = model.getRelationShapeId();
				// Loaded again for every relation, even when several relations point into the same
				// file.
				List<Map<String, Object>> relationFileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				if (relationFileElements != null) {
					for (Map<String, Object> element: relationFileElements) {
						String id = (String) element.get("id");
						if (id.equals(relationShapeId)) {
							String type = element.get("type").toString();
							if ("organization".equals(type)) {
								orgList.add(OutputWordUtil.specialCharTransfer(element.get("text").toString()).replace("\n",
										"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/>"
											+ "<w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
							} else if ("position".equals(type) || "role".equals(type)) {
								roleList.add(OutputWordUtil.specialCharTransfer(element.get("text").toString()).replace("\n",
										"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/>"
											+ "<w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
							}
						}
					}
				}
			}			
		}   
	}

}
