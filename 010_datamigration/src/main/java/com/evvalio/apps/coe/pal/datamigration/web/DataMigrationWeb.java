/*
 * Serves the data-migration module's web actions. It renders the module home page, imports process
 * attributes from a batch of Word files, and builds application-system shapes into a diagram from
 * an Excel sheet. It also stores and reads rich text per shape and rebuilds a diagram from a
 * process's uploaded document, while ARIS XML and position imports go to their own web classes.
 * The Word import returns at once with a log id and keeps working on a background thread, which
 * runs analysisWord per file and reports progress through LogRealTimeCountCache under that id. The
 * Excel path lays out new shapes with getMethodElementsJSONArray, then enlarges the page with
 * setDiagramHeightWidth before storing the definition.
 */
package com.evvalio.apps.coe.pal.datamigration.web;

import com.evvalio.apps.coe.pal.datamigration.aris.web.ArisXmlImportWeb;
import com.evvalio.apps.coe.pal.datamigration.constant.Constant;
import com.evvalio.apps.coe.pal.datamigration.model.po.AwsOrgInfo;
import com.evvalio.apps.coe.pal.datamigration.model.po.WordField;
import com.evvalio.apps.coe.pal.datamigration.position.web.PositionExcelImportWeb;
import com.evvalio.apps.coe.pal.datamigration.util.ExcelUtil;
import com.evvalio.apps.coe.pal.datamigration.util.ProcessUtil;
import com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil;
import com.evvalio.apps.coe.pal.datamigration.util.WordLogUtil;
import com.evvalio.apps.coe.pal.datamigration.util.WordUtil;
import com.evvalio.apps.coe.pal.datamigration.util.readword.CreateMaps;
import com.evvalio.apps.coe.pal.datamigration.util.readword.ReadWordUtil;
import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeRepositoryImportUtil;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Cache.LogRealTimeCountCache;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Model.LogRealTimeCountModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class DataMigrationWeb extends ActionWeb {

    /**
     * Context of the current caller. It is set by the UserContext constructor and by each mainPage
     * call, and read by the Word import's log helper and by the delegating imports.
     */
    UserContext _uc;

    /**
     * Leaves _uc unset; the Word import thread creates such an instance only to call analysisWord,
     * which does not read _uc.
     */
    public DataMigrationWeb() {

    }

    public DataMigrationWeb(UserContext uc) {
        super(uc);
        this._uc = uc;
    }

    /**
     * Keeps the caller's context before rendering so that later actions on this instance log and
     * build file contexts for the same user.
     */
    public String mainPage(UserContext context, String wsId) {
        this._uc = context;
        return getHomePage(context, wsId);
    }

    /**
     * Renders the same home page as the two-argument form; teamId does not change the output.
     */
    public String mainPage(UserContext context, String wsId, String teamId) {
        this._uc = context;
        return getHomePage(context, wsId);
    }

    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * 获取应用系统主页面
     */
    private String getHomePage(UserContext context, String wsId) {
        // Macros handed to main.htm: the session id and workspace id the page sends back with its
        // later requests.
        Map<String, Object> macroLibraries = new HashMap<>();
        macroLibraries.put("sessionId", context.getSessionId());
        macroLibraries.put("wsId", wsId);
        // settingParam is the JSON form of the map as it stands at this point, so it holds only
        // sessionId and wsId; anything added to the map afterwards would not appear inside it.
        macroLibraries.put("settingParam", JSON.toJSON(macroLibraries));
        // 记录访问日志
        if (SDK.getAppAPI()
                .getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG",
                        false)) {
            // The access audit entry is written only when the PAL app property IS_RECORD_OP_LOG is
            // true; a missing property counts as false, so nothing is logged by default.
            CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "access",
                    "访问" + SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.datamigration").getName()
                            + "应用模块");
        }
        // The page is merged from the module's template folder, so template and macros must agree
        // on the key names set above.
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.datamigration", "main.htm", macroLibraries);
    }

    /**
     * 流程属性 word 导入
     *
     * @param fileValue  fileValue
     * @param wsId       wsId
     * @param groupValue groupValue
     * @return
     */
    public String processAttributeImport(String wsId, String groupValue, String fileValue) {
        // Ok response that collects the log id and progress counters returned to the client.
        ResponseObject ro = ResponseObject.newOkResponse();

        // 获取导入文件
        DCContext fileDcContext = getFileDcContext(groupValue, fileValue);
        // The file context comes from the "migration" DC profile; when that profile is not
        // registered the lookup gives null and the import stops before any log is created.
        if (null == fileDcContext) {
            return ResponseObject.newErrResponse("文件参数异常").toString();
        }

        // The context path is treated as a directory holding every uploaded Word file of this
        // batch, and each file in it is imported in listing order.
        File dirFile = new File(fileDcContext.getPath());

        File[] fileArr = dirFile.listFiles();
        // Builds a short display name for the log record from at most the first three file names.
        String fileName = "";
        for (int i = 0; i < fileArr.length; i++) {
            File file = fileArr[i];
            // 文件名过长截取处理
            fileName = (fileName + "," + file.getName()).length() >= 90 ? fileName
                    : StringUtils.isEmpty(fileName) ? fileName + file.getName() : fileName + "," + file.getName();
            // Trace with a.docx, b.docx, c.docx, d.docx: index 0 gives "a.docx", index 1 gives
            // "a.docx,b.docx", index 2 gives "a.docx,b.docx,c.docx", then the suffix 等 is added
            // and the loop stops. A name is skipped, not cut, when adding it with a comma would
            // reach 90 characters; the comma is counted even for the first name.
            if (i >= 2) {
                fileName = fileName + "等";
                break;
            }
        }
        // One start time is shared by the log record, each file's begin line and the total elapsed
        // time computed at the end.
        Timestamp startTime = new Timestamp(System.currentTimeMillis());

        // 创建日志更新文件
        WordLogUtil wordLogUtil = new WordLogUtil(_uc);
        // The log record is created before the workspace check, so even a rejected import leaves a
        // log entry that carries its error.
        wordLogUtil.createLogModel(wordLogUtil.getLogId(), wsId, fileName, fileDcContext.getPath(), startTime);
        // Seeds each of the four log files with a header line naming its content; the next two
        // lines add the operator and the start time.
        wordLogUtil.appendInfoLog("注：该日志文件存储简要日志信息");
        wordLogUtil.appendFullLog("注：该日志文件存储详细日志信息");
        wordLogUtil.appendErrorLog("注：该日志文件记录错误日志信息");
        wordLogUtil.appendWarnLog("注：该日志文件记录警告日志信息");
        wordLogUtil.appendAllLog("\n[信息]操作人：" + _uc.getUserName() + "<" + _uc.getUID() + ">");
        wordLogUtil.appendAllLog("[信息]操作时间：" + UtilDate.datetimeFormat(startTime));

        // 判断资产库是否还存在，且可用
        boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(wsId);
        // A missing or disabled workspace marks the log as failed and returns an error; no thread
        // is started and no progress record is cached.
        if (!isActive) {
            String msg = "[错误]资产库不存在或已停用，导入停止";
            wordLogUtil.updateErrLog(msg, msg);
            return ResponseObject.newErrResponse("资产库不存在或已停用").toString();
        }

        // 初始化实时导入进度
        LogRealTimeCountModel countModel = new LogRealTimeCountModel();
        // The progress record is cached under the log id with the total file count, so a client
        // polling with the returned logId can show progress; the thread updates it per file and
        // removes it when the batch ends.
        countModel.setTotalCount(fileArr.length);
        countModel.setSuccessCount(0);
        countModel.setImportingCount(0);
        LogRealTimeCountCache.getCache().put(wordLogUtil.getLogId(), countModel, true);

        // Files are imported one after another on a separate thread so the request returns at
        // once; the response only carries the counters as they are at return time.
        new Thread(() -> {
            int success = 0;
            int error = 0;
            int index = 0;
            for (File file : fileArr) {
                // The cached record is fetched again on each pass so progress written here is the
                // one clients read.
                LogRealTimeCountModel logRealTimeCountModel = LogRealTimeCountCache.getCache()
                        .get(wordLogUtil.getLogId());
                // importingCount takes the index before it is incremented, so it shows how many
                // files were already started: 0 while the first file runs, 1 during the second,
                // while the log line below numbers them from 1.
                logRealTimeCountModel.setImportingCount(index++);

                wordLogUtil.appendAllLog("\n************[执行进度]当前执行第[" + index + "]条，共["
                        + fileArr.length + "]条************");
                wordLogUtil.appendAllLog("\n[信息]流程属性Word文件：" + file.getName());
                wordLogUtil.appendAllLog("[信息]流程属性Word文件路径：" + file.getPath());
                // The begin line prints the batch start time, not the moment this particular file
                // begins.
                wordLogUtil.appendAllLog("-----------流程属性Word文件 Begin " + UtilDate.datetimeFormat(startTime));
                ResponseObject res;
                try {
                    // A runtime exception from one file becomes an error response, so the
                    // remaining files are still processed; parse failures are already turned into
                    // error responses inside analysisWord.
                    res = new DataMigrationWeb().analysisWord(wsId, file.getPath(), wordLogUtil);
                } catch (RuntimeException e) {
                    res = ResponseObject.newErrResponse("word 文件导入异常: " + e.getMessage());
                }
                // A failed file is counted and logged but never stops the batch.
                if (res.isErr()) {
                    error++;
                    wordLogUtil.appendAllAndErrorLog(
                            "[错误]word文件--" + file.getName() + " 解析异常:" + res.getMsg()
                                    + " ,中断解析\n");
                }
                if (res.isOk()) {
                    success++;
                    wordLogUtil
                            .appendAllAndInfoLog("[完成]word文件--" + file.getName() + " :" + res.getMsg() + "\n");
                }
            }

            // 更新导入结果
            Timestamp endTime = new Timestamp(System.currentTimeMillis());
            // The batch gets the success status when at least one file succeeded: 5 files with 1
            // success and 4 failures are stored as success with those counts in the message. Only
            // a batch with no success at all is stored as an error.
            if (success > 0) {
                String resultMsg = "批量导入成功：总耗时" + wordLogUtil.takeTime(startTime.getTime(), endTime.getTime())
                        + "，总计文档[" + fileArr.length + "]条，导入成功[" + success + "]条，导入失败[" + error
                        + "]条";
                wordLogUtil.updateLog(new Timestamp(System.currentTimeMillis()), Constant.LOG_RESULT_StATUS_SUCCESS, resultMsg);
                wordLogUtil.appendAllAndInfoLog(resultMsg);
            } else {
                String resultMsg = "批量导入失败：总耗时" + wordLogUtil.takeTime(startTime.getTime(), endTime.getTime())
                        + "，总计文档[" + fileArr.length + "]条，导入成功[" + success + "]条，导入失败[" + error
                        + "]条";
                // Reached when every file failed, or when the directory held no files, in which
                // case both counts are 0.
                wordLogUtil.updateLog(new Timestamp(System.currentTimeMillis()), Constant.LOG_RESULT_StATUS_ERROR, resultMsg);
                wordLogUtil.appendAllAndInfoLog(resultMsg);
            }

            // 清除缓存
            LogRealTimeCountCache.getCache().remove(wordLogUtil.getLogId());
        }).start();

        // logId and path let the client follow the log; resultStatus and importingCount are read
        // here, before the thread has necessarily finished.
        ro.put("logId", wordLogUtil.getLogId());
        ro.put("path", wordLogUtil.getLogPath());
        ro.put("resultStatus", wordLogUtil.getLogResultStatus());
        ro.put("totalCount", fileArr.length);
        ro.put("importingCount", countModel.getImportingCount());

        return ro.toString();
    }

    /**
     * 应用系统属性导入
     * 
     * @param wsId
     * @param groupValue
     * @param fileValue
     * @param fileName
     * @return
     */
    public String ITAttributeImport(String wsId, String groupValue, String fileValue, String fileName) {
        // Ok response returned after the diagram has been stored.
        ResponseObject ro = ResponseObject.newOkResponse();

        // 获取导入文件
        DCContext fileDcContext = getFileDcContext(groupValue, fileValue, fileName);
        // Same null rule as the Word import: no "migration" profile means no file and an immediate
        // error.
        if (null == fileDcContext) {
            return ResponseObject.newErrResponse("文件参数异常").toString();
        }

        // 解析导入文件
        ExcelUtil excelUtil = new ExcelUtil();
        // analysisExcel fills the title map and the data rows read further down; a false result
        // stops the import before the diagram is touched.
        boolean analysisFlag = excelUtil.analysisExcel(fileDcContext.getFilePath());
        if (!analysisFlag) {
            return ResponseObject.newErrResponse("文件解析异常").toString();
        }

        // 获取匹配流程元模型
        String repositoryName = fileName.substring(0, fileName.indexOf(".xlsx"));
        // fileName must contain ".xlsx"; the part before its first occurrence must equal the name
        // of an in-use repository of the workspace, so "Orders.xlsx" is matched to the repository
        // named "Orders".
        PALRepositoryModel importModel = getRepositoryByName(wsId, repositoryName);
        if (null == importModel) {
            return ResponseObject.newErrResponse("匹配pal文件异常，找不到同名文件").toString();
        }

        // 获取流程图
        BaseModel baseModel = CoeDesignerAPIManager.getInstance().getDefinition(importModel.getId(), 0);
        // Without a stored definition a new model is created for version 0, with history creation
        // turned off for this first save.
        if (baseModel == null) {
            baseModel = CoeDesignerUtil.createModel(importModel.getId(), 0);
            baseModel.setCreateHistory(false);
        }
        // The update time uses the server's default time zone in the yyyy-MM-dd HH:mm:ss pattern.
        baseModel.setUpdateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        String define = baseModel.getDefinition();
        JSONObject definition = JSONObject.parseObject(define);
        definition.getJSONObject("elements");

        // 读取表格数据
        Map<String, Integer> titleMap = excelUtil.getTitleMap();
        List<List<String>> dataList = excelUtil.getDataList();

        // 构建IT模板
        JSONArray shapes = new JSONArray();
        // 表格映射
        for (List<String> excelData : dataList) {
            // The 类型 column selects rows: only rows typed 应用系统 become shapes, and only when the
            // sheet has a 名称 column whose index is 0 or higher.
            String itType = excelData.get(titleMap.get("类型"));
            Integer nameIndex = -1;
            if ("应用系统".equals(itType) && ((nameIndex = titleMap.get("名称")) >= 0)) {
                // 获取模版数据
                String shapeName = excelData.get(nameIndex);
                // 根据模版构建图形
                JSONObject shape = ShapeUtil.getProcessShapeDefinitionByName(importModel.getMethodId(),
                        "appSystem");
                // Each selected row starts from the method's appSystem shape template and gets a
                // fresh id and the row's name as its text.
                shape.put("id", UUIDGener.getUUID());
                shape.put("text", shapeName);
                // 流程属性
                List<PALMethodAttributeModel> attributeModels = CoeDesignerShapeAPIManager.getInstance()
                        .getAllValidShapeAttributeModels(wsId, importModel.getMethodId());
                // Every valid shape attribute of the method whose title matches a sheet column
                // becomes an entry carrying the method's attribute metadata plus the cell value;
                // attributes without a matching column are skipped.
                for (PALMethodAttributeModel attributeModel : attributeModels) {
                    // 获取流程属性名对应的数据列
                    Integer propertyIndex = titleMap.get(attributeModel.getTitle());
                    if (propertyIndex == null) {
                        continue;
                    }
                    // 获取属性值
                    String excelValue = excelData.get(propertyIndex);
                    // 组装流程属性值
                    JSONObject arributeObj = new JSONObject();
                    arributeObj.put("key", attributeModel.getKey());
                    arributeObj.put("isRequired", attributeModel.getIsRequired());
                    arributeObj.put("ref", attributeModel.getRef());
                    arributeObj.put("readonly", attributeModel.getReadonly());
                    arributeObj.put("scope", attributeModel.getScope());
                    arributeObj.put("name", attributeModel.getTitle());
                    arributeObj.put("id", attributeModel.getKey());
                    arributeObj.put("type", attributeModel.getType());
                    arributeObj.put("groupPath", attributeModel.getGroupPath());
                    arributeObj.put("desc", attributeModel.getDesc());
                    arributeObj.put("value", excelValue);
                    JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
                    // When the template has no attribute groups the entry is dropped for this
                    // shape and the next attribute is tried.
                    if (dataAttributes.isEmpty() || dataAttributes.size() <= 0) {
                        continue;
                    }
                    // 追加到第一个包含属性列表的分组
                    for (Object attribute : dataAttributes) {
                        // The entry goes into the first group holding attributesJsonArray; groups
                        // without that key are passed over, and if none has it the entry is not
                        // added anywhere.
                        JSONObject obj = (JSONObject) attribute;
                        if (obj.containsKey("attributesJsonArray")) {
                            obj.getJSONArray("attributesJsonArray").add(arributeObj);
                            break;
                        }
                    }
                }
                // 添加新的图形
                shapes.add(shape);
            }
        }
        // 更新模版位置
        JSONArray newShapes = getMethodElementsJSONArray(shapes, 6);
        // 遍历更新全局图形
        JSONObject newElements = new JSONObject();
        // The elements map is rebuilt, keyed by shape id, from the laid-out shapes, with six
        // shapes per row.
        for (int i = 0; i < newShapes.size(); i++) {
            JSONObject shapeObj = newShapes.getJSONObject(i);
            newElements.put(shapeObj.getString("id"), shapeObj);
        }
        // Replacing elements drops every shape the stored definition held before; afterwards the
        // diagram contains only the shapes built from this sheet.
        definition.put("elements", newElements);
        // 更新定义画布大小
        setDiagramHeightWidth(definition, newElements);
        // 保存流程图
        baseModel.setDefinition(definition.toString());
        // Stores the updated model; the response is a plain ok without counts or shape details.
        CoeDesignerAPIManager.getInstance().storeDefinition(baseModel);
        return ro.toString();
    }

    /**
     * 设置流程绘画的高度和宽度
     * 
     * @param definition
     * @param elements
     */
    private void setDiagramHeightWidth(JSONObject definition, JSONObject elements) {
        // The page only grows: width and height become the larger of the current size and the
        // furthest shape position plus 150. With a furthest shape at x 1630 and y 395 on a 1200 by
        // 800 page, the result is 1780 wide and 800 high.
        JSONObject maxHW = getMaxPositionXY(elements);
        int maxX = maxHW.getInteger("maxX") + 150;// 加上坐标
        int maxH = maxHW.getInteger("maxY") + 150;// 加上坐标
        JSONObject page = definition.getJSONObject("page");
        int pageW = page.getInteger("width");
        int pageH = page.getInteger("height");
        page.put("width", (pageW > maxX ? pageW : maxX));
        page.put("height", (pageH > maxH ? pageH : maxH));
        definition.put("page", page);
    }

    /**
     * 获取流程中的最大X和Y
     * 
     * @param elements
     * @return
     */
    private JSONObject getMaxPositionXY(JSONObject elements) {
        // Starts far below any real coordinate so the first shape sets both maxima; with no
        // non-linker shapes the result stays at that value, which leaves the page size unchanged
        // in setDiagramHeightWidth.
        int maxX = -99999, maxY = -99999;// 初始定义最大值
        for (Iterator<String> it = elements.keySet().iterator(); it.hasNext();) {
            String key = it.next();
            JSONObject shape = elements.getJSONObject(key);
            String shapeName = shape.getString("name");
            // Linkers are skipped; only the top-left x and y of other shapes are compared, and
            // their width and height are not added.
            if (!"linker".equals(shapeName)) {// 排除线
                JSONObject props = shape.getJSONObject("props");
                int x = props.getInteger("x");
                int y = props.getInteger("y");
                maxX = maxX < x ? x : maxX;// 赋值宽度
                maxY = maxY < y ? y : maxY;// 赋值高度
            }
        }
        JSONObject result = new JSONObject();
        result.put("maxX", maxX);
        result.put("maxY", maxY);
        return result;
    }

    /**
     * 获取流程的图形到固定位置
     * 
     * @param elements
     *            流程图形数组
     * @param shapeRowCount
     *            一行显示几个图形
     * @return
     */
    private JSONArray getMethodElementsJSONArray(JSONArray elements, int shapeRowCount) {

        JSONArray result = new JSONArray();

        // zindex gives shapes increasing stacking order 1, 2, 3 in array order.
        int zindex = 0;
        int initX = 0;
        int initY = 0;
        int pageEdge = 100;// 画布边距
        int count = 0;// 计算图形的位置，一行超过指定个数就自动换行
        // Both axes start at the 100-pixel page edge.
        initX += pageEdge;
        initY += pageEdge;
        // 遍历全局图形，按行依次排列
        for (int i = 0; i < elements.size(); i++) {
            JSONObject shape = elements.getJSONObject(i);
            // 一行显示的计算
            count++;
            // count reaches shapeRowCount + 1 on the shape that no longer fits the row; that shape
            // becomes the first of a new row 130 pixels lower, starting again at the edge. With
            // shapeRowCount 6, shapes 1 to 6 form the first row and shape 7 opens the second.
            if (count % (shapeRowCount + 1) == 0) {// 一行显示几个图形
                count = 1;// 归1
                initY += 130;
                initX = 0;
                initX += pageEdge;// 画布边距
            }
            zindex++;
            // 重新生成属性分组ID
            if (shape.containsKey("dataAttributes")) {
                // The attribute groups are reparsed from their JSON text, giving a separate array
                // whose groups each receive a new object id, so shapes built from the same
                // template do not share group ids.
                JSONArray dataAttributes = JSONArray.parseArray(shape.getString("dataAttributes"));
                for (int index = 0; index < dataAttributes.size(); index++) {
                    dataAttributes.getJSONObject(index).put("id", UUIDGener.getObjectId());
                }
                shape.put("dataAttributes", dataAttributes);
            }
            // 以下的都是根据算出来的位置X，Y重新覆盖更新
            // 每个图形占用 240x200 的区域并居中显示
            int totalWidth = 240;
            int totalHeight = 200;

            int x = 0;
            int y = 0;
            // A missing width or height counts as 0 through validateJson.
            int w = validateJson(shape.getJSONObject("props").getInteger("w"));
            int h = validateJson(shape.getJSONObject("props").getInteger("h"));

            // Each shape is centred in a 240 by 200 cell. At initX 100 and initY 100 with w 100
            // and h 70: left blank 70, x 170, next initX 340; top blank 65, y 165. Odd differences
            // lose a pixel to integer division, and a shape wider than 240 gets a negative margin.
            int leftBlankWidth = (totalWidth - w) / 2;
            int topBlankHeight = (totalHeight - h) / 2;

            x = initX + leftBlankWidth;
            // initX moves to the end of this shape's cell, so the next shape in the row starts
            // where this cell ends.
            initX = x + w + leftBlankWidth;
            y = initY + topBlankHeight;

            // Only x, y and zindex are overwritten; other props of the template are kept as they
            // are.
            JSONObject props = shape.getJSONObject("props");
            props.put("x", x);
            props.put("y", y);
            props.put("zindex", zindex);// 重新赋值
            shape.put("props", props);
            result.add(shape);
        }
        return result;
    }

    /**
     * Turns a missing integer into 0 so the layout arithmetic never unboxes a null.
     */
    private int validateJson(Integer index) {
        return index == null ? 0 : index.intValue();
    }

    /**
     * aris-word 导入
     *
     * @param wsId     wsId
     * @param filePath filePath
     * @param logUtil  日志工具
     * @return
     */
    private ResponseObject analysisWord(String wsId, String filePath, WordLogUtil logUtil) {
        // 解析word
        WordUtil wordUtil = new WordUtil();
        // Parse failures, checked or runtime, end this file's import with an error response before
        // any property is changed.
        try {
            wordUtil.analysisWordTable(filePath);
        } catch (IOException e) {
            return ResponseObject.newErrResponse("word 文件解析异常: " + e.getMessage());
        } catch (RuntimeException e) {
            return ResponseObject.newErrResponse("word 文件解析异常: " + e.getMessage());
        }

        // 获取匹配流程元模型
        String repositoryName = wordUtil.getFileName();
        // The name read from the document is matched against the workspace's ARIS names, not
        // against repository names.
        PALRepositoryModel importModel = getRepositoryByArisName(wsId, repositoryName);
        if (null == importModel) {
            return ResponseObject.newErrResponse("匹配pal文件异常，找不到同名ARIS流程文件");
        }

        // 获取解析字段
        Map<String, WordField<Object>> fileFieldMap = wordUtil.getFileFieldMap();

        // -------------------流程属性。映射
        PALRepositoryPropertyDao propDao = new PALRepositoryPropertyDao();
        DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();

        // 获取现有属性
        List<PALRepositoryPropertyModel> importPropertyList = propDao.getPropertysByPlid(importModel.getId(),
                "");
        // A repository with no stored properties is reported as an error, since the import only
        // writes into existing property rows.
        if (importPropertyList.isEmpty()) {
            return ResponseObject.newErrResponse("流程文件属性配置异常，没有获取到文件属性");
        }

        // For each stored property: find its title, find the Word field with that title, resolve
        // the attribute definition, then write the value according to the attribute type.
        for (PALRepositoryPropertyModel importProperty : importPropertyList) {
            // 属性匹配 获取word与pal流程属性名称
            String title = getAttributeTitle(importModel.getWsId(), importModel.getMethodId(),
                    importProperty.getPropertyId());
            // 文件属性名称映射
            WordField<Object> wordField = fileFieldMap.get(title);

            // 兼容旧版属性名匹配使用
            if (null == wordField && wordUtil.getIsOldVersion()) {
                // When the title has no field and the document uses the older layout, the old
                // mapping turns the current title into the field name used in older documents; map
                // keys are unique, so at most one entry matches.
                Map<String, String> oldWordMapping = wordUtil.getOldWordMapping();
                Iterator<String> it = oldWordMapping.keySet().iterator();
                while (it.hasNext()) {
                    String mappingKey = it.next();
                    if (mappingKey.equals(title)) {
                        String mappedTitle = oldWordMapping.get(mappingKey);
                        wordField = fileFieldMap.get(mappedTitle);
                    }
                }
            }
            // Properties without a Word counterpart keep their stored value untouched.
            if (null == wordField) {
                continue;
            }
            // 获取word属性
            logUtil.appendAllAndInfoLog("[说明] 获取Word解析数据成功：[" + importProperty.getPropertyName() + "]");
            // 获取属性
            PALRepositoryAttributeModel repositoryAttrModel = PALRepositoryAttributeCache
                    .getAttributeByMethodIdAndAttrId(wsId, importModel.getMethodId(),
                            importProperty.getPropertyId());
            // A property whose attribute definition is not in the cache is logged as an error and
            // skipped; the file as a whole can still end as imported.
            if (null == repositoryAttrModel) {
                logUtil.appendAllAndErrorLog(
                        "[错误] 获取建模属性失败：[" + importProperty.getPropertyName() + "]");
                continue;
            }
            // 解析属性赋值
            // 表格
            if ("table".equals(repositoryAttrModel.getType())) {
                // Table fields hold a list of rows, each a list of cell texts.
                logUtil.appendAllAndInfoLog(
                        "[说明] 文件属性[" + importProperty.getPropertyName() + "]类型为：表格");
                JSONObject object = new JSONObject();
                object.put("name", importProperty.getPropertyName());
                JSONArray array = new JSONArray();
                @SuppressWarnings("unchecked")
                List<List<String>> tableFields = (List<List<String>>) wordField.getData();
                // An empty table only logs a warning; an empty table value is still saved further
                // down.
                if (!tableFields.isEmpty()) {
                    for (List<String> value : tableFields) {
                        // Only rows with at least two cells are kept, cell 0 as name and cell 1 as
                        // desc with a fresh id; further cells are ignored, so ["Step","Check
                        // order","x"] becomes name Step and desc Check order.
                        if (!value.isEmpty() && value.size() > 1) {
                            JSONObject obj = new JSONObject();
                            obj.put("id", UUIDGener.getUUID());// 自定义ID
                            obj.put("name", value.get(0));
                            obj.put("desc", value.get(1));
                            array.add(obj);
                        }
                    }
                } else {
                    logUtil.appendAllAndWarnLog("[警告] 获取[" + importProperty.getPropertyName()
                            + "] word 解析数据为 空");
                }
                // 表头
                if (array.size() > 0) {
                    // 获取表头
                    PALMethodAttributeModel attributeModel = null;
                    // Header handling only runs when at least one row was kept, so an empty table
                    // is saved without a header row.
                    List<PALMethodAttributeModel> attributes = PALMethodCache
                            .getPALMethodModelById(importModel.getMethodId()).getAttributes();
                    for (PALMethodAttributeModel attribute : attributes) {
                        if (attribute.getType().equals(importProperty.getPropertyId())) {
                            attributeModel = attribute;
                        }
                    }
                    // 设置表头
                    if (null != attributeModel && !StringUtils.isEmpty(attributeModel.getRef())) {
                        JSONObject attrRef = JSON.parseObject(attributeModel.getRef());
                        array.getJSONObject(0).put("id", "table_head");
                        array.getJSONObject(0).put("id", attrRef.get("firstColumn"));
                        array.getJSONObject(0).put("id", attrRef.get("secondColumn"));
                    } else {
                        array.getJSONObject(0).put("id", "table_head");
                    }
                }
                // The value is stored as JSON holding the property name and the rows, replacing
                // the previous value completely.
                object.put("table", array);
                importProperty.setPropertyValue(object.toJSONString());
                // 更新属性
                int update = propDao.update(importProperty);
                if (update > 0) {
                    logUtil.appendAllAndInfoLog(
                            "[说明] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值成功");
                } else {
                    logUtil.appendAllAndWarnLog(
                            "[警告] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值失败");
                }
            }
            // BPM组织架构
            else if ("awsorg".equals(repositoryAttrModel.getType())) {
                logUtil.appendAllAndInfoLog("[说明] 文件属性[" + importProperty.getPropertyName()
                        + "]类型为：BPM组织架构");
                // 获取word属性
                String orgName = (String) wordField.getData();
                // The field text is a comma-separated list of organisation names resolved by
                // getOrgByName.
                List<AwsOrgInfo> awsOrgInfos = getOrgByName(orgName);
                if (!awsOrgInfos.isEmpty()) {
                    // 更新属性值
                    importProperty.setPropertyValue(JSON.toJSONString(awsOrgInfos));
                    int update = propDao.update(importProperty);
                    if (update > 0) {
                        logUtil.appendAllAndInfoLog("[说明] 文件属性[" + importProperty.getPropertyName()
                                + "] 保存属性值成功");
                    } else {
                        logUtil.appendAllAndWarnLog("[警告] 文件属性[" + importProperty.getPropertyName()
                                + "] 保存属性值失败");
                    }

                    // 获取并且设置关联关系
                    relationDao.deleteByAttrId(importModel.getId(), "", importProperty.getPropertyId());
                    // Existing relation rows for this property, with an empty shape id, are
                    // deleted first, then one row per organisation is inserted with its info JSON
                    // as relation text; the summed insert count is compared with the list size to
                    // log success.
                    int insert = 0;
                    for (AwsOrgInfo awsOrgInfo : awsOrgInfos) {
                        DesignerShapeRelationModel model = new DesignerShapeRelationModel();
                        model.setFileId(importModel.getId());
                        model.setShapeId("");
                        model.setShapeText("");
                        model.setAttrId(importProperty.getPropertyId());
                        model.setRelationFileId("00000000-0000-0000-0000-000000000000");
                        model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
                        model.setRelationShapeText(JSON.toJSONString(awsOrgInfo));
                        insert += relationDao.insert(model);
                    }
                    if (insert == awsOrgInfos.size()) {
                        logUtil.appendAllAndInfoLog("[说明] 文件属性[" + importProperty.getPropertyName()
                                + "] 保存关联关系成功");
                    } else {
                        logUtil.appendAllAndWarnLog("[警告] 文件属性[" + importProperty.getPropertyName()
                                + "] 保存关联关系失败");
                    }
                } else {
                    // No organisation matched, so neither the value nor the relation rows are
                    // changed.
                    logUtil.appendAllAndWarnLog("[警告] 获取[" + importProperty.getPropertyName()
                            + "] BPM组织架构为 空");
                }
            }
            // pal模型关联
            else if ("relation".equals(repositoryAttrModel.getType())) {
                logUtil.appendAllAndInfoLog(
                        "[说明] 文件属性[" + importProperty.getPropertyName() + "]类型为：pal模型关联");
                // Repositories found for the related names, in the order they appear in the Word
                // field.
                List<PALRepositoryModel> fileList = new ArrayList<>();
                // 获取word属性
                @SuppressWarnings("unchecked")
                List<String> relations = (List<String>) wordField.getData();
                // An empty list only warns; the value below is still updated, ending with an empty
                // relationFileId.
                if (relations.isEmpty()) {
                    logUtil.appendAllAndWarnLog("[警告] 获取[" + importProperty.getPropertyName()
                            + "] pal模型关联数据为 空");
                }
                for (String relation : relations) {
                    // Each name is cut to the text inside 《》 and matched exactly against in-use
                    // repository names; unmatched names are only logged as warnings.
                    PALRepositoryModel repository = getRepositoryByName(wsId, trimFileName(relation));
                    if (repository != null) {
                        logUtil.appendAllAndInfoLog("[说明] 文件属性[" + importProperty.getPropertyName()
                                + "] 获取关联pal模型<" + trimFileName(relation) + "> 成功");
                        fileList.add(repository);
                    } else {
                        logUtil.appendAllAndWarnLog("[警告] 文件属性[" + importProperty.getPropertyName()
                                + "] 获取关联pal模型<" + trimFileName(relation) + "> 失败");
                    }
                }
                // ------------------------------获取并且设置关联关系---------------------------
                String relationFileIds = "";
                for (PALRepositoryModel model : fileList) {
                    relationFileIds += model.getId() + ",";
                }
                // Ids A and B build "A,B," and the trailing comma is cut off to give "A,B"; with
                // no match the string stays empty.
                if (relationFileIds.length() > 1) {
                    relationFileIds = relationFileIds.substring(0, relationFileIds.length() - 1);
                }
                // 更新pal属性值
                JSONObject propertyJson = JSON.parseObject(importProperty.getPropertyValue());
                propertyJson.put("relationFileId", relationFileIds);
                importProperty.setPropertyValue(propertyJson.toJSONString());
                int update = propDao.update(importProperty);
                if (update > 0) {
                    logUtil.appendAllAndInfoLog(
                            "[说明] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值成功");
                } else {
                    logUtil.appendAllAndWarnLog(
                            "[警告] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值失败");
                }
                // 更新关联关系
                if (!fileList.isEmpty()) {
                    int insert = 0;
                    relationDao.deleteByAttrId(importModel.getId(), "", importProperty.getPropertyId());
                    for (PALRepositoryModel repositoryModel : fileList) {
                        DesignerShapeRelationModel relationModel = new DesignerShapeRelationModel();
                        relationModel.setFileId(importModel.getId());
                        relationModel.setShapeId(""); // 图形id
                        relationModel.setShapeText(""); // 图形名称
                        relationModel.setAttrId(importProperty.getPropertyId());
                        // Relation rows point to the related repository's version id, while the
                        // property value above holds repository ids.
                        relationModel.setRelationFileId(repositoryModel.getVersionId());
                        relationModel.setRelationShapeId("");
                        relationModel.setRelationShapeText(repositoryModel.getName());
                        insert += relationDao.insert(relationModel);
                    }
                    if (insert == fileList.size()) {
                        logUtil.appendAllAndInfoLog("[说明] 文件属性[" + importProperty.getPropertyName()
                                + "] 保存关联关系成功");
                    } else {
                        logUtil.appendAllAndWarnLog("[警告] 文件属性[" + importProperty.getPropertyName()
                                + "] 保存关联关系失败");
                    }
                }
                // 下拉框、布尔类型不做处理
            } else if ("select".equals(repositoryAttrModel.getType())
                    || "select_m".equals(repositoryAttrModel.getType())
                    || "boolean".equals(repositoryAttrModel.getType())) {
                // 时间选择器
            } else if ("DateTimePicker".equals(repositoryAttrModel.getType())) {
                // Select, multi-select and boolean properties fall into the empty branch above and
                // keep their stored values.
                logUtil.appendAllAndInfoLog("[说明] 文件属性[" + importProperty.getPropertyName()
                        + "]类型为：时间选择器");
                // 获取word属性
                String time = (String) wordField.getData();
                if (StringUtils.isEmpty(time)) {
                    logUtil.appendAllAndWarnLog("[警告] 获取[" + importProperty.getPropertyName()
                            + "] word 解析时间字符为 空");
                }
                try {
                    // Text in the yyyy年MM月dd日 pattern is converted to the platform datetime
                    // format; text that does not parse, including an empty string, is stored as
                    // read.
                    Date formatTime = new SimpleDateFormat("yyyy年MM月dd日").parse(time);
                    time = UtilDate.datetimeFormat(formatTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                importProperty.setPropertyValue(time);
                // 更新属性
                int update = propDao.update(importProperty);
                if (update > 0) {
                    logUtil.appendAllAndInfoLog(
                            "[说明] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值成功");
                } else {
                    logUtil.appendAllAndWarnLog(
                            "[警告] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值失败");
                }
            } else if (wordField.getData() instanceof String) {
                // Any other attribute type is written only when the parsed data is a String;
                // fields of another shape fall through and the property is left unchanged.
                logUtil.appendAllAndInfoLog(
                        "[说明] 文件属性[" + importProperty.getPropertyName() + "]类型为：字符");
                // 获取word属性
                String value = (String) wordField.getData();
                if (StringUtils.isEmpty(value)) {
                    logUtil.appendAllAndWarnLog("[警告] 获取[" + importProperty.getPropertyName()
                            + "] word 解析字符为 空");
                }
                importProperty.setPropertyValue(value);
                // 更新属性
                int update = propDao.update(importProperty);
                if (update > 0) {
                    logUtil.appendAllAndInfoLog(
                            "[说明] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值成功");
                } else {
                    logUtil.appendAllAndWarnLog(
                            "[警告] 文件属性[" + importProperty.getPropertyName() + "] 保存属性值失败");
                }
            }
        }

        // The response is ok even when single properties failed to save; those failures appear
        // only as warnings or errors in the log.
        return ResponseObject.newOkResponse("导入成功");
    }

    /**
     * 获取属性名称
     *
     * @param wsId         wsId
     * @param methodId     methodId
     * @param propertyId   propertyId
     * @return 属性名称title
     */
    private String getAttributeTitle(String wsId, String methodId, String propertyId) {
        // Returns the new title of the valid method attribute whose key equals the property id, or
        // an empty title when none matches, in which case the field lookup in analysisWord finds
        // nothing.
        String title = "";
        List<PALMethodAttributeModel> methodAttrModels = PALRepositoryAPIManager.getInstance()
                .getValidAttributeModels(wsId, methodId);
        for (PALMethodAttributeModel attrModel : methodAttrModels) {
            if (attrModel.getKey().equals(propertyId)) {
                title = attrModel.getNewTitle();
                break;
            }
        }
        return title;
    }

    /**
     * 获取导入文件
     *
     * @param groupValue groupValue
     * @param fileValue  fileValue
     * @return DCContext
     */
    private DCContext getFileDcContext(String groupValue, String fileValue) {
        // Gives null when the "migration" profile is missing; otherwise the context points at the
        // uploaded file set named by the group and file values.
        DCContext context = null;
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration",
                "migration");
        if (null != dcProfile) {
            context = new DCContext(super.getContext(), dcProfile, "com.evvalio.apps.coe.pal.datamigration",
                    groupValue, fileValue);
        }
        return context;
    }

    /**
     * Same as the two-argument form, with the file name added so the context points at one named
     * file.
     */
    private DCContext getFileDcContext(String groupValue, String fileValue, String fileName) {
        DCContext context = null;
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration",
                "migration");
        if (null != dcProfile) {
            context = new DCContext(super.getContext(), dcProfile, "com.evvalio.apps.coe.pal.datamigration",
                    groupValue, fileValue, fileName);
        }
        return context;
    }

    /**
     * 获取组织架构信息
     * 
     * @param name
     * @return
     */
    private List<AwsOrgInfo> getOrgByName(String name) {
        // "Sales,Finance" splits into Sales and Finance; names must equal the localised names
        // exactly, so "Sales, Finance" looks for " Finance" with a leading space.
        List<AwsOrgInfo> awsOrgInfos = new ArrayList<>();
        List<String> nameList = Arrays.stream(name.split(",")).collect(Collectors.toList());

        // 公司
        Iterator<CompanyModel> companyIterator = CompanyCache.getCache().iterator();
        // Companies are checked first; departments only when no company matched and users only
        // when neither did, so a list naming a company and a department returns just the company.
        while (companyIterator.hasNext()) {
            CompanyModel companyModel = companyIterator.next();
            if (nameList.contains(companyModel.getNameI18N())) {
                awsOrgInfos.add(new AwsOrgInfo(companyModel.getId(), companyModel.getNameI18N(),
                        companyModel.getType()));
            }
        }
        if (awsOrgInfos.isEmpty()) {
            // 部门
            Iterator<DepartmentModel> departIterator = DepartmentCache.getCache().iterator();
            while (departIterator.hasNext()) {
                DepartmentModel departmentModel = departIterator.next();
                if (nameList.contains(departmentModel.getNameI18N())) {
                    awsOrgInfos.add(new AwsOrgInfo(departmentModel.getId(), departmentModel.getNameI18N(),
                            departmentModel.getType()));
                }
            }
        }

        if (awsOrgInfos.isEmpty()) {
            // 用户
            Iterator<UserModel> userIterator = UserCache.getCache().iterator();
            while (userIterator.hasNext()) {
                UserModel userModel = userIterator.next();
                if (nameList.contains(userModel.getUserNameI18N())) {
                    // Users are recorded with their UID and the type "user", since the user model
                    // supplies no type of its own here.
                    awsOrgInfos.add(
                            new AwsOrgInfo(userModel.getUID(), userModel.getUserNameI18N(), "user"));
                }
            }
        }

        if (awsOrgInfos.isEmpty()) {
        }

        return awsOrgInfos;
    }

    /**
     * 根据文件名查找模型
     *
     * @param wsId           wsId
     * @param repositoryName repositoryName
     * @return PALRepositoryModel
     */
    private PALRepositoryModel getRepositoryByName(String wsId, String repositoryName) {
        // Loads every process level of the workspace on each call and returns the first in-use one
        // whose name matches exactly, or null.
        List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel()
                .getAllCoeProcessLevelByWsId(wsId);
        for (PALRepositoryModel palRepositoryModel : palRepositoryModels) {
            if (palRepositoryModel.isUse() && palRepositoryModel.getName().equals(repositoryName)) {
                return palRepositoryModel;
            }
        }
        return null;
    }

    /**
     * 根据aris名称查找模型
     *
     * @param wsId           wsId
     * @param repositoryName repositoryName
     * @return PALRepositoryModel
     */
    private PALRepositoryModel getRepositoryByArisName(String wsId, String repositoryName) {
        // The map's key is the repository id, used for the cache lookup, and its value the ARIS
        // name; the first entry whose ARIS name matches wins.
        Map<String, String> arisNameMap = ProcessUtil.getPalRepositoryArisNameMap(wsId);
        Iterator<Map.Entry<String, String>> it = arisNameMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getValue().equals(repositoryName)) {
                return PALRepositoryCache.getCache().get(entry.getKey());
            }
        }
        return null;
    }

    /**
     * 截取《》中的文件名
     *
     * @param name name文件名
     */
    private String trimFileName(String name) {
        // "see 《Order handling》 for details" gives "Order handling"; a name without 《 is returned
        // whole, only the first pair counts, and a 《 without a following 》 makes substring throw.
        int start = name.indexOf("《");
        int end = name.indexOf("》");
        if (start == -1) {
            return name;
        } else {
            return name.substring(start + 1, end);
        }
    }

    /**
     * Hands the ARIS XML import to ArisXmlImportWeb with this instance's context.
     */
    public String dataMigrate(String wsId, String groupValue, String fileValue, String fileName) {
        // ARIS XML 导入
        return new ArisXmlImportWeb(_uc).dataMigrate(wsId, groupValue, fileValue, fileName);
    }

    public ResponseObject saveRichText(UserContext uc, String content, String pluuid, String shapid) {

        // The content is stored as UTF-8 in richText.text under the migration profile, keyed by
        // repository id and shape id, the same location getRichText reads.
        DCPluginProfile dcProfilepdf = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration",
                "migration");
        DCContext dcContextpdf = new DCContext(uc, dcProfilepdf, "com.evvalio.apps.coe.pal.datamigration",
                pluuid, shapid, "richText.text");
        // The text is written before the mappings are updated, so CreateMaps works on content that
        // is already stored.
        InputStream sbs = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        SDK.getDCAPI().write(sbs, dcContextpdf);

        // 富文本字段维护中的映射关系维护
        new CreateMaps().updateMapsByRichText(uc, pluuid, content, shapid);

        return ResponseObject.newOkResponse();
    }

    public String getRichText(UserContext uc, String pluuid, String shapid) {

        // 读取已保存的富文本内容
        DCPluginProfile dcProfilepdf = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration",
                "migration");
        DCContext dcContextpdf = new DCContext(uc, dcProfilepdf, "com.evvalio.apps.coe.pal.datamigration",
                pluuid, shapid, "richText.text");
        // read gives null when nothing was saved yet; the editor then opens with empty content.
        InputStream docfile = SDK.getDCAPI().read(dcContextpdf);

        String richText = "";

        try {
            if (docfile != null) {
                int tmpn = docfile.available();// 文本长度
                byte[] tmpbyte = new byte[tmpn];
                docfile.read(tmpbyte);
                richText = new String(tmpbyte, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Macros for the rich-text editor page: repository id, session, shape id and the stored
        // text.
        Map<String, Object> macroLibraries = new HashMap<>();
        macroLibraries.put("ruuid", pluuid);
        macroLibraries.put("sid", uc.getSessionId());
        macroLibraries.put("shapid", shapid);
        macroLibraries.put("content", richText);

        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.datamigration", "pal.pl.richtext.htm",
                macroLibraries);
    }

    /**
     * 读取上传的制度文件
     *
     * @param me me
     * @param fileNames fileNames
     * @param uuid           uuid
     * @param type           type
     * @param appId          appId
     * @param repositoryName repositoryName
     * @param groupValue     groupValue
     * @return String
     */
    public String savePolicyUpfile(UserContext me, String appId, String repositoryName, String groupValue,
            String uuid, String fileNames, String type) {
        ResponseObject ro = ResponseObject.newOkResponse();
        // An unknown repository id returns an error before any file is read.
        PALRepositoryModel plModel = PALRepositoryCache.getCache().get(uuid);
        if (plModel == null) {
            return ResponseObject.newErrResponse("找不到该流程").toString();
        }

        // 读取导入文件
        new CoeRepositoryImportUtil();
        try {
            DCPluginProfile sourceDcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "tmp");
            DCContext sourceDcContext = new DCContext(super.getContext(), sourceDcProfile,
                    "com.evvalio.apps.coe.pal",
                    "policyFile", // 临时存放路径
                    uuid,
                    fileNames// 附件名称
            );
            SDK.getDCAPI().read(sourceDcContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The response carries only the repository name; read failures above are printed and do
        // not turn the response into an error.
        ro.put("name", plModel.getName());
        return ro.toString();
    }

    /**
     * 职位导入
     * 
     * @param wsId
     * @param groupValue
     * @param fileValue
     * @param fileName
     * @return
     */
    public String positionImport(String wsId, String groupValue, String fileValue, String fileName) {
        // Hands the position import to PositionExcelImportWeb with this instance's context.
        return new PositionExcelImportWeb(_uc).positionImport(wsId, groupValue, fileValue, fileName);
    }

    /**
     * 根据palID 重新生成最新的图形数据
     * 
     * @param palId palid
     * @return 新的流程图图形数据
     */
    public String reloadFile(String palId) {
        // The newest uploaded document of the process's first policy-type shape is the source;
        // without one the reload ends with an error.
        RowMap row = getFileIdByPalId(palId);
        if (row == null) {
            return ResponseObject.newErrResponse("找不到该流程对应的文件").toString();
        }
        // 获取dc read
        DCContext sourceDc = getFileDCContext(row.getString("ID"), row.getString("FILENAME"));

        DCPluginProfile dcProfilepdf = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration",
                "migration");// 获取配置
        // The copy target is the migration profile's policyFile group, keyed by palId with the
        // upload's file name; the same group, id and name are passed to translateDoc below.
        DCContext dcContextpdf = new DCContext(this._uc, dcProfilepdf,
                "com.evvalio.apps.coe.pal.datamigration", "policyFile", palId, row.getString("FILENAME"));
        System.out.println(">>>>>>>>>>>>开始重画");

        // The file is copied before the repository is looked up, so the copy exists even when the
        // repository is missing from the cache.
        SDK.getDCAPI().write(SDK.getDCAPI().read(sourceDc), dcContextpdf);

        // 初始化图形并替换流程图数据
        PALRepositoryModel plModel = PALRepositoryCache.getCache().get(palId);

        if (plModel == null) {
            return ResponseObject.newErrResponse("找不到该流程").toString();
        }

        String wsId = plModel.getWsId();
        // translateDoc rebuilds the shapes from the copied document, then getCoeDefinition returns
        // the regenerated definition as the response.
        new ReadWordUtil().translateDoc(this._uc, wsId, "policyFile", palId, row.getString("FILENAME"));

        return getCoeDefinition(palId);
    }

    /**
     * 根据palid 获取第一张 "制度 操作指导 工程技术标准 方案" 图片对应的fileId
     * 
     * @param palId
     * @return
     */
    public RowMap getFileIdByPalId(String palId) {
        // Shape messages of the repository; the filter keeps shapes titled 制度, 操作指导, 工程技术标准 or 方案,
        // and the first one in list order is used.
        List<Map<String, Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson(palId);

        // 1.filter 2.map 3.collect
        List<Object> ids = repositoryFileElements.stream()
                .filter(map -> "制度".equals(map.get("title")) || "操作指导".equals(map.get("title"))
                        || "工程技术标准".equals(map.get("title")) || "方案".equals(map.get("title")))
                .map(element -> element.get("id")).collect(Collectors.toList());
        // 获取第一个数据
        if (ids.size() > 0) {
            // 两中情况 1.模版文件 2.上传的文件 优先使用上传的文件
            String querySql = " SELECT ID,FILENAME FROM APP_ACT_COE_PAL_UPFILE " + "WHERE PALREPOSITORYID = ? AND SHAPEID =? AND FILETYPE=? ORDER BY CREATETIME DESC";

            // Fetches the upload row of that repository and shape with FILETYPE "s", newest first
            // by CREATETIME; null is returned when no such shape exists.
            RowMap map = DBSql.getMap(querySql, palId, ids.get(0).toString(),"s");
            System.out.println(">>>>>>>>>>fileId = id");
            return map;
        }
        return null;
    }

    /**
     * 获取实际的文件地址
     * 
     * @param palId
     * @param fileName
     * @return
     */
    public DCContext getFileDCContext(String palId, String fileName) {
        // 获取dc read
        DCContext sourceDc = null;
        // The first parameter is matched against the upload table's ID column; reloadFile passes
        // the upload row's ID here.
        String querySql = " SELECT PALREPOSITORYID,SHAPEID,FILETYPE,FILENAME FROM APP_ACT_COE_PAL_UPFILE "
                + "WHERE ID = ? ORDER BY CREATETIME DESC";
        RowMap model = DBSql.getMap(querySql, palId);

        if (null != model) {
            DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal",
                    "COE_Upfile");
            if (dcProfile != null) {
                // FILETYPE "f" stores files under the "file" group keyed by repository id; other
                // rows use the repository id as group and the shape id as sub-path.
                if ("f".equals(model.getString("FILETYPE"))) {
                    System.out.println(" >>>>进入普通文件");
                    sourceDc = new DCContext(getContext(), dcProfile, "com.evvalio.apps.coe.pal",
                            "file",  model.getString("PALREPOSITORYID"), model.getString("FILENAME"));
                } else {
                    System.out.println(" >>>>进入图型文件");
                    sourceDc = new DCContext(getContext(), dcProfile, "com.evvalio.apps.coe.pal",
                            model.getString("PALREPOSITORYID"),model.getString("SHAPEID"), model.getString("FILENAME"));
                }
            }
            // Null is returned when the COE_Upfile profile is missing, even though the upload row
            // exists.
            return sourceDc;
        }

        // 表单文件
        System.out.println(" >>>>进入模版文件");
        String repositoryName = "!form-ui-file-";
        // Without an upload row, the source falls back to the first SYSTEMFILE attachment of the
        // BO_EU_SYSTEM_DEMO_FILE record whose FILESTATE is true.
        BO bo = (BO) SDK.getBOAPI().query("BO_EU_SYSTEM_DEMO_FILE").addQuery("FILESTATE=", true).detail();
        List<FormFile> files = SDK.getBOAPI().getFiles(bo.getId(), "SYSTEMFILE");
        FormFile formFile = files.get(0);

        sourceDc = SDK.getBOAPI().getFileDCContext(formFile, repositoryName);
        // The session is set on the context so that the later read runs for the current user.
        sourceDc.setSession(getContext());
        return sourceDc;
    }

    /**
     * 生成新版本图形
     * 
     * @param plid
     * @return
     */
    public String getCoeDefinition(String plid) {

        // plid must be in the repository cache; reloadFile checks this before calling here.
        PALRepositoryModel plModel = PALRepositoryCache.getCache().get(plid);
        plModel.getId();
        String fileName = com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil
                .replaceBlank(plModel.getName());
        String wsid = plModel.getWsId();
        String methodId = plModel.getMethodId();

        BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(plid, 0);

        // A created model is only used to build the returned definition and is not stored here.
        if (model == null) {
            model = CoeDesignerUtil.createModel(plid, 0);
        }

        CoeDesignerShapeAPIManager manager = CoeDesignerShapeAPIManager.getInstance();
        String define = model.getDefinition();
        // Two passes: the first sorts the shapes, the second applies the process shape
        // configuration; each returns JSON whose define key holds the updated definition.
        JSONObject object = manager.getCoeDefinitionAndSort(define,
                wsid
                ,
                methodId);

        model.setDefinition(object.getString("define"));

        JSONObject obj = manager.getCoeProcessShapeConfig(model.getDefinition(), wsid, methodId, plid);
        model.setDefinition(obj.getString("define"));
        // The regenerated definition is returned to the caller and not saved by this method.
        model.setFileName(fileName);
        return model.getDefinition();
    }

}
