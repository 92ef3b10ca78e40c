/*
 * Registers modeling-method extensions supplied by apps, loads each method's definition files into
 * caches, and removes them again. register stores a profile in the static list, keyed by app id
 * plus method id, and replaces any earlier entry with the same pair. It then builds a
 * PALMethodModel from the files under the app's method/<methodId>/ folder, puts it in
 * PALMethodCache under the method id, and puts the templates in PALMethodTemplateCache. Each
 * loader checks that its file exists and returns an empty list or empty string when it does not.
 * The destory methods take profiles out of the list and model entries out of PALMethodCache.
 */
package com.evvalio.apps.coe.pal.pal.method.extend;

import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodTemplateCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeGroupModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodLinkerModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodSpecialAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodTemplateModel;
import com.evvalio.apps.coe.pal.system.util.XMLUtil;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * PAL App生命周期管理：包括注册、销毁
 */
public class MethodAppManager {
    /**
     * Profiles in registration order; register keeps at most one entry per pair of app id and
     * method id.
     */
    private static List<MethodAppProfile> _list = new ArrayList<MethodAppProfile>();

    /**
     * Same as the five-argument form with isFolder set to false.
     */
    public static void register(String methodId, AppContext appContext, String title, String desc) {
        register(methodId, appContext, title, desc, false);
    }

    public static void register(String methodId, AppContext appContext, String title, String desc, boolean isFolder) {
        // A missing method folder is only logged; registration still goes on, and every loader
        // then finds no file and yields an empty list or "".
        if (!new File(appContext.getPath() + "method/").exists()) {
            AppsLogger.err(appContext, "不合规的PAL建模插件应用，没有发现method文件夹");
        }
        MethodAppProfile profile = createProfile(methodId, appContext, title, desc);
        boolean isUpdate = false;
        // i is declared outside the loop so that, after the break, it still holds the index of the
        // matching profile for the removal further down.
        int i = 0;
        for (i = 0; i < _list.size(); i++) {
            MethodAppProfile p = _list.get(i);
            // A match needs both the app id and the method id; the same method id from another app
            // adds a second profile, although the model cache below is keyed by method id alone.
            if (p.getAppContext().getId().equals(profile.getAppContext().getId()) && p.getMethodId().equals(profile.getMethodId())) {// 已注册过的App重新注册
                isUpdate = true;
                SDK.getAppAPI()
                        .info(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal"),
                                "扩展App[" + profile.getAppContext().getNameI18N() + "]重新被注册");
                break;
            }
        }
        if (!isUpdate) {
            _list.add(profile);
            SDK.getAppAPI()
                    .info(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal"),
                            "扩展App[" + profile.getAppContext().getNameI18N() + "]注册成功");
        } else {
            // The old profile is removed and the new one appended, so a re-registered app moves to
            // the end: with [A, B, C], re-registering A gives [B, C, A'].
            _list.remove(i);
            _list.add(profile);
        }
        // 加载App定义的扩展模型
        PALMethodModel palMethodModel = new PALMethodModel();
        // A fresh model is built on every registration, so re-registering rereads every definition
        // file from disk.
        palMethodModel.setId(methodId);
        palMethodModel.setAttributes(loadAttributeByApp(appContext, methodId));// 属性读于diagram.attribute.xml文件
        palMethodModel.setGroup(loadAttributeGroupByApp(appContext, methodId));// 属性分组读于diagram.attribute.xml文件
        palMethodModel.setLinker(loadLinkerByApp(appContext, methodId));// 连接定义读于diagram.linker.xml文件
        palMethodModel.setSchema(loadSchemaByApp(appContext, methodId));// 属性导图模型配置读于diagram.schema.tpl
        palMethodModel.setCustomSchema(loadCustomSchemaByApp(appContext, methodId));// 属性导图自定义模型配置读于diagram.schema.custom.tpl
        palMethodModel.setImports(loadImportByApp(appContext, methodId));// 外部建模声明读于diagram.import.xml
        palMethodModel.setApp(appContext);// 建模插件应用
        palMethodModel.setSpecialAttribute(loadSpecialAttributeByApp(appContext, methodId));
        palMethodModel.setFolder(isFolder);// 是否为目录
        // Keyed only by method id, so the last app to register a given method id replaces the
        // cached model.
        PALMethodCache.getPALMethodModelMap().put(methodId, palMethodModel);
        // 模板
        List<PALMethodTemplateModel> templateModelList = loadTemplatesByApp(appContext, methodId);
        // 放入模板缓存
        PALMethodTemplateCache.put(templateModelList);
    }

