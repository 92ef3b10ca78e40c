/*
 * Validates an uploaded Excel workbook of shape rows against PAL repository models before anything
 * is imported, and returns a verdict for each row plus summary counts. There are two flows. The
 * relation flow (checkShapeList → checkTitleRow → handleExcel2Model → checkData) reads four fixed
 * columns plus extension attribute columns. The import flow (checkShapeImportList →
 * checkTitleRowImport → handleImportExcel2Model → checkImportData) reads six fixed columns, and
 * the relation flow falls back to it when its own sheet is absent. Each check stage removes the
 * rows it rejects from a shared list through its iterator, so a later stage sees only the rows
 * that passed every earlier stage. The surviving rows have their cells validated through
 * ValidShape strategies, and the per-method attribute lookups are cached in methodAttrMap for the
 * lifetime of the instance.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.util.POIUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.ProcessUtil;
import com.evvalio.apps.coe.pal.batch.web.create.shape.model.ExcelShapeModel;
import com.evvalio.apps.coe.pal.batch.web.create.shape.model.RepositoryShapeInfoModel;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.ValidShape;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.ValidShapeName;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type.ValidShapeAwsOrg;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type.ValidShapeRelation;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type.ValidShapeSelect;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type.ValidShapeString;
import com.evvalio.apps.coe.pal.batch.web.create.shape.valid.impl.type.ValidShapeTable;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 模型关联关系-Excel导入卡片校验类
 *
 */
public class ValidShapeExcel {

    // 方法类型缓存
    private Map<String, Map<String, JSONObject>> methodAttrMap = new HashMap<String, Map<String, JSONObject>>();

    /**
     * Prefix put in front of every error message this class returns. The messages are HTML, so any
     * text taken from the uploaded sheet is passed through escapeHtml before it is placed in them.
     */
    private String errMsg = "<font size=\"5\">校验失败</font><br><br>";

    /**
     * Entry point for the relation sheet. It returns an error response for an unreadable file, a
     * missing sheet or a bad header. Otherwise it returns an ok response whose "data" holds the
     * header titles and the per-row check result from checkData.
     */
    public ResponseObject checkShapeList(UserContext uc, File file, String wsId, String teamId, String methodCategory){
        XSSFWorkbook wb = POIUtil.getWorkbook(file);
        if(wb == null){
            return ResponseObject.newErrResponse(errMsg + "获取上传文件失败");
        }
        // 获取模型关联关系工作表
        String sheetName = ShapeUtil.getModelShapeListName(methodCategory);
        XSSFSheet sheet = wb.getSheet(sheetName);
        //不存在模型关联关系工作表则校验模型及模型共享关系
        if(sheet == null){
            // When the relation sheet is missing but the import sheet exists, the whole request is
            // handed to checkShapeImportList, which reopens the file itself. The error naming the
            // relation sheet is returned only when neither sheet is present.
            String sheetName1 = ShapeUtil.getModelShapeImportName(methodCategory);
            XSSFSheet sheet1 = wb.getSheet(sheetName1);
            if(null != sheet1){
                return checkShapeImportList(uc, file, wsId, teamId, methodCategory);
            }
            return ResponseObject.newErrResponse(errMsg + "上传文件中【" + sheetName + "】工作表不存在");
        }

        // 获取首行数据
        List<String> titleList = new LinkedList<>();
        // Row 0 is the header row. Every data row is read against the column count that this row
        // fixes.
        XSSFRow titleRow = sheet.getRow(0);
        if(titleRow == null){
            return ResponseObject.newErrResponse(errMsg + "上传文件工作表中首行为标题行，不能为空，请调整");
        }
        // POI's getLastCellNum is one past the last cell index, so the loop visits each header
        // cell. For a row with no cells it is -1, the loop does not run, and the empty-title check
        // below rejects the sheet.
        int cellNum = titleRow.getLastCellNum();
        for(int i = 0;i < cellNum ;i ++){
            XSSFCell cell = titleRow.getCell(i);
            String title = POIUtil.getCellValueByCell(cell);
            // The header ends at the first empty title, so any cells after a gap are ignored. For
            // example, titles A, B, "", D give a title list of [A, B], and only two columns are
            // read from each data row.
            if(UtilString.isEmpty(title)){
                break;
            }
            titleList.add(title);
        }
        if(titleList.size() == 0){
            return ResponseObject.newErrResponse(errMsg + "上传文件工作表中首行为标题行，不能为空，请调整");
        }
        // 校验标题行
        ResponseObject checkTitleRo = checkTitleRow(wsId, titleList, methodCategory);
        // A failed header check is returned unchanged. Its message already carries the errMsg
        // prefix and the list of offending titles.
        if(!checkTitleRo.isOk()){
            return checkTitleRo;
        }

        // 处理Excel数据为模型
        List<ExcelShapeModel> excelShapeModels = handleExcel2Model(sheet, titleList);

        // 校验数据
        ResponseObject ro = ResponseObject.newOkResponse();
        // The front end receives "titleRow" for building the column headings and "data" for the
        // rows. Each row in "data" has one cell per title, in the same order.
        JSONObject result = new JSONObject();
        result.put("titleRow", titleList);
        result.put("data", checkData(wsId, teamId, methodCategory, uc, excelShapeModels, titleList));
        ro.put("data", result);
        return ro;
    }

    /**
     * 校验模型及模型共享关系卡片
     * @param uc
     * @param file
     * @param wsId
     * @param teamId
     * @param methodCategory
     * @return
     */
    public ResponseObject checkShapeImportList(UserContext uc, File file, String wsId, String teamId, String methodCategory){
        // Same steps as checkShapeList, but against the import sheet, with the six-column header
        // check and checkImportData. The workbook is read from the file again even when this
        // method is reached through the fallback in checkShapeList.
        XSSFWorkbook wb = POIUtil.getWorkbook(file);
        if(wb == null){
            return ResponseObject.newErrResponse(errMsg + "获取上传文件失败");
        }
        // 获取模型形状导入工作表
        String sheetName = ShapeUtil.getModelShapeImportName(methodCategory);
        XSSFSheet sheet = wb.getSheet(sheetName);
        //不存在模型及模型关系工作表则直接返回
        if(sheet == null){
            return ResponseObject.newErrResponse(errMsg + "上传文件中【" + sheetName + "】工作表不存在");
        }

        // 获取首行数据
        List<String> titleList = new LinkedList<>();
        XSSFRow titleRow = sheet.getRow(0);
        if(titleRow == null){
            return ResponseObject.newErrResponse(errMsg + "上传文件工作表中首行为标题行，不能为空，请调整");
        }
        // Same header scan as in checkShapeList: titles are taken left to right and the scan stops
        // at the first empty cell.
        int cellNum = titleRow.getLastCellNum();
        for(int i = 0;i < cellNum ;i ++){
            XSSFCell cell = titleRow.getCell(i);
            String title = POIUtil.getCellValueByCell(cell);
            if(UtilString.isEmpty(title)){
                break;
            }
            titleList.add(title);
        }
        if(titleList.size() == 0){
            return ResponseObject.newErrResponse(errMsg + "上传文件工作表中首行为标题行，不能为空，请调整");
        }
        // 校验标题行
        ResponseObject checkTitleRo = checkTitleRowImport(wsId, titleList, methodCategory);
        if(!checkTitleRo.isOk()){
            return checkTitleRo;
        }

        // 处理Excel数据为模型
        List<ExcelShapeModel> excelShapeModels = handleImportExcel2Model(sheet, titleList);

        // 校验数据
        ResponseObject ro = ResponseObject.newOkResponse();
        JSONObject result = new JSONObject();
        result.put("titleRow", titleList);
        result.put("data", checkImportData(wsId, teamId, methodCategory, uc, excelShapeModels, titleList));
        ro.put("data", result);
        return ro;
    }
    //处理模型关联关系Excel数据
    private List<ExcelShapeModel> handleExcel2Model(XSSFSheet sheet, List<String>titleList){
        // Turns each kept data row into an ExcelShapeModel. It reads the first four cells by
        // position, so it relies on checkTitleRow having already required those fixed columns in
        // that order.
        List<ExcelShapeModel> result = new ArrayList<ExcelShapeModel>();
        // 获取真实数据
        List<List<String>> dataList = getDataList(sheet, titleList);
        // 行号
        int row = 1;
        for(List<String> rowDataList : dataList){
            // The columns are taken by position: 0 is the model name, 1 the model type, 2 the
            // shape name and 3 the shape type. Any cells after these stay only in rowData.
            String repositoryName = rowDataList.get(0);
            String repositoryType = rowDataList.get(1);
            String shapeName = rowDataList.get(2);
            String shapeType = rowDataList.get(3);
            // 业务行数据
            List<String> shapeRowList = new ArrayList<String>(rowDataList.stream().collect(Collectors.toList()));

            // The row number is a count of the rows that getDataList kept, starting at 1, not the
            // sheet row index. If sheet row 2 is entirely blank, sheet row 3 is given row number
            // 2. The "与第N行重复" messages and the output "excelNo" use this count.
            ExcelShapeModel excelShapeModel = new ExcelShapeModel();
            excelShapeModel.setRow(row++);
            excelShapeModel.setRepositoryName(repositoryName);
            excelShapeModel.setRepositoryType(repositoryType);
            excelShapeModel.setShapeName(shapeName);
            excelShapeModel.setShapeType(shapeType);
            excelShapeModel.setRowData(shapeRowList);

            result.add(excelShapeModel);
        }
        return result;
    }
    //处理模型及模型共享关系Excel数据
    private List<ExcelShapeModel> handleImportExcel2Model(XSSFSheet sheet, List<String>titleList){
        // Import variant of handleExcel2Model. Besides the four shared columns it reads position 4
        // as the branch and position 5 as the shape number, which checkTitleRowImport guarantees
        // by requiring its fixed columns first.
        List<ExcelShapeModel> result = new ArrayList<ExcelShapeModel>();
        // 获取真实数据
        List<List<String>> dataList = getDataList(sheet, titleList);
        // 行号
        int row = 1;
        for(List<String> rowDataList : dataList){
            String repositoryName = rowDataList.get(0);
            String repositoryType = rowDataList.get(1);
            String shapeName = rowDataList.get(2);
            String shapeType = rowDataList.get(3);
            String shapeBranch = rowDataList.get(4);
            String shapeNo = rowDataList.get(5);
            // 业务行数据
            List<String> shapeRowList = new ArrayList<String>(rowDataList.stream().collect(Collectors.toList()));

            ExcelShapeModel excelShapeModel = new ExcelShapeModel();
            excelShapeModel.setRow(row++);
            excelShapeModel.setRepositoryName(repositoryName);
            excelShapeModel.setRepositoryType(repositoryType);
            excelShapeModel.setShapeName(shapeName);
            excelShapeModel.setShapeType(shapeType);
            excelShapeModel.setShapeBranch(shapeBranch);
            excelShapeModel.setShapeNo(shapeNo);
            excelShapeModel.setRowData(shapeRowList);

            result.add(excelShapeModel);
        }
        return result;
    }

