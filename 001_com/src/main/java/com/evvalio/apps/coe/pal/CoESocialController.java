/*
 * Serves console and navigation commands. The console page comes from ConsoleWeb, while the
 * params, channel-edit and nav-system commands delegate to NavigationWeb with the caller's
 * condition string.
 */
package com.evvalio.apps.coe.pal;

import com.evvalio.apps.coe.pal.console.web.ConsoleWeb;
import com.evvalio.apps.coe.pal.portal.web.NavigationWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.alibaba.fastjson.JSONObject;

/**
 * Coe中社会化小组模块 控制类
 * 
 *
 */
@Controller
public class CoESocialController {


	@Mapping("com.evvalio.apps.coe.pal_console")
	public String coeConsole(UserContext me, String condition) {
		ConsoleWeb web = new ConsoleWeb(me);
		return web.getConsole(condition);
	}
	
	@Mapping("com.evvalio.apps.coe.pal_console_params")
	public String coeConsoleParams(UserContext me, String condition) {
		NavigationWeb web = new NavigationWeb(me);
		return web.getNavMain(condition);
		
		
		
	}
	
	@Mapping("com.evvalio.apps.coe.pal_console_channel_edit")
	public String coeConsoleChannelEdit(UserContext me, String channelUUID,String condition) {
		NavigationWeb web = new NavigationWeb(me);
		// A null or blank condition is replaced with {'coePortal':'default'} before parsing, so
		// editChannel always receives a JSON object. A non-blank condition must itself parse as
		// JSON.
		condition=condition!=null &&condition.trim().length()!=0?condition:"{'coePortal':'default'}";
		JSONObject json = JSONObject.parseObject(condition);
		return web.editChannel(json,channelUUID);
		
		
	}
	@Mapping("com.evvalio.apps.coe.pal_console_nav_system")
	public String coeConsoleNavSystem(UserContext me, String condition) {
		NavigationWeb web = new NavigationWeb(me);
		// Unlike channel edit, the condition string is passed here unparsed and may be null.
		return web.getNavChannel(condition);
		
		
		
	}
	
}
