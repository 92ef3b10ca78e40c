/*
 * Upgrades one workspace's fixed attributes in place. It adds missing file-attribute configuration
 * rows, file-attribute content and org relation rows, and shape-attribute configuration rows. It
 * can rename the four RACI attribute ids (duty_r, approval_a, counselor_c, notify_i) to their
 * bpm_-prefixed ids in the shape configuration and shape relation tables. Last, it rewrites each
 * model's stored JSON definition to add missing desc, number, form_type, itsystem_type and
 * itsystem_icon entries and to apply the same renames. updateDefaultAttr2CustomAttr runs these
 * steps in a fixed order, passes the rename flag from the shape-configuration step to the later
 * steps, and sets the log file that the one-argument appendLog writes to. Each step builds a set
 * of keys for rows that already exist and adds only rows whose key is absent.
 */
package com.evvalio.apps.coe.pal.pal.repository.util;

import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryAttributeDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryShapeAttributeDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.web.CoeDesignerWeb;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 固定属性升级
 */
class ProcessLevelUpgrader {

    /**
     * Context of the user running the upgrade; only the BPM branch of updateRepositoryDefineJson
     * uses it, to read a process definition and to build the designer web object that saves it.
     */
    final UserContext userContext;

    /**
     * Only the user context is captured here; logFile stays null until
     * updateDefaultAttr2CustomAttr assigns it, so appendLog(String) must not be called before
     * that.
     */
    ProcessLevelUpgrader(UserContext userContext) {
        this.userContext = userContext;
    }

    /**
     * Target of the one-argument appendLog; reassigned on each updateDefaultAttr2CustomAttr call,
     * so one instance logs to whichever file the latest run was given.
     */
    private File logFile;

    /**
     * Used by every private step, which never receive the file themselves; with logFile still
     * null, file.getPath() throws a NullPointerException, which the IOException handler does not
     * catch.
     */
    public void appendLog(String content) {
        appendLog(content, logFile);
    }