    /**
     * 根据业务要求校验数据
     * @param uc
     * @param excelShapeModels
     * @return
     */
    private JSONObject checkData(String wsId, String teamId, String methodCategory, UserContext uc,
                                           List<ExcelShapeModel> excelShapeModels, List<String> titleList){

        // 模型名称、模型类型、形状名称、形状类型为空的数据
        Iterator<ExcelShapeModel> iterator = excelShapeModels.iterator();
        // Runs a chain of filters over excelShapeModels: blank, repeat, noMatch, noPerm, moreMatch
        // (model), readonly and moreMatch (shape). Each filter moves the rejected rows into its
        // own list and removes them from the input. Whatever survives becomes an add or update
        // row. The order matters: later stages index repositoryMap and the repository cache with
        // keys that the noMatch stage has already proven to exist.
        List<RepositoryShapeInfoModel> blankList = new ArrayList<RepositoryShapeInfoModel>();
        while(iterator.hasNext()){
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();

            // A row missing any of the four key fields is rejected first. This keeps empty parts
            // out of the duplicate keys and the repository lookups built below.
            if(UtilString.isEmpty(repositoryName)
                    || UtilString.isEmpty(repositoryType)
                    || UtilString.isEmpty(shapeName)
                    || UtilString.isEmpty(shapeType)){

                RepositoryShapeInfoModel blankModel = new RepositoryShapeInfoModel();
                blankModel.setRepositoryName(repositoryName);
                blankModel.setMethodName(repositoryType);
                blankModel.setShapeName(shapeName);
                blankModel.setShapeType(shapeType);

                blankModel.setExcelShapeModel(row);
                blankModel.setResult("blank");
                blankModel.setRowOk(false);
                blankModel.setRowMsg("模型名称、模型类型、形状名称、形状类型不允许为空");

                blankList.add(blankModel);
                iterator.remove();
            }
        }

        // Excel中模型名称、模型类型、形状名称、形状类型的重复
        // Excel模型名称+模型类型+形状名称+形状类型重复的数据
        List<RepositoryShapeInfoModel> excelRepeatList = new ArrayList<RepositoryShapeInfoModel>();
        // The duplicate key joins the four fields with "|", and tmpMap records the row number of
        // the first row that used each key. For example, if data rows 2 and 5 carry the same
        // values, row 2 is kept and row 5 is rejected with "与第2行重复".
        Map<String,Integer> tmpMap = new HashMap<String, Integer>();
        iterator = excelShapeModels.iterator();
        while(iterator.hasNext()) {
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();

            String key = repositoryName + "|" + repositoryType + "|" + shapeName + "|" + shapeType;
            if(tmpMap.containsKey(key)){
                RepositoryShapeInfoModel repeatModel = new RepositoryShapeInfoModel();
                repeatModel.setRepositoryName(repositoryName);
                repeatModel.setMethodName(repositoryType);
                repeatModel.setShapeName(shapeName);
                repeatModel.setShapeType(shapeType);

                repeatModel.setExcelShapeModel(row);
                repeatModel.setResult("repeat");
                repeatModel.setRowOk(false);
                repeatModel.setRowMsg("与第" + tmpMap.get(key) + "行重复");

                excelRepeatList.add(repeatModel);
                iterator.remove();
            }else{
                tmpMap.put(key, row.getRow());
            }
        }

        // 模型名称+模型类型在PAL中不存在
        // 获取仓库数据
        List<PALRepositoryModel> recentRepositoryList = ProcessUtil.getRecentRepositoryList(wsId, methodCategory);
        // The repository key is the name plus "|||" plus the method id translated through I18nRes,
        // so the Excel model-type column must match that localized method name. When several
        // repositories share a key, the map keeps the id of the last one in list order, and
        // repeatNameCountMap counts all of them.
        Map<String, String> repositoryMap = new HashMap<String, String>();
        Map<String, Integer> repeatNameCountMap = new HashMap<>();
        for(PALRepositoryModel model : recentRepositoryList){
            String key = model.getName() + "|||" + I18nRes.findValue("com.evvalio.apps.coe.pal", model.getMethodId());
            repositoryMap.put(key, model.getId());
            if(!repeatNameCountMap.containsKey(key)){
                repeatNameCountMap.put(key, 0);
            }
            repeatNameCountMap.put(key, repeatNameCountMap.get(key) + 1);
        }
        List<RepositoryShapeInfoModel> noMatchList = new ArrayList<RepositoryShapeInfoModel>();
        iterator = excelShapeModels.iterator();
        while(iterator.hasNext()){
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();

            String key = repositoryName + "|||" + repositoryType;
            // Rows whose name and type match no recent repository are rejected here. Every later
            // stage relies on repositoryMap.get(key) returning an id for the rows that remain.
            if(!repositoryMap.containsKey(key)){
                RepositoryShapeInfoModel noMatchModel = new RepositoryShapeInfoModel();
                noMatchModel.setRepositoryName(repositoryName);
                noMatchModel.setMethodName(repositoryType);
                noMatchModel.setShapeName(shapeName);
                noMatchModel.setShapeType(shapeType);

                noMatchModel.setExcelShapeModel(row);
                noMatchModel.setResult("noMatch");
                noMatchModel.setRowOk(false);
                noMatchModel.setRowMsg("PAL中不存在对应的模型");

                noMatchList.add(noMatchModel);
                iterator.remove();
            }
        }

        // 不存在对应的数据维护权限
        List<RepositoryShapeInfoModel> noPermList = new ArrayList<RepositoryShapeInfoModel>();
        // The permission filter applies only when a team id is given. In that case a row passes
        // only if the version id of its repository is in the set that BatchUtil returns for this
        // team and user. With no team id, no row is rejected for permission.
        if(!UtilString.isEmpty(teamId)){
            iterator = excelShapeModels.iterator();
            // 获取数据维护权限的版本ID集合
            Set<String> permVerIds = BatchUtil.getPermVersionIds(wsId, teamId, uc.getUID());
            while(iterator.hasNext()){
                ExcelShapeModel row = iterator.next();
                String repositoryName = row.getRepositoryName();
                String repositoryType = row.getRepositoryType();
                String shapeName = row.getShapeName();
                String shapeType = row.getShapeType();

                String key = repositoryName + "|||" + repositoryType;
                // PAL模型ID
                String palId = repositoryMap.get(key);
                // The repository model is looked up in PALRepositoryCache by the id from
                // repositoryMap. Where a name and type were shared, this is the last-listed
                // repository, so the permission verdict is about that one.
                PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
                if(!permVerIds.contains(plModel.getVersionId())){
                    RepositoryShapeInfoModel noPermModel = new RepositoryShapeInfoModel();
                    noPermModel.setRepositoryName(repositoryName);
                    noPermModel.setMethodName(repositoryType);
                    noPermModel.setShapeName(shapeName);
                    noPermModel.setShapeType(shapeType);

                    noPermModel.setExcelShapeModel(row);
                    noPermModel.setResult("noPerm");
                    noPermModel.setRowOk(false);
                    noPermModel.setRowMsg("没有对应的数据编辑权限");

                    noPermList.add(noPermModel);
                    iterator.remove();
                }
            }
        }

        // 相同的模型ID多个
        List<RepositoryShapeInfoModel> moreMatchList = new ArrayList<RepositoryShapeInfoModel>();
        // Rejects every row whose name and type match more than one repository, using the counts
        // gathered above. For example, two repositories with the same name and method give a count
        // of 2, and each row naming them gets "出现PAL多个符合条件的模型".
        iterator = excelShapeModels.iterator();
        while(iterator.hasNext()){
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();

            String key = repositoryName + "|||" + repositoryType;
            // PAL模型ID
            String palId = repositoryMap.get(key);
            PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
            // 同一模型个数
            if(repeatNameCountMap.get(key) > 1){
                RepositoryShapeInfoModel moreMatchModel = new RepositoryShapeInfoModel();
                moreMatchModel.setRepositoryId(palId);
                moreMatchModel.setRepositoryName(repositoryName);
                moreMatchModel.setMethodName(repositoryType);
                moreMatchModel.setMethodId(plModel.getMethodId());
                moreMatchModel.setShapeName(shapeName);
                moreMatchModel.setShapeType(shapeType);

                moreMatchModel.setExcelShapeModel(row);
                moreMatchModel.setResult("moreMatch");
                moreMatchModel.setRowOk(false);
                moreMatchModel.setRowMsg("出现PAL多个符合条件的模型");

                moreMatchList.add(moreMatchModel);
                iterator.remove();
            }
        }

        // 模型状态为已发布、审批中、已停用
        List<RepositoryShapeInfoModel> readonlyList = new ArrayList<RepositoryShapeInfoModel>();
        // Rows whose repository is published, under approval or stopped are rejected as readonly.
        // Only editable models reach the shape lookup below.
        iterator = excelShapeModels.iterator();
        while(iterator.hasNext()){
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();

            String key = repositoryName + "|||" + repositoryType;
            // PAL模型ID
            String palId = repositoryMap.get(key);
            PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
            if(plModel.isPublish() || plModel.isApproval() || plModel.isStop()){
                // The status text checks the three flags in a fixed order: published, then
                // approval, then stopped. A model that is both published and stopped is therefore
                // reported as published.
                String status = plModel.isPublish() ? "已发布" : plModel.isApproval() ? "审批中" : "已停用";
                RepositoryShapeInfoModel readonlyModel = new RepositoryShapeInfoModel();
                readonlyModel.setRepositoryId(palId);
                readonlyModel.setRepositoryName(repositoryName);
                readonlyModel.setMethodName(repositoryType);
                readonlyModel.setMethodId(plModel.getMethodId());
                readonlyModel.setShapeName(shapeName);
                readonlyModel.setShapeType(shapeType);

                readonlyModel.setExcelShapeModel(row);
                readonlyModel.setResult("readonly");
                readonlyModel.setRowOk(false);
                readonlyModel.setRowMsg("模型" + status + "不可编辑");

                readonlyList.add(readonlyModel);
                iterator.remove();
            }
        }

        // 获取所有模型形状
        // <流程名称+模型类型,形状信息>
        Map<String, List<JSONObject>> shapeObjMap = new HashMap<String, List<JSONObject>>();
        // <流程名称|||模型类型, <形状名+形状类型,形状ID>>
        Map<String, Map<String,String>> shapeMap = new HashMap<String, Map<String,String>>();
        // Loads the shape list of each repository that is still referenced, keyed by name and
        // type. Several rows for the same model fetch the list again, and the later result
        // replaces the earlier one.
        iterator = excelShapeModels.iterator();
        while(iterator.hasNext()){
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();

            String key = repositoryName + "|||" + repositoryType;
            // PAL模型ID
            String palId = repositoryMap.get(key);
            PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
            // 定义数据
            List<JSONObject> shapeList = CoeDesignerUtil.getShapeMessageJson5(palId);
            shapeObjMap.put(key, shapeList);
        }
        // 获取模型上同个形状名称、形状类型出现的次数
        Map<String, Map<String,Integer>> sameShapeMap = new HashMap<String, Map<String, Integer>>();
        // Builds two maps for each repository from its shapes, both keyed by normalized shape text
        // plus "|||" plus the normalized shape title. shapeMap holds a shape id for each key, and
        // sameShapeMap counts how many shapes share that key.
        for(Map.Entry<String, List<JSONObject>> entry : shapeObjMap.entrySet()){
            String key = entry.getKey();
            List<JSONObject> shapeList = entry.getValue();
            for(JSONObject shapeObj : shapeList){
                String shapeId = shapeObj.getString("id");
                // The shape text and title are passed through replaceBlank and then stripped of
                // spaces before they become keys. The Excel shape name and type are used as read
                // and are not normalized the same way.
                String shapeName = com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil.replaceBlank(shapeObj.getString("text")).replace(" ", "");
                String shapeType = com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil.replaceBlank(shapeObj.getString("title")).replace(" ", "");

                String shapeKey = shapeName + "|||" + shapeType;
                if(!shapeMap.containsKey(key)){
                    shapeMap.put(key, new HashMap<String, String>());
                }
                // When two shapes share a key, the later one overwrites the earlier id here. Such
                // keys are caught by the sameShapeMap count before this id is ever used.
                shapeMap.get(key).put(shapeKey, shapeId);

                if(!sameShapeMap.containsKey(key)){
                    sameShapeMap.put(key, new HashMap<String, Integer>());
                }
                if(!sameShapeMap.get(key).containsKey(shapeKey)){
                    sameShapeMap.get(key).put(shapeKey, 0);
                }
                sameShapeMap.get(key).put(shapeKey, sameShapeMap.get(key).get(shapeKey) + 1);
            }
        }
        // 模型内相同的形状名称、形状个数多个
        iterator = excelShapeModels.iterator();
        while(iterator.hasNext()){
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();

            String key = repositoryName + "|||" + repositoryType;
            // PAL模型ID
            String palId = repositoryMap.get(key);
            PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);

            String shapeKey = shapeName + "|||" + shapeType;
            // A row is rejected when its name and type appear on more than one shape of its model.
            // For example, two shapes with the text A and the title T give a count of 2. These
            // rows go into the same moreMatchList as the model-level matches, but with the message
            // "出现PAL多个符合条件的模型形状".
            if(sameShapeMap.containsKey(key) && sameShapeMap.get(key).containsKey(shapeKey)
                    && sameShapeMap.get(key).get(shapeKey) > 1){
                RepositoryShapeInfoModel moreMatchModel = new RepositoryShapeInfoModel();
                moreMatchModel.setRepositoryId(palId);
                moreMatchModel.setRepositoryName(repositoryName);
                moreMatchModel.setMethodName(repositoryType);
                moreMatchModel.setMethodId(plModel.getMethodId());
                moreMatchModel.setShapeName(shapeName);
                moreMatchModel.setShapeType(shapeType);
                
                moreMatchModel.setExcelShapeModel(row);
                moreMatchModel.setResult("moreMatch");
                moreMatchModel.setRowOk(false);
                moreMatchModel.setRowMsg("出现PAL多个符合条件的模型形状");

                moreMatchList.add(moreMatchModel);
                iterator.remove();
            }
        }

