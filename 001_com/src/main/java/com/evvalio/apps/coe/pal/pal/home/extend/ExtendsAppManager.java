/*
 * Keeps a static, process-wide list of extension app profiles and serves them to the PAL home
 * page. register adds a profile or replaces the one with the same app id, and getList returns only
 * the profiles whose app is active. getMainPage finds a profile by main class, creates that class
 * through the app's class loader and calls its mainPage method by reflection to produce HTML. A
 * reflection failure is logged against the app, and an error message page is returned instead.
 */
package com.evvalio.apps.coe.pal.pal.home.extend;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ExtendsAppManager {
	
	/**
	 * Shared by all callers; register keeps at most one entry per app id, because it replaces any
	 * existing entry.
	 */
	private static List<ExtendsAppProfile> _list = new ArrayList<ExtendsAppProfile>();
	
	public static void register(String mainClass,AppContext appContext,String title,String desc){
		ExtendsAppProfile profile=createProfile(mainClass, appContext, title, desc);
		boolean isUpdate=false;
		int i=0;
		for(i=0;i<_list.size();i++){
			ExtendsAppProfile p=_list.get(i);
			// Matching is by app id, not by main class, so an app that registers a different main
			// class replaces its earlier entry.
			if(p.getAppContext().getId().equals(profile.getAppContext().getId())){
				isUpdate=true;
				SDK.getAppAPI().info(
						SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal"), 
						"扩展应用App["+profile.getAppContext().getNameI18N()+"]重新被注册");
				break;
			}
		}
		if(isUpdate==false){
			_list.add(profile);
			SDK.getAppAPI().info(
					SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal"), 
					"扩展应用App["+profile.getAppContext().getNameI18N()+"]注册成功");
		}else{
			// i still holds the index of the match because the loop broke there; removing and
			// re-adding moves the new profile to the end of the list.
			_list.remove(i);
			_list.add(profile);
		}
	}
	
	/**
	 * Returns the first profile with this main class, or null when none is registered.
	 */
	public static ExtendsAppProfile getProfile(String mainClass){
		for(ExtendsAppProfile p : _list){
			if(p.getMainClass().equals(mainClass)){
				return p;
			}
		}
		return null;
	}
	
	private static ExtendsAppProfile createProfile(String mainClass,AppContext appContext,String title,String desc){
		ExtendsAppProfile profile=new ExtendsAppProfile();
		profile.setAppContext(appContext);
		profile.setMainClass(mainClass);
		profile.setTitle(title);
		profile.setDesc(desc);
		return profile;
	}
	
	public static String getMainPage(String className,UserContext userContext,String wsId,String teamId){
		if(UtilString.isEmpty(className)){
			throw new AWSIllegalArgumentException("PAL应用扩展实现类", "EMPT");
		}
		ExtendsAppProfile profile = getProfile(className);
		if(!SDK.getAppAPI().isActive(profile.getAppContext().getId())){
			throw new AWSForbiddenException("应用["+profile.getAppContext().getName()+"]已停止，PAL应用扩展["+profile.getAppContext().getName()+"]暂不可用");
		}
		Constructor<?> cons=null;
		try {
			// If this lookup fails, cons stays null and the method falls through to the error
			// page.
			cons = ClassReflect.getConstructor(profile.getMainClass(),null,profile.getAppContext());
		} catch (Exception e) {
			e.printStackTrace();
			SDK.getAppAPI().err(profile.getAppContext(), profile.getMainClass()+"--"+e.toString());
		}
		if(cons!=null){
			try{
			     Class<?> mainClass=profile.getAppContext().getBindClassLoader().loadClass(profile.getMainClass());
			     Object obj = cons.newInstance();
			     // The target class must declare a public mainPage(UserContext, String, String),
			     // and its return value is turned into the page with toString.
			     Method execute=mainClass.getMethod("mainPage", new Class[] {UserContext.class,String.class,String.class});
			     return execute.invoke(obj,new Object[] {userContext,wsId,teamId}).toString();
			}catch(Exception e){
				e.printStackTrace();
				SDK.getAppAPI().err(profile.getAppContext(), profile.getMainClass()+"--"+e.toString());
			}
		}
		return SDK.getPortalAPI().getMessagePageOfError("提示", "应用不可用");
	}
	
	/**
	 * Builds a new list on each call, so changing the returned list does not change the registry.
	 */
	public static List<ExtendsAppProfile> getList(){
		List<ExtendsAppProfile> list=new ArrayList<ExtendsAppProfile>();
		for(ExtendsAppProfile p : _list){
			if(SDK.getAppAPI().isActive(p.getAppContext().getId())){
				list.add(p);
			}
		}
		return list;
	}

}
