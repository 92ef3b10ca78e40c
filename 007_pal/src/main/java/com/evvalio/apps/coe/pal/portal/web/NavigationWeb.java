/*
 * Builds the HTML and JSON that drive the CoE portal: the classic header page (or an
 * initialization wizard or alert while setup is unfinished), the console pages that edit
 * navigation channels, their sliders and each slider's buttons, the process-level system-name
 * list, and the data behind the newer single-page header. Rendering methods fill a macro map and
 * hand it with a template name to HtmlPageTemplate.merge. The channel editor nests its strings
 * from the inside out: button rows go into a slider block, and slider blocks go into a channel
 * block. Save and delete methods parse a JSON condition, write through the DAO factories and
 * return short status strings such as "1", "-1" or "result|uuid", which the page scripts split
 * apart. Each method reads the current user from the UserContext given at construction.
 */
package com.evvalio.apps.coe.pal.portal.web;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.cooperation.cache.CooperationCache;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationTeamModel;
import com.evvalio.apps.coe.pal.install.dao.CoeIniDaoFactory;
import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.home.extend.ExtendsAppManager;
import com.evvalio.apps.coe.pal.pal.home.extend.ExtendsAppProfile;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelSystemNameDaoFactory;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelSystemNameModel;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.pal.ws.web.CoeWorkSpaceWeb;
import com.evvalio.apps.coe.pal.portal.constant.CoENavConstant;
import com.evvalio.apps.coe.pal.portal.dao.CoENavDaoFactory;
import com.evvalio.apps.coe.pal.portal.model.CoENavButtonModel;
import com.evvalio.apps.coe.pal.portal.model.CoENavChannelModel;
import com.evvalio.apps.coe.pal.portal.model.CoENavSliderModel;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUser;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUserDaoFactory;
import com.evvalio.apps.coe.pal.team.user.web.UserWeb;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.dao.User;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.AWSServer;
import com.evvalio.bpms.server.Passwd;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Action handler bound to one user's context. Permission checks, session ids, creator stamps and
 * photo lookups in every method come from that context.
 */
public class NavigationWeb extends ActionWeb {
	
	private static final long serialVersionUID = 7395478327656203607L;
	
	/**
	 * The same context handed to the superclass, kept here so that methods can read the UID and
	 * pass the context to SDK calls without going through getContext().
	 */
	private UserContext _uc;
	
	/**
	 * The context must be non-null. Most methods call getUID() or getSessionId() on it without
	 * checking.
	 */
	public NavigationWeb(UserContext uc) {
		super(uc);
		_uc = uc;
	}
	
