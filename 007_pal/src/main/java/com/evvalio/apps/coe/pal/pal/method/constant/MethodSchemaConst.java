package com.evvalio.apps.coe.pal.pal.method.constant;

/**
 * Schema 脚本模板
 */
public interface MethodSchemaConst {

    //全局
    String SCHEMA_GLOBAL_COMMAND = "Schema.addGlobalCommand(*?);\r\n";
    //形状
    String SCHEMA_SHAPE = "Schema.addShape(*?);\r\n";
    //类别
    String SCHEMA_CATEGORY = "Schema.addCategory(*?);\r\n";

}
