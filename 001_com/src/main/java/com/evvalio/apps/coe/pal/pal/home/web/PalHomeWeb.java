/*
 * Web action for the PAL repository home page. It renders each active extension app twice, once as
 * a named entry and once as an icon-only entry, into the home page template. It also passes a
 * chosen class name on to ExtendsAppManager to open that app's main page.
 */
package com.evvalio.apps.coe.pal.pal.home.web;

import com.evvalio.apps.coe.pal.pal.home.extend.ExtendsAppManager;
import com.evvalio.apps.coe.pal.pal.home.extend.ExtendsAppProfile;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelNoCache;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PalHomeWeb extends ActionWeb {
	
	private UserContext _uc;
	
	public PalHomeWeb(UserContext uc) {
		super(uc);
		_uc=uc;
	}

	public String getHomeHtml(String wsid){
		StringBuffer sb=new StringBuffer();
		StringBuffer smallSb=new StringBuffer();
		List<ExtendsAppProfile> list=ExtendsAppManager.getList();
		for(ExtendsAppProfile profile : list){
			AppContext appContext = profile.getAppContext();
			if(SDK.getAppAPI().isActive(appContext.getId())){
				// clazzName holds the profile's main class, the same key that getMainPage uses to
				// look up the profile when toAppHome is called.
				sb.append("<li clazzName=\""+profile.getMainClass()+"\"><img src=\""+appContext.getIcon16Url(_uc)+"\" />"+appContext.getName()+"</li>");
				smallSb.append("<li clazzName=\""+profile.getMainClass()+"\"><img src=\""+appContext.getIcon16Url(_uc)+"\" awsui-qtip=\""+appContext.getName()+"\" /></li>");
			}
		}
		Map<String,Object> macroLibraries=new HashMap<String,Object>();
		macroLibraries.put("html", sb.toString());
		macroLibraries.put("smallHtml", smallSb.toString());
		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("wsid", wsid);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.repository.home.htm", macroLibraries);
	}
	
	public String toAppHome(String wsId,String teamId,String clazzName){
		return ExtendsAppManager.getMainPage(clazzName, _uc, wsId, teamId);
	}
	
	static{
		// Reloads CoeProcessLevelNoCache once, when the class is first initialized and before any
		// instance is built.
		CoeProcessLevelNoCache.getInstance().reload();
	}
	
	
	

}
