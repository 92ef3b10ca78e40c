/*
 * Imports an Excel workbook as organisation models. Each sheet becomes a new repository entry, and
 * its designer definition is built from the sheet's rows, laid out as a top-down tree of shapes
 * joined by linkers. importOrgModel reads the sheets and builds one model per sheet with
 * getRepositoryModel. It then builds the file metadata with getMethodJSONObject and the shapes
 * with the private getMethodElementsJSONArray, and only afterwards inserts the models and stores
 * their definitions. Both element builders index rows by number and parent number, run
 * getElementWidth from the root key "-1" to set level, tree path and width, sort with Comparator1,
 * then place and link each shape. Shape expressions are evaluated as JavaScript through runJs.
 */
package com.evvalio.apps.coe.pal.pal.repository.util;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.apps.coe.pal.util.ReadExcelUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Holds only constants and no instance state, so one instance can be reused for several imports;
 * each method works on its own local maps.
 */
public class CoeRepositoryImportUtil {
    public static final String                          IMPORT_TEMPLATE      = "import";
    /**
     * File name of the downloadable organisation template, joined onto ORG_TEMPLATE_PATH below.
     */
    public static final String                          ORG_TEMPLATE         = "ORG model import template.xls";
    /**
     * Resolved once when the class loads, from the app context of com.evvalio.apps.coe.pal, so
     * loading this class needs the SDK to be running.
     */
    public static final String                          ORG_TEMPLATE_PATH    = SDK.getAppAPI()
        .getAppContext("com.evvalio.apps.coe.pal")
        .getPath() + "resource/import/org/" + ORG_TEMPLATE;
    /**
     * Column headers handed to ReadExcelUtil; the element builders later read each row under the
     * keys number, type, name and parent number.
     */
    public static final String[]                        ORG_TITLES           = new String[] { "Number", "Type", "Name",
        "Parent Number", };
    /**
     * Separates the parent part of a sheet name from the model name, and is used again to rebuild
     * the full sheet name when that parent part matches no other sheet.
     */
    public static final String                          MODEL_NAME_SPLIT     = "#";
    
