/*
 * Fixed titles for the process list template, kept as one shared constant array.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process;

public class ProcessConst {
	//流程清单模板的固定属性标题（顺序与CreateProcessExcel生成的标题行一致）
	public static final String[] PROCESS_TITLE_ROW = {"名称", "上级名称", "文件类型"};
}
