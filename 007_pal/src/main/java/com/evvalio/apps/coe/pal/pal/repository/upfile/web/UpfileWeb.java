package com.evvalio.apps.coe.pal.pal.repository.upfile.web;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;

public class UpfileWeb extends ActionWeb {
	private UserContext _uc;

	public UpfileWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}
}