    /**
     * Runs the import in two phases. First it reads every sheet and builds every model and element
     * set in memory. Only then does it insert the models and store their definitions, so a row
     * error thrown while building any sheet's elements stops the import before anything is
     * written. Read failures and empty workbooks return an error response instead of throwing. On
     * success the ok response may carry securityBindList.
     */
    public ResponseObject importOrgModel(UserContext uc, String wsId, String pId, String fileName, String teamId)
        throws Exception {
        ResponseObject ro = ResponseObject.newOkResponse();
        // One method id serves both as the method stored on each new model and as the key for the
        // shape definitions used to draw its elements.
        String methodId = "org.normal";
        // A temporary file context of type xls under the app's _import area. The uploaded file's
        // name and the user session are set on it before its path is read.
        DCContext dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "_import", null, "xls");
        dcContext.setFileName(fileName);
        dcContext.setSession(uc);
        ReadExcelUtil readUtil = new ReadExcelUtil();
        JSONArray excelSheetArray = null;
        try {
            // Returns one JSON object per sheet, each with a sheetName and a data array of rows.
            excelSheetArray = readUtil.readExcel(dcContext.getFilePath(), ORG_TITLES);
        } catch (IOException e) {
            // An IOException becomes an error response carrying the cause's message, and nothing
            // is created.
            e.printStackTrace();
            ro = ResponseObject.newErrResponse(e.getCause()
                .getMessage());
            return ro;
        }
        // A workbook that yields no sheets gets an error response, so later code can assume at
        // least one sheet.
        if (excelSheetArray == null || excelSheetArray.size() == 0) {
            ro = ResponseObject.newErrResponse("Excel格式错误或内容为空");
            return ro;
        }
        // The parent's level sets the level of sheets that end up directly under pId. When pId is
        // not in the cache, those sheets start at level 1.
        PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache()
            .get(pId);
        int level = 1;
        if (parentModel != null) {
            level = parentModel.getLevel() + 1;
        }
        // Keyed by model name and kept in sheet order, so the insert loop below follows the
        // workbook order. Two sheets with the same name share one key: the later model replaces
        // the earlier one, which keeps its original position.
        Map<String, PALRepositoryModelImpl> repositoryMap = new LinkedHashMap<>();
        // Definition JSON per sheet, keyed by the same name as repositoryMap so the storing loop
        // can pair each model with its elements.
        JSONObject repositoryFiles = new JSONObject();
        JSONArray securityBindList = new JSONArray();
        for (int i = 0; i < excelSheetArray.size(); i++) {
            JSONObject sheet = excelSheetArray.getJSONObject(i);
            // The sheet name may hold a parent part before the last separator. For example,
            // "Sales#East" gives name "East" and parent "Sales", "A#B#C" gives name "C" and parent
            // "A#B", and "Sales" alone gives name "Sales" under pId.
            String sheetName = sheet.getString("sheetName");//取sheet名称+编号#名称
            String name = sheetName.substring(sheetName.lastIndexOf(MODEL_NAME_SPLIT) + 1);
            String parentId = sheetName.contains(MODEL_NAME_SPLIT) ? sheetName.substring(0,
                sheetName.lastIndexOf(MODEL_NAME_SPLIT)) : pId;
            // At this point parentId may still be a sheet name rather than a repository id; the
            // insert loop below resolves it.
            PALRepositoryModelImpl model = getRepositoryModel(uc, wsId, parentId, name, "org", methodId);
            repositoryMap.put(name, model);
            // Each new model's id and name are collected only when both the high security switch
            // and the file security switch are on; the list is returned to the caller in the
            // response.
            if (HighSecurity.isON() && HighSecurityUtil.fileSecuritySwitch()) {
                JSONObject securityObject = new JSONObject();
                securityObject.put("uuid", model.getId());
                securityObject.put("name", model.getName());
                securityBindList.add(securityObject);
            }
            // Builds the definition skeleton from the fresh model, so the file name and ids inside
            // it match the model before its name may change in the insert loop.
            JSONObject repositoryFile = getMethodJSONObject(model);
            JSONArray data = sheet.getJSONArray("data");
            // Validates and lays out the sheet's rows. Its exception for a bad row ends the whole
            // import here, before any insert.
            JSONObject repositoryFileElements = getMethodElementsJSONArray(data, methodId, sheetName);
            repositoryFile.put("elements", repositoryFileElements);
            repositoryFiles.put(name, repositoryFile);
        }
        if (HighSecurity.isON() && HighSecurityUtil.fileSecuritySwitch()) {
            ro.put("securityBindList", securityBindList);
        }
        // Inserts start only after every sheet has been parsed and laid out.
        PALRepository dao = new PALRepository();
        // Resolves parent names to ids in sheet order. With sheets "Sales" and "Sales#East",
        // "Sales" stays under pId, and "East" gets the Sales model's id as parent and Sales's
        // level plus one.
        for (Map.Entry<String, PALRepositoryModelImpl> entry : repositoryMap.entrySet()) {
            PALRepositoryModelImpl model = entry.getValue();
            String parentId = model.getParentId();
            // Models whose parent is already pId keep the parent and level set when they were
            // built.
            if (!parentId.equals(pId)) {
                if (repositoryMap.containsKey(parentId)) {
                    model.setParentId(repositoryMap.get(parentId)
                        .getId());
                    model.setLevel(repositoryMap.get(parentId)
                        .getLevel() + 1);
                } else {
                    // When the parent part names no sheet in this workbook, the model is renamed
                    // back to the full sheet name (for example "Sales#East") and placed directly
                    // under pId at the level computed from the cached parent.
                    model.setName(model.getParentId() + MODEL_NAME_SPLIT + model.getName());
                    model.setParentId(pId);
                    model.setLevel(level);
                }
            }
            // Each model is written with the parent and level it has at this point, so a parent
            // entry's level is whatever that entry held when this model was reached.
            dao.insert(model);
        }
        // Definitions are stored after all inserts, one per model, using the model's generated id.
        // The JSON is looked up by the sheet name key, not by the possibly changed model name.
        for (Map.Entry<String, PALRepositoryModelImpl> entry : repositoryMap.entrySet()) {
            String id = entry.getValue()
                .getId();
            BaseModel defineModel = CoeDesignerUtil.createModel(id, 0);
            String name = entry.getKey();
            JSONObject definition = repositoryFiles.getJSONObject(name);
            defineModel.setDefinition(definition.toString());
            CoeDesignerAPIManager.getInstance()
                .storeDefinition(defineModel);
        }
        if (!UtilString.isEmpty(teamId)) {
        }
        // The response is ok unless the read or emptiness checks above returned early; exceptions
        // from building or storing propagate to the caller instead.
        return ro;
    }
    
    /**
     * 创建PALRepositoryModelImpl对象。
     * 
     * @param pId 父节点id
     * @param name 名称
     * @return PALRepositoryModelImpl
     */
    private PALRepositoryModelImpl getRepositoryModel(UserContext uc, String wsId, String pId, String name,
        String category, String methodId) {
        // Data access object used here both to read the parent entry and to find the next order
        // index among its children.
        PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        PALRepositoryModelImpl model = new PALRepositoryModelImpl();
        // The same generated id serves as the model id and its version id, so the new model starts
        // as its own first version.
        String id = UUIDGener.getUUID();
        model.setId(id);
        model.setWsId(wsId);
        model.setName(name);
        model.setNo("");
        // The parent is looked up even when pId is a sheet name that has not been resolved yet.
        PALRepositoryModel coeProcessLevelModel = coeProcessLevel.getInstance(pId);
        // Level 1 is used when pId is shorter than 36 characters or no stored parent exists;
        // otherwise the level is one deeper than the stored parent's.
        if (pId.length() < 36 || coeProcessLevelModel == null) {
            model.setLevel(1);
        } else {
            model.setLevel(coeProcessLevelModel.getLevel() + 1);
        }
        // Places the new model after the existing children of pId in this workspace: the highest
        // stored order index plus one.
        int orderIndex = coeProcessLevel.getChildrenMaxOrderIndexByPidAndWsId(pId, wsId) + 1;
        model.setParentId(pId);
        model.setOrderIndex(orderIndex);
        model.setDesc("");
        model.setBottomLevel(0);
        model.setOwnerDept("");
        model.setOwnerUser("");
        model.setMilestone("");
        model.setExecType(0);
        model.setSystemName("-1");
        model.setAWSProcessId("");
        model.setDiagramUrl("");
        model.setColor("#FFF");
        model.setMethodCategory(category);
        model.setMethodId(methodId);
        // New models start at version 1.0, unpublished, in use, and with a history maximum of "0".
        model.setVersion(1.0);
        model.setVersionId(id);
        model.setHistoryMaxVersion("0");
        model.setSystemFile(false);
        model.setUse(true);
        model.setPublish(false);
        model.setPlRid(UUIDGener.getUUID());
        // The creating user is also recorded as the last modifier, with one shared timestamp for
        // create and modify. getMethodJSONObject later formats that timestamp as updateTime.
        model.setCreateUser(uc.getUID());
        model.setModifyUser(uc.getUID());
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        model.setCreateDate(nowTime);
        model.setModifyDate(nowTime);
        model.setViewCount(0L);
        return model;
    }
    
    /**
     * 获取文件信息对象
     * 
     * @param model
     * @return JSONObject
     */
    private JSONObject getMethodJSONObject(PALRepositoryModel model) {
        // Builds the definition envelope that importOrgModel fills with an elements object. It
        // carries the model's uuid, a fixed page setup, empty process properties and the model's
        // version data.
        JSONObject object = new JSONObject();
        object.put("uuid", model.getId());
        JSONObject page = new JSONObject();
        // Fixed page of 1600 by 2500 with 60 padding and a 15 grid; shapes are laid out from x and
        // y 100 and are not fitted to this page.
        page.put("height", 2500);
        page.put("width", 1600);
        page.put("padding", 60);
        page.put("showGrid", true);
        page.put("gridSize", 15);
        page.put("backgroundColor", "255,255,255");
        object.put("page", page);
        JSONObject processProperties = new JSONObject();
        processProperties.put("categoryName", "");
        processProperties.put("processGroupName", "");
        processProperties.put("versionId", "");
        processProperties.put("uuid", "");
        object.put("processProperties", processProperties);
        JSONObject coeProperties = new JSONObject();
        // coeProperties repeat the model's id, name, version and version id, so the stored
        // definition identifies the repository entry it belongs to.
        coeProperties.put("ver", model.getVersion());
        coeProperties.put("fileName", model.getName());
        coeProperties.put("uuid", model.getId());
        coeProperties.put("versionId", model.getVersionId());
        coeProperties.put("update", false);
        coeProperties.put("versionUuid", model.getVersionId());
        object.put("coeProperties", coeProperties);
        object.put("processDocument", "");
        // Requires a modify date on the model; getRepositoryModel always sets one before this is
        // called.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        object.put("updateTime", df.format(model.getModifyDate()));
        return object;
    }
    
    /**
     * 获取设计器元素
     * 
     * @param elements
     * @return JSONObject
     * @throws Exception
     */
    private JSONObject getMethodElementsJSONArray(JSONArray elements, String methodId, String sheetName)
        throws Exception {
        // Result keyed by element id; it receives both shapes and the linkers that join each child
        // to its parent.
        JSONObject object = new JSONObject();
        // Row number as a string mapped to its row. A later row with the same number replaces the
        // earlier one.
        JSONObject elementNumberMap = new JSONObject();
        // Parent number mapped to that parent's child rows in sheet order; "-1" collects every row
        // with no usable parent.
        JSONObject elementPNumberMap = new JSONObject();
        for (int i = 0; i < elements.size(); i++) {// 遍历所有节点
            // Each row is parsed from its string form into a new object, so the rows in the
            // caller's array are not changed by this method.
            JSONObject element = JSONObject.parseObject(elements.getString(i));
            // The number is truncated to an int before the check, so 0.5 counts as 0 and is
            // rejected. The reported row is i + 2, so the first data row is reported as row 2.
            if (!element.containsKey("number") || (int) element.getDoubleValue("number") < 1) {
                throw new Exception("Sheet [" + sheetName + "] 的第" + (i + 2) + "行的'Number'不允许为空");
            }
            // A row must name a type, because the type selects the shape template from the method
            // definition.
            if (!element.containsKey("type") || element.getString("type") == null
                || "".equals(element.getString("type"))) {
                throw new Exception("Sheet [" + sheetName + "] 的第" + (i + 2) + "行的'Type'不允许为空");
            }
            // Only a row naming itself as parent is rejected here; the comparison is on the string
            // forms of both cells.
            if (element.containsKey("parent number") && element.getString("number")
                .equals(element.getString("parent number"))) {
                throw new Exception("Sheet [" + sheetName + "] 的第" + (i + 2) + "行的'Number'与'Parent Number'不允许相同");
            }
            // This first-pass copy is replaced in the second pass, so only the number keys found
            // here matter later.
            elementNumberMap.put(element.getString("number"), element);
        }
        // Second pass: groups rows under their parent number and gives each a position among its
        // siblings.
        for (int i = 0; i < elements.size(); i++) {// 遍历所有节点
            JSONObject element = JSONObject.parseObject(elements.getString(i));
            JSONArray pNumberArray = new JSONArray();
            String pNumber = element.containsKey("parent number") ? element.getString("parent number") : "-1";
            // A parent number that matches no row makes the row a root, as does a missing one. For
            // example, parent "7" with no row numbered 7 goes under "-1".
            pNumber = elementNumberMap.containsKey(pNumber) ? pNumber : "-1";
            if (elementPNumberMap.containsKey(pNumber)) {
                pNumberArray = elementPNumberMap.getJSONArray(pNumber);
            }
            // Position among siblings, 1-based, in sheet order. Rows 2 and 3 both under row 1 get
            // index 1 and index 2.
            element.put("index", pNumberArray.size() + 1);
            // Replaces the first-pass copy with this one, so the map and the sibling lists share
            // the same objects that getElementWidth then writes level, path and width into.
            elementNumberMap.put(element.getString("number"), element);
            pNumberArray.add(element);
            elementPNumberMap.put(pNumber, pNumberArray);
        }
        // Walks down from the roots, writing level, path and width into the shared row objects;
        // the total width it returns is not needed here.
        getElementWidth(elementNumberMap, elementPNumberMap, "-1");// 计算节点子的宽
        // One list entry per distinct row number, ready for sorting.
        List<JSONObject> list = new ArrayList<JSONObject>();
        Set<String> names = elementNumberMap.keySet();
        for (String name : names) {
            list.add(elementNumberMap.getJSONObject(name));
        }
        // Sorting by level and then tree path (ancestors' sibling indexes, then the own sibling
        // index) means a parent shape is created before its children, and children of one parent
        // stay together in parent order, so addLinker can find the parent already in object.
        Collections.sort(list, new Comparator1());
        // 获取方法文件
        JSONObject methodDefine = CoeDesignerUtil.getMethodDefine(methodId);
        // methodCategory supplies the data attribute template for every shape; methodShapes holds
        // one shape template per row type.
        JSONObject methodCategory = methodDefine.getJSONObject("methodCategory");
        JSONObject methodShapes = methodDefine.getJSONObject("methodShapes");
        // Row number mapped to the generated shape id, so a child can find its parent's shape in
        // object.
        Map<String, String> numberIdMap = new HashMap<String, String>();
        // For each level, the x extent already used by shapes placed on that level, so the next
        // shape on the same level goes to its right.
        Map<Integer, Integer> levelWidth = new HashMap<Integer, Integer>();
        // Margin added to every x and y so shapes do not touch the page edge.
        int pageEdge = 100;// 页面边距
        // One shared empty array instance is put under many keys below.
        JSONArray emptyJSONArray = new JSONArray();
        // Each child reserves one extra z-index step for its linker. The root takes 1 and leaves
        // 2. The first child then moves to 3, its linker gets 2, the shape gets 3, and 4 is left
        // for the next.
        int zindex = 1;
        for (JSONObject jsonObject : list) {
            String number = jsonObject.getString("number");
            String parentNumber = jsonObject.containsKey("parent number") ? jsonObject.getString("parent number") : "";
            // The raw parent number is used here, so a row whose parent number matches no row gets
            // neither the extra z-index step nor a linker.
            if (elementNumberMap.containsKey(parentNumber)) {
                zindex = zindex + 1;
            }
            // Shape ids are a fresh UUID with hyphens removed and a leading underscore.
            String id = "_" + new UtilString(UUIDGener.getUUID()).replace("-", "");
            numberIdMap.put(number, id);
            JSONObject excelData = elementNumberMap.getJSONObject(number);
            // The row's type must name a shape in the method definition. The template is parsed
            // from its string form, so changes below do not reach methodShapes.
            JSONObject shape = JSONObject.parseObject(methodShapes.getString(excelData.getString("type")));
            JSONObject element = new JSONObject();
            element.put("id", id);
            element.put("name", shape.getString("name"));
            element.put("title", shape.getString("title"));
            // Shape text comes from the row's name cell, or is empty when the row has none.
            element.put("text", excelData.containsKey("name") ? validateJson(excelData.getString("name")) : "");
            element.put("category", shape.getString("category"));
            element.put("group", "");
            element.put("groupName", "");
            element.put("locked", false);
            element.put("link", "");
            element.put("children", emptyJSONArray);
            element.put("parent", "");
            element.put("orderIndex", 0);
            element.put("resizeDir", new String[] { "tl", "tr", "br", "bl" });
            JSONObject attribute = new JSONObject();
            attribute.put("container", false);
            attribute.put("visible", true);
            attribute.put("rotatable", false);
            attribute.put("linkable", true);
            attribute.put("editable", true);
            attribute.put("markerOffset", 5);
            element.put("attribute", attribute);
            // Parsed anew for each shape, so every shape gets its own attribute list and ids.
            JSONArray dataAttributes = JSONArray.parseArray(methodCategory.getString("dataAttributes"));
            JSONObject AWSProperties = new JSONObject();
            AWSProperties.put("name", "AWSProperties");
            AWSProperties.put("type", "string");
            AWSProperties.put("value", "");
            AWSProperties.put("category", "default");
            AWSProperties.put("id", "_" + new UtilString(UUIDGener.getUUID()).replace("-", ""));
            AWSProperties.put("linksArray", emptyJSONArray);
            AWSProperties.put("attributesContent", "");
            AWSProperties.put("attributesJsonArray", emptyJSONArray);
            AWSProperties.put("privateAttribute", emptyJSONArray);
            AWSProperties.put("privateAttributeContent", emptyJSONArray);
            AWSProperties.put("privateShapesName", emptyJSONArray);
            AWSProperties.put("shapeGroupId", "");
            AWSProperties.put("isCopy", "");
            AWSProperties.put("shapeDesc", "");
            AWSProperties.put("upFilesArray", emptyJSONArray);
            AWSProperties.put("relevanceShapes", emptyJSONArray);
            // Every attribute copied from the template receives a fresh id for this shape.
            for (int index = 0; index < dataAttributes.size(); index++) {
                String attributeId = "_" + new UtilString(UUIDGener.getUUID()).replace("-", "");
                dataAttributes.getJSONObject(index)
                    .put("id", attributeId);
            }
            // The AWSProperties entry always comes last in the list.
            dataAttributes.add(AWSProperties);
            element.put("dataAttributes", dataAttributes);
            // width is the subtree width from getElementWidth, and level its depth. A missing
            // value reads as 0.
            int width = validateJson(excelData.getInteger("width"));
            int level = validateJson(excelData.getInteger("level"));
            int x = 0;
            int y = 0;
            int w = validateJson(shape.getJSONObject("props")
                .getInteger("w"));
            int h = validateJson(shape.getJSONObject("props")
                .getInteger("h"));
            // The first shape on a level starts 50 in; each later one starts 50 past the extent
            // already used on that level.
            int currentWidth = 50;
            if (levelWidth.containsKey(level)) {
                currentWidth = levelWidth.get(level) + 50;
            }
            // Centres the shape in a slot as wide as its subtree. For example, a first leaf of
            // width 120 with shape w 100 lands at x = 50 + 60 - 50 + 100 = 160. The level extent
            // becomes 170, so the next leaf starts at 220 and lands at x = 330.
            x = currentWidth + width / 2 - w / 2 + pageEdge;
            // Rows are spaced by this shape's own height plus 50. With h = 50, level 1 sits at y =
            // 100 and level 2 at y = 200.
            y = (level - 1) * (h + 50) + pageEdge;
            // A negative y can only come from a level below 1 with a tall shape; it is reset to
            // 100.
            if (y < 0) {
                y = 100;
            }
            // Records the end of this shape's slot so the next shape on the same level starts
            // after it.
            levelWidth.put(level, currentWidth + width);
            JSONObject props = new JSONObject();
            props.put("w", w);
            props.put("h", h);
            props.put("x", x);
            props.put("y", y);
            props.put("zindex", zindex);
            props.put("angle", 0);
            element.put("props", props);
            JSONObject shapeStyle = new JSONObject();
            shapeStyle.put("alpha", 1);
            element.put("shapeStyle", shapeStyle);
            // Copied from the shape template with the line style forced to solid.
            JSONObject lineStyle = JSONObject.parseObject(shape.getString("lineStyle"));
            lineStyle.put("lineStyle", "solid");
            element.put("lineStyle", lineStyle);
            JSONObject fillStyle = JSONObject.parseObject(shape.getString("fillStyle"));
            // The template's fill angle is an expression, evaluated through runJs and stored as a
            // number. White is the fill colour when the template has none.
            fillStyle.put("angle", Double.parseDouble(runJs(fillStyle.getString("angle"))));
            if (!fillStyle.containsKey("color")) {
                fillStyle.put("color", "255,255,255");
            }
            element.put("fillStyle", fillStyle);
            JSONObject fontStyle = new JSONObject();
            fontStyle.put("fontFamily", "Arial");
            fontStyle.put("size", 13);
            fontStyle.put("color", "50,50,50");
            fontStyle.put("bold", false);
            fontStyle.put("italic", false);
            fontStyle.put("underline", false);
            fontStyle.put("textAlign", "center");
            fontStyle.put("vAlign", "middle");
            fontStyle.put("orientation", "vertical");
            element.put("fontStyle", fontStyle);
            // Each path entry is copied as is, except entries whose actions refer to "rectangle".
            // Those get explicit move, line and close actions that trace the w by h box.
            JSONArray path = JSONArray.parseArray(shape.getString("path"));
            JSONArray newPath = new JSONArray();
            for (int j = 0; j < path.size(); j++) {
                JSONObject actions = path.getJSONObject(j);
                if (actions.containsKey("actions")) {
                    if (actions.get("actions")
                        .toString()
                        .contains("ref")) {
                        String ref = actions.getJSONObject("actions")
                            .getString("ref");
                        if (ref.equals("rectangle")) {
                            JSONArray newActions = new JSONArray();
                            newActions.add(JSONObject.parseObject("{\"action\": \"move\", \"x\": \"0\", \"y\": \"0\"}"));
                            newActions.add(JSONObject.parseObject("{\"action\": \"line\", \"x\": \"w\", \"y\": \"0\"}"));
                            newActions.add(JSONObject.parseObject("{\"action\": \"line\", \"x\": \"w\", \"y\": \"h\"}"));
                            newActions.add(JSONObject.parseObject("{\"action\": \"line\", \"x\": \"0\", \"y\": \"h\"}"));
                            newActions.add(JSONObject.parseObject("{\"action\": \"close\"}"));
                            actions.put("actions", newActions);
                        }
                    }
                }
                newPath.add(actions);
            }
            element.put("path", newPath);
            // The template's text block is kept as it is; textBlockFinal below holds its evaluated
            // numbers.
            JSONObject textBlock = JSONObject.parseObject(shape.getString("textBlock"));
            element.put("textBlock", textBlock);
            JSONObject textBlockFinal = new JSONObject();
            // Each letter w and h in the expression is replaced by the shape's size before
            // evaluation. For example, "w-20" with w = 100 becomes "100-20", which evaluates to
            // 80.0.
            String textBlockX = textBlock.getString("x")
                .replace("w", w + "")
                .replace("h", h + "");
            String textBlockY = textBlock.getString("y")
                .replace("w", w + "")
                .replace("h", h + "");
            String textBlockW = textBlock.getString("w")
                .replace("w", w + "")
                .replace("h", h + "");
            String textBlockH = textBlock.getString("h")
                .replace("w", w + "")
                .replace("h", h + "");
            if (textBlockX.equals("0")) {
                textBlockX = "0.0";
            }
            if (textBlockY.equals("0")) {
                textBlockY = "0.0";
            }
            if (textBlockW.equals("0")) {
                textBlockW = "0.0";
            }
            if (textBlockH.equals("0")) {
                textBlockH = "0.0";
            }
            // Each substituted expression is run through runJs and parsed as a double.
            textBlockFinal.put("x", Double.parseDouble(runJs(textBlockX).toString()));
            textBlockFinal.put("y", Double.parseDouble(runJs(textBlockY).toString()));
            textBlockFinal.put("w", Double.parseDouble(runJs(textBlockW).toString()));
            textBlockFinal.put("h", Double.parseDouble(runJs(textBlockH).toString()));
            element.put("textBlockFinal", textBlockFinal);
            // Without template anchors, four default anchors are used as expressions: top centre,
            // bottom centre, left middle and right middle.
            JSONArray anchors = new JSONArray();
            if (shape.containsKey("anchors")) {
                anchors = shape.getJSONArray("anchors");
            } else {
                JSONObject anchors1 = new JSONObject();
                anchors1.put("x", "w/2");
                anchors1.put("y", "0");
                anchors.add(anchors1);
                JSONObject anchors2 = new JSONObject();
                anchors2.put("x", "w/2");
                anchors2.put("y", "h");
                anchors.add(anchors2);
                JSONObject anchors3 = new JSONObject();
                anchors3.put("x", "0");
                anchors3.put("y", "h/2");
                anchors.add(anchors3);
                JSONObject anchors4 = new JSONObject();
                anchors4.put("x", "w");
                anchors4.put("y", "h/2");
                anchors.add(anchors4);
            }
            element.put("anchors", anchors);
            element.put("resizeable", "1");
            // 将节点加入到方法中
            if (elementNumberMap.containsKey(parentNumber)) {
                String mapId = numberIdMap.get(parentNumber);
                if (object.containsKey(mapId)) {
                    // The linker takes the z-index slot reserved just below this child.
                    JSONObject linker = addLinker(object.getJSONObject(mapId), element, zindex - 1);
                    object.put(linker.getString("id"), linker);
                }
            }
            // Advances past this shape so the next one sits above it.
            zindex = zindex + 1;
            object.put(id, element);
        }
        return object;
    }
    
    /**
     * 增加节点的子的宽度
     * 
     * @param elementNumberMap
     * @param elementPNumberMap
     * @param pNumber
     * @return 宽度
     */
    private int getElementWidth(JSONObject elementNumberMap, JSONObject elementPNumberMap, String pNumber) {
        // Sum of the children's subtree widths, plus the gaps added below.
        int width = 0;
        // Children of the root key "-1" get level 1; any other children get one more than their
        // parent's level. The parent's level was set by an earlier call on the way down.
        int level = 1;
        if (elementNumberMap.containsKey(pNumber)) {
            level = validateJson(elementNumberMap.getJSONObject(pNumber)
                .getInteger("level"))
                + 1;
        }
        // Each child gets its level, its path and then, through recursion, its own width, depth
        // first.
        if (elementPNumberMap.containsKey(pNumber)) {
            JSONArray subElements = elementPNumberMap.getJSONArray(pNumber);
            for (int i = 0; i < subElements.size(); i++) {
                elementNumberMap.getJSONObject(subElements.getJSONObject(i)
                    .getString("number"))
                    .put("level", level);
                // A child's path is its parent's path plus its own 1-based position. For example,
                // the second child of root [1] gets [1, 2], and that child's first child gets [1,
                // 2, 1]. A path therefore always holds as many entries as its level.
                JSONArray path = new JSONArray();
                if (elementNumberMap.containsKey(pNumber)) {
                    path.addAll(elementNumberMap.getJSONObject(pNumber)
                        .getJSONArray("path"));
                }
                path.add(i + 1);
                elementNumberMap.getJSONObject(subElements.getJSONObject(i)
                    .getString("number"))
                    .put("path", path);
                width += getElementWidth(elementNumberMap, elementPNumberMap,
                    subElements.getJSONObject(i)
                        .getString("number"));
            }
            // Children are spaced 50 apart. Two leaf children give 120 + 120 + 50 = 290.
            width = width + (subElements.size() - 1) * 50;
        } else {
            // A row with no children takes a fixed width of 120.
            width = 120;
        }
        // The width is stored on the row itself. For "-1" there is no row, so the total is only
        // returned.
        if (elementNumberMap.containsKey(pNumber)) {
            elementNumberMap.getJSONObject(pNumber)
                .put("width", width);
        }
        return width;
    }
    
    /**
     * 添加节点间关联
     * 
     * @param pElement
     * @param element
     * @return linker
     */
    private JSONObject addLinker(JSONObject pElement, JSONObject element, int zindex) {
        // Builds a broken-line connector from the bottom centre of the parent shape to the top
        // centre of the child, with a solid arrow at the child end.
        JSONObject linker = new JSONObject();
        linker.put("id", "_" + new UtilString(UUIDGener.getUUID()).replace("-", ""));
        linker.put("name", "linker");
        linker.put("text", "");
        linker.put("group", "");
        linker.put("linkerType", "broken");
        JSONObject fromProps = pElement.getJSONObject("props");
        JSONObject toProps = element.getJSONObject("props");
        int fromX = validateJson(fromProps.getInteger("x"));
        int fromY = validateJson(fromProps.getInteger("y"));
        int fromW = validateJson(fromProps.getInteger("w"));
        int fromH = validateJson(fromProps.getInteger("h"));
        int toX = validateJson(toProps.getInteger("x"));
        int toY = validateJson(toProps.getInteger("y"));
        int toW = validateJson(toProps.getInteger("w"));
        JSONObject from = new JSONObject();
        // The start point lies at the middle of the parent's bottom edge, with a fixed angle.
        from.put("x", fromX + fromW / 2);
        from.put("y", fromY + fromH);
        from.put("angle", 4.712389);
        from.put("id", pElement.getString("id"));
        JSONObject to = new JSONObject();
        // The end point lies at the middle of the child's top edge, with a fixed angle.
        to.put("x", toX + toW / 2);
        to.put("y", toY);
        to.put("angle", 1.5707963267948966);
        to.put("id", element.getString("id"));
        // Both bend points sit halfway between the two y values, so the line goes down, across and
        // down. Take a parent at x 160, y 100, w 100, h 50 and a child at x 330, y 200, w 100. The
        // line runs from (210, 150) through (210, 175) and (380, 175) to (380, 200).
        JSONArray points = new JSONArray();
        JSONObject point1 = new JSONObject();
        point1.put("x", validateJson(from.getInteger("x")));
        point1.put("y", (validateJson(from.getInteger("y")) + validateJson(to.getInteger("y"))) / 2);
        points.add(point1);
        JSONObject point2 = new JSONObject();
        point2.put("x", validateJson(to.getInteger("x")));
        point2.put("y", (validateJson(from.getInteger("y")) + validateJson(to.getInteger("y"))) / 2);
        points.add(point2);
        linker.put("points", points);
        linker.put("locked", false);
        JSONArray dataAttributes = new JSONArray();
        JSONObject dataAttribute1 = new JSONObject();
        dataAttribute1.put("name", "AWSProperties");
        dataAttribute1.put("type", "string");
        dataAttribute1.put("value", "");
        dataAttribute1.put("category", "default");
        dataAttribute1.put("id", "AWSPropertiesID");
        linker.put("dataAttributes", dataAttributes);
        linker.put("orderIndex", 0);
        JSONObject props = new JSONObject();
        // The z-index is passed in by the caller, which reserves the slot just below the child
        // shape.
        props.put("zindex", zindex);
        linker.put("props", props);
        JSONObject lineStyle = new JSONObject();
        lineStyle.put("lineWidth", 2);
        lineStyle.put("lineColor", "50,50,50");
        lineStyle.put("lineStyle", "solid");
        lineStyle.put("beginArrowStyle", "none");
        lineStyle.put("endArrowStyle", "solidArrow");
        linker.put("lineStyle", lineStyle);
        JSONObject fontStyle = new JSONObject();
        fontStyle.put("fontFamily", "Arial");
        fontStyle.put("size", 13);
        fontStyle.put("color", "50,50,50");
        fontStyle.put("bold", false);
        fontStyle.put("italic", false);
        fontStyle.put("underline", false);
        fontStyle.put("textAlign", "centers");
        linker.put("fontStyle", fontStyle);
        linker.put("from", from);
        linker.put("to", to);
        return linker;
    }
    
    /**
     * 排序
     */
    private static class Comparator1 implements Comparator<JSONObject> {
        /**
         * Orders rows by level first, then by their path entries in turn, then by sibling index.
         * At level 2, path [1, 2] therefore comes before [2, 1]. Every compared row needs level,
         * path and index, which the indexing pass and getElementWidth write.
         */
        @Override
        public int compare(JSONObject model1, JSONObject model2) {
            Integer level1 = model1.getInteger("level");
            Integer level2 = model2.getInteger("level");
            int result = level1.compareTo(level2);
            if (result == 0) {
                JSONArray path1 = model1.getJSONArray("path");
                JSONArray path2 = model2.getJSONArray("path");
                // Rows of equal level have paths of equal length, since each level adds one path
                // entry, so this loop compares the whole path.
                for (int i = 0; result == 0 && i < path1.size() && i < path2.size(); i++) {
                    result = path1.getInteger(i)
                        .compareTo(path2.getInteger(i));
                }
            }
            // Falls back to the sibling index when level and path give no order.
            if (result == 0) {
                Integer index1 = model1.getInteger("index");
                Integer index2 = model2.getInteger("index");
                result = index1.compareTo(index2);
            }
            return result;
        }
    }
    
    /**
     * Lays out rows supplied by the caller, without the sheet checks. Each row must hold a number,
     * a type and an id; the id becomes the shape id. Vertical placement starts at initY and
     * z-indexes start at the given zindex. Every ninth element moves the drawing down 100 and
     * restarts each level at the left. The method name data.form adds fixed private attributes.
     */
    public JSONObject getMethodElementsJSONArray(JSONArray elements, String methodId, double initX, double initY,
        double zindex) throws Exception {
        JSONObject object = new JSONObject();
        JSONObject elementNumberMap = new JSONObject();
        JSONObject elementPNumberMap = new JSONObject();
        for (int i = 0; i < elements.size(); i++) {// 遍历所有节点
            // Unlike the sheet import, the rows passed in are changed in place: index, level, path
            // and width are added to them.
            JSONObject element = elements.getJSONObject(i);
            // A later row with the same number replaces the earlier one in the map.
            elementNumberMap.put(element.getString("number"), element);
        }
        for (int i = 0; i < elements.size(); i++) {// 遍历所有节点
            JSONObject element = elements.getJSONObject(i);
            JSONArray pNumberArray = new JSONArray();
            String pNumber = element.containsKey("parent number") ? element.getString("parent number") : "-1";
            // A parent number that matches no row, or a missing one, makes the row a root under
            // "-1".
            pNumber = elementNumberMap.containsKey(pNumber) ? pNumber : "-1";
            if (elementPNumberMap.containsKey(pNumber)) {
                pNumberArray = elementPNumberMap.getJSONArray(pNumber);
            }
            // Position among siblings, 1-based, in row order.
            element.put("index", pNumberArray.size() + 1);
            elementNumberMap.put(element.getString("number"), element);
            pNumberArray.add(element);
            elementPNumberMap.put(pNumber, pNumberArray);
        }
        // Writes level, path and width into the caller's row objects.
        getElementWidth(elementNumberMap, elementPNumberMap, "-1");// 计算节点子的宽
        List<JSONObject> list = new ArrayList<JSONObject>();
        Set<String> names = elementNumberMap.keySet();
        for (String name : names) {
            list.add(elementNumberMap.getJSONObject(name));
        }
        Collections.sort(list, new Comparator1());
        // 获取方法文件
        JSONObject methodDefine = CoeDesignerUtil.getMethodDefine(methodId);
        JSONObject methodCategory = methodDefine.getJSONObject("methodCategory");
        JSONObject methodShapes = methodDefine.getJSONObject("methodShapes");
        Map<String, String> numberIdMap = new HashMap<String, String>();
        Map<Integer, Integer> levelWidth = new HashMap<Integer, Integer>();
        int pageEdge = 100;// 页面边距
        JSONArray emptyJSONArray = new JSONArray();
        // At the 9th, 18th and so on element, initY grows by 100 and the per-level extents reset.
        // Elements 1 to 8 are drawn at initY, elements 9 to 17 at initY + 100 starting again from
        // the left, and so on.
        int count = 0;
        for (JSONObject jsonObject : list) {
            count++;
            if (count % 9 == 0) {
                initY += 100;
                levelWidth = new HashMap<Integer, Integer>();
            }
            String number = jsonObject.getString("number");
            String parentNumber = jsonObject.containsKey("parent number") ? jsonObject.getString("parent number") : "";
            if (elementNumberMap.containsKey(parentNumber)) {
                zindex = zindex + 1;
            }
            // Shape ids come from the rows rather than being generated, so numberIdMap maps
            // numbers to the caller's ids.
            String id = jsonObject.getString("id");
            numberIdMap.put(number, id);
            JSONObject excelData = elementNumberMap.getJSONObject(number);
            // The shape object is taken from methodShapes itself. The lineStyle and fillStyle
            // values put below are therefore written into the JSON returned by getMethodDefine.
            JSONObject shape = methodShapes.getJSONObject(excelData.getString("type"));
            JSONObject element = new JSONObject();
            element.put("id", id);
            element.put("name", shape.getString("name"));
            element.put("title", shape.getString("title"));
            // Shape text comes from the row's name, or is empty when the row has none.
            element.put("text", excelData.containsKey("name") ? validateJson(excelData.getString("name")) : "");
            element.put("category", shape.getString("category"));
            element.put("group", "");
            element.put("groupName", "");
            element.put("locked", false);
            element.put("link", "");
            element.put("children", emptyJSONArray);
            element.put("parent", "");
            element.put("orderIndex", 0);
            element.put("resizeDir", new String[] { "tl", "tr", "br", "bl" });
            
            JSONObject attribute = new JSONObject();
            attribute.put("container", false);
            attribute.put("visible", true);
            attribute.put("rotatable", false);
            attribute.put("linkable", true);
            attribute.put("editable", true);
            attribute.put("markerOffset", 5);
            element.put("attribute", attribute);
            JSONArray dataAttributes = JSONArray.parseArray(methodCategory.getString("dataAttributes"));
            JSONObject AWSProperties = new JSONObject();
            AWSProperties.put("name", "AWSProperties");
            AWSProperties.put("type", "string");
            AWSProperties.put("value", "");
            AWSProperties.put("category", "default");
            AWSProperties.put("id", "_" + new UtilString(UUIDGener.getUUID()).replace("-", ""));
            AWSProperties.put("linksArray", emptyJSONArray);
            AWSProperties.put("attributesContent", "");
            AWSProperties.put("attributesJsonArray", emptyJSONArray);
            AWSProperties.put("privateAttribute", emptyJSONArray);
            AWSProperties.put("privateAttributeContent", emptyJSONArray);
            // For the method id data.form, the two private attribute keys hold fixed strings
            // instead of empty arrays.
            if ("data.form".equals(methodId)) {
                AWSProperties.put("privateAttribute", "{'type':'类型'}");
                AWSProperties.put("privateAttributeContent", "电子表单");
            }
            AWSProperties.put("privateShapesName", emptyJSONArray);
            AWSProperties.put("shapeGroupId", "");
            AWSProperties.put("isCopy", "");
            AWSProperties.put("shapeDesc", "");
            AWSProperties.put("upFilesArray", emptyJSONArray);
            AWSProperties.put("relevanceShapes", emptyJSONArray);
            
            for (int index = 0; index < dataAttributes.size(); index++) {
                String attributeId = "_" + new UtilString(UUIDGener.getUUID()).replace("-", "");
                dataAttributes.getJSONObject(index)
                    .put("id", attributeId);
            }
            dataAttributes.add(AWSProperties);
            element.put("dataAttributes", dataAttributes);
            //计算坐标
            int width = validateJson(excelData.getInteger("width"));
            int level = validateJson(excelData.getInteger("level"));
            int x = 0;
            int y = 0;
            int w = validateJson(shape.getJSONObject("props")
                .getInteger("w"));
            int h = validateJson(shape.getJSONObject("props")
                .getInteger("h"));
            int currentWidth = 50;
            if (levelWidth.containsKey(level)) {
                currentWidth = levelWidth.get(level) + 50;
            }
            x = currentWidth + width / 2 - w / 2 + pageEdge;
            // initY is truncated to an int and added after the level spacing and the page margin.
            y = (level - 1) * (h + 50) + pageEdge + (int) initY;
            if (y < 0) {
                y = 100;
            }
            levelWidth.put(level, currentWidth + width);
            JSONObject props = new JSONObject();
            props.put("w", w);
            props.put("h", h);
            props.put("x", x);
            props.put("y", y);
            props.put("zindex", zindex);
            props.put("angle", 0);
            element.put("props", props);
            JSONObject shapeStyle = new JSONObject();
            shapeStyle.put("alpha", 1);
            element.put("shapeStyle", shapeStyle);
            // A shape without a line style, or with an empty one, gets a solid grey line of width
            // 2.
            JSONObject lineStyle = shape.getJSONObject("lineStyle");
            if (lineStyle != null && !lineStyle.isEmpty()) {
                lineStyle.put("lineStyle", "solid");
                element.put("lineStyle", lineStyle);
            } else {
                lineStyle = new JSONObject();
                lineStyle.put("lineWidth", 2);
                lineStyle.put("lineColor", "50,50,50");
                lineStyle.put("lineStyle", "solid");
                element.put("lineStyle", lineStyle);
            }
            
            // A shape without a fill style, or with an empty one, gets a solid white fill;
            // otherwise its angle expression is evaluated as in the sheet import.
            JSONObject fillStyle = shape.getJSONObject("fillStyle");
            if (fillStyle != null && !fillStyle.isEmpty()) {
                fillStyle.put("angle", Double.parseDouble(runJs(fillStyle.getString("angle"))));
                if (!fillStyle.containsKey("color")) {
                    fillStyle.put("color", "255,255,255");
                }
                element.put("fillStyle", fillStyle);
            } else {
                fillStyle = new JSONObject();
                fillStyle.put("type", "solid");
                fillStyle.put("color", "255,255,255");
                element.put("fillStyle", fillStyle);
            }
            JSONObject fontStyle = new JSONObject();
            fontStyle.put("fontFamily", "Arial");
            fontStyle.put("size", 13);
            fontStyle.put("color", "50,50,50");
            fontStyle.put("bold", false);
            fontStyle.put("italic", false);
            fontStyle.put("underline", false);
            fontStyle.put("textAlign", "center");
            fontStyle.put("vAlign", "middle");
            fontStyle.put("orientation", "vertical");
            element.put("fontStyle", fontStyle);
            
            // The path is parsed from its string form, so the rectangle expansion below changes
            // only this copy.
            JSONArray path = JSONArray.parseArray(shape.getString("path"));
            JSONArray newPath = new JSONArray();
            for (int j = 0; j < path.size(); j++) {
                JSONObject actions = path.getJSONObject(j);
                if (actions.containsKey("actions")) {
                    if (actions.get("actions")
                        .toString()
                        .contains("ref")) {
                        String ref = actions.getJSONObject("actions")
                            .getString("ref");
                        if (ref.equals("rectangle")) {
                            JSONArray newActions = new JSONArray();
                            newActions.add(JSONObject.parseObject("{\"action\": \"move\", \"x\": \"0\", \"y\": \"0\"}"));
                            newActions.add(JSONObject.parseObject("{\"action\": \"line\", \"x\": \"w\", \"y\": \"0\"}"));
                            newActions.add(JSONObject.parseObject("{\"action\": \"line\", \"x\": \"w\", \"y\": \"h\"}"));
                            newActions.add(JSONObject.parseObject("{\"action\": \"line\", \"x\": \"0\", \"y\": \"h\"}"));
                            newActions.add(JSONObject.parseObject("{\"action\": \"close\"}"));
                            actions.put("actions", newActions);
                        }
                    }
                }
                newPath.add(actions);
            }
            element.put("path", newPath);
            
            // Text block bounds are evaluated the same way as in the sheet import.
            JSONObject textBlock = JSONObject.parseObject(shape.getString("textBlock"));
            element.put("textBlock", textBlock);
            JSONObject textBlockFinal = new JSONObject();
            String textBlockX = textBlock.getString("x")
                .replace("w", w + "")
                .replace("h", h + "");
            String textBlockY = textBlock.getString("y")
                .replace("w", w + "")
                .replace("h", h + "");
            String textBlockW = textBlock.getString("w")
                .replace("w", w + "")
                .replace("h", h + "");
            String textBlockH = textBlock.getString("h")
                .replace("w", w + "")
                .replace("h", h + "");
            if (textBlockX.equals("0")) {
                textBlockX = "0.0";
            }
            if (textBlockY.equals("0")) {
                textBlockY = "0.0";
            }
            if (textBlockW.equals("0")) {
                textBlockW = "0.0";
            }
            if (textBlockH.equals("0")) {
                textBlockH = "0.0";
            }
            textBlockFinal.put("x", Double.parseDouble(runJs(textBlockX).toString()));
            textBlockFinal.put("y", Double.parseDouble(runJs(textBlockY).toString()));
            textBlockFinal.put("w", Double.parseDouble(runJs(textBlockW).toString()));
            textBlockFinal.put("h", Double.parseDouble(runJs(textBlockH).toString()));
            element.put("textBlockFinal", textBlockFinal);
            JSONArray anchors = new JSONArray();
            if (shape.containsKey("anchors")) {
                // Template anchors are parsed from their string form, so each shape gets its own
                // copy.
                anchors = JSONArray.parseArray(shape.getString("anchors"));
            } else {
                JSONObject anchors1 = new JSONObject();
                anchors1.put("x", "w/2");
                anchors1.put("y", "0");
                anchors.add(anchors1);
                JSONObject anchors2 = new JSONObject();
                anchors2.put("x", "w/2");
                anchors2.put("y", "h");
                anchors.add(anchors2);
                JSONObject anchors3 = new JSONObject();
                anchors3.put("x", "0");
                anchors3.put("y", "h/2");
                anchors.add(anchors3);
                JSONObject anchors4 = new JSONObject();
                anchors4.put("x", "w");
                anchors4.put("y", "h/2");
                anchors.add(anchors4);
            }
            element.put("anchors", anchors);
            element.put("resizeable", "1");
            // 将节点加入到方法中
            if (elementNumberMap.containsKey(parentNumber)) {
                String mapId = numberIdMap.get(parentNumber);
                if (object.containsKey(mapId)) {
                    // The double z-index is truncated to an int for the linker, which takes the
                    // slot just below this child.
                    JSONObject linker = addLinker(object.getJSONObject(mapId), element, (int) zindex - 1);
                    object.put(linker.getString("id"), linker);
                }
            }
            // The shape's z-index is stored as the running double value.
            zindex = zindex + 1;
            object.put(id, element);
        }
        return object;
    }
    
    /**
     * Maps a missing string to an empty one so shape text is never null.
     */
    private String validateJson(String name) {
        return name == null ? "" : name;
    }
    
    /**
     * Maps a missing integer to 0. A row or shape lacking width, level, x, y, w or h is therefore
     * treated as size or position 0.
     */
    private int validateJson(Integer index) {
        return index == null ? 0 : index;
    }
    
    /**
     * 执行js计算
     * 
     * @param val
     * @return jsVal
     */
    private String runJs(String val) {
        // Evaluates the expression in a fresh Rhino context and returns the result in JavaScript
        // string form. For example, "100/2" returns "50". Evaluation errors propagate to the
        // caller.
        String jsVal = "";
        try {
            // Each call enters its own context on the current thread, with a new scope holding the
            // standard objects.
            Context cx = Context.enter();
            Scriptable scope = cx.initStandardObjects();
            // The source name is null and the line number is 1; only the result is used.
            Object result = cx.evaluateString(scope, val, null, 1, null);
            jsVal = Context.toString(result);
        } finally {
            // Leaves the context in finally so every enter on this thread is matched by an exit,
            // even when evaluation throws.
            Context.exit();
        }
        return jsVal;
    }
    
}
