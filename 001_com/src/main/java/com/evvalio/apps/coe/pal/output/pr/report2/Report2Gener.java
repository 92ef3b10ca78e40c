/*
 * Builds one Word process-manual document for each repository id chosen in a wizard, filling a
 * fixed XML template with the process steps of that repository. execute takes a global lock,
 * resolves the template folder from the output app profile and hands the parsed wizard JSON to
 * genarateWord. genarateWord derives a unique file name per repository, then calls getData and
 * writes the file with OutputWordUtil.createDoc. getData turns each process-step shape into a
 * table row with its attributes and RACI organisation and role lists. It adds risk and KPI
 * sub-tables built by setTableValueOfRiskAndKPI, which shares a per-repository cache of parsed
 * related files and a running row number across steps.
 */
package com.evvalio.apps.coe.pal.output.pr.report2;

import com.evvalio.apps.coe.pal.output.pr.util.PrReportComment;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class Report2Gener {
	/**
	 * True only while execute is inside its try block; the finally block resets it even when
	 * generation throws.
	 */
	public static boolean isRunning =  false;
	/**
	 * Shared by every instance, so only one report generation runs at a time in this JVM.
	 */
	public static final Object _lock = new Object();
	/**
	 * Collects the progress messages that execute returns under "logs"; messages accumulate if one
	 * instance is reused.
	 */
	GenerLogExd log = new GenerLogExd();

	// Word 中代替换行符的段落标记
	private static final String pr_entere = "<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"\u5b8b\u4f53\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>";

	public ResponseObject execute(OutputTaskModel model,String wizardJsonData,DCContext dcContext) {

		try{
			// The lock is taken inside the try, so isRunning is reset even if an exception escapes
			// while holding it.
			synchronized (_lock) {
				isRunning =  true;
				String teamId = model.getTeamId();
				String wsId = model.getWsId();

				//日志
				log.info("execute ready...");
				log.info("-------------------");
				log.info("TeamId="+teamId);
				log.info("wsId="+wsId);

				// The wizard JSON is expected to carry targetFileId, reportNameIsItName and
				// orderNuberFirst, which are read further down.
				JSONObject jsonObj = JSONObject.parseObject(wizardJsonData);

				log.info("dcPath="+dcContext.getPath());

				OutputAppProfile appModel = OutputAppManager.getProfile(model.getProfileId());
				String tempPath = appModel.getAppContext().getPath();
				// The template name is fixed; only the output file names come from the wizard
				// data.
				String tempName = "步骤竖表-流程手册.xml";

				log.info("begin...");
				log.info("-------------------");

				// Output files are written under the DC context path, which is joined directly to
				// the file name with no separator added.
				genarateWord(tempPath,tempName, dcContext.getPath(), jsonObj);

				log.info("end");
				
				
			}
		}finally{
			isRunning =  false;
		}
		
		// The same log entries written during generation are returned to the caller.
		return ResponseObject.newOkResponse().put("logs", log.logs());

	}


	/**
	 * 流程手册至Word
	 * 
	 * @param tempPath
	 * @param tempName
	 * @param docPath
	 * @param wizardJsonData
	 */
	private void genarateWord(String tempPath,String tempName,String docPath,JSONObject wizardJsonData) {
		// Comma-separated repository ids; empty entries such as the middle one in "a,,b" are
		// skipped inside the loop.
		String[] repositoryIds = wizardJsonData.getString("targetFileId").split(",");
		String reportName = wizardJsonData.getString("reportNameIsItName");
	
		//记录文件名称
		Map<String,Integer> indexMap = new HashMap<>();
		
		for(String repositoryId :repositoryIds) {
			if(repositoryId == null || "".equals(repositoryId)) {
				continue;
			}
			//流程地图
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId);
			
			// Ids not found in the repository cache are skipped silently, so no document is
			// produced for them.
			if(model == null) {
				continue;
			}
			// The extended attributes are stored as a JSON array of {id, value} objects and are
			// flattened into an id-to-value map for label substitution; the literal text "null" is
			// treated like no value.
			String json = CoePropertyUtil.getPropertyValue(model.getId()+"_attr");
			JSONObject extendAttr = new JSONObject();   //扩展属性
			if(json != null && !"".equals(json) && !"null".equals(json)) {
				JSONArray jsonArray = JSONArray.parseArray(json);
				for(int i=0;i<jsonArray.size();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					extendAttr.put(object.getString("id"), object.get("value"));
				}
			}
			
			//获取流程地图上的属性
			List<PALRepositoryPropertyModel> repositoryPropertyList = PALRepositoryPropertyCache.getPropertyByPlId(model.getId());
			// Repository properties are put after the extended attributes, so a property with the
			// same id overrides the extended value.
			if(repositoryPropertyList != null) {
				if(repositoryPropertyList != null && repositoryPropertyList.size() > 0) {
					for(PALRepositoryPropertyModel repositoryPropertyModel :repositoryPropertyList) {
						extendAttr.put(repositoryPropertyModel.getPropertyId(),repositoryPropertyModel.getPropertyValue());
					}
				}				
			}

			//拆分Excel标签
			List<String> reportNameLabels = OutputExcelUtil.string2label(reportName);
			
			//替换后的title
			String reportNameValue = reportName;
			// Labels are substituted only when the name template contains them; otherwise the raw
			// template text becomes the file name.
			if(reportNameLabels.size() > 0){
				reportNameValue = OutputExcelUtil.label2value(model, extendAttr, null, reportName);
			}

			// 导出的文件名
			reportNameValue = reportNameValue.replaceAll("[?\"/\\\\<>*\\|:]", "");

			// Characters not allowed in file names were stripped on the previous line; the
			// 255-character cap applies before the ".doc" suffix and any "(n)" counter are added.
			if (reportNameValue.length() > 255) {
				reportNameValue = reportNameValue.substring(0, 255);
			}
						
			String docName = "";
			// Repeated names get a counter: three repositories that all resolve to "A" yield
			// A.doc, then A(2).doc (stored 1 becomes 2), then A(3).doc (2 becomes 3).
			if(indexMap.containsKey(reportNameValue)) {
				int index = indexMap.get(reportNameValue);
				index ++;
				log.info("得到word名称为:"+reportNameValue+"("+index+")");
				docName = docPath +reportNameValue+"("+index+")"+".doc"; //输出目标文件路径
				indexMap.put(reportNameValue, index);
			}else {
				log.info("得到word名称为:"+reportNameValue);
				docName = docPath +reportNameValue+".doc"; //输出目标文件路径				
				indexMap.put(reportNameValue, 1);
			}
			// getData returns null when the repository is no longer in the cache, and then no file
			// is written.
			JSONObject dataMap = getData(repositoryId,wizardJsonData);
			
			if(dataMap != null) {
				OutputWordUtil.createDoc(dataMap, tempPath, tempName, docName);
			}
			
		}
		
	}
	
	/**
	 * 获取数据
	 * @param repositoryId
	 * @param wizardJsonData
	 * @return
	 */
	private JSONObject getData(String repositoryId, JSONObject wizardJsonData) {
		// Root model for the template: the column headers organizationType1 and organizationType2,
		// the document comment content, and the step, risk and KPI tables.
		JSONObject dataMap = new JSONObject();

		// App property choosing the RACI source: true reads bpm_* relations holding organisation
		// JSON, false reads duty_r-style relations pointing at shapes in other models. It defaults
		// to false.
		boolean raciRelationType =
				SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal.output.pr",
						"DETY_POSITION_ROLE_RELATION_TYPE", false);
		
		// Default headers; they change only when raciRelationType is true and a step carries a
		// RACI attribute.
		dataMap.put("organizationType1", "涉及部门");
		dataMap.put("organizationType2", "涉及岗位\\角色");
		
		PrReportComment prReportComment = new PrReportComment();
		PALRepositoryModel repositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId);
		if (repositoryModel == null) {
			return null;
		}
		
		// 输出文档注释信息
		prReportComment.getCommentContent(dataMap, repositoryModel);
		
		// The risk and KPI summary tables receive the same row objects as the step table, not
		// copies.
		JSONArray repositoryShapeTable = new JSONArray();
		JSONArray shapeDangerTable = new JSONArray();
		JSONArray shapeKPITable = new JSONArray();

		Set<String> dangerSet = new HashSet<String>();
		Set<String> kpiSet = new HashSet<String>();
		// Kept for the whole repository, so each related file is parsed at most once across all
		// steps' risk and KPI lookups.
		Map<String, Map<String, Object>> relationFileMap = new HashMap<String, Map<String, Object>>();  //key1:图文件id
		
		// 流程地图
		List<Map<String, Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson4(repositoryId);

		// Sorting happens before numbering, so serial_number follows the sorted order when the
		// option is set.
		if (wizardJsonData.getBoolean("orderNuberFirst")) {
			OutputWordUtil.orderByNumber(repositoryFileElements);
		}

		//计算风险和KPI序号
		if(repositoryFileElements != null) {
			// index counts only process-step shapes. dangerIndex and kpiIndex continue across
			// steps: if step 1 has two risks (1, 2) and step 2 has one, that risk is numbered 3.
			int index = 1;
			int dangerIndex = 1;
			int kpiIndex = 1;
			
			//排列组成形状集合
			for (Map<String, Object> shape : repositoryFileElements) {
				
				// Shapes whose type is not found in PrReportComment.PROCESS_STEP get no row and do
				// not advance the numbering.
				if (PrReportComment.PROCESS_STEP.indexOf((String) shape.get("type")) == -1) {
					continue;
				}
				
				boolean containDangerAttribute = false; //是否存在风险属性
				boolean containKPIAttribute = false;    //是否存在KPI属性

				//形状扩展属性
				JSONObject _tr = new JSONObject();
				// Defaults are written first so the attribute values put below overwrite them.
				OutputWordUtil.setShapeDefaultValue2(repositoryId, _tr); //默认值
				
				//形状基础属性
				_tr.put("serial_number", index);//步骤编号
				_tr.put("repository_name", OutputWordUtil.specialCharTransfer(repositoryModel.getName().replace("\n", "")));//总流程名称                 
				// Newlines in the step name become empty Word paragraphs, so multi-line names keep
				// their breaks in the document.
				_tr.put("shape_name", OutputWordUtil.specialCharTransfer(shape.get("text").toString()).replace("\n", pr_entere));//形状名称

				JSONArray dataAttributes = (JSONArray) shape.get("attributes");//扩展属性
				
				// One list pair per RACI letter: organisation names and position or role names,
				// joined later into separate columns.
				List<String> dutyROrgList = new ArrayList<String>();//responsible-职能履行R
				List<String> approvalAOrgAList = new ArrayList<String>();//accountable-组织批准者A
				List<String> counselorCOrgList = new ArrayList<String>();//consulted-支持组织C
				List<String> notifyIOrgList = new ArrayList<String>();//informed-信息通报I
				List<String> dutyRRoleList = new ArrayList<String>(); //responsible-职能履行R
				List<String> approvalARoleAList = new ArrayList<String>();//accountable-组织批准者A
				List<String> counselorCRoleList = new ArrayList<String>();//consulted-支持组织C
				List<String> notifyIRoleList = new ArrayList<String>();//informed-信息通报I
				
				//形状关联属性
				Map<String, List<DesignerShapeRelationModel>> map = OutputWordUtil.getShapeRelationAttrMap(repositoryId, shape.get("id").toString());//形状关联属性
				
				//扩展属性解析
				if (!dataAttributes.isEmpty()) {
					for (int i = 0; i < dataAttributes.size(); i++) {
						JSONObject obj = dataAttributes.getJSONObject(i);
						String attrId = obj.getString("key");
						String attrValue = obj.getString("value");
						// Every attribute becomes a "shape_<key>" column, escaped and with
						// newlines turned into paragraph markup.
						_tr.put("shape_" + attrId, OutputWordUtil.specialCharTransfer(attrValue).replace("\n", pr_entere));//属性
						
						//涉及组织
						if("bpm_duty_r,bpm_approval_a,bpm_counselor_c,bpm_notify_i,duty_r,approval_a,counselor_c,notify_i".contains(attrId)) {
							// Only the id family matching the configured source is processed; ids
							// from the other family fall through both branches and add nothing.
							if(raciRelationType) {
								dataMap.put("organizationType1", "涉及部门\\人员");
								dataMap.put("organizationType2", "涉及岗位\\角色");
								if ("bpm_duty_r".equals(attrId)) {
									raciRelationAwsOrg(map, "bpm_duty_r", dutyROrgList, dutyRRoleList);
								} else if ("bpm_approval_a".equals(attrId)) {
									raciRelationAwsOrg(map, "bpm_approval_a", approvalAOrgAList, approvalARoleAList);
								} else if ("bpm_counselor_c".equals(attrId)) {
									raciRelationAwsOrg(map, "bpm_counselor_c", counselorCOrgList, counselorCRoleList);
								} else if ("bpm_notify_i".equals(attrId)) {
									raciRelationAwsOrg(map, "bpm_notify_i", notifyIOrgList, notifyIRoleList);
								}
							}else {
								if ("duty_r".equals(attrId)) {
									raciRelationPalOrg(map, "duty_r", dutyROrgList, dutyRRoleList);
								} else if ("approval_a".equals(attrId)) {
									raciRelationPalOrg(map, "approval_a", approvalAOrgAList, approvalARoleAList);
								} else if ("counselor_c".equals(attrId)) {
									raciRelationPalOrg(map, "counselor_c", counselorCOrgList, counselorCRoleList);
								} else if ("notify_i".equals(attrId)) {
									raciRelationPalOrg(map, "notify_i", notifyIOrgList, notifyIRoleList);
								}
							}
						}
												
						//风险属性
						if ("danger".equals(attrId)) {
							JSONArray dangerTable = new JSONArray();//风险属性表格[]
							// Returns the next free risk number, which the next step continues
							// from.
							dangerIndex = setTableValueOfRiskAndKPI(attrId, repositoryId, shape.get("id").toString(),
									dangerTable, dangerIndex, _tr.getString("shape_name"),relationFileMap);
							dangerSet.clear();
							_tr.put("danger_table", dangerTable);
							
							// A step enters the risk summary only if at least one related risk
							// shape was found.
							if (dangerTable.size() > 0) {
								containDangerAttribute = true;
							}

						}else if("kpi".equals(attrId)) {
							//KPI属性
							JSONArray kpiTable = new JSONArray();//KPI属性表格[]
							// Same flow as the risk case, but it keeps kpi-type shapes and uses
							// the separate KPI counter.
							kpiIndex = setTableValueOfRiskAndKPI(attrId, repositoryId, shape.get("id").toString(),
									kpiTable, kpiIndex, _tr.getString("shape_name"),relationFileMap);
							kpiSet.clear();
							_tr.put("KPI_table", kpiTable);
							
							if (kpiTable.size() > 0) {
								containKPIAttribute = true;
							}

						}
					}
					
					//RACI
					_tr.put("shape_duty_r_org", StringUtils.join(dutyROrgList, ",").replace("\n", pr_entere));//RACI属性
					// RACI columns are set only for steps with at least one attribute; such a step
					// with no RACI relations gets empty strings, while a step with no attributes
					// lacks these keys entirely.
					_tr.put("shape_approval_a_org", StringUtils.join(approvalAOrgAList, ",").replace("\n", pr_entere));//RACI属性
					_tr.put("shape_counselor_c_org", StringUtils.join(counselorCOrgList, ",").replace("\n", pr_entere));//RACI属性
					_tr.put("shape_notify_i_org", StringUtils.join(notifyIOrgList, ",").replace("\n", pr_entere));//RACI属性							
					_tr.put("shape_duty_r_role", StringUtils.join(dutyRRoleList, ",").replace("\n", pr_entere));//RACI属性
					_tr.put("shape_approval_a_role", StringUtils.join(approvalARoleAList, ",").replace("\n", pr_entere));//RACI属性
					_tr.put("shape_counselor_c_role", StringUtils.join(counselorCRoleList, ",").replace("\n", pr_entere));//RACI属性
					_tr.put("shape_notify_i_role", StringUtils.join(notifyIRoleList, ",").replace("\n", pr_entere));//RACI属性
				}
				
				//步骤总表
				repositoryShapeTable.add(_tr);
				// Incremented after the row is added, so serial numbers run 1, 2, 3 over process
				// steps only.
				index ++;
				
				//风险总表
				if(containDangerAttribute) {
					// The same step row also appears in the risk summary; later changes to it show
					// in both tables.
					shapeDangerTable.add(_tr);
				}
				
				//KPI总表
				if(containKPIAttribute) {
					shapeKPITable.add(_tr);
				}				
			}
		}
		
		//流程步骤矩阵表
		dataMap.put("repository_shape_table", repositoryShapeTable);
		
		//风险总表
		dataMap.put("danger_table", shapeDangerTable);
		
		//KPI总表
		dataMap.put("KPI_table", shapeKPITable);
		
		return dataMap;
	}
	
	/**
	 * 将风险和KPI属性数据放入JSONArray table
	 * @param attrId
	 * @param fileId
	 * @param shapeId
	 * @param table
	 * @param index
	 * @param processShapeName
	 * @param relationFileMap  关联的文件已经解析的数据
	 * @return
	 */
	public int setTableValueOfRiskAndKPI(String attrId, String fileId, String shapeId,JSONArray table, int index,String processShapeName,Map<String,Map<String,Object>> relationFileMap) {
		// Holds the distinct related shapes of the wanted type, in relation order.
		JSONArray result = new JSONArray();

		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		// All relations stored for this shape under the given attribute id.
		List<DesignerShapeRelationModel> list = dao.query(fileId, shapeId, attrId, null, null);
		
		//解析关联文件
		for (DesignerShapeRelationModel model : list) {
			String relationFileId = model.getRelationFileId();
			// First pass parses each related file once, indexing its shapes by id; files absent
			// from the repository cache never enter the map, so their relations are skipped in the
			// second pass.
			if(!relationFileMap.containsKey(relationFileId) && PALRepositoryCache.getCache().get(relationFileId) != null) {
				//获取关联模型的形状列表
				Map<String,Object> shapes = new HashMap<String,Object>();
				List<Map<String, Object>> fileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
				if (fileElements != null) {
					for(Map<String,Object> shape : fileElements){
						String tempShapeId = shape.get("id").toString();
						shapes.put(tempShapeId, shape);
					}
				}
				// Stored even when empty, so a file without elements is not parsed again for later
				// steps.
				relationFileMap.put(relationFileId, shapes);
			}
		}
		
		//有效的shape id
		Set<String> relationShapeIdSet = new HashSet<>();
		
		String filterShapeName = "";
		// Risk relations keep only shapes of type "risk", KPI relations only shapes of type "kpi".
		if ("danger".equals(attrId)) {
			filterShapeName = "risk";
		}else if("kpi".equals(attrId)){
			filterShapeName = "kpi";
		}

		for (DesignerShapeRelationModel model : list) {
			String relationFileId = model.getRelationFileId();
			String relationShapeId = model.getRelationShapeId();

			if(relationFileMap.containsKey(relationFileId)) {
				//关联模型的形状列表
				Map<String,Object> elements = relationFileMap.get(relationFileId);
				
				if(elements == null || !elements.containsKey(relationShapeId)) {
					continue;
				}
				
				Map<String,Object> shape = (Map<String, Object>) elements.get(relationShapeId);
				
				// De-duplicates by shape id, so a shape linked twice to this step yields a single
				// row.
				if(!relationShapeIdSet.contains(shape.get("id").toString()) && filterShapeName.equals(shape.get("type"))) {
					relationShapeIdSet.add(shape.get("id").toString());
					result.add(shape);
				}
			}
		}

		for (int i = 0; i < result.size(); i++) {
			Map<String, Object> shape = result.getJSONObject(i);
			JSONObject _tr = new JSONObject();
			// Defaults are keyed by the related shape's uuid and then overwritten by its own
			// attributes below.
			OutputWordUtil.setShapeDefaultValue2(shape.get("uuid").toString(), _tr); // 默认值

			String name = OutputWordUtil.specialCharTransfer(shape.get("text").toString());
			
			// Ties each risk or KPI row back to the step that references it.
			_tr.put("related_shape_name", processShapeName);
			_tr.put("shape_name", name.replace("\n", pr_entere));
			
			// Numbering continues from the value passed in rather than restarting per step.
			_tr.put("serial_number", index);// 步骤编号

			JSONArray dataAttributes = (JSONArray) shape.get("attributes");// 扩展属性
			for (int j = 0; j < dataAttributes.size(); j++) {
				_tr.put("shape_" + dataAttributes.getJSONObject(j).getString("key"),
						OutputWordUtil.specialCharTransfer(dataAttributes.getJSONObject(j).getString("value")).replace("\n", " "));// 属性
			}
			table.add(_tr);
			index++;
		}
		// Returns the next free number: called with 3 and producing two rows, it returns 5.
		return index;
	}
	
	/**
	 * Each relation's text is a JSON object with type and name; departments and users go to the
	 * organisation list, positions and roles to the role list, other types are dropped.
	 */
	private void raciRelationAwsOrg(Map<String, List<DesignerShapeRelationModel>> map, String attrId, List<String> orgList, List<String> roleList) {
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
	 * Loads the related model's shapes again for every relation (no caching here) and uses the
	 * text of the shape whose id matches; organization shapes go to the organisation list,
	 * position and role shapes to the role list.
	 */
	private void raciRelationPalOrg(Map<String, List<DesignerShapeRelationModel>> map, String attrId, List<String> orgList, List<String> roleList) {
        if (map.containsKey(attrId)) {
            for (DesignerShapeRelationModel model : map.get(attrId)) {
                String relationFileId = model.getRelationFileId();
                String relationShapeId = model.getRelationShapeId();

                List<Map<String, Object>> relationFileElements = CoeDesignerUtil.getShapeMessageJson4(relationFileId);
                if (relationFileElements != null) {
                    for (Map<String, Object> element : relationFileElements) {
                        String id = (String) element.get("id");
	                    if (id.equals(relationShapeId)) {
	                        String type = element.get("type").toString();
	                        if ("organization".equals(type)) {
	                            orgList.add(element.get("text").toString().replace("\n", pr_entere));
	                        } else if ("position".equals(type) || "role".equals(type)) {
	                            roleList.add(element.get("text").toString().replace("\n", pr_entere));
	                        }
	                    }
	                }
               }
            }
         }
	}
}
