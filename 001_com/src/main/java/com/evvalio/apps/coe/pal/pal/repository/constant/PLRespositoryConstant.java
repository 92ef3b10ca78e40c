package com.evvalio.apps.coe.pal.pal.repository.constant;

/**
 * <p>Title:CoE流程资产仓库常量</p>
 */
public class PLRespositoryConstant {
	
	/**
	 * 资产配置文件根属性节点
	 */
	public static final String REPOSITORY_ROOT_CONFIG="workspace";
	/**
	 * 流程资产库大类WsId==process
	 */
	public static final String PL_CATEGORY_PROCESS="process";
	/**
	 * 数据registry属性wsId==data
	 */
	public static final String PL_CATEGORY_DATA="data";
	/**
	 * IT系统registry属性wsId==itsystem
	 */
	public static final String PL_CATEGORY_ITSYSTEM="itsystem";
	/**
	 * 人员资源（组织/岗位UE）registry wsId==org
	 */
	public static final String PL_CATEGORY_ORG="org";
	/**
	 * 控制资源 control
	 */
	public static final String PL_CATEGORY_CONTROL="control";
	
	/**
	 * 流程资产库BPMN2 method id= process.bpmn2
	 */
	public static final String PL_METHID_PROCESS_BPMN2="process.bpmn2";
	

}