        // 整理可更新数据（模型存在形状名称和形状类型的数据），不存在的为添加类型数据
        List<RepositoryShapeInfoModel> matchShapeList = new ArrayList<RepositoryShapeInfoModel>();
        // Every remaining row becomes an ok candidate. A row is "update" with the existing shape
        // id when its name and type key is in shapeMap. Otherwise it is "add" with an empty shape
        // id.
        iterator = excelShapeModels.iterator();
        while(iterator.hasNext()){
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();

            String key = repositoryName + "|||" + repositoryType;
            // PAL模型ID
            String palId = repositoryMap.get(key);
            PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);

            String shapeKey = shapeName + "|||" + shapeType;
            String result = "add";
            String shapeId = "";
            if(shapeMap.containsKey(key) && shapeMap.get(key).containsKey(shapeKey)){
                // 已存在形状
                shapeId = shapeMap.get(key).get(shapeKey);
                result = "update";
            }
            RepositoryShapeInfoModel shapeModel = new RepositoryShapeInfoModel();
            shapeModel.setRepositoryId(palId);
            shapeModel.setRepositoryName(repositoryName);
            shapeModel.setMethodName(repositoryType);
            shapeModel.setMethodId(plModel.getMethodId());
            shapeModel.setShapeId(shapeId);
            shapeModel.setShapeName(shapeName);
            shapeModel.setShapeType(shapeType);

            shapeModel.setExcelShapeModel(row);
            shapeModel.setResult(result);
            shapeModel.setRowOk(true);
            shapeModel.setRowMsg("");

