package com.evvalio.apps.coe.pal.pal.repository.designer.web;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.adapter.CoeDesginerAdapter;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BPMNModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CoeDesignerWeb extends ActionWeb{

	private final UserContext _uc;
	
	protected List<String> getBpmnParams(PALRepositoryModel plModel,String processDefId,Map<String, Object> macroLibraries){
		String uuid = plModel.getId();
		String versionUuid = "";
		String fileName="";
		String wsid = plModel.getWsId();
		String methodId = plModel.getMethodId();
		String appId = "";
		String processDefVersionId = "";
		int processVersion=0;
		String processName = "";
		String processGroupName = "";
		String categoryName = "";
		int versionStatus = 0;
		String isRunning = "";
		String define="";
		ProcessDefinition processModel = null;
		BPMNModel model = CoeDesignerUtil.createBPMNModel(uuid, 0);
		if(!UtilString.isEmpty(processDefId)){
			processModel = (ProcessDefinition)ProcessDefCache.getInstance().getModel(processDefId);
			// A processDefId with no cached definition falls back to the PAL-stored BPMN
			// definition, the same as an empty processDefId; appId and the process fields stay
			// empty.
			if(processModel == null){
				model = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid,0);
				if(model == null){
					define = CoeDesignerUtil.getTemplateOfDefine(uuid);
				}else{
					define = model.getDefinition();
				}
			}else{
				CoeDesginerAdapter coeAdapter = new CoeDesginerAdapter(_uc);
				appId = processModel.getAppId();
				define = coeAdapter.readDefinition(appId,processDefId).toString();
				//获取流程中的形状id和名称
				JSONObject defineObj;
				// Failures while adding shape titles are swallowed, so define keeps the
				// unannotated JSON read from the adapter and the page still renders.
				try {
					defineObj = JSONObject.parseObject(define);
					JSONObject eleObj = defineObj.getJSONObject("elements");
					Iterator<Map.Entry<String, Object>> eleIt = eleObj.entrySet().iterator();
					while (eleIt.hasNext()) {
						Map.Entry<String, Object> entry = eleIt.next();
						JSONObject entryVal = (JSONObject) entry.getValue();
						// Linker elements are skipped so that only shapes get a title from their
						// type name.
						if("linker".equals(entryVal.getString("name")))continue;
						String typeTitleName = PALRepositoryQueryAPIManager.getInstance().shapePropertyType(entryVal.getString("name"));
						  entryVal.put("title", typeTitleName);
					}
					define = JSONObject.toJSONString(defineObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
				processDefVersionId = processModel.getVersionId();
				processVersion = processModel.getVersionNo();
				processName = processModel.getName();
				processGroupName = processModel.getProcessGroupName();
				categoryName = processModel.getCategoryName();
				versionStatus = processModel.getVersionStatus();
				fileName = ShapeUtil.replaceBlank(processName);
				//给模型重新赋值，读取连接线数据
				model.setAppId(processModel.getAppId());
				appId = model.getAppId();
			}
		}else{
			model = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid,0);
			if(model == null){
				define = CoeDesignerUtil.getTemplateOfDefine(uuid);
			}else{
				define = model.getDefinition();
			}
		}
		
		versionUuid = plModel.getVersionId();
		
		if(versionStatus == 1){
			isRunning = "role = \"running\"";
		}
		CoeDesignerShapeAPIManager manager = CoeDesignerShapeAPIManager.getInstance();
		/**
		 * 上部分代码：为了区分不同类型节点的name
		 * 下部分代码：侧面栏代码
		 */
		//主要是为了获取流程图中是否有其他不匹配的形状，并对形状进行排序
		JSONObject object = manager.getBpmnDefinitionAndSort(define, wsid, methodId);
		define = object.getString("define");
		//侧面栏形状排序数组
		@SuppressWarnings("unchecked")
		List<String> sortList = (List<String>) object.get("sort");
		//为了获取形状的名称，以及coeProperties中字段内容
		JSONObject obj = manager.getCoeProcessShapeConfig(define, wsid, methodId,uuid);
		define = obj.getString("define");
		// Only an exactly empty processDefId selects uuid as the chart id; a null processDefId is
		// put as null.
		macroLibraries.put("charId", "".equals(processDefId) ? uuid:processDefId);
		macroLibraries.put("versionUuid", versionUuid);
		macroLibraries.put("ver", 0);
		macroLibraries.put("fileName", ShapeUtil.replaceBlank(fileName));
		// The shown version comes from the cached process definition when one was found, otherwise
		// from the repository model.
		macroLibraries.put("versionNum", processModel == null? VersionUtil.showVer(plModel.getVersion()):VersionUtil.showVer(processModel.getVersionNo()));
		macroLibraries.put("appId", appId);
		macroLibraries.put("processDefId", processDefId);
		macroLibraries.put("processVersion", processVersion);
		macroLibraries.put("processDefVersionId", processDefVersionId);
		macroLibraries.put("processName", processName);
		macroLibraries.put("processGroupName", processGroupName);
		macroLibraries.put("categoryName", categoryName);
		macroLibraries.put("define", define);
		macroLibraries.put("isRunning", isRunning);
		macroLibraries.put("type", "bpmn");
		// Both calls receive the same map and add their keys after the ones put above.
		setCheckoutHashMap(appId,processDefId,macroLibraries);
		getLinker(model,macroLibraries);
		return sortList;
	}
	
	/**
	 * Builds the toolbar HTML (saveUI) and the script tags for the BPMN designer; the branch is
	 * chosen by correlate type first, then marked state, then method id, so a model matching an
	 * earlier test never reaches a later one.
	 */
	protected void getBpmnDesginerUI(PALRepositoryModel plModel,Map<String, Object> macroLibraries,boolean isView,boolean isLock) {
		
		String schemeId= SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "FILTER_SCHEME");
		// A missing property or the literal text "null" both count as no filter scheme, which
		// hides the shape and process property buttons.
		if(schemeId == null || schemeId.equals("null")){
			schemeId = "";
		}
		macroLibraries.put("schemeId", schemeId);
		StringBuffer bpmnJs = new StringBuffer();
		String baseScript="<script type='text/javascript' charset='UTF-8' src='../apps/com.evvalio.apps.coe.pal/lib/designer/extend/js/$js$'></script>\t\n";
		String saveUI="";
		String isSysAutoSave = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "SYS_AUTOSAVE");
		bpmnJs.append(baseScript.replace("$js$", "designer.extend.events.js"));
		// Every BPM related button below is shown only under the developer-service quota.
		boolean flag = Quota.isDeveloperService();
		if(CoeProcessLevelUtil.queryCorrelateType(plModel.getId())==1){//驾驶舱流程
			bpmnJs.append(baseScript.replace("$js$", "bpmn.designer.extend.core.js"));
			if(!plModel.isApproval() && !plModel.isPublish() && !plModel.isStop() && !isView){
				saveUI=saveUI+"<div id=\"bar_save\" class=\"toolbar_button\" awsui-qtip=\"保存\"><div class=\"ico_aws save\"></div></div>";
			}
			if(flag){
				// The correlate cache entry is read twice and is expected to exist for this id;
				// when the ext1 value is "show", correlate type is not 1, or the manage check
				// fails, the page offers cancelling BPM run instead.
				if(CoeProcessLevelUtil.isPalManage() && !"show".equals(((CoeProcessLevelCorrelateModel)CoeProcessLevelCorrelateCache.getCache().get(plModel.getId())).getExt1()) && ((CoeProcessLevelCorrelateModel)CoeProcessLevelCorrelateCache.getCache().get(plModel.getId())).getCorrelateType()==1){
					if(CoeProcessLevelUtil.showBpmRunButton(plModel)){
						saveUI=saveUI+ "<div id=\"bar_mark\" class=\"toolbar_button\" awsui-qtip=\"在BPM运行\"><div class=\"ico_aws plug\"></div></div>";
					}
				}else{//已经在BPM运行
					saveUI=saveUI+ "<div id=\"bar_rmark\" class=\"toolbar_button\" awsui-qtip=\"取消在BPM运行\"><div class=\"ico_aws lightning\"></div></div>";
					if(UtilString.isNotEmpty(schemeId)){
						saveUI = saveUI + "<div id=\"toolbar-shape-attr\" class=\"toolbar_button\" awsui-qtip=\"形状属性\"><div class=\"ico_aws node_properties\"></div></div>";
						saveUI = saveUI + "<div id=\"toolbar-global-prop\" class=\"toolbar_button\" awsui-qtip=\"流程属性\"><div class=\"ico_aws proces_properties\"></div></div>";
					}
				}
			}
		}else if(CoeProcessLevelUtil.hasMarked(plModel.getId()) ){//已经在BPM运行
			// Only the exact value "0" keeps the save button; any other value, including a missing
			// property, takes the auto-save path.
			if(isSysAutoSave.equals("0")){
				if(!plModel.isApproval() && !plModel.isPublish() && !plModel.isStop() && !isView){
					saveUI=saveUI+"<div id=\"bar_save\" class=\"toolbar_button\" awsui-qtip=\"保存\"><div class=\"ico_aws save\"></div></div>";
				}
				if(flag){
					saveUI=saveUI + "<div id=\"bar_rmark\" class=\"toolbar_button\" awsui-qtip=\"取消在BPM运行\"><div class=\"ico_aws lightning\"></div></div>"; 
				}
			}else{
				if(flag){
					// Plain assignment here, not append, so this branch shows only the cancel
					// button.
					saveUI="<div id=\"bar_rmark\" class=\"toolbar_button\" awsui-qtip=\"取消在BPM运行\"><div class=\"ico_aws lightning\"></div></div>"; 
				}
			}
		}else if(CoeProcessLevelUtil.queryCorrelateType(plModel.getId())==0){//BPM流程图
			bpmnJs.append(baseScript.replace("$js$", "bpmn.designer.extend.core.js"));
			if(!plModel.isApproval() && !plModel.isPublish() && !plModel.isStop() && !isView){
				saveUI=saveUI+"<div id=\"bar_save\" class=\"toolbar_button\" awsui-qtip=\"保存\"><div class=\"ico_aws save\"></div></div>";
			}
			if(flag){
				saveUI=saveUI+"<div id=\"bar_cancel_aws_correlate\" class=\"toolbar_button\" awsui-qtip=\"取消关联\"><div class=\"ico_aws incorrelate\"></div></div>";
				if(UtilString.isNotEmpty(schemeId)){
					saveUI = saveUI + "<div id=\"toolbar-shape-attr\" class=\"toolbar_button\" awsui-qtip=\"形状属性\"><div class=\"ico_aws node_properties\"></div></div>";
					saveUI = saveUI + "<div id=\"toolbar-global-prop\" class=\"toolbar_button\" awsui-qtip=\"流程属性\"><div class=\"ico_aws proces_properties\"></div></div>";
				}
			}
		}else if(plModel.getMethodId().equals("process.bpmn2")){//BPM的流程图
			if(isSysAutoSave.equals("0")){
				if(!plModel.isApproval() && !plModel.isPublish() && !plModel.isStop() && !isView){
					saveUI=saveUI+"<div id=\"bar_save\" class=\"toolbar_button\" awsui-qtip=\"保存\"><div class=\"ico_aws save\"></div></div>";
					if(flag && CoeProcessLevelUtil.showBpmRunButton(plModel)){
						saveUI += "<div id=\"bar_check_aws\" class=\"toolbar_button\" awsui-qtip=\"校验流程图\"><div class=\"ico_check_aws\"></div></div>";
						saveUI += "<div id=\"bar_mark\" class=\"toolbar_button\" awsui-qtip=\"在BPM运行\"><div class=\"ico_aws plug\"></div></div>";
					}
				}else{
					// When saving is not allowed the run button is still offered, but not while
					// the file is locked.
					if(flag && CoeProcessLevelUtil.showBpmRunButton(plModel) && !isLock){
						saveUI += "<div id=\"bar_mark\" class=\"toolbar_button\" awsui-qtip=\"在BPM运行\"><div class=\"ico_aws plug\"></div></div>";
					}
				}
			}else{
				if(flag){
					saveUI += "<div id=\"bar_check_aws\" class=\"toolbar_button\" awsui-qtip=\"校验流程图\"><div class=\"ico_check_aws\"></div></div>";
				}
			}
		}
		String lockUser = plModel.getLockUser();
		// Exactly one lock control is added: unlock for the lock holder, lock for everyone else,
		// and neither for published, view-only or stopped models.
		if(_uc.getUID().equals(lockUser)){//锁定人是当前用户
			if(plModel.isPublish()){
				
				//若已经发布则不显示解锁按钮
			}else{
				if(isView){
					
					//绑定流程发起时\"流程监控\"页面,不显示解锁图标
				}else if(plModel.isStop()){
					
					//若流程点击了取消发布,不显示解锁图标
				}else{
					saveUI += "<div id=\"bar_unlock_process\" name='unlockpro' onclick=\"BpmnUI.lockOrLuckFun('unlockpro');return false;\" class=\"toolbar_button lockorunlock\" awsui-qtip=\"解锁文件\"><div class=\"ico_aws unlock\"></div></div>";	
				}
			}
		}else{
			if(plModel.isPublish()){
				
				//若已经发布则不显示锁定按钮
			}else{
				if(isView){
					
					//绑定流程发起时\"流程监控\"页面,不显示锁定图标
				}else if(plModel.isStop()){
					
					//若流程点击了取消发布,不显示锁定图标 
				}else{
					saveUI += "<div id=\"bar_lock_process\" class=\"toolbar_button lockorunlock\" onclick=\"BpmnUI.lockOrLuckFun('lockpro');return false;\" name='lockpro' awsui-qtip=\"锁定文件\"><div class=\"ico_aws locked\"></div></div>";					
				}
			}
		}
		// These scripts are appended after the branch-specific core script, so they load after it
		// on the page.
		bpmnJs.append(baseScript.replace("$js$", "bpmn.designer.extend.events.js"));//流程图事件入口
		bpmnJs.append(baseScript.replace("$js$", "bpmn.designer.ui.js"));//流程图ui入口
		bpmnJs.append(baseScript.replace("$js$", "bpmn.designer.biz.js"));// 流程图基本参数
		macroLibraries.put("saveUI", saveUI);
		macroLibraries.put("dock_btn_validate", "");
		macroLibraries.put("js", bpmnJs.toString());
		
	}
	
	/**
	 * 当isLock为true时，保存按钮不显示，
	 * 该参数在页面刷新第一次载入后传递，刷新第二及以上次数，则为undefined，当用作锁时，可限制保存操作，当为未锁时，该变量为非法变量，不做处理。
	 * @param plModel
	 * @param macroLibraries
	 * @param isLock
	 * @param isView
	 */
	protected void getCoeDesginerUI(PALRepositoryModel plModel,Map<String, Object> macroLibraries,boolean isLock,boolean isView){
		String saveUI="";
		// Approved, published, stopped or view-only models get an empty toolbar.
		if(!plModel.isApproval() && !plModel.isPublish() && !plModel.isStop() && !isView){
			
			saveUI = "<div id=\"bar_save\" class=\"toolbar_button\" awsui-qtip=\"保存\"><div class=\"ico_aws save\"></div></div>";
			String isSysAutoSave = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "SYS_AUTOSAVE");
			// With auto-save set to "1" the save button is dropped but the lock or unlock control
			// is still added.
			if(isSysAutoSave.equals("1")){
				saveUI ="";
			}
			String lockUser = plModel.getLockUser();
			if(_uc.getUID().equals(lockUser)){//锁定人是当前用户
				saveUI += "<div id=\"bar_unlock_process\" name='unlockpro' onclick=\"CommonLock.lockOrLuckFun('unlockpro');return false;\" class=\"toolbar_button lockorunlock\" awsui-qtip=\"解锁文件\"><div class=\"ico_aws unlock\"></div></div>";
			}else{
				saveUI += "<div id=\"bar_lock_process\" class=\"toolbar_button lockorunlock\" onclick=\"CommonLock.lockOrLuckFun('lockpro');return false;\" name='lockpro' awsui-qtip=\"锁定文件\"><div class=\"ico_aws locked\"></div></div>";
			}
			// Runs last and clears everything, including the lock controls added just above.
			if(isLock){//当未锁去操作是，即使保存和解锁按钮均为显示，但是也无法对流程操作，即流程属于锁定状态
				saveUI="";
			}
		}
		macroLibraries.put("saveUI", saveUI);
		// Empty processDefId and appId mark this page as a plain model rather than a BPMN process.
		macroLibraries.put("type", "default");
		macroLibraries.put("dock_btn_validate", "");
		macroLibraries.put("processDefId", "");
		macroLibraries.put("appId", "");
	}
	
	//为了生成新的timestamp，所以把属性值放到画布上
	protected void putCoeProterties(BaseModel model){

		JSONObject defineJson = JSONObject.parseObject(model.getDefinition());
		JSONObject coeProps = defineJson.containsKey("coeProperties") ? defineJson.getJSONObject("coeProperties") : null;
		//为了把签入签出后的版本号和时间戳添加到definition中
		if(coeProps != null && coeProps.getBoolean("update")){
			//把值重新赋值给definition
			coeProps.put("uuid", model.getUUID());
			coeProps.put("versionUuid", model.getVersionUuid());
			coeProps.put("ver", model.getVer());
			coeProps.put("fileName", ShapeUtil.replaceBlank(model.getFileName()));
			coeProps.put("update", false);
			// The definition is rewritten only inside this branch; otherwise the model keeps its
			// original string.
			model.setDefinition(defineJson.toString());
		}
		
		
	}
	
	/**
	 * 输出模板页面
	 * @return
	 */
	public String getDesignerTemplateHtml(String uuid){
		// The template gets only the uuid and the current session id.
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		macroLibraries.put("uuid", uuid);
		macroLibraries.put("sid", _uc.getSessionId());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.repository.designer.template.htm",macroLibraries);
	}
	
}
