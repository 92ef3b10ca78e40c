/*
 * Handles favorite entries: opening one delegates to KnwlCenterWeb.openBrowseCardPage with the
 * favorite id and true, while cancel ignores its arguments and returns a plain OK response.
 */
package com.evvalio.apps.kms.web;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

public class FavoriteWeb extends ActionWeb{

	public FavoriteWeb(){
		
	}

	public FavoriteWeb(UserContext uc) {
		super(uc);
	}
	
	public String getHome(String title,String favoriteId) {
		return new KnwlCenterWeb(getContext()).openBrowseCardPage(favoriteId,true);
	}
	
	public String cancel(String title,String favoriteId) {
		return ResponseObject.newOkResponse().toString();
	}
}
