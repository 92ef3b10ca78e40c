/*
 * Imports uploaded files into repository models and reads header and revision tables from legacy
 * Word documents into model properties. The three *_import entry points take the uploaded file
 * name, derive a model name from it, resolve the model, find or create the target shape, stream
 * the stored upload into ReadWordUtil.writeFileTodisk, and record the outcome in a log business
 * object from a finally block. getTableInfo builds a .doc and a .docx copy with Aspose.Words, then
 * calls createOneMap, whose analysisWordTable fills the instance maps fieldMap and fileFieldMap.
 * writeAttrbute and getTableInfo read those maps afterwards, so the parse must run first on the
 * same instance. The static maps built at class load turn table labels into property ids and
 * choose how each headed section is parsed.
 */
package com.evvalio.apps.coe.pal.datamigration.util.readtable;

import com.evvalio.apps.coe.pal.datamigration.model.po.WordAttribute;
import com.evvalio.apps.coe.pal.datamigration.model.po.WordField;
import com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil;
import com.evvalio.apps.coe.pal.datamigration.util.readword.ReadWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aspose.words.Document;
import com.aspose.words.SaveFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold parse state between calls: fieldMap and fileFieldMap are cleared at the start of
 * every analysisWordTable run, while version and fileName keep the values from an earlier document
 * until a new 基本信息 table overwrites them.
 */
public class ReadTable {

    private static final Logger log = LoggerFactory.getLogger(ReadTable.class);

    /**
     * Filled from the 版本 row of the 基本信息 table; the 修订记录 branch then uses it to pick which
     * revision row supplies its fields.
     */
    private String version = "";

    /**
     * Set from the 文件名称 cell of the 基本信息 table during a parse.
     */
    private String fileName = "";

    /**
     * Maps a section heading's trimmed paragraph text to its parse mode: DirectFeild means a
     * label/value table follows, VerticalFeild means a table whose first row holds column headers.
     * Filled once by the static block and shared by every instance.
     */
    public static Map<String, WordAttribute> wordAttributeMap = new HashMap<>();

    /**
     * Label-to-property-id table: getHorizontalTableMapText keeps only cells whose space-free text
     * is a key here, and writeAttrbute writes each label's parsed value to the property id it maps
     * to.
     */
    public static Map<String, String> nameToIdMap = new HashMap<>();
    /**
     * Reverse of nameToIdMap, filled in the same loop.
     */
    public static Map<String, String> idToNameMap = new HashMap<>();

    /**
     * Label to raw text for the most recently parsed document.
     */
    public Map<String, String> fieldMap = new HashMap<>();
    public Map<String, List<List<String>>> tableMap = new HashMap<>();

    public   Map<String, List<String>> fileMap = new HashMap<>();

    /**
     * Same content as fieldMap, wrapped in WordField; this is the map read back by createOneMap
     * and getTableInfo (key 标题) and by writeAttrbute.
     */
    public   Map<String, WordField<Object>> fileFieldMap = new HashMap<>();



    //当前属性定义
    //[{"title":"基本信息","type":"DirectFeild"},{"title":"修订记录","type":"VerticalFeild"}]
    static {
        // Both arrays reuse WordAttribute: in the first, type is the parse mode; in the second,
        // type is the model property id for the label held in title.
        List<WordAttribute> wordAttributes = JSON.parseArray("[{\"title\":\"基本信息\",\"type\":\"DirectFeild\"},{\"title\":\"修订记录\",\"type\":\"VerticalFeild\"}]",WordAttribute.class);
        List<WordAttribute> nameToId = JSON.parseArray("[{\"title\":\"文件名称\",\"type\":\"Form_name\"},{\"title\":\"文件编码\",\"type\":\"form_number\"},{\"title\":\"版本\",\"type\":\"P_versions\"},{\"title\":\"生效日期\",\"type\":\"form_effective_date\"},{\"title\":\"适用范围\",\"type\":\"form_Scope_application\"},{\"title\":\"L1\",\"type\":\"Process_Architecture_L1\"},{\"title\":\"L2\",\"type\":\"Process_Architecture_L2\"},{\"title\":\"L3\",\"type\":\"Process_Architecture_L3\"},{\"title\":\"拟制/修订日期\",\"type\":\"Drafted_and_revised_date\"},{\"title\":\"拟制/修订人\",\"type\":\"Drafted_and_revised_by\"},{\"title\":\"审核人\",\"type\":\"auditor\"},{\"title\":\"复核人\",\"type\":\"reviewer\"},{\"title\":\"审批人\",\"type\":\"approver\"},{\"title\":\"审批人\",\"type\":\"approver\"},{\"title\":\"拟制/修订单位\",\"type\":\"Issuing_department\"}]",WordAttribute.class);
        wordAttributes.forEach(v -> wordAttributeMap.put(v.getTitle(), v));
        // A repeated title, such as the second 审批人 entry, simply puts the same pair again, so each
        // label appears once in both maps.
        nameToId.forEach(v -> {
            nameToIdMap.put(v.getTitle(), v.getType());
            idToNameMap.put(v.getType(), v.getTitle());
        });
    }

