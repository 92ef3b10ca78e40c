/*
 * Builds a repository node and a designer diagram that shows one position shape per user who has a
 * position name. execute inserts a new root node, then loads or creates version 0 of its designer
 * definition. It adds shapes for the ORGUSER rows to the definition's elements map, sizes the
 * diagram and stores the definition back.
 */
package com.evvalio.apps.coe.pal.datamigration.job;

import com.evvalio.apps.coe.pal.datamigration.util.DiagramUtil;
import com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

import jodd.util.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SynchronousPostJob  implements IJob {
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        new HashMap<String, Object>();
        PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        String plRid = UUIDGener.getUUID();
        String id = UUIDGener.getUUID();
        String parentId ="org";
        String parentVersionId = "";
        int level = 1;
        if (parentId.length() < 36) {
            parentVersionId = parentId;
        } else {
            PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(parentId);
            parentVersionId = parentModel.getVersionId();
            level = parentModel.getLevel() + 1;
        }

        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        PALRepositoryModelImpl model = CoeProcessLevelUtil.createPALRepositoryModel(id, plRid, "6f4e292c-1b90-4dd2-8c20-7da159cb20a5", "示例企业", "", 1, "org", "org", true, 1, id, false, "org.normal", "0", 1, null, null, "admin", "admin", nowTime, null, null, null, null, null, null, null, null,null,1);
        System.out.println(model.getId());
        coeProcessLevel.insert(model);

        // Looks up version 0 for the node just inserted; when there is none, a new definition is
        // created with history writing turned off.
        BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(model.getId(), 0);
        if (defineModel == null) {
            defineModel = CoeDesignerUtil.createModel(model.getId(), 0);
            defineModel.setCreateHistory(false);
        }
        String define = defineModel.getDefinition();

        JSONObject definition = JSONObject.parseObject(define);
        // Maps shape id to shape JSON and is changed in place, so shapes added by the loop end up
        // in definition without being put back.
        JSONObject elements = definition.getJSONObject("elements");
        UUIDGener.getObjectId();

        ShapeUtil.getProcessShapeDefinitionByName("org.normal","position");
        if (StringUtils.isNotEmpty(definition.getString("commonShapeConfig"))) {
            definition.remove("commonShapeConfig");
        }
        // Reads every ORGUSER row. Rows with an empty POSITION_NAME are skipped, and users who
        // share a name each get their own shape.
        List<RowMap> orgdepartmentList=DBSql.getMaps("select * from ORGUSER ", new Object[0]);
        int zindex=1;
        if(orgdepartmentList.size()>0){
            for (int i=0;i<orgdepartmentList.size();i++){
                // The same id serves as the element's key in elements and as the shape's "id"
                // field.
                String shapeId1 = UUIDGener.getObjectId();
                JSONObject shape1 = ShapeUtil.getProcessShapeDefinitionByName("org.normal","position");
               String postionname= orgdepartmentList.get(i).getString("POSITION_NAME");
               if(StringUtil.isNotEmpty(postionname)){
                   shape1.put("id", shapeId1);
                   shape1.put("text", orgdepartmentList.get(i).getString("POSITION_NAME"));

                   JSONObject props1 = shape1.getJSONObject("props");
                   // zindex also drives x and advances only when a shape is added, so shapes form
                   // one row 130 apart with no gaps. The first shape is at x=130 with zindex 1,
                   // the second at x=260 with zindex 2.
                   props1.put("x", 130*zindex);
                   props1.put("y", 277);
                   props1.put("w", 110);
                   props1.put("h", 50);
                   props1.put("zindex",zindex++);
                   elements.put(shapeId1,shape1);
               }


            }
        }

        // Runs after the loop so the computed size covers every added shape.
        DiagramUtil.setDiagramHeightWidth(definition, elements);


        // The edited JSON must be written back into defineModel before storeDefinition saves it.
        defineModel.setDefinition(definition.toString());
        CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);

    }
}
