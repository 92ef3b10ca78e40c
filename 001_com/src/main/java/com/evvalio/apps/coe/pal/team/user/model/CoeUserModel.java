/*
 * Holds one user record with an id, user id, user name, an int admin flag and an account string,
 * each behind a plain getter and setter. The static constants give the entity name and the column
 * names for ID, USERID, ISADMIN and USERNAME; no constant is defined for the account.
 */
package com.evvalio.apps.coe.pal.team.user.model;

import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

public class CoeUserModel extends PlatformMetaModelBean {

	private static final long serialVersionUID = -284398061012044313L;

	public final static String DATABASE_ENTITY = "APP_ACT_COE_USER";

	public final static String FIELD_ID = "ID";

	public final static String FIELD_USER_ID = "USERID";
	public final static String FIELD_IS_ADMIN = "ISADMIN";
	public final static String FIELD_USER_NAME = "USERNAME";

	/**
	 * Unlike the other string fields this has no initializer, so getId returns null until setId is
	 * called.
	 */
	private String _id;

	public String getId() {
		return _id;
	}

	public void setId(String _id) {
		this._id = _id;
	}

	public String getUserId() {
		return _user_id;
	}

	public void setUserId(String _user_id) {
		this._user_id = _user_id;
	}

	public int getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(int isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getUserName() {
		return _user_name;
	}

	public void setUserName(String _user_name) {
		this._user_name = _user_name;
	}

	/**
	 * These default to an empty string and zero rather than null, so an unfilled model reads as
	 * blank.
	 */
	private String _user_id = "";
	private String _user_name = "";
	private int isAdmin = 0;

	private String userAccount = "";

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

}
