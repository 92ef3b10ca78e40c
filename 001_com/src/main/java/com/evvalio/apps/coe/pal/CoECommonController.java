/*
 * Maps CoE PAL web commands to handlers for login, the portal pages, user and role administration,
 * the organization module, the first-run wizard, platform patches, Excel export and navigation
 * data. Most handlers build a web helper from the caller's UserContext and return its string
 * unchanged. Login runs its gates in order: app active, license quota, per-user CoE access, then
 * identity. The wizard start command runs installation on a background thread that fills
 * InitUtil's queues, and the info queries drain those queues on each poll. The InitStep property
 * records how far the wizard has got.
 */
package com.evvalio.apps.coe.pal;

import com.evvalio.apps.coe.pal.install.CoeSuitInstall;
import com.evvalio.apps.coe.pal.install.util.InitUtil;
import com.evvalio.apps.coe.pal.install.web.CoEInitWeb;
import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.portal.web.CoEPortalSkins;
import com.evvalio.apps.coe.pal.portal.web.NavigationWeb;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.apps.coe.pal.team.user.web.UserWeb;
import com.evvalio.apps.coe.pal.util.Table2Excel;
import com.evvalio.bpms.commons.cluster.loadbalancer.ClusterAPI;
import com.evvalio.bpms.commons.cluster.loadbalancer.listener.NodeListener;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.login.BPMClientPortalController;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.SystemController;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.org.web.CompanyWeb;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSQuotaException;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

@Controller
public class CoECommonController {
	
	
	@Mapping("com.evvalio.apps.coe.pal_user_login_from_other")
	public String loginCoeFromOther(UserContext me) {
		// Registers a new session for the already-authenticated caller with scope "C" and the
		// caller's uid, IP, language and device type. Only the new session id goes back to the
		// client.
		SessionModel sessionModel = new SessionImpl().registerSession("C", me.getUID(), me.getClientIP(),
				me.getLanguage(), me.getDeviceType(), true, null);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("sid", sessionModel.getSessionId());
		return ro.toString();
	}
	
