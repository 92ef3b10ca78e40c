/*
 * Supplies the lookup tables that turn ARIS model types, object definitions and attribute IDs into
 * PAL model methods, shape types and property names, plus a default JSON template for connector
 * lines. It is reached through one lazily created instance. Each getter builds a new map or JSON
 * object on every call, so callers may change the result without affecting later calls. The
 * object-definition table depends on which PAL methods are registered in PALMethodCache when it is
 * called.
 */
package com.evvalio.apps.coe.pal.datamigration.aris.mapping;

import com.evvalio.apps.coe.pal.datamigration.aris.model.ObjDefMappingModel;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description：ARIS模型与PluText模型的映射关系
 */
public class ModelMappingAPIManager {

    private ModelMappingAPIManager() {
    }

    /**
     * Returns the single instance held by Inner; it is created when Inner is first loaded, which
     * the JVM does once and in a thread-safe way.
     */
    public static ModelMappingAPIManager getInstance() {
        return Inner.instance;
    }

    /**
     * Holder class, so the instance is created on the first getInstance call and not when the
     * outer class loads.
     */
    private static class Inner {
        private static final ModelMappingAPIManager instance = new ModelMappingAPIManager();
    }


    /**
     * 模型映射关系
     */
    public Map<String, String> getModelMappingMap() {
        // Keys are ARIS model type IDs and values are PAL method IDs; only the EPC model type has
        // an entry.
        Map<String, String> modelMappingMap = new HashMap<>();

        modelMappingMap.put("MT_EEPC", "process.epc");

        return modelMappingMap;
    }

    /**
     * 获取连线默认样式
     */
    public JSONObject getLinkerDef() {
        // Template for a broken-style solid line with a solid end arrow: empty IDs, zero
        // coordinates and no points, for the caller to fill in.
        String linker = "{\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"underline\":false,\"textAlign\":\"center\",\"bold\":false,\"italic\":false},\"points\":[],\"dataAttributes\":[{" +
                "\"shapeDesc\":\"\",\"name\":\"AWSProperties\",\"id\":\"AWSPropertiesID\",\"type\":\"string\",\"category\":\"default\",\"value\":\"\"}],\"props\":{\"zindex\":0},\"linkerType\":\"broken\",\"lineStyle\":{\"lineStyle\":\"solid\",\"lineColor" +
                "\":\"50,50,50\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\",\"lineWidth\":1},\"name\":\"linker\",\"orderIndex\":0,\"from\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"id\":\"\",\"text\":\"\",\"to\":{\"x\":0,\"y\":0," +
                "\"angle\":0,\"id\":\"\"},\"locked\":false,\"group\":\"\"}";

        // Parsed again on each call, so every connector gets its own JSONObject that can be
        // edited.
        return JSONObject.parseObject(linker);
    }

