/*
 * Builds the list of plugin profiles this app hands to the platform when register is called, in a
 * fixed order: the AddOns implementation, five HTTP-callable ASLP endpoints, six cache classes,
 * three DC file processors, three access-control entries, two app extensions and then three more
 * ASLP endpoints. The two app extensions each carry HTML merged from this app's page templates and
 * point back at the registerApp endpoint added earlier in the same list. Nothing is kept between
 * calls; each call builds and returns a fresh list.
 */
package com.evvalio.apps.addons.xpages.listener;

import com.evvalio.apps.addons.xpages.addons.XPagesAddOns;
import com.evvalio.apps.addons.xpages.aslp.CreateTemplateByContent;
import com.evvalio.apps.addons.xpages.aslp.DeleteTemplate;
import com.evvalio.apps.addons.xpages.aslp.QueryCwListByTemplateId;
import com.evvalio.apps.addons.xpages.aslp.QueryTemplateInfo;
import com.evvalio.apps.addons.xpages.aslp.RegisterApp;
import com.evvalio.apps.addons.xpages.aslp.XpagesResDist;
import com.evvalio.apps.addons.xpages.aslp.XpagesResInstall;
import com.evvalio.apps.addons.xpages.aslp.XpagesResUpgrade;
import com.evvalio.apps.addons.xpages.cache.XPagesContentWindowCache;
import com.evvalio.apps.addons.xpages.cache.XPagesLinkGroupCache;
import com.evvalio.apps.addons.xpages.cache.XPagesLinkQuicklyFunctionCache;
import com.evvalio.apps.addons.xpages.cache.XPagesOperationCache;
import com.evvalio.apps.addons.xpages.cache.XPagesResCache;
import com.evvalio.apps.addons.xpages.cache.XPagesTemplateCache;
import com.evvalio.apps.addons.xpages.dc.XPagesImportFileProcessor;
import com.evvalio.apps.addons.xpages.dc.XPagesResFileProcessor;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AddOnsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 注册本App的插件：AddOns、ASLP终端、缓存、DC文件处理、管理权限及XPages扩展App。
 */
public class Plugins implements PluginListener{
	
	@Override
	public List<AWSPluginProfile> register(AppContext context) {	  
		// Profiles are appended in the order below and returned in that order. An exception thrown
		// outside the DW try block propagates out of register, so none of the profiles built up to
		// that point are returned.
		List<AWSPluginProfile> list=new ArrayList<AWSPluginProfile>();
		//注册AWS拓展实现类
		list.add(new AddOnsPluginProfile(XPagesAddOns.class.getName()));	
		//注册ASLP终端
		list.add(new ASLPPluginProfile("registerApp", RegisterApp.class.getName(), "开发者注册XPages扩展App", new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("queryCwListByTemplateId", QueryCwListByTemplateId.class.getName(), "根据模板查询内容窗体列表", new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("queryTemplateInfo", QueryTemplateInfo.class.getName(), "查询模板信息", new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("createTemplateByContent", CreateTemplateByContent.class.getName(), "根据一个xpages文件的内容创建一个xpages模板记录", new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));
		list.add(new ASLPPluginProfile("deleteTemplate", DeleteTemplate.class.getName(), "根据模板id删除模板", new HttpASLP(HttpASLP.AUTH_AWS_SID, null)));

		//注册缓存
		list.add(new CachePluginProfile(XPagesTemplateCache.class));
		list.add(new CachePluginProfile(XPagesContentWindowCache.class));
		list.add(new CachePluginProfile(XPagesOperationCache.class));
		list.add(new CachePluginProfile(XPagesResCache.class));
		//分组
		list.add(new CachePluginProfile(XPagesLinkGroupCache.class));
		list.add(new CachePluginProfile(XPagesLinkQuicklyFunctionCache.class));

		//注册dc文件处理
		list.add(new DCPluginProfile("!myfile",XPagesImportFileProcessor.class.getName(), "模板文件导入导出", false));
		list.add(new DCPluginProfile("!myfile",XPagesImportFileProcessor.class.getName(), "临时文件模板导出", false));
		list.add(new DCPluginProfile("-res",XPagesResFileProcessor.class.getName(), "资源文件处理", false));
		
		//注册管理权限
		//有权管理模板
		ACAccessMode[] acModesForTemplate = new ACAccessMode[1];
		acModesForTemplate[0] = new ACAccessMode("有权管理模板", 0);
		list.add(new ACPluginProfile("xpages.tplmanagetype", "有权管理模板", null, acModesForTemplate, false, true));
		//注册功能快捷栏管理权限
		ACAccessMode[] groupmanage = new ACAccessMode[1];
		groupmanage[0] = new ACAccessMode("功能快捷栏管理权限", 0);
		list.add(new ACPluginProfile("xpages.link.group.ac", "功能快捷栏管理权限", null, groupmanage, false, true));
		//注册个人功能快捷链接管理权限
		ACAccessMode[] linkmanage = new ACAccessMode[1];
		linkmanage[0] = new ACAccessMode("个人功能快捷链接管理权限", 0);
		list.add(new ACPluginProfile("xpages.linkquickly.ac", "个人功能快捷链接管理权限", null, linkmanage, false, true));

		//注册DW数据视图容器
		try{
			String contextAll = HtmlPageTemplate.merge("com.evvalio.apps.addons.xpages", "console.m.dw.design.xPageRegister.htm", null);
			Map<String, Object> xpages = new HashMap<String,Object>();
			xpages.put("systemName", "DW数据视图");
			xpages.put("urlIdentifier", "CLIENT_DW_PORTAL");
			xpages.put("type", "3");
			xpages.put("xpagesContent", contextAll);
			list.add(new AppExtensionProfile("DW数据视图", "aslp://com.evvalio.apps.addons.xpages/registerApp", xpages));
		}catch (Exception e){
			//页面加载失败时跳过注册
		}

		//注册功能快捷栏
		String linkqPage = HtmlPageTemplate.merge("com.evvalio.apps.addons.xpages","xpages.linkquickly.register.html", null);
		Map<String, Object> linkq = new HashMap<>();
		linkq.put("systemName", "功能快捷栏");
		linkq.put("urlIdentifier", "com.evvalio.apps.addons.xpages_link_quickly");
		// Besides the keys also used for the DW extension, this map adds functionPre with the
		// value "linkquickly".
		linkq.put("functionPre", "linkquickly");
		linkq.put("type", "3");
		linkq.put("xpagesContent", linkqPage);
		list.add(new AppExtensionProfile("功能快捷栏", "aslp://com.evvalio.apps.addons.xpages/registerApp", linkq));
		//注册依赖3个ASLP终端

		list.add(new ASLPPluginProfile("resDist", XpagesResDist.class.getName(), "依赖分发",null));
		list.add(new ASLPPluginProfile("resInstall", XpagesResInstall.class.getName(), "依赖安装",null));
		list.add(new ASLPPluginProfile("resUpgrade", XpagesResUpgrade.class.getName(), "依赖升级",null));
		
		return list;
	}

}
