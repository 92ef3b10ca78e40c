/*
 * Shared string constants for the address-book app. They cover the app id used in property and
 * i18n lookups, history key names, charset names, product type codes, and the property keys read
 * for display and export settings.
 */
package com.evvalio.apps.entaddress.constant;

import java.nio.charset.Charset;

public interface EntAddressConstant
{
	public static final String APP_ENTADDRESS = "com.evvalio.apps.entaddress";
	public static final String HISTORY_USERUID = "entaddress_history_userid";
	public static final String HISTORY_USERNAME = "entaddress_range_username";
	/**
	 * DEFAULT_CHARSET is the Charset object for the same encoding that DEFAULT_UTF8 names as text,
	 * so a caller can pass whichever form the target API accepts.
	 */
	public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
	public static final String DEFAULT_UTF8 = "UTF-8";
	public static final String DEFAULT_GBK = "GBK";
	public static final String PRODUCT_CSV = "CSV";
	public static final String PRODUCT_IMP = "imp";
	/**
	 * PRODUCT_TMP is the key under which Plugins registers the temporary-file processor.
	 */
	public static final String PRODUCT_TMP = "tmp";
	
	//参数
	public static final String PRO_ALLOW_PRINT= "allowPrint";
	public static final String PRO_ALLOW_EXP= "allowExp";
	public static final String PRO_ROW_LIMIT= "rowLimit";
	public static final String PRO_POSITION_NAME_DISPLAY= "positionNameDisplay";
	public static final String PRO_POSITION_NAME= "positionName";
	public static final String PRO_OFFICE_FAX_DISPLAY= "officeFaxDisplay";
	public static final String PRO_OFFICE_FAX_NAME= "officeFaxName";
	/**
	 * Compared as a string, not a number, so the value is the text "1".
	 */
	public static final String ROLE_ADMINISTRAOTR= "1";
    public static final String PRO_DEFAULTSHOWOPT="defaultShowOpt";

}
