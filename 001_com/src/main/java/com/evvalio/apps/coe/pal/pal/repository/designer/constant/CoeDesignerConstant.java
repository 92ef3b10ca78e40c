/*
 * Shared constants for the designer: result codes where 1 means success, -1 failure and 0 the
 * default, definition and type names, file suffixes, save action names and a path to the shape map
 * template. SHAPE_MAP_FILE is built once, when the class initializes, by appending the method
 * folder and template name to the path of the com.evvalio.apps.coe.pal app context from
 * AppsAPIManager, so first use of any non-inlined member triggers that lookup.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.constant;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;

/**
 * The int and literal String members are compile-time constants, so callers copy their values at
 * compile time and must be rebuilt if a value changes; only SHAPE_MAP_FILE is read at run time.
 */
public class CoeDesignerConstant {
	//保存返回值描述
		/**
		 * 保存成功
		 */
		public static final int MESSAGES_SAVE_SUCCESS = 1;
		/**
		 * 保存失败
		 */
		public static final int MESSAGES_SAVE_FAIL = -1;
		
		/**
		 * 更新成功
		 */
		public static final int MESSAGES_UPDATE_SUCCESS = 1;
		/**
		 * 更新失败
		 */
		public static final int MESSAGES_UPDATE_FAIL = -1;
		/**
		 * 删除成功
		 */
		public static final int MESSAGES_DELETE_SUCCESS = 1;
		/**
		 * 删除失败
		 */
		public static final int MESSAGES_DELETE_FAIL = -1;
		/**
		 * 加载成功
		 */
		public static final int MESSAGES_LOAD_SUCCESS = 1;
		/**
		 * 加载失败
		 */
		public static final int MESSAGES_LOAD_FAIL = -1;
		
		/**
		 * 获取到的数据非JSONArray类型
		 */
		public static final int MESSAGES_NOT_JSONARRAY = -1;
	
	/**
	 * 流程设计器默认的定义方式,包括：BPMN,URF或者其他的方式.
	 */
	public final static String DESIGNER_DIFINITION_DEFAULT = "default";
	/**
	 * 流程设计器默认的定义方式,BPMN
	 */
	public final static String DESIGNER_DIFINITION_BPMN = "bpmn";
	/**
	 * KEY(BPMN):版本号对应的key
	 */
	public final static String DIFINITION_DEFAULT_KEY = "ver";
	
	/**
	 * BPMN文件2 JSON 的前端配置id和name路径
	 */
	public final static String SHAPE_MAP_FILE = AppsAPIManager.getInstance().getAppContext("com.evvalio.apps.coe.pal").getPath()+ "method/"
			+ "shape.map.tpl";
	/**
	 * 页面打开标志:新建页面打开
	 */
	public static final String WEB_DESOGNER_CREATE = "0";
	/**
	 * 页面打开标志:open打开
	 */
	public static final String WEB_DESOGNER_OPEN = "1";
	/**
	 * 流程设计器默认的定义方式,BPMN
	 */
	public final static String DESIGNER_TYPE_BPMN = "bpmn";
	/**
	 * 已保存的模板后缀
	 */
	public static final String FILE_DRAW_POSTFIX = ".draw";
	/**
	 * 已进行流程检查后保存的模板后缀
	 */
	public static final String FILE_CHECK_POSTFIX = ".check";
	/**
	 * 保存历史版本文件和运行中文件
	 */
	public static final String FILE_SAVE_ACTION_DH = "saveDefaultAndHistory";
	/**
	 * 定时自动保存
	 */
	public static final String FILE_SAVE_ACTION_AUTO = "saveAuto";
	/**
	 * 拖放文件标识：拖放
	 */
	public static final String DESIGNER_DEFINTION_TYPE_DRAG = "drag";
	/**
	 * Definition type names besides drag; they are matched as plain strings, so callers must pass
	 * these exact lowercase values.
	 */
	public static final String DESIGNER_DEFINTION_TYPE_DEFAULT = "default";
	public static final String DESIGNER_DEFINTION_TYPE_HISTORY = "history";
	public static final String DESIGNER_DEFINTION_TYPE_DRAW = "draw";
	//接口返回值标识
	/**
	 * 接口API调用返回值---->1--成功
	 */
	public static final int ANSWER_SUCESS = 1;
	/**
	 * 接口API调用返回值--->-1-失败
	 */
	public static final int ANSWER_FAILED = -1;
	/**
	 * 接口API默认值
	 */
	public static final int ANSWER_DEFAULT = 0;
	

	
	/**
	 * 日期格式化
	 */
	public static final String DATE_TIME_STYLE_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * 默认流程版本号
	 */
	public static final String DESIGNER_DEFAULT_VERSION = "0";
	
	/**
	 * BPMNDao.getHistoryVersionMaxNo compares the model's platform with this value to choose the
	 * link_ history filter and name pattern instead of the plain history filter.
	 */
	public static final String DESIGNER_METHOD_PALTFORM_AWS = "aws6";
	public static final String DESIGNER_AWS_OP_UPDATE = "update";
	public static final String DESIGNER_AWS_OP_EDIT = "edit";
	/**
	 * 默认流程文件链接格式
	 */
	public static final String DESIGNER_FILE_LINK = "link_";
	
	/**
	 * 引擎编辑适配器
	 */
	public static final int  ADAPTER_DESGINER_COE=0;
	/**
	 * 编排器编辑适配器
	 */
	public static final int  ADAPTER_DESGINER_PROCESS=1;
	
	/**
	 * 实时推送默认30秒
	 */
	public static final int  REALTIME_LISTEN_TIME=30;

}
