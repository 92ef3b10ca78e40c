/*
 * Maps four model-conversion actions onto ModelConvertWeb. Two of them convert one or several
 * repositories from a source method to a target method. The other two check whether the target
 * name already exists for one or several repositories. Each handler builds a new ModelConvertWeb
 * for the caller's UserContext and returns its String reply as is, and nothing is kept between
 * calls.
 */
package com.evvalio.apps.coe.pal;

import com.evvalio.apps.coe.pal.pal.modelconvert.ModelConvertWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

/**
 * 模型转换
 */
@Controller
public class ModelConvertController {

    @Mapping("com.evvalio.apps.coe.pal.handle_epc_to_flowchart")
    public String handleEpcToFlowChart(UserContext uc, String repositoryId, String sourceMethod, String targetMethod, String duplicateName) {
        ModelConvertWeb modelConvertWeb = new ModelConvertWeb(uc);
        return modelConvertWeb.handleEpcToFlowChart(repositoryId, sourceMethod, targetMethod, duplicateName);
    }

    /**
     * The batch form takes repositoryIds as a single String, and ModelConvertWeb decides how to
     * split it.
     */
    @Mapping("com.evvalio.apps.coe.pal.handle_epc_to_flowchart_batch")
    public String handleEpcToFlowChartBatch(UserContext uc, String repositoryIds, String sourceMethod, String targetMethod, String duplicateName) {
        ModelConvertWeb modelConvertWeb = new ModelConvertWeb(uc);
        return modelConvertWeb.handleEpcToFlowChartBatch(repositoryIds, sourceMethod, targetMethod, duplicateName);
    }

    /**
     * Checks the name for a single repository against targetMethod. No duplicateName is passed
     * here.
     */
    @Mapping("com.evvalio.apps.coe.pal.check_repository_name_exist")
    public String checkRepositoryNameExist(UserContext uc, String repositoryId, String targetMethod) {
        ModelConvertWeb modelConvertWeb = new ModelConvertWeb(uc);
        return modelConvertWeb.checkRepositoryNameExist(repositoryId, targetMethod);
    }

    @Mapping("com.evvalio.apps.coe.pal.check_repository_name_exist_batch")
    public String checkRepositoryNameExistBatch(UserContext uc, String repositoryIds, String targetMethod) {
        ModelConvertWeb modelConvertWeb = new ModelConvertWeb(uc);
        return modelConvertWeb.checkRepositoryNameExistBatch(repositoryIds, targetMethod);
    }
}
