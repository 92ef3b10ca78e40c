/*
 * Gathers constants for the Word import: the app id and file-storage profile name, two JSON tables
 * that pair titles with type codes, and four direction angles in radians. The JSON tables are
 * plain strings, so any reader has to parse them before looking up a title.
 */
package com.evvalio.apps.coe.pal.datamigration.util.readword;

public class Constant {
	
	/**
	 * App id that CreateMaps passes with UPFILE to DCProfileManager.getDCProfile and as the app
	 * argument of each DCContext it builds.
	 */
	public static final String APP_ID = "com.evvalio.apps.coe.pal.datamigration";
	/**
	 * Name of the file-storage profile under APP_ID that CreateMaps reads documents from.
	 */
	public static final String UPFILE = "migration";
	/**
	 * Tags each section heading title with a layout type: DirectFeild, VerticalFeild, Table or
	 * File. Several variant titles share one type, so different spellings of the same heading are
	 * treated alike.
	 */
	public static final String WORDIMPORT ="[{\"title\":\"基本信息\",\"type\":\"DirectFeild\"},{\"title\":\"文控信息\",\"type\":\"DirectFeild\"},{\"title\":\"修订记录\",\"type\":\"VerticalFeild\"},{\"title\":\"文件变更履历表\",\"type\":\"VerticalFeild\"},{\"title\":\"术语\",\"type\":\"Table\"},{\"title\":\"术语定义\",\"type\":\"Table\"},{\"title\":\"专业术语\",\"type\":\"Table\"},{\"title\":\"组织/角色与职责\",\"type\":\"Table\"},{\"title\":\"组织职责\",\"type\":\"Table\"},{\"title\":\"组织与职责\",\"type\":\"Table\"},{\"title\":\"相关文件\",\"type\":\"File\"},{\"title\":\"支持文件\",\"type\":\"File\"}]";
	
	/**
	 * Maps field labels to field ids, with many labels acting as synonyms for the same id. For
	 * example, three approver labels all map to approver, and three scope labels all map to
	 * application.
	 */
	public static final String NAMETOID = "["+
				"{\"title\":\"目的\",\"type\":\"Purpose\"},"+
                "{\"title\":\"拟制/修订人\",\"type\":\"Drafted_and_revised_by\"},"+
                "{\"title\":\"拟制人\",\"type\":\"Drafted_and_revised_by\"},"+
                "{\"title\":\"拟制/修订日期\",\"type\":\"Drafted_and_revised_date\"},"+
                "{\"title\":\"下发日期\",\"type\":\"Drafted_and_revised_date\"},"+
                "{\"title\":\"审核人\",\"type\":\"auditor\"},"+
                "{\"title\":\"审核\",\"type\":\"auditor\"},"+
                "{\"title\":\"复核人\",\"type\":\"reviewer\"},"+
                "{\"title\":\"复审\",\"type\":\"reviewer\"},"+
                "{\"title\":\"审批人\",\"type\":\"approver\"},"+
                "{\"title\":\"审批\",\"type\":\"approver\"},"+
                "{\"title\":\"批准人\",\"type\":\"approver\"},"+
                "{\"title\":\"术语\",\"type\":\"term\"},"+
                "{\"title\":\"组织/角色名称\",\"type\":\"Organizational_role\"},"+
                "{\"title\":\"组织/角色与职责\",\"type\":\"Organization_and_role_responsibilities\"},"+
                "{\"title\":\"组织职责\",\"type\":\"Organization_and_role_responsibilities\"},"+
                "{\"title\":\"组织与职责\",\"type\":\"Organization_and_role_responsibilities\"},"+
                "{\"title\":\"相关文件\",\"type\":\"relevant_flies\"},"+
                "{\"title\":\"支持文件\",\"type\":\"support_files\"},"+
                "{\"title\":\"相关知识\",\"type\":\"relevant_flies\"},"+
                "{\"title\":\"附则\",\"type\":\"T_supplementary_articles\"},"+
                "{\"title\":\"文件编码\",\"type\":\"file_number\"},"+
                "{\"title\":\"适用范围\",\"type\":\"application\"},"+
                "{\"title\":\"发放范围\",\"type\":\"application\"},"+
                "{\"title\":\"范围\",\"type\":\"application\"},"+
                "{\"title\":\"版本\",\"type\":\"versions\"},"+
                "{\"title\":\"生效日期\",\"type\":\"effective_date\"},"+
                "{\"title\":\"实施日期\",\"type\":\"effective_date\"},"+
                "{\"title\":\"日期\",\"type\":\"effective_date\"},"+
                "{\"title\":\"修订内容及理由\",\"type\":\"Contents_and_reasons_for_revision\"},"+
                "{\"title\":\"修订内容\",\"type\":\"Contents_and_reasons_for_revision\"},"+
                "{\"title\":\"拟制/修订单位\",\"type\":\"Drafted_and_revised_Company\"},"+
                "{\"title\":\"拟制部门\",\"type\":\"Drafted_and_revised_Company\"},"+
                "{\"title\":\"编制\",\"type\":\"Drafted_and_revised_Company\"},"+
                "{\"title\":\"术语定义\",\"type\":\"term\"},"+
                "{\"title\":\"专业术语\",\"type\":\"term\"},"+
                "{\"title\":\"文件编号\",\"type\":\"file_number\"},"+
                "{\"title\":\"版号\",\"type\":\"versions\"},"+
                "{\"title\":\"拟定日期\",\"type\":\"Drafted_and_revised_date\"},"+
                "{\"title\":\"制发日期\",\"type\":\"Drafted_and_revised_date\"},]";
	/**
	 * Angles step by a quarter turn: 0, π/2, π and 3π/2. With DOWN at π/2 the turn runs clockwise
	 * on a screen where y grows downward.
	 */
	public static final double ANGLE_RIGHT = 0;
	public static final double ANGLE_DOWN = 1.5707963267948968;
	public static final double ANGLE_LEFT = 3.141592653589793;
	public static final double ANGLE_UP = 4.71238898038469;
	
	
}
