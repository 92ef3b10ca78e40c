/*
 * Deletes non-breaking and ordinary spaces from a string; null gives an empty string.
 */
package com.evvalio.apps.coe.pal.datamigration.util;

public class StrUtil {
	
	public static String removeAllBlack(String str) {
		if(str == null) 
			return "";
		return str.replaceAll("\\u00A0+","").replace(" ", "");
	}
}
