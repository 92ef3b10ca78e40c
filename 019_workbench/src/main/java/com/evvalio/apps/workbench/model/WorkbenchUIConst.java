package com.evvalio.apps.workbench.model;

/**
 * 服务端与客户端交互接口，常显示用
 *
 */
public class WorkbenchUIConst {
	
	/**
	 * 当前登录用户，我的待办列表
	 */
	public static final String TAB_TASK_ACTIVE = "todo";
	
	/**
	 * 当前登录用户，我的已办列表（即历史待办列表）
	 */
	public static final String TAB_TASK_HISTORY = "history";
	
	/**
	 * 当前登录用户，我的发起列表（即运行中的流程列表）
	 */
	public static final String TAB_PROCESS_START = "track";
	
	/**
	 * 当前登录用户，新通知（即消息通知）
	 */
	public static final String TAB_TASK_NOTICE_UNREAD = "unreadNotice";
	
	/**
	 * 当前登录用户，我的通知（即历史消息通知）
	 */
	public static final String TAB_TASK_NOTICE = "notice";
	
	/**
	 * 当前登录用户，我的草稿（即未执行完或未提交的的流程、EAI任务）
	 */
	public static final String TAB_TASK_DRAFT = "draft";
	
	
}
