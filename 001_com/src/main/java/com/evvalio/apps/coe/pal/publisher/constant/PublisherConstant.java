/*
 * Shared string constants for the publisher app. They cover its app ID (the same value as
 * PublisherConf.APPID), the IDs of the process group and process that the form is bound to, the
 * main BO table and its three sub-tables, and three standard-type labels used to classify tree
 * entries.
 */
package com.evvalio.apps.coe.pal.publisher.constant;

public interface PublisherConstant {
	/**
	 * 该APP的应用ID
	 */
	final String PUBLISH="com.evvalio.apps.coe.pal.publisher";
	
	/**
	 * 表单所设置到的流程分类的id
	 */
	final String PROCESSGROUPID="obj_f2903c7c6a2d405a981a87e115d4261e";
	
	/**
	 * 表单所设置到的流程的id
	 */
	final String PROCESSID="obj_d2b56ab6bd96477b9b14fc355f3c5ee9";
	
	/**
	 * 对应数据库表
	 */
	final String BOTABLENAME="BO_ACT_COE_PUBLISH";
	final String BOSUBTABLE_N="BO_ACT_COE_PUBLISH_N";
	final String BOSUBTABLE_C="BO_ACT_COE_PUBLISH_C";
	final String BOSUBTABLE_S="BO_ACT_COE_PUBLISH_S";
	
	
	/** 组织模型章程和流程目录树类型分类  **/
	final String ORG_RELATION_MANAGEMENT_STANDARD = "管理标准";
	final String ORG_RELATION_TECHNICAL_STANDARD = "技术标准";
	final String ORG_RELATION_WORK_STANDARD = "工作标准";
	
	
}