    /**
     * Reopens the file in append mode on every call and writes one UTF-8 line (content plus "\n"),
     * so earlier lines are kept and each message is on disk once the call returns. An IOException
     * is printed to the console and swallowed, so a failing log write never stops the upgrade.
     */
    public void appendLog(String content, File file) {
        try {
            String logFilePath = file.getPath();
            // 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
            FileOutputStream fos = new FileOutputStream(logFilePath, true);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "utf-8");
            osw.write(content + "\n");
            // Closing the writer flushes its buffered bytes into the stream; without this close
            // the line could be lost.
            osw.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("文件写入失败！" + e);
        }
    }

    /**
     * 固定属性升级
     *
     * @param wsId      资产库
     * @param msg       升级说明，用以写入控制台
     */
    public void updateDefaultAttr2CustomAttr(String wsId, File logFile, String msg) {
        // Must be assigned before any step runs, because the steps log through appendLog(String),
        // which reads this field.
        this.logFile = logFile;
        //属性配置升级、默认属性内容升级、形状配置升级、形状属性配置升级
        CoeWorkSpaceModel ws = new CoeWorkSpace().getInstance(wsId);
        // An unknown workspace id ends the call at once: nothing is changed, and neither the log
        // file nor the console gets a line.
        if (ws == null) {
            return;
        }
        // Start time in milliseconds; both "elapsed" messages divide the difference by 1000D, so
        // 2500 ms is reported as 2.5 seconds.
        long time1 = System.currentTimeMillis();
        // Console lines bracket the whole run and carry the caller's msg text; the per-row detail
        // goes only to the log file.
        SDK.getLogAPI().consoleInfo("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N()
                + "[开始][升级固定属性]资产库：[" + ws.getWsName() + "][" + ws.getUUId() + "]，" + msg);
        //文件属性配置
        appendLog("[开始]资产库：" + ws.getWsName() + "--------------------------------------------------", logFile);
        appendLog("[开始]更新文件属性配置--------------------------------------------------", logFile);
        // Adds file attribute configuration rows for the fixed process, control, data, itsystem
        // and org methods.
        updateRepositoryAttrConfig(wsId);
        appendLog("[完成]更新文件属性配置--------------------------------------------------", logFile);
        //文件属性内容
        appendLog("[开始]更新文件属性内容--------------------------------------------------", logFile);
        // Adds file property rows and org relation rows for each model in the workspace.
        updateRepositoryAttrContent(wsId);
        appendLog("[完成]更新文件属性内容--------------------------------------------------", logFile);
        //形状属性配置
        appendLog("[开始]更新形状属性配置--------------------------------------------------", logFile);
        // Adds shape attribute configuration rows for every shape of every method in the method
        // cache.
        updateRepositoryShapeAttrConfig(wsId);
        appendLog("[完成]更新形状属性配置--------------------------------------------------", logFile);
        appendLog("[开始]更新形状属性配置中RACI命名--------------------------------------------------", logFile);
        // The returned flag records whether the RACI ids were renamed in the shape configuration
        // table. It decides the next step and is passed on to the definition rewrite, so that the
        // relation table and the model JSON use the same ids as the configuration table.
        boolean updateAttrName = updateRepositoryShapeRACIAttrName(wsId);
        appendLog("[完成]更新形状属性配置中RACI命名--------------------------------------------------", logFile);
        // When the configuration was not renamed (no RACI row, or the first one found is not of
        // type "awsorg"), the relation rows keep their old ids as well.
        if (updateAttrName) {
            appendLog("[开始]更新形状关联属性中RACI命名--------------------------------------------------", logFile);
            updateRepositoryShapeRACIRelationAttrId(wsId);
            appendLog("[完成]更新形状关联属性中RACI命名--------------------------------------------------", logFile);
        }
        appendLog("[开始]更新模型文件形状属性内容--------------------------------------------------", logFile);
        // Runs last, after the configuration tables are final, and renames JSON attribute keys
        // only when the tables were renamed.
        updateRepositoryDefineJson(wsId, updateAttrName);
        appendLog("[完成]更新模型文件形状属性内容--------------------------------------------------", logFile);
        // Elapsed time covers every step, including the definition rewrite, which walks every
        // model of the workspace.
        appendLog("[完成]更新结束，耗时[" + (System.currentTimeMillis() - time1) / 1000D + "]秒--------------------------------------------------", logFile);
        SDK.getLogAPI().consoleInfo("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N()
                + "[完成][升级固定属性]资产库：[" + ws.getWsName() + "][" + ws.getUUId() + "]，" + "，耗时[" + (System.currentTimeMillis() - time1) / 1000D + "]秒，" + msg);
    }

    /**
     * 更新模型定义
     *
     * @param wsId
     */
    private void updateRepositoryDefineJson(String wsId, boolean updateAttrName) {
        // Every repository model of the workspace is visited. Each one is rewritten either through
        // the designer store or through the BPM process definition, depending on whether a BPM
        // process id is linked to it.
        List<PALRepositoryModel> list = new PALRepository().getInstanceToList(wsId);

        //模型指定属性形状名
        String numberAttrShapeScope = "control,risk,item,regulation,procedure,method,manualOperation,predefinedProcess,callActivityCallingProcess,businessRuleTask,scriptTask,sendTask,userTask,serviceTask,manualTask,receiveTask,process,decision,group";
        // Shapes whose name (after any "_custom" suffix is cut off) is in this set may get the
        // number attribute; the same list appears in updateRepositoryShapeAttrConfig and should be
        // kept in step with it.
        Set<String> numberAttrShapeScopeSet = new HashSet<>(Arrays.asList(numberAttrShapeScope.split(",")));
        //表单类型形状名
        String formTypeAttrShapeScope = "form,forms";
        // Only form shapes may get form_type.
        Set<String> formTypeAttrShapeScopeSet = new HashSet<>(Arrays.asList(formTypeAttrShapeScope.split(",")));
        //类型/图标形状名
        String systemTypeAttrShapeScope = "database,appSystem,device,cloudServer";
        // These shapes may get both itsystem_type and itsystem_icon.
        Set<String> systemTypeAttrShapeScopeSet = new HashSet<>(Arrays.asList(systemTypeAttrShapeScope.split(",")));
        //方法的属性表map，主要用来获取属性的ref和value
        Map<String, Map<String, Map<String, Object>>> methodAttrMap = new HashMap<>();//methodId->attr->attrObj
        for (PALRepositoryModel palModel : list) {
            //方法属性表
            if (!methodAttrMap.containsKey(palModel.getMethodId())) {
                PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(palModel.getMethodId());
                // A method id missing from the cache skips the model completely. Nothing is cached
                // for it, so later models of the same method look it up again and are skipped too.
                if (palMethodModel == null) {
                    continue;
                }
                List<PALMethodAttributeModel> attributes = palMethodModel.getAttributes();
                Map<String, Map<String, Object>> attributeXmlMap = new HashMap<>();
                // A method without attributes still gets an empty map, so every later lookup
                // returns null and no attributes are added for its shapes.
                if (attributes != null) {
                    for (PALMethodAttributeModel attributeModel : attributes) {
                        Map<String, Object> map1 = new HashMap<>();
                        // id and key both take the attribute key, matching the id/key pair the
                        // rename step rewrites in shape attribute entries.
                        map1.put("id", attributeModel.getKey());
                        map1.put("name", attributeModel.getTitle());
                        map1.put("key", attributeModel.getKey());
                        map1.put("value", attributeModel.getValue());
                        map1.put("type", attributeModel.getType());
                        map1.put("ref", attributeModel.getRef());
                        map1.put("readonly", attributeModel.getReadonly());
                        map1.put("groupPath", attributeModel.getGroupPath());
                        map1.put("scope", attributeModel.getScope());
                        // An attribute key that repeats within one method keeps only the last
                        // template.
                        attributeXmlMap.put(attributeModel.getKey(), map1);
                    }
                }
                methodAttrMap.put(palModel.getMethodId(), attributeXmlMap);
            }
            // Non-null here: either just stored or stored by an earlier model of the same method.
            Map<String, Map<String, Object>> attributeXmlMap = methodAttrMap.get(palModel.getMethodId());

            // An empty result means the model has no BPM process, and its designer definition
            // (version 0) is rewritten; otherwise the linked BPM process definition is loaded and
            // saved instead.
            String processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(palModel.getId(), true);
            //没有BPM流程
            if (UtilString.isEmpty(processDefId)) {
                // A model without a stored designer definition is left unchanged.
                BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(palModel.getId(), 0);
                if (model == null) {
                    continue;
                }
                String define = model.getDefinition();
                JSONObject definition = JSONObject.parseObject(define);
                //新定义
                JSONObject tempElements = new JSONObject();
                //老定义
                JSONObject elements = JSONObject.parseObject(definition.getString("elements"));
                for (String key : elements.keySet()) {
                    JSONObject shape = JSONObject.parseObject(elements.getString(key));
                    String shapeName = shape.getString("name");
                    String shapeTitle = shape.getString("text");
                    // Cuts a custom shape name down to the text before its first underscore, for
                    // example "process_custom1" becomes "process", so custom variants match the
                    // scope sets. A name without "_custom" is used as it is, and a null name stays
                    // null.
                    String scopeShapeName = shapeName != null && shapeName.contains("_custom") ? shapeName.substring(0, shapeName.indexOf("_")) : shapeName;
                    // Connectors get no attributes but are still copied into the new elements
                    // further down.
                    if ("linker".equals(shapeName)) {
                        //连接线跳过
                    } else {
                        if (shape.get("dataAttributes") != null) {
                            JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
                            // The two checks are equivalent; an empty dataAttributes array leaves
                            // the shape as it was.
                            if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
                                for (Object object : dataAttributes) {
                                    // The cast expects each dataAttributes entry to be a JSON
                                    // object; an entry of another type throws a ClassCastException
                                    // and ends the whole upgrade.
                                    JSONObject obj = (JSONObject) object;
                                    // Only entries that carry an attribute list are changed; other
                                    // entries pass through untouched.
                                    if (obj.containsKey("attributesJsonArray")) {
                                        // The list is read as a string and parsed again, so it is
                                        // handled the same whether it is stored as a JSON string
                                        // or as a nested array; the parsed copy is written back at
                                        // the end of this block.
                                        JSONArray attributesJsonArray = JSONArray.parseArray(obj.getString("attributesJsonArray"));
                                        // Each flag starts true and is cleared once the scan finds
                                        // that key, so an attribute already on the shape is never
                                        // added twice.
                                        boolean addDesc = true, addNumber = true, addFormType = true, addItSystemType = true, addItSystemIcon = true;
                                        for (int i = 0; i < attributesJsonArray.size(); i++) {
                                            // Null slots in the list are skipped; they neither
                                            // clear a flag nor take part in renaming.
                                            if (attributesJsonArray.get(i) == null) {
                                                continue;
                                            }
                                            JSONObject attrObj = attributesJsonArray.getJSONObject(i);
                                            String attrId = attrObj.getString("key");
                                            if ("desc".equals(attrId)) {
                                                addDesc = false;
                                            }
                                            if ("number".equals(attrId)) {
                                                addNumber = false;
                                            }
                                            if ("form_type".equals(attrId)) {
                                                addFormType = false;
                                            }
                                            if ("itsystem_type".equals(attrId)) {
                                                addItSystemType = false;
                                            }
                                            if ("itsystem_icon".equals(attrId)) {
                                                addItSystemIcon = false;
                                            }
                                            // A RACI entry has both its id and its key rewritten.
                                            // Because the rename only runs when the configuration
                                            // table was renamed, an entry like {key:"duty_r"}
                                            // becomes {id:"bpm_duty_r", key:"bpm_duty_r"} only in
                                            // that case.
                                            if (updateAttrName) {
                                                if ("duty_r".equals(attrId)) {
                                                    attrObj.put("id", "bpm_duty_r");
                                                    attrObj.put("key", "bpm_duty_r");
                                                    appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改PAL模型[" + palModel.getName() + "][" + shapeTitle + "]属性duty_r->bpm_duty_r");
                                                }
                                                if ("approval_a".equals(attrId)) {
                                                    attrObj.put("id", "bpm_approval_a");
                                                    attrObj.put("key", "bpm_approval_a");
                                                    appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改PAL模型[" + palModel.getName() + "][" + shapeTitle + "]属性approval_a->bpm_approval_a");
                                                }
                                                if ("counselor_c".equals(attrId)) {
                                                    attrObj.put("id", "bpm_counselor_c");
                                                    attrObj.put("key", "bpm_counselor_c");
                                                    appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改PAL模型[" + palModel.getName() + "][" + shapeTitle + "]属性counselor_c->bpm_counselor_c");
                                                }
                                                if ("notify_i".equals(attrId)) {
                                                    attrObj.put("id", "bpm_notify_i");
                                                    attrObj.put("key", "bpm_notify_i");
                                                    appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改PAL模型[" + palModel.getName() + "][" + shapeTitle + "]属性notify_i->bpm_notify_i");
                                                }
                                            }
                                        }
                                        // desc is added to every non-connector shape, whatever its
                                        // name, provided the method defines a desc template; the
                                        // value is the shape's shapeDesc, or "" when that is
                                        // missing or empty.
                                        if (addDesc) {
                                            Map<String, Object> map = attributeXmlMap.get("desc");
                                            if (map != null) {
                                                // Serialising the template and parsing it again
                                                // gives each shape its own object, so setting the
                                                // value here cannot change the cached template or
                                                // another shape's entry.
                                                JSONObject attrObj = JSONObject.parseObject(JSON.toJSONString(map));
                                                String shapeDesc = obj.getString("shapeDesc");
                                                attrObj.put("value", UtilString.isEmpty(shapeDesc) ? "" : shapeDesc);
                                                attributesJsonArray.add(attrObj);
                                                appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加PAL模型[" + palModel.getName() + "][" + shapeTitle + "]属性[描述]，值为" + attrObj.getString("value"));
                                            }
                                        }
                                        // number is added only to shapes in the number scope. Its
                                        // value comes from the number field of
                                        // privateAttributeContent when that object has one;
                                        // otherwise the template's default value is kept.
                                        if (addNumber && numberAttrShapeScopeSet.contains(scopeShapeName)) {
                                            Map<String, Object> map = attributeXmlMap.get("number");
                                            if (map != null) {
                                                JSONObject attrObj = JSONObject.parseObject(JSON.toJSONString(map));
                                                // A privateAttributeContent equal to the literal
                                                // "[]" is treated as having no data and is not read
                                                // as an object.
                                                if (!"[]".equals(obj.getString("privateAttributeContent"))) {
                                                    JSONObject numObj = obj.getJSONObject("privateAttributeContent");
                                                    if (numObj != null && numObj.containsKey("number")) {
                                                        attrObj.put("value", numObj.getString("number"));
                                                    }
                                                }
                                                attributesJsonArray.add(attrObj);
                                                appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加PAL模型[" + palModel.getName() + "][" + shapeTitle + "]属性[编号]，值为" + attrObj.getString("value"));
                                            }
                                        }
                                        // For form shapes, the whole privateAttributeContent
                                        // string becomes the value, not a field inside it; when
                                        // that key is missing, getString returns null and the
                                        // value is set to null.
                                        if (addFormType && formTypeAttrShapeScopeSet.contains(scopeShapeName)) {
                                            Map<String, Object> map = attributeXmlMap.get("form_type");
                                            if (map != null) {
                                                JSONObject attrObj = JSONObject.parseObject(JSON.toJSONString(map));
                                                if (!"[]".equals(obj.getString("privateAttributeContent"))) {
                                                    String formType = obj.getString("privateAttributeContent");
                                                    attrObj.put("value", formType);
                                                }
                                                attributesJsonArray.add(attrObj);
                                                appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加PAL模型[" + palModel.getName() + "][" + shapeTitle + "]属性[表单类型]，值为" + attrObj.getString("value"));
                                            }
                                        }
                                        // The type is read from the "type" field of
                                        // privateAttributeContent; IT system shapes can get this
                                        // entry and the icon entry below in the same pass.
                                        if (addItSystemType && systemTypeAttrShapeScopeSet.contains(scopeShapeName)) {
                                            Map<String, Object> map = attributeXmlMap.get("itsystem_type");
                                            if (map != null) {
                                                JSONObject attrObj = JSONObject.parseObject(JSON.toJSONString(map));
                                                if (!"[]".equals(obj.getString("privateAttributeContent"))) {
                                                    JSONObject tmpObj = obj.getJSONObject("privateAttributeContent");
                                                    if (tmpObj != null && tmpObj.containsKey("type")) {
                                                        attrObj.put("value", tmpObj.getString("type"));
                                                    }
                                                }
                                                attributesJsonArray.add(attrObj);
                                                appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加PAL模型[" + palModel.getName() + "][" + shapeTitle + "]属性[类型]，值为" + attrObj.getString("value"));
                                            }
                                        }
                                        // Same pattern as the type entry, reading the "icon" field
                                        // instead.
                                        if (addItSystemIcon && systemTypeAttrShapeScopeSet.contains(scopeShapeName)) {
                                            Map<String, Object> map = attributeXmlMap.get("itsystem_icon");
                                            if (map != null) {
                                                JSONObject attrObj = JSONObject.parseObject(JSON.toJSONString(map));
                                                if (!"[]".equals(obj.getString("privateAttributeContent"))) {
                                                    JSONObject tmpObj = obj.getJSONObject("privateAttributeContent");
                                                    if (tmpObj != null && tmpObj.containsKey("icon")) {
                                                        attrObj.put("value", tmpObj.getString("icon"));
                                                    }
                                                }
                                                attributesJsonArray.add(attrObj);
                                                appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加PAL模型[" + palModel.getName() + "][" + shapeTitle + "]属性[图标]，值为" + attrObj.getString("value"));
                                            }
                                        }
                                        // Stores the changed list back on the entry, replacing the
                                        // original string or array form with a parsed array.
                                        obj.put("attributesJsonArray", attributesJsonArray);
                                    }
                                }
                            }
                        }
                    }
                    //添加主定义
                    tempElements.put(key, shape);
                }
                //移除添加属性模板
                definition.remove("localAttribute");
                definition.put("elements", tempElements);

                // The definition is turned back into a string and saved through the designer API
                // on the same model object that was loaded for version 0.
                model.setDefinition(definition.toString());
                CoeDesignerAPIManager.getInstance().storeDefinition(model);
            } else {
                //有BPM流程，更新BPM模型
                String define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(userContext, palModel.getId());
                // No null check here, unlike the designer branch; a missing definition string
                // makes the following elements lookup throw.
                JSONObject definition = JSONObject.parseObject(define);
                //新定义
                JSONObject tempElements = new JSONObject();
                //老定义
                JSONObject elements = JSONObject.parseObject(definition.getString("elements"));
                for (String key : elements.keySet()) {
                    JSONObject shape = JSONObject.parseObject(elements.getString(key));
                    String shapeName = shape.getString("name");
                    String shapeTitle = shape.getString("text");
                    String scopeShapeName = shapeName != null && shapeName.contains("_custom") ? shapeName.substring(0, shapeName.indexOf("_")) : shapeName;
                    if ("linker".equals(shapeName)) {
                        //连接线跳过
                    } else {
                        if (shape.get("dataAttributes") != null) {
                            JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
                            if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
                                for (Object object : dataAttributes) {
                                    JSONObject obj = (JSONObject) object;
                                    if (obj.containsKey("attributesJsonArray")) {
                                        JSONArray attributesJsonArray = JSONArray.parseArray(obj.getString("attributesJsonArray"));
                                        // addType plays the same role as addFormType in the
                                        // designer branch.
                                        boolean addDesc = true, addNumber = true, addType = true, addItSystemType = true, addItSystemIcon = true;
                                        for (int i = 0; i < attributesJsonArray.size(); i++) {
                                            if (attributesJsonArray.get(i) == null) {
                                                continue;
                                            }
                                            JSONObject attrObj = attributesJsonArray.getJSONObject(i);
                                            String attrId = attrObj.getString("key");
                                            if ("desc".equals(attrId)) {
                                                addDesc = false;
                                            }
                                            if ("number".equals(attrId)) {
                                                addNumber = false;
                                            }
                                            if ("form_type".equals(attrId)) {
                                                addType = false;
                                            }
                                            if ("itsystem_type".equals(attrId)) {
                                                addItSystemType = false;
                                            }
                                            if ("itsystem_icon".equals(attrId)) {
                                                addItSystemIcon = false;
                                            }
                                            // Same RACI rename as the designer branch, logged as a
                                            // linked BPM process.
                                            if (updateAttrName) {
                                                if ("duty_r".equals(attrId)) {
                                                    attrObj.put("id", "bpm_duty_r");
                                                    attrObj.put("key", "bpm_duty_r");
                                                    appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改BPM关联流程[" + palModel.getName() + "][" + shapeTitle + "]属性duty_r->bpm_duty_r");
                                                }
                                                if ("approval_a".equals(attrId)) {
                                                    attrObj.put("id", "bpm_approval_a");
                                                    attrObj.put("key", "bpm_approval_a");
                                                    appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改BPM关联流程[" + palModel.getName() + "][" + shapeTitle + "]属性approval_a->bpm_approval_a");
                                                }
                                                if ("counselor_c".equals(attrId)) {
                                                    attrObj.put("id", "bpm_counselor_c");
                                                    attrObj.put("key", "bpm_counselor_c");
                                                    appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改BPM关联流程[" + palModel.getName() + "][" + shapeTitle + "]属性counselor_c->bpm_counselor_c");
                                                }
                                                if ("notify_i".equals(attrId)) {
                                                    attrObj.put("id", "bpm_notify_i");
                                                    attrObj.put("key", "bpm_notify_i");
                                                    appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改BPM关联流程[" + palModel.getName() + "][" + shapeTitle + "]属性notify_i->bpm_notify_i");
                                                }
                                            }
                                        }
                                        if (addDesc) {
                                            Map<String, Object> map = attributeXmlMap.get("desc");
                                            if (map != null) {
                                                JSONObject attrObj = JSONObject.parseObject(JSON.toJSONString(map));
                                                String shapeDesc = obj.getString("shapeDesc");
                                                attrObj.put("value", UtilString.isEmpty(shapeDesc) ? "" : shapeDesc);
                                                attributesJsonArray.add(attrObj);
                                                appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加BPM关联流程[" + palModel.getName() + "][" + shapeTitle + "]属性[描述]，值为" + attrObj.getString("value"));
                                            }
                                        }
                                        if (addNumber && numberAttrShapeScopeSet.contains(scopeShapeName)) {
                                            Map<String, Object> map = attributeXmlMap.get("number");
                                            if (map != null) {
                                                JSONObject attrObj = JSONObject.parseObject(JSON.toJSONString(map));
                                                if (!"[]".equals(obj.getString("privateAttributeContent"))) {
                                                    JSONObject numObj = obj.getJSONObject("privateAttributeContent");
                                                    if (numObj != null && numObj.containsKey("number")) {
                                                        attrObj.put("value", numObj.getString("number"));
                                                    }
                                                }
                                                attributesJsonArray.add(attrObj);
                                                appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加BPM关联流程[" + palModel.getName() + "][" + shapeTitle + "]属性[编号]，值为" + attrObj.getString("value"));
                                            }
                                        }
                                        if (addType && formTypeAttrShapeScopeSet.contains(scopeShapeName)) {
                                            Map<String, Object> map = attributeXmlMap.get("form_type");
                                            if (map != null) {
                                                JSONObject attrObj = JSONObject.parseObject(JSON.toJSONString(map));
                                                if (!"[]".equals(obj.getString("privateAttributeContent"))) {
                                                    String formType = obj.getString("privateAttributeContent");
                                                    attrObj.put("value", formType);
                                                }
                                                attributesJsonArray.add(attrObj);
                                                appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加BPM关联流程[" + palModel.getName() + "][" + shapeTitle + "]属性[表单类型]，值为" + attrObj.getString("value"));
                                            }
                                        }
                                        if (addItSystemType && systemTypeAttrShapeScopeSet.contains(scopeShapeName)) {
                                            Map<String, Object> map = attributeXmlMap.get("itsystem_type");
                                            if (map != null) {
                                                JSONObject attrObj = JSONObject.parseObject(JSON.toJSONString(map));
                                                if (!"[]".equals(obj.getString("privateAttributeContent"))) {
                                                    JSONObject tmpObj = obj.getJSONObject("privateAttributeContent");
                                                    if (tmpObj != null && tmpObj.containsKey("type")) {
                                                        attrObj.put("value", tmpObj.getString("type"));
                                                    }
                                                }
                                                attributesJsonArray.add(attrObj);
                                                appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加BPM关联流程[" + palModel.getName() + "][" + shapeTitle + "]属性[类型]，值为" + attrObj.getString("value"));
                                            }
                                        }
                                        if (addItSystemIcon && systemTypeAttrShapeScopeSet.contains(scopeShapeName)) {
                                            Map<String, Object> map = attributeXmlMap.get("itsystem_icon");
                                            if (map != null) {
                                                JSONObject attrObj = JSONObject.parseObject(JSON.toJSONString(map));
                                                if (!"[]".equals(obj.getString("privateAttributeContent"))) {
                                                    JSONObject tmpObj = obj.getJSONObject("privateAttributeContent");
                                                    if (tmpObj != null && tmpObj.containsKey("icon")) {
                                                        attrObj.put("value", tmpObj.getString("icon"));
                                                    }
                                                }
                                                attributesJsonArray.add(attrObj);
                                                appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加BPM关联流程[" + palModel.getName() + "][" + shapeTitle + "]属性[图标]，值为" + attrObj.getString("value"));
                                            }
                                        }
                                        // Writes the parsed list back, as in the designer branch.
                                        obj.put("attributesJsonArray", attributesJsonArray);
                                    }
                                }
                            }
                        }
                    }
                    //添加主定义
                    tempElements.put(key, shape);
                }
                //移除添加属性模板
                definition.remove("localAttribute");
                // The rebuilt elements replace the old ones before the definition is saved as a
                // BPM definition.
                definition.put("elements", tempElements);
                //保存流程定义
                CoeDesignerWeb designerWeb = new CoeDesignerWeb(userContext);
                // The cached process definition supplies the app id and version id needed to save;
                // the mode string passed is "edit|" followed by that version id, so the save
                // targets the existing version.
                ProcessDefinition definition1 = ProcessDefCache.getInstance().get(processDefId);
                String appId = definition1.getAppId();
                String processDefVerId = definition1.getVersionId();
                designerWeb.definitionOfBpmnSave(palModel.getId(), 0, appId, processDefId, "edit|" + processDefVerId, definition.toString(), "");
            }
        }
    }

    /**
     * 更新形状关联属性中RACI属性ID
     *
     * @param wsId
     */
    private void updateRepositoryShapeRACIRelationAttrId(String wsId) {
        // Renames the four RACI ids in the shape relation table for the workspace, one batch
        // update per id, and logs how many rows each update reported. The caller runs this only
        // when updateRepositoryShapeRACIAttrName returned true.
        DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
        int r = dao.batchUpdateAttrByWsIdAndAttrId(wsId, "duty_r", "bpm_duty_r");
        appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改形状属性关联内容表ID duty_r->bpm_duty_r[" + r + "]条");
        r = dao.batchUpdateAttrByWsIdAndAttrId(wsId, "approval_a", "bpm_approval_a");
        appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改形状属性关联内容表ID approval_a->bpm_approval_a[" + r + "]条");
        r = dao.batchUpdateAttrByWsIdAndAttrId(wsId, "counselor_c", "bpm_counselor_c");
        appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改形状属性关联内容表ID counselor_c->bpm_counselor_c[" + r + "]条");
        r = dao.batchUpdateAttrByWsIdAndAttrId(wsId, "notify_i", "bpm_notify_i");
        appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改形状属性关联内容表ID notify_i->bpm_notify_i[" + r + "]条");
    }

    /**
     * 更新形状属性RACI配置中属性ID，RACI属性为awsorg类型时才更新
     *
     * @param wsId
     */
    private boolean updateRepositoryShapeRACIAttrName(String wsId) {
        // Stays false for an empty workspace, or when none of its shape attribute rows uses one of
        // the four RACI ids.
        boolean updateAttrName = false;
        PALRepositoryShapeAttributeDao dao = new PALRepositoryShapeAttributeDao();
        List<PALRepositoryShapeAttributeModel> existList = dao.getShapeAttributeByWsId(wsId);
        // Only the first row with a RACI id decides the outcome: non-RACI rows are skipped, and
        // the loop breaks on the first RACI row whether or not its type is "awsorg".
        for (PALRepositoryShapeAttributeModel model : existList) {
            if (!"duty_r".equals(model.getAttrId()) && !"approval_a".equals(model.getAttrId())
                    && !"counselor_c".equals(model.getAttrId()) && !"notify_i".equals(model.getAttrId())) {
                continue;
            }
            String type = model.getType();
            // Example: if the first RACI row found is duty_r with type "awsorg", all four ids are
            // renamed; if it is of any other type, none are.
            if ("awsorg".equals(type)) {
                updateAttrName = true;
            }
            break;
        }
        // All four ids are renamed in the shape attribute configuration table by batch updates for
        // the workspace, and the row count of each is logged.
        if (updateAttrName) {
            int r = dao.batchUpdateAttrByWsId(wsId, "duty_r", "bpm_duty_r");
            appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改形状属性配置表ID duty_r->bpm_duty_r[" + r + "]条");
            r = dao.batchUpdateAttrByWsId(wsId, "approval_a", "bpm_approval_a");
            appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改形状属性配置表ID approval_a->bpm_approval_a[" + r + "]条");
            r = dao.batchUpdateAttrByWsId(wsId, "counselor_c", "bpm_counselor_c");
            appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改形状属性配置表ID counselor_c->bpm_counselor_c[" + r + "]条");
            r = dao.batchUpdateAttrByWsId(wsId, "notify_i", "bpm_notify_i");
            appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]修改形状属性配置表ID notify_i->bpm_notify_i[" + r + "]条");
        }
        return updateAttrName;
    }

    /**
     * 更新形状属性配置
     *
     * @param wsId
     */
    private void updateRepositoryShapeAttrConfig(String wsId) {
        // Collects new shape attribute configuration rows for every method shape known to the
        // method cache. It checks them against this workspace's existing rows and inserts them in
        // a single batch at the end.
        List<PALRepositoryShapeAttributeModel> list = new ArrayList<>();
        // Existing rows are keyed as methodId_shapeName_attrId, the same form built in the checks
        // below.
        List<PALRepositoryShapeAttributeModel> existList = new PALRepositoryShapeAttributeDao().getShapeAttributeByWsId(wsId);
        Set<String> ids = new HashSet<>();
        for (PALRepositoryShapeAttributeModel model : existList) {
            ids.add(model.getMethodId() + "_" + model.getShapeName() + "_" + model.getAttrId());
        }
        //模型指定属性形状名
        String numberAttrShapeScope = "control,risk,item,regulation,procedure,method,manualOperation,predefinedProcess,callActivityCallingProcess,businessRuleTask,scriptTask,sendTask,userTask,serviceTask,manualTask,receiveTask,process,decision,group";
        // Same shape-name scopes as in updateRepositoryDefineJson; a shape outside them gets only
        // desc.
        Set<String> numberAttrShapeScopeSet = new HashSet<>(Arrays.asList(numberAttrShapeScope.split(",")));
        //表单类型形状名
        String formTypeAttrShapeScope = "form,forms";
        Set<String> formTypeAttrShapeScopeSet = new HashSet<>(Arrays.asList(formTypeAttrShapeScope.split(",")));
        //类型/图标形状名
        String systemTypeAttrShapeScope = "database,appSystem,device,cloudServer";
        Set<String> systemTypeAttrShapeScopeSet = new HashSet<>(Arrays.asList(systemTypeAttrShapeScope.split(",")));
        //获得所有的形状名
        Map<String, Set<String>> shapeMap = new HashMap<>();
        List<String> palMethodCategoryList = PALMethodCache.getPALMethodList(true);
        for (String c : palMethodCategoryList) {
            List<PALMethodModel> methods = PALMethodCache.getPALMethodModelListByMethod(c);
            for (PALMethodModel method : methods) {
                // Folder entries are not methods with shapes and are skipped.
                if (method.isFolder()) {
                    continue;
                }
                // The shape set is created before the shapes are read, so a method whose
                // definition has no shapes stays in the map with an empty set and adds no rows.
                shapeMap.put(method.getId(), new HashSet<>());
                JSONArray shapes = CoeDesignerUtil.getShapeDefinition(method.getId());
                for (int i = 0; i < shapes.size(); i++) {
                    JSONObject shape = shapes.getJSONObject(i);
                    shapeMap.get(method.getId()).add(shape.getString("name"));
                }
            }
        }
        for (Map.Entry<String, Set<String>> entry : shapeMap.entrySet()) {
            String methodId = entry.getKey();
            Set<String> shapeNames = entry.getValue();
            for (String shapeName : shapeNames) {
                // desc is checked by the full shape name, custom suffix included, and is added for
                // every shape of every method.
                if (!ids.contains(methodId + "_" + shapeName + "_" + "desc")) {
                    PALRepositoryShapeAttributeModel newModel = new PALRepositoryShapeAttributeModel();
                    newModel.setId(UUIDGener.getUUID());
                    newModel.setAttrId("desc");
                    newModel.setAttrName("描述");
                    newModel.setAttrValue("");
                    // The category is the method id up to its first dot, so "process.epc" gives
                    // "process"; a method id without a dot would throw a
                    // StringIndexOutOfBoundsException here.
                    newModel.setCategory(methodId.substring(0, methodId.indexOf(".")));
                    newModel.setMethodId(methodId);
                    newModel.setOrderIndex(0);
                    newModel.setShapeName(shapeName);
                    newModel.setType("textarea");
                    newModel.setWsId(wsId);
                    list.add(newModel);
                }
                // The remaining four checks use the name cut at its first underscore, while the
                // row itself stores the full shapeName. For method "process.epc" and shape
                // "process_custom1", the lookup key is "process.epc_process_number", but the new
                // row is stored under "process_custom1".
                String newShapeName = shapeName;
                if (shapeName.contains("_custom")) {
                    newShapeName = shapeName.substring(0, shapeName.indexOf("_"));
                }
                if (!ids.contains(methodId + "_" + newShapeName + "_" + "number")
                        && numberAttrShapeScopeSet.contains(newShapeName)) {
                    PALRepositoryShapeAttributeModel newModel = new PALRepositoryShapeAttributeModel();
                    newModel.setId(UUIDGener.getUUID());
                    newModel.setAttrId("number");
                    newModel.setAttrName("编号");
                    newModel.setAttrValue("");
                    newModel.setCategory(methodId.substring(0, methodId.indexOf(".")));
                    newModel.setMethodId(methodId);
                    newModel.setOrderIndex(0);
                    newModel.setShapeName(shapeName);
                    newModel.setType("string");
                    newModel.setWsId(wsId);
                    list.add(newModel);
                }
                if (!ids.contains(methodId + "_" + newShapeName + "_" + "form_type")
                        && formTypeAttrShapeScopeSet.contains(newShapeName)) {
                    PALRepositoryShapeAttributeModel newModel = new PALRepositoryShapeAttributeModel();
                    newModel.setId(UUIDGener.getUUID());
                    newModel.setAttrId("form_type");
                    newModel.setAttrName("表单类型");
                    newModel.setAttrValue("");
                    newModel.setCategory(methodId.substring(0, methodId.indexOf(".")));
                    newModel.setMethodId(methodId);
                    newModel.setOrderIndex(0);
                    newModel.setShapeName(shapeName);
                    newModel.setType("select");
                    newModel.setWsId(wsId);
                    list.add(newModel);
                }
                if (!ids.contains(methodId + "_" + newShapeName + "_" + "itsystem_type")
                        && systemTypeAttrShapeScopeSet.contains(newShapeName)) {
                    PALRepositoryShapeAttributeModel newModel = new PALRepositoryShapeAttributeModel();
                    newModel.setId(UUIDGener.getUUID());
                    newModel.setAttrId("itsystem_type");
                    newModel.setAttrName("类型");
                    newModel.setAttrValue("");
                    newModel.setCategory(methodId.substring(0, methodId.indexOf(".")));
                    newModel.setMethodId(methodId);
                    newModel.setOrderIndex(0);
                    newModel.setShapeName(shapeName);
                    newModel.setType("string");
                    newModel.setWsId(wsId);
                    list.add(newModel);
                }
                if (!ids.contains(methodId + "_" + newShapeName + "_" + "itsystem_icon")
                        && systemTypeAttrShapeScopeSet.contains(newShapeName)) {
                    PALRepositoryShapeAttributeModel newModel = new PALRepositoryShapeAttributeModel();
                    newModel.setId(UUIDGener.getUUID());
                    newModel.setAttrId("itsystem_icon");
                    newModel.setAttrName("图标");
                    newModel.setAttrValue("");
                    newModel.setCategory(methodId.substring(0, methodId.indexOf(".")));
                    newModel.setMethodId(methodId);
                    newModel.setOrderIndex(0);
                    newModel.setShapeName(shapeName);
                    newModel.setType("string");
                    newModel.setWsId(wsId);
                    list.add(newModel);
                }
            }
        }
        // All new rows go in one batch insert and are logged only after it succeeds. A
        // SQLException is printed and the step continues, so none of these rows are logged and the
        // later steps still run.
        if (list.size() > 0) {
            try {
                new PALRepositoryShapeAttributeDao().batchInsert(list);
                for (PALRepositoryShapeAttributeModel model : list) {
                    appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加形状属性配置信息[" + model.getAttrName() + "[" + model.getAttrId() + "]" + "]" + JSON.toJSON(model));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新文件属性内容
     *
     * @param wsId
     */
    private void updateRepositoryAttrContent(String wsId) {
        // Collects two kinds of new rows: file property rows for fixed attributes missing on a
        // model, and org relation rows built from each model's duty user and department and from
        // the existing plRP/plRD relations.
        List<DesignerShapeRelationModel> relationModelList = new ArrayList<>();
        List<PALRepositoryPropertyModel> list = new ArrayList<>();
        // Existing property rows are keyed as fileId_propertyId, so each model gets each property
        // at most once.
        List<PALRepositoryPropertyModel> existAttrList = new PALRepositoryPropertyDao().queryByWsId(wsId);
        Set<String> ids = new HashSet<>();
        for (PALRepositoryPropertyModel model : existAttrList) {
            ids.add(model.getPlId() + "_" + model.getPropertyId());
        }
        List<PALRepositoryModel> models = new PALRepository().getInstanceToList(wsId);
        for (PALRepositoryModel model : models) {
            // The four process methods get eight properties, matching the process rows that
            // updateRepositoryAttrConfig adds to the file configuration.
            if (model.getMethodId().equals("process.bpmn2") || model.getMethodId().equals("process.evc") || model.getMethodId().equals("process.epc") || model.getMethodId().equals("process.flowchart")) {
                if (!ids.contains(model.getId() + "_" + "number")) {
                    // number, desc, input and out copy the model's own fields as their values; the
                    // four org properties start empty and are filled through the relation rows
                    // below.
                    list.add(createRepositoryPropModel(model.getId(), "number", model.getNo(), "编号", 0));
                }
                if (!ids.contains(model.getId() + "_" + "desc")) {
                    list.add(createRepositoryPropModel(model.getId(), "desc", model.getDesc(), "描述", 0));
                }
                if (!ids.contains(model.getId() + "_" + "input")) {
                    list.add(createRepositoryPropModel(model.getId(), "input", model.getInput(), "输入", 0));
                }
                if (!ids.contains(model.getId() + "_" + "out")) {
                    list.add(createRepositoryPropModel(model.getId(), "out", model.getOutput(), "输出", 0));
                }
                if (!ids.contains(model.getId() + "_" + "bpm_department")) {
                    list.add(createRepositoryPropModel(model.getId(), "bpm_department", "", "责任部门", 0));
                }
                if (!ids.contains(model.getId() + "_" + "bpm_person")) {
                    list.add(createRepositoryPropModel(model.getId(), "bpm_person", "", "责任人", 0));
                }
                // department and person are added alongside bpm_department and bpm_person, so the
                // new rows cover both relation storage modes chosen by RELATION_TYPE.
                if (!ids.contains(model.getId() + "_" + "department")) {
                    list.add(createRepositoryPropModel(model.getId(), "department", "", "责任部门", 0));
                }
                if (!ids.contains(model.getId() + "_" + "person")) {
                    list.add(createRepositoryPropModel(model.getId(), "person", "", "责任人", 0));
                }
                // A set duty user becomes a bpm_person relation whose text is the JSON {name, id,
                // type:"user"}. Unlike the property rows, this relation row is built without
                // checking for existing relation rows.
                if (UtilString.isNotEmpty(model.getDutyUser())) {
                    String userId = model.getDutyUser();
                    UserModel user = SDK.getORGAPI().getUser(userId);
                    // A user id that no longer resolves produces no relation row and no log entry.
                    if (user != null) {
                        JSONObject userObj = new JSONObject();
                        userObj.put("name", user.getUserName());
                        userObj.put("id", userId);
                        userObj.put("type", "user");

                        DesignerShapeRelationModel relation = new DesignerShapeRelationModel();
                        relation.setId(UUIDGener.getUUID());
                        relation.setFileId(model.getId());
                        relation.setShapeId("");
                        relation.setShapeText("");
                        relation.setAttrId("bpm_person");
                        relation.setRelationFileId("00000000-0000-0000-0000-000000000000");
                        relation.setRelationShapeId("00000000-0000-0000-0000-000000000000");
                        relation.setRelationShapeText(userObj.toString());
                        relationModelList.add(relation);
                    }
                }
                // Same pattern for the duty department, stored under bpm_department with type
                // "department".
                if (UtilString.isNotEmpty(model.getDutyDept())) {
                    String deptId = model.getDutyDept();
                    DepartmentModel dept = SDK.getORGAPI().getDepartmentById(deptId);
                    if (dept != null) {
                        JSONObject deptObj = new JSONObject();
                        deptObj.put("name", dept.getName());
                        deptObj.put("id", dept.getId());
                        deptObj.put("type", "department");
                        DesignerShapeRelationModel relation = new DesignerShapeRelationModel();
                        relation.setId(UUIDGener.getUUID());
                        relation.setFileId(model.getId());
                        relation.setShapeId("");
                        relation.setShapeText("");
                        relation.setAttrId("bpm_department");
                        relation.setRelationFileId("00000000-0000-0000-0000-000000000000");
                        relation.setRelationShapeId("00000000-0000-0000-0000-000000000000");
                        relation.setRelationShapeText(deptObj.toString());
                        relationModelList.add(relation);
                    }
                }
            } else if (model.getMethodId().equals("control.kpi") || model.getMethodId().equals("control.policy") || model.getMethodId().equals("control.risk") || model.getMethodId().equals("data.form") || model.getMethodId().equals("itsystem.normal") || model.getMethodId().equals("org.normal")) {
                if (!ids.contains(model.getId() + "_" + "number")) {
                    list.add(createRepositoryPropModel(model.getId(), "number", model.getNo(), "编号", 0));
                }
                if (!ids.contains(model.getId() + "_" + "desc")) {
                    list.add(createRepositoryPropModel(model.getId(), "desc", model.getDesc(), "描述", 0));
                }
            }
        }

        DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();
        //数据表_关联组织用户
        List<DesignerShapeRelationModel> plrpList = relationDao.queryByWsIdAndAttrId(wsId, "plRP");
        for (DesignerShapeRelationModel plrpModel : plrpList) {
            // A relation with both target file and target shape empty has nothing to copy and is
            // skipped.
            if (UtilString.isEmpty(plrpModel.getRelationFileId()) && UtilString.isEmpty(plrpModel.getRelationShapeId())) {
                continue;
            }
            DesignerShapeRelationModel relation = new DesignerShapeRelationModel();
            relation.setId(UUIDGener.getUUID());
            relation.setFileId(plrpModel.getFileId());
            relation.setShapeId(plrpModel.getShapeId());
            relation.setShapeText(plrpModel.getShapeText());
            relation.setAttrId("person");
            relation.setRelationFileId(plrpModel.getRelationFileId());
            relation.setRelationShapeId(plrpModel.getRelationShapeId());
            relation.setRelationShapeText(plrpModel.getRelationShapeText());
            relationModelList.add(relation);
        }
        //数据表_关联组织部门
        List<DesignerShapeRelationModel> plrdList = relationDao.queryByWsIdAndAttrId(wsId, "plRD");
        for (DesignerShapeRelationModel plrdModel : plrdList) {
            if (UtilString.isEmpty(plrdModel.getRelationFileId()) && UtilString.isEmpty(plrdModel.getRelationShapeId())) {
                continue;
            }
            DesignerShapeRelationModel relation = new DesignerShapeRelationModel();
            relation.setId(UUIDGener.getUUID());
            relation.setFileId(plrdModel.getFileId());
            relation.setShapeId(plrdModel.getShapeId());
            relation.setShapeText(plrdModel.getShapeText());
            relation.setAttrId("department");
            relation.setRelationFileId(plrdModel.getRelationFileId());
            relation.setRelationShapeId(plrdModel.getRelationShapeId());
            relation.setRelationShapeText(plrdModel.getRelationShapeText());
            relationModelList.add(relation);
        }


        // Property rows are written before relation rows; each is logged after its batch returns.
        if (list.size() > 0) {
            new PALRepositoryPropertyDao().batchInsert(list);
            for (PALRepositoryPropertyModel model : list) {
                appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加文件属性内容信息[" + model.getPropertyName() + "[" + model.getPropertyId() + "]" + "[" + model.getPropertyValue() + "]]" + JSON.toJSON(model));
            }
        }
        if (relationModelList.size() > 0) {
            // The relation rows collected from the user, department, plRP and plRD sources go into
            // one batch insert.
            relationDao.barchInsert(relationModelList);
            for (DesignerShapeRelationModel model : relationModelList) {
                appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加文件关联属性内容信息[fileId:" + model.getFileId() + "[" + model.getAttrId() + "]" + "]" + JSON.toJSON(model));
            }
        }
    }

    /**
     * Builds one property row with a fresh UUID; every call site passes order index 0.
     */
    private PALRepositoryPropertyModel createRepositoryPropModel(String plId, String propertyId, String propertyValue, String propertyName, int orderIndex) {
        PALRepositoryPropertyModel prop = new PALRepositoryPropertyModel();
        prop.setId(UUIDGener.getUUID());
        prop.setPlId(plId);
        prop.setPropertyId(propertyId);
        prop.setPropertyValue(propertyValue);
        prop.setPropertyName(propertyName);
        prop.setOrderIndex(orderIndex);
        return prop;
    }

    /**
     * 更新文件固定属性配置
     *
     * @param wsId
     */
    private void updateRepositoryAttrConfig(String wsId) {
        // Existing configuration rows for the workspace are keyed as methodId_attrId, so only
        // attributes missing for a method are added.
        List<PALRepositoryAttributeModel> existAttrList = new PALRepositoryAttributeDao().getFileAttributeByWsId(wsId);
        Set<String> ids = new HashSet<>();
        for (PALRepositoryAttributeModel model : existAttrList) {
            ids.add(model.getMethodId() + "_" + model.getAttrId());
        }
        List<PALRepositoryAttributeModel> list = new ArrayList<>();
        // Exactly one org pair per method is marked with isDelete "1": with RELATION_TYPE set to
        // "address", the awsorg pair (bpm_department, bpm_person) gets "0" and the relation pair
        // (department, person) gets "1". Any other value, including an unset property, gives the
        // reverse.
        String bpmDel;
        String palDel;
        //关联关系存贮取配置-0默认BPM、1默认PAL
        if ("address".equals(SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "RELATION_TYPE"))) {
            bpmDel = "0";
            palDel = "1";
        } else {
            bpmDel = "1";
            palDel = "0";
        }
        // The order index restarts at 1 for each method and grows only when a row is actually
        // added. For example, if process.bpmn2 already has number and desc, its new input row gets
        // 1 and out gets 2.
        int count = 1;
        // The first four methods all belong to the "process" category; only methodId changes
        // between their blocks.
        String category = "process";
        String methodId = "process.bpmn2";
        if (!ids.contains(methodId + "_" + "number")) {
            list.add(createRepositoryAttrModel(wsId, "编号", "number", "", "0", count++, category, methodId, "string"));
        }
        if (!ids.contains(methodId + "_" + "desc")) {
            list.add(createRepositoryAttrModel(wsId, "描述", "desc", "", "0", count++, category, methodId, "textarea"));
        }
        if (!ids.contains(methodId + "_" + "input")) {
            list.add(createRepositoryAttrModel(wsId, "输入", "input", "", "0", count++, category, methodId, "textarea"));
        }
        if (!ids.contains(methodId + "_" + "out")) {
            list.add(createRepositoryAttrModel(wsId, "输出", "out", "", "0", count++, category, methodId, "textarea"));
        }
        // The bpm_ pair has type "awsorg" and the plain pair has type "relation"; together with
        // the isDelete values above, this decides which pair the configuration treats as active.
        if (!ids.contains(methodId + "_" + "bpm_department")) {
            list.add(createRepositoryAttrModel(wsId, "责任部门", "bpm_department", "", bpmDel, count++, category, methodId, "awsorg"));
        }
        if (!ids.contains(methodId + "_" + "bpm_person")) {
            list.add(createRepositoryAttrModel(wsId, "责任人", "bpm_person", "", bpmDel, count++, category, methodId, "awsorg"));
        }
        if (!ids.contains(methodId + "_" + "department")) {
            list.add(createRepositoryAttrModel(wsId, "责任部门", "department", "", palDel, count++, category, methodId, "relation"));
        }
        if (!ids.contains(methodId + "_" + "person")) {
            list.add(createRepositoryAttrModel(wsId, "责任人", "person", "", palDel, count++, category, methodId, "relation"));
        }
        // Restarting the index keeps each method's numbering separate.
        count = 1;
        methodId = "process.evc";
        if (!ids.contains(methodId + "_" + "number")) {
            list.add(createRepositoryAttrModel(wsId, "编号", "number", "", "0", count++, category, methodId, "string"));
        }
        if (!ids.contains(methodId + "_" + "desc")) {
            list.add(createRepositoryAttrModel(wsId, "描述", "desc", "", "0", count++, category, methodId, "textarea"));
        }
        if (!ids.contains(methodId + "_" + "input")) {
            list.add(createRepositoryAttrModel(wsId, "输入", "input", "", "0", count++, category, methodId, "textarea"));
        }
        if (!ids.contains(methodId + "_" + "out")) {
            list.add(createRepositoryAttrModel(wsId, "输出", "out", "", "0", count++, category, methodId, "textarea"));
        }
        if (!ids.contains(methodId + "_" + "bpm_department")) {
            list.add(createRepositoryAttrModel(wsId, "责任部门", "bpm_department", "", bpmDel, count++, category, methodId, "awsorg"));
        }
        if (!ids.contains(methodId + "_" + "bpm_person")) {
            list.add(createRepositoryAttrModel(wsId, "责任人", "bpm_person", "", bpmDel, count++, category, methodId, "awsorg"));
        }
        if (!ids.contains(methodId + "_" + "department")) {
            list.add(createRepositoryAttrModel(wsId, "责任部门", "department", "", palDel, count++, category, methodId, "relation"));
        }
        if (!ids.contains(methodId + "_" + "person")) {
            list.add(createRepositoryAttrModel(wsId, "责任人", "person", "", palDel, count++, category, methodId, "relation"));
        }
        count = 1;
        methodId = "process.epc";
        if (!ids.contains(methodId + "_" + "number")) {
            list.add(createRepositoryAttrModel(wsId, "编号", "number", "", "0", count++, category, methodId, "string"));
        }
        if (!ids.contains(methodId + "_" + "desc")) {
            list.add(createRepositoryAttrModel(wsId, "描述", "desc", "", "0", count++, category, methodId, "textarea"));
        }
        if (!ids.contains(methodId + "_" + "input")) {
            list.add(createRepositoryAttrModel(wsId, "输入", "input", "", "0", count++, category, methodId, "textarea"));
        }
        if (!ids.contains(methodId + "_" + "out")) {
            list.add(createRepositoryAttrModel(wsId, "输出", "out", "", "0", count++, category, methodId, "textarea"));
        }
        if (!ids.contains(methodId + "_" + "bpm_department")) {
            list.add(createRepositoryAttrModel(wsId, "责任部门", "bpm_department", "", bpmDel, count++, category, methodId, "awsorg"));
        }
        if (!ids.contains(methodId + "_" + "bpm_person")) {
            list.add(createRepositoryAttrModel(wsId, "责任人", "bpm_person", "", bpmDel, count++, category, methodId, "awsorg"));
        }
        if (!ids.contains(methodId + "_" + "department")) {
            list.add(createRepositoryAttrModel(wsId, "责任部门", "department", "", palDel, count++, category, methodId, "relation"));
        }
        if (!ids.contains(methodId + "_" + "person")) {
            list.add(createRepositoryAttrModel(wsId, "责任人", "person", "", palDel, count++, category, methodId, "relation"));
        }
        count = 1;
        methodId = "process.flowchart";
        if (!ids.contains(methodId + "_" + "number")) {
            list.add(createRepositoryAttrModel(wsId, "编号", "number", "", "0", count++, category, methodId, "string"));
        }
        if (!ids.contains(methodId + "_" + "desc")) {
            list.add(createRepositoryAttrModel(wsId, "描述", "desc", "", "0", count++, category, methodId, "textarea"));
        }
        if (!ids.contains(methodId + "_" + "input")) {
            list.add(createRepositoryAttrModel(wsId, "输入", "input", "", "0", count++, category, methodId, "textarea"));
        }
        if (!ids.contains(methodId + "_" + "out")) {
            list.add(createRepositoryAttrModel(wsId, "输出", "out", "", "0", count++, category, methodId, "textarea"));
        }
        if (!ids.contains(methodId + "_" + "bpm_department")) {
            list.add(createRepositoryAttrModel(wsId, "责任部门", "bpm_department", "", bpmDel, count++, category, methodId, "awsorg"));
        }
        if (!ids.contains(methodId + "_" + "bpm_person")) {
            list.add(createRepositoryAttrModel(wsId, "责任人", "bpm_person", "", bpmDel, count++, category, methodId, "awsorg"));
        }
        if (!ids.contains(methodId + "_" + "department")) {
            list.add(createRepositoryAttrModel(wsId, "责任部门", "department", "", palDel, count++, category, methodId, "relation"));
        }
        if (!ids.contains(methodId + "_" + "person")) {
            list.add(createRepositoryAttrModel(wsId, "责任人", "person", "", palDel, count++, category, methodId, "relation"));
        }
        // From here on, each method gets only number and desc, with its own category.
        count = 1;
        category = "control";
        methodId = "control.kpi";
        if (!ids.contains(methodId + "_" + "number")) {
            list.add(createRepositoryAttrModel(wsId, "编号", "number", "", "0", count++, category, methodId, "string"));
        }
        if (!ids.contains(methodId + "_" + "desc")) {
            list.add(createRepositoryAttrModel(wsId, "描述", "desc", "", "0", count++, category, methodId, "textarea"));
        }
        count = 1;
        category = "control";
        methodId = "control.policy";
        if (!ids.contains(methodId + "_" + "number")) {
            list.add(createRepositoryAttrModel(wsId, "编号", "number", "", "0", count++, category, methodId, "string"));
        }
        if (!ids.contains(methodId + "_" + "desc")) {
            list.add(createRepositoryAttrModel(wsId, "描述", "desc", "", "0", count++, category, methodId, "textarea"));
        }
        count = 1;
        category = "control";
        methodId = "control.risk";
        if (!ids.contains(methodId + "_" + "number")) {
            list.add(createRepositoryAttrModel(wsId, "编号", "number", "", "0", count++, category, methodId, "string"));
        }
        if (!ids.contains(methodId + "_" + "desc")) {
            list.add(createRepositoryAttrModel(wsId, "描述", "desc", "", "0", count++, category, methodId, "textarea"));
        }
        count = 1;
        category = "data";
        methodId = "data.form";
        if (!ids.contains(methodId + "_" + "number")) {
            list.add(createRepositoryAttrModel(wsId, "编号", "number", "", "0", count++, category, methodId, "string"));
        }
        if (!ids.contains(methodId + "_" + "desc")) {
            list.add(createRepositoryAttrModel(wsId, "描述", "desc", "", "0", count++, category, methodId, "textarea"));
        }
        count = 1;
        category = "itsystem";
        methodId = "itsystem.normal";
        if (!ids.contains(methodId + "_" + "number")) {
            list.add(createRepositoryAttrModel(wsId, "编号", "number", "", "0", count++, category, methodId, "string"));
        }
        if (!ids.contains(methodId + "_" + "desc")) {
            list.add(createRepositoryAttrModel(wsId, "描述", "desc", "", "0", count++, category, methodId, "textarea"));
        }
        count = 1;
        category = "org";
        methodId = "org.normal";
        if (!ids.contains(methodId + "_" + "number")) {
            list.add(createRepositoryAttrModel(wsId, "编号", "number", "", "0", count++, category, methodId, "string"));
        }
        if (!ids.contains(methodId + "_" + "desc")) {
            list.add(createRepositoryAttrModel(wsId, "描述", "desc", "", "0", count++, category, methodId, "textarea"));
        }
        // One batch insert for every method; a SQLException is printed and leaves the log without
        // these rows, and the later steps still run.
        if (list.size() > 0) {
            try {
                new PALRepositoryAttributeDao().batchInsert(list);
                for (PALRepositoryAttributeModel model : list) {
                    appendLog("[" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N() + "[升级固定属性]添加文件属性配置信息[" + model.getAttrName() + "[" + model.getAttrId() + "]" + "]" + JSON.toJSON(model));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one configuration row with a fresh UUID; isDelete is a "0"/"1" string passed in by
     * the caller.
     */
    private PALRepositoryAttributeModel createRepositoryAttrModel(String wsId, String attrName, String attrId, String attrValue, String isDelete, int orderIndex, String category, String methodId, String type) {
        PALRepositoryAttributeModel attr = new PALRepositoryAttributeModel();
        attr.setId(UUIDGener.getUUID());
        attr.setWsId(wsId);
        attr.setAttrName(attrName);
        attr.setAttrId(attrId);
        attr.setAttrValue(attrValue);
        attr.setIsDelete(isDelete);
        attr.setOrderIndex(orderIndex);
        attr.setCategory(category);
        attr.setMethodId(methodId);
        attr.setType(type);
        return attr;
    }
}
