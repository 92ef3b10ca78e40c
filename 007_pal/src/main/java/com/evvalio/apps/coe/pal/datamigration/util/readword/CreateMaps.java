/*
 * Rebuilds a repository entry's diagram definition from Word document content. Each update path
 * loads the stored definition for version 0, or creates one with history off, and parses its JSON.
 * It then drops commonShapeConfig and passes the elements map and a document stream to
 * WordUtilXWPF.rewritContent. Finally it enlarges the page to fit the shapes and stores the
 * definition. The scheduled execute feeds a .doc to ReadWordUtil and a .docx to updateMaps.
 * updateMapsByRichText first turns HTML into a Word byte stream.
 */
package com.evvalio.apps.coe.pal.datamigration.util.readword;

import com.evvalio.apps.coe.pal.datamigration.util.htmltodocx.HtmlToWord;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobExecutionContext;

public class CreateMaps implements IJob {

    /**
     * Reads the same stored document twice under the "admin" user, once with a .doc name and once
     * with a .docx name. Each read gets its own context. The .doc stream goes to
     * ReadWordUtil.writeAttrbute and the .docx stream to updateMaps, both with a null user
     * context.
     */
    @Override
    public void execute(JobExecutionContext context) {
        String id="f71ba89d-a594-4144-b89b-25324d67f310";
        String name="制度样例1—伊利集团流程制度类文件管理规范(2).doc";
        DCPluginProfile dcProfilepdf = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "migration");
        DCContext dcContextpdf=new DCContext(UserContext.fromUID("admin"),dcProfilepdf,"com.evvalio.apps.coe.pal.datamigration","yili","SystemType1656565751273","制度样例1—伊利集团流程制度类文件管理规范(2)" +
        ".doc");
        InputStream docfile = SDK.getDCAPI().read(dcContextpdf);

        ReadWordUtil tmp            = new ReadWordUtil();
        tmp.writeAttrbute(null,docfile,name,id);

