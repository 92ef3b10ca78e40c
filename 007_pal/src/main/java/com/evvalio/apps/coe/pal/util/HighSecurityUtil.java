/*
 * Works with the platform's high-security mode. When the mode is on, the user ids of system
 * administrators, security administrators and auditors are read as space-separated strings from
 * the security model, and the membership checks and the third-party login rule are built on those
 * lists. Security-level checks compare the current user's level and, for repository models, the
 * model's own level. The class also reads the app's file-security switch property and looks up an
 * uploaded file's level in the database.
 */
package com.evvalio.apps.coe.pal.util;

import com.evvalio.apps.coe.pal.components.model.PALSecurityLevelModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class HighSecurityUtil {

	public static boolean isON() {
		return HighSecurity.isON();
	}
	
	
	/**
	 * With the mode on, a security administrator is allowed even if also listed as system
	 * administrator or auditor; other system administrators and auditors are refused; everyone
	 * else is allowed. With the mode off, everyone is allowed.
	 */
	public static Boolean allow3PLoginPal(String userId) {
		if (HighSecurityUtil.isON()) {
			
			if (HighSecurityUtil.isSecAdminUser(userId)){
				return true;	
			}else if(HighSecurityUtil.isSysAdminUser(userId) || HighSecurityUtil.isAuditorUser(userId)){
				return false;	
			}else{
				return true;
			}
		}
		return true;
	}
	
	

	public static List<String> getSysAdminList() {
		if (!HighSecurityUtil.isON()) {
			return new ArrayList<String>();
		}

		List<String> result = new ArrayList<String>();

		// If the mode is off, the early return gives an empty list, so isSysAdminUser is false for
		// every id.
		String userIds = HighSecurity.getSecModel().getSysAdmin();
		// Splitting on a single space leaves empty tokens for repeated spaces; the check below
		// drops them, so "a  b" gives [a, b].
		String[] arr = userIds.split(" ");
		for (int i = 0; i < arr.length; i++) {
			if (UtilString.isNotEmpty(arr[i]))
				result.add(arr[i]);
		}
		return result;

	}

	public static List<String> getSecAdminList() {
		if (!HighSecurityUtil.isON()) {
			return new ArrayList<String>();
		}

		List<String> result = new ArrayList<String>();
		String userIds = HighSecurity.getSecModel().getSecAdmin();
		String[] arr = userIds.split(" ");
		for (int i = 0; i < arr.length; i++) {
			if (UtilString.isNotEmpty(arr[i])) {
				result.add(arr[i]);
			}
		}
		return result;
	}

	public static List<String> getAuditorList() {
		if (!HighSecurityUtil.isON()) {
			return new ArrayList<String>();
		}
		List<String> result = new ArrayList<String>();
		String userIds = HighSecurity.getSecModel().getAuditor();
		String[] arr = userIds.split(" ");
		for (int i = 0; i < arr.length; i++) {
			if (UtilString.isNotEmpty(arr[i])) {
				result.add(arr[i]);
			}
		}
		return result;
	}

	/**
	 * Each call re-reads and re-splits the model's string; nothing is cached.
	 */
	public static Boolean isSysAdminUser(String userId) {
		List<String> userList = HighSecurityUtil.getSysAdminList();

		return userList.contains(userId);
	}

	public static Boolean isSecAdminUser(String userId) {
		List<String> userList = HighSecurityUtil.getSecAdminList();

		return userList.contains(userId);
	}

	public static Boolean isAuditorUser(String userId) {
		List<String> userList = HighSecurityUtil.getAuditorList();
		return userList.contains(userId);
	}

	
	/**
	 * Builds an insertion-ordered map from the form security list. Entry index 0 is the key and
	 * index 1 is an i18n key resolved in "_bpm.platform". Entries whose label resolves empty are
	 * left out.
	 */
	public static HashMap getObjSecurityMap() {
		UserContext uc = DispatcherRequest.getUserContext();
		HashMap<String, String> result = new HashMap<String, String>();
		LinkedHashMap<String, String> form = null;

		if (null == form) {
			result = new LinkedHashMap<String, String>();

			List<List<String>> list = HighSecurity.getSecModel().getFormSecurityList();

			for (List<String> secParam : list) {
				String label = I18nRes.findValue("_bpm.platform", secParam.get(1));
				if (!UtilString.isEmpty(label)) {
					result.put(secParam.get(0), label);
				}

			}

			return result;
		} else {
			return form;
		}
	}


	private static boolean hasSecurityLevel(UserModel model, int level) {
		return HighSecurity.hasSecurityLevel(model, level);
	}

	/**
	 * Only uploaded-file and repository models are checked; any other model type returns false
	 * without looking at the user.
	 */
	public static boolean hasSecurityLevel(UserContext uc, int level, Object model) {
		String type = "";
		// a null model is treated like an uploaded file: only the user's level is checked
		if (model instanceof UpfileModel || null == model) {
			type = "UpfileModel";
		} else if (model instanceof PALRepositoryModel) {
			type = "RepositoryModel";
		} else {
			return false;
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", type);
		jsonObject.put("securityLevel", level);

		Boolean b = null;
		HashMap<String, Boolean> rightCache = new HashMap<String, Boolean>();
		if (b == null) {
			boolean userSecurity = hasSecurityLevel(uc.getUserModel(), level);
			if (type.equals("UpfileModel")) {
				return userSecurity;
			}
			// A repository model needs both the user's level and its own level to pass.
			return userSecurity && hasSecurityLevel((PALRepositoryModel) model, level);
		} else {
			return b;
		}
	}
	
	/**
	 * A model level of -1 means unset and always passes; otherwise it must be at least the
	 * required level. Model 2 with level 3 gives false; model -1 gives true.
	 */
	private static boolean hasSecurityLevel(PALRepositoryModel plModel,int level) {
		if ((plModel.getSecurityLevel().intValue() != -1) && (plModel.getSecurityLevel().intValue() < level)) {
			return false;
		}else{
			return true;
		}
	}
	
	public static boolean fileSecuritySwitch(){
		// A missing or empty property gives false; otherwise Boolean.parseBoolean applies, so any
		// value but "true" in any letter case is false.
		String param = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "fileHighSecurity");
		if(null!=param&&!"".equals(param)){
			return Boolean.parseBoolean(param);
		}else{
			return false;
		}
		
	}

	/**
	 * 附件的密级（表中SECURITYLEVEL，未设置为-1）
	 */
	public static PALSecurityLevelModel getUpFileSecurityLevelInfo(String upFileId) {
		String level = DBSql.getString("SELECT SECURITYLEVEL FROM " + UpFileDao.ENTITY_NAME + " WHERE ID=?", upFileId);
		PALSecurityLevelModel model = new PALSecurityLevelModel();
		// The name only copies the code; no label is looked up.
		model.setCode(UtilString.isEmpty(level) ? "-1" : level);
		model.setName(model.getCode());
		return model;
	}
}