    /**
     * 图形映射关系
     */
    public Map<String, ObjDefMappingModel> getObjDefMappingMap() {
        // Keys are the ARIS type and symbol joined by a hyphen, for example type OT_FUNC with
        // symbol ST_FUNC gives the key "OT_FUNC-ST_FUNC".
        Map<String, ObjDefMappingModel> objDefMappingMap = new HashMap<>();


        // 流程EPC模型
        if (PALMethodCache.getPALMethodModelById("process.epc") != null) {
            // The EPC entries are added only when process.epc is registered; two OT_FUNC symbols
            // map to different node shapes, so the symbol is needed to pick one.
            ObjDefMappingModel o1 = new ObjDefMappingModel("OT_FUNC", "ST_FUNC", "method_approval_node", "process.epc", null,
                    "shape");  //功能-人工节点
            objDefMappingMap.put("OT_FUNC-ST_FUNC", o1);

            ObjDefMappingModel o2 = new ObjDefMappingModel("OT_FUNC", "ST_SYS_FUNC_ACT", "method_service_node", "process.epc",
                    null, "shape");  //功能-自动节点
            objDefMappingMap.put("OT_FUNC-ST_SYS_FUNC_ACT", o2);

            ObjDefMappingModel o31 = new ObjDefMappingModel("OT_EVT", "ST_EV", "event", "process.epc", null, "shape");    //事件
            objDefMappingMap.put("OT_EVT-ST_EV", o31);

            ObjDefMappingModel o41 = new ObjDefMappingModel("OT_FUNC", "ST_PRCS_IF", "procedure", "process.epc", null,
                    "shape");  //功能-流程接口
            objDefMappingMap.put("OT_FUNC-ST_PRCS_IF", o41);

            ObjDefMappingModel o51 = new ObjDefMappingModel("OT_RULE", "ST_OPR_OR_1", "or", "process.epc", null, "shape");     // 连接符-OR
            objDefMappingMap.put("OT_RULE-ST_OPR_OR_1", o51);

            ObjDefMappingModel o61 = new ObjDefMappingModel("OT_RULE", "ST_OPR_AND_1", "and", "process.epc", null, "shape");     // 连接符-AND
            objDefMappingMap.put("OT_RULE-ST_OPR_AND_1", o61);

            ObjDefMappingModel o71 = new ObjDefMappingModel("OT_RULE", "ST_OPR_XOR_1", "xor", "process.epc", null, "shape");     // 连接符-XOR
            objDefMappingMap.put("OT_RULE-ST_OPR_XOR_1", o71);
        }

        // 流程模型
        if (PALMethodCache.getPALMethodModelById("process.flowchart") != null) {
            // Added only when the flowchart method is registered; the document shape is recorded
            // under process.flowchart.
            ObjDefMappingModel o8 = new ObjDefMappingModel("OT_INFO_CARR", "ST_DOC", "document", "process.flowchart", null,    //文档
                    "shape");
            objDefMappingMap.put("OT_INFO_CARR-ST_DOC", o8);
        }

        // 组织角色、岗位模型
        if (PALMethodCache.getPALMethodModelById("org.normal") != null) {
            // This block runs only if org.normal is registered, yet the role entry records
            // org.role as its method.
            ObjDefMappingModel o9 = new ObjDefMappingModel("OT_PERS_TYPE", "ST_EMPL_TYPE", "role", "org.role", null, "shape");     //组织角色类型
            objDefMappingMap.put("OT_PERS_TYPE-ST_EMPL_TYPE", o9);

            // The only entry whose mapping type is "attr"; its mapping attribute ID is null, like
            // all the others.
            ObjDefMappingModel o10 = new ObjDefMappingModel("OT_POS", "ST_POS", "position", "org.normal", null, "attr");     //岗位
            objDefMappingMap.put("OT_POS-ST_POS", o10);
        }

        // IT系统模型
        if (PALMethodCache.getPALMethodModelById("itsystem.normal") != null) {
            ObjDefMappingModel o11 = new ObjDefMappingModel("OT_APPL_SYS_TYPE", "ST_APPL_SYS_TYPE", "appSystem", "itsystem.normal", null,
                    "shape");
            objDefMappingMap.put("OT_APPL_SYS_TYPE-ST_APPL_SYS_TYPE", o11);
        }

        // If none of the four methods is registered, the returned map is empty.
        return objDefMappingMap;
    }

    /**
     * 图形属性与PalText映射
     */
    public Map<String, String> getAttrObjDefMappingMap() {
        Map<String, String> attrObjDefMappingMap = new HashMap<>();

        // Maps ARIS object attribute IDs to PAL shape property names.
        attrObjDefMappingMap.put("AT_DESC", "desc");    //描述

        attrObjDefMappingMap.put("AT_PROC_CODE", "number");    //编号

        return attrObjDefMappingMap;
    }

    /**
     * 模型属性与PalText映射
     */
    public Map<String, String> getAttrModelMappingMap() {
        Map<String, String> attrModelMappingMap = new HashMap<>();

        // The model number comes from AT_ID, while an object's number comes from AT_PROC_CODE.
        attrModelMappingMap.put("AT_ID", "number");    //编号

        return attrModelMappingMap;
    }

}
