/*
 * Builds the console home page by filling a map of template values and merging it with the
 * "console.home.htm" template of the com.evvalio.apps.coe.pal app. The values come from the
 * session, the user quota and the current user's ID.
 */
package com.evvalio.apps.coe.pal.console.web;

import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.team.user.model.CoeUserModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsoleWeb extends ActionWeb {

	private static final long serialVersionUID = -5233880576306054899L;
	
	private UserContext _uc ;
	
	public ConsoleWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	public String getConsole(String condition) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("coePortal", "default");
		macroLibraries.put("sid", super.getContext().getSessionId());
		
		//授权总人数大于已设置数则可以添加成员，否则不可添加
		List<CoeUserModel> records = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getCoeUserMainRecodes(0, 0);
		// The empty value leaves the add-member element visible only while the licensed maximum
		// exceeds the record count. For example, a quota of 10 with 10 records hides it.
		if (Quota.getMaxCoEBPAUser() > records.size()) {
			macroLibraries.put("isBPA", "");
		}else{
			macroLibraries.put("isBPA", "style='display:none'");
		}
		
		//拥有系统设置权限的用户
		if(_uc.getUID().equals("admin"))
		{
			// Only a UID exactly equal to "admin" gets an empty value. Unlike isBPA, the hiding
			// value here is a bare CSS declaration, not a whole style attribute.
			macroLibraries.put("isAdmin", "");
		}else
		{
			macroLibraries.put("isAdmin", "display: none;");
		}
		
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "console.home.htm", macroLibraries);
	}

}
