/*
 * Holds the fixed text used in the shape Excel templates, meaning sheet names, header labels and
 * the marker format for extension-property columns. It also holds integer sizes and gaps grouped
 * as constants for generating imported models. CreateShapeExcel writes its header cells in the
 * same order as the two title-row arrays.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape;

public class ShapeConst {
	//生成模板常量
	public static final String SHEET_NAME_SUFFIX = "模型形状清单"; //sheetname
	public static final String SHEET_NAME_IMPORT_SUFFIX = "模型导入清单"; //sheetname
	public static final String SHEET_HELPER = "说明";
	public static final String EXTEND_PROP_PREFIX = "扩展<"; //扩展属性前缀
	public static final String EXTEND_PROP_SUFFIX = ">"; //扩展属性后缀
	public static final String TABLE_REPOSITORY_NAME = "模型名称";
	public static final String TABLE_REPOSITORY_TYPE = "模型类型";
	public static final String TABLE_SHAPE_NAME = "形状名称";
	public static final String TABLE_SHAPE_TYPE = "形状类型";
	public static final String TABLE_SHAPE_BRANCH = "流程分支"; //导入功能扩展
	public static final String TABLE_SHAPE_NUM = "形状编号"; //导入功能扩展
	/**
	 * Resolves to the prefix, "xxx" and the suffix, giving a sample header that shows how
	 * extension-property columns are marked.
	 */
	public static final String TABLE_EXTAND_EXAMPLE = EXTEND_PROP_PREFIX + "xxx" + EXTEND_PROP_SUFFIX;
	public static final String TABLE_EXTAND_EXAMPLE2 = "...";
	public static final String[] SHAPE_TITLE_ROW = {TABLE_REPOSITORY_NAME, TABLE_REPOSITORY_TYPE, TABLE_SHAPE_NAME, TABLE_SHAPE_TYPE};
	public static final String SHAPE_BASE_TITLE_ROW = TABLE_REPOSITORY_NAME+"、"+TABLE_REPOSITORY_TYPE+"、"+TABLE_SHAPE_NAME+"、"+TABLE_SHAPE_TYPE;
	/**
	 * Adds branch and shape number after the four base headers, matching columns 4 and 5 of the
	 * import template.
	 */
	public static final String[] SHAPE_TITLE_ROW_IMPORT = {TABLE_REPOSITORY_NAME, TABLE_REPOSITORY_TYPE, TABLE_SHAPE_NAME, TABLE_SHAPE_TYPE, TABLE_SHAPE_BRANCH, TABLE_SHAPE_NUM};
	public static final String SHAPE_BASE_TITLE_ROW_IMPORT = TABLE_REPOSITORY_NAME+"、"+TABLE_REPOSITORY_TYPE+"、"+TABLE_SHAPE_NAME+"、"+TABLE_SHAPE_TYPE + "、"+TABLE_SHAPE_BRANCH + "、"+TABLE_SHAPE_NUM;
	    
	//生成导入模型常量
	public static final Integer SHAPE_NODE_WIDTH = 150;
	public static final Integer SHAPE_NODE_HEIGHT = 66;
	public static final Integer SHAPE_NODE_INTERVAL = 50;
	public static final Integer SHAPE_HEIGHT_INTERVAL = 100;
	public static final Integer SHAPE_BRANCH_INTERVAL = 500;
}
