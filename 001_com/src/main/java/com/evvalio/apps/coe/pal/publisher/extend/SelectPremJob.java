/*
 * A scheduled job that walks every repository model of one fixed workspace and adds a row to
 * BO_EU_PUBLISH_SCOPE_IMPORT for each in-use model of the four supported method ids. A model is
 * added only when its version id is absent from both BO_ACT_PUBLISH_PERM_SCOPE and the import
 * table itself, and when neither its own name nor, depending on its level, its parent's name
 * contains one of the excluded substrings. Each new row records the version id, name, parent name,
 * a type label and a publish-state label.
 */
package com.evvalio.apps.coe.pal.publisher.extend;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SelectPremJob implements IJob {
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId("7d3ca852-a0bd-42e6-80b1-3dcea6f55083");
        for (PALRepositoryModel palRepositoryModel : palRepositoryModels) {
            String methodId = palRepositoryModel.getMethodId();
            // Models not in use, or whose own name contains the 测试 substring, are skipped before
            // any table lookup.
            if (palRepositoryModel.getName().contains("测试") || !palRepositoryModel.isUse()) {
                continue;
            }
            if ("process.epc".equals(methodId) || "control.policy".equals(methodId) || "data.form".equals(methodId) || "process.flowchart".equals(methodId)) {
                String versionId = palRepositoryModel.getVersionId();
                String sql = "SELECT * FROM BO_ACT_PUBLISH_PERM_SCOPE WHERE PALVERSIONID ='" + versionId + "'";
                RowMap map = DBSql.getMap(sql, new Object[]{});
                // An existing scope row for this version id means the model is already covered.
                // An existing import row for this version id means the model was already added
                // by an earlier run.
                if (null == map && null == DBSql.getMap("SELECT * FROM BO_EU_PUBLISH_SCOPE_IMPORT WHERE PALVERSIONID = ?", new Object[]{versionId})){
                    BO bo = new BO();
                    bo.set("PALVERSIONID",versionId);
                    bo.set("PALNAME",palRepositoryModel.getName());
                    // The level decides which substrings in the parent's name exclude the model.
                    // Levels 2, 5 and 6 check 测试 and 练习, level 3 checks 测试, Test and 培训, and level
                    // 4 checks 测试 and Test. Any other level, or a parent missing from the cache,
                    // excludes nothing.
                    int level = palRepositoryModel.getLevel();
                    PALRepositoryModel prmodel = PALRepositoryCache.getCache().get(palRepositoryModel.getParentId());
                    if (prmodel!=null){
                        String name = prmodel.getName();
                        if (level == 2 || level == 5 || level == 6){
                            if (name.contains("测试") || name.contains("练习")){
                                // The continue statements leave the half-filled BO unsaved and
                                // move on to the next model.
                                continue;
                            }
                        }else if (level == 3){
                            if (name.contains("测试") || name.contains("Test") || name.contains("培训")){
                                continue;
                            }
                        }else if (level == 4){
                            if (name.contains("测试") || name.contains("Test")){
                                continue;
                            }
                        }
                    }
                    if (prmodel!=null){
                        bo.set("FRNAME",prmodel.getName());
                    }
                    bo.set("PALVERSIONID",versionId);
                    // Exactly one of these branches matches, because the outer check already
                    // limits methodId to these four values.
                    if("process.epc".equals(methodId)){
                        bo.set("FILETYPE","流程模型");
                    }else if ("control.policy".equals(methodId)){
                        bo.set("FILETYPE","制度模型");
                    }else if ("data.form".equals(methodId)){
                        bo.set("FILETYPE","表单模型");
                    }else if ("process.flowchart".equals(methodId)){
                        bo.set("FILETYPE","泳道图模型");
                    }

                    // IDPLUBSH holds a text label for the model's publish flag, not the boolean
                    // itself.
                    if (palRepositoryModel.isPublish()){
                        bo.set("IDPLUBSH","已发布");
                    }else {
                        bo.set("IDPLUBSH","未发布");
                    }

                    // The row is created as admin. On later runs the import-table lookup finds
                    // this version id, so the same model is not added again.
                    SDK.getBOAPI().createDataBO("BO_EU_PUBLISH_SCOPE_IMPORT", bo, UserContext.fromUID("admin"));

                }
            }
        }
    }
}
