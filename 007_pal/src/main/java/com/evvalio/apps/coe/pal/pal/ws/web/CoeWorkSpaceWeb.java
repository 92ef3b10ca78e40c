package com.evvalio.apps.coe.pal.pal.ws.web;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;

public class CoeWorkSpaceWeb extends ActionWeb {
	private UserContext _uc;

	public CoeWorkSpaceWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}
}
