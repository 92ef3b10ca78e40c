/*
 * Contract for one step that converts a map value by a field's data type, ranked by order().
 */
package com.evvalio.apps.cc.rds.dataprocess;

import com.evvalio.apps.cc.rds.RDSAdapter;

import java.util.Map;

public interface CCParamProcess {
    /**
     * 右树类型处理
     */
    boolean executeParamFormat(String targetField, RDSAdapter.RDSField ccOutPutField,Map<String, Object> resultMap);

    Integer order();

    String name();
}
