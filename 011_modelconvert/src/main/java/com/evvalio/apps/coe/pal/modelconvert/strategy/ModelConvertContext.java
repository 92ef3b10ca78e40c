/*
 * Eagerly built singleton that maps each ConvertType to its strategy. Only EPC_FLOWCHART is
 * registered, so modelConvertStrategy returns null for any other type and callers must check for
 * that.
 */
package com.evvalio.apps.coe.pal.modelconvert.strategy;

import com.evvalio.apps.coe.pal.modelconvert.constant.ConvertType;
import com.evvalio.apps.coe.pal.modelconvert.strategy.impl.EpcToFlowChart;

import java.util.HashMap;
import java.util.Map;

/**
 * 按转换类型选择转换策略
 */
public class ModelConvertContext {

    private static ModelConvertContext modelConvertContext = new ModelConvertContext();

    /**
     * Filled once in the private constructor and only read afterwards.
     */
    private Map<ConvertType, ModelConvertStrategy> strategyMap = new HashMap<>();

    private ModelConvertContext() {
        strategyMap.put(ConvertType.EPC_FLOWCHART, new EpcToFlowChart());
    }

    public static ModelConvertContext getInstance() {
        return modelConvertContext;
    }

    public ModelConvertStrategy modelConvertStrategy(ConvertType convertType) {
        return strategyMap.get(convertType);
    }
}