            matchShapeList.add(shapeModel);
        }
        // 校验属性数据是否正确
        for(int i = 0;i < matchShapeList.size();i ++){
            // The second pass validates each cell of the candidate rows and stores the cell
            // results in checkResult. The final rowOk for the row is worked out from these results
            // further down.
            RepositoryShapeInfoModel model = matchShapeList.get(i);
            ExcelShapeModel row = model.getExcelShapeModel();

            String repositoryName = model.getRepositoryName();
            String methodId = model.getMethodId();
            String shapeName = model.getShapeName();
            String shapeType = model.getShapeType();
            String shapeId = model.getShapeId();

            String key = repositoryName + "|||" + methodId;
            // PAL模型ID
            String palId = repositoryMap.get(key);

            // 组装数据相关（用于返回页面）
            JSONArray rowJson = new JSONArray();
            List<String> rowDataList = row.getRowData();
            // rowData always has exactly titleList.size() entries, because getDataList reads one
            // value for each title. This is why titleList.get(j) lines up with each cell.
            for(int j = 0;j < rowDataList.size();j ++){
                String title = titleList.get(j);
                String cellValue = rowDataList.get(j);
                // The fixed columns other than the shape name are reported as valid, with their
                // value passed through BatchUtil.specialCharTransfer for display.
                if("模型名称".equals(title)){
                    JSONObject o = new JSONObject();
                    o.put("name", "模型名称");
                    o.put("name2", "模型名称");
                    o.put("value", BatchUtil.specialCharTransfer(cellValue));
                    o.put("isOk", true);
                    o.put("msg","");
                    rowJson.add(o);
                }else if("模型类型".equals(title)){
                    JSONObject o = new JSONObject();
                    o.put("name", "模型类型");
                    o.put("name2", "模型类型");
                    o.put("value", BatchUtil.specialCharTransfer(cellValue));
                    o.put("isOk", true);
                    o.put("msg","");
                    rowJson.add(o);
                }else if("形状名称".equals(title)){
                    JSONObject param = new JSONObject();
                    param.put("value", cellValue);
                    param.put("wsId", wsId);
                    // The shape name goes through the ValidShapeName strategy. Its string result
                    // is parsed back into a JSONObject, so the later isOk scan can read every cell
                    // the same way.
                    rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeName()).execute(param).toString()));
                }else if("形状类型".equals(title)){
                    JSONObject o = new JSONObject();
                    o.put("name", "形状类型");
                    o.put("name2", "形状类型");
                    o.put("value", BatchUtil.specialCharTransfer(cellValue));
                    o.put("isOk", true);
                    o.put("msg","");
                    rowJson.add(o);
                }else{
                    // Any other column is an extension title. The property name is the text
                    // between "扩展<" and the last ">". For example, "扩展<A>" gives "A".
                    // checkTitleRow has already required this form for every extra column.
                    String propertyName = title.substring(title.indexOf("扩展<") + 3, title.lastIndexOf(">"));
                    // 方法类型属性（带缓存）
                    JSONObject methodAttrs = queryMethodAttrs(wsId, methodId, shapeType);
                    // Attribute definitions are looked up for each pair of method id and shape
                    // type through the instance cache. Rows that share a method and shape type
                    // therefore share one ShapeUtil call.
                    if(methodAttrs.containsKey(propertyName)){
                        JSONObject attr = methodAttrs.getJSONObject(propertyName);
                        String attrType = attr.getString("type");
                        JSONObject param = new JSONObject();
                        param.put("title", propertyName);
                        param.put("attr", attr);
                        param.put("value", cellValue);
                        param.put("wsId", wsId);
                        // The validator is chosen by the attribute's "type": string/textarea,
                        // relation, awsorg, select/select_m and table each have their own
                        // strategy. Any other type is checked as a string.
                        if("string".equals(attrType) || "textarea".equals(attrType)){
                            // 文本、多行文本
                            rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeString()).execute(param).toString()));
                        }else if("relation".equals(attrType)){
                            // 流程引用
                            rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeRelation()).execute(param).toString()));
                        }else if("awsorg".equals(attrType)){
                            // 组织引用
                            rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeAwsOrg()).execute(param).toString()));
                        }else if("select_m".equals(attrType) || "select".equals(attrType)){
                            // 选择器
                            rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeSelect()).execute(param).toString()));
                        }else if("table".equals(attrType)){
                            // 表格
                            rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeTable()).execute(param).toString()));
                        }else{
                            // 其他类型
                            rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeString()).execute(param).toString()));
                        }
                    }else{
                        // A property that this shape type does not define is validated as an empty
                        // string with the attr "tmp". It still produces a cell, so the row keeps
                        // one entry per title.
                        JSONObject param = new JSONObject();
                        param.put("title", propertyName);
                        param.put("attr", "tmp");
                        param.put("value", "");
                        param.put("wsId", wsId);
                        rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeString()).execute(param).toString()));
                    }
                }
            }
            model.setCheckResult(rowJson);
        }

        // 合并所有待处理数据
        List<RepositoryShapeInfoModel> allDataList = new ArrayList<RepositoryShapeInfoModel>();
        // All the lists are merged so that the output covers every kept row, whether rejected or
        // not.
        allDataList.addAll(blankList);
        allDataList.addAll(excelRepeatList);
        allDataList.addAll(noMatchList);
        allDataList.addAll(noPermList);
        allDataList.addAll(moreMatchList);
        allDataList.addAll(readonlyList);
        allDataList.addAll(matchShapeList);
        // Sorting by row number puts the rows back in sheet order. Row numbers are small positive
        // counts, so the subtraction comparator cannot overflow.
        allDataList.sort((model1, model2) -> model1.getExcelShapeModel().getRow() - model2.getExcelShapeModel().getRow());

        // 组装返回参数
        int totalCount = allDataList.size();
        // Each rejection count is the size of its list. Note that moreMatchCount includes both the
        // model-level and the shape-level duplicates.
        int repeatCount = excelRepeatList.size();
        int blankCount = blankList.size();
        int noMatchCount = noMatchList.size();
        int noPermCount = noPermList.size();
        int moreMatchCount = moreMatchList.size();
        int readonlyCount = readonlyList.size();

        int okCount = 0;
        int errCount = 0;
        JSONArray arr = null;
        // A candidate row is ok only if every one of its cells has isOk true. okCount and errCount
        // split only the add/update rows, so the two sum to the size of matchShapeList.
        for(RepositoryShapeInfoModel model : matchShapeList){
            model.setRowOk(true);
            arr = model.getCheckResult();
            for(int i = 0;i < arr.size();i ++){
                if(!arr.getJSONObject(i).getBooleanValue("isOk")){
                    model.setRowOk(false);
                }
            }
            if(model.isRowOk()){
                okCount ++;
            }else{
                errCount ++;
            }
        }

        // 根据状态，返回不同的数据
        JSONArray result = new JSONArray();
        // Builds the output rows in sorted order. Rejected rows echo their raw cell values.
        // Candidate rows carry the validated cells together with the ids needed for the later
        // import.
        for(int i = 0;i < allDataList.size();i ++){
            RepositoryShapeInfoModel model = allDataList.get(i);
            //repeat 重复的数据、blank 为空、add 需要新增到PAL的数据、update 需要更新PAL的数据
            if("blank".equals(model.getResult()) || "repeat".equals(model.getResult())
                    || "noMatch".equals(model.getResult()) || "noPerm".equals(model.getResult())
                    || "moreMatch".equals(model.getResult()) || "readonly".equals(model.getResult())){
                JSONArray row = new JSONArray();
                List<String> list = model.getExcelShapeModel().getRowData();
                for(int j = 0;j < list.size();j ++){
                    String s = list.get(j);
                    JSONObject cell = new JSONObject();
                    cell.put("name", titleList.get(j));
                    // The "name2" value for rejected rows wraps every title, including the fixed
                    // ones, in "扩展<>". This differs from the candidate cells, where fixed columns
                    // keep their plain name.
                    cell.put("name2", "扩展<" +  titleList.get(j) + ">");
                    // A rejected row reports its reason on the model-name cell alone, which is
                    // marked not ok. The other cells are marked ok with an empty message.
                    if("模型名称".equals(titleList.get(j))){
                        cell.put("isOk", false);
                        cell.put("msg", model.getRowMsg());
                    }else{
                        cell.put("isOk", true);
                        cell.put("msg", "");
                    }
                    cell.put("value", s);
                    row.add(cell);
                }
                JSONObject rowResult = new JSONObject();
                // 添加校验数据
                rowResult.put("row", row);
                // Excel中行号
                rowResult.put("excelNo", model.getExcelShapeModel().getRow());
                // 是否校验通过
                rowResult.put("isRowOk", model.isRowOk());
                // 结果(重复,空)
                rowResult.put("result", model.getResult());
                result.add(rowResult);
            }else if("add".equals(model.getResult()) || "update".equals(model.getResult())){
                // Add and update rows also return repositoryId and shapeId. shapeId is the matched
                // shape id for an update and empty for an add.
                JSONArray row = model.getCheckResult();
                JSONObject rowResult = new JSONObject();
                // 添加校验数据
                rowResult.put("row", row);
                // Excel中行号
                rowResult.put("excelNo", model.getExcelShapeModel().getRow());
                // 是否校验通过
                rowResult.put("isRowOk", model.isRowOk());
                // 结果(add,update)
                rowResult.put("result", model.getResult());
                // 模型ID
                rowResult.put("repositoryId", model.getRepositoryId());
                // 形状ID
                rowResult.put("shapeId", model.getShapeId());

                result.add(rowResult);
            }
        }

        // Summary returned as "data.data": the per-row "result" array, "totalCount" of kept rows,
        // one count per rejection category, and the ok/err split of the candidates.
        JSONObject ro = new JSONObject();
        ro.put("result", result);
        ro.put("totalCount", totalCount);
        ro.put("repeatCount", repeatCount);
        ro.put("blankCount", blankCount);
        ro.put("noPermCount", noPermCount);
        ro.put("moreMatchCount", moreMatchCount);
        ro.put("readonlyCount", readonlyCount);
        ro.put("noMatchCount", noMatchCount);

        ro.put("okCount", okCount);
        ro.put("errCount", errCount);
        return ro;
    }

    /**
     * 根据业务要求校验数据
     * @param uc
     * @param excelShapeModels
     * @return
     */
    private JSONObject checkImportData(String wsId, String teamId, String methodCategory, UserContext uc,
                                 List<ExcelShapeModel> excelShapeModels, List<String> titleList){

        // 模型名称、模型类型、形状名称、形状类型、流程分支、形状编号为空的数据
        Iterator<ExcelShapeModel> iterator = excelShapeModels.iterator();
        // Import counterpart of checkData. It requires six fields, reads in-use repositories
        // instead of recent ones, and also rejects models whose definition already has elements.
        // Every surviving row is marked "add". As in checkData, each stage removes its rejected
        // rows from the shared list.
        List<RepositoryShapeInfoModel> blankList = new ArrayList<RepositoryShapeInfoModel>();
        while(iterator.hasNext()){
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();
            String shapeBranch = row.getShapeBranch();
            String shapeNo = row.getShapeNo();

            // The branch and the shape number are required here too, and a row missing any of the
            // six fields is rejected as blank.
            if(UtilString.isEmpty(repositoryName)
                    || UtilString.isEmpty(repositoryType)
                    || UtilString.isEmpty(shapeName)
                    || UtilString.isEmpty(shapeType)
                    || UtilString.isEmpty(shapeBranch)
                    || UtilString.isEmpty(shapeNo)){

                RepositoryShapeInfoModel blankModel = new RepositoryShapeInfoModel();
                blankModel.setRepositoryName(repositoryName);
                blankModel.setMethodName(repositoryType);
                blankModel.setShapeName(shapeName);
                blankModel.setShapeType(shapeType);
                blankModel.setShapeBranch(shapeBranch);
                blankModel.setShapeNo(shapeNo);

                blankModel.setExcelShapeModel(row);
                blankModel.setResult("blank");
                blankModel.setRowOk(false);
                blankModel.setRowMsg("模型名称、模型类型、形状名称、形状类型、流程分支、形状编号不允许为空");

                blankList.add(blankModel);
                iterator.remove();
            }
        }

        // Excel中模型名称、模型类型、形状名称、形状类型、流程分支、形状编号的重复
        // Excel模型名称、模型类型、形状名称、形状类型、流程分支、形状编号重复的数据
        List<RepositoryShapeInfoModel> excelRepeatList = new ArrayList<RepositoryShapeInfoModel>();
        Map<String,Integer> tmpMap = new HashMap<String, Integer>();
        iterator = excelShapeModels.iterator();
        while(iterator.hasNext()) {
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();
            String shapeBranch = row.getShapeBranch();
            String shapeNo = row.getShapeNo();

            // Duplicates are detected on all six fields. Two rows that differ only in shape
            // number, for example, are both kept.
            String key = repositoryName + "|" + repositoryType + "|" + shapeName + "|" + shapeType + "|" + shapeBranch + "|" + shapeNo;
            if(tmpMap.containsKey(key)){
                RepositoryShapeInfoModel repeatModel = new RepositoryShapeInfoModel();
                repeatModel.setRepositoryName(repositoryName);
                repeatModel.setMethodName(repositoryType);
                repeatModel.setShapeName(shapeName);
                repeatModel.setShapeType(shapeType);
                repeatModel.setShapeBranch(shapeBranch);
                repeatModel.setShapeNo(shapeNo);

                repeatModel.setExcelShapeModel(row);
                repeatModel.setResult("repeat");
                repeatModel.setRowOk(false);
                repeatModel.setRowMsg("与第" + tmpMap.get(key) + "行重复");

                excelRepeatList.add(repeatModel);
                iterator.remove();
            }else{
                tmpMap.put(key, row.getRow());
            }
        }

        // 模型名称+模型类型在PAL中不存在
        // 获取仓库数据
        List<PALRepositoryModel> inuseRepositoryList = ProcessUtil.getInuseRepositoryList(wsId, methodCategory);
        // Built like the repository map in checkData, but from ProcessUtil.getInuseRepositoryList.
        // The same localized key rule applies, and the last repository listed wins on a shared
        // key.
        Map<String, String> repositoryMap = new HashMap<String, String>();
        Map<String, Integer> repeatNameCountMap = new HashMap<>();
        for(PALRepositoryModel model : inuseRepositoryList){
            String key = model.getName() + "|||" + I18nRes.findValue("com.evvalio.apps.coe.pal", model.getMethodId());
            repositoryMap.put(key, model.getId());
            if(!repeatNameCountMap.containsKey(key)){
                repeatNameCountMap.put(key, 0);
            }
            repeatNameCountMap.put(key, repeatNameCountMap.get(key) + 1);
        }
        List<RepositoryShapeInfoModel> noMatchList = new ArrayList<RepositoryShapeInfoModel>();
        iterator = excelShapeModels.iterator();
        while(iterator.hasNext()){
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();
            String shapeBranch = row.getShapeBranch();
            String shapeNo = row.getShapeNo();

            String key = repositoryName + "|||" + repositoryType;
            if(!repositoryMap.containsKey(key)){
                RepositoryShapeInfoModel noMatchModel = new RepositoryShapeInfoModel();
                noMatchModel.setRepositoryName(repositoryName);
                noMatchModel.setMethodName(repositoryType);
                noMatchModel.setShapeName(shapeName);
                noMatchModel.setShapeType(shapeType);
                noMatchModel.setShapeBranch(shapeBranch);
                noMatchModel.setShapeNo(shapeNo);

                noMatchModel.setExcelShapeModel(row);
                noMatchModel.setResult("noMatch");
                noMatchModel.setRowOk(false);
                noMatchModel.setRowMsg("PAL中不存在对应的模型");

                noMatchList.add(noMatchModel);
                iterator.remove();
            }
        }

        // 不存在对应的数据维护权限
        List<RepositoryShapeInfoModel> noPermList = new ArrayList<RepositoryShapeInfoModel>();
        if(!UtilString.isEmpty(teamId)){
            iterator = excelShapeModels.iterator();
            // 获取数据维护权限的版本ID集合
            Set<String> permVerIds = BatchUtil.getPermVersionIds(wsId, teamId, uc.getUID());
            while(iterator.hasNext()){
                ExcelShapeModel row = iterator.next();
                String repositoryName = row.getRepositoryName();
                String repositoryType = row.getRepositoryType();
                String shapeName = row.getShapeName();
                String shapeType = row.getShapeType();
                String shapeBranch = row.getShapeBranch();
                String shapeNo = row.getShapeNo();

                String key = repositoryName + "|||" + repositoryType;
                // PAL模型ID
                String palId = repositoryMap.get(key);
                PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
                // Inside the permission pass, the definition of each row's model is loaded so that
                // a model which already holds elements can be rejected here. A missing definition
                // leaves elements null, and that case is left to the next stage.
                BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(plModel.getId(), 0);
                // 无定义的模型在后续定义校验中处理
                JSONObject elements = null;
                if(defineModel != null){
                    String define = defineModel.getDefinition();
                    JSONObject definition = JSON.parseObject(define);
                    elements = definition.getJSONObject("elements");
                }

                if(!permVerIds.contains(plModel.getVersionId())){
                    RepositoryShapeInfoModel noPermModel = new RepositoryShapeInfoModel();
                    noPermModel.setRepositoryName(repositoryName);
                    noPermModel.setMethodName(repositoryType);
                    noPermModel.setShapeName(shapeName);
                    noPermModel.setShapeType(shapeType);
                    noPermModel.setShapeBranch(shapeBranch);
                    noPermModel.setShapeNo(shapeNo);

                    noPermModel.setExcelShapeModel(row);
                    noPermModel.setResult("noPerm");
                    noPermModel.setRowOk(false);
                    noPermModel.setRowMsg("没有对应的数据编辑权限");

                    noPermList.add(noPermModel);
                    iterator.remove();
                }else if(null != elements && !elements.isEmpty()){
                    RepositoryShapeInfoModel noPermModel = new RepositoryShapeInfoModel();
                    noPermModel.setRepositoryName(repositoryName);
                    noPermModel.setMethodName(repositoryType);
                    noPermModel.setShapeName(shapeName);
                    noPermModel.setShapeType(shapeType);
                    noPermModel.setShapeBranch(shapeBranch);
                    noPermModel.setShapeNo(shapeNo);

                    noPermModel.setExcelShapeModel(row);
                    noPermModel.setResult("noPerm");
                    noPermModel.setRowOk(false);
                    noPermModel.setRowMsg("模型已存在形状信息");

                    noPermList.add(noPermModel);
                    iterator.remove();
                }
            }
        }

        // 获取PAL定义信息判断模型是否已存在形状
        iterator = excelShapeModels.iterator();
        // This stage runs whether or not a team id was given, and repeats the element check for
        // every remaining row. Without a team id, this is the only place where existing shapes are
        // detected.
        while(iterator.hasNext()){
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();
            String shapeBranch = row.getShapeBranch();
            String shapeNo = row.getShapeNo();

            String key = repositoryName + "|||" + repositoryType;
            // PAL模型ID
            String palId = repositoryMap.get(key);
            PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
            BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(plModel.getId(), 0);
            String define = "";
            // A model without a stored definition gets one built by CoeDesignerUtil.createModel
            // with history creation turned off. Only its definition text is parsed here. The built
            // model is not kept after this iteration.
            if (defineModel == null) {
                defineModel = CoeDesignerUtil.createModel(palId, 0);
                defineModel.setCreateHistory(false);
                define = defineModel.getDefinition();
            } else {
                define = defineModel.getDefinition();
            }
            JSONObject definition = JSON.parseObject(define);
            JSONObject elements = definition.getJSONObject("elements");
            // Any non-empty "elements" object means the model already has shapes, and the row is
            // rejected in the noPerm category.
            if(null != elements && !elements.isEmpty()){
                RepositoryShapeInfoModel noPermModel = new RepositoryShapeInfoModel();
                noPermModel.setRepositoryName(repositoryName);
                noPermModel.setMethodName(repositoryType);
                noPermModel.setShapeName(shapeName);
                noPermModel.setShapeType(shapeType);
                noPermModel.setShapeBranch(shapeBranch);
                noPermModel.setShapeNo(shapeNo);

                noPermModel.setExcelShapeModel(row);
                noPermModel.setResult("noPerm");
                noPermModel.setRowOk(false);
                noPermModel.setRowMsg("模型已存在形状信息");

                noPermList.add(noPermModel);
                iterator.remove();
            }
        }

        // 相同的模型ID多个
        List<RepositoryShapeInfoModel> moreMatchList = new ArrayList<RepositoryShapeInfoModel>();
        // Same rule as checkData: rows whose name and type match more than one in-use repository
        // are rejected as moreMatch.
        iterator = excelShapeModels.iterator();
        while(iterator.hasNext()){
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();
            String shapeBranch = row.getShapeBranch();
            String shapeNo = row.getShapeNo();

            String key = repositoryName + "|||" + repositoryType;
            // PAL模型ID
            String palId = repositoryMap.get(key);
            PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
            // 同一模型个数
            if(repeatNameCountMap.get(key) > 1){
                RepositoryShapeInfoModel moreMatchModel = new RepositoryShapeInfoModel();
                moreMatchModel.setRepositoryId(palId);
                moreMatchModel.setRepositoryName(repositoryName);
                moreMatchModel.setMethodName(repositoryType);
                moreMatchModel.setMethodId(plModel.getMethodId());
                moreMatchModel.setShapeName(shapeName);
                moreMatchModel.setShapeType(shapeType);
                moreMatchModel.setShapeBranch(shapeBranch);
                moreMatchModel.setShapeNo(shapeNo);

                moreMatchModel.setExcelShapeModel(row);
                moreMatchModel.setResult("moreMatch");
                moreMatchModel.setRowOk(false);
                moreMatchModel.setRowMsg("出现PAL多个符合条件的模型");

                moreMatchList.add(moreMatchModel);
                iterator.remove();
            }
        }

        // 模型状态为已发布、审批中、已停用
        List<RepositoryShapeInfoModel> readonlyList = new ArrayList<RepositoryShapeInfoModel>();
        // Same readonly rule as checkData: published, under-approval and stopped models cannot be
        // edited, so their rows are rejected.
        iterator = excelShapeModels.iterator();
        while(iterator.hasNext()){
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();
            String shapeBranch = row.getShapeBranch();
            String shapeNo = row.getShapeNo();

            String key = repositoryName + "|||" + repositoryType;
            // PAL模型ID
            String palId = repositoryMap.get(key);
            PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
            if(plModel.isPublish() || plModel.isApproval() || plModel.isStop()){
                String status = plModel.isPublish() ? "已发布" : plModel.isApproval() ? "审批中" : "已停用";
                RepositoryShapeInfoModel readonlyModel = new RepositoryShapeInfoModel();
                readonlyModel.setRepositoryId(palId);
                readonlyModel.setRepositoryName(repositoryName);
                readonlyModel.setMethodName(repositoryType);
                readonlyModel.setMethodId(plModel.getMethodId());
                readonlyModel.setShapeName(shapeName);
                readonlyModel.setShapeType(shapeType);
                readonlyModel.setShapeBranch(shapeBranch);
                readonlyModel.setShapeNo(shapeNo);

                readonlyModel.setExcelShapeModel(row);
                readonlyModel.setResult("readonly");
                readonlyModel.setRowOk(false);
                readonlyModel.setRowMsg("模型" + status + "不可编辑");

                readonlyList.add(readonlyModel);
                iterator.remove();
            }
        }

        // 整理可更新数据（模型存在形状名称和形状类型的数据），不存在的为添加类型数据
        List<RepositoryShapeInfoModel> matchShapeList = new ArrayList<RepositoryShapeInfoModel>();
        iterator = excelShapeModels.iterator();
        while(iterator.hasNext()){
            ExcelShapeModel row = iterator.next();
            String repositoryName = row.getRepositoryName();
            String repositoryType = row.getRepositoryType();
            String shapeName = row.getShapeName();
            String shapeType = row.getShapeType();
            String shapeBranch = row.getShapeBranch();
            String shapeNo = row.getShapeNo();

            String key = repositoryName + "|||" + repositoryType;
            // PAL模型ID
            String palId = repositoryMap.get(key);
            PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);

            String shapeKey = shapeName + "|||" + shapeType;
            // Every surviving row is marked "add", since the earlier stages left only models with
            // no existing elements. No shape id is set on these models.
            String result = "add";
            String shapeId = "";
            RepositoryShapeInfoModel shapeModel = new RepositoryShapeInfoModel();
            shapeModel.setRepositoryId(palId);
            shapeModel.setRepositoryName(repositoryName);
            shapeModel.setMethodName(repositoryType);
            shapeModel.setMethodId(plModel.getMethodId());
            shapeModel.setShapeName(shapeName);
            shapeModel.setShapeType(shapeType);

            shapeModel.setExcelShapeModel(row);
            shapeModel.setResult(result);
            shapeModel.setRowOk(true);
            shapeModel.setRowMsg("");

            matchShapeList.add(shapeModel);
        }
        // 校验属性数据是否正确
        for(int i = 0;i < matchShapeList.size();i ++){
            RepositoryShapeInfoModel model = matchShapeList.get(i);
            ExcelShapeModel row = model.getExcelShapeModel();

            String repositoryName = model.getRepositoryName();
            String methodId = model.getMethodId();
            String shapeName = model.getShapeName();
            String shapeType = model.getShapeType();
            String shapeBranch = model.getShapeBranch();
            String shapeNo = model.getShapeNo();
            String shapeId = model.getShapeId();

            String key = repositoryName + "|||" + methodId;
            // PAL模型ID
            String palId = repositoryMap.get(key);

            // 组装数据相关（用于返回页面）
            JSONArray rowJson = new JSONArray();
            List<String> rowDataList = row.getRowData();
            // Same per-cell validation as checkData, with two more fixed columns shown as valid.
            // rowData again has one value for each title.
            for(int j = 0;j < rowDataList.size();j ++){
                String title = titleList.get(j);
                String cellValue = rowDataList.get(j);
                if("模型名称".equals(title)){
                    JSONObject o = new JSONObject();
                    o.put("name", "模型名称");
                    o.put("name2", "模型名称");
                    o.put("value", BatchUtil.specialCharTransfer(cellValue));
                    o.put("isOk", true);
                    o.put("msg","");
                    rowJson.add(o);
                }else if("模型类型".equals(title)){
                    JSONObject o = new JSONObject();
                    o.put("name", "模型类型");
                    o.put("name2", "模型类型");
                    o.put("value", BatchUtil.specialCharTransfer(cellValue));
                    o.put("isOk", true);
                    o.put("msg","");
                    rowJson.add(o);
                }else if("形状名称".equals(title)){
                    JSONObject param = new JSONObject();
                    param.put("value", cellValue);
                    param.put("wsId", wsId);
                    rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeName()).execute(param).toString()));
                }else if("形状类型".equals(title)){
                    JSONObject o = new JSONObject();
                    o.put("name", "形状类型");
                    o.put("name2", "形状类型");
                    o.put("value", BatchUtil.specialCharTransfer(cellValue));
                    o.put("isOk", true);
                    o.put("msg","");
                    rowJson.add(o);
                }else if("流程分支".equals(title)){
                    JSONObject o = new JSONObject();
                    o.put("name", "流程分支");
                    o.put("name2", "流程分支");
                    o.put("value", BatchUtil.specialCharTransfer(cellValue));
                    o.put("isOk", true);
                    o.put("msg","");
                    rowJson.add(o);
                }else if("形状编号".equals(title)){
                    JSONObject o = new JSONObject();
                    o.put("name", "形状编号");
                    o.put("name2", "形状编号");
                    o.put("value", BatchUtil.specialCharTransfer(cellValue));
                    o.put("isOk", true);
                    o.put("msg","");
                    rowJson.add(o);
                }else{
                    String propertyName = title.substring(title.indexOf("扩展<") + 3, title.lastIndexOf(">"));
                    // 方法类型属性（带缓存）
                    JSONObject methodAttrs = queryMethodAttrs(wsId, methodId, shapeType);
                    if(methodAttrs.containsKey(propertyName)){
                        JSONObject attr = methodAttrs.getJSONObject(propertyName);
                        String attrType = attr.getString("type");
                        JSONObject param = new JSONObject();
                        param.put("title", propertyName);
                        param.put("attr", attr);
                        param.put("value", cellValue);
                        param.put("wsId", wsId);
                        // The dispatch matches checkData except that it has no table branch, so a
                        // table attribute is validated by the string strategy here.
                        if("string".equals(attrType) || "textarea".equals(attrType)){
                            // 文本、多行文本
                            rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeString()).execute(param).toString()));
                        }else if("relation".equals(attrType)){
                            // 流程引用
                            rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeRelation()).execute(param).toString()));
                        }else if("awsorg".equals(attrType)){
                            // 组织引用
                            rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeAwsOrg()).execute(param).toString()));
                        }else if("select_m".equals(attrType) || "select".equals(attrType)){
                            // 选择器
                            rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeSelect()).execute(param).toString()));
                        }else{
                            // 其他类型
                            rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeString()).execute(param).toString()));
                        }
                    }else{
                        JSONObject param = new JSONObject();
                        param.put("title", propertyName);
                        param.put("attr", "tmp");
                        param.put("value", "");
                        param.put("wsId", wsId);
                        rowJson.add(JSONObject.parseObject(new ValidShape(new ValidShapeString()).execute(param).toString()));
                    }
                }
            }
            model.setCheckResult(rowJson);
        }

        // 合并所有待处理数据
        List<RepositoryShapeInfoModel> allDataList = new ArrayList<RepositoryShapeInfoModel>();
        allDataList.addAll(blankList);
        allDataList.addAll(excelRepeatList);
        allDataList.addAll(noMatchList);
        allDataList.addAll(noPermList);
        allDataList.addAll(moreMatchList);
        allDataList.addAll(readonlyList);
        allDataList.addAll(matchShapeList);
        // As in checkData, the merged rows are sorted by their row number, so the output follows
        // sheet order.
        allDataList.sort((model1, model2) -> model1.getExcelShapeModel().getRow() - model2.getExcelShapeModel().getRow());

        // 组装返回参数
        int totalCount = allDataList.size();
        int repeatCount = excelRepeatList.size();
        int blankCount = blankList.size();
        int noMatchCount = noMatchList.size();
        int noPermCount = noPermList.size();
        int moreMatchCount = moreMatchList.size();
        int readonlyCount = readonlyList.size();

        int okCount = 0;
        int errCount = 0;
        JSONArray arr = null;
        // A candidate row is ok only when none of its cells failed. Only add rows reach this loop
        // in the import flow.
        for(RepositoryShapeInfoModel model : matchShapeList){
            model.setRowOk(true);
            arr = model.getCheckResult();
            for(int i = 0;i < arr.size();i ++){
                if(!arr.getJSONObject(i).getBooleanValue("isOk")){
                    model.setRowOk(false);
                }
            }
            if(model.isRowOk()){
                okCount ++;
            }else{
                errCount ++;
            }
        }

        // 根据状态，返回不同的数据
        JSONArray result = new JSONArray();
        for(int i = 0;i < allDataList.size();i ++){
            RepositoryShapeInfoModel model = allDataList.get(i);
            //repeat 重复的数据、blank 为空、add 需要新增到PAL的数据、update 需要更新PAL的数据
            if("blank".equals(model.getResult()) || "repeat".equals(model.getResult())
                    || "noMatch".equals(model.getResult()) || "noPerm".equals(model.getResult())
                    || "moreMatch".equals(model.getResult()) || "readonly".equals(model.getResult())){
                JSONArray row = new JSONArray();
                List<String> list = model.getExcelShapeModel().getRowData();
                for(int j = 0;j < list.size();j ++){
                    String s = list.get(j);
                    JSONObject cell = new JSONObject();
                    cell.put("name", titleList.get(j));
                    cell.put("name2", "扩展<" +  titleList.get(j) + ">");
                    if("模型名称".equals(titleList.get(j))){
                        cell.put("isOk", false);
                        cell.put("msg", model.getRowMsg());
                    }else{
                        cell.put("isOk", true);
                        cell.put("msg", "");
                    }
                    cell.put("value", s);
                    row.add(cell);
                }
                JSONObject rowResult = new JSONObject();
                // 添加校验数据
                rowResult.put("row", row);
                // Excel中行号
                rowResult.put("excelNo", model.getExcelShapeModel().getRow());
                // 是否校验通过
                rowResult.put("isRowOk", model.isRowOk());
                // 结果(重复,空)
                rowResult.put("result", model.getResult());
                result.add(rowResult);
            }else if("add".equals(model.getResult()) || "update".equals(model.getResult())){
                JSONArray row = model.getCheckResult();
                JSONObject rowResult = new JSONObject();
                // 添加校验数据
                rowResult.put("row", row);
                // Excel中行号
                rowResult.put("excelNo", model.getExcelShapeModel().getRow());
                // 是否校验通过
                rowResult.put("isRowOk", model.isRowOk());
                // 结果(add,update)
                rowResult.put("result", model.getResult());
                // 模型ID
                rowResult.put("repositoryId", model.getRepositoryId());
                // 形状ID
                rowResult.put("shapeId", model.getShapeId());

                result.add(rowResult);
            }
        }

        // Same response shape as checkData, so the front end can render both flows with the same
        // code.
        JSONObject ro = new JSONObject();
        ro.put("result", result);
        ro.put("totalCount", totalCount);
        ro.put("repeatCount", repeatCount);
        ro.put("blankCount", blankCount);
        ro.put("noPermCount", noPermCount);
        ro.put("moreMatchCount", moreMatchCount);
        ro.put("readonlyCount", readonlyCount);
        ro.put("noMatchCount", noMatchCount);

        ro.put("okCount", okCount);
        ro.put("errCount", errCount);
        return ro;
    }

    /**
     * Returns the attribute definitions for a pair of method id and value, where the value is the
     * shape type. Results are memoized in methodAttrMap, first by method id and then by value.
     * Whatever ShapeUtil returns is cached, and the cache lives as long as this ValidShapeExcel
     * instance.
     */
    private JSONObject queryMethodAttrs(String wsId, String methodId, String value){
        JSONObject result = null;
        // Both levels must contain the key for a cache hit. A known method with a new shape type
        // falls through to the lookup and is then added to the method's existing inner map.
        if(methodAttrMap.containsKey(methodId) && methodAttrMap.get(methodId).containsKey(value)){
            result = methodAttrMap.get(methodId).get(value);
        }else{
            result = ShapeUtil.getProcessShapeMethodAttr(wsId, methodId, value);
            if(!methodAttrMap.containsKey(methodId)){
                Map<String, JSONObject> map = new HashMap<String, JSONObject>();
                map.put(value, result);
                methodAttrMap.put(methodId, map);
            }else{
                methodAttrMap.get(methodId).put(value, result);
            }
        }
        return result;
    }

    /**
     * Escapes text taken from the sheet before it is embedded in the HTML error messages. A null
     * input returns null.
     */
    private String escapeHtml(String text){
        if(text == null){
            return null;
        }
        // "&" is replaced first so that the ampersands in the entities added afterwards are not
        // escaped again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * 排序
     * @param array
     */
    private JSONArray sort(JSONArray array){
        // Sorts rows, each a JSONArray, by the dotted number in the "value" of the first cell. It
        // round-trips through a JSON string to get a list of JSONArray, and returns a new array
        // without reordering the input.
        List<JSONArray> list = JSONObject.parseArray(array.toJSONString(), JSONArray.class);
        Collections.sort(list, new Comparator<JSONArray>() {
            @Override
            public int compare(JSONArray o1, JSONArray o2) {
                // Each dotted value is split into numeric parts. Integer.parseInt throws
                // NumberFormatException if a part is not an integer.
                String[] no1 = o1.getJSONObject(0).getString("value").split("\\.");
                String[] no2 = o2.getJSONObject(0).getString("value").split("\\.");
                int minLength = no1.length <= no2.length ? no1.length : no2.length;
                for(int i = 0;i < minLength;i ++){
                    int n1 = Integer.parseInt(no1[i]);
                    int n2 = Integer.parseInt(no2[i]);
                    if(n1 != n2){
                        return n1 - n2;
                    }
                }
                // Parts are compared numerically, so "1.2" sorts before "1.10" (2 < 10). When all
                // the shared parts are equal, the shorter value comes first, so "1.2" sorts before
                // "1.2.1".
                return no1.length - no2.length;
            }
        });
        // The sorted list is serialized and parsed again to give back a JSONArray.
        return JSONArray.parseArray(JSON.toJSONString(list));
    }
    
    /**
     * 获取工作表数据（行数据内容）
     * @param sheet
     * @param titleList
     * @return
     */
    private List<List<String>> getDataList(XSSFSheet sheet, List<String> titleList){
        // Reads the data rows below the header. Each kept row holds exactly one value per title,
        // and the cells to the right of the header are ignored.
        List<List<String>> dataList = new ArrayList<List<String>>();
        // Rows 1 through getLastRowNum are read inclusively. Missing rows, for which getRow
        // returns null, are skipped.
        for(int i = 1;i <= sheet.getLastRowNum();i ++){
            XSSFRow row = sheet.getRow(i);
            if(row != null){
                List<String> rowList = new ArrayList<String>();
                // A cell is read even when its row has fewer cells than the header, so every list
                // has titleList.size() entries and the column positions stay aligned.
                for(int j = 0;j < titleList.size();j ++){
                    XSSFCell cell = row.getCell(j);
                    rowList.add(POIUtil.getCellValueByCell(cell));
                }
                // 判断是否全是空数据，是则不录入
                boolean flag = false;
                // A row is kept if at least one of its values is non-empty. Rows that are entirely
                // blank are dropped before any numbering, so they never appear in the results or
                // the counts.
                for(int j = 0;j < rowList.size();j ++){
                    if(!UtilString.isEmpty(rowList.get(j))){
                        flag = true;
                    }
                }
                if(flag){
                    dataList.add(rowList);
                }
            }
        }
        return dataList;
    }
    
    /**
     * 校验标题行
     * @param wsId
     * @param titleRow
     * @param methodCategory
     * @return
     */
    public ResponseObject checkTitleRow(String wsId, List<String> titleRow, String methodCategory){
        // 基础标题校验
        if(titleRow.size() < ShapeConst.SHAPE_TITLE_ROW.length){
            // Validates the relation header in three steps, each returning on its first failure.
            // First, the fixed columns must match ShapeConst.SHAPE_TITLE_ROW in count and order.
            // Second, every extra column must have the form "扩展<name>", with the name among the
            // method attributes. Third, no extra title may repeat.
            StringBuilder msg = new StringBuilder();
            msg.append("固定属性标题要求：").append("模型名称、模型类型、形状名称、形状类型").append("<br><br>");
            msg.append("请按照以上固定属性内容及顺序调整工作表并重新上传Excel文件");
            msg.insert(0, errMsg);
            return ResponseObject.newErrResponse(msg.toString());
        }
        List<String> illegalBaseTitle = new ArrayList<>();
        // Only the positions covered by the fixed array are compared with it. Every mismatch is
        // collected, so one message lists all the wrong fixed titles.
        for(int i = 0; i < titleRow.size();i ++){
            if(i < ShapeConst.SHAPE_TITLE_ROW.length 
                    && !ShapeConst.SHAPE_TITLE_ROW[i].equals(titleRow.get(i))){
                illegalBaseTitle.add(escapeHtml(titleRow.get(i)));
            }
        }
        if(illegalBaseTitle.size() > 0){
            StringBuilder msg = new StringBuilder();
            msg.append("固定属性标题要求：").append("模型名称、模型类型、形状名称、形状类型").append("<br><br>");
            msg.append("不符合要求的属性标题范围："+String.join("、", illegalBaseTitle)).append("<br><br>");
            msg.append("请按照以上固定属性内容及顺序调整工作表并重新上传Excel文件");
            msg.insert(0, errMsg);
            return ResponseObject.newErrResponse(msg.toString());
        }
        
        // 属性标题范围校验
        if(titleRow.size() > ShapeConst.SHAPE_TITLE_ROW.length){
            // 不在属性范围内的数据
            List<String> illegalAttrTitle = new ArrayList<>();
            // 属性定义项目方法类型属性
            Set<String> attributeNames = ShapeUtil.getShapeMethodAttrNames(wsId, methodCategory);
            // The extra columns start right after the fixed ones. Their allowed names come from
            // ShapeUtil.getShapeMethodAttrNames for this method category.
            for(int i = ShapeConst.SHAPE_TITLE_ROW.length;i < titleRow.size();i ++){
                String title = titleRow.get(i);
                int prefix = title.indexOf("扩展<");
                int suffix = title.lastIndexOf(">");
                // A title is legal when "扩展<" occurs in it and its last ">" is the final character
                // and comes after the prefix. "扩展<A>" passes with prefix 0 and suffix 4. "扩展<A>x"
                // fails because the suffix at 4 is not length-1 at 5. Text in front of the prefix
                // is not checked.
                if(prefix == -1 || suffix == -1 || prefix > suffix || suffix != title.length() - 1){
                    illegalAttrTitle.add(escapeHtml(title));
                }else{
                    // The property name lies between the prefix and the final ">". It must be in
                    // the attribute name set, or the title is listed as illegal.
                    String propertyName = title.substring(prefix + 3, suffix);
                    if(!attributeNames.contains(propertyName)){
                        illegalAttrTitle.add(escapeHtml(title));
                    }
                }
            }
            if(illegalAttrTitle.size() > 0){
                // The allowed names are sorted in natural String order so that the error message
                // lists them in a stable order.
                List<String> list = new ArrayList<>(attributeNames);
                list.sort((name1, name2) -> name1.compareTo(name2));
                StringBuilder msg = new StringBuilder();
                msg.append("扩展属性要求格式：扩展&ltxxx&gt;").append("<br><br>");
                msg.append("标准扩展属性范围："+String.join("、", list)).append("<br><br>");
                msg.append("不符合要求的属性标题范围："+String.join("、", illegalAttrTitle)).append("<br><br>");
                msg.append("请按照以上格式及标准扩展属性范围调整工作表并重新上传Excel文件");
                msg.insert(0, errMsg);
                return ResponseObject.newErrResponse(msg.toString());
            }
            
            // 属性重复校验
            List<String> repeatTitle = new ArrayList<>();
            // Duplicates are found by comparing the full title strings of the extra columns, after
            // the range check has passed. A repeated title is listed once for each extra
            // occurrence.
            Set<String> set = new HashSet<>();
            for(int i = ShapeConst.SHAPE_TITLE_ROW.length;i < titleRow.size();i ++){
                String title = titleRow.get(i);
                if(!UtilString.isEmpty(title)){
                    if(set.contains(title)){
                        repeatTitle.add(escapeHtml(title));
                    }else{
                        set.add(title);
                    }
                }
            }
            if(repeatTitle.size() > 0){
                StringBuilder msg = new StringBuilder();
                msg.append("属性重复").append("<br><br>");
                msg.append("重复的属性标题："+String.join("、", repeatTitle)).append("<br><br>");
                msg.append("请调整重复的属性并重新上传Excel文件");
                msg.insert(0, errMsg);
                return ResponseObject.newErrResponse(msg.toString());
            }
            
        }
        return ResponseObject.newOkResponse();
    }
    /**
     * 校验模型及模型共享关系标题行
     * @param wsId
     * @param titleRow
     * @param methodCategory
     * @return
     */
    public ResponseObject checkTitleRowImport(String wsId, List<String> titleRow, String methodCategory){
        // 基础标题校验
        if(titleRow.size() < ShapeConst.SHAPE_TITLE_ROW_IMPORT.length){
            // Import counterpart of checkTitleRow. It applies the same three steps, but against
            // ShapeConst.SHAPE_TITLE_ROW_IMPORT, and the message lists the six fixed columns.
            StringBuilder msg = new StringBuilder();
            msg.append("固定属性标题要求：").append("模型名称、模型类型、形状名称、形状类型、流程分支、形状编号").append("<br><br>");
            msg.append("请按照以上固定属性内容及顺序调整工作表并重新上传Excel文件");
            msg.insert(0, errMsg);
            return ResponseObject.newErrResponse(msg.toString());
        }
        List<String> illegalBaseTitle = new ArrayList<>();
        for(int i = 0; i < titleRow.size();i ++){
            if(i < ShapeConst.SHAPE_TITLE_ROW_IMPORT.length
                    && !ShapeConst.SHAPE_TITLE_ROW_IMPORT[i].equals(titleRow.get(i))){
                illegalBaseTitle.add(escapeHtml(titleRow.get(i)));
            }
        }
        if(illegalBaseTitle.size() > 0){
            StringBuilder msg = new StringBuilder();
            msg.append("固定属性标题要求：").append("模型名称、模型类型、形状名称、形状类型、流程分支、形状编号").append("<br><br>");
            msg.append("不符合要求的属性标题范围："+String.join("、", illegalBaseTitle)).append("<br><br>");
            msg.append("请按照以上固定属性内容及顺序调整工作表并重新上传Excel文件");
            msg.insert(0, errMsg);
            return ResponseObject.newErrResponse(msg.toString());
        }

        // 属性标题范围校验
        if(titleRow.size() > ShapeConst.SHAPE_TITLE_ROW_IMPORT.length){
            // 不在属性范围内的数据
            List<String> illegalAttrTitle = new ArrayList<>();
            // 属性定义项目方法类型属性
            Set<String> attributeNames = ShapeUtil.getShapeMethodAttrNames(wsId, methodCategory);
            // The extension columns start after the import fixed columns and follow the same
            // "扩展<name>" rule and the same attribute name set as the relation header.
            for(int i = ShapeConst.SHAPE_TITLE_ROW_IMPORT.length;i < titleRow.size();i ++){
                String title = titleRow.get(i);
                int prefix = title.indexOf("扩展<");
                int suffix = title.lastIndexOf(">");
                if(prefix == -1 || suffix == -1 || prefix > suffix || suffix != title.length() - 1){
                    illegalAttrTitle.add(escapeHtml(title));
                }else{
                    String propertyName = title.substring(prefix + 3, suffix);
                    if(!attributeNames.contains(propertyName)){
                        illegalAttrTitle.add(escapeHtml(title));
                    }
                }
            }
            if(illegalAttrTitle.size() > 0){
                List<String> list = new ArrayList<>(attributeNames);
                list.sort((name1, name2) -> name1.compareTo(name2));
                StringBuilder msg = new StringBuilder();
                msg.append("扩展属性要求格式：扩展&ltxxx&gt;").append("<br><br>");
                msg.append("标准扩展属性范围："+String.join("、", list)).append("<br><br>");
                msg.append("不符合要求的属性标题范围："+String.join("、", illegalAttrTitle)).append("<br><br>");
                msg.append("请按照以上格式及标准扩展属性范围调整工作表并重新上传Excel文件");
                msg.insert(0, errMsg);
                return ResponseObject.newErrResponse(msg.toString());
            }

            // 属性重复校验
            List<String> repeatTitle = new ArrayList<>();
            Set<String> set = new HashSet<>();
            for(int i = ShapeConst.SHAPE_TITLE_ROW_IMPORT.length;i < titleRow.size();i ++){
                String title = titleRow.get(i);
                if(!UtilString.isEmpty(title)){
                    if(set.contains(title)){
                        repeatTitle.add(escapeHtml(title));
                    }else{
                        set.add(title);
                    }
                }
            }
            if(repeatTitle.size() > 0){
                StringBuilder msg = new StringBuilder();
                msg.append("属性重复").append("<br><br>");
                msg.append("重复的属性标题："+String.join("、", repeatTitle)).append("<br><br>");
                msg.append("请调整重复的属性并重新上传Excel文件");
                msg.insert(0, errMsg);
                return ResponseObject.newErrResponse(msg.toString());
            }

        }
        // Reached only when every check passed. The caller then goes on to build and check the row
        // data.
        return ResponseObject.newOkResponse();
    }
}
