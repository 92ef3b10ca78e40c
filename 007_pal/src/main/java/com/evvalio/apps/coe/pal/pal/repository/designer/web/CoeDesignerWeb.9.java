package com.evvalio.apps.coe.pal.pal.repository.designer.web;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeGroupModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoeDesignerWeb extends ActionWeb {
	private final UserContext _uc;

	/**
	 * 根据方法关联属性获取文件属性数据
	 * @param model
	 * @return
	 */
	public List<PALMethodAttributeModel> getFileAttrListByMethod(PALRepositoryModel model) {
		PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());  
        if(palMethodModel == null) {
        	// 方法库中方法不存在，返回空属性集合
        	return null;
        }
        List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
        List<PALMethodAttributeModel> tempList = new ArrayList<PALMethodAttributeModel>();
        if(attributes != null) {
        	for (PALMethodAttributeModel attributeModel : attributes) {
        		String scope = attributeModel.getScope();
        		// Only attributes whose scope contains "%" are kept, and only when the workspace
        		// attribute entry exists and is marked not deleted ("0"). A null scope throws
        		// here.
        		if("%".equals(scope) || scope.contains("%")) {
        			PALRepositoryAttributeModel attrModel = PALRepositoryAttributeCache.getAttributeByMethodIdAndAttrId(model.getWsId(), model.getMethodId(), attributeModel.getKey());
            		if(attrModel != null && "0".equals(attrModel.getIsDelete())) {
        				tempList.add(attributeModel);
            		}
            	}
			}
        }
        return tempList;
	}
	
	/**************************************
	 * 根据在编辑页面点击属性,获取属性展开后的属性信息Value
	 * @return
	 **************************************/
	public List<String> getMoreAttr(String uuid) {
		// "0" is treated as having no file, like null or an empty id.
		if("0".equals(uuid)) {
			return null;
		}
		if (uuid!= null && !"".equals(uuid)) {
			//通过UID获取PAL元模型对象
			PALRepositoryModel m = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
			//根据PAL元模型对象的方法属性获取属性集合
			PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(m.getMethodId());
			if(palMethodModel == null) {
	        	// 方法库中方法不存在，返回空属性集合
	        	return null;
	        }
	        List<PALMethodAttributeGroupModel> group = palMethodModel.getGroup();
	        List<String> parentList = new ArrayList<String>();
	        if(group != null) {
	        	for (PALMethodAttributeGroupModel groupModel : group) {
		        	parentList.add(groupModel.getName());
				}
	        }
			List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
			//把获取的数据添加到list中
			List<String> result = new ArrayList<String>();
			if(attributes != null) {
				// The result is flat: each group name is followed by the keys of the attributes
				// whose group path equals that name. Attributes in no listed group are left out,
				// and a method with no groups gives an empty list.
				for (int i = 0; i < parentList.size(); i++) {
					String parent = parentList.get(i);
					result.add(parent);
					//一个循环获取属性中的父属性
					for (PALMethodAttributeModel AttributeModel : attributes) {
						if (parentList.get(i).equals(AttributeModel.getGroupPath())) {
							result.add(AttributeModel.getKey());
						}
					}
				}
			}
			//得到list,返回给前台
			return result;
		} else {
			return null;
		}
	}
	
	// 递归向上拼接父级文件名称路径，ids 用于防止循环引用
	private void getFilePath(StringBuilder sb, Set<String> ids, PALRepositoryModel plModel) {
		// Parent ids shorter than 36 characters are taken to be no parent, so the walk stops
		// there. When the parent is not cached, the node's own version id is looked up instead.
		if (plModel.getParentId().length() >= 36) {
			PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(plModel.getParentId());
			if(parentModel == null) {
				parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(plModel.getVersionId());
			}
			// A node is skipped if its id or version id has already been visited, so a cycle ends
			// the recursion. Names are prepended, giving "Root>Child>" with a trailing ">".
			if (parentModel != null && !ids.contains(parentModel.getId()) && !ids.contains(parentModel.getVersionId())) {
				sb.insert(0, parentModel.getName() + ">");
				ids.add(parentModel.getId());
				getFilePath(sb, ids, parentModel);
			}
		}
	}
	
	/**
	 * PAL编辑器查看该文件是否已发布且有权限查看该文件
	 *  notFound:文件不存在
	 *  notPublish:未发布
	 *  noPerm:无权限查看
	 * @param uuid
	 * @return
	 */
	public String getDesignerViewerPortalLinkPerm(String uuid) {
		ResponseObject ro = ResponseObject.newOkResponse();
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		String status = "ok";
		if(model == null) {
			status = "notFound";
		} else if(!model.isPublish()) {
			status = "notPublish";
		} else {
			String isIntegrationAWSUser = SDK.getAppAPI().
				getProperty("com.evvalio.apps.coe.pal.publisher", "isIntegrationAWSUser");
			String roleId = "";
			// Only the exact value "false" skips the role check by using role id "0". Any other
			// value, including an unset one, uses the current user's role.
			if("false".equals(isIntegrationAWSUser)) {
				// 未与AWS集成，无需判断角色权限
				roleId = "0";
			} else {
				roleId = _uc.getRoleModel().getId();
			}
			PALRepository dao = new PALRepository();
			Set<String> idSet = dao.getRepositoryVersionIdListByPublishRole(roleId, "'" + model.getWsId() + "'", null);
			// Permission is decided on the version id, so any version of a file counts when its
			// version group is published to the role.
			if(!idSet.contains(model.getVersionId())) {
				status = "noPerm";
			}
		}
		ro.put("data", status);
		return ro.toString();
	}
	
	/**
	 * 校验形状库形状属性
	 * @param uuid pal元素文件ID
	 * @param define 模型json数据
	 * @return
	 */
	public String validRepositoryShapeAttr(String uuid, String define) {
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		if (model == null) {
			return ResponseObject.newErrResponse("模型不存在").toString();
		}
		// The strings "null" and "undefined" sent by the page count as missing. In that case the
		// stored definition of the file is validated instead.
		if (UtilString.isEmpty(define) || "null".equals(define) || "undefined".equals(define)) {
			define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(_uc, uuid);
		}
		Map<String, PALMethodAttributeModel> methodAttributeModelMap = new HashMap<String, PALMethodAttributeModel>();
		List<JSONObject> elements = ShapeUtil.getShapeJsonToJsonObject(define);
		List<JSONObject> resultList = new ArrayList<JSONObject>();
		for (JSONObject o : elements) {
			String shapeId = o.getString("id");
			String shapeName = o.getString("name");
			String text = UtilString.isEmpty(o.getString("text"))?o.getString("title"):o.getString("text");
			String shapeCategory = o.getString("category");
			JSONObject dataAttributes = o.getJSONObject("dataAttributes");
			// Every shape must carry dataAttributes with an attributesJsonArray, or this loop
			// fails on null.
			JSONArray attributesJsonArray = dataAttributes.getJSONArray("attributesJsonArray");
			for (int i = 0; i < attributesJsonArray.size(); i++) {
				JSONObject attr = attributesJsonArray.getJSONObject(i);
				String attrId = attr.getString("id");
				String value = attr.getString("value");
				// The map key is "shapeName-attrId", so the method attributes of one shape type
				// are fetched once and then reused. The lookup only runs again when an attribute
				// id is not yet in the map for that shape name.
				if (!methodAttributeModelMap.containsKey(shapeName+"-"+attrId)) {
					List<PALMethodAttributeModel> methodAttributeModels = CoeDesignerShapeAPIManager.getInstance()
							.getValidAndUseAttributeModels(model.getWsId(), shapeCategory.replace("_", "."), shapeName, model.getMethodId());
					//将方法属性存入map
					for (PALMethodAttributeModel attributeModel : methodAttributeModels) {
						// The first model stored for a key wins; a later model with the same key
						// for the same shape name is ignored.
						if (!methodAttributeModelMap.containsKey(shapeName+"-"+attributeModel.getKey())) {
							methodAttributeModelMap.put(shapeName+"-"+attributeModel.getKey(), attributeModel);
						}
					}
				}
				if(methodAttributeModelMap.containsKey(shapeName+"-"+attrId)) {
					PALMethodAttributeModel attrModel = methodAttributeModelMap.get(shapeName+"-"+attrId);
					if (attrModel.getIsRequired()) {
						String attrType = attrModel.getType();
						boolean flag = true;
						// For relation and awsorg attributes the field value is not checked. The
						// attribute counts as filled only when the relation cache holds at least
						// one entry for this file, shape and attribute.
						if ("relation".equals(attrType)||"awsorg".equals(attrType)) {
							List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(model.getId(), shapeId,attrId);
							if (list == null || list.isEmpty()) {
								flag = false;
							}
						} else {
							flag = UtilString.isNotEmpty(value);
						}
						if (!flag) {
							JSONObject tmp = new JSONObject();
							tmp.put("shapeId", shapeId);
							tmp.put("shapeName", text);
							tmp.put("attrName", attrModel.getNewTitle());
							tmp.put("attrId", attrId);
							resultList.add(tmp);
						}
					}
				}
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		// A failed check still starts from an ok response: it carries the list of missing required
		// attributes as data and is then switched to an error.
		if (!resultList.isEmpty()) {
			ro.setData(resultList);
			ro.err("校验未通过");
			return ro.toString();
		} else {
			return ResponseObject.newOkResponse().toString();
		}
	}

	/**
	 * Builds the rows of a shape table for one repository file: only shapes whose type appears in
	 * PROCESS_STEP become rows, in the order set by OutputWordUtil.orderByNumber.
	 */
	private class ExcelData {

		public String TARGET_METHOD_SCOPE = "process.bpmn2,process.epc,process.flowchart";
		public String PROCESS_STEP = "userTask,serviceTask,manualTask,receiveTask,sendTask,scriptTask,businessRuleTask,callActivityCallingProcess,method,process,predefinedProcess,decision";

		public JSONArray getExcelData(String uuid){
			PALRepositoryModel repositoryModel = (PALRepositoryModel)PALRepositoryCache.getCache().get(uuid);
			List<Map<String,Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson(uuid);
			OutputWordUtil.orderByNumber(repositoryFileElements);
			JSONArray repositoryShapeTable = new JSONArray();
			if (repositoryFileElements != null) {
				int index = 1;
				for (Map<String, Object> shape : repositoryFileElements) {
					// This is a substring test on a comma-joined list, so a type that is part of a
					// listed name also matches; for example "Task" is found inside "userTask". A
					// null type would throw here.
					if (PROCESS_STEP.indexOf((String)shape.get("type")) == -1) {
						continue;
					}
					JSONObject _tr = new JSONObject();
					OutputWordUtil.setShapeDefaultValue2(uuid,_tr);
					// The serial number counts only the rows kept, so skipped shapes leave no
					// gaps; with shapes [userTask, startEvent, decision] the rows are numbered 1
					// and 2.
					_tr.put("serial_number",index);
					_tr.put("repository_name", repositoryModel.getName());
					_tr.put("shape_name",shape.get("text"));
					JSONObject dataAttributes = (JSONObject)shape.get("attributes");
					if (dataAttributes != null) {
						// Each newline in the description becomes an empty WordprocessingML
						// paragraph, so a line break shows as a paragraph break in the Word
						// output.
						_tr.put("shape_desc", OutputWordUtil.specialCharTransfer((String) dataAttributes.get("shapeDesc"))
								.replace("\n",
										"<w:p wsp:rsidR=\"00D30121\" wsp:rsidRDefault=\"00D30121\"><w:pPr><w:pStyle w:val=\"ARISTEXT\"/><w:spacing w:after=\"0\" w:line=\"240\" w:line-rule=\"auto\"/><w:ind w:first-line=\"0\"/><w:rPr><wx:font wx:val=\"宋体\"/><w:color w:val=\"FF0000\"/><w:sz w:val=\"22\"/><w:sz-cs w:val=\"22\"/></w:rPr></w:pPr></w:p>"));
						JSONArray dataAttributesJsonArray = dataAttributes.getJSONArray("attributesJsonArray");
						Map<String, String> shapeModelMap = OutputWordUtil.getShapeRelationMap(uuid, (String)shape.get("id"));
						for (int i = 0; i < dataAttributesJsonArray.size(); i++) {
							JSONObject dataAttribute = dataAttributesJsonArray.getJSONObject(i);
							if (dataAttribute != null && dataAttribute.containsKey("value")) {
								OutputWordUtil.setShapeValue2(_tr, dataAttribute, shapeModelMap);
							}
						}
					}
					repositoryShapeTable.add(_tr);
				index++;
				}
			}
			return repositoryShapeTable;
		}
	}

	/**
	 * PAL流程层级服务版本查询
	 */
	public String getPalProcessLevelVersionData(String wsId, String teamId, String id) {
		if (UtilString.isEmpty(id)
				|| PALRepositoryCache.getCache().get(id) == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}

		ResponseObject ro = ResponseObject.newOkResponse();
		// These two calls add the member and file permission flags to the same response before the
		// version data is added.
		CoeCooperationAPIManager.getInstance().queryCooperationMemberActionPerm(teamId, _uc.getUID(), ro);
		CoeCooperationAPIManager.getInstance().queryCooperationFileActionPerm(teamId, _uc.getUID(),
				((PALRepositoryModel)PALRepositoryCache.getCache().get(id)).getVersionId(), ro);
		// The defaults are set first, so the non-BPMS branch still returns isCorrelatebpms=false
		// and an empty processDefId.
		ro.put("isCorrelatebpms", false);
		ro.put("processDefId", "");
		boolean isCorrelateBpms = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(id, true);
		if (isCorrelateBpms) {
			String processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(id, true);
			ro.put("isCorrelatebpms", true);
			ro.put("processDefId", processDefId);

			// This assumes the linked process definition id is present in ProcessDefCache; if it
			// is not, the call throws.
			String appId = ProcessDefCache.getInstance().get(processDefId).getAppId();
			List<ProcessDefinition> versionList = ProcessDefCache.getInstance().getListOfProcessVersion(appId, processDefId);
			ProcessDefCache.getInstance().sortByCreateTimeDesc(versionList);

			boolean isPalManage = CoeProcessLevelUtil.isPalManage();
			ro.put("isPalManage", isPalManage);

			JSONArray array = new JSONArray();
			for (ProcessDefinition processDefinition : versionList) {
				String plId = PALRepositoryQueryAPIManager.getInstance().queryPlIdByPlAwsId(processDefinition.getId());
				// BPMS versions with no linked PAL file are left out of the table.
				if (UtilString.isEmpty(plId)) {
					continue;
				}
				JSONObject obj = new JSONObject();

				String versionStatus = "";
				String color = "#4E7FF9";
				int versionState = processDefinition.getVersionStatus();
				// Version status -1 is shown in red and 1 in green; 0 and any other value keep the
				// default blue. An unlisted status also gets an empty status name.
				if (versionState == -1) {
					versionStatus = ProcessDefVersionUtil.getVersionName(-1);
					color = "#D9001B";
				} else if (versionState == 0) {
					versionStatus = ProcessDefVersionUtil.getVersionName(0);
				} else if (versionState == 1) {
					versionStatus = ProcessDefVersionUtil.getVersionName(1);
					color = "#1AA477";
				}

				obj.put("versionNo", VersionUtil.getVersionStrV(processDefinition.getVersionNo()));
				obj.put("name", processDefinition.getName());
				obj.put("createUser", SDK.getORGAPI().getUser(processDefinition.getCreateUser()) == null?processDefinition.getCreateUser():SDK.getORGAPI().getUser(processDefinition.getCreateUser()).getUserName());
				obj.put("createDate",  UtilDate.dateFormat(processDefinition.getCreateTime()));
				obj.put("bpmState", I18nRes.findValue("_bpm.platform", versionStatus));
				obj.put("bpmStateCode", versionStatus);
				obj.put("bpmStateColor", color);
				PALRepositoryModel m = (PALRepositoryModel) PALRepositoryCache.getCache().get(plId);
				obj.put("isUse", m.isUse());
				obj.put("isPublish", m.isPublish());
				obj.put("isStop", m.isStop());
				obj.put("isApproval", m.isApproval());
				obj.put("id", m.getId());
				obj.put("awsId", processDefinition.getId());
				// A definition whose id equals its version id is flagged as the first version.
				obj.put("isFirst", processDefinition.getId().equals(processDefinition.getVersionId()));
				obj.put("versionStatus", processDefinition.getVersionStatus());
				obj.put("isCorrelate", false);
				CoeProcessLevelCorrelateModel correlateModel = (CoeProcessLevelCorrelateModel) CoeProcessLevelCorrelateCache.getCache().get(m.getId());
				// A row is marked correlated only under PAL management, when the link's ext1 is
				// "show" and its correlate type is 1.
				if (isPalManage && correlateModel != null && "show".equals(correlateModel.getExt1())) {
					if (correlateModel.getCorrelateType() == 1) {
						obj.put("isCorrelate", true);
					}
				}
				array.add(obj);
			}
			ro.put("tableData", array);
			return ro.toString();
		} else {
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
			List<PALRepositoryModel> versions = PALRepositoryCache.getByVersionId(model.getVersionId());
			// The compareVersionNo call is given true as its third argument; this sets the order
			// of the PAL versions. It differs from the BPMS branch, which sorts by create time
			// descending.
			Collections.sort(versions, new Comparator<PALRepositoryModel>() {
				@Override
				public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
					return VersionUtil.compareVersionNo(o1.getVersion(), o2.getVersion(), true);
				}
			});
			JSONArray array = new JSONArray();
			for (PALRepositoryModel m : versions) {
				if (m != null) {
					JSONObject obj = new JSONObject();
					obj.put("id", m.getId());
					obj.put("isUse", m.isUse());
					obj.put("isPublish", m.isPublish());
					obj.put("isStop", m.isStop());
					obj.put("isApproval", m.isApproval());
					obj.put("versionNo", VersionUtil.getVersionStrV(m.getVersion()));
					obj.put("name", m.getName());
					obj.put("createUser", SDK.getORGAPI().getUser(m.getCreateUser()) == null?m.getCreateUser():SDK.getORGAPI().getUser(m.getCreateUser()).getUserName());
					obj.put("createDate",  UtilDate.dateFormat(m.getCreateDate()));
					array.add(obj);
				}
			}
			ro.put("tableData", array);
			return ro.toString();
		}
	}
}