    //模型文件上传
    public  void dataFile_import(UserContext uc, String boid, String value, String dcfileId, String filename){

        // 去掉前后空格
        filename = filename.trim();
        // filename keeps the trimmed original for the log and the stored file, while filename1 is
        // stripped down to find the model name.
        String filename1 = filename;

        HashMap<String, Object> logMaps = new HashMap<String, Object>();
        // Strips a list prefix such as '3、' when the separator lies in the first four characters.
        // This runs before the try block, so a name shorter than four characters raises
        // StringIndexOutOfBoundsException to the caller and no log row is written.
        if(filename1.substring(0,4).contains("、")){
            filename1 = filename1.substring(filename1.indexOf("、") +1);
        }
        // Drops a numbering prefix only when more than one dot remains, so a plain 'a.docx' keeps
        // its extension; e.g. '2.Sales plan.docx' has a dot at index 1 and another before the
        // extension, giving 'Sales plan.docx'. Only one level is removed, so '1.2.Plan.docx'
        // becomes '2.Plan.docx'.
        if(filename.substring(0,4).contains(".") && filename1.indexOf(".") < filename1.lastIndexOf(".")){
            filename1 = filename1.substring(filename1.indexOf(".") +1);
        }
        // The log records the name as uploaded, not the stripped one.
        logMaps.put("FILENAME",filename);
        try{
            String findname = "";
            //认为文件名称就是模型名称
            if(filename1.contains("-附件")){
                // The model name is the text before -附件 or +附件 when present, otherwise the name
                // without its extension; e.g. 'Sales plan-附件1.pdf' gives 'Sales plan'.
                findname = filename1.substring(0,filename1.indexOf("-附件"));
            }else {
                if(filename1.contains("+附件")){
                    findname = filename1.substring(0,filename1.indexOf("+附件"));
                }else {
                    // A name with no dot makes lastIndexOf return -1 and substring throw; the
                    // empty catch absorbs it and only the log row with FILENAME is stored.
                    findname = filename1.substring(0,filename1.lastIndexOf("."));
                }
            }

            //获取模型
            PALRepositoryModel repositoryModel = null;
            // The lookup ignores boid and matches any in-use model whose name equals findname
            // exactly.
            String sqlss = "select id from App_Act_Coe_Pal_Repository where plname = ? and ISUSE = '1'";
            String plid = DBSql.getString(sqlss, new Object[]{findname});
            if(UtilString.isNotEmpty(plid)){
                // The cached model is fetched only when an id came back; otherwise repositoryModel
                // stays null and the mismatch is logged below.
                repositoryModel = PALRepositoryCache.getCache().get(plid);
            }

            if(null == repositoryModel){
                logMaps.put("UPFILESTATE", "文件没有匹配到模型!");
            }else {
                //存在模型--》todo 判断一个pal下是否同名,有重名的情况暂时不考虑
                String palid = repositoryModel.getId();
                logMaps.put("PALID", palid);
                logMaps.put("PALNAME", repositoryModel.getName());

                // Stays empty until a form shape is found or created. Form models get the file
                // attached to that shape with type 's'; every other method attaches it to the
                // model itself with type 'f' in the else branch.
                String shpId = "";
                //表单模型上传就只放头部附件上去
                if(repositoryModel.getMethodId().contains("form")){
                    logMaps.put("MODLETYPE", "表单模型");
                    //获取模型内容
                    BaseModel bm = CoeDesignerAPIManager.getInstance().getDefinition(palid, 0);

                    // A stored definition is searched for the first element named form met while
                    // iterating the elements object; the search stops there.
                    if(null != bm){
                        String define = bm.getDefinition();
                        JSONObject jsonDefine = JSONObject.parseObject(define);
                        JSONObject jsonbjectShapes = jsonDefine.getJSONObject("elements");

                        Iterator<String> iter = jsonbjectShapes.keySet().iterator();
                        while (iter.hasNext()) {
                            String key1 = iter.next();
                            JSONObject jsonObjectShape = jsonbjectShapes.getJSONObject(key1);
                            String shapename = jsonObjectShape.getString("name");
                            if("form".equals(shapename)){
                                //寻找到指定节点
                                shpId = key1;
                                break;
                            }
                        }
                    }else {
                        //当前不存在模型就创建
                        shpId = createOneMap2(boid, findname, uc);
                        // createOneMap2 returns an empty string when no model of that name is
                        // found.
                        if ("".equals(shpId)) {
                            logMaps.put("UPFILESTATE", "表单图形创建失败！");
                        }


                    }
                    // Covers a definition that exists but holds no form element, in which case a
                    // new form shape is added to it.
                    if ("".equals(shpId)) {
                        shpId = createOneMap2(boid, findname, uc);
                        if("".equals(shpId)){
                            logMaps.put("UPFILESTATE", "表单图形创建失败！");
                        }
                    }
                    DCPluginProfile dcProfilepdfdoc = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "migration");
                    // The context is built before filename is shortened below, so the stored
                    // upload is still read under the full trimmed name.
                    DCContext dcContextorigin = new DCContext(uc, dcProfilepdfdoc, "com.evvalio.apps.coe.pal.datamigration", value, dcfileId, filename);
                    // The stored name keeps everything from the 附件 marker on, because indexOf + 1
                    // skips only the '-' or '+'; e.g. 'Plan-附件1.pdf' becomes '附件1.pdf'.
                    if(filename.contains("-附件")){
                        filename = filename.substring(filename.indexOf("-附件") +1);
                    }
                    if(filename.contains("+附件")){
                        filename = filename.substring(filename.indexOf("+附件") +1);
                    }
                    // The prefix cleanup repeats on the shortened name, guarded by length so
                    // substring(0,4) cannot throw here.
                    if(filename.length() > 4){
                        if(filename.substring(0,4).contains("、")){
                            filename = filename.substring(filename.indexOf("、") +1);
                        }
                        if(filename.substring(0,4).contains(".") && filename.indexOf(".") < filename.lastIndexOf(".")){
                            filename = filename.substring(filename.indexOf(".") +1);
                        }
                    }
                    StringBuffer sql = new StringBuffer();
                    sql.append("delete from ").append("APP_ACT_COE_PAL_UPFILE").append(" WHERE SHAPEID = ?");
                    // The returned stream is consumed by writeFileTodisk.
                    InputStream originfile = SDK.getDCAPI().read(dcContextorigin);
                    try {
                        logMaps.put("PLNAME", repositoryModel.getName());
                        // The parent folder name is logged only when the parent model is in the
                        // cache.
                        PALRepositoryModel prmodel = PALRepositoryCache.getCache().get(repositoryModel.getParentId()); //上级目录名字
                        if(prmodel != null){
                            logMaps.put("FRNAME", prmodel.getName());
                        }
                        // Type 's' attaches the file to shape shpId of model palid; the returned
                        // flag sets the logged status.
                        boolean b = new ReadWordUtil().writeFileTodisk(uc,shpId,filename,originfile,palid,"s");
                        if(b){
                            logMaps.put("UPFILESTATE", "上传成功!");
                        }else {
                            logMaps.put("UPFILESTATE", "上传失败!");
                        }
                    } catch (FileNotFoundException e) {
                        // Only FileNotFoundException is handled here and leaves UPFILESTATE unset;
                        // other exceptions reach the outer empty catch.
                        e.printStackTrace();
                    }

                }else {

                    logMaps.put("PALID", palid);
                    // Process and regulation models differ only in the MODLETYPE label logged;
                    // both take the same upload path below.
                    if(repositoryModel.getMethodId().contains("process")){
                        logMaps.put("MODLETYPE", "流程模型");
                        logMaps.put("PLNAME", repositoryModel.getName());
                    }else {
                        logMaps.put("MODLETYPE", "制度模型");
                        logMaps.put("PLNAME", repositoryModel.getName());
                    }

                    DCPluginProfile dcProfilepdfdoc = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "migration");
                    DCContext dcContextorigin = new DCContext(uc, dcProfilepdfdoc, "com.evvalio.apps.coe.pal.datamigration", value, dcfileId, filename);
                    if(filename.contains("-附件")){
                        filename = filename.substring(filename.indexOf("-附件") +1);
                    }
                    if(filename.contains("+附件")){
                        filename = filename.substring(filename.indexOf("+附件") +1);
                    }
                    if(filename.length() > 4){
                        if(filename.substring(0,4).contains("、")){
                            filename = filename.substring(filename.indexOf("、") +1);
                        }
                        if(filename.substring(0,4).contains(".") && filename.indexOf(".") < filename.lastIndexOf(".")){
                            filename = filename.substring(filename.indexOf(".") +1);
                        }
                    }
                    StringBuffer sql = new StringBuffer();
                    sql.append("delete from ").append("APP_ACT_COE_PAL_UPFILE").append(" WHERE FILENAME = ?  AND  PALREPOSITORYID = ?");

                    InputStream originfile = SDK.getDCAPI().read(dcContextorigin);
                    try {
                        logMaps.put("PLNAME", repositoryModel.getName());
                        PALRepositoryModel prmodel = PALRepositoryCache.getCache().get(repositoryModel.getParentId()); //上级目录名字
                        if(prmodel != null){
                            logMaps.put("FRNAME", prmodel.getName());
                        }
                        // An empty shape id with type 'f' attaches the file to the model as a
                        // whole rather than to a shape.
                        boolean b = new ReadWordUtil().writeFileTodisk(uc,"",filename,originfile,palid,"f");
                        if(b){
                            logMaps.put("UPFILESTATE", "上传成功!");
                        }else {
                            logMaps.put("UPFILESTATE", "上传失败!");
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            }
        }catch (Exception e){
        }finally {
            // Runs after success, after a failed match and after a swallowed exception, so every
            // call that got past the prefix checks leaves one row holding whatever keys were set
            // by then.
            SDK.getBOAPI().createDataBO("BO_ACT_FORMDATDFILE_LOG_ALL", new BO().setAll(logMaps), uc);
        }
    }
    //管控制度文件上传
    public void controlPolicyFile_import(UserContext uc, String boid, String value, String dcfileId, String filename){
        //文件名称就是对应的模型名称
        HashMap<String, Object> logMaps = new HashMap<String, Object>();
        logMaps.put("FILENAME",filename);
        try{
            String findname = "";
            String findversion = "";
            PALRepositoryModel pALRepositoryModel = null;
            int lastIndexOf = filename.lastIndexOf(".");
            // The extension decides the matching rule: '.xml' files match by name only, others
            // must look like 'name_version.ext'. A name without a dot makes substring(-1) throw,
            // and only the log row is written.
            String substring = filename.substring(lastIndexOf);
            //xml文件只按名称匹配，其他文件按名称和版本号匹配
            if (StringUtils.equals(substring, ".xml")){
                    //获取其中的名称
                findname = filename.substring(0, filename.indexOf(".xml"));
                // The name is everything before the first '.xml', e.g. 'Travel policy.xml' gives
                // 'Travel policy'.
                pALRepositoryModel= ReadWordUtil.getRepositoryByName2(boid, findname);
            }else {
                //获取名称和版本号
                 findname = filename.substring(0, filename.indexOf("_"));
                 // Splits at the first underscore and the last dot, e.g. 'Travel policy_V2.1.pdf'
                 // gives name 'Travel policy' and version 'V2.1'; a name without '_' makes
                 // substring(0, -1) throw and only the log row is saved.
                 findversion = filename.substring(filename.indexOf("_")+1, filename.lastIndexOf("."));
                  pALRepositoryModel = ReadWordUtil.getRepositoryByNameAndSubversionNumber(boid, findname, findversion);

            }
        //      通过文件名获取模型
            if(null != pALRepositoryModel){
                String palid = pALRepositoryModel.getId();
                logMaps.put("PALID", palid);
                String shpId = "";
                // Unlike the other imports, no definition or shape is created here; a null
                // definition makes the next line throw, and the catch leaves PALID without a
                // status.
                BaseModel bm = CoeDesignerAPIManager.getInstance().getDefinition(palid, 0);

                String define = bm.getDefinition();
                JSONObject jsonDefine = JSONObject.parseObject(define);
                JSONObject jsonbjectShapes = jsonDefine.getJSONObject("elements");

                Iterator<String> iter = jsonbjectShapes.keySet().iterator();
                while (iter.hasNext()) {
                    String key1 = iter.next();
                    JSONObject jsonObjectShape = jsonbjectShapes.getJSONObject(key1);
                    String shapename = jsonObjectShape.getString("name");
                    // Only an existing element named regulation receives the file.
                    if("regulation".equals(shapename)){
                        //寻找到指定节点
                        shpId = key1;
                        break;
                    }
                }
                if ("".equals(shpId)) {
                    logMaps.put("UPFILESTATE", "模型中没有对应的形状！");
                }else {
                    DCPluginProfile dcProfilepdfdoc = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "migration");
                    DCContext dcContextorigin = new DCContext(uc, dcProfilepdfdoc, "com.evvalio.apps.coe.pal.datamigration", value, dcfileId, filename);
                    // 删除该形状已有的附件
                    StringBuffer sql = new StringBuffer();
                    sql.append("delete from ").append("APP_ACT_COE_PAL_UPFILE").append(" WHERE SHAPEID = ?");
                    // The shape's earlier attachments are deleted before the new file is read, so
                    // an upload replaces them, and a failed write leaves the shape with none.
                    DBSql.update(sql.toString(), new Object[]{shpId});


                    InputStream originfile = SDK.getDCAPI().read(dcContextorigin);
                    try {
                        // Type 's' stores the file against the regulation shape found above.
                        boolean b = new ReadWordUtil().writeFileTodisk(uc, shpId, filename, originfile, palid, "s");
                        if(b){
                            logMaps.put("UPFILESTATE", "上传成功!");
                        }else {
                            logMaps.put("UPFILESTATE", "上传失败!");
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            }else {
                logMaps.put("UPFILESTATE", "文件没有匹配到制度模型!");
            }
        }catch (Exception e){

        }finally {
            // This import logs to its own table, separate from the other two imports.
            SDK.getBOAPI().createDataBO("BO_ACT_DATAMIGRATION_LOG_T", new BO().setAll(logMaps), uc);
        }
    }

    //表单模型文件上传
    public  void formDataFile_import(UserContext uc, String boid, String value, String dcfileId, String filename){
        //文件名称就是对应的模型名称
        HashMap<String, Object> logMaps = new HashMap<String, Object>();
        logMaps.put("FILENAME",filename);
        try{
            // The whole name minus its extension is the model name; no prefix stripping is done
            // here, and a name without a dot throws into the empty catch.
            String findname = filename.substring(0,filename.lastIndexOf("."));
            //认为文件名称就是模型名称
            PALRepositoryModel pALRepositoryModel= ReadWordUtil.getRepositoryByName(boid, findname);
            //      通过文件名获取模型
            if(null == pALRepositoryModel){
                logMaps.put("UPFILESTATE", "文件没有匹配到表单模型!");
            }else {
                String shpId = "";
                //存在模型--》todo 判断一个pal下是否同名,有重名的情况暂时不考虑
                String palid = pALRepositoryModel.getId();
                logMaps.put("PALID", palid);
                //获取模型内容
                BaseModel bm = CoeDesignerAPIManager.getInstance().getDefinition(palid, 0);

                // Same search as in dataFile_import: the first element named form becomes the
                // target shape.
                if(null != bm){
                    String define = bm.getDefinition();
                    JSONObject jsonDefine = JSONObject.parseObject(define);
                    JSONObject jsonbjectShapes = jsonDefine.getJSONObject("elements");

                    Iterator<String> iter = jsonbjectShapes.keySet().iterator();
                    while (iter.hasNext()) {
                        String key1 = iter.next();
                        JSONObject jsonObjectShape = jsonbjectShapes.getJSONObject(key1);
                        String shapename = jsonObjectShape.getString("name");
                        if("form".equals(shapename)){
                            //寻找到指定节点
                            shpId = key1;
                            break;
                        }
                    }
                }else {
                    //当前不存在模型就创建
                    shpId = createOneMap2(boid, findname, uc);
                    if ("".equals(shpId)) {
                        logMaps.put("UPFILESTATE", "表单图形创建失败！");
                    }


                }
                // A definition without a form element gets one added by createOneMap2.
                if ("".equals(shpId)) {
                    shpId = createOneMap2(boid, findname, uc);
                    if("".equals(shpId)){
                        logMaps.put("UPFILESTATE", "表单图形创建失败！");
                    }
                }

                // Ends as the base name of the last 's'-type attachment of this model that the
                // search returns, so only that one is compared with findname.
                String fileName_shap = "";
                UpFileDao dao = new  UpFileDao();
                StringBuilder whereSql = new StringBuilder();
                // Restricts the attachment search to rows of this model.
                whereSql.append(" and PALREPOSITORYID ='").append(palid).append("'");
                List<UpfileModel> search = dao.search(whereSql.toString());
                //判断是否存在
                if(search != null && search.size() >0){
                    for (UpfileModel upfileModel : search) {
                        if("s".equals(upfileModel.getType())){
                            String fileName = upfileModel.getFileName();
                            //判断是否存在相同名称
                            if(UtilString.isNotEmpty(fileName)){
                                // A stored name without a dot makes substring throw, and the empty
                                // catch then skips the upload.
                                fileName_shap = fileName.substring(0,fileName.lastIndexOf("."));
                            }
                        }
                    }
                }
                //存在则忽略
                if(findname.equals(fileName_shap)){
                    // An upload whose base name equals that attachment is not written, e.g. 'Leave
                    // form.docx' when 'Leave form.pdf' is already attached to the form shape.
                    logMaps.put("UPFILESTATE", "此文件已存在，已忽略!");
                }else {
                    DCPluginProfile dcProfilepdfdoc = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "migration");
                    DCContext dcContextorigin = new DCContext(uc, dcProfilepdfdoc, "com.evvalio.apps.coe.pal.datamigration", value, dcfileId, filename);
                    InputStream originfile = SDK.getDCAPI().read(dcContextorigin);
                    try {
                        boolean b = new ReadWordUtil().writeFileTodisk(uc,shpId,filename,originfile,palid,"s");
                        if(b){
                            logMaps.put("UPFILESTATE", "上传成功!");
                        }else {
                            logMaps.put("UPFILESTATE", "上传失败!");
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
               }
        }catch (Exception e){

        }finally {
            // Written in every case once the name is logged, with the status set by whichever
            // branch ran.
            SDK.getBOAPI().createDataBO("BO_ACT_FORMDATDFILE_LOG_F", new BO().setAll(logMaps), uc);
        }
    }

    //获取word表格中的信息
    public void getTableInfo(UserContext uc, String boid, String value, String dcfileId, String filename){
        //获取文件
        DCPluginProfile dcProfilepdf = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "migration");
        DCContext dcContextpdf = new DCContext(uc, dcProfilepdf, "com.evvalio.apps.coe.pal.datamigration", value, dcfileId, filename);
        // filepath is the upload on disk; fileNewPath starts equal and becomes the sibling path
        // with the other Word extension.
        String filepath = dcContextpdf.getFilePath();
        String fileNewPath  =  dcContextpdf.getFilePath();
        // docname and docxname name the .doc and .docx copies in the same storage folder: one is
        // the upload, the other the converted file.
        String docname = filename.replace(".docx",".doc");
        String docxname = filename;
        // A .docx upload is also saved as .doc because analysisWordTable parses with HWPFDocument,
        // which reads only the binary .doc format; the .docx form is kept for copyWord at the end.
        if(filename.endsWith(".docx")){
            docname = dcContextpdf.getFileName().replace(".docx",".doc");
            docxname = dcContextpdf.getFileName() ;
            // replace changes every '.docx' occurrence in the path, not only the one at the end.
            fileNewPath = fileNewPath.replace(".docx",".doc");
            try {
                File out = new File(fileNewPath);
                FileOutputStream outputStream = new FileOutputStream(out);
                Document doc = new Document(filepath);
                // Aspose.Words loads the original file and writes the converted copy into the new
                // path; any failure is only printed.
                doc.save(outputStream,SaveFormat.DOC);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else {
            // Any other name is treated as .doc and converted to .docx.
            docxname = dcContextpdf.getFileName().replace(".doc",".docx");
            docname = dcContextpdf.getFileName() ;
            fileNewPath = fileNewPath.replace(".doc",".docx");
            try {
                File out = new File(fileNewPath);
                FileOutputStream outputStream = new FileOutputStream(out);
                Document doc = new Document(filepath);
                doc.save(outputStream,SaveFormat.DOCX);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        DCPluginProfile dcProfilepdfdoc = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "migration");
        // The context addresses the .doc copy, which is the one the table parser can read.
        DCContext dcContextpdfdoc = new DCContext(uc, dcProfilepdfdoc, "com.evvalio.apps.coe.pal.datamigration", value, dcfileId, docname);

        InputStream docfile = SDK.getDCAPI().read(dcContextpdfdoc);

//      获取对应菜单的word表格里信息--》找到对模型
//      创建对应位置的模型
        String shapId = createOneMap(boid,docname.replace(".doc",""),uc,docfile);
        if(shapId.isEmpty()){
            return;
        }
        // 获取word文档中的标题
        String title = fileFieldMap.get("标题").getData().toString();
        // Resolves the same model by title that createOneMap used for the new shape.
        PALRepositoryModel palRepositoryModel = ReadWordUtil.getRepositoryByName2(boid, title);
//        写入属性
        if(palRepositoryModel == null){
            return;
        }

        String id = palRepositoryModel.getId();
        // Copies the parsed labels into this model's properties before any file is attached.
        writeAttrbute(id);
        // 写入文件--首先写入整个文件
        // 获取文件
        DCContext dcContextorigin = new DCContext(uc, dcProfilepdfdoc, "com.evvalio.apps.coe.pal.datamigration", value, dcfileId, filename);
        InputStream originfile = SDK.getDCAPI().read(dcContextorigin);
        try {
            // The original upload is attached to the model itself (type 'f', no shape); the
            // returned flag is not checked.
            new ReadWordUtil().writeFileTodisk(uc,"",filename,originfile,palRepositoryModel.getId(),"f");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }


        DCContext dcContextpdf1 = new DCContext(uc, dcProfilepdfdoc, "com.evvalio.apps.coe.pal.datamigration", value, dcfileId, docxname);
        InputStream docxfile = SDK.getDCAPI().read(dcContextpdf1);
        try {
            // The .docx copy goes to copyWord together with the new form shape id; in the pattern
            // 评估表|评价表|表单|检查表$ the '$' binds only to the last alternative, so only 检查表 is anchored
            // to the end.
            new WordTableAttrFile().copyWord(uc,shapId,docxfile, id,"评估表|评价表|表单|检查表$","s");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates existing property rows only: for each label in nameToIdMap that has a parsed value,
     * it sets PROPERTYVALUE on the row with that property id and model id, and inserts nothing
     * when no row matches. Labels absent from fileFieldMap, such as L1 when the table has no L1
     * row, leave the property unchanged.
     */
    public void writeAttrbute(String plid) {
        String sql = "update APP_ACT_COE_PAL_PROP set PROPERTYVALUE=? where PROPERTYID=? AND PLID=?";
        nameToIdMap.forEach((k,v)->{
            WordField<Object> tmp = fileFieldMap.get(k);
            if(tmp != null && tmp.getData() != null){
                // A field stored with a null value is not written.
                String propertyValue = tmp.getData().toString();
                // Prints each statement with its bound values to standard output before running
                // it.
                System.out.println("执行的sql有："+sql+" ["+propertyValue+", "+v+", "+plid+"]");
                DBSql.update(sql, new Object[]{propertyValue, v, plid});
            }
        });
    }

    //创建模型节点--表单模型
    public String createOneMap2(String plId, String name, UserContext uc) {
//        按名称获取模型
        PALRepositoryModel pALRepositoryModel = ReadWordUtil.getRepositoryByName2(plId, name);
        // Returns an empty id when the name resolves to no model; callers test for that.
        if(pALRepositoryModel == null){
            return "";
        }

//  初始化模型数据
        BaseModel bm = CoeDesignerAPIManager.getInstance().getDefinition(pALRepositoryModel.getId(), 0);
        // A model with no stored definition gets a new one, with history creation turned off for
        // this first store.
        if (bm == null) {
            bm = CoeDesignerUtil.createModel(pALRepositoryModel.getId(), 0);
            bm.setCreateHistory(false);
        }
        String define = bm.getDefinition();
        JSONObject jsonDefine = JSONObject.parseObject(define);
        JSONObject jsonObjectShapes = jsonDefine.getJSONObject("elements");
        // commonShapeConfig is removed from the definition before it is stored again.
        if (StringUtils.isNotEmpty(jsonDefine.getString("commonShapeConfig"))) {
            jsonDefine.remove("commonShapeConfig");
        }
        //插入数据
        {
            // A new form shape is always added; both callers call this only after failing to find
            // an existing one.
            JSONObject shapeze = ShapeUtil.getProcessShapeDefinitionByName( "data.form","form");

            // The generated id is used both as the key in elements and as the shape's own id.
            String shapeIdz = UUIDGener.getObjectId();
            shapeze.put("text", name);
            shapeze.put("level", 0);
            JSONObject props1 = shapeze.getJSONObject("props");
            shapeze.put("id", shapeIdz);

            // Fixed placement at x 200, y 173 with size 150 by 66 at z-index 0.
            props1.put("x", 200);
            props1.put("y", 173);
            props1.put("w", 150);
            props1.put("h", 66);
            props1.put("zindex", 0);
            jsonObjectShapes.put(shapeIdz, shapeze);


            // jsonObjectShapes is the nested object inside jsonDefine, so the added shape is part
            // of this string.
            bm.setDefinition(jsonDefine.toString());

            CoeDesignerAPIManager.getInstance().storeDefinition(bm);
            return shapeIdz;
        }



    }
    //创建模型节点--附件模型
    public String createOneMap(String plId, String name, UserContext uc,InputStream docfile) {
        //        解析word中的表格信息
        analysisWordTable(docfile);
        // 获取word文档中的标题
        if(fileFieldMap.get("标题") == null){
            // Without a recognised title nothing is created; the parse result is not checked, so
            // an unreadable file also ends here with no title.
            return "";
        }
        String title = fileFieldMap.get("标题").getData().toString();
        // The model is looked up by the document title, not by the name argument.
        PALRepositoryModel pALRepositoryModel = ReadWordUtil.getRepositoryByName2(plId, title);
        if(pALRepositoryModel == null){
            return "";
        }

//  初始化模型数据
        BaseModel bm = CoeDesignerAPIManager.getInstance().getDefinition(pALRepositoryModel.getId(), 0);
        if (bm == null) {
            bm = CoeDesignerUtil.createModel(pALRepositoryModel.getId(), 0);
            bm.setCreateHistory(false);
        }
        String define = bm.getDefinition();
        JSONObject jsonDefine = JSONObject.parseObject(define);
        JSONObject jsonObjectShapes = jsonDefine.getJSONObject("elements");
        if (StringUtils.isNotEmpty(jsonDefine.getString("commonShapeConfig"))) {
            jsonDefine.remove("commonShapeConfig");
        }
            //插入数据
            {
                JSONObject shapeze = ShapeUtil.getProcessShapeDefinitionByName( "data.form","form");

                String shapeIdz = UUIDGener.getObjectId();
                // The shape is labelled with the document title.
                shapeze.put("text", title);
                shapeze.put("level", 0);
                JSONObject props1 = shapeze.getJSONObject("props");
                shapeze.put("id", shapeIdz);

                props1.put("x", 200);
                props1.put("y", 173);
                props1.put("w", 150);
                props1.put("h", 66);
                props1.put("zindex", 0);
                jsonObjectShapes.put(shapeIdz, shapeze);

            // A fresh cache per call, filled by handleShapeDefaultAttr.
            Map<String, Map<String, JSONObject>> methodAttrsMap = new HashMap<>();
            //补全图形的默认属性
            handleShapeDefaultAttr("", pALRepositoryModel, jsonObjectShapes, methodAttrsMap, docfile);

            bm.setDefinition(jsonDefine.toString());

            // Storing the definition makes the new shape id valid for the attachment written by
            // getTableInfo.
            CoeDesignerAPIManager.getInstance().storeDefinition(bm);
            return shapeIdz;
        }



    }

    //解析word表格
    public boolean analysisWordTable(InputStream file) {
        // Clearing both maps first makes later lookups reflect only this document.
        fieldMap.clear();
        fileFieldMap.clear();
        boolean ischeck = false;
        try{
            // HWPFDocument accepts only the binary .doc format; an IOException returns false with
            // the maps empty or partly filled, while other runtime exceptions propagate.
            HWPFDocument doc = new HWPFDocument(file);
            Range range = doc.getRange();
            // titleover reaches 2 at the first paragraph after the title text, so later paragraphs
            // in the title font are not added to it.
            int titleover = 0; // 0 未找到标题 1 正在读取标题 2 标题已结束
            for (int i = 0; i < range.numParagraphs(); i++) {
                Paragraph nowPara = range.getParagraph(i);
                String s = nowPara.text();
                // Empty paragraphs are skipped without affecting title state.
                if (StringUtils.isEmpty(s)){
                    continue;
                }
                //段落包含"文件编码"后开始识别标题
                if (nowPara.text().contains("文件编码")){
                    // Title detection is armed from the first paragraph that mentions 文件编码 and
                    // disarmed once the title ends.
                    ischeck = true;
                }
                if (ischeck) {
                    boolean isTitle = isTitle(nowPara);
                    // Consecutive title-formatted paragraphs are joined into one 标题 value after
                    // removing \r, \b, \t and \f, e.g. lines 'Leave\r' and 'form\r' give
                    // 'Leaveform'.
                    if (isTitle && titleover < 2){
                        String title = "";
                        if (fieldMap.get("标题") != null) {
                            title = fieldMap.get("标题").toString();
                        }
                        title = title + nowPara.text().replace("\r", "").replace("\b", "").replace("\t", "").replace("\f","");
                        fieldMap.put("标题", title);
                        fileFieldMap.put("标题", new WordField<Object>(title));
                        titleover = 1;
                        continue;
                    }
                }

                // The first non-title paragraph after title text closes title reading for the rest
                // of the document.
                if (titleover == 1){
                    titleover = 2;
                    ischeck = false;
                }


                String text = nowPara.text();
                //截取到了文本，就两部分，一部分是基本字段数据，一部分是修订记录

                WordAttribute wordAttribute = wordAttributeMap.get(text.trim());
                if (null == wordAttribute) {
                    if (nowPara.isInTable()){
                        // A table that is not under a known heading is still read horizontally,
                        // with spaces removed from labels.
                        Table table = range.getTable(nowPara);
                        Map<String, List<String>> tabelDocText = getHorizontalTableMapText(table);
                        tabelDocText.keySet().forEach(key -> {
                            List<String> strings = tabelDocText.get(key);
                            if (!strings.isEmpty()) {
                                fieldMap.put(key.replace(" ", ""), strings.get(0));
                                fileFieldMap.put(key.replace(" ", ""), new WordField<Object>(strings.get(0)));
                            }
                        });
                        //跳过表格行数
                        int tableParagraphSize = table.numParagraphs();
                        // i skips the table's paragraph count and the loop's increment adds one
                        // more, e.g. a table occupying paragraphs 10 to 15 sets i to 16 and the
                        // loop resumes at 17.
                        i = i + tableParagraphSize;
                    }
                    continue;
                } else if (wordAttribute.getType().equals("DirectFeild")) {
//                    基本字段,获取当前解析到段落的结尾，每行作为key，value为备注或者无，水平方向，
                    int index = i + 1;
                    if (index > range.numParagraphs()) {
                        index = i;
                    }
                    // The paragraph after the heading is checked first; a text equal to '无' means
                    // the section has no table.
                    Paragraph paragraph = range.getParagraph(index);
                    if ("无".equals(paragraph.text())){
                        continue;
                    }
                    // Advances over non-table paragraphs until a table or a '无' paragraph, moving
                    // i along so those paragraphs are not revisited.
                    while (!paragraph.isInTable()) {
                        ++i;
                        paragraph = range.getParagraph(i);
                        if ("无".equals(paragraph.text())){
                            break;
                        }
                    }
                    //获取每行的字段以及内容
                    if (paragraph.isInTable()) {
                        Table table = range.getTable(paragraph);
                        Map<String, List<String>> tabelDocText = getHorizontalTableMapText(table);
                        // Only under 基本信息 are 版本 and 文件名称 captured; 版本 is compared with spaces
                        // removed, 文件名称 exactly.
                        if (text.trim().equals("基本信息")){
                            tabelDocText.keySet().forEach(key -> {
                                if (key.replaceAll(" ","").equals("版本")){
                                    List<String> strings = tabelDocText.get(key);
                                    if (!strings.isEmpty()) {
                                        this.version = strings.get(0);
                                    }
                                }
                                if (key.equals("文件名称")){
                                    List<String> strings = tabelDocText.get(key);
                                    if (!strings.isEmpty()) {
                                        this.fileName = strings.get(0);
                                    }
                                }
                            });
                        }
                        // Every recognised label of the table is stored; a later table with the
                        // same label overwrites it.
                        tabelDocText.keySet().forEach(key -> {
                            List<String> strings = tabelDocText.get(key);
                            if (!strings.isEmpty()) {
                                fieldMap.put(key, strings.get(0));
                                fileFieldMap.put(key, new WordField<Object>(strings.get(0)));
                            }
                        });

                        //跳过表格行数
                        int tableParagraphSize = table.numParagraphs();
                        i = i + tableParagraphSize;
                    }

                }else if (wordAttribute.getType().equals("VerticalFeild")) {
                    // 竖直属性，获取当前解析到段落的结尾，每行作为key，value为备注或者无，
                    int index = i + 1;
                    if (index > range.numParagraphs()) {
                        index = i;
                    }
                    Paragraph paragraph = range.getParagraph(index);
                    int ilvl = paragraph.getIlvl();
                    // Unlike the DirectFeild branch, only the paragraph right after the heading is
                    // examined; if it is outside a table the section is skipped.
                    if (paragraph.isInTable()) {
                        //获取每行的字段以及内容
                        Table table = range.getTable(paragraph);
                        Map<String, List<String>> verticalTableText = getVerticalTableText(table);
                        if (text.trim().equals("修订记录")){
                            // Picks the revision row whose 版本 equals the version from 基本信息,
                            // keeping the last match; with no match m stays 0, the first data row.
                            // E.g. 版本 values [V1.0, V2.0] with version V2.0 give m = 1. A table
                            // without a 版本 header makes strings null, and the NullPointerException
                            // is not caught here.
                            List<String> strings = verticalTableText.get("版本");
                            int m = 0;
                            for (int j = 0 ; j< strings.size() ;j++){
                                String s1 = strings.get(j);
                                if (s1.equals(this.version)){
                                    m=j;
                                }
                            }
                            // Each column header becomes a field holding that revision row's cell.
                            for (String key : verticalTableText.keySet()) {
                                List<String> strings1 = verticalTableText.get(key);
                                fieldMap.put(key, strings1.get(m));
                                fileFieldMap.put(key , new WordField<Object>(strings1.get(m)));
                            }
                        }


                        //跳过表格行数
                        int tableParagraphSize = table.numParagraphs();
                        i = i + tableParagraphSize;
                    }
                }


            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }


    //文本最后是\a
    private Map<String, List<String>> getVerticalTableText(Table table) {
        // Row 0 supplies the column headers; each later row appends its cell j to the list of
        // header j, so result maps a header to its column's values from top to bottom.
        Map<String, List<String>> result = new HashMap<>();
        List<String> stringList = new ArrayList<>();
        for (int i = 0; i < table.numRows(); i++) {
            TableRow row = table.getRow(i);
            for (int j = 0; j < row.numCells(); j++) {
                TableCell cell = row.getCell(j);
                String text = cell.text();
                if (null != text && !"".equals(text)) {
                    // \p{C} removes every control and format character in the cell, not only the
                    // trailing one.
                    text =  text.replaceAll("\\p{C}","");
                }
                if (i == 0) {
                    result.put(text, new ArrayList<>());
                    stringList.add(text);
                } else {
                    // A later row with more cells than the header row indexes past stringList and
                    // throws; headers with equal text share the list created last.
                    result.get(stringList.get(j)).add(text);
                }
            }
        }
        return result;
    }

    /**
     * Reads label/value pairs across each row: a cell whose text, with spaces removed, is a known
     * label takes the next cell's text as its value, and each label keeps its first occurrence.
     */
    private Map<String, List<String>> getHorizontalTableMapText(Table tb) {
        Map<String, List<String>> result = new HashMap<>(16);
        // 遍历表格的行
        // 遍历行i得到行tr，再遍历单元格
        for (int i = 0; i < tb.numRows(); i++) {
            int x = 0;
            TableRow tr = tb.getRow(i);
            String key = null;
            List<String> list = null;
            for (int j = 0; j < tr.numCells(); j++) {
                TableCell td = tr.getCell(j);
                StringBuffer sb = new StringBuffer();
                for (int k = 0; k < td.numParagraphs(); k++) {
                    Paragraph paragraph = td.getParagraph(k);
                    String s = paragraph.text();
                    if (null != s && !"".equals(s)) {
                        // Drops the last character of each paragraph's text, its paragraph or cell
                        // mark, before the paragraphs of a cell are joined.
                        s = s.substring(0, s.length() - 1);
                    }
                    sb.append(s);
                }
                key = sb.toString().replaceAll(" ","");
                // result.get(key) == null keeps only the first occurrence of a label; a label in
                // the row's last cell has no value cell and is ignored.
                if (nameToIdMap.containsKey(key) && result.get(key) == null){
                    if (j < tr.numCells() - 1) {
                        // The value cell is consumed here, so it is never itself tested as a
                        // label.
                        ++j;
                        TableCell tdtmp = tr.getCell(j);
                        StringBuffer sb1 = new StringBuffer();
                        list = new ArrayList<>(16);
                        for (int k = 0; k < tdtmp.numParagraphs(); k++) {
                            Paragraph paragraph = tdtmp.getParagraph(k);
                            String s = paragraph.text();
                            if (null != s && !"".equals(s)) {
                                s = s.substring(0, s.length() - 1);
                            }
                            sb1.append(s);
                        }
                        String tmpvalue = sb1.toString();
                        // An empty value is stored as null, which analysisWordTable keeps and
                        // writeAttrbute then skips; other values lose their commas, e.g. '1,000'
                        // becomes '1000'.
                        list.add(
                                (tmpvalue == null || Objects.deepEquals(tmpvalue, ""))
                                        ? null
                                        : tmpvalue.replace(",", "")
                        );
                        result.put(key,list);
                    }
                }

            }
        }
        return result;
    }

    /** 如果是新增一个图形，这里需要插入默认属性
     *
     * @param palModel
     * @param jsonbjectShapes
     */
    public void handleShapeDefaultAttr(String wsId, PALRepositoryModel palModel,JSONObject jsonbjectShapes, Map<String, Map<String,JSONObject>> methodAttrsMap,InputStream file) {


        // For each element other than linkers, looks up the attribute definitions for its method
        // and shape name, then appends a default entry for every attribute id missing from each of
        // its attribute groups.
        Iterator<String> iter = jsonbjectShapes.keySet().iterator();
        while (iter.hasNext()) {

            String key1 = iter.next();
            JSONObject jsonObjectShape = jsonbjectShapes.getJSONObject(key1);
            if("linker".equals(jsonObjectShape.getString("name"))){
                continue;
            }
            // The category with '_' replaced by '.' is the shape method id used in the attribute
            // query.
            String shapeMehtodId = jsonObjectShape.getString("category").replace("_", ".");
            String shapeName = jsonObjectShape.getString("name");
            // Attributes are cached under the method id, then the shape name; the inner map is
            // created on first use so the get below never hits a missing method entry.
            if (!methodAttrsMap.containsKey(palModel.getMethodId())
                    || !methodAttrsMap.containsKey(shapeName)) {
                if (!methodAttrsMap.containsKey(palModel.getMethodId())) {
                    methodAttrsMap.put(palModel.getMethodId(), new HashMap<>());
                }
                JSONObject attrs = ShapeUtil.getProcessUseShapeMethodAttrByShapeName(palModel.getWsId(),shapeMehtodId,palModel.getMethodId(), shapeName);
                if (attrs != null) {
                    methodAttrsMap.get(palModel.getMethodId()).put(shapeName, attrs);
                }
            }
            // A shape with no attribute definitions is skipped.
            JSONObject attrs = methodAttrsMap.get(palModel.getMethodId()).get(shapeName);
            if (attrs == null) {
                continue;
            }
            // The cached attributes are copied by re-parsing so the defaults below never change
            // the cache; a shape without attributes is skipped above.
            attrs = JSONObject.parseObject(attrs.toString());

            //得到指定属性
            JSONArray dataAttributes = jsonObjectShape.getJSONArray("dataAttributes");
            // Only groups that already carry an attributesJsonArray are extended.
            if(!dataAttributes.isEmpty() && dataAttributes.size()>0){
                for (Object dataAttribute : dataAttributes) {
                    JSONObject groupAttrs = (JSONObject) dataAttribute;
                    if (groupAttrs.containsKey("attributesJsonArray")) {
                        JSONArray attributesJsonArray = groupAttrs.getJSONArray("attributesJsonArray");
                        Set<String> attrIds = new HashSet<>();
                        for (int i = 0; i < attributesJsonArray.size(); i++) {
                            if (attributesJsonArray.getJSONObject(i).containsKey("id")) {
                                attrIds.add(attributesJsonArray.getJSONObject(i).getString("id"));
                            }
                        }
                        // Each group is checked against its own ids, so an attribute present in
                        // one group can still be appended to another.
                        for (String attrId : attrs.keySet()) {
                            if (!attrIds.contains(attrId)) {
                                JSONObject shapeAtt = attrs.getJSONObject(attrId);
                                shapeAtt = getDefaultAttrObj(shapeAtt);
                                attributesJsonArray.add(shapeAtt);
                            }
                        }

                    }

                }
            }



        }
    }


    /**
     * 获取当前属性的json内容
     *
     * @param shapeAtt
     * @return
     */
    public JSONObject getDefaultAttrObj(JSONObject shapeAtt) {
        // Builds a new attribute entry: it copies ref, readonly, scope, id, type, groupPath and
        // key, stores title under name, and sets value to an empty string; readonly is false when
        // the source lacks it.
        String ref = shapeAtt.getString("ref");
        boolean readonly = shapeAtt.getBooleanValue("readonly");
        String scope = shapeAtt.getString("scope");
        String attrName = shapeAtt.getString("title");
        String attrId = shapeAtt.getString("id");
        String type = shapeAtt.getString("type");
        String groupPath = shapeAtt.getString("groupPath");
        String attrKey = shapeAtt.getString("key");
        String attrValue = "";
        JSONObject object2 = new JSONObject();
        object2.put("ref", ref);
        object2.put("readonly", readonly);
        object2.put("scope", scope);
        object2.put("name", attrName);
        object2.put("id", attrId);
        object2.put("type", type);
        object2.put("groupPath", groupPath);
        object2.put("key", attrKey);
        object2.put("value", "");
        return object2;
    }



    // 获取此段落的格式内容
    public boolean isTitle(Paragraph paragraph) {
        // -- 标题的格式：
        // 黑体，字号26磅且加粗，或黑体，字号22磅
        int size = paragraph.numCharacterRuns();
        // Returns true at the first run whose font name contains 黑体 and that is bold at size 52 or
        // of any weight at size 44; HWPF reports font sizes in half-points, so these are 26 and 22
        // points.
        String fontName = "";
        int fontSize = 0;
        for (int j = 0; j < size; j++) {
            CharacterRun characterRun = paragraph.getCharacterRun(j);
            fontName = characterRun.getFontName();
            if ((fontName.contains("黑体"))) {
                if (characterRun.isBold()) {
                    if (characterRun.getFontSize() == 52){
                        return true;
                    }
                }
                if (characterRun.getFontSize() == 44){
                    return true;
                }
            } else {
                continue;
            }
        }

        // A paragraph with no qualifying run, including one with no runs, is not a title.
        return false;
    }



}