        DCContext dcContextpdf1=new DCContext(UserContext.fromUID("admin"),dcProfilepdf,"com.evvalio.apps.coe.pal.datamigration","yili","SystemType1656565751273","制度样例1—伊利集团流程制度类文件管理规范(2)" +
                ".docx");
         docfile = SDK.getDCAPI().read(dcContextpdf1);
        // updateMaps looks the entry up by id and name and returns without changes if none
        // matches, so this step only has an effect when that entry exists.
        new CreateMaps().updateMaps(null, id, docfile, name);
    }

    /**
     * Inserts a new repository entry with the given id and plRid, then builds and stores its
     * diagram definition from the document stream, passing the fixed name "制度名称" to rewritContent.
     */
    public void creatMap(String name, InputStream inputStream, String plRid, String id) {
        Map<String, Map<String, String>> templateNameIdAndAttributeNameValue = new HashMap<>();
        PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        String parentId = "org";

        String parentVersionId = "";
        int level = 1;
        // ids shorter than a UUID are top-level categories, not repository entries
        if (parentId.length() < 36) {
            parentVersionId = parentId;
        } else {
            PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(parentId);
            parentVersionId = parentModel.getVersionId();
            level = parentModel.getLevel() + 1;
        }
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        PALRepositoryModelImpl model = CoeProcessLevelUtil.createPALRepositoryModel(id, plRid,
                "f71ba89d-a594-4144-b89b-25324d67f310", name, "", 1, "control", "control", true, 1, id, false, "control.policy", "0", 1, null, null, "admin", "admin", nowTime, null, null, null, null, null, null, null, null, null, 1);
        System.out.println(model.getId());
        coeProcessLevel.insert(model);


        // The definition is fetched by the new entry's id at version 0. If nothing is stored yet,
        // a fresh model is created with history creation turned off before it is filled.
        BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(model.getId(), 0);
        if (defineModel == null) {
            defineModel = CoeDesignerUtil.createModel(model.getId(), 0);
            defineModel.setCreateHistory(false);
        }
        String define = defineModel.getDefinition();
        JSONObject definition = JSONObject.parseObject(define);
        JSONObject elements = definition.getJSONObject("elements");
        UUIDGener.getObjectId();

        // commonShapeConfig is removed only when it holds a non-empty string, so the stored
        // definition is written without it.
        if (StringUtils.isNotEmpty(definition.getString("commonShapeConfig"))) {
            definition.remove("commonShapeConfig");
        }
        DBSql.getMaps("select * from ORGUSER ", new Object[0]);
        int zindex = 1;
        WordUtilXWPF wordUtilXWPF = new WordUtilXWPF();
        elements = wordUtilXWPF.rewritContent(null,elements, inputStream, "制度名称",null,"",1);

        // The page size is computed from the elements returned by rewritContent, not from the ones
        // read out of the definition.
        setDiagramHeightWidth(definition, elements);
        defineModel.setDefinition(definition.toString());
        CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);

    }

    /**
     * Rewrites the diagram of the entry found by id and name with content read from the given
     * stream; a missing entry makes the method return before any definition is loaded or stored.
     */
    public  void updateMaps(UserContext userContext,String id,InputStream file,String name)
    {
        PALRepositoryModel palRepositoryModel = ReadWordUtil.getRepositoryByName(id, name);
        if (palRepositoryModel == null) {
            return;
        }
        BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(palRepositoryModel.getId(), 0);
        if (defineModel == null) {
            defineModel = CoeDesignerUtil.createModel(palRepositoryModel.getId(), 0);
            defineModel.setCreateHistory(false);
        }
        String define = defineModel.getDefinition();
        JSONObject definition = JSONObject.parseObject(define);
        JSONObject elements = definition.getJSONObject("elements");
        UUIDGener.getObjectId();

        if (StringUtils.isNotEmpty(definition.getString("commonShapeConfig"))) {
            definition.remove("commonShapeConfig");
        }
        int zindex = 1;
        JSONObject superRegulation = new JSONObject();
        // Scans every element and keeps the last one named "regulation". If none exists,
        // superRegulation stays an empty JSONObject rather than null when passed to rewritContent.
        for (Map.Entry<String, Object> entry : elements.entrySet()) {
            String key = entry.getKey();
            JSONObject child = (JSONObject) entry.getValue();
            if("regulation".equals(child.getString("name"))) {
                superRegulation = child;
            }
        }
        WordUtilXWPF wordUtilXWPF = new WordUtilXWPF();
        elements = wordUtilXWPF.rewritContent(userContext,elements, file, name,superRegulation,palRepositoryModel.getId(),1);

        setDiagramHeightWidth(definition, elements);
        defineModel.setDefinition(definition.toString());
        CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);

    }
    /**
     * Converts the HTML content to Word bytes, loads the entry by plid, and hands rewritContent
     * the element stored under shapeId, with an empty name and a final argument of 0 instead of 1.
     */
    public  void updateMapsByRichText(UserContext userContext, String plid, String content, String shapeId)
    {

        byte[] result = HtmlToWord.resolveHtml(content);
        InputStream sbs = new ByteArrayInputStream(result);
        PALRepositoryModel palRepositoryModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(plid);
        //获取最新地图的内容
        BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(palRepositoryModel.getId(), 0);
        if (defineModel == null) {
            defineModel = CoeDesignerUtil.createModel(palRepositoryModel.getId(), 0);
            defineModel.setCreateHistory(false);
        }
        String define = defineModel.getDefinition();
        JSONObject definition = JSONObject.parseObject(define);
        JSONObject elements = definition.getJSONObject("elements");
        if (StringUtils.isNotEmpty(definition.getString("commonShapeConfig"))) {
            definition.remove("commonShapeConfig");
        }
        int zindex = 1;
        // getJSONObject yields null when shapeId is not a key in elements, and that null is what
        // rewritContent then receives.
        JSONObject selectedpm = elements.getJSONObject(shapeId);
        WordUtilXWPF wordUtilXWPF = new WordUtilXWPF();
        elements = wordUtilXWPF.rewritContent(userContext,elements, sbs, "",selectedpm,plid,0);


        setDiagramHeightWidth(definition, elements);
        defineModel.setDefinition(definition.toString());
        CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);
    }

    /**
     * Grows the page so every positioned shape fits with a margin of 400 horizontally and 150
     * vertically, and never shrinks it. Example: maxX 1200 gives 1600; with a page width of 1500,
     * the width becomes 1600. maxY 300 gives 450, so a page height of 2000 is kept.
     */
    private void setDiagramHeightWidth(JSONObject definition, JSONObject elements) {
        JSONObject maxPositionXY = getMaxPositionXY(elements);
        // If no shape has a position, the sentinel -99999 survives, both targets go negative, and
        // the page keeps its current size.
        int maxWidth = maxPositionXY.getInteger("maxX") + 400;
        int maxHeight = maxPositionXY.getInteger("maxY") + 150;
        JSONObject page = definition.getJSONObject("page");
        int eachWidth = page.getInteger("width");
        int eachEight = page.getInteger("height");
        page.put("width", eachWidth > maxWidth ? eachWidth : maxWidth);
        page.put("height", eachEight > maxHeight ? eachEight : maxHeight);
        definition.put("page", page);
    }

    /**
     * 获取最大x, y坐标值
     */
    private JSONObject getMaxPositionXY(JSONObject elements) {
        // Returns the largest x and y over all non-linker shapes whose props contain an x. The
        // result goes into a JSONObject under "maxX" and "maxY".
        Iterator<String> iterator = elements.keySet().iterator();
        // -99999 acts as "nothing seen yet", so any real coordinate, including a negative one
        // above it, replaces it.
        int maxX = -99999, maxY = -99999;
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject shape = elements.getJSONObject(key);
            String shapeName = shape.getString("name");
            // Linkers are skipped, so connector positions never enlarge the page.
            if ("linker".equals(shapeName)) {
                continue;
            }
            JSONObject props = shape.getJSONObject("props");
            // Shapes without props or without an x value are ignored. y is read only for shapes
            // that passed this check.
            if (null != props && props.get("x") != null) {
                int x = props.getInteger("x");
                int y = props.getInteger("y");
                maxX = maxX < x ? x : maxX;
                maxY = maxY < y ? y : maxY;
            }
        }
        JSONObject result = new JSONObject();
        result.put("maxX", maxX);
        result.put("maxY", maxY);
        return result;
    }
}