	@Mapping("com.evvalio.apps.coe.pal_user_login")
	public String loginCoE(String userid, String pwd, String clientIp, String lang, RequestParams request) {
		// The app-active check comes first, so a paused app rejects logins with an exception
		// before any credential or license work.
		if (!SDK.getAppAPI().isActive("com.evvalio.apps.coe.pal")) {
			String msg = "该应用已暂停，登录被拒绝";
			throw new AWSForbiddenException(msg);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, String> webReq = request.asMap();

		// Defaults the password encoding to RSA when the client gave none; the loop below then
		// copies pwdEncode into params for validateIdentity.
		if (!webReq.containsKey("pwdEncode")) {
			webReq.put("pwdEncode", "RSA");
		}
		// Copies every other request parameter into params, skipping userid, pwd, sid, lang,
		// deviceType and cmd (matched case-insensitively). Userid, pwd and lang already travel as
		// separate arguments, while extra fields such as pwdEncode pass through.
		for (String key : webReq.keySet()) {
			if (!(key.equalsIgnoreCase("userid") || key.equalsIgnoreCase("pwd") || key.equalsIgnoreCase("sid")
					|| key.equalsIgnoreCase("lang") || key.equalsIgnoreCase("deviceType") || key.equalsIgnoreCase("cmd"))) {
				params.put(key, webReq.get(key));
			}
		}
		// Without CoE license quota, the attempt is audited at ERROR level and a quota exception
		// is thrown.
		if (!Quota.isCoE()) {
			SDK.getLogAPI().auditClient("COE登录", userid, "Login", "", "许可未授权该功能", clientIp, Level.ERROR);
			throw new AWSQuotaException("许可未授权该功能");
		}
		//判断用户是否拥有登录coe的权限
		UserWeb userWeb = new UserWeb();
		// A user without CoE access gets an error response rather than an exception, after an
		// ERROR audit entry, and identity is never validated for them.
		boolean isAccessCOE = userWeb.validateIsAccessCOE(userid);
		if (!isAccessCOE) {
			ResponseObject ro = ResponseObject.newErrResponse("未授权的登录请求，访问被拒绝");
			SDK.getLogAPI().auditClient("COE登录", userid, "Login", "", "未授权的登录请求，访问被拒绝", clientIp, Level.ERROR);
			return ro.toString();
		}
		
		// 校验身份
		ResponseObject ro = BPMClientPortalController.getInstance().validateIdentity("C", userid, pwd, lang, clientIp, "pc", false,
				params);
		// On failure the result is rebuilt as a fresh error response carrying only the message, so
		// other fields of validateIdentity's response are dropped. On success that response is
		// returned as-is.
		ResponseObject r= ResponseObject.newOkResponse();
		if(!ro.isOk()){
			r.err(ro.getMsg());
			ro = r;
		}
		return ro.toString();
	}
	
	// ★人员登录后的系统Portal入口
	@Mapping("com.evvalio.apps.coe.pal_user_home_page")
	public String homeCoE(UserContext user, String bip, RequestParams request,String mainType) {
		CoEPortalSkins skins = new CoEPortalSkins();
		try {
			// Any exception while building the Vue home page becomes an error page showing the
			// exception message instead of propagating.
			return skins.getVueHomePage(user,mainType);
		} catch (Exception e) {
			return AlertWindow.getErrorMessagePage("发生错误", e.getMessage());
		}
	}

	/**
	 * 客户端登出页面
	 * 
	 * @param me
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal_user_logout")
	public String logoutClient(UserContext me) {
		return new CoEPortalSkins().getLogoutPage(me);
	}
	
	/**
	 * 业务方法
	 * 查询所有用户的coepal应用的角色数据：包括：系统管理员、架构师/企业架构管理员、流程管理员、普通成员
	 * @param me
	 * @return
	 */
	@SuppressWarnings({ "unused" })
	@Mapping("com.evvalio.apps.coe.pal_user_data_query")
	public String queryCoePalUserData(UserContext me) {
		UserWeb web=new UserWeb(me);
		return web.queryCoePalUserData();
	}
	
	/**
	 * 业务方法
	 * 更改coepal应用中的用户的角色
	 * @param me
	 * @param userIds 被操作的用户ids
	 * @return
	 */
	@SuppressWarnings({ "unused" })
	@Mapping("com.evvalio.apps.coe.pal_user_role_change")
	public String changeCoePalUserRole(UserContext me,String userIds) {
		UserWeb web=new UserWeb(me);
		// userIds is passed through unparsed; its format is decided by UserWeb.
		return web.changeCoePalUserRole(userIds);
	}
	
	
	/**
	 * 业务方法
	 * 删除coepal应用中的用户的角色，删除、即把他们的角色置为空
	 * @param me
	 * @param userIds 被操作的用户ids
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal_user_remove")
	public String removeCoePalUser(UserContext me,String userIds) {
		UserWeb web=new UserWeb(me);
		return web.removeCoePalUser(userIds);
	}
	
	/**
	 * 业务方法
	 * 保存coepal应用中的用户的角色
	 * @param me
	 * @param managerUsers
	 * @param generalUsers
	 * @return
	 */
	@SuppressWarnings({ "unused" })
	@Mapping("com.evvalio.apps.coe.pal_user_save")
	public String saveCoePalUser(UserContext me,String managerUsers,String generalUsers) {
		UserWeb web=new UserWeb(me);
		return web.saveCoePalUser(managerUsers,generalUsers);
	}
	
	/**
     * 系统管理员进入组织架构管理模块
     *
     * @param uc
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_average_user_org")
    public String CoEAverageUserOrg(UserContext uc) {

        // Requires model permission on this fixed object id. Without it, a failed-access audit
        // entry is written and a forbidden exception is thrown before the session is touched.
        if (!PermAPIManager.getInstance().havingModelPermission(uc.getUID(), "obj_2daac0a24d7d47cd933e580aa142c8bd")) {
            CoEOpLogAPI.auditErrorOp(uc, "PAL用户管理", "access", "访问组织管理-BPM平台组织架构访模块权限不足，访问被拒绝");
            throw new AWSForbiddenException("访问组织服务的权限不足，访问被拒绝");
        }
		
        //切换SessionModel到管理员模式
        SessionModel session = SessionCache.getModel(uc.getSessionId());
        // Switches the cached session to scope "A" before the organization portal is built. If no
        // cached session is found, this step is skipped.
        if (session != null) {
            session.setSessionScope("A");
        }
        // Sends a cluster operation of type TYPE_SID_SCOPE with this session id so the scope
        // change is announced beyond this node. It is sent even when no local session was found.
        ClusterAPI.sendClusterOp(new String[] { "type", NodeListener.TYPE_SID_SCOPE, "sid", uc.getSessionId() });

        CoEOpLogAPI.auditOkOp(uc, "PAL用户管理", "access", "访问组织管理-BPM平台组织架构模块");
        // The success audit is written only after the scope change, and then the organization
        // portal is rendered for the caller.
        return new CompanyWeb(uc).getOrganizationPortal(uc);

    }
    
    
    /**
     * 业务方法
     * 流程专家查询简单的下级组织树
     * 
     * @param me
     * @param opentype
     * @param parentid
     * @param parame
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_languageuser_grid_person_data_query")
    public String CoELanguageUserGridGetPersonJson(UserContext me, String opentype, String parentid, String parame) {
        // Null arguments are replaced before the lookup: opentype becomes empty, and parentid and
        // parame become "0". getPersons therefore never receives null.
        if (opentype == null) {
            opentype = "";
        }
        if (parentid == null) {
            parentid = "0";
        }
        if (parame == null) {
            parame = "0";
        }
        UserWeb web = new UserWeb(me);
        return web.getPersons(opentype, parentid, parame);
    }
    
    
    
    /**
	 * 业务方法：步骤跳转规则查询，尚未实现
	 */
    @Mapping("com.evvalio.apps.coe.pal_team_bpa_design_step_rule_all_rules")
    public String CoETeamBPADesignStepRuleAllRules(UserContext me, String workFlowId,
            String workFlowStepId, String typeId){
    	return "未实现,请修改";
    }
    
    /**
     * 首次登陆时的初始化向导第一步：第一步、页面显示
     * @param me
     * @param request
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_install_step1_page")
    public String CoEInstallSystemInitStep1(UserContext me, RequestParams request) {
    	CoEInitWeb initWeb=new CoEInitWeb(me);
    	// initStep defaults to 0 when it is absent from the request.
    	int step=request.getInt("initStep", 0);
    	return initWeb.getStep1Html(step);
    }
    
    /**
     * 首次登陆时的初始化向导第一步：第二步页面显示
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_install_step2_page")
    public String CoEInstallSystemInitStep2(UserContext me) {
    	CoEInitWeb initWeb=new CoEInitWeb(me);
    	return initWeb.getStep2Html();
    }
    
    /**
     * 初始化向导第一步中的第二步： 初始化CoE数据（初始化安装脚本、普通组织单元) 1 启动一个线程
     * 
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_install_system_init_step1_start")
    public String CoEInstallSystemInitStep1Start(UserContext me) {
    	// Only the user whose uid is exactly "admin" may start installation; the comparison is
    	// case-sensitive.
    	if (!me.getUID().equals("admin")) {
    		throw new AWSForbiddenException("对不起，您不是管理员！");
    	}
    	CoeSuitInstall c=new CoeSuitInstall();
    	// The installer's sid field receives the caller's uid.
    	c.sid=me.getUID();
    	// Installation runs on a new thread and this call returns at once with cmd:step1_start.
    	// Progress is read afterwards by polling the step1 info query.
    	new Thread(c).start();
    	return ResponseObject.newOkResponse("cmd:step1_start").toString();
    }
  
    /**
     * 初始化向导第一步中的第二步： 初始化CoE数据（初始化安装脚本、普通组织单元) 2 返回日志
     * 
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_install_system_init_step1_info_query")
    public String CoEInstallSystemInitGetInfoStep1(UserContext me) {
    	StringBuffer sb=new StringBuffer();	
    	try {
    		// Drains InitUtil.link1: the size is read once and that many entries are removed and
    		// appended in order. Lines added during the loop wait for the next poll, and each line
    		// is returned once. A null queue gives an empty string, and any exception ends the
    		// drain with the text collected so far.
    		ConcurrentLinkedQueue<String> linkedList = InitUtil.link1;
    		if(linkedList!=null){
    			int size=linkedList.size();
    			for (int i = 0; i < size; i++) {
    				sb.append(linkedList.remove());
				}
    			
    		}
		} catch (Exception e) {
			
		}
    	return sb.toString();
    }
    
    /**
     * 初始化向导第一步中的第四步：  3 返回日志
     * 
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_install_system_init_step3_info_query")
    public String CoEInstallSystemInitGetInfoStep3(UserContext me) {
    	StringBuffer sb=new StringBuffer();	
    	try {
    		// Same draining as the step1 query, but over InitUtil.link3.
    		ConcurrentLinkedQueue<String> linkedList = InitUtil.link3;
    		if(linkedList!=null){
    			int size=linkedList.size();
    			for (int i = 0; i < size; i++) {
    				sb.append(linkedList.remove());
				}
    			
    		}
		} catch (Exception e) {
			
		}
    	return sb.toString();
    }
    
    
    /**
     * 安装BI结构表，并返回CoE结构表数据
     * 
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_install_system_init_coebi_query")
    public String CoEInstallSystemInitgetCoEBI(UserContext me) {
    	// Admin-only, and checked before the BI structure tables are installed.
    	if (!me.getUID().equals("admin")) {
    		throw new AWSForbiddenException("对不起，您不是管理员！");
    	}
    	
        //安装BI结构表
    	InitUtil.installCCBI();
    	
    	CoEInitWeb c=new CoEInitWeb(me);
    	return c.getCoE_structure_table();
    }
    
    
    
    /**
     * 查询SYS_CC_PROFILE中的ID,DESCRIPTION,LOG_ENABLED,PROFILE字段
     * 
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_install_system_init_bi_data_query")
    public String CoEInstallSystemInitgetBIData(UserContext me) {
    	CoEInitWeb c=new CoEInitWeb(me);
    	// Reads the profile rows through the connection named by the CoeDBConnection property.
    	return c.getSys_cc_profileJson(CoePropertyUtil.getPropertyValue("CoeDBConnection"));
    }
       
    
    
    
    /**
     * 更新BI数据
     * 
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_install_system_init_bi_data_update")
    public String CoEInstallSystemInitBIDataUpdate(UserContext me,String uuid,String name,String logenable,String profile) {
    	// Updates are admin-only; the four values go to updateBIData unchecked.
    	if (!me.getUID().equals("admin")) {
    		throw new AWSForbiddenException("对不起，您不是管理员！");
    	}
    	CoEInitWeb c=new CoEInitWeb(me);
    	return c.updateBIData(uuid,name,logenable,profile);
    }  
    
    
    
    /**
     * 如果InitStep字段是1，修改InitStep为2
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_install_system_init_step2_end")
    public String CoEInstallSystemInitStep2End(UserContext me) {
    	// Advances InitStep from 1 to 2 only; any other value is left unchanged, and the response
    	// is always an empty string.
    	if(CoePropertyUtil.getPropertyValue("InitStep").equals("1")){
    		CoePropertyUtil.createProperty("InitStep", "2");
    	}
    	return "";
    }  
   
    
    
    /**
     * 判断用户是不是有进入初始化向导的权限,并把InitStep的值返回
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_install_to_init_system_page")
    public String CoEInstallToInitSystem(UserContext me) {		
		NavigationWeb web = new NavigationWeb(me);
		// Admins get the wizard page for the current InitStep value. Everyone else gets an alert
		// page built from an I18N-keyed message.
		if (me.getUID().equals("admin")) {
			return web.getInitHtml(CoePropertyUtil.getPropertyValue("InitStep"));
		} else {
			return web.getInitAlertHtml("<I18N#对不起，您不是管理员！>");
		}
	}
    
    
    
    
    /**
     * 判断是不是有人已经启动job了
     * @param me
     * @return
     */
    @Mapping("com.evvalio.apps.coe.pal_excutejob_check")
    public String CoECheckExcuteJob(UserContext me) {
    // Returns the excuteJob property value unchanged; the caller decides what it means.
    return CoePropertyUtil.getPropertyValue("excuteJob");
    }
    

        
    
	/**
	 * 平台管理员升级管理 - 获取平台版本信息
	 */
	@SuppressWarnings("deprecation")
    @Mapping("com.evvalio.apps.coe.pal_admin_platform_version_check")
	public String checkPlatformVersion(UserContext me,Boolean isPreviewPatch) {
		// This and the patch commands below each create a new SystemController and pass their
		// arguments through unchanged.
		return new SystemController().checkPlatformVersion(me, isPreviewPatch);
	}
     
    
    /**
     * 平台管理员升级管理 - 执行、下载补丁包
     */
    @SuppressWarnings("deprecation")
    @Mapping("com.evvalio.apps.coe.pal_admin_platform_version_download")
	public String downloadPlatformVersion(UserContext me,String versionid, String filesize, String url, String md5digest,
			String isdegrade,String releasetype) {
		return new SystemController().downloadPlatformVersion(me, versionid, filesize, url, md5digest, isdegrade, releasetype);
	}
    
    
    /**
     * 平台管理员升级管理 - 取消、下载补丁包
     */
    @SuppressWarnings("deprecation")
    @Mapping("com.evvalio.apps.coe.pal_admin_platform_version_cancel")
	public String cancelDownloadPlatformVersion(UserContext me,String versionid) {
		return new SystemController().cancelDownloadPlatformVersion(me, versionid);
	}
    
    /**
     * 平台管理员升级管理 - 安装、更新升级平台补丁
     */
    @SuppressWarnings("deprecation")
    @Mapping("com.evvalio.apps.coe.pal_admin_upgrade_sataus_change")
   public String installUpgradeState(UserContext me,String op, String plandate, String state,String versionid) {
		return new SystemController().installUpgradeState(me, op, plandate, state, versionid);
	}
    /**
     * 表头格式的TABLE导出EXCEL
     */
    
   @Mapping("com.evvalio.apps.coe.pal_table_excel_export")
	public String exportExcel(UserContext me,String titles,String content,String appId) {
		// titles and content are passed as received to Table2Excel, which builds the export for
		// appId.
		return Table2Excel.exportExcel(me, titles, content, appId);
	}
   
   
   /**
    * 查询用户名称
    * @param me
    * @param name
    * @return
    */
   @Mapping("com.evvalio.apps.coe.pal_teamuser_search")
   public String searchUser(UserContext me,String name){
	   UserWeb web=new UserWeb(me);
	   // name is passed unchanged; matching rules are decided by UserWeb.
	   return web.searchUser(name);
   }
   
   /**
	 * 获取统计数据
	 * @param uc
	 * @param mainType
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal_nav_header_data")
  public String getPalNavHeaderData(UserContext uc,String mainType){
        NavigationWeb web=new NavigationWeb(uc);
        return web.getPalNavHeaderData(mainType);
    }
	
	/**
	 * 查询用户权限
	 * @param uc
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal_user_perm_query")
   public String getUserPerm(UserContext uc,String wsId,String teamId){
	   NavigationWeb web=new NavigationWeb(uc);
	   // wsId and teamId select the workspace and team whose permissions NavigationWeb returns for
	   // the caller.
	   return web.getUserPerm( wsId, teamId);
	}
	
	/**
	 * 保存页面访问日志
	 * @param me
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal_access_log_save")
	public String saveAccessLog(UserContext me,String moduleCategory) {
		NavigationWeb web=new NavigationWeb(me);
		// moduleCategory is recorded as received; NavigationWeb writes the log entry and returns
		// its result.
		return web.saveAccessLog(moduleCategory);
	}
}