    private static MethodAppProfile createProfile(String methodId, AppContext appContext, String title, String desc) {
        MethodAppProfile profile = new MethodAppProfile();
        profile.setTitle(title);
        profile.setDesc(desc);
        profile.setAppContext(appContext);
        profile.setMethodId(methodId);
        return profile;
    }

    /**
     * 特殊属性：这里不是扩展属性的配置项，而是specialAttribute定义的特定属性
     */
    private static List<PALMethodSpecialAttributeModel> loadSpecialAttributeByApp(AppContext app, String methodId) {
        // Reads the same diagram.attribute.xml as the attribute loader but takes specialAttribute
        // elements, with no custom-file merge and no isValid migration; each entry carries the
        // file's modification time.
        List<PALMethodSpecialAttributeModel> list = new ArrayList<PALMethodSpecialAttributeModel>();
        String path = app.getPath() + "method/" + methodId + "/" + "diagram.attribute.xml";
        File file = new File(path);
        if (file.exists()) {
            Document readXML = XMLUtil.readXML(path);
            List<Element> elements = readXML.getRootElement().elements("specialAttribute");
            int count = elements.size();
            for (int i = 0; i < count; i++) {
                Element e = elements.get(i);
                PALMethodSpecialAttributeModel pam = new PALMethodSpecialAttributeModel();
                pam.setKey(e.attributeValue("key"));
                pam.setTitle(e.attributeValue("title"));
                pam.setType(e.attributeValue("type"));
                pam.setValue(e.attributeValue("value"));
                pam.setName(e.attributeValue("name"));
                pam.setWidth(e.attributeValue("width"));
                pam.setApp(app);
                pam.setLastModified(file.lastModified());

                list.add(pam);
            }
        }
        return list;
    }

    /**
     * 扩展属性
     */
    private static List<PALMethodAttributeModel> loadAttributeByApp(AppContext app, String methodId) {
        List<PALMethodAttributeModel> list = new ArrayList<PALMethodAttributeModel>();
        String path = app.getPath() + "method/" + methodId + "/" + "diagram.attribute.xml";
        // Optional per-method overrides in the same folder, merged into the base elements by key.
        String customerPath = app.getPath() + "method/" + methodId + "/" + "diagram.attribute.custom.xml";
        File file = new File(path);
        if (file.exists()) {
            Document readXML = XMLUtil.readXML(path);
            List<Element> elements = readXML.getRootElement().elements("attribute");
            // This must run before the custom merge and before reading isValid below. Without it,
            // the base file is not migrated to carry isValid on its attribute elements.
            handleXmlAttrAddIsValid(readXML, elements, path);
            // The merge runs after the migration, so custom elements are not given isValid by it,
            // and one lacking it is read as true below.
            handleCustomerXml(customerPath, elements);
            // The count is taken after the merge, so it includes custom attributes that were
            // appended because no base key matched.
            int count = elements.size();
            for (int i = 0; i < count; i++) {
                Element e = elements.get(i);
                PALMethodAttributeModel pam = new PALMethodAttributeModel();
                pam.setKey(e.attributeValue("key"));
                pam.setTitle(e.attributeValue("title"));
                pam.setType(e.attributeValue("type"));
                pam.setValue(e.attributeValue("value"));
                pam.setRef(e.attributeValue("ref"));
                pam.setGroupPath(e.attributeValue("groupPath"));
                pam.setScope(e.attributeValue("scope"));
                pam.setApp(app);
                pam.setLastModified(file.lastModified());
                // Only the exact string "true" makes the attribute read-only.
                pam.setReadonly(e.attributeValue("readonly").equals("true"));
                // A missing isValid is read as true; any present value other than exactly "true",
                // such as "false" or "TRUE", is read as false because equals is case-sensitive.
                pam.setIsValid(e.attributeValue("isValid") == null ? true : e.attributeValue("isValid").equals("true"));
                // Missing bpmFileShow, bpmShapeShow and isRequired default to false, and a missing
                // desc becomes "".
                pam.setBpmFileShow(e.attributeValue("bpmFileShow") == null ? false : e.attributeValue("bpmFileShow").equals("true"));
                pam.setBpmShapeShow(e.attributeValue("bpmShapeShow") == null ? false : e.attributeValue("bpmShapeShow").equals("true"));
                pam.setIsRequired(e.attributeValue("isRequired") == null ? false : e.attributeValue("isRequired").equals("true"));
                pam.setDesc(e.attributeValue("desc") == null ? "" : e.attributeValue("desc"));
                // The index is the position in the merged list, so an overridden attribute keeps
                // its base position and added ones come after all base ones.
                pam.setIndex(i);
                list.add(pam);
            }
        }
        return list;
    }

