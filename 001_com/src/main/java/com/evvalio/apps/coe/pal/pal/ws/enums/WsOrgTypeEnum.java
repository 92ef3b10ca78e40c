/*
 * Lists four organization scales, each pairing a display name with an image file name. The
 * constant's ordinal serves as its index. getSelect turns the constants into HTML option tags with
 * the given one preselected, and getObject returns the chosen constant's name and image as JSON.
 * Each name doubles as the key for the localized text.
 */
package com.evvalio.apps.coe.pal.pal.ws.enums;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

public enum WsOrgTypeEnum {
	BUSINESS("业务域","process.architecture.1.png"),
	COMPANY("公司","process.architecture.2.png"),
	GROUPCOMPANY("集团","process.architecture.3.png"),
	GLOBALCOMPANY("全球性集团","process.architecture.4.png");
	
	private String name;
	
	private String img;

	private WsOrgTypeEnum(String name,String img) {
		this.name = name;
		this.img = img;
	}

	public String getName() {
		return name;
	}
	
	public String getImg() {
		return img;
	}

	/**
	 * Because the index is the ordinal, reordering or inserting constants changes every index this
	 * enum emits, including option values.
	 */
	public int getIndex() {

		return this.ordinal();
	}
	
	public static String getSelect(WsOrgTypeEnum wsOrgTypeEnum,UserContext uc) {
		StringBuffer select = new StringBuffer();
		for (WsOrgTypeEnum wote:values()) {
			
			// Calling ordinal on a null argument throws a NullPointerException, so callers must
			// pass a constant.
			if(wsOrgTypeEnum.ordinal()==wote.ordinal()) {
				
				// For COMPANY selected, this emits an option with value '1' and the selected
				// attribute, and its text is the name localized for the user's language.
				select.append("<option selected='selected' value='").append(wote.ordinal()).append("'>").append(I18nRes.findValue("com.evvalio.apps.coe.pal", uc.getLanguage(), wote.getName())).append("</option>");
				
			}else {
				select.append("<option value='").append(wote.ordinal()).append("'>").append(I18nRes.findValue("com.evvalio.apps.coe.pal", uc.getLanguage(), wote.getName())).append("</option>");
			}
		}
		return select.toString();
		
	}

	public static JSONObject getObject(WsOrgTypeEnum wsOrgTypeEnum) {
		JSONObject object = new JSONObject();
		// Both keys start as empty strings and are overwritten by the matched constant's name and
		// image before the early return.
		object.put("orgTypeName", "");
		object.put("orgTypeImg", "");
		
		for (WsOrgTypeEnum wote:values()) {
			if (wsOrgTypeEnum.ordinal() == wote.ordinal()) {
				object.put("orgTypeName", wote.getName());
				object.put("orgTypeImg", wote.getImg());
				return object;
			}
		}
		return object;
		
	}
}
