package com.evvalio.apps.coe.pal.modelconvert.strategy.attribute;

import java.util.Map;

/**
 * 数据属性转换策略：把源模型的一个属性(文件属性或图形属性)带到转换后的模型
 */
public interface DataAttributeStrategy {

    /**
     * 文件属性，param：sourceRepositoryId、targetRepositoryId、attrId、convertType
     */
    void fileAttrHandle(Map<String, Object> param);

    /**
     * 图形属性，param另有beforeShapeName、afterShapeName
     */
    void shapeAttrHandle(Map<String, Object> param);
}
