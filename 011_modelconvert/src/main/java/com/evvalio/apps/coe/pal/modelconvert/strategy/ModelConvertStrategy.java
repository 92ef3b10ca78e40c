package com.evvalio.apps.coe.pal.modelconvert.strategy;

import com.evvalio.bpms.server.UserContext;

import java.util.Map;

/**
 * 模型转换策略：一种源建模方法到目标建模方法的转换
 */
public interface ModelConvertStrategy {

    /**
     * 转换一个模型，param为ASLP的参数(repositoryId、sourceMethod、targetMethod、duplicateName)
     */
    String modelConvert(UserContext uc, Map<String, Object> param);

    /**
     * 批量转换，param中repositoryIdList为以#分隔的模型ID
     */
    String modelConvertBatch(UserContext uc, Map<String, Object> param);
}
