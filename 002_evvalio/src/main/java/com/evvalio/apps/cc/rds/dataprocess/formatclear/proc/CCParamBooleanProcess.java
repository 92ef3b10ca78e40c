package com.evvalio.apps.cc.rds.dataprocess.formatclear.proc;

import com.evvalio.apps.cc.rds.RDSAdapter;
import com.evvalio.apps.cc.rds.dataprocess.formatclear.CCParamFormat;

import java.util.Map;

/**
 * 布尔格式清洗
 */
public class CCParamBooleanProcess implements CCParamFormat {

    /**
     * Codes 16 and -7 are the JDBC BOOLEAN and BIT type codes.
     */
    @Override
    public boolean executeParamFormat(String targetField, RDSAdapter.RDSField ccOutPutField, Map<String, Object> resultMap) {
        Object valueParam = resultMap.get(targetField);
        Integer columnDataType = Integer.valueOf(ccOutPutField.getDataType());
        // Boolean.valueOf yields true only for "true" ignoring case, so "1" is mapped to true separately; "yes" still becomes false.
        if (columnDataType.equals(16) || columnDataType.equals(-7)){
            // Boolean
            resultMap.put(targetField,"1".equals(valueParam.toString()) || Boolean.valueOf(valueParam.toString()));
            return true;
        }


        return false;
    }

    @Override
    public Integer order() {
        return 3;
    }

    @Override
    public String name() {
        return "boolean";
    }
}
