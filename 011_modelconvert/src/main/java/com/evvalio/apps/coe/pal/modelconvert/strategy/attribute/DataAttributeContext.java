/*
 * Singleton that returns one of two handler instances, each created once and shared by every
 * caller: the relation handler for type "relation", and the text handler for everything else.
 */
package com.evvalio.apps.coe.pal.modelconvert.strategy.attribute;

import com.evvalio.apps.coe.pal.modelconvert.strategy.attribute.impl.RelationTypeAttrHandle;
import com.evvalio.apps.coe.pal.modelconvert.strategy.attribute.impl.TextTypeAttrHandle;

/**
 * 按属性类型选择属性转换策略：关联类型(relation)的属性另带关联关系，其余类型按值复制
 */
public class DataAttributeContext {

    private static DataAttributeContext dataAttributeContext = new DataAttributeContext();

    private final DataAttributeStrategy relationTypeAttrHandle = new RelationTypeAttrHandle();

    private final DataAttributeStrategy textTypeAttrHandle = new TextTypeAttrHandle();

    private DataAttributeContext() {
    }

    public static DataAttributeContext getInstance() {
        return dataAttributeContext;
    }

    /**
     * The match is exact and case-sensitive, so null, empty or any unknown type falls back to the
     * text handler.
     */
    public DataAttributeStrategy dataAttributeStrategy(String type) {
        if ("relation".equals(type)) {
            return relationTypeAttrHandle;
        }
        return textTypeAttrHandle;
    }
}
