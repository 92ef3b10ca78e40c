/*
 * Holds two JSON array strings, each an array of objects that pairs a Chinese heading title with a
 * type code.
 */
package com.evvalio.apps.coe.pal.datamigration.util.readtable;

public class TableConstant {
	/**
	 * Two entries, each tagging a heading title as either DirectFeild or VerticalFeild.
	 */
	public static final String WORDIMPORT ="[{\"title\":\"基本信息\",\"type\":\"DirectFeild\"},{\"title\":\"修订记录\",\"type\":\"VerticalFeild\"}]";
	
	/**
	 * Pairs field labels with field ids, including three L1 to L3 labels that map to three
	 * Process_Architecture levels; callers must parse the string as JSON before lookup.
	 */
	public static final String NAMETOID = "[{\"title\":\"文件名称\",\"type\":\"Form_name\"},"
			+ "{\"title\":\"文件编码\",\"type\":\"form_number\"},"
			+ "{\"title\":\"版本\",\"type\":\"P_versions\"},"
			+"{\"title\":\"生效日期\",\"type\":\"form_effective_date\"},"
    		+"{\"title\":\"适用范围\",\"type\":\"form_Scope_application\"},"
    		
    		+"{\"title\":\"L1\",\"type\":\"Process_Architecture_L1\"},"
    		+"{\"title\":\"L2\",\"type\":\"Process_Architecture_L2\"},"
    		+"{\"title\":\"L3\",\"type\":\"Process_Architecture_L3\"},"
    		+"{\"title\":\"拟制/修订日期\",\"type\":\"Drafted_and_revised_date\"},"
    		+"{\"title\":\"拟制/修订人\",\"type\":\"Drafted_and_revised_by\"},"
    		+"{\"title\":\"审核人\",\"type\":\"auditor\"},"
    		+"{\"title\":\"复核人\",\"type\":\"reviewer\"},"
    		+"{\"title\":\"审批人\",\"type\":\"approver\"},"
    		+"{\"title\":\"审批人\",\"type\":\"approver\"},"
    		+"{\"title\":\"拟制/修订单位\",\"type\":\"Issuing_department\"}" +

        "]";
	
	
	
	
}
