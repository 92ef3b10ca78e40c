package com.evvalio.apps.coe.pal.pal.ws.constant;

import com.evvalio.bpms.server.fs.dc.DCUtil;

import java.io.File;

public class CoeWsConstant {

	/**堆栈树开关参数**/
	public static final int OPEN =0 ;
	public static final int CLOSE  = 1 ;
	
	/**组织层级结构选择**/
	public static final int DICHOTOMY = 0;//二层结构
	public static final int TRICHOTOMY = 1;//三层结构
	public static final int DIY = 2;//定制
	/**
	 *获取截取后的字符串
	 * @param title
	 * @param length
	 * @return
	 */
	public static String getTitle(String title,int length) {
		// The title must not be null. Titles at or over length get "..." appended: "abcdef" with
		// length 3 gives "abc...", and with length 6 gives "abcdef...".
		if(title.length() >= length) {
			title = title.substring(0, length) + "...";
		}
		return title;
	}
	/**
	 * 获取应用空间文件路径 
	 * @param wsId 应用空间ID
	 * @return
	 */
	public static String getWorkspaceRootPath(String wsId){
		//获取动态存储路径apps
		return  DCUtil.getPath() + "com.evvalio.apps.coe.pal" + File.separator + "workspace" + File.separator + wsId;
	}
}
