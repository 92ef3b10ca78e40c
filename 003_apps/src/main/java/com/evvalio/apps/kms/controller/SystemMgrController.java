package com.evvalio.apps.kms.controller;

import com.evvalio.apps.kms.web.SystemMgrWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

/**
 * Each handler builds a new SystemMgrWeb bound to the caller's UserContext and returns its string
 * as is. No state is kept on the controller.
 */
@Controller
public class SystemMgrController {
	
	/**
	 * 系统设置首页	
	 * @param uc 用户上下文
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_system_mgr")
	public  String getKnwlMgrHome(UserContext uc){
		SystemMgrWeb systemMgrWeb=new SystemMgrWeb(uc);
	    return systemMgrWeb.getSystemMgrHome();
	}
	
	/**
	 * 版本号列表
	 * @param uc
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_version_list_json")
	public  String getVersionListJson(UserContext uc){
		SystemMgrWeb systemMgrWeb=new SystemMgrWeb(uc);
	    return systemMgrWeb.getVersionListJson();
	}
	
	
	/**
	 * 热点类型列表
	 * @param uc
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_hotspot_def_list_json")
	public  String getHotspotDefListJson(UserContext uc){
		SystemMgrWeb systemMgrWeb=new SystemMgrWeb(uc);
	    return systemMgrWeb.getHotspotDefListJson();
	}
	
	/** 
	 * 保存系统参数
	 * @param uc 用户上下文
	 * @param maxFileSize 文件最大
	 * @param gridRowPP 快捷显示
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_system_mgr_save_param")
	public  String saveSystemParam(UserContext uc,String maxFileSize,String blackFileList,
			String gridRowPP,String browserPreview){
		SystemMgrWeb systemMgrWeb=new SystemMgrWeb(uc);
	    // All four settings arrive as raw strings. Parsing and any range checks are left to
	    // SystemMgrWeb.saveSystemParam.
	    return systemMgrWeb.saveSystemParam(maxFileSize,blackFileList,gridRowPP,browserPreview);
	}
	
	/**
	 * 获取系统参数
	 * @param uc 用户上下文
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_system_mgr_get_param_json")
	public  String getSystemParam(UserContext uc){
		SystemMgrWeb systemMgrWeb=new SystemMgrWeb(uc);
	    return systemMgrWeb.getSystemParam();
	}
	
	/**
	 * 增加版本
	 * @param uc
	 * @param versionNo
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_system_mgr_add_version")
	public  String addVersion(UserContext uc,String versionNo,String memo){
		SystemMgrWeb systemMgrWeb=new SystemMgrWeb(uc);
	    return systemMgrWeb.addVersion(versionNo,memo);
	}
	
	/**
	 * 增加热点类型
	 * @param uc
	 * @param hotspotName
	 * @param hotspotMetaId
	 * @param memo
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_system_mgr_add_hotspot_def")
	public  String addHotspotDef(UserContext uc,String hotspotName,String hotspotMetaId,String memo){
		SystemMgrWeb systemMgrWeb=new SystemMgrWeb(uc);
	    return systemMgrWeb.addHotspotDef(hotspotName,hotspotMetaId,memo);
	}
	
	/**
	 * 删除版本
	 * @param uc
	 * @param versionNos
	 * @return
	 */
	@Mapping("com.evvalio.apps.kms_knwl_center_delete_version")
	public  String deleteVersions(UserContext uc,String versionNos){
		// versionNos carries every version to delete in one string, and SystemMgrWeb does the
		// splitting.
		SystemMgrWeb systemMgrWeb=new SystemMgrWeb(uc);
	    return systemMgrWeb.deleteVersions(versionNos);
	}
	
    /**
     * 删除热点类型
     * @param uc
     * @param hotspotDefIds
     * @return
     */
	@Mapping("com.evvalio.apps.kms_knwl_center_delete_hotspot_def")
	public  String deleteHotspotDefs(UserContext uc,String hotspotDefIds){
		SystemMgrWeb systemMgrWeb=new SystemMgrWeb(uc);
	    return systemMgrWeb.deleteHotspotDefs(hotspotDefIds);
	}
    
	 /**
     * 删除热点类型前檢查是否可以刪除
     * @param uc
     * @param hotspotDefIds
     * @return
     */
	@Mapping("com.evvalio.apps.kms_knwl_center_delete_hotspot_check")
	public  String deleteHotspotDefsCheck(UserContext uc,String hotspotDefIds){
		// Nothing in this controller runs this check before deleteHotspotDefs. The two are
		// separate requests, so any ordering is up to the caller.
		SystemMgrWeb systemMgrWeb=new SystemMgrWeb(uc);
	    return systemMgrWeb.deleteHotspotDefsCheck(hotspotDefIds);
	}
}