	//得到头部代码
	public String getNavHeader(){
		// Picks one of three results. Before initialization finishes, admin gets the install
		// wizard and everyone else gets an alert with a redirect. Otherwise it returns the full
		// header page. InitStep stays null when the user table is missing, which skips the step
		// check below. Example: isInit() returns 1 and InitStep is "3", so admin sees the wizard
		// at step 3 and other users are told initialization is in progress.
		String initStep = null;
		UserWeb userWeb = new UserWeb();
		// Kept in a variable because it is tested again further down to decide whether admin gets
		// the "initialize system" link.
		boolean tableExists = userWeb.isExistTable();
		if (tableExists) {//判断是否存在库表
			initStep = CoePropertyUtil.getPropertyValue("InitStep");
		}
		
		// A value of zero or less from isInit() means the system was never initialized. In that
		// case the step value does not matter, and the wizard starts from the stored step or from
		// "0" when none was read.
		if (CoeIniDaoFactory.createCoeIni().isInit()<=0) {
			if (super.getContext().getUID().equals("admin")) {
				return getInitHtml(initStep);
			} else {
				return getInitAlertHtml(I18nRes.findValue("com.evvalio.apps.coe.pal", super.getContext().getLanguage(),"CoE系统未初始化，请联系admin用户或者管理员。"));
			}
		} else {
			if(CoeIniDaoFactory.createCoeIni().isInit()>0 && initStep!=null){
				// Steps 0 through 5 mean the wizard is still running, and 6 or higher falls
				// through to the normal header. Example: "5" still shows the wizard, while "6"
				// builds the header. A non-numeric InitStep makes parseInt throw
				// NumberFormatException here.
				if(Integer.parseInt(initStep)<6){
					if (super.getContext().getUID().equals("admin")) {
						return getInitHtml(initStep);
					} else {
						return getInitAlertHtml(I18nRes.findValue("com.evvalio.apps.coe.pal", super.getContext().getLanguage(),"CoE系统正在初始化，敬请期待..."));
					}
				}
			}
		}
		
		// 正常情况的header的操作
		
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		// The session id is placed into template links so that the requests they start stay in
		// this session.
		macroLibraries.put("sid",getContext().getSessionId());
		
		macroLibraries.put("consoleButton", getConsoleButton());
		macroLibraries.put("coePortal", CoEPortalSkins.getCoESkinsName(getContext()));

		
		// Placeholders are set to empty strings so that the template's slider macros resolve to
		// nothing rather than being left unfilled.
		macroLibraries.put("sliderButton", "");
		macroLibraries.put("sliderMain", "");
		macroLibraries.put("sliderTitle", "");
		
		macroLibraries.put("bodytag", "<body>");
		
		String console = "";
		// The console link appears for a super master, or for a user whose isAc check with
		// argument 0 passes. getConsoleButton makes the same isAc check for the consoleButton
		// macro.
		if (GradeSecurityUtil.isSuperMaster(super.getContext().getUID()) || CoeUserDaoFactory.createUser().isAc(super.getContext(), 0)) {
			console ="<li><a href='#' onClick=\"openConsole();\">"+I18nRes.findValue("com.evvalio.apps.coe.pal", super.getContext().getLanguage(),"控制台")+"</a></li>";
		}
		macroLibraries.put("console",console);
		
		//我的资料
		StringBuffer myProfile = new StringBuffer();
		// The link to the install page is offered only to admin, and only while the user table
		// does not exist yet, which is the case where initStep was never read.
		if(super.getContext().getUID().equals("admin") && !tableExists){
			myProfile.append("<span  onClick=\"location='./w?sid="+super.getContext().getSessionId()+"&cmd=com.evvalio.apps.coe.pal_install_to_init_system_page'\"><img style=\"width: 20px;\" src=\"\" /> "+I18nRes.findValue("com.evvalio.apps.coe.pal", super.getContext().getLanguage(),"初始化系统")+"</span>");	
		}
			String defaultSystemKey = "19";
			if(Integer.parseInt(defaultSystemKey)>20){
			}
		// Stays empty unless the admin branch above appended the install link.
		macroLibraries.put("myProfile", myProfile);
		
		macroLibraries.put("contentMain", "<div style='width:80%;'>"+I18nRes.findValue("com.evvalio.apps.coe.pal", super.getContext().getLanguage(),"空白页面")+"</div>");
		// A 20-pixel photo from the portal API followed by the user's display name, nudged down
		// 3px to line up with the image.
		macroLibraries.put("userPhoto", 
				new StringBuilder().append("<img style='width:20px;height:20px;' src='").append(SDK.getPortalAPI().getUserPhoto(_uc, _uc.getUID())).append("'/>&nbsp;")
					.append("<font style='position:relative;top:3px;'>")
					.append(super.getContext().getUserModel().getUserName())
					.append("</font>")
					.toString());
		macroLibraries.put("lang", getContext().getLanguage());
		
		AppAPI appApi = SDK.getAppAPI();
		// teamShow and the other *Show macros hold inline CSS: an empty string leaves the element
		// visible and "display: none;" hides it.
		boolean isNetworkActive  = appApi.isActive("com.evvalio.apps.network");//判断是否安装了团队应用
		if(isNetworkActive){
			macroLibraries.put("teamShow", "");
		}else{
			macroLibraries.put("teamShow", "display: none;");
		}
		boolean isNoticeActive = appApi.isActive("com.evvalio.apps.notification");
		if(isNoticeActive){
			macroLibraries.put("isNoticeActive", true);
		}else{
			macroLibraries.put("isNoticeActive", false);
		}
		CoeUser dao = new CoeUser();
		// The CoE manager flag drives two macros. Management links need only the manager flag,
		// while the create entry also needs the network app to be active.
		boolean isAdmin = dao.isCoEManager(super.getContext().getUID());
		if(isAdmin){
			macroLibraries.put("managerUserShow", "");
		}else{
			macroLibraries.put("managerUserShow", "display: none;");
		}
		
		if(isAdmin && isNetworkActive){
			macroLibraries.put("createShow", "");
		}else{
			macroLibraries.put("createShow", "display: none;");
		}
		
		StringBuilder versionImg = new StringBuilder();
		// The version badge is shown only to super or system masters, and only in a PaaS cloud
		// deployment.
		if((GradeSecurityUtil.isSuperMaster(getContext().getUID()) || GradeSecurityUtil.isSystemMaster(getContext().getUID())) && AWSServerConf.isPaaSCloud()){
			versionImg.append("<img id=\"version-img\" src=\"../console/images/version_ok.png\" class=\"version-img\"/>");
		}
		macroLibraries.put("version", AWSServer.getInstance().getAWSVersion());
		macroLibraries.put("version-img", versionImg.toString());
		macroLibraries.put("isPaaSCloud", AWSServerConf.isPaaSCloud());
		// The upgrade fragment is merged from a platform template using this same map, so it sees
		// every key put before this line and none added after it.
		macroLibraries.put("upgradeHtml", HtmlPageTemplate.merge("_bpm.platform", "console.user.upgrade.htm", macroLibraries));
		
		
		//根据BPA用户授权数决定显示的标题
		if (Quota.getMaxCoEBPAUser() <= 0){
			// The title depends on the BPA user quota. A quota of zero or less gives the
			// asset-library title, and a positive quota gives the excellence-center title. Both
			// branches use the same logo path.
			macroLibraries.put("title", "流程资产库");
			macroLibraries.put("logo", "../apps/com.evvalio.apps.coe.pal/img/logo/pal_logo.png");
		}else{
			macroLibraries.put("title", "流程卓越中心");
			macroLibraries.put("logo", "../apps/com.evvalio.apps.coe.pal/img/logo/pal_logo.png");
		}
		
		//安全配置相关
		boolean isSecurityPwdChange = AWSPortalConf.isSecurityPwdChange();
		// The password policy values are passed to the page, where the template uses them together
		// with forceChangePwd.
		macroLibraries.put("isSecurityPwdChange", isSecurityPwdChange);
		Passwd passwd = new Passwd();
		UserModel userModel = super.getContext().getUserModel();
		boolean forceChangePwd = false;
		// 通过反射调用 User.getPassword 计算默认密码的密文
		try {
			@SuppressWarnings("rawtypes")
			Constructor _cons = null;
			@SuppressWarnings("rawtypes")
			Class[] parameterTypes = new Class[0];
			// An empty parameter-type array selects User's no-argument constructor. If
			// ClassReflect returns null, no comparison is made and forceChangePwd stays false.
			_cons = ClassReflect.getConstructor("com.evvalio.bpms.org.dao.User", parameterTypes);
			if (_cons != null) {
				Object[] paras = new Object[0];
				Object userObject = _cons.newInstance(paras);
				Method loginCheckSecurityMethod = User.class.getMethod("getPassword", String.class, String.class);
				// Calls getPassword with this user's UID and the configured default password. The
				// result is the stored form of that default password, which is compared with the
				// user's saved password.
				Object dparams = loginCheckSecurityMethod.invoke(userObject, userModel.getUID(), AWSPortalConf.getSecurityPwdDefault());
				String newPwd = (String)dparams;
				// A forced change happens only when the policy is on and the saved password still
				// equals the default.
				if (isSecurityPwdChange && userModel.getPassword().equals(newPwd)) {
					forceChangePwd = true;
				}
			}
		} catch (Exception e) {
			// Any exception thrown along the reflective path falls back to comparing the saved
			// password with deepMD5 of the configured default.
			if (isSecurityPwdChange && userModel.getPassword().equals(passwd.deepMD5(AWSPortalConf.getSecurityPwdDefault()))) {
				forceChangePwd = true;
			}
		}
		macroLibraries.put("forceChangePwd", forceChangePwd);
		// Complexity and length limits are passed so that the page can check a new password before
		// it is submitted.
		boolean isSecurityPwdComplexity = AWSPortalConf.isSecurityPwdComplexity();
		int securityMinPwdLength = AWSPortalConf.getSecurityMinPwdLength();
		int securityMaxPwdLength = AWSPortalConf.getSecurityMaxPwdLength();
		macroLibraries.put("isSecurityPwdComplexity", isSecurityPwdComplexity);
		macroLibraries.put("securityMinPwdLength", securityMinPwdLength);
		macroLibraries.put("securityMaxPwdLength", securityMaxPwdLength);
		macroLibraries.put("uid", _uc.getUID());
		
		// Every macro above must be present before this merge, since portal.header.htm receives
		// only this map.
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "portal.header.htm",macroLibraries );


	}

	//得到初始化的时候提示弹框信息
	public String getInitAlertHtml(String value ){
		// Returned in place of the header page, so the browser shows the message and then
		// navigates to ../coe.
		return "<script>alert('"+value+"');location='../coe';</script>";
	}
	
	public String getInitHtml(String initStep){//初始化引导页面
		// A missing step starts the wizard at step "0".
		if(initStep==null){
			initStep = "0";
		}
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		macroLibraries.put("sid",getContext().getSessionId());
		macroLibraries.put("initStep",initStep);
		// isCOE is true when either the BPA or the PAL user quota is positive, while isBPA needs
		// the BPA quota alone. Example: BPA 0 and PAL 10 give isCOE true and isBPA false.
		macroLibraries.put("isCOE", Quota.getMaxCoEBPAUser() > 0 || Quota.getMaxCoEPALUser() > 0);
		macroLibraries.put("isBPA", Quota.getMaxCoEBPAUser() > 0);
		macroLibraries.put("isCC", Quota.isCCService());
		// Adds a line break for every language except English. The language comes from
		// I18nRes.getUserLanguage(), not from this user's context.
		macroLibraries.put("isCNBR", I18nRes.getUserLanguage().equals("en") ? "" : "<br/>");
		
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "install.main.htm",macroLibraries );
	}
	
	public String getNavChannel(String condition){

		// The condition is not read. The method always returns the same two console stylesheet
		// links.
		return "<link rel=\"stylesheet\" type=\"text/css\" href=\"../apps/com.evvalio.apps.coe.pal/css/default/wf_coe_console_system.css\"><link rel=\"stylesheet\" type=\"text/css\" href=\"../apps/com.evvalio.apps.coe.pal/css/default/coe.console.css\">";
	
		
	}
	
	public String getNavMain(String condition){
		// A null or blank condition is replaced with a single-quoted JSON literal, which fastjson
		// parses, so the theme falls back to "default".
		condition = (condition==null || condition.trim().length() == 0)?"{'coePortal':'default'}":condition;
		JSONObject json = JSONObject.parseObject(condition);
		
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		macroLibraries.put("coePortal", json.getString("coePortal")); //主题管理
		macroLibraries.put("condition", condition);
		macroLibraries.put("coeNavMain", getAllChannel(json));
		
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "console.channel.htm",macroLibraries );
		
	}


	public String editChannel(JSONObject json,String channelUUID){

		// channelUUID must name an existing channel, because the lookup result is dereferenced on
		// the next line without a check.
		CoENavChannelModel sysModel = CoENavDaoFactory.createNavChannel().findChannelByUUID(channelUUID);
		// The slider blocks are rendered first and then wrapped in the channel block by
		// getChannelHtml.
		String funStr = getAllSlider(json, sysModel.getUUID());
		Map<String,Object> macroLibraries = new HashMap<String,Object>();
		macroLibraries.put("coePortal", json.getString("coePortal"));
		macroLibraries.put("coeNavMain",getChannelHtml(json, sysModel,funStr));
		
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "console.params.htm",macroLibraries );
	}
	//列出所有频道
		public String getAllChannel(JSONObject json){
			
				// Produces one table row per channel: the translated and escaped title, the
				// implementing class or a "system default" label, and then the edit and delete
				// links. json is not read here, so delChannel can pass null.
				List<CoENavChannelModel> allSys = CoENavDaoFactory.createNavChannel().findAllChannel();
				StringBuffer html = new StringBuffer();
				int size = allSys.size();
				for(int i=0;i<size;i++){
		
					CoENavChannelModel sysModel = allSys.get(i);
					html.append("<tr>");
					html.append("<td>");
					html.append(escapeText(I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(), sysModel.getChannelTitle() )));
					html.append("</td>");
					html.append("<td>");
					// A null or whitespace-only class name shows the localized default label. Any
					// other value is escaped and shown as it is.
					html.append(sysModel.getClassImpl() != null && sysModel.getClassImpl().trim().length() != 0 ? escapeText(sysModel.getClassImpl()):I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"系统默认"));
					html.append("</td>");
					html.append("<td>");
					
					String edit = "<span class='social_stream_font' onClick=\"editChannel('"+sysModel.getUUID()+"');\">"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"编辑")+"</span>";
					// System channels get no delete link. The title goes into a JavaScript string
					// inside a double-quoted onClick attribute, so it is escaped for JavaScript
					// and then for HTML.
					String del = (sysModel.getIsSystem().equals(CoENavConstant.NAV_CHANNEL_IS_SYSTEM)) ? "" : "<span class='social_stream_font' onClick=\"delChannel('"+sysModel.getUUID()+"','"+escapeScriptText(sysModel.getChannelTitle())+"');\">"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"删除")+"</span>";
					html.append(edit+"&nbsp;"+del);
					html.append("</td>");
					html.append("</tr>");
				}
				return html.toString();
			
		}
		
		/**
		 * 默认新建管理菜单样式
		 * @param json
		 * @return
		 */
		public String getChannelHtml(JSONObject json,CoENavChannelModel sysModel,String funStr){

			// A null model becomes a fresh CoENavChannelModel, which is how the new-channel page
			// reuses this layout. getIsSystem() and getClassImpl() are called with equals below,
			// so both must be non-null on whatever model is used.
			String coePortal = json.getString("coePortal");
			if(sysModel==null){
				sysModel = new CoENavChannelModel();
			}
			StringBuffer html = new StringBuffer();
			html.append("<div class='coe_nav_item' id='").append(sysModel.getUUID()).append("'>");
			html.append("	<div class='coe_nav_slider_tbl'>");
			html.append("	<div class='coe_nav_item_name'>");
			// A model without a title renders an editable input with a placeholder default. An
			// existing channel shows its escaped title as plain text.
			if (sysModel.getChannelTitle() == null) {
				html.append("<input type='text' value='' name='navChannelTitle' defVal='").append(I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"无频道名称")).append("' class='coe_nav_default_color' />");
			} else {
				html.append(escapeText(sysModel.getChannelTitle()));
			}
			html.append("</div>");
			if (!sysModel.getIsSystem().equals(CoENavConstant.NAV_CHANNEL_IS_SYSTEM))
			html.append("	<div class='coe_nav_item_del' onclick='delChannel(this);' ><img src='../apps/com.evvalio.apps.coe.pal/img/").append(coePortal).append("/del.png' width='20px'  height='20px'/></div>");
			// An empty classImpl means the default click style, so the checkbox is checked.
			// Otherwise it is unchecked.
			if (sysModel.getClassImpl().equals(""))
				html.append("	<div class='coe_nav_item_impl_check'><input type='checkbox' checked /><I18N#使用默认点击风格></div>");
			else
				html.append("	<div class='coe_nav_item_impl_check'><input type='checkbox'  /><I18N#使用默认点击风格></div>");
			html.append("	<div class='coe_nav_slider_add' ").append("'>");
				html.append("	<span class='btn-group'><button id='returnBtn' class='button' ><I18N#返回></button><button id='addBtn' class='button' ><I18N#添加></button><button class='button' id='editBtn'  ><I18N#编辑></button>&nbsp;</span></div>");
			html.append("	</div>");
			
            
            // The wrapper around the class-name field gets the coe_nav_item_impl class only when
            // classImpl is empty, which matches the checkbox state set above.
            if (sysModel.getClassImpl().equals(""))
			    html.append("	<div class='coe_nav_item_impl' >");
			else{
				html.append("	<div>");
			}
			
			// The <I18N#...> tokens are written out literally here, unlike the text passed through
			// I18nRes.findValue elsewhere in this method.
			html.append("		<I18N#风格类><input type='text' name='classImpl' style=' width:80%;' value='").append(escapeText(sysModel.getClassImpl())).append("' defVal='").append("<I18N#需实现> com.evvalio.apps.coe.pal.portal.item.CoENavChannelItemInterface <I18N#接口>").append("' class='coe_nav_default_color'/>");
			html.append("	</div>");
			
			
			
			html.append("	<div class='coe_nav_slider_list'").append("'>");
			html.append(funStr);
			html.append("	</div>");
			html.append("&nbsp;&nbsp;&nbsp;<font color='red'><I18N#注：带 * 号的为必填项，否则不能保存！></font>");
			html.append("</div>");
			return html.toString();	
		}
		/**
		 * 默认新建管理菜单样式
		 * @param json
		 * @return
		 */
		public String getNewChannelHtml(JSONObject json){
			// Sets count to 1 so that the single blank slider is labelled channel 1. The write
			// goes into the caller's JSON object.
			json.put("count", 1);
		
			Map<String,Object> macroLibraries = new HashMap<String,Object>();
			macroLibraries.put("coePortal", json.getString("coePortal"));
			// Builds from the inside out: an empty button table for no slider, wrapped in a blank
			// slider, wrapped in a blank channel.
			macroLibraries.put("coeNavMain", getChannelHtml(json, null, getSliderHtml(json, null, getAllButtonHtml(null, null))));
			
			return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "console.params.htm",macroLibraries );
		}
		
		/**
		 * Renders each slider of the channel with its button table. Before each slider it sets
		 * count to i+1 on the shared json, so three sliders are labelled 1, 2 and 3, and count is
		 * left at 3 afterwards.
		 */
		public String getAllSlider(JSONObject json,String channelUUID){
			List<CoENavSliderModel> allFun = CoENavDaoFactory.createNavSlider().findAllSlider(channelUUID);
			StringBuffer html = new StringBuffer();
			int size = allFun.size();
			for(int i=0;i<size;i++){
				CoENavSliderModel funModel = allFun.get(i);
				String butStr = getAllButtonHtml(json, funModel.getUUID());
				json.put("count",i+1);
				html.append(getSliderHtml(json, funModel, butStr));
			}
			// A saved channel with no sliders still gets one blank slider form. channelUUID is
			// placed into json first because getNewSliderHtml reads it from there.
			if(StringUtils.isNotEmpty(channelUUID) && allFun.size()==0){
				json.put("channelUUID", channelUUID);
				html.append(getNewSliderHtml(json));
			}
			return html.toString();	
		}
		
		public String getNewSliderHtml(JSONObject json){
			CoENavSliderModel sliderModel = new CoENavSliderModel();
			// The channel UUID must already be in json under "channelUUID". getSliderHtml uses it
			// to name the radio group while the slider has no UUID of its own.
			sliderModel.setChannelUUID(json.getString("channelUUID"));
			return getSliderHtml(json, sliderModel, getAllButtonHtml(json,null));
		}
		
		
		
		private int validateJson(Integer index){
			// A missing count becomes 0, so a slider rendered without count is labelled 0.
			if(index==null){
				return 0;
			}
			return index.intValue();
		}
		
		private static boolean isI18nPlaceholder(String value){
			// These are the markers that saveChannel and editSlider store for a blank title or
			// URL. The escape helpers pass them through untouched so that they stay recognizable
			// tokens.
			return "<I18N#无标题>".equals(value) || "<I18N#无地址>".equals(value);
		}
		
		private static String escapeText(String value){
			// Null values and placeholder markers are returned unchanged.
			if(value==null || isI18nPlaceholder(value)){
				return value;
			}
			// escapeHtml does not encode apostrophes, and the attributes built in this file are
			// single-quoted, so apostrophes are replaced with &#39; as an extra step.
			return StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
		}
		
		private static String escapeScriptText(String value){
			// Follows the same rules as escapeText for null and placeholder markers.
			if(value==null || isI18nPlaceholder(value)){
				return value;
			}
			// JavaScript escaping has to come first, because the browser HTML-decodes the
			// attribute before the script parser reads it. Example: O'Neil becomes O\'Neil and
			// then O\&#39;Neil, which the browser hands to the script as O\'Neil.
			return escapeText(StringEscapeUtils.escapeJavaScript(value));
		}
		
		/**
		 * 默认新建菜单样式
		 * @param json
		 * @return
		 */
		public String getSliderHtml(JSONObject json,CoENavSliderModel funModel,String butStr){
			
			// A null slider model becomes an empty one for the new-slider form. getTarget() and
			// getiSystem() are compared with equals below, so they must be non-null on the model
			// used.
			String coePortal = json.getString("coePortal");
			if(funModel==null) funModel = new CoENavSliderModel();
			int count = 1;
			try{
				// If count cannot be read as an integer, the exception is swallowed and the label
				// keeps the starting value of 1. A missing count becomes 0 through validateJson.
				count = validateJson(json.getInteger("count"));
			}catch(Exception e){}
			
			StringBuffer html = new StringBuffer();
			
			html.append("		<div class='coe_nav_slider_item radius5' id='").append(funModel.getUUID()).append("'>");
			
				// The delete icon is shown unless the slider is marked as a system slider with
				// "1".
				if(!funModel.getiSystem().equals("1")){
					html.append("			<div class='coe_nav_slider_del' onclick='delSlider(this);'><img src='../apps/com.evvalio.apps.coe.pal/img/").append(coePortal).append("/del.png' width='20px'  height='20px'/></div>");
				}
				html.append("			<div class='num radius3'>").append(I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"频道")+count).append("</div>");
				html.append("			<div class='silder_table'>");
				html.append("				<table style=\"width: 90%;\"	>");
				html.append("					<tr>");
				html.append("						<td style='text-align: right;width:60px'>"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"频道标题")+"：</td>");
				html.append("						<td style='width:170px'><input type='text' name='sliderTitle' style='width: 70%;' value='").append(escapeText(funModel.getSliderTitle())).append("' /> <font color='red'>*</font></td>");
				html.append("						<td style='text-align: right;width:60px'>"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"提示")+"：</td>");
				html.append("						<td style='width:170px'><input type='text' name='sliderTip' style='width: 70%;' value='").append(escapeText(funModel.getSliderTip())).append("' /></td>");
				html.append("					</tr>");
				html.append("					<tr>");
				html.append("						<td style='text-align: right;white-space: nowrap;'>URL"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"地址")+"：</td>");
				html.append("						<td colspan='3'><input type='text' style='width:95%;' name='url' value='").append(escapeText(funModel.getUrl())).append("' /> <font color='red'>*</font></td>");
				html.append("					</tr>");
				html.append("					<tr>");
				html.append("						<td style='text-align: right;'>"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"显示位置")+"：</td>");
				html.append("						<td><select name='target' style='width:80%;'>");
				html.append("						<option value='mainFrame' "+(funModel.getTarget().equals("mainFrame")?"selected":"")+">mainFrame</option>");
				html.append("						<option value='_blank' "+(funModel.getTarget().equals("_blank")?"selected":"")+">_blank</option>");
				html.append("					</select></td>");
				html.append("						<td style='text-align: right;'>"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"是否显示")+"：</td>");
				
				// Suffixes the radio group name with the slider UUID, or the channel UUID for an
				// unsaved slider, or nothing. This keeps each slider block's show/hide radios in
				// their own group. Example: a new slider in channel C uses isDisabledC.
				String nameUUID = StringUtils.isEmpty(funModel.getUUID()) ? (StringUtils.isEmpty(funModel.getChannelUUID())?"": funModel.getChannelUUID()) : funModel.getUUID();
				// A null isDisabled checks "show" by default, "1" checks "show" and "0" checks
				// "hide".
				html.append("						<td><input type='radio' name='isDisabled").append(nameUUID).append("' coeName='isDisabled' value='").append("1").append("' ")
					.append(funModel.getIsDisabled()==null ? "checked" : ("1".equals(funModel.getIsDisabled())?"checked":""))
					.append(" />"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"显示"));
				html.append("							<input type='radio' name='isDisabled").append(nameUUID).append("' coeName='isDisabled' value='").append("0").append("' ")
					.append(("0".equals(funModel.getIsDisabled())?"checked":""))
					.append(" />"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"隐藏")+"</td>");
				html.append("					</tr>");
				html.append("				</table>");
				html.append("			</div>");
				html.append(butStr);
			html.append("		</div>");
			return html.toString();	
		}
		
		
		public String getAllButtonHtml(JSONObject json,String funUUID){
			
			// json is not read here. funUUID is null for a new slider, and findButtonsBySliderUUID
			// must still return a list, possibly empty, because size() is called on it.
			StringBuffer html = new StringBuffer();
			
			html.append("			<div class='coe_nav_slider_menu radius3'>");
			html.append("				<div class='coe_nav_slider_menu_button'>");
			
			html.append("					"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"操作菜单")+"：  <span class='button blue' onmousedown='addNavButton(this);' >"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"添加菜单") +" </span> <span class='button blue'  onmousedown='editNavButton(this);' > "+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"编辑菜单")+" </span>&nbsp;<span class='button blue' onmousedown='delNavButton(this);' > "+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"删除菜单")+"</span>");//3大按钮
			
			html.append("				</div>");
			html.append("				<div class='coe_nav_slider_menu_list'>");
			html.append("					<table class='table table-bordered table-striped' cellpadding='0' cellspacing='1' border='0'>");
			html.append(" <thead>");
			html.append("						<tr>");
			html.append("							<td >&nbsp;</td>");
			html.append("							<td >"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"标题")+"</td>");
			html.append("							<td >"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"提示")+"</td>");
			html.append("							<td >"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"请求类型")+"</td>");
			html.append("							<td >"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"请求值")+"</td>");
			html.append("							<td >"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"背景图标")+"</td>");
			html.append("							<td >"+I18nRes.findValue("com.evvalio.apps.coe.pal", getContext().getLanguage(),"权限")+"</td>");
			html.append("						</tr>");
			html.append("</thead> <tbody>");//以上是标题栏
			
			// Each button adds one row from getButtonTrHtml, the same row builder that editButton
			// returns after a save.
			List<CoENavButtonModel> allBut = CoENavDaoFactory.createNavButton().findButtonsBySliderUUID(funUUID);//按钮
			int size = allBut.size();
			for(int i=0;i<size;i++){
				CoENavButtonModel butModel = allBut.get(i);
				html.append(getButtonTrHtml(butModel));//得到按钮的html
			}
			
			html.append("</tbody>");
			
			html.append("					</table>");
			html.append("				</div>");
			html.append("			</div>");
			return html.toString();
		}

		private String getButtonTrHtml(CoENavButtonModel model){

			// Builds one table row. The checkbox value holds the button UUID so that the row can
			// be selected.
			StringBuffer html = new StringBuffer();
			html.append("						<tr>");
			html.append("							<td><input type='checkbox' value='").append(model.getUUID()).append("' />")
				.append("").append("</td>");
			html.append("							<td>").append(escapeText(model.getMenuTitle())).append("</td>");
			html.append("							<td>").append(escapeText(model.getMenuTip())).append("</td>");
			html.append("							<td>");
			if(CoENavConstant.NAV_BUTTON_ACTION_TYPE_URL.equals(model.getActionType()))
				html.append("URL");
			else if(CoENavConstant.NAV_BUTTON_ACTION_TYPE_JAVASCRIPT.equals(model.getActionType()))
				html.append("JavaScript");
			// Action types other than the URL and JavaScript constants leave this cell empty.
			html.append("</td>");
			
			html.append("							<td>").append(escapeText(model.getActionValue())).append("</td>");
			html.append("							<td>").append(escapeText(model.getMenuIcon())).append("</td>");
			
		html.append("							<td><span class='social_stream_font'  onclick=\"openACdialog('" + model.getUUID() + "');\"><I18N#授权></span></td>");//权限
			html.append("						</tr>");
			return html.toString();
		}
		
		/**
		 * 检查Web权限，然后显示对应的按钮
		 * @return
		 */
		private String getConsoleButton(){
			// Shares its isAc check with the console link in getNavHeader. Users who fail it get
			// an empty string, so no button or separator is shown.
			boolean isManager = CoeUserDaoFactory.createUser().isAc(_uc, 0);//从权限库中查找信息
			if(isManager){
				return "<span class=\"nav_console\" onclick=\"openConsole();\"><I18N#控制台></span>|";
			}else{
				return "";
			}
		}
		
		/**
		 * Creates a channel when channelUUID is missing or empty and updates it otherwise. Either
		 * way the result is "daoResult|uuid", and a SQLException during creation returns "-1" with
		 * no pipe. The request must include a title key, because equals is called on it directly.
		 * Each save marks the channel as non-system, updates included.
		 */
		public String saveChannel(String condition){
			JSONObject json = JSONObject.parseObject(condition);
			CoENavChannelModel cModel = new CoENavChannelModel();
			String channelUUID = json.getString("channelUUID");
			cModel.setChannelTitle(json.getString("title"));
			// An empty title is stored as the untitled marker, which escapeText later leaves
			// unescaped.
			if(cModel.getChannelTitle().equals("")){
				cModel.setChannelTitle("<I18N#无标题>");
			}
			cModel.setClassImpl(json.getString("classImpl"));
			cModel.setDefaultView(json.getString("defaultView"));
			cModel.setIsSystem(CoENavConstant.NAV_CHANNEL_IS_NOT_SYSTEM);
			if(StringUtils.isEmpty(channelUUID)){//没有UUID则新建，否则更新
				try {
					// New channels go after the current highest order index.
					cModel.setOrderIndex(CoENavDaoFactory.createNavChannel().getMaxOrderIndex() + 1);
					cModel.setCreateUser(_uc.getUID());
					cModel.setUUID(UUIDGener.getUUID());
					return CoENavDaoFactory.createNavChannel().create(cModel) + "|" + cModel.getUUID();
				} catch (SQLException e) {
					e.printStackTrace();
					return "-1";
				}
			}else{
				cModel.setUUID(channelUUID);
				return CoENavDaoFactory.createNavChannel().update(cModel)+ "|" + cModel.getUUID();
			}
		}
		
		/**
		 * Creates a slider when sliderUUID is missing or empty and updates it otherwise. When a
		 * new slider has no channel, a channel is first created from the same condition, and the
		 * returned string gets the new channel UUID appended, as in "1|S1|C1". The request must
		 * include sliderTitle and url, since equals is called on both.
		 */
		public String editSlider(String condition){

			JSONObject json = JSONObject.parseObject(condition);
			CoENavSliderModel model = new CoENavSliderModel();
			String sliderUUID ;
			try{
				sliderUUID = json.getString("sliderUUID");
			}catch(Exception e){
				sliderUUID = null;
			}
			
			model.setSliderTitle(json.getString("sliderTitle"));
			// Empty titles and URLs are replaced with placeholder markers before saving.
			if(model.getSliderTitle().equals("")){
				model.setSliderTitle("<I18N#无标题>");
			}
			model.setSliderTip(json.getString("sliderTip"));
			model.setUrl(json.getString("url"));
			if(model.getUrl().equals("")){
				model.setUrl("<I18N#无地址>");
			}
			model.setTarget(json.getString("target"));
			model.setIsDisabled(json.getString("isDisabled"));
			model.setIconUrl(json.getString("iconUrl"));
			model.setChannelUUID(json.getString("channelUUID"));
			
			if(StringUtils.isEmpty(sliderUUID)){//新建
				try {
					// The order index is taken before a channel may be created on the next lines.
					model.setOrderIndex(CoENavDaoFactory.createNavSlider().getMaxOrderIndex() + 1);
					String chStr = "";
					if(StringUtils.isEmpty(model.getChannelUUID())){
						// saveChannel reads title, classImpl and defaultView from this same
						// condition, so the request has to carry those channel fields as well.
						String cr = saveChannel(condition);//没有频道时先保存频道
						String[] channel = cr.split("\\|");
						// A result without a pipe (for example "-1") means the channel was not
						// created. That string is returned unchanged and no slider is saved.
						if(channel.length>1){
							model.setChannelUUID(channel[1]);
							chStr =  "|"+model.getChannelUUID();
						}else{
							return cr;
						}
					}
					model.setCreateUser(_uc.getUID());
					model.setUUID(UUIDGener.getUUID());
					
					return CoENavDaoFactory.createNavSlider().create(model) + "|" + model.getUUID() + chStr;
				} catch (SQLException e) {
					e.printStackTrace();
					return "";
				}
			} else {
				model.setUUID(sliderUUID);
				// Updates return "daoResult|uuid" with no channel part.
				return CoENavDaoFactory.createNavSlider().update(model) + "|" + model.getUUID();
			}
			
		}
		
		public String getSysNamePortalHtml(String condition){
			// Uses the same default condition as getNavMain when none is given.
			condition = (condition==null || condition.trim().length() == 0)?"{'coePortal':'default'}":condition;
			JSONObject json = JSONObject.parseObject(condition);
			
			Map<String,Object> macroLibraries = new HashMap<String,Object>();
			macroLibraries.put("coePortal", json.getString("coePortal"));
			macroLibraries.put("coeNavMain", getAllSystemNameListHtml());
			macroLibraries.put("sid", super.getContext().getSessionId());

			return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "console.system.name.htm",macroLibraries );
		}
		
		public String getAllSystemNameListHtml(){
			// Rows are numbered from 1. Default entries get no links, and the entry with UUID "1"
			// can be edited but has no delete link.
			List<CoeProcessLevelSystemNameModel> list = CoeProcessLevelSystemNameDaoFactory.createCoeProcessLevelSystemName().getCoeProcessLevelSystemName();
			
			StringBuffer html = new StringBuffer();
			
			int count = list.size();
			for(int i = 0;i < count;i++){
				CoeProcessLevelSystemNameModel coeProcessLevelSystemNameModel = list.get(i);
				html.append("<tr>");
				html.append("<td>");
				html.append(i + 1);
				html.append("</td>");
				html.append("<td>");
				html.append(escapeText(coeProcessLevelSystemNameModel.getName()));
				html.append("</td>");
				html.append("<td>");
				
				String edit = "<span style='text-decoration:none;' class='social_stream_font' onclick='openAddSystemName(\""+ coeProcessLevelSystemNameModel.getUUId() + "\");return false;' ><I18N#编辑></span>&nbsp;&nbsp;";
				String del = "<span  style='text-decoration:none;' class='social_stream_font' onclick='delSystemName(\""+ coeProcessLevelSystemNameModel.getUUId() + "\");return false;' ><I18N#删除></span>";
				if(!coeProcessLevelSystemNameModel.isDefault()){
					html.append(edit);
					if(!coeProcessLevelSystemNameModel.getUUId().equals("1")){
						html.append(del);
					}
				}
				html.append("</td>");
				html.append("</tr>");
			}
			
			return html.toString();
		}
	
		public String openCrtaeDialog(String uuid){
			String id = "";
			String name = "";
			boolean isDefault = false;
			// An empty uuid opens a blank create dialog. Any other value loads that record, and
			// uuid must not be null because equals is called on it.
			if(!uuid.equals("")){
				CoeProcessLevelSystemNameModel model = CoeProcessLevelSystemNameDaoFactory.createCoeProcessLevelSystemName().getInstance(uuid);
				id = model.getUUId();
				name = model.getName();
				isDefault = model.isDefault();
			}
			Map<String,Object> macroLibraries = new HashMap<String,Object>();
			macroLibraries.put("uuid", id);
			macroLibraries.put("coePortal", CoEPortalSkins.getCoESkinsName(getContext()));
			macroLibraries.put("name", name);
			macroLibraries.put("sid", super.getContext().getSessionId());
			macroLibraries.put("isDefault", isDefault);
			
			return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal","console.system.name.create.htm",macroLibraries);
		}
		
		public String saveSystemName(String uuid,String systemName,boolean isDefault){

			StringBuffer result = new StringBuffer();
			CoeProcessLevelSystemNameModel model = new CoeProcessLevelSystemNameModel();
			model.setUUId(uuid);
			model.setName(systemName);
			model.setDefault(isDefault);
			// An empty uuid creates a record and any other value updates one. The method returns
			// "1" on success and "-1" on failure. Creation catches only SQLException, while the
			// update path catches any exception.
			if(uuid.equals("")){
				try {
					CoeProcessLevelSystemNameDaoFactory.createCoeProcessLevelSystemName().create(model);
					result.append("1");
				}catch (SQLException e) {
					result.append("-1");
					e.printStackTrace();
				}
			}else{
				try {
					CoeProcessLevelSystemNameDaoFactory.createCoeProcessLevelSystemName().update(model);
					result.append("1");
				} catch (Exception e) {
					result.append("-1");
					e.printStackTrace();
				}
			}
			return result.toString();
		}
		
		public String removeSystemName(String uuid){
			// Returns the DAO's removal result unchanged.
			return CoeProcessLevelSystemNameDaoFactory.createCoeProcessLevelSystemName().removeSysatemName(uuid);
		}
		
		public String editButton(String condition){

			// Saves a button and returns its freshly rendered row, so the page can insert or
			// replace that row. An empty string means the save failed or the DAO reported no rows
			// changed. navSliderUUID is set only when creating, so an update does not send the
			// slider link in the model.
			JSONObject json = JSONObject.parseObject(condition);
			CoENavButtonModel model = new CoENavButtonModel();
			String buttonUUID = json.getString("buttonUUID");
			model.setActionType(json.getString("actionType"));
			model.setActionValue(json.getString("actionValue"));
			model.setMenuIcon(json.getString("menuIcon"));
			model.setMenuTip(json.getString("menuTip"));
			model.setMenuTitle(json.getString("menuTitle"));
			model.setTarget(json.getString("target"));
			if(StringUtils.isEmpty(buttonUUID)){//保存新的
				try {
					model.setNavSliderUUID(json.getString("navSliderUUID"));
					// A new button goes after the highest order index that the button DAO reports.
					model.setOrderIndex(CoENavDaoFactory.createNavButton().getMaxOrderIndex() + 1);
					model.setCreateUser(_uc.getUID());
					model.setUUID(UUIDGener.getUUID());
					// A result of zero or less counts as failure, the same rule the update branch
					// applies.
					int r = CoENavDaoFactory.createNavButton().create(model);
					if(r<=0){
						return "";
					}else{
						return getButtonTrHtml(model);
					}
				} catch (SQLException e) {
					e.printStackTrace();
					return "";
				}
			} else {//修改
				try {
					model.setUUID(buttonUUID);
					int r = CoENavDaoFactory.createNavButton().update(model);
					if(r<=0){
						return "";
					}else{
						return getButtonTrHtml(model);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "";
				}
			}
		}
		
		public String getButtonHtml(String condition){//单个按钮时得到html值

			Map<String,Object> macroLibraries = new HashMap<String,Object>();
			JSONObject json = JSONObject.parseObject(condition);

			macroLibraries.put("coePortal", json.getString("coePortal"));
			
			String buttonUUID ;
			try{
				buttonUUID = json.getString("buttonUUID");
			}catch(Exception e){
				buttonUUID = null;
			}

			String navSliderUUID;
			try{
				navSliderUUID = json.getString("navSliderUUID");
			}catch(Exception e){
				navSliderUUID = null;
			}
			
			CoENavButtonModel model;
			if(StringUtils.isNotEmpty(buttonUUID)) {
				model = CoENavDaoFactory.createNavButton().findButtonByUUID(buttonUUID);
				if(model==null){
					model = new CoENavButtonModel();
					model.setUUID(buttonUUID);
				}
			} else
				model = new CoENavButtonModel();
			
			StringBuffer html = new StringBuffer();
			html.append("<div style='width:100%;height:350px;'>");
			html.append("	<table cellpadding='0' cellspacing='0' class='coe_console_button_table'>");
			html.append("		<tr>");
			html.append("			<td style='width: 150px;' class='coe_console_button_tips'><I18N#标题></td>");
			html.append("			<td><input type='text' name='menuTitle' id='menuTitle' value='").append(escapeText(model.getMenuTitle())).append("'/></td>");
			html.append("		</tr>");
			html.append("		<tr>");
			html.append("			<td class='coe_console_button_tips'><I18N#提示></td>");
			html.append("			<td><input type='text' name='menuTip' id='menuTip' value='").append(escapeText(model.getMenuTip())).append("'/></td>");
			html.append("		</tr>");
			html.append("		<tr>");
			html.append("			<td class='coe_console_button_tips'><I18N#请求类型></td>");
			html.append("			<td>");
			html.append("				<select name='actionType' id='actionType'>");
			html.append("					<option ").append(CoENavConstant.NAV_BUTTON_ACTION_TYPE_URL.equals(model.getActionType())?"selected='selected'":"");
			html.append(" value='").append("1").append("'>URL</option>");
			html.append("					<option ").append(CoENavConstant.NAV_BUTTON_ACTION_TYPE_JAVASCRIPT.equals(model.getActionType())?"selected='selected'":"");
			html.append(" value='").append("2").append("'>JavaScript</option>");
			html.append("				</select>");
			html.append("				</td>");
			html.append("		</tr>");
			// The target row is hidden when the action type is JavaScript, since target applies to
			// URL actions.
			html.append("		<tr id='targetTr' ").append(CoENavConstant.NAV_BUTTON_ACTION_TYPE_JAVASCRIPT.equals(model.getActionType())?"style='display:none;'":"").append(">");
			html.append("			<td class='coe_console_button_tips'>Target</td>");
			html.append("			<td>");
			html.append("				<select name='target' id='target'>");
			html.append("					<option ").append("mainFrame".equals(model.getTarget())?"selected=selected":"").append(" value='").append("mainFrame").append("'>mainFrame</option>");
			html.append("					<option ").append("_blank".equals(model.getTarget())?"selected=selected":"").append("  value='").append("_blank").append("'>_blank</option>");
			html.append("					<option ").append("_self".equals(model.getTarget())?"selected=selected":"").append(" value='").append("_self").append("'>_self</option>");
			html.append("				</select>");
			html.append("				</td>");
			html.append("		</tr>");
			html.append("		<tr>");
			html.append("			<td class='coe_console_button_tips'><I18N#请求值></td>");
			html.append("			<td><input type='text' name='actionValue' id='actionValue' value=\"").append(escapeText(model.getActionValue())).append("\"/> <font color='red'>*</font></td>");
			html.append("		</tr>");
			html.append("		<tr>");
			html.append("			<td class='coe_console_button_tips'><I18N#菜单背景图标></td>");
			html.append("			<td><input type='text' name='menuIcon' id='menuIcon' value='").append(escapeText(model.getMenuIcon())).append("'/></td>");
			html.append("		</tr>");
			html.append("		<tr>");
			html.append("			<td style='border:0px;'>&nbsp;</td>");
			html.append("			<td style='border:0px;'><input type='button' onclick='editConsoleButtonExit(this)' value='").append(StringUtils.isEmpty(model.getUUID()) ? "<I18N#添加>" : "<I18N#修改>" ).append("' style='width:100px;' />")
			.append("<a href='#' onclick='consoleButtonExit();' class='coe_console_button_exit'><I18N#取消></a></td>");
			html.append("		</tr>");
			html.append("	</table>");
			// The hidden slider field prefers the stored button's slider. It falls back to the
			// navSliderUUID sent in the request, which is the only source for a new button.
			html.append("<input type='hidden' name='navSliderUUID' id='navSliderUUID' value='").append(escapeText(StringUtils.isEmpty(model.getNavSliderUUID()) ? navSliderUUID : model.getNavSliderUUID()) ).append("' />");
			html.append("<input type='hidden' name='buttonUUID' id='buttonUUID' value='").append(escapeText(model.getUUID())).append("' />");

			html.append("</div>");
			macroLibraries.put("consoleBotton", html.toString());
			return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "console.params.button.htm",macroLibraries );
		}
		
		public String updateIndex(String condition){

			JSONObject json = JSONObject.parseObject(condition);
			String channelUUID1 = json.getString("channelUUID1");
			String orderIndex1 = json.getString("orderIndex1");
			String channelUUID2 = json.getString("channelUUID2");
			String orderIndex2 = json.getString("orderIndex2");
			
			String r = "-1";
			r = CoENavDaoFactory.createNavSlider().updateOrderIndex(channelUUID1, orderIndex2);
			r = CoENavDaoFactory.createNavSlider().updateOrderIndex(channelUUID2, orderIndex1);
			
			return r;
		}
		
		public String delChannel(String condition){

			JSONObject json = JSONObject.parseObject(condition);
			String channelUUID = json.getString("channelUUID");
			
			// The channel's sliders are deleted before the channel itself.
			CoENavDaoFactory.createNavSlider().delSlidersByChannelUUID(channelUUID);
			
			CoENavDaoFactory.createNavChannel().delChannelByUUID(channelUUID);
			
			// Returns the refreshed channel rows. getAllChannel does not use its JSON argument,
			// which is why null is passed.
			return getAllChannel(null);
		}
		
		
		public String delSlider(String condition){
			JSONObject json = JSONObject.parseObject(condition);
			String sliderUUID = json.getString("sliderUUID");
			List<CoENavButtonModel> coENavButtonModels = CoENavDaoFactory.createNavButton().findButtonsBySliderUUID(sliderUUID);
			if(coENavButtonModels!=null && coENavButtonModels.size()>0){
				int size = coENavButtonModels.size();
				for(int i=0;i<size;i++){
					// Each button of the slider is deleted first, and then the slider itself.
					CoENavDaoFactory.createNavButton().delButtonById(coENavButtonModels.get(i).getUUID());//先删除按钮，再删除目录
				}
			}
			return CoENavDaoFactory.createNavSlider().delSliderByUUID(sliderUUID);
		}
		
		
		public String delButtons(String condition){
			JSONObject json = JSONObject.parseObject(condition);
			String ids = json.getString("ids");//以 | 分隔的按钮UUID
			// ids holds button UUIDs joined by "|". Empty pieces are skipped, so "a||b|" deletes a
			// and b. The method returns "1" whatever the DAO results are.
			String[] buttons = ids.split("\\|");
			for(int i=0;i<buttons.length;i++){
				String bUUID = buttons[i];
				if(StringUtils.isNotEmpty(bUUID)){
					CoENavDaoFactory.createNavButton().delButtonById(bUUID);
				}
			}
			return "1";
		}
		//判断项目导入状态是否可用
		
		public String getStatus(String condition){
			
			// Returns "1" only when the project status is "1" and its workspace state is "0", and
			// "0" otherwise. If a query throws, the defaults "1" and "0" stay in place, which
			// yields "1".
			JSONObject json = JSONObject.parseObject(condition);
			String uuid = "";
			try{
				uuid = json.getString("projectUUID");
			}catch(Exception e){
				return "1";
			}
			String status = "1";
			String wsState = "0";	
			try {
				// The workspace state comes from the workspace that the project row references
				// through wsid.
				status = DBSql.getString("select project_status from SYS_COE_PROJECT where uuid=?", new Object[]{uuid});
				wsState = DBSql.getString("SELECT ws_state FROM APP_ACT_COE_PAL_WORKSPACE ws where ws.uuid in (select wsid from SYS_COE_PROJECT s where s.uuid=?)", new Object[]{uuid});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if("1".equals(status) && "0".equals(wsState)){
				return "1";
			}else{
				return "0";
			}
		}
		
		/**
		 * 从vue的navheader得到的页面
		 * @param mainType
		 * @return
		 */
		public String getVueNavHeader(String mainType) {
			
			// Works out which view the single-page app opens, mainType, and renders main.htm with
			// it. "4" is forced for a security admin when high security is on. A blank value makes
			// managers go to "1" when they have active workspaces and "0" otherwise, and
			// non-managers go to "3" when they belong to a team and "2" otherwise. "5" is decided
			// by team membership alone. Any other value is passed through.
			Map<String, Object> macroLibraries = new HashMap<>();
			macroLibraries.put("sessionId", getContext().getSessionId());
			boolean isSecAdminUser = false;
			if (HighSecurityUtil.isON() && HighSecurityUtil.isSecAdminUser(_uc.getUID())) {
				mainType = "4";
				isSecAdminUser = true;
			}
			macroLibraries.put("isSecAdminUser", isSecAdminUser);
			
			//把安全配置传入前台方便显示
			boolean isSecurityPwdChange = AWSPortalConf.isSecurityPwdChange();
			//把强制修改密码写入进去
			macroLibraries.put("isSecurityPwdChange", isSecurityPwdChange);
			
			Passwd passwd = new Passwd();
			UserModel userModel = super.getContext().getUserModel();
			boolean forceChangePwd = false;
			// 通过反射调用 User.getPassword 计算默认密码的密文
			try {
				@SuppressWarnings("rawtypes")
				Constructor _cons = null;
				@SuppressWarnings("rawtypes")
				Class[] parameterTypes = new Class[0];
				_cons = ClassReflect.getConstructor("com.evvalio.bpms.org.dao.User", parameterTypes);
				if (_cons != null) {
					Object[] paras = new Object[0];
					Object userObject = _cons.newInstance(paras);
					Method loginCheckSecurityMethod = User.class.getMethod("getPassword", String.class, String.class);
					Object dparams = loginCheckSecurityMethod.invoke(userObject, userModel.getUID(), AWSPortalConf.getSecurityPwdDefault());
					String newPwd = (String)dparams;
					if (isSecurityPwdChange && userModel.getPassword().equals(newPwd)) {
						forceChangePwd = true;
					}
				}

			} catch (Exception e) {
				//反射失败时按 deepMD5 比较默认密码
				if (isSecurityPwdChange && userModel.getPassword().equals(passwd.deepMD5(AWSPortalConf.getSecurityPwdDefault()))) {
					// The deepMD5 fallback works the same way as in getNavHeader: a failure on the
					// reflective path compares against deepMD5 of the configured default password.
					forceChangePwd = true;
				}
			}
			macroLibraries.put("forceChangePwd", forceChangePwd);
			boolean isSecurityPwdComplexity = AWSPortalConf.isSecurityPwdComplexity();
			int securityMinPwdLength = AWSPortalConf.getSecurityMinPwdLength();
			int securityMaxPwdLength = AWSPortalConf.getSecurityMaxPwdLength();
			macroLibraries.put("isSecurityPwdComplexity", isSecurityPwdComplexity);
			macroLibraries.put("securityMinPwdLength", securityMinPwdLength);
			macroLibraries.put("securityMaxPwdLength", securityMaxPwdLength);
			macroLibraries.put("uid", _uc.getUID());
			
			AppAPI appApi = SDK.getAppAPI();
			boolean isNoticeActive = appApi.isActive("com.evvalio.apps.notification");        
			if(isNoticeActive){
				macroLibraries.put("isNoticeActive", true);
			}else{
				macroLibraries.put("isNoticeActive", false);
			}
			
			String userId = _uc.getUID();
			CoeUser userDao = new CoeUser();
			boolean isManage = false;
			// The admin UID always counts as a manager, without asking the CoE user DAO.
			if("admin".equals(userId)){
				isManage = true;
			}else{
				isManage= userDao.isCoEManager(_uc.getUID());
			}
			macroLibraries.put("isManage", isManage);
			
			if (UtilString.isEmpty(mainType)) {
				mainType = "2";// 默认哪里都没有数据
				if (isManage) {
					CoeWorkSpaceWeb wsWeb = new CoeWorkSpaceWeb(_uc);
					List<CoeWorkSpaceModel> wsList = wsWeb.getActiveCoeWorkSpaceData();
					// getPalNavHeaderData relies on this check: it reads element 0 of the
					// workspace list whenever mainType is "1".
					if (wsList.size() > 0) {
						mainType = "1";// 管理员默认进到资产库
					} else {
						mainType = "0"; // 什么都没有
					}
				} else {
					// When the cooperation app is not installed, a non-manager keeps the default
					// "2".
					boolean isCoopActive = CoeCooperationAPIManager.getInstance().isInstall();
					if (isCoopActive) {
						List<CoeCooperationTeamModel> teamList = CoeCooperationAPIManager.getInstance().queryJoindTeamList(_uc.getUID(), true, true);
						if (teamList.size() > 0) {
							mainType = "3";// 普通人员如果有team，进入小组
						} else {
							mainType = "2";// 没有小组，默认进首页不变
						}
					}
				}
			} else if ("5".equals(mainType)) {
				 // 5代表切换回首页，根据所在小组决定进入位置
				mainType = "2";
				
				boolean isCoopActive = CoeCooperationAPIManager.getInstance().isInstall();
				if (isCoopActive) {
					List<CoeCooperationTeamModel> teamList = CoeCooperationAPIManager.getInstance().queryJoindTeamList(_uc.getUID(), true, true);
					if (teamList.size() > 0) {
						mainType = "3";// 普通人员如果有team，进入小组
					} else {
						mainType = "2";// 没有小组，默认进首页不变
					}
				}
			}
			
			macroLibraries.put("mainType", mainType);
			
			// Serializes every entry put so far, mainType included, so the page also receives
			// these values as one JSON setting object.
			macroLibraries.put("settingParam", JSON.toJSON(macroLibraries));
			
			return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal","main.htm", macroLibraries);
			
		}
		
		public String getPalNavHeaderData(String mainType) {
			// Returns JSON for the header widgets of a given mainType: workspace or team choices
			// with a default selection, the team-manager flag, and the app launcher list. When a
			// default team exists, the app list is cut down to what the user may use in that team.
			ResponseObject ro = ResponseObject.newOkResponse();
			ro.put("userPhoto",SDK.getPortalAPI().getUserPhoto(_uc, _uc.getUID()));
			AppAPI appApi = SDK.getAppAPI();
			boolean isPbulishActive  = appApi.isActive("com.evvalio.apps.coe.pal.publisher");
			ro.put("isPbulishActive", isPbulishActive);
			new CoeUser();

			boolean isCooperationActive = CoeCooperationAPIManager.getInstance().isInstall();
			ro.put("isCooperationActive", isCooperationActive);
			
			JSONArray wsOptions = new JSONArray();
			String wsLabel = "";
			String wsValue = "";
			
			JSONArray teamOptions = new JSONArray();
			String teamLabel = "";
			String teamValue = "";
			String teamId = "";
			boolean isTeamManager = false;
			// "0" (nothing available), "2" (home page) and "4" (security admin) add no options, so
			// the labels and values stay empty.
			if(!"0".equals(mainType)){
				if ("1".equals(mainType)) {
					CoeWorkSpaceWeb wsWeb = new CoeWorkSpaceWeb(_uc);
					List<CoeWorkSpaceModel> wsList = wsWeb.getActiveCoeWorkSpaceData();
					for (CoeWorkSpaceModel model : wsList) {
						JSONObject wsObj = new JSONObject();
						wsObj.put("value", model.getUUId());
						wsObj.put("label", model.getWsName());
						wsOptions.add(wsObj);
					}
					// The first active workspace becomes the default selection. This assumes the
					// list is non-empty, which getVueNavHeader checks before it chooses "1".
					wsValue = wsList.get(0).getUUId();
					wsLabel =wsList.get(0).getWsName();
				} else if ("2".equals(mainType)) {
					// 进入首页
				}else if ("3".equals(mainType)) {
					if(isCooperationActive){
						List<CoeCooperationTeamModel> teamList = CoeCooperationAPIManager.getInstance().queryJoindTeamList(_uc.getUID(), true, true);
						if (teamList.size() > 0) {
							for (CoeCooperationTeamModel team : teamList) {
								JSONObject teamObj = new JSONObject();
								// A team's option value joins the team id and its workspace id
								// with "|". teamId is also kept separately for the permission
								// lookup below.
								teamObj.put("value", team.getId() + "|" + team.getWsId());
								teamObj.put("label", team.getTeamName());
								teamObj.put("teamId", team.getId());
								JSONObject teamLogo = JSONObject.parseObject(team.getTeamLogo());
								teamObj.put("teamLogo", teamLogo);
								teamOptions.add(teamObj);
								// Once one team reports the user as manager, later teams are not
								// checked.
								if (!isTeamManager) {
									isTeamManager = CoeCooperationAPIManager.getInstance().isTeamManager(team.getId(), _uc.getUID());
								}
							}
							// The first team becomes the default selection, and its teamId later
							// selects which filtered app list is returned.
							teamLabel =teamOptions.getJSONObject(0).getString("label");// 设置默认的项目选中
							teamValue = teamOptions.getJSONObject(0).getString("value");
							teamId = teamOptions.getJSONObject(0).getString("teamId");
						}
					}
				}else if ("4".equals(mainType)) {
					//安全保密管理员角色，不需要进行处理
				}
				
			}
			ro.put("wsOptions", wsOptions);
			ro.put("wsLabel", wsLabel);
			ro.put("wsValue", wsValue);
			
			ro.put("teamOptions", teamOptions);
			ro.put("teamLabel", teamLabel);
			ro.put("teamValue", teamValue);
			ro.put("isTeamManager", isTeamManager);
			
			// 获取扩展应用
			JSONArray appList = new JSONArray();
			List<ExtendsAppProfile> apps = ExtendsAppManager.getList();
			for (ExtendsAppProfile profile : apps) {
				// The mapping-management app and any app that is not active are left out of the
				// launcher.
				AppContext appContext = profile.getAppContext();
				// 不需要的图标不显示
				if(appContext.getId().equals("com.evvalio.apps.coe.pal.mappingmanagement")){
					continue;
				}else if(!appApi.isActive(appContext.getId())){//判断App是否可用
					continue;
				}
				JSONObject app = new JSONObject();
				app.put("appId", appContext.getId());
				app.put("name", appContext.getNameI18N());
				String desc = SDK.getAppAPI().getProperty(appContext.getId(), "description");
				// A missing description falls back to a fixed one-line text.
				app.put("desc", UtilString.isEmpty(desc)?"一句话简介":desc.trim());
				app.put("clazzName", profile.getMainClass());
				JSONObject icon = new JSONObject();
				// A missing icon code or color falls back to fixed defaults.
				if (UtilString.isEmpty(appContext.getIconFontCode())) {
					icon.put("icon", "&#58959;");
				} else {
					icon.put("icon", appContext.getIconFontCode());// 图标
				}
				if (UtilString.isEmpty(appContext.getIconFontColor())) {
					icon.put("color", "#009688");
				} else {
					icon.put("color", appContext.getIconFontColor());// 图标颜色
				}
				app.put("icon", icon);
				appList.add(app);
			}
			//添加“建模管理”
			JSONObject method = new JSONObject();
			// Built-in entries for modeling, backup and recycle bin are added after the extension
			// apps, followed by the classification-marking entry when high security is on.
			method.put("appId", "method");
			method.put("name", "建模管理");
			method.put("desc", "元模型定义管理中心");
			method.put("clazzName", "method");
			JSONObject icon = new JSONObject();
			icon.put("icon", "&#59232;");
			icon.put("color", "#4E7FF9");
			method.put("icon", icon);
			appList.add(method);
			// 添加“备份”功能
			JSONObject backup = new JSONObject();
			backup.put("appId", "backup");
			backup.put("name", "数据备份");
			backup.put("desc", "备份还原流程资产");
			backup.put("clazzName", "backup");
			JSONObject icon2 = new JSONObject();
			icon2.put("icon", "&#xe881;");
			icon2.put("color", "#ff9421");
			backup.put("icon", icon2);
			appList.add(backup);
			// 添加回收站
			JSONObject recycle = new JSONObject();
			recycle.put("appId", "recycle");
			recycle.put("name", "回收站");
			recycle.put("desc", "恢复删除模型文件");
			recycle.put("clazzName", "recycle");
			JSONObject icon3 = new JSONObject();
			icon3.put("icon", "&#58918;");
			icon3.put("color", "#D9001B");
			recycle.put("icon", icon3);
			appList.add(recycle);
			
			if (HighSecurityUtil.isON()) {
				// 添加“密级标定” 仅在高密系统开启
				JSONObject mark = new JSONObject();
				mark.put("appId", "mark");
				mark.put("name", "密级标定");
				mark.put("desc", "快速标定文件密级");
				mark.put("clazzName", "mark");
				JSONObject icon4 = new JSONObject();
				icon4.put("icon", "&#xe758;");
				icon4.put("color", "#4E7FF9");
				mark.put("icon", icon4);
				appList.add(mark);
			}
						
			JSONObject teamAppList = new JSONObject();
			if (UtilString.isNotEmpty(teamId)) {
				for (int i = 0; i < teamOptions.size(); i++) {
					String tempTeamId = teamOptions.getJSONObject(i).getString("teamId");
					// For each team, an app is kept only when its appId is in the user's
					// permission set for that team. Example: with permissions for team T1 of
					// {backup} and high security off, T1's list is [backup].
					Set<String> appPerm = CooperationCache.getUserAPPPermission(tempTeamId, _uc.getUID());
					JSONArray tempList = new JSONArray();
					for (int j = 0; j < appList.size(); j++) {
						JSONObject app = appList.getJSONObject(j);
						if (appPerm.contains(app.getString("appId"))) {
							tempList.add(JSON.parseObject(JSON.toJSONString(app)));
						}
						// 密级标定功能仅高密模式可用，跳过权限检查
						if (HighSecurityUtil.isON() && app.getString("appId").equals("mark")) {
							// When high security is on, the marking entry is added whatever the
							// team permissions say.
							tempList.add(JSON.parseObject(JSON.toJSONString(app)));
						}
					}
					teamAppList.put(tempTeamId, tempList);
				}
				// A JSON round-trip makes each team's list hold separate objects. appList is then
				// replaced by the default team's list. teamId is non-empty only when mainType was
				// "3" and the user has at least one team.
				appList = JSON.parseArray(JSON.toJSONString(teamAppList.getJSONArray(teamId)));
			}
			ro.put("teamAppList", teamAppList);
			ro.put("appList", appList);
			return ro.toString();
		}
		
		/**
		 * 通过传送的状态得到用户的状态
		 * @param wsId mainType1
		 * @param teamId  mainType3
		 * @return
		 */
		public String getUserPerm(String wsId, String teamId) {
			// wsId is not read. The cooperation manager fills the response with the user's action
			// permissions in the given team.
			ResponseObject ro = ResponseObject.newOkResponse();
			CoeCooperationAPIManager.getInstance().queryCooperationMemberActionPerm(teamId, _uc.getUID(), ro);
			return ro.toString();
		}
		
		public String saveAccessLog(String moduleCategory){
			// Logging is off unless the app property IS_RECORD_OP_LOG is true, and in that case an
			// OK response is returned without recording anything.
			if(!SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)){
				return ResponseObject.newOkResponse().toString();
			}
			
			// The switch maps each known module key to an audit category and a message. An unknown
			// key leaves both null, so nothing is logged. A null moduleCategory throws
			// NullPointerException in the switch.
			String tempModuleCategory = null;
			String info = null;
			switch(moduleCategory){
			
			case "workspaceManage":
				tempModuleCategory = "PAL资产库管理";
				info = "访问资产库管理模块";
				break;
			case "cooperationManage":
				tempModuleCategory = "PAL小组管理";
				info = "访问PAL小组管理模块";
				break;
			case "palUser":
				tempModuleCategory = "PAL用户管理";
				info = "访问组织管理-PAL用户模块";
				break;
			case "themeStyle":
				tempModuleCategory = "PAL门户设置";
				info = "访问门户设置-主题风格模块";
				break;
			case "commonRepository":
				tempModuleCategory = "PAL门户设置";
				info =  "访问门户设置-常用流程模块";
				break;
			case "userGroup":
				tempModuleCategory = "PAL门户设置";
				info = "访问门户设置-浏览用户模块";
				break;
			case "method":
				tempModuleCategory = "PAL应用中心";
				info = "访问建模管理模块";
				break;
			case "backup":
				tempModuleCategory = "PAL应用中心";
				info = "访问数据备份模块";
				break;
			case "recycle":
				tempModuleCategory = "PAL应用中心";
				info =  "访问回收站模块";
				break;
			case "workspace":
				tempModuleCategory = "PAL资产库管理";
				info = "访问资产库";
				break;
			case "cooperation":
				tempModuleCategory = "PAL小组管理";
				info = "访问PAL小组";
				break;
			}
	
			// Only recognized modules produce an "access" audit entry.
			if (UtilString.isNotEmpty(tempModuleCategory)) {
				CoEOpLogAPI.auditOkOp(_uc, tempModuleCategory, "access", info);
			}
			// Returns OK whether or not an entry was written.
			return ResponseObject.newOkResponse().toString();
		}
}
