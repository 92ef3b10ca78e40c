/*
 * Reads, writes and deletes JSON template files in one fixed install folder under the apps root,
 * and turns their content into template, content-window and operation models. A template's
 * "contentWindow" holds top-level windows. Each top-level window may have a "subList" of child
 * windows, and each child may have an "operationArea" list. The parsing methods flatten this tree
 * into lists whose parent ids tie the levels together. saveTemplateInfoForAslp chains the steps:
 * it writes the file first, then puts the parsed template, window and operation models into their
 * three caches.
 */
package com.evvalio.apps.addons.xpages.util;

import com.evvalio.apps.AppsConst;
import com.evvalio.apps.addons.xpages.cache.XPagesContentWindowCache;
import com.evvalio.apps.addons.xpages.cache.XPagesOperationCache;
import com.evvalio.apps.addons.xpages.cache.XPagesTemplateCache;
import com.evvalio.apps.addons.xpages.model.XPagesContentWindowModel;
import com.evvalio.apps.addons.xpages.model.XPagesOperationModel;
import com.evvalio.apps.addons.xpages.model.XPagesTemplateModel;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stateless helper class; every method except validXPagesFile is static, so no instance is needed.
 */
public class XPagesFileUtils {

    public XPagesFileUtils() {
    }

    /**
     * @desc 获取模板文件列表
     */
    public static List<File> getTemplateFileList() {
        // Collects every entry in the template folder whose name ends in ".json", ignoring case.
        // If the folder does not exist, the list is empty. Any exception while listing is printed,
        // and the files collected up to that point are returned.
        List<File> templateFileList = new ArrayList<File>();
        String path;

        try {
            // This folder string must stay identical to the one in getTemplateFilePath, or listing
            // and id-based access would look in different places.
            path = AppsConst.APPS_ROOT + "install" + File.separator + "com.evvalio.apps.addons.xpages" + File.separator + "xpages" + File.separator;

            File fileDir = new File(path);
            if (fileDir.exists()) {
                File[] allFile = fileDir.listFiles();
                for (File file : allFile) {
                    String fileName = file.getName();
                    if (fileName.toLowerCase().endsWith(".json")) {
                        templateFileList.add(file);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return templateFileList;
    }

    /**
     * @desc 获取模板文件名称列表
     */
    public static List<String> getTemplateList() {
        List<String> templateList = new ArrayList<String>();
        // Names keep their ".json" suffix, while the id-based methods append ".json" themselves. A
        // listed name such as "home.json" must lose the suffix before it can be used as an id, or
        // it would resolve to "home.json.json".
        List<File> templateFileList = getTemplateFileList();
        for (File file : templateFileList) {
            templateList.add(file.getName());
        }
        return templateList;
    }

    public static XPagesTemplateModel getTemplateFileInfo(File templateFile) {
        // The file name is only a fallback id. When the file exists, the model is replaced
        // entirely by the parsed one, whose id comes from the JSON "id" key.
        XPagesTemplateModel tModel = new XPagesTemplateModel();
        tModel.setId(templateFile.getName());

        UtilFile file = new UtilFile(templateFile.getAbsolutePath());
        if (file.exists()) {
            String jsonContent = file.readStrUTF8();
            tModel = getXPagesTemplateModel(jsonContent);
        }
        return tModel;
    }

    /**
     * Maps an id to folder + id + ".json" and rejects any id whose canonical path falls outside
     * the folder. For example, "a" gives ".../xpages/a.json", while "../x" resolves to the parent
     * folder and throws IllegalArgumentException. An IOException from canonicalisation is also
     * rethrown as IllegalArgumentException.
     */
    private static String getTemplateFilePath(String id) {
        String dir = AppsConst.APPS_ROOT + "install" + File.separator + "com.evvalio.apps.addons.xpages" + File.separator + "xpages" + File.separator;
        String path = dir + id + ".json";
        try {
            // The trailing separator on the base stops a sibling folder whose name merely starts
            // with "xpages" from passing the prefix test.
            String base = new File(dir).getCanonicalPath() + File.separator;
            if (!new File(path).getCanonicalPath().startsWith(base)) {
                throw new IllegalArgumentException("Invalid template id: " + id);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid template id: " + id, e);
        }
        return path;
    }

    public static XPagesTemplateModel getTemplateFileInfoById(String id) {
        String path = getTemplateFilePath(id);

        File templateFile = new File(path);
        return getTemplateFileInfo(templateFile);
    }

    /**
     * Returns "" when no file exists for the id. An invalid id still throws from
     * getTemplateFilePath, because that call is outside any try.
     */
    public static String getTemplateFileContentById(String id) {
        String jsonContent = "";
        String path = getTemplateFilePath(id);

        UtilFile templateFile = new UtilFile(path);
        if (templateFile.exists()) {
            jsonContent = templateFile.readStrUTF8();
        }
        return jsonContent;
    }

    /**
     * The keys from "id" through "sort" are required. A missing one makes get return null, and
     * toString then throws NullPointerException. "sort" must also hold an integer, or parseInt
     * throws NumberFormatException. Only borderRadius, boxShadow, transparent, isDistWithApp and
     * relationApp are optional, with defaults "0px", "", "1", 0 and "".
     */
    public static XPagesTemplateModel getXPagesTemplateModel(String jsonContent) {
        XPagesTemplateModel tModel = new XPagesTemplateModel();

        JSONObject obj = JSONObject.parseObject(jsonContent);
        String id = obj.get("id").toString();
        String createTime = obj.get("createTime").toString();
        String createUser = obj.get("createUser").toString();
        String updateTime = obj.get("updateTime").toString();
        String updateUser = obj.get("updateUser").toString();
        String categoryName = obj.get("categoryName").toString();
        String name = obj.get("name").toString();
        String desc = obj.get("desc").toString();
        String colorStyle = obj.get("colorStyle").toString();
        String background = obj.get("background").toString();
        String backgroundFlag = obj.get("backgroundFlag").toString();
        String loadingIcon = obj.get("loadingIcon").toString();
        String paddingTop = obj.get("paddingTop").toString();
        String paddingBottom = obj.get("paddingBottom").toString();
        String paddingLeft = obj.get("paddingLeft").toString();
        String paddingRight = obj.get("paddingRight").toString();
        String marginTop = obj.get("marginTop").toString();
        String marginBottom = obj.get("marginBottom").toString();
        String marginLeft = obj.get("marginLeft").toString();
        String marginRight = obj.get("marginRight").toString();
        String templateJs = obj.get("templateJs").toString();
        int sort = Integer.parseInt(obj.get("sort").toString());

        String borderRadius = (obj.get("borderRadius") == null) ? "0px" : obj.get("borderRadius").toString();
        String boxShadow = (obj.get("boxShadow") == null) ? "" : obj.get("boxShadow").toString();
        String transparent = (obj.get("transparent") == null) ? "1" : obj.get("transparent").toString();

        String isDistWithAppStr = (obj.get("isDistWithApp") == null) ? "" : obj.get("isDistWithApp").toString();
        String relationApp = (obj.get("relationApp") == null) ? "" : obj.get("relationApp").toString();

        // Covers both a missing key and an explicit empty value. For example, {"isDistWithApp":""}
        // becomes "0" and then 0, while "1" parses to 1.
        if (UtilString.isEmpty(isDistWithAppStr)) {
            isDistWithAppStr = "0";
        }
        int isDistWithApp = Integer.parseInt(isDistWithAppStr);

        tModel.setId(id);
        tModel.setName(name);

        // Both timestamps are converted with the pattern "yyyy-MM-dd HH:mm:ss", so the stored text
        // has to follow that layout.
        tModel.setCreateTime(DateUtils.strToTimeStamp(createTime, "yyyy-MM-dd HH:mm:ss"));
        tModel.setUpdateTime(DateUtils.strToTimeStamp(updateTime, "yyyy-MM-dd HH:mm:ss"));

        tModel.setUpdateUser(updateUser);
        tModel.setCreateUser(createUser);
        tModel.setCategoryName(categoryName);
        tModel.setDesc(desc);
        tModel.setColorStyle(colorStyle);
        tModel.setBackground(background);
        tModel.setBackgroundFlag(backgroundFlag);
        tModel.setLoadingIcon(loadingIcon);
        tModel.setPaddingTop(paddingTop);
        tModel.setPaddingBottom(paddingBottom);
        tModel.setPaddingLeft(paddingLeft);
        tModel.setPaddingRight(paddingRight);
        tModel.setMarginTop(marginTop);
        tModel.setMarginBottom(marginBottom);
        tModel.setMarginLeft(marginLeft);
        tModel.setMarginRight(marginRight);
        tModel.setTemplateJs(templateJs);
        tModel.setBorderRadius(borderRadius);
        tModel.setTransparent(transparent);
        tModel.setBoxShadow(boxShadow);

        tModel.setSort(sort);
        tModel.setIsDistWithApp(isDistWithApp);
        tModel.setRelationApp(relationApp);

        return tModel;
    }

    /**
     * Replaces the whole file with the given text encoded as UTF-8, creating the file if it is
     * absent. An invalid id throws before the try. Every later failure, including a null
     * jsonContent, is only printed, so callers cannot tell that the write failed.
     */
    public static void saveTemplateFileContent(String id, String jsonContent) {
        String path = getTemplateFilePath(id);

        UtilFile file = new UtilFile(path);

        OutputStreamWriter writerStream = null;
        BufferedWriter out = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            writerStream = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            out = new BufferedWriter(writerStream);
            out.write(jsonContent, 0, jsonContent.length());
            // The streams are closed here and again in finally. The second close covers the
            // exception path and does nothing for an already-closed writer.
            out.close();
            writerStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (writerStream != null) {
                    writerStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
    }

    /**
     * Only resolves and checks the path; the returned File may not exist.
     */
    public static File getFileByTemplate(String id) {
        String path = getTemplateFilePath(id);
        return new File(path);
    }

    /**
     * A missing file is a silent no-op. The boolean result of delete is ignored, so a failed
     * delete is not reported.
     */
    public static void deleteFileById(String id) {
        String path = getTemplateFilePath(id);

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * @desc 获取Xpages文件中的所有的组件窗口信息, 包括父级和子级
     */
    public static List<XPagesContentWindowModel> getContentWindowInfo(File templateFile) {

        // Flattens the two-level window tree in file order: each top-level window is followed
        // directly by its children. Top-level entries become parent models with pid "" and carry
        // only id, sort, width and height, all of which are required. Each child becomes a full
        // model whose pid is its parent's id.
        List<XPagesContentWindowModel> thisList = new ArrayList<XPagesContentWindowModel>();
        UtilFile file = new UtilFile(templateFile.getAbsolutePath());
        if (file.exists()) {
            String jsonContent = file.readStrUTF8();
            JSONObject obj = JSONObject.parseObject(jsonContent);
            // contentWindow is turned into text and parsed again. This works whether the stored
            // value is a JSON array or a string holding array JSON.
            String contentWindow = obj.get("contentWindow").toString();
            String templateId = obj.get("id").toString();
            JSONArray contentWindowList = new JSONArray();
            contentWindowList = JSONArray.parseArray(contentWindow);

            for (Object item : contentWindowList) {
                JSONObject eachContentWindow = (JSONObject) item;

                String cwid = eachContentWindow.get("id").toString();
                String width = eachContentWindow.get("width").toString();
                String height = eachContentWindow.get("height").toString();
                int cwsort = Integer.parseInt(eachContentWindow.get("sort").toString());

                // A window without "subList" gives null here, so it adds only its parent model.
                JSONArray arr = (JSONArray) eachContentWindow.get("subList");
                XPagesContentWindowModel pmodel = new XPagesContentWindowModel();
                pmodel.setTemplateId(templateId);
                pmodel.setPid("");
                pmodel.setId(cwid);
                pmodel.setSort(cwsort);
                pmodel.setWidth(width);
                pmodel.setHeight(height);
                pmodel.setIsActive("");
                thisList.add(pmodel);

                if (arr != null && arr.size() > 0) {
                    for (Object item2 : arr) {
                        JSONObject subCwContent = (JSONObject) item2;
                        XPagesContentWindowModel eachModel = getXPagesContentWindowModel(templateId, cwid, subCwContent.toString());
                        thisList.add(eachModel);
                    }
                }
            }
        }

        return thisList;
    }

    /**
     * @desc 返回组件窗口的属性
     */
    public static XPagesContentWindowModel getXPagesContentWindowModel(String templateId, String pid, String jsonContent) {
        // The templateId and pid come from the caller, not from the JSON. Only id, cwName, cwUrl
        // and cwStyle are required. For example,
        // {"id":"c1","cwName":"n","cwUrl":"u","cwStyle":"s"} yields sort 0, cwScroll "auto",
        // fontSize "13", isBold "0", isItalic "0", the default font literal, and "" for the
        // paddings, width, height, isActive and the two cwUrl ids.
        XPagesContentWindowModel tModel = new XPagesContentWindowModel();
        JSONObject obj = JSONObject.parseObject(jsonContent);

        String id = obj.get("id").toString();
        String cwName = obj.get("cwName").toString();
        String cwUrl = obj.get("cwUrl").toString();
        String cwUrlAppId = (obj.get("cwUrlAppId") == null) ? "" : obj.get("cwUrlAppId").toString();
        String cwUrlId = (obj.get("cwUrlId") == null) ? "" : obj.get("cwUrlId").toString();
        String cwStyle = obj.get("cwStyle").toString();
        String cwScroll = (obj.get("cwScroll") == null) ? "auto" : obj.get("cwScroll").toString();

        String paddingTop = (obj.get("paddingTop") == null) ? "" : obj.get("paddingTop").toString();
        String paddingBottom = (obj.get("paddingBottom") == null) ? "" : obj.get("paddingBottom").toString();
        String paddingLeft = (obj.get("paddingLeft") == null) ? "" : obj.get("paddingLeft").toString();
        String paddingRight = (obj.get("paddingRight") == null) ? "" : obj.get("paddingRight").toString();

        String fontFamily = (obj.get("fontFamily") == null) ? "微软雅黑" : obj.get("fontFamily").toString();
        String fontSize = (obj.get("fontSize") == null) ? "13" : obj.get("fontSize").toString();
        String isItalic = (obj.get("isItalic") == null) ? "0" : obj.get("isItalic").toString();
        String isBold = (obj.get("isBold") == null) ? "0" : obj.get("isBold").toString();

        String width = (obj.get("width") == null) ? "" : obj.get("width").toString();
        String height = (obj.get("height") == null) ? "" : obj.get("height").toString();

        String sorts = (obj.get("sort") == null) ? "0" : obj.get("sort").toString();
        String isActive = (obj.get("isActive") == null) ? "" : obj.get("isActive").toString();
        // A present but non-numeric "sort" throws NumberFormatException here.
        int sort = Integer.parseInt(sorts);

        tModel.setPid(pid);
        tModel.setId(id);
        tModel.setCwName(cwName);
        tModel.setCwUrl(cwUrl);
        tModel.setCwUrlAppId(cwUrlAppId);
        tModel.setCwUrlId(cwUrlId);
        tModel.setCwStyle(cwStyle);
        tModel.setCwScroll(cwScroll);

        tModel.setPaddingTop(paddingTop);
        tModel.setPaddingBottom(paddingBottom);
        tModel.setPaddingLeft(paddingLeft);
        tModel.setPaddingRight(paddingRight);

        tModel.setFontFamily(fontFamily);
        tModel.setFontSize(fontSize);
        tModel.setIsBold(isBold);
        tModel.setIsItalic(isItalic);

        tModel.setSort(sort);
        tModel.setTemplateId(templateId);

        tModel.setWidth(width);
        tModel.setHeight(height);
        tModel.setIsActive(isActive);

        return tModel;
    }

    /**
     * @desc 替换掉原文件中的组件窗口的id
     */
    public static JSONArray replaceUuidForContentWindow(JSONArray contentWindowList) {
        // Mutates the given array in place and returns that same array, not a copy. Every
        // top-level window, every child window and every operation of every child gets a fresh
        // UUID. An empty array comes back unchanged.
        JSONArray result = new JSONArray();
        if (contentWindowList.size() > 0) {
            for (Object item : contentWindowList) {
                JSONObject eachContentWindow = (JSONObject) item;
                //第一层起为父级窗口
                eachContentWindow.put("id", UUIDGener.getUUID());

                JSONArray arr = (JSONArray) eachContentWindow.get("subList");
                // Each child reached here must carry an "operationArea" array, because
                // replaceUuidForOp iterates it without a null check.
                if (arr != null && arr.size() > 0) {
                    for (Object item2 : arr) {
                        JSONObject subCwContent = (JSONObject) item2;
                        subCwContent.put("id", UUIDGener.getUUID());
                        // replaceUuidForOp has already changed the ids on the existing operation
                        // objects. This put swaps in a new array that holds those same objects.
                        subCwContent.put("operationArea", replaceUuidForOp(subCwContent));
                    }
                }
            }
        }
        result = contentWindowList;
        return result;
    }

    /**
     * @desc 替换掉原文件中的操作按钮的id
     */
    public static JSONArray replaceUuidForOp(JSONObject subCwContent) {
        // The ids are set on the objects inside subCwContent itself. The returned array is a new
        // list of the same object references.
        JSONArray result = new JSONArray();
        JSONArray opList = (JSONArray) subCwContent.get("operationArea");
        for (Object item : opList) {
            JSONObject opobj = (JSONObject) item;
            opobj.put("id", UUIDGener.getUUID());
            result.add(opobj);
        }
        return result;
    }

    /**
     * Same flattening as getContentWindowInfo, but it works on an already-parsed array and takes
     * templateId from the caller instead of the JSON "id" key. Here pid holds the top-level
     * window's own id, which then becomes the pid of its children.
     */
    public static List<XPagesContentWindowModel> retrunXPagesContentWindowModelList(String templateId, JSONArray contentWindowList) {
        List<XPagesContentWindowModel> thisList = new ArrayList<XPagesContentWindowModel>();
        for (Object item : contentWindowList) {
            JSONObject eachContentWindow = (JSONObject) item;
            String pid = eachContentWindow.get("id").toString();
            String width = eachContentWindow.get("width").toString();
            String height = eachContentWindow.get("height").toString();
            int cwsort = Integer.parseInt(eachContentWindow.get("sort").toString());

            XPagesContentWindowModel pmodel = new XPagesContentWindowModel();
            pmodel.setTemplateId(templateId);
            pmodel.setPid("");
            pmodel.setId(pid);
            pmodel.setSort(cwsort);
            pmodel.setWidth(width);
            pmodel.setHeight(height);
            pmodel.setIsActive("");
            thisList.add(pmodel);

            JSONArray arr = (JSONArray) eachContentWindow.get("subList");
            if (arr != null && arr.size() > 0) {
                for (Object item2 : arr) {
                    JSONObject subCwContent = (JSONObject) item2;
                    XPagesContentWindowModel eachModel = getXPagesContentWindowModel(templateId, pid, subCwContent.toString());
                    thisList.add(eachModel);
                }
            }
        }

        return thisList;
    }

    /**
     * @desc 获取Xpages模板文件中的操作按钮
     */
    public static List<XPagesOperationModel> getOperationInfo(File templateFile) {
        // Collects operations from child windows only; any "operationArea" on a top-level window
        // is not read. Each operation model's pid is the id of the child window that holds it.
        List<XPagesOperationModel> thisList = new ArrayList<XPagesOperationModel>();

        UtilFile file = new UtilFile(templateFile.getAbsolutePath());
        if (file.exists()) {
            String jsonContent = file.readStrUTF8();
            JSONObject obj = JSONObject.parseObject(jsonContent);
            String contentWindow = obj.get("contentWindow").toString();
            String templateId = obj.get("id").toString();
            JSONArray contentWindowList = new JSONArray();
            contentWindowList = JSONArray.parseArray(contentWindow);

            for (Object item : contentWindowList) {
                JSONObject eachContentWindow = (JSONObject) item;
                JSONArray subListArr = (JSONArray) eachContentWindow.get("subList");
                if (subListArr != null && subListArr.size() > 0) {
                    for (Object eachSubCw : subListArr) {
                        JSONObject subCwContent = (JSONObject) eachSubCw;
                        String subcwid = subCwContent.get("id").toString();//获取内容窗口的id
                        JSONArray operationAreaArr = JSONArray.parseArray(UtilJson.optString(subCwContent, "operationArea"));
                        // A child whose operationArea parses to null is skipped, so children
                        // without operations are allowed here.
                        if (operationAreaArr == null) {
                            continue;
                        }
                        for (Object opItem : operationAreaArr) {
                            JSONObject eachOperationObj = (JSONObject) opItem;
                            XPagesOperationModel eachModel = getXPagesOperationModel(templateId, subcwid, eachOperationObj.toString());
                            thisList.add(eachModel);
                        }
                    }
                }
            }
        }
        return thisList;
    }

    /**
     * @desc 返回操作按钮区域的属性
     */
    public static XPagesOperationModel getXPagesOperationModel(String templateId, String pid, String jsonContent) {
        // Only "id" is required. Missing keys fall back to type "0", sort "0" and "" for name,
        // content and ext1 to ext3. For example, {"id":"o1"} gives sort 0 and type "0".
        XPagesOperationModel tModel = new XPagesOperationModel();

        JSONObject obj = JSONObject.parseObject(jsonContent);
        String id = obj.get("id").toString();
        String name = obj.get("name") == null ? "" : obj.get("name").toString();
        String type = obj.get("type") == null ? "0" : obj.get("type").toString();
        String content = obj.get("content") == null ? "" : obj.get("content").toString();
        String sorts = obj.get("sort") == null ? "0" : obj.get("sort").toString();
        String ext1 = obj.get("ext1") == null ? "" : obj.get("ext1").toString();
        String ext2 = obj.get("ext2") == null ? "" : obj.get("ext2").toString();
        String ext3 = obj.get("ext3") == null ? "" : obj.get("ext3").toString();
        int sort = Integer.parseInt(sorts);

        tModel.setTemplateId(templateId);
        tModel.setPid(pid);
        tModel.setId(id);
        tModel.setSort(sort);
        tModel.setName(name);
        tModel.setType(type);
        tModel.setContent(content);
        tModel.setExt1(ext1);
        tModel.setExt2(ext2);
        tModel.setExt3(ext3);
        return tModel;
    }

    public String validXPagesFile(String content) {
        return "";
    }

    /**
     * Empty content does nothing. Otherwise the file is written first and the caches are filled
     * afterwards. A failed write is only printed, so the caches are still updated. A parse error
     * after the write leaves the file changed and the caches partly filled. The id parameter names
     * the file and becomes the templateId of the window and operation models, while the cached
     * template model takes its id from the JSON "id" key.
     */
    public static void saveTemplateInfoForAslp(String id, String content) {
        if (!UtilString.isEmpty(content)) {

            saveTemplateFileContent(id, content);
            XPagesTemplateModel tModel = getXPagesTemplateModel(content);
            XPagesTemplateCache.putModel(tModel);

            JSONObject obj = JSONObject.parseObject(content);
            // "contentWindow" is required here; without it toString throws before any window or
            // operation is cached.
            String contentWindow = obj.get("contentWindow").toString();
            if (!UtilString.isEmpty(contentWindow)) {
                JSONArray cwArr = JSONArray.parseArray(contentWindow);
                if (cwArr.size() > 0) {
                    // retrunXPagesContentWindowModelList does not modify cwArr, so parsing
                    // contentWindow again below walks the same windows.
                    List<XPagesContentWindowModel> list = retrunXPagesContentWindowModelList(id, cwArr);
                    for (XPagesContentWindowModel xPagesContentWindowModel : list) {
                        XPagesContentWindowCache.putModel(xPagesContentWindowModel);
                    }

                    JSONArray contentWindowList = new JSONArray();
                    contentWindowList = JSONArray.parseArray(contentWindow);
                    for (Object item : contentWindowList) {
                        JSONObject eachContentWindow = (JSONObject) item;
                        JSONArray subListArr = (JSONArray) eachContentWindow.get("subList");
                        if (subListArr != null && subListArr.size() > 0) {
                            for (Object eachSubCw : subListArr) {
                                JSONObject subCwContent = (JSONObject) eachSubCw;
                                String subcwid = subCwContent.get("id").toString();//获取内容窗口的id
                                // Same rule as getOperationInfo: only child windows are read, and
                                // those whose operationArea parses to null are skipped.
                                JSONArray operationAreaArr = JSONArray.parseArray(UtilJson.optString(subCwContent, "operationArea"));
                                if (operationAreaArr == null) {
                                    continue;
                                }
                                for (Object opItem : operationAreaArr) {
                                    JSONObject eachOperationObj = (JSONObject) opItem;
                                    // Operation models use the caller's id as templateId and the
                                    // child window id as pid, matching the window models cached
                                    // above.
                                    XPagesOperationModel eachModel = getXPagesOperationModel(id, subcwid, eachOperationObj.toString());
                                    XPagesOperationCache.putModel(eachModel);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
