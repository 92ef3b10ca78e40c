/*
 * Shared constants for process levels: level-type labels, the correlation type codes 0 and 1 that
 * the correlation DAO compares against CORRELATETYPE, string keys "1" to "5" for level extension
 * attributes, mark and assign states, and link prefixes.
 */
package com.evvalio.apps.coe.pal.pal.repository.constant;

/**
 * <p>Title:CoE常量定义类 </p>
 */
public class CoeProcessLevelConstant {
	
	//层级类型
	/**
	 * 支持管理流程
	 */
	public static final String SUPPORTTHEMANAGEMENTPROCESS="支持管理流程";
	/**
	 * 核心经营流程
	 */
	public static final String COREBUSINESSPROCESSES="核心经营流程";
	/**
	 * 支持流程
	 */
	public static final String SUPPORTPROCESS="支持流程";
	/**
	 * 运营流程
	 */
	public static final String COREMANAGEMENTPROCESS="运营流程";
	/**
	 * 战略流程
	 */
	public static final String STRATEGICPROCESS="战略流程";
	
	//比较基准活动流程类别分级
	/**
	 *高层级流程
	 */
	public static final int SENIORPROCESS=0;
	/**
	 * 底层级流程
	 */
	public static final int UNDERLYINGPROCESS=1;
	//流程层级扩展属性配置
	public static final String PLISBOTTOM="1";
	public static final String PLM="2";
	public static final String EXECTYPE="3";
	public static final String SYSTEMNAME="4";
	public static final String PLCOLOR="5";
	
	/**
	 * 标记，接口
	 */
	public static final String MARK="mark";
	/**
	 * Counterpart of MARK; the two states below are the strings "0" for marked and "1" for
	 * assigned.
	 */
	public static final String ASSIGN="assign";
	/**
	 * 已标记标识
	 */
	public static final String MARK_STATE_MARKED = "0";
	/**
	 * 已分配标识
	 */
	public static final String MARK_STATE_ASSIGNED = "1";
	
	/**
	 * linkApp 前缀
	 */
	public static final String LINK_APP_PREFIX = "link_app_";
	
	/**
	 * Link 前缀
	 */
	public static final String LINK_PREFIX = "link_";
}