    /**
     * 处理diagram.attribute xml文件中attribute增加isValid字段
     */
    private static void handleXmlAttrAddIsValid(Document document, List<Element> elements, String path) {
        // With no attribute elements there is nothing to migrate, and the file is not rewritten.
        if (elements.isEmpty()) {
            return;
        }
        Element e = elements.get(0);
        // Only the first element is checked. If the first element already has isValid, the others
        // are left as they are even when they lack it, and a missing value on them is read as
        // true.
        if (e.attribute("isValid") != null) { // 已经增加过，不进行以下操作
            return;
        }
        // Every attribute element gets isValid="true", and the whole document is written back over
        // the app's own base file, so later loads find the flag on the first element and skip this
        // step.
        elements.forEach(element -> element.addAttribute("isValid", "true"));
        XMLUtil.writeXml(document, path);
    }

    /**
     * 处理用户在建模文件夹中自定义的diagram.attribute.custom.xml文件
     */
    private static void handleCustomerXml(String path, List<Element> elements) {
        // Without a custom file the element list is left unchanged.
        File file = new File(path);
        if (!file.exists()) return;
        Document document = XMLUtil.readXML(path);
        List<Element> listElement = document.getRootElement().elements("attribute");
        for (Element e : listElement) {
            e.attributes();
            // -1 marks that no base element has the custom element's key.
            int index = -1;
            for (int i = 0; i < elements.size(); i++) {
                // Elements are matched by their key attribute; only the first base element with
                // that key is replaced.
                if (elements.get(i).attributeValue("key").equals(e.attributeValue("key"))) {
                    // Removing and reinserting at the same index keeps the order: base [a, b, c]
                    // with custom [b', d] becomes [a, b', c, d].
                    elements.remove(i);
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                // A copy of the custom element is inserted, not the element from the custom
                // document.
                elements.add(index, (Element) e.clone());
            } else {
                elements.add((Element) e.clone());
            }
        }
    }

    // 分组
    private static List<PALMethodAttributeGroupModel> loadAttributeGroupByApp(AppContext app, String methodId) {
        // Reads group elements from diagram.attribute.xml; parentName is kept as a plain string
        // and no group tree is built here.
        List<PALMethodAttributeGroupModel> list = new ArrayList<PALMethodAttributeGroupModel>();
        String path = app.getPath() + "method/" + methodId + "/" + "diagram.attribute.xml";
        File file = new File(path);
        if (file.exists()) {
            Document readXML = XMLUtil.readXML(path);
            List<Element> elements = readXML.getRootElement().elements("group");
            int count = elements.size();
            for (int i = 0; i < count; i++) {
                Element e = elements.get(i);
                PALMethodAttributeGroupModel pagm = new PALMethodAttributeGroupModel();
                pagm.setName(e.attributeValue("name"));
                pagm.setParentName(e.attributeValue("parentName"));
                pagm.setDesc(e.attributeValue("desc"));
                pagm.setApp(app);
                pagm.setLastModified(file.lastModified());

                list.add(pagm);
            }
        }
        return list;
    }

    // 连接器
    private static List<PALMethodLinkerModel> loadLinkerByApp(AppContext app, String methodId) {
        // Each concept element in diagram.linker.xml becomes one linker, tagged with this method
        // id and the file's modification time.
        List<PALMethodLinkerModel> list = new ArrayList<PALMethodLinkerModel>();
        String path = app.getPath() + "method/" + methodId + "/" + "diagram.linker.xml";
        File file = new File(path);
        if (file.exists()) {
            Document readXML = XMLUtil.readXML(path);
            List<Element> elements = readXML.getRootElement().elements("concept");
            int count = elements.size();
            for (int i = 0; i < count; i++) {
                Element e = elements.get(i);
                PALMethodLinkerModel pmlm = new PALMethodLinkerModel();
                pmlm.setMethodId(methodId);
                pmlm.setConceptCode(e.attributeValue("conceptCode"));
                pmlm.setFromShapeId(e.attributeValue("fromShapeId"));
                pmlm.setToShapeId(e.attributeValue("toShapeId"));
                pmlm.setOutcomingName(e.attributeValue("outcomingName"));
                pmlm.setIncomingName(e.attributeValue("incomingName"));
                pmlm.setApp(app);
                pmlm.setLastModified(file.lastModified());
                list.add(pmlm);
            }
        }
        return list;
    }

    // Schema-props
    private static String loadSchemaByApp(AppContext app, String methodId) {
        // Each line read gets " \t\n" appended, so the lines "a" and "b" give "a \t\nb \t\n".
        String path = app.getPath() + "method/" + methodId + "/" + "diagram.schema.tpl";
        String schema = "";
        File file = new File(path);
        if (file.exists()) {
            StringBuffer sb = new StringBuffer();
            String line = null;
            BufferedReader reader = null;
            try {// 通过UTF8方式读取模板
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
                while ((line = reader.readLine()) != null)
                    sb.append(line + " \t\n");
                // schema is assigned only after the whole file was read, so a read failure leaves
                // it as "".
                schema = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return schema;
    }

    /**
     * 自定义Schema
     */
    private static String loadCustomSchemaByApp(AppContext app, String methodId) {
        // Same reading and line format as the base schema loader, for diagram.schema.custom.tpl.
        String path = app.getPath() + "method/" + methodId + "/" + "diagram.schema.custom.tpl";
        String schema = "";
        File file = new File(path);
        if (file.exists()) {
            StringBuffer sb = new StringBuffer();
            String line = null;
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
                while ((line = reader.readLine()) != null)
                    sb.append(line + " \t\n");
                schema = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return schema;
    }

    // 外部工件引用
    private static String loadImportByApp(AppContext app, String methodId) {
        // Joins the methodId attribute of each import element with commas: three imports x, y, z
        // give "x,y,z", one gives "x", and none gives "".
        StringBuffer imports = new StringBuffer();
        String path = app.getPath() + "method/" + methodId + "/" + "diagram.import.xml";
        File file = new File(path);
        if (file.exists()) {
            Document readXML = XMLUtil.readXML(path);
            @SuppressWarnings("unchecked")
            List<Element> elements = readXML.getRootElement().elements("import");
            int count = elements.size();
            for (int i = 0; i < count; i++) {
                Element e = elements.get(i);
                // The last element is appended without a comma and ends the loop, so the result
                // has no trailing comma.
                if (i == count - 1) {
                    imports.append(e.attributeValue("methodId"));
                    break;
                }
                imports.append(e.attributeValue("methodId")).append(",");
            }
        }
        return imports.toString();
    }

    private static void loadFragmentByApp(AppContext app, String methodId) {
    }

    /**
     * 加载模板
     */
    private static List<PALMethodTemplateModel> loadTemplatesByApp(AppContext app, String methodId) {
        List<PALMethodTemplateModel> list = new ArrayList<PALMethodTemplateModel>();

        // Each subdirectory of template/ is one template, named after the directory.
        String templateDirPath = app.getPath() + "method/" + methodId + "/" + "template/";

        File dir = new File(templateDirPath);
        if (dir.exists()) {
            // listFiles gives no defined order, so the template list follows whatever order the
            // file system returns.
            File[] fileDirs = dir.listFiles();
            if (fileDirs != null && fileDirs.length > 0) {
                for (File fileDir : fileDirs) {
                    // Plain files and directories whose names contain ".svn" are skipped.
                    if (fileDir.isDirectory() && !fileDir.getName().contains(".svn")) {
                        PALMethodTemplateModel templateModel = new PALMethodTemplateModel();
                        String name = fileDir.getName();
                        templateModel.setName(name);
                        // 设置模板相关方法的id
                        templateModel.setMethodId(methodId);
                        // 设置模板的id（method id + 模板名称）
                        templateModel.setId(methodId + "_" + name);

                        // 读取模板定义
                        UtilFile defineFile = new UtilFile(templateDirPath + name + "/" + name);
                        // The definition is a file named like its folder, with no extension,
                        // inside that folder; its UTF-8 text is parsed as a JSON object.
                        String defileStr = defineFile.readStrUTF8();
                        JSONObject define = JSONObject.parseObject(defileStr);
                        templateModel.setDefine(define);

                        // 读取模板小图并转为base64
                        UtilFile diagramFile = new UtilFile(templateDirPath + name + "/" + name + ".small.png");
                        // The small PNG preview is Base64-encoded and turned into a data URI that
                        // can be used directly as an image source.
                        byte[] base64Bytes = Base64.encode(diagramFile.readBytes());
                        String diagram = "";
                        try {
                            // If the encoding failed, the preview stays "" and the template is
                            // still added.
                            diagram = "data:image/png;base64," + new String(base64Bytes, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        templateModel.setSmallDiagram(diagram);

                        // 添加到模板list中
                        list.add(templateModel);
                    }
                }
            }
        }

        return list;
    }

    /**
     * 销毁PAL建模App
     */
    public static boolean destory(AppContext app, MethodAppProfile profile) {
        // Drops the cached model for the profile's method id and then removes this profile from
        // the list; true is returned in every case.
        destoryByApp(app, profile.getMethodId());
        _list.remove(profile);
        return true;
    }

    /**
     * 销毁方法
     *
     * @param methodId 方法ID
     */
    public static boolean destory(String methodId) {
        // 卸载方法
        destoryByApp(null, methodId);
        // 将方法从list中移除
        for (int i = 0; i < _list.size(); i++) {
            // Only the first profile with this method id is removed, even when several apps
            // registered it, and true is returned whether or not one was found.
            if (methodId.equals(_list.get(i).getMethodId())) {
                _list.remove(i);
                break;
            }
        }
        return true;
    }

    /**
     * 销毁所有PAL建模App
     */
    public static boolean destoryAll() {
        // Only the profile list is cleared; entries in PALMethodCache and PALMethodTemplateCache
        // are left in place.
        _list.clear();
        return true;
    }

    /**
     * Removes only the cached model keyed by method id; the app argument is not used and the
     * template cache is not touched.
     */
    private static void destoryByApp(AppContext app, String methodId) {
        // 将方法从cache中移除
        PALMethodCache.getPALMethodModelMap().remove(methodId);
    }
}
