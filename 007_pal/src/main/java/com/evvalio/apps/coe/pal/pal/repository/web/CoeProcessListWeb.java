package com.evvalio.apps.coe.pal.pal.repository.web;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;

public class CoeProcessListWeb extends ActionWeb {
	private UserContext _uc;

	public CoeProcessListWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}
}
