/*
 * Writes Word document content into the diagram definition of a process repository entry. Each
 * update path loads the entry's stored definition, or creates a new one with history off if none
 * exists. It then drops commonShapeConfig, hands the elements to WordUtilXWPF to add shapes from
 * the document, grows the page until every shape fits, and stores the result. updateMaps finds the
 * entry by name, updateMaps2 takes it from the cache with a DCContext as the source, and
 * updateMapsByRichText converts HTML to Word bytes first. creatMap inserts a new entry before
 * running the same steps, and execute runs updateMaps on a fixed local file.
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
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobExecutionContext;

public class CreateMaps implements IJob{
    /**
     * Job entry point. It reads the .doc from the migration profile through the DC API, then feeds
     * a local XML file to updateMaps with a null user context and prints the boolean result to
     * stderr.
     */
    public void execute(JobExecutionContext paramJobExecutionContext){
        String fileName = "56409791-2c44-4f0e-85a9-146050053521";
        String groupName = "制度样例1—伊利集团流程制度类文件管理规范2";
        
		DCPluginProfile dcProfilepdf = (DCPluginProfile) DCProfileManager.getDCProfile(Constant.APP_ID, Constant.UPFILE);
		DCContext dcContextpdf = new DCContext(UserContext.fromUID("admin"), dcProfilepdf, Constant.APP_ID, "yili",  "SystemType1656565751273",groupName+".doc");
		SDK.getDCAPI().read(dcContextpdf);
		ReadWordUtil r = new ReadWordUtil();
		DCContext dcContextpdf1 = new DCContext(UserContext.fromUID("admin"), dcProfilepdf, Constant.APP_ID, "yili",  "SystemType1656565751273",groupName+".docx");
		InputStream in = null ;
		try {
			in = new FileInputStream(new File("C:/伊利集团公文处理管理办法-新.xml"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// If the local file was not found, in is still null here and updateMaps receives it
		// unchanged.
		boolean updated = new CreateMaps().updateMaps(null, fileName, in, groupName);
		System.err.println(updated);
    }

    /**
     * Creates a new repository entry with the given id under parent plRid, then builds its diagram
     * from the Word stream. It passes a fixed Chinese title as the name, a null user context and
     * no first node.
     */
    public void creatMap(String name, InputStream file,String plRid,String id){
    	 Map<String, JSONObject> maps = new HashMap<>();
    	 PALRepository palRcp=CoeProcessLevelDaoFacotory .createCoeProcessLevel();
    	 String parentId = "org";
    	 String versionId = "";
         int level = 1;
         // Ids shorter than 36 characters are treated as a root. Because parentId is fixed to
         // "org" (3 characters), versionId becomes "org" and level stays 1. A 36-character id
         // would instead take its version from the cached parent and use the parent's level plus
         // one.
         if(parentId.length() < 36){
             versionId = parentId;
         }else {
             PALRepositoryModel  parentCpl = (PALRepositoryModel) PALRepositoryCache.getCache().get(parentId);
             versionId = parentCpl.getVersionId();
             level = parentCpl.getLevel()+1;
         }

    	 Timestamp createTime = new Timestamp(System.currentTimeMillis());//获取当前时间
    	 PALRepositoryModelImpl clm=CoeProcessLevelUtil.createPALRepositoryModel(id,
    			 plRid, "f71ba89d-a594-4144-b89b-25324d67f310", name, "", 1, 
    			 "control", "control", true, 1, id, false, "control.policy", "0", 1, 
    			 null,null, "admin", "admin", createTime, 
    	 null,null, null,
    	 null, null, null, 
    	 null, null, null, 
    	 1);
    	 System.out.println(clm.getId());
    	 // The entry is inserted first, so the diagram read and created next are keyed by an id
    	 // that already exists in the repository.
    	 palRcp.insert(clm);
    	 BaseModel diagramObjModel = CoeDesignerAPIManager.getInstance().getDefinition(clm.getId(), 0);
         // A missing definition is replaced by a new model with setCreateHistory(false); an
         // existing definition keeps whatever setting it already had.
         if (diagramObjModel == null){
             diagramObjModel = CoeDesignerUtil.createModel(clm.getId(), 0);
             diagramObjModel.setCreateHistory(false);
         }
     	//保存图形数组对象
     	String define = diagramObjModel.getDefinition();
     	JSONObject definition = JSONObject.parseObject(define);
         if(StringUtils.isNotEmpty(definition.getString("commonShapeConfig"))){
             definition.remove("commonShapeConfig");
         }

         JSONObject elements = definition.getJSONObject("elements");
         
         String startId = UUIDGener.getObjectId();

         DBSql.getMaps("select * from ORGUSER ", new Object[0]);
         UserCache.getActiveList();
         int zindex=1;
         //将word逐行读取为JSONObject
         WordUtilXWPF wordUtil = new WordUtilXWPF();
         // rewritContent returns the elements used from here on, and setDiagramHeightWidth sizes
         // the page from that returned object.
         elements = wordUtil.rewritContent(null,elements, file, "制度名称", null, "",1);
         setDiagramHeightWidth(definition,elements);
         diagramObjModel.setDefinition(definition.toString());
         int c=CoeDesignerAPIManager.getInstance().storeDefinition(diagramObjModel);

  	
    }
    
    /**
     * Finds the repository entry by id and name through ReadWordUtil and returns false if there is
     * none. Otherwise it rewrites that entry's diagram from the stream, passing the regulation
     * shape as the first node, and returns true.
     */
    public boolean updateMaps(UserContext uc,String id,InputStream file,String name){
        PALRepositoryModel coe = ReadWordUtil.getRepositoryByName(id,name);
        if(coe == null) {
            return false;
        }
        BaseModel diagramObjModel = CoeDesignerAPIManager.getInstance().getDefinition(coe.getId(), 0);
        if (diagramObjModel == null){
            diagramObjModel = CoeDesignerUtil.createModel(coe.getId(), 0);
            diagramObjModel.setCreateHistory(false);
        }
        //保存图形数组对象
        String define = diagramObjModel.getDefinition();
        JSONObject definition = JSONObject.parseObject(define);
        if(StringUtils.isNotEmpty(definition.getString("commonShapeConfig"))){
            definition.remove("commonShapeConfig");
        }

        JSONObject elements = definition.getJSONObject("elements");
        
        String startId = UUIDGener.getObjectId();

        int zindex=1;
        JSONObject firstNode = new JSONObject();
		 Set<String> keys = elements.keySet();
		 // Scans every shape for one named regulation. If several match, the last one visited
		 // wins; if none match, firstNode stays an empty object rather than null.
		 for (String key : keys) {
			JSONObject shape = elements.getJSONObject(key);
			if ("regulation".equals(shape.getString("name"))) {
				firstNode = shape;
			}
			
		}
        //将word逐行读取为JSONObject
        elements = new WordUtilXWPF().rewritContent(uc,elements, file, name, firstNode, coe.getId(),1);
        setDiagramHeightWidth(definition,elements);
        diagramObjModel.setDefinition(definition.toString());
        if(CoeDesignerAPIManager.getInstance().storeDefinition(diagramObjModel) > 0){
            return true;
        }
        return true;
    }

    /**
     * Follows the same flow as updateMaps, but takes the entry from PALRepositoryCache by
     * fileValue. The document is read through the DCContext, with groupValue, fileValue and
     * fileName passed on to rewritContent2, and the resulting elements are printed to stderr.
     */
    public  boolean updateMaps2(UserContext uc,String id,DCContext dcContextpdf1,String name,String groupValue
   		  ,String fileValue,String fileName){
        PALRepositoryModel coe = (PALRepositoryModel) PALRepositoryCache.getCache().get(fileValue);
        if(coe == null) {
            return false;
        }
        BaseModel diagramObjModel = CoeDesignerAPIManager.getInstance().getDefinition(coe.getId(), 0);
        if (diagramObjModel == null){
            diagramObjModel = CoeDesignerUtil.createModel(coe.getId(), 0);
            diagramObjModel.setCreateHistory(false);
        }
        //保存图形数组对象
        String define = diagramObjModel.getDefinition();
        JSONObject definition = JSONObject.parseObject(define);
        if(StringUtils.isNotEmpty(definition.getString("commonShapeConfig"))){
            definition.remove("commonShapeConfig");
        }

        JSONObject elements = definition.getJSONObject("elements");
        
        String startId = UUIDGener.getObjectId();

        int zindex=1;
        JSONObject firstNode = new JSONObject();
		 Set<String> keys = elements.keySet();
		 for (String key : keys) {
			JSONObject shape = elements.getJSONObject(key);
			if ("regulation".equals(shape.getString("name"))) {
				firstNode = shape;
			}
			
		}
        //将word逐行读取为JSONObject
        elements = new WordUtilXWPF().rewritContent2(uc,elements, dcContextpdf1, name, firstNode, coe.getId(),1
        		,groupValue,fileValue,fileName);
        setDiagramHeightWidth(definition,elements);
        System.err.println("==========>"+elements);
        diagramObjModel.setDefinition(definition.toString());
        if(CoeDesignerAPIManager.getInstance().storeDefinition(diagramObjModel) > 0){
            return true;
        }
        return true;
    }
    
    /**
     * Converts the rich-text HTML to Word bytes with HtmlToWord and reads them back as a stream,
     * so edited content goes through the same Word parser. The shape keyed by shapeId is passed as
     * the first node, along with an empty name.
     */
    public void updateMapsByRichText(UserContext uc,String plid,String content,String shapeId){
        byte[] result = HtmlToWord.resolveHtml(content);
        InputStream sbs = new ByteArrayInputStream(result);
        PALRepositoryModel coe = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(plid);
        BaseModel diagramObjModel = CoeDesignerAPIManager.getInstance().getDefinition(coe.getId(), 0);
        if (diagramObjModel == null){
            diagramObjModel = CoeDesignerUtil.createModel(coe.getId(), 0);
            diagramObjModel.setCreateHistory(false);
        }
        //保存图形数组对象
        String define = diagramObjModel.getDefinition();
        JSONObject definition = JSONObject.parseObject(define);
        JSONObject elements = definition.getJSONObject("elements");
        if(StringUtils.isNotEmpty(definition.getString("commonShapeConfig"))){
            definition.remove("commonShapeConfig");
        }
        int zindex=1;
        //将word逐行读取为JSONObject
        elements = new WordUtilXWPF().rewritContent(uc,elements, sbs, "", elements.getJSONObject(shapeId), plid,0);
        setDiagramHeightWidth(definition,elements);
        diagramObjModel.setDefinition(definition.toString());
        CoeDesignerAPIManager.getInstance().storeDefinition(diagramObjModel);
    }

    /**
     * Grows the page to fit the shapes but never shrinks it. Width becomes the larger of the
     * current width and maxX+400, and height the larger of the current height and maxY+150.
     * Example: shapes reaching x=1200 and y=700 on a 1500x800 page give a 1600x850 page.
     */
    private void  setDiagramHeightWidth(JSONObject definition,JSONObject elements){
        JSONObject maxHW = getMaxPositionXY(elements);
        // Only each shape's x and y are measured, not its size, so these fixed margins leave room
        // beyond the farthest top-left corner.
        int maxX = maxHW.getInteger("maxX")+400;
        int maxH = maxHW.getInteger("maxY")+150;
        JSONObject page = definition.getJSONObject("page");
        int pageW = (int) page.getInteger("width");
        int pageH = (int) page.getInteger("height");
        page.put("width",pageW>maxX?pageW:maxX);
        page.put("height",pageH>maxH?pageH:maxH);
        definition.put("page",page);
    }

    /**
     * 遍历所有的节点信息，获取画布的最大位置x,y
     */
    private JSONObject getMaxPositionXY(JSONObject elements){
        // Both values start far below any real coordinate. If no shape qualifies they stay at
        // -99999, so maxX+400 is -99599 and positive page sizes are left unchanged.
        int maxX = -99999;
        int maxY = -99999;
        for(Iterator<String> it=elements.keySet().iterator();it.hasNext();){
            String key = it.next();
            JSONObject shape = elements.getJSONObject(key);
            String shapeName = shape.getString("name");
            // Linkers are skipped, and so are shapes lacking props or props.x, so only positioned
            // shapes count toward the maximum.
            if("linker".equals(shapeName)){
                continue;
            }
            JSONObject props = shape.getJSONObject("props");
            if(props == null || props.get("x")==null){
                continue;
            }
            int x = props.getInteger("x");
            int y = props.getInteger("y");
            maxX = maxX<x?x:maxX;
            maxY = maxY<y?y:maxY;
        }
        JSONObject result = new JSONObject();
        result.put("maxX",maxX);
        result.put("maxY",maxY);
        return result;
    }
}
