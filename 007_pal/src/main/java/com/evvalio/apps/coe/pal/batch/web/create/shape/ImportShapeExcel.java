/*
 * Imports shape rows, already parsed into JSON, into process model definitions. For each
 * repository file it builds one shape per row from the method's shape definition, fills the
 * shape's extended attributes from the row's cells, lays the shapes out in rows of six, chains
 * consecutive shapes with linkers and stores the resulting definition. Relations found in
 * attribute cells are collected as DesignerShapeRelationModel records and batch inserted after the
 * definition is saved. execute sets the per-run fields that the private helpers read, and two
 * per-instance caches of shape definitions and method attributes persist across calls.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape;

import com.evvalio.apps.coe.pal.batch.util.LogUtil;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.yili.log.batch.cache.BatchCache;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ImportShapeExcel {

    /**
     * Cache of shape definitions, keyed by method id and then by shape type name. Values are
     * stored as JSON text, so each lookup reparses a fresh object, and the shape built from it can
     * be given its own text and id without changing the cached entry.
     */
    private Map<String, Map<String, String>> processShapeDefinitionMap = new HashMap<>();
    /**
     * Cache of attribute configurations, keyed by method id and then by shape type name, as
     * returned by ShapeUtil.getProcessShapeMethodAttr. Unlike the definition cache it holds the
     * JSONObject itself, which this class only reads.
     */
    private Map<String, Map<String, JSONObject>> methodAttrsMap = new HashMap<>();
    /**
     * Template for a linker between two shapes: a broken line with no begin arrow and a solid
     * arrow at its end. setElementLinkersJSONArray parses it afresh for every linker and then
     * overwrites id, points, props, from and to.
     */
    private String linkerDef ="{\"name\":\"linker\",\"text\":\"\",\"group\":\"\",\"linkerType\":\"broken\",\"points\":[{\"x\":0,\"y\":0},{\"x\":0,\"y\":0}],\"locked\":false,\"dataAttributes\":[{\"name\":\"AWSProperties\",\"type\":\"string\",\"value\":\"\",\"category\":\"default\",\"id\":\"AWSPropertiesID\",\"shapeDesc\":\"\"}],\"orderIndex\":0,\"props\":{\"zindex\":0},\"lineStyle\":{\"lineWidth\":2,\"lineColor\":\"50,50,50\",\"lineStyle\":\"solid\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\"},\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":12,\"color\":\"50,50,50\",\"bold\":false,\"italic\":false,\"underline\":false,\"textAlign\":\"center\"},\"from\":{\"x\":0,\"y\":0,\"angle\":3.141592653589793,\"id\":\"\"},\"to\":{\"id\":\"\",\"x\":0,\"y\":0,\"angle\":0}}";

    /**
     * Per-run state assigned at the start of execute and read by the helper methods (log files,
     * workspace id, user context), so these fields hold meaningful values only once execute has
     * begun.
     */
    private  long start ;
    private  File simpleLogFile ;
    private  File fullLogFile ;
    private  String logId ;
    private  String wsId ;
    private  String fileValue ;
    private  String fileName ;
    private  String teamId ;
    private  UserContext  uc ;

    // 公式处理
    private static String runJs(String val){
        // Evaluates the expression with Rhino in a fresh standard scope and returns the result as
        // a string, e.g. "100/2" gives "50". Context.exit sits in finally so the enter/exit pair
        // stays balanced on the current thread even when evaluation throws; the exception itself
        // still propagates to the caller.
        String jsVal = "";
        try {
            Context cx = Context.enter();
            Scriptable scope = cx.initStandardObjects();
            Object result = cx.evaluateString(scope, val, null, 1, null);
            jsVal = Context.toString(result);
        } finally {
            Context.exit();
        }
        return jsVal;
    }

    /**
     * Runs the whole import for the request object, which must carry wsId, fileValue, fileName,
     * teamId and data.okData. okData holds one item per repository file, each with an id and a
     * data array of rows, and each row is an array of cell objects. Files are processed one after
     * another and each file is stored before the next starts, so a failure part way leaves earlier
     * files saved; the exception reaches the caller after the finally block clears the batch cache
     * entry.
     */
    public void execute(UserContext uc, JSONObject object, File simpleLogFile, File fullLogFile, String logId) {
        this.fullLogFile = fullLogFile ;
        this.simpleLogFile = simpleLogFile ;
        this.logId = logId ;
        this.start = System.currentTimeMillis();


        this.wsId = object.getString("wsId");
        this.fileValue = object.getString("fileValue");
        this.fileName = object.getString("fileName");
        this.teamId = object.getString("teamId");
        this.uc = uc ;

        // Marks this log id as an active batch in the shared cache; the finally block at the end
        // removes it.
        BatchCache.getCache().put(logId, 1, true);


        try{

            LogUtil.appendLog("PAL批量导入模型结构 Begin " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                    this.simpleLogFile, this.fullLogFile);
            LogUtil.appendLog("--------------------------------",this.simpleLogFile, this.fullLogFile);


            JSONObject data = object.getJSONObject("data");
            JSONArray importData = data.getJSONArray("okData");
            // One DAO and one attribute-config map serve every file in the batch. attrConfMap is
            // filled by getAttriConfig and keyed by method id, so files sharing a method share one
            // entry.
            DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao() ;
            Map<String, JSONObject> attrConfMap = new HashMap<String, JSONObject>();
            for (int i = 0; i < importData.size(); i++) {

                JSONObject repositoryData = importData.getJSONObject(i);
                String plId = repositoryData.getString("id");
                // The repository model is read from the cache by the item's id. Its method id
                // selects which shape definitions and attribute configurations apply to every row
                // of this file.
                PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(plId);

                LogUtil.appendLog("导入 "+plModel.getName()+" 流程模型结构[开始]", this.fullLogFile);
                String methodId = plModel.getMethodId(); // 方法id
                // Each row of this array becomes one shape, in the order the rows appear.
                JSONArray shapesArr = repositoryData.getJSONArray("data");
                JSONObject methodAttrs = null;
                JSONArray attributesJsonArray = null;

                // Shapes of this file in row order; that order decides both layout position and
                // which shapes are chained by linkers.
                JSONArray elements = new JSONArray(); // 为组装流程模型定义数据比做准备
                JSONArray rowArray = null;
                // Relations from all rows of this file, inserted together only after the
                // definition has been stored.
                List<DesignerShapeRelationModel> relationList = new ArrayList<>();

                for (int j = 0; j < shapesArr.size(); j++) {

                    String attrId = "";
                    String val = "";
                    String no = "";
                    String name = "";
                    String shapeText = "";

                    // 生成流程定义JSON
                    rowArray = shapesArr.getJSONArray(j);
                    // The id is created before the cells are read, so relation records built from
                    // later cells in the same row can refer to this shape.
                    String shapeId = UUIDGener.getObjectId();
                    JSONObject shape = null;

                    // Reset per row so each shape receives only the attributes from its own cells.
                    attributesJsonArray = new JSONArray();

                    // k is 1-based. The first ShapeConst.SHAPE_TITLE_ROW.length cells are fixed
                    // columns handled by position (1 number, 2 shape text, 3 shape type name); the
                    // rest are extended attributes matched by the cell's name. Column 3 must come
                    // before any attribute cell, because it sets shape and methodAttrs, which the
                    // attribute branch uses.
                    for (int k = 1; k < rowArray.size() + 1; k++) {

                        JSONObject cellData = rowArray.getJSONObject(k - 1);

                        // 静态属性值的处理
                        if (k <= ShapeConst.SHAPE_TITLE_ROW.length) {

                            if (k == 1) {
                                no = cellData.getString("value");
                            }

                            if (k == 2) {
                                shapeText = cellData.getString("value");
                                LogUtil.appendLog("形状名称： " + shapeText, fullLogFile);
                            }

                            if (k == 3) {

                                name = cellData.getString("value");
                                LogUtil.appendLog("形状类型： " + name, fullLogFile);

                                // Definition lookup goes through the per-instance cache. On a miss
                                // the string is cached before text and id are set below, so the
                                // cached copy stays the plain definition for that method and type.
                                if (processShapeDefinitionMap.containsKey(methodId) && processShapeDefinitionMap.get(methodId).containsKey(name)) {
                                    shape = JSONObject.parseObject(processShapeDefinitionMap.get(methodId).get(name));
                                } else {
                                    shape = ShapeUtil.getProcessShapeDefinition(methodId, name);
                                    if (processShapeDefinitionMap.containsKey(methodId)) {
                                        processShapeDefinitionMap.get(methodId).put(name, shape.toString());
                                    } else {
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put(name, shape.toString());
                                        processShapeDefinitionMap.put(methodId, map);
                                    }
                                }
                                shape.put("text", shapeText);
                                shape.put("id", shapeId);

                                // methodAttrs is declared outside the row loop and is replaced
                                // when each row reaches column 3, so it reflects the current row's
                                // shape type from then on.
                                if (methodAttrsMap.containsKey(methodId) && methodAttrsMap.get(methodId).containsKey(name)) {
                                    methodAttrs = methodAttrsMap.get(methodId).get(name);
                                } else {
                                    methodAttrs = ShapeUtil.getProcessShapeMethodAttr(wsId, methodId, name);
                                    if (methodAttrsMap.containsKey(methodId)) {
                                        methodAttrsMap.get(methodId).put(name, methodAttrs);
                                    } else {
                                        Map<String, JSONObject> map = new HashMap<String, JSONObject>();
                                        map.put(name, methodAttrs);
                                        methodAttrsMap.put(methodId, map);
                                    }
                                }
                            }
                        } else {
                            // 动态属性值的处理
                            if (methodAttrs.containsKey(cellData.getString("name"))) {

                                // Cells whose name is not a configured attribute of this shape
                                // type are skipped with no log entry. The attribute record copies
                                // the configuration fields and starts with an empty value, which
                                // each type branch below fills in.
                                JSONObject attr = methodAttrs.getJSONObject(cellData.getString("name"));
                                String ref = attr.getString("ref");
                                boolean readonly = attr.getBooleanValue("readonly");
                                String scope = attr.getString("scope");
                                String attrName = attr.getString("title");
                                attrId = attr.getString("id");
                                String type = attr.getString("type");
                                String groupPath = attr.getString("groupPath");
                                String attrKey = attr.getString("key");
                                val = "";
                                JSONObject object2 = new JSONObject();
                                object2.put("ref", ref);
                                object2.put("readonly", readonly);
                                object2.put("scope", scope);
                                object2.put("name", attrName);
                                object2.put("id", attrId);
                                object2.put("type", type);
                                object2.put("groupPath", groupPath);
                                object2.put("key", attrKey);
                                object2.put("value", val);

                                // Plain text types take the cell value directly; a missing or
                                // empty value is normalised to an empty string.
                                if ("string".equals(type) || "textarea".equals(type)) {

                                    val = cellData.getString("value");

                                    if (UtilString.isEmpty(val)) {
                                        val = "";
                                    }
                                    object2.put("value", val);
                                    attributesJsonArray.add(object2);
                                } else if ("relation".equals(type)) {

                                    // For relation attributes the configured ref is itself JSON,
                                    // and its type chooses between file relations and shape
                                    // relations. The selected items come from the cell's
                                    // attr.relations array, not from its value.
                                    JSONObject refObj = JSONObject.parseObject(ref);
                                    String relationType = refObj.getString("type");

                                    JSONArray relations = cellData.getJSONObject("attr").getJSONArray("relations");

                                    // File relations point at another file version. The record
                                    // keeps the versionId with an empty relation shape id, and the
                                    // attribute value becomes the list of versionIds; with no
                                    // relations the value stays an empty string.
                                    if ("file".equals(relationType)) {
                                        JSONArray versionIds = new JSONArray();
                                        for (Object relation : relations) {
                                            JSONObject obj = JSONObject.parseObject(relation.toString());
                                            DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                            model.setFileId(plId);
                                            model.setAttrId(attrId);
                                            model.setId(UUIDGener.getUUID());
                                            model.setShapeId(shapeId);
                                            model.setShapeText(shapeText);
                                            model.setRelationFileId(obj.getString("versionId"));
                                            model.setRelationShapeId("");
                                            model.setRelationShapeText(obj.getString("name"));
                                            relationList.add(model);
                                            versionIds.add(obj.getString("versionId"));
                                        }

                                        if (versionIds.size() > 0) {
                                            object2.put("value", versionIds);
                                        }

                                        attributesJsonArray.add(object2);
                                    } else {

                                        // Any other relation type points at a shape in another
                                        // file. The record keeps fileId, shapeId and shapeText,
                                        // and the attribute value becomes the list of shape ids,
                                        // e.g. two relations give [shapeIdA, shapeIdB].
                                        JSONArray shapeIds = new JSONArray();
                                        for (Object relation : relations) {

                                            JSONObject obj = JSONObject.parseObject(relation.toString());
                                            DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                            model.setFileId(plId);
                                            model.setAttrId(attrId);
                                            model.setId(UUIDGener.getUUID());
                                            model.setShapeId(shapeId);
                                            model.setShapeText(shapeText);
                                            model.setRelationFileId(obj.getString("fileId"));
                                            model.setRelationShapeId(obj.getString("shapeId"));
                                            model.setRelationShapeText(obj.getString("shapeText"));
                                            relationList.add(model);
                                            shapeIds.add(obj.getString("shapeId"));
                                        }
                                        if (shapeIds.size() > 0) {
                                            object2.put("value", shapeIds);
                                        }
                                        attributesJsonArray.add(object2);
                                    }

                                } else if ("awsorg".equals(type)) {

                                    // Organisation attributes read four id lists from the cell's
                                    // data object. Each id is resolved through the org API, and
                                    // ids that resolve to null are skipped. Every resolved entry
                                    // becomes a relation record whose relation text is a small
                                    // JSON object of name, id and type, while the attribute itself
                                    // is added with its value left empty.
                                    JSONObject object3 = cellData.getJSONObject("data");
                                    JSONArray deptArr = object3.getJSONArray("department");
                                    JSONArray roleArr = object3.getJSONArray("role");
                                    JSONArray positionArr = object3.getJSONArray("position");
                                    JSONArray userArr = object3.getJSONArray("user");

                                    for (int l = 0; l < deptArr.size(); l++) {
                                        String deptId = deptArr.getString(l);
                                        DepartmentModel deptModel = SDK.getORGAPI().getDepartmentById(deptId);
                                        if(deptModel != null) {
                                            JSONObject deptObj = new JSONObject();
                                            deptObj.put("name", deptModel.getName());
                                            deptObj.put("id", deptId);
                                            deptObj.put("type", "department");

                                            DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                            model.setFileId(plId);
                                            model.setAttrId(attrId);
                                            model.setId(UUIDGener.getUUID());
                                            model.setShapeId(shapeId);
                                            model.setShapeText(shapeText);
                                            // Org relations use the same fixed constant for both
                                            // relation file id and relation shape id; what they
                                            // refer to is carried by the JSON in the relation
                                            // text.
                                            model.setRelationFileId("00000000-0000-0000-0000-000000000000");
                                            model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
                                            model.setRelationShapeText(deptObj.toString());
                                            relationList.add(model);
                                        }
                                    }
                                    for (int l = 0; l < roleArr.size(); l++) {
                                        String roleId = roleArr.getString(l);
                                        RoleModel roleModel = SDK.getORGAPI().getRoleById(roleId);
                                        if(roleModel != null) {
                                            JSONObject roleObj = new JSONObject();
                                            roleObj.put("name", roleModel.getName());
                                            roleObj.put("id", roleId);
                                            roleObj.put("type", "role");

                                            DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                            model.setFileId(plId);
                                            model.setAttrId(attrId);
                                            model.setId(UUIDGener.getUUID());
                                            model.setShapeId(shapeId);
                                            model.setShapeText(shapeText);
                                            model.setRelationFileId("00000000-0000-0000-0000-000000000000");
                                            model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
                                            model.setRelationShapeText(roleObj.toString());
                                            relationList.add(model);
                                        }
                                    }
                                    for (int l = 0; l < positionArr.size(); l++) {
                                        String positionId = positionArr.getString(l);
                                        // Positions are resolved with getRoleById, the same lookup
                                        // used for roles, and differ only in the type written to
                                        // the relation text.
                                        RoleModel positionModel = SDK.getORGAPI().getRoleById(positionId);
                                        if(positionModel != null) {
                                            JSONObject positionObj = new JSONObject();
                                            positionObj.put("name", positionModel.getName());
                                            positionObj.put("id", positionId);
                                            positionObj.put("type", "position");

                                            DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                            model.setFileId(plId);
                                            model.setAttrId(attrId);
                                            model.setId(UUIDGener.getUUID());
                                            model.setShapeId(shapeId);
                                            model.setShapeText(shapeText);
                                            model.setRelationFileId("00000000-0000-0000-0000-000000000000");
                                            model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
                                            model.setRelationShapeText(positionObj.toString());
                                            relationList.add(model);
                                        }
                                    }
                                    for (int l = 0; l < userArr.size(); l++) {
                                        String userId = userArr.getString(l);
                                        // Users are resolved by id and named by user name; the
                                        // object keeps the roleObj variable name but its type is
                                        // user.
                                        UserModel userModel = SDK.getORGAPI().getUser(userId);
                                        if(userModel != null) {
                                            JSONObject roleObj = new JSONObject();
                                            roleObj.put("name", userModel.getUserName());
                                            roleObj.put("id", userId);
                                            roleObj.put("type", "user");

                                            DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                                            model.setFileId(plId);
                                            model.setAttrId(attrId);
                                            model.setId(UUIDGener.getUUID());
                                            model.setShapeId(shapeId);
                                            model.setShapeText(shapeText);
                                            model.setRelationFileId("00000000-0000-0000-0000-000000000000");
                                            model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
                                            model.setRelationShapeText(roleObj.toString());
                                            relationList.add(model);
                                        }
                                    }
                                    attributesJsonArray.add(object2);
                                } else {
                                    // Any other type is handled like text: the cell value, or an
                                    // empty string when missing.
                                    val = cellData.getString("value");
                                    if (UtilString.isEmpty(val)) {
                                        val = "";
                                    }
                                    object2.put("value", val);
                                    attributesJsonArray.add(object2);
                                }

                                // Logs the raw cell value even for relation and org attributes,
                                // where the value stored above comes from other cell fields.
                                LogUtil.appendLog("扩展属性<" + attrName + ">： " + cellData.getString("value"), fullLogFile);

                                // Records this attribute's default configuration for the method
                                // and shape type; a repeat for the same attribute and shape name
                                // adds nothing.
                                getAttriConfig(attrConfMap, plModel, shape, attrId);
                            }
                        }
                    }

                    // The collected attributes replace the attributesJsonArray of the first
                    // dataAttributes entry that already has that key. If the definition has no
                    // such entry, the row's attributes are not attached to the shape.
                    if (attributesJsonArray.size() > 0) {
                        JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
                        if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
                            for (Object attribute : dataAttributes) {
                                JSONObject obj = (JSONObject) attribute;
                                if (obj.containsKey("attributesJsonArray")) {
                                    obj.put("attributesJsonArray", attributesJsonArray);
                                    break;
                                }
                            }
                        }
                    }
                    elements.add(shape);
                }

                // Shapes per layout row, shared by layout and linker routing so that the vertical
                // linker falls exactly where a row wraps.
                int shapeRowCount = 6; // 每行放6个形状

                LogUtil.appendLog("获取形状定义[开始]", fullLogFile);

                // Layout must run before the linkers are built, because linker endpoints are
                // computed from the x, y, w and h that layout writes into each shape's props.
                JSONArray newElements = this.getMethodElementsJSONArray(elements, shapeRowCount);

                LogUtil.appendLog("获取形状定义[完成]", fullLogFile);

                LogUtil.appendLog("获取连线定义[开始]", fullLogFile);

                JSONArray linkerElements = this.setElementLinkersJSONArray(newElements, shapeRowCount);

                LogUtil.appendLog("获取连线定义[完成]", fullLogFile);

                LogUtil.appendLog("创建流程文件[开始]", fullLogFile);

                // The version 0 definition of the file is reused when present; otherwise a new one
                // is created without history.
                BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(plId, 0);
                if (defineModel == null) {
                    defineModel = CoeDesignerUtil.createModel(plId, 0);
                    defineModel.setCreateHistory(false);
                }

                defineModel.setUpdateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                String define = defineModel.getDefinition();

                // The existing definition JSON is kept, but its elements map is replaced
                // wholesale, keyed by element id. Shapes previously in the definition are
                // therefore dropped, and only the imported shapes and linkers remain.
                JSONObject definition = JSONObject.parseObject(define);
                JSONObject eles = new JSONObject();
                for(int j = 0; j < newElements.size(); j++) {
                    JSONObject shapeObj = newElements.getJSONObject(j);
                    eles.put(shapeObj.getString("id"), shapeObj);
                }
                for(int j = 0; j < linkerElements.size(); j++) {
                    JSONObject linkerObj = linkerElements.getJSONObject(j);
                    eles.put(linkerObj.getString("id"), linkerObj);
                }
                definition.put("elements", eles);
                defineModel.setDefinition(definition.toString());
                LogUtil.appendLog("创建流程文件[完成]", fullLogFile);

                LogUtil.appendLog("保存流程文件[开始]", fullLogFile);
                // The definition is stored first and relations are inserted afterwards, so a
                // failing insert leaves the stored definition in place.
                CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);
                LogUtil.appendLog("保存流程文件[完成]", fullLogFile);

                // 批量添加形状关联属性
                if(relationList.size() > 0){
                    LogUtil.appendLog("保存形状关联属性[开始]", fullLogFile);
                    relationDao.barchInsert(relationList);
                    LogUtil.appendLog("保存形状关联属性[完成]", fullLogFile);
                }

                LogUtil.appendLog("导入 " + plModel.getName() + "(v" + plModel.getVersion() + ".0)" + " 流程模型结构[完成]", simpleLogFile , this.fullLogFile);

            }

            // Elapsed time covers the whole batch from the start of execute. Above 1000 ms it is
            // shown in whole seconds by integer division, e.g. 2500 ms gives 2; 1000 ms or less is
            // shown in milliseconds.
            long time = System.currentTimeMillis() - start;
            String timeMsg = "";
            if (time > 1000) { // 大于1秒
                timeMsg = time / 1000 + " 秒";
            } else {
                timeMsg = time + " 毫秒";
            }

            LogUtil.appendLog("\nPAL批量导入模型结构 End " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " 总耗时 " + timeMsg,
                    simpleLogFile, this.fullLogFile);
            LogUtil.appendLog("--------------------------------",this.simpleLogFile, this.fullLogFile);
            LogUtil.appendLog("**建议拷贝本次输出日志做备忘", this.simpleLogFile, this.fullLogFile);
            // The audit entry refers readers to the simple log file's path for the detailed
            // output.
            LogUtil.recordAuditLog(uc, "create",
                    SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N()+ "：批量创建模型结构",
                    "详细日志见服务器以下路径中日志文件：" + this.simpleLogFile.getPath(),
                    Level.INFO);
            SDK.getLogAPI().consoleInfo(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N() + "：批量创建模型结构[成功]，详细日志见服务器以下路径中日志文件：" + this.simpleLogFile.getPath());
        }finally {
            // Runs on success or failure, so the active-batch marker is cleared whether execute
            // returns or throws.
            if(BatchCache.getCache().get(logId) != null){
                BatchCache.getCache().remove(logId);
            }
        }

    }

    /**
     * Logs the collected attribute configurations and, when the map is non-empty, copies its
     * values into an array and starts a background thread named after the current user. The
     * thread's body writes begin and success messages to the full log and the console, or the
     * failure messages on an exception.
     */
    private void insertAttrConfig(Map<String,JSONObject> attrConfMap) {

        // 获取形状更多特性标准配置信息
        LogUtil.appendLog("获取[形状属性]更多特性的标准配置信息：" + JSON.toJSONString(attrConfMap), fullLogFile);
        if(attrConfMap != null && attrConfMap.size() > 0){

            JSONArray configArr = new JSONArray();
            for(JSONObject obj : attrConfMap.values()){
                configArr.add(obj);
            }
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        LogUtil.appendLog("流程[形状属性]资产库全局配置存储[后台执行][开始]", fullLogFile);
                        SDK.getLogAPI().consoleInfo(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N() + "：流程[形状属性]资产库全局配置存储[后台执行][开始]");


                        LogUtil.appendLog("流程[形状属性]资产库全局配置存储[后台执行][成功]", fullLogFile);
                        SDK.getLogAPI().consoleInfo(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N() + "：流程[形状属性]资产库全局配置存储[后台执行][成功]");
                    } catch (Exception e) {
                        LogUtil.appendLog("流程[形状属性]资产库全局配置存储[后台执行][失败]", fullLogFile);
                        SDK.getLogAPI().consoleErr(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N() + "：流程[形状属性]资产库全局配置存储[后台执行][失败]");
                        e.printStackTrace();
                    }
                }
            });

            // MAX_PRIORITY is 10, so the thread runs at priority 8.
            thread.setPriority(Thread.MAX_PRIORITY - 2);
            thread.setName("batchReplace-" + uc.getUID() + "-" + uc.getUserName());
            thread.start();
        }
    }

    // 获取形状配置信息进行缓存处理 用于后期存储
    private void getAttriConfig(Map<String,JSONObject> attrConfMap, PALRepositoryModel plModel, JSONObject shape, String attrId) {

        // Collects default attribute configurations per method id in attrConfMap. Each entry holds
        // a repository id and a value array of attribute configs tagged with the shape name. A
        // config is added only when no stored config has a key equal to attrId together with the
        // same shape name.
        String method = plModel.getMethodId();  // 方法id
        String shapeName = shape.getString("name"); // 形状标准的名称id 比如begin开始节点 end结束节点

        // The first call for a method creates its entry with the id of the repository being
        // processed; later files with the same method keep that first id.
        if(!attrConfMap.containsKey(method)){
            JSONObject tmpObj = new JSONObject();

            String id = plModel.getId();
            tmpObj.put("id", id);

            JSONArray valueArr = new JSONArray();
            tmpObj.put("value", valueArr);
            attrConfMap.put(method, tmpObj);
        }

        JSONObject tmpObj = attrConfMap.get(method);

        JSONArray valueArr = tmpObj.getJSONArray("value");

        // 判断是否已存在
        boolean isExistAttr = false;
        for(int l = 0; l < valueArr.size(); l++){
            JSONObject attrObj = valueArr.getJSONObject(l);
            if(attrObj.getString("key").equals(attrId) && attrObj.getString("shapeName").equals(shapeName)){
                isExistAttr = true;
                break;
            }
        }

        if(!isExistAttr){
            // The default configuration is fetched by attribute id only when no matching entry was
            // found above, and is copied field by field with the shape name added.
            JSONObject defaultAttr = ShapeUtil.getProcessShapeMethodAttrById(wsId,method,attrId);
            JSONObject object3 = new JSONObject();
            object3.put("ref", defaultAttr.getString("ref"));
            object3.put("readonly", defaultAttr.getBooleanValue("readonly"));
            object3.put("scope", defaultAttr.getString("scope"));
            object3.put("name", defaultAttr.getString("name"));
            object3.put("pid", defaultAttr.getString("pid"));
            object3.put("id", defaultAttr.getString("id"));
            object3.put("type", defaultAttr.getString("type"));
            object3.put("value", defaultAttr.getString("value"));
            object3.put("groupPath", defaultAttr.getString("groupPath"));
            object3.put("key", defaultAttr.getString("key"));
            object3.put("shapeName",shapeName);
            valueArr.add(object3);

            tmpObj.put("value", valueArr);
            attrConfMap.put(method, tmpObj);
        }
    }

    /**
     * Chains each shape to the next one in list order with a linker, giving n - 1 linkers for n
     * shapes and none for zero or one. Linkers get zindex values from n + 1 upward, above the
     * shapes, which layout numbers 1 to n.
     */
    private JSONArray setElementLinkersJSONArray(JSONArray newElements, int shapeRowCount) {

        JSONArray result = new JSONArray();

        int zindex = newElements.size() + 1;
        int count = 0;
        if(newElements.size() > 1){
            for(int i = 0; i < newElements.size() - 1; i++){

                count ++;

                boolean isNewRow = false;
                // count numbers the linkers from 1, so with shapeRowCount 6 every sixth linker
                // joins the last shape of a row to the first of the next row; e.g. linker 6 joins
                // shape 6 to shape 7, which layout places at the start of row two.
                if(count % shapeRowCount == 0){
                    isNewRow = true;
                }

                JSONObject fromShape = newElements.getJSONObject(i);
                JSONObject toShape = newElements.getJSONObject(i+1);
                String fromKey = fromShape.getString("id");
                String toKey = toShape.getString("id");
                // The template is parsed for each linker, so every linker is an independent
                // object.
                JSONObject shape = JSONObject.parseObject(this.linkerDef);

                JSONObject linker = JSON.parseObject(shape.toString());
                String shapeId = UUIDGener.getObjectId();
                linker.put("id", shapeId);

                JSONObject fromProps = fromShape.getJSONObject("props");
                JSONObject toProps = toShape.getJSONObject("props");

                int fromX = this.validateJson(fromProps.getInteger("x"));
                int fromY = this.validateJson(fromProps.getInteger("y"));
                int fromW = this.validateJson(fromProps.getInteger("w"));
                int fromH = this.validateJson(fromProps.getInteger("h"));

                int toX = this.validateJson(toProps.getInteger("x"));
                int toY = this.validateJson(toProps.getInteger("y"));
                int toW = this.validateJson(toProps.getInteger("w"));
                int toH = this.validateJson(toProps.getInteger("h"));

                // Anchor x values are expressions in w and h. The largest one on the source and
                // the smallest one on the target give the right and left edge offsets used for
                // horizontal linkers.
                JSONArray fromAnchors = fromShape.getJSONArray("anchors");
                int fromRightX = this.getRightX(fromAnchors, fromW, fromH);
                JSONArray toAnchors = toShape.getJSONArray("anchors");
                int toLeftX = this.getLeftX(toAnchors, toW, toH);
                JSONObject from = new JSONObject();
                JSONObject to = new JSONObject();
                // Row-wrap linkers leave the bottom centre of the source and enter the top centre
                // of the target, with both bend points at the vertical midpoint. E.g. shape 6 at x
                // 930, y 170 and shape 7 at x 130, y 260, both w 100 and h 60, give from (980,
                // 230), to (180, 260) and points (980, 245) and (180, 245).
                if(isNewRow){
                    from.put("x", fromX + fromW/2);
                    from.put("y", fromY + fromH);
                    // Angles are 3π/2 and roughly π/2 on wrap linkers, and π and 0 on horizontal
                    // ones, matching the template's default from angle of π.
                    from.put("angle", 3.0 / 2 * Math.PI);
                    to.put("x", toX + toW/2);
                    to.put("y", toY);
                    to.put("angle", 1.5707964);

                    JSONArray points = new JSONArray();
                    JSONObject point1 = new JSONObject();
                    point1.put("x",this.validateJson(from.getInteger("x")));
                    point1.put("y", (this.validateJson(from.getInteger("y")) + this.validateJson(to.getInteger("y")))/2);
                    points.add(point1);

                    JSONObject point2 = new JSONObject();
                    point2.put("x", this.validateJson(to.getInteger("x")));
                    point2.put("y", (this.validateJson(from.getInteger("y")) + this.validateJson(to.getInteger("y")))/2);
                    points.add(point2);
                    linker.put("points", points);
                }else{
                    // Horizontal linkers join the source's right anchor to the target's left
                    // anchor at half height, with both bend points at the horizontal midpoint.
                    // E.g. shape 1 at x 130 and shape 2 at x 290, both y 170, h 60 and anchors 0
                    // and w with w 100, give from (230, 200), to (290, 200) and both points at
                    // (260, 200).
                    from.put("x", fromX + fromRightX);
                    from.put("y", fromY + fromH/2);
                    from.put("angle", Math.PI);
                    to.put("x", toX + toLeftX);
                    to.put("y", toY + toH/2);
                    to.put("angle", 0);

                    JSONArray points = new JSONArray();
                    JSONObject point1 = new JSONObject();
                    point1.put("x", (this.validateJson(from.getInteger("x")) + this.validateJson(to.getInteger("x")))/2);
                    point1.put("y",this.validateJson(to.getInteger("y")));
                    points.add(point1);

                    JSONObject point2 = new JSONObject();
                    point2.put("x", (this.validateJson(from.getInteger("x")) + this.validateJson(to.getInteger("x")))/2);
                    point2.put("y", this.validateJson(to.getInteger("y")));
                    points.add(point2);
                    linker.put("points", points);
                }

                // The end ids tie the linker to the shapes it joins.
                from.put("id", fromShape.getString("id"));
                to.put("id", toShape.getString("id"));

                JSONObject props = new JSONObject();
                props.put("zindex", zindex);
                linker.put("props", props);
                linker.put("from", from);
                linker.put("to", to);

                result.add(linker);
                zindex++;
            }
        }
        return result;
    }

    /**
     * Returns the smallest anchor x of a shape as an int, after substituting the shape's width and
     * height into each anchor expression and evaluating it with runJs; with no anchors the start
     * value 99999 is returned. Replacing h also rewrites the h in Math, and the follow-up replace
     * turns that back into Math. E.g. with w 100 and h 60, "w/2" becomes "100/2", which evaluates
     * to 50. Fractions are dropped by the int cast.
     */
    private int getLeftX(JSONArray toAnchors, int w, int h) {

        int minX = 99999;
        for(int i = 0; i < toAnchors.size(); i++){
            String strX = toAnchors.getJSONObject(i).getString("x").replace("w", w+"").replace("h", h+"").replace("Mat"+h,"Math");
            double x = Double.parseDouble(runJs(strX));
            minX = minX < (int)x ? minX:(int)x;
        }
        return minX;
    }

    /**
     * Mirror of getLeftX that returns the largest anchor x, or -999 when there are no anchors;
     * e.g. anchors with x expressions "0" and "w" at w 100 give 100.
     */
    private int getRightX(JSONArray fromAnchors, int w, int h) {
        int maxX = -999;
        for(int i = 0; i < fromAnchors.size(); i++){
            String strX = fromAnchors.getJSONObject(i).getString("x").replace("w", w+"").replace("h", h+"").replace("Mat"+h,"Math");
            double x = Double.parseDouble(runJs(strX));
            maxX = maxX > (int)x ? maxX:(int)x;
        }
        return maxX;
    }

    // 修正流程图形状定义层次 形状排列顺序 自动排列
    private JSONArray getMethodElementsJSONArray(JSONArray elements, int shapeRowCount) {
        // Places shapes left to right in rows of shapeRowCount, each centred in a 160 by 200 cell
        // starting 100 from the top left, and numbers their zindex from 1. Because count resets to
        // 1 when it reaches shapeRowCount + 1, the seventh shape (for 6) starts a new row 90
        // lower, again at x 100. E.g. shapes with w 100 and h 60 land at x 130, 290 and so on up
        // to 930 at y 170, and the seventh at x 130, y 260.
        JSONArray result = new JSONArray();

        int zindex = 0;
        int initX = 0; // 定义初始X值
        int initY = 0; // 定义初始Y值
        int pageEdge = 100; // 页面距离左上角的距离
        int count = 0;

        initX += pageEdge;
        initY += pageEdge;

        for(int i = 0; i < elements.size(); i++){

            JSONObject shape = elements.getJSONObject(i);
            count ++;
            if(count % (shapeRowCount + 1) == 0){
                count = 1;
                initY += 90;
                initX = 0;

                initX += pageEdge;

            }

            zindex ++;

            // Data attributes are reparsed into a new array, and each one gets a new object id, so
            // shapes built from the same cached definition do not share attribute ids.
            if(shape.containsKey("dataAttributes")){
                JSONArray dataAttributes = JSONArray.parseArray(shape.getString("dataAttributes"));
                for (int index = 0;index < dataAttributes.size();index++){
                    dataAttributes.getJSONObject(index).put("id",UUIDGener.getObjectId());
                }
                shape.put("dataAttributes", dataAttributes);
            }

            int totalWidth = 160;
            int totalHeight = 200;
            int x = 0;
            int y = 0;
            int w = this.validateJson(shape.getJSONObject("props").getInteger("w"));
            int h = this.validateJson(shape.getJSONObject("props").getInteger("h"));
            // A shape wider than 160 or taller than 200 gives a negative blank, so it starts left
            // of or above its cell; the next shape then starts at this shape's right edge plus the
            // same blank.
            int leftBlankWidth = (totalWidth - w) / 2;
            int topBlankHeight = (totalHeight - h) / 2;
            x = initX + leftBlankWidth;
            initX = x + w + leftBlankWidth;
            y = initY + topBlankHeight;

            JSONObject props = shape.getJSONObject("props");
            props.put("x", x);
            props.put("y", y);
            props.put("zindex", zindex);

            shape.put("props", props);

            result.add(shape);
        }

        return result;
    }

    /**
     * Treats a missing integer as 0 instead of failing when unboxing null.
     */
    private int validateJson(Integer index){
        return index == null ? 0: index;
    }

    /**
     * Checks an uploaded workbook before import. It resolves the file's path in the batch app's
     * tmp upload area from fileValue and fileName. It returns an error response when the file is
     * missing, or when the name's suffix is not exactly ".xlsx", which is case-sensitive, so
     * ".XLSX" is rejected; otherwise it returns the result of ValidShapeExcel.checkShapeList. The
     * existence check runs before the suffix check.
     */
    private ResponseObject validImportExcel(UserContext uc, String wsId, String fileValue, String fileName,
                                            String teamId) {

        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.batch", "tmp");
        DCContext dc = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", "upload", fileValue, fileName);

        File file = new File(dc.getFilePath());
        ResponseObject ro = null;
        if (!file.exists()) { // 校验上传文件是否存在
            ro = ResponseObject.newErrResponse("上传文件不存在");
            return ro;
        }

        // 判断文件格式是否符合
        String suffix = fileName.substring(fileName.lastIndexOf("."));
        if (!".xlsx".equals(suffix)) { // 判断是否是excel文件
            ro = ResponseObject.newErrResponse("上传文件格式不正确，请上传xlsx文件");
            return ro;
        }

        ro = new ValidShapeExcel().checkShapeList(uc, file, wsId, teamId);

        return ro;
    }

}
