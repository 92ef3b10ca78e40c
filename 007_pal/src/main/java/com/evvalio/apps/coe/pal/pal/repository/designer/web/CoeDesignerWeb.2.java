package com.evvalio.apps.coe.pal.pal.repository.designer.web;

import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodLinkerModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.method.util.PALMethodUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.modeler.designer.DesignerFileUtil;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.bpmn.modeler.io.helper.BPMNFile;
import com.evvalio.bpms.bpmn.modeler.io.in.BpmnToJson;
import com.evvalio.bpms.bpmn.modeler.model.Definitions;
import com.evvalio.bpms.bpmn.modeler.util.BPMNErrorUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.exception.BPMNDefException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class CoeDesignerWeb extends ActionWeb {
    private final UserContext _uc;
	
	/**
	 * Collects non-blank "desc" texts from the METHOD_OBJECT_DESC property under keys
	 * "methodId-shapeName", e.g. method "m1" and shape "task" give "m1-task"; entries without desc
	 * or with only whitespace are left out.
	 */
	private void getMethodObjectDesc(Map<String, Object> macroLibraries) {
		JSONObject result = new JSONObject();
		
		JSONObject methodObjectDesc = SDK.getAppAPI().getPropertyJSONObjectValue("com.evvalio.apps.coe.pal", "METHOD_OBJECT_DESC", new JSONObject());
		for (String methodId : methodObjectDesc.keySet()) {
			// Each top-level value of the property must be a JSON object whose values are JSON
			// objects too, otherwise getJSONObject fails here.
			for (String shapeName : methodObjectDesc.getJSONObject(methodId).keySet()) {
				JSONObject shapeObj = methodObjectDesc.getJSONObject(methodId).getJSONObject(shapeName);
				if (shapeObj.containsKey("desc")) {
					String desc = shapeObj.getString("desc");
					if (desc != null && !"".equals(desc.trim())) {
						result.put(methodId + '-' + shapeName, desc);
					}
				}
			}
		}
		
		macroLibraries.put("methodObjectDesc", result);
	}
	
	private void getHelptoolExtUrl(Map<String, Object> macroLibraries) {
		JSONArray propVal = SDK.getAppAPI().getPropertyJSONArrayValue("com.evvalio.apps.coe.pal", "CUSTOM_HELP_TOOL_EXT_MENU_URL");
		macroLibraries.put("customHelpToolExtMenuUrl", propVal);
	}
	
	/**
	 * Both placeholders are always set, as empty strings unless the entry is a process and the
	 * processlink app is both installed and active, so the template never sees them missing.
	 */
	public void getPalProcessLinkTag(PALRepositoryModel plModel, Map<String, Object> macroLibraries) {
		String processlinkAppId = "com.evvalio.apps.coe.pal.processlink";
		String processlink_ete_js = "";
		String processlink_ete_analysis = "";
		if ("process".equals(plModel.getMethodCategory())) {
			if (SDK.getAppAPI().isInstalled(processlinkAppId) && SDK.getAppAPI().isActive(processlinkAppId)) {
				//安装了pal-processlink应用
				processlink_ete_js = "<script type='text/javascript' charset='UTF-8' src='../apps/com.evvalio.apps.coe.pal.processlink/js/designer.processlink.ete.js'></script>";
				processlink_ete_js += "<link href='../apps/com.evvalio.apps.coe.pal.processlink/css/designer.processlink.ete.css' type='text/css' rel='stylesheet' />";
				processlink_ete_js += "<link href=\"../commons/js/jquery/scripts/ui/slider/css/green/green.css\" type='text/css' rel='stylesheet' />";
				processlink_ete_js += "<script src=\"../commons/js/jquery/scripts/ui/slider/js/range.js\"></script>";
				processlink_ete_js += "<script src=\"../commons/js/jquery/scripts/ui/slider/js/timer.js\"></script>";
				processlink_ete_js += "<script src=\"../commons/js/jquery/scripts/ui/slider/js/slider.js\"></script>";
				processlink_ete_analysis = 
						"<div id=\"dock_btn_eteanalysis\" class=\"toolbar_button\"  onclick=\"var f = $('#eteCascadeAnalysisForm');f.find(':input[name=uuid]').val(ruuid);f.submit();\">" + 
						"<div class=\"ico\" awsui-qtip=\"串联分析\"><i class=\"awsui-iconfont\" style=\"font-size:20px; color:black;\">&#xec57;</i></div>" + 
						"</div>";
			}
		}
		macroLibraries.put("processlink_ete_js", processlink_ete_js);
		macroLibraries.put("processlink_ete_analysis", processlink_ete_analysis);
	}
	
	
	/**
	 * The three placeholders are always set, with empty markup and false unless the entry is a
	 * process and the batch app is installed and active.
	 */
	public void getPalBatchTag(PALRepositoryModel plModel, Map<String, Object> macroLibraries) {
		String batchDlg = "";
		String batchJs = "";
		boolean installBatch = false;
		String appId = "com.evvalio.apps.coe.pal.batch";
		
		if ("process".equals(plModel.getMethodCategory())) {
			if (SDK.getAppAPI().isInstalled(appId) && SDK.getAppAPI().isActive(appId)) {
				//安装了pal-batch应用
				batchDlg = HtmlPageTemplate.merge(appId, "batch.dialog.htm", null);
				
				Map<String, Object> jsMap = new HashMap<String, Object>();
				jsMap.put("appId", appId);
				batchJs = HtmlPageTemplate.merge(appId, "batch.link.htm", jsMap);
				
				installBatch = true;
			}
		}
		macroLibraries.put("batch-dlg", batchDlg);
		macroLibraries.put("batch-js", batchJs);
		macroLibraries.put("installBatch", installBatch);
	}
	
	/**
	 * Always returns an empty string; the output is the btnShapeStyle and liStr entries it puts
	 * into macroLibraries, with the button hidden when the method has no import.
	 */
	protected String getMoreSharpe(String methodId, String uuid, Map<String, Object> macroLibraries) {
		StringBuffer div = new StringBuffer();
		
		if (!PALMethodUtil.haveImport(methodId)) {
			macroLibraries.put("btnShapeStyle", "display:none;");
		} else {
			macroLibraries.put("btnShapeStyle", "");
		}
		macroLibraries.put("liStr", PALMethodUtil.getShapeDialog(methodId, PALMethodUtil.getCustom(methodId, uuid)));
		return div.toString();
	}
	
	/**
	 * Builds the print page for one repository entry; an unknown id returns an error page instead
	 * of the template.
	 */
	public String toPalRepositoryPrint(String id) {
		PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
		if (plModel == null) {
			return SDK.getPortalAPI().getMessagePageOfError("流程未定义", "id："+id);
		}
		boolean isCorrelateBpms = PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(id, true);
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		
		String appId = "";
		String diagram = "../apps/com.evvalio.apps.coe.pal/img/method/default.png";
		String heightStyle = "";
		String palTitle = "";
		String version = "";
		String processDefId = "";
		String p = plModel.getFilePath();
		// A repository linked to a BPMS process takes its picture from the BPMN engine and ignores
		// filePath; only unlinked entries with a non-empty path read the stored PNG.
		if (isCorrelateBpms) {
			processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(id, true);
			// The process definition id from the query is looked up in the cache directly, so the
			// cache must hold a definition for it.
			appId = ProcessDefCache.getInstance().get(processDefId).getAppId();
			diagram = "data:image/png;base64,"+(BPMNIO.getBPMNImage(appId, processDefId));
		} else if (p != null && !"".equals(p)) {
			// checkImage runs before the existence test so the PNG at filePath/id.png can be
			// produced first; the diagram stays the default picture if the file is still absent
			// afterwards.
			PALRepositoryQueryAPIManager.getInstance().checkImage(plModel.getId(), true, false);
			UtilFile utilFile = new UtilFile(p +"/"+plModel.getId()+".png");
			if (utilFile.exists()) {
				try {
					BufferedImage sourceImg = ImageIO.read(utilFile);
					if (sourceImg != null) {
						int height = sourceImg.getHeight();
						// Only heights strictly between 600 and 1000 are capped to 600px; an image
						// of 600 or less, or 1000 or more, keeps its natural height (e.g. 800 is
						// capped, 1200 is not).
						if (height > 600 && height < 1000) {
							heightStyle = "height: 600px;";
						}
					} else {
						heightStyle = "height: 600px;";
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The file is still embedded even when reading its dimensions failed, because the
				// IOException above is only printed.
				byte[] base64Bytes = Base64.encode(utilFile.readBytes());
				diagram = "data:image/png;base64," + new String(base64Bytes, StandardCharsets.UTF_8);
			}
		}
		palTitle = plModel.getName();
		version = "V"+plModel.getVersion();
		
		macroLibraries.put("diagram", diagram);
		macroLibraries.put("heightStyle", heightStyle);
		macroLibraries.put("palTitle", palTitle);
		macroLibraries.put("version", version);
		macroLibraries.put("sid", _uc.getSessionId());
		
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.repository.designer.print.html", macroLibraries);
	}
	
	/**
	 * An empty processDefId skips parsing, so data stays "" and JSONObject.parseObject returns
	 * null for it; define.toString() then throws, so callers must pass a non-empty id.
	 */
	protected String getDefineOfAws(String appId, String processDefId,int verNo){
		String data = "";
		if (processDefId.length() > 0) {
			BPMNFile bpmnFile = BPMNFile.getInstance(appId, processDefId);
			Definitions definitions = null;
			try {
				definitions = bpmnFile.parseBPMN(null,verNo);
			} catch (BPMNDefException e) {
				return BPMNErrorUtil.getErrorJSON(e);
			} catch (Exception e) {
				return BPMNErrorUtil.getErrorJSON(e);
			}
			data = new BpmnToJson().getJsonString(definitions);
		}
		JSONObject define  = JSONObject.parseObject(data);
		return define.toString();
	}
		
	/**
	 * Flattens the linker rules of every method model of every method into one JSON array; the
	 * model argument is not read.
	 */
	protected void getLinker(BaseModel model, Map<String, Object> macroLibraries) {
		List<String> methodList = PALMethodCache.getPALMethodList();
		List<Map<String, Object>> list = new ArrayList<>();
		for (String methodTemp : methodList) {
			List<PALMethodModel> methodIdList = PALMethodCache.getPALMethodModelListByMethod(methodTemp);
			for (PALMethodModel methodObj : methodIdList) {
				List<PALMethodLinkerModel> linker = methodObj.getLinker();
				for(PALMethodLinkerModel method : linker){
					Map<String,Object> m = new HashMap<>();
					m.put("methodId", method.getMethodId());
					m.put("conceptCode", method.getConceptCode());
					m.put("fromShapeId", method.getFromShapeId());
					m.put("toShapeId", method.getToShapeId());
					m.put("outcomingName", method.getOutcomingName());
					m.put("incomingName", method.getIncomingName());
					
					list.add(m);
				}
			}
		}
		
		// The list is serialized and parsed again so the template receives a JSONArray rather than
		// a Java list of maps.
		JSONArray linkerRelationshipJsonArray = JSONArray.parseArray(JSON.toJSONString(list));
		macroLibraries.put("linkerRelationship", linkerRelationshipJsonArray);
	}
	
	/**
	 * Maps server-side names to the shape type strings used in the designer; two boundary
	 * compensation keys both map to the same type.
	 */
	protected void getDesginerDefaultParams(Map<String, Object> macroLibraries){
		macroLibraries.put("BPMN_TYPE_START_EVENT","startEvent");
		macroLibraries.put("AWS_ELEMENT_START_EVENT_MESSAGE_EVENT_DEFINITION","messageStartEvent");
		macroLibraries.put("AWS_ELEMENT_START_EVENT_TIMER_EVENT_DEFINITION","timerStartEvent");
		macroLibraries.put("AWS_ELEMENT_START_EVENT_SIGNAL_EVENT_DEFINITION","signalStartEvent");
		macroLibraries.put("BPMN_TYPE_END_EVENT","endEvent");
		macroLibraries.put("AWS_ELEMENT_END_EVENT_TERMINATE_EVENT_DEFINITION","terminateEndEvent");
		macroLibraries.put("AWS_ELEMENT_END_EVENT_MESSAGE_EVENT_DEFINITION","messageEndEvent");
		macroLibraries.put("AWS_ELEMENT_END_EVENT_SIGNAL_EVENT_DEFINITION","signalEndEvent");
		macroLibraries.put("AWS_ELEMENT_END_EVENT_ERROR_EVENT_DEFINITION","errorEndEvent");
		macroLibraries.put("BPMN_TYPE_SEQUENCE_FLOW","linker");
		macroLibraries.put("BPMN_TYPE_TASK","task");
		macroLibraries.put("BPMN_TYPE_USER_TASK","userTask");
		macroLibraries.put("BPMN_TYPE_SERVICE_TASK","serviceTask");
		macroLibraries.put("BPMN_TYPE_SCRIPT_TASK","scriptTask");
		macroLibraries.put("BPMN_TYPE_MANUAL_TASK","manualTask");
		macroLibraries.put("BPMN_TYPE_BUSINESSRULE_TASK","businessRuleTask");
		macroLibraries.put("BPMN_TYPE_SEND_TASK","sendTask");
		macroLibraries.put("BPMN_TYPE_RECEIVE_TASK","receiveTask");
		macroLibraries.put("BPMN_TYPE_GATEWAY","gateway");
		macroLibraries.put("BPMN_TYPE_EVENTBASED_GATEWAY","eventBasedGateway");
		macroLibraries.put("BPMN_TYPE_COMPLEX_GATEWAY","complexGateway");
		macroLibraries.put("BPMN_TYPE_INTERMEDIATE_CATCH_EVENT","intermediateCatchEvent");
		macroLibraries.put("AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_TIMER_EVENT_DEFINITION","timerIntermediateCatchEvent");
		macroLibraries.put("AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_MESSAGE_EVENT_DEFINITION","messageIntermediateCatchEvent");
		macroLibraries.put("AWS_ELEMENT_INTERMEDIATE_CATCH_EVENT_SIGNAL_EVENT_DEFINITION","signalIntermediateCatchEvent");		
		macroLibraries.put("BPMN_TYPE_INTERMEDIATE_THROW_EVENT","intermediateThrowingEvent");
		macroLibraries.put("AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_MESSAGE_EVENT_DEFINITION","messageIntermediateThrowingEvent");
		macroLibraries.put("AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_SIGNAL_EVENT_DEFINITION","signalIntermediateThrowingEvent");
		macroLibraries.put("BPMN_TYPE_BOUNDARY_EVENT","boundaryInterrputingEvent");
		macroLibraries.put("AWS_ELEMENT_BOUNDARY_EVENT_COMPENSATION_EVENT_DEFINITION","compensateBoundaryInterrputingEvent");
		macroLibraries.put("AWS_ELEMENT_BOUNDARY_EVENT_ERROR_EVENT_DEFINITION","errorBoundaryInterrputingEvent");
		macroLibraries.put("AWS_ELEMENT_BOUNDARY_EVENT_MESSAGE_EVENT_DEFINITION","messageBoundaryInterrputingEvent");
		macroLibraries.put("BPMN_TYPE_PARALLEL_GATEWAY","parallelGateway");
		macroLibraries.put("BPMN_TYPE_INCLUSIVE_GATEWAY","inclusiveGateway");
		macroLibraries.put("BPMN_TYPE_EXCLUSIVE_GATEWAY","exclusiveGateway");
		macroLibraries.put("BPMN_TYPE_CALL_ACTIVITY_CALLING_PROCESS","callActivityCallingProcess");
		macroLibraries.put("BPMN_TYPE_SUB_PROCESS","subProcess");
		macroLibraries.put("BPMN_TYPE_TEXT_ANNOTATION","textAnnotation");
		macroLibraries.put("BPMN_TYPE_HORIZONTAL_POOL","horizontalPool");
		macroLibraries.put("BPMN_TYPE_VERTICAL_POOL","verticalPool");
		macroLibraries.put("BPMN_TYPE_HORIZONTAL_LANE","horizontalLane");
		macroLibraries.put("BPMN_TYPE_VERTICAL_LANE","verticalLane");
		
		macroLibraries.put("AWS_ELEMENT_BOUNDARY_EVENT_SIGNAL_EVENT_DEFINITION", "signalBoundaryInterrputingEvent");
		macroLibraries.put("AWS_ELEMENT_BOUNDARY_EVENT_TIMER_EVENT_DEFINITION", "timerBoundaryInterrputingEvent");
		macroLibraries.put("AWS_ELEMENT_BOUNDARY_EVENT_COMPENSATE_EVENT_DEFINITION", "compensateBoundaryInterrputingEvent");
		macroLibraries.put("AWS_ELEMENT_END_EVENT_COMPENSATE_EVENT_DEFINITION", "compensateEndEvent");
		macroLibraries.put("AWS_ELEMENT_INTERMEDIATE_THROW_EVENT_COMPENSATE_EVENT_DEFINITION", "compensateIntermediateThrowingEvent");
		
	}
	/**
	 * Returns the shape sort order and fills the template with the definition of version 0,
	 * creating an empty model when none is stored.
	 */
	protected List<String> getCoeParams(PALRepositoryModel plModel, Map<String, Object> macroLibraries) {
		String uuid = plModel.getId();
		String versionUuid = plModel.getVersionId();
		String fileName = ShapeUtil.replaceBlank(plModel.getName());
		String wsid = plModel.getWsId();
		String methodId = plModel.getMethodId();
		BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
		if (model == null) {
			model = CoeDesignerUtil.createModel(uuid, 0);
		}
		//模板使用的控件
		CoeDesignerShapeAPIManager manager = CoeDesignerShapeAPIManager.getInstance();
		String define = model.getDefinition();
		// The definition is sorted first and the shape config is then applied to that sorted
		// result, so the two calls must keep this order.
		JSONObject object = manager.getCoeDefinitionAndSort(define, wsid, methodId);
		model.setDefinition(object.getString("define"));
		@SuppressWarnings("unchecked")
		List<String> sortList = (List<String>)object.get("sort");
		JSONObject obj = manager.getCoeProcessShapeConfig(model.getDefinition(), wsid, methodId, uuid);
		model.setDefinition(obj.getString("define"));
		model.setFileName(fileName);
		this.putCoeProterties(model);
		macroLibraries.put("charId", uuid);
		macroLibraries.put("versionUuid", versionUuid);
		macroLibraries.put("ver", 0);
		macroLibraries.put("fileName", fileName);
		macroLibraries.put("versionNum", VersionUtil.showVer(plModel.getVersion()));
		// Process-related entries are set to empty strings, which the template receives for a
		// plain repository model.
		macroLibraries.put("appId", "");
		macroLibraries.put("processDefId", "");
		macroLibraries.put("processVersion", "");
		macroLibraries.put("processDefVersionId", "");
		macroLibraries.put("processName", "");
		macroLibraries.put("processGroupName", "");
		macroLibraries.put("categoryName", "");
		macroLibraries.put("define", model.getDefinition());
		macroLibraries.put("isRunning", "");
		macroLibraries.put("type", "default");
		
		this.getLinker(model, macroLibraries);
		return sortList;
	}
	
	/**
	 * An empty processDefId leaves every checkout entry unset, so the template must cope with
	 * their absence.
	 */
	private void setCheckoutHashMap(String appId, String processDefId, Map<String, Object> macroLibraries) {
		if ("".equals(processDefId)) {
			return;
		}
		macroLibraries.put("checkoutstate", "CHECKOUT");
		// The checkout user is looked up twice, once for the id and once for the display name.
		macroLibraries.put("checkoutuser", DesignerFileUtil.getCheckOutUser(appId, processDefId));
		macroLibraries.put("checkoutusername", CoeDesignerWeb.getUserName(DesignerFileUtil.getCheckOutUser(appId, processDefId)));
		macroLibraries.put("checkouttime", UtilDate.getAliasDatetime(DesignerFileUtil.getCheckOutTime(appId, processDefId)));
		macroLibraries.put("checkoutip", DesignerFileUtil.getCheckOutIP(appId, processDefId));
		
		macroLibraries.put("user", getContext().getUID());
		UserModel model = UserCache.getModel(getContext().getUID());
		// UserCache must hold a model for the current user, since its name is read without a null
		// check.
		macroLibraries.put("currentUserName", model.getUserName());
	}
	
}
