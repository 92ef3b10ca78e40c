/*
 * Names the configuration directories, the diagram configuration file names under them, and the
 * app ids of two business-process method extensions.
 */
package com.evvalio.apps.coe.pal.pal.method.constant;

public interface PALMethodConst {
  /**
   * Root directory for method configuration, relative to the path of an app, as in the
   * default-template lookup.
   */
  final String DIR_ROOT_CONFIG = "method/";
  // 图形片段根目录
  final String DIR_FRAGMENT_CONFIG = "fragment/";
  // 属性配置的文件名
  final String FILE_ATTRIBUTE_CONFIG = "diagram.attribute.xml";
  // 自定义属性配置的文件名
  final String FILE_ATTRIBUTE_CUSTOM_CONFIG = "diagram.attribute.custom.xml";
  /**
   * Diagram linker configuration file name.
   */
  final String FILE_LINKER_CONFIG = "diagram.linker.xml";
  final String FILE_SCHEMA_CONFIG = "diagram.schema.tpl";
  final String FILE_IMPORT_CONFIG = "diagram.import.xml";
  final String FILE_SCHEMA_CUSTOM_CONFIG = "diagram.schema.custom.tpl";
  /**
   * Directory for method templates.
   */
  final String DIR_TEMPLATE_CONFIG = "template/";

  // 业务流程分析 method extend appId
  final String APP_PROCESS_EPC = "com.evvalio.apps.coe.method.process.epc";
  final String APP_PROCESS_FLOWCHART = "com.evvalio.apps.coe.method.process.flowchart";
}
